/*
 * Holds a thumbnail's sender fields, copied from a response map by populate. Keys absent from the
 * map keep the defaults, so avatarId stays "1" and photoFlg stays "0". Present values are cast to
 * String, so a non-string value throws, and the setter methods do nothing.
 */
package club.seltavik.app.adapter;

import java.util.Map;

public class ThumbItem {

	public String senderSex = "";
	public String apiKey = "";
	public String avatarId = "1";
	public String profileImageUrl = "";
	public String photoFlg = "0";

	public void populate(Map<String, Object> map) {

		if (map.containsKey("sender_sex"))
			senderSex = (String) map.get("sender_sex");

		if (map.containsKey("api_key"))
			apiKey = (String) map.get("api_key");

		if (map.containsKey("sender_avatar_id"))
			avatarId = (String) map.get("sender_avatar_id");

		if (map.containsKey("sender_photo_flg"))
			photoFlg = (String) map.get("sender_photo_flg");

		if (map.containsKey("sender_profile_image_url2"))
			profileImageUrl = (String) map.get("sender_profile_image_url2");

	}

	public void setTitle(String txt) {
		// not used here
	}

	public void setSubtitle(String txt) {
		// not used here
	}

	public void setLabel(String txt) {
		// not used here
	}

	public void setCount(Integer cnt) {
		// not used here
	}

}

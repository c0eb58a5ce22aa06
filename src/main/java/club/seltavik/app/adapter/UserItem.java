/*
 * Holds one user's list fields, filled from a response map by populate and read by
 * ListUserRow.bind. Keys absent from the map keep the defaults, such as avatarId "1" and photoFlg
 * "0".
 */
package club.seltavik.app.adapter;

import java.util.Map;

public class UserItem {

	public String apiKey = "";
	public String senderName = "ゲスト";
	public String senderSex = "";
	public String avatarId = "1";
	public String areaName = "非公開";
	public String profileImageUrl = "";
	public String boardText = "";
	public String lastAccess = "";
	/**
	 * photoFlg "0" makes ListUserRow show a built-in image chosen from senderSex and avatarId; any
	 * other value loads profileImageUrl.
	 */
	public String photoFlg = "0";

	public void populate(Map<String, Object> map) {

		if (map.containsKey("api_key"))
			apiKey = (String) map.get("api_key");

		if (map.containsKey("sender_name"))
			senderName = (String) map.get("sender_name");

		if (map.containsKey("sender_sex"))
			senderSex = (String) map.get("sender_sex");

		if (map.containsKey("sender_avatar_id"))
			avatarId = (String) map.get("sender_avatar_id");

		if (map.containsKey("sender_area_name"))
			areaName = (String) map.get("sender_area_name");

		if (map.containsKey("sender_board_text"))
			boardText = (String) map.get("sender_board_text");

		if (map.containsKey("sender_last_access"))
			lastAccess = (String) map.get("sender_last_access");

		if (map.containsKey("sender_photo_flg"))
			photoFlg = (String) map.get("sender_photo_flg");

		// The URL is read from sender_profile_image_url2, and like every value here it is cast to
		// String, so a non-string value throws.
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

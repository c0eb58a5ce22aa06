/*
 * Holds one message summary as strings and counters, filled from a response map by populate. Keys
 * absent from the map leave the defaults, so readFlg stays "0" and senderName keeps its default.
 * The photo and movie flags from the map are folded into the single hasMedia flag.
 */
package club.seltavik.app.adapter;

import java.util.Map;

public class MessageItem {

	public String body = "";
	public String formatDate = "";
	public String readFlg = "0";
	public String apiKey = "";
	public String actionType = "";
	public String favorite = "0";
	public String unlimit = "0";
	public String senderName = "ゲスト";
	public String senderSex = "";
	public String senderAvatarId = "";
	public String senderAreaName = "非公開";
	public String senderProfileImageUrl = "";
	public String senderPhotoFlg = "0";

	/**
	 * hasMedia becomes "1" when the map marks a photo or a movie attachment; populate only raises
	 * it and never sets it back to "0".
	 */
	public String hasMedia = "0";

	public int count = 0;

	/**
	 * Set to 1 by ListMessageRow once the server has deleted this conversation.
	 */
	public int deleted = 0;

	public void populate(Map<String, Object> map) {

		if (map.containsKey("body"))
			body = (String) map.get("body");

		if (map.containsKey("format_date"))
			formatDate = (String) map.get("format_date");

		if (map.containsKey("read_flg"))
			readFlg = (String) map.get("read_flg");

		if (map.containsKey("api_key"))
			apiKey = (String) map.get("api_key");

		if (map.containsKey("action_type"))
			actionType = (String) map.get("action_type");

		if (map.containsKey("favorite"))
			favorite = (String) map.get("favorite");

		if (map.containsKey("unlimit"))
			unlimit = (String) map.get("unlimit");

		if (map.containsKey("sender_name"))
			senderName = (String) map.get("sender_name");

		if (map.containsKey("sender_sex"))
			senderSex = (String) map.get("sender_sex");

		if (map.containsKey("sender_avatar_id"))
			senderAvatarId = (String) map.get("sender_avatar_id");

		if (map.containsKey("sender_area_name"))
			senderAreaName = (String) map.get("sender_area_name");

		if (map.containsKey("sender_photo_flg"))
			senderPhotoFlg = (String) map.get("sender_photo_flg");

		if (map.containsKey("sender_profile_image_url2"))
			senderProfileImageUrl = (String) map.get("sender_profile_image_url2");

		// The check uses Object.equals, so only the String "1" matches (an Integer 1 does not),
		// and a key mapped to null throws NullPointerException.
		if( map.containsKey("message_photo_flg") ){
			if( map.get("message_photo_flg").equals("1")){
				hasMedia = "1";
			}
		}
		// Checked independently of the photo flag, so photo "0" with movie "1" still gives
		// hasMedia "1".
		if( map.containsKey("message_movie_flg") ){
			if( map.get("message_movie_flg").equals("1")){
				hasMedia = "1";
			}
		}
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

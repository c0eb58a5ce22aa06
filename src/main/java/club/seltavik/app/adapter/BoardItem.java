/*
 * Holds one board post's fields as strings, filled from a response map by populate. Each field
 * starts with a default and is overwritten only when its key is present, so a map without
 * photo_flg keeps "0" and one without sender_name keeps the default sender name. Flags such as
 * favorite, reply and photoFlg stay as the strings the map held, not booleans.
 */
package club.seltavik.app.adapter;

import java.util.Map;

public class BoardItem {

	public String body = "";
	public String title = "";
	public String formatDate = "";
	public String apiKey = "";
	public String favorite = "0";
	public String unlimit = "0";
	public String reply = "0";
	public String senderName = "ゲスト";
	public String senderSex = "";
	public String senderAvatarId = "";
	public String senderAreaName = "非公開";
	public String senderProfileImageUrl = "";
	public String senderPhotoFlg = "0";
	/**
	 * Unlike the other fields, photoUrl defaults to null rather than an empty string, so readers
	 * must handle null when the map has no photo_url.
	 */
	public String photoUrl = null;
	public String photoFlg = "0";
	public String photoDelete = "0";
	public String movieFlg = "0";
	public String movieDelete = "0";

	/**
	 * Each present value is cast to String, so a non-string value throws ClassCastException and
	 * the fields set before it stay changed; a key mapped to null stores null.
	 */
	public void populate(Map<String, Object> map) {

		// body prefers the body key, and sender_board_text is read only when body is absent, e.g.
		// a map holding just sender_board_text "hi" gives body "hi".
		if (map.containsKey("body"))
			body = (String) map.get("body");
		else if (map.containsKey("sender_board_text"))
			body = (String) map.get("sender_board_text");

		if (map.containsKey("title"))
			title = (String) map.get("title");

		if (map.containsKey("format_date"))
			formatDate = (String) map.get("format_date");

		if (map.containsKey("api_key"))
			apiKey = (String) map.get("api_key");

		if (map.containsKey("favorite"))
			favorite = (String) map.get("favorite");

		if (map.containsKey("unlimit"))
			unlimit = (String) map.get("unlimit");

		if (map.containsKey("reply"))
			reply = (String) map.get("reply");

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

		if (map.containsKey("photo_url"))
			photoUrl = (String) map.get("photo_url");

		if (map.containsKey("photo_flg"))
			photoFlg = (String) map.get("photo_flg");

		if (map.containsKey("photo_delete"))
			photoDelete = (String) map.get("photo_delete");

		if (map.containsKey("movie_flg"))
			movieFlg = (String) map.get("movie_flg");

		if (map.containsKey("movie_delete"))
			movieDelete = (String) map.get("movie_delete");

	}

	/**
	 * setTitle and the other setters below do nothing; fields change only through populate or
	 * direct assignment.
	 */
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

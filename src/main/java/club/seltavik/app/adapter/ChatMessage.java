/*
 * Holds one chat log entry as strings: the sender's display fields, the text and timestamp, and
 * the photo and movie attachment fields. Every field starts with a default and is overwritten from
 * two maps: applyLogFields reads the log entry's keys and applySenderFields reads the sender keys,
 * and each copies only the keys that are present. openPhoto and openMovie pass the stored keys to
 * a ResultListener, which must be set with setListener before either is called.
 */
package club.seltavik.app.adapter;

import club.seltavik.app.listener.ResultListener;

import java.util.Map;

public class ChatMessage {

    public ResultListener listener;
    /**
     * Used as the display name until applySenderFields finds a sender_name key.
     */
    public String senderName = "ゲスト";
    public String senderProfileImageUrl = "";
    public String logType;
    public String body = "";
    public String date = "";
    public String time = "";
    public String photoKey = "";
    public String photoLock = "1";
    /**
     * Unlike the other string fields, photoUrl starts as null, so code reading it must handle null
     * even when the log map had no photo_url key.
     */
    public String photoUrl = null;
    public String photoFlag = "0";
    public String photoDelete = "0";
    public String movieKey = "";
    public String movieLock = "1";
    public String movieFlag = "0";
    public String movieDelete = "0";

    public ChatMessage() {

        this.logType = "";
    }

    public void openPhoto() {
        this.listener.onSuccess(this.photoKey);
    }

    public void openMovie() {
        this.listener.onFailure(this.movieKey);
    }

    public String getLogType() {
        return this.logType;
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    /**
     * Each value is cast to String, so a non-string value under a present key throws
     * ClassCastException and leaves the earlier fields already updated; a key mapped to null sets
     * its field to null.
     */
    public void applyLogFields(Map<String, Object> log) {
        if (log.containsKey("log_type")) this.logType = (String) log.get("log_type");
        if (log.containsKey("body")) this.body = (String) log.get("body");
        if (log.containsKey("date")) this.date = (String) log.get("date");
        if (log.containsKey("time")) this.time = (String) log.get("time");
        if (log.containsKey("photo_key")) this.photoKey = (String) log.get("photo_key");
        if (log.containsKey("photo_lock")) this.photoLock = (String) log.get("photo_lock");
        if (log.containsKey("photo_url")) this.photoUrl = (String) log.get("photo_url");
        if (log.containsKey("photo_flg")) this.photoFlag = (String) log.get("photo_flg");
        if (log.containsKey("photo_delete")) this.photoDelete = (String) log.get("photo_delete");
        if (log.containsKey("movie_key")) this.movieKey = (String) log.get("movie_key");
        if (log.containsKey("movie_lock")) this.movieLock = (String) log.get("movie_lock");
        if (log.containsKey("movie_flg")) this.movieFlag = (String) log.get("movie_flg");
        if (log.containsKey("movie_delete")) this.movieDelete = (String) log.get("movie_delete");
    }

    /**
     * The profile image is read only from the sender_profile_image_url2 key.
     */
    public void applySenderFields(Map<String, String> message) {
        if (message.containsKey("sender_name")) this.senderName = message.get("sender_name");
        if (message.containsKey("sender_profile_image_url2"))
            this.senderProfileImageUrl = message.get("sender_profile_image_url2");
    }
}

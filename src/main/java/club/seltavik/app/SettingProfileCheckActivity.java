/*
 * Fetches one profile from the server and shows it on this screen. onCreate binds the views and
 * then calls loadProfile, which posts the auth parameters to the profile-check endpoint. The
 * callback from createProfileCallback parses the reply and opens the error page when
 * connection_result is false. Otherwise it passes the "partner" sub-map to showProfile, which
 * fills each labelled text view and starts the image download. The views must be bound before the
 * reply arrives, because showProfile writes to these fields.
 */
package club.seltavik.app;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import club.seltavik.app.base.UserActionActivity;
import club.seltavik.app.network.ApiCallback;
import club.seltavik.app.network.ApiRequestTask;
import club.seltavik.app.network.ImageLoadTask;
import club.seltavik.app.network.JsonParser;
import club.seltavik.app.network.JsonUtils;

import java.util.Map;

/**
 * プロフィール表示設定画面.
 */
public class SettingProfileCheckActivity extends UserActionActivity {

	/**
	 * Bound in onCreate. showProfile skips a view that is null, and a view keeps its layout text
	 * when its key is missing from the reply.
	 */
	private TextView nameView;
	private TextView boardView;
	private TextView ageView;
	private TextView addressView;
	private TextView heightView;
	private TextView typeView;
	private TextView jobView;
	private ImageView profileImageView;
	/**
	 * Passed to ImageLoadTask together with profileImageView when showProfile starts the image
	 * download.
	 */
	ProgressBar progressBar;

	/**
	 * プロフィール情報の読み込み.
	 */
	public void loadProfile() {
	    
        // The request carries only the parameters from getAuthParams(). The reply is handled by
        // createProfileCallback, which passes the "partner" data to showProfile.
        Map<String,String> postData = getAuthParams();
        
		// A new task is built for each load, with method, parameters, path and callback set before
		// start().
		ApiRequestTask requestTask = new ApiRequestTask(getApplicationContext());
		requestTask.setMethod("POST");
		requestTask.setParams(postData);
		requestTask.setPath("/app/api_profile_check.php");
		requestTask.setCallback(createProfileCallback());
		requestTask.start();
	}
	
	/**
	 * プロフィール情報を表示する
	 */
	public void showProfile(Map<String, String> map) {

        // Label strings come from resources, so each line reads as the label, two spaces, then the
        // value; a label L and a value 30 give "L  30".
        Resources resources = getResources();

	    // The favourite and unlimit values go to the base class as they arrive, and Map.get gives
	    // null for an absent key.
	    super.setFavoriteView(map.get("favorite"));
        super.setUnlimitView(map.get("unlimit"));
	    
       if (map.containsKey("sender_name")) {
            // Html.fromHtml turns HTML entities and tags in the name into plain characters, and
            // toString drops any styling spans.
            String decodedName = Html.fromHtml(map.get("sender_name")).toString();
            if (nameView != null) {
                nameView.setText(String.format("%s  %s", resources.getString(R.string.profile_label_name), decodedName));
            }
        }
        
        if (map.containsKey("sender_board_text")) {
            String board = map.get("sender_board_text");
            if (board != null) {
                // Line breaks become <br/> first because fromHtml treats raw newlines as plain
                // whitespace; the tags come back out as newlines in the plain text. replaceAll
                // reads the separator as a regular expression.
                board = board.replaceAll(System.getProperty("line.separator"), "<br/>");
                if (boardView != null) {
                    boardView.setText(Html.fromHtml(board).toString());
                }
            }
        }
        
        // The remaining fields share one pattern: the view and the key must both be present,
        // otherwise the view keeps the text it already had.
        if (addressView != null && map.containsKey("sender_area_name")) {
            addressView.setText(String.format("%s  %s", resources.getString(R.string.profile_label_address), map.get("sender_area_name")));
        }
        if (ageView != null && map.containsKey("sender_age")) {
            ageView.setText(String.format("%s  %s", resources.getString(R.string.profile_label_age), map.get("sender_age")));
        }
        if (typeView != null && map.containsKey("sender_type")) {
	        typeView.setText(String.format("%s  %s", resources.getString(R.string.profile_label_type), map.get("sender_type")));
	    }
	    if (heightView != null && map.containsKey("sender_height")) {
            heightView.setText(String.format("%s  %s", resources.getString(R.string.profile_label_height), map.get("sender_height")));
        }
        if (jobView != null && map.containsKey("sender_job")) {
	        jobView.setText(String.format("%s  %s", resources.getString(R.string.profile_label_job), map.get("sender_job")));
        }
        
        // プロフ画像を表示
        new ImageLoadTask(profileImageView, progressBar, getApplicationContext())
            .execute(map.get("sender_profile_image_url2"));
	}
	
	/**
	 * プロフィール取得後に呼び出されるコールバックの作成.
	 */
    public ApiCallback createProfileCallback() {
        return new ApiCallback() {
            @Override
            public void onProgress(Integer... progress) {}
            
            @SuppressWarnings("unchecked")
            @Override
            public void onResponse(String response) {
                
                // The progress indicator is dismissed before parsing, so it also goes away when
                // the error page opens.
                dismissProgress();
                
                JsonParser jsonParser = new JsonParser();
                Map<String,Object> responseMap = jsonParser.parseProfileResponse(response);
                
                // 通信エラー
                if (!(Boolean) responseMap.get("connection_result")) {
                    openErrorPage();
                    return;
                }
                
                // Only the "partner" sub-map is shown, taken from the parsed reply as string
                // values.
                Map<String, String> partnerData = JsonUtils.getStringSubMap(responseMap, "partner");
                showProfile(partnerData);
            }
            
            @Override
            public void onError() {
                // A failed request only hides the progress indicator, and the views keep their
                // layout text.
                dismissProgress();
            }

            @Override
            public void onStart() {}
        };
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_profile_check);

		// This runs before loadProfile, which builds its request from getAuthParams().
		super.initParams();
        super.initNavigation(true, "SettingProfileCheckActivity");
        
        // Every view is bound before loadProfile starts the request, because the callback fills
        // these fields.
        boardView = findViewById(R.id.profile_board);
        nameView = findViewById(R.id.profile_name);
        addressView = findViewById(R.id.profile_address);
		ageView = findViewById(R.id.profile_age);
		heightView = findViewById(R.id.profile_height);
		typeView = findViewById(R.id.profile_type);
		jobView = findViewById(R.id.profile_job);
		
        profileImageView = findViewById(R.id.profile_img);
        progressBar = findViewById(R.id.progress_icon);

		loadProfile();
	}
}

/*
 * Plays a video after the server approves it. onCreate reads api_key and check_type from the
 * intent into fields, and requestMovieCheck posts them with the auth parameters. The callback
 * either opens the gold dialog on response code "700", or rewrites the returned movie URL and
 * passes it to playMovie. playMovie sets the VideoView source and shows a spinner until
 * onMoviePrepared dismisses it and starts playback. The header back button and the hardware back
 * key both set RESULT_OK with an empty intent before finishing.
 */
package club.seltavik.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import club.seltavik.app.network.ApiCallback;
import club.seltavik.app.network.ApiRequestTask;
import club.seltavik.app.network.JsonParser;
import club.seltavik.app.network.JsonUtils;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
* Movie再生画面のActivity
*
*/
public class MoviePointActivity extends BaseActivity {
    /** 動画View */
    private VideoView movieView;

    /** APIキー */
    private String apiKey;
    /** チェック種別 */
    private String checkType;

    /**
    * Backボタンを押下
    *
    */
    private void onBackClick(View v) {
        // RESULT_OK is returned whether or not the movie played, so the caller cannot tell the two
        // cases apart by result code.
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    /**
    * 動画の再生準備完了時
    *
    */
    private void onMoviePrepared(ProgressDialog progressDialog, MediaPlayer mediaPlayer) {
        // The null check keeps the call harmless if no dialog was passed.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        movieView.start();
    }

    /**
    * 戻るボタンの設定
    *
    * @see club.seltavik.app.PhotoActivity#setupBackButton()
    */
    @Override
    public void setupBackButton() {
        LinearLayout backButton = findViewById(R.id.header_menu_back);
        // Layouts without a header back view leave the button unset instead of failing.
        if (backButton == null) {
            return;
        }
        backButton.setOnClickListener(v -> onBackClick(v));
    }

    /**
    * ムービー表示前チェック
    *
    */
    public void requestMovieCheck() {
        Map<String, String> params = getAuthParams();
        params.put("api_key", apiKey);
        params.put("check_type", checkType);

        ApiRequestTask apiRequest = new ApiRequestTask(getApplicationContext());
        apiRequest.setMethod("POST");
        apiRequest.setParams(params);
        apiRequest.setPath("/app/api_movie_check.php");
        apiRequest.setCallback(createMovieCheckCallback());
        apiRequest.start();
    }

    /**
    * 動画再生
    *
    */
    public void playMovie(String movieUrl) {
        // The source is set before the prepared listener is registered; the listener below starts
        // playback once the player is ready.
        movieView.setVideoURI(Uri.parse(movieUrl));

        ProgressDialog progressDialog = new ProgressDialog(MoviePointActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();

        // The lambda captures this call's dialog, so each prepare event dismisses the spinner it
        // was created with.
        movieView.setOnPreparedListener(mp -> onMoviePrepared(progressDialog, mp));
    }

    /**
    * 初期処理
    *
    * @see android.app.Activity#onCreate(android.os.Bundle)
    */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie);

        // initParams must run before requestMovieCheck, which builds its request from
        // getAuthParams().
        super.initParams();
        setupBackButton();

        Intent intent = getIntent();
        apiKey = intent.getStringExtra("api_key");
        checkType = intent.getStringExtra("check_type");

        movieView = findViewById(R.id.video);
        MediaController mediaController = new MediaController(this);
        movieView.setMediaController(mediaController);

        // The request is started only after movieView and its controller are set, because the
        // callback calls playMovie on that view.
        requestMovieCheck();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_OK, new Intent());
            finish();
            // The back key finishes with RESULT_OK and returns false without passing the event to
            // super.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    public ApiCallback createMovieCheckCallback() {
        return new ApiCallback() {
            @Override
            public void onStart() { showProgress(); }

            @Override
            public void onError() { dismissProgress(); }

            @Override
            public void onResponse(String jsonStr) {
                dismissProgress();

                JsonParser jsonParser = new JsonParser();
                Map<String, Object> jsonDataMap = jsonParser.parseResponse(jsonStr);
                // The error page opens only when the connection failed and the code is not "700";
                // a "700" response continues even with a failed connection.
                if(!(Boolean)jsonDataMap.get("connection_result") && !jsonDataMap.get("request_responce").equals("700")){
                    openErrorPage();
                    return;
                }

                // Any code other than "700" goes on to read data.movie_url and play it.
                if (jsonDataMap.get("request_responce").equals("700")) {
                    // 所持ポイントがない
                    showSettingGoldDialog();
                } else {
                    // サーバーから返されたデータ
                    Map<String, String> dataMap = JsonUtils.getStringSubMap(jsonDataMap, "data");
                    // 戻り値:movie_url
                    String movieUrl = dataMap.get("movie_url");
                    // URL中のIPアドレスをホスト名に置き換える
                    String patternIpAddress = "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
                    Pattern pattern = Pattern.compile(patternIpAddress);
                    Matcher matcher = pattern.matcher(movieUrl);
                    // find() locates only the first dotted four-part address with parts from 0 to
                    // 255, and replace() then swaps every occurrence of that exact string for the
                    // fixed host name.
                    boolean check = matcher.find();
                    if (check) {
                        String ipAddress = matcher.group();
                        movieUrl = movieUrl.replace(ipAddress, "service.example");
                    }
                    // http:// → https://
                    movieUrl = movieUrl.replace("http://", "https://");
                    playMovie(movieUrl);

                }
            }

            @Override
            public void onProgress(Integer... progress) {}

        };
    }

}

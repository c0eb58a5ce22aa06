/*
 * Displays one photo. onCreate posts the auth parameters plus the intent's api_key through a
 * ParamBitmapTask, which loads the image into the ImageView while using the ProgressBar. No point
 * check runs before the download, and the back button closes the screen through NavigationHandler.
 */
package club.seltavik.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import club.seltavik.app.network.NavigationHandler;
import club.seltavik.app.network.ParamBitmapTask;

import java.util.Map;

/**
* 写真画像画面のActivity
*
*/
public class PhotoActivity extends BaseActivity {

    /**
    * 戻るボタンの設定
    *
    */
    @Override
    public void setupBackButton() {
        // 戻るボタン
        NavigationHandler navigationHandler = new NavigationHandler(this);
        // A layout without the header back view leaves the button unset.
        LinearLayout backButton = findViewById(R.id.header_menu_back);
        if (backButton == null) {
            return;
        }
        // The click behaviour comes from NavigationHandler.closeListener(), not from a local
        // method.
        backButton.setOnClickListener(navigationHandler.closeListener());
    }

    /**
    * 初期処理
    *
    * @see android.app.Activity#onCreate(android.os.Bundle)
    */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // レイアウト
        setContentView(R.layout.activity_photo);

        // initParams runs before getAuthParams() is used below.
        super.initParams();
        setupBackButton();

        ImageView photo = findViewById(R.id.photo);
        ProgressBar progressBar = findViewById(R.id.progress_icon);

        Intent intent = getIntent();
        String apiKey = intent.getStringExtra("api_key");

        Map<String, String> params = getAuthParams();
        params.put("api_key", apiKey);

        // AsyncTaskの開始:画像表示
        ParamBitmapTask downloader = new ParamBitmapTask(photo, progressBar, getApplicationContext(), params);
        // URL渡せ
        downloader.execute("https://service.example/app/api_photo.php");
    }

}

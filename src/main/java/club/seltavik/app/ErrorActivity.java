/*
 * Shows a failure to the user: it looks up the intent's R_string extra as a string resource by
 * name, falls back to error_default, prints the intent's error_code below it, and the back button
 * closes the screen.
 */
package club.seltavik.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * エラー表示画面のActivity。"R_string" で指定された文字列リソースのメッセージと "error_code" を表示する。
 * 指定がない、または見つからない場合は error_default を表示する。
 */
public class ErrorActivity extends BaseActivity {

    /**
     * 戻るボタン
     */
    public void clickBack(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);

        Intent intent = getIntent();
        String name = intent.getStringExtra("R_string");
        // getIdentifier returns 0 for a name with no string resource in this package, so 0 stands
        // for both a missing extra and an unknown name.
        int messageId = name == null ? 0 : getResources().getIdentifier(name, "string", getPackageName());
        if (messageId == 0) {
            messageId = R.string.error_default;
        }
        ((TextView) findViewById(R.id.error_message)).setText(messageId);

        String errorCode = intent.getStringExtra("error_code");
        ((TextView) findViewById(R.id.error_code)).setText(errorCode == null ? "" : errorCode);
    }
}

/*
 * Sends the text of the inquiry field to the message API after a length check, then confirms with
 * a dialog and clears the field on success.
 */
package club.seltavik.app;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import club.seltavik.app.network.ApiCallback;
import club.seltavik.app.network.ApiRequestTask;
import club.seltavik.app.network.InputValidator;
import club.seltavik.app.network.JsonParser;

import java.util.Map;

public class InquiryActivity extends BaseActivity {

    private EditText inquiryInput;

    public void inquiryOnClick(View v) {

        InputValidator inputValidator = new InputValidator(getApplicationContext());
        String body = inquiryInput.getText().toString();
        // Allowed length is 1 to 1000 characters; a non-empty result is the message to show, and
        // no request is sent.
        String errorMessage = inputValidator.getLengthError(body, 1, 1000, R.string.body);

        if (errorMessage.length() > 0) {

            String header = getResources().getString(R.string.input_check);
            showMessageDialog(header, errorMessage);

        } else {

            // The auth parameters go with the message so the server can tie it to the user.
            Map<String, String> apiData = getAuthParams();
            apiData.put("message", body);

            ApiRequestTask apiTask = new ApiRequestTask(getApplicationContext());
            apiTask.setMethod("POST");
            apiTask.setParams(apiData);
            apiTask.setPath("/app/api_info_message_post.php");
            apiTask.setCallback(createSubmitCallback());
            apiTask.start();

        }

    }

    /**
     * The progress display runs from onStart until onError or a response; a false
     * connection_result opens the error page and leaves the typed text in place.
     */
    public ApiCallback createSubmitCallback() {

        return new ApiCallback() {

            @Override
            public void onStart() {
                showProgress();
            }

            @Override
            public void onError() {
                dismissProgress();
            }

            @Override
            public void onResponse(String responseBody) {

                dismissProgress();

                JsonParser jsonParser = new JsonParser();
                Map<String, Object> map = jsonParser.parseResponse(responseBody);
                boolean apiResult = (boolean) map.get("connection_result");

                if (apiResult) {

                    showMessageDialog(getResources().getString(R.string.inquiry),
                            getResources().getString(R.string.inquiry_comp));

                    // The field is cleared only after the server has accepted the message.
                    inquiryInput.setText("");
                    hideKeyboard();

                } else {
                    openErrorPage();
                }

            }

            @Override
            public void onProgress(Integer... progress) {
            }

        };

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inquiry);

        super.initParams();
        super.initNavigation(true, "InquiryActivity");
        // inquiryInput must be bound here, because inquiryOnClick and the submit callback both
        // read it.
        inquiryInput = findViewById(R.id.inquiry);

    }

}

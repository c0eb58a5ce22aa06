/*
 * Downloads an image on a worker thread, caches it by URL, and shows it in an ImageView, hiding an
 * optional progress bar. doInBackground rewrites a raw IPv4 host to the server host, returns a
 * cached bitmap if one exists, and otherwise fetches and decodes the body. A body that is not an
 * image is read as a JSON reply: a failed reply opens ErrorActivity, a "700" reply opens
 * GoldActivity, and neither shows an image.
 */
package club.seltavik.app.network;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import club.seltavik.app.GoldActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageLoadTask extends AsyncTask<String, Void, Bitmap>{
    // Instance field
    private ImageView imageView;
    private ProgressBar progressBar;
    private Context context;

    HttpURLConnection connection = null;
    int timeout = 0;
    BufferedReader reader = null;
    InputStreamReader streamReader = null;
    StringBuffer buffer = new StringBuffer();

    public ImageLoadTask(ImageView imageView, ProgressBar progressBar, Context context){
        this.imageView = imageView;
        this.progressBar = progressBar;
        this.context = context;
    }

    @Override
    protected Bitmap doInBackground(String... urls) { synchronized(context){
        try{
            String strURL = urls[0];

            // Replace a raw IP address in the URL with the server host
            String ipAddressPattern = "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}" +
                    "(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
            Matcher matcher = Pattern.compile(ipAddressPattern).matcher(strURL);
            if(matcher.find())
                strURL = strURL.replace(matcher.group(), "app-server.example");

            Bitmap myBitmap = BitmapCache.getBitmap(strURL);
            if(myBitmap != null)
                return myBitmap;

            URL url = new URL(strURL);
            connection = (HttpURLConnection) url.openConnection();
            // 0 means no time limit for either connecting or reading.
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            connection.setDoOutput(false);
            connection.setDoInput(true);
            connection.connect();

            //서버접속 실패
            int responseStatusCode = connection.getResponseCode();
            if (responseStatusCode != HttpURLConnection.HTTP_OK){
                throw new IOException("responseCode : " + responseStatusCode);
            }

            //서버에서 읽어오기
            // Marked, so that a body that is not an image can be read again from its start once
            // decodeStream has used it up.
            InputStream inputStream = new BufferedInputStream(connection.getInputStream());
            inputStream.mark(Integer.MAX_VALUE);
            myBitmap = BitmapFactory.decodeStream(inputStream);

            if (myBitmap == null) {
                inputStream.reset();
                streamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                reader = new BufferedReader(streamReader);

                while (true) {
                    String line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    buffer.append(line);
                }

                JsonParser parser = new JsonParser();
                Map<String, Object> map = parser.parseResponse(buffer.toString());

                // If the body is not valid JSON, parseResponse leaves request_responce out, so the
                // equals call throws and the catch returns null without opening any screen.
                if (!(boolean) map.get("connection_result") && !map.get("request_responce").equals("700")) {
                    ErrorHandler errorHandler = new ErrorHandler(context);
                    errorHandler.startErrorActivity(map);
                    return null;
                }
                // After GoldActivity starts, execution falls through with a null bitmap, which is
                // what gets returned.
                if (map.get("request_responce").equals("700")) {
                    Intent intent = new Intent(context, GoldActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }

            BitmapCache.putBitmap(strURL, myBitmap);
            return myBitmap;
        }
        catch(Exception e){
            return null;
        }
        finally {
            // Closes the response stream and releases the connection.
            if (connection != null) connection.disconnect();
        }
    }}

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A null result leaves the view and the progress bar as they were, so the spinner stays
        // visible after a failure.
        if(bitmap == null) {
            return;
        }

        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(View.VISIBLE);
        if(progressBar != null)
            progressBar.setVisibility(View.GONE);
    }
}

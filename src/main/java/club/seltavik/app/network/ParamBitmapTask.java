/*
 * Loads an image like ImageLoadTask, but first appends the params map to the URL as a form-encoded
 * query string. It then rewrites a raw IPv4 host, looks in the cache under the full URL, and
 * downloads and decodes the body. A body that is not an image is read as a JSON reply; a failed
 * reply opens ErrorActivity and a "700" reply opens GoldActivity, and neither shows an image.
 * onPostExecute sets the view and hides the progress bar only when a bitmap was decoded or cached.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class ParamBitmapTask extends AsyncTask<String, Void, Bitmap>{
    // Instance field
    private ImageView imageView;
    private ProgressBar progressBar;
    private final Context context;

    HttpURLConnection connection = null;
    int timeout = 0;
    BufferedReader reader = null;
    InputStreamReader streamReader = null;
    StringBuffer buffer = new StringBuffer();
    private Map<String, String> params;

    public ParamBitmapTask(ImageView imageView, ProgressBar progressBar, Context context,
                           Map<String, String> params){
        this.imageView = imageView;
        this.progressBar = progressBar;
        this.context = context;
        this.params = params;
    }

    @Override
    protected Bitmap doInBackground(String... urls) { synchronized(context){
        try{
            String strURL = urls[0];

            //문자열 조합으로 되있는 params를 파람스멥으로 만들어주기
            //-> url?key=value&key=value 로만들어주기
            if(params != null){
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                for(String key : params.keySet())
                    nameValuePairs.add(new BasicNameValuePair(key, params.get(key)));
                // The query follows a "?" added whatever the URL already holds; {"id":"7","s":"a
                // b"} gives url?id=7&s=a+b in the map's iteration order, and an empty map leaves a
                // bare "?".
                strURL = strURL+"?"+URLEncodedUtils.format(nameValuePairs,"UTF-8");
            }

            // Replace a raw IP address in the URL with the server host
            String ipAddressPattern = "(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}" +
                    "(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";
            // Runs after the query is appended, so the first dotted quad anywhere in the URL, a
            // parameter value included, is the one replaced.
            Matcher matcher = Pattern.compile(ipAddressPattern).matcher(strURL);
            if(matcher.find())
                strURL = strURL.replace(matcher.group(), "app-server.example");

            // The cache key includes the query, so the same path with different params is fetched
            // and cached separately.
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

                // An unparseable body has no request_responce, so equals throws and the catch
                // returns null with no screen opened.
                if (!(boolean) map.get("connection_result") && !map.get("request_responce").equals("700")) {
                    ErrorHandler errorHandler = new ErrorHandler(context);
                    errorHandler.startErrorActivity(map);
                    return null;
                }
                // A "700" reply opens GoldActivity and then returns the null bitmap.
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
        // On null the progress bar keeps showing.
        if(bitmap == null) {
            return;
        }

        imageView.setImageBitmap(bitmap);
        imageView.setVisibility(View.VISIBLE);
        if(progressBar != null)
            progressBar.setVisibility(View.GONE);
    }
}

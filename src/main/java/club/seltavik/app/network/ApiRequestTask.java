/*
 * Sends one HTTP request to the app server on a background thread and passes the response text to
 * an ApiCallback on the UI thread. The caller sets the method, path, params, an optional file and
 * the callback, then calls start. doInBackground builds a query-string GET, a URL-encoded POST or
 * a multipart upload from those fields, requires status 200, and joins the body's lines into one
 * string. Failures become fixed JSON-style error replies rather than exceptions, so the callback
 * gets a string either way.
 */
package club.seltavik.app.network;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;

import club.seltavik.app.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.apache.http.client.ClientProtocolException;

/**
 * One instance serves one request, since AsyncTask runs execute only once per task and buffer,
 * connection and the reader fields hold that request's state. setCallback must be called before
 * start, because onPreExecute, onPostExecute and onCancelled call the callback with no null check.
 */
public class ApiRequestTask extends AsyncTask<Object, Integer, String>{
    // Instance field
    private Context context;
    /**
     * Used when setPath is never called; the POST branches put it after the host as given, and the
     * GET branch sets it through Uri.Builder.
     */
    private String path = "/api/api_error.php";
    private String method = "GET";
    private Map<String, String> params = null;
    private ApiCallback callback = null;
    private String filePath = null;

    /**
     * Passed to both setConnectTimeout and setReadTimeout, where HttpURLConnection treats 0 as no
     * time limit, so a stalled server keeps the task waiting.
     */
    int timeout = 0;
    /**
     * Collects the body across readLine calls; line breaks are dropped, so a body of "{" then "}"
     * on two lines arrives as "{}".
     */
    StringBuffer buffer = new StringBuffer();
    HttpURLConnection connection = null;
    BufferedReader reader = null;
    InputStream inputStream = null;
    InputStreamReader streamReader = null;
    String newline = "\r\n";

    public ApiRequestTask(Context context){
        this.context = context;
    }

    // Always reports the network as available
    public boolean isOnline() {
        return true;
    }

    @Override
    protected String doInBackground(Object... unused) {
        try{
            String protocol = "https";

            switch (method){
                case "POST":
                    connection = (HttpURLConnection)
                            (new URL(String.format("%s://%s%s", protocol, "app-server.example", path))).openConnection();
                    connection.setConnectTimeout(timeout);
                    connection.setReadTimeout(timeout);
                    connection.setRequestMethod("POST");
                    connection.setUseCaches(false);
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.connect();

                    if(params != null){
                        String str = "";
                        for(String key : params.keySet()){
                            // Newlines are stripped from values, and each value is URL-encoded
                            // so that '&', '=' and '+' reach the server as they were typed. A null
                            // value throws, and the request ends in the 404 payload.
                            str += key + "=" + URLEncoder.encode(params.get(key).replace("\n", ""), "UTF-8") + "&";
                        }
                        // Drops the trailing '&', so "a=1&b=2&" becomes "a=1&b=2". An empty map
                        // sends an empty body.
                        str = str.substring(0, Math.max(0, str.length() - 1));

                        OutputStream outputStream = connection.getOutputStream();
                        outputStream.write(str.getBytes(StandardCharsets.UTF_8));
                        outputStream.flush();
                        outputStream.close();
                    }
                    break;
                case "FILE_POST":
                    connection = (HttpURLConnection)
                            (new URL(String.format("%s://%s%s", protocol, "app-server.example", path))).openConnection();
                    connection.setConnectTimeout(timeout);
                    connection.setReadTimeout(timeout);
                    connection.setRequestMethod("POST");
                    connection.setUseCaches(false);
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    // A random UUID serves as the multipart boundary, unlikely to appear in field
                    // values or file bytes; the same value must be used in the Content-Type header
                    // and in every part delimiter.
                    String boundary = UUID.randomUUID().toString();
                    connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                    connection.connect();

                    OutputStream outputStream = connection.getOutputStream();

                    if(params != null){
                        StringBuilder builder = new StringBuilder();
                        // Each field becomes its own part: key "nick" with value "Ana" gives "--"
                        // plus the boundary, "Content-Disposition: form-data; name=nick", an empty
                        // line and "Ana", each ended by CRLF; values go out as they are, newlines
                        // kept.
                        for(String key : params.keySet()){
                            // Multipart/form-data
                            outputStream.write(("--" + boundary + newline + "Content-Disposition: form-data; name=" + key
                                    + newline + newline + params.get(key) + newline)
                                    .getBytes(StandardCharsets.UTF_8));

                            builder.append(key);
                            builder.append("=");
                            builder.append(params.get(key).replace("\n", ""));
                            builder.append("&");
                        }

                    }

                    // A missing or unreadable file makes FileInputStream throw, which ends the
                    // request in the IOException reply with code lhc1-0211.
                    if(filePath != null){
                        InputStream fileInputStream = new FileInputStream(filePath);
                        String filename = new File(filePath).getName();
                        String exstension = "";

                        // The extension is whatever follows the last dot of the whole path, so
                        // "/sdcard/DCIM/pic.JPG" gives "JPG", lowercased to "jpg" before the MIME
                        // lookup.
                        int index = filePath.lastIndexOf(".");
                        if(index > 0)
                            exstension = filePath.substring(index + 1);

                        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(exstension.toLowerCase());

                        outputStream.write(("--" + boundary + newline + "Content-Disposition: form-data; name=\"file\"; filename=\"" +
                                filename + "\"" + newline + "Content-Type: " + mime + newline + newline )
                                .getBytes(StandardCharsets.UTF_8));

                        // Copies the file in 128-byte chunks, so it is never held in memory whole;
                        // the last read may fill only part of the array, hence the bytesRead
                        // length.
                        int bytesRead;
                        byte[] buffer = new byte[128];
                        while (-1 != (bytesRead = fileInputStream.read(buffer))) {
                            outputStream.write(buffer, 0, bytesRead);
                        }
                        fileInputStream.close();

                        // The CRLF here ends the file bytes, and the "--" after the boundary marks
                        // the end of the whole multipart body.
                        outputStream.write((newline+ "--" + boundary + "--" + newline )
                                .getBytes(StandardCharsets.UTF_8));

                    } else {
                        // Without a file the last field part already ends with CRLF.
                        outputStream.write(("--" + boundary + "--" + newline).getBytes(StandardCharsets.UTF_8));
                    }

                    outputStream.flush();
                    outputStream.close();
                    break;
                default:
                    // Reached only for "GET", since method starts as "GET" and setMethod stores
                    // nothing but the three handled names; Uri.Builder percent-encodes keys and
                    // values, so {"q":"a b"} becomes ?q=a%20b.
                    Uri.Builder builder = new Uri.Builder();
                    builder.scheme(protocol);
                    builder.authority("app-server.example");

                    if(path != null)
                        builder.path(path);

                    if(params != null){
                        for(String key : params.keySet())
                            builder.appendQueryParameter(key, params.get(key));
                    }

                    connection = (HttpURLConnection) (new URL(builder.toString())).openConnection();
                    connection.setConnectTimeout(timeout);
                    connection.setReadTimeout(timeout);
                    connection.setRequestMethod("GET");
                    connection.setUseCaches(false);
                    connection.setDoOutput(false);
                    connection.setDoInput(true);
                    connection.connect();
                    break;
            }

            //서버접속 실패
            int responseStatusCode = connection.getResponseCode();
            // Any status but 200, other 2xx codes such as 201 included, is turned into a
            // RuntimeException so the branch below returns the 404 reply.
            if (responseStatusCode != HttpURLConnection.HTTP_OK){
                throw new RuntimeException("Not found.");
            }

            //서버에서 읽어오기
            inputStream = connection.getInputStream();
            streamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            reader = new BufferedReader(streamReader);

            while(true){
                String line = reader.readLine();
                if (line == null){
                    break;
                }
                buffer.append(line);
            }
            return buffer.toString();
        }
        catch (ClientProtocolException e){
            new ErrorHandler().
                    logError("HttpConnection:doInBackground","ClientProtocolException");
            e.printStackTrace();
            return "{'responce':'200','message':'error','data':{}," +
                    "'error_code':'lhc1-0210','R_string':'error_default'}";
        }
        catch (IOException e){
            new ErrorHandler().
                    logError("HttpConnection:doInBackground","IOException");
            e.printStackTrace();
            return "{'responce':'200','message':'error','data':{}," +
                    "'error_code':'lhc1-0211','R_string':'error_default'}";
        }
        catch (RuntimeException e){
            new ErrorHandler().
                    logError("HttpConnection:doInBackground","RuntimeException");
            e.printStackTrace();
            return "{'responce':'404','message':'error','data':{}," +
                    "'error_code':'lhc1-0212','R_string':'error_api_404'}";
        }
        finally {
            // Closes the response stream and releases the connection.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * The toast branch needs context; calling start a second time on the same instance throws, so
     * build a new task for each request.
     */
    public void start(){
        if(isOnline()) this.execute();
        else {
            ErrorHandler errorHandler = new ErrorHandler(context);
            errorHandler.showToast(R.string.error_net_001);
        }
    }

    /**
     * Runs in place of onPostExecute when the task is cancelled, so the callback gets onError and
     * no response text.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        callback.onError();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.onStart();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        callback.onResponse(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        callback.onProgress(values[0]);
    }

    public void setCallback(ApiCallback callback) {
        this.callback = callback;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Matching is exact and case-sensitive; any other name is ignored and the earlier value stays,
     * so setMethod("post") on a fresh task leaves "GET".
     */
    public void setMethod(String method) {
        switch (method){
            case "POST":
                this.method = "POST";
                break;
            case "FILE_POST":
                this.method = "FILE_POST";
                break;
            case "GET":
                this.method = "GET";
                break;
        }

    }

    /**
     * The map is stored as given and iterated later on the worker thread, so it should stay
     * unchanged until the request finishes.
     */
    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public void setPath(String path) {
        this.path = path;
    }

}

/*
 * Turns the server's JSON replies into maps for the network tasks. parseResponse,
 * parseProfileResponse and parseMessageResponse each read a different "data" shape, then
 * parseResponseFields adds the shared status fields, including the boolean connection_result. On a
 * JSONException each of them returns a map with connection_result false, R_string "error_default"
 * and error_code "0", so callers never get null.
 */
package club.seltavik.app.network;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    /**
     * Keeps one level only: each value goes through getString, so a number 5 becomes "5" and a
     * nested object or array becomes its JSON text.
     */
    private Map<String, Object> parseObject(JSONObject jsonObject) throws JSONException {
        Map<String, Object> map  = new HashMap<>();
        Iterator<?> iterator = jsonObject.keys();

        while(iterator.hasNext()) {
            String key = iterator.next().toString();
            map.put(key, jsonObject.getString(key));
        }

        return map;
    }

    /**
     * Rows are keyed by their index as text, and the TreeMap orders those strings, so twelve rows
     * come out as "0", "1", "10", "11", "2" up to "9". Every element must be an object, or
     * getJSONObject throws and the whole parse fails.
     */
    private Map<String, Object> parseArray(JSONArray jsonArray) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            Map<String, Object> rowMap = new HashMap<>();
            JSONObject json = jsonArray.getJSONObject(i);
            Iterator<?> iterator = json.keys();
            while (iterator.hasNext()) {
                String key = iterator.next().toString();
                rowMap.put(key, json.getString(key));
            }
            map.put(String.valueOf(i), rowMap);
        }
        return new TreeMap<>(map);
    }

    private Map<String, Object> parseResponseFields(JSONObject jsonObject, Map<String, Object> resMap)
            throws JSONException {
        // "responce" and "message" are required; getString throws when either is absent, and the
        // caller returns its fallback map.
        String request_responce = jsonObject.getString("responce");
        resMap.put("request_responce", request_responce);
        // message must be exactly "success" for connection_result to be true, so responce "700"
        // with message "success" still gives false.
        String request_message = jsonObject.getString("message");
        resMap.put("request_message",request_message);

        if(jsonObject.has("error_code"))
            resMap.put("error_code", jsonObject.getString("error_code"));
        else
            resMap.put("error_code", "0");

        if(jsonObject.has("R_string"))
            resMap.put("R_string", jsonObject.getString("R_string"));
        else
            resMap.put("R_string", "error_default");

        // connection_result: "710" is a connected reply too, one that comes with a dialog
        resMap.put("connection_result", request_message.equals("success")
                && (request_responce.equals("200") || request_responce.equals("710")));

        // login_point, dialog and count always get a key, with "0" or null as default, while
        // regist_error and user_point appear only when the reply has them; get returns null for a
        // missing one just as for a null count.
        if(jsonObject.has("login_point"))
            resMap.put("login_point", jsonObject.getString("login_point"));
        else
            resMap.put("login_point", "0");

        if(jsonObject.has("dialog"))
            resMap.put("dialog", this.parseObject(jsonObject.getJSONObject("dialog")));
        else
            resMap.put("dialog", null);

        if(jsonObject.has("count"))
            resMap.put("count", jsonObject.getString("count"));
        else
            resMap.put("count", null);

        if(jsonObject.has("regist_error"))
            resMap.put("regist_error", jsonObject.getString("regist_error"));

        if (jsonObject.has("user_point"))
            resMap.put("user_point", jsonObject.getString("user_point"));

        return resMap;
    }

    public Map<String, Object> parseResponse(String jsonString){
        Map<String, Object> response = new HashMap<>();
        try {
            if (jsonString == null)
                throw new JSONException("jsonString is null.");
            JSONObject jsonObject = new JSONObject(jsonString);

            // data is read as an object first and, if that throws, as an array; if it is missing
            // or neither, getJSONArray throws out to the outer catch.
            try{
                response.put("data", this.parseObject(jsonObject.getJSONObject("data")));
            } catch (JSONException e){
                response.put("data", this.parseArray(jsonObject.getJSONArray("data")));
            }

            return this.parseResponseFields(jsonObject,response);
        } catch (JSONException e) {
            new ErrorHandler().
                    logError("JsonParser:httpResponsePerser","responce:" + jsonString);
            e.printStackTrace();
        }

        // Reached only after a JSONException; a "data" entry parsed before the failure stays, but
        // request_responce and request_message are absent.
        response.put("connection_result", false);
        response.put("R_string", "error_default");
        response.put("error_code", "0");

        return response;
    }

    public Map<String, Object> parseProfileResponse(String jsonString){
        Map<String, Object> response = new HashMap<>();
        try {
            if (jsonString == null)
                throw new JSONException("jsonString is null.");
            JSONObject jsonObject = new JSONObject(jsonString);

            JSONObject dataObject = jsonObject.getJSONObject("data");
            // partner is required and board optional; a reply without board simply has no "board"
            // key.
            response.put("partner", this.parseObject(dataObject.getJSONObject("partner")));
            if(dataObject.has("board"))
                response.put("board", this.parseObject(dataObject.getJSONObject("board")));

            return this.parseResponseFields(jsonObject,response);
        } catch (JSONException e) {
            new ErrorHandler().
                    logError("JsonParser:perser","JSONException");
            e.printStackTrace();
        }

        response.put("connection_result", false);
        response.put("R_string", "error_default");
        response.put("error_code", "0");

        return response;
    }

    public Map<String, Object> parseMessageResponse(String jsonString){
        Map<String, Object> response = new HashMap<>();
        try {
            if (jsonString == null)
                throw new JSONException("jsonString is null.");
            JSONObject jsonObject = new JSONObject(jsonString);

            JSONObject dataObject = jsonObject.getJSONObject("data");
            // Unlike the profile reply, both partner and the message array are required here.
            response.put("partner", this.parseObject(dataObject.getJSONObject("partner")));
            response.put("message", this.parseArray(dataObject.getJSONArray("message")));

            return this.parseResponseFields(jsonObject,response);
        } catch (JSONException e) {
            new ErrorHandler().
                    logError("JsonParser:perser","JSONException");
            e.printStackTrace();
        }

        response.put("connection_result", false);
        response.put("R_string", "error_default");
        response.put("error_code", "0");

        return response;
    }
}

/*
 * Reports network errors, either as a long toast built from a string resource or by opening
 * ErrorActivity; logError does nothing. The no-argument constructor leaves context null, so only
 * logError can be used on such an instance.
 */
package club.seltavik.app.network;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import club.seltavik.app.ErrorActivity;

import java.util.Map;

public class ErrorHandler{
    private Context context;

    public ErrorHandler(){}

    public ErrorHandler(Context context){
        this.context = context;
    }

    public void logError(String origin, String message){
        // Intentionally left empty
    }

    public void showToast(int R_string){
        String message = context.getResources().getString(R_string);
        Toast.makeText(context, String.format("ERROR MESSAGE : %s", message),Toast.LENGTH_LONG).show();
    }

    public void startErrorActivity(Map<String, Object> errorMap){
        Intent intent = new Intent(context, ErrorActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Map.put returns the previous value, so the extra carries the map's old error_code while
        // the map is left holding "0"; a missing key gives a null extra.
        intent.putExtra("error_code", (String) errorMap.put("error_code","0"));
        intent.putExtra("R_string", (String) errorMap.put("R_string","error_default"));
        context.startActivity(intent);
    }
}

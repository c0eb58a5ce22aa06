/*
 * Feeds ChatMessage items to a list view, using one layout for messages whose log type is user and
 * another for all other messages, and keeps one inflated row per position.
 */
package club.seltavik.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class ChatMessageAdapter extends ArrayAdapter<ChatMessage> {

    private LayoutInflater inflater;
    private int selfLayoutRes;
    private int otherLayoutRes;
    /**
     * One row per list position, sized to the list's length when the adapter is built. A row is
     * inflated once for its position and reused after that, and the convertView passed to getView
     * is not used.
     */
    private TimelineRow[] rowCache;

    public ChatMessageAdapter(
            Context context,
            int selfLayoutRes,
            int otherLayoutRes,
            List<ChatMessage> objects
    ) {
        super(context, selfLayoutRes, otherLayoutRes, objects);
        this.inflater
                = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.selfLayoutRes = selfLayoutRes;
        this.otherLayoutRes = otherLayoutRes;
        this.rowCache = new TimelineRow[objects.size()];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TimelineRow row;
        if (this.rowCache[position] == null) {
            LayoutInflater inflater;
            int layoutRes;
            // Example: logType "user" selects selfLayoutRes, while any other value, including the
            // empty default, selects otherLayoutRes.
            if (this.getItem(position).getLogType().equals("user")) {
                inflater = this.inflater;
                layoutRes = this.selfLayoutRes;
            } else {
                inflater = this.inflater;
                layoutRes = this.otherLayoutRes;
            }
            // The root view of both layouts must be a TimelineRow, or this cast throws
            // ClassCastException.
            row = (TimelineRow) inflater.inflate(layoutRes, null);
            this.rowCache[position] = row;
        } else {
            row = this.rowCache[position];
        }
        // Binding runs on every call, so a cached row always shows the item now at that position.
        row.bind(this.getItem(position));
        return row;
    }
}

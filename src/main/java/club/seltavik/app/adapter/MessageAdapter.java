/*
 * Builds message list rows: getView inflates the layout id given to the constructor, casts its
 * root to ListMessageRow and binds the MessageItem at that position, so that layout's root must be
 * a ListMessageRow.
 */
package club.seltavik.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public class MessageAdapter extends ArrayAdapter<MessageItem> {

	private LayoutInflater inflater;
	private int layoutId;

	public MessageAdapter(Context ctx, int rid) {
		super(ctx, rid);
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutId = rid;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListMessageRow messageRow = (ListMessageRow) inflater.inflate(layoutId, null);

		MessageItem item = getItem(position);
		messageRow.bind(item);

		return messageRow;
	}
}

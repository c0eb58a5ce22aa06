package club.seltavik.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

public class ThumbAdapter extends ArrayAdapter<ThumbItem> {

	private LayoutInflater inflater;
	private int layoutId;
	/**
	 * Holds one row per position. Each row is created on its first request and reused for the
	 * lifetime of the adapter.
	 */
	private ArrayList<ListThumbRow> rowCache;

	public ThumbAdapter(Context ctx, int rid) {
		super(ctx, rid);
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutId = rid;
		rowCache = new ArrayList<ListThumbRow>();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ListThumbRow thumbRow;
		if (rowCache.size() <= position || rowCache.get(position) == null) {
			thumbRow = (ListThumbRow) inflater.inflate(layoutId, null);
			// Positions may be asked for out of order (a fast scroll, a restored position), so
			// the cache is padded up to this position before the row is stored.
			while (rowCache.size() <= position) rowCache.add(null);
			rowCache.set(position, thumbRow);
		} else {
			thumbRow = rowCache.get(position);
		}

		ThumbItem item = getItem(position);
		thumbRow.bind(item);

		return thumbRow;
	}
}

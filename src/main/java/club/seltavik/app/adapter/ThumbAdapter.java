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
		if (rowCache.size() <= position) {
			thumbRow = (ListThumbRow) inflater.inflate(layoutId, null);
			// add at an index beyond the size throws IndexOutOfBoundsException, so positions must
			// first be requested in order from 0.
			rowCache.add(position, thumbRow);
		} else {
			thumbRow = rowCache.get(position);
		}

		ThumbItem item = getItem(position);
		thumbRow.bind(item);

		return thumbRow;
	}
}

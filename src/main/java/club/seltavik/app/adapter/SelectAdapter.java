/*
 * Builds rows for the list of SelectItem values passed to the constructor: getView inflates the
 * given layout id, casts its root to ListSelectRow and binds the item at that position, so that
 * layout's root must be a ListSelectRow.
 */
package club.seltavik.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class SelectAdapter extends ArrayAdapter<SelectItem> {

	private LayoutInflater inflater;
	private int layoutId;

	public SelectAdapter(Context ctx, int rid, List<SelectItem> list) {
		super(ctx, rid, list);
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutId = rid;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListSelectRow selectRow = (ListSelectRow) inflater.inflate(layoutId, null);

		SelectItem item = getItem(position);
		selectRow.bind(item);

		return selectRow;
	}
}

/*
 * Builds rows for the list of SettingItem values passed to the constructor: getView inflates the
 * given layout id, casts its root to ListSettingRow and binds the item at that position, so that
 * layout's root must be a ListSettingRow.
 */
package club.seltavik.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

public class SettingAdapter extends ArrayAdapter<SettingItem> {

	private LayoutInflater inflater;
	private int layoutId;

	public SettingAdapter(Context ctx, int rid, List<SettingItem> list) {
		super(ctx, rid, list);
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutId = rid;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListSettingRow settingRow = (ListSettingRow) inflater.inflate(layoutId, null);

		SettingItem item = getItem(position);
		settingRow.bind(item);

		return settingRow;
	}
}

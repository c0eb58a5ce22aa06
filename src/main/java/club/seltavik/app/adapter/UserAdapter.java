/*
 * Builds user list rows: getView inflates the layout id given to the constructor, casts its root
 * to ListUserRow and binds the UserItem at that position, after the row's onFinishInflate has
 * looked up its child views.
 */
package club.seltavik.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public class UserAdapter extends ArrayAdapter<UserItem> {

	private LayoutInflater inflater;
	private int layoutId;

	public UserAdapter(Context ctx, int rid) {
		super(ctx, rid);
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutId = rid;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ListUserRow userRow = (ListUserRow) inflater.inflate(layoutId, null);

		UserItem item = getItem(position);
		userRow.bind(item);

		return userRow;
	}
}

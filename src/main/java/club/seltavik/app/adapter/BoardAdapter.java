/*
 * Builds board list rows: getView inflates the layout id given to the constructor, casts its root
 * to ListBoardRow and binds the BoardItem at that position, so that layout's root must be a
 * ListBoardRow.
 */
package club.seltavik.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

public class BoardAdapter extends ArrayAdapter<BoardItem> {

	private LayoutInflater inflater;
	private int layoutId;

	public BoardAdapter(Context ctx, int rid) {
		super(ctx, rid);
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutId = rid;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListBoardRow boardRow = (ListBoardRow) inflater.inflate(layoutId, null);

		BoardItem item = getItem(position);
		boardRow.bind(item);

		return boardRow;
	}
}

/*
 * Row view for a selectable list entry: after inflation it finds the name and selected-value
 * labels, and bind copies the item's label and value into them. A label whose view is missing or
 * whose item field is null keeps its existing text.
 */
package club.seltavik.app.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import club.seltavik.app.R;

public class ListSelectRow extends LinearLayout {
    TextView nameLabel;
    TextView selectedLabel;

    public ListSelectRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }

    public void bindViews() {
        this.nameLabel = findViewById(R.id.label_name);
        this.selectedLabel = findViewById(R.id.label_selected);
    }

    /**
     * リスト項目をバインド
     */
    public void bind(SelectItem item) {
        if (this.nameLabel != null && item.label != null) {
            this.nameLabel.setText(item.label);
        }

        if (this.selectedLabel != null && item.value != null) {
            this.selectedLabel.setText(item.value);
        }
    }
}

/*
 * Row view for a settings list: after inflation it finds the category and selected-value labels,
 * and bind writes the item's title and value into them. Each write is skipped when its view is
 * absent or the item field is null, so that label keeps the text it already showed.
 */
package club.seltavik.app.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import club.seltavik.app.R;

public class ListSettingRow extends LinearLayout {
    TextView categoryLabel;
    TextView selectedLabel;

    public ListSettingRow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }

    public void bindViews() {
        this.categoryLabel = findViewById(R.id.label_category_name);
        this.selectedLabel = findViewById(R.id.label_selected);
    }

    /**
     * リスト項目をバインド
     */
    public void bind(SettingItem item) {
        if (this.categoryLabel != null && item.title != null) {
            this.categoryLabel.setText(item.title);
        }

        if (this.selectedLabel != null && item.value != null) {
            this.selectedLabel.setText(item.value);
        }
    }
}

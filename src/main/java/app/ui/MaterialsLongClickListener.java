/*
 * A long press switches the materials list into multi-select mode. It shows the select-all
 * checkbox and the selection views, then redraws the list so the rows pick up showCheckboxes.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import com.lanterex.commerce.MaterialsActivity;
import com.lanterex.commerce.R;

public class MaterialsLongClickListener implements AdapterView.OnItemLongClickListener {

    public final MaterialsActivity activity;

    public MaterialsLongClickListener(MaterialsActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long j) {
        // This only happens in browse mode with a document type set; otherwise nothing changes.
        if (!this.activity.selectMode && this.activity.docType != null) {
            MaterialsActivity materialsActivity = this.activity;
            Boolean bool = true;
            materialsActivity.showCheckboxes = bool;
            materialsActivity.findViewById(R.id.cbAll).setVisibility(0);
            this.activity.findViewById(R.id.vwAll).setVisibility(0);
            this.activity.findViewById(R.id.linearLayoutSeleced).setVisibility(0);
            this.activity.adapter.notifyDataSetChanged();
        }
        // Returning true consumes the long press even when nothing changed, so no click follows
        // it.
        return true;
    }
}

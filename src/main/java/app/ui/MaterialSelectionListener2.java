/*
 * Item-selection listener that stores the selected item's text up to its first semicolon in the
 * activity's speCodeFilter3, so an item A1;Name stores A1; clearing the selection leaves the field
 * unchanged.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import com.lanterex.commerce.MaterialsActivity;

public class MaterialSelectionListener2 implements AdapterView.OnItemSelectedListener {
    public final MaterialsActivity activity;

    public MaterialSelectionListener2(MaterialsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        this.activity.speCodeFilter3 = parent.getAdapter().getItem(position).toString().split(";")[0];
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}

/*
 * Spinner listener that stores the chosen item's text before its first ";" in the activity's
 * speCodeFilter4.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import com.lanterex.commerce.MaterialsActivity;

public class MaterialsItemSelectListener implements AdapterView.OnItemSelectedListener {
    public final MaterialsActivity activity;

    public MaterialsItemSelectListener(MaterialsActivity activity){
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // For example, "B7;Large" gives "B7", and text without ";" is kept whole.
        activity.speCodeFilter4 = parent.getAdapter().getItem(position).toString().split(";")[0];
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}

/*
 * Spinner listener that stores the text before the first semicolon of the chosen item in the
 * activity's groupFilter field.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import com.lanterex.commerce.MaterialsActivity;

public class MaterialCodeFieldListener implements AdapterView.OnItemSelectedListener {

    public final MaterialsActivity activity;

    public MaterialCodeFieldListener(MaterialsActivity activity) {
        this.activity = activity;
    }

    @Override public void onItemSelected(AdapterView<?> adapter, View v, int position, long lng) {
        // An item such as "G1;Tools" yields "G1"; clearing the selection leaves groupFilter
        // unchanged.
        activity.groupFilter = adapter.getAdapter().getItem(position).toString().split(";")[0];
    }

    @Override public void onNothingSelected(AdapterView<?> parent) {
    }

}

/*
 * Spinner listener that stores the text before the first semicolon of the chosen item in the
 * activity's speCodeFilter2 field.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import com.lanterex.commerce.MaterialsActivity;

public class MaterialGroupFieldListener implements AdapterView.OnItemSelectedListener {

    public final MaterialsActivity activity;

    public MaterialGroupFieldListener(MaterialsActivity activity) {
        this.activity = activity;
    }

    @Override public void onItemSelected(AdapterView<?> adapter, View v, int position, long lng) {
        // An item such as "S2;Summer" yields "S2"; clearing the selection leaves speCodeFilter2
        // unchanged.
        activity.speCodeFilter2 = adapter.getAdapter().getItem(position).toString().split(";")[0];
    }

    @Override public void onNothingSelected(AdapterView<?> parent) {
    }

}

/*
 * Copies the selected spinner entry's text into the materials activity's rawFilter3 field on each
 * selection; onNothingSelected is empty, so the previous value stays set.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import com.lanterex.commerce.MaterialsActivity;

public class BrandSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final MaterialsActivity activity;
    public BrandSpinnerListener(MaterialsActivity a) { activity = a; }
    public void onNothingSelected(AdapterView<?> parent) { }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.rawFilter3 = parent.getItemAtPosition(position).toString();
    }
}

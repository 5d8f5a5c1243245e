/*
 * Keeps the materials activity's rawFilter in step with this spinner by storing the selected
 * entry's text on every selection; with nothing selected the old value remains.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import com.lanterex.commerce.MaterialsActivity;

public class MaterialSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final MaterialsActivity activity;
    public MaterialSpinnerListener(MaterialsActivity a) { activity = a; }
    public void onNothingSelected(AdapterView<?> parent) { }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        activity.rawFilter = parent.getItemAtPosition(position).toString();
    }
}

/*
 * Writes the selected spinner entry into the first slot of a one-element array shared with the
 * caller, keeping only the text before the first ';'. An entry A;B yields A; an entry without ';'
 * is kept whole.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import com.lanterex.commerce.MaterialsActivity;

public class UnitSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final String[] selected;

    public UnitSpinnerListener(MaterialsActivity materialsActivity, String[] strArr) {
        this.selected = strArr;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
        this.selected[0] = adapterView.getAdapter().getItem(i).toString().split(";")[0];
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}

/*
 * Spinner listener that copies the id of the chosen IdNamePair into the period field of
 * MaterialsActivity.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import app.data.IdNamePair;

import com.lanterex.commerce.MaterialsActivity;

public class MaterialSelectionListener implements AdapterView.OnItemSelectedListener {
    public final MaterialsActivity materialsActivity;

    public MaterialSelectionListener(MaterialsActivity materialsActivity) {
        this.materialsActivity = materialsActivity;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // The adapter's items must be IdNamePair, or the cast throws.
        IdNamePair spinData = (IdNamePair) adapterView.getAdapter().getItem(i);
        materialsActivity.period = spinData.id;
    }

    /**
     * Clearing the selection leaves the previous period unchanged.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}

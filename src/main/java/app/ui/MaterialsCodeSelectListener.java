/*
 * Spinner listener that stores the chosen item's text before its first ";" in the activity's
 * speCodeFilter5.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import com.lanterex.commerce.MaterialsActivity;

public class MaterialsCodeSelectListener implements AdapterView.OnItemSelectedListener {
    public final MaterialsActivity activity;

    public MaterialsCodeSelectListener(MaterialsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // For example, "A01;Red" gives "A01", and text without ";" is kept whole.
        this.activity.speCodeFilter5 = parent.getAdapter().getItem(position).toString().split(";")[0];
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}

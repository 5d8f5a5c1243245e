/*
 * Spinner listener that writes the text before the first semicolon of the chosen item into slot 0
 * of the array passed in, so the caller holding that array sees it.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import com.lanterex.commerce.MaterialsActivity;

public class MaterialGroupArrayListener implements AdapterView.OnItemSelectedListener {
    public final String[] codes;

    public MaterialGroupArrayListener(MaterialsActivity mk, String[] codesArr) {
        codes = codesArr;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // For an item "G1;Tools" the stored code is "G1"; an item without a semicolon is stored
        // whole.
        codes[0] = parent.getAdapter().getItem(position).toString().split(";")[0];
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

}

/*
 * Item-selection listener that writes the selected item's text before its first semicolon into
 * selection[0], a one-slot array the caller keeps to read the choice; the activity argument is not
 * stored.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import com.lanterex.commerce.MaterialsActivity;

public class StringSelectionListener implements AdapterView.OnItemSelectedListener {
    public final String[] selection;

    public StringSelectionListener(MaterialsActivity activity, String[] selection) {
        this.selection = selection;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        this.selection[0] = parent.getAdapter().getItem(position).toString().split(";")[0];
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}

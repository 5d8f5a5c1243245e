/*
 * Sets the query screen's print orientation from the spinner: an entry whose text contains "Dikey"
 * selects Vertical, and any other entry selects Horizontal. Each choice is also written to the
 * error log.
 */
package app.ui;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.lanterex.commerce.Class.PrintOrientation;
import com.lanterex.commerce.Sorgulama;

public class OrientationSelectListener implements AdapterView.OnItemSelectedListener {
    public final Sorgulama owner;
    public OrientationSelectListener(Sorgulama a) { owner = a; }

    public void onNothingSelected(AdapterView<?> parent) { }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        owner.orientation = parent.getItemAtPosition(position).toString().contains("Dikey") ? PrintOrientation.Vertical : PrintOrientation.Horizontal;
        Log.e("dur", owner.orientation + "");
    }
}

/*
 * Turns an Enter key press in the barcode field into a price lookup: on key-down of Enter it
 * passes the field's text to the activity's loadItem as a barcode search and consumes the event.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.lanterex.commerce.SeePriceActivity;

public class BarcodeKeyListener implements View.OnKeyListener {
    public final SeePriceActivity activity;
    public final EditText input;
    public BarcodeKeyListener(SeePriceActivity a, EditText e) {
        activity = a; input = e;
    }

    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            activity.loadItem(input.getText().toString(), SeePriceActivity.SearchType.Barcode);
            return true;
        } else {
            return false;
        }
    }
}

/*
 * Applies the quantity typed in a dialog to one invoice item: it hides the soft keyboard, parses
 * the text, updates the item's scanned and difference quantities, dismisses the dialog and has the
 * list adapter redraw.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lanterex.commerce.InvoiceCheckActivity;

public class InvoiceQuantityConfirmListener implements DialogInterface.OnClickListener {
    public final InvoiceCheckActivity activity;
    public final EditText input;
    public final InvoiceCheckActivity.InvoiceItem item;

    public InvoiceQuantityConfirmListener(InvoiceCheckActivity a, EditText e, InvoiceCheckActivity.InvoiceItem item) {
        activity = a; input = e; this.item = item;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        // hide keyboard
        if(activity.getCurrentFocus() != null){
            InputMethodManager imm = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
        // A comma is accepted as decimal separator, and empty or unparsable input counts as zero;
        // "2,5" is read as 2.5.
        String input = this.input.getText().toString().replace(',','.');
        double qtyInput;
        if(input.length()==0) qtyInput = 0.0; else try { qtyInput = Double.parseDouble(input); } catch (NumberFormatException e) { qtyInput = 0.0; }

        // A positive quantity gives diffQty = orderedQty - scannedQty, e.g. 10 ordered and 7
        // entered leaves 3; zero or negative input resets both to 0.
        if(qtyInput > 0){
            item.scannedQty = qtyInput;
            item.diffQty = item.orderedQty - item.scannedQty;
        } else {
            item.scannedQty = 0.0;
            item.diffQty = 0.0;
        }
        dialog.dismiss();
        activity.adapter.notifyDataSetChanged();
    }
}

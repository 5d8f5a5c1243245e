/*
 * Raises the amount field by one; empty or unparsable text is left as it is. The new value is
 * written through String.valueOf(double), so "4" becomes "5.0".
 */
package app.ui;

import android.view.View;
import android.widget.EditText;

import com.lanterex.commerce.InvoiceCheckActivity;

public class IncrementListener implements View.OnClickListener {
    public final EditText amountField;
    public IncrementListener(InvoiceCheckActivity a, EditText e) { amountField = e; }
    public void onClick(View view) {
        String rawVal = amountField.getText().toString();
        if (rawVal.length() != 0) {
            try {
                amountField.setText(String.valueOf(Double.parseDouble(rawVal) + 1.0));
            } catch (NumberFormatException ex) {
                return;
            }
        } else {
            return;
        }
    }
}

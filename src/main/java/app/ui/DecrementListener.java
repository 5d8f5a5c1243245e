/*
 * Lowers the amount field by one without going below zero; empty or unparsable text leaves it
 * unchanged. For example 2.5 becomes 1.5 while 0.5 stays, and "3" is rewritten as "2.0".
 */
package app.ui;

import android.view.View;
import android.widget.EditText;

import com.lanterex.commerce.InvoiceCheckActivity;

public class DecrementListener implements View.OnClickListener {
    public final EditText amountField;
    public DecrementListener(InvoiceCheckActivity a, EditText e) { amountField = e; }
    public void onClick(View view) {
        String rawVal = amountField.getText().toString();
        if (rawVal.length() != 0) {
            try {
                if (Double.parseDouble(rawVal) - 1.0 < 0.0) {
                    return;
                } else {
                    amountField.setText(String.valueOf(Double.parseDouble(rawVal) - 1.0));
                }
            } catch (NumberFormatException ex) {
                return;
            }
        } else {
            return;
        }
    }
}

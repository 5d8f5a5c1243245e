/*
 * Closes the dialog whose button was pressed; the constructor takes an activity but keeps no
 * field.
 */
package app.ui;

import android.content.DialogInterface;

import com.lanterex.commerce.InvoiceCheckActivity;

public class DismissListener implements DialogInterface.OnClickListener {
    public DismissListener(InvoiceCheckActivity a) { }
    public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
}

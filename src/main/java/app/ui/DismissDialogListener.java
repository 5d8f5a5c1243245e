/*
 * Dialog button listener that dismisses its dialog whichever button is pressed, ignoring the
 * button index.
 */
package app.ui;

import android.content.DialogInterface;

import com.lanterex.commerce.KelebekForwarding;

public class DismissDialogListener implements DialogInterface.OnClickListener {
    public DismissDialogListener(KelebekForwarding kelebekForwarding) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}

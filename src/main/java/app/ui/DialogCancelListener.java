/*
 * Dialog button handler that cancels whichever dialog sent the click, regardless of which button
 * was pressed.
 */
package app.ui;

import android.content.DialogInterface;

import com.lanterex.commerce.Sorgulama;

public class DialogCancelListener implements DialogInterface.OnClickListener {
    public DialogCancelListener(Sorgulama parent) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}

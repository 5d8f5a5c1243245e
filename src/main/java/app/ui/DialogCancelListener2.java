/*
 * Dialog button handler whose only action is to cancel the dialog it was clicked in.
 */
package app.ui;

import android.content.DialogInterface;

public final class DialogCancelListener2 implements DialogInterface.OnClickListener {

    public DialogCancelListener2() {

    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        dialog.cancel();
    }
}

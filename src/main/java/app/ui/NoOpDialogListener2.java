package app.ui;

import android.content.DialogInterface;

/**
 * Empty listener for dialog buttons.
 */
public final class NoOpDialogListener2 implements DialogInterface.OnClickListener {
    /**
     * Lets a dialog button exist without running any action of its own.
     */
    @Override public void onClick(DialogInterface d, int w) {
        /* does nothing */
    }
}

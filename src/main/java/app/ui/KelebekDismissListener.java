/*
 * Dialog button handler that only dismisses the dialog; the activity argument is ignored.
 */
package app.ui;

import android.content.DialogInterface;

import com.lanterex.commerce.KelebekActivity;

public class KelebekDismissListener implements DialogInterface.OnClickListener {

    public KelebekDismissListener(KelebekActivity activity) { }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}

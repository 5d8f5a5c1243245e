package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Positive button of PrintHelper.createConfirmDialog: confirming closes the activity that asked.
 */
public final class DialogPositiveListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public DialogPositiveListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}

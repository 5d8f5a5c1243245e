/*
 * Forwards a dialog click to LabelActivity's static onDialogConfirmed with the captured activity.
 * The dialog and button index are not used.
 */
package app.ui;

import android.content.DialogInterface;

import com.lanterex.commerce.LabelActivity;

public class LabelDialogListener implements DialogInterface.OnClickListener {
	public final LabelActivity activity;

	public LabelDialogListener(LabelActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		LabelActivity.onDialogConfirmed(activity);
	}
}

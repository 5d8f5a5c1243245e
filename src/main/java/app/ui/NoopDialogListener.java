/*
 * A dialog click listener that does nothing. The holder given to its constructor is not kept.
 */
package app.ui;

import android.content.DialogInterface;

import com.lanterex.commerce.ActivityListHolder;

public class NoopDialogListener implements DialogInterface.OnClickListener {

	public NoopDialogListener(ActivityListHolder activityListHolder) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}
}

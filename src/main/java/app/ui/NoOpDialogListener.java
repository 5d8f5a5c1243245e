package app.ui;

import android.content.DialogInterface;

import com.lanterex.commerce.ActivityListHolder;
import com.lanterex.commerce.OuterActivityHolder;

/**
 * A button that does nothing by itself, beyond the dialog's default dismiss. The constructor
 * argument is ignored.
 */
public class NoOpDialogListener implements DialogInterface.OnClickListener {
	public NoOpDialogListener(OuterActivityHolder classes) {
	;}

	public NoOpDialogListener(ActivityListHolder activityListHolder) {
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
	
}

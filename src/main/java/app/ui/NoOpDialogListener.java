package app.ui;

import android.content.DialogInterface;

/**
 * A button that does nothing by itself. The constructor argument is ignored.
 */
public class NoOpDialogListener implements DialogInterface.OnClickListener {
	public NoOpDialogListener(CustomerItemClickListener classes) {
	;}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
	
}

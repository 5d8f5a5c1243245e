/*
 * Deletes the file named by a text view from the serialize storage directory, then dismisses the
 * home activity's current dialog and clears it.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import app.data.SerializeStorage;

import com.lanterex.commerce.HomeActivity;

import java.io.File;

public class FileDeleteListener implements View.OnClickListener {
	public final HomeActivity activity;
	public final TextView fileNameView;

	public FileDeleteListener(HomeActivity activity, TextView fileNameView) {
		this.activity = activity;
		this.fileNameView = fileNameView;
	}

	@Override
	public void onClick(View v) {
		// Any failure while deleting is swallowed, so the dialog closes whether or not the file
		// was removed.
		try {
			new File(SerializeStorage.getInstance().directoryPath + "/" + fileNameView.getText().toString())
					.delete();
		} catch (Exception e) {
		}
		AlertDialog dialog = activity.currentDialog;
		if (dialog != null)
			dialog.dismiss();
		activity.currentDialog = null;
	}
}

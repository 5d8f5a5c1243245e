/*
 * Empties a result table and its scroll view on a dialog click. It then dismisses the dialog and
 * clears the home activity's currentDialog, so no stale dialog reference remains.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.ScrollView;
import android.widget.TableLayout;

import com.lanterex.commerce.HomeActivity;

public class ResultClearListener implements DialogInterface.OnClickListener {
	public final TableLayout table;
	public final ScrollView scrollView;
	public final HomeActivity activity;

	public ResultClearListener(HomeActivity activity, TableLayout table, ScrollView scrollView) {
		this.activity = activity;
		this.table = table;
		this.scrollView = scrollView;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		table.removeAllViews();
		scrollView.removeAllViews();
		dialog.dismiss();
		activity.currentDialog = null;
	}
}

/*
 * Dialog button handler that empties a table and its scroll view and then dismisses the dialog;
 * the MaterialsActivity argument is not kept.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.ScrollView;
import android.widget.TableLayout;

import com.lanterex.commerce.MaterialsActivity;

public class TableClearListener implements DialogInterface.OnClickListener {
	
	private final TableLayout table;
	private final ScrollView scrollView;
	
	public TableClearListener(MaterialsActivity klass, TableLayout table, ScrollView scrollView) {
		this.table = table;
		this.scrollView = scrollView;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		// Both views must be non-null, since neither is checked before clearing.
		table.removeAllViews();
		scrollView.removeAllViews();
		dialog.dismiss();
	}
}

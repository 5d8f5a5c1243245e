/*
 * Dialog button handler that removes every child view from one table layout and one scroll view,
 * then dismisses the dialog. The activity argument is accepted but not stored.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.ScrollView;
import android.widget.TableLayout;

import com.lanterex.commerce.MaterialsActivity;

public class ClearDialogListener implements DialogInterface.OnClickListener { public final TableLayout listLayout;
public final ScrollView scrollView;

	public ClearDialogListener(MaterialsActivity paramMaterialsActivity, TableLayout paramTableLayout, ScrollView paramScrollView) {
		this.listLayout = paramTableLayout;
		this.scrollView = paramScrollView;
	}

	public void onClick(DialogInterface dialog, int paramInt) {
		this.listLayout.removeAllViews();
		this.scrollView.removeAllViews();
		dialog.dismiss();
	}
}

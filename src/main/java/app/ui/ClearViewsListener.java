/*
 * Dialog button handler that empties up to four result containers held for an InvoiceCheckActivity
 * and then asks that activity to show its filter dialog again. The views are passed in at
 * construction and any of them may be null, in which case it is skipped.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;

import com.lanterex.commerce.InvoiceCheckActivity;

public class ClearViewsListener implements DialogInterface.OnClickListener  {
	
	private final InvoiceCheckActivity activity;
	private final LinearLayout layout;
	private final TableLayout table;
	private final ScrollView scrollView;
	private final HorizontalScrollView horizontalScrollView;	
	
	public ClearViewsListener(InvoiceCheckActivity activity, LinearLayout layout, TableLayout table, ScrollView scrollView, HorizontalScrollView horizontalScrollView) {
		this.activity = activity;
		this.layout = layout;
		this.table = table;
		this.scrollView = scrollView;
		this.horizontalScrollView = horizontalScrollView;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		if (layout != null) {
			layout.removeAllViews();
		}
		if (table != null) {
			table.removeAllViews();
		}
		if (scrollView != null) {
			scrollView.removeAllViews();
		}
		if (horizontalScrollView != null) {
			horizontalScrollView.removeAllViews();
		}
		
		// Runs after the clearing, so the filter dialog opens over empty containers.
		activity.showFilterDialog();
	}
}

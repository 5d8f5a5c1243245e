/*
 * Builds and shows a filter-entry dialog for the query screen's chosen report. It first requires a
 * chosen report whose where clause mentions at least one column code from columnSpecs. For each
 * mentioned column it then adds a row holding an edit field, typed by the column's type, and an
 * optional browse button. The edit array, indexed like columnSpecs, goes to QueryFillListener on
 * the positive button, and DialogCancelListener handles cancel.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanterex.commerce.Sorgulama;

import app.common.PrintHelper;

public class FilterDialogListener implements View.OnClickListener {
	public final Sorgulama query;

	public FilterDialogListener(Sorgulama query) {
		this.query = query;
	}

	@Override
	public void onClick(View v) {
		Sorgulama q = query;
		// With no report chosen the click returns silently, without a toast.
		if (q.reportName == null)
			return;
		if (q.filter.whereClause != null) {
			boolean found = false;
			for (int i = 0; i < q.columnSpecs.length; i++) {
				// A code must appear after the clause's first character, because a match at index
				// 0 does not count.
				if (q.filter.whereClause.indexOf(q.columnSpecs[i][0]) > 0) {
					found = true;
					break;
				}
			}
			if (found) {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(q);
				q.filterLayout = new LinearLayout(q);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
				q.filterLayout.setOrientation(LinearLayout.VERTICAL);
				q.filterLayout.setLayoutParams(lp);
				q.filterLayout.setGravity(128);
				q.filterLayout.setPadding(2, 2, 2, 2);

				TextView tv = new TextView(q);
				tv.setText("Filtre Girişi");
				tv.setPadding(40, 40, 40, 40);
				tv.setGravity(17);
				tv.setTextSize(20.0f);

				int idx = q.columnSpecs.length;
				// Both arrays are sized to every column, so slots for columns not found in the
				// where clause stay null when edits reach QueryFillListener.
				EditText[] edits = new EditText[idx];
				Button[] browseBtns = new Button[idx];

				for (int i = 0; i < idx; i++) {
					if (q.filter.whereClause.indexOf(q.columnSpecs[i][0]) > 0) {
						LinearLayout parentRow = new LinearLayout(q);
						parentRow.setLayoutParams(lp);
						String type = q.columnSpecs[i][2];
						EditText edit = new EditText(q);
						// The column index becomes the view id, so each field and button carries
						// its columnSpecs row.
						edit.setId(i);
						// Date columns get input type 4, Integer columns get 2, and all others get
						// 1. These are the datetime, number and text classes of Android's
						// InputType.
						edit.setInputType(!type.equals("Date") ? !type.equals("Integer") ? 1 : 2 : 4);
						edit.setLayoutParams(new LinearLayout.LayoutParams(-1, -2, 0.1f));
						if (type.equals("Date")) {
							edit.setOnFocusChangeListener(new FocusClickListener(q));
							edit.setOnClickListener(new DatePickerClickListener(q, edit));
						}
						edits[i] = edit;

						// Spec index 3 equal to "btn" adds a lookup button. Otherwise a hidden
						// placeholder keeps each row's two-view layout.
						if (q.columnSpecs[i][3].equals("btn")) {
							Button btn = new Button(q);
							btn.setId(i);
							btn.setText("- - -");
							btn.setOnClickListener(new ItemSearchClickListener(q, btn));
							browseBtns[i] = btn;
						} else {
							browseBtns[i] = new Button(q);
							browseBtns[i].setVisibility(View.GONE);
						}
						edit.setHint(q.columnSpecs[i][1]);
						parentRow.addView(edits[i]);
						parentRow.addView(browseBtns[i]);
						q.filterLayout.addView(parentRow);
					}
				}
				dialogBuilder.setView(q.filterLayout);
				dialogBuilder.setCustomTitle(tv);
				dialogBuilder.setCancelable(false);
				dialogBuilder.setNegativeButton("İptal", new DialogCancelListener(q));
				dialogBuilder.setPositiveButton("Tamam", new QueryFillListener(q, edits));
				AlertDialog dlg = dialogBuilder.create();
				// A failure to show the dialog is only logged.
				try {
					dlg.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				PrintHelper.showToast(q, "Sorgu içersinde Filtre bulunmamaktadır.");
			}
		} else {
			PrintHelper.showToast(q, "Sorgu seçimi yapılmamış");
		}
	}
}

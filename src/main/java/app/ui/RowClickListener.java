/*
 * Handles a tap on a LinesEntryActivity table row. It opens the context menu, stores the serial
 * reference from the row's fifth cell, selects the row and colours it orange.
 */
package app.ui;

import android.graphics.Color;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import app.common.PrintHelper;
import com.lanterex.commerce.LinesEntryActivity;

public class RowClickListener implements View.OnClickListener {
	private final TableRow row;
	private final LinesEntryActivity activity;
	
	public RowClickListener(LinesEntryActivity activity, TableRow row) {
		this.activity = activity;
		this.row = row;
	}
	
	@Override
	public void onClick(View v) {
		this.activity.openContextMenu(v);
		try {
			// If the fifth cell is missing or is not text, the exception is ignored and the
			// previous selectedSerialRef stays.
			activity.selectedSerialRef = PrintHelper.toIntOrZero(((TextView) row.getChildAt(4)).getText().toString());
		} catch (Exception e) {
		}
		
		LinesEntryActivity.selectRow(activity, v);
		v.setBackgroundColor(Color.rgb(245, 92, 44));
	}
}

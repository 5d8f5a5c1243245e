/*
 * Row click handler for WorkActivity that shows the selected message's text, enables saving only
 * for some message types, and moves the highlight to the clicked row. It reads col1, col3 and col4
 * from the JSONObject stored as the row's tag. The previous selection is tracked in headerRow.
 */
package app.ui;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;

import com.lanterex.commerce.R;
import com.lanterex.commerce.WorkActivity;

import org.json.JSONObject;

public class TableRowClickListener implements View.OnClickListener {
    public final WorkActivity workActivity;
    public final TableRow row;

    public TableRowClickListener(WorkActivity workActivity, TableRow row) {
        this.workActivity = workActivity;
        this.row = row;
    }

    @Override
    public void onClick(View view) {
        try {
            JSONObject tag = (JSONObject) row.getTag();
            ((EditText) workActivity.findViewById(R.id.etWorkText)).setText(tag.optString("col3").trim());
            ((Button) workActivity.findViewById(R.id.btWorkSave)).setEnabled(false);
            // The save button is disabled first and re-enabled only when the trimmed col4 starts
            // with T.
            if (tag.optString("col4").trim().startsWith("T")) {
                ((Button) workActivity.findViewById(R.id.btWorkSave)).setEnabled(true);
            }
            // selectedMessage is replaced before col1 is parsed, so a non-numeric col1 leaves it
            // as an empty object.
            workActivity.selectedMessage = new JSONObject();
            workActivity.selectedMessage.put("Message_Num", Integer.parseInt(tag.optString("col1").trim()));
            workActivity.selectedMessage.put("Message_Type", tag.optString("col4").trim());
        } catch (Exception e) {
            // rows without a usable tag only change the highlight
        }
        // restore the alternating color of the previously selected row
        TableRow previousRow = workActivity.headerRow;
        if (previousRow != null) {
            // Even row ids return to black and odd ones to dark gray.
            previousRow.setBackgroundColor(previousRow.getId() % 2 == 0 ? Color.BLACK : Color.DKGRAY);
        }
        // The clicked view must be a TableRow; it becomes the row restored on the next click.
        workActivity.headerRow = (TableRow) view;
        view.setBackgroundColor(Color.rgb(245, 92, 44));
    }
}

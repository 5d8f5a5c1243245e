/*
 * Dialog button handler that commits an attribute selection on the materials screen. If values
 * were chosen, it stores the entry under index code in the screen's attributes, with the values
 * under "VALUES". If none were chosen, it rebuilds the attributes without entries whose SIRANO is
 * the code. It then rewrites the matching row's label in the holder's table and dismisses the
 * dialog.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectionClickListener implements DialogInterface.OnClickListener {
    public final ActivityHolder holder;
    public final TableLayout table;
    public final JSONArray values;
    public final JSONObject entry;
    public final Byte code;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Clears the table passed to this listener. The row labels updated below are searched for
        // in holder.table.
        this.table.removeAllViews();
        int length;
        length = this.values.length();
        try {
            if (length != 0) {
                this.entry.put("VALUES", this.values);
                // JSONArray.put at an index pads any gap with nulls. For example, code 3 put into
                // an empty array gives [null, null, null, entry]. The isNull check below skips
                // those gaps.
                this.holder.activity.attributes.put(this.code, this.entry);
            } else {
                // Seçimi kaldırılan kod dışındaki kayıtlar korunur
                final JSONArray jsonArray = new JSONArray();
                for (byte index = 0; index < this.holder.activity.attributes.length(); index++) {
                    if (!this.holder.activity.attributes.isNull(index)
                            && this.holder.activity.attributes.getJSONObject(index).get("SIRANO") != this.code) {
                        jsonArray.put(this.holder.activity.attributes.get(index));
                    }
                }
                this.holder.activity.attributes = jsonArray;
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        for (int rowIndex = 0; rowIndex < this.holder.table.getChildCount(); rowIndex++) {
            final View childAt = this.holder.table.getChildAt(rowIndex);
            if (childAt instanceof TableRow) {
                final TableRow tableRow = (TableRow) childAt;
                for (int cellIndex = 0; cellIndex < tableRow.getChildCount(); cellIndex++) {
                    final View child = tableRow.getChildAt(cellIndex);
                    // A row is matched when one of its cells is tagged with the code. The text is
                    // always written to the row's second cell, which need not be the tagged one.
                    if (child instanceof TextView && ((TextView) child).getTag() == this.code) {
                        try {
                            // An entry CODE "COLOR" with first value CODE "RED" shows as
                            // [COLOR][RED]. Only the first chosen value is displayed.
                            if (this.values.length() != 0) {
                                ((TextView) tableRow.getChildAt(1)).setText("[" + this.entry.get("CODE") + "][" + this.values.getJSONObject(0).get("CODE") + "]");
                            } else {
                                ((TextView) tableRow.getChildAt(1)).setText("Seçim yapınız");
                            }
                        } catch (JSONException ex2) {
                            ex2.printStackTrace();
                        }
                    }
                }
            }
        }
        dialog.dismiss();
    }

    public SelectionClickListener(final ActivityHolder holder, final TableLayout table, final JSONArray values, final JSONObject entry, final Byte code) {
        this.holder = holder;
        this.table = table;
        this.values = values;
        this.entry = entry;
        this.code = code;
    }
}

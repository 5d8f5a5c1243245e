/*
 * Builds and shows a modal dialog for picking a characteristic code and a characteristic value
 * when the held button is clicked. Code choices come from the CHARCODE table of the activity's
 * SQLite database and fill the first spinner, after an empty entry. The second spinner is handed,
 * unfilled, to CharacteristicSpinnerListener together with the button's Byte tag. One JSONObject
 * and one JSONArray are shared by that listener and by the Apply button's SelectionClickListener,
 * so whatever is gathered while the dialog is open is what Apply receives. Cancel goes to
 * TableClearListener3 with the dialog's table.
 */
package app.ui;

import android.app.AlertDialog;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.data.IdNamePair;

import com.lanterex.commerce.MaterialsActivity;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttributeDialogClickListener implements View.OnClickListener {
    public final MaterialsActivity activity;
    public final TableLayout table;
    public final Button button;

    public AttributeDialogClickListener(MaterialsActivity activity, TableLayout table, Button button) {
        this.activity = activity;
        this.table = table;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        ActivityHolder holder = new ActivityHolder(this.activity, this.table);
        // The tag must be a Byte or null; a tag of any other type throws ClassCastException here.
        Byte b = (Byte)this.button.getTag();
        JSONObject selectedSpe = new JSONObject();
        JSONArray temp = new JSONArray();
        AlertDialog.Builder message = new AlertDialog.Builder(holder.activity);
        TableLayout tableLayout = new TableLayout(holder.activity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tableLayout.setOrientation(TableLayout.VERTICAL);
        tableLayout.setLayoutParams(params);
        tableLayout.setGravity(Gravity.CLIP_VERTICAL);
        tableLayout.setPadding(2, 2, 2, 2);
        TextView tv = new TextView(holder.activity);
        tv.setText("Özellik Seçim");
        tv.setPadding(40, 40, 40, 40);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(20);
        TextView labelMarka = new TextView(holder.activity);
        labelMarka.setText("Özellik Kodu");
        final Spinner spinner = new Spinner(holder.activity);
        Spinner spinner1 = new Spinner(holder.activity);

        SQLiteOpenHelper helper = holder.activity.db;
        Objects.requireNonNull(helper);
        // This one-entry default is what the spinner shows if opening the database or running the
        // query throws.
        IdNamePair[] charCodes = { new IdNamePair(0, "") };
        try {
            SQLiteDatabase database = helper.getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = database.rawQuery("SELECT LOGICALREF, CODE FROM CHARCODE", null);
            } catch (SQLException e) {
                // a failed query is handled by the outer catch
                throw e;
            }
            charCodes = new IdNamePair[cursor.getCount()];
            // first entry is an empty choice
            charCodes = new IdNamePair[cursor.getCount() + 1];
            charCodes[0] = new IdNamePair(0, "");
            if (cursor.moveToFirst()) {
                // Filling starts at index 1 because slot 0 holds the empty choice; for example, 3
                // rows give an array of 4 with the rows at 1 to 3.
                int i = 1;
                do {
                    int id = cursor.getInt(0);
                    String code = cursor.getString(1);
                    charCodes[i] = new IdNamePair(id, code);
                    i++;
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLException e) {
            // SQLiteException is a subclass of android.database.SQLException, so a failure to open
            // the database also lands here, and charCodes keeps its one-entry default.
            e.printStackTrace();
        }
        // Each spinner entry is shown with IdNamePair's toString, which is the default behaviour
        // of ArrayAdapter.
        ArrayAdapter<IdNamePair> dataAdapter = new ArrayAdapter(holder.activity, android.R.layout.simple_spinner_item, charCodes);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        // The listener receives the same selectedSpe and temp objects that the Apply button gets,
        // so its changes are visible when Apply is pressed.
        spinner.setOnItemSelectedListener(new CharacteristicSpinnerListener(holder, selectedSpe, b, spinner1, temp));
        TableRow rowMarka = new TableRow(holder.activity);
        rowMarka.addView(labelMarka);
        rowMarka.addView(spinner);
        tableLayout.addView(rowMarka);
        TextView labelBoyut = new TextView(holder.activity);
        labelBoyut.setText("Özellik Değeri");
        TableRow rowBoyut = new TableRow(holder.activity);
        rowBoyut.addView(labelBoyut);
        rowBoyut.addView(spinner1);
        tableLayout.addView(rowBoyut);
        message.setView(tableLayout);
        message.setCustomTitle(tv);
        // Because the dialog is not cancelable, back press and outside taps do not close it; only
        // Apply or Cancel do.
        message.setCancelable(false);
        message.setPositiveButton("Uygula", new SelectionClickListener(holder, tableLayout, temp, selectedSpe, b));
        message.setNegativeButton("Vazgeç", new TableClearListener3(holder, tableLayout));
        AlertDialog messageBox = message.create();
        messageBox.show();
    }
}

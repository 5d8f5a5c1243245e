/*
 * Builds the price table inside a dialog. loadPrices clears the dialog's table and, for
 * TEMP_DEFPRICE, reads price rows from the local database into a JSON array keyed by column
 * titles. addRows then writes a header followed by one numbered row per record. Row numbers and
 * view ids come from fields that persist across calls, and tapping a row highlights it while
 * restoring the previous selection.
 */
package app.ui;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanterex.commerce.R;
import com.lanterex.commerce.SeePriceActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.common.PrintHelper;
import app.data.DocumentInfo;

public class PriceListView {
    public final SeePriceActivity activity;
    public final Dialog dialog;
    public TableLayout priceTable;
    /**
     * This is the running row number shown in the first cell; loadPrices resets it to 1.
     */
    public Integer rowId;
    public TableRow selectedRow;
    /**
     * This id is given to every header and data cell and is never reset after construction, so ids
     * keep growing across loads. For example, with 9 columns the first header gets 0 to 8 and the
     * first data row 9 to 17.
     */
    public int cellId;

    /**
     * barcodeList selects the layout, and openSQLItemsLink is the SQLite query that produces the
     * price rows. Any other barcodeList value leaves the table empty.
     */
    public void loadPrices(String barcodeList, String openSQLItemsLink) {
        this.rowId = 1;
        this.priceTable = ((TableLayout) dialog.findViewById(R.id.FiyatSonuc));
        // Old rows are removed first so each load starts from an empty table.
        if (priceTable != null) priceTable.removeAllViews();
        try {
            if (barcodeList.equals("TEMP_DEFPRICE")) {
                // In the column list, each entry's title is the JSON key for every row and its
                // code is the header text. Columns with the active flag get gravity 5, and columns
                // with count 0 are hidden.
                List<DocumentInfo> arrayOfInfo = new ArrayList<>();
                arrayOfInfo.add(new DocumentInfo("Odeme_Kodu", "col1", 120, false, ""));
                arrayOfInfo.add(new DocumentInfo("Fiyat", "col2", 120, true, ""));
                arrayOfInfo.add(new DocumentInfo("Kdv", "col3", 120, false, ""));
                arrayOfInfo.add(new DocumentInfo("Birim", "col4", 150, false, ""));
                arrayOfInfo.add(new DocumentInfo("Cari_Kodu", "col5", 130, false, ""));
                arrayOfInfo.add(new DocumentInfo("Özel_Kod", "col6", 130, false, ""));
                arrayOfInfo.add(new DocumentInfo("Öncelik", "col7", 120, false, ""));
                arrayOfInfo.add(new DocumentInfo("Sıra_No", "col8", 120, false, ""));
                arrayOfInfo.add(new DocumentInfo("Grup Kodu", "col9", 120, false, ""));
                JSONArray rootArray = new JSONArray();
                Cursor myCursor = activity.database.getWritableDatabase().rawQuery(openSQLItemsLink, null);
                if (myCursor.moveToFirst()) do {
                    JSONObject rowObject = new JSONObject();
                    try {
                        rowObject.put(arrayOfInfo.get(0).title, myCursor.getString(myCursor.getColumnIndex("ODEME_KODU")));
                        // PrintHelper rounds the price to two places.
                        rowObject.put(arrayOfInfo.get(1).title, PrintHelper.roundToPlaces(myCursor.getDouble(myCursor.getColumnIndex("FIYAT")), 2));
                        // INCVAT 1 shows Dahil, and any other value shows Hariç.
                        rowObject.put(arrayOfInfo.get(2).title, myCursor.getInt(myCursor.getColumnIndex("INCVAT")) == 1 ? "Dahil" : "Hariç");
                        rowObject.put(arrayOfInfo.get(3).title, myCursor.getString(myCursor.getColumnIndex("BIRIM")));
                        rowObject.put(arrayOfInfo.get(4).title, myCursor.getString(myCursor.getColumnIndex("CH_KODU")));
                        rowObject.put(arrayOfInfo.get(5).title, myCursor.getString(myCursor.getColumnIndex("OZEL_KODU")));
                        rowObject.put(arrayOfInfo.get(6).title, myCursor.getInt(myCursor.getColumnIndex("ONCELIK")));
                        rowObject.put(arrayOfInfo.get(7).title, myCursor.getInt(myCursor.getColumnIndex("SIRA_NO")));
                        rowObject.put(arrayOfInfo.get(8).title, myCursor.getString(myCursor.getColumnIndex("PRC_GRPCODE")));
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }
                    // The row is added even when a put failed, so it may show empty cells.
                    rootArray.put(rowObject);
                } while (myCursor.moveToNext());
                myCursor.close();
                // No header is drawn when the query returns nothing.
                if (rootArray.length() != 0) {
                    addRows(arrayOfInfo, rootArray, priceTable);
                }
            }
        } catch (OutOfMemoryError localOutOfMemoryError) {
            // If memory runs out while reading, the error is shown in a toast instead.
            Toast.makeText(this.activity, "HATA :" + localOutOfMemoryError.toString(), 1).show();
        }
    }

    public PriceListView(SeePriceActivity paramSeePriceActivity, Dialog paramDialog) {
        this.activity = paramSeePriceActivity;
        this.dialog = paramDialog;
        this.rowId = 0;
        this.cellId = 0;
    }

    /**
     * Adds the header and then one row per JSON object. The first cell shows rowId, which also
     * becomes the row's view id and decides the colour restored on deselect. A runtime exception
     * ends the loop silently, keeping the rows already added and skipping the count toast.
     */
    public void addRows(List<DocumentInfo> paramArray, JSONArray paramJSONArray, TableLayout paramTableLayout) {
        try {
            addHeader(paramArray, paramTableLayout);
            int selectedRowId = - 16777216;
            int myIndex = 0;
            while (myIndex < paramJSONArray.length()) {
                TableRow myRow = new TableRow(this.activity);
                myRow.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View arg0) {
                        // The previous row gets a colour chosen by id parity, black for even and
                        // dark gray for odd. The first row (id 1) is painted dark gray below.
                        if (selectedRow != null) selectedRow.setBackgroundColor(selectedRow.getId() % 2 == 0 ? Color.BLACK : Color.DKGRAY);
                        selectedRow = (TableRow) arg0;
                        selectedRow.setBackgroundColor(Color.rgb(245, 92, 44));
                    }
                });
                TextView fieldTextView0 = new TextView(this.activity);
                fieldTextView0.setLayoutParams(new TableRow.LayoutParams(-1, -2, 1.0F));
                fieldTextView0.setText(String.valueOf(this.rowId));
                myRow.setId(this.rowId);
                myRow.addView(fieldTextView0);
                // This works as a toggle: the first row is dark gray, then the two values
                // alternate.
                if (selectedRowId == - 16777216) {
                    myRow.setBackgroundColor(Color.DKGRAY);
                    selectedRowId = Color.DKGRAY;
                } else {
                    myRow.setBackgroundColor(- 16777216);
                    selectedRowId = - 16777216;
                }
                this.rowId = this.rowId + 1;
                for (int colId = 0; colId < paramArray.size(); colId++) {
                    TextView fieldTextView = new TextView(this.activity);
                    fieldTextView.setLayoutParams(new TableRow.LayoutParams(-1, -2, 1.0F));
                    if (paramArray.get(colId).active) {
                        fieldTextView.setGravity(5);
                    }
                    // A row missing one of the titles shows an empty cell for that column.
                    fieldTextView.setText(paramJSONArray.getJSONObject(myIndex).optString(paramArray.get(colId).title) + " ");
                    fieldTextView.setId(this.cellId);
                    fieldTextView.setTextColor(-1);
                    if (paramArray.get(colId).count == 0) {
                        fieldTextView.setVisibility(8);
                    }
                    myRow.addView(fieldTextView);
                    this.cellId = this.cellId + 1;
                }
                myIndex++;
                paramTableLayout.addView(myRow);
            }
            // The toast reports how many rows were listed, for example 12 tane satır listelendi.
            Toast.makeText(this.activity, myIndex + " tane satır listelendi", 1).show();
            return;
        } catch (Exception localException) {
        } catch (OutOfMemoryError localOutOfMemoryError) {
            Toast.makeText(this.activity, "Hata : " + localOutOfMemoryError.toString(), 0).show();
        }
    }

    /**
     * The header row is a Key cell over the row-number column, then one cell per column code.
     * Cells are hidden where count is 0, so the header stays aligned with the data rows. Any
     * exception is swallowed and leaves no header.
     */
    public void addHeader(List<DocumentInfo> paramArray, TableLayout paramTableLayout) {
        try {
            TableRow localTableRow = new TableRow(this.activity);
            TextView fieldTextView = new TextView(this.activity);
            fieldTextView.setLayoutParams(new TableRow.LayoutParams(-1, -2, 1.0F));
            fieldTextView.setText("Key ");
            localTableRow.addView(fieldTextView);
            localTableRow.setBackgroundColor(Color.LTGRAY);
            for (int colId = 0; colId < paramArray.size(); colId++) {
                TextView myTextView = new TextView(this.activity);
                myTextView.setLayoutParams(new TableRow.LayoutParams(-1, -2, 1.0F));
                myTextView.setText(paramArray.get(colId).code);
                myTextView.setId(this.cellId);
                myTextView.setTextColor(-1);
                if (paramArray.get(colId).count == 0) {
                    myTextView.setVisibility(8);
                }
                localTableRow.addView(myTextView);
                this.cellId = this.cellId + 1;
            }
            paramTableLayout.addView(localTableRow);
        } catch (Exception localException) {
        }
    }
}

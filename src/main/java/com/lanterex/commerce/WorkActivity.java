/*
 * Shows a table of work-information rows from a join of BS_TERMINAL_WORKINFO and BS_TERMINAL_LANG,
 * and lets the user save a new value for the message held in selectedMessage. onCreate defines
 * four DocumentInfo columns and loads each query row into a JSONObject keyed by the column titles.
 * It then builds a header row with addHeaderRow and one clickable TableRow per object, tagging
 * each row with its object. The save button writes the EditText text into the value column that
 * DbHelper.getWorkValueColumn names, then copies it into that row's value cell. addHeaderRow and
 * the data loop share viewIdCounter; the header is built first, so it takes ids 0 to 3.
 */
package com.lanterex.commerce;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import app.common.PrintHelper;

import app.ui.TableRowClickListener;
import app.data.DocumentInfo;
import app.ui.DbHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkActivity extends Activity {
    public static final int REQUEST_CODE = 0;
    public DbHelper dbHelper;
    public TableLayout worklistTable;
    /**
     * Next id given to every header and data cell TextView. With four columns the header cells get
     * 0 to 3, and the data cells continue from 4.
     */
    public int viewIdCounter = 0;
    /**
     * Row number. It starts at 1, becomes the id of each data TableRow and the text of its first
     * cell, and goes up once per row.
     */
    public int rowIdCounter= 1;
    public TableRow headerRow;
    /**
     * Each entry's title is the JSON key of a row object and its code is the header text. A count
     * of 0 hides the column, and active right-aligns it.
     */
    public List<DocumentInfo> columns=null;
    /**
     * The save button acts only while this is non-null, and it reads this object's Message_Num
     * key.
     */
    public JSONObject selectedMessage = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_work);
        dbHelper = DbHelper.getInstance(this);

        columns =new ArrayList<DocumentInfo>();
        columns.add(new DocumentInfo("message_num","col1",0,false,""));
        columns.add(new DocumentInfo("Açılama","col2",120,false,""));
        columns.add(new DocumentInfo("Değer","col3",120,false,""));
        columns.add(new DocumentInfo("messaj_tipi","col4",0,false,""));

        worklistTable =(TableLayout)findViewById(R.id.tlWorklist);

        JSONArray jsonArray = new JSONArray();
        // Any failure in this block is swallowed, and jsonArray keeps the rows built before the
        // failure.
        try {
            // Matches each work row to its language text on both MESSAGE_ID and MESSAGE_NUM. The
            // label comes back as A and the runtime-named value column as B, sorted by
            // MESSAGE_NUM.
            String workqry = "SELECT BS_TERMINAL_LANG.MESSAGE_01 as A," +
                    "BS_TERMINAL_WORKINFO." + dbHelper.getWorkValueColumn() + " AS B," +
                    " BS_TERMINAL_WORKINFO.MESSAGE_NUM, BS_TERMINAL_WORKINFO.COMBOORTEXT FROM BS_TERMINAL_WORKINFO, BS_TERMINAL_LANG " +
                    " WHERE (BS_TERMINAL_LANG.MESSAGE_ID=BS_TERMINAL_WORKINFO.MESSAGE_ID) AND " +
                    "(BS_TERMINAL_LANG.MESSAGE_NUM=BS_TERMINAL_WORKINFO.MESSAGE_NUM)  ORDER BY BS_TERMINAL_WORKINFO.MESSAGE_NUM ";
            Cursor cursor = dbHelper.queryCursor(workqry);
            // moveToFirst is false for an empty result, so the table then gets only the header
            // row.
            if (cursor.moveToFirst()) {
                do {
                    JSONObject rowObject = new JSONObject();
                    try {
                        // Keys follow the column list order, so cell d of a row later reads back
                        // the value stored under columns.get(d).title.
                        rowObject.put(columns.get(0).title, cursor.getInt(cursor.getColumnIndex("MESSAGE_NUM")));
                        rowObject.put(columns.get(1).title, cursor.getString(cursor.getColumnIndex("A")));
                        rowObject.put(columns.get(2).title, cursor.getString(cursor.getColumnIndex("B")));
                        rowObject.put(columns.get(3).title, cursor.getString(cursor.getColumnIndex("COMBOORTEXT")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    jsonArray.put(rowObject);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        catch (Exception e){
        }

        try {
            // Built before any data row, so the header becomes child 0 of the table and takes the
            // first viewIdCounter values.
            addHeaderRow(columns,worklistTable);
            // Starts at BLACK, so the first data row is DKGRAY, the second BLACK, and so on.
            int rowColor = Color.BLACK;
            for (int i = 0; i < jsonArray.length(); i++) {
                TableRow trow = new TableRow(this);

                trow.setOnClickListener(new TableRowClickListener(this, trow));

                TextView anchorTextView = new TextView(this);
                TableRow.LayoutParams tp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
                anchorTextView.setLayoutParams(tp);

                // This number cell is child 0 of every data row, so the cell for column d sits at
                // child index d + 1.
                anchorTextView.setText(String.valueOf(rowIdCounter));
                trow.setId(rowIdCounter);
                trow.addView(anchorTextView);

                // The row's JSONObject is stored as its tag, and the save handler reads it back to
                // find the row to update.
                trow.setTag(jsonArray.get(i));


                if (rowColor == Color.BLACK) {
                    trow.setBackgroundColor(Color.DKGRAY);
                    rowColor = Color.DKGRAY;
                } else {
                    trow.setBackgroundColor(Color.BLACK);
                    rowColor = Color.BLACK;
                }

                rowIdCounter++;

                for (int d = 0; d < columns.size(); d++) {
                    TextView element1 = new TextView(this);
                    TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);
                    element1.setLayoutParams(params);

                    // active right-aligns the cell. A count of 0 hides it with GONE, as in the
                    // header, so the value stays in the row but takes no space.
                    if (columns.get(d).active == true)
                        element1.setGravity(Gravity.RIGHT);

                    // A missing key (a NULL value, which put drops) reads as an empty cell. The
                    // int col1 comes back as its decimal text. Example: 7 becomes "7 ".
                    String txtVal = jsonArray.getJSONObject(i).optString(columns.get(d).title).trim() + ' ';

                    element1.setText( txtVal );
                    element1.setId(viewIdCounter);
                    element1.setTextColor(Color.WHITE);

                    if (columns.get(d).count == 0)
                        element1.setVisibility(View.GONE);

                    trow.addView(element1);
                    viewIdCounter++;
                }
                worklistTable.addView(trow);
            }
        } catch (OutOfMemoryError outOfMemory ) {
            // Running out of memory while building rows shows a short toast, and the rows added
            // before that stay in the table. Other exceptions are ignored.
            Toast.makeText(WorkActivity.this, "Hata : "+ outOfMemory.toString(),
                    Toast.LENGTH_SHORT).show();
        }
        catch (Exception ex) {

        }
        PrintHelper.styleActionBar(getActionBar(),"Çalışma Bilgileri");
        final Button setButton = (Button) findViewById(R.id.btWorkSave);
        setButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                EditText text = (EditText) findViewById(R.id.etWorkText);
                String newWorkValue = text.getText().toString();

                if(newWorkValue != null) {
                    // With no selected message, the click does nothing.
                    if (selectedMessage != null) {
                        ContentValues values = new ContentValues();
                        values.put(dbHelper.getWorkValueColumn(), newWorkValue);
                        try {
                            // Updates every BS_TERMINAL_WORKINFO row whose MESSAGE_NUM equals the
                            // trimmed Message_Num. A failure here is ignored, and the on-screen
                            // cell below is still changed.
                            dbHelper.getWritableDatabase().update("BS_TERMINAL_WORKINFO", values, "MESSAGE_NUM=?", new String[]{String.valueOf(selectedMessage.getString("Message_Num").trim())});
                        } catch (Exception ex) {

                        }

                        // Walks all table children. The header row has no tag, so the null check
                        // skips it.
                        for (int i = 0; i < worklistTable.getChildCount(); i++) {
                            TableRow tableRow = (TableRow) worklistTable.getChildAt(i);
                            JSONObject tableRowData = (JSONObject) tableRow.getTag();

                            if (tableRowData != null) {
                                try {
                                    if (tableRowData.getString("col1").trim().equals(selectedMessage.getString("Message_Num").trim())) {
                                        // Child 3 is the cell for columns.get(2), the value
                                        // column, because child 0 is the number cell.
                                        TextView target = (TextView) tableRow.getChildAt(3);
                                        target.setText(newWorkValue);
                                        // Only the first matching row is changed.
                                        return;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the rows and drops the reference when the activity is destroyed.
        if(worklistTable != null) {
            worklistTable.removeAllViews();
            worklistTable = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The action-bar home item returns to HomeActivity through
            // PrintHelper.startActivityClearTop. Every other item goes to the default handling.
            case android.R.id.home:
                PrintHelper.startActivityClearTop(this,HomeActivity.class);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Adds a "Key " cell above the number column, then one cell per entry showing its code, hidden
     * when count is 0, so header and data columns line up. Cells take ids from viewIdCounter, and
     * any exception is swallowed, possibly leaving the header out.
     */
    public final void addHeaderRow(List<DocumentInfo> colList, TableLayout table) {
        try {
            TableRow trow = new TableRow(this);
            TextView dc = new TextView(this);
            TableRow.LayoutParams tp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);

            dc.setLayoutParams(tp);
            dc.setText("Key ");
            trow.addView(dc);
            trow.setBackgroundColor(Color.LTGRAY);


            for (int i = 0; i < colList.size(); i++) {
                TextView element1 = new TextView(this);
                TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);

                element1.setLayoutParams(params);
                element1.setText(colList.get(i).code);
                element1.setId(viewIdCounter);
                element1.setTextColor(Color.WHITE);
                if (colList.get(i).count == 0)
                    element1.setVisibility(View.GONE);

                trow.addView(element1);
                viewIdCounter++;
            }
            table.addView(trow);
        }
        catch(Exception ex) {

        }
    }

}//WorkActivity

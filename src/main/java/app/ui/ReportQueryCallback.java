/*
 * Renders a report once the query task reports success. It reads every row of the TEMP_QUERY table
 * into column descriptors and JSON row objects. It then shows them as an on-screen table, a PDF or
 * a pie chart, depending on the filter's maxRows and the activity's output type. The pie chart
 * path expects VALUE and NAME columns. State passes through fields of the Sorgulama activity:
 * rowNumber and resultTable are reset here, and floatValues, names and pieChart are filled for the
 * chart.
 */
package app.ui;

import android.database.Cursor;
import android.widget.Toast;

import app.data.DocumentInfo;
import app.data.KeyValue;
import app.data.ReportMenu;

import app.common.PrintHelper;

import app.util.StringUtils;

import com.lanterex.commerce.PieChartView;
import com.lanterex.commerce.R;
import com.lanterex.commerce.Sorgulama;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportQueryCallback implements QueryTask.Callback {
    public final Sorgulama activity;

    public ReportQueryCallback(Sorgulama sorgulama) {
        this.activity = sorgulama;
    }

    @Override
    public void onResult(boolean result) {
        // A false result leaves the screen untouched, including the report view.
        if (result) {
            this.activity.rowNumber = 1;
            this.activity.resultTable.removeAllViews();
            ArrayList<DocumentInfo> columns = new ArrayList<>();
            JSONArray rows = new JSONArray();
            try {
                // This first cursor only tests whether the table has any row. Column metadata is
                // read only in that case, so an empty result yields no columns and no rows.
                Cursor tempCursor = this.activity.database.getWritableDatabase().rawQuery("SELECT * FROM TEMP_QUERY", null);
                if (tempCursor.moveToFirst()) {
                    // The declared type is kept as each descriptor's note. Parentheses are found
                    // by char codes 40 and 41; a text type without a length in parentheses falls
                    // back to width 10, as does every non-text type.
                    for (KeyValue column : this.activity.database.getTableColumnList("TEMP_QUERY", Boolean.FALSE)) {
                        // Text columns take their width from the declared length, e.g. nvarchar(50)
                        columns.add(
                                new DocumentInfo(column.key, column.key,
                                        (column.value.contains("nvarchar") || column.value.contains("nchar") || column.value.contains("varchar") || column.value.contains("ntext"))
                                                && column.value.indexOf(40) >= 0 && column.value.indexOf(41) > column.value.indexOf(40) ?
                                                Integer.parseInt(column.value.substring(column.value.indexOf(40) + 1, column.value.indexOf(41)))
                                                : 10, false, column.value));
                    }
                    Cursor dataCursor = this.activity.database.getWritableDatabase().rawQuery("SELECT * FROM TEMP_QUERY", null);
                    if (dataCursor.moveToFirst()) {
                        do {
                            JSONObject row = new JSONObject();
                            try {
                                int i = 0;
                                while (i < columns.size()) {
                                    // Values are looked up by the descriptor's title, so each
                                    // title must match a TEMP_QUERY column name.
                                    String value = dataCursor.getString(dataCursor.getColumnIndex(columns.get(i).title));
                                    // For columns whose declared type contains datetime, the value
                                    // is re-read and converted with DbHelper.formatDate from the
                                    // def to the tr format of ReportMenu.Language.
                                    if (columns.get(i).note.contains("datetime")) {
                                        value = DbHelper.formatDate(dataCursor.getString(dataCursor.getColumnIndex(columns.get(i).title)), ReportMenu.Language.def, ReportMenu.Language.tr);
                                    }
                                    row.put(columns.get(i).title, value);
                                    i++;
                                }
                            } catch (JSONException e) {
                                // A JSON failure stops filling this row, but the partial row is
                                // still added below.
                                e.printStackTrace();
                            }
                            rows.put(row);
                        } while (dataCursor.moveToNext());
                    }
                    dataCursor.close();
                }
                tempCursor.close();
                if (rows.length() != 0) {
                    // maxRows 0 selects the tabular outputs; any other value selects the pie
                    // chart.
                    if (this.activity.filter.maxRows.intValue() == 0) {
                        // Only the exact text Tablo shows the table; every other output type
                        // produces a PDF.
                        if (this.activity.outputType.equals("Tablo")) {
                            this.activity.showTable(columns, rows);
                        } else {
                            this.activity.openPdf(PrintHelper.buildPdfReport(columns, rows, this.activity.orientation));
                        }
                    } else {
                        // The arrays are sized to the row count before parsing, so a row that
                        // fails leaves its slots at 0 and null.
                        this.activity.floatValues = new float[rows.length()];
                        this.activity.names = new String[rows.length()];
                        // One bad row, for example one without a numeric VALUE, sets error and
                        // suppresses the chart entirely, though the arrays stay filled.
                        boolean error = false;
                        for (int i = 0; i < rows.length(); i++) {
                            try {
                                this.activity.floatValues[i] = (float) rows.getJSONObject(i).getDouble("VALUE");
                                this.activity.names[i] = rows.getJSONObject(i).getString("NAME");
                            } catch (JSONException e2) {
                                e2.printStackTrace();
                                error = true;
                            }
                        }
                        if (!error) {
                            this.activity.pieChart = (PieChartView) this.activity.findViewById(R.id.pie_chart);
                            this.activity.pieChart.setData(this.activity.floatValues, this.activity.names);
                            // The activity itself receives the chart's callbacks.
                            this.activity.pieChart.setCallback(this.activity);
                        }
                    }
                }
            } catch (OutOfMemoryError e) {
                // Only running out of memory is caught here, and the long toast shows the error's
                // text.
                Toast.makeText(this.activity, StringUtils.newBuilder("HATA :").append(e.toString()).toString(), 1).show();
            }
            // The report view is hidden after every successful result, whether or not any output
            // was produced.
            this.activity.findViewById(R.id.llreportView).setVisibility(8);
        }
    }
}

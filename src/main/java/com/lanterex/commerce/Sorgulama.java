/*
 * Builds a reporting screen. The user picks a report, a filter, an output type and a page
 * orientation through listener objects that receive this activity. generateReport then runs local
 * database queries for the chosen reportName and shapes each result as a JSONArray of rows keyed
 * by column title. The rows go either to showTable, which draws them into resultTable under a
 * header from addHeaderRow, or to PrintHelper.buildPdfReport followed by openPdf. The public
 * fields are the state these listeners and methods share, and reportName and filter.whereClause
 * must be set before generateReport runs. loadQueries reads query definitions from an XML asset,
 * and onActivityResult writes a picked account name back into a filter field.
 */
package com.lanterex.commerce;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.common.PrintHelper;

import app.ui.OnlineSelectionListener;
import app.ui.SorgulamaSpinnerListener;
import app.ui.OrientationSelectListener;
import app.data.DocumentInfo;
import app.data.IdNamePair;
import app.data.ReportMenu;
import com.lanterex.commerce.Class.PrintOrientation;
import app.ui.ReportTypeToggleListener;
import app.ui.DbHelper;
import app.ui.QueryRunListener;
import app.ui.ReportMenuListener;
import app.ui.FilterDialogListener;
import app.ui.SorgulamaClickListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Its public fields are read and written by the listener objects created in onCreate, so those
 * listeners drive report generation through this instance rather than keeping their own copies of
 * the state.
 */
public class Sorgulama extends Activity implements PieChartView.SliceListener {

    /**
     * Only the exact value "Tablo" sends a report to the on-screen table; any other value,
     * including this initial empty string, sends it to a PDF.
     */
    public String outputType = "";
    /**
     * Set after a tabular report is drawn, recording which report filled the table: 5 stock
     * status, 6 collections, 7 account movements, 8 detailed sales. The activity report leaves it
     * unchanged.
     */
    public short resultType = 0;
    /**
     * Passed to PrintHelper.buildPdfReport for every PDF; onCreate starts it as Vertical.
     */
    public PrintOrientation orientation;
    /**
     * Each row holds a database column name, its on-screen label, a value type, and either "btn"
     * or an empty marker.
     */
    public final String[][] columnSpecs = {
            {"STOK_ADI", "Malzeme Açıklaması", "String", "btn"},
            {"CARI_UNVANI", "Cari Ünvanı", "String", "btn"},
            {"SATICI_KODU", "Satıcı Kodu", "String", ""},
            {"BAS_TARIHI", "Başlangıç Tarihi", "Date", ""},
            {"BITIS_TARIHI", "Bitiş Tarihi", "Date", ""},
            {"ISYERI_NO", "İşyeri No", "Integer", ""},
            {"AMBAR_NO", "Ambar No", "Integer", ""}
    };
    /**
     * Holds the SQL condition spliced into every report query; onCreate creates it with a null
     * whereClause.
     */
    public ReportFilter filter;
    /**
     * Shared helper obtained from DbHelper.getInstance in onCreate; every report query, lookup and
     * createReportTable call goes through it.
     */
    public DbHelper database;
    /**
     * Row currently highlighted by a click in showTable; the click handler uses its id to restore
     * its stripe colour before highlighting the newly clicked row.
     */
    public TableRow selectedRow;
    /**
     * Id counter for every cell TextView; addHeaderRow and showTable both increment it once per
     * cell and nothing here resets it, so ids keep growing across reports.
     */
    public int cellId = 0;
    /**
     * Number written in the first cell of each data row and also used as that row's id;
     * generateReport resets it to 1 before each report and showTable advances it per row.
     */
    public int rowNumber = 1;
    /**
     * Tested with contains against fixed report titles in independent if statements, so a name
     * containing several titles would run each matching branch. It starts null and generateReport
     * calls contains on it without a check, so it must be set first.
     */
    public String reportName = null;
    /**
     * Holds the header row and data rows of the current report; generateReport empties it at the
     * start of every run.
     */
    public TableLayout resultTable;
    public Button queryButton;
    public Button shortcutsButton;
    public Button filterButton;
    public Button printButton;
    public CheckBox reportTypeCheckBox;
    public PieChartView pieChart;
    public float[] floatValues;
    public String[] names;
    public CharSequence[] choices;
    /**
     * Container of filter rows; onActivityResult searches its LinearLayout children for the
     * EditText to fill. onCreate does not assign it, so it must be set before a picker result
     * arrives.
     */
    public LinearLayout filterLayout;

    /**
     * Wires the screen: tints the four buttons with HomeActivity.appColor, which Color.parseColor
     * must be able to read or it throws IllegalArgumentException; attaches a listener holding this
     * activity to each button and spinner; hides printButton; and clears MyApplication.connected,
     * which onDestroy sets back to true.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sorgulama);
        database = DbHelper.getInstance(this);
        // FLAG_FULLSCREEN hides the status bar while the report screen is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        PrintHelper.styleActionBar(getActionBar(), "Raporlar");
        PrintHelper.disablePermanentMenuKey(this);
        orientation = PrintOrientation.Vertical;
        // A fresh filter has a null whereClause, so a report can only run after a listener assigns
        // a condition to it.
        filter = new ReportFilter();
        queryButton = findViewById(R.id.bSorgula);
        shortcutsButton = findViewById(R.id.bKisaYollar);
        filterButton = findViewById(R.id.bFiltre);
        printButton = findViewById(R.id.bPrint);

        reportTypeCheckBox = findViewById(R.id.cbReportType_);
        reportTypeCheckBox.setOnClickListener(new ReportTypeToggleListener(this));
        queryButton.getBackground().setColorFilter(Color.parseColor(HomeActivity.appColor), PorterDuff.Mode.SRC_ATOP);
        queryButton.setTextColor(Color.WHITE);
        shortcutsButton.getBackground().setColorFilter(Color.parseColor(HomeActivity.appColor), PorterDuff.Mode.SRC_ATOP);
        shortcutsButton.setTextColor(Color.WHITE);
        filterButton.getBackground().setColorFilter(Color.parseColor(HomeActivity.appColor), PorterDuff.Mode.SRC_ATOP);
        filterButton.setTextColor(Color.WHITE);
        printButton.getBackground().setColorFilter(Color.parseColor(HomeActivity.appColor), PorterDuff.Mode.SRC_ATOP);
        printButton.setTextColor(Color.WHITE);
        // Hidden at start; the account, sales, stock and collection branches of generateReport
        // make it visible once their rows are in the table.
        printButton.setVisibility(View.GONE);
        resultTable = findViewById(R.id.tlSonuc);

        queryButton.setOnClickListener(new QueryRunListener(this));
        shortcutsButton.setOnClickListener(new ReportMenuListener(this));
        filterButton.setOnClickListener(new FilterDialogListener(this));
        printButton.setOnClickListener(new SorgulamaClickListener(this));

        // Each of the three spinners hands this activity to its listener, which then updates the
        // shared fields such as outputType or orientation.
        Spinner onlineOfflineSpinner = findViewById(R.id.spRaporTipi);
        ArrayAdapter<String> onlineOfflineAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[]{"Çevrimiçi", "Çevrimdışı"});
        onlineOfflineAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        onlineOfflineSpinner.setAdapter(onlineOfflineAdapter);
        onlineOfflineSpinner.setOnItemSelectedListener(new OnlineSelectionListener(this));

        Spinner outputTypeSpinner = findViewById(R.id.spCiktiTuru);
        // The "Tablo" item here is the same literal that generateReport compares outputType with
        // to choose table output.
        ArrayAdapter<String> outputTypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[]{"Tablo", "Pdf"});
        outputTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        outputTypeSpinner.setAdapter(outputTypeAdapter);
        outputTypeSpinner.setOnItemSelectedListener(new SorgulamaSpinnerListener(this));

        Spinner orientationSpinner = findViewById(R.id.spOrientation);
        ArrayAdapter<String> orientationAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new String[]{"Dikey", "Yatay"});
        orientationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        orientationSpinner.setAdapter(orientationAdapter);
        orientationSpinner.setOnItemSelectedListener(new OrientationSelectListener(this));

        MyApplication.connected = false;
    }

    public void openPdf(File outFile) {
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
        pdfIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", outFile);
            pdfIntent.setDataAndType(fileUri, "application/pdf");
            pdfIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            pdfIntent.setDataAndType(Uri.fromFile(outFile), "application/pdf");
        }
        try {
            startActivity(pdfIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(Sorgulama.this, "Sorunlu Pdf", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Builds the report whose title appears in reportName. Each branch defines its columns, fills
     * a JSONArray with one JSONObject per row keyed by column title, appends summary rows, and
     * then shows the rows in resultTable when outputType is "Tablo" or renders and opens a PDF
     * otherwise. The branches are separate if statements, not else-if. Most query and JSON errors
     * are caught and logged or ignored, so a failing query still yields a report with its fixed or
     * summary rows.
     */
    public final void generateReport() {
        List<DocumentInfo> columns;
        JSONArray resultSet;
        int a;
        short islemno;
        String tableName;
        String query;
        Cursor cur;
        // Resetting rowNumber and clearing the table first means a new report never appends to the
        // previous one, even when a branch later returns early.
        rowNumber = 1;
        resultTable.removeAllViews();
        // Activity report with seventeen fixed rows. Each row has a label, empty borc, alacak and
        // bakiye cells, an islemno that selects its query, and a master flag marking group heading
        // rows (1) against detail rows (0). borc and alacak are then filled from one aggregate
        // query per detail row, and bakiye gets a running balance computed down the list.
        if (reportName.contains("Faaliyet Raporu")) {
            columns = new ArrayList<DocumentInfo>();
            columns.add(new DocumentInfo("İşlem", "islem", 290, false, ""));
            columns.add(new DocumentInfo("Borç", "borc", 10, true, ""));
            columns.add(new DocumentInfo("Alacak", "alacak", 10, true, ""));
            columns.add(new DocumentInfo("Bakiye", "bakiye", 10, true, ""));
            columns.add(new DocumentInfo("SıraNo", "islemno", 0, false, ""));
            columns.add(new DocumentInfo("Grup", "master", 0, false, ""));
            resultSet = new JSONArray();
            // Values are stored by position: slot i goes in under columns.get(i).title, so the six
            // array slots must stay in the same order as the six columns.
            Object[] myArr = new Object[6];
            myArr[0] = "Siparişler";
            myArr[1] = "";
            myArr[2] = "";
            myArr[3] = "";
            myArr[4] = 1;
            myArr[5] = 1;
            JSONObject obj = new JSONObject();
            for (a = 0; a < columns.size(); a++) {
                try {
                    obj.put(columns.get(a).title, myArr[a]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            resultSet.put(obj);

            Object[] myArr2 = new Object[6];
            myArr2[0] = "  Satış Sipariş";
            myArr2[1] = "";
            myArr2[2] = "";
            myArr2[3] = "";
            myArr2[4] = 2;
            myArr2[5] = 0;
            JSONObject obj2 = new JSONObject();
            for (a = 0; a < columns.size(); a++) {
                try {
                    obj2.put(columns.get(a).title, myArr2[a]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            resultSet.put(obj2);

            Object[] myArr3 = new Object[6];
            myArr3[0] = "  Ver.Sipariş";
            myArr3[1] = "";
            myArr3[2] = "";
            myArr3[3] = "";
            myArr3[4] = 3;
            myArr3[5] = 0;
            JSONObject obj3 = new JSONObject();
            for (a = 0; a < columns.size(); a++) {
                try {
                    obj3.put(columns.get(a).title, myArr3[a]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            resultSet.put(obj3);

            Object[] myArr4 = new Object[6];
            myArr4[0] = "Stok İşlemleri     ";
            myArr4[1] = "";
            myArr4[2] = "";
            myArr4[3] = "";
            myArr4[4] = 4;
            myArr4[5] = 1;
            JSONObject obj4 = new JSONObject();
            for (a = 0; a < columns.size(); a++) {
                try {
                    obj4.put(columns.get(a).title, myArr4[a]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            resultSet.put(obj4);

            Object[] myArr5 = new Object[6];
            myArr5[0] = "  Girişler";
            myArr5[1] = "";
            myArr5[2] = "";
            myArr5[3] = "";
            myArr5[4] = 5;
            myArr5[5] = 0;
            JSONObject obj5 = new JSONObject();
            for (a = 0; a < columns.size(); a++) {
                try {
                    obj5.put(columns.get(a).title, myArr5[a]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            resultSet.put(obj5);

            Object[] myArr6 = new Object[6];
            myArr6[0] = "  Çıkışlar";
            myArr6[1] = "";
            myArr6[2] = "";
            myArr6[3] = "";
            myArr6[4] = 6;
            myArr6[5] = 0;
            JSONObject obj6 = new JSONObject();
            for (a = 0; a < columns.size(); a++) {
                try {
                    obj6.put(columns.get(a).title, myArr6[a]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            resultSet.put(obj6);

            Object[] myArr7 = new Object[6];
            myArr7[0] = "Faturalar";
            myArr7[1] = "";
            myArr7[2] = "";
            myArr7[3] = "";
            myArr7[4] = 7;
            myArr7[5] = 1;
            JSONObject obj7 = new JSONObject();
            for (a = 0; a < columns.size(); a++) {
                try {
                    obj7.put(columns.get(a).title, myArr7[a]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            resultSet.put(obj7);

            Object[] myArr8 = new Object[6];
            myArr8[0] = "  Alım İşlemi";
            myArr8[1] = "";
            myArr8[2] = "";
            myArr8[3] = "";
            myArr8[4] = 8;
            myArr8[5] = 0;
            JSONObject obj8 = new JSONObject();
            for (a = 0; a < columns.size(); a++) {
                try {
                    obj8.put(columns.get(a).title, myArr8[a]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            resultSet.put(obj8);

            Object[] myArr9 = new Object[6];
            myArr9[0] = "  Satış İşlemi";
            myArr9[1] = "";
            myArr9[2] = "";
            myArr9[3] = "";
            myArr9[4] = 9;
            myArr9[5] = 0;
            JSONObject obj9 = new JSONObject();
            for (a = 0; a < columns.size(); a++) {
                try {
                    obj9.put(columns.get(a).title, myArr9[a]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            resultSet.put(obj9);

            Object[] myArr10 = new Object[6];
            myArr10[0] = "CH İşlemleri";
            myArr10[1] = "";
            myArr10[2] = "";
            myArr10[3] = "";
            myArr10[4] = 10;
            myArr10[5] = 1;
            JSONObject obj10 = new JSONObject();
            for (a = 0; a < columns.size(); a++) {
                try {
                    obj10.put(columns.get(a).title, myArr10[a]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            resultSet.put(obj10);

            Object[] myArr11 = new Object[6];
            myArr11[0] = "  Kredi Kartı Slipleri (B)";
            myArr11[1] = "";
            myArr11[2] = "";
            myArr11[3] = "";
            myArr11[4] = 12;
            myArr11[5] = 0;
            JSONObject obj11 = new JSONObject();
            for (a = 0; a < columns.size(); a++) {
                try {
                    obj11.put(columns.get(a).title, myArr11[a]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            resultSet.put(obj11);

            Object[] myArr12 = new Object[6];
            myArr12[0] = "Müşteri Ç/S";
            myArr12[1] = "";
            myArr12[2] = "";
            myArr12[3] = "";
            myArr12[4] = 13;
            myArr12[5] = 1;
            JSONObject obj12 = new JSONObject();
            for (a = 0; a < columns.size(); a++) {
                try {
                    obj12.put(columns.get(a).title, myArr12[a]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            resultSet.put(obj12);

            Object[] myArr13 = new Object[6];
            myArr13[0] = "  Portföyde";
            myArr13[1] = "";
            myArr13[2] = "";
            myArr13[3] = "";
            myArr13[4] = 14;
            myArr13[5] = 0;
            JSONObject obj13 = new JSONObject();
            for (a = 0; a < columns.size(); a++) {
                try {
                    obj13.put(columns.get(a).title, myArr13[a]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            resultSet.put(obj13);

            Object[] myArr14 = new Object[6];
            myArr14[0] = "Kasa İşlemi";
            myArr14[1] = "";
            myArr14[2] = "";
            myArr14[3] = "";
            myArr14[4] = 15;
            myArr14[5] = 1;
            JSONObject obj14 = new JSONObject();
            for (a = 0; a < columns.size(); a++) {
                try {
                    obj14.put(columns.get(a).title, myArr14[a]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            resultSet.put(obj14);

            Object[] myArr15 = new Object[6];
            myArr15[0] = "  Kasa İşlem(B)";
            myArr15[1] = "";
            myArr15[2] = "";
            myArr15[3] = "";
            myArr15[4] = 16;
            myArr15[5] = 0;
            JSONObject obj15 = new JSONObject();
            for (a = 0; a < columns.size(); a++) {
                try {
                    obj15.put(columns.get(a).title, myArr15[a]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            resultSet.put(obj15);

            Object[] myArr16 = new Object[6];
            myArr16[0] = "  Kasa İşlem(A)";
            myArr16[1] = "";
            myArr16[2] = "";
            myArr16[3] = "";
            myArr16[4] = 17;
            myArr16[5] = 0;
            JSONObject obj16 = new JSONObject();
            for (a = 0; a < columns.size(); a++) {
                try {
                    obj16.put(columns.get(a).title, myArr16[a]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            resultSet.put(obj16);

            Object[] myArr17 = new Object[6];
            myArr17[0] = "Genel Toplam   ";
            myArr17[1] = "";
            myArr17[2] = "";
            myArr17[3] = "";
            myArr17[4] = 18;
            myArr17[5] = 0;
            JSONObject obj17 = new JSONObject();
            for (a = 0; a < columns.size(); a++) {
                try {
                    obj17.put(columns.get(a).title, myArr17[a]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            resultSet.put(obj17);

            // For each row, islemno picks the table, the SUM expressions and any extra TRCODE
            // conditions. Rows whose islemno maps to no table keep tableName empty: the headings
            // 1, 4, 7, 10, 13 and 15, and the grand total 18. Their query text is built but never
            // run.
            for (a = 0; a < resultSet.length(); a++) {
                islemno = 0;
                tableName = "";
                query = "SELECT ";
                try {
                    // getString returns the stored integer as text, which parseShort turns back
                    // into a number; on a JSON error islemno stays 0, which matches no table.
                    islemno = Short.parseShort(resultSet.getJSONObject(a).getString("islemno"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (islemno == 2 || islemno == 3) {
                    tableName = "ORFICHE";
                }
                if (islemno == 5 || islemno == 6) {
                    tableName = "STFICHE";
                }
                if (islemno == 8 || islemno == 9) {
                    tableName = "INVOICE";
                }
                if (islemno == 12) {
                    tableName = "CLFICHE";
                }
                if (islemno == 14) {
                    tableName = "CSROLL";
                }
                if (islemno == 16 || islemno == 17) {
                    tableName = "KSLINES";
                }

                // Each SUM wraps a CASE, so rows outside the wanted TRCODE or GRPCODE produce NULL
                // and are ignored by SUM. islemno 5, 6, 8 and 9 select two sums, col1 and col2,
                // which are later added together.
                if (islemno == 2) {
                    query = query + "SUM(CASE WHEN TRCODE=1 THEN NETTOTAL END ) col1 ";
                }

                if (islemno == 3) {
                    query = query + "SUM(CASE WHEN TRCODE=2 THEN NETTOTAL END ) col1 ";
                }

                if (islemno == 5 || islemno == 8) {
                    query = query + "SUM(CASE WHEN TRCODE IN (1,26) AND GRPCODE=1 THEN NETTOTAL END ) col1, SUM(CASE WHEN TRCODE=3 AND GRPCODE=2 THEN NETTOTAL END ) col2 ";
                }

                if (islemno == 6 || islemno == 9) {
                    query = query + "SUM(CASE WHEN TRCODE IN (7,8) AND GRPCODE=2 THEN NETTOTAL END ) col1, SUM(CASE WHEN TRCODE=6 AND GRPCODE=1 THEN NETTOTAL END ) col2 ";
                }

                if (islemno == 12) {
                    query = query + "SUM(CREDIT) col1 ";
                }

                if (islemno == 14) {
                    query = query + "SUM(TOTAL) col1 ";
                }

                if (islemno == 16) {
                    query = query + "SUM(CASE WHEN TRCODE=11 THEN AMOUNT END ) col1 ";
                }

                if (islemno == 17) {
                    query = query + "SUM(CASE WHEN TRCODE=12 THEN AMOUNT END ) col1 ";
                }


                // The " 00:00:00" time suffix is stripped from the filter before it is appended
                // after WHERE.
                query = query + "FROM " + tableName + " WHERE " + filter.whereClause.replace(" 00:00:00", "") + " ";

                if (islemno == 5 || islemno == 6) {
                    query = query + "AND BILLED = 0 AND TRCODE IN (1,6,7,8,3,26) ";
                }

                if (islemno == 12) {
                    query = query + "AND TRCODE = 70 ";
                }

                if (islemno == 14) {
                    query = query + "AND TRCODE IN (1,2) ";
                }

                if (islemno == 16) {
                    query = query + "AND TRCODE = 11 ";
                }

                if (islemno == 17) {
                    query = query + "AND TRCODE = 12 ";
                }

                // Only rows that map to a table are queried; a failure in the query or in the JSON
                // updates is swallowed and leaves that row's amounts empty.
                if (!tableName.isEmpty()) {
                    try {
                        cur = database.queryCursor(query);
                        if (cur.moveToFirst()) {
                            double col1 = 0;
                            double col2 = 0;
                            try {
                                // For queries that select only col1, getColumnIndex("col2")
                                // returns -1, the read throws, and col2 stays 0, so colTop equals
                                // col1.
                                col1 = cur.getDouble(cur.getColumnIndex("col1"));
                            } catch (Exception ignored) {

                            }
                            try {
                                col2 = cur.getDouble(cur.getColumnIndex("col2"));
                            } catch (Exception ignored) {

                            }
                            double colTop = col1 + col2;
                            // A zero total leaves the cell as the empty string set when the row
                            // was created, so empty groups show blank. islemno 3, 5, 8, 12, 14 and
                            // 16 store the rounded sum as borc text, and 2, 6, 9 and 17 store it
                            // as alacak text. Example: islemno 5 with col1 120 and col2 30 stores
                            // the rounded 150 in borc.
                            if (colTop != 0) {
                                if (islemno == 3) {
                                    resultSet.getJSONObject(a).put("borc", String.valueOf(PrintHelper.roundToPlaces(colTop, 2)));
                                }
                                if (islemno == 5) {
                                    resultSet.getJSONObject(a).put("borc", String.valueOf(PrintHelper.roundToPlaces(colTop, 2)));
                                }
                                if (islemno == 8) {
                                    resultSet.getJSONObject(a).put("borc", String.valueOf(PrintHelper.roundToPlaces(colTop, 2)));
                                }
                                if (islemno == 12) {
                                    resultSet.getJSONObject(a).put("borc", String.valueOf(PrintHelper.roundToPlaces(colTop, 2)));
                                }
                                if (islemno == 14) {
                                    resultSet.getJSONObject(a).put("borc", String.valueOf(PrintHelper.roundToPlaces(colTop, 2)));
                                }
                                if (islemno == 16) {
                                    resultSet.getJSONObject(a).put("borc", String.valueOf(PrintHelper.roundToPlaces(colTop, 2)));
                                }
                                if (islemno == 2) {
                                    resultSet.getJSONObject(a).put("alacak", String.valueOf(PrintHelper.roundToPlaces(colTop, 2)));
                                }

                                if (islemno == 6) {
                                    resultSet.getJSONObject(a).put("alacak", String.valueOf(PrintHelper.roundToPlaces(colTop, 2)));
                                }
                                if (islemno == 9) {
                                    resultSet.getJSONObject(a).put("alacak", String.valueOf(PrintHelper.roundToPlaces(colTop, 2)));
                                }
                                if (islemno == 17) {
                                    resultSet.getJSONObject(a).put("alacak", String.valueOf(PrintHelper.roundToPlaces(colTop, 2)));
                                }
                            }
                        }
                        cur.close();
                    } catch (Exception ignored) {

                    }
                }

            }

            // Second pass over the rows. Master rows get an empty bakiye. Every other row adds its
            // borc and alacak to running totals, and its bakiye shows their difference with " (B)"
            // when borc leads, " (A)" when alacak leads, or 0.00 when they are equal. Example:
            // alacak 50 on row 2 gives "50.00 (A)" padded to width 15, and a later borc 80 on row
            // 3 makes it "30.00 (B)".
            Double totalborc = 0.0;
            Double totalalacak = 0.0;
            String strBakiye = "";
            try {
                for (int b = 0; b < resultSet.length(); b++) {
                    if (Short.valueOf(Short.parseShort(resultSet.getJSONObject(b).getString("master"))) == 1) {
                        resultSet.getJSONObject(b).put("bakiye", "");
                    } else {
                        try {
                            // An empty borc or alacak string fails to parse and is skipped by the
                            // catch, adding nothing to the totals.
                            totalborc = totalborc + Double.parseDouble(resultSet.getJSONObject(b).getString("borc"));
                        } catch (Exception ignored) {
                        }
                        try {
                            totalalacak = totalalacak + Double.parseDouble(resultSet.getJSONObject(b).getString("alacak"));
                        } catch (Exception ignored) {
                        }
                        if (totalborc > totalalacak) {
                            strBakiye = String.format("%15.2f", totalborc - totalalacak) + " (B)";
                        }
                        if (totalalacak > totalborc) {
                            strBakiye = String.format("%15.2f", totalalacak - totalborc) + " (A)";
                        }
                        // The totals are Double objects, so == would compare references;
                        // doubleValue compares the numbers.
                        if (totalborc.doubleValue() == totalalacak.doubleValue()) {
                            strBakiye = String.format("%15.2f", 0.0);
                        }
                        resultSet.getJSONObject(b).put("bakiye", strBakiye);
                        // The grand-total row (islemno 18) gets the summed borc and alacak and a
                        // blank bakiye in place of the running balance it was just given.
                        if (Short.valueOf(Short.parseShort(resultSet.getJSONObject(b).getString("islemno"))) == 18) {
                            resultSet.getJSONObject(b).put("borc", String.valueOf(PrintHelper.roundToPlaces(totalborc, 2)));
                            resultSet.getJSONObject(b).put("alacak", String.valueOf(PrintHelper.roundToPlaces(totalalacak, 2)));
                            resultSet.getJSONObject(b).put("bakiye", "");
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Unlike the later branches, this one does not show printButton, set resultType or
            // call createReportTable.
            if (outputType.equals("Tablo")) {
                showTable(columns, resultSet);


            } else {
                File outFile = PrintHelper.buildPdfReport(columns, resultSet, orientation);
                openPdf(outFile);
            }
        }
        // Account movement listing: each CLFLINE row is joined to its account card's DEFINITION_
        // and ordered by account and date. SIGN 0 amounts are marked "(B)" and added to t1; SIGN 1
        // amounts are marked "(A)" and added to t2. toplamTutar is recomputed after every row, so
        // after the loop it holds the balance over all rows. Example: 100 with SIGN 0 then 40 with
        // SIGN 1 leaves "60.00(B)".
        if (reportName.contains("Cari Hesap Hareket Dökümü")) {
            columns = new ArrayList<DocumentInfo>();
            columns.add(new DocumentInfo("Tarih", "tarih", 10, false, ""));
            columns.add(new DocumentInfo("Türü", "fisturu", 210, false, ""));
            columns.add(new DocumentInfo("Müşteri Ünvan", "unvan", 210, false, ""));
            columns.add(new DocumentInfo("Tutar", "tutar", 10, true, ""));
            query = "SELECT CLFLINE.MODULENR, CLFLINE.TRCODE, CLFLINE.SIGN, CLFLINE.DATE_, CLFLINE.TRANNO, CLFLINE.AMOUNT, CLCARD.DEFINITION_ ";
            query += "FROM CLFLINE  LEFT OUTER JOIN CLCARD ON CLCARD.LOGICALREF = CLFLINE.CLIENTREF ";
            query += "WHERE " + filter.whereClause.replace(" 00:00:00", "") + " ";
            query += "ORDER BY CLFLINE.CLIENTREF, CLFLINE.DATE_ ";

            resultSet = new JSONArray();
            // running balance, shown in the total row
            String toplamTutar = "";
            try {
                cur = database.queryCursor(query);
                if (cur.moveToFirst()) {
                    double t1 = 0.0;
                    double t2 = 0.0;
                    do {
                        String tutar = "";
                        if (cur.getShort(cur.getColumnIndex("SIGN")) == 0) {
                            t1 = t1 + cur.getDouble(cur.getColumnIndex("AMOUNT"));
                            tutar = String.format("%15.2f", cur.getDouble(cur.getColumnIndex("AMOUNT")));
                            tutar = tutar + "(B)";
                        }
                        if (cur.getShort(cur.getColumnIndex("SIGN")) == 1) {
                            t2 = t2 + cur.getDouble(cur.getColumnIndex("AMOUNT"));
                            tutar = String.format("%15.2f", cur.getDouble(cur.getColumnIndex("AMOUNT")));
                            tutar = tutar + "(A)";
                        }
                        if (t1 > t2) {
                            toplamTutar = String.format("%15.2f", t1 - t2);
                            toplamTutar = toplamTutar + "(B)";
                        }
                        if (t2 > t1) {
                            toplamTutar = String.format("%15.2f", t2 - t1);
                            toplamTutar = toplamTutar + "(A)";
                        }
                        if (t1 == t2) {
                            toplamTutar = String.format("%15.2f", 0.0);
                        }

                        // turu is chosen by MODULENR and TRCODE together; any pair not listed
                        // below leaves it empty.
                        String turu = "";
                        Date date = new Date();
                        if (cur.getShort(cur.getColumnIndex("MODULENR")) == 10) {
                            if (cur.getShort(cur.getColumnIndex("TRCODE")) == 1) {
                                turu = "Nakit Tahsilat";
                            }
                            if (cur.getShort(cur.getColumnIndex("TRCODE")) == 2) {
                                turu = "Nakit Ödeme";
                            }
                        }
                        if (cur.getShort(cur.getColumnIndex("MODULENR")) == 5) {
                            if (cur.getShort(cur.getColumnIndex("TRCODE")) == 1) {
                                turu = "Nakit Tahsilat";
                            }
                            if (cur.getShort(cur.getColumnIndex("TRCODE")) == 2) {
                                turu = "Nakit Ödeme";
                            }
                            if (cur.getShort(cur.getColumnIndex("TRCODE")) == 3) {
                                turu = "Borç Dekontu";
                            }
                            if (cur.getShort(cur.getColumnIndex("TRCODE")) == 4) {
                                turu = "Alacak Dekontu";
                            }
                            if (cur.getShort(cur.getColumnIndex("TRCODE")) == 5) {
                                turu = "Virman Fişi";
                            }
                            if (cur.getShort(cur.getColumnIndex("TRCODE")) == 14) {
                                turu = "Açılış Fişi";
                            }
                            if (cur.getShort(cur.getColumnIndex("TRCODE")) == 70) {
                                turu = "Kredi Kartı Fişi";
                            }
                        }
                        if (cur.getShort(cur.getColumnIndex("MODULENR")) == 6) {
                            if (cur.getShort(cur.getColumnIndex("TRCODE")) == 61) {
                                turu = "Çek Giriş";
                            }
                            if (cur.getShort(cur.getColumnIndex("TRCODE")) == 62) {
                                turu = "Senet Giriş";
                            }
                            if (cur.getShort(cur.getColumnIndex("TRCODE")) == 67) {
                                turu = "Çek Çıkış (Banka Teminata)";
                            }
                            if (cur.getShort(cur.getColumnIndex("TRCODE")) == 68) {
                                turu = "Senet Çıkış (Banka Teminata)";
                            }
                            if (cur.getShort(cur.getColumnIndex("TRCODE")) == 65) {
                                turu = "Çek Çıkış (Banka Tahsile)";
                            }
                            if (cur.getShort(cur.getColumnIndex("TRCODE")) == 66) {
                                turu = "Senet Çıkış (Banka Tahsile)";
                            }
                            if (cur.getShort(cur.getColumnIndex("TRCODE")) == 63) {
                                turu = "Çek Çıkış (Cari Hesaba)";
                            }
                            if (cur.getShort(cur.getColumnIndex("TRCODE")) == 64) {
                                turu = "Senet Çıkış (Cari Hesaba)";
                            }
                        }
                        if (cur.getShort(cur.getColumnIndex("MODULENR")) == 7) {
                            if (cur.getShort(cur.getColumnIndex("TRCODE")) == 20) {
                                turu = "Gelen Havaleler";
                            }
                            if (cur.getShort(cur.getColumnIndex("TRCODE")) == 21) {
                                turu = "Gönderilen Havaleler";
                            }
                        }
                        if (cur.getShort(cur.getColumnIndex("MODULENR")) == 4) {
                            if (cur.getShort(cur.getColumnIndex("TRCODE")) == 31) {
                                turu = "Mal Alım Faturası";
                            }
                            if (cur.getShort(cur.getColumnIndex("TRCODE")) == 33) {
                                turu = "Toptan S.İade Faturası";
                            }
                            if (cur.getShort(cur.getColumnIndex("TRCODE")) == 32) {
                                turu = "Perakende S.İade Faturası";
                            }
                            if (cur.getShort(cur.getColumnIndex("TRCODE")) == 34) {
                                turu = "Alınan Hizmet Faturası";
                            }
                            if (cur.getShort(cur.getColumnIndex("TRCODE")) == 36) {
                                turu = "Malalım iade Faturası";
                            }
                            if (cur.getShort(cur.getColumnIndex("TRCODE")) == 38) {
                                turu = "Toptan Satış Faturası";
                            }
                            if (cur.getShort(cur.getColumnIndex("TRCODE")) == 39) {
                                turu = "Verilen Hizmet Faturası";
                            }
                            if (cur.getShort(cur.getColumnIndex("TRCODE")) == 37) {
                                turu = "Perakende Satış Faturası";
                            }
                            if (cur.getShort(cur.getColumnIndex("TRCODE")) == 44) {
                                turu = "Verilen Fiyat Farkı Faturası";
                            }
                        }
                        // DATE_ is read as text and parsed from its leading yyyy-MM-dd part. If
                        // parsing fails, date keeps the current time from new Date(), and that is
                        // what the row shows, in dd/MM/yyyy form.
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                        try {
                            date = formatter.parse(cur.getString(cur.getColumnIndex("DATE_")).trim());
                        } catch (ParseException ee) {
                            ee.printStackTrace();
                        }

                        // The four slots follow the column order, so the amount string with its
                        // (B) or (A) mark lands under the last column.
                        Object[] myArr = new Object[4];
                        myArr[0] = new SimpleDateFormat("dd/MM/yyyy").format(date);
                        myArr[1] = turu;
                        myArr[2] = cur.getString(cur.getColumnIndex("DEFINITION_"));
                        myArr[3] = tutar;
                        JSONObject obj = new JSONObject();
                        for (int m = 0; m < columns.size(); m++) {
                            try {
                                obj.put(columns.get(m).title, myArr[m]);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                        resultSet.put(obj);
                    } while (cur.moveToNext());
                }
                cur.close();
            } catch (Exception ex) {
                // An exception ends row reading; rows already added stay in resultSet and the
                // total row below is still appended.
                Log.d("hata", ex.getMessage());
            }

            // The "Toplam" row is appended even when the query returned nothing or failed, so
            // resultSet is never empty here and table mode always shows printButton.
            Object[] myArr = new Object[4];
            myArr[0] = "";
            myArr[1] = "";
            myArr[2] = "Toplam";
            myArr[3] = toplamTutar;
            JSONObject obj = new JSONObject();
            for (int k = 0; k < columns.size(); k++) {
                try {
                    obj.put(columns.get(k).title, myArr[k]);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            resultSet.put(obj);

            // In table mode the rows are also handed to database.createReportTable, and resultType
            // 7 records this report.
            if (outputType.equals("Tablo")) {
                showTable(columns, resultSet);
                if (resultSet.length() != 0) {
                    printButton.setVisibility(View.VISIBLE);
                    resultType = 7;
                    database.createReportTable(columns, resultSet);
                }

            } else {
                File outFile = PrintHelper.buildPdfReport(columns, resultSet, orientation);
                openPdf(outFile);
            }
        }
        // Detailed sales: one grouped row per item code and name, taken from stock lines with
        // LINETYPE 0 and a non-zero STOCKREF. TRCODE 7 or 8 feed the sattut and satmik sums, and
        // TRCODE 3 feeds iadetut and iademik. Net quantity is satmik minus iademik and net amount
        // is sattut minus iadetut. Example: 10 and 2 give 8, and 100 and 20 give 80. The six
        // figures are also summed across items into the closing "Toplam" row.
        if (reportName.contains("Ayrıntılı Satış Raporu")) {
            columns = new ArrayList<DocumentInfo>();
            columns.add(new DocumentInfo("Kodu", "malkod", 60, false, ""));
            columns.add(new DocumentInfo("Açıklaması", "malad", 210, false, ""));
            columns.add(new DocumentInfo("S.Miktarı", "satmik", 10, false, ""));
            columns.add(new DocumentInfo("İade Miktarı", "iademik", 10, false, ""));
            columns.add(new DocumentInfo("Net Satış", "netsat", 10, false, ""));
            columns.add(new DocumentInfo("S.Tutarı", "sattut", 10, false, ""));
            columns.add(new DocumentInfo("İade Tutarı", "iadetut", 10, false, ""));
            columns.add(new DocumentInfo("Net S.Tutarı", "netsattut", 10, false, ""));

            query = "SELECT ITEMS.CODE, ITEMS.NAME ,SUM(CASE WHEN STLINE.TRCODE IN (7,8) THEN STLINE.VATMATRAH END ) sattut, SUM(CASE WHEN STLINE.TRCODE IN (7,8) THEN STLINE.AMOUNT END ) satmik, SUM(CASE WHEN STLINE.TRCODE=3 THEN STLINE.VATMATRAH END ) iadetut,SUM(CASE WHEN STLINE.TRCODE=3 THEN STLINE.AMOUNT END ) iademik ";
            query += "FROM STLINE LEFT OUTER JOIN ITEMS ON (STLINE.STOCKREF = ITEMS.LOGICALREF) ";
            query += "WHERE (STLINE.LINETYPE = 0) AND (STLINE.TRCODE IN (7,8,3)) AND (STLINE.STOCKREF <> 0) AND " + filter.whereClause.replace(" 00:00:00", "") + " ";
            query += "GROUP BY ITEMS.CODE,ITEMS.NAME ";

            resultSet = new JSONArray();
            double sattut = 0;
            double satmik = 0;
            double iadetut = 0;
            double iademik = 0;
            double netsat = 0;
            double netsattut = 0;
            try {
                cur = database.queryCursor(query);
                if (cur.moveToFirst()) {
                    do {
                        double cs1 = 0;
                        double cs2 = 0;
                        double cs3 = 0;
                        double cs5 = 0;

                        // Each column read is guarded separately, so a value that cannot be read
                        // counts as 0 without losing the others.
                        try {
                            cs3 = cur.getDouble(cur.getColumnIndex("satmik"));
                        } catch (Exception ignored) {

                        }
                        try {
                            cs5 = cur.getDouble(cur.getColumnIndex("iademik"));
                        } catch (Exception ignored) {

                        }
                        double colTop = cs3 - cs5;
                        try {
                            cs1 = cur.getDouble(cur.getColumnIndex("sattut"));
                        } catch (Exception ignored) {

                        }
                        try {
                            cs2 = cur.getDouble(cur.getColumnIndex("iadetut"));
                        } catch (Exception ignored) {

                        }
                        double colTop2 = cs1 - cs2;
                        sattut = sattut + cs1;
                        iadetut = iadetut + cs2;
                        netsattut = netsattut + colTop2;
                        satmik = satmik + cs3;
                        iademik = iademik + cs5;
                        netsat = netsat + colTop;
                        Object[] myArr2 = new Object[8];
                        myArr2[0] = cur.getString(cur.getColumnIndex("CODE"));
                        myArr2[1] = cur.getString(cur.getColumnIndex("NAME"));
                        myArr2[2] = cs3;
                        myArr2[3] = cs5;
                        myArr2[4] = colTop;
                        myArr2[5] = cs1;
                        myArr2[6] = cs2;
                        myArr2[7] = colTop2;
                        JSONObject obje = new JSONObject();
                        for (int m = 0; m < columns.size(); m++) {
                            try {
                                obje.put(columns.get(m).title, myArr2[m]);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                        resultSet.put(obje);
                    } while (cur.moveToNext());
                }
                cur.close();
            } catch (Exception ex) {
                Log.d("hata", ex.getMessage());
            }
            // The totals row is appended even when no item rows were read, so table mode always
            // shows printButton and stores the rows.
            Object[] myArr3 = new Object[8];
            myArr3[0] = "";
            myArr3[1] = "Toplam";
            myArr3[2] = satmik;
            myArr3[3] = iademik;
            myArr3[4] = netsat;
            myArr3[5] = sattut;
            myArr3[6] = iadetut;
            myArr3[7] = netsattut;
            JSONObject ob = new JSONObject();
            for (int m = 0; m < columns.size(); m++) {
                try {
                    ob.put(columns.get(m).title, myArr3[m]);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            resultSet.put(ob);

            if (outputType.equals("Tablo")) {
                showTable(columns, resultSet);
                if (resultSet.length() != 0) {
                    printButton.setVisibility(View.VISIBLE);
                    resultType = 8;
                    database.createReportTable(columns, resultSet);
                }
            } else {
                File outFile = PrintHelper.buildPdfReport(columns, resultSet, orientation);
                openPdf(outFile);
            }
        }
        // Stock status runs only when the warehouse number in the filter belongs to the current
        // user's allowed warehouses. The number is the text between the first and any second "="
        // in whereClause, with ")" removed and trimmed; a clause of the form "(X = 3)" gives 3. It
        // is compared with the NR looked up in L_CAPIWHOUSE for each allowed LOGICALREF. With no
        // match the method returns, leaving the table already cleared.
        if (reportName.contains("Stok Durum Raporu")) {
            boolean varmi = false;
            String query3 = filter.whereClause;
            String[] kelime = query3.split("=");
            IdNamePair items[] = database.getLookupList(ReportMenu.ReportFilter.ambar, HomeActivity.currentUser.userId);
            for (IdNamePair item : items) {
                Short iwh = database.queryShort("L_CAPIWHOUSE", "NR", "LOGICALREF=?", new String[]{String.valueOf(item.getId())});
                if (Integer.parseInt(kelime[1].replace(")", "").trim()) == iwh) {
                    varmi = true;
                    break;
                }
            }

            if (!varmi) {
                return;
            }
            columns = new ArrayList<DocumentInfo>();
            columns.add(new DocumentInfo("Kodu", "COL1", 60, false, "nvarchar"));
            columns.add(new DocumentInfo("Açıklaması", "COL2", 210, false, "nvarchar"));
            columns.add(new DocumentInfo("Birim", "COL3", 10, false, "nvarchar"));
            columns.add(new DocumentInfo("Miktarı", "COL4", 10, false, "float"));

            // This query uses whereClause unchanged, without stripping " 00:00:00". IFNULL turns a
            // missing on-hand quantity into 0, and only the first unit line (LINENR 1) of each
            // item's unit set is joined.
            query = "SELECT ITEMS.CODE, ITEMS.NAME, UNITSETL.CODE UNITCODE, IFNULL(GNTOTST.ONHAND,0) ONHAND FROM GNTOTST ";
            query += "LEFT OUTER JOIN ITEMS ON (GNTOTST.STOCKREF = ITEMS.LOGICALREF) ";
            query += "LEFT OUTER JOIN UNITSETL ON (ITEMS.UNITSETREF = UNITSETL.UNITSETREF ) AND (UNITSETL.LINENR=1) ";
            query += "WHERE " + filter.whereClause + " ";
            query += " ORDER BY ITEMS.CODE ";

            resultSet = new JSONArray();
            try {
                cur = database.queryCursor(query);
                if (cur.moveToFirst()) {
                    do {
                        Object[] myArr2 = new Object[4];
                        myArr2[0] = cur.getString(cur.getColumnIndex("CODE")).trim();
                        myArr2[1] = cur.getString(cur.getColumnIndex("NAME")).trim();
                        String unitCode = cur.getString(cur.getColumnIndex("UNITCODE"));
                        // An item with no matching unit line gets a null code from the outer join,
                        // which is shown as empty.
                        myArr2[2] = unitCode == null ? "" : unitCode.trim();
                        // ONHAND is rounded to 5 places before display.
                        myArr2[3] = PrintHelper.roundToPlaces(cur.getDouble(cur.getColumnIndex("ONHAND")), 5);
                        JSONObject obje = new JSONObject();
                        for (int m = 0; m < columns.size(); m++) {
                            try {
                                obje.put(columns.get(m).title, myArr2[m]);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                        resultSet.put(obje);
                    } while (cur.moveToNext());
                }
                cur.close();
            } catch (Exception ex) {
                Log.d("hata", ex.getMessage());
            }

            if (outputType.equals("Tablo")) {
                showTable(columns, resultSet);
                if (resultSet.length() != 0) {
                    printButton.setVisibility(View.VISIBLE);
                    // resultType 5 records this report once its rows are shown and stored through
                    // createReportTable.
                    resultType = 5;
                    database.createReportTable(columns, resultSet);
                }

            } else {
                File outFile = PrintHelper.buildPdfReport(columns, resultSet, orientation);
                openPdf(outFile);
            }
        }
        // Collections list: account lines with SIGN 1 and TRCODE 1, 61, 62 or 70, each shown with
        // its trimmed account name, a payment-type label chosen from TRCODE, and the amount. The
        // rows are followed by a "Toplam" row and then one subtotal row per payment type, in order
        // of first appearance.
        if (reportName.contains("Tahsilat Listesi")) {
            columns = new ArrayList<DocumentInfo>();
            columns.add(new DocumentInfo("Cari Ünvan", "COL1", 33, false, "nvarchar"));
            columns.add(new DocumentInfo("Ödeme Türü", "COL2", 10, false, "nvarchar"));
            columns.add(new DocumentInfo("Tutar", "COL3", 10, false, "float"));
            query = "SELECT CLFLINE.MODULENR, CLFLINE.TRCODE, CLFLINE.SIGN, CLFLINE.DATE_, CLFLINE.TRANNO, IFNULL(CLFLINE.AMOUNT,0) AMOUNT, CLCARD.DEFINITION_ ";
            query += "FROM CLFLINE  LEFT OUTER JOIN CLCARD ON CLCARD.LOGICALREF = CLFLINE.CLIENTREF ";
            query += "WHERE " + filter.whereClause.replace(" 00:00:00", "") + " ";
            query += "AND SIGN=1 AND TRCODE IN (1, 61, 62, 70) ";
            query += "ORDER BY CLFLINE.CLIENTREF, CLFLINE.DATE_ ";

            resultSet = new JSONArray();
            // Holds one single-entry map per payment-type label; the first row of a type adds a
            // new map with its amount, and later rows of that type add to the existing entry.
            ArrayList<HashMap<String, Double>> onList = new ArrayList<HashMap<String, Double>>();
            ;
            double toplam = 0;
            try {
                cur = database.queryCursor(query);
                if (cur.moveToFirst()) {
                    do {
                        String odemetipi = "";
                        if (cur.getShort(cur.getColumnIndex("TRCODE")) == 1) {
                            odemetipi = "Nakit Tahsilat";
                        }
                        if (cur.getShort(cur.getColumnIndex("TRCODE")) == 61) {
                            odemetipi = "Çek";
                        }
                        if (cur.getShort(cur.getColumnIndex("TRCODE")) == 62) {
                            odemetipi = "Senet";
                        }
                        if (cur.getShort(cur.getColumnIndex("TRCODE")) == 70) {
                            odemetipi = "Kredi Kartı";
                        }

                        Object[] myArr2 = new Object[3];
                        String definition = cur.getString(cur.getColumnIndex("DEFINITION_"));
                        myArr2[0] = definition == null ? "" : definition.trim();
                        myArr2[1] = odemetipi;
                        myArr2[2] = cur.getDouble(cur.getColumnIndex("AMOUNT"));
                        JSONObject obje = new JSONObject();
                        for (int m = 0; m < columns.size(); m++) {
                            try {
                                obje.put(columns.get(m).title, myArr2[m]);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }

                        resultSet.put(obje);

                        Boolean onlisteVarMi = false;

                        for (HashMap<String, Double> liste : onList) {
                            if (liste.containsKey(odemetipi)) {
                                // toplam is still 0 while rows are being read, so this adds only
                                // the current row's amount to the type's subtotal.
                                liste.put(odemetipi, PrintHelper.toDoubleOrZero(liste.get(odemetipi)) + cur.getDouble(cur.getColumnIndex("AMOUNT")) + toplam);
                                onlisteVarMi = true;
                                break;
                            }
                        }
                        if (!onlisteVarMi) {
                            HashMap<String, Double> list = new HashMap<String, Double>();
                            list.put(odemetipi, cur.getDouble(cur.getColumnIndex("AMOUNT")));
                            onList.add(list);
                        }

                    } while (cur.moveToNext());

                    // Example: cash 100, check 50, cash 30 give maps {Nakit Tahsilat=130} and
                    // {Çek=50}, a Toplam of 180, and then subtotal rows of 130 and 50. These
                    // summary rows are added only when the cursor returned rows.
                    if (resultSet.length() != 0) {
                        for (HashMap<String, Double> liste : onList) {
                            for (String baslik : liste.keySet()) {
                                double baslikDeger = PrintHelper.toDoubleOrZero(liste.get(baslik));
                                toplam += baslikDeger;
                            }
                        }
                        Object[] myArr2 = new Object[3];
                        myArr2[0] = "";
                        myArr2[1] = "Toplam";
                        myArr2[2] = toplam;
                        JSONObject obje = new JSONObject();
                        for (int m = 0; m < columns.size(); m++) {
                            try {
                                obje.put(columns.get(m).title, myArr2[m]);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                        resultSet.put(obje);
                        for (HashMap<String, Double> liste : onList) {
                            for (String baslik : liste.keySet()) {
                                double baslikDeger = PrintHelper.toDoubleOrZero(liste.get(baslik));
                                Object[] myArr3 = new Object[3];
                                myArr3[0] = "";
                                myArr3[1] = baslik;
                                myArr3[2] = baslikDeger;
                                JSONObject omje = new JSONObject();
                                for (int m = 0; m < columns.size(); m++) {
                                    try {
                                        omje.put(columns.get(m).title, myArr3[m]);
                                    } catch (JSONException ex) {
                                        ex.printStackTrace();
                                    }
                                }
                                resultSet.put(omje);
                            }
                        }
                    }
                }
                cur.close();
            } catch (Exception ex) {
                Log.d("hata", ex.getMessage());
            }

            if (outputType.equals("Tablo")) {
                showTable(columns, resultSet);
                if (resultSet.length() != 0) {
                    printButton.setVisibility(View.VISIBLE);
                    // resultType 6 records this report after it is shown and stored through
                    // createReportTable.
                    resultType = 6;
                    database.createReportTable(columns, resultSet);
                }
            } else {
                File outFile = PrintHelper.buildPdfReport(columns, resultSet, orientation);
                openPdf(outFile);
            }
        }
    }

    /**
     * Adds the grey header row: a leading "Key " cell above the row-number column, then one cell
     * per column showing its code. Each cell takes the next cellId. A column whose count is 0 is
     * hidden with GONE, the same test showTable applies to data cells, so headers stay aligned
     * with the values beneath them.
     */
    public final void addHeaderRow(List<DocumentInfo> columnSpecs) {

        TableRow row = null;
        TextView textView = null;

        try {
            row = new TableRow(this);
            textView = new TextView(this);
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; weight 1 shares the row width evenly
            // among the visible cells.
            TableRow.LayoutParams params = new TableRow.LayoutParams(-1, -2, 1.0f);
            textView.setLayoutParams(params);
            textView.setText("Key ");
            row.addView(textView);
            row.setBackgroundColor(Color.LTGRAY);
            for (int d = 0; d < columnSpecs.size(); d++) {
                textView = new TextView(this);
                params = new TableRow.LayoutParams(-1, -2, 1.0f);
                textView.setLayoutParams(params);
                textView.setText(columnSpecs.get(d).code);
                textView.setId(cellId);
                textView.setTextColor(Color.WHITE);
                if (columnSpecs.get(d).count == 0) {
                    textView.setVisibility(View.GONE);
                }
                row.addView(textView);
                cellId++;
            }
            resultTable.addView(row);
        } catch (Exception ex) {
        }
    }

    /**
     * Draws the header, then one row per JSONObject in deger. The first cell is the row number,
     * and each other cell is optString of the column title, so a missing key shows as empty, plus
     * a trailing space. Columns marked active are right-aligned, and rows alternate DKGRAY and
     * BLACK starting with DKGRAY. A toast reports how many data rows were listed. Other exceptions
     * are swallowed, while an OutOfMemoryError on large tables shows a toast instead of crashing.
     */
    public final void showTable(List<DocumentInfo> columnSpecs, JSONArray deger) {

        TableRow row = null;
        TextView textView = null;
        int toplamSatir = 0;
        int renk = Color.BLACK;
        try {
            addHeaderRow(columnSpecs);
            for (int e = 0; e < deger.length(); e++) {
                row = new TableRow(this);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The previous row's colour is restored from its id parity. With rowNumber
                        // starting at 1, odd ids were drawn DKGRAY and even ids BLACK, which is
                        // what this expression returns; row 1 goes back to DKGRAY and row 2 to
                        // BLACK.
                        if (selectedRow != null) {
                            selectedRow.setBackgroundColor(selectedRow.getId() % 2 == 0 ? Color.BLACK : Color.DKGRAY);
                        }
                        selectedRow = (TableRow) v;
                        // The clicked row keeps this highlight until another row is clicked.
                        selectedRow.setBackgroundColor(Color.rgb(245, 92, 44));
                    }
                });
                textView = new TextView(this);
                TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, -2, 1f);
                textView.setLayoutParams(params);
                textView.setText(String.valueOf(rowNumber));
                // The row id is what the click handler reads to pick the restore colour.
                row.setId(rowNumber);
                row.addView(textView);
                if (renk == Color.BLACK) {
                    row.setBackgroundColor(Color.DKGRAY);
                    renk = Color.DKGRAY;
                } else {
                    row.setBackgroundColor(Color.BLACK);
                    renk = Color.BLACK;
                }
                rowNumber++;
                for (int d = 0; d < columnSpecs.size(); d++) {
                    textView = new TextView(this);
                    params = new TableRow.LayoutParams(-1, -2, 1.0f);
                    textView.setLayoutParams(params);
                    if (columnSpecs.get(d).active) {
                        textView.setGravity(Gravity.RIGHT);
                    }
                    textView.setText(deger.getJSONObject(e).optString(columnSpecs.get(d).title) + " ");
                    textView.setId(cellId);
                    textView.setTextColor(Color.WHITE);
                    if (columnSpecs.get(d).count == 0) {
                        textView.setVisibility(View.GONE);
                    }
                    row.addView(textView);
                    cellId++;
                }
                // The header is not counted, so the toast reports data rows only.
                toplamSatir++;
                resultTable.addView(row);
            }
            Toast.makeText(this, toplamSatir + " tane satır listelendi", Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
        } catch (OutOfMemoryError ome) {
            Toast.makeText(this, "Hata : " + ome.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads QueryInfo entries from the Querys.xml asset with a pull parser. Name, Query and Graph
     * child tags fill the current entry, and the entry is added to the list when its closing
     * QueryInfo tag is reached. The list is created at START_DOCUMENT, so if the asset cannot be
     * opened the method returns null. A parse error partway through returns the entries read so
     * far.
     */
    public ArrayList<QueryInfo> loadQueries() {

        InputStream inputStream = null;
        ArrayList<QueryInfo> queries = null;
        QueryInfo currentQuery = null;
        String namespace = null;
        XmlPullParser parser;
        try {
            parser = XmlPullParserFactory.newInstance().newPullParser();
            inputStream = getApplicationContext().getAssets().open("Querys.xml");
            String tempTag = "http://xmlpull.org/v1/doc/features.html#process-namespaces";
            // Namespace processing is switched off, so getName returns tag names exactly as
            // written in the file.
            parser.setFeature(tempTag, false);
            // namespace is still null here. setInput's second argument is the input encoding, and
            // null lets the parser detect it.
            parser.setInput(inputStream, namespace);

            int eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                namespace = parser.getName();
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        queries = new ArrayList<QueryInfo>();
                        break;
                    case XmlPullParser.START_TAG:
                        // Child tags are read only after a QueryInfo tag has started; nextText
                        // returns the element's text and leaves the parser on its end tag.
                        if (namespace.equals("QueryInfo")) {
                            currentQuery = new QueryInfo();
                        } else if (currentQuery != null) {
                            if (namespace.equals("Id")) {
                                int value = Integer.parseInt(parser.nextText());
                            } else if (namespace.equals("Name")) {
                                currentQuery.name = parser.nextText();
                            } else if (namespace.equals("Query")) {
                                currentQuery.query = parser.nextText();
                            } else if (namespace.equals("Graph")) {
                                currentQuery.graph = Integer.parseInt(parser.nextText());
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // The closing tag is matched case-insensitively, while the opening tag
                        // match above is exact.
                        if (namespace.equalsIgnoreCase("QueryInfo") && currentQuery != null) {
                            queries.add(currentQuery);
                        }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException exc) {
            exc.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return queries;
    }

    /**
     * After a successful picker result, writes the "clcard_definition_" extra into the EditText
     * whose view id equals the request code. A field that launches a picker must therefore pass
     * its own id as the request code. Only EditTexts that are direct children of LinearLayouts
     * placed directly inside filterLayout are searched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            for (int k = 0; k < filterLayout.getChildCount(); k++) {
                View view = filterLayout.getChildAt(k);
                if (view instanceof LinearLayout) {
                    LinearLayout fl = (LinearLayout) view;
                    for (int z = 0; z < fl.getChildCount(); z++) {
                        View x = fl.getChildAt(z);
                        if (x instanceof EditText) {
                            EditText source = (EditText) x;
                            if (requestCode == source.getId()) {
                                source.setText(data.getStringExtra("clcard_definition_"));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Inflates R.menu.sorgulama; returning true makes the menu visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sorgulama, menu);
        return true;
    }

    /**
     * Sets MyApplication.connected back to true, undoing the false set in onCreate, and empties
     * the result table and filter views if they exist.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        MyApplication.connected = true;
        if (resultTable != null) {
            resultTable.removeAllViews();
        }
        if (filterLayout != null) {
            filterLayout.removeAllViews();
        }
    }

    /**
     * The home item returns to HomeActivity through PrintHelper.startActivityClearTop; every other
     * item gets the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                PrintHelper.startActivityClearTop(this, HomeActivity.class);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * One entry read from Querys.xml: a display name, the query text and the integer Graph value.
     * It is an inner, non-static class, so each instance is created within an activity instance.
     */
    public class QueryInfo {
        public String name, query;
        public Integer graph;
    }

    /**
     * Filter state that the listeners build for a report; the constructor starts all three fields
     * as null. generateReport appends whereClause directly after WHERE and calls replace or split
     * on it, so it must be assigned before a report runs.
     */
    public class ReportFilter {
        public String whereClause;
        public Integer maxRows;
        public String sortOrder;

        public ReportFilter() {
            whereClause = null;
            maxRows = null;
            sortOrder = null;
        }
    }

}

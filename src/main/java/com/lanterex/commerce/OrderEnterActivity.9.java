package com.lanterex.commerce;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.common.PrintHelper;
import app.ui.OrderListener;
import app.data.DocumentInfo;
import app.data.ReportMenu;
import app.data.SerializeStorage;
import app.data.ItemSummary;
import app.erp.records.Session;
import app.erp.records.SessionData;
import app.erp.records.Table;
import app.erp.records.Item;
import app.erp.records.Record;
import app.erp.records.Property;
import app.ui.QueryTask;
import app.ui.DbHelper;
import app.ui.NoopDialogListener;
import app.util.StringUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderEnterActivity
        extends Activity
        implements android.view.View.OnClickListener, OrderListener {


    public static SessionData session;
    public DbHelper database;

    public Handler handler;
    public Runnable autoSaveTask;

    public EditText inputEditText;
    public ListView lineListView;
    public LineAdapter adapter;
    public TextView infoTextView;

    // Durum değişkenleri
    public boolean isPaused;
    public boolean changeMode, isEditable, allowLineEdit, allowItemEdit;
    public boolean isLoaded, isSaving, isModified, isClosing, hasDiscount, hasChanges, showPrices;
    public boolean confirmed, isPrinted;
    public Integer amountRef, customerRef;
    public String code;
    public int selectedLine, warehouseRef, clientRef, lineRef, countValue, exchangeMode;
    public Short cardType, status;
    public String docClass;
    public String lastCode;
    public String customerCode;
    public String draftKey;
    public List<Integer> highlightedRefs;
    public List<Integer> excludedIds;
    public Integer cachedId;
    public int rowIndex;
    public int lastLineCount;

    public ArrayList<ItemSummary> lines;
    public ItemDefaults itemDefaults;

    /**
     * Reads its limits from work info through the outer activity's database, so database must be
     * set before an instance is created. A missing or non-numeric value becomes 0.
     */
    public class ItemDefaults {
        public int days;
        public double amount;
        public byte kind;
        public byte defaultUnit;
        public int getDays(){
            return days;
        }
        public ItemDefaults() {

            String daysText;
            // --- TÜRÜ OKU ---
            daysText = database.getWorkInfoValue(68);
            if (!PrintHelper.isNullOrEmpty(daysText) && PrintHelper.isNumeric(daysText)) {
                kind = Byte.parseByte(daysText);
            } else {
                kind = 0; // Varsayılan
            }

            // --- VADESİ ESKİ HESAP BAKİYESİ (SINIR TUTAR) ---
            daysText = database.getWorkInfoValue(61);
            if (!PrintHelper.isNullOrEmpty(daysText) && PrintHelper.isNumeric(daysText)) {
                amount = Double.parseDouble(daysText); // Bu alan ondalık olabilir (double)
            } else {
                amount = 0.0; // double için varsayılan değer "0.0" olmalı
            }

            // --- Vade gün sayısı ---
            daysText = database.getWorkInfoValue(53);
            if (!PrintHelper.isNullOrEmpty(daysText) && PrintHelper.isNumeric(daysText)) {
                days = Integer.parseInt(daysText);
            } else {
                days = 0; // Varsayılan değer
            }

            // --- ESKİ HESAP MESAJI İLE KONTROL ET ---
            defaultUnit = 0;

        }
    }

    // Carinin vadesi geçmiş hareketlerini kontrol eder; aşım yoksa belgeyi kaydeder,
    // aşım varsa "Vade Aşım Detayı" tablosunu gösterir.
    public final void clearEntry() {
        // Keys col1..col7 are shared by the JSON rows and the dialog; the average loop below reads
        // col3 and col5 back by these names, so renaming a key breaks that calculation.
        final ArrayList<DocumentInfo> columnList = new ArrayList<>();
        columnList.add(new DocumentInfo("Vade Tarihi", "col1", 120, false, ""));
        columnList.add(new DocumentInfo("İşlem Tarihi", "col2", 120, false, ""));
        columnList.add(new DocumentInfo("Gün", "col3", 150, false, ""));
        columnList.add(new DocumentInfo("İşlem Türü", "col4", 130, false, ""));
        columnList.add(new DocumentInfo("Tutar", "col5", 130, true, ""));
        columnList.add(new DocumentInfo("Bakiye", "col6", 220, true, ""));
        columnList.add(new DocumentInfo("Açıklama", "col7", 220, false, ""));
        // --- ADIM 1: Açık ödeme hareketlerini TEMP_PAYTRANS'a yaz ---

        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("SELECT LOGICALREF, CARDREF, DATE_, MODULENR, SIGN, TRCODE, PROCDATE, TOTAL, TRCURR, TRRATE, REPORTRATE,CLOSINGRATE FROM ");
        StringUtils.appendSqlFragment(database, sqlBuilder, ".dbo.LG_FFF_DD_PAYTRANS WHERE (CARDREF=");
        sqlBuilder.append(clientRef)
                .append(") AND (PAID=0) AND (PAIDINCASH=0) AND (CANCELLED=0) ORDER BY SIGN DESC, DATE_");
        String datatableQuery = sqlBuilder.toString();

        // Sorguyu çalıştır
        final QueryTask querytableTable = new QueryTask(this, datatableQuery, "TEMP_PAYTRANS", true);
        querytableTable.execute( );
        querytableTable.callback = new QueryTask.Callback() {
            @Override
            public void onResult(final boolean success) {
                // Başarılı olursa, toplanan verileri kullanarak işlemlere başla
                if (success) {
                    int showDialog = 0;
                    // Sadece grid oluşturmak için veri topla
                    JSONArray table = new JSONArray();
                    double alacakbakiye = 0;
                    Cursor cursor;

                    double satisEskiBakiye = 0.0;
                    double alacakbakiye1 = 0;

                    // If this query throws, the credit total stays 0 and no debit row is netted
                    // off.
                    try {
                        // --- TEMP_PAYTRANS'tan ALACAK BAKİYESİNİ al ---
                        // Bu toplamı burada alıyoruz ki döngü içinde kullanabilelim.


                        StringBuilder bb = new StringBuilder();
                        // Converts each credit to local currency: TRCURR 0 keeps TOTAL as is, any
                        // other currency uses TOTAL*TRRATE, so 100 at rate 30 counts as 3000.
                        bb.append("SELECT ")
                                .append("SUM(CASE WHEN TRCURR = 0 THEN TOTAL WHEN TRCURR >= 1 THEN TOTAL*TRRATE END) AS TOTAL")
                                .append(" FROM ")
                                .append("TEMP_PAYTRANS")
                                .append(" WHERE (SIGN=1)");
                        cursor = database.queryCursor(bb.toString());
                        if (cursor.moveToFirst()) {
                            alacakbakiye1 = cursor.getDouble(cursor.getColumnIndex("TOTAL"));
                        }
                        cursor.close();
                    } catch (Exception e) {
                    }

                    HashMap<String, Integer> filter = new HashMap<String, Integer>();

                    // The sort order decides which debit rows the credit absorbs first: DATE_ by
                    // default, PROCDATE when message flag 65 contains "0", and DATE_ again if
                    // reading the flag fails.
                    String isle = "ORDER BY DATE_";

                    try {
                        filter.put("message_num1", 65);
                        if (database.getMessageFlags(filter).contains("0")) {
                            isle = "ORDER BY PROCDATE";
                        }
                    } catch (Exception e) {
                        isle = "ORDER BY DATE_";
                    }

                    try {

                        StringBuilder aSql = new StringBuilder();
                        aSql.append("SELECT CARDREF, DATE_, MODULENR, SIGN, TRCODE, PROCDATE, TRCURR, TRRATE, REPORTRATE,CLOSINGRATE,");
                        aSql.append("CASE WHEN TRCURR = 0 THEN TOTAL WHEN TRCURR >= 1 THEN TOTAL*TRRATE END AS TOTAL FROM ");
                        aSql.append("TEMP_PAYTRANS WHERE (SIGN=0) ").append(isle);
                        String abc = aSql.toString();

                        cursor = database.queryCursor(abc);

                        if (cursor.moveToFirst()) {
                            double tempBalance;
                            boolean bakiyeMi;
                            // transactionType is declared outside the loop, so a row whose codes
                            // match no case shows the previous row's type.
                            String transactionType = "";
                            do {
                                bakiyeMi = false;
                                tempBalance = cursor.getDouble(cursor.getColumnIndex("TOTAL"));

                                // Bakiye kontrolü mantığı: alacakla tamamen kapanan hareket atlanır
                                if (alacakbakiye1 >= tempBalance) {
                                    alacakbakiye1 -= tempBalance;
                                    bakiyeMi = true;
                                } else if (alacakbakiye1 > 0 && alacakbakiye1 < tempBalance) {
                                    tempBalance -= alacakbakiye1;
                                    alacakbakiye1 = 0;
                                }

                                // Rows fully covered by credit never reach the grid, the running
                                // balance or any overdue check.
                                if (bakiyeMi) {
                                    continue;
                                }

                                String remark = "";
                                if (cursor.getShort(cursor.getColumnIndex("MODULENR")) == 5) {
                                    int trCode = cursor.getShort(cursor.getColumnIndex("TRCODE"));
                                    if (trCode == 3) {
                                        transactionType = "Borç Dekontu";
                                    } else if (trCode == 14) {
                                        remark = "Önceki Dönemden Devir";
                                        transactionType = "Açılış İşlemi";
                                    }
                                }

                                if (cursor.getShort(cursor.getColumnIndex("MODULENR")) == 4) {
                                    short trCode1 = cursor.getShort(cursor.getColumnIndex("TRCODE"));
                                    switch (trCode1) {
                                        case 7:
                                            transactionType = "Perakende Satış Faturası";
                                            break;
                                        case 8:
                                            transactionType = "Toptan Satış Faturası";
                                            break;
                                        case 9:
                                            transactionType = "Verilen Hizmet Faturası";
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                Date tarih = sdf.parse(cursor.getString(cursor.getColumnIndex("DATE_")));
                                Date tarih2 = new Date();
                                // Negative means the due date has passed. Integer division
                                // truncates toward zero, so a due date 10.5 days ago gives -10.
                                long diff = tarih.getTime() - tarih2.getTime();
                                long days = 86400000L;
                                long gun = diff / days;
                                // Running balance of the uncovered remainders; the check below
                                // compares it, not the single row, with the limit.
                                satisEskiBakiye += tempBalance;

                                JSONObject jsonobject = new JSONObject();
                                try {
                                    // Only the first 10 characters of the formatted date are kept.
                                    jsonobject.put(columnList.get(0).key, DbHelper.formatDate(cursor.getString(cursor.getColumnIndex("DATE_")), ReportMenu.Language.def, ReportMenu.Language.tr).substring(0, 10));
                                    jsonobject.put(columnList.get(1).key, DbHelper.formatDate(cursor.getString(cursor.getColumnIndex("PROCDATE")), ReportMenu.Language.def, ReportMenu.Language.tr).substring(0, 10));
                                    jsonobject.put(columnList.get(2).key, gun);
                                    jsonobject.put(columnList.get(3).key, transactionType);
                                    jsonobject.put(columnList.get(4).key, PrintHelper.formatCurrency(tempBalance,false));
                                    jsonobject.put(columnList.get(5).key, PrintHelper.formatCurrency(satisEskiBakiye,false) + " (B)");
                                    jsonobject.put(columnList.get(6).key, remark);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                table.put(jsonobject);

                                // Kind 0 rule: one row overdue by at least the configured days
                                // blocks saving once the running balance reaches the limit.
                                // Setting days to 0 disables it.
                                if (itemDefaults.days != 0 && itemDefaults.kind == 0 &&      gun < 0 && (gun * -1) >= itemDefaults.days && satisEskiBakiye >= itemDefaults.amount) {
                                    showDialog = 1;
                                }

                                // Work info 64 is read once per row. The old-invoice check runs
                                // only when it contains "EVET".
                                String flagi = database.getWorkInfoText(64);



                                if (flagi.contains("EVET")) {
                                    Calendar calendar = Calendar.getInstance();
                                    Calendar calendar1 = Calendar.getInstance();
                                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date tarih1 = simpleDateFormat.parse(cursor.getString(cursor.getColumnIndex("PROCDATE")));
                                    calendar.setTime(tarih1);
                                    // Calendar months are 0-based, hence the +1. Only month
                                    // numbers are compared and the year is ignored: March against
                                    // January differs by 2 and counts, March against February does
                                    // not.
                                    int month = calendar.get(Calendar.MONTH) + 1;
                                    int month1 = calendar1.get(Calendar.MONTH) + 1;
                                    if (month != month1 && Math.abs(month - month1) > 1) {
                                        // Old-month amounts are summed separately from the credit
                                        // total used for netting.
                                        alacakbakiye += tempBalance;
                                    }

                                    if (month != month1 && Math.abs(month - month1) > 1 && alacakbakiye >= itemDefaults.amount) {
                                        // Marks the block as caused by old invoices, which selects
                                        // the toast text at the end.
                                        itemDefaults.defaultUnit = 1;
                                        showDialog = 1;
                                    }
                                }

                            } while (cursor.moveToNext()); // <<< --- BURASI DÖNGÜYÜ SÜRDÜRÜR ---
                        }
                        cursor.close(); // Cursor'ı kapatmayı unutmayın

                        double satisEskiBakiyeOrt = 0;
                        // Prevents division by zero when nothing remains after netting.
                        if (satisEskiBakiye != 0) {
                            try {
                                for (int i = 0; i < table.length(); i++) {
                                    // Amount-weighted average of days: sum(days * amount) / total.
                                    // The amount is parsed back from the formatted text by
                                    // dropping char 160 and dots and turning the comma into the
                                    // decimal point, so "1.000,00" becomes 1000.00. Rows of -30
                                    // days at 1000 and -10 days at 1000, out of 2000, give -20.
                                    double hesap = Double.valueOf(table.getJSONObject(i).getString("col3").trim())
                                            * Double.valueOf(
                                                    table.getJSONObject(i).getString("col5")
                                                            .replace(String.valueOf((char) 160)
                                                                    , "").trim().replace(".", "")
                                                            .replace(',', '.'))
                                            / satisEskiBakiye;
                                    // Any parse error leaves the average at whatever it had
                                    // reached before the failing row.
                                    satisEskiBakiyeOrt = satisEskiBakiyeOrt + hesap;
                                }
                            } catch (Exception e) {
                            }

                            // Tutara göre ağırlıklı ortalama gün ile vade kontrolü
                            if (itemDefaults.days != 0 && itemDefaults.kind == 1 && satisEskiBakiyeOrt < 0 && satisEskiBakiyeOrt * -1 >= itemDefaults.days && satisEskiBakiye >= itemDefaults.amount) {
                                showDialog = 1;
                            }
                        }

                    } catch (Exception e) {
                    }

                    // --- ADIM 4: Karar Verme ve Diyalog Gösterme ---
                    // showDialog flag'ine göre belge kaydedilir ya da "Vade Aşımı Detayı" diyaloğu gösterilir.

                    if (showDialog == 0) {
                        // confirmed is set before saveDocument runs.
                        confirmed = true;
                        saveDocument();
                    } else {
                        ActivityListHolder listHolder = new ActivityListHolder(OrderEnterActivity.this, columnList);

                        AlertDialog.Builder builder = new AlertDialog.Builder(listHolder.activity);
                        builder.setTitle("Vade Aşım Detayı");

                        ScrollView scrollView = new ScrollView(listHolder.activity);

                        HorizontalScrollView hScrollView = new HorizontalScrollView(listHolder.activity);

                        TableLayout tableLayout = new TableLayout(listHolder.activity);

                        TableRow row = new TableRow(listHolder.activity);

                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                        row.setLayoutParams(lp);

                        row.setBackgroundColor(Color.LTGRAY);

                        TableRow.LayoutParams lpLbl = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

                        for (int i = 0; i < listHolder.items.size(); i++) {
                            TextView lbl = new TextView(listHolder.activity);

                            lbl.setText(listHolder.items.get(i).title + " ");

                            lbl.setTextColor(Color.WHITE);

                            lbl.setLayoutParams(lpLbl);

                            row.addView(lbl);
                        }
                        tableLayout.addView(row);


                        //Creat all rows of columns
                        TableRow tableRow;

                        TextView txtView;

                        try {
                            int color = Color.BLACK;
                            for (int r = 0; r < table.length(); r++) {
                                tableRow = new TableRow(listHolder.activity);

                                // Rows alternate colors; the first data row is dark gray.
                                if (color == Color.BLACK) {
                                    color = Color.DKGRAY;
                                    tableRow.setBackgroundColor(color);
                                } else {
                                    color = Color.BLACK;
                                    tableRow.setBackgroundColor(color);
                                }

                                for (int c = 0; c < listHolder.items.size(); c++) {
                                    txtView = new TextView(listHolder.activity);

                                    txtView.setText(table.getJSONObject(r).getString(listHolder.items.get(c).key) + " ");

                                    txtView.setTextColor(Color.WHITE);

                                    txtView.setLayoutParams(lpLbl);

                                    tableRow.addView(txtView);
                                }

                                tableLayout.addView(tableRow);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        hScrollView.addView((tableLayout));

                        scrollView.addView(hScrollView);

                        builder.setView(scrollView);

                        builder.setNegativeButton("Kapat", new NoopDialogListener(listHolder));

                        builder.create().show();

                        // The dialog only shows details. Saving is skipped in this branch, and the
                        // toast gives the reason.
                        PrintHelper.showToast(OrderEnterActivity.this, itemDefaults.defaultUnit == 1 ? "Eski tarihli faturalar var, kayıt yapılamaz." : "Vade aşımı faturalar var, kayıt yapılamaz.");

                    }
                }
            }
        };

    }

    public OrderEnterActivity() {
        changeMode = false;
        amountRef = 0;
        customerRef = 0;
        isEditable = false;
        // -1 means no line is selected.
        selectedLine = -1;
        code = "";
        lineRef = 0;
        countValue = 0;
        exchangeMode = 0;
        cardType = (short) 0;
        status = (short) 0;
        docClass = null;
        lastCode = null;
        allowLineEdit = false;
        lines = new ArrayList<>();
        allowItemEdit = false;
        isLoaded = false;
        isSaving = false;
        isModified = false;
        isClosing = false;
        hasDiscount = false;
        hasChanges = false;
        showPrices = true;
        confirmed = false;
        isPrinted = false;
        highlightedRefs = null;
        excludedIds = null;
        rowIndex = 0;
        customerCode = null;
        draftKey = null;
        // The Handler binds to the looper of the thread that creates the activity.
        handler = new Handler();
        lastLineCount = 0;
        // Satır sayısı değiştikçe belgeyi her saniye JSON olarak saklar
        autoSaveTask = new Runnable() {
            @Override
            public void run() {
                // Skips the write while paused or when the session store has no entries, but the
                // task is still rescheduled below.
                if (!isPaused && ((Session) session).store.entries().size() != 0) {
                    Item current = ((Session) session).store.get(getSessionKey()).getValue();
                    int length = ((Table) current).records.length;
                    if (length != lastLineCount) {
                        JSONObject document = new JSONObject();
                        JSONArray lineArray = new JSONArray();
                        try {
                            // Header fields are always stored as 0; only the lines and their
                            // SLTRANS rows carry data.
                            document.put("CLIENTREF", 0);
                            document.put("TRCODE", 0);
                            document.put("GRPCODE", 0);
                            Record[] records = ((Table) ((Session) session).store.get(getSessionKey()).getValue()).records;
                            for (Record record : records) {
                                try {
                                    JSONObject lineObject = new JSONObject();
                                    for (Property property : record.getProperties()) {
                                        lineObject.put(property.getName(), property.getValue());
                                    }
                                    JSONArray transArray = new JSONArray();
                                    // Each line's SLTRANS table is saved as a nested array; a
                                    // transaction with no properties still adds an empty object.
                                    for (Record trans : ((Table) record.get("SLTRANS").getValue()).records) {
                                        JSONObject transObject = new JSONObject();
                                        if (trans.getProperties().size() != 0) {
                                            for (Property property : trans.getProperties()) {
                                                transObject.put(property.getName(), property.getValue());
                                            }
                                        }
                                        transArray.put(transObject);
                                    }
                                    lineObject.put("SLTRANS", transArray);
                                    lineArray.put(lineObject);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            document.put("LINES", lineArray);
                            SerializeStorage.getInstance();
                            PrintHelper.serialize("Serialize", draftKey, document.toString(), true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Updated even when building the JSON failed, so that count is not retried
                        // until it changes again.
                        lastLineCount = ((Table) current).records.length;
                    }
                }
                // Reposts itself every time it runs, so it keeps running once started until its
                // callbacks are removed from the handler.
                handler.postDelayed(autoSaveTask, 1000L);
            }
        };
    }


    // Dialog interface callback
    @Override
    public void onDataReceived(Object data) {
        // Null results from the dialog are ignored.
        if (data != null) addDiscountLines(data);
    }

    public void refresh() {
        updateTotalsDisplay();
        adapter.notifyDataSetChanged();
        lineListView.setSelection(lineListView.getId() - 1);
    }
}

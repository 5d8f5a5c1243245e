package app.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import app.common.PrintHelper;
import app.data.AesCipher;
import app.data.DocumentRecord;
import app.data.IdNamePair;
import app.data.KeyValue;
import app.data.NamedAmount;
import app.data.PartyType;
import app.data.DocumentInfo;
import app.data.ReportMenu;
import app.data.VersionNumber;
import app.data.AppSettings;
import app.util.StringUtils;

import com.lanterex.commerce.MyApplication;
import com.lanterex.commerce.OrderEnterActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DbHelper extends SQLiteOpenHelper {
    /**
     * Folder holding the database file, built by StringUtils.buildPath from a fresh builder and
     * "/MobileSales/"; the constructor appends the file name Barpos.Mobile.db to it.
     */
    public static final String mobileSalesPath = StringUtils.buildPath(new StringBuilder(), "/MobileSales/");
    /**
     * Shared helper created on the first getInstance call; being public and non-final, it can also
     * be read or replaced directly.
     */
    public static DbHelper instance;

    /**
     * Gives an eFatura or eArsiv invoice its next document number when
     * StringUtils.workInfoContains(82, this, "EVET") holds. It reads the last number saved under
     * EFaturaNumber or EArsivNumber in AppSettings, increments it with
     * PrintHelper.incrementAlphanumeric, writes it into INVOICE.FICHENO for invoiceRef and saves
     * it back as the new last number. Any other document type, a missing setting or a failed read
     * returns false and leaves the invoice row untouched.
     */
    public boolean assignEDocumentNumber(OrderEnterActivity.CalcMode documentType, Integer invoiceRef) {
        OrderEnterActivity.CalcMode eArsiv = OrderEnterActivity.CalcMode.eArsiv;
        if (StringUtils.workInfoContains(82, this, "EVET")) {
            OrderEnterActivity.CalcMode eFatura = OrderEnterActivity.CalcMode.eFatura;
            if (documentType.equals(eFatura) || documentType.equals(eArsiv)) {
                String nextNumber = null;
                String propertyKey;
                if (documentType.equals(eFatura)) {
                    propertyKey = "EFaturaNumber";
                } else if (documentType.equals(eArsiv)) {
                    propertyKey = "EArsivNumber";
                } else {
                    propertyKey = null;
                }
                if (propertyKey != null) {
                    String lastNumber = null;
                    try {
                        // Any exception from the settings store is swallowed, so a failed read
                        // behaves like a missing number: nextNumber stays null and nothing is
                        // written.
                        lastNumber = AppSettings.Holder.instance.getProperty(propertyKey);
                    } catch (Exception ignored) {
                    }
                    if (lastNumber != null) {
                        nextNumber = PrintHelper.incrementAlphanumeric(lastNumber);
                    }
                }
                if (nextNumber != null) {
                    // The number is a bound argument while invoiceRef is concatenated into the
                    // SQL. AppSettings is updated only after execSQL returns, so an SQLException
                    // here leaves the stored counter at the old number.
                    getWritableDatabase().execSQL("UPDATE INVOICE SET FICHENO=? WHERE LOGICALREF=" + invoiceRef,
                            new Object[]{nextNumber});
                    AppSettings.Holder.instance.put(propertyKey, nextNumber);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns FIRMNR from the first BS_DEFINITION row, or 0 when the table is empty; onCreate
     * seeds that row with FIRMNR 0. Most firm-scoped queries below call this each time, so it
     * costs one query per use.
     */
    public Integer getFirmNr() {
        Integer ret = 0;
        Cursor c = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            try {
                c = db.rawQuery("SELECT FIRMNR FROM BS_DEFINITION", null);
            } catch (SQLException ignored) {
            }
            if (c.moveToFirst()) {
                ret = c.getInt(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ret;
    }

    /**
     * True only when the first BS_DEFINITION row has FULLGET exactly 1; any other value, no row,
     * or an SQLiteException while opening the database gives false.
     */
    public Boolean isFullGet() {
        boolean ret = false;
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = null;
            try {
                c = db.rawQuery("SELECT FULLGET FROM BS_DEFINITION", null);
            } catch (SQLException ignored) {
            }
            if (c.moveToFirst() && c.getInt(0) == 1) {
                ret = true;
            }
            c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Returns MOBILENR from the first BS_DEFINITION row, or 0 when the table is empty, which is
     * also the seeded value.
     */
    public Integer getMobileNr() {
        Integer ret = 0;
        Cursor c = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            try {
                c = db.rawQuery("SELECT MOBILENR FROM BS_DEFINITION", null);
            } catch (SQLException ignored) {
            }
            if (c.moveToFirst()) {
                ret = c.getInt(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ret;
    }

    /**
     * Returns WORKINFOID from BS_DEFINITION, or 0 when there is no row; getWorkValueColumn turns
     * it into the work-info column name, so it steers every work-info lookup.
     */
    public Integer getWorkInfoId() {
        Integer ret = 0;
        Cursor c = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            try {
                c = db.rawQuery("SELECT WORKINFOID FROM BS_DEFINITION", null);
            } catch (SQLException ignored) {
            }
            if (c.moveToFirst()) {
                ret = c.getInt(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ret;
    }

    /**
     * Returns FIRMDNMNR from BS_DEFINITION, or 0 when there is no row; together with FIRMNR it
     * selects the current L_CAPIPERIOD row in isOutOfPeriod, getPeriodLocalType and
     * getPeriodRepCurrency.
     */
    public Integer getFirmDnmNr() {
        Integer ret = 0;
        Cursor c = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            try {
                c = db.rawQuery("SELECT FIRMDNMNR FROM BS_DEFINITION", null);
            } catch (SQLException ignored) {
            }
            if (c.moveToFirst()) {
                ret = c.getInt(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ret;
    }

    /**
     * @return true when the date lies outside the current period
     */
    public boolean isOutOfPeriod(Date date) {
        // The current period is the L_CAPIPERIOD row whose NR is getFirmDnmNr and whose FIRMNR is
        // getFirmNr; both bounds are parsed in the def form yyyy-MM-dd HH:mm:ss, and a bound
        // without a time part gets 00:00:00.
        SQLiteDatabase db = getReadableDatabase();
        String[] args = {String.valueOf(getFirmDnmNr()), String.valueOf(getFirmNr())};
        Date beginDate = null;
        Cursor c = db.query("L_CAPIPERIOD ", null, "NR=? AND FIRMNR=?", args, null, null, null);
        Date endDate;
        if (c.getCount() < 1) {
            c.close();
            endDate = null;
        } else {
            if (c.moveToFirst()) {
                String beginStr = c.getString(c.getColumnIndex("BEGDATE"));
                ReportMenu.Language def = ReportMenu.Language.def;
                beginDate = parseDate(beginStr, def);
                endDate = parseDate(c.getString(c.getColumnIndex("ENDDATE")), def);
            } else {
                endDate = null;
            }
            c.close();
        }
        // With no matching period row both bounds stay null and the method returns true for any
        // date. An unparsable bound does not give null: parseDate falls back to the current time.
        if (beginDate == null || endDate == null) {
            return true;
        }
        // Both bounds are inclusive: a date equal to BEGDATE or ENDDATE is inside. An ENDDATE
        // stored without a time parses as midnight, so any later time on that last day counts as
        // out of period.
        return date.getTime() < beginDate.getTime() || date.getTime() > endDate.getTime();
    }

    /**
     * Rebuilds the GNTOTST or GNTOTCL totals table from the server. A QueryTask first runs a
     * column-only remote query to create TEMP_<short name>; its callback then downloads rows as
     * JSON, loads them with replaceTableRows, and swaps the temp table in by dropping the old
     * table and renaming. Runs asynchronously, so the method returns before any of this finishes.
     */
    public void refreshTotalsTable(Context context, String tableName) {
        // The short name is the text after the last underscore, e.g. "LG_001_GNTOTST" gives
        // "GNTOTST"; a name without underscore is kept whole because lastIndexOf returns -1 and
        // substring starts at 0.
        String shortName = tableName.substring(tableName.lastIndexOf('_') + 1);
        // Column lists for the two totals tables this handles; any other table name yields an
        // empty list and so a SELECT with no columns.
        String columns = tableName.contains("GNTOTST") ? "INVENNO, STOCKREF, ONHAND, TEMPIN, TEMPOUT, RESERVED"
                : tableName.contains("GNTOTCL") ? "CARDREF, TOTTYP, DEBIT, CREDIT, BRANCH" : "";
        // TOP(0) asks the server for the column shape with no rows; tempTableName tells QueryTask
        // which local table to build.
        String query = "SELECT top(0) " + columns + " FROM " + tableName;
        String tempTableName = "TEMP_" + shortName;
        QueryTask task = new QueryTask(context, query, tempTableName, true);
        task.execute(new String[0]);
        task.callback = new QueryTask.Callback() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    // Request parameters for the getjsonresult endpoint: a key, the table's short
                    // name as progrestype, this device's id from MyApplication, a fixed starting
                    // date, and extraQuery limiting the rows to numbers 1 to 500000.
                    ArrayList list = new ArrayList<>(1);
                    list.add(new BasicNameValuePair("mykey", "API_KEY_PLACEHOLDER"));
                    list.add(new BasicNameValuePair("progrestype", shortName));
                    list.add(new BasicNameValuePair("machine_id", MyApplication.deviceId));
                    list.add(new BasicNameValuePair("Date", "1968-11-16 00:00:00"));
                    list.add(new BasicNameValuePair("extraQuery", "WHERE RowNum BETWEEN 1 AND 500000"));
                    try {
                        // get() blocks the callback's thread until the HTTP task ends; a null
                        // result skips the table swap.
                        JSONObject result = new HttpRequestTask(MyApplication.baseUrl + "getjsonresult",
                                "GET", list).execute(new String[0]).get();
                        // The swap happens only when the JSON arrived and replaceTableRows
                        // committed every row; otherwise the current table stays and the filled or
                        // empty TEMP_ table is left as it is.
                        if (result != null && replaceTableRows("TEMP_" + shortName, result.getJSONArray("Data"))) {
                            // The freshly filled temporary table replaces the old one
                            try {
                                // DROP and ALTER share one try, so if the DROP throws, the rename
                                // is skipped as well and both tables stay.
                                execSql("DROP TABLE " + shortName);
                                execSql("ALTER TABLE TEMP_" + shortName + " RENAME TO " + shortName);
                            } catch (SQLiteException ignored) {
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Shown whenever the temp table was created, whether or not the download and
                    // load succeeded.
                    PrintHelper.showToast(context, "Çekim İşlemi tamam");
                }
            }
        };
    }

    /**
     * Posts every STLINE row matching whereClause into the stock totals through updateStockTotal,
     * but only when work-info entry 42 reads exactly EVET and trCode is not 61, 62, 63 or 64;
     * ORFICHE tables return at once. whereClause is inserted into the SQL as written, and any
     * exception ends the loop silently, keeping rows already posted.
     */
    public void updateStockTotals(String whereClause, Short trCode, String tableName) {
        String stockControl = getWorkInfoText(42);
        if (stockControl.length() > 0 && stockControl.equals("EVET") && trCode != 61 && trCode != 62
                && trCode != 63 && trCode != 64) {
            if (tableName.equals("ORFICHE")) {
                return;
            }
            try {
                Cursor c = queryCursor("SELECT STOCKREF, SOURCEINDEX, DESTINDEX, IOCODE, UINFO1, UINFO2, AMOUNT FROM STLINE WHERE "
                        + whereClause);
                if (c.moveToFirst()) {
                    do {
                        // The posted quantity is the line AMOUNT multiplied by
                        // PrintHelper.ratio(UINFO1, UINFO2), the line's two unit factors.
                        double amount = PrintHelper.ratio(c.getDouble(c.getColumnIndex("UINFO1")),
                                c.getDouble(c.getColumnIndex("UINFO2")))
                                * c.getDouble(c.getColumnIndex("AMOUNT"));
                        // Passing 0 as old and the line quantity as new posts the full quantity;
                        // updateStockTotal chooses the sign from the line's IOCODE and updates
                        // both the all-warehouse total and SOURCEINDEX's total.
                        updateStockTotal(c.getInt(c.getColumnIndex("STOCKREF")),
                                c.getShort(c.getColumnIndex("SOURCEINDEX")),
                                c.getShort(c.getColumnIndex("IOCODE")), 0.0, amount, trCode, tableName);
                        // A warehouse transfer also books the amount into the destination warehouse
                        if (trCode == 25) {
                            // The destination side is always posted with IOCODE 2, which puts it
                            // in updateStockTotal's oldAmount minus newAmount branch, i.e. it adds
                            // minus the amount to DESTINDEX's totals.
                            updateStockTotal(c.getInt(c.getColumnIndex("STOCKREF")),
                                    c.getShort(c.getColumnIndex("DESTINDEX")), Short.valueOf("2"), 0.0, amount,
                                    trCode, tableName);
                        }
                    } while (c.moveToNext());
                }
                c.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Decides whether a salesman code holds one bit of one right. ADMIN passes every check; any
     * other code reads BS_TERMINAL_TEMPLATE.RIGHTS reached through the salesman's POSITION_ for
     * the current firm, takes the character at rightIndex, writes its character code in binary
     * with the least significant digit first, and tests the digit at bitIndex.
     */
    public boolean hasUserRight(String userCode, int rightIndex, int bitIndex) {
        // Default digits for ADMIN and for a blank right character: six 1s, so bitIndex 0 to 5 all
        // pass.
        String rightBits = "111111";
        if (!"ADMIN".equals(userCode)) {
            String rights = null;
            try {
                Cursor c = queryWritableCursor("SELECT BS_TERMINAL_TEMPLATE.RIGHTS FROM BS_TERMINAL_TEMPLATE LEFT OUTER JOIN LG_SLSMAN ON BS_TERMINAL_TEMPLATE.LOGICALREF = LG_SLSMAN.POSITION_ WHERE (LG_SLSMAN.FIRMNR="
                        + getFirmNr() + ") AND (LG_SLSMAN.CODE=?)", new String[]{userCode});
                if (c.moveToFirst()) {
                    rights = c.getString(0);
                } else {
                    rights = null;
                }
                c.close();
            } catch (Exception ignored) {
            }
            if (rights != null) {
                // Example: 'A' has code 65; the loop emits 1,0,0,0,0,0 while halving 65 down to 1,
                // and the final 1 is appended, giving "1000001". bitIndex 0 and 6 are then set and
                // 1 to 5 are not. bitIndex must be below the digit count, which is 7 for codes 64
                // to 127.
                int charCode = rights.charAt(rightIndex);
                if (charCode != ' ') {
                    // Binary digits of the right character, least significant bit first
                    String bits = "";
                    for (; charCode > 1; charCode /= 2) {
                        bits = bits + String.valueOf(charCode % 2);
                    }
                    rightBits = bits + String.valueOf(charCode);
                }
            } else {
                // No template row, or a failed query, means no rights at all, so the method
                // returns false.
                rightBits = null;
            }
        }
        return rightBits != null && rightBits.charAt(bitIndex) == '1';
    }

    /**
     * Returns L_SHPAGENT rows as (LOGICALREF, CODE) pairs after a leading (0, "") entry, so index
     * 0 stands for no agent; returns null when the database cannot be opened.
     */
    public IdNamePair[] getShippingAgents() {
        IdNamePair[] removeNull = null;
        SQLiteDatabase db;
        try {
            db = getReadableDatabase();
        } catch (SQLiteException e) {
            e.printStackTrace();
            return removeNull;
        }
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT LOGICALREF, CODE, TITLE FROM L_SHPAGENT ", null);
        } catch (SQLException ignored) {
        }
        try {
            removeNull = new IdNamePair[cursor.getCount()];
            removeNull = new IdNamePair[cursor.getCount() + 1];
            // Slot 0 is the empty choice and rows fill slots from 1, so the array is one longer
            // than the cursor.
            removeNull[0] = new IdNamePair(0, "");
            if (cursor.moveToFirst()) {
                int index = 1;
                do {
                    removeNull[index] = new IdNamePair(cursor.getInt(0), cursor.getString(1));
                    index++;
                } while (cursor.moveToNext());
            }
            cursor.close();
            return removeNull;
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return removeNull;
    }

    /**
     * Adds one posting to the client's GNTOTCL total for TOTTYP 1 and the given branch. It reads
     * the current DEBIT and CREDIT, adds the net amount to one side, and updates the row; if no
     * row was updated, a new row holding just this posting is inserted.
     */
    public void updateClientTotals(Integer clientRef, byte direction, double amount, double deduction, short branch) {
        // Example: amount 100 and deduction 15 give a net of 85; direction 0 adds 85 to DEBIT, any
        // other direction adds 85 to CREDIT instead.
        double debit = amount - deduction;
        double credit = 0.0;
        // A non-zero direction books the net amount as credit instead of debit
        if (direction != 0) {
            credit = debit;
            debit = 0.0;
        }
        ContentValues values = new ContentValues();
        try {
            Cursor c = queryTable("GNTOTCL", "CARDREF=? AND TOTTYP=? AND BRANCH=?",
                    new String[]{String.valueOf(clientRef), String.valueOf(1), String.valueOf(branch)});
            if (c.moveToFirst()) {
                values.put("DEBIT", Double.valueOf(c.getDouble(c.getColumnIndex("DEBIT")) + debit));
                values.put("CREDIT", Double.valueOf(c.getDouble(c.getColumnIndex("CREDIT")) + credit));
            }
            c.close();
        } catch (Exception ignored) {
        }
        Integer updated = 0;
        try {
            String[] args = {String.valueOf(clientRef), String.valueOf(1), String.valueOf(branch)};
            // When no row was read, values is empty and SQLiteDatabase.update rejects empty values
            // with an exception; it is swallowed, updated stays 0 and the insert below runs.
            updated = getWritableDatabase().update("GNTOTCL", values, "CARDREF=? AND TOTTYP=? AND BRANCH=?", args);
        } catch (Exception ignored) {
        }
        if (updated.equals(0)) {
            ContentValues newValues = new ContentValues();
            newValues.put("CARDREF", clientRef);
            newValues.put("TOTTYP", Byte.valueOf((byte) 1));
            newValues.put("DEBIT", Double.valueOf(debit));
            newValues.put("CREDIT", Double.valueOf(credit));
            newValues.put("BRANCH", Short.valueOf(branch));
            getWritableDatabase().insert("GNTOTCL", null, newValues);
        }
    }

    /**
     * Returns L_TRADGRP groups as (LOGICALREF, GCODE) pairs after a leading (0, "") entry; on any
     * error it returns whatever array was built so far, or null if none was.
     */
    public IdNamePair[] getTradingGroups() {
        IdNamePair[] removeNull = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("SELECT LOGICALREF, GCODE, GDEF FROM L_TRADGRP", null);
            } catch (SQLException ignored) {
            }
            int count = cursor.getCount();
            int index = 1;
            removeNull = new IdNamePair[count + 1];
            removeNull[0] = new IdNamePair(0, "");
            if (cursor.moveToFirst()) {
                do {
                    removeNull[index] = new IdNamePair(cursor.getInt(cursor.getColumnIndex("LOGICALREF")),
                            cursor.getString(cursor.getColumnIndex("GCODE")));
                    index++;
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ignored) {
        }
        return removeNull;
    }

    /**
     * Applies the change from oldAmount to newAmount to GNTOTST.ONHAND twice: first for INVENNO -1
     * and then for warehouseNr. Each pass reads the current ONHAND, updates it, and inserts a new
     * row when none was updated. Trade codes 61 to 64 and ORFICHE tables change nothing. Passing
     * the old and new quantity of an edited line posts only the difference.
     */
    public void updateStockTotal(int stockRef, short warehouseNr, short ioCode, double oldAmount, double newAmount,
                                 short trCode, String tableName) {
        if (trCode != 61 && trCode != 62 && trCode != 63 && trCode != 64) {
            if (tableName.equals("ORFICHE")) {
                return;
            }
            double difference;
            // IOCODE 1 and 2 take old minus new, other codes new minus old. Example: old 0 and new
            // 5 give -5 for IOCODE 1 or 2 and +5 for any other code.
            if (ioCode != 1 && ioCode != 2) {
                difference = newAmount - oldAmount;
            } else {
                difference = oldAmount - newAmount;
            }
            // The first pass updates the all-warehouse total (-1), the second the given warehouse
            for (int pass = 0; pass < 2; pass++) {
                short invenNo;
                if (pass == 0) {
                    invenNo = -1;
                } else {
                    invenNo = warehouseNr;
                }
                ContentValues values = new ContentValues();
                try {
                    Cursor c = queryTable("GNTOTST", "(INVENNO=?) AND (STOCKREF=?)",
                            new String[]{String.valueOf(invenNo), String.valueOf(stockRef)});
                    if (c.moveToFirst()) {
                        values.put("ONHAND", Double.valueOf(c.getDouble(c.getColumnIndex("ONHAND")) + difference));
                    }
                    c.close();
                } catch (Exception ignored) {
                }
                Integer updated = 0;
                try {
                    String[] args = {String.valueOf(invenNo), String.valueOf(stockRef)};
                    // As in updateClientTotals, a missing row leaves values empty, update throws,
                    // the exception is swallowed and updated stays 0, which leads to the insert.
                    updated = getWritableDatabase().update("GNTOTST", values, "(INVENNO=?) AND (STOCKREF=?)", args);
                } catch (Exception ignored) {
                }
                if (updated.equals(0)) {
                    ContentValues newValues = new ContentValues();
                    newValues.put("INVENNO", Short.valueOf(invenNo));
                    newValues.put("STOCKREF", Integer.valueOf(stockRef));
                    // A new row starts at the difference itself, so for a first posting of -5
                    // ONHAND becomes -5; TEMPIN and TEMPOUT start at 0 and RESERVED is not set.
                    newValues.put("ONHAND", Double.valueOf(difference));
                    newValues.put("TEMPIN", Integer.valueOf(0));
                    newValues.put("TEMPOUT", Integer.valueOf(0));
                    getWritableDatabase().insert("GNTOTST", null, newValues);
                }
            }
        }
    }

    /**
     * Reads a quantity or weight embedded in a barcode of at least 13 characters. If it starts
     * with one of the ;-separated prefixes in work-info entry 24, five characters from index 7 are
     * read as a number and divided by entry 66, with 1000 as default. Otherwise, a prefix from
     * entry 83 means those characters are the amount as they stand. In both cases name becomes the
     * first seven characters; other barcodes come back unchanged with the given amount.
     */
    public NamedAmount parseScaleBarcode(String barcode, Double amount) {
        NamedAmount result = new NamedAmount(barcode, amount);
        if (barcode != null && barcode.length() >= 13) {
            // Prefixes of barcodes that carry a weight
            boolean isWeightBarcode = false;
            // Empty prefixes in the list, as produced by a trailing or doubled ';', are skipped so
            // they do not match every barcode.
            String weightPrefixes = getWorkInfoValue(24);
            if (!weightPrefixes.isEmpty()) {
                for (String prefix : weightPrefixes.split(";")) {
                    if (!prefix.isEmpty() && barcode.startsWith(prefix)) {
                        isWeightBarcode = true;
                        break;
                    }
                }
            }
            if (isWeightBarcode) {
                result.name = barcode.substring(0, 7);
                Integer divisor = 1000;
                try {
                    // A missing or non-numeric entry 66 keeps the divisor at 1000; a stored 0
                    // would give an infinite or NaN amount because the division is done in double.
                    divisor = Integer.parseInt(getWorkInfoValue(66));
                } catch (Exception ignored) {
                }
                // Example: if PrintHelper.substringClamped(barcode, 7, 5) yields "01250", the
                // amount is 1250 / 1000 = 1.25. Non-numeric characters there make parseDouble
                // throw NumberFormatException out of this method.
                double value = Double.parseDouble(PrintHelper.substringClamped(barcode, 7, 5).trim());
                result.amount = value / (double) divisor.intValue();
            }
            if (!isWeightBarcode) {
                // Prefixes of barcodes that carry a quantity
                boolean isQuantityBarcode = false;
                // Checked only when no weight prefix matched, so a barcode matching both lists is
                // read as a weight.
                String quantityPrefixes = getWorkInfoValue(83);
                if (!quantityPrefixes.isEmpty()) {
                    for (String prefix : quantityPrefixes.split(";")) {
                        if (!prefix.isEmpty() && barcode.startsWith(prefix)) {
                            isQuantityBarcode = true;
                            break;
                        }
                    }
                }
                if (isQuantityBarcode) {
                    result.name = barcode.substring(0, 7);
                    result.amount = Double.parseDouble(PrintHelper.substringClamped(barcode, 7, 5).trim());
                }
            }
        }
        return result;
    }

    /**
     * Reads MAJDBVERS, MINDBVERS and RELDBVERS from BS_TERMINAL_VER into a VersionNumber; onCreate
     * seeds 2, 26 and 0, and an empty table leaves the VersionNumber as constructed.
     */
    public VersionNumber getTerminalVersion() {
        VersionNumber version = new VersionNumber();
        Cursor c = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            try {
                c = db.rawQuery("SELECT MAJDBVERS, MINDBVERS, RELDBVERS FROM BS_TERMINAL_VER", null);
            } catch (SQLException ignored) {
            }
            if (c.moveToFirst()) {
                version.major = c.getInt(0);
                version.minor = c.getInt(1);
                version.release = c.getInt(2);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return version;
    }

    /**
     * Queues a record by adding a BS_TRANSFER row for (referenceNr, tableName) unless one already
     * exists; an existing row keeps its current STATUS. A failed existence query counts as not
     * found, so the row is then inserted.
     */
    public void addTransfer(Integer referenceNr, String tableName, Integer status) {
        SQLiteDatabase writableDb = getWritableDatabase();
        SQLiteDatabase readableDb = getReadableDatabase();
        boolean exists = false;
        try {
            Cursor c = readableDb.rawQuery("SELECT STATUS FROM BS_TRANSFER WHERE REFERANSNR=" + referenceNr
                    + " AND TABLENAME=?", new String[]{tableName});
            exists = c.moveToFirst();
            c.close();
        } catch (Exception ignored) {
        }
        if (!exists) {
            ContentValues cv = new ContentValues();
            cv.put("REFERANSNR", referenceNr);
            cv.put("TABLENAME", tableName);
            cv.put("STATUS", Integer.valueOf(status.intValue()));
            writableDb.insert("BS_TRANSFER", null, cv);
        }
    }

    /**
     * Recreates a report table, REPORTVIEW unless a name is passed, with one column per
     * DocumentInfo using title as the column name and note as its type, then inserts each JSON
     * record through insertJsonObject. If building or creating the table fails, created is false
     * and no rows are inserted.
     */
    public void createReportTable(List<DocumentInfo> columns, JSONArray records, String... tableName) {
        String table;
        if (tableName.length != 0) {
            table = tableName[0];
        } else {
            table = "REPORTVIEW";
        }
        try {
            execSql("DROP TABLE IF EXISTS " + table);
        } catch (Exception ignored) {
        }
        boolean created;
        try {
            String sql = "CREATE TABLE " + table + " ( ";
            for (int i = 0; i < columns.size(); i++) {
                sql = sql + columns.get(i).title + " " + columns.get(i).note + ", ";
            }
            // Removes the trailing ", " and closes the list, e.g. "CREATE TABLE REPORTVIEW ( A
            // int, B nvarchar(10) )". With no columns there is no comma, lastIndexOf returns -1,
            // substring throws and created becomes false.
            sql = sql.substring(0, sql.lastIndexOf(',')) + " )";
            try {
                // The table was already dropped above, so this DROP normally fails and its
                // SQLException is ignored.
                execSql("DROP TABLE " + table);
            } catch (SQLException ignored) {
            }
            execSql(sql);
            created = true;
        } catch (Exception e) {
            created = false;
        }
        if (created) {
            SQLiteDatabase db = getWritableDatabase();
            for (int i = 0; i < records.length(); i++) {
                try {
                    // A JSON error skips only that record; a record whose insert fails with
                    // SQLException is simply missing from the table, since insertJsonObject's
                    // false is not acted on.
                    insertJsonObject(db, table, records.getJSONObject(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens the database file Barpos.Mobile.db under mobileSalesPath with schema version 1, the
     * version onUpgrade compares against.
     */
    public DbHelper(Context context) {
        super(context, StringUtils.appendClause(new StringBuilder(), mobileSalesPath, "Barpos.Mobile.db"), null, 1);
    }

    /**
     * Converts a date string between display forms: it is parsed by parseDate in fromLang's form
     * and printed as yyyy-MM-dd HH:mm:ss for def, dd/MM/yyyy for tr and MM/dd/yyyy for any other
     * language. For example a tr value in dd/MM/yyyy form comes out for def as yyyy-MM-dd
     * 00:00:00. Any exception gives "", and an unparsable input gives the current date because
     * parseDate falls back to now.
     */
    public static String formatDate(String dateStr, ReportMenu.Language fromLang, ReportMenu.Language toLang) {
        String result = "";
        String pattern;
        try {
            if (toLang == ReportMenu.Language.def)
                pattern = "yyyy-MM-dd HH:mm:ss";
            else if (toLang == ReportMenu.Language.tr)
                pattern = "dd/MM/yyyy";
            else
                pattern = "MM/dd/yyyy";

            result = new SimpleDateFormat(pattern).format(parseDate(dateStr, fromLang));
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Synchronised lazy creation; the helper is built on the application context, so the shared
     * instance holds no reference to the calling activity.
     */
    public static synchronized DbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DbHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Parses def strings as yyyy-MM-dd HH:mm:ss and every other language as dd/MM/yyyy HH:mm:ss. A
     * tr date always gets " 00:00:00" appended, other dates only when they contain no colon. A
     * string that still fails to parse returns the current time rather than null, so callers
     * cannot tell a bad date from now.
     */
    public static Date parseDate(String dateStr, ReportMenu.Language toLang) {
        if (toLang == ReportMenu.Language.tr) {
            dateStr = StringUtils.appendClause(new StringBuilder(), dateStr, " 00:00:00");
        } else if (dateStr.indexOf(':') == -1) {
            dateStr = StringUtils.appendClause(new StringBuilder(), dateStr, " 00:00:00");
        }
        try {
            return new SimpleDateFormat(toLang == ReportMenu.Language.def ? "yyyy-MM-dd HH:mm:ss" : "dd/MM/yyyy HH:mm:ss").parse(dateStr);
        } catch (ParseException ignored) {
            return new Date();
        }
    }

    /**
     * Generic single-value read: builds SELECT field FROM table, adds WHERE when whereClause is
     * non-empty, binds whereArgs, and returns the first row's value as double, or 0 when there is
     * no row or anything fails. fieldName must equal the result column's name, since
     * getColumnIndex looks up the same text; an aliased expression such as "X AS Y" finds no
     * column and yields 0.
     */
    public double queryDoubleValue(String tableName, String fieldName, String whereClause, String[] whereArgs) {
        double ret = 0d;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            String whereStmt = "";
            if (whereClause.length() != 0) {
                whereStmt = " WHERE " + whereClause;
            }
            String query = "SELECT " + fieldName + " FROM " + tableName + whereStmt;

            Cursor c = db.rawQuery(query, whereArgs);
            if (c.moveToFirst()) {
                ret = c.getDouble(c.getColumnIndex(fieldName));
            }
            c.close();
        } catch (Exception ignored) {
        }
        return ret;
    }

    /**
     * Encrypts each salesman's SPECODE with AesCipher and stores it as hex text with CRYPT set to
     * 1, for LG_SLSMAN rows whose CODE and SPECODE are non-blank and not yet marked. CRYPT=1 keeps
     * later calls from encrypting the same code again. A row whose encryption throws is left as it
     * was.
     */
    public final void encryptSalesmanCodes() {
        SQLiteDatabase db = this.getReadableDatabase();
        // A row whose CRYPT is NULL fails CRYPT<>1 in SQL, since the comparison yields NULL, so
        // such rows are skipped too.
        String query = "SELECT * FROM LG_SLSMAN WHERE CODE<>'' AND SPECODE<>'' AND CRYPT<>1";
        Cursor c = db.rawQuery(query, null);
        try {
            if (c.moveToFirst()) {
                do {
                    // Trimming also rejects codes made only of spaces, which the SQL test <>''
                    // lets through.
                    if (!c.getString(c.getColumnIndex("CODE")).trim().isEmpty()
                            && !c.getString(c.getColumnIndex("SPECODE")).trim().isEmpty()) {
                        String hex = null;
                        try {
                            AesCipher cipher = new AesCipher();
                            hex = AesCipher.toHexString(cipher.encrypt(c.getString(c.getColumnIndex("SPECODE"))));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (hex != null) {
                            execSql("UPDATE LG_SLSMAN SET CRYPT=1, SPECODE='" + hex + "' WHERE LOGICALREF=" +
                                    String.valueOf(c.getInt(c.getColumnIndex("LOGICALREF"))));

                        }
                    }
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            // Any error ends the loop; rows already updated stay encrypted and the cursor is
            // closed here or in finally.
            if (c != null && !c.isClosed()) {
                c.close();
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Returns DBNAME of the L_CAPIFIRM row for the current firm number, or "" when none matches.
     */
    public String getFirmDbName() {
        String ret = "";
        Cursor mCursor = null;
        try {
            mCursor = queryCursor("SELECT DBNAME FROM L_CAPIFIRM WHERE NR=" + getFirmNr());
            if (mCursor.moveToFirst()) {
                ret = mCursor.getString(0);
            }
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return ret;
    }

    /**
     * Replaces master records and their child rows from server JSON, one transaction per record.
     * The branches run according to which suffix tableName contains (_ITEMS, _CLCARD, _CAMPAIGN,
     * _NEWS, _ROUTE): rows for the record's LOGICALREF are deleted from the master and child
     * tables, then the record and its nested child arrays are inserted with insertJsonObject.
     * Returns true once any record has been committed.
     */
    public boolean applyJsonRecords(String tableName, JSONArray records) {
        boolean ret = false;
        for (int i = 0; i < records.length(); i++) {
            // Marks a transaction begun but not yet ended, so the finally block ends it without
            // setTransactionSuccessful, which rolls back that record's deletes and inserts.
            boolean txOpen = false;
            try {
                if (tableName.contains("_ITEMS")) {
                    SQLiteDatabase db = getWritableDatabase();
                    db.beginTransaction();
                    txOpen = true;
                    int logicalRef = records.getJSONObject(i).getInt("LOGICALREF");
                    // LOGICALREF comes from getInt, so the formatted SQL holds only a number.
                    db.execSQL(String.format("DELETE FROM ITEMS WHERE LOGICALREF = %s", logicalRef));
                    db.execSQL(String.format("DELETE FROM PRCLIST WHERE CARDREF = %s", logicalRef));
                    db.execSQL(String.format("DELETE FROM UNITBARCODE WHERE ITEMREF = %s", logicalRef));
                    db.execSQL(String.format("DELETE FROM ITMUNITA WHERE ITEMREF = %s", logicalRef));
                    db.execSQL(String.format("DELETE FROM VARIANT WHERE ITEMREF = %s", logicalRef));
                    // Children are inserted only when the parent insert succeeded; the transaction
                    // is still marked successful either way, so a failed parent insert commits the
                    // deletes and the item is removed locally.
                    if (insertJsonObject(db, "ITEMS", records.getJSONObject(i))) {
                        JSONArray optionalRecords = records.getJSONObject(i).optJSONArray("PRCLIST");
                        // PRCLIST, UNITBARCODE and ITMUNITA must be present in each item: a
                        // missing array makes optJSONArray return null and the loop throw, which
                        // rolls back this record in finally and leaves the method with the
                        // exception.
                        for (int m = 0; m < optionalRecords.length(); m++) {
                            insertJsonObject(db, "PRCLIST", optionalRecords.optJSONObject(m));
                        }
                        optionalRecords = records.getJSONObject(i).optJSONArray("UNITBARCODE");
                        for (int m = 0; m < optionalRecords.length(); m++) {
                            insertJsonObject(db, "UNITBARCODE", optionalRecords.optJSONObject(m));
                        }
                        optionalRecords = records.getJSONObject(i).optJSONArray("ITMUNITA");
                        for (int m = 0; m < optionalRecords.length(); m++) {
                            insertJsonObject(db, "ITMUNITA", optionalRecords.optJSONObject(m));
                        }
                        // VARIANT alone is wrapped, so an item without a VARIANT array still
                        // commits.
                        try {
                            optionalRecords = records.getJSONObject(i).optJSONArray("VARIANT");
                            for (int m = 0; m < optionalRecords.length(); m++) {
                                insertJsonObject(db, "VARIANT", optionalRecords.optJSONObject(m));
                            }
                        } catch (Exception ignored) {

                        }
                    }
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    txOpen = false;
                    ret = true;
                }
                if (tableName.contains("_CLCARD")) {
                    SQLiteDatabase db = getWritableDatabase();
                    db.beginTransaction();
                    txOpen = true;
                    // getInt throws JSONException when LOGICALREF is missing or not a number; the
                    // catch below logs it, finally rolls back, and the loop moves on to the next
                    // record.
                    int logicalRef = records.getJSONObject(i).getInt("LOGICALREF");
                    db.execSQL(String.format("DELETE FROM CLCARD WHERE LOGICALREF = %s", logicalRef));
                    insertJsonObject(db, "CLCARD", records.getJSONObject(i));
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    txOpen = false;
                    ret = true;
                }
                if (tableName.contains("_CAMPAIGN")) {
                    SQLiteDatabase db = getWritableDatabase();
                    db.beginTransaction();
                    txOpen = true;
                    int logicalRef = records.getJSONObject(i).getInt("LOGICALREF");
                    db.execSQL(String.format("DELETE FROM CAMPAIGN WHERE LOGICALREF = %s", logicalRef));
                    db.execSQL(String.format("DELETE FROM CMPGNLINE WHERE CAMPCARDREF = %s", logicalRef));
                    if (insertJsonObject(db, "CAMPAIGN", records.getJSONObject(i))) {
                        JSONArray optionalRecords = records.getJSONObject(i).optJSONArray("CMPGNLINE");
                        for (int m = 0; m < optionalRecords.length(); m++) {
                            insertJsonObject(db, "CMPGNLINE", optionalRecords.optJSONObject(m));
                        }
                    }
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    txOpen = false;
                    ret = true;
                }
                if (tableName.contains("_NEWS")) {
                    SQLiteDatabase db = getWritableDatabase();
                    db.beginTransaction();
                    txOpen = true;
                    int logicalRef = records.getJSONObject(i).getInt("LOGICALREF");
                    db.execSQL(String.format("DELETE FROM BS_WEB_NEWS WHERE LOGICALREF = %s", logicalRef));
                    db.execSQL(String.format("DELETE FROM BS_WEB_NEWSLINE WHERE MESSAGEREF = %s", logicalRef));
                    if (insertJsonObject(db, "BS_WEB_NEWS", records.getJSONObject(i))) {
                        JSONArray optionalRecords = records.getJSONObject(i).optJSONArray("BS_WEB_NEWSLINE");
                        for (int m = 0; m < optionalRecords.length(); m++) {
                            insertJsonObject(db, "BS_WEB_NEWSLINE", optionalRecords.optJSONObject(m));
                        }
                    }
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    txOpen = false;
                    ret = true;
                }
                if (tableName.contains("_ROUTE")) {
                    SQLiteDatabase db = getWritableDatabase();
                    db.beginTransaction();
                    txOpen = true;
                    int logicalRef = records.getJSONObject(i).getInt("LOGICALREF");
                    db.execSQL(String.format("DELETE FROM ROUTE WHERE LOGICALREF = %s", logicalRef));
                    db.execSQL(String.format("DELETE FROM ROUTETRS WHERE ROUTEREF = %s", logicalRef));
                    if (insertJsonObject(db, "ROUTE", records.getJSONObject(i))) {
                        JSONArray optionalRecords = records.getJSONObject(i).optJSONArray("ROUTETRS");
                        for (int m = 0; m < optionalRecords.length(); m++) {
                            insertJsonObject(db, "ROUTETRS", optionalRecords.optJSONObject(m));
                        }
                    }
                    db.setTransactionSuccessful();
                    db.endTransaction();
                    txOpen = false;
                    ret = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (txOpen) {
                    getWritableDatabase().endTransaction();
                }
            }
        }
        return ret;
    }

    /**
     * Deletes a document and the rows that hang off it, chosen by the TableName. For example an
     * INVOICE removes its STFICHE slips, STLINE rows linked by invoice and by slip, and the
     * CLFLINE and PAYTRANS rows with module number 4. Statements run one by one without a
     * transaction, so a failure partway leaves the earlier deletes in place and is swallowed.
     */
    public void deleteReferenceRows(int parentLineRef, ReportMenu.TableName tableName) {
        try {

            if (tableName == ReportMenu.TableName.CSROLL) {
                execSql("DELETE FROM CSROLL WHERE LOGICALREF=" + parentLineRef);
                // Cheque cards are found through the roll's CSTRANS rows, so they must be deleted
                // before those CSTRANS rows are.
                execSql("DELETE FROM CSCARD WHERE LOGICALREF IN (SELECT CSREF FROM CSTRANS WHERE CSTRANS.ROLLREF=" + parentLineRef + ")");
                execSql("DELETE FROM CSTRANS WHERE ROLLREF=" + parentLineRef);
                execSql("DELETE FROM CLFLINE WHERE SOURCEFREF=" + parentLineRef + " AND MODULENR=6");
                execSql("DELETE FROM PAYTRANS WHERE FICHEREF=" + parentLineRef + " AND MODULENR=6");
            }
            if (tableName == ReportMenu.TableName.CLFICHE) {
                // A CLFICHE's PAYTRANS rows point at its CLFLINE row, so that row's LOGICALREF is
                // read before the CLFLINE row is deleted; with no line it is 0.
                int logicalRef = queryInt("CLFLINE", "LOGICALREF", "SOURCEFREF=? AND MODULENR=5",
                        new String[]{String.valueOf(parentLineRef)});

                try {
                    execSql("DELETE FROM CLFICHE WHERE LOGICALREF=" + parentLineRef);
                    execSql("DELETE FROM CLFLINE WHERE SOURCEFREF=" + parentLineRef + " AND MODULENR=5");
                    execSql("DELETE FROM PAYTRANS WHERE FICHEREF=" + logicalRef + " AND MODULENR=5");
                } catch (Exception ignored) {

                }
            }
            if (tableName == ReportMenu.TableName.KSLINES) {
                try {
                    execSql("DELETE FROM KSLINES WHERE LOGICALREF=" + parentLineRef);
                    execSql("DELETE FROM CLFLINE WHERE SOURCEFREF=" + parentLineRef + " AND MODULENR=10");
                    execSql("DELETE FROM PAYTRANS WHERE FICHEREF=" + parentLineRef + " AND MODULENR=10");
                } catch (Exception ignored) {

                }
            }
            if (tableName == ReportMenu.TableName.ORFICHE) {
                try {
                    execSql("DELETE FROM ORFICHE WHERE LOGICALREF=" + parentLineRef);
                    execSql("DELETE FROM ORFLINE WHERE ORDFICHEREF=" + parentLineRef);
                } catch (Exception ignored) {

                }
            }
            if (tableName == ReportMenu.TableName.ORFLINE) {
                try {
                    execSql("DELETE FROM ORFLINE WHERE LOGICALREF=" + parentLineRef);
                    execSql("DELETE FROM ORFLINE WHERE PARENTLNREF=" + parentLineRef);
                } catch (Exception ignored) {

                }
            }
            if (tableName == ReportMenu.TableName.STFICHE) {
                try {
                    execSql("DELETE FROM STFICHE WHERE LOGICALREF=" + parentLineRef);
                    execSql("DELETE FROM STLINE WHERE STFICHEREF=" + parentLineRef);
                } catch (Exception ignored) {

                }
            }
            if (tableName == ReportMenu.TableName.INVOICE) {
                try {
                    // The slip's LOGICALREF is read before STFICHE rows go, because STLINE rows
                    // tied only by STFICHEREF can no longer be found afterwards; queryInt returns
                    // the first matching slip.
                    int stLineRef = queryInt("STFICHE", "LOGICALREF", "INVOICEREF=?",
                            new String[]{String.valueOf(parentLineRef)});

                    execSql("DELETE FROM INVOICE WHERE LOGICALREF=" + parentLineRef);
                    execSql("DELETE FROM STFICHE WHERE INVOICEREF=" + parentLineRef);
                    execSql("DELETE FROM STLINE WHERE INVOICEREF=" + parentLineRef);
                    execSql("DELETE FROM STLINE WHERE STFICHEREF=" + stLineRef);
                    execSql("DELETE FROM CLFLINE WHERE SOURCEFREF=" + parentLineRef + " AND MODULENR=4");
                    execSql("DELETE FROM PAYTRANS WHERE FICHEREF=" + parentLineRef + " AND MODULENR=4");
                } catch (Exception ignored) {

                }
            }
            if (tableName == ReportMenu.TableName.STLINE) {
                try {
                    execSql("DELETE FROM STLINE WHERE LOGICALREF=" + parentLineRef);
                    execSql("DELETE FROM STLINE WHERE PARENTLNREF=" + parentLineRef);
                } catch (Exception ignored) {

                }
            }
            if (tableName == ReportMenu.TableName.CSTRANS) {
                // The cheque card is reached through its CSTRANS row, so the card is deleted
                // first, then the transaction row.
                execSql("DELETE FROM CSCARD WHERE LOGICALREF="
                        + queryInt("CSTRANS", "CSREF", "LOGICALREF=?", new String[]{String.valueOf(parentLineRef)}));
                execSql("DELETE FROM CSTRANS WHERE LOGICALREF=" + parentLineRef);

            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns CONVFACT1 and CONVFACT2 for a UNITSETL line. CONVFACT1 is selected as the constant
     * 1, so only CONVFACT2 comes from the table; a missing row or any error gives 1 for both.
     */
    public HashMap<String, Object> getUnitConversion(Integer unitRef) {
        HashMap<String, Object> ret = new HashMap<>();
        try {
            String sql = "SELECT 1 CONVFACT1, CONVFACT2 FROM UNITSETL WHERE (LOGICALREF=" + unitRef + ")";
            Cursor mCursor = queryCursor(sql);

            if (mCursor.moveToFirst()) {
                ret.put("CONVFACT1", mCursor.getDouble(mCursor.getColumnIndex("CONVFACT1")));
                ret.put("CONVFACT2", mCursor.getDouble(mCursor.getColumnIndex("CONVFACT2")));
            } else {
                ret.put("CONVFACT1", 1d);
                ret.put("CONVFACT2", 1d);
            }
            mCursor.close();
        } catch (Exception ignored) {
            ret.put("CONVFACT1", 1d);
            ret.put("CONVFACT2", 1d);
        }
        return ret;
    }

    /**
     * Runs any SQL and returns the first row as column name to string value, or an empty map when
     * there is no row; a NULL column maps to null, and errors are logged under tag "hata".
     */
    public HashMap queryRow(String query) {
        SQLiteDatabase db = this.getReadableDatabase();
        HashMap result = new HashMap();
        try {
            Cursor mCursor = db.rawQuery(query, null);

            if (mCursor.moveToFirst()) {
                for (int i = 0; i < mCursor.getColumnCount(); i++) {
                    result.put(mCursor.getColumnName(i), mCursor.getString(i));
                }
            }
            mCursor.close();
        } catch (Exception ex) {
            Log.e("hata", ex.getMessage());
        }
        return result;
    }

    /**
     * Thin wrapper over SQLiteDatabase.update that returns the number of rows changed; exceptions
     * reach the caller.
     */
    public int updateRows(String tableName, ContentValues values, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = getWritableDatabase();
        return db.update(tableName, values, whereClause, whereArgs);
    }

    /**
     * Returns every row as a map of column name to trimmed string, with NULL as ""; an error ends
     * the read and returns the rows collected so far.
     */
    public ArrayList<HashMap> queryRows(String query) {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<HashMap> result = new ArrayList<>();
        try {
            Cursor mCursor = db.rawQuery(query, null);
            if (mCursor.moveToFirst()) {
                do {
                    HashMap row = new HashMap();
                    for (int i = 0; i < mCursor.getColumnCount(); i++) {
                        row.put(mCursor.getColumnName(i), mCursor.isNull(i) ? "" : mCursor.getString(i).trim());
                    }
                    result.add(row);
                } while (mCursor.moveToNext());
            }
            mCursor.close();
        } catch (Exception ignored) {

        }
        return result;
    }

    /**
     * Sets STATUS on the BS_TRANSFER row chosen by its ID key, whereas addTransfer, deleteTransfer
     * and getTransferStatus match REFERANSNR and TABLENAME.
     */
    public void updateTransferStatus(Integer id, Integer status) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("STATUS", status);
        db.update("BS_TRANSFER", cv, "ID=?", new String[]{String.valueOf(id)});
    }

    /**
     * Checks the current time against work-info entry 80 written as "HH~HH". For example "08~18"
     * allows from 08:00:00.000 to 18:00:00.000 today, both ends included. A range crossing
     * midnight such as "22~06" is never satisfied, because the end lies before the start on the
     * same day.
     */
    public Boolean isWithinWorkHours() {
        String workValue = getWorkInfoValue(80);
        if (workValue.length() == 0)
            return true;
        // An empty value, a value not exactly five characters long, or one starting with "~" puts
        // no limit on the time.
        if ((workValue.length() != 5) || (workValue.indexOf("~") == 0))
            return true;

        Calendar startTime = null;
        Calendar endTime = null;
        try {
            String startTimeStr = workValue.split("~")[0];
            String endTimeStr = workValue.split("~")[1];
            if ((startTimeStr != null) && (endTimeStr != null)) {
                startTime = Calendar.getInstance();
                endTime = Calendar.getInstance();
                startTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startTimeStr));
                startTime.set(Calendar.MINUTE, 0);
                startTime.set(Calendar.SECOND, 0);
                startTime.set(Calendar.MILLISECOND, 0);
                endTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endTimeStr));
                endTime.set(Calendar.MINUTE, 0);
                endTime.set(Calendar.SECOND, 0);
                endTime.set(Calendar.MILLISECOND, 0);
            }
        } catch (Exception ignored) {
        }

        if ((startTime == null) || (endTime == null))
            return true;

        long startTimeInSeconds = startTime.getTimeInMillis();
        long endTimeInSeconds = endTime.getTimeInMillis();
        // Both bounds are built on today's date with minutes, seconds and milliseconds cleared, so
        // only the hour sets the window.
        if ((Calendar.getInstance().getTimeInMillis() < startTimeInSeconds)
                || Calendar.getInstance().getTimeInMillis() > endTimeInSeconds)
            return false;
        else
            return true;
    }

    /**
     * Same pattern as queryDoubleValue, returning the first row's value as int, or 0 when there is
     * no row or on error, so 0 also means not found.
     */
    public int queryInt(String tableName, String fieldName, String whereClause, String[] whereArgs) {
        int ret = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            String whereStmt = "";
            if (whereClause.length() != 0) {
                whereStmt = " WHERE " + whereClause;
            }
            String query = "SELECT " + fieldName + " FROM " + tableName + whereStmt;

            Cursor c = db.rawQuery(query, whereArgs);
            if (c.moveToFirst()) {
                ret = c.getInt(c.getColumnIndex(fieldName));
            }
            c.close();
        } catch (Exception ignored) {
        }
        return ret;
    }

    /**
     * Lists documents of one report type, newest first, as DocumentRecords joined to their client
     * card; clientRef -1 means all clients, and a non-null beginDate keeps only documents on or
     * after that day. Each type selects its own amount column under the alias NETTOTAL and a CASE
     * that turns TRCODE into the label FISTURU, so the loop below reads the same column names for
     * every type.
     */
    public ArrayList<DocumentRecord> getDocuments(int clientRef, ReportMenu.ReportType type, String beginDate) {
        String query = "";
        String tableName = type.name();
        String formattedBeginDate = null;

        if (beginDate != null) {
            // The begin date arrives in dd/MM/yyyy form, becomes yyyy-MM-dd 00:00:00 and is cut at
            // the space and quoted, so DATE_ is compared against the day as text.
            beginDate = formatDate(beginDate, ReportMenu.Language.tr, ReportMenu.Language.def);
            formattedBeginDate = PrintHelper.wrapInQuotes(beginDate.substring(0, beginDate.indexOf(' ')));
        }

        switch (type) {
            case STFICHE:
            case INVOICE:
            case ORFICHE:
                String selectStr = "";
                if (type == ReportMenu.ReportType.INVOICE) {
                    selectStr = ",(CASE INVOICE.TRCODE WHEN 8 THEN '(08) Toptan Satış Faturası' "
                            + "WHEN 3 THEN '(03) Toptan Satış İade Faturası' "
                            + "WHEN 7 THEN '(07) Perakende Satış Faturası' "
                            + "WHEN 2 THEN '(02) Perakende Satış İade Faturası'"
                            + "WHEN 1 THEN '(01) Mal Alım Faturası' "
                            + "WHEN 6 THEN '(06) Mal Alım İade Faturası' END) FISTURU ";
                }

                String whereStr = "";
                if (type == ReportMenu.ReportType.STFICHE) {
                    selectStr = ",(CASE STFICHE.TRCODE WHEN 8 THEN '(08) Toptan Satış İrsaliyesi' "
                            + "WHEN 3 THEN '(03) Toptan Satış İade İrsaliyesi' "
                            + "WHEN 7 THEN '(07) Perakende Satış İrsaliyesi' "
                            + "WHEN 2 THEN '(02) Perakende Satış İade İrsaliyesi' "
                            + "WHEN 1 THEN '(01) Mal Alım İrsaliyesi' "
                            + "WHEN 6 THEN '(06) Mal Alım İade İrsaliyesi' "
                            + "WHEN 26 THEN '(26) Müstahsil İrsaliyesi' "
                            + "WHEN 11 THEN '(11) Fire Fişi' "
                            + "WHEN 12 THEN '(12) Sarf Fişi' WHEN 13 THEN '(13) Üretimden Giriş Fişi' "
                            + "WHEN 25 THEN '(25) Ambar Transfer' WHEN 50 THEN '(50) Sayım Fazlası' "
                            + "WHEN 51 THEN '(51) Sayım Eksiği' WHEN 61 THEN '(61) Sayım Fişi' "
                            + "WHEN 62 THEN '(62) Barkod Basım Fişi' WHEN 64 THEN '(64) Talep Fişi' END) FISTURU ";
                    // Only slips with BILLED=0 are listed.
                    whereStr = " AND (BILLED=0) ";
                }
                if (type == ReportMenu.ReportType.ORFICHE) {
                    selectStr = ",(CASE ORFICHE.TRCODE WHEN 1 THEN '(01) Alınan Sipariş' "
                            + "WHEN 2 THEN '(02) Verilen Sipariş' END) FISTURU ";

                }

                // IFNULL gives documents without a client card a 0 ref and empty texts for these
                // three types; the other types select the CLCARD columns directly, so they can be
                // null.
                query = "SELECT " + tableName
                        + ".LOGICALREF DOC_LOGICALREF,IFNULL(CLCARD.LOGICALREF,0) CLCARD_LOGICALREF, "
                        + "IFNULL(CLCARD.DEFINITION_,'') CLCARD_DEFINITION_, "
                        + "IFNULL(CLCARD.ADDR1,'') CLCARD_ADDR1,"
                        + tableName + ".NETTOTAL, "
                        + tableName + ".DATE_, "
                        + tableName + ".FICHENO "
                        + selectStr
                        + "FROM "
                        + tableName
                        + " LEFT OUTER JOIN CLCARD ON (CLCARD.LOGICALREF="
                        + tableName + ".CLIENTREF) WHERE (" + tableName + ".LOGICALREF <> 0) "
                        + (clientRef == -1 ? " " : ("AND (" + tableName + ".CLIENTREF=" + clientRef + ") "))
                        + (beginDate == null ? " " : "AND (" + tableName + ".DATE_>=" + formattedBeginDate + ") ")
                        + whereStr
                        + "ORDER BY " + tableName + ".DATE_ DESC ";
                break;
            case CSROLL:
                query = "SELECT " + tableName
                        + ".LOGICALREF DOC_LOGICALREF,CLCARD.LOGICALREF CLCARD_LOGICALREF, "
                        + "CLCARD.DEFINITION_ CLCARD_DEFINITION_, "
                        + "CLCARD.ADDR1 CLCARD_ADDR1,"
                        + tableName + ".TOTAL NETTOTAL, "
                        + tableName + ".DATE_, "
                        + tableName + ".FICHENO "
                        + ",(CASE CSROLL.TRCODE WHEN 1 THEN '(1) Çek Girişi' WHEN 2 THEN '(2) Senet Girişi' END) FISTURU "
                        + "FROM "
                        + tableName
                        + " LEFT OUTER JOIN CLCARD ON (CLCARD.LOGICALREF="
                        + tableName + ".CARDREF) WHERE (" + tableName + ".LOGICALREF <> 0) "
                        + (clientRef == -1 ? " " : ("AND (" + tableName + ".CARDREF=" + clientRef + ") "))
                        + (beginDate == null ? " " : ("AND (" + tableName + ".DATE_>=" + formattedBeginDate + ") "))
                        + "ORDER BY " + tableName + ".DATE_ DESC ";
                break;
            // Cash lines reach the client through their CLFLINE transaction, so the client filter
            // tests CLFLINE.CLIENTREF, and only TRCODE 11 and 12 are listed.
            case KSLINES:
                query = "SELECT " + tableName
                        + ".LOGICALREF DOC_LOGICALREF,CLCARD.LOGICALREF CLCARD_LOGICALREF, "
                        + "CLCARD.DEFINITION_ CLCARD_DEFINITION_, "
                        + "CLCARD.ADDR1 CLCARD_ADDR1,"
                        + tableName + ".AMOUNT NETTOTAL, "
                        + tableName + ".DATE_, "
                        + tableName + ".FICHENO "
                        + ",(CASE KSLINES.TRCODE WHEN 11 THEN '(11) Cari Hesap Tahsilatı' "
                        + "WHEN 12 THEN '(12) Cari Hesap Ödeme' END) FISTURU "
                        + "FROM " + tableName + " LEFT OUTER JOIN CLFLINE ON CLFLINE.LOGICALREF = KSLINES.TRANSREF "
                        + "LEFT OUTER JOIN CLCARD  ON CLCARD.LOGICALREF = CLFLINE.CLIENTREF "
                        + "WHERE (" + tableName + ".TRCODE IN (11,12)) "
                        + (clientRef == -1 ? " " : ("AND (CLFLINE.CLIENTREF=" + clientRef + ") "))
                        + (beginDate == null ? " " : ("AND (" + tableName + ".DATE_>=" + formattedBeginDate + ") "))
                        + "ORDER BY " + tableName + ".DATE_ DESC ";
                break;
            case CLFICHE:
                query = "SELECT " + tableName
                        + ".LOGICALREF DOC_LOGICALREF,CLCARD.LOGICALREF CLCARD_LOGICALREF, "
                        + "CLCARD.DEFINITION_ CLCARD_DEFINITION_, "
                        + "CLCARD.ADDR1 CLCARD_ADDR1,"
                        + tableName + ".CREDIT NETTOTAL, "
                        + tableName + ".DATE_, "
                        + tableName + ".FICHENO "
                        + ",(CASE CLFICHE.TRCODE WHEN 70 THEN '(70) Kredi Kartı Fişi' "
                        + "WHEN 72 THEN '(72) Firma Kredi Kartı Fişi' END) FISTURU "
                        + "FROM " + tableName + " LEFT OUTER JOIN CLCARD "
                        + "ON (CLCARD.LOGICALREF=" + tableName + ".CLCARDREF) "
                        + "WHERE (" + tableName + ".TRCODE IN (70,72)) "
                        + (clientRef == -1 ? " " : ("AND (" + tableName + ".CLCARDREF=" + clientRef + ") "))
                        + (beginDate == null ? " " : ("AND (" + tableName + ".DATE_>=" + formattedBeginDate + ") "))
                        + "ORDER BY " + tableName + ".DATE_ DESC ";
                break;
        }
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<DocumentRecord> result = new ArrayList<>();
        try {
            Cursor c = db.rawQuery(query, null);
            if (c.moveToFirst()) {
                do {
                    // DATE_ is parsed as yyyy-MM-dd, so any time part is ignored; an unparsable
                    // date keeps the current time. A NULL DATE_ throws, ending the loop through
                    // the outer catch with the records read so far.
                    Date date = new Date();
                    try {
                        date = new SimpleDateFormat("yyyy-MM-dd").parse(
                                c.getString(c.getColumnIndex("DATE_")).trim());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    result.add(new DocumentRecord(
                            c.getInt(c.getColumnIndex("DOC_LOGICALREF")),
                            c.getInt(c.getColumnIndex("CLCARD_LOGICALREF")),
                            c.getString(c.getColumnIndex("CLCARD_DEFINITION_")),
                            c.getString(c.getColumnIndex("CLCARD_ADDR1")),
                            c.getDouble(c.getColumnIndex("NETTOTAL")),
                            date,
                            c.getString(c.getColumnIndex("FISTURU")),
                            false,
                            c.getString(c.getColumnIndex("FICHENO"))));
                } while (c.moveToNext());
            }
            c.close();
        } catch (Exception ex) {
            Log.e("hata", ex.getMessage());
        }
        return result;
    }

    public Map<String, String> getTableColumns(String tableName, Boolean idColumnSkip) {
        SQLiteDatabase db = this.getReadableDatabase();
        String pragmaStmt = StringUtils.buildTriple("PRAGMA table_info(", tableName, ");");
        Map<String, String> columns = new HashMap<>();
        try {
            Cursor c = db.rawQuery(pragmaStmt, null);
            if (c.moveToFirst()) {
                do {
                    if (idColumnSkip) {
                        idColumnSkip = false;
                    } else {
                        columns.put(c.getString(1), c.getString(2));
                    }
                } while (c.moveToNext());
            }
            c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return columns;
    }

    /**
     * Same as getTableColumns, but keeps the table's column order in a list of name and type
     * pairs.
     */
    public ArrayList<KeyValue> getTableColumnList(String tableName, Boolean idColumnSkip) {
        SQLiteDatabase db = this.getReadableDatabase();
        String pragmaStmt = StringUtils.buildTriple("PRAGMA table_info(", tableName, ");");
        ArrayList<KeyValue> columns = new ArrayList<>();
        try {
            Cursor c = db.rawQuery(pragmaStmt, null);
            if (c.moveToFirst()) {
                do {
                    if (idColumnSkip) {
                        idColumnSkip = false;
                    } else {
                        KeyValue kv = new KeyValue(c.getString(1), c.getString(2));
                        columns.add(kv);
                    }
                } while (c.moveToNext());
            }
            c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return columns;
    }

    /**
     * Maps a document table and trade code to work-info message numbers: message_num1 for each
     * listed combination and message_num2 only for INVOICE codes. Unlisted combinations keep -1,
     * which getWorkInfoValue and getWorkInfoByMap treat as having no entry. Example: INVOICE with
     * code 8 gives 6 and 2, STFICHE with 25 gives 8 and -1.
     */
    public HashMap getMessageNumbers(String tableName, Short tradeCode) {
        int messageNum1 = -1;
        int messageNum2 = -1;

        if (tableName.equals("INVOICE")) {
            if (tradeCode == 8) {
                messageNum1 = 6;
                messageNum2 = 2;
            } else if (tradeCode == 7) {
                messageNum1 = 38;
                messageNum2 = 36;
            } else if (tradeCode == 3) {
                messageNum1 = 7;
                messageNum2 = 3;
            } else if (tradeCode == 2) {
                messageNum1 = 39;
                messageNum2 = 37;
            } else if (tradeCode == 1) {
                messageNum1 = 4;
                messageNum2 = 0;
            } else if (tradeCode == 6) {
                messageNum1 = 5;
                messageNum2 = 1;
            }
        } else if (tableName.equals("STFICHE")) {
            switch (tradeCode) {
                case 1:
                    messageNum1 = 0;
                    break;
                case 2:
                    messageNum1 = 37;
                    break;
                case 3:
                    messageNum1 = 3;
                    break;
                case 6:
                    messageNum1 = 1;
                    break;
                case 7:
                    messageNum1 = 36;
                    break;
                case 8:
                    messageNum1 = 2;
                    break;
                case 25:
                    messageNum1 = 8;
                    break;
                case 26:
                    messageNum1 = 31;
                    break;
                case 50:
                    messageNum1 = 9;
                    break;
                case 51:
                    messageNum1 = 10;
                    break;
                case 61:
                    messageNum1 = 11;
                    break;
                case 62:
                    messageNum1 = 12;
                    break;
                case 64:
                    messageNum1 = 13;
                    break;
            }
        } else if (tableName.equals("ORFICHE")) {
            if (tradeCode == 1) {
                messageNum1 = 14;
            } else if (tradeCode == 2) {
                messageNum1 = 15;
            }
        } else if (tableName.equals("KSLINES")) {
            if (tradeCode == 11) {
                messageNum1 = 16;
            } else if (tradeCode == 12) {
                messageNum1 = 17;
            }
        } else if (tableName.equals("CSROLL")) {
            if (tradeCode == 1) {
                messageNum1 = 20;
            }
        }

        HashMap ret = new HashMap<String, Byte>();
        // Stored as Byte; every listed number, the largest being 39, and -1 fit without change.
        ret.put("message_num1", (byte) messageNum1);
        ret.put("message_num2", (byte) messageNum2);
        return ret;
    }

    /**
     * Reads one BS_TERMINAL_WORKINFO value for a message number from the column chosen by
     * getWorkValueColumn and trims it; -1 or a missing row gives "".
     */
    public String getWorkInfoValue(Integer messageNum) {
        String ret = "";
        if (messageNum != -1) {
            String stmt = "MESSAGE_NUM=?";
            ret = queryString("BS_TERMINAL_WORKINFO", getWorkValueColumn(), stmt, new String[]{String.valueOf(messageNum)});
        }
        return ret.trim();
    }

    /**
     * Same lookup keyed by message_num1 of a getMessageNumbers map; the stored Byte is turned back
     * into an int through PrintHelper.toIntOrZero before comparing with -1.
     */
    public String getWorkInfoByMap(HashMap messageMap) {
        String ret = "";
        if (PrintHelper.toIntOrZero(messageMap.get("message_num1")) != -1) {
            String stmt = "MESSAGE_NUM=?";
            ret = queryString("BS_TERMINAL_WORKINFO", getWorkValueColumn(),
                    stmt, new String[]{String.valueOf(PrintHelper.toIntOrZero(messageMap.get("message_num1")))});
        }
        return ret.trim();
    }

    /**
     * Returns LOGICALREF and CODE of one PAYPLANS row, or an empty map when there is none.
     */
    public HashMap<String, Object> getPaymentPlan(Integer logicalRef) {
        String sql = "SELECT LOGICALREF, CODE FROM PAYPLANS "
                + "WHERE LOGICALREF=" + logicalRef;
        Cursor mCursor = queryCursor(sql);
        HashMap<String, Object> ret = new HashMap<>();
        if (mCursor.moveToFirst()) {
            ret.put("LOGICALREF", mCursor.getInt(0));
            ret.put("CODE", mCursor.getString(1));
        }
        mCursor.close();
        return ret;
    }

    /**
     * Returns PERLOCALCTYPE of the current period row, found by NR and FIRMNR as in isOutOfPeriod,
     * or 0 when there is none.
     */
    public Integer getPeriodLocalType() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        Integer ret = 0;
        try {
            c = db.query("L_CAPIPERIOD ", null, "NR=? AND FIRMNR=?",
                    new String[]{String.valueOf(getFirmDnmNr()), String.valueOf(getFirmNr())},
                    null, null, null);
            if (c.moveToFirst()) {
                ret = c.getInt(c.getColumnIndex("PERLOCALCTYPE"));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ret;
    }

    /**
     * Returns PERREPCURR of the current period row, found as in getPeriodLocalType, or 0 when
     * there is none.
     */
    public Integer getPeriodRepCurrency() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        Integer ret = 0;
        try {
            c = db.query("L_CAPIPERIOD ", null, "NR=? AND FIRMNR=?",
                    new String[]{String.valueOf(getFirmDnmNr()), String.valueOf(getFirmNr())},
                    null, null, null);
            if (c.moveToFirst()) {
                ret = c.getInt(c.getColumnIndex("PERREPCURR"));
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ret;
    }

    /**
     * Formats a card's newest active PTYPE 2 price as text, optionally limited to the priority in
     * work-info entry 27 and to the cypCode list, which is inserted into IN (...) as written.
     * Returns "" when no price row matches.
     */
    public String getLastPriceText(int cardRef, String cypCode) {
        String priority = getWorkInfoText(27);
        String sql = "SELECT PRICE ,INCVAT, CURRENCY FROM PRCLIST WHERE "
                + "(CARDREF=" + cardRef + ") AND (PTYPE=2) AND (ACTIVE=0)"
                + ((priority.length() == 0) ? "" : (" AND (PRIORITY=" + priority + ")"))
                + (cypCode.length() == 0 ? "" : (" AND (CYPHCODE IN (" + cypCode + ") ) "));
        sql += " ORDER BY LOGICALREF DESC LIMIT 1";

        Cursor c = queryCursor(sql);
        if (c.moveToFirst()) {
            Integer currency = c.getInt(c.getColumnIndex("CURRENCY"));
            Double price = c.getDouble(c.getColumnIndex("PRICE"));
            String curText = "";
            // Currency 160 is printed as TL without a lookup; other types use L_CURRENCYLIST's
            // code with USD shortened to $ and EUR to €, and an unlisted type leaves the text
            // empty.
            if (currency != 160) {
                curText = getCurrencyCode(currency);
                curText = curText.replace("USD", "$").replace("EUR", "€");
            } else {
                curText = "TL";
            }
            c.close();
            // Example: price 12.5 in USD gives "12.50 $". String.format uses the default locale,
            // so the decimal separator may be a comma.
            return String.format("%.2f", price) + " " + curText;
        } else {
            c.close();
        }
        return "";
    }

    /**
     * Returns a cursor over SELECT * with an optional WHERE and bound args; the caller owns the
     * cursor and must close it.
     */
    public Cursor queryTable(String tableName, String whereClause, String[] whereArgs) {
        String whereStmt = "";
        if (whereClause.length() != 0) {
            whereStmt = " WHERE " + whereClause;
        }
        String query = "SELECT * FROM " + tableName + whereStmt;
        return getReadableDatabase().rawQuery(query, whereArgs);
    }

    /**
     * Reads all rows of REPORTVIEW, or of the named table, as maps of trimmed strings; any error
     * ends the read and returns the rows collected so far.
     */
    public ArrayList<HashMap> queryReportView(String... tableName) {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<HashMap> result = new ArrayList<>();
        String table_name = "REPORTVIEW";
        if (tableName.length != 0) {
            table_name = tableName[0];
        }
        try {
            Cursor mCursor = db.rawQuery("SELECT * FROM " + table_name, null);
            if (mCursor.moveToFirst()) {
                do {
                    HashMap row = new HashMap();
                    for (int i = 0; i < mCursor.getColumnCount(); i++) {
                        row.put(mCursor.getColumnName(i), mCursor.getString(i).trim());
                    }
                    result.add(row);
                } while (mCursor.moveToNext());
            }
            mCursor.close();
        } catch (Exception ignored) {

        }
        return result;
    }

    public boolean replaceTableRows(String tableName, JSONArray records) {
        SQLiteStatement sqLiteStatement = null;
        SQLiteDatabase db = null;
        boolean ret = false;
        try {
            db = this.getWritableDatabase();
            db.beginTransaction();

            Map<String, String> columns = getTableColumns(tableName, false);
            sqLiteStatement = db.compileStatement(buildInsertSql(tableName, columns));

            for (int i = 0; i < records.length(); i++) {
                JSONObject jsonObject = records.optJSONObject(i);
                Integer ndx = 1;
                for (Map.Entry<String, String> entry : columns.entrySet()) {
                    String columnName = entry.getKey();
                    String fieldType = entry.getValue();
                    String fieldValue;
                    // Binding follows the declared type, matched case-sensitively: text-like types
                    // bind trimmed strings with "" for null, datetime binds yyyy-MM-dd HH:mm:ss
                    // text from parseDateTime with the current time for null, and everything else
                    // binds a double with 0 for null. A column declared in capitals, such as
                    // NCHAR, therefore falls into the numeric branch.
                    if (fieldType.contains("nvarchar") || fieldType.contains("nchar")
                            || fieldType.contains("varchar") || fieldType.contains("ntext") || fieldType.contains("image")) {
                        fieldValue = jsonObject.isNull(columnName) ? "" : jsonObject.optString(columnName).trim();
                        sqLiteStatement.bindString(ndx, fieldValue);
                    } else if (fieldType.contains("datetime")) {
                        fieldValue = jsonObject.isNull(columnName) ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                                .format(new Date()) : new SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss").format(
                                parseDateTime(jsonObject.optString(columnName).trim()));
                        sqLiteStatement.bindString(ndx, fieldValue);
                    } else {
                        sqLiteStatement.bindDouble(ndx,
                                jsonObject.isNull(columnName) ? 0d : jsonObject.optDouble(columnName));
                    }
                    ndx++;
                }
                // clearBindings resets all parameters so values from this row cannot carry into
                // the next one.
                sqLiteStatement.execute();
                sqLiteStatement.clearBindings();
            }
            sqLiteStatement.close();
            db.setTransactionSuccessful();
            db.endTransaction();
            ret = true;
        } catch (SQLException e) {
            e.printStackTrace();
            if (sqLiteStatement != null) {
                sqLiteStatement.close();
            }
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
        return ret;
    }

    /**
     * Automatic only when work-info entry 21 reads exactly OTOMATIK; anything else, including an
     * empty or missing entry, gives manual.
     */
    public PostMode getPriceMode() {
        String workStr = getWorkInfoText(21);

        if ((workStr.length() > 0) && (workStr.equals("OTOMATIK")))
            return PostMode.automatic;
        else
            return PostMode.manuel;
    }

    /**
     * Builds a quoted, comma-separated list of ACSKEY values from L_CAPIDRIGHT for the current
     * firm, record id and item number, ready for an IN (...) clause. Example: keys AB and C'D give
     * 'AB','C''D'. No rows gives "".
     */
    public String getAccessKeys(Integer tableNo, Integer fistRef) {
        String result = "";
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor mCursor = db.query("L_CAPIDRIGHT", null,
                    "OWNER =? AND ID =? AND ITEM=?",
                    new String[]{String.valueOf(getFirmNr()), String.valueOf(fistRef), String.valueOf(tableNo)}, null, null, null);
            if (mCursor.moveToFirst()) {
                byte i = 0;
                do {
                    String acsKey = mCursor.getString(mCursor.getColumnIndex("ACSKEY"));
                    if (acsKey.length() > 11) {
                        acsKey = acsKey.substring(0, 11);
                    }
                    // Keys are cut to 11 characters and single quotes doubled, so each stays one
                    // SQL string literal.
                    acsKey = acsKey.replace("'", "''");
                    result = i == 0 ? ("'" + acsKey + "'") : (result + ",'" + acsKey + "'");
                    i++;
                } while (mCursor.moveToNext());
            }
            mCursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns a client's SHIPINFO entries as (LOGICALREF, NAME) pairs after a leading (0, "")
     * entry.
     */
    public IdNamePair[] getShipInfos(Integer clCardRef) {
        String sql = StringUtils.newBuilder("SELECT LOGICALREF, NAME FROM SHIPINFO WHERE CLIENTREF=")
                .append(String.valueOf(clCardRef))
                .toString();
        IdNamePair[] removeNull = null;
        try {
            Cursor cursor = queryCursor(sql);
            removeNull = new IdNamePair[cursor.getCount()];
            removeNull = new IdNamePair[cursor.getCount() + 1];
            removeNull[0] = new IdNamePair(0, "");
            int index = 1;
            if (cursor.moveToFirst()) {
                do {
                    removeNull[index] = new IdNamePair(cursor.getInt(0), cursor.getString(1));
                    index++;
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return removeNull;
    }

    /**
     * Turns a JSON list of item characteristics, each with ID, CODE and VALUES, into extra FROM
     * and WHERE SQL that keeps items holding every listed characteristic with any of its listed
     * values. Entries sharing an ID are merged first; then characteristic i gets the table aliases
     * CCODESi, ITMCASGNi and CVALi. Returns a map with keys FORM and WHERE, or null when there is
     * nothing to filter.
     */
    public HashMap buildCharacteristicFilter(JSONArray jsonArray) {
        String joinStatement = "";
        String whereStatement = "";
        if (jsonArray != null) {
            try {
                // Entries with the same characteristic ID are merged into one with all their values
                JSONArray modifiedArray = new JSONArray();
                for (Byte index = 0; index < jsonArray.length(); index++) {
                    Byte index1 = 0;
                    Boolean isExists = false;
                    if (!jsonArray.isNull(index)) {
                        for (Byte index2 = 0; index2 < modifiedArray.length(); index2++) {
                            if (jsonArray.getJSONObject(index).get("ID").equals(modifiedArray.getJSONObject(index2).get("ID"))) {
                                isExists = true;
                                index1 = index2;
                                break;
                            }
                        }
                        if (!isExists) {
                            modifiedArray.put(jsonArray.get(index));
                        } else {
                            // The merged entry lists this entry's values first, then those already
                            // collected, and replaces the earlier entry at its position, so the
                            // order of characteristics follows their first appearance.
                            JSONArray valuesArray = new JSONArray();
                            JSONObject item = new JSONObject();
                            item.put("ID", jsonArray.getJSONObject(index).get("ID"));
                            item.put("CODE", jsonArray.getJSONObject(index).get("CODE"));

                            JSONArray recordValues = jsonArray.getJSONObject(index).getJSONArray("VALUES");
                            for (int ndx = 0; ndx < recordValues.length(); ndx++) {
                                JSONObject recordValueItem = new JSONObject();
                                recordValueItem.put("ID", recordValues.getJSONObject(ndx).get("ID"));
                                recordValueItem.put("CODE", recordValues.getJSONObject(ndx).get("CODE"));
                                valuesArray.put(recordValueItem);
                            }
                            recordValues = modifiedArray.getJSONObject(index1).getJSONArray("VALUES");
                            for (int ndx = 0; ndx < recordValues.length(); ndx++) {
                                JSONObject recordValueItem = new JSONObject();
                                recordValueItem.put("ID", recordValues.getJSONObject(ndx).get("ID"));
                                recordValueItem.put("CODE", recordValues.getJSONObject(ndx).get("CODE"));
                                valuesArray.put(recordValueItem);
                            }
                            item.put("VALUES", valuesArray);
                            modifiedArray.put(index1, item);
                        }
                    }
                }
                jsonArray = modifiedArray;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    // Example for ID 7 with values 3 and 4 at i = 0: FROM gains ",CHARCODE
                    // CCODES0,CHARASGN ITMCASGN0,CHARVAL CVAL0", and WHERE gains the item and code
                    // joins, "(CCODES0.LOGICALREF=7)" and "AND
                    // ((CVAL0.LOGICALREF=ITMCASGN0.CHARVALREF) AND ((CVAL0.LOGICALREF=3) OR
                    // (CVAL0.LOGICALREF=4) ))".
                    joinStatement += ",CHARCODE CCODES" + i + ",CHARASGN ITMCASGN" + i + ",CHARVAL CVAL" + i;
                    whereStatement += " AND (ITEMS.LOGICALREF = ITMCASGN" + i + ".ITEMREF)";
                    whereStatement += " AND (CCODES" + i + ".LOGICALREF=ITMCASGN" + i + ".CHARCODEREF) AND (CCODES"
                            + i + ".LOGICALREF=" + jsonArray.getJSONObject(i).get("ID") + ")";
                    whereStatement += " AND ((CVAL" + i + ".LOGICALREF=ITMCASGN"
                            + i + ".CHARVALREF) AND (";

                    JSONArray valuesArray = jsonArray.getJSONObject(i).getJSONArray("VALUES");
                    String valStmt = "";
                    for (int ndx = 0; ndx < valuesArray.length(); ndx++) {
                        valStmt += "(CVAL" + i + ".LOGICALREF=" + valuesArray.getJSONObject(ndx).get("ID") + ") OR ";
                    }
                    // Cuts the trailing "OR " after the last value; VALUES must not be empty,
                    // since with no values lastIndexOf returns -1 and substring throws.
                    whereStatement += valStmt.substring(0, valStmt.lastIndexOf("OR"));
                    whereStatement += "))";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Each FROM fragment begins with a comma, so it extends a table list that already names
        // ITEMS, which the WHERE conditions refer to.
        if (!joinStatement.isEmpty()) {
            HashMap ret = new HashMap<String, String>();
            ret.put("FORM", joinStatement);
            ret.put("WHERE", whereStatement);
            return ret;
        }
        return null;
    }

    /**
     * Same single-value pattern as queryInt, read as short; 0 when there is no row or on error.
     */
    public Short queryShort(String tableName, String fieldName, String whereStr, String[] whereArgs) {
        short ret = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            String whereStmt = "";
            if (whereStr.length() != 0) {
                whereStmt = " WHERE " + whereStr;
            }
            String query = "SELECT " + fieldName + " FROM " + tableName + whereStmt;

            Cursor c = db.rawQuery(query, whereArgs);
            if (c.moveToFirst()) {
                ret = c.getShort(c.getColumnIndex(fieldName));
            }
            c.close();
        } catch (Exception ignored) {
        }
        return ret;
    }

    /**
     * Finds a PRCLIST row for a card and price type that is active and whose BEGDATE to ENDDATE
     * range covers today, narrowed by unit, payment plan, special code, priority, order number,
     * cypCode list, client code and an optional extra clause. Returns its columns as strings, or
     * null when none matches. Special and client codes are bound as arguments; the other filters
     * are written into the SQL text.
     */
    public HashMap<String, String> getPriceRow(int cardRef, Integer uomRef, int ptype,
                                               int payPlanRef, String spCode, String priority, String orderNumber,
                                               String cypCode, String clientCode, Integer currency, String... whereClause) {
        String today = "";
        try {
            // The date range is compared as text, so BEGDATE and ENDDATE must be stored as
            // yyyy-MM-dd HH:mm:ss for the comparison to follow date order.
            today = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 00:00:00";
        } catch (Exception ignored) {
        }

        String sql = "SELECT LOGICALREF, PAYPLANREF, PRICE ,INCVAT, CURRENCY, UOMREF FROM PRCLIST WHERE "
                + "(CARDREF=" + cardRef + ") "
                + (uomRef == null ? " " : (" AND (UOMREF=" + uomRef + ") "))
                + "AND (PTYPE=" + ptype + ") "
                + "AND (ACTIVE=0) AND ('" + today + "' >= BEGDATE AND '"
                + today + "' <= ENDDATE) ";

        if (payPlanRef != 0) {
            sql += " AND (PAYPLANREF=" + payPlanRef + ")";
        }
        List<String> args = new ArrayList<>();
        if (spCode.length() != 0) {
            sql = StringUtils.newBuilderWith(sql, " AND (CLSPECODE=?)").toString();
            args.add(spCode);
        }

        if (priority.length() != 0) {
            sql = StringUtils.buildParts(sql, " AND (PRIORITY=", priority, ")");
        }

        if (orderNumber.length() != 0) {
            sql = StringUtils.buildParts(sql, " AND (ORDERNR=", orderNumber, ")");
        }

        if (cypCode.length() != 0) {
            sql = StringUtils.buildParts(sql, " AND (CYPHCODE IN (", cypCode, ") ) ");
        }

        if (clientCode.length() != 0) {
            sql = StringUtils.newBuilderWith(sql, " AND (CLIENTCODE=?)").toString();
            args.add(clientCode);
        }

        // The extra clause is appended after two spaces and must bring its own connective, such as
        // a leading AND.
        if (whereClause.length != 0) {
            sql = StringUtils.newBuilderWith(sql, "  ").append(whereClause[0]).toString();
        }

        Cursor c = null;
        try {
            // currency, when neither null nor 0, is used as a LIMIT on the row count, not as a
            // currency filter; with no ORDER BY, the row returned is the first one SQLite yields.
            c = getReadableDatabase().rawQuery((currency == null) || (currency == 0) ? sql : sql + " LIMIT " + currency,
                    args.toArray(new String[0]));
        } catch (SQLException ignored) {
        }
        if (c.moveToFirst()) {
            HashMap<String, String> row = new HashMap<>();
            for (int i = 0; i < c.getColumnCount(); i++) {
                row.put(c.getColumnName(i), c.getString(i));
            }
            c.close();
            return row;
        } else {
            c.close();
        }
        return null;
    }

    /**
     * Returns LOGICALREF and NAME of the current firm's L_CAPIWHOUSE row with the given NR, or an
     * empty map.
     */
    public HashMap<String, Object> getWarehouse(Integer nr) {
        HashMap ret = new HashMap<String, Object>();
        String sql = "SELECT LOGICALREF, NAME FROM L_CAPIWHOUSE "
                + "WHERE FIRMNR=" + getFirmNr() + " AND NR=" + nr;
        Cursor mCursor = queryCursor(sql);
        if (mCursor.moveToFirst()) {
            ret.put("LOGICALREF", mCursor.getInt(0));
            ret.put("NAME", mCursor.getString(1));
        }
        mCursor.close();
        return ret;
    }

    /**
     * Returns NR, NAME and TITLE of the current firm under FIRM_NR, FIRM_NAME and FIRM_TITLE;
     * queryRow already catches query errors, so a failure there gives an empty map rather than
     * null.
     */
    public HashMap getFirmInfo() {
        try {
            return queryRow("SELECT NR AS FIRM_NR, NAME AS FIRM_NAME, TITLE AS FIRM_TITLE FROM L_CAPIFIRM  WHERE NR="
                    + getFirmNr());
        } catch (Exception ignored) {
            return null;
        }

    }

    /**
     * Lists SPECODES rows with CODETYPE 1 and the given SPECODETYPE as (LOGICALREF, SPECODE) pairs
     * after a leading (0, "") entry; errors are logged under tag "aa" and can leave the result
     * null.
     */
    public IdNamePair[] getSpecodes(byte specodeType) {
        IdNamePair[] removeNull = null;
        try {
            String sql = "SELECT LOGICALREF, SPECODE FROM SPECODES "
                    + "WHERE (CODETYPE=1) AND (SPECODETYPE=" + String.valueOf(specodeType) + ")";
            Cursor mCursor = queryCursor(sql);
            removeNull = new IdNamePair[mCursor.getCount() + 1];
            removeNull[0] = new IdNamePair(0, "");
            int index = 1;
            if (mCursor.moveToFirst()) {
                do {
                    removeNull[index] = new IdNamePair(
                            mCursor.getInt(mCursor.getColumnIndex("LOGICALREF")),
                            mCursor.getString(mCursor.getColumnIndex("SPECODE"))
                    );
                    index++;
                } while (mCursor.moveToNext());
            }
            mCursor.close();
        } catch (Exception ex) {
            Log.e("aa", ex.getMessage());
        }
        return removeNull;
    }

    /**
     * Same single-value pattern as queryInt, returning a string: "" when there is no row or on
     * error, and null when the stored value is NULL, as Cursor.getString gives for NULL.
     */
    public String queryString(String tableName, String fieldName, String whereStr, String[] whereArgs) {
        String ret = "";
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            String whereStmt = "";
            if (whereStr.length() != 0) {
                whereStmt = " WHERE " + whereStr;
            }
            String query = "SELECT " + fieldName + " FROM " + tableName + whereStmt;
            Cursor c = db.rawQuery(query, whereArgs);
            if (c.moveToFirst()) {
                ret = c.getString(c.getColumnIndex(fieldName));
            }
            c.close();
        } catch (Exception ignored) {
        }
        return ret;
    }

    /**
     * Inserts one JSON object through the given database handle, so it joins the caller's
     * transaction, using the same type-driven binding and INSERT OR REPLACE statement as
     * replaceTableRows. JSON keys that are not table columns are ignored; columns missing from the
     * JSON get "", the current time or 0 by type. Example: a numeric column PRICE with
     * {"PRICE":"12.5"} binds 12.5, because optDouble also converts numeric strings. Returns false
     * on SQLException.
     */
    public boolean insertJsonObject(SQLiteDatabase db, String tableName, JSONObject jsonObject) {
        SQLiteStatement sqLiteStatement = null;
        boolean ret = true;
        try {

            Map<String, String> columns = getTableColumns(tableName, false);
            sqLiteStatement = db.compileStatement(buildInsertSql(tableName, columns));

            Integer ndx = 1;
            for (Map.Entry<String, String> entry : columns.entrySet()) {
                String columnName = entry.getKey();
                String fieldType = entry.getValue();
                String fieldValue;

                if (fieldType.contains("nvarchar") || fieldType.contains("nchar")
                        || fieldType.contains("varchar") || fieldType.contains("ntext") ||
                        fieldType.contains("image")) {
                    fieldValue = jsonObject.isNull(columnName) ? "" : jsonObject.optString(columnName).trim();
                    sqLiteStatement.bindString(ndx, fieldValue);
                } else if (fieldType.contains("datetime")) {
                    fieldValue = jsonObject.isNull(columnName) ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                            .format(new Date()) : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").
                            format(parseDateTime(jsonObject.optString(columnName).trim()));
                    sqLiteStatement.bindString(ndx, fieldValue);
                } else {
                    sqLiteStatement.bindDouble(ndx,
                            jsonObject.isNull(columnName) ? 0d : jsonObject.optDouble(columnName));
                }
                ndx++;
            }

            sqLiteStatement.execute();
            sqLiteStatement.clearBindings();
        } catch (SQLException e) {
            e.printStackTrace();
            ret = false;
        } finally {
            if (sqLiteStatement != null) {
                sqLiteStatement.close();
            }
        }
        return ret;
    }


    /**
     * Returns BS_TRANSFER rows with non-zero REFERANSNR and a STATUS other than -1 and 3 as maps
     * of trimmed strings; rows with a NULL STATUS also fail the test and are left out.
     */
    public ArrayList<HashMap> getPendingTransfers() {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<HashMap> result = new ArrayList<>();
        try {
            Cursor mCursor = db.rawQuery("SELECT * FROM BS_TRANSFER "
                    + "WHERE REFERANSNR<>0 AND STATUS<>-1 AND STATUS<>3", null);
            if (mCursor.moveToFirst()) {
                do {
                    HashMap row = new HashMap();
                    for (int i = 0; i < mCursor.getColumnCount(); i++) {
                        row.put(mCursor.getColumnName(i), mCursor.getString(i).trim());
                    }
                    result.add(row);
                } while (mCursor.moveToNext());
            }
            mCursor.close();
        } catch (Exception ignored) {

        }
        return result;
    }

    public final boolean hasColumn(String tableName, String fieldName) {
        SQLiteDatabase db = this.getReadableDatabase();
        boolean ret = false;
        Cursor c = db.rawQuery("PRAGMA table_info(" + tableName + ");", null);
        try {
            if (c.moveToFirst()) {
                do {
                    if (fieldName.trim().toLowerCase().equals(c.getString(1).toLowerCase())) {
                        ret = true;
                        break;
                    }
                } while (c.moveToNext());
            }
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return ret;
    }

    /**
     * Returns CODE of a UNITSETL line, or null when none matches.
     */
    public String getUnitCode(Integer unitNr) {
        String ret = null;
        Cursor mCursor = null;
        try {
            mCursor = queryCursor("SELECT CODE FROM UNITSETL WHERE LOGICALREF=" + unitNr);
            if (mCursor.moveToFirst()) {
                ret = mCursor.getString(0);
            }
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return ret;
    }

    /**
     * Creates a table, dropping any old one, from a JSON object mapping column names to server
     * type strings: types containing "char" become nvarchar with the original length, others drop
     * their last space-separated word. Example: "varchar(51)" becomes "nvarchar(51)" and "int
     * NULL" becomes "int". Column order follows the JSON key order. Returns false on any failure.
     */
    public boolean createTableFromJsonObject(String tableName, JSONObject jsonObject) {
        boolean ret = false;
        try {
            String sql = "CREATE TABLE " + tableName + " ( ";
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                String jsonKey = iter.next();
                String fieldType = jsonObject.getString(jsonKey);
                // A non-char type with no space makes substring throw before the DROP runs, so the
                // old table is kept and false is returned.
                if (fieldType.contains("char")) {
                    fieldType = "nvarchar" + fieldType.substring(fieldType.indexOf('('));
                } else {
                    fieldType = fieldType.substring(0, fieldType.lastIndexOf(' '));
                }

                sql += jsonKey + " " + fieldType + ", ";
            }
            sql = sql.substring(0, sql.lastIndexOf(',')) + " )";
            try {
                execSql("DROP TABLE " + tableName);
            } catch (SQLException ignore) {
            }
            execSql(sql);
            ret = true;
        } catch (Exception ignored) {
        }
        return ret;
    }

    /**
     * Returns an item's VARIANT rows as (LOGICALREF, NAME) pairs, with no leading empty entry,
     * unlike most lookup lists here.
     */
    public IdNamePair[] getVariants(Integer itemRef) {
        IdNamePair[] removeNull = null;
        Cursor mCursor = null;
        try {
            String sql = "SELECT LOGICALREF, NAME FROM VARIANT WHERE ITEMREF=" + itemRef;
            mCursor = queryCursor(sql);
            removeNull = new IdNamePair[mCursor.getCount()];
            int index = 0;
            if (mCursor.moveToFirst()) {
                do {
                    removeNull[index] = new IdNamePair(
                            mCursor.getInt(0),
                            mCursor.getString(1));
                    index++;
                } while (mCursor.moveToNext());
            }
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        return removeNull;
    }


    /**
     * @param id        reference number
     * @param tableName reporttype text
     */
    public void deleteTransfer(Integer id, String tableName) {
        // Removes every BS_TRANSFER row for this reference and table; the table name is bound as
        // an argument and the id concatenated into the SQL.
        getWritableDatabase().execSQL("DELETE FROM BS_TRANSFER WHERE REFERANSNR=" + id + " AND TABLENAME=?",
                new Object[]{tableName});

    }

    /**
     * Like getWorkInfoValue but writes the message number into the SQL text and catches every
     * error, so a NULL stored value, whose trim throws, also gives "".
     */
    public String getWorkInfoText(Integer messageNum) {
        String ret = "";
        Cursor c = null;
        String sql = "SELECT " + getWorkValueColumn() + " FROM BS_TERMINAL_WORKINFO WHERE MESSAGE_NUM=" + messageNum;
        try {
            c = queryCursor(sql);
            if (c.moveToFirst()) {
                ret = c.getString(0).trim();
            }
        } catch (Exception ignored) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ret;
    }

    /**
     * Runs one statement on the writable database; SQLException reaches the caller, which several
     * methods here catch to ignore expected failures such as dropping a missing table.
     */
    public void execSql(String sql) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(sql);
    }

    /**
     * Chooses the BS_TERMINAL_WORKINFO value column from WORKINFOID: 1 reads WORKVALUE and any
     * other number n reads WORKVALUEn, e.g. 3 gives WORKVALUE3. Without a BS_DEFINITION row the id
     * is 0, which gives WORKVALUE0.
     */
    public String getWorkValueColumn() {
        String workValueColumn = "WORKVALUE";
        Integer workInfoId = getWorkInfoId();
        if (!workInfoId.equals(1)) {
            workValueColumn += String.valueOf(workInfoId);
        }
        return workValueColumn;
    }

    /**
     * Returns NR of the first L_CAPIPERIOD row with ACTIVE=1 for the current firm, or 0 when none.
     */
    public Integer getActivePeriod() {
        Integer ret = 0;
        Cursor c = null;
        try {
            c = queryCursor("SELECT NR FROM L_CAPIPERIOD WHERE ACTIVE=1 AND FIRMNR=" + getFirmNr());
            if (c.moveToFirst()) {
                ret = c.getInt(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ret;
    }

    /**
     * Inserts ContentValues through SQLiteDatabase.insert and returns the new row id, or -1 when
     * the insert fails.
     */
    public long insertRow(String tableName, String hacks, ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        return db.insert(tableName, null, values);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates the local bookkeeping tables: BS_DEFINITION with one seed row, BS_TRANSFER with
        // an autoincrement ID, BS_TERMINAL_VER at 2, 26, 0 and BS_TERMINAL_MESSAGES. The other
        // tables this class reads are not created here.
        db.execSQL("CREATE TABLE BS_DEFINITION ("
                + "MOBILENR int PRIMARY KEY ,"
                + "MOBILNAME NCHAR(51),"
                + "ACTIVE smallint, "
                + "MACADDRS NCHAR (51), "
                + "MACAPPROVED smallint, "
                + " TABLECREATEDATE int, FIRMNR smallint,"
                + "FIRMDNMNR smallint, "
                + "FULLGET smallint, "
                + "LOGINCOUNTER int, "
                + "DBNAME NVARCHAR(81), "
                + "WORKINFOID INT)");
        // The seed row sets firm, period and mobile numbers to 0 and WORKINFOID to 1, so
        // getWorkValueColumn reads the plain WORKVALUE column until the row is changed.
        db.execSQL("INSERT INTO BS_DEFINITION (MOBILENR, MOBILNAME, ACTIVE, MACADDRS, "
                + " MACAPPROVED, "
                + " TABLECREATEDATE, "
                + " FIRMNR, FIRMDNMNR, FULLGET, LOGINCOUNTER, DBNAME, WORKINFOID) "
                + "VALUES(0, 'MOBILE', 0,'',0,0,0,0,0,1, '', 1)");
        db.execSQL("CREATE TABLE BS_TRANSFER ("
                + "ID integer primary key autoincrement,"
                + " REFERANSNR INTEGER,"
                + " TABLENAME TEXT, STATUS integer" + ");");
        db.execSQL("CREATE TABLE BS_TERMINAL_VER (MAJDBVERS int, MINDBVERS int, RELDBVERS int, BUILD int)");
        db.execSQL("INSERT INTO BS_TERMINAL_VER (MAJDBVERS ,MINDBVERS, RELDBVERS, BUILD) VALUES (2, 26, 0, 0)");
        db.execSQL("CREATE TABLE BS_TERMINAL_MESSAGES ( "
                + "CONTENT nvarchar(30), STATUS nvarchar(15), DATE_ datetime, RECORDCOUNT int); ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Re-runs onCreate whenever the versions differ, with no migration of existing data.
        if (oldVersion != newVersion) {
            onCreate(db);
        }
    }

    /**
     * Returns a user's BRANCHS, DEPARTS and WHOUSES for the current firm; getLookupList splits
     * them on commas and puts them into IN (...). No row leaves the map empty, while an error
     * fills all three with "0".
     */
    public HashMap getUserRights(Integer userNr) {
        HashMap ret = new HashMap();
        try {
            Cursor c = queryTable("BS_TERMINAL_USERRIGHTS", "USERNR=? AND FIRMNR=?",
                    new String[]{String.valueOf(userNr), String.valueOf(getFirmNr())});
            if (c.moveToFirst()) {
                ret.put("BRANCHS", c.getString(c.getColumnIndex("BRANCHS")));
                ret.put("DEPARTS", c.getString(c.getColumnIndex("DEPARTS")));
                ret.put("WHOUSES", c.getString(c.getColumnIndex("WHOUSES")));
            }
            c.close();
        } catch (Exception e) {
            ret.put("BRANCHS", "0");
            ret.put("DEPARTS", "0");
            ret.put("WHOUSES", "0");
        }
        return ret;
    }

    /**
     * Inserts one JSON object and returns the new rowid as int, or 0 on SQLException. With no
     * idSkip argument the table's first column is left out so SQLite fills it; passing any idSkip
     * value, even false, includes that column.
     */
    public int insertObject(String tableName, JSONObject jsonObject, Boolean... idSkip) {
        SQLiteDatabase db = getWritableDatabase();
        SQLiteStatement sqLiteStatement = null;
        int inserted = 0;
        try {
            Map<String, String> columns = getTableColumns(tableName, idSkip.length == 0);

            Integer ndx = 1;
            sqLiteStatement = db.compileStatement(buildInsertSql(tableName, columns));
            for (Map.Entry<String, String> entry : columns.entrySet()) {
                String columnName = entry.getKey();
                String fieldType = entry.getValue();
                String fieldValue;

                // Unlike insertJsonObject, image columns are not in this list, so they bind as
                // numbers.
                if (fieldType.contains("nvarchar") || fieldType.contains("nchar")
                        || fieldType.contains("varchar") || fieldType.contains("ntext")) {
                    fieldValue = jsonObject.isNull(columnName) ? ""
                            : jsonObject.optString(columnName).trim();
                    sqLiteStatement.bindString(ndx, fieldValue);
                } else if (fieldType.contains("datetime")) {
                    // Datetime values are stored as given, not reformatted through parseDateTime,
                    // and a null becomes today's date as yyyy-MM-dd without a time.
                    fieldValue = jsonObject.isNull(columnName)
                            ? new SimpleDateFormat("yyyy-MM-dd").format(new Date())
                            : jsonObject.optString(columnName).trim();
                    sqLiteStatement.bindString(ndx, fieldValue);
                } else {
                    sqLiteStatement.bindDouble(ndx, jsonObject.isNull(columnName) ? 0d : jsonObject
                            .optDouble(columnName));
                }
                ndx++;
            }
            inserted = Integer.parseInt(String.valueOf(sqLiteStatement.executeInsert()));
            sqLiteStatement.clearBindings();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (sqLiteStatement != null) {
                sqLiteStatement.close();
            }
        }
        return inserted;
    }

    /**
     * Builds "INSERT OR REPLACE INTO table ( c1,c2 ) VALUES ( ?,? )" from the map's keys in its
     * iteration order; e.g. columns A and B of table T give "INSERT OR REPLACE INTO T ( A,B )
     * VALUES ( ?,? )". An empty map makes substring throw, the exception is logged and "" is
     * returned.
     */
    public String buildInsertSql(String tableName, Map<String, String> columns) {
        String sql = StringUtils.buildTriple("INSERT OR REPLACE INTO ", tableName, " ( %s ) VALUES ( %s )");
        try {
            Iterator it = columns.entrySet().iterator();
            String fieldNames = "";
            String argNames = "";
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                fieldNames += pair.getKey() + ",";
                argNames += "?,";

            }
            return String.format(sql, fieldNames.substring(0, fieldNames.length() - 1),
                    argNames.substring(0, argNames.length() - 1));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns NR, DIVISNR, NAME and COSTGRP of one L_CAPIWHOUSE row as JSON, or an empty object
     * when no row matches.
     */
    public JSONObject getWarehouseJson(Integer logicalRef) {
        JSONObject jsonObject = new JSONObject();
        Cursor c = queryCursor("SELECT NR, DIVISNR, NAME, COSTGRP FROM L_CAPIWHOUSE WHERE LOGICALREF=" + logicalRef);
        if (c.moveToFirst()) {
            try {
                jsonObject.put("NR", c.getShort(0));
                jsonObject.put("DIVISNR", c.getShort(1));
                jsonObject.put("NAME", c.getString(2));
                jsonObject.put("COSTGRP", c.getShort(3));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        c.close();
        return jsonObject;
    }

    /**
     * @param referanceNr integer
     * @param tableName   reporttype text
     * @return status of the reference at BS_TRANSFER, or null when it is missing
     */
    public Integer getTransferStatus(String tableName, Integer referanceNr) {
        // The reference number is concatenated into the SQL while the table name is bound.
        SQLiteDatabase db = getReadableDatabase();
        Cursor mCursor = db.rawQuery("SELECT STATUS FROM BS_TRANSFER WHERE REFERANSNR=" + referanceNr
                + " AND TABLENAME=?", new String[]{tableName});
        Integer ret = null;
        if (mCursor.moveToFirst()) {
            ret = mCursor.getInt(0);
        }
        mCursor.close();
        return ret;
    }

    /**
     * Builds the picker list for one report filter as id/name pairs: cash cards and credit-card
     * bank accounts narrowed by access keys from getAccessKeys, divisions and warehouses
     * optionally narrowed to the user's allowed numbers, departments, periods, active payment
     * plans and currencies. The OdemePlan and krediKart lists start with a (0, "") entry; the
     * others do not.
     */
    public IdNamePair[] getLookupList(ReportMenu.ReportFilter reportFilter, Integer dbRef) {
        String sql = null;

        if (reportFilter == ReportMenu.ReportFilter.Kasa) {

            String listWhereStr;
            // getAccessKeys is called with 34 for KSCARD here and 32 for BANKACC below, with dbRef
            // as the record id; no keys means no CYPHCODE filter.
            String keys = getAccessKeys(34, dbRef);
            listWhereStr = (keys.length() == 0 ? "" : (StringUtils.buildParts("", "WHERE (CYPHCODE IN (", keys, ") ) ")));
            sql = StringUtils.buildTriple("SELECT LOGICALREF, NAME FROM KSCARD ", listWhereStr, " ORDER BY LOGICALREF");
        }
        if (reportFilter == ReportMenu.ReportFilter.krediKart) {
            String listWhereStr;
            String keys = getAccessKeys(32, dbRef);
            listWhereStr = (keys.length() == 0 ? "" : (StringUtils.buildParts("", "AND (CYPHCODE IN (", keys, ") ) ")));
            sql = StringUtils.concat("SELECT LOGICALREF, DEFINITION_ NAME FROM BANKACC WHERE (CARDTYPE = 5) ", listWhereStr);
        }
        if (reportFilter == ReportMenu.ReportFilter.isyeri || reportFilter == ReportMenu.ReportFilter.ambar
                || reportFilter == ReportMenu.ReportFilter.Dept || reportFilter == ReportMenu.ReportFilter.Period) {
            Integer firmNr = getFirmNr();
            String[] allowedWarehouses = null;
            String whoUsesStr = "";
            // User limits apply only when work-info entry 51 contains EVET and the user has a
            // rights row; ambar uses WHOUSES and isyeri uses BRANCHS.
            if (getWorkInfoText(51).contains("EVET")) {
                HashMap ret = getUserRights(dbRef);
                if (ret.size() != 0) {
                    if (reportFilter == ReportMenu.ReportFilter.ambar) {
                        whoUsesStr = StringUtils.newBuilder(" AND (NR IN (").append(ret.get("WHOUSES").toString()).append(") )").toString();
                        allowedWarehouses = ret.get("WHOUSES").toString().split(",");
                    }
                    if (reportFilter == ReportMenu.ReportFilter.isyeri) {
                        whoUsesStr = StringUtils.newBuilder(" AND (NR IN (").append(ret.get("BRANCHS").toString()).append(") )").toString();
                        allowedWarehouses = ret.get("BRANCHS").toString().split(",");
                    }
                }
            }
            String allowedOrderStmt = "NR";
            // When the first allowed number is larger than the second, rows sort descending, so
            // e.g. WHOUSES "5,2,1" lists NR 5 first; otherwise they sort ascending by NR.
            if (!whoUsesStr.isEmpty() && allowedWarehouses != null && allowedWarehouses.length > 1
                    && Short.valueOf(allowedWarehouses[0]) > Short.valueOf(allowedWarehouses[1]))
                allowedOrderStmt = "NR DESC";

            if (reportFilter == ReportMenu.ReportFilter.isyeri) {
                sql = "SELECT LOGICALREF, NAME FROM L_CAPIDIV WHERE FIRMNR=" + firmNr + " " + whoUsesStr + " ORDER BY " + allowedOrderStmt;
            }
            if (reportFilter == ReportMenu.ReportFilter.ambar) {
                sql = "SELECT LOGICALREF, NAME FROM L_CAPIWHOUSE WHERE FIRMNR=" + firmNr + " " + whoUsesStr + " ORDER BY " + allowedOrderStmt;
            }
            if (reportFilter == ReportMenu.ReportFilter.Dept) {
                sql = "SELECT LOGICALREF, NAME FROM L_CAPIDEPT WHERE FIRMNR=" + firmNr + " ORDER BY NR";
            }
            if (reportFilter == ReportMenu.ReportFilter.Period) {
                // Periods use NR as both the id and the displayed name.
                sql = "SELECT NR, NR FROM L_CAPIPERIOD WHERE FIRMNR=" + firmNr + " ORDER BY NR";
            }
        }
        if (reportFilter == ReportMenu.ReportFilter.OdemePlan) {
            sql = StringUtils.concat("SELECT LOGICALREF, CODE||','||DEFINITION_ NAME FROM PAYPLANS WHERE (ACTIVE = 0) ", "");
        }
        if (reportFilter == ReportMenu.ReportFilter.Doviz) {
            sql = StringUtils.newBuilder("SELECT CURTYPE, CURCODE FROM L_CURRENCYLIST WHERE FIRMNR=")
                    .append(getFirmNr())
                    .append(" ORDER BY LOGICALREF").toString();
        }
        IdNamePair[] removeNull = null;
        try {
            Cursor cursor = queryCursor(sql);
            removeNull = new IdNamePair[cursor.getCount()];
            int index = 0;
            // Slot 0 holds the empty choice and rows fill from index 1, so the array is one longer
            // than the cursor.
            if ((reportFilter == ReportMenu.ReportFilter.OdemePlan) || (reportFilter == ReportMenu.ReportFilter.krediKart)) {
                removeNull = new IdNamePair[cursor.getCount() + 1];
                removeNull[0] = new IdNamePair(0, "");
                index = 1;
            }
            if (cursor.moveToFirst()) {
                do {
                    removeNull[index] = new IdNamePair(cursor.getInt(0), cursor.getString(1));
                    index++;
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return removeNull;
    }

    /**
     * Returns an item's own CONVFACT1 and CONVFACT2 for a unit line from ITMUNITA, defaulting both
     * to 1 when there is no row or on error, as getUnitConversion does.
     */
    public HashMap<String, Object> getUnitConversionItem(int itemRef, int uomRef) {
        HashMap<String, Object> result = new HashMap<>();
        try {
            Cursor mCursor = queryCursor("SELECT CONVFACT1, CONVFACT2 FROM ITMUNITA "
                    + "WHERE (ITEMREF=" + itemRef + ") AND (UNITLINEREF=" + uomRef + ")");
            if (mCursor.moveToFirst()) {
                result.put("CONVFACT1", mCursor.getDouble(mCursor.getColumnIndex("CONVFACT1")));
                result.put("CONVFACT2", mCursor.getDouble(mCursor.getColumnIndex("CONVFACT2")));
            } else {
                result.put("CONVFACT1", 1d);
                result.put("CONVFACT2", 1d);
            }
            mCursor.close();
        } catch (Exception ex) {
            result.put("CONVFACT1", 1d);
            result.put("CONVFACT2", 1d);
        }
        return result;
    }

    /**
     * Returns a client's name, two address lines, city and coordinates, or null when the card is
     * missing or the query fails; the LATITUTE key follows the column name.
     */
    public HashMap getCustomerInfo(Integer clCardRef) {

        String sql = "SELECT DEFINITION_, ADDR1, ADDR2, CITY, LATITUTE, LONGITUDE FROM CLCARD "
                + "WHERE LOGICALREF=" + clCardRef;

        SQLiteDatabase db = this.getReadableDatabase();
        HashMap result = null;
        try {
            Cursor mCursor = db.rawQuery(sql, null);
            if (mCursor.moveToFirst()) {
                result = new HashMap<>();
                result.put("DEFINITION_", mCursor.getString(0));
                result.put("ADDR1", mCursor.getString(1));
                result.put("ADDR2", mCursor.getString(2));
                result.put("CITY", mCursor.getString(3));
                result.put("LATITUTE", mCursor.getDouble(4));
                result.put("LONGITUDE", mCursor.getDouble(5));
            }
            mCursor.close();
        } catch (Exception ignored) {

        }
        return result;
    }

    /**
     * Lists codes as "code;description" strings after a first "Tümü" entry. SpeCode reads
     * SPECODETYPE 1 for eItem and 26 for any other party type; GrpCode reads CODETYPE 4 with
     * SPECODETYPE 0.
     */
    public ArrayList<String> getSpecodeList(PartyType partyType, String codeTypeStr, Byte specodeTypeNr) {
        SQLiteDatabase db = getReadableDatabase();
        // Example: specodeTypeNr 3 adds " AND SPETYP3=1"; null adds nothing.
        String specodeFilter = specodeTypeNr != null ? (" AND SPETYP" + specodeTypeNr + "=1") : "";
        String sql = null;
        if (codeTypeStr.equals("SpeCode")) {
            sql = StringUtils.newBuilder("SELECT SPECODE, DEFINITION_ FROM SPECODES WHERE CODETYPE=1 AND SPECODETYPE=")
                    .append((partyType.equals(PartyType.eItem)) ? 1 : 26)
                    .append(" ")
                    .append(specodeFilter)
                    .toString();
        }
        if (codeTypeStr.equals("GrpCode")) {
            sql = "SELECT SPECODE, DEFINITION_ FROM SPECODES WHERE CODETYPE=4 AND SPECODETYPE=0";
        }
        ArrayList result = new ArrayList();
        result.add("Tümü");
        Cursor mCursor = db.rawQuery(sql, null);
        if (mCursor.moveToFirst()) {
            do {
                result.add(mCursor.getString(0).trim() + ";" + mCursor.getString(1).trim());
            } while (mCursor.moveToNext());
        }
        mCursor.close();
        return result;
    }

    /**
     * Turns one document into JSON for sending: each non-NULL column becomes a property typed by
     * its stored value, MACHINE_ID and TABLE_NAME are added, and each detail group becomes an
     * array named after its table. Returns null when the main row is missing or when any queued
     * detail group has no rows.
     */
    public JSONObject getRecordJson(int logicalRef, String tableName) {
        SQLiteDatabase db = getReadableDatabase();
        String query = StringUtils.newBuilderThree("SELECT * FROM ", tableName, " WHERE LOGICALREF=")
                .append(String.valueOf(logicalRef))
                .toString();
        JSONObject main = new JSONObject();
        Cursor cursor = db.rawQuery(query, null);
        boolean isInserted = false;
        if (cursor.moveToFirst()) {
            isInserted = true;
            do {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    try {
                        // NULL columns are left out rather than sent as JSON null; BLOB values
                        // fall through every branch and are left out too.
                        if (cursor.getType(i) == Cursor.FIELD_TYPE_NULL) {
                            continue;
                        } else if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                            main.put(cursor.getColumnName(i), cursor.getInt(i));
                        } else if (cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
                            main.put(cursor.getColumnName(i), cursor.getDouble(i));
                        } else if (cursor.getType(i) == Cursor.FIELD_TYPE_STRING) {
                            main.put(cursor.getColumnName(i), cursor.getString(i));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        try {
            main.put("MACHINE_ID", MyApplication.deviceId);
            main.put("TABLE_NAME", tableName);
            // For INVOICE rows with TRCODE 8 or 7, when work-info entry 82 contains EVET,
            // USE_THIS_NUMBER is 1 if EINVOICE is 1 or 2 and 0 otherwise.
            if (getWorkInfoText(82).contains("EVET") && tableName.equals("INVOICE")) {
                Integer trcode = queryInt("INVOICE", "TRCODE", "LOGICALREF=?",
                        new String[]{String.valueOf(logicalRef)});
                if ((trcode == 8) || (trcode == 7)) {
                    Integer eInvoice = queryInt("INVOICE", "EINVOICE", "LOGICALREF=?",
                            new String[]{String.valueOf(logicalRef)});
                    main.put("USE_THIS_NUMBER", (eInvoice == 1 || eInvoice == 2) ? 1 : 0);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Module numbers select this document's rows in CLFLINE and PAYTRANS, the same values
        // deleteReferenceRows uses: 4 for INVOICE, 5 for CLFICHE, 10 for KSLINES and 6 for CSROLL;
        // other tables keep 0.
        int moduleNumber = 0;
        if (tableName.equals("INVOICE"))
            moduleNumber = 4;
        if (tableName.equals("CLFICHE"))
            moduleNumber = 5;
        if (tableName.equals("KSLINES"))
            moduleNumber = 10;
        if (tableName.equals("CSROLL"))
            moduleNumber = 6;

        // Builds the SELECT statement for one group of detail rows
        class SelectQuery {
            public String query;
            public String tableName;
            public String whereClause;
            public String orderBy;

            public SelectQuery(String tableName, String whereClause, String orderBy) {
                this.tableName = tableName;
                this.whereClause = whereClause;
                this.orderBy = orderBy;
            }

            /**
             * Calling toString also caches the statement in query; with a null orderBy the
             * statement ends in a space and has no ORDER BY.
             */
            @Override
            public String toString() {
                return query = StringUtils.newBuilder("SELECT * FROM ").append(tableName).append(" WHERE ")
                        .append(whereClause).append(" ")
                        .append(orderBy != null ? StringUtils.newBuilder("ORDER BY ").append(orderBy).toString() : "")
                        .toString();
            }
        }

        ArrayList<SelectQuery> selectQueryList = new ArrayList<>();
        if (tableName.equals("ORFICHE")) {
            selectQueryList.add(new SelectQuery("ORFLINE",
                    StringUtils.newBuilder("ORDFICHEREF=").append(String.valueOf(logicalRef)).toString(),
                    "LINENO_"));
        }
        if (tableName.equals("STFICHE")) {

            String whereClause = "";
            Short tradeCode = queryShort("STFICHE", "TRCODE", "LOGICALREF=?",
                    new String[]{String.valueOf(logicalRef)});
            // For slips with TRCODE 25 only lines with IOCODE 3 are sent; the clause begins with
            // AND so it follows the STFICHEREF test.
            if (tradeCode == 25) {
                whereClause = "AND IOCODE=3";
            }
            selectQueryList.add(new SelectQuery("STLINE",
                    StringUtils.newBuilder("STFICHEREF=")
                            .append(String.valueOf(logicalRef))
                            .append(" ")
                            .append(whereClause)
                            .toString(),
                    "STFICHELNNO"));
            Integer slTransLogicalRef = queryInt("SLTRANS", "LOGICALREF", "STFICHEREF=?", new String[]{String.valueOf(logicalRef)});
            // SLTRANS is queued only when at least one row exists, so a slip without serial lines
            // still returns JSON instead of null.
            if (slTransLogicalRef != 0) {
                selectQueryList.add(new SelectQuery("SLTRANS",
                        StringUtils.newBuilder("STFICHEREF=")
                                .append(String.valueOf(logicalRef))
                                .toString(),
                        null));
            }
        }
        if (tableName.equals("INVOICE")) {
            selectQueryList.add(new SelectQuery("STLINE",
                    StringUtils.newBuilder("INVOICEREF=")
                            .append(String.valueOf(logicalRef))
                            .toString(),
                    "INVOICELNNO"));
            // The invoice's serial lines hang on its stock slip, the STFICHE row whose INVOICEREF is the invoice.
            Integer stFicheRef = queryInt("STFICHE", "LOGICALREF", "INVOICEREF=?", new String[]{String.valueOf(logicalRef)});
            Integer slTransLogicalRef = queryInt("SLTRANS", "LOGICALREF", "STFICHEREF=?", new String[]{String.valueOf(stFicheRef)});
            if (slTransLogicalRef != 0) {
                selectQueryList.add(new SelectQuery("SLTRANS",
                        StringUtils.newBuilder("STFICHEREF=")
                                .append(String.valueOf(stFicheRef))
                                .toString(),
                        null));
            }
        }
        if (tableName.equals("KSLINES")) {
            selectQueryList.add(new SelectQuery("CLFLINE",
                    StringUtils.newBuilder("SOURCEFREF=")
                            .append(String.valueOf(logicalRef))
                            .append(" AND MODULENR=")
                            .append(moduleNumber)
                            .toString(),
                    null));
            selectQueryList.add(new SelectQuery("PAYTRANS",
                    StringUtils.newBuilder("FICHEREF=")
                            .append(String.valueOf(logicalRef))
                            .append(" AND MODULENR=")
                            .append(moduleNumber)
                            .toString(),
                    null));
        }
        if (tableName.equals("CLFICHE")) {
            // A CLFICHE's PAYTRANS rows point at its CLFLINE row rather than the slip, so that
            // line's LOGICALREF is looked up first.
            int clLineLogicalRef = queryInt("CLFLINE", "LOGICALREF", "SOURCEFREF=? AND MODULENR=?",
                    new String[]{String.valueOf(logicalRef), String.valueOf(moduleNumber)});
            selectQueryList.add(new SelectQuery("CLFLINE",
                    StringUtils.newBuilder("SOURCEFREF=")
                            .append(String.valueOf(logicalRef))
                            .append(" AND MODULENR=")
                            .append(moduleNumber)
                            .toString(),
                    null));
            selectQueryList.add(new SelectQuery("PAYTRANS",
                    StringUtils.newBuilder("FICHEREF=")
                            .append(String.valueOf(clLineLogicalRef))
                            .append(" AND MODULENR=")
                            .append(moduleNumber)
                            .toString(),
                    null));
        }
        if (tableName.equals("CSROLL")) {
            selectQueryList.add(new SelectQuery("CSCARD",
                    "LOGICALREF IN (SELECT CSREF FROM CSTRANS WHERE CSTRANS.ROLLREF=" + logicalRef + ")",
                    null));

            selectQueryList.add(new SelectQuery("CSTRANS",
                    "ROLLREF=" + logicalRef,
                    null));

            selectQueryList.add(new SelectQuery("CLFLINE",
                    "SOURCEFREF=" + logicalRef + " AND MODULENR=" + moduleNumber,
                    null));

            selectQueryList.add(new SelectQuery("PAYTRANS",
                    "FICHEREF=" + logicalRef + " AND MODULENR=" + moduleNumber,
                    null));
        }
        if (isInserted) {
            // Groups are read in list order; an empty group is still added as an empty array, but
            // it ends the loop and makes the method return null.
            for (int ndx = 0; ndx <= selectQueryList.size() - 1; ndx++) {
                JSONArray linesArray = new JSONArray();
                Cursor linesCursor = db.rawQuery(selectQueryList.get(ndx).toString(), null);
                if (linesCursor.moveToFirst()) {
                    do {
                        JSONObject line = new JSONObject();
                        for (int i = 0; i < linesCursor.getColumnCount(); i++) {
                            try {
                                if (linesCursor.getType(i) == Cursor.FIELD_TYPE_NULL) {
                                    continue;
                                } else if (linesCursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                                    line.put(linesCursor.getColumnName(i), linesCursor.getInt(i));
                                } else if (linesCursor.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
                                    line.put(linesCursor.getColumnName(i), linesCursor.getDouble(i));
                                } else if (linesCursor.getType(i) == Cursor.FIELD_TYPE_STRING) {
                                    line.put(linesCursor.getColumnName(i), linesCursor.getString(i));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        linesArray.put(line);
                    } while (linesCursor.moveToNext());
                } else {
                    isInserted = false;
                }
                linesCursor.close();
                try {
                    main.put(selectQueryList.get(ndx).tableName, linesArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!isInserted)
                    break;
            }

        }
        if (!isInserted) {
            return null;
        }
        return main;
    }

    /**
     * Parses work-info entry 47 as a double; null when it is empty or not a number.
     */
    public Double getWorkDouble() {
        Double result = null;
        try {
            String stringValue = getWorkInfoValue(47);
            if (stringValue.length() > 0) {
                result = Double.parseDouble(stringValue);
            }
        } catch (Exception ex) {

        }
        return result;
    }

    /**
     * Returns CURCODE for a currency type of the current firm, or "" when it is not listed; every
     * Throwable from the query is swallowed.
     */
    public String getCurrencyCode(Integer currencyType) {
        SQLiteDatabase db = getReadableDatabase();
        String result = "";
        String sql = StringUtils.newBuilder("SELECT CURCODE FROM L_CURRENCYLIST WHERE (FIRMNR =")
                .append(getFirmNr())
                .append(") AND (CURTYPE =")
                .append(currencyType)
                .append(")").toString();
        try {
            Cursor mCursor = db.rawQuery(sql, null);
            if (mCursor.moveToFirst()) {
                result = mCursor.getString(0);
            }
            mCursor.close();
        } catch (Throwable ignored) {
        }

        return result;
    }

    /**
     * Parses server datetimes in the form MM.dd.yyyy HH:mm:ss; slashes are turned into dots first,
     * so MM/dd/yyyy HH:mm:ss text is accepted too. A value that fails to parse gives the current
     * time.
     */
    public Date parseDateTime(String valueStr) {
        SimpleDateFormat dateFormat;
        // SimpleDateFormat is lenient by default, so month or day values out of range roll over
        // into a later date instead of failing.
        valueStr = valueStr.replace("/", ".");
        dateFormat = new SimpleDateFormat("MM.dd.yyyy HH:mm:ss");
        Date dateTime = new Date();
        try {
            dateTime = dateFormat.parse(valueStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dateTime;
    }

    /**
     * Runs raw SQL on the readable database and returns its cursor, which the caller must close;
     * an SQLException is swallowed and null is returned.
     */
    public Cursor queryCursor(String sql) {
        Cursor c = null;
        SQLiteDatabase db = getReadableDatabase();
        try {
            c = db.rawQuery(sql, null);
        } catch (SQLException e) {

        }
        return c;
    }

    /**
     * Runs a parameterised query on the writable database; unlike queryCursor, errors reach the
     * caller.
     */
    public Cursor queryWritableCursor(String sql, String[] args) {
        SQLiteDatabase db = getWritableDatabase();
        return db.rawQuery(sql, args);
    }

    /**
     * Returns RATES1 from L_DAILYEXCHANGES for the currency type on the given day, matching EDATE
     * as the text yyyy-MM-dd 00:00:00; 0 when no rate is stored or on SQLiteException.
     */
    public Double getExchangeRate(Integer curType, Date eDate) {
        SQLiteDatabase db = getReadableDatabase();
        Double result = 0d;
        String sql = "SELECT RATES1 FROM L_DAILYEXCHANGES "
                + "WHERE (CRTYPE =" + curType + ") "
                + "AND (EDATE ='" + (new SimpleDateFormat("yyyy-MM-dd").format(eDate)) + " 00:00:00')";
        try {
            Cursor c = db.rawQuery(sql, null);
            if (c.moveToFirst()) {
                result = c.getDouble(0);
            }
            c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Returns a cursor of ITEMREF, UNITLINEREF and VARIANTREF for a barcode bound as an argument;
     * null on SQLiteException, and the caller must close it.
     */
    public Cursor queryBarcodeUnits(String barcode) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor res = null;
        try {
            String sql = "SELECT ITEMREF, UNITLINEREF, VARIANTREF FROM UNITBARCODE WHERE BARCODE=?";
            res = db.rawQuery(sql, new String[]{barcode});
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return res;
    }
}

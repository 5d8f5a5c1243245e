/*
 * After a successful query task, copies rows from the local ORFLINE_TEMPS table into the current
 * order session as new lines, then calls the parent screen's onRestart. A row is added only if its
 * LINETYPE is 0 or 5 and no STLINE entry already has the same stock, order line and order slip
 * references. Each added line gets a quantity from WAIT (or 0 when forced), a VAT-exclusive price,
 * and the row's unit, variant and order references. Temp rows whose PARENTLNREF points at the
 * added row are appended right after it as discount lines.
 */
package app.ui;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.common.PrintHelper;
import app.data.Predicate;
import app.erp.records.LineSet;
import app.erp.records.Record;
import app.erp.records.TransactionPoster;

import com.lanterex.commerce.OrderEnterActivity;
import com.lanterex.commerce.OuterActivityHolder;

public class OfflineTempsCallback implements QueryTask.Callback {
    public final OuterActivityHolder parent;
    /**
     * When true, every line added from a temp row gets AMOUNT 0, and so TOTAL 0, instead of the
     * WAIT column value.
     */
    public final Boolean forceZeroWait;

    @Override
    public void onResult(boolean success) {
        if (success) {
            SQLiteDatabase rdb = this.parent.activity.database.getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = rdb.rawQuery("SELECT * FROM ORFLINE_TEMPS", null);
            } catch (SQLException ex) {
            }
            if (cursor.moveToFirst()) {
                do {
                    // Copied into a final local so the anonymous predicate can read it. It is the
                    // same cursor, so the predicate reads whichever temp row the loop is on.
                    final Cursor row = cursor;
                    // Aynı stok, sipariş satırı ve sipariş fişine ait satır belgede yoksa eklenir
                    if (PrintHelper.<Record>findFirstInArray(((LineSet) ((TransactionPoster) OrderEnterActivity.session).record.findField("STLINE").getChildren()).items, new Predicate() {
                        @Override
                        public boolean test(Object record) {
                            Record line = (Record) record;
                            // The temp row's LOGICALREF is compared with the line's ORDTRANSREF.
                            // For example, a line with the same STOCKREF and ORDTRANSREF but a
                            // different ORDFICHEREF does not block the row from being added.
                            if (line.findField("STOCKREF").getIntValue().equals(row.getInt(row.getColumnIndex("STOCKREF")))) {
                                if (line.findField("ORDTRANSREF").getIntValue().equals(row.getInt(row.getColumnIndex("LOGICALREF")))) {
                                    if (line.findField("ORDFICHEREF").getIntValue().equals(row.getInt(row.getColumnIndex("ORDFICHEREF")))) {
                                        return true;
                                    }
                                }
                            }
                            return false;
                        }
                    }) == null && (cursor.getShort(cursor.getColumnIndex("LINETYPE")) == 0 || cursor.getShort(cursor.getColumnIndex("LINETYPE")) == 5)) {
                        // WAIT is the quantity carried into AMOUNT and TOTAL unless forceZeroWait
                        // overrides it.
                        double quantity = cursor.getDouble(cursor.getColumnIndex("WAIT"));
                        if (this.forceZeroWait) {
                            quantity = 0.0;
                        }
                        try {
                            // The set is looked up by the screen's line table name and the new
                            // item is appended at the end. Each field write below therefore
                            // targets the last item, the one just inserted.
                            LineSet stline = (LineSet) ((TransactionPoster) OrderEnterActivity.session).record.findField(this.parent.activity.getLineTable()).getChildren();
                            stline.insertItem(null);
                            stline.getItem(stline.items.length - 1).findField("STOCKREF").setValue(cursor.getInt(cursor.getColumnIndex("STOCKREF")));
                            // For document classes containing ORFICHE, DORESERVE is 1 only when
                            // the trimmed work-info value for message number 46 equals "EVET", and
                            // 0 otherwise.
                            if (this.parent.activity.docClass.contains("ORFICHE")) {
                                DbHelper activityDb = this.parent.activity.database;
                                String s = activityDb.getWorkValueColumn();
                                String dbcHasSorderLine = activityDb.queryString("BS_TERMINAL_WORKINFO", s, "MESSAGE_NUM=?", new String[]
                                        {"46"}
                                ).trim();
                                stline.getItem(stline.items.length - 1).findField("DORESERVE").setValue(dbcHasSorderLine.equals("EVET") ? 1 : 0);
                            }
                            stline.getItem(stline.items.length - 1).findField("LINETYPE").setValue(0);
                            stline.getItem(stline.items.length - 1).findField("GLOBTRANS").setValue(0);
                            double price = cursor.getDouble(cursor.getColumnIndex("PRICE"));
                            // When VATINC is 1, the stored price includes VAT and is turned into a
                            // net price rounded to two places. For example, price 118 with VAT 18
                            // gives 118 / 1.18 = 100.00.
                            if (cursor.getInt(cursor.getColumnIndex("VATINC")) == 1) {
                                price = PrintHelper.roundToPlaces(price / ((cursor.getDouble(cursor.getColumnIndex("VAT")) + 100.0) / 100.0), 2);
                            }
                            stline.getItem(stline.items.length - 1).findField("AMOUNT").setValue(quantity);
                            stline.getItem(stline.items.length - 1).findField("PRICE").setValue(price);
                            // TOTAL is quantity times net price, e.g. 3 × 100.00 = 300.00.
                            stline.getItem(stline.items.length - 1).findField("TOTAL").setValue(quantity * price);
                            stline.getItem(stline.items.length - 1).findField("VAT").setValue(cursor.getDouble(cursor.getColumnIndex("VAT")));
                            stline.getItem(stline.items.length - 1).findField("USREF").setValue(cursor.getInt(cursor.getColumnIndex("USREF")));
                            stline.getItem(stline.items.length - 1).findField("UOMREF").setValue(cursor.getInt(cursor.getColumnIndex("UOMREF")));
                            stline.getItem(stline.items.length - 1).findField("UINFO1").setValue(cursor.getDouble(cursor.getColumnIndex("UINFO1")));
                            stline.getItem(stline.items.length - 1).findField("UINFO2").setValue(cursor.getDouble(cursor.getColumnIndex("UINFO2")));
                            stline.getItem(stline.items.length - 1).findField("ORDFICHEREF").setValue(cursor.getInt(cursor.getColumnIndex("ORDFICHEREF")));
                            // The temp row's own LOGICALREF becomes ORDTRANSREF, the same pairing
                            // the duplicate check compares.
                            stline.getItem(stline.items.length - 1).findField("ORDTRANSREF").setValue(cursor.getInt(cursor.getColumnIndex("LOGICALREF")));
                            stline.getItem(stline.items.length - 1).findField("VARIANTREF").setValue(cursor.getInt(cursor.getColumnIndex("VARIANTREF")));
                            try {
                                SQLiteOpenHelper database = this.parent.activity.database;
                                try {
                                    // Satıra bağlı indirim satırları
                                    String[] selectionArgs = {String.valueOf(cursor.getInt(cursor.getColumnIndex("LOGICALREF")))};
                                    // Child rows are found by matching PARENTLNREF to this row's
                                    // LOGICALREF. Each one becomes a LINETYPE 2 line with STOCKREF
                                    // 0 and CALCTYPE 0, and only its DISCPER is copied.
                                    Cursor cursorQ = database.getWritableDatabase().rawQuery("SELECT * FROM ORFLINE_TEMPS WHERE PARENTLNREF=?", selectionArgs);
                                    if (cursorQ.moveToFirst()) {
                                        do {
                                            stline.insertItem(null);
                                            stline.getItem(stline.items.length - 1).findField("STOCKREF").setValue(0);
                                            stline.getItem(stline.items.length - 1).findField("CALCTYPE").setValue(0);
                                            stline.getItem(stline.items.length - 1).findField("LINETYPE").setValue(2);
                                            stline.getItem(stline.items.length - 1).findField("GLOBTRANS").setValue(0);
                                            stline.getItem(stline.items.length - 1).findField("DISCPER").setValue(cursorQ.getDouble(cursorQ.getColumnIndex("DISCPER")));
                                        } while (cursorQ.moveToNext());
                                    }
                                    cursorQ.close();
                                } catch (Exception ex) {

                                }
                            } catch (Exception ex) {
                            }
                        } catch (Exception ex) {
                            // An exception while filling a line keeps the fields set so far and
                            // moves on to the next temp row.
                            ex.printStackTrace();
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            // Reached only on success. A failed task leaves both the session lines and the screen
            // untouched.
            parent.activity.onRestart();
        }
    }

    public OfflineTempsCallback(OuterActivityHolder parent, Boolean zeroWait) {
        this.parent = parent;
        this.forceZeroWait = zeroWait;
    }
}

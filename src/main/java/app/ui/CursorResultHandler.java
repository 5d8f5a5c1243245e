/*
 * Handles the end of a serial-number query: when it succeeded, each row of TEMP_SLTRANS_QUERY is
 * judged as accepted or rejected. Accepted rows are copied into the activity's hiddenRows and
 * rejected ones into errorRows with a message. Afterwards every accepted row goes through
 * LineAdder, the serial table is refreshed, and an error dialog is shown if any row failed. The
 * activity's pending flag is per-row scratch state that both check blocks read and write.
 */
package app.ui;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.common.PrintHelper;
import app.erp.records.TransactionPoster;
import com.lanterex.commerce.LinesEntryActivity;
import com.lanterex.commerce.OrderEnterActivity;

import java.util.HashMap;

public class CursorResultHandler implements QueryTask.Callback {
    public final LinesEntryActivity activity;
    public final Short typeCode;
    public final Short invenNo;

    public CursorResultHandler(LinesEntryActivity a, Short tc, Short invenno) {
        activity = a;
        typeCode = tc;
        invenNo = invenno;
    }

    @Override
    public void onResult(boolean ok) {
        if (!ok) return;
        try {
            // The header's transaction code decides how state-1 serials are treated: for codes 61,
            // 62 and 63 they are accepted instead of reported.
            Short trcode = ((TransactionPoster) OrderEnterActivity.session).record.findField("TRCODE").getIntValue().shortValue();
            boolean swapTypes = (61 == trcode || 62 == trcode || 63 == trcode);
            SQLiteDatabase db = activity.dbHelper.getWritableDatabase();
            Cursor c = db.rawQuery("SELECT * FROM TEMP_SLTRANS_QUERY", null);
            if (c.moveToFirst()) {
                do {
                    // pending is reset for each row and serves as the accept flag; either check
                    // block may set it, and only a row ending with pending true is kept.
                    activity.pending = false;
                    // -----------------  SLSTATE checks ------------------
                    if (typeCode == 61 || typeCode == 62 || typeCode == 63 || !activity.isStockMovementType(typeCode)) {
                        // Applies to type codes 61 to 63 and to non-stock-movement types: state 0
                        // with CHECKINVENNO -1 is accepted, state 1 is rejected unless swapTypes,
                        // state 2 records an error, and any other combination sets neither.
                        if (c.getShort(c.getColumnIndex("SLSTATE")) == 0 && c.getShort(c.getColumnIndex("CHECKINVENNO")) == -1) {
                            activity.pending = true;
                        } else {
                            String msg = "";
                            if (c.getShort(c.getColumnIndex("SLSTATE")) == 1) {
                                if (!swapTypes) {
                                    msg = "Seri no daha önce giriş yapılmış.";
                                } else {
                                    activity.pending = true;
                                }
                            }
                            if (c.getShort(c.getColumnIndex("SLSTATE")) == 2) {
                                msg = "Seri no daha önce çıkış yapılmış.";
                            }
                            if (msg.length() > 0) {
                                HashMap<String, Object> row = new HashMap<>();
                                row.put("SLCODE", c.getString(c.getColumnIndex("SLCODE")));
                                row.put("ERROR", msg);
                                activity.errorRows.add(row);
                            }
                        }
                    }
                    // -----------------  CHECKINVENNO checks -------------
                    if (activity.isStockMovementType(typeCode)) {
                        // For stock-movement types a row is also accepted when CHECKINVENNO equals
                        // invenNo and REMAMOUNT is positive; if neither block accepted it, a
                        // missing-entry error is recorded.
                        if (c.getShort(c.getColumnIndex("CHECKINVENNO")) == invenNo.shortValue() && c.getShort(c.getColumnIndex("REMAMOUNT")) > 0) {
                            activity.pending = true;
                        }
                        if (!activity.pending) {
                            HashMap<String, Object> row = new HashMap<>();
                            row.put("SLCODE", c.getString(c.getColumnIndex("SLCODE")));
                            row.put("ERROR", "Uygun giriş hareketi bulunamadı.");
                            activity.errorRows.add(row);
                        }
                    }
                    if (activity.pending) {
                        // Every column of an accepted row is copied as a string keyed by its
                        // column name; these maps are what LineAdder.addLine receives.
                        HashMap<String, Object> tmpHash = new HashMap<>();
                        for (int i = 0; i < c.getColumnCount(); i++) {
                            tmpHash.put(c.getColumnName(i),
                                    c.getString(c.getColumnIndex(c.getColumnName(i))));
                        }
                        activity.hiddenRows.add(tmpHash);
                    }
                } while (c.moveToNext());

                // ---- add matches & report ----------------------------
                if (activity.hiddenRows.size() > 0) {
                    // Each accepted row goes to a fresh LineAdder, which skips serials already
                    // present; an exception from any row stops the remaining additions and the
                    // refresh without a message.
                    LinesEntryActivity a = activity;
                    try {
                        for (HashMap<String, Object> tmp : a.hiddenRows) {
                            new LineAdder(a).addLine(tmp);
                        }
                        a.refreshSerialTable();
                    } catch (Exception ignored) {
                    }
                }
                if (activity.errorRows.size() > 0) {
                    activity.showErrorDialog();
                }
            } else {
                PrintHelper.showToast(activity.getApplicationContext(), "Seri No kayıtlı değil.");
            }
            c.close();
        } catch (Exception e) {
        }
    }
}

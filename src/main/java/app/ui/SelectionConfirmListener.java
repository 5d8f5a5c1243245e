/*
 * Confirms a selection of orders in the activity's table and loads their open lines. onClick walks
 * the TableLayout rows, where child 0 is a CheckBox, child 1 holds an integer reference and child
 * 4 holds the customer text. The first checked row loads activity.header from TEMP_TEMPS, and
 * every checked row adds its reference to a comma list. When all checked rows share one customer
 * text, QueryTask runs a query over those orders' lines into TEMP_CHECKINVOICE, and its callback
 * rebuilds activity.lines and the adapter of checkList. The table, header layout and scroll view
 * are emptied right after the task starts; with no checked rows, or with differing customers, the
 * filter dialog opens instead.
 */
package app.ui;

import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.common.PrintHelper;
import com.lanterex.commerce.KelebekForwarding;

import java.util.ArrayList;

public class SelectionConfirmListener implements DialogInterface.OnClickListener {

    public final KelebekForwarding activity;
    /**
     * Must be non-null, because the loop reads its children before any null check.
     */
    public final TableLayout t;
    public final LinearLayout headerLayout;
    public final HorizontalScrollView scrollView;


    public SelectionConfirmListener(KelebekForwarding activity, TableLayout t, LinearLayout headerLayout, HorizontalScrollView scrollView) {
        this.activity = activity;
        this.t = t;
        this.headerLayout = headerLayout;
        this.scrollView = scrollView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        TableRow row;
        CheckBox cb;
        String logicalRef = "";
        // Set once any later checked row shows customer text different from the first checked row.
        Boolean diffCurrent = false;

        String custLogicalRef = null;
        // Makes sure activity.header is replaced and loaded from only one row per click.
        Boolean datesChecked = false;

        for (int i = 0; i < t.getChildCount(); i++) {

            Object o = t.getChildAt(i);
            if (!(o instanceof TableRow)) continue;

            row = (TableRow) o;

            // The header is read from the first checked TableRow only. Its
            // child 1 text must parse as an integer, or Integer.valueOf throws.
            if (!datesChecked && ((CheckBox) row.getChildAt(0)).isChecked()) {
                datesChecked = true;
                int positionInList = Integer.valueOf(((TextView) row.getChildAt(1)).getText().toString().trim());
                // A new header replaces the previous one even if TEMP_TEMPS has no matching row;
                // its fields then keep the defaults InvoiceHeader gives them.
                activity.header = activity.new InvoiceHeader();

                StringBuilder sb1 = new StringBuilder();
                sb1.append("SELECT * FROM TEMP_TEMPS WHERE Referans_No=");
                sb1.append(positionInList);
                // Only the first matching row is read, and the cursor is closed right after,
                // whether or not a row was found.
                Cursor c = activity.database.queryWritableCursor(sb1.toString(), null);
                if (c.moveToFirst()) {
                    activity.header.clientRef = c.getInt(c.getColumnIndex("CLIENTREF"));
                    activity.header.salesmanRef = c.getInt(c.getColumnIndex("SALESMANREF"));
                    activity.header.payDefRef = c.getInt(c.getColumnIndex("PAYDEFREF"));
                    activity.header.sourceIndex = c.getInt(c.getColumnIndex("SOURCEINDEX"));
                    activity.header.reportRate = c.getDouble(c.getColumnIndex("REPORTRATE"));
                    // read but not stored in the header
                    c.getDouble(c.getColumnIndex("REPORTNET"));
                    activity.header.trCurr = c.getInt(c.getColumnIndex("TRCURR"));
                    activity.header.trRate = c.getDouble(c.getColumnIndex("TRRATE"));
                    // read but not stored in the header
                    c.getDouble(c.getColumnIndex("TRNET"));
                    activity.header.genExcType = c.getInt(c.getColumnIndex("GENEXCTYP"));
                    activity.header.lineExcType = c.getInt(c.getColumnIndex("LINEEXCTYP"));
                    activity.header.shipAgentCode = c.getString(c.getColumnIndex("SHPAGNCOD"));
                    activity.header.eInvoice = c.getInt(c.getColumnIndex("EINVOICE"));
                }
                c.close();
            }
            cb = (CheckBox) row.getChildAt(0);
            if (cb.isChecked()) {
                // Each checked row adds its integer and a comma: rows holding 12 and 15 give
                // "12,15,", which is cut to "12,15" below. Text that is not a number makes
                // Integer.valueOf throw.
                logicalRef += Integer.valueOf(((TextView) row.getChildAt(1)).getText().toString().trim()) + ",";
                // The first checked row's untrimmed text becomes the reference that each later
                // checked row is compared with.
                if (custLogicalRef == null)
                    custLogicalRef = ((TextView) row.getChildAt(4)).getText().toString();
                else {
                    // The later customer text is trimmed and compared with the trimmed first one,
                    // so only equal texts count as the same customer.
                    if (custLogicalRef.trim().equals(((TextView) row.getChildAt(4)).getText().toString().trim())) {
                    } else {
                        diffCurrent = true;
                    }
                }
            }
        }
        if (logicalRef.length() > 0) {
            // Drops the trailing comma so the list fits the SQL IN clause.
            logicalRef = logicalRef.substring(0, logicalRef.lastIndexOf(','));
        }
        if (logicalRef.length() > 0 && diffCurrent) {
            // After this toast the next condition fails, so the else branch also opens the filter
            // dialog.
            PrintHelper.showToast(activity, "Farklı cariler seçilmiş !..");
        }
        if (logicalRef.length() > 0 && !diffCurrent) {
            String query = "";
            // The replace turns L.AMOUNT into the remaining quantity, amount minus shIppedamount:
            // 10 ordered and 4 shipped gives an AMOUNT of 6.
            query = ("SELECT ISNULL(GNTOTST.ONHAND,0) ONHAND, L.LOGICALREF LINEID, I.LOGICALREF ITEMREF, I.CODE, I.NAME, L.AMOUNT, U.CODE UNITCODE, L.UOMREF, F.LOGICALREF ORFICHEID,L.PRICE, L.VAT, L.USREF, L.UINFO1, L.UINFO2, L.VATINC, L.LINEEXP, L.VARIANTREF " +
                    ",L.REPORTRATE, L.PRCURR, L.PRRATE, L.TRRATE, L.TRCURR, L.PRPRICE ").replace("L.AMOUNT", "(amount - shIppedamount) AMOUNT");
            // Written in SQL Server syntax (ISNULL, WITH (NOLOCK)). Only rows with LINETYPE 0 and
            // GLOBTRANS 0 are fetched, and the on-hand stock for the line's SOURCEINDEX comes from
            // GNTOTST, defaulting to 0.
            query += "FROM LG_FFF_DD_ORFLINE L WITH (NOLOCK) INNER JOIN LG_FFF_ITEMS I WITH (NOLOCK) ON I.LOGICALREF = L.STOCKREF " +
                    "INNER JOIN LG_FFF_DD_ORFICHE F WITH (NOLOCK) ON F.LOGICALREF = L.ORDFICHEREF " +
                    "INNER JOIN LG_FFF_UNITSETL U WITH (NOLOCK) ON U.LOGICALREF = L.UOMREF " +
                    "LEFT OUTER JOIN LV_FFF_DD_GNTOTST GNTOTST WITH (NOLOCK) ON GNTOTST.STOCKREF = l.STOCKREF AND GNTOTST.INVENNO=L.SOURCEINDEX WHERE L.LINETYPE=0 AND L.GLOBTRANS=0 AND F.LOGICALREF IN (";

            // The comma list fills the IN clause, and rows are sorted by L.LINENO_ across all
            // chosen orders.
            query += logicalRef + ") ORDER BY L.LINENO_";
            QueryTask task = null;
            try {
                // QueryTask gets the query and the name of the local table, TEMP_CHECKINVOICE,
                // that the callback reads back.
                task = new QueryTask(activity, query, "TEMP_CHECKINVOICE", true);
                task.execute();

                task.callback = new QueryTask.Callback() {
                    @Override
                    public void onResult(boolean success) {
                        // On failure the callback does nothing, so activity.lines and the list
                        // keep their previous contents.
                        if (success) {
                            activity.lines = new ArrayList<>();
                            KelebekForwarding.Line line;
                            Cursor c = null;
                            // index counts only the lines actually added, so it equals each line's
                            // position in activity.lines.
                            Integer index = 0;

                            SQLiteDatabase db = activity.database.getReadableDatabase();
                            try {
                                c = db.rawQuery("SELECT * FROM TEMP_CHECKINVOICE", null);
                            } catch (SQLException ex) {
                            }
                            try {
                                while (c.moveToNext()) {
                                    // Rows with nothing left to ship (AMOUNT 0 or less) are
                                    // skipped: amounts of 5, 0 and 3 give two lines with index 0
                                    // and 1.
                                    if (c.getDouble(c.getColumnIndex("AMOUNT")) <= 0.0) continue;

                                    // The argument order must match the Line constructor; the two
                                    // 0.0 values and the byte 0 are the same for every line.
                                    line = activity.new Line(c.getDouble(c.getColumnIndex("AMOUNT")),
                                            0.0, 0.0,
                                            c.getString(c.getColumnIndex("CODE")),
                                            c.getString(c.getColumnIndex("NAME")),
                                            c.getString(c.getColumnIndex("UNITCODE")),
                                            c.getInt(c.getColumnIndex("UOMREF")),
                                            c.getInt(c.getColumnIndex("ITEMREF")),
                                            c.getInt(c.getColumnIndex("LINEID")),
                                            (byte) 0,
                                            c.getDouble(c.getColumnIndex("PRICE")),
                                            c.getDouble(c.getColumnIndex("VAT")),
                                            c.getInt(c.getColumnIndex("USREF")),
                                            c.getDouble(c.getColumnIndex("UINFO1")),
                                            c.getDouble(c.getColumnIndex("UINFO2")),
                                            c.getInt(c.getColumnIndex("VATINC")),
                                            c.getString(c.getColumnIndex("LINEEXP")),
                                            c.getDouble(c.getColumnIndex("REPORTRATE")),
                                            c.getInt(c.getColumnIndex("PRCURR")),
                                            c.getDouble(c.getColumnIndex("PRRATE")),
                                            c.getDouble(c.getColumnIndex("TRRATE")),
                                            c.getDouble(c.getColumnIndex("TRCURR")),
                                            c.getDouble(c.getColumnIndex("ONHAND")),
                                            c.getDouble(c.getColumnIndex("PRPRICE")),
                                            index,
                                            c.getInt(c.getColumnIndex("VARIANTREF")),
                                            c.getInt(c.getColumnIndex("ORFICHEID"))
                                    );
                                    activity.lines.add(line);
                                    index = index + 1;
                                }
                            } finally {
                                // The finally block closes the cursor even when a getter throws
                                // partway through.
                                c.close();
                            }

                            // A new adapter over the new list replaces the previous one on
                            // checkList.
                            activity.lineAdapter = activity.new LineAdapter(activity.lines, activity.getApplicationContext());

                            activity.checkList.setAdapter(activity.lineAdapter);
                            activity.checkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                }
                            });
                        }
                    }
                };
            } catch (Exception ex2) {
                // Any exception or OutOfMemoryError while creating or starting the task returns
                // before the views below are cleared, so the table stays on screen.
                return;
            } catch (OutOfMemoryError ex3) {
                return;
            }
            // These clears run right after the task starts, not in the callback, so the selection
            // table is gone before the lines arrive.
            if (headerLayout != null) {
                headerLayout.removeAllViews();
            }
            if (t != null) {
                t.removeAllViews();
            }
            if (scrollView != null) {
                scrollView.removeAllViews();
            }
        } else {
            // Reached when no row is checked or when the checked rows have different customers.
            activity.showFilterDialog();
        }
    }
}

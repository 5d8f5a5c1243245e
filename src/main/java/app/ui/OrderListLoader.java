/*
 * On click, builds a SQL Server query for order slips of the filter's type and date range that
 * still have open, unshipped lines, runs it through QueryTask into the local table TEMP_TEMPS, and
 * on success reads that table back to append one row per order to the given table layout. The
 * customer list is narrowed by the current user's access keys when any exist. Each row is
 * clickable: a tap moves the orange highlight to it, puts its document number and customer title
 * in the action bar, and flips its check box.
 */
package app.ui;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.common.PrintHelper;
import app.data.ReportMenu;
import app.util.StringUtils;
import com.lanterex.commerce.HomeActivity;
import com.lanterex.commerce.KelebekForwarding;

public class OrderListLoader implements View.OnClickListener {
    public final KelebekForwarding forwarding;
    public final TableLayout tableLayout;

    public OrderListLoader(KelebekForwarding forwarding, TableLayout tl) {
        this.forwarding = forwarding;
        this.tableLayout = tl;
    }

    @Override
    public void onClick(View v) {
        // Access keys of kind 26 for the signed-in user; an empty result means no restriction, so
        // no IN clause is joined to the customer table.
        String codes = forwarding.database.getAccessKeys(26, HomeActivity.currentUser.userId);

        String customerCodeInClause =
                (codes.length() > 0)
                        ? StringUtils.buildTriple("AND CLCARD.CYPHCODE IN(", codes, ")")
                        : "";

        // The column list names the order slip as TABLE; every TABLE in the finished text is
        // replaced by ORFICHE at the end, so any other text containing TABLE would be rewritten
        // too.
        String columns = StringUtils.concat("SELECT CLCARD.LOGICALREF CLIENTREF, CLCARD.DEFINITION_ as 'Cari_Unvan', TABLE.FICHENO AS 'Fis_No', TABLE.DOCODE AS 'Belge_No', TABLE.DATE_ AS 'Tarih', "
                        + "TABLE.NETTOTAL AS 'Toplam', TABLE.SPECODE AS Ozel_Kodu, TABLE.LOGICALREF as 'Referans_No', TABLE.SALESMANREF, TABLE.PAYDEFREF, TABLE.SOURCEINDEX, TABLE.SHPAGNCOD, TABLE.EINVOICE ",
                ",TABLE.REPORTRATE, TABLE.REPORTNET, TABLE.TRCURR, TABLE.TRRATE, TABLE.TRNET, TABLE.GENEXCTYP, TABLE.LINEEXCTYP ");
        // Transaction code 1 selects sales orders; every other check type falls to 2.
        String trCode = (forwarding.filter.checkType == KelebekForwarding.CheckOrderType.CheckOrderForSales) ? "1" : "2";
        StringBuilder query = StringUtils.newBuilderWith(columns, "FROM ");
        StringUtils.append(forwarding.database, query,
                ".dbo.LG_FFF_DD_ORFICHE ORFICHE WITH (NOLOCK) INNER JOIN ");
        StringUtils.appendFirmParts(forwarding.database, query,
                ".dbo.LG_FFF_CLCARD CLCARD WITH (NOLOCK) ON CLCARD.LOGICALREF = ORFICHE.CLIENTREF ",
                customerCodeInClause,
                " WHERE  ORFICHE.LOGICALREF IN (  SELECT OTRNS.ORDFICHEREF FROM ");
        // The subquery picks slips having at least one line with quantity left to ship: amount 10
        // with 4 shipped passes, amount 10 with 10 shipped does not. Lines must also have status
        // 4, be unclosed, match trCode and have WITHPAYTRANS 0.
        StringUtils.appendFirmParts(forwarding.database, query,
                ".dbo.LG_FFF_DD_ORFLINE OTRNS   WHERE (NOT OTRNS.amount <= OTRNS.shIppedamount) and (OTRNS.STATUS=4) AND (OTRNS.CLOSED=0)  " +
                        " AND (OTRNS.trcode=",
                trCode,
                ") and (OTRNS.WITHPAYTRANS = 0)   GROUP BY OTRNS. ORDFICHEREF ) AND (ORFICHE.DATE_ >= ");
        // Both date bounds are inclusive and use the filter's begin and end dates as
        // PrintHelper.toSqlDate renders them; the newest slips come first.
        String selectQuery = (query
                .append(PrintHelper.toSqlDate(forwarding.filter.beginDate))
                .append(" AND ORFICHE.DATE_ <= ").append(PrintHelper.toSqlDate(forwarding.filter.endDate))
                .append(") ")
                .toString() +
                "ORDER BY ORFICHE.DATE_ DESC")
                .replace("TABLE", "ORFICHE");

        // Any exception or OutOfMemoryError while starting the task is swallowed, leaving the
        // table unchanged with no message.
        try {
            // The query result is written to the local table TEMP_TEMPS, which the callback then
            // reads back by that name.
            QueryTask queryTask = new QueryTask(forwarding, selectQuery, "TEMP_TEMPS", true);
            queryTask.execute();
            queryTask.callback = new QueryTask.Callback() {

                public void onResult(boolean success) {
                    // On failure nothing is drawn and no message is shown.
                    if (success) {
                        // One-element array so the row listeners can replace the highlighted row;
                        // it starts as a detached row without a tag, so the first tap restores
                        // nothing.
                        final TableRow[] tr1 = {new TableRow(forwarding)};
                        // Tracks the colour of the last added row; starting at black makes the
                        // first row dark grey.
                        int BG = Color.BLACK;
                        try {
                            SQLiteDatabase db2 = forwarding.database.getReadableDatabase();
                            Cursor cursor2 = null;
                            try {
                                // A SQLException here is swallowed and leaves cursor2 null; the
                                // NullPointerException that follows ends in the outer catch and is
                                // shown as a toast.
                                cursor2 = db2.rawQuery("SELECT * FROM TEMP_TEMPS", null);
                            } catch (SQLException ignored) {
                            }
                            try {
                            if (cursor2.moveToFirst()) {
                                do {
                                    final TableRow tr = new TableRow(forwarding);
                                    tr.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                                    tr.setOnClickListener(new View.OnClickListener() {

                                        @Override public void onClick(View v2) {
                                            // Restores the previously highlighted row to the base
                                            // colour stored in its tag before highlighting this
                                            // one.
                                            if (tr1[0] != null && tr1[0].getTag() != null) {
                                                tr1[0].setBackgroundColor((Integer) tr1[0].getTag());
                                            }
                                            tr1[0] = (TableRow) v2;
                                            v2.setBackgroundColor(Color.rgb(245, 92, 44));
                                            // Child 3 is the document number and child 4 the
                                            // customer title, both trimmed of their trailing
                                            // spaces; the title becomes document/customer, or just
                                            // the customer when the document number is blank.
                                            PrintHelper.styleActionBar(forwarding.getActionBar(),
                                                    (((TextView) tr.getChildAt(3)).getText().toString().trim().length() == 0 ? "" : ((TextView) tr.getChildAt(3)).getText().toString().trim() + "/") +
                                                            ((TextView) tr.getChildAt(4)).getText().toString().trim());
                                            // Tapping anywhere on the row flips its check box, so
                                            // a second tap on the same row clears it while the
                                            // highlight stays.
                                            boolean c = ((CheckBox) tr.getChildAt(0)).isChecked();
                                            ((CheckBox) tr.getChildAt(0)).setChecked(!c);
                                        }
                                    });
                                    // Alternate row background colours
                                    if (BG == Color.BLACK) {
                                        tr.setBackgroundColor(Color.DKGRAY);
                                        BG = Color.DKGRAY;
                                    } else {
                                        tr.setBackgroundColor(Color.BLACK);
                                        BG = Color.BLACK;
                                    }
                                    // The tag keeps the row's alternating base colour so the click
                                    // handler can restore it after the highlight moves away.
                                    tr.setTag(BG);

                                    // Children are added in a fixed order that the click handler
                                    // relies on: 0 check box, 1 hidden reference, 2 date, 3
                                    // document number, 4 customer title, 5 total, 6 slip number.
                                    CheckBox check = new CheckBox(forwarding);
                                    check.setChecked(false);
                                    tr.addView(check);

                                    TextView cno = new TextView(forwarding);
                                    int cn2 = cursor2.getInt(cursor2.getColumnIndex("Referans_No"));

                                    String cNO = String.valueOf(cn2);
                                    cno.setText(cNO);
                                    // The order's reference number is kept as child 1 but GONE, so
                                    // it takes no space in the row.
                                    cno.setVisibility(View.GONE);
                                    TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
                                    cno.setLayoutParams(params);
                                    cno.setTextColor(Color.WHITE);
                                    tr.addView(cno);

                                    String date = cursor2.getString(cursor2.getColumnIndex("Tarih"));

                                    date = forwarding.database.formatDate(date, ReportMenu.Language.def, ReportMenu.Language.tr);
                                    // Only the first 10 characters of the converted date are
                                    // shown; a shorter string throws, which stops the loop, keeps
                                    // rows already added and shows the error as a toast.
                                    date = date.substring(0, 10);
                                    cno = new TextView(forwarding);
                                    cno.setText(date + " ");
                                    params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
                                    cno.setLayoutParams(params);
                                    cno.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                                    cno.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                                    cno.setTextColor(Color.WHITE);
                                    tr.addView(cno);

                                    cno = new TextView(forwarding);
                                    cno.setText(cursor2.getString(cursor2.getColumnIndex("Belge_No")) + " ");
                                    params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
                                    cno.setLayoutParams(params);
                                    cno.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                                    cno.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                                    cno.setTextColor(Color.WHITE);
                                    tr.addView(cno);

                                    cno = new TextView(forwarding);
                                    cno.setText(cursor2.getString(cursor2.getColumnIndex("Cari_Unvan")) + " ");
                                    params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
                                    cno.setLayoutParams(params);
                                    cno.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                                    cno.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                                    cno.setTextColor(Color.WHITE);

                                    tr.addView(cno);

                                    cno = new TextView(forwarding);
                                    double dnum = cursor2.getDouble(cursor2.getColumnIndex("Toplam"));
                                    // String.format uses the default locale, so 1234.5 shows as
                                    // 1234.50 or 1234,50 depending on the device settings.
                                    String vMoney = String.format("%.2f", dnum);
                                    cno.setText(vMoney + " ");
                                    params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
                                    cno.setLayoutParams(params);
                                    cno.setGravity(Gravity.RIGHT);
                                    cno.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                                    cno.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                                    cno.setTextColor(Color.WHITE);

                                    tr.addView(cno);

                                    cno = new TextView(forwarding);
                                    cno.setText(cursor2.getString(cursor2.getColumnIndex("Fis_No")) + " ");
                                    params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f);
                                    cno.setLayoutParams(params);
                                    cno.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
                                    cno.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                                    cno.setTextColor(Color.WHITE);

                                    tr.addView(cno);

                                    // Rows are appended after whatever the layout already holds;
                                    // this method removes none.
                                    tableLayout.addView(tr);
                                } while (cursor2.moveToNext());
                            }
                            } finally {
                                // Closing in finally releases the cursor even when building a row
                                // throws.
                                cursor2.close();
                            }
                        } catch (Exception e) {
                            PrintHelper.showToast(forwarding, e.toString());
                        }
                    }
                }
            };
        } catch (Exception | OutOfMemoryError ignored) {
        }

    }
}

/*
 * When an order in the status list is tapped, fetches that order's item lines with their item
 * code, name and unit through QueryTask into the local table TEMP_ORFICHEROW, then on success
 * rebuilds the activity's orderLines from that table and shows them in a dialog. The dialog's
 * button and its list items are wired to DialogDismissListener3 and DismissOnItemClickListener.
 */
package app.ui;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import app.util.StringUtils;
import com.lanterex.commerce.OrderStatusActivity;
import com.lanterex.commerce.R;

import java.util.Objects;

public class OrderRowsItemClickListener implements AdapterView.OnItemClickListener {
    public final OrderStatusActivity activity;


    public OrderRowsItemClickListener(OrderStatusActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> item, View view, int listPos, long id) {
        final OrderStatusActivity.Order o = (OrderStatusActivity.Order) item.getItemAtPosition(listPos);
        // Only lines with LINETYPE 0 and GLOBTRANS 0 of the tapped slip are taken, in line-number
        // order; DIFFERENCEAMOUNT is the quantity still open, so amount 10 with 4 shipped gives 6.
        String selectQuery = StringUtils.newBuilderWith(
                StringUtils.concat("SELECT L.LOGICALREF LINEID, I.LOGICALREF ITEMREF, I.CODE, I.NAME, L.AMOUNT, L.shIppedamount, (amount - shIppedamount) DIFFERENCEAMOUNT," +
                                "U.CODE UNITCODE, L.UOMREF, L.PRICE, L.VAT, L.USREF, L.UINFO1, L.UINFO2, L.VATINC, L.LINEEXP ",
                        ",L.REPORTRATE, L.PRCURR, L.PRRATE, L.TRRATE, L.TRCURR, L.PRPRICE "),
                "FROM LG_FFF_DD_ORFLINE L WITH (NOLOCK)" +
                        " INNER JOIN LG_FFF_ITEMS I WITH (NOLOCK) ON I.LOGICALREF = L.STOCKREF" +
                        " INNER JOIN LG_FFF_DD_ORFICHE F WITH (NOLOCK) ON F.LOGICALREF = L.ORDFICHEREF" +
                        " INNER JOIN LG_FFF_UNITSETL U WITH (NOLOCK) ON U.LOGICALREF = L.UOMREF " +
                        "WHERE L.LINETYPE=0 AND L.GLOBTRANS=0 AND F.LOGICALREF="
        )
                .append(String.valueOf(o.ref))
                .append(" ORDER BY L.LINENO_")
                .toString();


        // Errors and OutOfMemoryError while starting the task are swallowed, so the tap then does
        // nothing visible.
        try {
            QueryTask queryTask = new QueryTask(activity, selectQuery, "TEMP_ORFICHEROW", true);
            queryTask.execute();
            queryTask.callback = new QueryTask.Callback() {

                public void onResult(boolean success) {
                    if (success) {
                        // The list is cleared only after a successful query, so on failure the
                        // previous order's lines stay in orderLines.
                        activity.orderLines.clear();
                        final SQLiteDatabase db = activity.dbHelper.getWritableDatabase();
                        // Each local row becomes one OrderLine built in the constructor's argument
                        // order: amount, shipped amount, code, name, unit code, unit ref, item
                        // ref, line id, price.
                        Cursor c1 = db.rawQuery("SELECT * FROM TEMP_ORFICHEROW", null);
                        if (c1.moveToFirst()) {
                            do {
                                activity.orderLines.add(
                                        activity.new OrderLine(
                                                StringUtils.getDouble(c1, "AMOUNT"),
                                                StringUtils.getDouble(c1, "shIppedamount"),
                                                c1.getString(c1.getColumnIndex("CODE")),
                                                c1.getString(c1.getColumnIndex("NAME")),
                                                c1.getString(c1.getColumnIndex("UNITCODE")),
                                                StringUtils.getInt(c1, "UOMREF"),
                                                StringUtils.getInt(c1, "ITEMREF"),
                                                StringUtils.getInt(c1, "LINEID"),
                                                StringUtils.getDouble(c1, "PRICE")
                                        )
                                );
                            } while (c1.moveToNext());
                        }
                        c1.close();
                        Objects.requireNonNull(activity);
                        final Dialog d = new Dialog(activity);
                        d.setContentView(R.layout.dialog_orderrows);
                        d.setTitle("Sipariş Satırları");
                        // Back presses and touches outside the dialog do not close it.
                        d.setCancelable(false);
                        Button btnDialog = d.findViewById(R.id.btndialog);
                        btnDialog.setOnClickListener(new DialogDismissListener3(activity, d));
                        ListView lv = d.findViewById(R.id.lvOrderRows);
                        // The adapter is given the activity's own orderLines list, the same one
                        // filled above.
                        lv.setAdapter(activity.new LineAdapter(activity.orderLines, activity, R.layout.orderstatusrows));
                        lv.setOnItemClickListener(new DismissOnItemClickListener(activity, d));
                        d.show();
                    }
                }
            };
        } catch (Exception | OutOfMemoryError ignored) {
        }
    }
}

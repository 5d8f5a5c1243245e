/*
 * Applies a stock choice from a list dialog to the order line being edited. It finds the record in
 * the current session's line set whose LOGICALREF equals the activity's lineRef, sets its STOCKREF
 * to the chosen item's id and refreshes the activity.
 */
package app.ui;

import android.content.DialogInterface;

import app.data.IdNamePair;
import app.data.Predicate;
import app.erp.records.LineSet;
import app.erp.records.Record;
import app.erp.records.TransactionPoster;

import app.common.PrintHelper;

import com.lanterex.commerce.OrderEnterActivity;

public class StockRefListener implements DialogInterface.OnClickListener {
    public final OrderEnterActivity activity;
    public final IdNamePair[] items;

    public StockRefListener(OrderEnterActivity activity, IdNamePair[] items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        TransactionPoster txn = (TransactionPoster) OrderEnterActivity.session;
        LineSet lineSet = (LineSet) txn.record.findField(activity.getLineTable()).getChildren();
        Record line = PrintHelper.findFirstInArray(lineSet.items, new Predicate() {
            @Override
            public boolean test(Object obj) {
                return ((Record) obj).findField("LOGICALREF").getValue().equals(StockRefListener.this.activity.lineRef);
            }
        });
        // If no line matches, nothing is changed, but the activity is still refreshed.
        if (line != null) {
            line.findField("STOCKREF").setValue(this.items[i].id);
        }
        activity.refresh();
    }
}

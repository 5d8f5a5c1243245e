/*
 * Dialog handler that saves the current order. It removes empty item lines from the session
 * record's line set and refreshes the activity. If STLINE still has lines, it sets the activity's
 * enabled flag from work setting 62 and the lines' units, then calls saveDocument.
 */
package app.ui;

import android.content.DialogInterface;

import com.lanterex.commerce.OrderEnterActivity;
import com.lanterex.commerce.OuterActivityHolder;

import app.common.PrintHelper;
import app.data.ItemSummary;
import app.data.Predicate;
import app.erp.records.LineSet;
import app.erp.records.Record;
import app.erp.records.TransactionPoster;

import java.util.ArrayList;

public class SaveOrderListener implements DialogInterface.OnClickListener {
    public final OuterActivityHolder owner;
    @Override
    public void onClick(DialogInterface dialog, int which){
        // These are the line records of the table named by the activity, read from the shared
        // OrderEnterActivity session.
        Record[] lineRecords = ((LineSet) ((TransactionPoster) OrderEnterActivity.session).record.findField(owner.activity.getLineTable()).getChildren()).items;
        // An item line (line type 0) with amount 0 counts as empty. Such lines are removed before
        // saving.
        ArrayList<Record> emptyRecords = PrintHelper.filterArray(lineRecords, new Predicate() {
            @Override
            public boolean test(Object element) {
                Record o = (Record) element;
                return o.findField("AMOUNT").getDoubleValue().equals(0d) && o.findField("LINETYPE").getIntValue().equals(0);
            }
        });
        // Removal walks the separately filtered list, so the line set is not changed while it is
        // being scanned.
        for (Record r : emptyRecords) {
            ((LineSet) ((TransactionPoster) OrderEnterActivity.session).record.findField(owner.activity.getLineTable()).getChildren()).removeItem(r);
        }
        owner.activity.refresh();
        if(((LineSet) ((TransactionPoster) OrderEnterActivity.session).record.findField("STLINE").getChildren()).items.length != 0) {
            owner.activity.enabled = false;
            // An empty value or "0" enables saving and "1" disables it. "2" enables it only when
            // no line unit contains Sipariş Dışı or Fazla. Any other value leaves it disabled.
            String assOrderPrivilege = owner.activity.database.getWorkInfoText(62);
            if (assOrderPrivilege.length() == 0 || assOrderPrivilege.equals("0")) owner.activity.enabled = true;
            if (assOrderPrivilege.equals("1")) owner.activity.enabled = false;
            if (assOrderPrivilege.equals("2")) {
                owner.activity.enabled = true;
                for (ItemSummary c : owner.activity.lines) {
                    if (c.unit.contains("Sipariş Dışı") || c.unit.contains("Fazla")) {
                        owner.activity.enabled = false;
                        break;
                    }
                }
            }
            if (!owner.activity.enabled)
                PrintHelper.showToast(owner.activity, "Sipariş Dışı veya Fazla işlem var, kayıt edilemez.");
            // saveDocument runs whether or not the toast was shown; only the enabled flag differs.
            owner.activity.saveDocument();
        }
    }

    public SaveOrderListener(OuterActivityHolder owner) {
        this.owner = owner;
    }
}

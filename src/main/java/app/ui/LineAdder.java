package app.ui;

import app.data.TransactionRecord;
import app.erp.records.LineSet;
import app.erp.records.Record;
import app.erp.records.TransactionPoster;
import com.lanterex.commerce.LinesEntryActivity;
import com.lanterex.commerce.OrderEnterActivity;

import java.util.HashMap;

/**
 * Adds one serial row to the activity's line list, but only when it is in neither the list nor a
 * slip already in the session header.
 */
public class LineAdder{
    public boolean added = false;
    public final LinesEntryActivity activity;

    public LineAdder(LinesEntryActivity a) {
        this.activity = a;
    }

    public boolean addLine(HashMap<String, Object> r) {

        // A row counts as listed when a line's warehouseId equals its SLREF and that line's
        // lineCount equals its STTRANSREF.
        TransactionRecord found = b.s.g.F(activity.lines, e -> ((TransactionRecord) e).warehouseId == b.s.g.i0(r.get("SLREF")).intValue()
                && ((TransactionRecord) e).lineCount == b.s.g.i0(r.get("STTRANSREF")).intValue());

        boolean serialFound = false;

        // Only header items with LINETYPE 0 are searched for an SLTRANS entry that has the same
        // SLREF and STTRANSREF.
        Iterable fiches = b.s.g.B(((LineSet) ((TransactionPoster) OrderEnterActivity.session).header.findField(activity.getDocRef()).getItems()).items, new LineTypeFilter());

        for (Object fis : fiches) {
            LineSet slT = (LineSet) ((Record) fis).findField("SLTRANS").getItems();
            Record tmp = (Record) b.s.g.E(slT.items, new SlipMatchFilter(r));

            // One match is enough, so the remaining items are not scanned.
            if (tmp != null) {
                serialFound = true;
                break;
            }
        }

        if (serialFound) {
            b.s.g.O(activity, "Listeye eklenmiş!");
        }

        // A duplicate in either place leaves the list unchanged and returns the current value of
        // added.
        if (found == null && !serialFound) {
            activity.lines.add(new TransactionRecord(
                    c.a.a.a.a_2.x(r, "LOGICALREF"),
                    c.a.a.a.a_2.x(r, "LOGICALREF"),
                    c.a.a.a.a_2.m(((TransactionPoster) OrderEnterActivity.session).header, "LOGICALREF"),
                    activity.clientRef,
                    activity.selectedLine,
                    c.a.a.a.a_2.x(r, "SLREF"),
                    b.s.g.j0(r.get("SLTYPE")).shortValue(),
                    b.s.g.j0(r.get("SLSTATE")).shortValue(),
                    c.a.a.a.a_2.x(r, "REMAMOUNT"),
                    c.a.a.a.a_2.o(r, "SLCODE"),
                    c.a.a.a.a_2.o(r, "SLNAME"),
                    c.a.a.a.a_2.x(r, "STTRANSREF"),
                    true,
                    c.a.a.a.a_2.x(r, "UOMREF"),
                    b.s.g.h0(r.get("UINFO1")).doubleValue(),
                    b.s.g.h0(r.get("UINFO2")).doubleValue(),
                    c.a.a.a.a_2.x(r, "REMAMOUNT")
            ));
            // added is never reset, so later calls on this instance return true even when they add
            // nothing.
            added = true;
        }
        return added;
    }

}

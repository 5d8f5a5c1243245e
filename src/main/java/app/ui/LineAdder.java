/*
 * Adds one serial-number row, given as a column map, to the activity's serialLines unless it is
 * already known. A row is known if serialLines has an entry whose warehouseId equals SLREF and
 * lineCount equals STTRANSREF, or if any LINETYPE 0 line of the session record already has an
 * SLTRANS child with the same SLREF and STTRANSREF. The result, also kept in added, is true only
 * when a new TransactionRecord was appended.
 */
package app.ui;

import app.common.PrintHelper;
import app.data.TransactionRecord;
import app.erp.records.LineSet;
import app.erp.records.Record;
import app.erp.records.TransactionPoster;
import app.util.StringUtils;
import com.lanterex.commerce.LinesEntryActivity;
import com.lanterex.commerce.OrderEnterActivity;

import java.util.HashMap;

public class LineAdder{
    public boolean added = false;
    public final LinesEntryActivity activity;

    public LineAdder(LinesEntryActivity a) {
        this.activity = a;
    }

    public boolean addLine(HashMap<String, Object> r) {

        TransactionRecord found = PrintHelper.findFirstMatch(activity.serialLines, e -> e.warehouseId == PrintHelper.toIntOrZero(r.get("SLREF")).intValue()
                && e.lineCount == PrintHelper.toIntOrZero(r.get("STTRANSREF")).intValue());

        boolean serialFound = false;

        // Only lines with LINETYPE 0 are searched, and the loop stops at the first one whose
        // SLTRANS children match.
        Iterable fiches = PrintHelper.filterArray(((LineSet) ((TransactionPoster) OrderEnterActivity.session).record.findField(activity.getLineTableName()).getChildren()).items, new LineTypeFilter());

        for (Object fis : fiches) {
            LineSet slT = (LineSet) ((Record) fis).findField("SLTRANS").getChildren();
            Record tmp = PrintHelper.findFirstInArray(slT.items, new SlipMatchFilter(r));

            if (tmp != null) {
                serialFound = true;
                break;
            }
        }

        // The toast appears only for a serial already on a session line; a duplicate found only in
        // serialLines is skipped silently.
        if (serialFound) {
            PrintHelper.showToast(activity, "Listeye eklenmiş!");
        }

        if (found == null && !serialFound) {
            // The row's LOGICALREF and REMAMOUNT are each passed twice, and the session record's
            // LOGICALREF plus the activity's lineRef and itemRef tie the new entry to the current
            // line.
            activity.serialLines.add(new TransactionRecord(
                    PrintHelper.toIntOrZero(r.get("LOGICALREF")),
                    PrintHelper.toIntOrZero(r.get("LOGICALREF")),
                    StringUtils.getInt(((TransactionPoster) OrderEnterActivity.session).record, "LOGICALREF"),
                    activity.lineRef,
                    activity.itemRef,
                    PrintHelper.toIntOrZero(r.get("SLREF")),
                    PrintHelper.toShortOrZero(r.get("SLTYPE")).shortValue(),
                    PrintHelper.toShortOrZero(r.get("SLSTATE")).shortValue(),
                    PrintHelper.toIntOrZero(r.get("REMAMOUNT")),
                    StringUtils.getMapValue(r, "SLCODE"),
                    StringUtils.getMapValue(r, "SLNAME"),
                    PrintHelper.toIntOrZero(r.get("STTRANSREF")),
                    true,
                    PrintHelper.toIntOrZero(r.get("UOMREF")),
                    PrintHelper.toDoubleOrZero(r.get("UINFO1")).doubleValue(),
                    PrintHelper.toDoubleOrZero(r.get("UINFO2")).doubleValue(),
                    PrintHelper.toIntOrZero(r.get("REMAMOUNT"))
            ));
            added = true;
        }
        return added;
    }

}

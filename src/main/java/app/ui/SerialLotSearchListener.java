/*
 * Click handler that searches the scanned serial or lot code for the item on the current line in
 * LinesEntryActivity and hands the rows to CursorResultHandler. It resets the activity's hidden
 * and error row lists on each click and clears the input field whether or not a search ran.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import app.util.StringUtils;

import com.lanterex.commerce.LinesEntryActivity;
import com.lanterex.commerce.OrderEnterActivity;
import com.lanterex.commerce.R;

import app.erp.records.TransactionPoster;

import java.util.ArrayList;

public class SerialLotSearchListener implements View.OnClickListener {
    public final LinesEntryActivity activity;

    public SerialLotSearchListener(LinesEntryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        String serialCode = ((EditText) activity.findViewById(R.id.etSeriLotOkut)).getText().toString().trim();
        activity.hiddenRows = new ArrayList();
        activity.errorRows = new ArrayList();
        // The header's TRCODE and SOURCEINDEX are narrowed to short; SOURCEINDEX is the warehouse
        // whose INVENNO the transactions must match.
        Short tranCode = ((TransactionPoster) OrderEnterActivity.session).record.findField("TRCODE").getIntValue().shortValue();
        Short warehouseIdx = ((TransactionPoster) OrderEnterActivity.session).record.findField("SOURCEINDEX").getIntValue().shortValue();
        serialCode.split("\\|");
        // quotes are doubled so the scanned code stays a literal in the SQL text
        String serialColumn = " AND (SERILOTN.CODE ='" + serialCode.replace("'", "''") + "')";

        // Serials of the line's item and track type with the scanned code are left-joined to
        // transactions in that warehouse with IOCODE 1 or 2 and REMAMOUNT above 0. A serial with
        // no such transaction still appears, with zeros and CHECKINVENNO -1.
        StringBuilder builder = new StringBuilder("SELECT SERILOTN.LOGICALREF SLREF, SERILOTN.CODE SLCODE, SERILOTN.NAME SLNAME, SERILOTN.SLTYPE, SERILOTN.STATE SLSTATE ,ISNULL(SLTRANS.LOGICALREF, 0) LOGICALREF, ISNULL(SLTRANS.INVENNO,-1) CHECKINVENNO, ISNULL(SLTRANS.REMAMOUNT, 0) REMAMOUNT, ISNULL(SLTRANS.STTRANSREF,0) STTRANSREF,  ISNULL(SLTRANS.UOMREF,0) UOMREF, ISNULL(SLTRANS.UINFO1,0) UINFO1, ISNULL(SLTRANS.UINFO2,0) UINFO2 FROM ");
        StringUtils.append(activity.dbHelper, builder, ".dbo.LG_FFF_DD_SERILOTN SERILOTN WITH (NOLOCK) LEFT OUTER JOIN ");
        String query = builder.append(activity.dbHelper.getFirmDbName())
                .append(".dbo.LG_FFF_DD_SLTRANS SLTRANS WITH (NOLOCK) ON (SERILOTN.LOGICALREF = SLTRANS.SLREF) AND (SLTRANS.INVENNO = ")
                .append(warehouseIdx)
                .append(") AND (SLTRANS.IOCODE IN(1,2)) AND (SLTRANS.REMAMOUNT > 0) WHERE (SERILOTN.ITEMREF = ")
                .append(activity.lineData.itemRef).append(") AND (SERILOTN.SLTYPE = ").append(String.valueOf(activity.lineData.trackType)).append(") ")
                .append(serialColumn).append(" ").toString();
        // An empty code runs no query; only the field is cleared.
        if (serialCode.length() != 0) {
            try {
                // Results go to the TEMP_SLTRANS_QUERY table, and the handler receives the
                // transaction code and the warehouse index.
                QueryTask task = new QueryTask(activity, query, "TEMP_SLTRANS_QUERY", true);
                task.execute();
                task.callback = new CursorResultHandler(activity, tranCode, warehouseIdx);
            } catch (Exception e) {
            } catch (OutOfMemoryError e2) {
                Toast.makeText(activity, "HATA :" + e2.toString(), Toast.LENGTH_LONG).show();
            }
        }
        ((EditText) activity.findViewById(R.id.etSeriLotOkut)).setText("");
    }
}

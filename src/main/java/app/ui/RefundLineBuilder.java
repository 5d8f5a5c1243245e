/*
 * Adds one row to the held table for each source line it is given, copying the stock reference,
 * price and unit reference. A source whose LINEEXP contains "OUT" becomes a sales line with its
 * amount in SALESAMOUNT and zero refund. Any other source becomes a refund line with its amount in
 * REFUNDAMOUNT and zero sales. DIFFERENCE and TOTAL always start at zero.
 */
package app.ui;

import app.data2.Cell;
import app.data2.Row;
import app.data2.Table;

import com.lanterex.commerce.ChangeItemActivity;

public class RefundLineBuilder {
    public final Table table;

    public RefundLineBuilder(ChangeItemActivity activity, Table table) {
        this.table = table;
    }

    public void addRefundLine(Row source) {
        Row row = this.table.newRow();
        Cell stockref = row.findCell("STOCKREF");
        stockref.value = source.findCell("STOCKREF").getInt();
        String amountfield;
        // The check is case-sensitive: "OUTGOING" matches, but "out" does not.
        if (source.findCell("LINEEXP").getString().contains("OUT"))
        {
            row.findCell("REFUNDAMOUNT").value = 0.0;
            amountfield = "AMOUNT";
            row.findCell("SALESAMOUNT").value= source.findCell(amountfield).getDouble();
        }
        else
        {
            row.findCell("REFUNDAMOUNT").value = source.findCell("AMOUNT").getDouble();
            row.findCell("SALESAMOUNT").value= 0.0;
        }
        row.findCell("DIFFERENCE").value = 0.0;
        row.findCell("PRICE").value = source.findCell("PRICE").getDouble();
        row.findCell("TOTAL").value = 0.0;
        row.findCell("UOMREF").value = source.findCell("UOMREF").getInt();
        // Each call appends a new row, so passing the same source twice adds two rows.
        this.table.rows.add(row);
    }
}

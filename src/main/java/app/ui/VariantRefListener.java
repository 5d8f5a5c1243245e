/*
 * Sets the VARIANTREF field of the given record to the id of the chosen item. The clicked position
 * is used directly as an index into items, so items must be in the dialog's order.
 */
package app.ui;

import android.content.DialogInterface;

import app.data.IdNamePair;
import app.erp.records.Record;

import com.lanterex.commerce.OrderEnterActivity;

public class VariantRefListener implements DialogInterface.OnClickListener {
    public final Record quantityHolder;
    public final IdNamePair[] items;

    public VariantRefListener(OrderEnterActivity activity, Record quantityHolder, IdNamePair[] items) {
        this.quantityHolder = quantityHolder;
        this.items = items;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.quantityHolder.findField("VARIANTREF").setValue(this.items[i].id);
    }
}

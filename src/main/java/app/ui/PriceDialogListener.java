/*
 * Shows a price dialog for the item loaded in the price activity, doing nothing while priceInfo is
 * null. Two sections are hidden (8 is View.GONE), the query button is wired and clicked at once so
 * prices load immediately, and the close button dismisses the dialog.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

import com.lanterex.commerce.R;
import com.lanterex.commerce.SeePriceActivity;

public class PriceDialogListener implements View.OnClickListener {
    public final SeePriceActivity activity;
    public PriceDialogListener(SeePriceActivity a) { activity = a; }
    public void onClick(View view) {
        if (activity.priceInfo != null) {
            SeePriceActivity a = activity;
            Integer ref = a.priceInfo.itemRef;
            Dialog dialog = new Dialog(a);
            dialog.setContentView(R.layout.prices);
            dialog.setTitle("Fiyatlar");
            dialog.findViewById(R.id.llpriceview).setVisibility(8);
            dialog.findViewById(R.id.llpricesorgu).setVisibility(8);
            dialog.findViewById(R.id.btnFiyatSorgula).setOnClickListener(new PriceListClickListener(a, ref, dialog));
            dialog.findViewById(R.id.btnFiyatSorgula).performClick();
            dialog.show();
            dialog.findViewById(R.id.btnClose).setOnClickListener(new DialogDismissListener(a, dialog));
        }
    }
}

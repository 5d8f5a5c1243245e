/*
 * Closes the dialog it was given when its view is clicked; the price activity argument is not
 * stored.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

import com.lanterex.commerce.SeePriceActivity;

public class DialogDismissListener implements View.OnClickListener {
    public final Dialog dialog;

    public DialogDismissListener(SeePriceActivity priceActivity, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}

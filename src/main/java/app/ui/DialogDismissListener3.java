/*
 * Click listener that closes the dialog given to its constructor; the activity argument is
 * accepted but not stored.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

import com.lanterex.commerce.OrderStatusActivity;

public class DialogDismissListener3 implements View.OnClickListener {

    public final Dialog dialog;

    public DialogDismissListener3(OrderStatusActivity activity, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}

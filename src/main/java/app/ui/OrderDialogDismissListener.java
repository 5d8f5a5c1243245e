/*
 * Dialog button handler whose only effect is dismissing the clicked dialog, whichever button it is
 * attached to.
 */
package app.ui;

import android.content.DialogInterface;

import com.lanterex.commerce.OrderEnterActivity;

public class OrderDialogDismissListener implements DialogInterface.OnClickListener {
    public OrderDialogDismissListener(OrderEnterActivity orderEnterActivity) {
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}

/*
 * Dialog button handler whose sole action is dismissing the dialog; the activity argument is not
 * stored.
 */
package app.ui;

import android.content.DialogInterface;

import com.lanterex.commerce.OrderEnterActivity;

public class OrderEnterDismissListener implements DialogInterface.OnClickListener {
    public OrderEnterDismissListener(OrderEnterActivity activity) { }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}

/*
 * Closes the dialog given to the constructor as soon as any item of the attached adapter view is
 * clicked, whatever its position or id.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import com.lanterex.commerce.OrderStatusActivity;

/**
 * OnItemClickListener that simply dismisses the dialog when an item is clicked.
 */
public class DismissOnItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * The dialog that every item click dismisses.
     */
    public final Dialog dialog;

    public DismissOnItemClickListener(OrderStatusActivity siparisDurumuActivity, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dialog.dismiss();
    }

}

/*
 * Click handler that closes the dialog passed in at construction; the activity parameter is
 * unused.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

import com.lanterex.commerce.MaterialsActivity;

public class MaterialsDialogDismissListener implements View.OnClickListener{
    public final Dialog dialog;

    public MaterialsDialogDismissListener( MaterialsActivity activity, Dialog dilog){
        this.dialog = dilog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}

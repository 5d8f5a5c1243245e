/*
 * Dialog button handler whose only action is to dismiss the dialog the click came from.
 */
package app.ui;

import android.content.DialogInterface;

import com.lanterex.commerce.KelebekActivity;

public class DismissClickListener implements DialogInterface.OnClickListener {
   public DismissClickListener(KelebekActivity activity) {
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
   }
}

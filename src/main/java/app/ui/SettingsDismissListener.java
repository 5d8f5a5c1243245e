/*
 * Click handler that dismisses the settings dialog it was given; the activity argument is unused.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;

import com.lanterex.commerce.SettingActivity;

public class SettingsDismissListener implements View.OnClickListener {
    public final Dialog dialog;

    public SettingsDismissListener(SettingActivity activity, Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}

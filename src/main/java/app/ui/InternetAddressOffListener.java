/*
 * Click handler that writes InternetAddressCheck as "0" and InternetAddressCheckTwo as "1" into
 * the shared AppSettings instance and unchecks the held check box.
 */
package app.ui;

import android.view.View;
import android.widget.CheckBox;

import app.data.AppSettings;

import com.lanterex.commerce.SettingActivity;

// Selects the second internet address and clears the other check box
public class InternetAddressOffListener implements View.OnClickListener {
    public final CheckBox checkBox;

    /**
     * The activity is not kept; only the other check box is needed.
     */
    public InternetAddressOffListener(SettingActivity activity, CheckBox checkBox) {
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View v) {
        checkBox.setChecked(false);
        AppSettings settings = AppSettings.Holder.instance;
        // Both keys are written on every click, so after this listener or its counterpart runs
        // they always hold opposite values.
        settings.put("InternetAddressCheck", "0");
        settings.put("InternetAddressCheckTwo", "1");
    }
}

/*
 * Click handler that writes InternetAddressCheck as "1" and InternetAddressCheckTwo as "0" into
 * the shared AppSettings instance and unchecks the held check box.
 */
package app.ui;

import android.view.View;
import android.widget.CheckBox;

import app.data.AppSettings;

import com.lanterex.commerce.SettingActivity;

// Selects the first internet address and clears the other check box
public class InternetAddressOnListener implements View.OnClickListener {
    public final CheckBox checkBox;

    /**
     * The activity is not kept; only the other check box is needed.
     */
    public InternetAddressOnListener(SettingActivity activity, CheckBox checkBox) {
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(View v) {
        checkBox.setChecked(false);
        AppSettings settings = AppSettings.Holder.instance;
        // Both keys are written on every click, so after this listener or its counterpart runs
        // they always hold opposite values.
        settings.put("InternetAddressCheck", "1");
        settings.put("InternetAddressCheckTwo", "0");
    }
}

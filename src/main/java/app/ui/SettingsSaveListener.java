/*
 * Validates and saves one or two server addresses entered in a settings dialog. Spaces are
 * stripped, each address is split into a host and an optional port, and both parts are checked
 * against SettingActivity's hostPattern and portPattern. The first address is saved before the
 * second is checked. The dialog closes only when every entered address passes; otherwise an error
 * toast names which address failed.
 */
package app.ui;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import app.data.AppSettings;

import com.lanterex.commerce.SettingActivity;

public class SettingsSaveListener implements View.OnClickListener {
    public final SettingActivity activity;
    public final EditText addressField;
    public final EditText addressTwoField;
    public final CheckBox primaryCheckBox;
    public final CheckBox secondaryCheckBox;
    public final Dialog dialog;

    public SettingsSaveListener(SettingActivity activity, EditText addressField, EditText addressTwoField, CheckBox primaryCheckBox, CheckBox secondaryCheckBox, Dialog dialog) {
        this.activity = activity;
        this.addressField = addressField;
        this.addressTwoField = addressTwoField;
        this.primaryCheckBox = primaryCheckBox;
        this.secondaryCheckBox = secondaryCheckBox;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        EditText firstField = this.addressField;
        // All spaces are removed, not only those at the ends, so "name : 8080" becomes name:8080.
        String address1 = firstField.getText().toString().trim().replace(" ", "");
        EditText secondField = this.addressTwoField;
        String address2 = secondField.getText().toString().trim().replace(" ", "");
        // If neither checkbox is ticked, the primary one is ticked, so one choice is always
        // selected.
        if (!this.primaryCheckBox.isChecked() && !this.secondaryCheckBox.isChecked()) {
            this.primaryCheckBox.setChecked(true);
            this.secondaryCheckBox.setChecked(false);
        }
        // A ticked secondary box with no second address is rejected before anything is saved.
        if (this.secondaryCheckBox.isChecked() && address2.length() == 0) {
            Toast.makeText(this.activity, "2. Ip 'niz hatalı, kontrol ediniz. ", 1).show();
            return;
        }
        String host1 = null;
        String port1 = null;
        String host2 = null;
        String port2 = null;
        boolean ok = true;
        // An address may carry a port after ':'
        if (address1.indexOf(':') > 0) {
            // The address is split at the first colon, so name:8080 gives host name and port 8080.
            // A colon in first position is not treated as a separator, and the whole text becomes
            // the host.
            host1 = address1.substring(0, address1.indexOf(':'));
            port1 = address1.substring(address1.indexOf(':') + 1);
        } else {
            host1 = address1;
        }
        if (host1 != null && !SettingActivity.hostPattern.matcher(host1).matches()) {
            ok = Boolean.FALSE;
        }
        // An address without a port skips the port check. The full address, port included, is what
        // gets stored.
        if (ok && (port1 == null || SettingActivity.portPattern.matcher(port1).matches())) {
            AppSettings settings = AppSettings.Holder.instance;
            settings.put("InternetAddress", address1);
            // An empty second address is stored as empty, replacing any earlier value, and closes
            // the dialog.
            if (address2.length() == 0) {
                settings.put("InternetAddressTwo", address2);
                this.dialog.dismiss();
            }
            if (address2.length() > 0) {
                boolean ok2 = true;
                if (address2.indexOf(':') > 0) {
                    host2 = address2.substring(0, address2.indexOf(':'));
                    port2 = address2.substring(address2.indexOf(':') + 1);
                } else {
                    host2 = address2;
                }
                if (host2 != null && !SettingActivity.hostPattern.matcher(host2).matches()) {
                    ok2 = Boolean.FALSE;
                }
                if (ok2 && (port2 == null || SettingActivity.portPattern.matcher(port2).matches())) {
                    settings.put("InternetAddressTwo", address2);
                    this.dialog.dismiss();
                    return;
                }
                // The first address has already been saved at this point, even though the second
                // is rejected.
                Toast.makeText(this.activity, "2. Ip 'niz hatalı, kontrol ediniz. ", 1).show();
                return;
            }
            return;
        }
        Toast.makeText(this.activity, "1. Ip 'niz hatalı, kontrol ediniz. ", 1).show();
    }
}

package com.lanterex.commerce;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import app.data.AppSettings;
import app.ui.InternetAddressOffListener;
import app.ui.InternetAddressOnListener;
import app.ui.SettingsDismissListener;
import app.ui.SettingsSaveListener;

import java.util.regex.Pattern;

/**
 * Connection settings: the two server addresses (host or host:port) and which one the sync uses,
 * kept in AppSettings as InternetAddress, InternetAddressTwo, InternetAddressCheck and
 * InternetAddressCheckTwo. The screen is one dialog; closing it closes the screen.
 */
public class SettingActivity extends Activity {
    /** An IPv4 address, or a host name whose last label starts with a letter. */
    public static final Pattern hostPattern = Pattern.compile(
            "((25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1[0-9]{2}|[1-9]?[0-9])"
                    + "|([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)*[A-Za-z]([A-Za-z0-9-]*[A-Za-z0-9])?");
    /** A port number, 1 to 65535. */
    public static final Pattern portPattern = Pattern.compile(
            "[1-9][0-9]{0,3}|[1-5][0-9]{4}|6[0-4][0-9]{3}|65[0-4][0-9]{2}|655[0-2][0-9]|6553[0-5]");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.activity_setting);
        dialog.setTitle("Bağlantı Ayarları");

        EditText addressField = (EditText) dialog.findViewById(R.id.etInternetAddress);
        EditText addressTwoField = (EditText) dialog.findViewById(R.id.etInternetAddressTwo);
        CheckBox primaryCheckBox = (CheckBox) dialog.findViewById(R.id.cbInternetAddress);
        CheckBox secondaryCheckBox = (CheckBox) dialog.findViewById(R.id.cbInternetAddressTwo);

        AppSettings settings = AppSettings.Holder.instance;
        addressField.setText(settings.getProperty("InternetAddress"));
        addressTwoField.setText(settings.getProperty("InternetAddressTwo"));
        // The box that is ticked is the address TransferService.getInfo picks.
        String check = settings.getProperty("InternetAddressCheck");
        String checkTwo = settings.getProperty("InternetAddressCheckTwo");
        boolean second = checkTwo != null && checkTwo.contains("1") && (check == null || !check.contains("1"));
        primaryCheckBox.setChecked(!second);
        secondaryCheckBox.setChecked(second);

        primaryCheckBox.setOnClickListener(new InternetAddressOnListener(this, secondaryCheckBox));
        secondaryCheckBox.setOnClickListener(new InternetAddressOffListener(this, primaryCheckBox));
        dialog.findViewById(R.id.btnSettingSave).setOnClickListener(
                new SettingsSaveListener(this, addressField, addressTwoField, primaryCheckBox, secondaryCheckBox, dialog));
        dialog.findViewById(R.id.btnSettingCancel).setOnClickListener(new SettingsDismissListener(this, dialog));
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                finish();
            }
        });
        dialog.show();
    }
}

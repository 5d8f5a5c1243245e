/*
 * Dialog button handler that reconnects the label screen to the Bluetooth device whose address is
 * typed in its address field, and shows any failure as an alert.
 */
package app.ui;

import android.content.DialogInterface;
import android.util.Log;

import app.common.PrintHelper;

import com.lanterex.commerce.LabelActivity;

import java.io.IOException;

public class BluetoothConnectListener implements DialogInterface.OnClickListener {
    public final LabelActivity activity;

    public BluetoothConnectListener(LabelActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            // Disconnect runs first. If it throws IOException, the connect attempt is skipped and
            // the error is shown instead.
            LabelActivity.disconnect(activity);
            // getRemoteDevice throws IllegalArgumentException for a malformed hardware address,
            // and the first catch shows that as an alert.
            LabelActivity.connect(activity, activity.bluetoothAdapter.getRemoteDevice(activity.addressField.getText().toString()));
        } catch (IllegalArgumentException e) {
            Log.e("BluetoothConnectMenu", e.getMessage(), e);
            PrintHelper.showAlert("Alert", e.getMessage(),activity.context);

        } catch (IOException e2) {
            Log.e("BluetoothConnectMenu", e2.getMessage(), e2);
            PrintHelper.showAlert("Alert", e2.getMessage(),activity.context);
        }
    }

}

package app.pos.core;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

/**
 * Opens the barcode scanner from the barcode dialog. The scanned text comes back to the
 * activity's onActivityResult as request 0 with the SCAN_RESULT extra. With the box checked the
 * scanner reads QR codes, otherwise barcodes.
 */
public class ScannerButtonListener implements View.OnClickListener {
    public final Activity activity;
    public final CheckBox qrCheck;

    public ScannerButtonListener(Activity activity, CheckBox qrCheck) {
        this.activity = activity;
        this.qrCheck = qrCheck;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", qrCheck.isChecked() ? "QR_CODE_MODE" : "ONE_D_MODE");
        activity.startActivityForResult(intent, 0);
    }
}

package core.pos.main;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * Opens the barcode scanner app (the price screen, the serial/lot tab of the line screen). The scanned
 * text comes back to the activity's onActivityResult as request 0 with the SCAN_RESULT extra.
 */
public class ScanButtonListener implements View.OnClickListener {
    public final Activity activity;

    public ScanButtonListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        activity.startActivityForResult(intent, 0);
    }
}

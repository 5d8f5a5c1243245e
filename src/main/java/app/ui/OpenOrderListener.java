/*
 * Click handler that reopens a saved order from its label text. It splits the text on underscores
 * into document type, transaction code, customer reference and cypher code, dismisses the home
 * screen's current dialog, and starts the order entry screen with those values. The full label
 * text is passed as the serialize file name. Nothing happens when the data key is null.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanterex.commerce.HomeActivity;
import com.lanterex.commerce.OrderEnterActivity;

public class OpenOrderListener implements View.OnClickListener {
    public final HomeActivity activity;
    public final String dataKey;
    public final TextView label;

    @Override
    public void onClick(final View v) {
        if (this.dataKey != null) {
            // Needs at least four parts. For example, "ABC_8_123_X" gives DOC "ABC", Trcode 8,
            // clcard_logicalref 123 and CYPHCODE "X". Fewer parts or non-numeric fields throw
            // inside the try, and no screen is started.
            final String[] split = this.label.getText().toString().split("_");
            final AlertDialog currentDialog = this.activity.currentDialog;
            if (currentDialog != null) {
                currentDialog.dismiss();
            }
            this.activity.currentDialog = null;
            try {
                final Intent intent = new Intent(this.activity, OrderEnterActivity.class);
                intent.putExtra("clcard_logicalref", Integer.valueOf(split[2]));
                intent.putExtra("DOC", split[0]);
                intent.putExtra("Trcode", Short.valueOf(split[1]));
                // A fourth part containing "null" anywhere is sent as an empty cypher code.
                intent.putExtra("CYPHCODE", split[3].contains("null") ? "" : split[3]);
                intent.putExtra("SerializeFileName", this.label.getText().toString());
                this.activity.startActivity(intent);
            } catch (Exception ex) {
            }
        }
    }

    public OpenOrderListener(final HomeActivity activity, final String dataKey, final TextView label) {
        this.activity = activity;
        this.dataKey = dataKey;
        this.label = label;
    }
}

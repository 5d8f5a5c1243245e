/*
 * Dialog button handler that does nothing on click; the label screen passed to its constructor is
 * not kept.
 */
package app.ui;

import android.content.DialogInterface;

import com.lanterex.commerce.LabelActivity;

public class NoOpLabelListener implements android.content.DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    public NoOpLabelListener(LabelActivity activity) {

    }
}

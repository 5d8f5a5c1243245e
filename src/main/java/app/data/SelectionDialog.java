/*
 * Shows a list dialog whose entries are the code of each ClientRecord row and passes the tapped
 * row to the OrderListener.
 */
package app.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import app.ui.OrderListener;

import java.util.List;

/** A list picker over ClientRecord rows (shown by their code); the chosen row goes to the listener. */
public class SelectionDialog {
    public final Activity activity;
    public final OrderListener listener;
    public AlertDialog dialog;

    public SelectionDialog(Activity activity, OrderListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void show(final List<ClientRecord> rows, String title) {
        String[] captions = new String[rows.size()];
        // Captions follow the list's order, so the index a click reports is also the index into
        // rows.
        for (int i = 0; i < captions.length; i++) captions[i] = rows.get(i).code;
        dialog = new AlertDialog.Builder(activity).setTitle(title)
                .setItems(captions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // which is the tapped caption's position; the listener gets the whole row,
                        // not only its code.
                        listener.accept(rows.get(which));
                    }
                }).show();
    }
}

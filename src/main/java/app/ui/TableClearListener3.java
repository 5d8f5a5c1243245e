/*
 * Dialog button handler that removes every view from the given table layout and dismisses the
 * dialog; the holder argument is not stored.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.TableLayout;

public class TableClearListener3 implements DialogInterface.OnClickListener {
    public final TableLayout table;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.table.removeAllViews();
        dialog.dismiss();
    }

    public TableClearListener3(ActivityHolder holder, TableLayout table) {
        this.table = table;
    }
}

/*
 * Dialog button handler that empties the given table layout and its scroll view and closes the
 * dialog without reloading anything. Unlike the reload handler, it keeps no activity reference.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.ScrollView;
import android.widget.TableLayout;

import com.lanterex.commerce.MaterialsActivity;

public class MaterialsTableClearListener implements DialogInterface.OnClickListener {
    public final TableLayout layout;
    public final ScrollView scrollView;

    public MaterialsTableClearListener(MaterialsActivity materialsActivity, TableLayout tableLayout, ScrollView scrollView) {
        this.layout = tableLayout;
        this.scrollView = scrollView;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.layout.removeAllViews();
        this.scrollView.removeAllViews();
        dialogInterface.dismiss();
    }
}

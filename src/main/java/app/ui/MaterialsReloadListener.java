/*
 * Dialog button handler that empties the given table and scroll view, asks the activity to reload
 * its materials list and then dismisses the dialog.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.ScrollView;
import android.widget.TableLayout;

import com.lanterex.commerce.MaterialsActivity;

public class MaterialsReloadListener implements DialogInterface.OnClickListener {
    public final MaterialsActivity activity;
    public final TableLayout layout;
    public final ScrollView scrollView;

    public MaterialsReloadListener(MaterialsActivity activity, TableLayout tableLayout, ScrollView scrollView) {
        this.activity = activity;
        this.layout = tableLayout;
        this.scrollView = scrollView;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Both containers are emptied before the reload, so their previous content does not stay
        // on screen.
        this.layout.removeAllViews();
        this.scrollView.removeAllViews();
        int flag = MaterialsActivity.DEFAULT_FLAG;
        this.activity.reloadList();
        dialogInterface.dismiss();
    }
}

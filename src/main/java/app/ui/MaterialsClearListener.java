/*
 * Serves as a dialog button handler: removes every child view from both the table layout and the
 * scroll view, then dismisses the dialog; the activity argument is not stored.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.ScrollView;
import android.widget.TableLayout;

import com.lanterex.commerce.MaterialsActivity;

public class MaterialsClearListener implements DialogInterface.OnClickListener {
    public final TableLayout layout;
    public final ScrollView scroll;

    public MaterialsClearListener(MaterialsActivity a,
                       TableLayout layout, ScrollView scroll) {
        this.layout = layout; this.scroll = scroll;
    }

    @Override public void onClick(DialogInterface d, int w) {
        layout.removeAllViews();
        scroll.removeAllViews();
        d.dismiss();
    }
}

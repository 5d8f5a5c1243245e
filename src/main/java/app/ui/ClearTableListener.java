/*
 * This dialog-button handler removes all child views from the given container, table and scroller.
 * It then asks the forwarding screen to show its filter dialog again. Any of the three views may
 * be null and is then skipped.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import com.lanterex.commerce.KelebekForwarding;

public class ClearTableListener implements DialogInterface.OnClickListener {
    public final LinearLayout container;
    public final TableLayout table;
    public final HorizontalScrollView scroller;
    public final KelebekForwarding forwarding;

    public ClearTableListener(KelebekForwarding forwarding, LinearLayout container, TableLayout table, HorizontalScrollView scroller) {
        this.forwarding = forwarding;
        this.container = container;
        this.table = table;
        this.scroller = scroller;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (container != null) {
            container.removeAllViews();
        }

        if (table != null) {
            table.removeAllViews();
        }

        if (scroller != null) {
            scroller.removeAllViews();
        }

        // This runs after the clearing, so the filter dialog opens over views that are already
        // empty.
        forwarding.showFilterDialog();
    }
}

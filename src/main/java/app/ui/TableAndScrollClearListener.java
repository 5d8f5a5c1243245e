/*
 * Clears a materials screen from a dialog button: every child of the table layout and of the
 * scroll view is removed, then the dialog is dismissed. It behaves the same as
 * MaterialsClearListener.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.ScrollView;
import android.widget.TableLayout;

import com.lanterex.commerce.MaterialsActivity;

public class TableAndScrollClearListener implements DialogInterface.OnClickListener  {

        public final TableLayout layout;
        public final ScrollView scroll;

        public TableAndScrollClearListener(MaterialsActivity a,
                           TableLayout layout,
                           ScrollView scroll) {
            this.layout = layout;
            this.scroll = scroll;
        }

        @Override
        public void onClick(DialogInterface d, int which) {
            layout.removeAllViews();
            scroll.removeAllViews();
            d.dismiss();
        }
    }

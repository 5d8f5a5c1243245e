/*
 * Pairs a materials screen with one of its table layouts, so listeners can reach both through one
 * reference.
 */
package app.ui;

import android.widget.TableLayout;

import com.lanterex.commerce.MaterialsActivity;

public class ActivityHolder {
    public final MaterialsActivity activity;
    public final TableLayout table;

    public ActivityHolder(MaterialsActivity activity, TableLayout table) {
        this.activity = activity;
        this.table = table;
    }
}

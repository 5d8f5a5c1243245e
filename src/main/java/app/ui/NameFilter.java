/*
 * Predicate that accepts a DocumentLine when at least one of its parts has a label equal to name.
 * The per-part check is a ReferenceMatchFilter that reads name back from this filter.
 */
package app.ui;

import app.common.PrintHelper;
import app.data.DocumentLine;
import app.data.Predicate;

import com.lanterex.commerce.KelebekActivity;

public class NameFilter implements Predicate {
    public final String name;

    public NameFilter(KelebekActivity.BarcodeParser parser, String str) {
        this.name = str;
    }

    @Override
    public boolean test(Object obj) {
        if (PrintHelper.findFirstInList(((DocumentLine) obj).parts, new ReferenceMatchFilter(this)) != null) {
            return true;
        }
        return false;
    }
}

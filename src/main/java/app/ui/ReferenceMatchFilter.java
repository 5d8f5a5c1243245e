/*
 * Predicate that accepts a LinePart whose label equals the owning NameFilter's name, read from
 * that filter on every test.
 */
package app.ui;

import app.data.LinePart;
import app.data.Predicate;

public class ReferenceMatchFilter implements Predicate {
    public final NameFilter nameFilter;

    public ReferenceMatchFilter(NameFilter nameFilter) {
        this.nameFilter = nameFilter;
    }

    @Override
    public boolean test(Object obj) {
        if (((LinePart) obj).label.equals(this.nameFilter.name)) {
            return true;
        }
        return false;
    }
}

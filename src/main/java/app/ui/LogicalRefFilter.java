package app.ui;

import app.data.LinePart;
import app.data.Predicate;

/**
 * Predicate that accepts a LinePart row when its count equals the value given to the constructor;
 * the context argument is not stored.
 */
public class LogicalRefFilter implements Predicate {
    public final int value;

    public LogicalRefFilter(ListContext context, int value) {
        this.value = value;
    }

    @Override
    public boolean test(Object row) {
        return ((LinePart) row).count.equals(value);
    }
}

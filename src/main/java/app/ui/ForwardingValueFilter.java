/*
 * Predicate that accepts a LinePart whose label equals the stored value exactly, case included; a
 * non-LinePart input fails the cast with ClassCastException.
 */
package app.ui;

import app.data.LinePart;
import app.data.Predicate;

import com.lanterex.commerce.KelebekForwarding;

public class ForwardingValueFilter implements Predicate {
    public final String value;

    public ForwardingValueFilter(KelebekForwarding kf, String value) {
        this.value = value;
    }

    @Override
    public boolean test(Object e) {
        LinePart e2 = (LinePart) e;
        return e2.label.equals(value);
    }
}

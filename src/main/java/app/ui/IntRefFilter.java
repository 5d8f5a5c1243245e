/*
 * Predicate that accepts a LinePart whose count equals the given int. The int is boxed first, so
 * the comparison is by value.
 */
package app.ui;

import app.data.LinePart;
import app.data.Predicate;

import com.lanterex.commerce.KelebekActivity;

public class IntRefFilter implements Predicate {
    public final int ref;

    public IntRefFilter(KelebekActivity.BarcodeParser parser, int i) {
        this.ref = i;
    }

    @Override
    public boolean test(Object obj) {
        if (((LinePart) obj).count.equals(Integer.valueOf(this.ref))) {
            return true;
        }
        return false;
    }
}

/*
 * Predicate that matches a LinePart whose count equals the target id given at construction; the
 * activity argument is ignored.
 */
package app.ui;

import app.data.LinePart;
import app.data.Predicate;

import com.lanterex.commerce.KelebekActivity;

public class ItemIdMatcher implements Predicate {
    public final int targetId;

    public ItemIdMatcher(KelebekActivity activity, int targetId) {
        this.targetId = targetId;
    }

    @Override
    public boolean test(Object item) {
        LinePart part = (LinePart) item;
        // targetId is boxed to Integer, so a count of another numeric type never matches, and a
        // null count throws.
        return part.count.equals(targetId);
    }
}

/*
 * Predicate that matches a Record whose LOGICALREF field value equals the activity's lineRef.
 */
package app.ui;

import app.data.Predicate;
import app.erp.records.Record;

import com.lanterex.commerce.OrderEnterActivity;

public class OrderEnterKeyMatcher implements Predicate {
    public final OrderEnterActivity activity;

    public OrderEnterKeyMatcher(OrderEnterActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean test(Object item) {
        Record record = (Record) item;
        // lineRef is read on every test, so later changes are followed; the values must have the
        // same type, and a null field value throws.
        return record.findField("LOGICALREF").getValue().equals(activity.lineRef);
    }
}

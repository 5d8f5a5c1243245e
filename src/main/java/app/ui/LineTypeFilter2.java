/*
 * Predicate over Record objects that accepts one only when its LINETYPE field's value equals the
 * Integer 0 or 5; the constructor argument is not stored.
 */
package app.ui;

import app.data.Predicate;
import app.erp.records.Record;

import com.lanterex.commerce.OrderEnterActivity;

public class LineTypeFilter2 implements Predicate {

    public LineTypeFilter2(OrderEnterActivity.CodeFilter codeFilter) {}

    @Override
    public boolean test(Object o) {
        Record record = (Record) o;
        return record.findField("LINETYPE").getValue().equals(0)
                || record.findField("LINETYPE").getValue().equals(5);
    }
}

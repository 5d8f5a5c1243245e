/*
 * Accepts a record only when its LINETYPE field value equals the Integer 0.
 */
package app.ui;

import app.data.Predicate;
import app.erp.records.Record;

public  class LineTypeFilter implements Predicate {


        @Override
        public boolean test(Object current) {
        return ((Record) current).findField("LINETYPE").getValue().equals(0);
    }
}

/*
 * Filters records down to lines that are linked to an order and carry the stock and unit held by
 * an OrderCounters key.
 */
package app.ui;

import app.data.Predicate;
import app.erp.records.Record;
import app.util.StringUtils;

// Matches order-linked lines of the key's stock and unit.
public class ItemFilter implements Predicate {
   public final OrderCounters key;

   @Override
   public boolean test(Object item) {
      Record record = (Record)item;
      Object stockRef = record.findField("STOCKREF").getValue();
      Object keyStockRef = this.key.quantity;
      // A line with a zero ORDTRANSREF or ORDFICHEREF never matches. STOCKREF is compared with
      // key.quantity and UOMREF with key.amount, both using equals.
      if(stockRef.equals(keyStockRef) && record.findField("UOMREF").getValue().equals(this.key.amount) && StringUtils.getInt(record, "ORDTRANSREF") != 0 && StringUtils.getInt(record, "ORDFICHEREF") != 0) {
         return true;
      } else {
         return false;
      }
   }

   public ItemFilter(Object task, OrderCounters key) {
      this.key = key;
   }
}

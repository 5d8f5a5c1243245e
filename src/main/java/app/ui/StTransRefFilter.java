/*
 * Predicate that accepts a record only when its STTRANSREF field, read as an int, equals the
 * transRef given at construction.
 */
package app.ui;

import app.data.Predicate;
import app.erp.records.Record;
import app.util.StringUtils;
import com.lanterex.commerce.LinesEntryActivity;

public class StTransRefFilter implements Predicate {
   public final int transRef;

   public StTransRefFilter(LinesEntryActivity activity, int transRef) {
      this.transRef = transRef;
   }

   @Override
   public boolean test(Object item) {
      int value = StringUtils.getInt((Record)item, "STTRANSREF");
      boolean matched;
      if(value == this.transRef) {
         matched = true;
      } else {
         matched = false;
      }

      return matched;
   }
}

/*
 * Predicate that matches rows whose STOCKREF cell value equals, by equals, the STOCKREF of the row
 * given at construction.
 */
package app.ui;

import app.data.Predicate;
import app.data2.Row;
import com.lanterex.commerce.ChangeItemActivity;

public class LineMatcher implements Predicate {
   public final Row row;

   public LineMatcher(ChangeItemActivity activity, Row row) {
      this.row = row;
   }

   @Override
   public boolean test(Object item) {
      return ((Row)item).findCell("STOCKREF").getValue().equals(this.row.findCell("STOCKREF").getValue());
   }
}

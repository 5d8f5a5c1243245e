/*
 * Matches a record whose SLREF and STTRANSREF field values equal the row map's values after
 * PrintHelper.toIntOrZero conversion; LineAdder uses it to find a serial already on a line.
 */
package app.ui;

import app.common.PrintHelper;
import app.data.Predicate;
import app.erp.records.Record;

import java.util.HashMap;

public class SlipMatchFilter implements Predicate {
     public final HashMap<String, Object> r;
     public SlipMatchFilter(final HashMap<String, Object> r) { this.r = r; }
     @Override
     public boolean test(Object item) {
         Record current = (Record) item;
         return current.findField("SLREF").getValue().equals(PrintHelper.toIntOrZero(r.get("SLREF"))) && current
                .findField("STTRANSREF").getValue().equals(PrintHelper.toIntOrZero(r.get("STTRANSREF")));
     }
 }

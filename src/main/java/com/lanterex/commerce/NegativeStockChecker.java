/*
 * Runs a stock query against the order activity's readable database and, for each returned item
 * whose NEGLEVELCTRL is 2, compares ONHAND with the quantity of that item on the current order's
 * lines. The ordered quantity comes from the session record's line table. Only lines of type 0 or
 * 5 with the row's STOCKREF count, each amount scaled by the UINFO1/UINFO2 ratio. Each item that
 * would go short has its STOCKREF added to the activity's highlightedRefs, which is cleared at the
 * start of every check, and the shared negativeFound flag is set.
 */
package com.lanterex.commerce;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import app.common.PrintHelper;

import app.data.Predicate;
import app.erp.records.LineSet;
import app.erp.records.Record;
import app.erp.records.TransactionPoster;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * negativeFound starts false and checkStock only ever sets it to true, so once an instance finds a
 * shortage, every later call on that instance returns true.
 */
public class NegativeStockChecker {

	public final OrderEnterActivity outer; 
	
	public Boolean negativeFound;
	
	public NegativeStockChecker(OrderEnterActivity outerInstance) {
		this.outer = outerInstance;
		
    	negativeFound = false;			
	}
	
	//  Stok durumu eksi kontrolü
	public boolean checkStock(String query) {
		try {
			if (outer.highlightedRefs != null) outer.highlightedRefs.clear();			
			SQLiteDatabase db = outer.database.getReadableDatabase();
			Cursor cur = null;
			try {
				cur = db.rawQuery(query, null);
			} catch (SQLException e){
				// A query that fails to run is reported as a shortage rather than as a pass.
				negativeFound = true;
				return negativeFound;
			}
			try {
			if (cur.moveToFirst()) {					
				do {
					Integer negLevelCtrl = cur.getInt(cur.getColumnIndex("NEGLEVELCTRL"));
					Double onHand = cur.getDouble(cur.getColumnIndex("ONHAND"));
					double diffHand = 0.0;
					if (negLevelCtrl.equals(2)) { // Stok Kontrolu varşa
						// Şimdi sipariş edilen miktarı bul
						try {
							// Captured as a final local so the anonymous predicate can read the
							// current row's STOCKREF.
							final Cursor stockCursor = cur;
							double orderQty = 0;
							List<Record> myList = Arrays.asList(((LineSet) ((TransactionPoster)OrderEnterActivity.session).record.findField(outer.getLineTable()).getChildren()).items);
							List<Record> filteredList = PrintHelper.filterList(myList, new Predicate(){
							    @Override
							    public boolean test(Object value){
							        Record aObj = (Record)value;
											if ((aObj.findField("LINETYPE").getIntValue().equals(0) || 
												aObj.findField("LINETYPE").getIntValue().equals(5)) && 
												aObj.findField("STOCKREF").getIntValue().equals(stockCursor.getInt(stockCursor.getColumnIndex("STOCKREF")))
											) {
												return true;
											}	
											return false;
							    }});
							for (Record rec:filteredList) {
								Double m1 = Double.valueOf(rec.findField("UINFO1").getDoubleValue());
								Double m2 = Double.valueOf(rec.findField("UINFO2").getDoubleValue());
								double factor = PrintHelper.ratio(m1, m2);
								Double quant = rec.findField("AMOUNT").getDoubleValue();
								orderQty += factor * quant; // Çarpan hesabı
							}
							// With ONHAND 5 and 8 ordered, diffHand is -(8-5) = -3 and the item is
							// flagged. With ONHAND 5 and 3 ordered it stays 0. A zero ONHAND is
							// flagged even when nothing is ordered.
							if (onHand == 0) diffHand = -orderQty;
							if (onHand < 0) diffHand = -1*(orderQty-onHand);
							if (onHand > 0 && orderQty > onHand) diffHand = -1*(orderQty-onHand);
							if (diffHand < 0 || onHand==0) {
								negativeFound = true;
				            	if (outer.highlightedRefs == null) outer.highlightedRefs = new ArrayList<Integer>();
								outer.highlightedRefs.add(cur.getInt(cur.getColumnIndex("STOCKREF")));									
							}						
						}
						catch (Exception e) {
							// Any failure while reading the order lines, such as a missing field,
							// is also treated as a shortage.
							negativeFound = true;
						}						
					}
				} while (cur.moveToNext());
			}
			} finally {
				cur.close();
			}
		} catch (Exception e) {
		}
		// Exceptions outside the per-row handling are swallowed, so the result is whatever the
		// flag held at that point.
		return negativeFound;	
	}	
	
}

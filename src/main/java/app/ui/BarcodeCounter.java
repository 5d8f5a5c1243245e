/*
 * Adds one to the NUMBEROFREADINGBARCODE field of the line record whose LOGICALREF matches a given
 * reference. It finds the line set through the activity's line table on the static session's
 * transaction record.
 */
package app.ui;

import app.common.PrintHelper;

import app.data.Predicate;

import app.erp.records.LineSet;
import app.erp.records.Record;
import app.erp.records.TransactionPoster;

import com.lanterex.commerce.OrderEnterActivity;

public class BarcodeCounter {

	public final OrderEnterActivity activity;

	public void incrementBarcodeCount(final Integer logicalRef) {
		LineSet service = (LineSet) ((TransactionPoster) OrderEnterActivity.session).record
				.findField(activity.getLineTable()).getChildren();
		// Only the first matching line is counted. A null logicalRef matches no line, because
		// Integer.equals(null) is false.
		Record record = PrintHelper.findFirstInArray(service.items, new Predicate() {
			@Override
			public boolean test(Object obj) {
				return ((Record) obj).findField("LOGICALREF").getIntValue().equals(logicalRef);
			}
		});
		// An unknown reference changes nothing and raises no error.
		if (record != null) {
			record.findField("NUMBEROFREADINGBARCODE")
					.setValue(record.findField("NUMBEROFREADINGBARCODE").getIntValue().intValue()
							+ 1);
		}
	}

	public BarcodeCounter(OrderEnterActivity activity) {
		this.activity = activity;
	}
}

/*
 * Recomputes the shown price when a unit is chosen in SeePriceActivity's unit spinner. The
 * selected IdNamePair's id is taken as the target unit. Its conversion factors for the item are
 * read from the database, and the stored price scaled by them is written to the tvPrice view.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import app.common.PrintHelper;
import app.data.IdNamePair;
import com.lanterex.commerce.R;
import com.lanterex.commerce.SeePriceActivity;

import java.util.HashMap;

public class PriceUnitSelectListener implements AdapterView.OnItemSelectedListener {
	
	private final SeePriceActivity activity;
	
	public PriceUnitSelectListener(SeePriceActivity activity) {
		this.activity = activity;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		
		Object item = arg0.getAdapter().getItem(arg2);
		Integer value = ((IdNamePair) item).id;
		
		double orgPrice = activity.priceInfo.price;
		
		// Nothing changes when the stored price, the selected id or the stored unit is 0.
		if (orgPrice != 0 && value != 0) {
			if (activity.priceInfo.unitRef != 0) {
				TextView txtPrice = (TextView) activity.findViewById(R.id.tvPrice);
				
				Integer originalUnit = activity.priceInfo.unitRef;
				Integer targetUnit = value;
				
				double originalPrice = activity.priceInfo.price;

				HashMap<String, Object> usetl = activity.database.getUnitConversionItem(activity.priceInfo.itemRef, targetUnit);

				double finalPrice = 0D;

				if (originalPrice != 0) {
					// priceInfo.price is per base unit; it is scaled by the ratio of CONVFACT1 and
					// CONVFACT2 of the item's target unit.
					finalPrice = originalPrice * PrintHelper.ratio(((Double) usetl.get("CONVFACT1")).doubleValue(), ((Double) usetl.get("CONVFACT2")).doubleValue());
				}
				// The result goes through PrintHelper.roundToPlaces with 5 before it is displayed.
				txtPrice.setText(String.valueOf(PrintHelper.roundToPlaces(finalPrice, 5)));
			}
		}
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
}

/*
 * Keeps Sorgulama's outputType equal to the text of the spinner item last selected; clearing the
 * selection leaves the previous value in place.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import com.lanterex.commerce.Sorgulama;

public class SorgulamaSpinnerListener implements AdapterView.OnItemSelectedListener {
	private final Sorgulama sorgulama;
	
	public SorgulamaSpinnerListener(Sorgulama Sorgulama) {
		this.sorgulama = Sorgulama;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
		sorgulama.outputType = parent.getItemAtPosition(pos).toString();
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
}

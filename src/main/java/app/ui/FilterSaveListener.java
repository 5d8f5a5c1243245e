/*
 * On a dialog button click, empties the materials table and its scroll view. It then stores slot 0
 * of each of five code arrays as the default special codes in the app settings. The arrays are
 * kept by reference, so the saved values are whatever slot 0 holds at the moment of the click.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.ScrollView;
import android.widget.TableLayout;

import com.lanterex.commerce.MaterialsActivity;

import app.data.AppSettings;

public class FilterSaveListener implements DialogInterface.OnClickListener {
	public final String[] codes1;
	public final String[] codes2;
	public final String[] codes3;
	public final String[] codes4;
	public final String[] codes5;
	public final TableLayout table;
	public final ScrollView scrollView;

	public FilterSaveListener(MaterialsActivity activity, TableLayout table, ScrollView scrollView, String[] codes1,
			String[] codes2, String[] codes3, String[] codes4, String[] codes5) {
		this.table = table;
		this.scrollView = scrollView;
		this.codes1 = codes1;
		this.codes2 = codes2;
		this.codes3 = codes3;
		this.codes4 = codes4;
		this.codes5 = codes5;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		table.removeAllViews();
		scrollView.removeAllViews();
		AppSettings settings = AppSettings.Holder.instance;
		// Any entry containing "Tümü" is saved as an empty string. For example, "Tümü" saves ""
		// while "A01" saves "A01". The same rule applies to all five keys.
		settings.put("DefaultspeCustomeCode1", codes1[0].contains("Tümü") ? "" : this.codes1[0]);
		settings.put("DefaultspeCustomeCode2", this.codes2[0].contains("Tümü") ? "" : this.codes2[0]);
		settings.put("DefaultspeCustomeCode3", this.codes3[0].contains("Tümü") ? "" : this.codes3[0]);
		settings.put("DefaultspeCustomeCode4", this.codes4[0].contains("Tümü") ? "" : this.codes4[0]);
		settings.put("DefaultspeCustomeCode5", this.codes5[0].contains("Tümü") ? "" : this.codes5[0]);
		dialog.dismiss();
	}
}

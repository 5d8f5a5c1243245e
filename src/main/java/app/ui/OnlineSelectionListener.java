/*
 * Spinner listener that stores the chosen item's text as the screen filter's sort order. It
 * enables the report type checkbox only for the "Çevrimiçi" choice; any other choice unchecks and
 * disables it.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;

import com.lanterex.commerce.Sorgulama;

public class OnlineSelectionListener implements AdapterView.OnItemSelectedListener
{
  public final Sorgulama screen;

  public OnlineSelectionListener(Sorgulama paramSorgulama)
  {
    this.screen = paramSorgulama;
  }

  public void onItemSelected(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
  {
    this.screen.filter.sortOrder = paramAdapterView.getItemAtPosition(paramInt).toString();
    if ((this.screen.filter.sortOrder != null) && (this.screen.filter.sortOrder.equals("Çevrimiçi")))
      this.screen.reportTypeCheckBox.setEnabled(true);
    else {
      // Unchecking before disabling keeps a checked state from carrying over once the box can no
      // longer be changed.
      this.screen.reportTypeCheckBox.setChecked(false);
      this.screen.reportTypeCheckBox.setEnabled(false);
    }
  }

  public void onNothingSelected(AdapterView<?> paramAdapterView)
  {
  }
}

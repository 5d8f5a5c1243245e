/*
 * Spinner selection listener that copies the id of the chosen IdNamePair into the activity's
 * shipInfoRef. When nothing is selected, the previous value stays.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;

import app.data.IdNamePair;
import com.lanterex.commerce.ChangeItemActivity;

public class TableStore implements AdapterView.OnItemSelectedListener {
   public final ChangeItemActivity activity;

   @Override
   public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      this.activity.shipInfoRef = ((IdNamePair)parent.getAdapter().getItem(position)).id;
   }

   @Override
   public void onNothingSelected(AdapterView<?> parent) {
   }

   public TableStore(ChangeItemActivity activity) {
      this.activity = activity;
   }
}

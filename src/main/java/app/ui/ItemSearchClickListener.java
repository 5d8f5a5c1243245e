/*
 * Opens a picker screen for the search button that was clicked and asks for a selection back: a
 * customer list when the button's column spec names CARI_UNVANI, a material list when it names
 * STOK_ADI.
 */
package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.lanterex.commerce.CustomersActivity;
import com.lanterex.commerce.MaterialsActivity;
import com.lanterex.commerce.Sorgulama;

public class ItemSearchClickListener implements View.OnClickListener {
    public final Sorgulama parent;
    public final Button button;

    public ItemSearchClickListener(Sorgulama parent, Button button) {
        this.parent = parent;
        this.button = button;
    }

    public void onClick(View v) {
        Intent intent;
        // The button's view id is both the row index into columnSpecs and the request code, so the
        // returned result can be matched to its field; any other column name starts nothing.
        if (parent.columnSpecs[button.getId()][0].equals("CARI_UNVANI")) {
            intent = new Intent(parent.getApplicationContext(), CustomersActivity.class);
            intent.putExtra("SelectFor", true);
            parent.startActivityForResult(intent, button.getId());
        }
        if (parent.columnSpecs[button.getId()][0].equals("STOK_ADI")) {
            intent = new Intent(parent.getApplicationContext(), MaterialsActivity.class);
            intent.putExtra("SelectFor", true);
            intent.putExtra("grpCode", "");
            intent.putExtra("FicheReference", -1);
            intent.putExtra("DOC", "");
            parent.startActivityForResult(intent, button.getId());
        }
    }
}

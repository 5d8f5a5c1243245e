/*
 * Opens the materials screen in selection mode with request code 1, passing empty grpCode and DOC
 * and a FicheReference of -1, so the choice returns through the price activity's onActivityResult.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.lanterex.commerce.MaterialsActivity;
import com.lanterex.commerce.SeePriceActivity;

public class MaterialsLauncherListener implements View.OnClickListener {
    public final SeePriceActivity activity;
    public MaterialsLauncherListener(SeePriceActivity a) { activity = a; }
    public void onClick(View view) {
        Intent intent = new Intent(activity.getApplicationContext(), MaterialsActivity.class);
        intent.putExtra("SelectFor", true);
        intent.putExtra("grpCode", "");
        intent.putExtra("FicheReference", -1);
        intent.putExtra("DOC", "");
        activity.startActivityForResult(intent, 1);
    }
}

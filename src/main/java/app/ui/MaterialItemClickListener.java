/*
 * Handles a tap on a material row. In select mode it returns the row's title and number to the
 * caller. Otherwise, when the activity has a document type, it opens the line entry screen for
 * that material, passing the activity's document and payment reference.
 */
package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import app.data.DocumentInfo2;

import com.lanterex.commerce.LinesEntryActivity;
import com.lanterex.commerce.MaterialsActivity;

public class MaterialItemClickListener implements AdapterView.OnItemClickListener {
    public final MaterialsActivity activity;

    public MaterialItemClickListener(MaterialsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        DocumentInfo2 row = (DocumentInfo2) adapterView.getItemAtPosition(i);
        if (!this.activity.selectMode) {
            // Without a document type, a tap in browse mode does nothing.
            if (this.activity.docType != null) {
                this.activity.getWindow().setSoftInputMode(3);
                Intent intent = new Intent(this.activity.getApplicationContext(), LinesEntryActivity.class);
                intent.putExtra("ITEMSREF", row.number);
                intent.putExtra("CHANGE", false);
                // CHANGE false together with line reference 0 are the values this listener always
                // sends to the line entry screen.
                intent.putExtra("LineReference", 0);
                intent.putExtra("DOC", this.activity.docType);
                intent.putExtra("BelgeOdemeId", this.activity.paymentRef);
                this.activity.startActivity(intent);
                return;
            }
            return;
        }
        Intent intent2 = new Intent();
        intent2.putExtra("clcard_definition_", row.title);
        // The number is returned as a string under clcard_logicalref_, so the caller must read it
        // with that key and type.
        intent2.putExtra("clcard_logicalref_", String.valueOf(row.number));
        this.activity.setResult(-1, intent2);
        this.activity.finish();
    }
}

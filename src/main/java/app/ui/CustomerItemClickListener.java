/*
 * Handles a tap on a customer row. In select mode it returns the customer to the caller. Otherwise
 * it opens either the customer's info screen or a document for that customer, depending on the
 * menu id the activity was started with.
 */
package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import app.data.DocumentType;
import app.data.MenuManager;
import app.data.RecordRow;

import com.lanterex.commerce.CustomerInfoActivity;
import com.lanterex.commerce.CustomersActivity;

public class CustomerItemClickListener implements AdapterView.OnItemClickListener {

    public final CustomersActivity activity;

    public CustomerItemClickListener(CustomersActivity customersActivity) {
        this.activity = customersActivity;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        RecordRow clientRow = (RecordRow) adapterView.getItemAtPosition(i);
        if (!activity.selectMode) {
            // A missing menuId extra gives 0, which is passed to DocumentType like any other id.
            Integer menuId = activity.getIntent().getIntExtra("menuId", 0);
            DocumentType docType = new DocumentType(menuId);
            // With no table name, or with subKind 0, there is no document to open, so the info
            // screen is shown instead.
            if (docType.tableName.equals("") || docType.subKind.equals(0)) {
                // Mode 3 keeps the soft keyboard hidden for the next screen.
                activity.getWindow().setSoftInputMode(3);
                Intent intent = new Intent(activity.getApplicationContext(), CustomerInfoActivity.class);
                intent.putExtra("clcard_logicalref", clientRow.id);
                intent.putExtra("clcard_definition_", clientRow.subtitle);
                activity.startActivity(intent);
                return;
            }
            new MenuManager().openDocument(activity, menuId, clientRow.id);
            return;
        }
        Intent intent2 = new Intent();
        intent2.putExtra("clcard_logicalref", clientRow.id);
        intent2.putExtra("clcard_definition_", clientRow.subtitle);
        // -1 is RESULT_OK; the caller reads the id and subtitle under the same keys the info
        // screen receives.
        activity.setResult(-1, intent2);
        activity.finish();
    }
}

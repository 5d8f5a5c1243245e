package app.ui;

import android.view.View;
import android.widget.AdapterView;

import com.lanterex.commerce.CustomerInfoActivity;

/**
 * Keeps the activity's filterBranch equal to the text of the selected spinner entry.
 */
public class CustomerSpinnerListener implements AdapterView.OnItemSelectedListener {
    public final CustomerInfoActivity activity;

    public CustomerSpinnerListener(CustomerInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
        this.activity.filterBranch = adapterView.getAdapter().getItem(i).toString();
    }

    /**
     * Losing the selection leaves the last filterBranch in place.
     */
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}

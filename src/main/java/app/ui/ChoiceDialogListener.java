/*
 * Sets the lineType of the activity's selected item to the id of the choice picked in a dialog
 * list.
 */
package app.ui;

import android.content.DialogInterface;

import app.data.IdNamePair;

import com.lanterex.commerce.KelebekActivity;

public class ChoiceDialogListener implements DialogInterface.OnClickListener {
    public final KelebekActivity activity;
    public final IdNamePair[] choices;

    public ChoiceDialogListener(KelebekActivity activity, IdNamePair[] choices) {
        this.activity = activity;
        this.choices = choices;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which indexes choices directly, so choices must have the dialog list's order, and
        // selectedIndex must be valid in items.
        activity.items.get(activity.selectedIndex).lineType = choices[which].id;
    }
}

/*
 * Saves the checkbox's checked state as the text "true" or "false" under the directaddform setting
 * each time the box is clicked.
 */
package app.ui;

import android.view.View;
import android.widget.CheckBox;

import app.data.AppSettings;
import com.lanterex.commerce.OrderEnterActivity;

public class DirectAddCheckListener implements View.OnClickListener {
    public final CheckBox checkBox;
    public DirectAddCheckListener(OrderEnterActivity a, CheckBox c) { checkBox = c; }
    public void onClick(View view) {
        AppSettings.Holder.instance.put("directaddform", String.valueOf(checkBox.isChecked()));
    }
}

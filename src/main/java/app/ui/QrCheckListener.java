/*
 * Saves the checkbox state under the QrCode setting and switches the box's hint between "KareKod"
 * when checked and "Barkod" when unchecked.
 */
package app.ui;

import android.view.View;
import android.widget.CheckBox;

import app.data.AppSettings;
import com.lanterex.commerce.OrderEnterActivity;

public class QrCheckListener implements View.OnClickListener {
    public final CheckBox checkBox;
    public QrCheckListener(OrderEnterActivity a, CheckBox c) { checkBox = c; }
    public void onClick(View view) {
        AppSettings.Holder.instance.put("QrCode", String.valueOf(checkBox.isChecked()));
        checkBox.setHint(checkBox.isChecked() ? "KareKod" : "Barkod");
    }
}

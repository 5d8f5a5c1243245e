/*
 * Click handler that sets the report-type checkbox label to match its state: checked shows
 * "Standart Raporlar" and unchecked shows "Kullanıcı Tanımlı Raporlar".
 */
package app.ui;

import android.view.View;
import android.widget.CheckBox;

import com.lanterex.commerce.Sorgulama;

/*
 *  Açıklama: Sorgulama raporları değiştirme işlemi
 */

public class ReportTypeToggleListener implements View.OnClickListener {
    public final Sorgulama activity;

    public ReportTypeToggleListener(Sorgulama activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        CheckBox checkBox;
        String text;
        // A checkbox toggles before its click listener runs, so this reads the state after the
        // click.
        if (this.activity.reportTypeCheckBox.isChecked()) {
            checkBox = this.activity.reportTypeCheckBox;
            text = "Standart Raporlar";
        } else {
            checkBox = this.activity.reportTypeCheckBox;
            text = "Kullanıcı Tanımlı Raporlar";
        }
        checkBox.setText(text);
    }
}

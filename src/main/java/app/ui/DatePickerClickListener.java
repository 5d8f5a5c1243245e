/*
 * Opens a date picker seeded with today's date whenever the bound view is clicked, and writes the
 * picked date into the text field as day/month/year.
 */
package app.ui;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import app.common.PrintHelper;
import com.lanterex.commerce.Sorgulama;

import java.util.Calendar;

public class DatePickerClickListener implements View.OnClickListener {

    public final Sorgulama parent;
    public final EditText dateField;

    public DatePickerClickListener(Sorgulama parent, EditText dateField) {
        this.parent = parent;
        this.dateField = dateField;
    }

    @Override
    public void onClick(View view) {
        Calendar c = Calendar.getInstance();

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog d = new DatePickerDialog(parent, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker vi, int year, int monthOfYear, int dayOfMonth) {
                String day = PrintHelper.padLeftZeros(String.valueOf(dayOfMonth), 2);
                // The picker reports months starting from 0, so one is added before padLeftZeros
                // pads to two characters; picking the fifth day of March gives 2 and 5, shown as
                // 05/03 followed by the year.
                String month = PrintHelper.padLeftZeros(String.valueOf((monthOfYear + 1)), 2);
                String year2 = String.valueOf(year);

                dateField.setText(day + "/" + month + "/" + year2);
            }

        }, year, month, day);

        d.show();
    }

}

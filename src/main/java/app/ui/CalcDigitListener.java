/*
 * Writes a digit button's label to the calculator display, overwriting it once when replaceDisplay
 * is set and appending otherwise; digitEntered then becomes true, enabling operator and decimal
 * keys.
 */
package app.ui;

import android.view.View;
import android.widget.Button;

import com.lanterex.commerce.CalculatorActivity;

public class CalcDigitListener implements View.OnClickListener {
    public final CalculatorActivity calculator;
    public CalcDigitListener(CalculatorActivity a) { calculator = a; }
    public void onClick(View view) {
        Button btn = (Button) view;
        if (calculator.replaceDisplay) {
            calculator.display.setText(btn.getText());
            calculator.replaceDisplay = false;
        } else {
            calculator.display.append(btn.getText());
        }
        calculator.digitEntered = true;
    }
}

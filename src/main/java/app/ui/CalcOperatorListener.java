/*
 * Appends an operator label only after a digit and when no replacement is pending; clearing
 * digitEntered blocks a second operator in a row, and clearing decimalAdded lets the next number
 * take a decimal point.
 */
package app.ui;

import android.view.View;
import android.widget.Button;

import com.lanterex.commerce.CalculatorActivity;

public class CalcOperatorListener implements View.OnClickListener {
    public final CalculatorActivity calculator;
    public CalcOperatorListener(CalculatorActivity a) { calculator = a; }
    public void onClick(View view) {
        if (calculator.digitEntered && !calculator.replaceDisplay) {
            Button btn = (Button) view;
            calculator.display.append(btn.getText());
            calculator.digitEntered = false;
            calculator.decimalAdded = false;
        }
    }
}

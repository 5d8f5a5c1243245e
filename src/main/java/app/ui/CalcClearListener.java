/*
 * Resets the calculator by emptying its display and clearing all three entry flags, so the next
 * key press starts a fresh expression.
 */
package app.ui;

import android.view.View;

import com.lanterex.commerce.CalculatorActivity;

public class CalcClearListener implements View.OnClickListener {
    public final CalculatorActivity calculator;
    public CalcClearListener(CalculatorActivity a) { calculator = a; }
    public void onClick(View view) {
        calculator.display.setText("");
        calculator.digitEntered = false;
        calculator.replaceDisplay = false;
        calculator.decimalAdded = false;
    }
}

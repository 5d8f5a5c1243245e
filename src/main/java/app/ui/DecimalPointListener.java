/*
 * Adds a decimal point only right after a digit, when no replacement is pending and decimalAdded
 * is false; the whole display is also searched for '.', so once any point exists no further one is
 * appended.
 */
package app.ui;

import android.view.View;

import com.lanterex.commerce.CalculatorActivity;

public class DecimalPointListener implements View.OnClickListener {
    public final CalculatorActivity calculator;
    public DecimalPointListener(CalculatorActivity a) { calculator = a; }
    public void onClick(View view) {
        if (calculator.digitEntered && !calculator.replaceDisplay && !calculator.decimalAdded) {
            String region = calculator.display.getText().toString();
            if (region.indexOf('.') == -1) {
                calculator.display.append(".");
                calculator.digitEntered = false;
                calculator.decimalAdded = true;
            }
        }
    }
}

/*
 * Forwards each click to the calculator activity's evaluate method and adds no logic of its own.
 */
package app.ui;

import android.view.View;

import com.lanterex.commerce.CalculatorActivity;

public class CalcEvaluateListener implements View.OnClickListener {
    public final CalculatorActivity calculator;
    public CalcEvaluateListener(CalculatorActivity a) { calculator = a; }
    public void onClick(View view) { calculator.evaluate(); }
}

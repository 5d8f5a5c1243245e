/*
 * Click handler that closes CalculatorActivity and returns the number on its display as
 * NUMBER_RESULT, after letting prepareResult run on the activity.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.lanterex.commerce.CalculatorActivity;

public class CalculatorDoneListener implements View.OnClickListener {
    public final CalculatorActivity calculator;

    public CalculatorDoneListener(CalculatorActivity calculator) {
        this.calculator = calculator;
    }

    @Override
    public void onClick(View view) {
        CalculatorActivity.prepareResult(calculator);
        Intent resultIntent = new Intent();
        // The display is parsed only when it is non-empty and contains no -, *, + or /. So 12.5
        // returns 12.5, while 3+4, an empty display or a negative value return 0.
        double resultAmount = ((calculator.display.getText().toString().length() > 0) && (calculator.display.getText().toString().indexOf('-') == -1) && (calculator.display.getText().toString().indexOf('*') == -1) && (calculator.display.getText().toString().indexOf('+') == -1) && (calculator.display.getText().toString().indexOf('/') == -1)) ? Double.parseDouble(calculator.display.getText().toString()) : 0;
        resultIntent.putExtra("NUMBER_RESULT", resultAmount);
        // -1 is the value of Activity.RESULT_OK.
        calculator.setResult(-1, resultIntent);
        calculator.finish();
    }
}

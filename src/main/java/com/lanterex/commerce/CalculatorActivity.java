package com.lanterex.commerce;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.math.BigDecimal;

import app.common.PrintHelper;
import app.ui.CalcClearListener;
import app.ui.CalcDigitListener;
import app.ui.CalcEvaluateListener;
import app.ui.CalcOperatorListener;
import app.ui.CalculatorDoneListener;
import app.ui.DecimalPointListener;

/**
 * Number pad started for result by LinesEntryActivity (price 571, amount 572). It opens with the
 * NUMBER_RESULT extra shown as a result and answers with NUMBER_RESULT when Tamam is pressed.
 */
public class CalculatorActivity extends Activity {

	public TextView display;
	/** The last key was a digit, so an operator, a point or = may follow. */
	public boolean digitEntered = false;
	/** The number being typed already has a point. */
	public boolean decimalAdded = false;
	/** The display shows a result; the next digit starts a new number. */
	public boolean replaceDisplay = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calculator);

		display = (TextView) findViewById(R.id.tvDisplay);
		display.setText(format(getIntent().getDoubleExtra("NUMBER_RESULT", 0)));
		digitEntered = true;
		replaceDisplay = true;

		int[] digits = { R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4,
				R.id.btn5, R.id.btn6, R.id.btn7, R.id.btn8, R.id.btn9 };
		for (int id : digits)
			findViewById(id).setOnClickListener(new CalcDigitListener(this));

		int[] operators = { R.id.btnPlus, R.id.btnMinus, R.id.btnMultiply, R.id.btnDivide };
		for (int id : operators)
			findViewById(id).setOnClickListener(new CalcOperatorListener(this));

		findViewById(R.id.btnPoint).setOnClickListener(new DecimalPointListener(this));
		findViewById(R.id.btnClear).setOnClickListener(new CalcClearListener(this));
		findViewById(R.id.btnEquals).setOnClickListener(new CalcEvaluateListener(this));
		findViewById(R.id.btnDone).setOnClickListener(new CalculatorDoneListener(this));
	}

	/**
	 * Replaces the typed expression with its value. An expression that ends in an operator or a
	 * point, or a result already shown, is left as it is; one that cannot be worked out (division
	 * by zero) clears the display.
	 */
	public void evaluate() {
		String text = display.getText().toString();
		if (!digitEntered || replaceDisplay || text.length() == 0)
			return;
		try {
			display.setText(format(PrintHelper.evaluateArithmetic(text)));
			replaceDisplay = true;
		} catch (RuntimeException e) {
			display.setText("");
			digitEntered = false;
			decimalAdded = false;
		}
	}

	/** Works out a pending expression before the done button reads the display. */
	public static void prepareResult(CalculatorActivity calculator) {
		calculator.evaluate();
	}

	/** Plain decimal text without a trailing .0, so 15.0 shows as 15 and 2.50 as 2.5. */
	public static String format(double value) {
		return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
	}
}

/*
 * Shows two modal discount-entry dialogs and passes the chosen discounts to the OrderListener as a
 * list of Indirim objects when the user confirms. GetBtFree offers five numeric fields for free
 * entry. GetBtDefined lists DECARDS rows for a given SPECODE, each with a checkbox, its code and a
 * percentage worked out from its formula. Both confirm handlers clear the shared IskontoArray
 * field, fill it and hand that same list to callback.accept, so a later confirmation overwrites
 * what the listener last received. Cancel closes the dialog without calling the listener.
 */
package com.lanterex.commerce;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanterex.commerce.Class.Indirim;
import app.common.PrintHelper;
import app.ui.OrderListener;

import java.util.ArrayList;

public class DiscountView {

	Context cnx;
	OrderListener callback;
	/**
	 * Result list shared by both dialogs, and the object passed to the listener on every
	 * confirmation.
	 */
	ArrayList<Indirim> IskontoArray = new ArrayList<Indirim>();
	
	public DiscountView(Context cnx,OrderListener acallback) {

		this.cnx=cnx;
		callback =acallback;
	}
	
	/**
	 * Free entry: each non-empty field becomes one discount, named after its hint and marked 'E'.
	 */
	public void GetBtFree() {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(cnx);
				
		LinearLayout layout = new LinearLayout(cnx);
		LinearLayout.LayoutParams parms =new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);

		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(parms);
		layout.setGravity(Gravity.CLIP_VERTICAL);
		layout.setPadding(2, 2, 2, 2);

		
		final TextView tv = new TextView(cnx);
		tv.setText("İndirim Girişi");
		tv.setPadding(40, 40, 40, 40);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(20);

		// Sets the number of input fields; the hint numbering and the confirm loop both follow it.
		Integer maxInd=5;
		
		final EditText[] etIsk = new EditText[maxInd];
		for(int j=0 ;  j< maxInd; j++) {

			LinearLayout childlayout = new LinearLayout(cnx);
			childlayout.setLayoutParams(parms);

			final EditText et = new EditText(cnx);
			et.setId(j);
			et.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			et.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
					LayoutParams.WRAP_CONTENT));
			etIsk[j] = et;
			// The hint is also the discount name read back at confirm time, so the first field
			// produces a discount named "İskonto 1".
			et.setHint("İskonto " + (j+1));
			childlayout.addView(etIsk[j]);

			layout.addView(childlayout);
			
		}
				
		
		alertDialogBuilder.setView(layout);
		alertDialogBuilder.setCustomTitle(tv);
		// Not cancelable, so the dialog can only be closed with its two buttons.
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setNegativeButton("İptal",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						dialog.cancel();
					}
				});
		alertDialogBuilder.setPositiveButton("Tamam",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// Cleared first so that a new confirmation does not add to the discounts
						// of an earlier one.
						IskontoArray.clear();
						
				
						for(int i=0; i< etIsk.length;i++)
						{
							// Blank fields are skipped. Text that does not parse as a number, such
							// as a lone ".", is dropped by the catch, and the other fields are
							// still used.
							if (etIsk[i] != null && etIsk[i].getText().length()!=0) {
								try {
									IskontoArray.add(new Indirim(etIsk[i].getHint().toString(),Double.parseDouble(etIsk[i].getText().toString()), 'E',0d));
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}
							}
						}
				
						dialog.dismiss();
						// Called even when every field was blank, in which case the listener
						// receives an empty list.
						callback.accept(IskontoArray);

					}

				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		// If showing fails, the error is only logged and the listener is never called.
		try {
			alertDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	
	/**
	 * indtipi filters the cards by SPECODE and also picks which placeholders are replaced in each
	 * formula.
	 */
	public void GetBtDefined(String indtipi) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(cnx);
		final ScrollView scrollview = new ScrollView(cnx);
		LinearLayout layout = new LinearLayout(cnx);
		
		final TableLayout defIsk = new TableLayout(cnx);

		LinearLayout.LayoutParams parms =new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(parms);
		layout.setGravity(Gravity.CLIP_VERTICAL);
		layout.setPadding(2, 2, 2, 2);

		
		final TextView tv = new TextView(cnx);
		tv.setText("İndirim Girişi");
		tv.setPadding(40, 40, 40, 40);
		tv.setGravity(Gravity.CENTER);
		tv.setTextSize(20);

		String selectSpecode = indtipi;
		byte indcardtype=2;
		int rowColor=Color.BLACK;
		// Selects active-flag 0 cards of card type 2 with the given SPECODE, sorted by FORMULA, so
		// the rows appear in formula order.
		Cursor c = TransferService.databaseadapter.queryCursor("SELECT LOGICALREF, CODE , DEFINITION_, FORMULA, SPECODE "
										+ "FROM DECARDS WHERE ACTIVE=0 AND CARDTYPE="+ indcardtype + " AND SPECODE ='"
												+ selectSpecode + "' ORDER BY FORMULA ");
		

		while (c.moveToNext()) {

			TableRow row = new TableRow(cnx);
			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
									
				}
			});
			CheckBox cx = new CheckBox(cnx);
			cx.setGravity(Gravity.LEFT);
			row.addView(cx);
			
			rowColor = (rowColor == Color.BLACK)?Color.DKGRAY:Color.BLACK ;
			TextView tvx = new TextView(cnx);
			tvx.setGravity(Gravity.LEFT);
			// The trailing space is only for spacing on screen; the confirm handler trims it off
			// the name.
			tvx.setText(c.getString(c.getColumnIndex("CODE")).trim() + " ");
			row.addView(tvx);

			String formul;
			// The formula's placeholders are replaced with 1 before evaluation: P21 and P83 for
			// "GENELE", P1 and P2 for any other type.
			if (indtipi.equals("GENELE"))
			{formul = c.getString(c.getColumnIndex("FORMULA")).trim()
					.replace("P21", "1").replace("P83", "1");}
			else
			{formul = c.getString(c.getColumnIndex("FORMULA")).trim()
					.replace("P1", "1").replace("P2", "1");}
			// An empty formula stays empty, and the confirm handler then ignores that row even
			// when it is checked. Otherwise the result is turned into a percentage, so a formula
			// that evaluates to 0.25 shows as "25.0".
			if (formul.length() > 0) {
				formul = String.valueOf(PrintHelper.evaluateArithmetic(formul) * 100);
			}
			
			TextView tvx1 = new TextView(cnx);
			tvx1.setGravity(Gravity.LEFT);
			tvx1.setText(""+formul+" ");
			row.addView(tvx1);

			defIsk.addView(row);
		}
		// The cursor is closed once all rows are built, because the confirm handler reads values
		// back from the views, not from the cursor.
		c.close();
		
		layout.addView(defIsk);		
		scrollview.addView(layout);
		
		alertDialogBuilder.setView(scrollview);
		alertDialogBuilder.setCustomTitle(tv);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setNegativeButton("İptal",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						dialog.cancel();
					}
				});
		alertDialogBuilder.setPositiveButton("Tamam",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					
						 IskontoArray.clear();
					     // Reads each row by child position (0 checkbox, 1 code, 2 percentage), so
					     // the order of the addView calls above must not change.
					     for( int i = 0; i< defIsk.getChildCount(); i++ ) {
					    	    TableRow row = (TableRow)defIsk.getChildAt( i );
					    	    CheckBox checking = (CheckBox) row.getChildAt(0);        
					    	    TextView name = (TextView) row.getChildAt(1);
					    	    TextView formul = (TextView) row.getChildAt(2);
					    	    // The trailing space added to the percentage text does not matter,
					    	    // because Double.parseDouble ignores surrounding whitespace. Each
					    	    // checked row becomes a discount marked 'T'.
					    	    if (checking.isChecked() && formul.getText().toString().trim().length() > 0)
					    	    	IskontoArray.add(new	Indirim(name.getText().toString().trim(), Double.parseDouble(formul.getText().toString()),'T', 0d));

					    	}
					        
						dialog.dismiss();
						callback.accept(IskontoArray);

					}

				});
		AlertDialog dialog = alertDialogBuilder.create();
		try {
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
}

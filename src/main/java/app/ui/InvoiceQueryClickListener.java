/*
 * Click handler that builds a SQL Server query for sales invoices or open orders inside the
 * activity's date filter. It runs the query through a QueryTask that fills the local SQLite table
 * TEMP_TEMPS. When the task reports success, it reads that table back and appends one tappable row
 * per record to the result table. The query is written with a TABLE placeholder that is then
 * replaced by the chosen header table alias. Rows alternate background colours and keep their base
 * colour in their tag. They share one selection holder, so tapping a row highlights it, restores
 * the previous one and toggles its checkbox.
 */
package app.ui;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.lanterex.commerce.HomeActivity;
import com.lanterex.commerce.InvoiceCheckActivity;

import app.common.PrintHelper;
import app.data.ReportMenu;

public class InvoiceQueryClickListener implements View.OnClickListener {
	public final InvoiceCheckActivity activity;
	public final TableLayout resultTable;

	@Override
	public void onClick(View view) {
		// These are the access keys for setting 26 and the current user. An empty string turns off
		// the client filter below.
		String allowedUsers = activity.database.getAccessKeys(26, HomeActivity.currentUser.userId);
		// The filter follows the join's ON condition, so it narrows the joined client cards. For
		// example, keys 'A','B' give AND CLCARD.CYPHCODE IN('A','B').
		String whereClause = allowedUsers.length() > 0 ? "AND CLCARD.CYPHCODE IN(" + allowedUsers + ")" : "";
		// Every header column is written as TABLE.<column>. The aliases here (Referans_No, Tarih,
		// Belge_No, Cari_Unvan, Toplam, Fis_No, OZELKOD, ACIKLAMA1) are the names the row builder
		// reads from TEMP_TEMPS.
		String selectClause =
                "SELECT CLCARD.LOGICALREF CLIENTREF, CLCARD.DEFINITION_ as 'Cari_Unvan', TABLE.FICHENO AS 'Fis_No', TABLE.DOCODE AS 'Belge_No', TABLE.SPECODE OZELKOD, TABLE.GENEXP1 ACIKLAMA1,"
                        + "TABLE.DATE_ AS 'Tarih', TABLE.NETTOTAL AS 'Toplam', TABLE.SPECODE AS Ozel_Kodu, TABLE.LOGICALREF as 'Referans_No', "
                        + "TABLE.SALESMANREF, TABLE.PAYDEFREF, TABLE.SOURCEINDEX, TABLE.SHPAGNCOD, TABLE.EINVOICE ,"
                        + "TABLE.REPORTRATE, TABLE.REPORTNET, TABLE.TRCURR, TABLE.TRRATE, TABLE.TRNET, TABLE.GENEXCTYP, TABLE.LINEEXCTYP ";
		String queryString;
		String tableName;
		// Invoice mode selects invoices with transaction code 7 or 8, an empty special code and a
		// date inside the inclusive begin/end range, newest first.
		if (activity.filter.mode == InvoiceCheckActivity.CheckMode.CheckInvoıceForSales ) {
			tableName = "INVOICE";
			queryString =
					selectClause
							+ "FROM "
							+ activity.database.getFirmDbName()
							+ ".dbo.LG_FFF_DD_INVOICE INVOICE WITH (NOLOCK) INNER JOIN "
							+ activity.database.getFirmDbName()
							+ ".dbo.LG_FFF_CLCARD CLCARD WITH (NOLOCK) ON CLCARD.LOGICALREF = INVOICE.CLIENTREF "
							+ whereClause
							+ " WHERE INVOICE.trcode IN (7,8) AND (INVOICE.DATE_ >= "
							+ PrintHelper.toSqlDate(this.activity.filter.beginDate)
							+ " AND INVOICE.DATE_ <= "
							+ PrintHelper.toSqlDate(this.activity.filter.endDate)
							+ ") AND INVOICE.SPECODE=''"
							+ "ORDER BY INVOICE.DATE_ DESC";
		} else {
            // The order transaction code is "1" for CheckOrderForSales and "2" for every other
            // non-invoice mode.
            String orderMode;
            if(activity.filter.mode == InvoiceCheckActivity.CheckMode.CheckOrderForSales) orderMode = "1";
            else orderMode = "2";
			tableName = "ORFICHE";
			// An order header qualifies when at least one of its lines has an amount above the
			// shipped amount, status 4, CLOSED 0, the chosen transaction code and WITHPAYTRANS 0.
			// The GROUP BY yields each header reference once.
			queryString = selectClause + "FROM "
					+ activity.database.getFirmDbName()
					+ ".dbo.LG_FFF_DD_ORFICHE ORFICHE WITH (NOLOCK) INNER JOIN "
					+ activity.database.getFirmDbName()
					+ ".dbo.LG_FFF_CLCARD CLCARD WITH (NOLOCK) ON CLCARD.LOGICALREF = ORFICHE.CLIENTREF "
					+ whereClause + " WHERE  "
					+ "ORFICHE.LOGICALREF IN (  SELECT OTRNS.ORDFICHEREF FROM "
					+ activity.database.getFirmDbName()
					+ ".dbo.LG_FFF_DD_ORFLINE OTRNS   WHERE ("
					+ "NOT OTRNS.amount <= OTRNS.shIppedamount) AND (OTRNS.STATUS=4) "
					+ "AND (OTRNS.CLOSED=0)  AND (OTRNS.trcode=" + orderMode
					+ ") and (OTRNS.WITHPAYTRANS = 0)   GROUP BY OTRNS. ORDFICHEREF "
					+ ") AND (ORFICHE.DATE_ >= "
					+ PrintHelper.toSqlDate(this.activity.filter.beginDate)
					+ " AND ORFICHE.DATE_ <= "
					+ PrintHelper.toSqlDate(this.activity.filter.endDate) + ") "
					+ "ORDER BY ORFICHE.DATE_ DESC";
		}
		// the TABLE placeholder stands for the alias of the queried header table
		String openSQLOtherTransaction = queryString.replace("TABLE", tableName);
        // Any Exception or OutOfMemoryError thrown while creating or starting the task, or while
        // attaching its callback, is swallowed, and nothing is added to the table.
        try {
        	QueryTask queryTask = new QueryTask(activity, openSQLOtherTransaction, "TEMP_TEMPS", true);
			queryTask.execute();
			// Rows are built only when the task reports success; on false the result table stays
			// as it was. New rows are appended after any rows already in the table.
			queryTask.callback = new QueryTask.Callback() {
				@Override
				public void onResult(boolean result) {
					if (result){
						// A one-element array lets the row click listeners replace the selected
						// row. It starts as an unattached row with no tag, so the first tap has no
						// colour to restore.
						final TableRow[] selectedRow = new TableRow[]{new TableRow(InvoiceQueryClickListener.this.activity)};
						TableRow row;
						SQLiteDatabase db = InvoiceQueryClickListener.this.activity.database.getReadableDatabase();
						Cursor myCursor = null;
						try{
							// This reads back everything the task wrote; the column lookups below
							// rely on the aliases from the select clause.
							myCursor = db.rawQuery("SELECT * FROM TEMP_TEMPS", null);
						} catch (SQLException localSQLException){}
						// The colour toggle starts at this value, so the first row becomes dark
						// gray and later rows alternate between the two values.
						int currentBackgroundColor = - 16777216;
						if (myCursor.moveToFirst()){
							do{
								row = new TableRow(InvoiceQueryClickListener.this.activity);
								row.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
								final TableRow finalRow = row;
								row.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										String barcodeText = "";
										// The previously selected row gets back the base colour
										// stored in its tag before the tapped row is highlighted.
										if(selectedRow[0] != null && selectedRow[0].getTag() != null) selectedRow[0].setBackgroundColor((Integer) selectedRow[0].getTag());
										selectedRow[0] = ((TableRow) v);
										selectedRow[0].setBackgroundColor(Color.rgb(245, 92, 44));
										// Children are checkbox, hidden reference, date, Belge_No,
										// Cari_Unvan and so on, so indexes 3 and 4 form the action
										// bar title. For example, "D15 " and "Client " become
										// D15/Client, and an empty Belge_No shows only the name.
										if(((TextView) finalRow.getChildAt(3)).getText().toString().trim().length() != 0)
											barcodeText = ((TextView) finalRow.getChildAt(3)).getText().toString().trim()+"/";
										barcodeText = barcodeText + ((TextView) finalRow.getChildAt(4)).getText().toString().trim();
										PrintHelper.styleActionBar(activity.getActionBar(), barcodeText);
										// A tap anywhere on the row flips its checkbox.
										boolean state = ((CheckBox) finalRow.getChildAt(0)).isChecked();
										((CheckBox) finalRow.getChildAt(0)).setChecked(!state);
									}
								});
								if (currentBackgroundColor == - 16777216){
									row.setBackgroundColor(Color.DKGRAY);
									currentBackgroundColor = Color.DKGRAY;
								}
								else{
									row.setBackgroundColor(- 16777216);
									currentBackgroundColor = - 16777216;
								}
								// The tag keeps the base colour so a deselected row can get it
								// back.
								row.setTag(currentBackgroundColor);
								CheckBox checkBox = new CheckBox(InvoiceQueryClickListener.this.activity);
								checkBox.setChecked(false);
								row.addView(checkBox);
								TextView fieldTextView0 = new TextView(InvoiceQueryClickListener.this.activity);
			                    // This holds the header record's logical reference, hidden, as
			                    // child 1 of the row.
			                    fieldTextView0.setText(String.valueOf(myCursor.getInt(myCursor.getColumnIndex("Referans_No"))));
			                    fieldTextView0.setVisibility(View.GONE);
			                    fieldTextView0.setLayoutParams(new TableRow.LayoutParams(-1, -2, 1.0F));
			                    fieldTextView0.setTextColor(-1);
								row.addView(fieldTextView0);
                                DbHelper databaseHelper = InvoiceQueryClickListener.this.activity.database;
                                // The date is converted between the two ReportMenu languages and
                                // cut to its first 10 characters, so the formatted value must be
                                // at least that long.
                                String dateString = DbHelper.formatDate(myCursor.getString(myCursor.getColumnIndex("Tarih")), ReportMenu.Language.def, ReportMenu.Language.tr).substring(0, 10);
								TextView fieldTextView1 = new TextView(InvoiceQueryClickListener.this.activity);
								fieldTextView1.setText(dateString + " ");
								fieldTextView1.setLayoutParams(new TableRow.LayoutParams(-1, -2, 1.0F));
								fieldTextView1.setTypeface(Typeface.SANS_SERIF, 0);
								fieldTextView1.setTextSize(1, 18.0F);
								fieldTextView1.setTextColor(-1);
								row.addView(fieldTextView1);
								TextView fieldTextView2 = new TextView(InvoiceQueryClickListener.this.activity);
								fieldTextView2.setText(myCursor.getString(myCursor.getColumnIndex("Belge_No")) + " ");
								fieldTextView2.setLayoutParams(new TableRow.LayoutParams(-1, -2, 1.0F));
								fieldTextView2.setTypeface(Typeface.SANS_SERIF, 0);
								fieldTextView2.setTextSize(1, 18.0F);
								fieldTextView2.setTextColor(-1);
								row.addView(fieldTextView2);
								TextView fieldTextView3 = new TextView(InvoiceQueryClickListener.this.activity);
								fieldTextView3.setText(myCursor.getString(myCursor.getColumnIndex("Cari_Unvan")) + " ");
								fieldTextView3.setLayoutParams(new TableRow.LayoutParams(-1, -2, 1.0F));
								fieldTextView3.setTypeface(Typeface.SANS_SERIF, 0);
								fieldTextView3.setTextSize(1, 18.0F);
								fieldTextView3.setTextColor(-1);
								row.addView(fieldTextView3);
								TextView fieldTextView4 = new TextView(InvoiceQueryClickListener.this.activity);
								// The total is shown with two decimals in the default locale; for
								// example, 1234.5 shows as 1234.50.
								fieldTextView4.setText(String.format("%.2f", myCursor.getDouble(myCursor.getColumnIndex("Toplam"))) + " ");
								fieldTextView4.setLayoutParams(new TableRow.LayoutParams(-1, -2, 1.0F));
								fieldTextView4.setGravity(5);
								fieldTextView4.setTypeface(Typeface.SANS_SERIF, 0);
								fieldTextView4.setTextSize(1, 18.0F);
								fieldTextView4.setTextColor(-1);
								row.addView(fieldTextView4);
								TextView fieldTextView5 = new TextView(InvoiceQueryClickListener.this.activity);
								fieldTextView5.setText(myCursor.getString(myCursor.getColumnIndex("Fis_No")) + " ");
								fieldTextView5.setLayoutParams(new TableRow.LayoutParams(-1, -2, 1.0F));
								fieldTextView5.setTypeface(Typeface.SANS_SERIF, 0);
								fieldTextView5.setTextSize(1, 18.0F);
								fieldTextView5.setTextColor(-1);
								row.addView(fieldTextView5);
								TextView fieldTextView6 = new TextView(InvoiceQueryClickListener.this.activity);
								fieldTextView6.setText(myCursor.getString(myCursor.getColumnIndex("OZELKOD")) + " ");
								fieldTextView6.setLayoutParams(new TableRow.LayoutParams(-1, -2, 1.0F));
								fieldTextView6.setTypeface(Typeface.SANS_SERIF, 0);
								fieldTextView6.setTextSize(1, 18.0F);
								fieldTextView6.setTextColor(-1);
								row.addView(fieldTextView6);
								TextView fieldTextView7 = new TextView(InvoiceQueryClickListener.this.activity);
								fieldTextView7.setText(myCursor.getString(myCursor.getColumnIndex("ACIKLAMA1")) + " ");
								fieldTextView7.setLayoutParams(new TableRow.LayoutParams(-1, -2, 1.0F));
								fieldTextView7.setTypeface(Typeface.SANS_SERIF, 0);
								fieldTextView7.setTextSize(1, 18.0F);
								fieldTextView7.setTextColor(-1);
								row.addView(fieldTextView7);
								// Views are added in a fixed order and the click listener above
								// reads children by index, so reordering or inserting views here
								// means changing those indexes.
								InvoiceQueryClickListener.this.resultTable.addView(row);
							}
							while (myCursor.moveToNext());
						}
						myCursor.close();
                    }
				}
			};
		} catch (Exception ex1) {
		} catch (OutOfMemoryError ex2) {
		}
	}

	public InvoiceQueryClickListener(InvoiceCheckActivity paramInvoiceCheckActivity, TableLayout paramTableLayout) {
		this.activity = paramInvoiceCheckActivity;
		this.resultTable = paramTableLayout;
	}

}

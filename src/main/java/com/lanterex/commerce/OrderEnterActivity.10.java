package com.lanterex.commerce;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.util.StringUtils;
import app.ui.DbHelper;
import app.ui.OfflineTempsCallback;
import app.ui.OrderListener;
import app.ui.QueryTask;
import app.erp.records.SessionData;
import app.erp.records.TransactionPoster;
import app.common.PrintHelper;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class OrderEnterActivity extends Activity implements OnClickListener, OrderListener{

	public static SessionData session;
	public EditText dateFilterField;
	public LinearLayout buttonBar;
	public DbHelper database;
	public int clientRef;
	public int lineRef;
	public int itemCount;
	public Integer endRef;
	public Integer cachedId;
	public boolean changeMode;
	public ListView lineListView;
	public EditText amountEdit;
	public boolean editable;
	public Integer amountRef;
	public Integer customerRef;
	public boolean isEditable;
	public String docNumber;
	public int warehouseRef;
	public Short status;
	public String docClass;
	public boolean readOnly;
	public boolean allowItemEdit;
	public boolean flagT;

	// Builds the dialog that searches open orders by number or date, fills a result
	// table from the query, and transfers the selected orders' lines into the document.
	public void setDocumentNumber(final String checkValue) {
		Builder builder = new Builder(this);
		final LinearLayout moduleLayout = new LinearLayout(this);
		final TableLayout resultTable = new TableLayout(this);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,  LayoutParams.WRAP_CONTENT);
		// The same checkValue is appended as the OTRNS.trcode filter in the order query, so the
		// title and the listed order type come from one value.
		builder.setTitle(checkValue == "1" ? "Kontrollü MalÇıkış" : "Kontrollü MalKabul");
		moduleLayout.setOrientation(LinearLayout.VERTICAL);
		moduleLayout.setLayoutParams(layoutParams);

		final CheckBox controlCheck = new CheckBox(this);
		// The box is hidden and starts checked, and nothing here changes it, so the value passed
		// to the line transfer as flagG stays true.
		controlCheck.setVisibility(View.INVISIBLE);
		controlCheck.setHint("Kontrollü");			
		controlCheck.setChecked(true);
		controlCheck.setInputType(InputType.TYPE_CLASS_NUMBER);
		controlCheck.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,  LayoutParams.WRAP_CONTENT));
		controlCheck.setOnClickListener(new CheckBox.OnClickListener(){
			@Override
			public void onClick(View v) {
			}
		});
		
		final LinearLayout topLayout = new LinearLayout(this);
		final LinearLayout layoutB = new LinearLayout(this);
		final LinearLayout checkLayout = new LinearLayout(this);
		checkLayout.setLayoutParams(layoutParams);
		final RadioGroup radioGroup = new RadioGroup(this);
		radioGroup.setOrientation(LinearLayout.HORIZONTAL);

		final RadioButton radioButton = new RadioButton(this);
		// Ids 1 and 2 are what the query button checks: id 1 means a search by number, and any
		// other id means a search by date.
		radioButton.setId(1);
		radioButton.setChecked(true);
		radioButton.setText("Numaraya Göre");
		radioButton.setOnClickListener(new OnClickListener() {             
			@Override
			public void onClick(View v) {
				layoutB.setVisibility(View.GONE);
				topLayout.setVisibility(View.VISIBLE);
			}
		});
		radioGroup.addView(radioButton);
 
		final RadioButton radioButton1 = new RadioButton(this);
		radioButton1.setId(2);
		radioButton1.setText("Tarihe Göre");
		radioButton1.setOnClickListener(new OnClickListener() {             
			@Override
			public void onClick(View v) {
				layoutB.setVisibility(View.VISIBLE);
				topLayout.setVisibility(View.GONE);
			}
		});
		radioGroup.addView(radioButton1);

		checkLayout.addView(radioGroup);
		moduleLayout.addView(checkLayout);
		final EditText endNumber = new EditText(this);
		TextView tvPartList = new TextView(this);
		tvPartList.setText("Numaralar");
		topLayout.addView(tvPartList);
		final EditText startNumber = new EditText(this);
		startNumber.setHint("Başlangıç");
		startNumber.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(View view, int KeyCode, KeyEvent keyEvent) {
				// Enter in the start field copies it into the end field, so one number becomes a
				// single-order search. Returning true consumes the key.
				if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && (KeyCode == KeyEvent.KEYCODE_DPAD_CENTER || KeyCode == KeyEvent.KEYCODE_ENTER)) {
					endNumber.setText(startNumber.getText().toString());
					return true;
				}
				return false;
			}
		});

		topLayout.addView(startNumber);

		endNumber.setHint("Bitiş");
		endNumber.setOnFocusChangeListener(new OnFocusChangeListener() {          
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				// Each time the end field gains focus, its text is replaced with the start number.
				// A different end number has to be typed after focusing.
				if (arg1) {
					endNumber.setText(startNumber.getText().toString());
				}
			}
		});
		topLayout.addView(endNumber);
		moduleLayout.addView(topLayout);
		// These are one-element arrays so the anonymous listeners can read them. They hold today's
		// date and are never updated, so both pickers always open on today.
		final int[] dateParams = new int [1];
		final int[] dateParams1 = new int [1];
		final int[] dateParams2 = new int [1];

		Calendar calendar = Calendar.getInstance();
		dateParams[0] = calendar.get(Calendar.YEAR);
		dateParams1[0] = calendar.get(Calendar.MONTH);
		dateParams2[0] = calendar.get(Calendar.DAY_OF_MONTH);
		layoutB.setVisibility(View.GONE);

		final TextView dateText = new TextView(this);
		dateText.setText("Tarihler");
		layoutB.addView(dateText);
		final EditText startDate = new EditText(this);
		startDate.setHint("Başlangıç");
		startDate.setText(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Calendar.getInstance().getTime()));
		OnTouchListener startTouch;
		startDate.setOnTouchListener(startTouch = new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					final DatePickerDialog datePickerDialog = new DatePickerDialog(OrderEnterActivity.this, new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker datePicker, int year, int month, int day) {
							// DatePicker months are zero-based, hence the +1. For example, day 5
							// with month index 2 gives "05/03/" followed by the year.
							startDate.setText(Utils.padLeftZeros(String.valueOf(day), 2) + "/" + Utils.padLeftZeros(String.valueOf(month + 1), 2) + "/" + year);
						}
					}, dateParams[0], dateParams1[0], dateParams2[0]);
					datePickerDialog.show();
				}
				// Returning false lets the EditText still handle the touch after the picker is
				// opened.
				return false;
			}
		});

		startDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});

		layoutB.addView(startDate);
		final EditText endDate = new EditText(this);
		endDate.setHint("Bitiş");
		endDate.setText(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Calendar.getInstance().getTime()));
		endDate.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent mEvent) {
				if (mEvent.getAction() == MotionEvent.ACTION_DOWN) {
					final DatePickerDialog dateEnd = new DatePickerDialog(OrderEnterActivity.this, new DatePickerDialog.OnDateSetListener() {
						@Override

						public void onDateSet(DatePicker datePicker, int year, int month, int day) {
							endDate.setText(Utils.padLeftZeros(String.valueOf(day), 2) + "/" + Utils.padLeftZeros(String.valueOf(month + 1), 2) + "/" + year);
						}
					} , dateParams[0], dateParams1[0], dateParams2[0]);
					dateEnd.show();
				}
				return false;
			}
		});

		endDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});

		layoutB.addView(endDate);
		moduleLayout.addView(layoutB);
		Button submit = new Button(this);
		submit.setText("Sorgula");
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				StringBuilder conditionBuilder;
				String upperBound;
				if (radioGroup.getCheckedRadioButtonId() == 1) {
					// Both numbers are required. Date mode has no such check because both date
					// fields start filled with today.
					if (startNumber.getText().toString().length() == 0 || endNumber.getText().toString().length() == 0) {
						Utils.showToast(OrderEnterActivity.this, "Numara girilmemiş");
						return;
					}
					conditionBuilder = StringUtils.newBuilder(" AND (ORFICHE.FICHENO >= ");
					// Quoting doubles any single quote so the input stays one SQL literal, e.g.
					// ab'c becomes 'ab''c'.
					conditionBuilder.append(quoteSqlLiteral(startNumber.getText().toString()));
					conditionBuilder.append(") AND (ORFICHE.FICHENO <= ");
					upperBound = quoteSqlLiteral(endNumber.getText().toString());
				} else {
					conditionBuilder = StringUtils.newBuilder(" AND (ORFICHE.DATE_ >= ");
					conditionBuilder.append(Utils.toSqlDate(startDate.getText().toString()));
					conditionBuilder.append(") AND (ORFICHE.DATE_ <= ");
					upperBound = Utils.toSqlDate(endDate.getText().toString());
				}

				String whereClause = StringUtils.appendWhere(conditionBuilder, upperBound, ") ");
				if (resultTable != null) {
					resultTable.removeAllViews();
				}

				// The search is limited to the warehouse's NR from L_CAPIWHOUSE and to the current
				// clientRef.
				Short sourceIndex = database.queryShort("L_CAPIWHOUSE", "NR", "LOGICALREF=?", new String[] {
						String.valueOf(warehouseRef)
				});
				StringBuilder stringBuilder = StringUtils.newBuilder("SELECT CLCARD.DEFINITION_ as 'Cari_Unvan', ORFICHE.FICHENO AS 'Fis_No', ORFICHE.DATE_ AS 'Tarih', ORFICHE.DOCODE as 'Belge_No', ORFICHE.SPECODE AS 'Ozel_Kod', ORFICHE.NETTOTAL AS 'Toplam', ORFICHE.LOGICALREF as 'Referans_No',ORFICHE.SALESMANREF, ORFICHE.PAYDEFREF FROM ");
				StringUtils.append(database, stringBuilder, ".dbo.LG_FFF_DD_ORFICHE ORFICHE WITH (NOLOCK) LEFT OUTER JOIN ");
				StringUtils.append(database, stringBuilder, ".dbo.LG_FFF_CLCARD CLCARD WITH (NOLOCK) ON CLCARD.LOGICALREF = ORFICHE.CLIENTREF WHERE  ORFICHE.LOGICALREF IN (select OTRNS.ORDFICHEREF FROM ");
				// Only orders that still have an open line are listed: amount not yet fully
				// shipped, STATUS 4, not closed, no payment transaction. GROUP BY yields each
				// order ref once.
				StringUtils.append(database, stringBuilder, ".dbo.LG_FFF_DD_ORFLINE OTRNS  WHERE (NOT OTRNS.amount <= OTRNS.shIppedamount) and (OTRNS.STATUS=4) AND (OTRNS.CLOSED=0) AND (OTRNS.trcode=");
				String query = StringUtils.withOrder(stringBuilder.append(checkValue)
						.append(") and (OTRNS.WITHPAYTRANS = 0) GROUP BY OTRNS.ORDFICHEREF) AND (ORFICHE.SOURCEINDEX = ")
						.append(String.valueOf(sourceIndex))
						.append(")  AND (ORFICHE.CLIENTREF = ").append(String.valueOf(clientRef))
						.append(") ").append(whereClause).toString(), "ORDER BY ORFICHE.DATE_");

				try {
					QueryTask queryTask = new QueryTask(OrderEnterActivity.this, query, "ORFICHE_TEMPS", true);
					queryTask.execute(new String[0]);

					queryTask.callback = new QueryTask.Callback() {
						@Override
						public void onResult(boolean result) {
							if (result) {

								// Holds the currently highlighted row
								final TableRow[] currentRow = { new TableRow(OrderEnterActivity.this) };
								SQLiteDatabase localSQLiteDatabase = database.getReadableDatabase();
								Cursor cursor = null;
								try {
									cursor = localSQLiteDatabase.rawQuery("SELECT * FROM ORFICHE_TEMPS", null);
								} catch (SQLException e) {
								}
								int rowColor = Color.BLACK;
								if (cursor.moveToFirst()) {
									rowColor = Color.BLACK;
									do {
										TableRow row = new TableRow(OrderEnterActivity.this);
										row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,  LayoutParams.MATCH_PARENT));
										row.setOnClickListener(new TableRow.OnClickListener() {
											public void onClick(View view) {
												if (currentRow[0] != null) {
													currentRow[0].setBackgroundColor(currentRow[0].getId() % 2 == 0 ? Color.BLACK:Color.DKGRAY);
												}
												currentRow[0] = (TableRow) view;
												view.setBackgroundColor(Color.rgb(245, 92, 44));
											}
										});
										// rowColor starts as BLACK, so rows alternate starting
										// with DKGRAY.
										if (rowColor == Color.BLACK) {
											rowColor = Color.DKGRAY;
											row.setBackgroundColor(Color.DKGRAY);
										} else {
											rowColor = Color.BLACK;
											row.setBackgroundColor(Color.BLACK);
										}
										// Cell order matters: 0 order ref (hidden), 1 fiche no, 2
										// date, 3 total, 4 salesman ref (hidden), 5 payment ref
										// (hidden), 6 checkbox. The transfer button reads cells 0,
										// 4 and 5 by position.
										TextView refNo = new TextView(OrderEnterActivity.this);
										// The trailing space added to each cell is why the
										// transfer code trims before parsing.
										refNo.setText(String.valueOf(cursor.getInt(cursor.getColumnIndex("Referans_No"))) + " ");
										refNo.setVisibility(View.GONE);
										refNo.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
										row.addView(refNo);
										TextView fisNo = new TextView(OrderEnterActivity.this);
										fisNo.setText(cursor.getString(cursor.getColumnIndex("Fis_No")) + " ");
										fisNo.setTextColor(Color.WHITE);
										fisNo.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
										row.addView(fisNo);
										TextView tarih = new TextView(OrderEnterActivity.this);

										try {
											// The stored date is read as yyyy-MM-dd and shown as
											// dd/MM/yyyy. If parsing fails, the cell is left
											// empty.
											tarih.setText(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new SimpleDateFormat("yyyy-MM-dd").parse(cursor.getString(cursor.getColumnIndex("Tarih")))) + " ");
										} catch (ParseException e) {
											e.printStackTrace();
										}
										tarih.setTextColor(Color.WHITE);
										tarih.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
										row.addView(tarih);
										TextView toplam = new TextView(OrderEnterActivity.this);
										toplam.setText(String.valueOf(Utils.formatCurrency(Double.valueOf(cursor.getDouble(cursor.getColumnIndex("Toplam"))), false)));
										toplam.setTextColor(Color.WHITE);
										toplam.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
										row.addView(toplam);
										TextView tvConfigCode = new TextView(OrderEnterActivity.this);
										tvConfigCode.setText(String.valueOf(cursor.getInt(cursor.getColumnIndex("SALESMANREF"))) + " ");
										tvConfigCode.setVisibility(View.GONE);
										tvConfigCode.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
										row.addView(tvConfigCode);

										TextView tvPayCode = new TextView(OrderEnterActivity.this);
										tvPayCode.setText(String.valueOf(cursor.getInt(cursor.getColumnIndex("PAYDEFREF"))) + " ");
										tvPayCode.setVisibility(View.GONE);
										tvPayCode.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
										row.addView(tvPayCode);
										CheckBox cb = new CheckBox(OrderEnterActivity.this);
										// Every found order starts selected, so all of them are
										// transferred unless unchecked.
										cb.setChecked(true);
										row.addView(cb);
										resultTable.addView(row);
									} while (cursor.moveToNext());
								}
								cursor.close();
							}
						}
					};
				} catch (Exception e) {
				} catch (OutOfMemoryError e) {
				}
			}
		});

		moduleLayout.addView(submit);
		moduleLayout.addView(controlCheck);
		moduleLayout.addView(resultTable);
		builder.setView(moduleLayout);
		builder.setPositiveButton("Aktar", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int buttonId) {
				String whereString = "";
				boolean flag = false;
				for (int i = 0; i < resultTable.getChildCount(); i++) {
					View childView = resultTable.getChildAt(i);
					if (childView instanceof TableRow) {
						TableRow childRow = (TableRow) childView;
						// Salesman and payment refs are copied into the header from the first row
						// only, whether or not that row is checked.
						if (!flag) {
							int refArray[] = { 0, 0, 0 };							
							TextView refText = (TextView) childRow.getChildAt(0);
							refArray[0] = Integer.valueOf(refText.getText().toString().trim());
							TextView refText1 = (TextView) childRow.getChildAt(4);
							refArray[1] = Integer.valueOf(refText1.getText().toString().trim());
							TextView refText2 = (TextView) childRow.getChildAt(5);
							refArray[2] = Integer.valueOf(refText2.getText().toString().trim());
							((TransactionPoster) session).header.field("SALESMANREF").setValue(refArray[1]);
							((TransactionPoster) session).header.field("PAYDEFREF").setValue(refArray[2]);
							flag = true;
						}
						for (int j = 0; j < childRow.getChildCount(); j++) {
							View childView1 = childRow.getChildAt(j);
							if (childView1 instanceof CheckBox) {
								CheckBox checkView = (CheckBox) childView1;
								// This collects the checked order refs as "12,15,". Line 407 drops
								// the last comma to give "12,15" for the IN list.
								if (checkView.isChecked()) {
									whereString = StringUtils.newBuilder(whereString).append(((TextView) childRow.getChildAt(0)).
											getText().toString().trim()).append(",").toString();
								}
							}
						}
					}
				}
				// If nothing is checked, no line query runs and the table is only cleared.
				if (whereString.length() > 0) {
					final OuterActivityHolder outerActivityHolder = new OuterActivityHolder(OrderEnterActivity.this);
					whereString = whereString.substring(0, whereString.lastIndexOf(','));
					final Boolean flagG = controlCheck.isChecked();
					StringBuilder stringBuilder = StringUtils.newBuilder("SELECT ITEMS.CODE, ITEMS.NAME, ITEMS.TRACKTYPE, ITEMS.CANCONFIGURE, UNITSETL.CODE AS UNITLCODE, OTRNS.LOGICALREF,OTRNS.ORDFICHEREF, OTRNS.STOCKREF, OTRNS.LINETYPE,OTRNS.GLOBTRANS,OTRNS.AMOUNT,OTRNS.PRICE,OTRNS.TOTAL,OTRNS.SHIPPEDAMOUNT,OTRNS.DISCPER, OTRNS.AMOUNT - OTRNS.SHIPPEDAMOUNT AS WAIT,OTRNS.VAT, OTRNS.UOMREF,OTRNS.USREF,OTRNS.UINFO1,OTRNS.UINFO2,OTRNS.PRCURR, OTRNS.PRPRICE, OTRNS.VARIANTREF, OTRNS.VATINC, OTRNS.PARENTLNREF FROM ");
					StringUtils.append(outerActivityHolder.activity.database, stringBuilder, ".dbo.LG_FFF_DD_ORFLINE OTRNS WITH (NOLOCK) LEFT OUTER JOIN ");
					StringUtils.append(outerActivityHolder.activity.database, stringBuilder, ".dbo.LG_FFF_ITEMS ITEMS WITH (NOLOCK) ON OTRNS.STOCKREF=ITEMS.LOGICALREF LEFT OUTER JOIN ");
					String lineQuery = stringBuilder.append(outerActivityHolder.activity.database.getFirmDbName())
							.append(".dbo.LG_FFF_UNITSETL UNITSETL WITH (NOLOCK) ON UNITSETL.LOGICALREF=OTRNS.UOMREF WHERE (OTRNS.ORDFICHEREF IN (")
							.append(whereString).append(" ) ) ORDER BY OTRNS.LINENO_ ").toString();
				
					try {
						QueryTask queryTask = new QueryTask(outerActivityHolder.activity, lineQuery, "ORFLINE_TEMPS", true);
						queryTask.execute(new String[0]);
						queryTask.callback = new OfflineTempsCallback(outerActivityHolder, flagG);
					} catch (Exception e) {
					} catch (OutOfMemoryError outofmemory) {
					}
				}
			
				// The table is cleared after the refs are copied into whereString, so the started
				// line query is unaffected.
				if (resultTable != null) {
					resultTable.removeAllViews();
				}
			}
		});

		builder.setNegativeButton("Kapat", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int buttonId) {
				if (resultTable != null) {
					resultTable.removeAllViews();
				}
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}


	/**
	 * Wraps the value in single quotes and doubles any quote inside it. The value must not be
	 * null.
	 */
	private static String quoteSqlLiteral(String value) {
		return "'" + value.replace("'", "''") + "'";
	}

	/**
	 * Fills amountEdit with the incremented value of the last number stored for this docClass and
	 * status.
	 */
	public void refreshCodeField() {
		EditText codeField = amountEdit;
		DbHelper db = database;
		codeField.setText(Utils.incrementAlphanumeric(db.fetchValue(db.getMessageNumbers(docClass, status))));
	}


	public final <T> T findViewOf(int viewId) {
		// This is an unchecked cast. A wrong target type fails with ClassCastException where the
		// result is assigned, not here.
		return (T) findViewById(viewId);
	}

	public String getLineTable() {
		// "ORFICHE" maps to ORFLINE, and every other class maps to STLINE. docClass must be
		// non-null.
		return docClass.equals("ORFICHE") ? "ORFLINE" : "STLINE";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request 0 carries a scan result in SCAN_RESULT.
		if (requestCode == 0) {
			String errorMsg = null;
			if (resultCode == RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				intent.getStringExtra("SCAN_RESULT_FORMAT");

				if (buttonBar != null) {
					for (int i = 0; i < buttonBar.getChildCount(); i++) {
						View view = buttonBar.getChildAt(i);
						if (view instanceof LinearLayout) {
							LinearLayout layout = (LinearLayout) view;
							for (int j = 0; j < layout.getChildCount(); j++) {
								View field = layout.getChildAt(j);
								if (field instanceof EditText) {
									EditText editText = (EditText) field;
									// requestCode is 0 in this branch, so only an EditText whose
									// id is 0 receives the scanned text.
									if (requestCode == editText.getId()) {
										editText.setText(contents);
										// Sending Enter makes the field's key handling process the
										// scanned value as if it were typed.
										editText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
									}
								}
							}
						}
					}
				} else {
					// A null buttonBar is reported with the do-not-rotate message instead of
					// placing the scan.
					errorMsg = "Lütfen Cihazı döndürmeyiniz !..";
				}
			} else if (resultCode == RESULT_CANCELED) {
				errorMsg = "Scanner iptal edildi!";
			}
			if (errorMsg != null) {
				Utils.showToast(this, errorMsg);
			}
		} else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			// Request 1 returns an account card. Its definition is shown, and its logicalref is
			// stored in amountRef, falling back to 0 if the extra is absent.
			TextView tvSevkHesabi = (TextView) findViewById(R.id.tvSevkHesabi);
			tvSevkHesabi.setText(intent.getStringExtra("clcard_definition_"));
			amountRef = Integer.valueOf(intent.getIntExtra("clcard_logicalref", 0));
		}
	}


	@Override
	public void onBackPressed() {
		// When changeMode is false, leaving asks for confirmation first because changes to the
		// slip will be discarded. Both paths set editable before finishing.
		if (!changeMode) {
			new Builder(this).setMessage("Fişte yaptığınız değişiklikler iptal edilecek ?").setPositiveButton("Evet", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					editable = true;
					finish();

				}
			}).setNegativeButton("Hayır", null).show();

		} else {
			editable = true;
			finish();

		}

	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		int orientation = configuration.orientation;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu paramMenu) {
		getMenuInflater().inflate(R.menu.order_enter, paramMenu);
		// The control-transfer item is shown only for STFICHE or INVOICE classes with status 1 or
		// 8. docClass and status must be non-null here.
		if ((docClass.contains("STFICHE") || docClass.contains("INVOICE")) && (status.shortValue() == 1 || status.shortValue() == 8)) {
			MenuItem menuItemControlTransfer = paramMenu.findItem(R.id.orderControlTransfer);
			menuItemControlTransfer.setVisible(true);
		}

		return true;
	}

}

/*
 * Lists stock items from the local database in pages of 150 rows. Users can mark items, set
 * quantities and append the marked items as lines to the document record in
 * OrderEnterActivity.session. reloadList builds a RowAdapter from the first page. onScroll then
 * starts a PageLoadTask for each later page while the adapter holds fewer rows than an unpaged
 * count query returns; both paths read the shared filter, sort and warehouse fields through
 * loadItems. Each row shows stock, the last price and, when enabled, that price after
 * findDiscounts, and row icons open dialogs for sales conditions, campaigns, warehouse totals and
 * price history. Options menu entries change the filter, sort, search and layout fields and then
 * call reloadList.
 */
package com.lanterex.commerce;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import app.common.PrintHelper;

import app.ui.AttributeDialogClickListener;
import app.ui.BrandSpinnerListener;
import app.ui.CategorySpinnerListener;
import app.ui.ClearDialogListener;
import app.ui.DbHelper;
import app.ui.FilterSaveListener;
import app.ui.ImageClearListener;
import app.ui.MaterialCodeArrayListener;
import app.ui.MaterialGroupArrayListener;
import app.ui.MaterialGroupFieldListener;
import app.ui.MaterialItemClickListener;
import app.ui.MaterialSelectionListener;
import app.ui.MaterialSelectionListener2;
import app.ui.MaterialSpinnerListener;
import app.ui.MaterialUnitArrayListener;
import app.ui.MaterialUnitFieldListener;
import app.ui.MaterialsClearListener;
import app.ui.MaterialsCodeSelectListener;
import app.ui.MaterialsDialogCloseListener;
import app.ui.MaterialsDialogDismissListener;
import app.ui.MaterialsItemSelectListener;
import app.ui.MaterialsLongClickListener;
import app.ui.MaterialsReloadListener;
import app.ui.MaterialsTableClearListener;
import app.ui.LastPriceClickListener;
import app.ui.PriceListClickListener2;
import app.ui.ReportImageLoader;
import app.ui.StringSelectionListener;
import app.ui.TableAndScrollClearListener;
import app.ui.TableClearListener;
import app.ui.UnitSpinnerListener;

import app.data.AppSettings;
import app.data.DocumentInfo2;
import app.data.IdNamePair;
import app.data.ImageDatabase;
import app.data.PartyType;
import app.data.Predicate;
import app.data.PriceResolver;
import app.data.ReportMenu;

import app.erp.records.LineSet;
import app.erp.records.Record;
import app.erp.records.SessionData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MaterialsActivity extends Activity implements AbsListView.OnScrollListener {

	/**
	 * Holds one discount percentage found by findDiscounts. The campaign dialog and the row price
	 * apply each rate in list order to a running amount, so later rates act on the already reduced
	 * value.
	 */
	public class DiscountRate {
		public Double rate = 0d;

		public DiscountRate(Double rate) {
			this.rate = rate;
		}

	}

	/**
	 * Loads the next page off the UI thread and appends it to the list. The one-second pause comes
	 * before offset is taken from pageIndex. A page is dropped when reloadList has replaced the
	 * adapter it was started for.
	 */
	public class PageLoadTask extends
			AsyncTask<Integer, Void, ArrayList<DocumentInfo2>> {
		/**
		 * Set when the task object is built, which onScroll does on the UI thread right before
		 * execute. It therefore names the adapter that was current when the page was requested.
		 */
		public ArrayAdapter target = adapter;

		@Override
		public ArrayList<DocumentInfo2> doInBackground(Integer... params) {
			try {
				Thread.sleep(1000);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// pageIndex is read here, after the pause, rather than taken from params. onScroll has
			// already advanced it, so with pageSize 150 and pageIndex 2 the offset becomes 300 and
			// loadItems reads rows 300 to 449.
			offset = pageIndex * pageSize;
			return loadItems();
		}

		@Override
		public void onPostExecute(ArrayList<DocumentInfo2> result) {
			// Runs on the UI thread, so the rows are appended to the list adapter from the thread
			// that owns the list.
			if (target == adapter)
				adapter.addAll(result);
		}

	}

	/**
	 * Binds row views for a list of items in one of three layouts chosen by reloadList. Each view
	 * is inflated once and its children are cached in a ViewHolder stored as the view's tag. The
	 * class is generic, but getView casts every element to DocumentInfo2, so it only works with
	 * lists of that type.
	 */
	public class RowAdapter<E> extends ArrayAdapter<E> {
		public Context context;
		public int layoutResourceId;
		/**
		 * getCount and getItem answer from this list reference, which is the same list passed to
		 * the superclass constructor.
		 */
		public List<E> items;

		public RowAdapter(Context context, List<E> objects, int layoutResourceId) {
			super(context, layoutResourceId, objects);
			this.items = objects;
			this.context = context;
			this.layoutResourceId = layoutResourceId;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public E getItem(int index) {
			return items.get(index);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id, so ids only mean something within the current
			// adapter.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// On each call getView does two things. It attaches icon listeners only when it
			// inflates a new view. It refreshes texts, quantity listeners, image, highlight, stock
			// and price every time. Several database queries run here on the UI thread for each
			// bound row.
			View rowView = convertView;

			// The item bound in this call. The per-bind listeners further down capture it
			// directly, so they always act on the item the row is currently showing.
			final DocumentInfo2 item = (DocumentInfo2) items.get(position);
			ViewHolder viewHolder;
			// Only a newly inflated view has its children looked up and its icon listeners
			// attached. A recycled view keeps the listeners it got when it was first inflated.
			if (rowView == null) {
				LayoutInflater inflater = ((LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

				rowView = inflater.inflate(layoutResourceId, parent, false);

				viewHolder = new ViewHolder();
				viewHolder.checkBox = (CheckBox) rowView
						.findViewById(R.id.chSelect);
				viewHolder.addButton = (Button) rowView.findViewById(R.id.btAdd);
				viewHolder.detailButton = (Button) rowView
						.findViewById(R.id.btDet);
				viewHolder.quantityInput = (EditText) rowView
						.findViewById(R.id.etFastNumber);
				viewHolder.orderDefinitionText = (TextView) rowView
						.findViewById(R.id.order_Definition_);
				viewHolder.nameText = (TextView) rowView
						.findViewById(R.id.Definition_);
				viewHolder.detailText = (TextView) rowView
						.findViewById(R.id.detail);
				viewHolder.totalText = (TextView) rowView
						.findViewById(R.id.total);
				viewHolder.priceText = (TextView) rowView
						.findViewById(R.id.tvPrice);
				viewHolder.stockText = (TextView) rowView
						.findViewById(R.id.tvStock);

				ImageView cartView = (ImageView) rowView
						.findViewById(R.id.conditionView);
				cartView.setVisibility(View.VISIBLE);

				cartView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The row may have been recycled since this listener was attached, so the
						// item is looked up from the clicked view's current list position instead
						// of being captured.
						int listPosition = listView.getPositionForView(view);
						final DocumentInfo2 item = (DocumentInfo2) adapter
								.getItem(listPosition);

						AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(
								MaterialsActivity.this);

						ScrollView scrollView1 = new ScrollView(
								MaterialsActivity.this);
						TableLayout tblMainPanel1 = new TableLayout(
								MaterialsActivity.this);
						LinearLayout.LayoutParams tableLayoutParams1 = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);

						tblMainPanel1.setOrientation(LinearLayout.VERTICAL);
						tblMainPanel1.setLayoutParams(tableLayoutParams1);
						tblMainPanel1.setGravity(Gravity.CLIP_VERTICAL);
						tblMainPanel1.setPadding(2, 2, 2, 2);

						TextView dialogTitle1 = new TextView(
								MaterialsActivity.this);
						dialogTitle1.setText("Satış Koşulları");
						dialogTitle1.setPadding(40, 40, 40, 40);
						dialogTitle1.setGravity(Gravity.CENTER);
						dialogTitle1.setTextSize(20);

						// Today's date at midnight as text. The condition query compares it as a
						// string with BEGDATE and ENDDATE.
						SimpleDateFormat sdfNow = new SimpleDateFormat(
								"yyyy-MM-dd");
						Date now = new Date();
						String strDate = sdfNow.format(now) + " 00:00:00";

						// Defaults to 8 and is replaced by the document's TRCODE only when the
						// screen is tied to a document.
						Short trcode = 8;
						Cursor c = null;
						String query1;

						if (!selectMode && docType != null) {
							trcode = OrderEnterActivity.session.getRecord()
									.findField("TRCODE").getIntValue().shortValue();
						}

						// conditionType picks the USETYPE to query. For ORFICHE it stays 3 only
						// when trcode is 1. For every other case it stays 3 only for trcode 6, 7
						// or 8. Example: with no document, trcode is 8 and docType is null, so the
						// else branch keeps 3.
						int conditionType = 3;
						// Both keep '*' when no document is open or when the CLCARD lookup throws,
						// since that exception is ignored.
						String clientCode = "*";
						String clientSpeCode = "*";

						if ("ORFICHE".equals(docType)) {
							if (trcode != 1)
								conditionType = 1;
						} else {
							if (trcode != 7 && trcode != 8 && trcode != 6)
								conditionType = 1;
						}
						if (!selectMode && docType != null) {
							try {
								Integer clRef = OrderEnterActivity.session.getRecord()
										.findField("CLIENTREF").getIntValue();
								HashMap cl = db
										.queryRow("SELECT * FROM CLCARD WHERE LOGICALREF="
												+ clRef);
								clientCode = cl.get("CODE").toString().trim();
								clientSpeCode = cl.get("SPECODE").toString()
										.trim();
							} catch (Exception eR) {
							}
						}

						// Reads active conditions of line type 1 whose date range covers today,
						// ordered by USETYPE and LINENO_. All values are written into the SQL text
						// directly.
						query1 = "SELECT * FROM ASCOND WHERE USETYPE="
								+ conditionType
								+ " AND (LINETYPE=1)  AND (BEGDATE <= '"
								+ strDate
								+ "')  AND (ENDDATE >= '"
								+ strDate
								+ "')  AND (ACTIVE=1) ORDER BY USETYPE, LINENO_";
						c = db.queryCursor(query1);
						if (c != null) {
							// The item's CODE and SPECODE are read once here and compared against
							// every condition row in the loop.
							HashMap rowMap = db
									.queryRow("SELECT * FROM ITEMS WHERE LOGICALREF="
											+ String.valueOf(item.number));
							String ItemsCode1 = rowMap.get("CODE").toString()
									.trim();
							String ItemsSpeCode1 = rowMap.get("SPECODE")
									.toString().trim();

							if (c.moveToFirst()) {
								int rowColor1 = Color.BLACK;
								do {
									boolean skipRow = false;
									String itemscodes = c.getString(c
											.getColumnIndex("STCODES"));
									String clientcodes = c.getString(c
											.getColumnIndex("CICODES"));
									String paydefcodes = c.getString(c
											.getColumnIndex("PAYCODES"));
									String rangeItems = "";
									String rangeClients = "";
									String[] parts = null;
									String[] fiat = null;
									String[] paydefParts = null;

									// Separator for the code lists, kept as a char code. 32 is a
									// space and is the default; 59 is ';', 126 is '~' for a
									// from-to range, and 38 is '&'. A separator counts only when
									// it is found after index 0.
									int itemscodesChar = 32;
									int clientCodesChar = 32;

									if (itemscodes.indexOf(";") > 0) {
										itemscodesChar = 59;
									} else if (itemscodes.indexOf("~") > 0) {
										itemscodesChar = 126;
									} else if (itemscodes.indexOf("&") > 0) {
										itemscodesChar = 38;
									}

									// The client code text picks its own separator with the same
									// rules, independently of the item text.
									if (clientcodes.indexOf(";") > 0) {
										clientCodesChar = 59;
									} else if (clientcodes.indexOf("~") > 0) {
										clientCodesChar = 126;
									} else if (clientcodes.indexOf("&") > 0) {
										clientCodesChar = 38;
									}

									// A client code keyword marks a bracketed list. For example,
									// 'CKOD[C1;C2]' gives rangeItems 'C1;C2' and parts C1 and C2.
									// The list is parsed only when '[' is found after index 0 and
									// a ']' exists.
									if (clientcodes.contains("CARIKOD")
											|| clientcodes.contains("CKOD")
											|| clientcodes.contains("CLCODE")
											|| clientcodes.contains("CLC")) {
										if (clientcodes.indexOf("[") > 0
												&& clientcodes
														.lastIndexOf("]") > 0) {
											rangeItems = clientcodes
													.substring(
															clientcodes
																	.indexOf("[") + 1,
															clientcodes
																	.lastIndexOf("]"));
											parts = rangeItems
													.split(String
															.valueOf((char) clientCodesChar));
										}
									}
									// Item code keywords are parsed the same way, with the item
									// separator, into fiat.
									if (itemscodes.contains("MALKOD")
											|| itemscodes.contains("MKOD")
											|| itemscodes.contains("ITEMCODE")
											|| itemscodes.contains("ITC")) {
										if (itemscodes.indexOf("[") > 0
												&& itemscodes
														.lastIndexOf("]") > 0) {
											rangeClients = itemscodes
													.substring(
															itemscodes
																	.indexOf("[") + 1,
															itemscodes
																	.lastIndexOf("]"));
											fiat = rangeClients
													.split(String
															.valueOf((char) itemscodesChar));
										}
									}

									// Payment code lists are split on ';' whatever separator the
									// other two fields use.
									if (paydefcodes.contains("OPL")) {
										if (paydefcodes.indexOf("[") > 0
												&& paydefcodes
														.lastIndexOf("]") > 0) {
											paydefParts = paydefcodes
													.substring(
															paydefcodes
																	.indexOf("[") + 1,
															paydefcodes
																	.lastIndexOf("]"))
													.split(";");
										}
									}

									// Item special code keywords reuse the item separator and the
									// bracketed text, filling mal_ozel_kod. When both a code
									// keyword and a special code keyword appear, both arrays get
									// the same list.
									String[] mal_ozel_kod = null;
									if (itemscodes.contains("MOKOD")
											|| itemscodes.contains("MALOKOD")
											|| itemscodes
													.contains("ITEMSPECODE")
											|| itemscodes.contains("ICSC")) {

										if (itemscodes.indexOf("[") > 0
												&& itemscodes
														.lastIndexOf("]") > 0) {
											rangeClients = itemscodes
													.substring(
															itemscodes
																	.indexOf("[") + 1,
															itemscodes
																	.lastIndexOf("]"));

											mal_ozel_kod = rangeClients
													.split(String
															.valueOf((char) itemscodesChar));
										}
									}

									// Client special code keywords are parsed the same way into
									// cari_ozel_kod1.
									String[] cari_ozel_kod1 = null;
									if (clientcodes.contains("COKOD")
											|| clientcodes.contains("CARIOKOD")
											|| clientcodes
													.contains("CLNTSPECODE")
											|| clientcodes.contains("CCSC")) {
										if (clientcodes.indexOf("[") > 0
												&& clientcodes
														.lastIndexOf("]") > 0) {
											rangeItems = clientcodes
													.substring(
															clientcodes
																	.indexOf("[") + 1,
															clientcodes
																	.lastIndexOf("]"));
											cari_ozel_kod1 = rangeItems
													.split(String
															.valueOf((char) clientCodesChar));
										}
									}

									// Item filter: an empty or '*' STCODES accepts every item.
									// Otherwise the item passes if its code starts with the whole
									// STCODES text minus '*', or matches fiat, or its SPECODE
									// matches mal_ozel_kod. A failure uses continue, which in a
									// do-while still runs moveToNext. Example: STCODES 'MKOD[A;B]'
									// and item code 'A100' fail the whole-text test, then match
									// fiat entry 'A'.
									if (!itemscodes.equals("*")
											&& itemscodes.length() != 0) {
										if (!ItemsCode1.startsWith(itemscodes
												.replace("*", ""))) {
											String ItemsCode = ItemsCode1
													.replace("*", "");
											boolean flag = false;
											if (fiat != null) {
												// With ';' or space as separator, each list entry is
												// a prefix test. With '~' the list must have exactly
												// two entries, and the code must lie between them in
												// string order; for example 'B5' lies within 'A' to
												// 'C'. With '&' no entry is tested, so flag stays
												// false.
												if (itemscodesChar == 59
														|| itemscodesChar == 32) {
													for (int i = 0; i < fiat.length; i++) {
														if (ItemsCode
																.startsWith(fiat[i]
																		.replace(
																				"*",
																				""))) {
															flag = true;
															break;
														}
													}
												} else if (itemscodesChar == 126) {
													if (fiat.length == 2) {
														String fiatBaslangic = fiat[0];
														String fiatBitis = fiat[1];
														if (ItemsCode
																.compareTo(fiatBaslangic) >= 0
																&& ItemsCode
																		.compareTo(fiatBitis) <= 0) {
															flag = true;
														}
													}
												}
											}
											// If the code did not match, the item's special code
											// is tried against mal_ozel_kod under the same
											// separator rules.
											if (!flag) {
												String ozel_kod = ItemsSpeCode1
														.replace("*", "");
												flag = false;
												if (mal_ozel_kod != null) {
													if (itemscodesChar == 59
															|| itemscodesChar == 32) {
														for (int i = 0; i < mal_ozel_kod.length; i++) {
															if (ozel_kod
																	.startsWith(mal_ozel_kod[i]
																			.replace(
																					"*",
																					""))) {
																flag = true;
																break;
															}
														}
													} else if (itemscodesChar == 126) {
														if (mal_ozel_kod.length == 2) {
															String fiatBaslangic = mal_ozel_kod[0];
															String fiatBitis = mal_ozel_kod[1];
															if (ozel_kod
																	.replace(
																			"*",
																			"")
																	.compareTo(
																			fiatBaslangic) >= 0
																	&& ozel_kod
																			.replace(
																					"*",
																					"")
																			.compareTo(
																					fiatBitis) <= 0) {
																flag = true;
															}
														}
													}
												}
												if (!flag) {
													continue;
												}
											}
										}
									}

									// The client filter mirrors the item filter. The document
									// client's CODE is checked against parts, then its SPECODE
									// against cari_ozel_kod1, and a failure skips the condition
									// row.
									if (!clientcodes.equals("*")
											&& clientcodes.length() != 0) {
										if (!clientCode
												.startsWith(clientcodes
														.replace("*", ""))) {
											String clientCode2 = clientCode
													.replace("*", "");
											boolean flag2 = false;
											if (parts != null) {
												if (clientCodesChar == 59
														|| clientCodesChar == 32) {
													for (int i = 0; i < parts.length; i++) {
														if (clientCode2
																.startsWith(parts[i]
																		.replace(
																				"*",
																				""))) {
															flag2 = true;
															break;
														}
													}
												} else if (clientCodesChar == 126) {
													if (parts.length == 2) {
														String fiatBaslangic = parts[0];
														String fiatBitis = parts[1];
														if (clientCode2
																.compareTo(fiatBaslangic) >= 0
																&& clientCode2
																		.compareTo(fiatBitis) <= 0) {
															flag2 = true;
														}
													}
												}
											}

											if (!flag2) {
												String cari_ozel_kod = clientSpeCode
														.replace("*", "");
												flag2 = false;
												if (cari_ozel_kod1 != null) {
													if (clientCodesChar == 59
															|| clientCodesChar == 32) {
														for (int i = 0; i < cari_ozel_kod1.length; i++) {
															if (cari_ozel_kod
																	.startsWith(cari_ozel_kod1[i]
																			.replace(
																					"*",
																					""))) {
																flag2 = true;
																break;
															}
														}
													} else if (clientCodesChar == 126) {
														if (cari_ozel_kod1.length == 2) {
															String fiatBaslangic = cari_ozel_kod1[0];
															String fiatBitis = cari_ozel_kod1[1];
															if (cari_ozel_kod
																	.replace(
																			"*",
																			"")
																	.compareTo(
																			fiatBaslangic) >= 0
																	&& cari_ozel_kod
																			.replace(
																					"*",
																					"")
																			.compareTo(
																					fiatBitis) <= 0) {
																flag2 = true;
															}
														}
													}
												}
												if (!flag2) {
													continue;
												}
											}
										}
									}

									// No payment plan is selected here, so only the "*" plan is tested
									if (!paydefcodes.equals("*")
											&& paydefcodes.length() != 0) {
										String selpaycode = "*";
										if (!selpaycode.startsWith(paydefcodes
												.replace("*", ""))) {
											String selpaycode2 = selpaycode
													.replace("*", "");
											boolean flag5 = false;
											if (paydefParts != null) {
												for (int i = 0; i < paydefParts.length; i++) {
													if (selpaycode2
															.startsWith(paydefParts[i]
																	.replace(
																			"*",
																			""))) {
														flag5 = true;
														break;
													}
												}
											}
											if (!flag5) {
												continue;
											}
										}
									}

									// A row with any other LINETYPE produces no discount line in
									// the dialog.
									if (c.getShort(c
											.getColumnIndex("LINETYPE")) != 1)
										skipRow = true;

									if (!skipRow) {
										// The discount formula comes from DECARDS through the
										// row's CARDREF. P1 to P4 become 1 and commas become dots,
										// and the result is multiplied by 100. For example, '0,05'
										// becomes '0.05', and if evaluateArithmetic returns 0.05
										// the row reads 5.00.
										String formula = db.queryString(
												"DECARDS",
												"FORMULA",
												"LOGICALREF=?",
												new String[] { String.valueOf(c
														.getString(c
																.getColumnIndex("CARDREF"))) })
												.toString();

										formula = formula.replace("P1", "1");
										formula = formula.replace("P2", "1");
										formula = formula.replace("P3", "1");
										formula = formula.replace("P4", "1");
										formula = formula.replace(",", ".");

										Double f1 = 0d;

										// A formula that throws is logged and treated as 0, so it
										// adds no row.
										try {
											f1 = PrintHelper.evaluateArithmetic(formula) * 100d;
										} catch (Exception eForm) {
											Log.e("Hata", "Koşul Formulu "
													+ eForm.getMessage());
											f1 = 0d;
										}

										// Only non-zero results are shown. Row backgrounds
										// alternate, starting with dark grey because rowColor1
										// starts as black.
										if (f1 != 0) {
											TableRow tr1 = new TableRow(
													MaterialsActivity.this);
											TextView tvCol1 = new TextView(
													MaterialsActivity.this);
											tvCol1.setText("İndirim % "
													+ String.format("%.2f", f1));
											tvCol1.setTextColor(Color.WHITE);
											tr1.addView(tvCol1);

											if (rowColor1 == Color.BLACK) {
												tr1.setBackgroundColor(Color.DKGRAY);
												rowColor1 = Color.DKGRAY;
											} else {
												tr1.setBackgroundColor(Color.BLACK);
												rowColor1 = Color.BLACK;
											}

											tblMainPanel1.addView(tr1);

										}
									}

								} while (c.moveToNext());
							}
						}
						if (c != null)
							c.close();

						scrollView1.addView(tblMainPanel1);
						alertDialog1.setView(scrollView1);
						alertDialog1.setCustomTitle(dialogTitle1);
						// Not cancelable, so the dialog closes only through its button, whose
						// listener receives the table and scroll view.
						alertDialog1.setCancelable(false);
						alertDialog1.setPositiveButton("Kapat",
								new TableAndScrollClearListener(
										MaterialsActivity.this, tblMainPanel1,
										scrollView1));

						AlertDialog alert11 = alertDialog1.create();
						alert11.show();

					}
				});

				ImageView cmpView = (ImageView) rowView
						.findViewById(R.id.campView);
				cmpView.setVisibility(View.VISIBLE);

				cmpView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int listPosition = listView.getPositionForView(view);
						final DocumentInfo2 item = (DocumentInfo2) adapter
								.getItem(listPosition);
						Double stockAmount = 0d;

						// Stok Fiyatı Al.
						try {
							// The last price text is split on spaces and its first token is parsed
							// as the base amount. If the token is missing or not a number, the
							// amount stays 0 and no campaign rows are shown, because each row
							// needs a positive amount.
							String strfiat = db.getLastPriceText(item.number,
									priceList);
							Double fiat = 0d;
							try {
								fiat = Double.parseDouble(strfiat.split(" ")[0]);
							} catch (Exception e) {
							}

							stockAmount = fiat;
						} catch (Exception eS) {
						}

						AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(
								MaterialsActivity.this);

						ScrollView scrollView1 = new ScrollView(
								MaterialsActivity.this);
						TableLayout tblMainPanel1 = new TableLayout(
								MaterialsActivity.this);
						LinearLayout.LayoutParams tableLayoutParams1 = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);

						tblMainPanel1.setOrientation(LinearLayout.VERTICAL);
						tblMainPanel1.setLayoutParams(tableLayoutParams1);
						tblMainPanel1.setGravity(Gravity.CLIP_VERTICAL);
						tblMainPanel1.setPadding(2, 2, 2, 2);

						TextView dialogTitle1 = new TextView(
								MaterialsActivity.this);
						dialogTitle1.setText("Kampanya Bilgisi");
						dialogTitle1.setPadding(40, 40, 40, 40);
						dialogTitle1.setGravity(Gravity.CENTER);
						dialogTitle1.setTextSize(20);

						int rowColor = Color.BLACK;

						// Each rate is applied to the running amount in list order. Example: base
						// 200 with rates 10 and 5 gives a row of 180.00 and then a row of 171.00.
						ArrayList<DiscountRate> dList = findDiscounts(item);
						for (DiscountRate d : dList) {
							Double newStock = stockAmount - ((d.rate / 100d) * stockAmount);
							if (stockAmount.doubleValue() > 0) {
								TableRow tr1 = new TableRow(
										MaterialsActivity.this);
								TextView tvCol1 = new TextView(
										MaterialsActivity.this);
								tvCol1.setText("İndirim Oranı:%"
										+ String.format("%.2f", d.rate) + " "
										+ (stockAmount.doubleValue() != 0 ? "İndirimli Tutar :" + String.format("%.2f", newStock) : ""));
								tvCol1.setTextColor(Color.WHITE);
								tr1.addView(tvCol1);

								if (rowColor == Color.BLACK) {
									tr1.setBackgroundColor(Color.DKGRAY);
									rowColor = Color.DKGRAY;
								} else {
									tr1.setBackgroundColor(Color.BLACK);
									rowColor = Color.BLACK;
								}

								tblMainPanel1.addView(tr1);
								stockAmount = newStock;
							}

						}

						scrollView1.addView(tblMainPanel1);
						alertDialog1.setView(scrollView1);
						alertDialog1.setCustomTitle(dialogTitle1);
						alertDialog1.setCancelable(false);
						alertDialog1
								.setPositiveButton("Kapat",
										new MaterialsTableClearListener(
												MaterialsActivity.this,
												tblMainPanel1, scrollView1));

						AlertDialog alert11 = alertDialog1.create();
						alert11.show();

					}
				});

				ImageView storeAmountButton = (ImageView) rowView
						.findViewById(R.id.storeView);
				storeAmountButton.setVisibility(View.VISIBLE);
				storeAmountButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						int listPosition = listView.getPositionForView(view);
						final DocumentInfo2 item = (DocumentInfo2) adapter
								.getItem(listPosition);

						AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(
								MaterialsActivity.this);

						ScrollView scrollView1 = new ScrollView(
								MaterialsActivity.this);
						TableLayout tblMainPanel1 = new TableLayout(
								MaterialsActivity.this);
						LinearLayout.LayoutParams tableLayoutParams1 = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);

						tblMainPanel1.setOrientation(LinearLayout.VERTICAL);
						tblMainPanel1.setLayoutParams(tableLayoutParams1);
						tblMainPanel1.setGravity(Gravity.CLIP_VERTICAL);
						tblMainPanel1.setPadding(2, 2, 2, 2);

						TextView dialogTitle1 = new TextView(
								MaterialsActivity.this);
						dialogTitle1.setText("Ambar Toplamları");
						dialogTitle1.setPadding(40, 40, 40, 40);
						dialogTitle1.setGravity(Gravity.CENTER);
						dialogTitle1.setTextSize(20);

						TableRow tr1 = new TableRow(MaterialsActivity.this);
						tr1.setBackgroundColor(Color.DKGRAY);
						TextView tvCol10 = new TextView(MaterialsActivity.this);
						tvCol10.setText("Ambar Adı ");
						tvCol10.setTextColor(Color.WHITE);
						tr1.addView(tvCol10);

						TextView tvCol11 = new TextView(MaterialsActivity.this);
						tvCol11.setText("Fiili Stok ");
						tvCol11.setTextColor(Color.WHITE);
						tr1.addView(tvCol11);

						TextView tvCol12 = new TextView(MaterialsActivity.this);
						tvCol12.setText("Gerçek Stok ");
						tvCol12.setTextColor(Color.WHITE);
						tr1.addView(tvCol12);

						tblMainPanel1.addView(tr1);

						// Reads one row per warehouse that holds the item, leaving out INVENNO -1.
						// The item ref is bound as a parameter.
						String query = "SELECT INVENNO,STOCKREF,ONHAND,TEMPIN,TEMPOUT,RESERVED FROM GNTOTST WHERE (STOCKREF=?) AND (INVENNO<>-1) ";
						// Any failure in the query or the loop is swallowed, so the dialog then
						// shows only the rows added so far, and always the header row.
						try {
							Cursor cAmbar = db
									.queryWritableCursor(
											query,
											new String[] { String.valueOf(item.number) });
							if (cAmbar.moveToFirst()) {
								int rowColor = Color.BLACK;
								do {
									// The first figure is ONHAND as stored. The second adds
									// TEMPOUT and subtracts TEMPIN and RESERVED; for example
									// ONHAND 10, TEMPOUT 2, TEMPIN 1 and RESERVED 3 show 8.00.
									Double ONHAND = (cAmbar.getDouble(cAmbar
											.getColumnIndex("ONHAND")));
									Double GERCEK_STOK = (cAmbar
											.getDouble(cAmbar
													.getColumnIndex("ONHAND")));
									Double AMOUNT = (cAmbar.getDouble(cAmbar
											.getColumnIndex("TEMPOUT")) - cAmbar
											.getDouble(cAmbar
													.getColumnIndex("TEMPIN")) + GERCEK_STOK);
									AMOUNT += (cAmbar.getDouble(cAmbar
											.getColumnIndex("RESERVED"))) * (-1);

									TableRow tr11 = new TableRow(
											MaterialsActivity.this);
									if (rowColor == Color.BLACK) {
										tr11.setBackgroundColor(Color.DKGRAY);
										rowColor = Color.DKGRAY;
									} else {
										tr11.setBackgroundColor(Color.BLACK);
										rowColor = Color.BLACK;
									}

									// The warehouse name is looked up for each row by its number
									// and the current firm number, then shown after the number in
									// brackets.
									String warehouseName = db.queryString(
											"L_CAPIWHOUSE",
											"NAME",
											"NR=? AND FIRMNR=?",
											new String[] {
													String.valueOf(cAmbar
															.getInt(cAmbar
																	.getColumnIndex("INVENNO"))),
													String.valueOf(db.getFirmNr()) });

									TextView tvCol0 = new TextView(
											MaterialsActivity.this);
									tvCol0.setText("("
											+ cAmbar.getInt(cAmbar
													.getColumnIndex("INVENNO"))
											+ ") " + warehouseName);
									tvCol0.setTextColor(Color.WHITE);
									tr11.addView(tvCol0);

									TextView tvCol1 = new TextView(
											MaterialsActivity.this);
									tvCol1.setText(String.format("%.2f",
											ONHAND));
									tvCol1.setTextColor(Color.WHITE);
									tr11.addView(tvCol1);

									TextView tvCol2 = new TextView(
											MaterialsActivity.this);
									tvCol2.setText(String
											.format("%.2f", AMOUNT));
									tvCol2.setTextColor(Color.WHITE);
									tr11.addView(tvCol2);

									tblMainPanel1.addView(tr11);
								} while (cAmbar.moveToNext());
							}
							cAmbar.close();
						} catch (Exception ex) {
						}

						scrollView1.addView(tblMainPanel1);
						alertDialog1.setView(scrollView1);
						alertDialog1.setCustomTitle(dialogTitle1);
						alertDialog1.setCancelable(false);
						alertDialog1.setPositiveButton("Kapat",
								new TableClearListener(MaterialsActivity.this,
										tblMainPanel1, scrollView1));

						AlertDialog alert11 = alertDialog1.create();
						alert11.show();

					}
				});

				ImageView menuButton = (ImageView) rowView
						.findViewById(R.id.menuView);
				menuButton.setVisibility(View.VISIBLE);
				menuButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// openContextMenu returns before the user picks an entry, so storing
						// selectedPosition after it still happens before onContextItemSelected
						// reads it. The button is hidden right after its listener is set.
						registerForContextMenu(listView);
						openContextMenu(listView);
						selectedPosition = listView.getPositionForView(view);
					}
				});
				menuButton.setVisibility(View.GONE);

				ImageView priceButton = (ImageView) rowView
						.findViewById(R.id.priceView);
				priceButton.setVisibility(View.VISIBLE);
				priceButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						final int listPosition = listView
								.getPositionForView(view);
						final DocumentInfo2 item = (DocumentInfo2) adapter
								.getItem(listPosition);
						// cariKodRef stays null and tRef stays 7 unless a document is open. trCode
						// becomes docType when that is non-empty and otherwise stays INVOICE.
						Integer cariKodRef = null;
						String trCode = "INVOICE";

						Integer tRef = 7;

						if (!selectMode && docType != null) {
							cariKodRef = OrderEnterActivity.session.getRecord()
									.findField("CLIENTREF").getIntValue();
							tRef = OrderEnterActivity.session.getRecord()
									.findField("TRCODE").getIntValue();
						}

						if (docType != null && docType.isEmpty() != true)
							trCode = docType;

						Integer stokKodRef = item.number;

						Dialog dialog = new Dialog(MaterialsActivity.this);
						dialog.setContentView(R.layout.prices);
						dialog.setTitle("Fiyatlar");
						String[] visibilityStrings = { "Son Satış Fiyatı",
								"Son Alış Fiyatı" };

						// The && binds tighter than ||. So the two entries swap order for INVOICE
						// or STFICHE with TRCODE 1, or for ORFICHE with TRCODE 2. The next two
						// spinners use the same test.
						if ((trCode.contains("INVOICE")
								|| trCode.contains("STFICHE")) && tRef == 1
								|| (trCode.contains("ORFICHE") && tRef == 2))
							visibilityStrings = new String[] {
									"Son Alış Fiyatı", "Son Satış Fiyatı" };

						Spinner spnSonHareketTuru = (Spinner) dialog
								.findViewById(R.id.spSonHareketTuru);
						ArrayAdapter<String> spnSonIslemAdaption = new ArrayAdapter<String>(
								MaterialsActivity.this,
								android.R.layout.simple_spinner_item,
								visibilityStrings);
						spnSonIslemAdaption
								.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spnSonHareketTuru.setAdapter(spnSonIslemAdaption);
						spnSonHareketTuru
								.setOnItemSelectedListener(new MaterialSpinnerListener(
										MaterialsActivity.this));
						visibilityStrings = new String[] {
								"Tanımlı Satış Fiyatları",
								"Tanımlı Alış Fiyatları" };
						if ((trCode.contains("INVOICE")
								|| trCode.contains("STFICHE")) && tRef == 1
								|| (trCode.contains("ORFICHE") && tRef == 2))
							visibilityStrings = new String[] {
									"Tanımlı Alış Fiyatları",
									"Tanımlı Satış Fiyatları" };

						Spinner spnFiyatTuru = (Spinner) dialog
								.findViewById(R.id.spFiyatTuru);
						ArrayAdapter<String> spnFiyatTuruAdaption = new ArrayAdapter<String>(
								MaterialsActivity.this,
								android.R.layout.simple_spinner_item,
								visibilityStrings);
						spnFiyatTuruAdaption
								.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spnFiyatTuru.setAdapter(spnFiyatTuruAdaption);
						spnFiyatTuru
								.setOnItemSelectedListener(new CategorySpinnerListener(
										MaterialsActivity.this));
						visibilityStrings = new String[] { "Bu Müşteri",
								"Tüm Müşteriler" };
						// With no client only the all-customers entry is offered, and
						// LastPriceClickListener receives a null client ref.
						if (cariKodRef == null) {
							visibilityStrings = new String[] { "Tüm Müşteriler" };
						}
						Spinner spnMKBT = (Spinner) dialog
								.findViewById(R.id.spMusteriVeyaTumu);
						ArrayAdapter<String> spnMKBTAdaption = new ArrayAdapter<String>(
								MaterialsActivity.this,
								android.R.layout.simple_spinner_item,
								visibilityStrings);
						spnMKBTAdaption
								.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spnMKBT.setAdapter(spnMKBTAdaption);
						spnMKBT.setOnItemSelectedListener(new BrandSpinnerListener(
								MaterialsActivity.this));

						Spinner spinner1 = (Spinner) dialog
								.findViewById(R.id.spDonem);
						// The period spinner's entries come from the period lookup list. The
						// preselection loop below casts each entry to IdNamePair.
						List list1 = Arrays.asList(db.getLookupList(ReportMenu.ReportFilter.Period, Integer.valueOf(0)));
						ArrayAdapter dataAdapter1 = new ArrayAdapter(
								MaterialsActivity.this,
								android.R.layout.simple_spinner_item, list1);
						dataAdapter1
								.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						spinner1.setAdapter(dataAdapter1);
						spinner1.setOnItemSelectedListener(new MaterialSelectionListener(
								MaterialsActivity.this));
						// Stores the active period on the activity. The spinner then selects the
						// first entry whose name contains that number, and stops there.
						period = db.getActivePeriod();
						for (int i = 0; i < dataAdapter1.getCount(); i++) {
							IdNamePair dType = (IdNamePair) dataAdapter1
									.getItem(i);
							if (dType.name.contains(String.valueOf(period))) {
								spinner1.setSelection(i);
								break;
							}
						}

						// Both query buttons receive the item ref. The history button also
						// receives the client ref, which is null when no document is open.
						dialog.findViewById(R.id.btnFiyatSorgula)
								.setOnClickListener(
										new PriceListClickListener2(
												MaterialsActivity.this,
												stokKodRef, dialog));
						dialog.findViewById(R.id.btnSonHareket)
								.setOnClickListener(
										new LastPriceClickListener(
												MaterialsActivity.this,
												stokKodRef, cariKodRef, dialog));
						dialog.show();
						// The close listener is attached after show. findViewById still finds the
						// button because the content view was set above.
						dialog.findViewById(R.id.btnClose).setOnClickListener(
								new MaterialsDialogDismissListener(
										MaterialsActivity.this, dialog));
					}
				});

				// Only the two image layouts contain the image and zoom views. For the plain
				// layout both holder fields stay null, which the zoom check below relies on.
				if (layoutResourceId == R.layout.list_row_standart_image || layoutResourceId == R.layout.list_row_standart_image_two) {
					viewHolder.ownImage = (ImageView) rowView
							.findViewById(R.id.ivImageOwn);
					viewHolder.zoomButton = (ImageView) rowView
							.findViewById(R.id.ibZoom);
				}

				rowView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if (layoutResourceId == R.layout.list_row_standart_image
					|| layoutResourceId == R.layout.list_row_standart_image_two) {
				// The picture is read from the image database by this item's ref on every bind. It
				// is set to null when none exists, so a recycled row does not keep the previous
				// item's picture.
				Bitmap b = settings
						.queryBitmap(
								"FIRMDOC",
								"LDATA",
								"INFOTYP=20 AND DOCTYP=0 AND DOCNR=11 AND INFOREF=?",
								new String[] { String
										.valueOf(item.number) });
				if (b != null)
					viewHolder.ownImage.setImageBitmap(b);
				else
					viewHolder.ownImage
							.setImageBitmap(null);
			}

			// zoomButton is non-null only for image layouts. The zoom dialog shows the bitmap
			// taken from ownImage at bind time and is titled with the row's name text.
			if (viewHolder.zoomButton != null) {
				final Bitmap thumb = ((BitmapDrawable) viewHolder.ownImage
						.getDrawable()).getBitmap();
				if (thumb != null) {
					viewHolder.zoomButton.setVisibility(View.VISIBLE);

					final ViewHolder zoomHolder = viewHolder;
					viewHolder.zoomButton
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									Dialog dialog = new Dialog(
											MaterialsActivity.this);
									dialog.setContentView(R.layout.zoom_image);
									dialog.setTitle(zoomHolder.nameText
											.getText().toString());
									ImageView imageView = (ImageView) dialog
											.findViewById(R.id.expanded_image);
									imageView.setImageBitmap(thumb);
									imageView
											.setOnClickListener(new ImageClearListener(
													MaterialsActivity.this,
													imageView, dialog));
									dialog.getWindow()
											.setLayout(
													android.view.ViewGroup.LayoutParams.MATCH_PARENT,
													android.view.ViewGroup.LayoutParams.MATCH_PARENT);
									dialog.show();
								}

							});
				} else
					viewHolder.zoomButton.setVisibility(View.INVISIBLE);
			}
			// The checkbox writes straight into item.enabled. Select-all and addSelectedToOrder
			// read that field.
			viewHolder.checkBox.setChecked(item.enabled);
			viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					CheckBox cb = (CheckBox) view;
					item.enabled = cb.isChecked() ? true : false;
				}

			});
			final ViewHolder holder = viewHolder;
			// The quantity lives in item.rate. A value of 0 means no quantity, which shows an
			// empty field and '+' on the add button.
			if (item.rate > 0) {
				viewHolder.quantityInput.setText(String.valueOf(item.rate));
			} else {
				viewHolder.quantityInput.setText("");
			}
			viewHolder.quantityInput.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Enter stores a positive value as the quantity and shows it on the add
					// button. An empty field or a value of 0 or less resets the quantity to 0 and
					// clears the field. Returning true consumes the key.
					if ((event.getAction() == KeyEvent.ACTION_DOWN)
							&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
						if (holder.quantityInput.getText().length() != 0
								&& Double.parseDouble(holder.quantityInput
										.getText().toString()) > 0) {
							item.rate = Double.parseDouble(holder.quantityInput
									.getText().toString());
							holder.addButton.setText(String.valueOf(item.rate));
						} else {
							item.rate = 0d;
							holder.quantityInput.setText("");
						}
						return true;
					}
					return false;
				}

			});

			viewHolder.addButton.setText(item.rate > 0 ? String
					.valueOf(item.rate) : "+");
			viewHolder.addButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Each press adds 1 and shows the count on the add button and in the field.
					// For example, one press from 0 gives 1.0.
					item.rate += 1d;
					holder.addButton.setText(String.valueOf(item.rate));
					holder.detailButton.setText("-");
					holder.quantityInput.setText(String.valueOf(item.rate));
				}

			});
			viewHolder.detailButton.setText("-");
			viewHolder.detailButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Each press subtracts 1 without going below 0 and moves the count
							// display to this button, resetting the add button to '+'.
							item.rate -= 1d;
							if (item.rate <= 0)
								item.rate = 0d;
							holder.detailButton.setText(String.valueOf(item.rate));
							holder.addButton.setText("+");
							holder.quantityInput.setText(String.valueOf(item.rate));
						}

					});

			// The note is shown on a second line only when it is non-empty.
			viewHolder.orderDefinitionText.setText(item.title
					+ ((item.note == null || item.note.length() == 0) ? ""
							: ("\r\n" + item.note)));
			viewHolder.nameText.setText(item.docCode);
			viewHolder.detailText.setText("");
			viewHolder.totalText.setText("");

			// The checkbox column is shown or hidden on every bind according to showCheckboxes, so
			// recycled rows follow the current value.
			if (!showCheckboxes)
				((LinearLayout) rowView.findViewById(R.id.llCheck))
						.setVisibility(View.GONE);
			else
				((LinearLayout) rowView.findViewById(R.id.llCheck))
						.setVisibility(View.VISIBLE);

			// ORFICHE documents keep their lines under ORFLINE and other types under STLINE. The
			// row turns light green when any line's STOCKREF equals this item's ref, and
			// transparent otherwise.
			if (docType != null) {
				final Integer itemNumber = item.number;
				// Highlight items that are already on the open document
				if (PrintHelper.findFirstInArray(
						((LineSet) OrderEnterActivity.session.getRecord()
								.findField(((docType.equals("ORFICHE")) ? "ORFLINE" : "STLINE"))
								.getChildren()).items, new Predicate() {
					@Override
					public boolean test(Object object) {
						Record r = (Record) object;
						return r != null && r.findField("STOCKREF").getIntValue().equals(itemNumber);
					}
				}) != null)
					rowView.setBackgroundColor(Color.rgb(204, 255, 121));
				else
					rowView.setBackgroundColor(Color.TRANSPARENT);
			}

			// The last price for the configured price list. Its first space-separated token is
			// parsed below as the amount, and its second is shown as the unit.
			String strFiat = db.getLastPriceText(item.number,
					priceList);
			viewHolder.priceText.setText(strFiat);

			viewHolder.stockText.setText("");

			int stockRef = item.number;
			// Stock for the current warehouse only. When no row matches or the query throws, both
			// figures show 0.
			String onHandQuery = "SELECT ONHAND,TEMPIN, TEMPOUT, RESERVED FROM GNTOTST WHERE (STOCKREF="
					+ String.valueOf(stockRef) + ") AND (INVENNO=" + warehouseId + ")";
			Cursor onHandCursor = null;
			String strOnHand;
			try {
				onHandCursor = db.queryCursor(onHandQuery);
				if (onHandCursor.moveToFirst()) {
					double onHand = onHandCursor.getDouble(onHandCursor
							.getColumnIndex("ONHAND"));
					// Same formula as the warehouse dialog, shown to five decimals: ONHAND plus
					// TEMPOUT minus TEMPIN minus RESERVED.
					double realStock = onHandCursor.getDouble(onHandCursor
							.getColumnIndex("ONHAND"))
							+ onHandCursor.getDouble(onHandCursor
									.getColumnIndex("TEMPOUT"))
							- onHandCursor.getDouble(onHandCursor
									.getColumnIndex("TEMPIN"));
					realStock = onHandCursor.getDouble(onHandCursor
							.getColumnIndex("RESERVED")) * -1.0 + realStock;
					strOnHand = "Fiili Stok :" + String.format("%.5f", Double.valueOf(onHand))
							+ " | Gerçek Stok :" + String.format("%.5f", Double.valueOf(realStock));
				} else {
					strOnHand = "Fiili Stok :0 | Gerçek Stok :0";
				}
				onHandCursor.close();
			} catch (Exception eStock) {
				if (onHandCursor != null)
					onHandCursor.close();
				strOnHand = "Fiili Stok :0 | Gerçek Stok :0";
			}
			viewHolder.detailText.setText(strOnHand);
			viewHolder.detailText.setTextColor(Color.parseColor("#FF787878"));

			// When showStock is on, every campaign rate is applied in turn to the price, and the
			// result is shown in bold with the unit token. Example: price tokens 100 and a unit,
			// with rates 10 and 5, show 85.50 and the unit. With no rates discountedAmount stays 0
			// and the field stays empty.
			if (showStock) {
				Double stockAmount = 0d;
				Double discountedAmount = 0d;

				// Stok Fiyatı Al.
				try {
					stockAmount = Double.parseDouble(strFiat.split(" ")[0]);
				} catch (Exception e) {
				}

				ArrayList<DiscountRate> dList = findDiscounts(item);
				for (DiscountRate d : dList) {
					if (stockAmount.doubleValue() > 0) {
						stockAmount = stockAmount - ((d.rate / 100d) * stockAmount);
						discountedAmount = stockAmount;
					}
				}

				if (discountedAmount.doubleValue() != 0) {
					viewHolder.stockText.setText(String.format("%.2f",
							discountedAmount) + " " + strFiat.split(" ")[1]);
					viewHolder.stockText.setTypeface(null, Typeface.BOLD);
				}

			}

			return rowView;
		}

		/**
		 * Child views cached for each inflated row, so rebinding does not search the view tree.
		 * ownImage and zoomButton are set only for the image layouts.
		 */
		public class ViewHolder {
			public CheckBox checkBox;
			public TextView orderDefinitionText;
			public TextView nameText;
			public TextView detailText;
			public TextView totalText;
			public TextView priceText;
			public TextView stockText;

			public Button addButton;
			public Button detailButton;
			public EditText quantityInput;
			public ImageView ownImage;
			public ImageView zoomButton;
		}
	}

	/**
	 * viewMode value for the plain row layout. Values 1 and 2 select the two image layouts in
	 * reloadList.
	 */
	public static final int DEFAULT_FLAG = 0;

	/**
	 * Loading row at the end of the list. onScroll hides it once all matching rows are loaded, and
	 * reloadList makes it visible again.
	 */
	public View loadingFooter;
	public Menu menu;
	/**
	 * The most recent page load. onScroll starts another only when this is null or no longer
	 * running.
	 */
	public AsyncTask<Integer, Void, ArrayList<DocumentInfo2>> loadTask;
	public ListView listView;
	/**
	 * Replaced on every reloadList call. PageLoadTask compares against it to drop pages loaded for
	 * an older list.
	 */
	public ArrayAdapter adapter;
	public DbHelper db;
	public ImageDatabase settings;
	/**
	 * Attribute selections that buildCharacteristicFilter turns into query pieces, also shown in
	 * the filter dialog's attribute slots. onDestroy sets it to null.
	 */
	public JSONArray attributes = new JSONArray();
	/**
	 * The filter fields are read by both loadItems and onScroll. An empty value or Tümü adds no
	 * condition.
	 */
	public String groupFilter = "";
	public String speCodeFilter1 = ""; // Özel Kod1
	public String searchText = "";
	/**
	 * Row position set by the row menu button and read by onContextItemSelected.
	 */
	public Integer selectedPosition = -1;
	/**
	 * Empty means search and sort by ITEMS.NAME. The sort spinner sets CODE or NAME.
	 */
	public String sortField = "";
	public String speCodeFilter2 = ""; // Özel Kod2
	public String speCodeFilter3 = ""; // Özel Kod3
	public String speCodeFilter4 = ""; // Özel Kod4
	public String speCodeFilter5 = ""; // Özel Kod5

	/**
	 * Null when the intent has no DOC extra or an empty one. When it is set and selectMode is
	 * false, the screen reads and writes the record in OrderEnterActivity.session.
	 */
	public String docType = null;
	/**
	 * Taken from the intent and passed to PriceResolver as Paydefref.
	 */
	public int paymentRef = 0;
	public boolean selectMode = false;
	/**
	 * -1 means no warehouse, so loadItems and onScroll skip the stock threshold join. The value
	 * comes from the document's SOURCEINDEX, or in select mode from the intent, where 0 is changed
	 * to -1.
	 */
	public Short warehouseId = -1;
	/**
	 * Rows per page. offset is recomputed from pageIndex by reloadList and by PageLoadTask before
	 * each loadItems call.
	 */
	public int pageSize = 150;
	public int pageIndex = 0;
	public int offset = pageSize * pageIndex;
	public Boolean showCheckboxes = false;
	public int viewMode = DEFAULT_FLAG;
	/**
	 * Scroll position saved while switching layouts, so the list can return near the same row.
	 */
	public int firstVisiblePosition = 0;

	/**
	 * Access key list for id 124, passed as the price list to getLastPriceText.
	 */
	public String priceList = "";
	/**
	 * Set in onCreate from work info 79. When true, rows show the discounted price.
	 */
	public boolean showStock = false;
	/**
	 * Set in onCreate from work info 32. When true, the list reloads on every change to the search
	 * text instead of on submit.
	 */
	public boolean liveSearch = false;
	public String rawFilter = null;
	public String rawFilter2 = null;
	public String rawFilter3 = null;

	/**
	 * Set by the price dialog from getActivePeriod.
	 */
	public int period = 0;

	/**
	 * Collects campaign discount percentages that apply to an item for the current client, in
	 * campaign priority order. Client codes come from the open document's client. Without one,
	 * they come from the DefaultspeCustomeCode1 to 5 settings, which the campaign client filter
	 * dialog also preselects from. SQL narrows campaign cards by date, card type and client codes;
	 * the loop then checks each line's item code and CONDITION before evaluating FORMULA. A
	 * failure returns the rates found so far, which may be none.
	 */
	public ArrayList<DiscountRate> findDiscounts(DocumentInfo2 item) {
		ArrayList<DiscountRate> discountList = new ArrayList();

		Cursor c = null;
		String clientSpeCode_ = "";
		String clientSpeCode2_ = "";
		String clientSpeCode3_ = "";
		String clientSpeCode4_ = "";
		String clientSpeCode5_ = "";
		try {
			String clientCode_ = "";
			String clientCypchCode_ = "";

			// Without an open document the client codes come from the saved campaign filter
			if (selectMode || docType == null) {
				// Setting keys 1 to 5 fill clientSpeCode_ to clientSpeCode5_, and missing or empty
				// entries leave the value empty. clientCode_ and clientCypchCode_ stay empty in
				// this mode.
				for (int i = 1; i <= 5; i++) {
					String data = null;
					try {
						data = AppSettings.Holder.instance.getProperty("DefaultspeCustomeCode"
								+ String.valueOf(i));
					} catch (Exception eX) {
					}
					if (data != null && !data.isEmpty()) {
						if (i == 1)
							clientSpeCode_ = data;

						if (i == 2)
							clientSpeCode2_ = data;

						if (i == 3)
							clientSpeCode3_ = data;

						if (i == 4)
							clientSpeCode4_ = data;

						if (i == 5)
							clientSpeCode5_ = data;
					}
				}
			} else {
				// With a document open, all codes come from the client's CLCARD row, trimmed. If
				// there is no such row they all stay empty.
				Integer clRef = OrderEnterActivity.session.getRecord()
						.findField("CLIENTREF").getIntValue();

				Cursor cc = db
						.queryCursor("SELECT CODE,SPECODE,SPECODE2,SPECODE3, SPECODE4, SPECODE5, CYPHCODE FROM CLCARD WHERE LOGICALREF="
								+ String.valueOf(clRef));
				if (cc.moveToFirst()) {
					clientCode_ = cc.getString(
							cc.getColumnIndex("CODE")).toString()
							.trim();
					clientSpeCode_ = cc
							.getString(
									cc.getColumnIndex("SPECODE"))
							.toString().trim();
					clientSpeCode2_ = cc
							.getString(
									cc.getColumnIndex("SPECODE2"))
							.toString().trim();
					clientSpeCode3_ = cc
							.getString(
									cc.getColumnIndex("SPECODE3"))
							.toString().trim();
					clientSpeCode4_ = cc
							.getString(
									cc.getColumnIndex("SPECODE4"))
							.toString().trim();
					clientSpeCode5_ = cc
							.getString(
									cc.getColumnIndex("SPECODE5"))
							.toString().trim();
					clientCypchCode_ = cc
							.getString(
									cc.getColumnIndex("CYPHCODE"))
							.toString().trim();
				}
				cc.close();
			}

			SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
			Date date = new Date();
			String strDate = s.format(date) + " 00:00:00";
			String query11;
			query11 = "SELECT CONDITEMCODE, LINETYPE, LINETYPE, APPLYTYPE, CONDITION, FORMULA FROM CMPGNLINE CAMPLINE ,CAMPAIGN CAMPCARD WHERE (CAMPLINE.CAMPCARDREF=CAMPCARD.LOGICALREF) ";
			query11 += " AND (CAMPCARD.BEGDATE <= '" + strDate + "') ";
			query11 += " AND (CAMPCARD.ENDDATE >= '" + strDate + "') ";
			query11 += " AND (CAMPCARD.CARDTYPE=2) AND (CAMPCARD.ACTIVE=0)";

			// Each card's client patterns use '*' as a wildcard. REPLACE turns it into SQL '%', so
			// the bound client value is matched with LIKE; for example card code 'C*' matches
			// client 'C001'.
			query11 += " AND (? LIKE REPLACE(CAMPCARD.CLIENTCODE, '*', '%'))";
			query11 += " AND (? LIKE REPLACE(CAMPCARD.CLSPECODE, '*', '%'))";
			query11 += " AND (? LIKE REPLACE(CAMPCARD.CLSPECODE2, '*', '%'))";
			query11 += " AND (? LIKE REPLACE(CAMPCARD.CLCYPHCODE, '*', '%'))";

			// Lines that apply to all items (APPLYTYPE 1) pass the SQL. So do item lines whose
			// CONDITEMCODE pattern matches the item's docCode.
			query11 += " AND ((CAMPLINE.APPLYTYPE=1) OR ((CAMPLINE.APPLYTYPE=0) AND (";

			query11 += "? LIKE REPLACE(CAMPLINE.CONDITEMCODE, '*', '%') OR ";

			// Cuts the text at the last 'OR', which drops the trailing ' OR ' from the clause
			// above. It then closes the three open brackets and adds the ordering by priority
			// group and priority.
			query11 = query11
					.substring(0, query11.lastIndexOf("OR"))
					+ " )))"
					+ " ORDER BY CAMPCARD.PRIORITYGRP,CAMPCARD.PRIORITY";
			// Five values are bound in placeholder order: client code, client special codes 1 and
			// 2, cypher code, and the item's docCode.
			c = db.queryWritableCursor(query11, new String[] { clientCode_,
					clientSpeCode_, clientSpeCode2_, clientCypchCode_,
					String.valueOf(item.docCode) });
		} catch (Exception e) {
			// A failure while building or running the query leaves c null, so the method returns
			// an empty list.
			c = null;
		}

		try {
			if (c != null && c.moveToFirst()) {
				String ItemsCode2 = "";
				String ItemsSpeCode12 = "";
				String ItemsSpeCode22 = "";
				String ItemsSpeCode32 = "";
				String ItemsSpeCode42 = "";
				String ItemsSpeCode52 = "";

				// The item's CODE and special codes 1 to 5 are read once, before the loop, and
				// compared with every campaign line.
				Cursor cc = db
						.queryCursor("SELECT CODE,SPECODE,SPECODE2,SPECODE3, SPECODE4, SPECODE5 FROM ITEMS WHERE LOGICALREF="
								+ String.valueOf(item.number));
				if (cc.moveToFirst()) {
					ItemsCode2 = cc
							.getString(cc.getColumnIndex("CODE"))
							.toString().trim();
					ItemsSpeCode12 = cc
							.getString(cc.getColumnIndex("SPECODE"))
							.toString().trim();
					ItemsSpeCode22 = cc
							.getString(cc.getColumnIndex("SPECODE2"))
							.toString().trim();
					ItemsSpeCode32 = cc
							.getString(cc.getColumnIndex("SPECODE3"))
							.toString().trim();
					ItemsSpeCode42 = cc
							.getString(cc.getColumnIndex("SPECODE4"))
							.toString().trim();
					ItemsSpeCode52 = cc
							.getString(cc.getColumnIndex("SPECODE5"))
							.toString().trim();
				}
				cc.close();

				do {
					// A line counts only if the item's CODE starts with CONDITEMCODE minus '*',
					// LINETYPE is 1 and APPLYTYPE is 0. Lines for all items that passed the SQL
					// are therefore skipped here.
					if (!ItemsCode2.startsWith(c.getString(
							c.getColumnIndex("CONDITEMCODE"))
							.replace("*", ""))
							|| c.getShort(c
									.getColumnIndex("LINETYPE")) != 1
							|| c.getShort(c
									.getColumnIndex("APPLYTYPE")) != 0) {
						continue;
					}

					// The rate is kept only if ozelfiltresaglandi becomes true. CONDITION 'P1',
					// 'P2' or '2' accepts outright, and P114 and P118 to P121 accept when their
					// quoted value equals the item's special code 1 to 5.
					Boolean ozelfiltresaglandi = false;
					String condition = c.getString(
							c.getColumnIndex("CONDITION"))
							.toString();

					if (condition.equals("P1") || condition.equals("P2")) {
						ozelfiltresaglandi = true;
					}

					if (condition.equals("2")) {
						ozelfiltresaglandi = true;
					}

					if ((condition.contains("P114"))
							|| (condition.contains("P118"))
							|| (condition.contains("P119"))
							|| (condition.contains("P120"))
							|| (condition.contains("P121"))) {

						// Example: the CONDITION P114="A" reduces to A and accepts when the item's
						// SPECODE is A.
						if ((condition.contains("P114"))
								&& (condition.replace("P114=", "")
										.replace("\"", "")
										.equals(ItemsSpeCode12))) {
							ozelfiltresaglandi = true;
						}
						if ((condition.contains("P118"))
								&& (condition.replace("P118=", "")
										.replace("\"", "")
										.equals(ItemsSpeCode22))) {
							ozelfiltresaglandi = true;
						}

						if ((condition.contains("P119"))
								&& (condition.replace("P119=", "")
										.replace("\"", "")
										.equals(ItemsSpeCode32))) {
							ozelfiltresaglandi = true;
						}

						if ((condition.contains("P120"))
								&& (condition.replace("P120=", "")
										.replace("\"", "")
										.equals(ItemsSpeCode42))) {
							ozelfiltresaglandi = true;
						}

						if ((condition.contains("P121"))
								&& (condition.replace("P121=", "")
										.replace("\"", "")
										.equals(ItemsSpeCode52))) {
							ozelfiltresaglandi = true;
						}
					}

					// P122..P126 compare against the client's special codes 1..5
					if ((condition.contains("P122"))
							|| (condition.contains("P123"))
							|| (condition.contains("P124"))
							|| (condition.contains("P125"))
							|| (condition.contains("P126"))) {
						// Only the first of these parameters present is used. With '=', the
						// stripped value must equal the client code. Otherwise '<>' is stripped
						// and the value must differ; for example P122<>"X" accepts any client
						// whose first special code is not X. This result overwrites any earlier
						// acceptance.
						String parametre = ((condition.contains("P122")) ? "P122"
								: (condition.contains("P123")) ? "P123"
										: (condition.contains("P124")) ? "P124"
												: (condition.contains("P125")) ? "P125"
														: (condition.contains("P126")) ? "P126"
																: "");
						String parametreValue = parametre.equals("P122") ? clientSpeCode_
								: parametre.equals("P123") ? clientSpeCode2_
										: parametre.equals("P124") ? clientSpeCode3_
												: parametre.equals("P125") ? clientSpeCode4_
														: parametre
																.equals("P126") ? clientSpeCode5_
																: "";
						if (condition.contains(parametre)) {
							String parametreSearch = condition.replace(parametre,
									"").replace("\"", "");
							if (parametreSearch.contains("=")) {
								parametreSearch = parametreSearch.replace("=", "");
								ozelfiltresaglandi = parametreSearch.equals(parametreValue);
							} else {
								parametreSearch = parametreSearch
										.replace("<>", "");
								ozelfiltresaglandi = !parametreSearch.equals(parametreValue);
							}
						}
					}

					String formula = c.getString(
							c.getColumnIndex("FORMULA"))
							.toString();

					// P1 to P4 become 1 before evaluation, and the result times 100 is the
					// percentage. A zero result skips the line, and an evaluation exception ends
					// the scan with the rates collected so far.
					formula = formula.replace("P1", "1");
					formula = formula.replace("P2", "1");
					formula = formula.replace("P3", "1");
					formula = formula.replace("P4", "1");

					Double f1 = PrintHelper.evaluateArithmetic(formula) * 100d;
					if (f1 == 0)
						continue;

					if (ozelfiltresaglandi)
						discountList.add(new DiscountRate(f1));
				} while (c.moveToNext());
			}
		} catch (Exception e) {
		}

		// Closed on every path out of the scan, including after a swallowed exception.
		if (c != null)
			c.close();

		return discountList;
	}

	/**
	 * Reads one page of items with ACTIVE 0 and CARDTYPE other than 22 that match the filter
	 * fields. The page starts at offset and has at most pageSize rows. Each entry is built from
	 * LOGICALREF, NAME, CODE and NAME3 plus FALSE and 0.0. The query runs synchronously:
	 * reloadList calls it on the UI thread and PageLoadTask on a worker thread.
	 */
	public ArrayList<DocumentInfo2> loadItems() {
		// Cypher codes allowed for the user, written in as an IN list. An empty result adds no
		// restriction.
		String cyphCodes = db.getAccessKeys(1,
				HomeActivity.currentUser.userId);
		// Attribute filter pieces: FORM text is appended right after FROM ITEMS, and WHERE text
		// after the other conditions.
		HashMap filterMap = db.buildCharacteristicFilter(attributes);

		String query = "";
		ArrayList<String> queryArgs = new ArrayList<String>();

		// Each fragment starts with AND and is appended after the fixed WHERE clause below. The
		// search text is written in with single quotes doubled, so a'b becomes a''b, and matches
		// anywhere in the chosen column.
		if (searchText.length() != 0) {
			String column = ("AND " + (sortField.length() == 0 ? "ITEMS.NAME"
					: sortField));
			query += (column + " LIKE '%" + searchText.replace("'", "''") + "%'");
		}

		// These filters bind their values and match by prefix. The ? || '%' pattern makes A1 match
		// A1, A10 and so on.
		if (groupFilter.length() != 0 && !groupFilter.equals("Tümü")) {
			query = query + "AND ITEMS.STGRPCODE LIKE ? || '%'";
			queryArgs.add(groupFilter);
		}

		if (speCodeFilter1.length() != 0 && !speCodeFilter1.equals("Tümü")) {
			query = query + "AND ITEMS.SPECODE LIKE ? || '%'";
			queryArgs.add(speCodeFilter1);
		}

		// Placed between the bound filters, so queryArgs still lines up with the ? marks in text
		// order.
		if (cyphCodes.length() != 0) {
			query = query + "AND (ITEMS.CYPHCODE IN (" + cyphCodes + ") ) ";
		}

		if (speCodeFilter2.length() != 0 && !speCodeFilter2.equals("Tümü")) {
			query = query + "AND ITEMS.SPECODE2 LIKE ? || '%'";
			queryArgs.add(speCodeFilter2);
		}

		if (speCodeFilter3.length() != 0 && !speCodeFilter3.equals("Tümü")) {
			query = query + "AND ITEMS.SPECODE3 LIKE ? || '%'";
			queryArgs.add(speCodeFilter3);
		}

		if (speCodeFilter4.length() != 0 && !speCodeFilter4.equals("Tümü")) {
			query = query + "AND ITEMS.SPECODE4 LIKE ? || '%'";
			queryArgs.add(speCodeFilter4);
		}

		if (speCodeFilter5.length() != 0 && !speCodeFilter5.equals("Tümü")) {
			query = query + "AND ITEMS.SPECODE5 LIKE ? || '%'";
			queryArgs.add(speCodeFilter5);
		}

		if (filterMap != null) {
			query = query + filterMap.get("WHERE");
		}

		String whArgs = "";
		Double onHand = db.getWorkDouble();
		// When a work threshold exists and a warehouse is set, an inner join keeps only items with
		// at least that ONHAND in the warehouse. GROUP BY keeps one row per item.
		if (onHand != null && warehouseId != -1) {
			String innerSelect = " INNER JOIN ( SELECT STOCKREF FROM GNTOTST WHERE ONHAND >= "
					+ String.valueOf(onHand)
					+ " AND INVENNO=" + String.valueOf(warehouseId)
					+ " GROUP BY STOCKREF ) GNTOTST ON ITEMS.LOGICALREF = GNTOTST.STOCKREF ";

			whArgs = innerSelect;
		}
		String baseSelect = "SELECT ITEMS.LOGICALREF,ITEMS.NAME, ITEMS.CODE, ITEMS.NAME3 FROM ITEMS "
				+ ((filterMap != null) ? filterMap.get("FORM") : "");

		query = baseSelect + " " + whArgs
				+ " WHERE ITEMS.ACTIVE=0 AND ITEMS.CARDTYPE<>22 "
				+ query + " ORDER BY ";

		// Sorts by ITEMS.NAME by default or by the chosen field. LIMIT takes offset then count;
		// for example the third page uses LIMIT 300,150.
		String suffix = sortField.length() == 0 ? "ITEMS.NAME" : ("ITEMS."
				+ sortField);

		String paging = query + suffix + " LIMIT "
				+ String.valueOf(offset) + "," + String.valueOf(pageSize);
		query = paging;

		Cursor cursor = db.getReadableDatabase().rawQuery(query,
				queryArgs.toArray(new String[queryArgs.size()]));

		ArrayList<DocumentInfo2> items = new ArrayList<DocumentInfo2>();
		if (cursor.moveToFirst()) {
			do {
				items.add(new DocumentInfo2(
						Integer.valueOf(cursor.getInt(0)), cursor
								.getString(1), cursor.getString(2),
						Boolean.FALSE, Double.valueOf(0.0d), cursor
								.getString(3)));
			} while (cursor.moveToNext());
		}
		cursor.close();

		return items;
	}

	/**
	 * Appends every checked entry in the adapter to the open document's line set as a new line
	 * priced by PriceResolver, then finishes the activity. TRCODE, DATE_ and CLIENTREF are read
	 * from the session record first.
	 */
	public void addSelectedToOrder() {
		Boolean iade = false;
		HashMap<String, Object> params = new HashMap();
		Integer trcode = null;
		Date clientDate = null;
		try {
			trcode = OrderEnterActivity.session.getRecord()
					.findField("TRCODE").getIntValue();
			// TRCODE 61 sets iade, which changes the default quantity below.
			iade = trcode == 61;
			try {
				// DATE_ is parsed as yyyy-MM-dd. An unparsable date leaves clientDate null for the
				// resolver.
				clientDate = (new SimpleDateFormat("yyyy-MM-dd"))
						.parse(OrderEnterActivity.session.getRecord()
								.findField("DATE_").getStringValue());
			} catch (ParseException eP) {
				eP.printStackTrace();
				clientDate = null;
			}

			try {
				Cursor cSet = db
						.queryCursor("SELECT CODE, SPECODE, PAYMENTREF FROM CLCARD WHERE LOGICALREF="
								+ String.valueOf(OrderEnterActivity.session.getRecord()
										.findField("CLIENTREF")
										.getIntValue()));
				// The client's CODE and SPECODE go into params together with paymentRef. Without a
				// client row params stays empty.
				if (cSet.moveToNext()) {
					params.put("caricode", cSet.getString(0));
					params.put("carispecode", cSet.getString(1));
					params.put("Paydefref", paymentRef);
				}
				cSet.close();
			} catch (Exception eC) {
			}

		} catch (Exception eL) {
			clientDate = null;
		}

		for (int idx = 0; idx < adapter.getCount(); idx++) {
			DocumentInfo2 item = (DocumentInfo2) adapter.getItem(idx);
			if (!item.enabled)
				continue;
			PriceResolver resolver = new PriceResolver(
					this);

			// The price is resolved from the item ref, the user's cypher codes, the client params,
			// the document date and type, and TRCODE.
			resolver.resolve(item.number,
					db.getAccessKeys(1, HomeActivity.currentUser.userId), params,
					clientDate, docType, trcode.shortValue(), null);

			// Quantity is the entered rate. With no entry it is 1, or 0 on a TRCODE 61 document.
			Double amount = 0d;
			if (item.rate == 0d) {
				if (!iade)
					amount = 1d;
			} else {
				amount = item.rate;
			}
			Boolean ok = true;

			// Items whose trackType is positive are refused with a toast and not added.
			ok = resolver.trackType > 0 ? false : true;
			if (!ok)
				PrintHelper.showToast(this, "Malzeme izleme yöntemi uygun değil.");

			if (ok) {
				try {

					LineSet psitems = (LineSet) OrderEnterActivity.session.getRecord()
							.findField((this.docType
									.equals("ORFICHE") ? "ORFLINE"
									: "STLINE")).getChildren();
					// addItem appends an empty line, so every setter below targets the last index.
					psitems.addItem();
					psitems.getItem((psitems.items.length - 1))
							.findField("STOCKREF").setValue(resolver.itemRef);
					psitems.getItem((psitems.items.length - 1))
							.findField("LINETYPE").setValue(0);
					psitems.getItem((psitems.items.length - 1))
							.findField("GLOBTRANS").setValue(0);

					// The unit conversion for the resolved unit scales the price by ratio of
					// CONVFACT1 and CONVFACT2 before TOTAL is set. TOTAL is quantity times price,
					// so 2 at 12.5 gives 25.0. Both factors are also stored as UINFO1 and UINFO2.
					HashMap<String, Object> rows = db
							.getUnitConversionItem(
									resolver.itemRef,
									resolver.priceCardRef);
					resolver.price = PrintHelper.ratio(
							(Double) rows.get("CONVFACT1"),
							(Double) rows.get("CONVFACT2"))
							* resolver.price;

					psitems.getItem((psitems.items.length - 1))
							.findField("AMOUNT").setValue(amount);
					psitems.getItem((psitems.items.length - 1))
							.findField("PRICE").setValue(resolver.price);
					psitems.getItem((psitems.items.length - 1))
							.findField("TOTAL").setValue(
									amount * resolver.price);
					psitems.getItem((psitems.items.length - 1))
							.findField("VAT").setValue(resolver.vatRate);
					psitems.getItem((psitems.items.length - 1))
							.findField("USREF").setValue(resolver.unitSetRef);
					psitems.getItem((psitems.items.length - 1))
							.findField("UOMREF").setValue(resolver.priceCardRef);
					psitems.getItem((psitems.items.length - 1))
							.findField("UINFO1").setValue(
									rows.get("CONVFACT1"));
					psitems.getItem((psitems.items.length - 1))
							.findField("UINFO2").setValue(
									rows.get("CONVFACT2"));
					psitems.getItem((psitems.items.length - 1))
							.findField("VATINC").setValue(
									resolver.inclVat);
					psitems.getItem((psitems.items.length - 1))
							.findField("PRCURR").setValue(
									resolver.currency);
					psitems.getItem((psitems.items.length - 1))
							.findField("PRPRICE").setValue(
									resolver.basePrice);
					psitems.getItem((psitems.items.length - 1))
							.findField("PRRATE").setValue(0.0);
					// finish only asks for the activity to close once control returns, so the loop
					// goes on appending the remaining checked items.
					finish();

				} catch (Exception eItem) {
					eItem.printStackTrace();
				}
			}
		}

	}

	/**
	 * Looks up the item at selectedPosition. Only a menu item with order 2 opens the picture
	 * dialog, and the dialog's load button is clicked at once so the image starts loading without
	 * user input.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem paramMenuItem) {
		MenuItem menuItem = paramMenuItem;
		DocumentInfo2 selectedItem = (DocumentInfo2) adapter
				.getItem(selectedPosition);
		if (2 == menuItem.getOrder()) {
			Integer nrseri = selectedItem.number;
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.pictureview);
			dialog.setTitle("Ürün Resmi");
			Button retryButton = (Button) dialog
					.findViewById(R.id.btnImageView);
			retryButton
					.setOnClickListener(new ReportImageLoader(this, dialog,
							nrseri));
			retryButton.performClick();

			dialog.show();
			dialog.findViewById(R.id.btnClose).setOnClickListener(
					new MaterialsDialogCloseListener(this, dialog));
		}

		return true;
	}

	/**
	 * Reads the intent extras, sets up the list with its loading footer and first page, and binds
	 * the buttons and work settings. docType, selectMode and warehouseId are set before reloadList
	 * because loadItems reads warehouseId.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_materials);

		db = DbHelper.getInstance(this);
		settings = ImageDatabase
				.getInstance(this);

		// The group code both filters the list and is passed to styleActionBar.
		groupFilter = getIntent().getStringExtra("grpCode");
		docType = getIntent().getStringExtra("DOC");

		// An empty DOC is turned into null, so later checks only need to test for null.
		if (docType != null && docType.length() == 0)
			docType = null;
		paymentRef = getIntent().getIntExtra("BelgeOdemeId", 0);

		selectMode = getIntent().getBooleanExtra("SelectFor", false);

		PrintHelper.styleActionBar(getActionBar(), groupFilter);

		if (!selectMode) {
			getActionBar().setIcon(R.drawable.ic_done_all_black_36dp);
			if (docType != null) {
				warehouseId = (OrderEnterActivity.session.getRecord()
						.findField("SOURCEINDEX").getIntValue()).shortValue();
			}
		} else {
			warehouseId = (short) getIntent().getIntExtra("WAREHOUSEID", 0);

			if (warehouseId == 0)
				warehouseId = -1;
		}
		priceList = db.getAccessKeys(124,
				HomeActivity.currentUser.userId);
		listView = (ListView) findViewById(R.id.list);

		loadingFooter = getLayoutInflater()
				.inflate(R.layout.loading_layout, null);

		// Added here once. reloadList removes it and adds it back only when there is no search
		// text.
		listView.addFooterView(loadingFooter);

		// The first page is loaded before the scroll listener is attached.
		reloadList();
		listView.setOnScrollListener(this);

		bindListeners();

		Button buttonAdd = (Button) findViewById(R.id.btnSelected);
		buttonAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addSelectedToOrder();
			}
		});

		final CheckBox selectAll = (CheckBox) findViewById(R.id.cbAll);
		selectAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marks or unmarks every entry loaded so far, then redraws so the row checkboxes
				// follow.
				for (int idx = 0; idx < adapter.getCount(); idx++) {
					((DocumentInfo2) adapter.getItem(idx)).enabled = selectAll
							.isChecked() ? true : false;
				}
				adapter.notifyDataSetChanged();
			}
		});

		Button buttonRefresh = (Button) findViewById(R.id.btnMaterialRefresh);
		buttonRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Refresh runs only when the app settings mark the device as enabled. Otherwise a
				// toast is shown.
				if (!MyApplication.settings.enabled)
					Toast.makeText(MaterialsActivity.this,
							"Cihaz Çevrimdışı", Toast.LENGTH_LONG).show();
				else {
					db.refreshTotalsTable(MaterialsActivity.this, "LV_FFF_DD_GNTOTST");
				}
			}
		});

		buttonRefresh.getBackground().setColorFilter(
				Color.parseColor(HomeActivity.appColor), PorterDuff.Mode.SRC_ATOP);

		// Work info 79 switches the discounted price on, and work info 32 switches live search on;
		// each is on when its text contains EVET.
		showStock = db
				.getWorkInfoText(79)
				.toString().contains("EVET");

		liveSearch = db
				.getWorkInfoText(32).toString().contains("EVET");

		db.getWorkInfoText(84).toString().contains("EVET");

	}

	/**
	 * Inflates the menu, keeps it for the layout toggle, and wires the sort spinner and the search
	 * view. The campaign client filter item is shown only when the screen is tied to a document.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final Menu menuRef = menu;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.materials, menu);

		MenuItem searchItem = menu
				.findItem(R.id.ara);
		this.menu = menu;

		if (!this.selectMode && this.docType != null)
			menu.findItem(
					R.id.camCusFilter).setVisible(true);

		MenuItem spinnerMenu = menu.findItem(R.id.menu_spinner1);

		Spinner spinner = (Spinner) spinnerMenu.getActionView();
		if (spinner instanceof Spinner) {
			// Entry order follows the saved DefaultItemsSortName, and CODE puts the code entry
			// first. A missing setting throws and keeps the default order.
			String[] arrayofString = { "Açıklama", "Kod" };
			try {
				if (AppSettings.Holder.instance.properties.getProperty(
						"DefaultItemsSortName").toString().contains("CODE"))
					arrayofString = new String[] { "Kod", "Açıklama" };
			} catch (Exception ex) {
			}

			spinner.setAdapter(new ArrayAdapter(this,
					R.layout.spinner_item, R.id.tvCust,
					arrayofString));
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Choosing an entry sets sortField, saves it as the default and reloads from
					// the first page. Spinner also reports its initial selection, so this runs
					// once after the menu is built.
					sortField = (parent.getItemAtPosition(position).toString()
							.contains("Kod")) ? "CODE" : "NAME";
					AppSettings.Holder.instance.put("DefaultItemsSortName", sortField);

					reloadList();
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}
		final SearchView searchView = (SearchView) searchItem.getActionView();
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s) {

				if (searchView != null) {
					// With live search on, submit only hides the keyboard, because
					// onQueryTextChange has already reloaded.
					if (!liveSearch) {
						searchText = s;
						reloadList();
					}
					InputMethodManager imm = (InputMethodManager) getSystemService("input_method");
					if (imm != null)
						imm.hideSoftInputFromWindow(searchView.getWindowToken(),
								0);
					searchView.clearFocus();
				}
				return true;
			}

			@Override
			public boolean onQueryTextChange(String s) {
				if (liveSearch) {
					searchText = s;
					reloadList();
				}
				return true;
			}

		});
		// While the search view is expanded, the filter items are hidden; on collapse they come
		// back under the same document test used when the menu was built.
		MenuItem.OnActionExpandListener wrappedExpandListener =
				new MenuItem.OnActionExpandListener() {

					@Override
					public boolean onMenuItemActionCollapse(MenuItem item) {
						menuRef.findItem(R.id.mnFilter)
								.setVisible(true);

						if (!selectMode && docType != null)
							menuRef.findItem(
									R.id.camCusFilter).setVisible(true);

						return true; // Return true to collapse action view
					}

					@Override
					public boolean onMenuItemActionExpand(MenuItem item) {
						menuRef.findItem(R.id.mnFilter)
								.setVisible(false);

						if (!selectMode && docType != null)
							menuRef.findItem(
									R.id.camCusFilter).setVisible(false);

						return true; // Return true to expand action view
					}

				};

		searchItem.setOnActionExpandListener(wrappedExpandListener);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		switch (menuItem.getItemId()) {
		case android.R.id.home:

			// Returns to the order screen, reusing its existing instance, only when tied to a
			// document. Otherwise the tap is consumed and nothing happens.
			if (!this.selectMode && this.docType != null) {
				Intent intent = new Intent(this, OrderEnterActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}

			return true;

		case R.id.ara:
			return true;

		case R.id.mnmultiSelect:

			addSelectedToOrder();

			return true;

		case R.id.multiple_layout: {

			// The icon is picked from the mode before it advances. Modes cycle 0, 1, 2, 0, which
			// reloadList maps to the plain layout and the two image layouts.
			MenuItem item = menu.findItem(R.id.multiple_layout);
			item.setIcon(viewMode == DEFAULT_FLAG ? R.drawable.select_two
					: viewMode == 1 ? R.drawable.menu_filled_32
							: R.drawable.select_own);
			viewMode = viewMode == DEFAULT_FLAG ? 1 : viewMode == 1 ? 2
					: DEFAULT_FLAG;

			// The first visible position is saved before reloadList replaces the adapter. It is
			// restored afterwards using the first child's offset from the top padding.
			if (firstVisiblePosition != listView.getFirstVisiblePosition())
				firstVisiblePosition = listView.getFirstVisiblePosition();

			reloadList();

			if (firstVisiblePosition != listView.getFirstVisiblePosition()) {
				View v_ = listView.getChildAt(0);
				int top = (v_ == null) ? 0 : (v_.getTop() - listView
						.getPaddingTop());

				listView.setSelectionFromTop(firstVisiblePosition, top);
			}

			return true;
		}

		// Builds a dialog with one spinner for the group code and one for each of five item
		// special codes, each preselected with the current filter value, plus ten attribute slots.
		// Apply and Cancel each receive the table and the scroll view.
		case R.id.mnFilter: {

			final TableLayout tblMainPanel = new TableLayout(this);

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

			ScrollView scrollView = new ScrollView(this);
			LinearLayout.LayoutParams tableLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			tblMainPanel.setOrientation(LinearLayout.VERTICAL);
			tblMainPanel.setLayoutParams(tableLayoutParams);
			tblMainPanel.setGravity(Gravity.CLIP_VERTICAL);
			tblMainPanel.setPadding(2, 2, 2, 2);

			TextView dialogTitle = new TextView(this);
			dialogTitle.setText("Filitreleme");
			dialogTitle.setPadding(40, 40, 40, 40);
			dialogTitle.setGravity(Gravity.CENTER);
			dialogTitle.setTextSize(20);

			TextView textView = new TextView(this);
			textView.setText("Grup Kodu");

			Spinner spnCustomerCode = new Spinner(this);
			List<String> visibilityStrings = this.db.getSpecodeList(PartyType.eItem,
					"GrpCode", null);
			ArrayAdapter<String> spnCustomerCodeAdaption = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item,
					visibilityStrings);
			spnCustomerCodeAdaption
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnCustomerCode.setAdapter(spnCustomerCodeAdaption);
			spnCustomerCode
					.setOnItemSelectedListener(new MaterialGroupFieldListener(
							this));
			// Preselects the entry equal to the current filter value. With no match the spinner
			// keeps its first entry.
			String sSpecode1 = this.groupFilter;
			if (sSpecode1 != null || sSpecode1.length() != 0) {
				for (int i = 0; i < spnCustomerCodeAdaption.getCount(); i++) {
					String values_ = spnCustomerCodeAdaption.getItem(i)
							.toString();
					if (values_.equals(sSpecode1)) {
						spnCustomerCode.setSelection(i);
						break;
					}
				}
			}

			TableRow row = new TableRow(this);
			row.addView(textView);
			row.addView(spnCustomerCode);
			tblMainPanel.addView(row);
			textView = new TextView(this);
			textView.setText("Özel Kod");

			Spinner spnCustomerCode2 = new Spinner(this);
			String spCodeRow = "SpeCode";
			Byte spCodeIndex = 1;
			visibilityStrings = this.db.getSpecodeList(PartyType.eItem,
					spCodeRow, spCodeIndex);
			spnCustomerCodeAdaption = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, visibilityStrings);
			spnCustomerCodeAdaption
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnCustomerCode2.setAdapter(spnCustomerCodeAdaption);
			spnCustomerCode2
					.setOnItemSelectedListener(new MaterialUnitFieldListener(
							this));
			String sSpecode2 = this.speCodeFilter1;
			if (sSpecode2 != null || sSpecode2.length() != 0) {
				for (int i = 0; i < spnCustomerCodeAdaption.getCount(); i++) {
					String values_ = spnCustomerCodeAdaption.getItem(i)
							.toString();
					if (values_.equals(sSpecode2)) {
						spnCustomerCode2.setSelection(i);
						break;
					}
				}
			}

			row = new TableRow(this);
			row.addView(textView);
			row.addView(spnCustomerCode2);
			tblMainPanel.addView(row);
			textView = new TextView(this);
			textView.setText("Özel Kod 2");

			Spinner spnCustomerCode3 = new Spinner(this);
			spCodeRow = "SpeCode";
			spCodeIndex = 2;
			visibilityStrings = this.db.getSpecodeList(PartyType.eItem,
					spCodeRow, spCodeIndex);
			spnCustomerCodeAdaption = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, visibilityStrings);
			spnCustomerCodeAdaption
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnCustomerCode3.setAdapter(spnCustomerCodeAdaption);
			spnCustomerCode3
					.setOnItemSelectedListener(new MaterialSelectionListener2(
							this));
			String sSpecode3 = this.speCodeFilter2;
			if (sSpecode3 != null || sSpecode3.length() != 0) {
				for (int i = 0; i < spnCustomerCodeAdaption.getCount(); i++) {
					String values_ = spnCustomerCodeAdaption.getItem(i)
							.toString();
					if (values_.equals(sSpecode3)) {
						spnCustomerCode3.setSelection(i);
						break;
					}
				}
			}

			row = new TableRow(this);
			row.addView(textView);
			row.addView(spnCustomerCode3);
			tblMainPanel.addView(row);
			textView = new TextView(this);
			textView.setText("Özel Kod 3");

			Spinner spnCustomerCode4 = new Spinner(this);
			spCodeRow = "SpeCode";
			spCodeIndex = 3;
			visibilityStrings = this.db.getSpecodeList(PartyType.eItem,
					spCodeRow, spCodeIndex);
			spnCustomerCodeAdaption = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, visibilityStrings);
			spnCustomerCodeAdaption
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnCustomerCode4.setAdapter(spnCustomerCodeAdaption);
			spnCustomerCode4
					.setOnItemSelectedListener(new MaterialSelectionListener(
							this));
			String sSpecode4 = this.speCodeFilter3;
			if (sSpecode4 != null || sSpecode4.length() != 0) {
				for (int i = 0; i < spnCustomerCodeAdaption.getCount(); i++) {
					String values_ = spnCustomerCodeAdaption.getItem(i)
							.toString();
					if (values_.equals(sSpecode4)) {
						spnCustomerCode4.setSelection(i);
						break;
					}
				}
			}

			row = new TableRow(this);
			row.addView(textView);
			row.addView(spnCustomerCode4);
			tblMainPanel.addView(row);
			textView = new TextView(this);
			textView.setText("Özel Kod 4");

			Spinner spnCustomerCode5 = new Spinner(this);
			spCodeRow = "SpeCode";
			spCodeIndex = 4;
			visibilityStrings = this.db.getSpecodeList(PartyType.eItem,
					spCodeRow, spCodeIndex);
			spnCustomerCodeAdaption = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, visibilityStrings);
			spnCustomerCodeAdaption
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnCustomerCode5.setAdapter(spnCustomerCodeAdaption);
			spnCustomerCode5
					.setOnItemSelectedListener(new MaterialsItemSelectListener(
							this));
			String sSpecode5 = MaterialsActivity.this.speCodeFilter4;
			if (sSpecode5 != null || sSpecode5.length() != 0) {
				for (int i = 0; i < spnCustomerCodeAdaption.getCount(); i++) {
					String values_ = spnCustomerCodeAdaption.getItem(i)
							.toString();
					if (values_.equals(sSpecode5)) {
						spnCustomerCode5.setSelection(i);
						break;
					}
				}
			}

			row = new TableRow(this);
			row.addView(textView);
			row.addView(spnCustomerCode5);
			tblMainPanel.addView(row);
			textView = new TextView(this);
			textView.setText("Özel Kod 5");

			Spinner spnCustomerCode6 = new Spinner(this);
			spCodeRow = "SpeCode";
			spCodeIndex = 5;
			visibilityStrings = this.db.getSpecodeList(PartyType.eItem,
					spCodeRow, spCodeIndex);
			spnCustomerCodeAdaption = new ArrayAdapter<String>(this,
					android.R.layout.simple_spinner_item, visibilityStrings);
			spnCustomerCodeAdaption
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnCustomerCode6.setAdapter(spnCustomerCodeAdaption);
			spnCustomerCode6
					.setOnItemSelectedListener(new MaterialsCodeSelectListener(
							this));
			String sSpecode6 = MaterialsActivity.this.speCodeFilter5;
			if (sSpecode6 != null || sSpecode6.length() != 0) {
				for (int i = 0; i < spnCustomerCodeAdaption.getCount(); i++) {
					String values_ = spnCustomerCodeAdaption.getItem(i)
							.toString();
					if (values_.equals(sSpecode6)) {
						spnCustomerCode6.setSelection(i);
						break;
					}
				}
			}

			row = new TableRow(this);
			row.addView(textView);
			row.addView(spnCustomerCode6);
			tblMainPanel.addView(row);
			textView = new TextView(this);
			textView.setText("Malzeme Özellikleri");
			textView.setTypeface(null, Typeface.BOLD);

			row = new TableRow(this);
			row.addView(textView);
			tblMainPanel.addView(row);

			int i = 0;

			Byte item = 0;

			// Ten attribute slots, 0 to 9. Each has a button tagged with its Byte number and a
			// disabled text view that shows the chosen attribute.
			for (item = 0; item <= 9; item = (byte) (item.byteValue() + 1)) {
				textView = new TextView(this);
				textView.setTag(item);

				final Button button = new Button(this);

				button.setText("Özellik - " + (item.byteValue() + 1));
				button.setTag(item);
				button.setOnClickListener(new AttributeDialogClickListener(
						this, tblMainPanel, button));

				textView.setText("");
				for (i = 0; i < this.attributes.length(); i = (byte) (i + 1)) {
					try {
						if (this.attributes.isNull(i))
							continue;

						// An entry is used only when its SIRANO object is the same object as this
						// slot's Byte. Its label then reads [CODE][values] with the last comma
						// removed; for example CODE K with values A and B gives [K][A,B].
						if (this.attributes.getJSONObject(i).get(
								"SIRANO") != item)
							continue;

						JSONArray values = this.attributes.getJSONObject(i)
								.getJSONArray("VALUES");
						String sValues = "";

						for (int j = 0; j < values.length(); j = (byte) (j + 1)) {
							sValues = sValues + values.getJSONObject(j).get("CODE") + ",";
						}

						if (!sValues.isEmpty()) {
							sValues = sValues.substring(0,
									sValues.lastIndexOf(","));
						}
						textView.setText("["
								+ this.attributes.getJSONObject(i).get("CODE")
								+ "][" + sValues + "]");
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

				textView.setHint("Seçim yapınız");
				textView.setEnabled(false);

				row = new TableRow(this);

				row.addView(button);
				row.addView(textView);
				tblMainPanel.addView(row);
			}

			scrollView.addView(tblMainPanel);
			alertDialog.setView(scrollView);
			alertDialog.setCustomTitle(dialogTitle);
			alertDialog.setCancelable(false);
			alertDialog.setPositiveButton("Uygula", new MaterialsReloadListener(
					this, tblMainPanel, scrollView));
			alertDialog.setNegativeButton("Vazgeç",
					new MaterialsClearListener(this, tblMainPanel, scrollView));

			AlertDialog alert = alertDialog.create();
			alert.show();
			return true;
		}
		// Client filter for campaigns: five spinners over the customer special codes, preselected
		// from DefaultspeCustomeCode1 to 5. findDiscounts reads the same settings when no document
		// is open.
		case R.id.camCusFilter: {
			final TableLayout tblMainPanel1 = new TableLayout(this);
			// Single-element arrays act as mutable holders. Each spinner listener gets one, and
			// FilterSaveListener receives all five.
			final String[] id = { "" };
			final String[] productId = { "" };
			final String[] unitSetRef = { "" };
			final String[] priceCardRef = { "" };
			final String[] priceCardRefOld = { "" };

			AlertDialog.Builder alertDialogX = new AlertDialog.Builder(this);

			ScrollView scrollViewX = new ScrollView(this);
			LinearLayout.LayoutParams tableLayoutParamsX = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			tblMainPanel1.setOrientation(LinearLayout.VERTICAL);
			tblMainPanel1.setLayoutParams(tableLayoutParamsX);
			tblMainPanel1.setGravity(Gravity.CLIP_VERTICAL);
			tblMainPanel1.setPadding(2, 2, 2, 2);

			TextView dialogTitleX = new TextView(this);
			dialogTitleX.setText("Kampanyaya için Cari Filitreleme");
			dialogTitleX.setPadding(0, 40, 0, 40);
			dialogTitleX.setGravity(Gravity.CENTER);
			dialogTitleX.setTextSize(20);

			new TextView(this);

			new TableRow(this);

			TextView tvOzelkodCari = new TextView(this);
			tvOzelkodCari.setText("Özel Kod");

			Spinner spnCustomerCode1 = new Spinner(this);
			ArrayAdapter<String> spnCustomerCodeAdaption1 = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item,
					this.db.getSpecodeList(PartyType.eCustomer,
							"SpeCode", (byte) 1));

			spnCustomerCodeAdaption1
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnCustomerCode1.setAdapter(spnCustomerCodeAdaption1);
			spnCustomerCode1
					.setOnItemSelectedListener(new UnitSpinnerListener(
							this, id));

			String defaultVal1 = null;
			try {
				defaultVal1 = AppSettings.Holder.instance
						.getProperty("DefaultspeCustomeCode"
								+ String.valueOf(1));
			} catch (Exception exS) {
			}

			// A missing setting becomes an empty string before the preselection loop compares
			// spinner entries with it.
			if (defaultVal1 == null)
				defaultVal1 = "";

			for (int i = 0; i < spnCustomerCodeAdaption1.getCount(); i++) {
				String values_ = spnCustomerCodeAdaption1.getItem(i)
						.toString();
				if (values_.equals(defaultVal1)) {
					spnCustomerCode1.setSelection(i);
					break;
				}
			}

			TableRow tr1 = new TableRow(this);
			tr1.addView(tvOzelkodCari);
			tr1.addView(spnCustomerCode1);
			tblMainPanel1.addView(tr1);
			tvOzelkodCari = new TextView(this);

			tvOzelkodCari.setText("Özel Kod 2");

			Spinner spnCustomerCode2 = new Spinner(this);
			ArrayAdapter<String> spnCustomerCodeAdaption2 = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item,
					this.db.getSpecodeList(PartyType.eCustomer,
							"SpeCode", (byte) 2));

			spnCustomerCodeAdaption2
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnCustomerCode2.setAdapter(spnCustomerCodeAdaption2);
			spnCustomerCode2
					.setOnItemSelectedListener(new MaterialCodeArrayListener(
							this, productId));

			String defaultVal2 = null;
			try {
				defaultVal2 = AppSettings.Holder.instance
						.getProperty("DefaultspeCustomeCode"
								+ String.valueOf(2));
			} catch (Exception exS) {
			}

			if (defaultVal2 == null)
				defaultVal2 = "";

			for (int i = 0; i < spnCustomerCodeAdaption2.getCount(); i++) {
				String values_ = spnCustomerCodeAdaption2.getItem(i)
						.toString();
				if (values_.equals(defaultVal2)) {
					spnCustomerCode2.setSelection(i);
					break;
				}
			}

			tr1 = new TableRow(this);
			tr1.addView(tvOzelkodCari);
			tr1.addView(spnCustomerCode2);
			tblMainPanel1.addView(tr1);
			tvOzelkodCari = new TextView(this);

			tvOzelkodCari.setText("Özel Kod 3");

			Spinner spnCustomerCode3 = new Spinner(this);
			ArrayAdapter<String> spnCustomerCodeAdaption3 = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item,
					this.db.getSpecodeList(PartyType.eCustomer,
							"SpeCode", (byte) 3));

			spnCustomerCodeAdaption3
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnCustomerCode3.setAdapter(spnCustomerCodeAdaption3);
			spnCustomerCode3
					.setOnItemSelectedListener(new MaterialUnitArrayListener(
							this, unitSetRef));

			String defaultVal3 = null;
			try {
				defaultVal3 = AppSettings.Holder.instance
						.getProperty("DefaultspeCustomeCode"
								+ String.valueOf(3));
			} catch (Exception exS) {
			}

			if (defaultVal3 == null)
				defaultVal3 = "";

			for (int i = 0; i < spnCustomerCodeAdaption3.getCount(); i++) {
				String values_ = spnCustomerCodeAdaption3.getItem(i)
						.toString();
				if (values_.equals(defaultVal3)) {
					spnCustomerCode3.setSelection(i);
					break;
				}
			}

			tr1 = new TableRow(this);
			tr1.addView(tvOzelkodCari);
			tr1.addView(spnCustomerCode3);
			tblMainPanel1.addView(tr1);
			tvOzelkodCari = new TextView(this);

			tvOzelkodCari.setText("Özel Kod 4");

			Spinner spnCustomerCode4 = new Spinner(this);
			ArrayAdapter<String> spnCustomerCodeAdaption4 = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item,
					this.db.getSpecodeList(PartyType.eCustomer,
							"SpeCode", (byte) 4));

			spnCustomerCodeAdaption4
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnCustomerCode4.setAdapter(spnCustomerCodeAdaption4);
			spnCustomerCode4
					.setOnItemSelectedListener(new MaterialGroupArrayListener(
							this, priceCardRef));

			String defaultVal4 = null;
			try {
				defaultVal4 = AppSettings.Holder.instance
						.getProperty("DefaultspeCustomeCode"
								+ String.valueOf(4));
			} catch (Exception exS) {
			}

			if (defaultVal4 == null)
				defaultVal4 = "";

			for (int i = 0; i < spnCustomerCodeAdaption4.getCount(); i++) {
				String values_ = spnCustomerCodeAdaption4.getItem(i)
						.toString();
				if (values_.equals(defaultVal4)) {
					spnCustomerCode4.setSelection(i);
					break;
				}
			}

			tr1 = new TableRow(this);
			tr1.addView(tvOzelkodCari);
			tr1.addView(spnCustomerCode4);
			tblMainPanel1.addView(tr1);
			tvOzelkodCari = new TextView(this);

			tvOzelkodCari.setText("Özel Kod 5");

			Spinner spnCustomerCode5 = new Spinner(this);
			ArrayAdapter<String> spnCustomerCodeAdaption5 = new ArrayAdapter<String>(
					this, android.R.layout.simple_spinner_item,
					this.db.getSpecodeList(PartyType.eCustomer,
							"SpeCode", (byte) 5));

			spnCustomerCodeAdaption5
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnCustomerCode5.setAdapter(spnCustomerCodeAdaption5);
			spnCustomerCode5
					.setOnItemSelectedListener(new StringSelectionListener(
							this, priceCardRefOld));

			String defaultVal5 = null;
			try {
				defaultVal5 = AppSettings.Holder.instance
						.getProperty("DefaultspeCustomeCode"
								+ String.valueOf(5));
			} catch (Exception exS) {
			}

			if (defaultVal5 == null)
				defaultVal5 = "";

			for (int i = 0; i < spnCustomerCodeAdaption5.getCount(); i++) {
				String values_ = spnCustomerCodeAdaption5.getItem(i)
						.toString();
				if (values_.equals(defaultVal5)) {
					spnCustomerCode5.setSelection(i);
					break;
				}
			}

			tr1 = new TableRow(this);
			tr1.addView(tvOzelkodCari);
			tr1.addView(spnCustomerCode5);
			tblMainPanel1.addView(tr1);

			scrollViewX.addView(tblMainPanel1);
			alertDialogX.setView(scrollViewX);
			alertDialogX.setCustomTitle(dialogTitleX);
			alertDialogX.setCancelable(false);
			alertDialogX.setPositiveButton("Uygula ve Öndeğer Yap",
					new FilterSaveListener(this, tblMainPanel1, scrollViewX,
							id, productId, unitSetRef, priceCardRef,
							priceCardRefOld));
			alertDialogX.setNegativeButton("Vazgeç", new ClearDialogListener(
					this, tblMainPanel1, scrollViewX));

			AlertDialog alertX = alertDialogX.create();
			alertX.show();

			return true;
		}
		}

		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Runs when the last row, footer included, is visible. It counts every row that matches the
	 * current filters, without paging. If the adapter already holds that many rows, the footer is
	 * hidden; otherwise the next page is loaded unless a load is running. The count query repeats
	 * the conditions of loadItems, so both must change together.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Example: 150 rows plus the footer give totalItemCount 151, so first visible 140 with 11
		// visible matches.
		if (totalItemCount == firstVisibleItem + visibleItemCount) {

			String cyphCodes = db.getAccessKeys(1, HomeActivity.currentUser.userId);
			HashMap filterMap = db.buildCharacteristicFilter(this.attributes);
			String query = "";
			ArrayList<String> queryArgs = new ArrayList<String>();
			String groupName = (sortField.length() == 0 ? "ITEMS.NAME"
					: sortField);
			if (searchText.length() != 0)
				query = "AND " + groupName + " LIKE '%"
						+ searchText.replace("'", "''") + "%'";

			if (groupFilter.length() != 0 && !groupFilter.equals("Tümü")) {
				query = query + "AND ITEMS.STGRPCODE LIKE ? || '%'";
				queryArgs.add(groupFilter);
			}

			if (speCodeFilter1.length() != 0
					&& !speCodeFilter1.equals("Tümü")) {
				query = query + "AND ITEMS.SPECODE LIKE ? || '%'";
				queryArgs.add(speCodeFilter1);
			}

			if (cyphCodes.length() != 0) {
				query = query + "AND (ITEMS.CYPHCODE IN (" + cyphCodes + ") ) ";
			}

			if (speCodeFilter2.length() != 0
					&& !speCodeFilter2.equals("Tümü")) {
				query = query + "AND ITEMS.SPECODE2 LIKE ? || '%'";
				queryArgs.add(speCodeFilter2);
			}

			if (speCodeFilter3.length() != 0
					&& !speCodeFilter3.equals("Tümü")) {
				query = query + "AND ITEMS.SPECODE3 LIKE ? || '%'";
				queryArgs.add(speCodeFilter3);
			}

			if (speCodeFilter4.length() != 0
					&& !speCodeFilter4.equals("Tümü")) {
				query = query + "AND ITEMS.SPECODE4 LIKE ? || '%'";
				queryArgs.add(speCodeFilter4);
			}

			if (speCodeFilter5.length() != 0
					&& !speCodeFilter5.equals("Tümü")) {
				query = query + "AND ITEMS.SPECODE5 LIKE ? || '%'";
				queryArgs.add(speCodeFilter5);
			}

			if (filterMap != null) {
				query = query + filterMap.get("WHERE");
			}

			String whArgs = "";
			Double onHand = db.getWorkDouble();
			if (onHand != null && warehouseId != -1) {
				String innerSelect = " INNER JOIN ( SELECT STOCKREF FROM GNTOTST WHERE ONHAND >= "
						+ String.valueOf(onHand)
						+ " AND INVENNO="
						+ String.valueOf(warehouseId)
						+ " GROUP BY STOCKREF ) GNTOTST ON ITEMS.LOGICALREF = GNTOTST.STOCKREF ";

				whArgs = innerSelect;
			}

			String baseSelect = "SELECT ITEMS.LOGICALREF,ITEMS.NAME FROM ITEMS "
					+ ((filterMap != null) ? filterMap.get("FORM") : "");

			query = baseSelect + " " + whArgs
					+ " WHERE ITEMS.ACTIVE=0 AND ITEMS.CARDTYPE<>22 "
					+ query;

			SQLiteDatabase readableDatabase = db.getReadableDatabase();
			Cursor cursorN = null;
			int Count = 0;
			try {
				cursorN = readableDatabase.rawQuery(query,
						queryArgs.toArray(new String[queryArgs.size()]));
				Count = cursorN.getCount();
			} catch (Exception eReq) {
			}

			if (cursorN != null) {
				cursorN.close();
			}

			// Example: with 150 loaded and 400 matching, page 1 starts at offset 150. Once the
			// adapter holds 400 or more, the footer is hidden instead.
			if (adapter.getCount() >= Count) {
				loadingFooter.setVisibility(View.GONE);
				this.listView.refreshDrawableState();
			} else if (loadTask == null
					|| loadTask.getStatus() != AsyncTask.Status.RUNNING) {
				// pageIndex is advanced before execute. The task reads it after its pause to
				// compute offset.
				pageIndex += 1;
				loadTask = new PageLoadTask().execute(pageIndex);
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * Restarts paging at page 0 with a new RowAdapter for the current viewMode. It loads the first
	 * page synchronously and unchecks select-all. Replacing adapter makes any running PageLoadTask
	 * drop its result.
	 */
	public final void reloadList() {
		pageIndex = 0;
		offset = pageSize * pageIndex;
		loadingFooter.setVisibility(View.VISIBLE);

		// The footer is added back only when there is no search text, so search results show no
		// loading row.
		if (listView.getFooterViewsCount() > 0) {
			listView.removeFooterView(loadingFooter);
		}

		if (searchText.length() == 0)
			this.listView.addFooterView(loadingFooter);

		int resource = -1;
		if (this.viewMode == 2)
			resource = R.layout.list_row_standart_image_two;
		else if (this.viewMode == 1) {
			resource = R.layout.list_row_standart_image;
		} else
			resource = R.layout.list_row_standart;

		((CheckBox) findViewById(R.id.cbAll)).setChecked(false);

		this.adapter = new RowAdapter<>(this, loadItems(),
				resource);
		this.listView.setAdapter(adapter);
	}

	/**
	 * Long clicks and clicks go to separate listener objects, each given the activity.
	 */
	public void bindListeners() {
		registerForContextMenu(this.listView);
		this.listView.setLongClickable(true);

		this.listView.setOnItemLongClickListener(new MaterialsLongClickListener(
				this));
		this.listView.setOnItemClickListener(new MaterialItemClickListener(
				this));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle("İşlemler");
		menu.add(Menu.NONE, 0, 1, "Fiyatlar");

	}

	/**
	 * Drops the list references and closes the image database and DbHelper obtained in onCreate.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (this.listView != null) {
			this.listView = null;
		}
		if (this.adapter != null) {
			this.adapter = null;
		}

		this.attributes = null;
		settings.close();
		db.close();
	}

	/**
	 * Rebinding rows on return refreshes per-row state such as the green highlight, which getView
	 * reads from the document's current lines.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		this.adapter.notifyDataSetChanged();
	}

	/**
	 * Sends the user back to HomeActivity, clearing the activities above it, when no user code is
	 * set.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (HomeActivity.currentUser.code == null)
			PrintHelper.startActivityClearTop(this, HomeActivity.class);
	}
}

/*
 * Lists stored commercial documents (orders, invoices, stock, cash, credit and roll slips) for the
 * report type picked in a spinner and the date typed in a text field, and offers per-row actions
 * on them. The search button calls loadOrders, which fills OrderAdapter from DbHelper. Each row's
 * menu button or long press opens a context menu. onContextItemSelected then forwards, prints,
 * deletes, labels or e-mails the row that selectedposition points at. The shared fields
 * reportType, selectedposition, adapter and pdbAdapter carry state between these callbacks, so a
 * row action only works after a list has been loaded for the current report type. The options menu
 * and accept drive a SelectionDialog that can hand the user on to MenuManager menus.
 */
package com.lanterex.commerce;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.ui.DbHelper;
import app.ui.OrderListener;
import app.ui.OrderState;
import app.ui.PostMode;
import app.data.ClientRecord;
import app.data.DocumentInfo;
import app.data.DocumentRecord;
import app.data.FieldLayout;
import app.data.IdNamePair;
import app.data.MenuManager;
import app.data.Predicate;
import app.data.ReportMenu;
import app.data.ReportMenu.ReportType;
import app.data.ReportMenu.TableName;
import app.data.SelectionDialog;
import app.common.PrintHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class OrdersActivity extends Activity implements OrderListener {
	public OrderAdapter adapter;
	/**
	 * Index of the row the context menu acts on; -1 until a row's menu button or a long press sets
	 * it, and onContextItemSelected reads it through adapter.getItem.
	 */
	public Integer selectedposition = -1;
	public DbHelper pdbAdapter;

	/**
	 * Filled with today's date each time the date field is tapped, so the picker always opens on
	 * the current day rather than on the date already shown.
	 */
	public int year;
	public int month;
	public int day;
	public TextView tvSorguTarih;

	/**
	 * Chosen by the spinner in onCreate and read by every query, menu branch and row renderer; its
	 * name() doubles as the database table name, for example INVOICE or KSLINES.
	 */
	public ReportType reportType;

	public ListView listView;

	/**
	 * OrderListener callback for a record picked in a SelectionDialog. It looks up child records
	 * of the pick through MenuManager and drops those with id 27. If any remain, it shows another
	 * dialog with this activity as listener, so the next pick comes back here. If none remain, it
	 * opens the menu for the pick itself. A null pick does nothing.
	 */
	@Override
	public void accept(Object object) {
		if (object != null) {
			MenuManager slm = new MenuManager();

			ClientRecord clc = (ClientRecord) object;
			Integer selectedId = clc.id;
			List<ClientRecord> movements = slm.findByMasterId(selectedId);
			movements = PrintHelper.filterList(movements, new Predicate() {
				@Override
				public boolean test(Object arg) {
					ClientRecord cr = (ClientRecord) arg;
					boolean isExpense = (cr.id.equals(27));
					return !isExpense;
				}
			});

			if (movements.size() != 0) {
				SelectionDialog dialog = new SelectionDialog(this, this);
				dialog.show(movements, clc.code);
			} else {
				new MenuManager().openMenu(this, clc);
			}
		}
	}

	/**
	 * Runs the context-menu action for the row at selectedposition, choosing the branch by
	 * comparing the item's title with the literals that onCreateContextMenu adds. Each branch
	 * returns true whether or not it acted.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		final DocumentRecord di = adapter.getItem(selectedposition);

		// Re-reads the header by LOGICALREF so that a row removed since the list was loaded gets
		// no action; a result of 0 or less falls through to return true.
		int id = pdbAdapter.queryInt(reportType.name(), "LOGICALREF", "LOGICALREF=?",
				new String[] { String.valueOf(di.logicalRef) });
		if (id > 0) {
			if ((item.getTitle() == "\u0130let")) {

				// kontrol transfer

				PostMode durum = pdbAdapter.getPriceMode();
				// Forwarding by hand is only allowed when the post mode is manual; otherwise a
				// toast is shown and nothing changes.
				if (durum == PostMode.manuel) {
					Integer status = pdbAdapter.getTransferStatus(reportType.name(), di.logicalRef);
					// Only a transfer status of -1 is moved on: the BS_TRANSFER row matching this
					// reference and table gets STATUS 0. Any other non-null status leaves the row
					// untouched and shows no message.
					if (status != null && status == -1) {
						try {

							ContentValues values = new ContentValues();
							values.put("STATUS", 0);
							String[] parameters = { String.valueOf(di.logicalRef), reportType.name() };
							pdbAdapter.getWritableDatabase().update("BS_TRANSFER", values, "REFERANSNR=? AND TABLENAME=?",
									parameters);
							PrintHelper.showToast(OrdersActivity.this, "\u0130letilmek \u00fczere i\u015fleme al\u0131nd\u0131.");
						} catch (Exception e) {

						}
						// For invoices, EINVOICE picks the calculation mode (1 gives eFatura, 2
						// gives eArsiv, anything else none). An e-document number is assigned only
						// when a mode was found and TRCODE is 7 or 8. For example, EINVOICE 2 with
						// TRCODE 8 gets an eArsiv number, while EINVOICE 2 with TRCODE 3 gets
						// none.
						if (reportType.name().equals("INVOICE")) {
							Short enabledInvoice = null, invoiceType = null;
							String sql = "SELECT EINVOICE, TRCODE FROM INVOICE WHERE LOGICALREF=?";
							String[] parameters = { String.valueOf(di.logicalRef) };
							Cursor c = pdbAdapter.getWritableDatabase().rawQuery(sql, parameters);
							if (c.moveToFirst()) {
								invoiceType = c.getShort(c.getColumnIndex("TRCODE"));
								enabledInvoice = c.getShort(c.getColumnIndex("EINVOICE"));
							}
							c.close();

							OrderEnterActivity.CalcMode ca = null;
							if ((enabledInvoice != null) && (enabledInvoice == 1)) {
								ca = OrderEnterActivity.CalcMode.eFatura;

							} else if ((enabledInvoice != null) && (enabledInvoice == 2)) {
								ca = OrderEnterActivity.CalcMode.eArsiv;
							}
							if ((ca != null) && (invoiceType != null) && (enabledInvoice != null)
									&& (invoiceType == 7 || invoiceType == 8)) {
								pdbAdapter.assignEDocumentNumber(ca, di.logicalRef);

							}
						}
					}
					// A null status means the document has no transfer row yet, so the user is
					// told to edit and save it first.
					if (status == null) {
						PrintHelper.showToast(OrdersActivity.this,
								"Belge hen\u00fcz taslak a\u015famas\u0131nda, belgeyi d\u00fczenleyip kaydediniz!");
					}
				} else {
					PrintHelper.showToast(OrdersActivity.this, "G\u00f6nderim \u015eekli Otomatik!");
				}
			} else if (item.getTitle() == "Yazd\u0131r") {

				// Printing is limited to these six report types, and each type further limits it
				// by its TRCODE. Other types just return true.
				if ((reportType == ReportType.INVOICE) || (reportType == ReportType.KSLINES)
						|| (reportType == ReportType.CLFICHE) || (reportType == ReportType.CSROLL)
						|| (reportType == ReportType.ORFICHE) || (reportType == ReportType.STFICHE)) {

					boolean allow = false;
					// For KSLINES, allow starts true only when TRCODE is 11. The later blocks
					// overwrite allow for their own type, and the final else sets it true for
					// every other type.
					if (reportType == ReportType.KSLINES) {
						Short cashActivity;
						String where = "LOGICALREF=?";
						cashActivity = pdbAdapter.queryShort("KSLINES", "TRCODE", where,
								new String[] { String.valueOf(di.logicalRef) });
						if (cashActivity == (short) 11) {
							allow = true;
						}
					} else {
						allow = true;
					}
					if (reportType == ReportType.INVOICE) {

						Short fis = pdbAdapter.queryShort("INVOICE", "TRCODE", "LOGICALREF=?",
								new String[] { String.valueOf(di.logicalRef) });
						if ((fis == (short) 7) || (fis == (short) 8) || fis == (short) 3) {
							allow = true;
						} else {
							allow = false;
						}
					}
					if (reportType == ReportType.STFICHE) {
						Short fis = pdbAdapter.queryShort("STFICHE", "TRCODE", "LOGICALREF=?",
								new String[] { String.valueOf(di.logicalRef) });
						if ((fis == (short) 6) || (fis == (short) 7) || (fis == (short) 8)
								|| (fis == (short) 25) || (fis == (short) 64)) {
							allow = true;
						} else {
							allow = false;
						}
					}
					if (reportType == ReportType.ORFICHE) {
						Short fis = pdbAdapter.queryShort("ORFICHE", "TRCODE", "LOGICALREF=?",
								new String[] { String.valueOf(di.logicalRef) });
						if (fis == (short) 1) {
							allow = true;
						} else {
							allow = false;
						}
					}
					if (reportType == ReportType.CLFICHE) {
						Short fis = pdbAdapter.queryShort("CLFICHE", "TRCODE", "LOGICALREF=?",
								new String[] { String.valueOf(di.logicalRef) });
						if (fis == (short) 70) {
							allow = true;
						} else {
							allow = false;
						}
					}
					if (reportType == ReportType.CSROLL) {
						Short fis = pdbAdapter.queryShort("CSROLL", "TRCODE", "LOGICALREF=?",
								new String[] { String.valueOf(di.logicalRef) });
						if ((fis == (short) 1) || (fis == (short) 2)) {
							allow = true;
						} else {
							allow = false;
						}
					}
					// The print screen gets the table name and the document reference; the
					// remaining arguments are passed as zero or null.
					if (allow) {
						PrintHelper.openPrintActivity(this, reportType.name(), di.logicalRef, 0, (short) 0, null);
					}
					return true;
				}

				return true;
			} else if (item.getTitle() == "Sil") {
				// Deletion is only offered for drafts (null status) or documents still marked -1.
				// Any other status gets a refusal toast.
				Integer status = pdbAdapter.getTransferStatus(reportType.name(), di.logicalRef);
				if (status == null || status == -1) {
					new AlertDialog.Builder(OrdersActivity.this).setMessage("Fi\u015f silinecek ?")
							.setPositiveButton("Evet", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// FIS SILINIYOR

									if ((reportType == ReportType.ORFICHE) || (reportType == ReportType.INVOICE)
											|| (reportType == ReportType.STFICHE)) {
										// The invoice's NETTOTAL is passed back to
										// updateClientTotals with the sign flag FieldLayout
										// derives from TRCODE. This runs before
										// deleteReferenceRows, while the header can still be read.
										if (reportType == ReportType.INVOICE) {
											Short invoiceType = pdbAdapter.queryShort(reportType.name(), "TRCODE",
													"LOGICALREF=?", new String[] { String.valueOf(di.logicalRef) });
											Double amount = pdbAdapter.queryDoubleValue(reportType.name(), "NETTOTAL",
													"LOGICALREF=?", new String[] { String.valueOf(di.logicalRef) });
											Short branch = pdbAdapter.queryShort(reportType.name(), "BRANCH", "LOGICALREF=?",
													new String[] { String.valueOf(di.logicalRef) });

											FieldLayout type = new FieldLayout(invoiceType);
											pdbAdapter.updateClientTotals(di.trCode, type.flag, 0.0, amount, branch);
										}

										// Orders have no SLTRANS rows here. For the other two
										// types, each SLTRANS row linked by STFICHEREF is removed
										// along with the SERILOTN row it points to through SLREF.
										// Errors in this step are swallowed so the rest of the
										// delete still runs.
										if (!reportType.name().equals("ORFICHE")) {
											try {
												// Serial/lot records
												Cursor c = pdbAdapter.queryTable("SLTRANS",
														"STFICHEREF=?", new String[] { String.valueOf(di.logicalRef) });

												if (c.moveToFirst()) {
													do {
														int serail = c
																.getInt(c.getColumnIndex("SLREF"));

														pdbAdapter.execSql(
																"DELETE FROM SERILOTN WHERE LOGICALREF="
																		+ serail);
														pdbAdapter.execSql(
																"DELETE FROM SLTRANS WHERE LOGICALREF="
																		+ c.getInt(c.getColumnIndex(
																				"LOGICALREF")));
													} while (c.moveToNext());

												}
												c.close();

											} catch (Exception e) {
											}
										}

										// TRCODE is read again because updateStockTotals needs it and
										// the header still exists at this point.
										Short invoiceType = pdbAdapter.queryShort(reportType.name(), "TRCODE", "LOGICALREF=?",
												new String[] { String.valueOf(di.logicalRef) });

										// Stock totals are reversed using lines selected by
										// INVOICEREF for invoices and by STFICHEREF for stock
										// slips, together with the TRCODE read above.
										if ((reportType == ReportType.INVOICE) || (reportType == ReportType.STFICHE)) {
											pdbAdapter.updateStockTotals((reportType.name().equals("INVOICE")
													? "INVOICEREF=" + String.valueOf(di.logicalRef)
													: "STFICHEREF=" + String.valueOf(di.logicalRef)), invoiceType,
													reportType.name());
										}
										pdbAdapter.deleteReferenceRows(di.logicalRef, TableName.valueOf(reportType.name()));

									}

									// Cash lines take their sign from the CLFLINE row with
									// MODULENR 10 and their amount from KSLINES. The sign is
									// converted to a byte through its string form before totals
									// are reversed.
									if (reportType == ReportType.KSLINES) {
										Short nettotal = pdbAdapter.queryShort("CLFLINE", "SIGN",
												"SOURCEFREF=? AND MODULENR=10",
												new String[] { String.valueOf(di.logicalRef) });
										Double amount = pdbAdapter.queryDoubleValue("KSLINES", "AMOUNT", "LOGICALREF=?",
												new String[] { String.valueOf(di.logicalRef) });
										Short branch = pdbAdapter.queryShort(reportType.name(), "BRANCH", "LOGICALREF=?",
												new String[] { String.valueOf(di.logicalRef) });

										pdbAdapter.updateClientTotals(
												di.trCode,
												Byte.parseByte(String.valueOf(nettotal)), 0.0, amount, branch);

										pdbAdapter.deleteReferenceRows(di.logicalRef, TableName.KSLINES);
									}
									// Credit slips read both sign and amount from the CLFLINE row
									// with MODULENR 5, unlike cash and roll slips, which take the
									// amount from their own header.
									if (reportType == ReportType.CLFICHE) {
										Short nettotal = pdbAdapter.queryShort("CLFLINE", "SIGN",
												"SOURCEFREF=? AND MODULENR=5",
												new String[] { String.valueOf(di.logicalRef) });
										Double amount = pdbAdapter.queryDoubleValue("CLFLINE", "AMOUNT",
												"SOURCEFREF=? AND MODULENR=5", new String[] { String.valueOf(di.logicalRef) });
										Short branch = pdbAdapter.queryShort(reportType.name(), "BRANCH", "LOGICALREF=?",
												new String[] { String.valueOf(di.logicalRef) });
										pdbAdapter.updateClientTotals(
												di.trCode,
												Byte.parseByte(String.valueOf(nettotal)), 0.0, amount, branch);
										pdbAdapter.deleteReferenceRows(di.logicalRef, TableName.CLFICHE);
									}
									// Roll slips use the CLFLINE sign with MODULENR 6 and the
									// TOTAL of the CSROLL header.
									if (reportType == ReportType.CSROLL) {
										Short nettotal = pdbAdapter.queryShort("CLFLINE", "SIGN",
												"SOURCEFREF=? AND MODULENR=6",
												new String[] { String.valueOf(di.logicalRef) });
										Double amount = pdbAdapter.queryDoubleValue("CSROLL", "TOTAL", "LOGICALREF=?",
												new String[] { String.valueOf(di.logicalRef) });
										Short branch = pdbAdapter.queryShort(reportType.name(), "BRANCH", "LOGICALREF=?",
												new String[] { String.valueOf(di.logicalRef) });
										pdbAdapter.updateClientTotals(
												di.trCode,
												Byte.parseByte(String.valueOf(nettotal)), 0.0, amount, branch);
										pdbAdapter.deleteReferenceRows(di.logicalRef, TableName.CSROLL);
									}

									// The header and its lines went with deleteReferenceRows above;
									// the transfer row goes last, then the list is reloaded so the
									// deleted row disappears.
									pdbAdapter.deleteTransfer(di.logicalRef, reportType.toString());
									loadOrders();
								}
							}).setNegativeButton("Hay\u0131r", null).show();
				} else {
					PrintHelper.showToast(OrdersActivity.this, "\u0130letilmi\u015f veya iletilmek \u00fczere olan fi\u015fler silinemez!. ");
				}
			} else if (item.getTitle() == "E-posta G\u00f6nder") {

				// The address field is pre-filled with ORDSENDEMAILADDR from the client card of
				// the document's CLIENTREF. The user can edit it, and an empty field stops the
				// send with a toast.
				String[] whereParams = new String[] { String.valueOf(di.logicalRef) };
				Integer clientId = pdbAdapter.queryInt(reportType.name(), "CLIENTREF", "LOGICALREF=?",
						whereParams);
				String email = pdbAdapter.queryString("CLCARD", "ORDSENDEMAILADDR", "LOGICALREF=?",
						new String[] { String.valueOf(clientId) });

				AlertDialog.Builder alert = new AlertDialog.Builder(OrdersActivity.this);

				alert.setTitle("E-posta G\u00f6nder");

				LinearLayout ll = new LinearLayout(this);
				ll.setOrientation(LinearLayout.VERTICAL);

				final EditText input = new EditText(this);
				input.setText(email);
				input.setInputType(InputType.TYPE_CLASS_TEXT);
				input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));

				ll.addView(input);

				alert.setView(ll);

				alert.setPositiveButton("Tamam", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Capture the whole string
						if (input.length() != 0) {
							sendByEmail(reportType.name(), di.logicalRef, input.getText().toString());
						} else {
							PrintHelper.showToast(OrdersActivity.this, "E-Posta Adresi girilmemi\u015f");
						}
					}
				});

				alert.setNegativeButton("vazge\u00e7", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});

				alert.show();

				return true;
			} else if (item.getTitle() == "Etiket Bas") {

				// Labels are only started for stock slips whose TRCODE is 13. LabelActivity
				// receives the slip reference as ficheId, and every other case returns without
				// action.
				if ((reportType == ReportType.STFICHE)) {
					Short fis = pdbAdapter.queryShort("STFICHE", "TRCODE", "LOGICALREF=?",
							new String[] { String.valueOf(di.logicalRef) });
					if (fis == (short) 13) {

						Intent i = new Intent(getApplicationContext(), LabelActivity.class);
						i.putExtra("ficheId", di.logicalRef);
						startActivity(i);
					}
				}
				return true;
			} else if (item.getTitle() == "E-posta G\u00f6nder (Nakit Tahsilat)") {
				PrintHelper.exportCashCollection(this, di.logicalRef);
				return true;
			} else if (item.getTitle() == "E-posta G\u00f6nder (Kredi Kartl\u0131 Tahsilat)") {
				// The bank-collection export only runs for credit slips whose TRCODE is 70.
				String where = "LOGICALREF=?";
				Short fis = pdbAdapter.queryShort("CLFICHE", "TRCODE", where,
						new String[] { String.valueOf(di.logicalRef) });
				if (fis == (short) 70) {
					PrintHelper.exportBankCollection(this, di.logicalRef);
				}
				return true;
			}
		} else {
			return true;
		}
		return true;

	}

	/**
	 * Draws one A4 PDF page for an order or invoice: client address block, an optional
	 * return-invoice banner, a column header row, one row per line and the net total in red. It
	 * then writes the page to external storage and hands it to PrintHelper to share by e-mail. The
	 * fisId header cursor stays open until the net total has been drawn, because the address,
	 * banner and total all read from it.
	 */
	protected void sendByEmail(final String reportType, final Integer fisId, final String emailAddress) {
		ArrayList<DocumentInfo> headers = new ArrayList<DocumentInfo>();

		// Each DocumentInfo carries the header text, a key that selects the cell value below
		// (stored in title), a width in characters (count) and a right-align flag (active). Cells
		// longer than count characters are cut to that length.
		headers.add(new DocumentInfo("Kodu", "code", 16, false, ""));
		headers.add(new DocumentInfo("A\u00e7\u0131klama", "explain", 35, false, ""));
		headers.add(new DocumentInfo("Birim", "unit", 5, false, ""));
		headers.add(new DocumentInfo("Adet", "amount", 8, false, ""));
		headers.add(new DocumentInfo("%", "discper", 6, true, ""));
		headers.add(new DocumentInfo("Fiyat", "price", 10, true, ""));
		headers.add(new DocumentInfo("Tutar", "total", 10, true, ""));
		headers.add(new DocumentInfo("Detay", "lineexp", 10, true, ""));

		PrintAttributes.MediaSize forSize = PrintAttributes.MediaSize.ISO_A4;

		int pageWidth, pageHeight;
		// Mils are thousandths of an inch and PDF units are 1/72 inch. Integer division drops the
		// fraction first, so A4 at 8270 x 11690 mils becomes 8 x 72 = 576 by 11 x 72 = 792 points.
		pageHeight = forSize.getHeightMils() / 1000 * 72;
		pageWidth = forSize.getWidthMils() / 1000 * 72;

		PdfDocument document = new PdfDocument();
		PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create();
		PdfDocument.Page page = document.startPage(pageInfo);

		Canvas canvas = page.getCanvas();
		int top = 35;
		Paint paint = new Paint();
		Typeface boldText = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
		paint.setTypeface(boldText);
		paint.setColor(Color.GRAY);
		paint.setTextSize(10);

		Paint painter = new Paint();
		painter.setTextSize(10);
		ArrayList<OrderState> sizes = new ArrayList<OrderState>();
		// Column widths in points come from measuring a run of count 'X' characters at text size
		// 10. The "Kodu" column, for example, measures sixteen X's, and each row advances its x
		// offset by these widths.
		for (int h = 0; h < headers.size(); h++) {
			sizes.add(new OrderState(this));
			String widthSample = "";
			int count = headers.get(h).count;
			for (int c = 0; c < count; c++) {
				widthSample = widthSample + "X";
			}
			sizes.get(h).count = (int) painter.measureText(widthSample);
		}
		int left = 2;

		// sql
		String table = reportType;
		String where = "LOGICALREF=%s";
		// The header row is read with the table name and reference formatted straight into the SQL
		// text.
		String sql = String.format("SELECT * FROM %s WHERE " + where, table, fisId);
		Cursor fisC = pdbAdapter.queryCursor(sql);
		Integer musteriRef = null;

		if (fisC.moveToFirst()) {
			musteriRef = fisC.getInt(fisC.getColumnIndex("CLIENTREF"));
		}
		// The address block is drawn only when the header row exists. Each line moves down by text
		// size plus 5, which is 15 points at size 10, and null map values print as empty strings.
		if (musteriRef != null) {
			HashMap<String, Object> Musteri = pdbAdapter.getCustomerInfo(musteriRef);

			String definition = (Musteri.get("DEFINITION_") != null) ? (String) Musteri.get("DEFINITION_") : "";
			String addr1 = (Musteri.get("ADDR1") != null) ? ((String) Musteri.get("ADDR1")).trim() : "";
			String addr2 = (Musteri.get("ADDR2") != null) ? ((String) Musteri.get("ADDR2")).trim() : "";
			String city = (Musteri.get("CITY") != null) ? ((String) Musteri.get("CITY")).trim() : "";
			String country = "T\u00fcrkiye";
			String zipCode = "";

			String genExp1 = fisC.getString(fisC.getColumnIndex("GENEXP1"));
			String genExp2 = fisC.getString(fisC.getColumnIndex("GENEXP2"));

			canvas.drawText(definition, left, top, paint);
			top += paint.getTextSize() + 5;
			canvas.drawText(addr1, left, top, paint);
			top += paint.getTextSize() + 5;
			canvas.drawText(addr2, left, top, paint);
			top += paint.getTextSize() + 5;
			canvas.drawText(city, left, top, paint);
			top += paint.getTextSize() + 5;
			canvas.drawText(country, left, top, paint);
			top += paint.getTextSize() + 5;
			canvas.drawText(zipCode, left, top, paint);
			top += paint.getTextSize() + 5;

			if (genExp1 != null && genExp1.length() > 0) {
				canvas.drawText(genExp1, left, top, paint);
				top += paint.getTextSize() + 5;
			}
			if (genExp2 != null && genExp2.length() > 0) {
				canvas.drawText(genExp2, left, top, paint);
				top += paint.getTextSize() + 5;
			}
		}

		// Invoices with TRCODE 2 or 3 get a banner line between blank lines; other codes print no
		// banner.
		if (reportType.contains("INVOICE")) {
			String offText = "";
			if (fisC.getInt(fisC.getColumnIndex("TRCODE")) == 2) {
				offText = "PERAKENDE SATI\u015e \u0130ADE FATURASI";
			} else if (fisC.getInt(fisC.getColumnIndex("TRCODE")) == 3) {
				offText = "TOPTAN SATI\u015e \u0130ADE FATURASI";
			}
			if ((fisC.getInt(fisC.getColumnIndex("TRCODE")) == 2) || (fisC.getInt(fisC.getColumnIndex("TRCODE")) == 3)) {
				top += paint.getTextSize() + 5;
				canvas.drawText(("*** " + offText + " ***"), left, top, paint);
				top += paint.getTextSize() + 5;
			}
		}

		top += paint.getTextSize() + 5;
		painter.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		painter.setColor(Color.BLACK);
		// Header labels start at x = 2, while line cells below start at x = 0. Right-aligned
		// columns are drawn ending at the column's left edge, because drawText's x becomes the
		// text's right end.
		for (int h = 0; h < headers.size(); h++) {
			painter.setTextAlign(headers.get(h).active ? Paint.Align.RIGHT : Paint.Align.LEFT);
			canvas.drawText(headers.get(h).code.trim(), left, top, painter);
			left += sizes.get(h).count;
		}
		painter.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
		painter.setColor(Color.BLACK);
		// Lines come from STLINE by INVOICEREF for invoices and from ORFLINE by ORDFICHEREF
		// otherwise, in the table's line-number order.
		table = reportType.contains("INVOICE") ? "STLINE" : "ORFLINE";
		where = reportType.contains("INVOICE") ? "INVOICEREF" : "ORDFICHEREF";
		String orderBy = reportType.contains("INVOICE") ? "ORDER BY INVOICELNNO" : "ORDER BY LINENO_";
		sql = "SELECT * FROM " + table + " WHERE " + where + "=" + fisId + " " + orderBy;
		Cursor hareketC = pdbAdapter.queryCursor(sql);
		float totalWidth = 0, offset;

		if (hareketC.moveToFirst()) {
			do {
				Integer stok = hareketC.getInt(hareketC.getColumnIndex("STOCKREF"));
				Integer linetype = hareketC.getInt(hareketC.getColumnIndex("LINETYPE"));
				Integer globTran = hareketC.getInt(hareketC.getColumnIndex("GLOBTRANS"));
				Integer uom = hareketC.getInt(hareketC.getColumnIndex("UOMREF"));

				offset = 0;
				top += paint.getTextSize() + 5;
				String cell;
				for (int h = 0; h < headers.size(); h++) {
					cell = "";
					if (headers.get(h).title.contains("code")) {
						cell = "";
						// Item lines (LINETYPE 0 with a stock reference) show the item code.
						// Stock-less LINETYPE 2 rows show a line-discount or general-discount
						// label, chosen by GLOBTRANS 0 or 1.
						if (!stok.equals(0) && linetype.equals(0)) {
							cell = pdbAdapter.queryString("ITEMS", "CODE", "LOGICALREF=?",
									new String[] { String.valueOf(stok) });
						}
						if (stok.equals(0) && linetype.equals(2) && globTran.equals(0)) {
							cell = "Sat\u0131r \u0130ndirim";
						}
						if (stok.equals(0) && linetype.equals(2) && globTran.equals(1)) {
							cell = "Genel \u0130ndirim";
						}
					}
					if (headers.get(h).title.contains("explain") && linetype.equals(0)) {
						cell = pdbAdapter.queryString("ITEMS", "NAME", "LOGICALREF=?",
								new String[] { String.valueOf(stok) });
					}
					if (headers.get(h).title.contains("unit") && linetype.equals(0)) {
						cell = pdbAdapter.queryString("UNITSETL", "CODE", "LOGICALREF=?",
								new String[] { String.valueOf(uom) });
					}
					if (headers.get(h).title.contains("amount") && linetype.equals(0)) {
						cell = String.format("%.2f", hareketC.getDouble(hareketC.getColumnIndex("AMOUNT")));
					}
					if (headers.get(h).title.contains("discper")) {
						cell = String.format("%.0f", hareketC.getDouble(hareketC.getColumnIndex("DISCPER")));
					}
					if (headers.get(h).title.contains("price") && linetype.equals(0)) {
						cell = String.format("%.2f", hareketC.getDouble(hareketC.getColumnIndex("PRICE")));
					}
					// totalWidth is fixed at the x offset of the "total" column the first time a
					// row reaches it. With no line rows it stays 0, so the net total below is
					// drawn right-aligned at x = 0.
					if (headers.get(h).title.contains("total")) {
						cell = String.format("%.2f", hareketC.getDouble(hareketC.getColumnIndex("TOTAL")));
						totalWidth = totalWidth == 0 ? offset : totalWidth;
					}

					if (headers.get(h).title.contains("lineexp")) {
						if (linetype.equals(0)) {
							String cmpStr = hareketC.getString(hareketC.getColumnIndex("LINEEXP"));

							cell = cmpStr != null ? cmpStr : "";
						}
					}

					if (cell.length() > headers.get(h).count) {
						cell = cell.substring(0, headers.get(h).count);
					}
					painter.setTextAlign(headers.get(h).active ? Paint.Align.RIGHT : Paint.Align.LEFT);
					canvas.drawText(cell, offset, top, painter);
					offset += sizes.get(h).count;
				}
			} while (hareketC.moveToNext());
		}

		hareketC.close();

		paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paint.setTextAlign(Paint.Align.RIGHT);
		paint.setColor(Color.RED);
		top += paint.getTextSize() + 5;
		// Right-aligning the net total at totalWidth places it in the same column as the line
		// totals, since those are also right-aligned at that offset.
		canvas.drawText(String.format("%.2f", fisC.getDouble(fisC.getColumnIndex("NETTOTAL"))), totalWidth,
				top, paint);

		float textHeight = paint.getTextSize();
		fisC.close();
		document.finishPage(page);
		String targetPdf = Environment.getExternalStorageDirectory() + "/MobileSales/mypdf/";
		File filePath = new File(targetPdf);
		if (!filePath.exists()) {
			filePath.mkdirs();
		}
		// The file is named after the report type only, so each send overwrites the previous PDF
		// for the same type.
		targetPdf = targetPdf + reportType + ".pdf";
		File file;
		file = new File(targetPdf);
		// On a write failure the error is logged, the document is closed and nothing is shared; on
		// success the document is closed before the file is handed on.
		try (FileOutputStream out = new FileOutputStream(file)) {
			document.writeTo(out);
		} catch (IOException e) {
			Log.e("main", "error " + e.toString());
			document.close();
			return;
		}
		document.close();

		String filePathSend = file.getPath();
		String mimeType = "application/pdf";
		// The e-mail subject and message use one title for the INVOICE report type and another for
		// everything else.
		String title = reportType == "INVOICE" ? "Sat\u0131\u015f Faturas\u0131" : "Al\u0131nan sipari\u015f";
		String message = title;
		PrintHelper.shareFileByEmail(this, mimeType, filePathSend, title, message, emailAddress);
	}

	/**
	 * Wires the report-type spinner, the query date field and the search button. Nothing is listed
	 * until the search button calls loadOrders.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orders);

		pdbAdapter = DbHelper.getInstance(OrdersActivity.this);

		Spinner spList = (Spinner) findViewById(R.id.spListTypeFromGlobal);
		ArrayAdapter<IdNamePair> lAdapter;
		lAdapter = new ArrayAdapter<IdNamePair>(this, android.R.layout.simple_spinner_item, ReportMenu.getReportMenu());

		lAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spList.setAdapter(lAdapter);
		// Each selection maps the pair's id to a ReportType and renames the action bar to the
		// matching menu entry. The list is not reloaded until the user searches again.
		spList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				IdNamePair seteip = (IdNamePair) arg0.getAdapter().getItem(arg2);
				reportType = ReportType.fromCode(seteip.id);
				PrintHelper.styleActionBar(getActionBar(), ((ArrayList<IdNamePair>) ReportMenu.getReportMenu()).get(arg2).name);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		// Show current date tarih
		tvSorguTarih = (TextView) findViewById(R.id.tvSorguTarih);
		// The date is shown as dd/MM/yyyy, and the picker below writes the same pattern with zero
		// padding. getDocuments therefore always receives one format, for example 05/03/2024
		// rather than 5/3/2024.
		SimpleDateFormat dfDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
		String dateString = dfDate.format(new Date());
		tvSorguTarih.setText(dateString);
		tvSorguTarih.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				year = c.get(Calendar.YEAR);
				month = c.get(Calendar.MONTH);
				day = c.get(Calendar.DAY_OF_MONTH);

				// Launch Date Picker Dialog
				DatePickerDialog dpd = new DatePickerDialog(OrdersActivity.this,
						new DatePickerDialog.OnDateSetListener() {

							@Override
							public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
								// Display Selected date in TextView
								tvSorguTarih.setText(PrintHelper.padLeftZeros(String.valueOf(dayOfMonth), 2)
										+ "/" + PrintHelper.padLeftZeros(String.valueOf(monthOfYear + 1), 2)
										+ "/" + year);

							}
						}, year, month, day);
				dpd.show();

			}
		});

		Button buttonSearch = (Button) findViewById(R.id.btListingFromGlobal);
		buttonSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				loadOrders();
			}
		});

		PrintHelper.disablePermanentMenuKey(this);
	}

	/**
	 * Builds a fresh adapter from getDocuments for the current reportType and the trimmed date
	 * text, then resets the row click listener. It is called by the search button and again after
	 * a delete.
	 */
	public void loadOrders() {
		listView = (ListView) findViewById(R.id.listOrders);
		adapter = new OrderAdapter(OrdersActivity.this, R.layout.list_row_order,
				pdbAdapter.getDocuments(-1, reportType, tvSorguTarih.getText().toString().trim()));
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				DocumentRecord di = (DocumentRecord) arg0.getItemAtPosition(arg2);

				String where = "LOGICALREF=?";
				int id = pdbAdapter.queryInt(reportType.name(), "LOGICALREF", where,
						new String[] { String.valueOf(di.logicalRef) });
				// Tapping a row re-checks that its header still exists and otherwise asks the user
				// to refresh. Order, invoice and stock documents open OrderEnterActivity in change
				// mode. Cash, credit and roll slips open their own editor with the same four
				// extras.
				if (id > 0) {
					if ((reportType == ReportType.ORFICHE) || (reportType == ReportType.INVOICE)
							|| (reportType == ReportType.STFICHE)) {
						Intent close = new Intent(getApplicationContext(), OrderEnterActivity.class);
						close.putExtra("clcard_logicalref", di.trCode);
						close.putExtra("FicheReference", di.logicalRef);
						close.putExtra("Change", true);
						close.putExtra("DOC", reportType.name());
						startActivity(close);
					}

					if ((reportType == ReportType.KSLINES) || (reportType == ReportType.CLFICHE)
							|| (reportType == ReportType.CSROLL)) {
						Intent intent = null;
						if (reportType == ReportType.KSLINES) {
							intent = new Intent(getApplicationContext(), CashActivity.class);
						}
						if (reportType == ReportType.CLFICHE) {
							intent = new Intent(getApplicationContext(), CrediActivity.class);
						}
						if (reportType == ReportType.CSROLL) {
							intent = new Intent(getApplicationContext(), CsrolActivity.class);
						}
						intent.putExtra("clcard_logicalref", di.trCode);
						intent.putExtra("FicheReference", di.logicalRef);
						intent.putExtra("Change", true);
						intent.putExtra("DOC", reportType.name());
						startActivity(intent);
					}

				} else {
					PrintHelper.showToast(getBaseContext(), "Listeyi yenileyiniz");
				}
			}
		});
	}

	/**
	 * Row adapter that keeps its own copy of the document list; getView reads from that copy.
	 */
	public class OrderAdapter extends ArrayAdapter<DocumentRecord> {
		public ArrayList<DocumentRecord> items;

		public OrderAdapter(Context context, int textViewResourceId, ArrayList<DocumentRecord> items) {
			super(context, textViewResourceId, items);
			this.items = new ArrayList<DocumentRecord>();
			this.items.addAll(items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			OrderViewHolder viewHolder = null;
			// New rows are inflated once and their views cached in an OrderViewHolder tag;
			// recycled rows reuse the holder.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

				convertView = vi.inflate(R.layout.list_row_order, null);
				viewHolder = new OrderViewHolder();
				viewHolder.definition = (TextView) convertView.findViewById(R.id.order_Definition_);
				viewHolder.address = (TextView) convertView.findViewById(R.id.order_Addr1);
				viewHolder.netTotal = (TextView) convertView.findViewById(R.id.order_nettotal);
				viewHolder.date = (TextView) convertView.findViewById(R.id.order_Date_);
				viewHolder.statusImage = (ImageView) convertView.findViewById(R.id.list_image);
				viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox_);
				viewHolder.ficheNo = (TextView) convertView.findViewById(R.id.order_ficheno);
				viewHolder.eInvoice = (TextView) convertView.findViewById(R.id.order_einvoice);
				final ImageView menuButton = (ImageView) convertView.findViewById(R.id.ivMenu);
				convertView.setTag(viewHolder);
				// The checkbox is tagged with its current record each time a row is bound, so a
				// click updates active on whichever record the row shows now.
				viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						CheckBox cb = (CheckBox) view;
						DocumentRecord oe = (DocumentRecord) cb.getTag();
						oe.active = cb.isChecked();
					}
				});

				// The menu button registers the list for context menus and opens one. It then
				// stores the button's list position so onContextItemSelected can act on that row.
				menuButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						registerForContextMenu(listView);
						openContextMenu(menuButton);
						selectedposition = listView.getPositionForView(v);
					}
				});
			} else {
				viewHolder = (OrderViewHolder) convertView.getTag();
			}

			DocumentRecord di = items.get(position);

			viewHolder.definition.setText(di.docType);
			viewHolder.address.setText(di.docNumber);
			viewHolder.netTotal.setText("Tutar " + PrintHelper.roundToPlaces(di.amount, 2) + " TL. "
					+ di.description);
			SimpleDateFormat dfDate = new SimpleDateFormat("dd/MM/yyyy");
			viewHolder.date.setText(dfDate.format(di.date));
			viewHolder.ficheNo.setText(di.reference);
			viewHolder.eInvoice.setText("");

			// For invoices, the EINVOICE value picks the label: 0, 1 or 2 each get their own text,
			// and any other value leaves it blank.
			if (reportType.equals(ReportType.INVOICE)) {
				String except = "LOGICALREF=?";
				Integer einvoice = pdbAdapter.queryInt("INVOICE", "EINVOICE", except,
						new String[] { String.valueOf(di.logicalRef) });
				if (einvoice == 0) {
					viewHolder.eInvoice.setText("Ka\u011f\u0131t");
				} else if (einvoice == 1) {
					viewHolder.eInvoice.setText("E-Fatura");
				} else if (einvoice == 2) {
					viewHolder.eInvoice.setText("E-Ar\u015fiv");
				}
			}

			// The icon tracks the transfer status: 3, 0, 1 or 2, and -1 each get their own icon,
			// and null (no transfer row) shows the draft icon. Any other value keeps whatever icon
			// the recycled view already had.
			Integer status = pdbAdapter.getTransferStatus(reportType.name(), di.logicalRef);
			if (status != null && (status == 3)) {
				viewHolder.statusImage.setImageResource(R.drawable.ic_action_forward);
			} else if (status != null && (status == 0)) {
				viewHolder.statusImage.setImageResource(R.drawable.ic_action_forward_yellow);
			} else if (status != null && (status == 1 || status == 2)) {
				viewHolder.statusImage.setImageResource(R.drawable.ic_action_forward_red);
			} else if (status != null && (status == -1)) {
				viewHolder.statusImage.setImageResource(R.drawable.ic_action_manuel);
			} else if (status == null) {
				viewHolder.statusImage.setImageResource(R.drawable.ic_action_draft);
			}

			viewHolder.checkBox.setChecked(di.active);
			viewHolder.checkBox.setTag(di);
			return convertView;

		}

		/**
		 * Cached child views of one list row, so getView does not look them up again for recycled
		 * rows.
		 */
		public class OrderViewHolder {
			public TextView definition;
			public TextView address;
			public TextView netTotal;
			public TextView date;
			public ImageView statusImage;
			public TextView ficheNo;
			public TextView eInvoice;

			public CheckBox checkBox;
		}
	}

	/**
	 * Builds the row action menu. A long press on the list supplies AdapterContextMenuInfo, which
	 * sets selectedposition here. The four common entries are always added, and the e-mail entries
	 * depend on reportType. Every entry uses the view's id, so onContextItemSelected tells them
	 * apart only by title.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
			selectedposition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		}
		menu.setHeaderTitle("\u0130\u015flemler");
		menu.add(0, v.getId(), 0, "Sil");
		menu.add(0, v.getId(), 0, "Yazd\u0131r");
		menu.add(0, v.getId(), 0, "\u0130let");
		menu.add(0, v.getId(), 0, "Etiket Bas");
		if ((reportType == ReportType.ORFICHE) || (reportType == ReportType.INVOICE)) {
			menu.add(0, v.getId(), 0, "E-posta G\u00f6nder");
		}
		if (reportType == ReportType.KSLINES) {
			menu.add(0, v.getId(), 0, "E-posta G\u00f6nder (Nakit Tahsilat)");
		}
		if (reportType == ReportType.CLFICHE) {
			menu.add(0, v.getId(), 0, "E-posta G\u00f6nder (Kredi Kartl\u0131 Tahsilat)");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.orders, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		adapter = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home returns to HomeActivity with the back stack cleared. The menu item shows the
		// default menus with ids 1, 8, 16 and 26, and the user's pick comes back through accept.
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			PrintHelper.startActivityClearTop(this, HomeActivity.class);
			break;
		case R.id.IdMenu:
			MenuManager slm = new MenuManager();
			List<ClientRecord> dataList = slm.createDefaultMenus();
			dataList = PrintHelper.filterList(dataList, new Predicate() {
				@Override
				public boolean test(Object arg) {
					ClientRecord cr = (ClientRecord) arg;
					return cr.id.equals(1)
							|| cr.id.equals(8)
							|| cr.id.equals(16)
							|| cr.id.equals(26);
				}
			});
			SelectionDialog dialog = new SelectionDialog(this, this);
			dialog.show(dataList, "\u0130\u015flem Se\u00e7iniz");
			break;
		default:
			break;
		}

		return true;
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	/**
	 * If no user code is set when the screen comes back, it returns to HomeActivity instead of
	 * showing document data.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (HomeActivity.currentUser.code == null) {
			PrintHelper.startActivityClearTop(this, HomeActivity.class);
		}
	}
}

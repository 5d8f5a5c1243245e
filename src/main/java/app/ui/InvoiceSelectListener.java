/*
 * Handles confirmation of a dialog that lists documents as table rows with checkboxes, loading the
 * chosen document's lines into an InvoiceCheckActivity for checking. onClick collects the ids of
 * checked rows, rejects a selection that spans more than one customer or, in invoice-for-sales
 * mode, more than one document, and reads the first id's header from the local TEMP_TEMPS table
 * into activity.invoice. It then builds a remote query for invoice or order lines, runs it through
 * QueryTask into TEMP_CHECKINVOICE, and in the callback fills activity.items, binds the list
 * adapter and attaches a per-row quantity dialog. When nothing valid is selected, the filter
 * dialog is shown again.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import app.common.PrintHelper;
import com.lanterex.commerce.InvoiceCheckActivity;
import com.lanterex.commerce.InvoiceCheckActivity.CheckMode;
import com.lanterex.commerce.InvoiceCheckActivity.InvoiceItem;

import java.util.ArrayList;

public class InvoiceSelectListener implements DialogInterface.OnClickListener {
	
	private final InvoiceCheckActivity activity;
	private final TableLayout lineTable;
	private final LinearLayout layout;
	private final ScrollView scrollView;
	private final HorizontalScrollView horizontalScrollView;
	
	public InvoiceSelectListener(InvoiceCheckActivity activity, TableLayout lineTable, LinearLayout layout, ScrollView scrollView, HorizontalScrollView horizontalScrollView) {
		this.activity = activity;
		this.lineTable = lineTable;
		this.layout = layout;
		this.scrollView = scrollView;
		this.horizontalScrollView = horizontalScrollView;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The activity's filter mode is compared with this value to choose the one-document rule
		// and the source tables.
		CheckMode mode = InvoiceCheckActivity.CheckMode.CheckInvoıceForSales;
		
		String documentIds = "";
		
		boolean multipleCustomers = false;
		
		String customerRef = null;
		
		// Each row is expected to hold a CheckBox at child 0, the document id text at child 1 and
		// the customer text at child 4; children that are not TableRows are skipped.
		for (int i = 0; i < lineTable.getChildCount(); i++) {
			View c = lineTable.getChildAt(i);
			if (c instanceof TableRow) {
				TableRow row = (TableRow) c;
				CheckBox chk = (CheckBox) row.getChildAt(0);
				
				if (chk.isChecked()) {
					// Ids are joined with a trailing comma, e.g. checked rows 12 and 15 give
					// "12,15,".
					documentIds += ((TextView) row.getChildAt(1)).getText().toString().trim() + ",";
					
					// The first checked row sets the customer. A later row only sets
					// multipleCustomers when its text differs from that first value.
					if (customerRef == null) {
						customerRef = ((TextView) row.getChildAt(4)).getText().toString().trim();
					} else {
						if (!customerRef.equals(((TextView) row.getChildAt(4)).getText().toString().trim())) {
							multipleCustomers = true;
						}
					}
				}
			}
		}
		
		if (documentIds.length() > 0) {
			// Cutting at the last comma drops the trailing one, so "12,15," becomes "12,15"; this
			// list goes as-is into the SQL IN clause below.
			documentIds = documentIds.substring(0, documentIds.lastIndexOf(','));
		}
		
		if (documentIds.length() > 0) {
			if (multipleCustomers) {
				PrintHelper.showToast(activity, "Farklı cariler seçilmiş !..");
			}
		}
		
		if (documentIds.length() > 0 && !multipleCustomers) {
			if (activity.filter.mode == mode) {
				// A comma at any index above 0 means at least two ids; setting multipleCustomers
				// here sends the flow to the branch that reopens the filter dialog.
				if (documentIds.indexOf(',') > 0) {
					PrintHelper.showToast(activity, "Lütfen tek belge seçiniz !..");
					multipleCustomers = true;
				}
			}
		}
		
		if (documentIds.length() > 0 && !multipleCustomers) {
			
			// Only the first id feeds the header lookup, while the line query below still uses the
			// whole id list.
			Integer invoiceId = Integer.valueOf(documentIds.split(",")[0]);
			
			// A fresh header replaces any earlier one before the lookup, so if TEMP_TEMPS has no
			// row for this id, the header keeps its default field values.
			activity.invoice = activity.new InvoiceHeader();
			
			Cursor temp = activity.database.queryCursor("SELECT * FROM TEMP_TEMPS WHERE Referans_No=" + String.valueOf(invoiceId));
			
			if (temp.moveToFirst()) {
				
				activity.invoice.invoiceId = invoiceId;
				activity.invoice.clientRef = temp.getInt(temp.getColumnIndex("CLIENTREF"));
				activity.invoice.salesmanRef = temp.getInt(temp.getColumnIndex("SALESMANREF"));
				activity.invoice.payDefRef = temp.getInt(temp.getColumnIndex("PAYDEFREF"));
				activity.invoice.sourceIndex = temp.getInt(temp.getColumnIndex("SOURCEINDEX"));
				activity.invoice.reportRate = temp.getDouble(temp.getColumnIndex("REPORTRATE"));
				temp.getDouble(temp.getColumnIndex("REPORTNET"));
				activity.invoice.trCurr = temp.getInt(temp.getColumnIndex("TRCURR"));
				activity.invoice.trRate = temp.getDouble(temp.getColumnIndex("TRRATE"));
				temp.getDouble(temp.getColumnIndex("TRNET"));
				activity.invoice.genExcTyp = temp.getInt(temp.getColumnIndex("GENEXCTYP"));
				activity.invoice.lineExcTyp = temp.getInt(temp.getColumnIndex("LINEEXCTYP"));
				activity.invoice.shipAgnCode = temp.getString(temp.getColumnIndex("SHPAGNCOD"));
				activity.invoice.eInvoice = temp.getInt(temp.getColumnIndex("EINVOICE"));
			}
			
			temp.close();
			
			// The column list is shared by both document kinds, and only the FROM and WHERE part
			// differs by mode; ISNULL makes a missing stock total read as 0 ONHAND.
			String sql = "SELECT ISNULL(GNTOTST.ONHAND,0) ONHAND, L.LOGICALREF LINEID, L.PARENTLNREF LINEPARENTID, L.DISCPER, I.LOGICALREF ITEMREF, I.CODE, I.NAME, L.AMOUNT, U.CODE UNITCODE," + " L.UOMREF, L.PRICE, L.VAT, L.USREF, L.UINFO1, L.UINFO2, L.VATINC, L.LINEEXP, L.VARIANTREF, F.LOGICALREF ORFICHEID " + ",L.REPORTRATE, L.PRCURR, L.PRRATE, L.TRRATE, L.TRCURR, L.PRPRICE ";
			
			if (activity.filter.mode == mode) {
				sql = sql + "FROM LG_FFF_DD_STLINE L WITH (NOLOCK)" + " LEFT JOIN LG_FFF_ITEMS I WITH (NOLOCK) ON I.LOGICALREF = L.STOCKREF" + " INNER JOIN LG_FFF_DD_INVOICE F WITH (NOLOCK) ON F.LOGICALREF = L.INVOICEREF" + " LEFT JOIN LG_FFF_UNITSETL U WITH (NOLOCK) ON U.LOGICALREF = L.UOMREF LEFT OUTER JOIN LV_FFF_DD_GNTOTST GNTOTST WITH (NOLOCK) ON GNTOTST.STOCKREF = l.STOCKREF AND GNTOTST.INVENNO=L.SOURCEINDEX" + " WHERE F.LOGICALREF IN (" + documentIds + ") ORDER BY L.INVOICELNNO";
			} else {
				// order lines: the quantity still waiting to be shipped is read as WAIT
				sql = sql.replace("L.AMOUNT", "(amount - shIppedamount) WAIT");
				// Order lines come from the order-line and order-header tables and are sorted by
				// line number, while invoice lines above are sorted by invoice line number.
				sql = sql + "FROM LG_FFF_DD_ORFLINE L WITH (NOLOCK)" + " LEFT JOIN LG_FFF_ITEMS I WITH (NOLOCK) ON I.LOGICALREF = L.STOCKREF" + " INNER JOIN LG_FFF_DD_ORFICHE F WITH (NOLOCK) ON F.LOGICALREF = L.ORDFICHEREF" + " LEFT JOIN LG_FFF_UNITSETL U WITH (NOLOCK) ON U.LOGICALREF = L.UOMREF LEFT OUTER JOIN LV_FFF_DD_GNTOTST GNTOTST WITH (NOLOCK) ON GNTOTST.STOCKREF = l.STOCKREF AND GNTOTST.INVENNO=L.SOURCEINDEX" + " WHERE F.LOGICALREF IN (" + documentIds + ") ORDER BY L.LINENO_";
			}
			
			try {
				// The remote result is written into the local TEMP_CHECKINVOICE table, which the
				// callback then reads back from the local database.
				QueryTask task = new QueryTask(activity, sql, "TEMP_CHECKINVOICE", true);
				task.execute();
				task.callback = new QueryTask.Callback() {
					@Override
					public void onResult(boolean value) {
						// A false result leaves activity.items and the list as they were.
						if (value) {
							activity.items = new ArrayList<>();
							SQLiteDatabase localDb = activity.database.getReadableDatabase();
							Cursor faturaList = null;
							try {
								faturaList = localDb.rawQuery("SELECT * FROM TEMP_CHECKINVOICE", null);
							} catch (SQLException e) {
							}
							
							try {
								while (faturaList.moveToNext()) {
									
									// The quantity column matches what the query produced: AMOUNT
									// for invoice lines, and WAIT (amount minus shipped amount)
									// for order lines.
									String column = "WAIT";
									
									if (activity.filter.mode == CheckMode.CheckInvoıceForSales) {
										column = "AMOUNT";
									}
									
									// Lines whose quantity is 0 or below are left out; e.g. a
									// fully shipped order line has WAIT 0 and is not listed.
									if (faturaList.getDouble(faturaList.getColumnIndex(column)) > 0) {
										// The arguments follow the InvoiceItem constructor's
										// parameter order, so any column change here must match it
										// position by position.
										activity.items.add(activity.new InvoiceItem(faturaList.getDouble(faturaList.getColumnIndex(column)), 0D, 0D, faturaList.getString(faturaList.getColumnIndex("CODE")), faturaList.getString(faturaList.getColumnIndex("NAME")), faturaList.getString(faturaList.getColumnIndex("UNITCODE")), faturaList.getInt(faturaList.getColumnIndex("UOMREF")), faturaList.getInt(faturaList.getColumnIndex("ITEMREF")), faturaList.getInt(faturaList.getColumnIndex("LINEID")), (byte) 0, faturaList.getDouble(faturaList.getColumnIndex("PRICE")), faturaList.getDouble(faturaList.getColumnIndex("VAT")), faturaList.getInt(faturaList.getColumnIndex("USREF")), faturaList.getDouble(faturaList.getColumnIndex("UINFO1")), faturaList.getDouble(faturaList.getColumnIndex("UINFO2")), faturaList.getInt(faturaList.getColumnIndex("VATINC")), faturaList.getString(faturaList.getColumnIndex("LINEEXP")), faturaList.getDouble(faturaList.getColumnIndex("REPORTRATE")), faturaList.getInt(faturaList.getColumnIndex("PRCURR")), faturaList.getDouble(faturaList.getColumnIndex("PRRATE")), faturaList.getDouble(faturaList.getColumnIndex("TRRATE")), faturaList.getDouble(faturaList.getColumnIndex("TRCURR")), faturaList.getDouble(faturaList.getColumnIndex("ONHAND")), faturaList.getDouble(faturaList.getColumnIndex("PRPRICE")), faturaList.getInt(faturaList.getColumnIndex("VARIANTREF")), faturaList.getInt(faturaList.getColumnIndex("LINEPARENTID")), faturaList.getDouble(faturaList.getColumnIndex("DISCPER")), faturaList.getInt(faturaList.getColumnIndex("ORFICHEID"))));
									}
								}
							} finally {
								faturaList.close();
							}
							activity.adapter = activity.new InvoiceRowAdapter(activity.items, activity.getApplicationContext());
							
							activity.checkList.setAdapter(activity.adapter);
							activity.checkList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {//satır tıkama
									
									// arg2 is the clicked position, which indexes activity.items
									// because the adapter was built from that same list.
									final InvoiceItem item = activity.items.get(arg2);
									
									AlertDialog.Builder ad = new AlertDialog.Builder(activity);
									LinearLayout lm = new LinearLayout(activity);
									lm.setOrientation(LinearLayout.HORIZONTAL);
									lm.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
									lm.setGravity(Gravity.CLIP_VERTICAL);
									lm.setPadding(2, 2, 2, 2);
									lm.setWeightSum(1);
									final TextView tv = new TextView(activity);
									tv.setText("Miktar Giriş" + "i");
									tv.setPadding(40, 40, 40, 40);
									tv.setGravity(Gravity.CENTER);
									final EditText ed = new EditText(activity);
									ed.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, .5f));
									ed.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
									ed.setHint("Miktar Giriniz");
									// Prefills the current scanned quantity, or 0.0 when nothing
									// has been scanned yet; select-all lets typing replace it.
									ed.setText(item.scannedQty.equals(0D) ? "0.0" : String.valueOf(item.scannedQty));
									ed.setSelectAllOnFocus(true);
									ed.selectAll();
									
									lm.addView(ed);
									Button btnAdd = new Button(activity);
									btnAdd.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, .25f));
									btnAdd.setText("+");
									// The + and - buttons change only the number in the edit
									// field; the item itself is updated when the positive button's
									// listener runs.
									btnAdd.setOnClickListener(new IncrementListener(activity, ed));
									Button btnMin = new Button(activity);
									btnMin.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, .25f));
									btnMin.setText("-");
									btnMin.setOnClickListener(new DecrementListener(activity, ed));
									
									lm.addView(btnMin);
									lm.addView(btnAdd);
									
									ad.setView(lm);
									ad.setCustomTitle(tv);
									// Not cancelable, so the dialog closes only through one of its
									// two buttons.
									ad.setCancelable(false);
									ad.setNegativeButton("Vazgeç", new DismissListener(activity));
									
									ad.setPositiveButton("Uygula", new InvoiceQuantityConfirmListener(activity, ed, item));
									
									AlertDialog addialog = ad.create();
									
									addialog.show();
									
								}
							});
						}
					}
				};
			} catch (Exception | OutOfMemoryError e) {
				// An exception while creating or starting the query returns here, before the
				// selection views are cleared.
				return;
			}
			// The selection views are cleared right after the query starts, without waiting for
			// its callback.
			if (layout != null) {
				layout.removeAllViews();
			}
			if (lineTable != null) {
				lineTable.removeAllViews();
			}
			if (scrollView != null) {
				scrollView.removeAllViews();
			}
			if (horizontalScrollView != null) {
				horizontalScrollView.removeAllViews();
			}
		} else {
			// Reached when no row was checked or the selection was rejected above.
			activity.showFilterDialog();
		}
	}
}

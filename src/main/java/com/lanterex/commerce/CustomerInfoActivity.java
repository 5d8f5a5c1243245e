/*
 * Shows one customer card and its activity across five tabs: card details, a running account
 * statement, an open-item aging view with average due days, the customer's local documents, and a
 * picture. The card reference comes in through the clcard_logicalref intent extra and is kept in
 * clientRef for the queries built here. Report buttons build SQL for the remote firm database and
 * run it through QueryTask into a local TEMP_ table. On success they call loadReport, which reads
 * that table back, shapes the rows as JSON and renders them with addDataRows. Tapping a document
 * opens it for editing. A context menu deletes, prints, queues or mails it, and its delete path
 * also adjusts the stored client and stock totals.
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
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import static app.data.ReportMenu.ReportType.CLFICHE;
import static app.data.ReportMenu.ReportType.CSROLL;
import static app.data.ReportMenu.ReportType.INVOICE;
import static app.data.ReportMenu.ReportType.KSLINES;
import static app.data.ReportMenu.ReportType.ORFICHE;
import static app.data.ReportMenu.ReportType.STFICHE;

import app.common.PrintHelper;
import app.util.StringUtils;
import app.ui.CustomerDocumentDialog;
import app.ui.CustomerSpinnerListener;
import app.ui.DbHelper;
import app.ui.DialogCancelListener2;
import app.ui.InvoiceReportListener;
import app.ui.OrderListener;
import app.ui.PostMode;
import app.ui.QueryTask;
import app.data.ClientRecord;
import app.data.DocumentInfo;
import app.data.DocumentRecord;
import app.data.FieldLayout;
import app.data.IdNamePair;
import app.data.MenuManager;
import app.data.Predicate;
import app.data.ReportMenu;
import app.data.SelectionDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OrderListener so that SelectionDialog can hand the chosen menu record back through
 * accept. Most state lives in public fields that listeners write and other listeners read later,
 * so every report uses whatever spinner and date choices were made last.
 */
public class CustomerInfoActivity extends Activity implements OrderListener {
	public static final int INITIAL_INDEX = 0;
	public DbHelper db;
	public int clientRef;
	/**
	 * Running id for every generated table cell. It is only ever incremented, so ids keep growing
	 * across reports for the life of the activity.
	 */
	public int nextId = INITIAL_INDEX;
	/**
	 * Row number shown in a data row's first cell and also used as that row's view id. loadReport
	 * resets it to 1, so the first data row is always 1, and its odd/even parity matches the
	 * colours restored on row click.
	 */
	public int id = 1;
	public String clientName;

	public TabHost tabHost;
	public ListView lvOrders;
	public CustomerOrderAdapter m_adapter;
	public TableLayout tableLayout;
	public TableLayout tableLayout2;
	public TableRow selectedRow;
	/**
	 * List position of the document the context menu acts on. It stays -1 until a menu icon is
	 * tapped or a context menu arrives with adapter info.
	 */
	public Integer selectedPosition = -1;
	public String filterTGRPCODE;
	/**
	 * Document kind chosen in the list type spinner. Its enum name is the local table that is
	 * queried, deleted from and printed, and it decides which mail entries the context menu
	 * offers.
	 */
	public ReportMenu.ReportType ficheType;
	public int period;
	public TextView dp;
	public TextView et;
	/**
	 * Branch choice from the balance spinner, either "Tümü" or "NR,NAME". The balance query keeps
	 * only the part before the comma.
	 */
	public String divSelect;
	/**
	 * Branch code filter for the statement query; the value "-1" adds no branch condition.
	 */
	public String filterBranch = "-1";
	public int year;
	public int month;
	public int day;

	/**
	 * Receives the record picked in a SelectionDialog; a null pick does nothing. The record's
	 * sub-menu, minus the entry with id 27, is looked up. A non-empty sub-menu opens another
	 * dialog with this activity as listener, so picks walk down the menu tree through repeated
	 * accept calls. A leaf opens the document for this customer through MenuManager.
	 */
	@Override
	public void accept(Object o) {
		if (o != null) {
			MenuManager mng = new MenuManager();
			ClientRecord item = (ClientRecord) o;
			ArrayList subMenu = PrintHelper.filterList(mng.findByMasterId(item.id), new Predicate() {
				@Override
				public boolean test(Object obj) {
					ClientRecord item = (ClientRecord) obj;
					return !item.id.equals(27);
				}
			});

			if (subMenu.size() != 0) {
				SelectionDialog listDialog = new SelectionDialog(this, this);
				listDialog.show(subMenu, item.code);
			} else {
				new MenuManager().openDocument(this, item.id, clientRef);
			}
		}

	}

	/**
	 * Handles the document context menu by matching the clicked entry's title against the titles
	 * added in onCreateContextMenu. It acts only when the selected document still has a row in the
	 * local table named after ficheType. Every path returns true, so the event always counts as
	 * consumed.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		DocumentRecord order = m_adapter.getItem(selectedPosition);

		// Only a positive result counts as found. A document already removed locally falls through
		// to the final return without any message.
		int recordCount = db.queryInt(ficheType.name(),"LOGICALREF", "LOGICALREF=?",new String[] { String.valueOf(order.logicalRef) });
		// Fiş veritabanında kayıtlı değilse işlem yapılmaz
		if (recordCount > 0) {
			// The İlet entry only queues documents when postings are manual. A transfer status of
			// -1 is set to 0 in BS_TRANSFER by reference number. Any other non-null status is left
			// alone without a message. A null status is reported as a draft that must be saved
			// first. In automatic mode a toast says so and nothing changes.
			if (item.getTitle() == "İlet") {
				// Manuel işlensin değeri ise işlenebilir
				if (db.getPriceMode() == PostMode.manuel) {
					Integer status = db.getTransferStatus(ficheType.name(),order.logicalRef);
					if (status != null && status == -1) {
						try {
							ContentValues cv = new ContentValues();
							cv.put("STATUS", 0);
							// Update failures are swallowed; the toast appears only when the
							// update call returns normally.
							db.getWritableDatabase().update("BS_TRANSFER",cv, "REFERANSNR=?",new String[] { String.valueOf(order.logicalRef) });
							PrintHelper.showToast(this, "İletilmek üzere işleme alındı.");
						} catch (Exception localException) {
						}
					}
					if (status != null)
						return true;
					PrintHelper.showToast(this,"Belge henüz taslak aşamasında, belgeyi düzenleyip kaydediniz!");
					return true;
				}
				PrintHelper.showToast(this, "Gönderim Şekli Otomatik!");
				return true;
			}
			// Deletion is allowed only when the transfer status is null or -1. Any other status,
			// such as 0 or 3, is refused with a toast before any dialog is shown.
			if (item.getTitle() == "Sil") {
				Integer tranferStatus = db.getTransferStatus(ficheType.name(),order.logicalRef);
				if ((tranferStatus != null) && (tranferStatus != -1)) {
					PrintHelper.showToast(this,"İletilmiş veya iletilmek üzere olan fişler silinemez!. ");
					return true;
				}
				// All reversal and deletion happens in the Evet handler; Hayır closes the dialog
				// with nothing changed.
				new AlertDialog.Builder(this).setMessage("Fiş silinecek ?")
						.setPositiveButton("Evet",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int whichButton) {
										// ORFICHE, INVOICE and STFICHE documents are handled
										// together. For INVOICE, TRCODE, NETTOTAL and BRANCH are
										// read from the still-existing row and passed to
										// updateClientTotals along with 0.0. These reads come
										// before deleteReferenceRows, after which the row would no
										// longer be found.
										if (ficheType == ORFICHE || ficheType == INVOICE || ficheType == STFICHE) {
											if (ficheType == INVOICE) {
												final Short status = db.queryShort(ficheType.name(), "TRCODE","LOGICALREF=?",new String[] { String.valueOf(order.logicalRef) });
												final Double deger = db.queryDoubleValue(ficheType.name(), "NETTOTAL","LOGICALREF=?",new String[] { String.valueOf(order.logicalRef) });
												final Short ftype = db.queryShort(ficheType.name(), "BRANCH","LOGICALREF=?",new String[] { String.valueOf(order.logicalRef) });
												db.updateClientTotals(clientRef,new FieldLayout(status.shortValue()).flag, 0.0D, deger, ftype);
											}
											// siparişlerde stok işlemi yok
											if (!ficheType.name().equals("ORFICHE")) {
												try {
													// For INVOICE and STFICHE, each SLTRANS row of the
													// document removes its SERILOTN row (matched by
													// SLREF) and then itself, one statement per row. A
													// document without SLTRANS rows deletes nothing
													// here, and any failure is ignored.
													Cursor c = db.queryTable("SLTRANS", "STFICHEREF=?",new String[] { String.valueOf(order.logicalRef) });

													if (c.moveToFirst()) {
														do {
															db.execSql("DELETE FROM SERILOTN WHERE LOGICALREF="
																			+ c.getInt(c.getColumnIndex("SLREF")));
															db.execSql("DELETE FROM SLTRANS WHERE LOGICALREF="
																			+ c.getInt(c.getColumnIndex("LOGICALREF")));
														} while (c.moveToNext());
													}
													c.close();
												} catch (Exception e) {
												}
											}

											// For INVOICE and STFICHE, TRCODE is passed to
											// updateStockTotals together with a where clause on
											// INVOICEREF or STFICHEREF, for example
											// "INVOICEREF=42" for reference 42. This call runs
											// before deleteReferenceRows.
											Short status = db.queryShort(ficheType.name(), "TRCODE","LOGICALREF=?", new String[] { String.valueOf(order.logicalRef) });
											if ((ficheType == INVOICE) || (ficheType == STFICHE)) {
												db.updateStockTotals((ficheType.name().equals("INVOICE") ? "INVOICEREF=": "STFICHEREF=") + String.valueOf(order.logicalRef),status, ficheType.name());
											}
											// The ficheType name is mapped to a
											// ReportMenu.TableName constant of the same name;
											// valueOf throws if no constant has that name.
											db.deleteReferenceRows(order.logicalRef,
													ReportMenu.TableName.valueOf(ficheType.name()));
										} else if (ficheType == KSLINES) {
											// KSLINES: the sign comes from the CLFLINE row with
											// MODULENR 10 whose SOURCEFREF is this document, and
											// the amount comes from KSLINES.AMOUNT. Both go with
											// the branch to updateClientTotals before the rows are
											// deleted.
											final Short status = db.queryShort("CLFLINE", "SIGN","SOURCEFREF=? AND MODULENR=10",new String[] { String.valueOf(order.logicalRef) });
											final Double deger = db.queryDoubleValue("KSLINES", "AMOUNT","LOGICALREF=?",new String[] { String.valueOf(order.logicalRef) });
											final Short ftype = db.queryShort(ficheType.name(), "BRANCH","LOGICALREF=?",new String[] { String.valueOf(order.logicalRef) });
											db.updateClientTotals(clientRef, Byte.parseByte(String.valueOf(status)), 0.0D,deger, ftype);
											db.deleteReferenceRows(order.logicalRef,
													ReportMenu.TableName.KSLINES);
										} else if (ficheType == CLFICHE) {
											// CLFICHE documents read both the sign and the amount
											// from the CLFLINE row with MODULENR 5 and this
											// SOURCEFREF.
											final Short status = db.queryShort("CLFLINE", "SIGN","SOURCEFREF=? AND MODULENR=5", new String[] { String.valueOf(order.logicalRef) });
											final Double deger = db.queryDoubleValue("CLFLINE", "AMOUNT",
													"SOURCEFREF=? AND MODULENR=5", new String[] { String.valueOf(order.logicalRef) });
											final Short ftype = db.queryShort(ficheType.name(), "BRANCH","LOGICALREF=?", new String[] { String.valueOf(order.logicalRef) });
											db.updateClientTotals(clientRef, Byte.parseByte(String.valueOf(status)), 0.0D,deger, ftype);
											db.deleteReferenceRows(
															order.logicalRef,
															ReportMenu.TableName.CLFICHE);
										} else if (ficheType == CSROLL) {
											// CSROLL documents take the sign from CLFLINE with
											// MODULENR 6 and the amount from CSROLL.TOTAL.
											final Short status = db.queryShort("CLFLINE", "SIGN","SOURCEFREF=? AND MODULENR=6", new String[] { String.valueOf(order.logicalRef) });
											final Double deger = db.queryDoubleValue("CSROLL", "TOTAL","LOGICALREF=?",new String[] { String.valueOf(order.logicalRef) });
											final Short ftype = db.queryShort(ficheType.name(), "BRANCH","LOGICALREF=?", new String[] { String.valueOf(order.logicalRef) });
											db.updateClientTotals(clientRef, Byte.parseByte(String.valueOf(status)), 0.0D,deger, ftype);
											db.deleteReferenceRows(order.logicalRef,ReportMenu.TableName.CSROLL);
										}
										// Whatever the type, deleteTransfer is called with the
										// reference and the ficheType text, and the list is
										// reloaded so it reflects the deletion at once.
										final int borcAlacak = order.logicalRef;
										final String trcode = ficheType.toString();
										db.deleteTransfer(borcAlacak, trcode);
										refreshOrderList(clientRef);
									}
								})
						.setNegativeButton("Hayır", null).show();
				return true;
			}
			// Printing opens the print activity only for specific TRCODE values, read fresh from
			// the local row: KSLINES 11; INVOICE 3, 7 or 8; STFICHE 6, 7, 8, 25 or 64; ORFICHE 2;
			// CLFICHE 70; CSROLL 1 or 2. Any other code silently prints nothing.
			if (item.getTitle() == "Yazdır") {
				if ((ficheType == INVOICE) || (ficheType == KSLINES)
						|| (ficheType == CLFICHE) || (ficheType == CSROLL)
						|| (ficheType == ORFICHE) || (ficheType == STFICHE)) {
					boolean canPrint = true;
					if (ficheType == KSLINES) {
						short s = db.queryShort("KSLINES", "TRCODE", "LOGICALREF=?",new String[] { String.valueOf(order.logicalRef) });
						canPrint = s == 11;
					}
					if (ficheType == INVOICE) {
						final Short esw = db.queryShort("INVOICE", "TRCODE","LOGICALREF=?", new String[] { String.valueOf(order.logicalRef) });
						canPrint = (esw == 7) || (esw == 8) || (esw == 3);
					}
					if (ficheType == STFICHE) {
						final Short esw = db.queryShort("STFICHE", "TRCODE","LOGICALREF=?", new String[] { String.valueOf(order.logicalRef) });
						canPrint = (esw == 6) || (esw == 7) || (esw == 8)|| (esw == 25) || (esw == 64);
					}
					if (ficheType == ORFICHE) {
						final Short esw = db.queryShort("ORFICHE", "TRCODE","LOGICALREF=?", new String[] { String.valueOf(order.logicalRef) });
						canPrint = (esw == 2);
					}
					if (ficheType == CLFICHE) {
						Short esw = db.queryShort("CLFICHE", "TRCODE","LOGICALREF=?", new String[] { String.valueOf(order.logicalRef) });
						canPrint = (esw == 70);
					}
					if (ficheType == CSROLL) {
						Short esw = db.queryShort("CSROLL", "TRCODE","LOGICALREF=?", new String[] { String.valueOf(order.logicalRef) });
						canPrint = (esw == 1) || (esw == 2);
					}
					if (canPrint)
						PrintHelper.openPrintActivity(this,ficheType.name(), order.logicalRef, 0, (short) 0,null);
				}
				return true;
			}
			// The mail address is looked up in two steps: first the CLIENTREF of the ORFICHE row,
			// then that card's ORDSENDEMAILADDR. It prefills an editable field.
			// InvoiceReportListener receives the field itself rather than its text, along with the
			// original address, reference and type.
			if (item.getTitle() == "E-posta Gönder") {
				DbHelper isu = DbHelper.getInstance(this);
				String address = isu.queryString("CLCARD", "ORDSENDEMAILADDR","LOGICALREF=?", new String[]{String.valueOf(isu.queryInt("ORFICHE", "CLIENTREF","LOGICALREF=?", new String[] { String.valueOf(order.logicalRef) }))});
				final EditText txt = new EditText(this);
				txt.setText(address);
				txt.setInputType(InputType.TYPE_CLASS_TEXT);
				txt.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT,
						LayoutParams.WRAP_CONTENT));

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("E-posta Gönder");
				LinearLayout layout = new LinearLayout(this);
				layout.setOrientation(LinearLayout.VERTICAL);
				layout.addView(txt);

				builder.setView(layout);
				final Integer orderRef = order.logicalRef;
				final DbHelper idb = isu;
				final ReportMenu.ReportType frep = ficheType;
				final String frto = address;
				builder.setPositiveButton("Tamam",new InvoiceReportListener(txt, this, idb,orderRef, frep, frto));
				builder.setNegativeButton("vazgeç",new DialogCancelListener2());

				builder.show();
				return true;
			}

			// The KSLINES export runs without any TRCODE check. The CLFICHE export runs only for
			// TRCODE 70; otherwise nothing happens.
			if (item.getTitle() == "E-posta Gönder (Nakit Tahsilat)") {
				PrintHelper.exportCashCollection(this, order.logicalRef);
				return true;
			}
			if (item.getTitle() == "E-posta Gönder (Kredi Kartlı Tahsilat)") {
				Short esw = db.queryShort("CLFICHE", "TRCODE","LOGICALREF=?", new String[] { String.valueOf(order.logicalRef) });
				if (esw == 70)
					PrintHelper.exportBankCollection(this,
							order.logicalRef);
				return true;
			}
		}

		return true;
	}

	/**
	 * Builds the whole screen in one pass. It reads the customer from the intent, sets up the
	 * tabs, fills the branch, type, period and trading group spinners, wires every report button,
	 * and loads the card fields from the local CLCARD table. Spinner listeners only store choices
	 * in fields; the reports read those fields when their buttons are pressed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_info);
		this.db = DbHelper.getInstance(this);

		Button btnMapView = findViewById(R.id.btnMapView);
		btnMapView.setOnClickListener(new OnClickListener() {
			// clientRef is read when the button is clicked, so the map sees the value set from the
			// intent a few lines below.
			public void onClick(View v) {
				Intent appInfo = new Intent(getApplicationContext(),
						MapsActivity.class);
				appInfo.putExtra("clcard_logicalref", clientRef);
				startActivity(appInfo);
			}
		});
		Intent intent = getIntent();
		// A missing extra gives 0, and every query below then asks for card reference 0.
		clientRef = intent.getIntExtra("clcard_logicalref", 0);
		clientName = intent.getStringExtra("clcard_definition_");
		PrintHelper.styleActionBar(getActionBar(), clientName);

		tabHost = findViewById(R.id.tabhost);
		tabHost.setup();

		// The first four tabs share the tag "tag1" and only the fifth has its own. Tabs are
		// therefore handled by index, with Belgeler at index 3.
		TabHost.TabSpec spec = tabHost.newTabSpec("tag1");
		spec.setContent(R.id.Tab1);
		spec.setIndicator("Bilgi");
		tabHost.addTab(spec);

		spec = tabHost.newTabSpec("tag1");
		spec.setContent(R.id.Tab3);
		spec.setIndicator("Hareketler");
		tabHost.addTab(spec);

		spec = tabHost.newTabSpec("tag1");
		spec.setContent(R.id.Tab4);
		spec.setIndicator("Ayrıntılı Tahsilat");
		tabHost.addTab(spec);

		spec = tabHost.newTabSpec("tag1");
		spec.setContent(R.id.Tab2);
		spec.setIndicator("Belgeler");
		tabHost.addTab(spec);

		spec = tabHost.newTabSpec("tag5");
		spec.setContent(R.id.Tab5);
		spec.setIndicator("Resim");
		tabHost.addTab(spec);

		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			public void onTabChanged(String tabId) {
				updateTabColors(tabHost);
			}

		});

		// Called directly for the initial state, because the listener was attached after the tabs
		// were added and has not run yet.
		updateTabColors(tabHost);

		tableLayout = findViewById(R.id.reportlist);
		tableLayout2 = findViewById(R.id.reportAyrintili);

		Spinner spCustDiv = findViewById(R.id.spReptBranch);

		// şubeleri alıyoruz
		final SQLiteDatabase dbase = db.getReadableDatabase();
		// The same L_CAPIDIV query for the current firm number feeds two spinners, each with its
		// own item format.
		String stmt = "" + "SELECT NR, NAME FROM L_CAPIDIV" + " WHERE FIRMNR="
				+ String.valueOf(db.getFirmNr()) + " ORDER BY LOGICALREF";
		List<String> divList = new ArrayList<String>();
		// "-1" comes first, so the default choice means no branch. The remaining entries are bare
		// NR codes, the format the statement query inserts as filterBranch.
		divList.add("-1");
		Cursor c = dbase.rawQuery(stmt, null);
		if (c.moveToFirst()) {
			do {
				divList.add(c.getString(0) // divCode
				);
			} while (c.moveToNext());
		}
		c.close();

		// Subeleri göster
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, divList);
		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spCustDiv.setAdapter(dataAdapter);
		spCustDiv.setOnItemSelectedListener(new CustomerSpinnerListener(this));

		Spinner spDiv = findViewById(R.id.spDiv);
		// şubeleri kod ve isimleriyle alıyoruz
		final SQLiteDatabase dbase1 = db.getReadableDatabase();
		String stmt1 = "" + "SELECT NR, NAME FROM L_CAPIDIV" + " WHERE FIRMNR="
				+ String.valueOf(db.getFirmNr()) + " ORDER BY LOGICALREF";
		List<String> divList1 = new ArrayList<String>();
		// This list starts with "Tümü" and then holds "NR,NAME" pairs; for example, code 2 named X
		// gives "2,X". The balance query splits on the comma and uses the first part.
		divList1.add("Tümü");
		Cursor c1 = dbase1.rawQuery(stmt1, null);
		if (c1.moveToFirst()) {
			do {
				divList1.add(c1.getString(0) + "," + c1.getString(1));
			} while (c1.moveToNext());
		}
		c1.close();

		// Subeleri göster
		ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, divList1);
		dataAdapter1
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spDiv.setAdapter(dataAdapter1);

		spDiv.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
									   View selectedItemView, int position, long id) {
				AdapterView<?> adapterView = parentView;
				String temp = adapterView.getAdapter().getItem(position).toString();
				// Stores the shown text unchanged. Android reports the initially selected item
				// after layout, which sets divSelect before the balance button is normally
				// pressed.
				divSelect = temp;

			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});

		Spinner spType = findViewById(R.id.spListType);
		List<IdNamePair> spinnerArray = ReportMenu.getReportMenu();

		ArrayAdapter<IdNamePair> recdatAdapter = new ArrayAdapter<IdNamePair>(this, android.R.layout.simple_spinner_item,spinnerArray);
		recdatAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spType.setAdapter(recdatAdapter);
		spType.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
									   int position, long id) {
				IdNamePair t = (IdNamePair) arg0.getAdapter().getItem(position);
				// Converts the selected menu id to a ReportType through fromCode. refreshOrderList
				// and the context menu use the latest value.
				ficheType = ReportMenu.ReportType.fromCode(t.id);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});

		// -----------Cari Extre--------------------

		final Spinner spPeriod = findViewById(R.id.spPeriod);
		IdNamePair[] periodList = db.getLookupList(ReportMenu.ReportFilter.Period, 0);
		ArrayAdapter<IdNamePair> daAdapter = new ArrayAdapter<IdNamePair>( this, android.R.layout.simple_spinner_item, periodList);
		daAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spPeriod.setAdapter(daAdapter);
		spPeriod.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
									   int position, long id) {
				IdNamePair donem = (IdNamePair) arg0.getAdapter().getItem(position);
				period = donem.id;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});

		// Preselects the active period: the first item whose name contains the period number as
		// text is chosen, so period 3 selects the first name containing "3". After that, period
		// holds the id of whichever item the spinner listener reports.
		period = db.getActivePeriod();
		for (int i = 0; i < daAdapter.getCount(); i++) {
			IdNamePair item = daAdapter.getItem(i);
			if (item.name.contains(String.valueOf(period))) {
				spPeriod.setSelection(i);
				break;
			}
		}
		// The statement range defaults to one month back through today, both shown as dd/MM/yyyy
		// text. The reports read the dates back from these views, not from any Calendar.
		final Calendar beginDate = Calendar.getInstance();
		beginDate.add(Calendar.MONTH, -1);
		dp = findViewById(R.id.textViewBegin);
		dp.setText(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(beginDate.getTime()));
		dp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The picker always opens on today's date, not the date already shown. It reuses
				// the year, month and day fields as scratch values.
				final Calendar c = Calendar.getInstance();
				year = c.get(Calendar.YEAR);
				month = c.get(Calendar.MONTH);
				day = c.get(Calendar.DAY_OF_MONTH);
				DatePickerDialog dialog = new DatePickerDialog(CustomerInfoActivity.this,new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view,int selYear, int selMonth, int selDay) {
						String gun = PrintHelper
								.padLeftZeros(String.valueOf(selDay),
										2);
						// DatePicker months are zero based, hence the +1. Day 5 in month index 0
						// becomes "05/01/" followed by the year, matching the dd/MM/yyyy text set
						// above.
						String ay = PrintHelper.padLeftZeros(String.valueOf(selMonth + 1), 2);
						dp.setText(gun + "/" + ay + "/" + selYear);
					}
				}, year, month, day);
				dialog.show();

			}

		});
		// The end date defaults to today and uses a picker that works the same way as the begin
		// date's.
		et = findViewById(R.id.textViewEnd);
		et.setText(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date()));
		et.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				final Calendar c = Calendar.getInstance();
				year = c.get(Calendar.YEAR);
				month = c.get(Calendar.MONTH);
				day = c.get(Calendar.DAY_OF_MONTH);
				DatePickerDialog dialog = new DatePickerDialog(CustomerInfoActivity.this,new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view,int selYear, int selMonth, int selDay) {
						String gun = PrintHelper
								.padLeftZeros(String.valueOf(selDay),
										2);
						String ay = PrintHelper.padLeftZeros(String.valueOf(selMonth + 1), 2);
						et.setText(gun + "/" + ay + "/" + selYear);
					}
				}, year, month, day);
				dialog.show();

			}

		});

		Button btListing = findViewById(R.id.btListing);

		btListing.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reloads the document list for the type currently chosen in the type spinner.
				refreshOrderList(clientRef);
			}
		});

		Button btExecute1 = (Button) findViewById(R.id.buttonAyrinti);
		btExecute1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String sqlScript = null;
				//PAIDINCASH=0
				final String payTransQry = (new StringBuilder())
						.append("SELECT LOGICALREF, CARDREF, DATE_, MODULENR, SIGN, TRCODE, PROCDATE, TOTAL, TRCURR, TRRATE, REPORTRATE,CLOSINGRATE FROM ")
						.append(db.getFirmDbName())
						.append(".dbo.LG_FFF_DD_PAYTRANS WHERE (CARDREF=")
						.append(clientRef)
						.append(") AND (PAID=0) AND (PAIDINCASH=0) AND (CANCELLED=0) ORDER BY SIGN DESC, DATE_")
						.toString();
				// Open items: PAYTRANS rows of this card that are not paid, not paid in cash and
				// not cancelled, sorted with SIGN 1 first. QueryTask copies them into the local
				// TEMP_PAYTRANS table. loadReport gets an empty query because its TEMP_PAYTRANS
				// branch writes its own SQL.
				try {
					sqlScript = payTransQry;
					if (sqlScript != null) {
						MyApplication.connected = false;
						QueryTask task = new QueryTask(
								CustomerInfoActivity.this, sqlScript,
								"TEMP_PAYTRANS", true);
						task.execute();
						task.callback = new QueryTask.Callback() {
							@Override
							public void onResult(boolean result) {
								if (result) {
									loadReport("TEMP_PAYTRANS", "");
								}
							}
						};
						MyApplication.connected = true;
					} else {
						Toast.makeText(CustomerInfoActivity.this,
								"Sorgu seçilmeli. ", Toast.LENGTH_LONG).show();
					}
				} catch (Exception se) {
				} catch (OutOfMemoryError oe) {
					Toast.makeText(CustomerInfoActivity.this,"HATA :" + oe.toString(), Toast.LENGTH_LONG).show();
				}
			}
		});

		Button btExecute2 = (Button) findViewById(R.id.buttonExtre);
		btExecute2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Firm and period numbers are zero padded to the 3- and 2-digit forms the table
				// names use; firm 1, period 3 gives LG_001_03_CLFLINE.
				String firmNrStr = PrintHelper.padLeftZeros(db.getFirmNr().toString(), 3);
				String periodNrStr = PrintHelper.padLeftZeros(String.valueOf(period), 2);
				String sqlScript = null;

				// Only the end date goes to the server. The begin date is applied locally in
				// loadReport, which needs the earlier rows to compute the carried-forward balance.
				// Within a date, TRTEMP sorts TRCODE 14 rows of module 5 first. filterBranch adds
				// a branch condition unless it is "-1".
				final String trcodeQry = (new StringBuilder())
						.append("SELECT FiS.FisTipi,CLFLINE.SIGN, CLFLINE.REPORTRATE, CLFLINE.TRCURR, CLFLINE.TRRATE, CLFLINE.SOURCEFREF ,CLFLINE.TRCODE, CLFLINE.DATE_,CLFLINE.TRANNO, CLFLINE.AMOUNT, CLFLINE.REPORTNET, CLFLINE.LINEEXP, CLFLINE.MODULENR, CLFLINE.PAIDINCASH, CASE WHEN CLFLINE.TRCODE=14 AND CLFLINE.MODULENR=5 THEN 0 ELSE 1 END AS TRTEMP ,TRADINGGRP FROM ")
						.append(db.getFirmDbName()).append(".dbo.LG_")
						.append(firmNrStr).append("_").append(periodNrStr)
						.append("_CLFLINE CLFLINE WITH (NOLOCK)")
						.append(" LEFT JOIN LogoFisTipleri Fis on (CLFLINE.TRCODE = Fis.TRCODE)")
						.append(" WHERE (CLFLINE.CLIENTREF=")
						.append(clientRef).append(") AND (CLFLINE.DATE_ <= ")
						.append(PrintHelper.toSqlDate(et.getText().toString()))
						.append(") AND (CLFLINE.CANCELLED=0) ")
						.append(!filterBranch.equals("-1") ? "AND (CLFLINE.BRANCH=" + filterBranch + ")"
								: " ").append("ORDER BY CLFLINE.DATE_, TRTEMP")
						.toString();
				try {
					sqlScript = trcodeQry;
					if (sqlScript != null) {
						MyApplication.connected = false;
						QueryTask task = new QueryTask(
								CustomerInfoActivity.this, sqlScript,
								"TEMP_CLFLINE", true);
						task.execute();
						task.callback = new QueryTask.Callback() {
							@Override
							public void onResult(boolean result) {
								if (result) {
									loadReport("TEMP_CLFLINE", "");
								}
							}
						};
						MyApplication.connected = true;
					} else {
						Toast.makeText(CustomerInfoActivity.this,
								"Sorgu seçilmeli. ", Toast.LENGTH_LONG).show();
					}
				} catch (Exception se) {
				} catch (OutOfMemoryError oe) {
					Toast.makeText(CustomerInfoActivity.this,
							"HATA :" + oe.toString(), Toast.LENGTH_LONG)
							.show();
				}

			}

		});

		Button btExecute3 = (Button) findViewById(R.id.buttonBakiyeQry);
		btExecute3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				TextView textTL = findViewById(R.id.textViewTL);
				textTL.setText("");

				TextView textUS = findViewById(R.id.textViewUSD);
				textUS.setText("");

				// The %s placeholders are filled later with either remote view names or local
				// table names, so one text serves both modes. "Tümü" drops the branch condition;
				// otherwise the code before the comma is used, so "2,X" adds GNTOTCL.BRANCH=2.
				final String trcodeQry = "SELECT GNTOTCL.TOTTYP, SUM(GNTOTCL.DEBIT) AS DEBIT, SUM(GNTOTCL.CREDIT) AS CREDIT FROM %s GNTOTCL WITH (NOLOCK) WHERE GNTOTCL.CARDREF = "
								+ clientRef + " " + (divSelect.contains("Tümü") ? ""
								: "AND GNTOTCL.BRANCH=" + divSelect.split(",")[0] + " ")
						+ "GROUP BY GNTOTCL.TOTTYP";
				String sqlScript = trcodeQry;
				Short cartType = 0;
				Integer llc = 0;
				try {
					// If reading the card fails, llc and cartType stay 0, which keeps the
					// single-card query.
					llc = db.queryInt("CLCARD", "LOWLEVELCODES1","LOGICALREF=?", new String[] { String.valueOf(clientRef) });
					cartType = db.queryShort("CLCARD", "CARDTYPE","LOGICALREF=?", new String[] { String.valueOf(clientRef) });
				} catch (Exception e) {
				}
				// A card with non-zero LOWLEVELCODES1 and CARDTYPE 4 switches to a grouped query.
				// It totals all cards sharing that LOWLEVELCODES1 value, excludes card types 22
				// and 4, and joins through CLCARD. When a branch is chosen, the branch test is
				// placed first in the WHERE clause.
				if ((llc != 0) && (cartType == 4)) {
					String divTag = divSelect.contains("Tümü") ? ""
							: "GNTOTCL.BRANCH=" + divSelect.split(",")[0] + " AND ";
					sqlScript = "SELECT GNTOTCL.TOTTYP, SUM(GNTOTCL.DEBIT) AS DEBIT, SUM(GNTOTCL.CREDIT) AS CREDIT FROM %s GNTOTCL WITH (NOLOCK) LEFT OUTER JOIN %s CLCARD WITH(NOLOCK) ON (GNTOTCL.CARDREF  =  CLCARD.LOGICALREF) WHERE "
							+ divTag + "(CLCARD.CARDTYPE <> " + 22 + ") AND (CLCARD.CARDTYPE <> " + 4 + ") AND (CLCARD.LOWLEVELCODES1 =" + String.valueOf(llc) + " ) GROUP BY GNTOTCL.TOTTYP";
				}
				if (sqlScript != null)
					try {
						String tsql;
						// With settings.enabled, the query runs on the server against the LV_
						// views, the result lands in TEMP_GNTOTCL, and loadReport reads that table
						// in full. Otherwise it runs directly on the local GNTOTCL and CLCARD
						// tables with the NOLOCK hints stripped, since SQLite does not accept that
						// syntax.
						if (MyApplication.settings.enabled) {
							tsql = String.format(sqlScript,db.getFirmDbName()+ ".dbo.LV_FFF_DD_GNTOTCL", db.getFirmDbName()+ ".dbo.LV_FFF_CLCARD");
							QueryTask task = new QueryTask( CustomerInfoActivity.this, tsql, "TEMP_GNTOTCL", true);
							task.execute();
							task.callback = new QueryTask.Callback() {
								@Override
								public void onResult(boolean result) {
									if (result) {
										loadReport("TEMP_GNTOTCL", "SELECT * FROM TEMP_GNTOTCL");
									}
								}
							};
						} else {
							tsql = String.format(sqlScript,"GNTOTCL", "CLCARD").replace("WITH (NOLOCK)","").replace("WITH(NOLOCK)","");
							loadReport("TEMP_GNTOTCL", tsql);
						}
						if (tsql == null)
							Toast.makeText(CustomerInfoActivity.this,"Sorgu seçilmeli. ", Toast.LENGTH_LONG).show();
					} catch (Exception se) {
					} catch (OutOfMemoryError oe) {
					}

			}

		});

		// The balance button is hidden when isSettingOn(81, db, "HAYIR") is true. INVISIBLE,
		// unlike GONE, keeps the button's space in the layout.
		if (StringUtils.isSettingOn(81,db,"HAYIR")) {
			btExecute3.setVisibility(View.INVISIBLE);
		}

		Button call = findViewById(R.id.phoneCall);
		call.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The number comes from the phone field filled from CLCARD below, and an empty
				// field does nothing. ACTION_CALL dials directly and needs the CALL_PHONE
				// permission. Exceptions such as a missing permission are caught and printed.
				String number = ((TextView) findViewById(R.id.textSetTel)).getText().toString();
				try {
					if (number.length() != 0) {
						Intent callIntent = new Intent("android.intent.action.CALL");
						callIntent.setData(Uri.parse("tel:" + number));
						startActivity(callIntent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		});

		// ---------------------Cari Extre Sonu-----------
		Button btmail = (Button) findViewById(R.id.btMail);
		btmail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				StringBuilder sb = new StringBuilder();
				// Exports the statement table as an HTML file and shares it by mail. The header
				// row from addHeaderRow is child 0, so it becomes the first table row. Cells 1 to
				// 6 are copied; cell 0, the row number, and the later hidden cells are skipped. An
				// empty table writes no file.
				if (tableLayout.getChildCount() > 0) {
					sb.append(" <?xml version=\"1.0\" encoding=\"ISO-8859-9\"?>");
					sb.append("<html>");
					sb.append("<body>");
					String thefirmname = "";
					HashMap firminfo = db.getFirmInfo();
					if (firminfo != null && firminfo.size() != 0)
						thefirmname = StringUtils.getMapValue(firminfo, "FIRM_NAME");
					sb.append("<font face=\"Times New Roman\" size=\"3\" color=\"black\">Cari Ekstre</font><br/>");
					sb.append("<br/>");
					sb.append("<font face=\"Times New Roman\" size=\"3\" color=\"black\">Firma Bilgisi :"
							+ thefirmname + "</font><br/>");
					sb.append("<br/>");
					sb.append("<font face=\"Times New Roman\" size=\"3\" color=\"black\">Cari Bilgisi :"
							+ clientName + "</font><br/>");
					sb.append("<br/>");
					sb.append("<table style=\"width:100%\">");
				}

				for (int i = 0; i < tableLayout.getChildCount(); i++) {
					TableRow trow = (TableRow) tableLayout.getChildAt(i);
					sb.append("<tr>");
					sb.append("<td>" + ((TextView) trow.getChildAt(1)).getText().toString() + "</td>");
					sb.append("<td>" + ((TextView) trow.getChildAt(2)).getText().toString() + "</td>");
					sb.append("<td>" + ((TextView) trow.getChildAt(3)).getText().toString() + "</td>");
					sb.append("<td>" + ((TextView) trow.getChildAt(4)).getText().toString() + "</td>");
					sb.append("<td>" + ((TextView) trow.getChildAt(5)).getText().toString() + "</td>");
					sb.append("<td>" + ((TextView) trow.getChildAt(6)).getText().toString() + "</td>");
					sb.append("</tr>");
				}
				if (tableLayout.getChildCount() > 0) {
					sb.append("</table>");
					sb.append("</body>");
					sb.append("</html>");
					PrintHelper.writeReportFile("CariHareketListesi.html", sb);
					// The share path is built from /MobileSales/, Reports and the same file name
					// given to writeReportFile. The recipient is the e-mail field on the info tab.
					String filename = new File(new File(StringUtils.buildPath(new StringBuilder(),"/MobileSales/"), "Reports"),"CariHareketListesi.html").getPath();
					PrintHelper.shareFileByEmail(CustomerInfoActivity.this,"text/plain", filename,"Cari Hesap Hareket Listesi","Cari Hesap Hareket Listesi",((TextView)findViewById(R.id.etmeal)).getText().toString());
				}
			}

		});
		String sqlQuery = "";
		// Card details come from the local CLCARD row. If there is no row, the fields keep their
		// layout defaults.
		sqlQuery = "SELECT * FROM CLCARD WHERE LOGICALREF=" + clientRef;
		Cursor cursor = db.queryWritableCursor(sqlQuery, null);
		if (cursor.moveToFirst()) {
			TextView textUnvan = findViewById(R.id.textSetUnvan);
			TextView textTel = findViewById(R.id.textSetTel);
			TextView textAdres = findViewById(R.id.textSetAdres);
			TextView etMeal = findViewById(R.id.etmeal);
			TextView specode = findViewById(R.id.textOzelKod);
			String spc = cursor.getString(cursor.getColumnIndex("SPECODE"));
			specode.setText(spc);
			int pcname = cursor.getInt(cursor.getColumnIndex("ISPERSCOMP"));
			// ISPERSCOMP 0 shows the TAXNR and TAXOFFICE columns. Any other value relabels the
			// field for TCKNO and blanks the second field.
			if (pcname == 0) {
				((TextView) findViewById(R.id.tvVergiDairesi))
						.setText(cursor.getString(cursor.getColumnIndex("TAXNR")));
				((TextView) findViewById(R.id.tvVergiNosu)).setText(cursor
						.getString(cursor.getColumnIndex("TAXOFFICE")));
			} else {
				((TextView) findViewById(R.id.textTax)).setText("TC Kimlik No.");
				((TextView) findViewById(R.id.tvVergiDairesi)).setText(cursor.getString(cursor.getColumnIndex("TCKNO")) + " ");
				((TextView) findViewById(R.id.tvVergiNosu)).setText(" ");

			}
			textUnvan.setText(cursor.getString(cursor.getColumnIndex("DEFINITION_")));
			textTel.setText(cursor.getString(cursor.getColumnIndex("TELNRS1")));

			try {
				etMeal.setText(cursor.getString(cursor.getColumnIndex("EMAILADDR2")));
			} catch (Exception ee) {
			}

			// Builds a multi-line address. The slash between district and town appears only when
			// the trimmed town is non-empty: district "A" and town "B" give "A/B", while an empty
			// town gives just "A".
			String addr = "";
			addr = cursor.getString(cursor.getColumnIndex("ADDR1")) + "\n\r";
			addr += cursor.getString(cursor.getColumnIndex("ADDR2")) + "\n\r";
			addr += cursor.getString(cursor.getColumnIndex("DISTRICT")).trim()+ (cursor.getString(cursor.getColumnIndex("TOWN")).trim().length() != 0 ? "/": "") + cursor.getString(cursor.getColumnIndex("TOWN")).trim() + "\r\n";
			addr += cursor.getString(cursor.getColumnIndex("CITY"));
			textAdres.setText(addr);
			// e fatura bilgisi gösterme
			if (StringUtils.isSettingOn(71, db, "EVET")) {
				// Efatura ibaresi müşterinin e faturaya dahil olması
				// durumunda gösterilecek
				int efat = cursor.getInt(cursor.getColumnIndex("ACCEPTEINV"));
				// The e-invoice image appears only when setting 71 passes with "EVET", ACCEPTEINV
				// is 1, and SENDERLABELCODE has more than one character after trimming.
				String alias = cursor.getString(cursor.getColumnIndex("SENDERLABELCODE"));
				ImageView img = findViewById(R.id.ivDevlet);
				if (efat == 1 && (alias != null && alias.trim().length() > 1))
					img.setImageResource(R.drawable.efatura);
			}

		}
		cursor.close();

		Button btnExe = findViewById(R.id.btnRiskQuery);
		btnExe.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final EditText varLimit = (EditText) findViewById(R.id.edLimitler);
				varLimit.setText("");
				final EditText varRisk = (EditText) findViewById(R.id.edKapananRiskler);
				varRisk.setText("");
				final EditText varTopRisk = (EditText) findViewById(R.id.edRiskToplam);
				varTopRisk.setText("");
				StringBuilder stm = new StringBuilder();
				// The three figures are computed on the server from LG_FFF_DD_CLRNUMS: limits
				// summed, balanced risks summed, and each risk total minus its balanced part,
				// summed. The result goes into TEMP_CLRNUMS. The callback shows each value with
				// two decimals in the default locale.
				String qry = stm
						.append("SELECT ACCRISKLIMIT+ ORDRISKLIMIT+ ORDRISKLIMITSUGG AS LIMITLER, ACCRSKBLNCED+ ORDRSKBLNCEDSUG+ORDRSKBLNCED AS KAPANANRISKLER,(RISKTOTAL - ACCRSKBLNCED) +(ORDRISKTOTALSUGG - ORDRSKBLNCEDSUG)+ (ORDRISKTOTAL - ORDRSKBLNCED) AS TOPLAMLAR FROM ")
						.append(db.getFirmDbName())
						.append(".dbo.LG_FFF_DD_CLRNUMS WITH (NOLOCK) WHERE CLCARDREF=")
						.append(String.valueOf(clientRef)).toString();
				try {
					QueryTask task = new QueryTask(
							CustomerInfoActivity.this, qry, "TEMP_CLRNUMS", true);
					task.execute();
					task.callback = new QueryTask.Callback() {
						@Override
						public void onResult(boolean result) {
							if (result) {
								SQLiteDatabase dbase = db.getReadableDatabase();
								Cursor rs = null;
								try {
									rs = dbase.rawQuery("SELECT * FROM TEMP_CLRNUMS", null);
								} catch (SQLException e) {
								}
								if (rs.moveToFirst()) {
									varLimit.setText(String.format("%.2f",StringUtils.getDouble(rs, "LIMITLER")));
									varRisk.setText(String.format("%.2f",StringUtils.getDouble(rs, "KAPANANRISKLER")));
									varTopRisk.setText(String.format("%.2f",StringUtils.getDouble(rs, "TOPLAMLAR")));
								}
								rs.close();
							}
						}
					};
				} catch (Exception se) {
				} catch (OutOfMemoryError oe) {
				}
			}
		});
		Button btnResim = findViewById(R.id.btnCustomerImage);
		btnResim.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				StringBuilder stm = new StringBuilder();
				// Fetches the customer picture, stored as Base64 text in LDATA of the FIRMDOC row
				// for this card that matches the fixed INFOTYP, DOCTYP and DOCNR filters.
				final String qryString = stm
						.append("SELECT LDATA FROM ")
						.append(db.getFirmDbName())
						.append(".dbo.LG_FFF_FIRMDOC ITMSM WITH (NOLOCK) WHERE INFOTYP=21 AND DOCTYP=0 AND DOCNR=11 AND INFOREF=")
						.append(String.valueOf(clientRef)).toString();
				QueryTask task = new QueryTask(CustomerInfoActivity.this,qryString, "TEMP_CLCARD_FIRMDOC", true);
				task.execute();
				task.callback = new QueryTask.Callback() {
					@Override
					public void onResult(boolean result) {
						if (result) {
							String frcode = null;
							final SQLiteDatabase dbase1 = db.getWritableDatabase();
							Cursor rs = dbase1.rawQuery("SELECT * FROM TEMP_CLCARD_FIRMDOC", null);
							if (rs.moveToFirst()) {
								Bitmap bmp = null;
								try {
									frcode = rs.getString(rs.getColumnIndex("LDATA"));
									// Only the first row is used. Decoding failures and
									// out-of-memory errors leave the image unchanged.
									byte[] by = Base64.decode(frcode,Base64.DEFAULT);
									bmp = BitmapFactory.decodeByteArray(by, 0, by.length);
									((ImageView)findViewById(R.id.ivCustomerImage)).setImageBitmap(bmp);
								} catch (Exception e) {
								} catch (OutOfMemoryError e) {
								}
							}
							rs.close();
						}
					}
				};

			}
		});

		Spinner cmbtridingGroup = findViewById(R.id.spReptTGrp);
		// The trading group name, not its id, becomes filterTGRPCODE. The statement report binds
		// it against TRADINGGRP; a null or empty name means no filter.
		IdNamePair[] tradingGroupList = db.getTradingGroups();
		ArrayAdapter<IdNamePair> tgrpAdapter = new ArrayAdapter<IdNamePair>(this, android.R.layout.simple_spinner_item, tradingGroupList);
		tgrpAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cmbtridingGroup.setAdapter(tgrpAdapter);
		cmbtridingGroup.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
				IdNamePair tg = (IdNamePair) arg0.getAdapter().getItem(position);
				filterTGRPCODE = tg.name;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});

	}

	/**
	 * Adds a grey header row: a "Key " cell over the row-number column, then one cell per column
	 * showing its code. Each header cell takes an id from nextId. If an exception occurs before
	 * the final addView, no header row is added.
	 */
	public final void addHeaderRow(List<DocumentInfo> columns, TableLayout tableLayout) {
		try {
			TableRow headerRow = new TableRow(this);

			headerRow.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));

			TextView header = new TextView(this);
			header.setLayoutParams(new TableRow.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
			header.setText("Key ");
			headerRow.addView(header);

			headerRow.setBackgroundColor(Color.LTGRAY);

			for (int i = 0; i < columns.size(); i++) {
				header = new TextView(this);
				header.setLayoutParams(new TableRow.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
				header.setText(columns.get(i).code);
				header.setId(nextId);
				header.setTextColor(Color.WHITE);
				// A column with count 0 is added but hidden with GONE rather than skipped, so
				// header and data rows keep the same child positions.
				if (columns.get(i).count == 0)
					header.setVisibility(View.GONE); // false parametreasini
				// görmeyelim
				headerRow.addView(header);
				nextId++;
			}
			tableLayout.addView(headerRow);
		} catch (Exception e) {
		}
	}

	/**
	 * Renders a header plus one TableRow per JSON object, reading each column's value by its title
	 * key; cell 0 holds the row number. Rows alternate DKGRAY and BLACK, starting with DKGRAY. A
	 * missing key makes getString throw, which stops rendering at that row with no message, so
	 * every object must carry all column titles.
	 */
	public final void addDataRows(List<DocumentInfo> columns, JSONArray data,
							 TableLayout tableLayout) {

		int recordCount = 0;
		int lastColor = Color.BLACK;
		try {
			// sütun başlıkları;
			addHeaderRow(columns, tableLayout);
			// data sütunları
			for (int rowIndex = 0; rowIndex < data.length(); rowIndex++) {
				final TableRow row = new TableRow(this);
				// Tapping a row queries the detail rows of its source document and highlights the
				// row. Children 7 and 8 hold the seventh and eighth columns. For tables with fewer
				// columns the lookup throws and is caught, and line stays null, so no query runs
				// but the row is still highlighted.
				row.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// select current transaction
						final TableRow current = row;
						String payRef1 = null;
						String line = null;
						String qryscript = null;
						String periodNrStr1 = PrintHelper.padLeftZeros(db.getFirmNr().toString(), 3);
						String periodNrStr = PrintHelper.padLeftZeros(String.valueOf(period), 2);

						try {
							payRef1 = ((TextView) current.getChildAt(7)).getText().toString();
							line = ((TextView) current.getChildAt(8)).getText().toString().trim();
						} catch (Exception e10) {
						}

						// The module text picks the detail query; if several of the digits match,
						// the later block wins. "4" reads STLINE by INVOICEREF, "3" reads ORFLINE
						// by ORDFICHEREF, and "6" reads CSTRANS rows of the roll joined to CSCARD.
						// Table names use the padded firm number and the period from the period
						// spinner, as in the statement query.
						if ((line != null) && (line.contains("4"))) {
							StringBuilder stm = new StringBuilder();
							stm.append("SELECT CASE ")
									.append("  WHEN LINETYPE IN (0,5) AND GLOBTRANS=0 THEN ITEMS.NAME ")
									.append("  WHEN LINETYPE=2 AND GLOBTRANS=0 THEN 'İndirim'")
									.append("  WHEN LINETYPE=2 AND GLOBTRANS=1 THEN 'Gnl.İndirim'")
									.append("  ELSE ")
									.append("''END AS NAME, STLINE.VAT, STLINE.AMOUNT, STLINE.PRICE, STLINE.TOTAL, STLINE.INVOICELNNO, STLINE.LINETYPE, STLINE.DISCPER FROM ")
									.append(db.getFirmDbName()).append(".dbo.LG_")
									.append(periodNrStr1).append("_")
									.append(periodNrStr)
									.append("_STLINE STLINE WITH (NOLOCK) LEFT OUTER JOIN ")
									.append(db.getFirmDbName()).append(".dbo.LG_")
									.append(periodNrStr1)
									.append("_ITEMS ITEMS WITH (NOLOCK) ON ITEMS.LOGICALREF = STLINE.STOCKREF WHERE INVOICEREF = ")
									.append(payRef1)
									.append(" ORDER BY INVOICELNNO ");
							qryscript = stm.toString();
						}
						if ((line != null) && (line.contains("3"))) {

							StringBuilder stm = new StringBuilder();
							stm.append("SELECT CASE ")
									.append("  WHEN LINETYPE IN (0,5) AND GLOBTRANS=0 THEN ITEMS.NAME ")
									.append("  WHEN LINETYPE=2 AND GLOBTRANS=0 THEN 'İndirim'")
									.append("  WHEN LINETYPE=2 AND GLOBTRANS=1 THEN 'Gnl.İndirim'")
									.append("  ELSE ")
									.append("''END AS NAME, ORFLINE.VAT, ORFLINE.AMOUNT, ORFLINE.PRICE, ORFLINE.TOTAL, ORFLINE.LINENO_, ORFLINE.LINETYPE, ORFLINE.DISCPER FROM ")
									.append(db.getFirmDbName()).append(".dbo.LG_")
									.append(periodNrStr1).append("_")
									.append(periodNrStr)
									.append("_ORFLINE ORFLINE WITH (NOLOCK) LEFT OUTER JOIN ")
									.append(db.getFirmDbName()).append(".dbo.LG_")
									.append(periodNrStr1)
									.append("_ITEMS ITEMS WITH (NOLOCK) ON ITEMS.LOGICALREF = ORFLINE.STOCKREF WHERE ORFLINE.ORDFICHEREF = ")
									.append(payRef1)
									.append(" ORDER BY ORFLINE.LINENO_ ");

							qryscript = stm.toString();
						}
						if ((line != null) && (line.contains("6"))) {
							StringBuilder stm = new StringBuilder();
							stm.append("SELECT CSCARD.BANKNAME, CSCARD.BNBRANCHNO, CSCARD.OWING, CSCARD.DUEDATE, CSCARD.AMOUNT, CSCARD.NEWSERINO FROM ")
									.append(db.getFirmDbName()).append(".dbo.LG_")
									.append(periodNrStr1).append("_")
									.append(periodNrStr)
									.append("_CSTRANS CSTRANS LEFT OUTER JOIN ")
									.append(db.getFirmDbName()).append(".dbo.LG_")
									.append(periodNrStr1).append("_")
									.append(periodNrStr)
									.append("_CSCARD CSCARD ON CSCARD.LOGICALREF = CSTRANS.CSREF WHERE CSTRANS.ROLLREF = ")
									.append(payRef1);
							qryscript = stm.toString();
						}

						// The result goes to TEMP_EXAMINATION, with CustomerDocumentDialog as the
						// callback; it receives the module text and the reference.
						if (qryscript != null) {
							try {
								MyApplication.connected = false;
								QueryTask task = new QueryTask(
										CustomerInfoActivity.this, qryscript,
										"TEMP_EXAMINATION", true);
								task.execute();
								task.callback = new CustomerDocumentDialog(CustomerInfoActivity.this,line,payRef1);
								MyApplication.connected = true;
							} catch (Exception se) {
							} catch (OutOfMemoryError oe) {
								Toast.makeText(CustomerInfoActivity.this,
										"HATA :" + oe.toString(),
										Toast.LENGTH_LONG).show();
							}
						}

						// Restores the previous selection's colour from the parity of its row id.
						// Even ids were painted BLACK and odd ids DKGRAY, because id restarts at 1
						// and the first row gets DKGRAY; row 2, for example, goes back to BLACK.
						if (selectedRow != null) {
							int ci = selectedRow.getId();
							selectedRow.setBackgroundColor(ci % 2 == 0 ? Color.BLACK
									: Color.DKGRAY);
						}
						selectedRow = (TableRow) v;

						selectedRow.setBackgroundColor(Color.rgb(245, 92, 44));
					}

				});
				// sıra numarası
				TextView value = new TextView(this);
				value.setLayoutParams(new TableRow.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1));
				value.setText(String.valueOf(id));
				row.setId(id);
				row.addView(value);

				if (lastColor == Color.BLACK) {
					row.setBackgroundColor(Color.DKGRAY);
					lastColor = Color.DKGRAY;
				} else {
					row.setBackgroundColor(Color.BLACK);
					lastColor = Color.BLACK;
				}

				id++;
				// tüm sütunları işle
				for (int colIndex = 0; colIndex < columns.size(); colIndex++) {
					value = new TextView(this);
					value.setLayoutParams(new TableRow.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.WRAP_CONTENT, 1));
					if (columns.get(colIndex).active == true)
						value.setGravity(Gravity.RIGHT);
					// A trailing space is part of every cell text; the aging average trims it
					// again before parsing.
					value.setText(data.getJSONObject(rowIndex).getString(columns.get(colIndex).title) + " ");
					value.setId(nextId);
					value.setTextColor(Color.WHITE);
					if (columns.get(colIndex).count == 0)
						value.setVisibility(View.GONE); // false parametreasini
					row.addView(value);
					nextId++;
				}
				recordCount++;
				tableLayout.addView(row);

			}
			Toast.makeText(this, recordCount + " tane satır listelendi",
					Toast.LENGTH_LONG).show();
		} catch (Exception e) {
		} catch (OutOfMemoryError oe) {
			Toast.makeText(CustomerInfoActivity.this, "Hata : " + oe.toString(),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Loads the documents of the current ficheType for the customer into a new adapter each time
	 * and rewires the tap handler. A tap first checks that the document still exists locally. It
	 * then opens OrderEnterActivity for ORFICHE, INVOICE and STFICHE, or CashActivity,
	 * CrediActivity or CsrolActivity for the other three types, each with Change=true. If the row
	 * is missing, the user is asked to refresh the list.
	 */
	public void refreshOrderList(int customerRef) {
		ArrayList<DocumentRecord> data = this.db.getDocuments(customerRef, ficheType,null);

		this.lvOrders = findViewById(R.id.siplist);
		this.m_adapter = new CustomerOrderAdapter(this, R.layout.list_row_order, data);

		this.lvOrders.setAdapter(this.m_adapter);
		this.lvOrders
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View v,
											int position, long id) {
						DocumentRecord docobj = (DocumentRecord) parent
								.getItemAtPosition(position);

						if ( db.queryInt(ficheType.name(), "LOGICALREF","LOGICALREF=?", new String[] { String.valueOf(docobj.logicalRef) }) > 0) {
							if ((ficheType == ORFICHE)|| (ficheType == INVOICE) || (ficheType == STFICHE)) {
								Intent appInfo = new Intent(getApplicationContext(),OrderEnterActivity.class);
								appInfo.putExtra("clcard_logicalref",clientRef);
								appInfo.putExtra("FicheReference",docobj.logicalRef);
								appInfo.putExtra("Change", true);
								appInfo.putExtra("DOC", ficheType.name());
								startActivity(appInfo);
							}
							if ((ficheType == KSLINES)
									|| (ficheType == CLFICHE)
									|| (ficheType == CSROLL)) {
								// appInfo would stay null only for a type outside the three
								// tested, which the enclosing condition already excludes.
								Intent appInfo = null;
								if (ficheType == KSLINES)
									appInfo = new Intent(getApplicationContext(),CashActivity.class);
								if (ficheType == CLFICHE)
									appInfo = new Intent(getApplicationContext(),CrediActivity.class);
								if (ficheType == CSROLL)
									appInfo = new Intent(getApplicationContext(),CsrolActivity.class);
								appInfo.putExtra("clcard_logicalref",clientRef);
								appInfo.putExtra("FicheReference",docobj.logicalRef);
								appInfo.putExtra("Change", true);
								appInfo.putExtra("DOC", ficheType.name());
								startActivity(appInfo);
							}
						} else
							PrintHelper.showToast(getBaseContext(),"Listeyi yenileyiniz");
					}

				});

	}

	/**
	 * Binds DocumentRecord rows to list_row_order views through a view holder. getView reads from
	 * the adapter's own copy of the list, made in the constructor.
	 */
	public class CustomerOrderAdapter extends ArrayAdapter<DocumentRecord> {

		public ArrayList<DocumentRecord> items;

		public CustomerOrderAdapter(Context context, int textViewResourceId,
									ArrayList<DocumentRecord> items) {
			super(context, textViewResourceId, items);
			this.items = new ArrayList<DocumentRecord>();
			this.items.addAll(items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			final OrderViewHolder holder;
			// A new view gets its child lookups and listeners once; a recycled view reuses the
			// holder from its tag. The checkbox tag is reset on every bind, so a click reaches the
			// record currently shown.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_row_order, null);
				holder = new OrderViewHolder();
				holder.def = (TextView) v.findViewById(R.id.order_Definition_);
				holder.addr = (TextView) v.findViewById(R.id.order_Addr1);
				holder.total = (TextView) v.findViewById(R.id.order_nettotal);
				holder.date = (TextView) v.findViewById(R.id.order_Date_);
				holder.img = (ImageView) v.findViewById(R.id.list_image);
				holder.select = (CheckBox) v.findViewById(R.id.checkBox_);
				final ImageView iv=(ImageView)v.findViewById(R.id.ivMenu);
				v.setTag(holder);
				// Checking the box writes directly into the record's active flag.
				holder.select.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						CheckBox cb = (CheckBox) v;
						DocumentRecord recdata = (DocumentRecord) cb.getTag();
						recdata.active = cb.isChecked();
					}
				});

				// The menu icon opens the context menu. selectedPosition is then set from the list
				// position of the tapped icon; it is read only later, when an entry is picked.
				iv.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						registerForContextMenu(lvOrders);
						openContextMenu(iv);
						selectedPosition = lvOrders.getPositionForView(v);
					}
				});
			} else
				holder = (OrderViewHolder) v.getTag();
			DocumentRecord data = this.items.get(position);
			holder.def.setText(data.docType);
			holder.addr.setText(data.docNumber);
			holder.total.setText("Tutar " + PrintHelper.roundToPlaces(data.amount, 2) + " TL. " + data.description);
			holder.date.setText(DbHelper.formatDate(data.date.toString(), ReportMenu.Language.def, ReportMenu.Language.tr));
			// The icon follows the transfer status read on each bind: 3 forward, 0 yellow forward,
			// 1 or 2 red forward, -1 manual, null draft. Any other value leaves whatever image the
			// recycled view already had.
			Integer status = db.getTransferStatus(ficheType.name(),data.logicalRef);
			if (status != null && status == 3)
				holder.img.setImageResource(R.drawable.ic_action_forward);
			else if (status != null && status == 0)
				holder.img.setImageResource(R.drawable.ic_action_forward_yellow);
			else if (status != null && (status == 1 || status == 2))
				holder.img.setImageResource(R.drawable.ic_action_forward_red);
			else if (status != null && status == -1)
				holder.img.setImageResource(R.drawable.ic_action_manuel);
			else if (status == null)
				holder.img.setImageResource(R.drawable.ic_action_draft);

			holder.select.setChecked(data.active);
			holder.select.setTag(data);

			return v;
		}

		/**
		 * Cached child views of one document row.
		 */
		public final class OrderViewHolder {
			public TextView def;
			public TextView addr;
			public TextView total;
			public TextView date;
			public ImageView img;
			public CheckBox select;
		}

	}

	/**
	 * Every document gets Sil, Yazdır and İlet; the mail entries depend on ficheType. These titles
	 * must match the literals in onContextItemSelected character for character, because dispatch
	 * is by title.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
			selectedPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		}
		menu.setHeaderTitle("İşlemler");
		menu.add(0, v.getId(), 0, "Sil");
		menu.add(0, v.getId(), 0, "Yazdır");
		menu.add(0, v.getId(), 0, "İlet");

		if (ficheType == ORFICHE)
			menu.add(0, v.getId(), 0, "E-posta Gönder");
		if (ficheType == KSLINES)
			menu.add(0, v.getId(), 0, "E-posta Gönder (Nakit Tahsilat)");
		if (ficheType == CLFICHE)
			menu.add(0, v.getId(), 0, "E-posta Gönder (Kredi Kartlı Tahsilat)");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.customerinfo, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}
	/**
	 * Drops the adapter and clears both report tables when the activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		this.m_adapter = null;
		if (this.tableLayout != null)

			tableLayout.removeAllViews();

		if (this.tableLayout2 != null)

			tableLayout2.removeAllViews();

	}

	/**
	 * Coming back from an editor refreshes the list only when the Belgeler tab is showing.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		// "Belgeler" sekmesi dördüncü sekmedir
		if( tabHost.getCurrentTab() == 3)
			refreshOrderList(clientRef);
	}
	@Override
	public void onResume() {
		super.onResume();
		// With no logged-in user code, the screen is left for HomeActivity through
		// startActivityClearTop.
		if (HomeActivity.currentUser.code == null) {
			PrintHelper.startActivityClearTop(this, HomeActivity.class);
		}
	}


	/**
	 * Home returns to HomeActivity. IdMenu shows the default menu restricted to ids 8, 16 and 26,
	 * and the pick comes back through accept.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				PrintHelper.startActivityClearTop(this, HomeActivity.class);
				break;
			case R.id.IdMenu: {
				MenuManager mng = new MenuManager();
				ArrayList menu = PrintHelper.filterList(mng.createDefaultMenus(), new Predicate() {

					@Override
					public boolean test(Object itm) {
						ClientRecord itemx = (ClientRecord) itm;
						if (itemx.id.equals(8) || itemx.id.equals(16)
								|| itemx.id.equals(26))
							return true;
						return false;
					}
				});
				SelectionDialog listDialog = new SelectionDialog(this, this);
				listDialog.show(menu, "İşlem Seçiniz");
			}
		}
		return true;
	}

	/**
	 * Rebuilds the report views from a local temp table filled earlier. TEMP_PAYTRANS builds the
	 * aging view in tableLayout2, TEMP_CLFLINE builds the statement in tableLayout, and
	 * TEMP_GNTOTCL sets the two balance texts using qry as its SQL. Both tables are cleared first,
	 * so any report also wipes what the other table showed.
	 */
	public void loadReport(String tableName, String qry) {
		id = 1;
		tableLayout.removeAllViews();
		tableLayout2.removeAllViews();

		try {
			// Aging columns: due date, process date, days, type, amount, running balance and note,
			// keyed col1 to col7.
			if (tableName.equals("TEMP_PAYTRANS")) {
				List<DocumentInfo> columns = new ArrayList<DocumentInfo>();
				columns.add(new DocumentInfo("Vade Tarihi", "col1", 120, false, ""));
				columns.add(new DocumentInfo("İşlem Tarihi", "col2", 120, false,""));
				columns.add(new DocumentInfo("Gün", "col3", 150, false, ""));
				columns.add(new DocumentInfo("İşlem Türü", "col4", 130, false,""));
				columns.add(new DocumentInfo("Tutar", "col5", 130, true, ""));
				columns.add(new DocumentInfo("Bakiye", "col6", 220, true, ""));
				columns.add(new DocumentInfo("Açıklama", "col7", 220, false, ""));
				JSONArray rows = new JSONArray();
				DbHelper.formatDate(dp.getText().toString(),ReportMenu.Language.tr, ReportMenu.Language.def);
				RadioButton ypb = findViewById(R.id.ypb);
				RadioButton ryz = findViewById(R.id.rd);
				// raporlama kuru olmayan satır bulunduğunda sonraki satırlar listelenmez
				boolean kurEksik = false;

				// devir is the total of the SIGN 1 rows in the currency picked by the radio
				// buttons: ypb converts foreign rows with TRRATE, and rd also divides by
				// REPORTRATE. If neither is checked, fld stays empty, the query throws and devir
				// becomes 0.
				double devir = 0;
				String fld = "";
				try {
					fld = ypb.isChecked() ? "SUM(CASE WHEN TRCURR = 0 THEN TOTAL WHEN TRCURR >= 1 THEN TOTAL*TRRATE END) AS TOTAL" : fld;
					fld = ryz.isChecked() ? "SUM(CASE WHEN TRCURR = 0 THEN TOTAL/REPORTRATE WHEN TRCURR >= 1 THEN (TOTAL*TRRATE)/REPORTRATE END) AS TOTAL" : fld;
					String sqlCmd = "SELECT " + fld + " FROM " + tableName
									+ " WHERE (SIGN=1)";

					Cursor curs = db.queryCursor(sqlCmd);
					if (curs.moveToFirst())
						devir = curs.getDouble(curs.getColumnIndex("TOTAL"));
					curs.close();
				} catch (Exception e) {
					devir = 0;
				}

				try {
					fld = "";
					fld = ypb.isChecked() ? "CASE WHEN TRCURR = 0 THEN TOTAL WHEN TRCURR >= 1 THEN TOTAL*TRRATE END AS TOTAL"
							: fld;
					fld = ryz.isChecked() ? "CASE WHEN TRCURR = 0 THEN TOTAL/REPORTRATE WHEN TRCURR >= 1 THEN (TOTAL*TRRATE)/REPORTRATE END AS TOTAL"
							: fld;

					// Work info 65 sets the order: a value containing "0" sorts by PROCDATE, and
					// anything else, or an error, keeps DATE_.
					String ordquery = "ORDER BY DATE_";
					HashMap prms = new HashMap<>();
					prms.put("message_num1", 65);
					try {
						ordquery = db.getWorkInfoByMap(prms).contains("0") ? "ORDER BY PROCDATE" : "ORDER BY DATE_";
					} catch (Exception e) {

					}

					String sqlCmd = "SELECT CARDREF, DATE_, MODULENR, SIGN, TRCODE, PROCDATE, TRCURR, TRRATE, REPORTRATE,CLOSINGRATE,"
							+ fld + " FROM " + tableName + " WHERE (SIGN=0) " + ordquery;
					Cursor curs = db.queryCursor(sqlCmd);
					double vadeTotal = 0;
					String aciklama = "";
					if (curs.moveToFirst()) {
						do {
							double brc = curs.getDouble(curs.getColumnIndex("TOTAL"));
							// With rd checked, the first row with REPORTRATE 0 sets kurEksik, and
							// no row after that point is listed.
							if (ryz.isChecked()&& curs.getDouble(curs.getColumnIndex("reportrate")) == 0)
								kurEksik = true;

							// devirle kapanan vadeler listelenmez
							boolean kapandi;
							// SIGN 0 rows are offset against devir in query order. With devir 150
							// and rows of 100 and 80: the 100 row closes and devir drops to 50;
							// the 80 row is larger, so it is cut to 30, devir becomes 0, and the
							// row is listed as 30.
							if (devir >= brc) {
								devir -= brc;
								kapandi = true;
							} else {
								if (devir > 0 && devir < brc) {
									brc -= devir;
									devir = 0;
								}
								kapandi = false;
							}

							if (!kapandi && !kurEksik) {
								String islemAdi = "";
								aciklama = "";
								// The type and note texts come from fixed MODULENR and TRCODE
								// pairs; any other pair leaves them empty.
								if (curs.getShort(curs.getColumnIndex("MODULENR")) == 5) {
									switch (curs.getShort(curs.getColumnIndex("TRCODE"))) {
										case 3:
											aciklama = "Borç Dekontu";
											break;
										case 14:
											islemAdi = "Önceki Dönemden Devir";
											aciklama ="Açılış İşlemi";
											break;
										default:
											break;
									}
								}

								if (curs.getShort(curs.getColumnIndex("MODULENR")) == 4) {
									switch (curs.getShort(curs.getColumnIndex("TRCODE"))) {
										case 7:
											aciklama = "Perakende Satış Faturası";
											break;
										case 8:
											aciklama = "Toptan Satış Faturası";
											break;
										case 9:
											aciklama = "Verilen Hizmet Faturası";
											break;

										default:
											break;
									}
								}
								String tmpdate = curs.getString(curs.getColumnIndex("DATE_"));
								// DATE_ must parse as yyyy-MM-dd HH:mm:ss, or the whole aging
								// block ends in the catch below. Days are the due date minus now,
								// truncated toward zero: 36 hours ahead gives 1, and 36 hours past
								// gives -1.
								SimpleDateFormat frm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								Date dt = frm.parse(tmpdate);

								Date today = new Date();
								long diff = dt.getTime() - today.getTime();
								long diffDays = diff / (24 * 60 * 60 * 1000);
								// vadeTotal sums only the listed amounts and becomes the running
								// balance column.
								vadeTotal += brc;
								JSONObject jo = new JSONObject();
								try {
									jo.put(columns.get(0).title,DbHelper.formatDate(curs.getString(curs.getColumnIndex("DATE_")), ReportMenu.Language.def, ReportMenu.Language.tr).substring(0, 10));
									jo.put(columns.get(1).title,DbHelper.formatDate(curs.getString(curs.getColumnIndex("PROCDATE")), ReportMenu.Language.def, ReportMenu.Language.tr).substring(0, 10));
									jo.put(columns.get(2).title, diffDays);
									jo.put(columns.get(3).title, aciklama);
									jo.put(columns.get(4).title,PrintHelper.formatCurrency(Double.valueOf(brc), false));
									jo.put(columns.get(5).title,PrintHelper.formatCurrency(Double.valueOf(vadeTotal), false)+ " (B)");
									jo.put(columns.get(6).title, islemAdi);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								rows.put(jo);
							}

						} while (curs.moveToNext());
					}
					curs.close();

					// Average days is weighted by amount: each row adds days × amount / vadeTotal.
					// The amount is parsed back from its text by removing non-breaking spaces and
					// dots and turning the comma into a point, so "1.234,56" becomes 1234.56. 10
					// days on 100 plus 40 days on 300 gives (1000 + 12000) / 400 = 32.5, shown as
					// 32, with today plus 32 days.
					if (vadeTotal != 0) {
						double value = 0;
						double ortalamaGun = 0;
						try {
							for (int i = 0; i < rows.length(); i++) {
								value = Double.valueOf(rows.getJSONObject(i)
										.getString("col3").trim())
										* Double.valueOf(rows.getJSONObject(i)
										.getString("col5").replace(
												String.valueOf((char) 160), "")
										.trim().replace(".", "").replace(',', '.'))
										/ vadeTotal;
								ortalamaGun += value;
							}
						} catch (Exception e) {
						}
						TextView vadeCalc =findViewById(R.id.textViewOrt);
						vadeCalc.setTypeface(null, Typeface.BOLD);
						vadeCalc.setText("Ortalama Gün: " + (int) ortalamaGun	+ " Tarih "	+ new SimpleDateFormat("dd/MM/yyyy").format(PrintHelper.addDays(new Date(), (int) ortalamaGun)));
					}

					if (rows.length() != 0) {
						addDataRows(columns, rows, tableLayout2);
					}
				} catch (Exception e) {
					// Any failure in this block is reported only as missing report rates, and only
					// when rd is checked.
					if (ryz.isChecked()) {
						PrintHelper.showToast(this, "Raporlama Dövizi girilmemiş satırlar var !..");
					}
				}
			}
			// Statement columns: date, number, type, amount, running balance and note, plus the
			// source reference and module number that the row click reads.
			if (tableName.equals("TEMP_CLFLINE")) {
				List<DocumentInfo> columns = new ArrayList<DocumentInfo>();
				columns.add(new DocumentInfo("Tarih", "col1", 120, false, ""));
				columns.add(new DocumentInfo("İşlem No", "col2", 120, false,""));
				columns.add(new DocumentInfo("Türü", "col3", 150, false, ""));
				columns.add(new DocumentInfo("Tutar", "col4", 130, true, ""));
				columns.add(new DocumentInfo("Bakiye", "col5", 130, true, ""));
				columns.add(new DocumentInfo("Açıklama", "col6", 220, false,""));
				columns.add(new DocumentInfo("Sourceref", "col7", 0, false,""));
				columns.add(new DocumentInfo("modelenr", "col8", 0, false, ""));

				JSONArray rows = new JSONArray();
				// The shown dd/MM/yyyy dates are converted to the stored format and compared as
				// text against DATE_.
				String beg = DbHelper.formatDate(dp.getText().toString(),ReportMenu.Language.tr, ReportMenu.Language.def);
				String end = DbHelper.formatDate(et.getText().toString(), ReportMenu.Language.tr, ReportMenu.Language.def);
				Cursor curs;
				String divTag;
				String[] divArgs;
				if (filterTGRPCODE != null && filterTGRPCODE.length() != 0) {
					divTag = " AND TRADINGGRP=?";
					divArgs = new String[] { filterTGRPCODE };
				} else {
					divTag = " ";
					divArgs = null;
				}

				// Opening balance: SIGN 0 and SIGN 1 sums before the begin date, excluding
				// PAIDINCASH rows. The "Devreden Durum" row is shown when the sums differ or when
				// no row came back; equal sums or a query error skip it. Sums of 700 and 200 give
				// 500 followed by (B).
				String fld = "sum( case when SIGN = 0 then AMOUNT end ) as YPBBORC, "
						+ "sum( case when SIGN = 1 then AMOUNT end ) as YPBALACAK ";

				String sqlCmd = "SELECT " + fld + " FROM " + tableName
						+ " WHERE (DATE_<'" + beg + "') AND (PAIDINCASH=0) "
						+ divTag;
				double ypbBorc = 0.0;
				double ypbAlacak = 0.0;
				String wrcText = "";
				int vw = 0;
				try {
					curs = db.queryWritableCursor(sqlCmd, divArgs);
					if (curs.moveToFirst()) {
						try {
							ypbBorc = curs.getDouble(curs.getColumnIndex("YPBBORC"));
						} catch (Exception e) {
						}
						try {
							ypbAlacak = curs.getDouble(curs.getColumnIndex("YPBALACAK"));
						} catch (Exception e) {
						}
						wrcText = "";
						if (ypbBorc > ypbAlacak) {
							wrcText = PrintHelper.formatCurrency(Double.valueOf(ypbBorc - ypbAlacak), false) + "(B)";
						}
						if (ypbAlacak > ypbBorc) {
							wrcText = PrintHelper.formatCurrency(Double.valueOf(ypbAlacak - ypbBorc), false) + "(A)";
						}
						vw = ypbAlacak == ypbBorc ? 0 : 1;
					} else {
						ypbBorc = 0.0;
						ypbAlacak = 0.0;
						wrcText = "";
						vw = 1;
					}
					curs.close();
				} catch (Exception e) {
					vw = 0;
				}
				if (vw == 1) {
					JSONObject jo = new JSONObject();
					try {
						jo.put(columns.get(0).title, dp.getText().toString());
						jo.put(columns.get(1).title, "");
						jo.put(columns.get(2).title, "Devreden Durum");
						jo.put(columns.get(3).title, "");
						jo.put(columns.get(4).title, wrcText);
						jo.put(columns.get(5).title, "");
						jo.put(columns.get(6).title, "Sourcefref");
						jo.put(columns.get(7).title, "modelenr");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					rows.put(jo);
				}
				// Rows in the range, in date order. ypbBorc and ypbAlacak continue from the
				// opening sums, so the running balance includes the amount carried forward.
				sqlCmd = "SELECT * FROM " + tableName + " WHERE  (DATE_ >= '"
						+ beg + "') AND (DATE_ <= '" + end + "') " + divTag
						+ " ORDER BY DATE_";
				curs = db.queryWritableCursor(sqlCmd, divArgs);
				// peşin ödenmiş satırlar için bir de ters işaretli mahsup satırı eklenir
				int cs;
				int sgn;
				if (curs.moveToFirst()) {
					do {
						// A PAIDINCASH row is emitted twice: first with its own sign, then with
						// the sign flipped and the type "Fatura Bedeline Mahsuben". cs == rs ends
						// the loop after one pass for other rows and after two for paid ones. A
						// paid 500 SIGN 0 row adds 500 to each side, leaving the balance
						// unchanged.
						cs = curs.getInt(curs.getColumnIndex("PAIDINCASH")) == 1 ? 1 : 0;
						sgn = curs.getInt(curs.getColumnIndex("SIGN"));
						int rs = 0;
						while (true) {
							String tutarText;
							// A zero AMOUNT leaves the amount cell empty and the totals unchanged.
							if (sgn == 0 && curs.getDouble(curs.getColumnIndex("AMOUNT")) != 0) {
								tutarText = PrintHelper.formatCurrency(
										curs.getDouble(curs
												.getColumnIndex("AMOUNT")),
										false)
										+ "(B)";
								ypbBorc += curs.getDouble(curs
										.getColumnIndex("AMOUNT"));
							} else
								tutarText = "";
							if (sgn == 1 && curs.getDouble(curs.getColumnIndex("AMOUNT")) != 0) {
								tutarText = PrintHelper.formatCurrency(
										curs.getDouble(curs
												.getColumnIndex("AMOUNT")),
										false)
										+ "(A)";
								ypbAlacak += curs.getDouble(curs
										.getColumnIndex("AMOUNT"));
							}

							// The balance shows the larger side's excess marked (B) or (A); equal
							// totals give an empty cell.
							wrcText = ypbBorc > ypbAlacak ? PrintHelper.formatCurrency(
									Double.valueOf(ypbBorc - ypbAlacak),
									false)
									+ "(B)" : "";
							if (ypbAlacak > ypbBorc) {
								wrcText = PrintHelper.formatCurrency(ypbAlacak- ypbBorc, false)+ "(A)";
							}
							JSONObject jo = new JSONObject();
							try {
								jo.put(columns.get(0).title,
										DbHelper.formatDate( curs.getString(curs.getColumnIndex("DATE_")), ReportMenu.Language.def,ReportMenu.Language.tr).substring(0, 10));
								jo.put(columns.get(1).title, curs.getString(curs.getColumnIndex("TRANNO")));
								if (rs == 0) {
									jo.put(columns.get(2).title, curs.getString(curs.getColumnIndex("FisTipi")));
								} else {
									jo.put(columns.get(2).title, "Fatura Bedeline Mahsuben");
								}
								jo.put(columns.get(3).title, tutarText);
								jo.put(columns.get(4).title, wrcText);
								jo.put(columns.get(5).title, curs.getString(curs.getColumnIndex("LINEEXP")));
								jo.put(columns.get(6).title, curs.getString(curs.getColumnIndex("SOURCEFREF")));
								jo.put(columns.get(7).title, curs.getString(curs.getColumnIndex("MODULENR")));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							rows.put(jo);
							sgn = sgn == 1 ? 0 : 1;
							if (cs == rs)
								break;
							rs += 1;
						}
					} while (curs.moveToNext());

				}
				curs.close();
				if (rows.length() != 0) {

					addDataRows(columns, rows, tableLayout);
				}
			}
			// Each result row fills the Ypb text when TOTTYP is 1 or the Rd text when it is 2.
			// DEBIT above CREDIT shows the difference marked (B), and the reverse shows it marked
			// (A). Equal values leave the 0.00 placeholder, and with no rows both texts stay
			// empty.
			if (tableName.equals("TEMP_GNTOTCL")) {
				double end = 0;
				double start = 0;
				int totType = 0;
				TextView txTL = findViewById(R.id.textViewTL);
				txTL.setText("");
				TextView txDV = findViewById(R.id.textViewUSD);
				txDV.setText("");
				// qry must be a complete local query: the caller passes either a select of
				// TEMP_GNTOTCL or the formatted local balance query.
				Cursor gntCls = db.queryWritableCursor(qry, null);
				if (gntCls.moveToFirst()) {
					try {
						txTL.setText("Ypb 0.00");
						txDV.setText("Rd 0.00");
					} catch (Exception e) {
						return;
					}
					do {
					try {
						start = gntCls.getDouble(gntCls.getColumnIndex("DEBIT"));
						end = gntCls.getDouble(gntCls.getColumnIndex("CREDIT"));
						totType = gntCls.getInt(gntCls.getColumnIndex("TOTTYP"));
					} catch (Exception e) {
						totType = 0;
					}

					if (start > end) {
						if (totType == 1) {
							try {
								txTL.setText("Ypb "
										+ PrintHelper
										.formatCurrency(
												Double.valueOf(start - end),
												false) + " (B)");
							} catch (Exception e) {
								return;
							}
						}
						if (totType == 2) {
							try {
								txDV.setText("Rd "
										+ PrintHelper
										.formatCurrency(
												Double.valueOf(start - end),
												false) + " (B)");
							} catch (Exception e) {
								return;
							}
						}
					}
					if (end > start) {
						if (totType == 1) {
							try {
								txTL.setText("Ypb "
										+ PrintHelper
										.formatCurrency(
												Double.valueOf(end - start),
												false) + " (A)");
							} catch (Exception e) {
								return;
							}
						}
						if (totType == 2) {
							try {
								txDV.setText("Rd "
										+ PrintHelper
										.formatCurrency(
												Double.valueOf(end - start),
												false) + " (A)");
							} catch (Exception e) {
								return;
							}
						}
					}
					} while (gntCls.moveToNext());
				}
				gntCls.close();
			}
		} catch (OutOfMemoryError oe) {
			// Only out-of-memory errors are caught at this level; other exceptions from the
			// statement and balance branches reach the caller.
			Toast.makeText(CustomerInfoActivity.this, "HATA :" + oe.toString(),Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Paints every tab with HomeActivity.appColor and white title text, then overrides the current
	 * tab's background. It must run after each tab change for the highlight to follow the
	 * selection.
	 */
	public void updateTabColors(TabHost tabhost) {
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			tabHost.getTabWidget().getChildAt(i)
					.setBackgroundColor(Color.parseColor(HomeActivity.appColor)); // unselected
			TextView tv = (TextView) tabhost.getTabWidget().getChildAt(i)
					.findViewById(android.R.id.title); // Unselected Tabs
			tv.setTextColor(Color.parseColor("#ffffff"));
		}
		tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab())
				.setBackgroundColor(Color.parseColor("#FF8CB39F")); // selected
	}
}

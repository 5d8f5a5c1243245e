/*
 * Shows a screen where cheque or note lines are entered for one customer card, then saved as a
 * single fiche. Intent extras pick the card, the type code and whether an existing fiche is
 * opened. The static document holds the header record, and its CSCARD child table holds the lines.
 * The entry dialog in onClick appends lines and the context menu removes them. After each change
 * updateTotal refreshes the action bar and ChequeAdapter redraws the list, and the save menu item
 * checks the fiche and persists it. The document must exist before the adapter is built, and
 * onDestroy clears it.
 */
package com.lanterex.commerce;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.ui.PostMode;
import app.erp.records.TransactionPoster;
import app.erp.records.LineSet;
import app.erp.records.PrintJob;
import app.erp.records.Session;
import app.erp.records.SessionData;
import app.erp.records.Table;
import app.erp.records.Callbacks;
import app.erp.records.Item;
import app.erp.records.Record;
import app.ui.DbHelper;
import app.common.PrintHelper;
import app.data.IdNamePair;
import app.data.ReportMenu.Language;
import app.data.ReportMenu.ReportFilter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class CsrolActivity extends Activity implements OnClickListener {

	public ListView listView;
	public ChequeAdapter adapter;
 
	public TextView dateView;
	/**
	 * Set to the current date each time the due-date picker opens, and passed to it as its
	 * starting date.
	 */
	public int day, month, year;

	/**
	 * Static so ChequeAdapter can read it in its field initializer; onCreate creates it and
	 * onDestroy clears it and sets it to null.
	 */
	public static SessionData document;
	/**
	 * callId and callTableName are only passed on to the print screen after a successful save.
	 */
	public Integer callId;
	public String callTableName;
	/**
	 * Starts at 0 and is replaced by the spinner's selected id; at save it is turned into the
	 * branch NR.
	 */
	public Integer branchId = 0;

	public Callbacks helper;
	public DbHelper database;

	/**
	 * selectedIndex stays -1 until a row is tapped or its context menu opens, and it chooses the
	 * line that deletion removes.
	 */
	public int selectedIndex = -1, cardRef, ficheReference;
	/**
	 * True only for an edited fiche that already has a transfer status; it hides the add button
	 * and the save item, and it stops deletion.
	 */
	public boolean readOnly = false;
	public boolean isChange;
	public String cypherCode;
	/**
	 * Sent in by the caller, but in edit mode it is read again from the stored fiche; 1 selects
	 * the Çek captions and any other value the Senet captions.
	 */
	public Short trCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_csrol);
		database = DbHelper.getInstance(this);

		Intent intent = getIntent();
		// Missing extras fall back to 0, false or null, so a new fiche without a card gets CARDREF
		// 0.
		this.cardRef = intent.getIntExtra("clcard_logicalref", 0);
		this.ficheReference = intent.getIntExtra("FicheReference", 0);
		this.isChange = intent.getBooleanExtra("Change", false);
		this.callId = intent.getIntExtra("callId", 0);
		this.callTableName = intent.getStringExtra("callTableName");
		this.cypherCode = intent.getStringExtra("CYPHCODE");
		this.trCode = intent.getShortExtra("Trcode", (short) 0);

		helper = new Session(this);
		((Session) helper).checkPermission("", "", 0, 0, 2144);
		// Created before the adapter at the adapter line, because ChequeAdapter reads the CSCARD
		// table from this object when it is built.
		document = new TransactionPoster(PrintJob.doCQPnRoll);
		if (isChange) {
			// The type code stored on the fiche wins over the intent extra, so the captions and
			// the DOC value of new lines match the saved fiche.
			this.trCode = database.queryShort("CSROLL", "TRCODE",
					"LOGICALREF=?", new String[] { String
							.valueOf(ficheReference) });
			// A null or negative status leaves the fiche editable; 0 or any higher value makes it
			// read-only.
			Integer transferStatus = database.getTransferStatus("CSROLL",
					ficheReference);
			// an already transferred fiche is shown read-only
			if (transferStatus != null && (transferStatus >= 0)) {
				this.readOnly = true;
				findViewById(R.id.btCekSenet).setVisibility(View.GONE);
			}
		}

		listView = (ListView) findViewById(R.id.lvCekSenet);
		adapter = new ChequeAdapter(this);
		listView.setAdapter(adapter);

		// A plain tap stores the position and opens the same context menu that a long press would.
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectedIndex = position;
				openContextMenu(view);
			}
		});
		// Registering is needed for openContextMenu in the tap handler to show anything.
		registerForContextMenu(listView);

		// The caption starts at zero; updateTotal replaces it once lines exist.
		PrintHelper.styleActionBar(getActionBar(), "0.00 TL");
		// An edited fiche is loaded with its lines; a new one is flushed, then given its type,
		// card, today's date as yyyy-MM-dd, a fresh uppercase GUID, the current salesman and
		// CYPHCODE.
		if (isChange) {
			((TransactionPoster) document).loadById(ficheReference);
			updateTotal();
		} else {
			((TransactionPoster) document).flushPending();
			((TransactionPoster) document).record.findField("TRCODE").setValue(
					this.trCode.intValue());
			((TransactionPoster) document).record.findField("CARDREF")
					.setValue(this.cardRef);
			((TransactionPoster) document).record.findField("DATE_").setValue(
					new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
			((TransactionPoster) document).record.findField("GUID").setValue(
					UUID.randomUUID().toString().toUpperCase());
			((TransactionPoster) document).record.findField("SALESMANREF")
					.setValue(HomeActivity.currentUser.ref);
			((TransactionPoster) document).record.findField("CYPHCODE")
					.setValue(this.cypherCode);
		}

		PrintHelper.disablePermanentMenuKey(this);

		// The card ref is an int, so it is added straight into the SQL; if no row matches, the
		// name and address views keep their layout text.
		Cursor cursor = database
				.queryWritableCursor(
						"SELECT * FROM CLCARD WHERE LOGICALREF=" + cardRef,
						null);
		if (cursor.moveToFirst()) {
			TextView textClName = (TextView) findViewById(R.id.textUnvan);
			TextView textAddress = (TextView) findViewById(R.id.textAdres);
			textClName.setText(cursor.getString(cursor
					.getColumnIndex("DEFINITION_")));
			// The address joins ADDR1, ADDR2 and CITY, with "\n\r" between them.
			textAddress.setText(cursor.getString(cursor
					.getColumnIndex("ADDR1"))
					+ "\n\r"
					+ cursor.getString(cursor.getColumnIndex("ADDR2"))
					+ "\n\r"
					+ cursor.getString(cursor.getColumnIndex("CITY")));

		}
		cursor.close();
		// The date view always shows today as dd/MM/yyyy, also when editing; save parses this text
		// for its period and approval-date checks.
		this.dateView = (TextView) findViewById(R.id.textTarih);
		final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy",
				Locale.getDefault());
		dateView.setText(dateFormat.format(new Date()));

		TextView textView = (TextView) findViewById(R.id.tvDetay);
		textView.setText(this.trCode == 1 ? "Çek Detayı" : "Senet Detayı");
		textView = (TextView) findViewById(R.id.tvSatirlar);
		textView.setText(this.trCode == 1 ? "Çek Satırları" : "Senet Satırları");

		findViewById(R.id.btCekSenet).setOnClickListener(this);
		Spinner spinner = (Spinner) findViewById(R.id.spBranch);
		// Branch choices come from the workplace lookup for the current user, and each entry is an
		// IdNamePair.
		ArrayAdapter<IdNamePair> branchAdapter = new ArrayAdapter<IdNamePair>(
				CsrolActivity.this, android.R.layout.simple_list_item_1,
				database.getLookupList(ReportFilter.isyeri,
						HomeActivity.currentUser.userId));
		branchAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(branchAdapter);
		// In edit mode the spinner starts on the stored branch, so an untouched spinner keeps it.
		if (isChange)
			PrintHelper.selectByNr(spinner, database, "L_CAPIDIV", ((TransactionPoster) document).record.findField("BRANCH").getIntValue());
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Only the lookup id is kept here; the NR that is saved is looked up from
				// L_CAPIDIV at save time.
				branchId = ((IdNamePair) parent.getAdapter().getItem(position)).id;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A user with no code is sent back to the home screen and the activity stack above it is
		// cleared.
		if (HomeActivity.currentUser.code == null) {
			PrintHelper.startActivityClearTop(this, HomeActivity.class);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// A long press supplies the row position here; when the menu comes from a tap, the index
		// set in onItemClick stays.
		if (menuInfo instanceof AdapterContextMenuInfo) {
			selectedIndex = ((AdapterContextMenuInfo) menuInfo).position;
		}
		menu.add(0, v.getId(), 0, "Sil");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// In read-only mode every item is consumed without doing anything.
		if (!readOnly) {
			// The line at selectedIndex is removed from the CSCARD table, then the total, the list
			// and the scroll position are updated.
			if (item.getTitle() == "Sil") {
				((LineSet) ((TransactionPoster) document).record.findField(
						"CSCARD").getChildren())
						.removeItem(((LineSet) ((TransactionPoster) document).record
								.findField("CSCARD").getChildren())
								.getItem(selectedIndex));
				updateTotal();
				adapter.notifyDataSetChanged();
				listView.setSelection(adapter.getCount() - 1);
			} else {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.csrol, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Save is hidden for transferred fiches, so only the home item can act then.
		MenuItem item = menu.findItem(R.id.csSave);
		if (this.readOnly) {
			item.setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			PrintHelper.startActivityClearTop(this, HomeActivity.class);
			return true;
		case R.id.csSave:
			// Each failed check shows its own toast and sets isFail, so several messages can
			// appear at once; the working-hours toast shows only when every earlier check passed.
			boolean isFail = false;
			if (((LineSet) ((TransactionPoster) document).record.findField(
					"CSCARD").getChildren()).items.length == 0) {
				PrintHelper.showToast(this, "Kayıt girilmemiş !");
				isFail = true;
			}

			// The shown date is parsed with Language.tr, the same format that the date view uses.
			if (database.isOutOfPeriod(DbHelper.parseDate(
					dateView.getText().toString(), Language.tr))) {
				PrintHelper.showToast(this, "Belge Tarihi Mali Dönem dışında !!");
				isFail = true;
			}

			// The approval date comes from work info message 52, trimmed; when it is empty the
			// check is skipped.
			String txnApprovalDate = this.database.queryString(
					"BS_TERMINAL_WORKINFO", database.getWorkValueColumn(),
					"MESSAGE_NUM=?", new String[] { "52" }).trim();
			if (txnApprovalDate.length() > 0) {
				// The approval date gets a midnight time and is parsed with Language.def, so it is
				// compared with the document date as a moment in time.
				if ((DbHelper.parseDate(dateView.getText().toString(),
						Language.tr)).getTime() < (DbHelper
						.parseDate(txnApprovalDate + " 00:00:00",
								Language.def)).getTime()) {
					PrintHelper.showToast(this, "Onay Tarihinden Öncesine Kayıt Giremezsiniz !!");
					isFail = true;
				}
			}

			final Boolean validHours = database.isWithinWorkHours();

			if (!isFail && !validHours) {
				PrintHelper.showToast(this,
						"Mesai saatleri dışında işlem yapılamaz!");
				isFail = true;
			}

			if (!isFail) {
				// The spinner's lookup id is mapped to its NR, which is what the BRANCH field
				// stores.
				short branchNr = database.queryShort("L_CAPIDIV", "NR",
						"LOGICALREF=?",
						new String[] { String.valueOf(branchId) });
				((TransactionPoster) document).record.findField("BRANCH")
						.setValue((int) branchNr);

				((TransactionPoster) document).save();

				// After save, a LOGICALREF of -1 means failure; the document's message is shown
				// and the screen stays open for another try.
				Integer ficheNumber = ((TransactionPoster) document).record
						.findField("LOGICALREF").getIntValue();
				if (ficheNumber.intValue() == -1) {
					PrintHelper.showToast(this, "Hata "
							+ ((TransactionPoster) document).message);

				} else {
					// The transfer row is added with status 0 in automatic price mode and -1
					// otherwise.
					database.addTransfer(ficheNumber, "CSROLL",
							database.getPriceMode() == PostMode.automatic ? 0
									: -1);
					// The screen is finished first, and the print screen is then started from it
					// when work info 55 is "EVET" and the type is 1 or 2.
					finish();
					String sendOrdInfo = this.database.getWorkInfoText(55);
					if (sendOrdInfo.length() > 0 && sendOrdInfo.equals("EVET")
							&& (this.trCode == 1 || this.trCode == 2)) {
						PrintHelper.openPrintActivity(this, "CSROLL",
								ficheNumber, callId, (short) 0, callTableName);
					}
					return true;
				}
			}
			// Also returned after a failed check, so the menu event is always consumed.
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// A new fiche asks for confirmation before its lines are thrown away; an edited one closes
		// at once.
		if (!isChange) {
			new AlertDialog.Builder(this)
					.setMessage("Fişte yaptığınız değişiklikler iptal edilecek ?")
					.setPositiveButton("Evet",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							}).setNegativeButton("Hayır", null).show();
		} else {
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		((TransactionPoster) document).clear();
		document = null;
		database.close();
		((Session) helper).close();
		helper = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btCekSenet:
			// Builds the entry dialog for one new line; each open uses fresh views, so nothing
			// carries over from the last entry.
			final Dialog dialog = new Dialog(this);
			dialog.setContentView(R.layout.ceksenetenter);
			dialog.setTitle(this.trCode == 1 ? "Çek Girişi" : "Senet Girişi");
			final EditText text = (EditText) dialog.findViewById(R.id.etIpOwn);
			final EditText dueDate = (EditText) dialog.findViewById(R.id.etVade);
			final SimpleDateFormat dateFormat = new SimpleDateFormat(
					"dd/MM/yyyy", Locale.getDefault());
			dueDate.setText(dateFormat.format(new Date()));
			// The due date cannot be typed; it starts at today and changes only through the date
			// picker.
			dueDate.setEnabled(false);
			Button btDate = (Button) dialog.findViewById(R.id.btDate);
			btDate.setOnClickListener(new OnClickListener() {
				@Override
				@SuppressWarnings("deprecation")
				public void onClick(View v) {
					// The picker always opens on today, not on the due date already shown.
					Calendar mcurrentTime = Calendar.getInstance();
					year = mcurrentTime.get(Calendar.YEAR);
					month = mcurrentTime.get(Calendar.MONTH);
					day = mcurrentTime.get(Calendar.DAY_OF_MONTH);
					DatePickerDialog mDatePicker = new DatePickerDialog(
							CsrolActivity.this, new OnDateSetListener() {
								@Override
								public void onDateSet(DatePicker datepicker,
										int selectedyear,
										int selectedmonth, int selectedday) {
									// The picker month starts at 0, so 1 is added; day 5 with
									// month index 2 shows as 05/03/ followed by the year.
									dueDate.setText(PrintHelper.padLeftZeros(
											String.valueOf(selectedday), 2)
											+ "/"
											+ PrintHelper.padLeftZeros(
													String.valueOf(selectedmonth + 1), 2)
											+ "/" + selectedyear);
								}
							}, year, month, day);
					mDatePicker.show();
				}
			});
			final EditText bank = (EditText) dialog.findViewById(R.id.etBanka);

			final EditText serial = (EditText) dialog.findViewById(R.id.etSeri);
			final EditText accountNo = (EditText) dialog.findViewById(R.id.etHesapNo);
			final EditText branchNo = (EditText) dialog.findViewById(R.id.etSubeNo);
			final EditText debtor = (EditText) dialog.findViewById(R.id.etBorclu);
			final EditText iban = (EditText) dialog.findViewById(R.id.etIban);
			Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			Button btnSave = (Button) dialog.findViewById(R.id.btnSave);
			btnSave.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean isFail = false;
					double amount;
					// An empty or unparsable amount becomes 0; only 0 is rejected here.
					try {
						amount = text.getText().toString().length() != 0 ? Double.parseDouble(text.getText().toString()): 0;
					} catch (NumberFormatException e) {
						amount = 0;
					}
					if (amount == 0) {
						isFail = true;
						PrintHelper.showToast(CsrolActivity.this, "Tutar girilmemiş");
					}
					if (serial.getText().length() == 0) {
						isFail = true;
						PrintHelper.showToast(CsrolActivity.this, "Seri No girilmemiş");
					}
					// Both dates are parsed in the same dd/MM/yyyy form, so a due date of today
					// passes and only earlier days fail.
					if (DbHelper.parseDate(dueDate.getText().toString(),
							Language.tr).getTime() < DbHelper.parseDate(
							dateFormat.format(new Date()), Language.tr).getTime()) {
						PrintHelper.showToast(CsrolActivity.this, "Vade tarihini kontrol ediniz");
						isFail = true;
					}
					// When settings are enabled and work info 87 is "EVET", the fiche DATE_ must
					// be found inside the settings date written as yyyy-MM-dd.
					if (!isFail && MyApplication.settings.enabled) {
						if (database.getWorkInfoText(87).equals("EVET") &&
								!new SimpleDateFormat("yyyy-MM-dd").format(
										MyApplication.settings.date).contains(
										((TransactionPoster) document).record.findField(
												"DATE_").getStringValue())) {
							PrintHelper.showToast(CsrolActivity.this, "Geçersiz Tarih !..");
							isFail = true;
						}
					}
					if (!isFail) {
						// insertItem(null) appends an empty line, so the last index is always the
						// new line that the following fields fill.
						LineSet cards = ((LineSet) ((TransactionPoster) document).record
								.findField("CSCARD").getChildren());
						cards.insertItem(null);
						Item doc = cards.getItem(cards.items.length - 1).findField("DOC");
						doc.setValue(trCode);
						cards.getItem(cards.items.length - 1).findField("CURRSTAT")
								.setValue(1);
						cards.getItem(cards.items.length - 1).findField("PORTFOYNO")
								.setValue("");

						// Bank text is trimmed and cut to 21 characters; a 25-character name keeps
						// its first 21.
						cards.getItem(cards.items.length - 1).findField("BANKNAME")
								.setValue(
										bank.getText().toString().trim().length() > 21 ? bank
												.getText().toString().trim()
												.substring(0, 21) : bank
												.getText().toString().trim());
						// DUEDATE and SETDATE both take the chosen due date, converted from the tr
						// format to the def format.
						cards.getItem(cards.items.length - 1).findField("DUEDATE")
								.setValue(database.formatDate(dueDate
										.getText().toString(), Language.tr,
										Language.def));
						cards.getItem(cards.items.length - 1).findField("SETDATE")
								.setValue(database.formatDate(dueDate
										.getText().toString(), Language.tr,
										Language.def));
						// Rates are set to 1, so TRNET and REPORTNET equal the amount.
						cards.getItem(cards.items.length - 1).findField("AMOUNT")
								.setValue(amount);
						cards.getItem(cards.items.length - 1).findField("TRRATE")
								.setValue(1);
						cards.getItem(cards.items.length - 1).findField("TRNET")
								.setValue(amount);
						cards.getItem(cards.items.length - 1).findField(
								"REPORTRATE").setValue(1);
						cards.getItem(cards.items.length - 1).findField(
								"REPORTNET").setValue(amount);
						cards.getItem(cards.items.length - 1).findField(
								"NEWSERINO").setValue(
										serial.getText().toString().trim());
						// The account number and IBAN are cut to 51 characters and the branch
						// number to 17, each after trimming.
						cards.getItem(cards.items.length - 1).findField(
								"BNACCOUNTNO").setValue(
										accountNo.getText().toString().trim()
												.length() > 51 ? accountNo
												.getText().toString().trim()
												.substring(0, 51) : accountNo
												.getText().toString().trim());
						cards.getItem(cards.items.length - 1).findField(
								"BNBRANCHNO").setValue(
										branchNo.getText().toString().trim()
												.length() > 17 ? branchNo
												.getText().toString().trim()
												.substring(0, 17) : branchNo
												.getText().toString().trim());
						// A trimmed debtor text longer than 200 characters is cut to 200.
						cards.getItem(cards.items.length - 1).findField("OWING").setValue(
								debtor.getText().toString().trim().length() > 200 ?
										debtor.getText().toString().trim().substring(0, 200) :
										debtor.getText().toString().trim());
						cards.getItem(cards.items.length - 1).findField("IBAN").setValue(
								iban.getText().toString().trim().length() > 51 ?
										iban.getText().toString().trim().substring(0, 51) :
										iban.getText().toString().trim());
						// The list and total refresh and the dialog closes only on success; after
						// a failure the dialog stays open with its input.
						updateTotal();
						adapter.notifyDataSetChanged();
						listView.setSelection(adapter.getCount() - 1);
						dialog.dismiss();
					}
				}
			});
			dialog.show();
			break;
		}
	}

	/**
	 * Sums AMOUNT over all lines and shows the double as text; lines of 100 and 50 give "150.0
	 * TL".
	 */
	public void updateTotal() {
		double total = 0;
		for (Record item : ((LineSet) ((TransactionPoster) document).record
				.findField("CSCARD").getChildren()).items) {
			total += item.findField("AMOUNT").getDoubleValue();
		}
		PrintHelper.styleActionBar(getActionBar(), total + " TL");
	}

	/**
	 * Supplies the list rows from the document's CSCARD lines, one row per line, with the position
	 * used as the id.
	 */
	public class ChequeAdapter extends BaseAdapter {
		public LayoutInflater inflater = null;
		/**
		 * Read once when the adapter is built, so it holds the CSCARD table that the document has
		 * at that moment.
		 */
		public final Table cards = ((TransactionPoster) document).record
				.findField("CSCARD").getChildren();
		public Activity context;

		public ChequeAdapter(Activity context) {
			this.context = context;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return ((LineSet) cards).items.length;
		}

		public Object getItem(int position) {
			return ((LineSet) cards).getItem(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;
			// Recycled rows are reused; every text that changes is set again below, so old values
			// do not remain.
			if (view == null)
				view = inflater.inflate(R.layout.list_row_standart, null);

			final Record row = ((LineSet) cards).getItem(position);

			TextView serialNumber = (TextView) view
					.findViewById(R.id.order_Definition_);
			serialNumber.setText("Seri No "
					+ row.findField("NEWSERINO").getStringValue());

			TextView text = (TextView) view.findViewById(R.id.Definition_);
			text.setText("");
			// The stored due date is turned back from the def format to the tr format; a failure
			// is logged and the row still shows its serial and amount.
			try {
				text = (TextView) view.findViewById(R.id.detail);
				text.setText("Vade "
						+ database
								.formatDate(row.findField("DUEDATE")
										.getStringValue(), Language.def,
										Language.tr));
			} catch (Exception e) {
				e.printStackTrace();
			}
			text = (TextView) view.findViewById(R.id.total);
			text.setText("Tutar "
					+ row.findField("AMOUNT").getDoubleValue().toString()
					+ " TL");

			// This row layout is shared, so the price and stock views are hidden but still take up
			// space.
			view.findViewById(R.id.tvPrice).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.tvStock).setVisibility(View.INVISIBLE);
			return view;
		}
	}

}

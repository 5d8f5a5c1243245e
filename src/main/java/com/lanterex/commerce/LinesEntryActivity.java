/*
 * Entry screen for creating or editing one line of the document held in
 * OrderEnterActivity.session, with tabs for quantity and price, price lookups and serial/lot rows.
 * onCreate reads the intent extras, then either resolves a fresh price for the item through
 * PriceResolver or copies the stored line's fields into lineData, and wires spinners and buttons
 * that keep lineData and basePrice current. The lookup buttons fill local temp tables and render
 * them into priceTable through loadTempTable and fillPriceTable, and tapping a row copies its
 * price back into the price field. The "sec" menu action validates quantity, price-change limit
 * and serial/lot entry, then writes the line, one child line per discount and the posted
 * serial/lot rows into the session's line table before finishing. The rowId and cellId counters
 * are shared by every table the screen builds.
 */
package com.lanterex.commerce;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.EnterKeyListener;
import app.ui.RowClickListener;
import core.pos.main.ScanButtonListener;
import app.ui.SerialLotSearchListener;
import app.ui.EnterKeyListener3;
import app.ui.OrderListener;
import app.ui.StTransRefFilter;
import app.ui.QueryTask;
import app.ui.DbHelper;
import app.ui.EnterKeyListener2;
import app.ui.DiscountDialogBuilder;
import app.data.DocumentInfo;
import app.data.TransactionRecord;
import app.data.ReportMenu;
import app.data.ProductItem;
import app.data.PriceRecord;
import app.data.IdNamePair;
import app.data.PriceResolver;
import app.data.Predicate;
import app.data2.ColumnSpec;
import app.erp.records.TransactionPoster;
import app.erp.records.LineSet;
import app.erp.records.ItemImpl;
import app.erp.records.RecordImpl;
import app.erp.records.Table;
import app.erp.records.Item;
import app.erp.records.Record;
import app.common.PrintHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinesEntryActivity extends Activity implements View.OnClickListener, OrderListener {

	/**
	 * Taken from DbHelper.getInstance in onCreate; serves local SQLite reads, user-right checks
	 * and the remote query texts.
	 */
	public DbHelper dbHelper;
	/**
	 * Pricing state of the line being entered; onCreate fills it in both modes, the unit and VAT
	 * controls mutate it, and the save action copies it into the line record.
	 */
	public PriceResolver lineData;
	/**
	 * Document code from the "DOC" extra; a value containing "ORFICHE" enables the VAT-inclusion
	 * spinner, while getLineTableName and the serial/lot rules test it for an exact "ORFICHE".
	 */
	public String docCode = null;
	/**
	 * Set in onCreate when some line of the table has PARENTLNREF equal to lineRef;
	 * onPrepareOptionsMenu then hides both discount menu items.
	 */
	public boolean hasParentLine = false;
	/**
	 * True when the screen edits the existing line lineRef; false when it appends a new line.
	 */
	public Boolean changeMode = Boolean.FALSE;
	public Boolean pending;
	public int itemRef;
	/**
	 * LOGICALREF of the line being edited; the intent default of 0 means a new line.
	 */
	public int lineRef = 0;
	/**
	 * Passed to the price resolver inside clientData under the "Paydefref" key.
	 */
	public int paydefRef = 0;
	/**
	 * Read with getIntExtra and a default of 0, so it holds 0 rather than null when the extra is
	 * absent; it is only handed to PriceResolver.resolve.
	 */
	public Integer barcodeLineId = null;
	/**
	 * Price for a unit ratio of 1, from which the unit spinner derives lineData.price; for
	 * example, if the stored line has price 120 and its UINFO ratio gives 12, this holds 10, and
	 * choosing a unit whose ratio gives 1 shows 10.
	 */
	public Double basePrice;
	/**
	 * Replaced by accept when the discount dialog returns; each entry's price is a percentage, and
	 * the save action writes one discount child line per entry.
	 */
	public ArrayList<PriceRecord> discounts = new ArrayList<PriceRecord>();
	/**
	 * Label of the price-type spinner; the lookup button tests it for "Alış" or "Satış" to pick
	 * the price list side and the required user right.
	 */
	public String priceType = null;
	/**
	 * Label of the last-movement spinner; decides whether the last-price query uses purchase or
	 * sales transaction codes.
	 */
	public String lastMoveType = null;
	/**
	 * Label of the customer-scope spinner; "Bu Müşteri" restricts the last-price query to the
	 * document's client.
	 */
	public String customerScope = null;
	/**
	 * View id handed to every header and data cell of every table; it is only ever incremented, so
	 * ids stay distinct across repeated queries.
	 */
	public int cellId = 0;
	/**
	 * Running row number shown in the first cell; loadTempTable resets it to 1, but
	 * refreshSerialTable does not, so serial rows continue from the last value.
	 */
	public int rowId = 1;
	public TableLayout priceTable;
	public TableLayout serialTable;
	public TabHost tabHost;
	/**
	 * Last tapped price row; selectRow uses it to restore that row's stripe colour before a new
	 * row is highlighted.
	 */
	public TableRow selectedRow; 
	/**
	 * Unit chosen in the unit spinner; its id becomes lineData.priceCardRef.
	 */
	public ProductItem selectedUnit;
	/**
	 * Quantity read from the amount field; the plus and minus buttons and the save action each
	 * recompute it from the text.
	 */
	public double quantity;
    public List<HashMap> hiddenRows;
    /**
     * Read by showErrorDialog, which iterates it directly, so it must be non-null before that
     * dialog is shown.
     */
    public List<HashMap> errorRows;
    /**
     * recordId of the serial/lot row the context-menu actions apply to; compared with each
     * TransactionRecord's recordId and each SLTRANS row's LOGICALREF.
     */
    public int selectedSerialRef = 0;
	public MenuItem secMenuItem;
	/**
	 * Serial/lot rows of this line as shown in serialTable; refreshSerialTable writes the sum of
	 * their amounts into the quantity field, and save writes the posted ones into SLTRANS.
	 */
	public List<TransactionRecord> serialLines = new ArrayList<TransactionRecord>();
	/**
	 * Period number used to build the remote stock-line table name, padded to two digits, so 3
	 * becomes "03".
	 */
	public int periodRef = 0;
	/**
	 * Parsed from the header's DATE_ with the pattern yyyy-MM-dd; it stays null if parsing fails
	 * and is then passed to the resolver as null.
	 */
	public Date docDate;
	/**
	 * Payment plan written to the line's PAYDEFREF; seeded in setupPayPlanSpinner and updated by
	 * the payment-plan spinner.
	 */
	public int payPlanRef = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout must be inflated before any findViewById call below can find the tab host or
		// fields.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lines_entry);
		
		// The shared helper is fetched once and kept in a field because every handler below
		// queries through it.
		dbHelper = DbHelper.getInstance(this);
		
		// setup must run before addTab on a TabHost found by id; without it, adding the first tab
		// fails.
		tabHost = (TabHost) findViewById(R.id.tabhost);
		tabHost.setup();
		 
		//Tab 1
		TabHost.TabSpec spec1 = tabHost.newTabSpec("tag1");
		spec1.setContent(R.id.Tab1);
		spec1.setIndicator("Giriş");
		tabHost.addTab(spec1);
		
		//Tab 2
		TabHost.TabSpec spec2 = tabHost.newTabSpec("tag1");
		spec2.setContent(R.id.Tab2);
		spec2.setIndicator("Resim");
		tabHost.addTab(spec2);
		
		//Tab 3
		TabHost.TabSpec spec3 = tabHost.newTabSpec("tag3");
		spec3.setContent(R.id.Tab3);
		spec3.setIndicator("Fiyat");
		tabHost.addTab(spec3);
	
		//Tab 4
		TabHost.TabSpec spec4 = tabHost.newTabSpec("tag4");
		spec4.setContent(R.id.Tab4);
		spec4.setIndicator("Seri");
		tabHost.addTab(spec4);
		
		// Restyles all tabs on each change so the highlight colour follows the current tab.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
		    @Override
		    public void onTabChanged(String tabId) {
		    	styleTabs(tabHost);
		    }
		});	       
		// Initial styling; the listener only fires on later tab changes.
		styleTabs(tabHost);
		
		//Resim tabını kabul etmiyoruz
		tabHost.getTabWidget().getChildAt(1).setVisibility(View.GONE);
		
		// Missing extras fall back to null, 0 or false; a null docCode makes the contains calls
		// below throw.
		Intent intent = getIntent();
		docCode = intent.getStringExtra("DOC");
		itemRef = intent.getIntExtra("ITEMSREF", 0);
		changeMode = intent.getBooleanExtra("CHANGE", false);
		lineRef = intent.getIntExtra("LineReference", 0);
		paydefRef = getIntent().getIntExtra("BelgeOdemeId", 0);
		barcodeLineId = intent.getIntExtra("BarcodeUnitlineId", 0);
		
		// Styles the action bar with an empty title through the shared print helper.
		PrintHelper.styleActionBar(getActionBar(), "");
		
		//Fiyat sonuc tablosunu bildir
		priceTable = (TableLayout) findViewById(R.id.FiyatSonuc);		
		
		// These views all route to onClick, which dispatches on the view id.
		findViewById(R.id.edit_amount).setOnClickListener(this);
		findViewById(R.id.button_detract).setOnClickListener(this);
		findViewById(R.id.button_increase).setOnClickListener(this);
		findViewById(R.id.btnSonHareket).setOnClickListener(this);
		findViewById(R.id.btnFiyatSorgula).setOnClickListener(this);
		findViewById(R.id.btnCalcPrice).setOnClickListener(this);
		findViewById(R.id.btnCalcAmount).setOnClickListener(this);
		
		// Transaction code and client reference come from the header record of the shared session,
		// which must be a TransactionPoster whose header is already filled in.
		Integer trCode = ((TransactionPoster)OrderEnterActivity.session).record.findField("TRCODE").getIntValue();
		Integer clientRef = ((TransactionPoster)OrderEnterActivity.session).record.findField("CLIENTREF").getIntValue();
		
		try {
			// Header dates are stored as yyyy-MM-dd text; a parse failure is only logged.
			docDate = new SimpleDateFormat("yyyy-MM-dd").parse(((TransactionPoster)OrderEnterActivity.session).record.findField("DATE_").getStringValue());
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		
		// Customer data handed to the resolver; it stays empty when no CLCARD row matches
		// clientRef, and then even the payment definition entry is missing.
		HashMap<String, Object> clientData = new HashMap<String, Object>();
		Cursor csr = null;
		try {
			// The integer reference is concatenated into the SQL text; the cursor is closed in the
			// finally block even if reading fails.
			csr = dbHelper.queryCursor("SELECT CODE, SPECODE, PAYMENTREF FROM CLCARD WHERE LOGICALREF=" + clientRef);
		  	if (csr.moveToNext()) {
		  		clientData.put("caricode", csr.getString(0));
		  		clientData.put("carispecode", csr.getString(1));
		  		clientData.put("Paydefref", paydefRef);
		  	}
		  	
		} finally {
		  	if (csr != null) {
		  		csr.close();
		  	}
		}		

		// VAT rate editor: only the Done action stores the rate, and unparsable text sets it to
		// 0.0.
		EditText etKdvOran = (EditText) findViewById(R.id.etKdvOran);
		etKdvOran.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	    	@Override
	    	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	    		boolean handled = false;
	    		if (actionId == EditorInfo.IME_ACTION_DONE) {
	    			try {
	    				// Returning false afterwards leaves the keyboard's default Done handling
	    				// in place.
	    				lineData.vatRate = Double.parseDouble(((EditText)findViewById(R.id.etKdvOran)).getText().toString());
	    			}
	    			catch (Exception e) {  
	    				lineData.vatRate = 0.0;
	    			}  	    			
	    		}
				return handled;
	    	}
	    });
		
		// VAT inclusion spinner: the first label ("Hariç") maps to inclVat 0 and any other label
		// to 1.
		final Spinner spinKDV = (Spinner) findViewById(R.id.spKdv);
		
		List<String> vatList = new ArrayList<String>();
		vatList.add("Hariç");
		vatList.add("Dahil");
		ArrayAdapter<String> adapterKdv = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, vatList);
		adapterKdv.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinKDV.setAdapter(adapterKdv);
		spinKDV.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		      @Override
		      public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
		    	  lineData.inclVat = arg0.getItemAtPosition(position).toString() == "Hariç" ? 0 : 1;
		      }

		      @Override
		      public void onNothingSelected(AdapterView<?> arg0) {
		      }
		});		
		   
		// Order documents enable the spinner but hide its row for users without right 33; every
		// other document disables and hides it.
		if (docCode.contains("ORFICHE")) {
		   spinKDV.setEnabled(true);
		   if (!dbHelper.hasUserRight(HomeActivity.currentUser.code, 33, 0)) {
			   findViewById(R.id.llKdvDahilHaric).setVisibility(View.GONE);
		   }
		} else {
		   spinKDV.setEnabled(false);
		   findViewById(R.id.llKdvDahilHaric).setVisibility(View.GONE);
		}
			
		// Local value that shadows the field until it is copied into this.basePrice after both
		// branches.
		Double basePrice;
		
		// New-line branch: quantity starts at 1 and the whole price context is resolved from the
		// item, the price access keys, the customer data, the date, the document code, the
		// transaction code and the scanned barcode unit line.
		if (!changeMode) {
			((EditText) findViewById(R.id.edit_amount)).setText(Integer.toString(1));
			
			String priceAccessKeys = dbHelper.getAccessKeys(1, HomeActivity.currentUser.userId);
			PriceResolver priceManager = new PriceResolver(this);
			// resolve fills the resolver's own fields, which is why the object itself then becomes
			// lineData.
			priceManager.resolve(itemRef, priceAccessKeys, clientData, docDate, docCode, trCode.shortValue(), barcodeLineId);
			// The currency label below shows the base price rounded to 2 places with its currency
			// code, where "USD" and "EUR" are replaced by symbols, for any currency other than
			// 160, and the literal "TL" otherwise; the same expression is repeated in the edit
			// branch and the unit handler.
			lineData = priceManager;
			
			((TextView) findViewById(R.id.etPrice)).setText(String.valueOf(lineData.price));
	        
			((TextView) findViewById(R.id.tvOdemeTuru)).setText((lineData.currency != 160 ? PrintHelper.roundToPlaces(lineData.basePrice, 2) + " " + dbHelper.getCurrencyCode(lineData.currency).replace("USD", "$").replace("EUR", "€"):"TL"));
			((TextView) findViewById(R.id.etKdvOran)).setText(String.valueOf(lineData.vatRate));
			
			// Selects the spinner entry whose label matches the resolved inclVat, so 0 selects
			// "Hariç".
			for (int i = 0; i < adapterKdv.getCount(); i++) {
		        if (adapterKdv.getItem(i).toString().equals((lineData.inclVat == 0 ? "Hariç" : "Dahil"))) {
		        	spinKDV.setSelection(i);
		        	break; 
		        }
		    }
			
			((TextView) findViewById(R.id.etKdvOran)).setText(String.valueOf(lineData.vatRate));
			((TextView) findViewById(R.id.text_name)).setText(dbHelper.queryString("ITEMS", "NAME", "LOGICALREF=?", new String[] { String.valueOf(lineData.itemRef) }));
			((TextView) findViewById(R.id.text_code)).setText(dbHelper.queryString("ITEMS", "CODE", "LOGICALREF=?", new String[] { String.valueOf(lineData.itemRef) }));
	    	
			Cursor cursor = null;
	        try {
	        	// Reads the barcode for the resolved item and unit line; the loop breaks after its
	        	// first pass, so only the first row is used, and the label stays unchanged when
	        	// there is none.
	        	cursor = dbHelper.queryCursor("SELECT BARCODE FROM UNITBARCODE WHERE ITEMREF=" + lineData.itemRef + " AND UNITLINEREF=" + lineData.priceCardRef);
	     	  	while (cursor.moveToFirst()) {
	     	  		((TextView) findViewById(R.id.text_barcode)).setText("Barkod ( " + cursor.getString(cursor.getColumnIndex("BARCODE")) + " )");
	     	  		break;
	     	  	}
	        } finally {
	        	if (cursor != null) {
	        		cursor.close();
	        	}
	     	}	        

	        // In new mode the resolved price is used as is, without dividing by any unit ratio.
	        basePrice = lineData.price;
		}
		else {
			// Edit branch: the stored line is found by LOGICALREF equal to lineRef, so lineRef
			// must exist in the session's line table for the field reads below to work.
			Record addLineData = PrintHelper.findFirstInArray(((LineSet)((TransactionPoster)OrderEnterActivity.session).record.findField(getLineTableName()).getChildren()).items, new Predicate() {
				@Override
				public boolean test(Object item) {
					return ((Record)item).findField("LOGICALREF").getIntValue().equals(lineRef);
				}
			});
			
			// No resolve call here; only the item reference and its unit factors are loaded,
			// because every other value is copied from the stored line below.
			PriceResolver priceManager = new PriceResolver(this);
			priceManager.itemRef = itemRef;
			priceManager.loadUnitFactors();
			lineData = priceManager;
			
			((TextView) findViewById(R.id.text_name)).setText(dbHelper.queryString("ITEMS", "NAME", "LOGICALREF=?", new String[] { String.valueOf(lineData.itemRef) }));
			((TextView) findViewById(R.id.text_code)).setText(dbHelper.queryString("ITEMS", "CODE", "LOGICALREF=?", new String[] { String.valueOf(lineData.itemRef) }));
			((EditText) findViewById(R.id.edit_amount)).setText(String.valueOf(addLineData.findField("AMOUNT").getDoubleValue()));
			((EditText) findViewById(R.id.etLineExp)).setText(addLineData.findField("LINEEXP").getStringValue());
			
			// Each stored column maps onto a resolver field: PRCLISTREF to priceRef, USREF to
			// unitSetRef, UOMREF to priceCardRef, VATINC to inclVat, PRCURR to currency and
			// PRPRICE to basePrice.
			lineData.priceRef = addLineData.findField("PRCLISTREF").getIntValue();
			lineData.unitSetRef = addLineData.findField("USREF").getIntValue();
			lineData.vatRate = addLineData.findField("VAT").getDoubleValue();
			lineData.priceCardRef = addLineData.findField("UOMREF").getIntValue();
			lineData.price = addLineData.findField("PRICE").getDoubleValue();
			lineData.inclVat = addLineData.findField("VATINC").getIntValue();
			lineData.currency = addLineData.findField("PRCURR").getIntValue();
			lineData.basePrice = addLineData.findField("PRPRICE").getDoubleValue();
			// The tracking type is not stored on the line, so it is read from the item card.
			lineData.trackType = dbHelper.queryShort("ITEMS", "TRACKTYPE", "LOGICALREF=?", new String[] { String.valueOf(lineData.itemRef) }).shortValue();
			
			((TextView) findViewById(R.id.etPrice)).setText(String.valueOf(lineData.price));				
			((TextView) findViewById(R.id.tvOdemeTuru)).setText((lineData.currency != 160 ? PrintHelper.roundToPlaces(lineData.basePrice, 2) + " " + dbHelper.getCurrencyCode(lineData.currency).replace("USD", "$").replace("EUR", "€"):"TL"));
			((TextView) findViewById(R.id.etKdvOran)).setText(String.valueOf(lineData.vatRate));

			for (int i = 0; i < adapterKdv.getCount(); i++) {
		        if (adapterKdv.getItem(i).toString().equals((lineData.inclVat == 0 ? "Hariç" : "Dahil"))) {
		        	spinKDV.setSelection(i);
		        	break; 
		        }
		    }

			((TextView) findViewById(R.id.text_barcode)).setText("Barkod ( " + dbHelper.queryString("UNITBARCODE", "BARCODE", "ITEMREF=? AND UNITLINEREF=?", new String[] { String.valueOf(lineData.itemRef), String.valueOf(lineData.priceCardRef) })+" )");
			// Divides by the stored line's UINFO1/UINFO2 ratio to get the price of one ratio unit;
			// if the ratio is 12 and PRICE is 120, basePrice becomes 10.
			basePrice = (lineData.price / PrintHelper.ratio(addLineData.findField("UINFO1").getDoubleValue(), addLineData.findField("UINFO2").getDoubleValue()));
		}
		// Both branches converge here so the unit spinner handler can read the field.
		this.basePrice = basePrice;
 
		// Unit spinner over the resolver's unit factors, whose entries are ProductItem values.
		final Spinner spinner = (Spinner) findViewById(R.id.spUnit);
		ArrayAdapter<ProductItem> adapter =	new ArrayAdapter<ProductItem>(this, android.R.layout.simple_spinner_item,	lineData.unitFactors);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		      @Override
		      public void onItemSelected(AdapterView<?> parent,	View view, int position, long id) {
		        selectedUnit = (ProductItem) parent.getAdapter().getItem(position);
		        // The chosen unit becomes the line's UOMREF when saved.
		        lineData.priceCardRef = selectedUnit.id;

            	// Any manual price is replaced on each unit change: basePrice 10 with a unit ratio
            	// of 6 gives 60, and that ratio is also shown in tvUnit.
            	lineData.price = LinesEntryActivity.this.basePrice * PrintHelper.ratio(selectedUnit.price, selectedUnit.total);
    		    ((TextView) findViewById(R.id.etPrice)).setText(String.valueOf(lineData.price));
        		((TextView) findViewById(R.id.tvOdemeTuru)).setText((lineData.currency != 160 ? PrintHelper.roundToPlaces(lineData.basePrice, 2) + " " + dbHelper.getCurrencyCode(lineData.currency).replace("USD", "$").replace("EUR", "€"):"TL"));

        		((TextView) findViewById(R.id.tvUnit)).setText(PrintHelper.ratio(selectedUnit.price, selectedUnit.total)+"");
        	}
		      
		      @Override
		      public void onNothingSelected(AdapterView<?> arg0) {
		       
		      }
		    });
			
		// Preselects the unit whose id equals the current priceCardRef; with no match the spinner
		// keeps its first entry.
		if (lineData.unitFactors.size() != 0) {
			for (int i = 0; i < lineData.unitFactors.size(); i++) {
				if (lineData.unitFactors.get(i).id.equals(lineData.priceCardRef)) {
					spinner.setSelection(i);
					break;
				}					
			}
		}
		
		// The condition reads as (INVOICE or STFICHE with trCode 1) or (ORFICHE with trCode 2); in
		// those cases the purchase option is listed first, so it becomes the default selection.
		String[] baseItems = new String[] { "Son Satış Fiyatı", "Son Alış Fiyatı" };
	    if ((docCode.contains("INVOICE") || docCode.contains("STFICHE")) && trCode == 1 || 
	    		docCode.contains("ORFICHE") && trCode == 2) {
	    	baseItems =  new String[] { "Son Alış Fiyatı", "Son Satış Fiyatı" };
	    }
		final Spinner spinSonHareket = (Spinner) findViewById(R.id.spSonHareketTuru);
		List<String> list = new ArrayList<String>();
		for (String s:baseItems) 
			list.add(s);
		ArrayAdapter<String> adapterH = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		adapterH.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinSonHareket.setAdapter(adapterH);
		spinSonHareket.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		      @Override
		      public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
		      	 lastMoveType = arg0.getItemAtPosition(position).toString();
		      }
		      
		      @Override
		      public void onNothingSelected(AdapterView<?> arg0) {
		       
		      }
		    });
		
		// Same ordering rule for the defined-price list type, so the default matches the document
		// side.
		baseItems = new String[] { "Tanımlı Satış Fiyatları", "Tanımlı Alış Fiyatları" };
        if ((docCode.contains("INVOICE") || docCode.contains("STFICHE")) && trCode == 1 || 
        		docCode.contains("ORFICHE") && trCode == 2) {
        	baseItems = new String[] { "Tanımlı Alış Fiyatları", "Tanımlı Satış Fiyatları" };
        }
		
		final Spinner spinFiyatTuru = (Spinner) findViewById(R.id.spFiyatTuru);
		List<String> cyFiyatTuru = new ArrayList<String>();
		for (String s:baseItems) 
			cyFiyatTuru.add(s);
		ArrayAdapter<String> adapterF = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cyFiyatTuru);
		adapterF.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinFiyatTuru.setAdapter(adapterF);
		spinFiyatTuru.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		      @Override
		      public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
		    	  priceType = arg0.getItemAtPosition(position).toString();
		      }
		      
		      @Override
		      public void onNothingSelected(AdapterView<?> arg0) {
		       
		      }
		    });
		
		// Scope of the last-price query: this customer only or all customers.
		final Spinner spinMusteriVeyaTumu = (Spinner) findViewById(R.id.spMusteriVeyaTumu);
		List<String> cyFiyatSecimi = new ArrayList<String>();
		cyFiyatSecimi.add("Bu Müşteri");
		cyFiyatSecimi.add("Tüm Müşteriler");		
		ArrayAdapter<String> adapterM = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cyFiyatSecimi);
		adapterM.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinMusteriVeyaTumu.setAdapter(adapterM);
		spinMusteriVeyaTumu.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		      @Override
		      public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
		    	  customerScope = arg0.getItemAtPosition(position).toString();
		      }
		     
		      @Override
		      public void onNothingSelected(AdapterView<?> arg0) {
		       
		      }
		    });
		
		// Period spinner over the period lookup list; its selection sets periodRef.
		Spinner spinDonem = (Spinner) findViewById(R.id.spDonem);
		ArrayAdapter<IdNamePair> adapterD = new ArrayAdapter<IdNamePair>(
			this, android.R.layout.simple_spinner_item, dbHelper.getLookupList(
				ReportMenu.ReportFilter.Period, 0));
			adapterD.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinDonem.setAdapter(adapterD);
			spinDonem.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {

		      @Override
		      public void onItemSelected(AdapterView<?> av, View v, int i,
		          long n) {
		          IdNamePair selected = (IdNamePair)av.getAdapter().getItem(i);
		          periodRef = selected.id;
		        }

		        @Override
		        public void onNothingSelected(AdapterView<?> arg0) {
		          
		        }
		    });
		
		// Defaults to the active period and selects the first entry whose name contains that
		// number.
		periodRef = dbHelper.getActivePeriod();
	    for (int i=0; i<adapterD.getCount(); i++) {
	        if (adapterD.getItem(i).name.contains(String.valueOf(periodRef))) {
	        	spinDonem.setSelection(i); break;
	    	}
		}
		
		// Seri/lot tab only for items tracked with type 1 or 2, never for orders
		if (lineData.trackType != 2 && lineData.trackType != 1 || docCode.equals("ORFICHE"))
			tabHost.getTabWidget().getChildAt(3).setEnabled(false);
		else {
	    	// The serial table gets the "Sil"/"Miktar" context menu built in onCreateContextMenu.
	    	serialTable = (TableLayout) findViewById(R.id.tlSeri);
	    	registerForContextMenu(serialTable);

	    	if (changeMode) {
	    		int logicalRef = lineRef;
	    	
	    		// In edit mode, the edited line's SLTRANS children are narrowed with
	    		// StTransRefFilter to rebuild serialLines.
	    		List<Record> exportParam = PrintHelper.filterArray(((LineSet)((LineSet)((TransactionPoster)OrderEnterActivity.session).record.findField(getLineTableName()).getChildren()).getItem(((LineSet)((TransactionPoster)OrderEnterActivity.session).record.findField(getLineTableName()).getChildren()).indexOfLogicalRef(logicalRef)).findField("SLTRANS").getChildren()).items, 
	    				new StTransRefFilter(this, logicalRef));
	        		List<TransactionRecord> records = new ArrayList<TransactionRecord>();
	        		for (Record element : exportParam) {
	        			try {	
	        				String serino = "";
	        				String sertext = "";
	        				short serstate = 0; 
	        				try {
	        					StringBuilder strSQL = new StringBuilder();
	        					strSQL.append("SELECT CODE, NAME, STATE FROM SERILOTN");
	        					strSQL.append(" WHERE LOGICALREF=");
	        					strSQL.append(element.findField("SLREF").getIntValue());
	        				
	        					// Code, name and state come from the local SERILOTN row; if the
	        					// lookup fails they stay "", "" and 0.
	        					HashMap<String, Object> tempdata = dbHelper.queryRow(strSQL.toString());
	        					serino = (String) tempdata.get("CODE");	
	        					sertext = (String) tempdata.get("NAME");        					
	        					serstate = PrintHelper.toShortOrZero(tempdata.get("STATE"));
	        				}
	        				catch (Exception tan) {}
	        				
	        				// AMOUNT is passed twice; a row whose field reads throw is skipped
	        				// silently by the outer catch.
	        				records.add(new TransactionRecord(element.findField("LOGICALREF").getIntValue(), element.findField("INSLTRANSREF").getIntValue(), element.findField("STFICHEREF").getIntValue(), element.findField("STTRANSREF").getIntValue(), element.findField("ITEMREF").getIntValue(),
	        						element.findField("SLREF").getIntValue(), element.findField("SLTYPE").getIntValue().shortValue(), serstate, element.findField("AMOUNT").getDoubleValue(), serino, sertext, element.findField("INTRANSREF").getIntValue(), false, element.findField("UOMREF").getIntValue(), element.findField("UINFO1").getDoubleValue(), element.findField("UINFO2").getDoubleValue(), element.findField("AMOUNT").getDoubleValue()));
	        			} catch (Exception e) {  }  
	        		}	
	        		
	        		// Refreshing also overwrites the quantity field with the sum of the loaded
	        		// amounts.
	        		serialLines = records;
	        		refreshSerialTable();
	    		}

	    	// The camera button, the search button and Enter in the scan field are the three ways
	    	// to add serial/lot rows.
	    	Button bnSeriLotEkleCamera = (Button) findViewById(R.id.bnSeriLotEkleCamera);
	    	bnSeriLotEkleCamera.setOnClickListener(new ScanButtonListener(this));

			Button bnSeriLotSorgula = (Button) findViewById(R.id.bnSeriLotSorgula);
			bnSeriLotSorgula.setOnClickListener(new SerialLotSearchListener(this));
	
			EditText etSeriLotOkut = (EditText) findViewById(R.id.etSeriLotOkut);
			etSeriLotOkut.setOnKeyListener(new EnterKeyListener3(this, bnSeriLotSorgula));
	        					
		}
		
		// A line that already has child lines is treated as having discount lines, which hides the
		// discount menu items.
		if (changeMode && lineRef > 0) {
			Record childLine = PrintHelper.findFirstInArray(((LineSet)((TransactionPoster)OrderEnterActivity.session).record.findField(getLineTableName()).getChildren()).items, new Predicate() {
				@Override
				public boolean test(Object item) {
					return ((Record)item).findField("PARENTLNREF").getIntValue().equals(lineRef);
				}
			});
			
			if (childLine != null)
				hasParentLine = true;
		}
		
		// Without right 33 the price, the VAT rate and the price calculator are locked.
		if (!dbHelper.hasUserRight(HomeActivity.currentUser.code, 33, 0)) {
			((TextView) findViewById(R.id.etPrice)).setEnabled(false);
			((EditText) findViewById(R.id.etKdvOran)).setEnabled(false);
			((Button) findViewById(R.id.btnCalcPrice)).setEnabled(false);
		}
		
		// Focuses the quantity field with its text selected and asks for the soft keyboard, so
		// typing replaces the default quantity.
		final EditText etMiktar = (EditText)findViewById(R.id.edit_amount);
		etMiktar.setOnKeyListener(new EnterKeyListener2(this));
		
		etMiktar.setSelectAllOnFocus(true);
		etMiktar.selectAll();
		etMiktar.requestFocus();
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);	
		
		// Enter in the price field is handled by EnterKeyListener, and its text is selected on
		// focus.
		EditText etPrice = (EditText)findViewById(R.id.etPrice);
		etPrice.setOnKeyListener(new EnterKeyListener(this));
		etPrice.setSelectAllOnFocus(true);
		etPrice.selectAll();
		
		((Button)findViewById(R.id.btnCalcPrice)).getBackground().setColorFilter(Color.parseColor(HomeActivity.appColor), PorterDuff.Mode.SRC_ATOP);
		((Button)findViewById(R.id.btnCalcPrice)).setTextColor(Color.WHITE);

		((Button)findViewById(R.id.button_detract)).getBackground().setColorFilter(Color.parseColor(HomeActivity.appColor), PorterDuff.Mode.SRC_ATOP);
		((Button)findViewById(R.id.button_detract)).setTextColor(Color.WHITE);

		((Button)findViewById(R.id.btnCalcAmount)).getBackground().setColorFilter(Color.parseColor(HomeActivity.appColor), PorterDuff.Mode.SRC_ATOP);
		((Button)findViewById(R.id.btnCalcAmount)).setTextColor(Color.WHITE);
		
		((Button)findViewById(R.id.button_increase)).getBackground().setColorFilter(Color.parseColor(HomeActivity.appColor), PorterDuff.Mode.SRC_ATOP);
		((Button)findViewById(R.id.button_increase)).setTextColor(Color.WHITE);

		((Button)findViewById(R.id.btStock)).getBackground().setColorFilter(Color.parseColor(HomeActivity.appColor), PorterDuff.Mode.SRC_ATOP);
		((Button)findViewById(R.id.btStock)).setTextColor(Color.WHITE);
		
		// Must run after lineData and itemRef are set, because it seeds payPlanRef from the item
		// or from the stored line.
		setupPayPlanSpinner();
		
		// Shows the price-change limit of the line's price list row, and only when a price list
		// reference exists.
		if (lineData.priceRef != 0) {
			Short limitType = dbHelper.queryShort("PRCLIST", "PRCALTERTYP1", "LOGICALREF=?", new String[]{ String.valueOf(lineData.priceRef) });
			Double limitValue = dbHelper.queryDoubleValue("PRCLIST", "PRCALTERLMT1", "LOGICALREF=?", new String[]{ String.valueOf(lineData.priceRef) });
			
			// A missing type or value, or a zero value, means no limit, so the row is hidden.
			if ((limitType == null || limitValue == null) || (limitValue == 0)) {
				findViewById(R.id.llPriceChangeLimit).setVisibility(View.GONE);
			} else {
				// Type 0 is a percentage such as "%10.0"; other types show an amount formatted to
				// the user's decimal count, followed by " TL ".
				String txt = (limitType == 0 ? "%" + limitValue : String.format("%." + HomeActivity.currentUser.decimals + "f", limitValue) + " TL ");
				((EditText) findViewById(R.id.tvPriceChangeLimitValue)).setText(txt);
				findViewById(R.id.tvPriceChangeLimitValue).setEnabled(false);
			}			
		} else {
			findViewById(R.id.llPriceChangeLimit).setVisibility(View.GONE);
		}
	}
	
	/**
	 * True only for the codes 6, 7, 8, 11, 12, 25 and 51; the Short is unboxed, so a null argument
	 * throws.
	 */
	public boolean isStockMovementType(Short arg) {
		return (arg == 6 || arg == 7 || arg == 8 || arg == 11 ||					
				arg == 12 || arg == 51 || arg == 25);			
	}
	
	/**
	 * Only the exact code "ORFICHE" uses the order line table; every other code uses STLINE.
	 */
	public String getLineTableName() {
		return docCode.equals("ORFICHE") ? "ORFLINE" : 
													    	   "STLINE";
	}
	
    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
    	    // Minus button: empty text counts as 1 and the result never drops below 1, so 1 stays
    	    // 1 and 3.5 becomes 2.5; non-numeric text throws.
    	    case R.id.button_detract: {
        		double val =	Double.parseDouble(((EditText) findViewById(R.id.edit_amount)).getText().toString().length() != 0 ? ((EditText) findViewById(R.id.edit_amount)).getText().toString() : "1");
        		quantity = val;
        		quantity += -1;
        		if (quantity < 0 || quantity == 0)
        			quantity = 1;
        		((EditText) findViewById(R.id.edit_amount)).setText(Double.toString(quantity));
            break;
    		}

    		// Plus button: empty text counts as 0, so the first press gives 1.0.
    		case R.id.button_increase: {
    			double val =	Double.parseDouble(((EditText)findViewById(R.id.edit_amount)).getText().toString().length()!=0?((EditText)findViewById(R.id.edit_amount)).getText().toString():"0");
    			quantity = val;
    			quantity +=	1;
    			((EditText) findViewById(R.id.edit_amount)).setText(Double.toString(quantity));
            break;
    		}
    		
    		case R.id.btnFiyatSorgula: {
    			// The user needs right 49 to list purchase prices and right 50 to list sales
    			// prices; without it a toast is shown and nothing is queried.
    			if (priceType.contains("Alış") && !dbHelper.hasUserRight(HomeActivity.currentUser.code, 49, 0) || 
    					priceType.contains("Satış") && !dbHelper.hasUserRight(HomeActivity.currentUser.code, 50, 0)) {
    				Toast.makeText(LinesEntryActivity.this, "Listeleme yetkisiniz bulunmamaktadır !..  ", Toast.LENGTH_LONG).show();
    	    		break;
    			}

        		try {
        			Integer etyp = 0;
        			Byte type = 1;
        			
        			// Purchase lists use access-key type 123 and price type 1; sales lists use 124
        			// and price type 2.
        			if (priceType.contains("Alış")) {
        				etyp = 123;
    					type = 1;
        			} else {
        				etyp = 124;
        				type = 2;
        			}
        			
        			// An empty key list leaves the CYPHCODE filter out of the query.
        			String acExpr = dbHelper.getAccessKeys(etyp, HomeActivity.currentUser.userId);
        			
        			// Builds the price-list query for the item, joined to unit lines and payment
        			// plans and ordered by descending priority; loadTempTable runs it directly on
        			// the local database.
        			StringBuilder strSQL = new StringBuilder();
        			strSQL.append("SELECT COALESCE(PAYPLANS.CODE, '') ODEME_KODU, ");
        			strSQL.append("PRCLIST.PRICE FIYAT, ");
        			strSQL.append("PRCLIST.INCVAT, ");
        			strSQL.append("PRCLIST.GRPCODE PRC_GRPCODE,");
        			strSQL.append("UNITSETL.CODE BIRIM, ");
        			strSQL.append("PRCLIST.CLIENTCODE CH_KODU, ");
        			strSQL.append("PRCLIST.CLSPECODE OZEL_KODU, ");
        			strSQL.append("PRCLIST.PRIORITY ONCELIK, ");
        			strSQL.append("PRCLIST.ORDERNR SIRA_NO, ");
        			strSQL.append("UNITSETL.LINENR");
                	strSQL.append(" FROM PRCLIST LEFT OUTER JOIN UNITSETL");
                	strSQL.append(" ON PRCLIST.UOMREF");
                	strSQL.append("=UNITSETL.LOGICALREF");
                	
                	strSQL.append(" LEFT OUTER JOIN PAYPLANS ON PRCLIST.PAYPLANREF=PAYPLANS.LOGICALREF");
        			
        			strSQL.append(" WHERE (PRCLIST.PTYPE=");
        			strSQL.append(type).append(") AND (PRCLIST.CARDREF = ");
        			strSQL.append(String.valueOf(itemRef)).append(") ");
        			strSQL.append((acExpr.length() != 0) ? "AND (PRCLIST.CYPHCODE IN(" + acExpr + "))" : " ");
    				strSQL.append("ORDER BY PRCLIST.PRIORITY DESC");
    				
    				// Any exception is swallowed without a message; only memory exhaustion shows a
    				// toast.
    				loadTempTable("TEMP_DEFPRICE", strSQL.toString());
        		} catch (Exception df) {			
    			} catch (OutOfMemoryError e) {
    				Toast.makeText(LinesEntryActivity.this, new StringBuilder().append("HATA :").append(e.toString()).toString(), Toast.LENGTH_LONG).show();
        		}
            break;
    		}
    		
    		// Both calculator buttons share this path; the request code tells onActivityResult
    		// which field receives the result.
    		case R.id.btnCalcPrice:
    		case R.id.btnCalcAmount: { 
    			int reqCode = 0;
    			
    			String priceStr = "0";
    			
    			if (v.getId() == R.id.btnCalcPrice) {
    				priceStr = ((EditText) findViewById(R.id.etPrice)).getText().toString();
    				reqCode = 571;
    			}
    			if (v.getId() == R.id.btnCalcAmount) {
    				priceStr = ((EditText) findViewById(R.id.edit_amount)).getText().toString();
    				reqCode = 572;
    			}    			
    			
    			// Empty text is sent as 0; any other non-numeric text makes parseDouble throw.
    			priceStr = (priceStr.length() != 0 ? priceStr : "0");
    			
     		    Intent intent = new Intent(this, CalculatorActivity.class);
     		    intent.putExtra("NUMBER_RESULT", Double.parseDouble(priceStr));
     		    // The result arrives in onActivityResult under request code 571 or 572.
     		    startActivityForResult(intent, reqCode);
    			break;
    		}
    		
    		case R.id.btnSonHareket: {
    			String result = "";
    			// Purchase history uses transaction code 1 and sales history uses 7 and 8, as an
    			// IN list.
    			if (lastMoveType.contains("Alış")) {
    				result = "1";
    			}
    			if (lastMoveType.contains("Satış")) {
    				result = "7,8";
    			}

    			// Rights 47 and 48 guard purchase and sales history in the same way as the
    			// defined-price lookup.
    			if (lastMoveType.contains("Alış") && !dbHelper.hasUserRight(HomeActivity.currentUser.code, 47, 0) || 
    					lastMoveType.contains("Satış") && !dbHelper.hasUserRight(HomeActivity.currentUser.code, 48, 0)) {
    				Toast.makeText(LinesEntryActivity.this, "Listeleme yetkisiniz bulunmamaktadır !..  ", Toast.LENGTH_LONG).show();
        			break;
    			}

    			String iocodes = "";
    			String gir = String.valueOf(result);        			
    			if (gir.substring(0, 1) == "1") {
    				gir = "1" + ",14";
    			}
    			iocodes = gir;
    			
    			// Access keys of type 26 restrict the customer card join.
    			String acExpr = dbHelper.getAccessKeys(26, HomeActivity.currentUser.userId);
    			
    			// Remote query for the 13 newest stock lines of the item; NET is the line net
    			// divided by the amount, so a net of 90 over 3 units gives 30.
    			StringBuilder strSQL = new StringBuilder();
    			strSQL.append("SELECT TOP 13 PREFIXLINE.DATE_ AS 'TARIH', PREFIXLINE.PRICE AS 'FIYAT', PREFIXLINE.LINENET / PREFIXLINE.AMOUNT AS 'NET',");
    			strSQL.append("CASE PREFIXLINE.VATINC WHEN 0 THEN 'HARIC' ELSE 'DAHIL' END AS 'KDV',");
    			strSQL.append("UNITSETL.CODE AS 'BIRIM', CLCARD.DEFINITION_ AS 'UNVAN', UNITSETL.LINENR");
    			// The table name is composed from the firm database name and the two-digit period,
    			// so the period spinner chooses which year's lines are read.
    			strSQL.append(" FROM ").append(dbHelper.getFirmDbName()).append(".dbo.LG_FFF_").append(PrintHelper.padWith(String.valueOf(periodRef), 2, '0')).append("_").append("STLINE").append(" PREFIXLINE WITH (NOLOCK) LEFT OUTER JOIN "); 
   				strSQL.append(dbHelper.getFirmDbName()).append(".dbo.LG_FFF_UNITSETL UNITSETL WITH (NOLOCK) ON PREFIXLINE.UOMREF=UNITSETL.LOGICALREF LEFT OUTER JOIN ");
   				strSQL.append(dbHelper.getFirmDbName()).append(".dbo.LG_FFF_CLCARD CLCARD WITH (NOLOCK) ");
   				// The access filter sits in the LEFT JOIN condition, so it blanks the customer
   				// columns rather than dropping lines.
   				strSQL.append(" ON PREFIXLINE.CLIENTREF=CLCARD.LOGICALREF ").append((acExpr.length() != 0) ? "AND (CLCARD.CYPHCODE IN(" + acExpr + "))" : " ");
    			strSQL.append("WHERE (PREFIXLINE.LINETYPE IN(0,5)) AND (PREFIXLINE.TRCODE IN (").append(iocodes).append(") ) AND (PREFIXLINE.STOCKREF = ").append(itemRef).append(") ");
    			
    			// "This customer" adds a client filter only when the header has a positive client
    			// reference.
    			if (customerScope.contains("Bu Müşteri")) {
    				int clicode = ((TransactionPoster)OrderEnterActivity.session).record.findField("CLIENTREF").getIntValue();
    				if (clicode > 0) {
    					strSQL.append((" AND (PREFIXLINE.CLIENTREF=") + clicode + ") ");
    				}
    			}
    			strSQL.append("ORDER BY PREFIXLINE.DATE_ DESC");
    			String query = strSQL.toString();

        		try {
        			if (query == null) {
        				Toast.makeText(LinesEntryActivity.this, "Sorgu seçilmeli. ", Toast.LENGTH_LONG).show();
        				break;
        			}

        			// The task copies the remote result into TEMP_LASTPRICE, and the callback then
        			// renders that table.
        			QueryTask task = new QueryTask(this, query, "TEMP_LASTPRICE", true);
        			task.execute();

        			task.callback = new QueryTask.Callback() {
        				@Override
        				public void onResult(boolean flag) {
        					if (flag) {
        						loadTempTable("TEMP_LASTPRICE", null);
        					}
        				}
        			};
        		} catch (Exception df) {   		
			} catch (OutOfMemoryError e) {
				Toast.makeText(LinesEntryActivity.this, new StringBuilder().append("HATA :").append(e.toString()).toString(), Toast.LENGTH_LONG).show();
    		}
            break;
    	}

    		default:
    			break;
    }
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode,Intent intent) {
	super.onActivityResult(requestCode, resultCode, intent); 
	// Cancelled calculator or scanner results are ignored.
	if (resultCode == RESULT_OK) {
 	   // handle scan result
 	   String scanResult = intent.getStringExtra("SCAN_RESULT");
 	   // Price results of 0 are accepted, while amount results must be positive, so a zero
 	   // quantity can never be entered this way.
 	   if (requestCode == 571 || requestCode == 572) {
 		   Double result = intent.getDoubleExtra("NUMBER_RESULT", 0);
 		   if (requestCode == 571 && result >= 0) {
 			   ((EditText)findViewById(R.id.etPrice)).setText(String.valueOf(result));
 		   }
 		   if (requestCode == 572 && result > 0) {
 			   ((EditText)findViewById(R.id.edit_amount)).setText(String.valueOf(result));
 		   }
 	   }
 	   // we have a result
 	   if (requestCode == 0) {
 		  // Request code 0 carries a scanned code: it is placed in the serial field and an Enter
 		  // key is dispatched so the field's key listener runs the search.
 		  EditText edit = (EditText)findViewById(R.id.etSeriLotOkut);
 		  edit.setText(scanResult);
 		  edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
 	   }
 	  
 	   if (requestCode == 101 || requestCode == 102) {
 		  throw null;
 	   }
 	}
 }

	/**
	 * Paints every tab in the app colour with a white title, then gives the current tab a fixed
	 * highlight colour.
	 */
	public void styleTabs(TabHost tabHost) {
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++)
			{
			    tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor(HomeActivity.appColor)); // unselected
			    TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title); //Unselected Tabs
			    tv.setTextColor(Color.parseColor("#ffffff"));
			}

		tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundColor(Color.parseColor("#FF8CB39F")); // selected

	}
	
	@SuppressWarnings("deprecation")
	public void loadTempTable(String tableName, String query) {

		// Every call resets the row numbering and clears the result table, even for the stock
		// branch, which does not draw into it.
		rowId = 1;
		priceTable.removeAllViews();

		JSONObject jsonRowData = null;
		JSONArray jsonArray = null;
		
		try {
			// Defined prices: the given query runs on the local database and each row becomes a
			// JSON object keyed by the column titles.
			if (tableName.equals("TEMP_DEFPRICE")) { 

				List<DocumentInfo> docInfos = new ArrayList<DocumentInfo>();
			    docInfos.add(new DocumentInfo("Odeme_Kodu", "col1", 120, false, ""));
				docInfos.add(new DocumentInfo("Fiyat", "col2", 120, true, ""));
				docInfos.add(new DocumentInfo("Kdv", "col3", 120, false, ""));
				docInfos.add(new DocumentInfo("Birim", "col4", 150, false, ""));
				docInfos.add(new DocumentInfo("Cari_Kodu", "col5", 130, false, ""));
			    docInfos.add(new DocumentInfo("Özel_Kod", "col6", 130, false, ""));
				docInfos.add(new DocumentInfo("Öncelik", "col7", 120, false, ""));
				docInfos.add(new DocumentInfo("Sıra_No", "col8", 120, false, ""));
				docInfos.add(new DocumentInfo("Grup Kodu", "col9", 120, false, ""));

				jsonArray = new JSONArray();
					
    			SQLiteDatabase db = dbHelper.getWritableDatabase();
    			Cursor cursor = db.rawQuery(query, null);
    			// An empty result leaves the table cleared and shows no toast.
    			if (cursor.moveToFirst()) {
	    			do {									
						jsonRowData = new JSONObject();
						try {
							jsonRowData.put(docInfos.get(0).title, cursor.getString(cursor.getColumnIndex("ODEME_KODU"))); 
							jsonRowData.put(docInfos.get(1).title, PrintHelper.roundToPlaces(cursor.getDouble(cursor.getColumnIndex("FIYAT")),2));
							// INCVAT 1 is shown as "Dahil" and any other value as "Hariç".
							jsonRowData.put(docInfos.get(2).title, cursor.getInt(cursor.getColumnIndex("INCVAT")) == 1 ? "Dahil" : "Hariç"); 
							jsonRowData.put(docInfos.get(3).title, cursor.getString(cursor.getColumnIndex("BIRIM"))); 
							jsonRowData.put(docInfos.get(4).title, cursor.getString(cursor.getColumnIndex("CH_KODU")));
							jsonRowData.put(docInfos.get(5).title, cursor.getString(cursor.getColumnIndex("OZEL_KODU"))); 
							jsonRowData.put(docInfos.get(6).title, cursor.getInt(cursor.getColumnIndex("ONCELIK"))); 
							jsonRowData.put(docInfos.get(7).title, cursor.getInt(cursor.getColumnIndex("SIRA_NO"))); 
							jsonRowData.put(docInfos.get(8).title, cursor.getString(cursor.getColumnIndex("PRC_GRPCODE")));
							
						} catch (JSONException e) { 
							e.printStackTrace();
						} 
						jsonArray.put(jsonRowData);		
	    			} while (cursor.moveToNext());
	    		}
    			cursor.close();

				// fillPriceTable draws the header and rows only when at least one row was read.
				if (jsonArray.length() != 0)
					fillPriceTable(docInfos, jsonArray, priceTable);				
			}
			else if (tableName.equals("TEMP_LASTPRICE")) {
				
				List<DocumentInfo> docInfos = new ArrayList<DocumentInfo>();
			    docInfos.add(new DocumentInfo("Tarih", "col1", 120, false, ""));
				docInfos.add(new DocumentInfo("Birim Fiyat", "col2", 120, true, ""));
				docInfos.add(new DocumentInfo("Birim Fiyat(NET)", "col3", 120, true, ""));
				docInfos.add(new DocumentInfo("Kdv", "col4", 150, false, ""));
				docInfos.add(new DocumentInfo("Birim", "col5", 130, false, ""));
				docInfos.add(new DocumentInfo("Cari", "col6", 130, false, ""));
				docInfos.add(new DocumentInfo("Linenr", "col7", 220, false, ""));

				jsonArray = new JSONArray();

    			SQLiteDatabase db = dbHelper.getWritableDatabase();
    			// Last prices: the query argument is ignored, and the temp table filled by
    			// QueryTask is read back in ascending date order.
    			Cursor cursor = db.rawQuery("SELECT * FROM TEMP_LASTPRICE ORDER BY TARIH", null);
    			if (cursor.moveToFirst()) {
	    			do {
						jsonRowData = new JSONObject();
						try {
							// Dates are converted from the default format to Turkish and cut to
							// the first 10 characters.
							jsonRowData.put(docInfos.get(0).title, DbHelper.formatDate(cursor.getString(cursor.getColumnIndex("TARIH")), ReportMenu.Language.def, ReportMenu.Language.tr).substring(0, 10));
							jsonRowData.put(docInfos.get(1).title, PrintHelper.roundToPlaces(cursor.getDouble(cursor.getColumnIndex("FIYAT")),2));
							jsonRowData.put(docInfos.get(2).title, PrintHelper.roundToPlaces(cursor.getDouble(cursor.getColumnIndex("NET")),2));
							jsonRowData.put(docInfos.get(3).title, cursor.getString(cursor.getColumnIndex("KDV"))); 
							jsonRowData.put(docInfos.get(4).title, cursor.getString(cursor.getColumnIndex("BIRIM"))); 
							jsonRowData.put(docInfos.get(5).title, cursor.getString(cursor.getColumnIndex("UNVAN")));
							jsonRowData.put(docInfos.get(6).title, cursor.getString(cursor.getColumnIndex("LINENR")));
						} catch (JSONException e) { 
							e.printStackTrace();
						} 
						jsonArray.put(jsonRowData);					
	    			} while (cursor.moveToNext());
	    		}
    			cursor.close();
				
				if (jsonArray.length() != 0)
					fillPriceTable(docInfos, jsonArray, priceTable);
			}
			else if (tableName.equals("TEMP_GNTOTST")) {
				// Stock: both labels are cleared first, so a failed or empty query leaves them
				// blank rather than showing stale numbers.
				TextView etAmount = (TextView) findViewById(R.id.tvFiili);
				etAmount.setText("");
				etAmount = (TextView) findViewById(R.id.tvGercek);
				etAmount.setText("");
				
			    SQLiteDatabase db = dbHelper.getWritableDatabase();
			    Cursor cursor = db.rawQuery(query, null);
			    if (cursor.moveToFirst()) {
			    	try {
			    		double onhand =  cursor.getDouble(cursor.getColumnIndex("ONHAND"));
			    		// Only the first row is used; the on-hand figure gets pending outgoing
			    		// added back and pending incoming taken away.
			    		double conhand = cursor.getDouble(cursor.getColumnIndex("ONHAND")) + cursor.getDouble(cursor.getColumnIndex("TEMPOUT")) - cursor.getDouble(cursor.getColumnIndex("TEMPIN"));
			    		// Reserved quantity is subtracted: 100 on hand, 5 out, 3 in and 10
			    		// reserved gives 102 and then 92.
			    		double saleableamount = conhand + (cursor.getDouble(cursor.getColumnIndex("RESERVED")) * -1);

			    		etAmount = (TextView) findViewById(R.id.tvFiili);
			    		etAmount.setText(String.valueOf(onhand));
			    		etAmount = (TextView) findViewById(R.id.tvGercek);
			    		etAmount.setText(String.valueOf(saleableamount));
			    	} catch (Exception ex) {
			    		
			    	}
	    		}
	    		cursor.close();
	    	}
		} catch (OutOfMemoryError e) {
			Toast.makeText(LinesEntryActivity.this, new StringBuilder().append("HATA :").append(e.toString()).toString(), Toast.LENGTH_LONG).show();
		}
    }

	/**
	 * The stock query has a %s placeholder that receives a remote view name or a local table name,
	 * depending on the setting.
	 */
	public void GetBtStock(View arg) {
		String strSQL = new String();
		// The warehouse comes from the header's SOURCEINDEX, and -1 is used when docCode is null.
		Short inven = docCode != null ? ((TransactionPoster)OrderEnterActivity.session).record.findField("SOURCEINDEX").getIntValue().shortValue() : -1;

		strSQL = "SELECT INVENNO, STOCKREF, ONHAND,TEMPIN, TEMPOUT, RESERVED FROM %s WHERE (STOCKREF IN (" + String.valueOf(lineData.itemRef) + ") ) AND (INVENNO = " + String.valueOf(inven) + ")";

		try {
			if (strSQL == null) {
				Toast.makeText(LinesEntryActivity.this, "Sorgu seçilmeli. ", Toast.LENGTH_LONG).show();
				return;
			}

			// With the setting enabled, the remote view result is copied into TEMP_GNTOTST and
			// read back in the callback.
			if (MyApplication.settings.enabled) {
				strSQL = String.format(strSQL, dbHelper.getFirmDbName() + ".dbo.LV_FFF_DD_GNTOTST");

				QueryTask task = new QueryTask(this, strSQL, "TEMP_GNTOTST", true);
				task.execute();

				task.callback = new QueryTask.Callback() {
					@Override
					public void onResult(boolean flag) {
						if (flag) {
							loadTempTable("TEMP_GNTOTST", "SELECT * FROM TEMP_GNTOTST");
						}
					}
				};
			} else {
				// Otherwise the query runs directly against the local table named by the firm
				// database name followed by GNTOTST.
				strSQL = String.format(strSQL, dbHelper.getFirmDbName() + "GNTOTST");
				loadTempTable("TEMP_GNTOTST", strSQL);
			}
		} catch (Exception ie) {
			Toast.makeText(LinesEntryActivity.this, new StringBuilder().append("HATA :").append(ie.toString()).toString(), Toast.LENGTH_LONG).show();
		} catch (OutOfMemoryError e) {
			Toast.makeText(LinesEntryActivity.this, new StringBuilder().append("HATA :").append(e.toString()).toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Loads the item picture: the remote document row for this item is copied into TEMP_FIRMDOC,
	 * then decoded in the callback.
	 */
	public void GetFile(View arg) {
		StringBuilder strSQL = new StringBuilder();
		final ImageView image=(ImageView) findViewById(R.id.ivReportRectan);

		// The LDATA column holds Base64 text that is decoded into bitmap bytes.
		strSQL.append("SELECT LDATA FROM ").append(dbHelper.getFirmDbName()).append(".dbo.LG_FFF_FIRMDOC ITMSM WITH (NOLOCK) WHERE INFOTYP=20 AND DOCTYP=0 AND DOCNR=11 AND INFOREF=").append(itemRef);
		
		QueryTask task = new QueryTask(this, strSQL.toString(), "TEMP_FIRMDOC", true);
		task.execute();

		task.callback = new QueryTask.Callback() {
			@Override
			public void onResult(boolean flag) {
				if (flag) {
					Cursor cursor = dbHelper.getWritableDatabase().rawQuery("SELECT * FROM TEMP_FIRMDOC", null);
					
		    		if (cursor.moveToFirst()) {
			    			try {
		    			  		// Decoding failures and memory exhaustion are both swallowed, so
		    			  		// the image simply stays unchanged.
		    			  		byte[] decodedByte = Base64.decode(cursor.getString(cursor.getColumnIndex("LDATA")), Base64.DEFAULT);
		    			  	    Bitmap bitmap = BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
		    	           image.setImageBitmap(bitmap);
		    				 
		    			  	} catch (Exception ex) {
		    			  		
		    			  	} catch (OutOfMemoryError ex) {

		    			  	}
		    	    }
					
					cursor.close();
				}
			}
		};
	}
	
	/**
	 * Restores the previous row's stripe from its id parity, matching fillPriceTable while
	 * numbering starts at 1: row 1 is odd and dark gray, row 2 is even and black.
	 */
	public static void selectRow(LinesEntryActivity instance, View row) {
		if(instance.selectedRow != null) {
			instance.selectedRow.setBackgroundColor((instance.selectedRow.getId()%2==0) 	   ? 	Color.BLACK : Color.DKGRAY);
		} 		  
		
		instance.selectedRow = (TableRow)row;
	}

    /**
     * Header row: a leading "Key " cell over the row-number column, then one cell per column
     * definition.
     */
    public final void addHeaderRow(List<DocumentInfo> docInfos,TableLayout table) {
    	TableRow rowHeader = null;
		TextView head = null;

    	try {
			rowHeader = new TableRow(this);
			head = new TextView(this);
			head.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT,1f));
			head.setText("Key ");
			rowHeader.addView(head);
		    rowHeader.setBackgroundColor(Color.LTGRAY);
			
		    for (int j = 0; j < docInfos.size(); j++) {
			    head = new TextView(this);
			    head.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT,1f));
			    head.setText(docInfos.get(j).code);
			    head.setId(cellId);
			    head.setTextColor(Color.WHITE);
			    
			    // A width of 0 hides the column, but it still occupies a cell so data cells stay
			    // aligned by index.
			    if (docInfos.get(j).count == 0)
			    	head.setVisibility(View.GONE);				
	
			    rowHeader.addView(head);
				cellId++;
		    }    		 
		
			table.addView(rowHeader);
		} catch (Exception df) {				
		}
    }
    
    @Override
    public void accept(Object disc) {
        // Callback from the discount dialog; null leaves the current discounts unchanged.
        if (disc != null) {        	
            discounts = (ArrayList<PriceRecord>)disc;

            String dis = "";
            for (int i=0; i< discounts.size(); i++) {
            	dis = dis + discounts.get(i).name + " %"+discounts.get(i).price+"\r\n";
            }
            
            // Worked example: price 118 with 18% VAT included is reduced to 100 before
            // discounting.
            Double newPrice = lineData.price;
            // discounts are applied to the price without VAT
            if (lineData.inclVat == 1) {
            	newPrice = newPrice / ((lineData.vatRate + 100.0) / 100.0);
            }

            // Discounts compound: 10% then 5% turns 100 into 90 and then 85.5.
            for (int i=0; i< discounts.size(); i++) {
            	newPrice = newPrice - discounts.get(i).price * newPrice / 100.0;
            }            	  

            // VAT is added back for inclusive prices, so 85.5 becomes 100.89 and is shown as "[
            // 100.89 ]".
            if (lineData.inclVat == 1) {
            	newPrice = (lineData.vatRate + 100.0) / 100.0 * newPrice;
            }
            
            ((TextView) findViewById(R.id.tvnewprice)).setText("["+" "+Double.toString(PrintHelper.roundToPlaces(newPrice.doubleValue(), 2))+" ]");            		
            ((TextView) findViewById(R.id.Iskontolar)).setText(dis);
            ((TextView) findViewById(R.id.etPrice)).setText(Double.toString(lineData.price));
            ((TextView) findViewById(R.id.etPrice)).setPaintFlags(((TextView) findViewById(R.id.etPrice)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }
 
	/**
	 * Draws a header and striped rows into the given table; tapping a row copies its price into
	 * the price field.
	 */
	public final void fillPriceTable(List<DocumentInfo> docInfos, JSONArray table, TableLayout tlResult)  {

		int counter = 0;
		TextView col = null;
		int rowColor = 0;

		try {
			addHeaderRow(docInfos, tlResult);

			rowColor = Color.BLACK;
			
			for (int i = 0; i < table.length(); i++) {
				final TableRow row = new TableRow(this);
				row.setOnClickListener(new View.OnClickListener() {
		            @Override  
		            public void onClick(View v) {
	                	// Child 0 is the row number, so child 2 is the second column, which is the
	                	// price in both lookups; its text carries a trailing space, which
	                	// parseDouble ignores at save.
	                	try {
			                	((EditText) findViewById(R.id.etPrice)).setText(((TextView) row.getChildAt(2)).getText().toString());
			                	PrintHelper.showToast(LinesEntryActivity.this, "Fiyat seçildi !..");
	                	} catch (Exception curs) {
	                		
	                	}
		            	
	                	selectRow(LinesEntryActivity.this, v);
	                	v.setBackgroundColor(Color.rgb(245,92,44));	                	
		            }});  

				col = new TextView(this);
				col.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT,1f));
				// rowId keeps growing across the rows of one call, and selectRow relies on it for
				// the stripe colour.
				col.setText(String.valueOf(rowId));
				row.setId(rowId);
				row.addView(col);

				// Stripes start dark gray because rowColor starts black, matching the parity used
				// by selectRow.
				if(rowColor == Color.BLACK) {
					row.setBackgroundColor(Color.DKGRAY);
					rowColor = Color.DKGRAY;
				} else {
					row.setBackgroundColor(Color.BLACK);
					rowColor = Color.BLACK;
				}			    
				
				rowId++;
				
			    for (int j = 0; j < docInfos.size(); j++) {
				    col = new TextView(this);
				    col.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT,1f));
				    if (docInfos.get(j).active) 
				    	col.setGravity(Gravity.RIGHT);
				    // Columns flagged active are right-aligned; missing JSON keys render as an
				    // empty string.
				    col.setText(table.getJSONObject(i).optString(docInfos.get(j).title) + " ");
				    col.setId(cellId);
				    col.setTextColor(Color.WHITE);
				    
				    if (docInfos.get(j).count == 0)
				    	col.setVisibility(View.GONE);				
				
				    row.addView(col);
					cellId++;
			    }
			    
			    counter++;
			    tlResult.addView(row);
			}
			
			// Errors inside the loop are swallowed, so this count toast appears only when every
			// row was drawn.
			Toast.makeText(LinesEntryActivity.this, counter+" tane satır listelendi", Toast.LENGTH_LONG).show();

		} catch (Exception df) {				
		}	catch (OutOfMemoryError oof) {
			Toast.makeText(LinesEntryActivity.this, new StringBuilder().append("Hata : ").append(oof.toString()).toString(), Toast.LENGTH_SHORT).show();
		}

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.lines_entry, menu);
		secMenuItem = menu.findItem(R.id.sec);
		
		return true;
	} 
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// A line with child lines must not get a second discount set, so both discount actions are
		// hidden.
		if (hasParentLine) {
	        MenuItem itm = menu.findItem(R.id.orderDefDiscount);
	        itm.setVisible(false);
	        itm = menu.findItem(R.id.orderFreeDiscount);
	        itm.setVisible(false);
		}

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String error = "";
		// Handle item selection
		switch (item.getItemId()) {
		// Save action: parse, validate, then write the line, its discount lines and its serial/lot
		// rows into the session.
		case R.id.sec:
			double prickDeger = 0;
			try {
				// An unparsable price becomes 0 rather than blocking the save.
				prickDeger = Double.parseDouble(((EditText)findViewById(R.id.etPrice)).getText().toString());
			} catch (Exception curs) {
				prickDeger = 0;
			}
			
			try {
				quantity = Double.parseDouble(((EditText)findViewById(R.id.edit_amount)).getText().toString());
			} catch (Exception curs) {
				quantity = 0;
			}
			
			// A zero quantity, including one that failed to parse, stops the save.
			if (quantity == 0) {
				PrintHelper.showToast(this, "Miktar Girilmemiş !!");
				return true;
			}
			
			// The limit applies only when the line comes from a price list row that has a nonzero
			// limit.
			if(lineData.priceRef !=0) {
				Short limitType = dbHelper.queryShort("PRCLIST", "PRCALTERTYP1", "LOGICALREF=?", new String[]{ String.valueOf(lineData.priceRef) });
				Double limitValue = dbHelper.queryDoubleValue("PRCLIST", "PRCALTERLMT1", "LOGICALREF=?", new String[]{ String.valueOf(lineData.priceRef) });
				if(!((limitType == null || limitValue == null) || (limitValue == 0))) {
					// The list's own PRICE is the reference, and only prices below it are checked.
					double priceChangeLimit = dbHelper.queryDoubleValue("PRCLIST", "PRICE", "LOGICALREF=?", new String[]{ String.valueOf(lineData.priceRef) });
					
					// Type 1 is an absolute limit: with a list price of 100 and a limit of 10, 89
					// is refused and 90 passes.
					if (prickDeger < priceChangeLimit) {
						if (limitType==1)	{
							if (limitValue + prickDeger < priceChangeLimit) {
								PrintHelper.showToast(this, "Fiyat Değiştirme Limiti Aşıldı!");
								return true;
							}
						}
						else {
							// Type 0 is a percentage: 85 against 100 is a 15% drop and is refused
							// under a 10% limit; other types are not checked.
							if (limitType == 0) {
								Double yuzde = (priceChangeLimit-prickDeger) / priceChangeLimit * 100;
								if (yuzde > limitValue) {
									PrintHelper.showToast(this, "Fiyat Değiştirme Limiti Aşıldı!");
									return true;
								}
							}
						}
					}
				}
			}
			
			// Items tracked by serial or lot need at least one serial/lot row, except on orders.
			if (!docCode.equals("ORFICHE") && (lineData.trackType == 2 || lineData.trackType == 1) && serialLines.size() == 0) {
				error = "Seri/lot giriş yapılmamış !!!";
				PrintHelper.showToast(this, error);
				return true;
			}
		
				// Tracking types above 2 cannot be saved at all.
				if(lineData.trackType > 2) {
					error = "Malzeme izleme yöntemi uygun değil.";
					PrintHelper.showToast(this, error);
					return true;
				}
				
				Integer logicalref = null;

				// A fresh record gets every column of the line table; LINETYPE and GLOBTRANS start
				// at 0.
				RecordImpl rds = new RecordImpl();
				for (ColumnSpec cspec : ((TransactionPoster)OrderEnterActivity.session).findLines(getLineTableName())) {
					Object value = null;
					
					if (cspec.getName().equals("LINETYPE") || 
						cspec.getName().equals("GLOBTRANS")) {
						value = new Integer(0);
					}							
					if (cspec.getName().equals("LOGICALREF")) {
						// A new line takes the next free logical reference; in edit mode, the copy
						// below overwrites it with the stored one.
						value = ((LineSet)((TransactionPoster)OrderEnterActivity.session).getRecord().findField(getLineTableName()).getChildren()).nextLogicalRef();
						logicalref = (Integer)value;
					}							
					rds.addField(new ItemImpl(cspec.getName(), value, cspec.getValue()));
				}
				
				Record itemsrecord_ = null;
				try {
					// Editing starts from all stored values, so columns this screen does not set
					// keep their old contents.
					if (changeMode) {		
						itemsrecord_ = PrintHelper.findFirstInArray(((LineSet)((TransactionPoster)OrderEnterActivity.session).getRecord().findField(getLineTableName()).getChildren()).getItems(), new Predicate() {
							@Override
							public boolean test(Object item) {
								return ((Record)item).findField("LOGICALREF").getIntValue().equals(lineRef);
							}
						});
																	
						for (Item fd:itemsrecord_.getFields()) {
							rds.findField(fd.getName()).setValue(fd.getValue());
						}	
					}
									
					// The fields below override the copied or default values with the screen's
					// state.
					rds.findField("STOCKREF").setValue(lineData.itemRef);
					
					// On orders, DORESERVE is 1 when the terminal work setting numbered 46 reads
					// "EVET", and 0 otherwise.
					if (docCode.contains("ORFICHE")) {
		        		String reserveSettings = dbHelper.queryString("BS_TERMINAL_WORKINFO", dbHelper.getWorkValueColumn(), "MESSAGE_NUM=?", new String[]{ "46" }).trim();
		    			rds.findField("DORESERVE").setValue((reserveSettings.equals("EVET") ? 1 : 0));
		  			}		
					rds.findField("LINETYPE").setValue(0);
					rds.findField("AMOUNT").setValue(quantity);
					rds.findField("VAT").setValue(lineData.vatRate);
	
					// The entered price also becomes lineData.price.
					lineData.price = prickDeger;
					rds.findField("PRICE").setValue(prickDeger);
					// The total is quantity times the undiscounted price, so 3 × 12.5 gives 37.5;
					// discounts are carried by separate lines.
					rds.findField("TOTAL").setValue(quantity * prickDeger);
					rds.findField("USREF").setValue(lineData.unitSetRef);
					rds.findField("UOMREF").setValue(lineData.priceCardRef);
					// UINFO1 and UINFO2 come from the conversion factors of the chosen unit line.
					HashMap<String, Object> unitData = dbHelper.getUnitConversionItem(lineData.itemRef, lineData.priceCardRef);
	
					rds.findField("UINFO1").setValue(unitData.get("CONVFACT1"));
					rds.findField("UINFO2").setValue(unitData.get("CONVFACT2"));			
					rds.findField("VATINC").setValue(lineData.inclVat);
					rds.findField("PRCURR").setValue(lineData.currency);
					rds.findField("PRPRICE").setValue(lineData.basePrice);
					rds.findField("PRRATE").setValue(0.0);
					
					String exp = (((EditText) findViewById(R.id.etLineExp)).getText().toString().trim());
	                // Text longer than 251 characters is cut to its first 249 characters; text of
	                // 251 or fewer is kept whole.
	                exp = exp.length() > 251 ? exp.substring(0, 249) : exp;
					rds.findField("LINEEXP").setValue(exp);
					rds.findField("PAYDEFREF").setValue(payPlanRef);
					rds.findField("PRCLISTREF").setValue(lineData.priceRef);
	
				} catch (Exception ex) {
					ex.printStackTrace();
				}	
					
				Integer lineLogicalref = null;

				// New line: an empty row is appended, then each field is copied by name into the
				// last row.
				if (!changeMode) {
					
					((LineSet)((TransactionPoster)OrderEnterActivity.session).getRecord().findField(getLineTableName()).getChildren()).addItem();
					
					for (Item child : rds.getFields()) {
						((LineSet)((TransactionPoster)OrderEnterActivity.session).getRecord().findField(getLineTableName()).getChildren()).getItem(((LineSet)((TransactionPoster)OrderEnterActivity.session).getRecord().findField(getLineTableName()).getChildren()).getRowCount()-1).findField(child.getName()).setValue(child.getValue());
					} 
					
					lineLogicalref = logicalref;
				} else {
					// Edit: the existing row with LOGICALREF lineRef is overwritten field by
					// field.
					Record data = PrintHelper.findFirstInArray(((LineSet)((TransactionPoster)OrderEnterActivity.session).getRecord().findField(getLineTableName()).getChildren()).getItems(), new Predicate() {
						@Override
						public boolean test(Object item) {
							return ((Record)item).findField("LOGICALREF").getIntValue().equals(lineRef);
						}
					});
					lineLogicalref = lineRef;
					for (Item fd:rds.getFields()) {
						data.findField(fd.getName()).setValue(fd.getValue());
					}
				}
				// The values now live in the table row, so the scratch record's fields are
				// cleared.
				rds.getFields().clear();

				Integer point = null;
				
				// In edit mode, the edited row's index is the fallback insertion point when it has
				// no child lines.
				if (changeMode) {
					point = ((LineSet)((TransactionPoster)OrderEnterActivity.session).getRecord().findField(getLineTableName()).getChildren()).indexOfLogicalRef(lineRef);
				}
				
				for (int i=0; i < discounts.size(); i++) {
					try {
						int stOr = 0;
						int tp = 0;
						
						// A discount coded 'T' is linked to the DECARDS card with the same code
						// and gets CALCTYPE 2; other discounts keep 0 for both values.
						if (discounts.get(i).code == 'T') {
							Cursor csr = dbHelper.queryCursor("SELECT LOGICALREF FROM DECARDS WHERE CODE="+ PrintHelper.wrapInQuotes(discounts.get(i).name));
							if (csr.moveToFirst())
								stOr = csr.getInt(0);
							csr.close();
							tp = 2;
						} 
	
						int lnRef = 0;
						// New line: each discount row is appended, so the row count minus 1 is its
						// index.
						if (!changeMode)
						{
							((LineSet)((TransactionPoster)OrderEnterActivity.session).getRecord().findField(getLineTableName()).getChildren()).addItem(); 
							lnRef = ((LineSet)((TransactionPoster)OrderEnterActivity.session).getRecord().findField(getLineTableName()).getChildren()).getRowCount();
							
						}
						else {
							// discount lines go after the last child of the edited line, or after the line itself
							Integer lastChild = ((LineSet)((TransactionPoster)OrderEnterActivity.session).getRecord().findField(getLineTableName()).getChildren()).findLastChildIndex(lineRef);
							// With no existing child line, the position is counted from the edited
							// line itself.
							if (lastChild == null) lastChild = point;
							lnRef = lastChild.intValue()+2;
							
							((LineSet)((TransactionPoster)OrderEnterActivity.session).getRecord().findField(getLineTableName()).getChildren()).addItemAt(lnRef);
						}

					((LineSet)((TransactionPoster)OrderEnterActivity.session).getRecord().findField(getLineTableName()).getChildren()).getItem(lnRef-1).findField("STOCKREF").setValue(stOr);
					((LineSet)((TransactionPoster)OrderEnterActivity.session).getRecord().findField(getLineTableName()).getChildren()).getItem(lnRef-1).findField("CALCTYPE").setValue(tp);					
					((LineSet)((TransactionPoster)OrderEnterActivity.session).getRecord().findField(getLineTableName()).getChildren()).getItem(lnRef-1).findField("LINETYPE").setValue(2);
					((LineSet)((TransactionPoster)OrderEnterActivity.session).getRecord().findField(getLineTableName()).getChildren()).getItem(lnRef-1).findField("DISCPER").setValue(discounts.get(i).price);
					
					// Every discount row is marked LINETYPE 2 with its percentage in DISCPER and
					// points to its parent through PARENTLNREF.
					if (!changeMode)
						((LineSet)((TransactionPoster)OrderEnterActivity.session).getRecord().findField(getLineTableName()).getChildren()).getItem(lnRef-1).findField("PARENTLNREF").setValue(lineLogicalref);
					else
						((LineSet)((TransactionPoster)OrderEnterActivity.session).getRecord().findField(getLineTableName()).getChildren()).getItem(lnRef-1).findField("PARENTLNREF").setValue(lineRef);
					
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}			
				
				Integer line_ref = null;
				
				// Serial/lot rows are written only for serial or lot items on non-order documents.
				if (!docCode.equals("ORFICHE") && (lineData.trackType == 1 || lineData.trackType == 2)) {
					if (changeMode)
						line_ref = lineRef;
					else
						line_ref = lineLogicalref;
					
					Table sltransTable = ((LineSet)((TransactionPoster)OrderEnterActivity.session).getRecord().findField(getLineTableName()).getChildren()).getItem(((LineSet)((TransactionPoster)OrderEnterActivity.session).getRecord().findField(getLineTableName()).getChildren()).indexOfLogicalRef(line_ref).intValue()).findField("SLTRANS").getChildren();
					// Only records flagged posted are added to the line's SLTRANS table.
					List<TransactionRecord> exportParam_ = PrintHelper.filterAll(serialLines, new Predicate() {
						@Override
						public boolean test(Object item) {
							return ((TransactionRecord)item).posted;
						}
					});
					
					for (TransactionRecord element : exportParam_) {
						try {
							((LineSet)sltransTable).addItem(); 
							((LineSet)sltransTable).getItem(((LineSet)sltransTable).getRowCount()-1).findField("ITEMREF").setValue(itemRef);								
							((LineSet)sltransTable).getItem(((LineSet)sltransTable).getRowCount()-1).findField("STFICHEREF").setValue(((TransactionPoster)OrderEnterActivity.session).getRecord().findField("LOGICALREF").getIntValue());
							((LineSet)sltransTable).getItem(((LineSet)sltransTable).getRowCount()-1).findField("STTRANSREF").setValue(line_ref);
							((LineSet)sltransTable).getItem(((LineSet)sltransTable).getRowCount()-1).findField("SLREF").setValue(element.warehouseId);
							((LineSet)sltransTable).getItem(((LineSet)sltransTable).getRowCount()-1).findField("SLTYPE").setValue((int) element.scale);
							((LineSet)sltransTable).getItem(((LineSet)sltransTable).getRowCount()-1).findField("INVENNO").setValue(((TransactionPoster)OrderEnterActivity.session).getRecord().findField("SOURCEINDEX").getIntValue());
							((LineSet)sltransTable).getItem(((LineSet)sltransTable).getRowCount()-1).findField("INTRANSREF").setValue(element.lineCount);
							((LineSet)sltransTable).getItem(((LineSet)sltransTable).getRowCount()-1).findField("INSLTRANSREF").setValue(element.branchId);
							((LineSet)sltransTable).getItem(((LineSet)sltransTable).getRowCount()-1).findField("AMOUNT").setValue(element.rate);
							((LineSet)sltransTable).getItem(((LineSet)sltransTable).getRowCount()-1).findField("UOMREF").setValue(element.status);
							((LineSet)sltransTable).getItem(((LineSet)sltransTable).getRowCount()-1).findField("UINFO1").setValue(element.total);
							((LineSet)sltransTable).getItem(((LineSet)sltransTable).getRowCount()-1).findField("UINFO2").setValue(element.discount);
						} catch (Exception e) {}

						// The local SERILOTN row is replaced by a delete and an insert, so
						// repeated saves do not duplicate the code.
						dbHelper.execSql(new StringBuilder().append("DELETE FROM SERILOTN WHERE LOGICALREF=").append(String.valueOf(element.warehouseId)).toString());
						
						ContentValues tempcv = new ContentValues();
						tempcv.put("LOGICALREF", Integer.valueOf(element.warehouseId));
						tempcv.put("ITEMREF", Integer.valueOf(itemRef));
						tempcv.put("SLTYPE", Integer.valueOf(element.scale));
						tempcv.put("CODE", element.description);
						tempcv.put("NAME", element.reference);
						tempcv.put("STATE", Integer.valueOf(element.precision));
						dbHelper.insertRow("SERILOTN", null, tempcv);
					}
				}
			
				// Closing returns to the calling screen, which reads the updated session.
				finish();	
			
			return true;
	
		// Line discounts need right 34; the dialog's result comes back through accept.
		case R.id.orderDefDiscount:
			if (dbHelper.hasUserRight(HomeActivity.currentUser.code, 34, 0)) {
				new DiscountDialogBuilder(this, this).showDiscountDialog("SATIRA");
			} else {
				PrintHelper.showToast(this, "Kayıt Ekleme Yetkiniz Bulunmamaktadır. !!!");
			}
    		return true;
    		
    	case R.id.orderFreeDiscount:
			// This second discount dialog needs right 44.
			if (dbHelper.hasUserRight(HomeActivity.currentUser.code, 44, 0)) {
				new DiscountDialogBuilder(this, this).showInstallmentDialog();
			} else {
				PrintHelper.showToast(this, "Kayıt Ekleme Yetkiniz Bulunmamaktadır. !!!");
			}
    		return true;
    		
		// CLEAR_TOP together with SINGLE_TOP brings the existing document screen to the front and
		// closes the screens above it, this one included.
		case R.id.documenReturn:
			Intent i = new Intent(this, OrderEnterActivity.class);					
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			return true;
		
		default:
			return super.onOptionsItemSelected(item);
		}
	 }

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	  super.onCreateContextMenu(menu, v, menuInfo);
	
	  menu.setHeaderTitle("Seri/Lot Satırları");
	  // Both items reuse the view id as item id, so onContextItemSelected tells them apart by
	  // title.
	  menu.add(0, v.getId(), 0, "Sil");//groupId, itemId, order, title
	  menu.add(0, v.getId(), 0, "Miktar");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {  
		// "Sil" removes the targeted row from serialLines and, in edit mode, also from the stored
		// line's SLTRANS children.
		if (item.getTitle() == "Sil") {
			TransactionRecord tRecord = PrintHelper.findFirstMatch(serialLines, new Predicate() {
				@Override
				public boolean test(Object item) {
					return ((TransactionRecord)item).recordId == selectedSerialRef;
				}
			});
			
			if (tRecord != null) {
				if (changeMode)
				{
					// The stored line is found by its index in the line table, then the SLTRANS
					// row by LOGICALREF.
					Table tbl = ((TransactionPoster)OrderEnterActivity.session).record.findField(getLineTableName()).getChildren();
					Integer logicref = lineRef;
					int sol = ((LineSet)tbl).indexOfLogicalRef(logicref);
				    Record r = PrintHelper.findFirstInArray(((LineSet)((LineSet)tbl).getItem(sol).findField("SLTRANS").getChildren()).items, new Predicate() {
						@Override
						public boolean test(Object item) {
							return ((Record)item).findField("LOGICALREF").getIntValue().equals(selectedSerialRef);
						}
					});
								
					((LineSet)((LineSet)tbl).getItem(sol).findField("SLTRANS").getChildren()).removeItem(r);
				}
				
				// The table is redrawn afterwards, which also resets the quantity to the new
				// total.
				serialLines.remove(tRecord);
			}
			
			refreshSerialTable();
		}

	    // "Miktar" edits the amount only for records with scale 1; any other record shows a toast.
	    if (item.getTitle() == "Miktar") {
	    	final TransactionRecord tRecord = PrintHelper.findFirstMatch(serialLines, new Predicate() {
				@Override
				public boolean test(Object item) {
					// The match needs both scale 1 and the selected record id.
					return ((TransactionRecord)item).scale==1 && ((TransactionRecord)item).recordId == selectedSerialRef;
				}
			});
	    	
	    	if (tRecord != null) {
		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setTitle("Miktar Giriş");
	
		        final EditText input = new EditText(this);
		        input.setInputType(InputType.TYPE_CLASS_TEXT);
		        builder.setView(input);
	
		        builder.setPositiveButton("Tamam", new DialogInterface.OnClickListener() { 
		        	@Override
		        	public void onClick(DialogInterface dialog, int which) {
			            // A comma is accepted as the decimal separator, so "2,5" becomes 2.5;
			            // unparsable text counts as 0 and is ignored.
			            String m_Text = input.getText().toString().trim().replace(',', '.');
			            double amount = 0;
			            try {
			            	amount = Double.parseDouble(m_Text);
			            } catch (NumberFormatException e) {
			            	amount = 0;
			            }
			            if (!m_Text.isEmpty() && amount != 0) {
			            	// The new amount must be strictly below the record's tax value; an
			            	// equal amount is refused.
			            	if (amount < tRecord.tax) {
					            tRecord.rate = amount;
					            refreshSerialTable();
			            	} else {
			            		 PrintHelper.showToast(LinesEntryActivity.this, "Miktar kalan miktarından daha büyük olamaz! ");
			            	}
			            }
		        	}
		        });
	
		        builder.setNegativeButton("Vazgeç", new DialogInterface.OnClickListener() {
		        	@Override
		        	public void onClick(DialogInterface dialog, int which) {
		            }
		        });
	
		        builder.create().show();
	    	} else {
	    		PrintHelper.showToast(this, "Seri Miktar girişi yapılamaz");
	    	}
	        
	    	return true;
	    }

	    // Other items are not handled here, so false lets default processing continue.
	    return false;
	}
	
	@Override
	public void onBackPressed() {
	  // Back closes only this screen, with no save.
	  finish();
	}
	
	@Override
	public void onResume() {	
		super.onResume();
		// A missing user code sends the user to HomeActivity with the stack above it cleared.
		if (HomeActivity.currentUser.code == null) 
			PrintHelper.startActivityClearTop(this, HomeActivity.class);
	}

	public void refreshSerialTable() {
		// Redraws the serial table from serialLines and recomputes the quantity field.
		serialTable.removeAllViews();
		
		// The quantity becomes the sum of row amounts, so rows of 2 and 1.5 give "3.5", and no
		// rows give "0".
		if (serialLines.size() != 0) {
			double total = 0; 
			for (TransactionRecord rc:serialLines)
				total += rc.rate;
			
			((EditText)findViewById(R.id.edit_amount)).setText(String.valueOf(total));				
		} else {
			((EditText)findViewById(R.id.edit_amount)).setText("0");
		}
	
		List<DocumentInfo> docInfos = new ArrayList<DocumentInfo>();
	    docInfos.add(new DocumentInfo("Kodu", "col1", 175, false, ""));
		docInfos.add(new DocumentInfo("Açıklama", "col2", 250, false, ""));
		docInfos.add(new DocumentInfo("Miktar", "col3", 150, true, ""));
		// The logical-reference column has width 0, so it is hidden while still holding recordId
		// in each row.
		docInfos.add(new DocumentInfo("Logicalref", "col4", 0, false, ""));
			
		JSONArray ja = new JSONArray();
		JSONObject jo = null;
		
	    for (TransactionRecord trec:serialLines) {
			jo = new JSONObject();
			try {
				jo.put(docInfos.get(0).title, trec.description);
				jo.put(docInfos.get(1).title, trec.reference);
				jo.put(docInfos.get(2).title, trec.rate);
				jo.put(docInfos.get(3).title, trec.recordId);
				
			} catch (JSONException e) { 
				e.printStackTrace();
			} 
			ja.put(jo);				
		}
			
		TextView col = null;
		TableRow row = null;
		int rowColor = 0;
	    
		if (ja.length() != 0) { 
			TableLayout table = serialTable;
			try {
				addHeaderRow(docInfos, table);

			    rowColor = Color.BLACK;
					
				for (int i = 0; i < ja.length(); i++) {
					row = new TableRow(this);
					// Row taps are handled by RowClickListener.
					row.setOnClickListener(new RowClickListener(this, row));
	
					col = new TextView(this);
					col.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT,1f));
					col.setText(String.valueOf(rowId));
					// Rows are 75 pixels high and each cell takes its column's width value.
					col.setHeight(75);
					row.setId(rowId);
					row.addView(col);
	
					if(rowColor == Color.BLACK) {
						row.setBackgroundColor(Color.DKGRAY);
						rowColor = Color.DKGRAY;
					} else {
						row.setBackgroundColor(Color.BLACK);
						rowColor = Color.BLACK;
					}			    
					
					rowId++;
	
				    for (int j = 0; j < docInfos.size(); j++) {
					    col = new TextView(this);
					    col.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT,1f));
					    col.setHeight(75);
					    col.setWidth(docInfos.get(j).count);
					    
					    if (docInfos.get(j).active) 
					    	col.setGravity(Gravity.RIGHT);
					    
					    col.setText(ja.getJSONObject(i).getString(docInfos.get(j).title));
					    col.setId(cellId);
					    col.setTextColor(Color.WHITE);
					    
					    // Hidden cells are still added, so the column index positions stay fixed.
					    if (docInfos.get(j).count == 0)
					    	col.setVisibility(View.GONE);				
					
					    row.addView(col);
						cellId++;
				    }
	
				    table.addView(row);
				}
			} catch (Exception df) {				
			} catch (OutOfMemoryError oof) {
				Toast.makeText(LinesEntryActivity.this, new StringBuilder().append("Hata : ").append(oof.toString()).toString(), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Lists each error row's trimmed SLCODE and ERROR text in a scrolling, striped, non-cancelable
	 * dialog.
	 */
	public void showErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final ScrollView scroller = new ScrollView(this);
		final TableLayout table = new TableLayout(this);
        LinearLayout.LayoutParams tableRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); 

        table.setOrientation(LinearLayout.VERTICAL);
        table.setLayoutParams(tableRowParams);
        table.setGravity(0x00000080); 
        table.setPadding(2, 2, 2, 2);
        
        TextView title = new TextView(this);
	    title.setText("Hatalı Satırları");
	    title.setPadding(40, 40, 40, 40);
	    title.setGravity(Gravity.CENTER);
	    title.setTextSize(20);
		
		String wrtexts = "";
		TableRow row = null;
		TextView col = null;	
		int rowColor = Color.BLACK;
		
		// Every map must carry both keys; a missing one makes toString throw.
		for (HashMap hitList:errorRows) {
			wrtexts = hitList.get("SLCODE").toString().trim() +"\n"+ hitList.get("ERROR").toString().trim();
							
			row = new TableRow(this);
			col = new TextView(this);
			col.setText(wrtexts);
			col.setTextColor(Color.WHITE);
			row.addView(col);
				    
		    if(rowColor == Color.BLACK) {
				row.setBackgroundColor(Color.DKGRAY);
				rowColor = Color.DKGRAY;
			} else {
				row.setBackgroundColor(Color.BLACK);
				rowColor = Color.BLACK;
			}			 

		    table.addView(row);							
		}
		
		scroller.addView(table);
		builder.setView(scroller);
		builder.setCustomTitle(title);
		// The dialog closes only through its button, which also empties the views.
		builder.setCancelable(false);
		
		builder.setPositiveButton("Kapat", new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int whichButton){ 
		   		table.removeAllViews();
		   		scroller.removeAllViews();
		   		
               dialog.dismiss();
             }            	
         });

         AlertDialog alert = builder.create();
         // A failure to show the dialog is only logged.
         try {
        	 alert.show();
         } catch (Exception ex) {
        	 ex.printStackTrace();
         }
	}
	
	@Override
	public void onDestroy() {
		// Drops table views and list references when the screen is destroyed.
		super.onDestroy();
		
		if (priceTable != null) priceTable.removeAllViews();
		if (serialTable != null) serialTable.removeAllViews();
		
		// Discounts are released without clearing, since accept may have stored the dialog's own
		// list.
		discounts = null;
		
		if (serialLines != null) {
			serialLines.clear();
			serialLines = null;
		}
		if (hiddenRows != null) {
			hiddenRows = null;
		}
		if (errorRows != null) {
			errorRows = null;
		}
		if (secMenuItem != null) {
			secMenuItem = null;
		}
	}
	
	/**
	 * Payment-plan spinner over the user's plan list; each selection stores the chosen id in
	 * payPlanRef.
	 */
	public void setupPayPlanSpinner() {
		Spinner spinODemePlani= (Spinner) findViewById(R.id.spOdemePlan);
		ArrayAdapter<IdNamePair> adapterO = new ArrayAdapter<IdNamePair>(
			this, android.R.layout.simple_spinner_item, dbHelper.getLookupList(ReportMenu.ReportFilter.OdemePlan, HomeActivity.currentUser.userId));
		adapterO.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinODemePlani.setAdapter(adapterO);
		spinODemePlani.setOnItemSelectedListener(
			new AdapterView.OnItemSelectedListener() {

      			@Override
      			public void onItemSelected(AdapterView<?> av, View v, int i,
          		long n) {
	          		IdNamePair selected = (IdNamePair)av.getAdapter().getItem(i);
    	      		payPlanRef = selected.id;
        		}

        		@Override
        		public void onNothingSelected(AdapterView<?> arg0) {
	          
        		}
    	});

    	// Editing seeds the plan from the stored line's PAYDEFREF, or keeps the current value when
    	// the line is not found.
    	if (changeMode) {
    		Record data = PrintHelper.findFirstInArray(((LineSet)((TransactionPoster)OrderEnterActivity.session).record.findField(this.getLineTableName()).getChildren()).items, new Predicate() {
				@Override
				public boolean test(Object item) {
					return ((Record)item).findField("LOGICALREF").getIntValue().equals(lineRef);
				}
			});
    		
    		if (data != null)
    			payPlanRef = data.findField("PAYDEFREF").getIntValue();
    	} else {
    		// A new line takes the plan from the item card's PAYMENTREF.
    		payPlanRef = dbHelper.queryInt("ITEMS", "PAYMENTREF", "LOGICALREF=?", new String[]{ String.valueOf(itemRef) });
    	}
    	
   		// Selects the first entry whose id equals payPlanRef; with no match the spinner keeps its
   		// first entry.
   		for (int i=0; i<adapterO.getCount(); i++) {
	        if (adapterO.getItem(i).id == payPlanRef) {
	        	spinODemePlani.setSelection(i); break;
	    	}
    	}

	}
}

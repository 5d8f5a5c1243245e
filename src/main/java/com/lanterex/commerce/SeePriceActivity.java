/*
 * Shows the price, currency, VAT flag, item details, unit list and total stock for one item, found
 * either by barcode or by item reference. Three paths lead into loadItem: the find button reads
 * the text field, request code 0 returns a scanner result, and request code 1 returns a picked
 * item reference. loadItem clears the labels, resolves the item and unit references, fills the
 * detail labels and the unit spinner, then fetches a price row and converts it to a per-unit price
 * in priceInfo. It ends by reading stock, either from a local table or through an asynchronous
 * QueryTask. priceInfo, unitAdapter and unitSpinner are public state that the listeners built here
 * read back through the activity.
 */
package com.lanterex.commerce;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.common.PrintHelper;

import app.ui.PriceUnitSelectListener;
import app.ui.BarcodeKeyListener;
import core.pos.main.ScanButtonListener;
import app.ui.MaterialsLauncherListener;
import app.ui.PriceDialogListener;
import app.ui.QueryTask;
import app.data.IdNamePair;
import app.ui.DbHelper;

import java.util.HashMap;

public class SeePriceActivity extends Activity implements View.OnClickListener {
	
    public DbHelper database;
    /**
     * Replaced with a zeroed instance at the start of every loadItem, so it holds only the last
     * looked-up item's values, and stays zeroed if the price step fails.
     */
    public PriceInfo priceInfo = null; 
    /**
     * Tells loadItem how to read its Object argument: Barcode looks the parsed text up in the
     * barcode-unit data, and Id treats it as the ITEMS LOGICALREF.
     */
    public enum SearchType {Id, Barcode};
    public ArrayAdapter<IdNamePair> unitAdapter = null; 
    public Spinner unitSpinner = null;
    
    /**
     * price is per unit after conversion; unitRef comes from the price row's UOMREF, which can
     * differ from the scanned barcode's unit.
     */
    public class PriceInfo {
    	public double price = 0;
    	public int unitRef = 0;
    	public int itemRef = 0;
    }
    
    /**
     * Runs synchronously on the caller's thread except for the online stock query; every exit path
     * clears the entry field so the next scan starts empty.
     */
    public void loadItem(Object item, SearchType searchBy) {

        // Priceınfo resetle
        priceInfo = new PriceInfo();

    	// Labellari resetle
    	((TextView)findViewById(R.id.tvDetail)).setText("");
    	((TextView)findViewById(R.id.tvPrice)).setText("0");
    	((TextView)findViewById(R.id.tvCurrent)).setText("");
    	((TextView)findViewById(R.id.tvSpecode)).setText("");
    	((TextView)findViewById(R.id.tvGroup)).setText("");
    	((TextView)findViewById(R.id.tvIncVat)).setText("");
    	((TextView)findViewById(R.id.tvStock)).setText("");
    	// Entering Alanini/klavyeyi gizle
    	EditText entering = (EditText)findViewById(R.id.etEntren);
    	// Hides the soft keyboard so the result labels are not covered after typing a code.
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(entering.getWindowToken(),0);

    	// Barkodu çözümle
    	String parsedBarcode = database.parseScaleBarcode(String.valueOf(item), Double.parseDouble("1")).name;

    	// Both stay null unless a lookup fills them. A null itemRef later plays a sound and shows
    	// the not-found toast. A found item with a null unitRef skips the display without any
    	// message.
    	Integer itemRef = null;
    	Integer unitRef = null;
    	
    	// Items table'da logicalRef bul
    	if (searchBy == SearchType.Barcode) {
    		// Only the first matching barcode row is used; a failed query is swallowed and leaves
    		// the references null.
    		Cursor barcodeCursor = null;
    		try {
    			// Barkoddan itemRef, unitRef al
    			barcodeCursor = database.queryBarcodeUnits(parsedBarcode);	
    	        if (barcodeCursor.moveToFirst()) {
    	        	itemRef =  barcodeCursor.getInt(barcodeCursor.getColumnIndex("ITEMREF"));
    	        	unitRef = barcodeCursor.getInt(barcodeCursor.getColumnIndex("UNITLINEREF"));
    	        }
    	        barcodeCursor.close();
    		} catch (Exception e) {  		
    		}    	 
    	} else if (searchBy == SearchType.Id) {
    		// parsedBarcode is ignored on this path; onActivityResult passes an Integer here,
    		// which String.valueOf turns back into digits.
    		itemRef = Integer.valueOf(String.valueOf(item));
        	// Items tablosundan unitsetRef al
        	Integer unitSetRef = database.queryInt("ITEMS", "UNITSETREF", "LOGICALREF=?", new String[]{String.valueOf(itemRef)});
			Cursor unitCursor = null;
			try {
				// Ilk satirdaki birimini al
            	unitCursor =  database.queryCursor("SELECT * FROM UNITSETL WHERE UNITSETREF=" + unitSetRef + " AND LINENR=1");
            	if(unitCursor.moveToFirst()) {
            		unitRef = unitCursor.getInt(unitCursor.getColumnIndex("LOGICALREF"));
            	}
            	unitCursor.close();
			} catch (Exception e) {
				unitRef = null;
			}
    	}
    	
        Cursor itemCursor = null;  
    	if (itemRef != null && unitRef != null) {
    		try {
				// Item bilgileri
            	itemCursor = database.getWritableDatabase().rawQuery("SELECT * FROM ITEMS WHERE LOGICALREF=?", new String[]{String.valueOf(itemRef)});
    	        if (itemCursor.moveToFirst()) {
        	    ((TextView)findViewById(R.id.tvDetail)).setText(itemCursor.getString(itemCursor.getColumnIndex("CODE")) + "\n" +itemCursor.getString(itemCursor.getColumnIndex("NAME")));
        	    ((TextView)findViewById(R.id.tvSpecode)).setText(itemCursor.getString(itemCursor.getColumnIndex("SPECODE")));
        	    ((TextView)findViewById(R.id.tvGroup)).setText(itemCursor.getString(itemCursor.getColumnIndex("STGRPCODE")));
        	    ((TextView)findViewById(R.id.tvSpecode2Def)).setText(itemCursor.getString(itemCursor.getColumnIndex("SPECODE2")));
        	    ((TextView)findViewById(R.id.tvSpecode3Def)).setText(itemCursor.getString(itemCursor.getColumnIndex("SPECODE3")));
        	    ((TextView)findViewById(R.id.tvSpecode4Def)).setText(itemCursor.getString(itemCursor.getColumnIndex("SPECODE4")));
        	    ((TextView)findViewById(R.id.tvSpecode5Def)).setText(itemCursor.getString(itemCursor.getColumnIndex("SPECODE5"))); 
    	        }
    		} catch (Exception e) {     		
    		} 
    		// moveToFirst is checked again to catch both a missing item and a failed query. It
    		// returns early without the toast because itemRef is non-null, and the labels keep
    		// their reset values.
    		if (itemCursor == null || !itemCursor.moveToFirst()) {
    			if (itemCursor != null)
    				itemCursor.close();
    			((TextView)findViewById(R.id.etEntren)).setText("");
    			return;
    		}
    		// Birim Bilgisi
    		int unitSetRef = itemCursor.getInt(itemCursor.getColumnIndex("UNITSETREF"));
			Cursor cursor = null;
        	unitSpinner = ((Spinner) findViewById(R.id.spUnit));
        	IdNamePair[] unitList = null;
			try {
            	cursor = database.queryCursor("SELECT LOGICALREF, CODE FROM UNITSETL WHERE UNITSETREF=" + unitSetRef + " ORDER BY LINENR");
            	// The array is sized from the row count and filled in LINENR order, so a spinner
            	// position equals the unit's line order.
            	unitList = new IdNamePair[cursor.getCount()];
    	        if (cursor.moveToFirst()) {
    	        	int ix  = 0;
    	            do {
    	        		int id = cursor.getInt(0);
    	        		String name = cursor.getString(1);
    	        		unitList[ix++] = new IdNamePair(id, name);
    	    		} while (cursor.moveToNext());
    	        }   
			} finally {
			    if (cursor != null) 
			    	cursor.close();
			}
    	    // ArrayAdapter shows each IdNamePair through its toString.
    	    unitAdapter = new ArrayAdapter<IdNamePair>(this, android.R.layout.simple_spinner_item, unitList);
    		unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
    		unitSpinner.setAdapter(unitAdapter);
    		// The listener is attached before the price step selects a unit, so it also sees that
    		// programmatic selection.
    		unitSpinner.setOnItemSelectedListener(new PriceUnitSelectListener(this));

    		itemCursor.close();
    		// Fiyat
    		boolean catalogEmpty = (database.getWorkInfoText(90)).contains("EVET");
			// Any exception in the price block, including a null row after both passes, leaves the
			// price labels at their reset values and skips unit selection.
			HashMap priceRecord=null;
			try {
				String priceLists = null;
				// Pass 0 uses the price lists from work info 27 and stops on a nonzero PRICE.
				// Otherwise it stops if work info 90 contains "EVET", or else retries once with an
				// empty list. For example, PRICE "0" with work info 90 lacking "EVET" leads to
				// pass 1, and that pass's row is kept even if it is also zero.
				for(int pass = 0; pass < 2; ++pass) {
					priceLists = database.getWorkInfoText(27);
					if (pass == 1) // İkinci turda fiyat listesi boş geçilir
						priceLists = "";
	                priceRecord = database.getPriceRow(itemRef, 
	                									unitRef, 
											            2, 0, "", priceLists, "", 
											            database.getAccessKeys(124, HomeActivity.currentUser.userId), 
												   		"", null);
	                // Tarama başarılı olduysa dur
	                if (pass == 0 && priceRecord != null && Double.parseDouble((String) priceRecord.get("PRICE")) != 0.0) 
	                	break;
	                // Parametre 90 EVET ise ikinci tura geçmeden dur
	                else if (catalogEmpty) 
	                	break;
				}
                priceInfo.price = Double.parseDouble((String) priceRecord.get("PRICE"));
                priceInfo.unitRef = Integer.parseInt((String) priceRecord.get("UOMREF"));
                priceInfo.itemRef = itemRef;
                // Verilen birime göre fiyatı çevir
                PriceInfo p = priceInfo;
                int uom = p.unitRef;
                int itemId = p.itemRef;
                double price = p.price;
                // Fetches conversion factors for the price row's unit, not the barcode unit.
                HashMap<String, ?> d = database.getUnitConversionItem(itemId, uom);
                // Eğer fiyat sıfıra eşit değilse orana böl, değilse sıfır dön
                double ratio = price != 0.0? price / PrintHelper.ratio((Double)d.get("CONVFACT1"), (Double)d.get("CONVFACT2")) : 0.0;
                // Çevrilmiş fiyatı güncelle
                priceInfo.price = ratio; 
                // Birim seçimini yap
                for (int ix = 0; ix < unitAdapter.getCount(); ++ix) {
                	// Selects the spinner entry whose id equals the price row's UOMREF; with no
                	// match, the spinner keeps its first entry.
                	IdNamePair unit = unitAdapter.getItem(ix);
                	if (unit.id == priceInfo.unitRef) {
                		unitSpinner.setSelection(ix);
                		break;
                	}
                }
                // Para
                short ndx = Short.parseShort((String) priceRecord.get("CURRENCY"));
                // Only currency codes 1, 20 and 160 have labels (USD, EUR, TL); any other code
                // shows "?".
                switch (ndx) {
                    case (short) 1:
                    	((TextView)findViewById(R.id.tvCurrent)).setText("USD");
                    	break;
                    case (short) 20:
                    	((TextView)findViewById(R.id.tvCurrent)).setText("EUR");
                    	break;
                    case (short) 160:
                    	((TextView)findViewById(R.id.tvCurrent)).setText("TL");
                    	break;
                    default:
                    	((TextView)findViewById(R.id.tvCurrent)).setText("?");
                    	break;
                }
                // KDV
                if(Short.parseShort((String) priceRecord.get("INCVAT")) == 1) {
                	((TextView)findViewById(R.id.tvIncVat)).setText("Dahil");
                }
                else {
                	((TextView)findViewById(R.id.tvIncVat)).setText("Hariç");
                }
                // Fiyatı yaz
                ((TextView)findViewById(R.id.tvPrice)).setText(String.valueOf(PrintHelper.roundToPlaces(Double.parseDouble((String)priceRecord.get("PRICE")), 2)) + " ");
                // Clears the map once its fields have been read.
                priceRecord.clear();
			} catch (Exception e) {		
			}
			// Toplam Stok	
			Double onhand = 0.0D;
			// Work info 63 empty or "OFFLINE" means offline; any other value queries the remote
			// table.
			boolean offlineMode = false;
			String currentMode = database.getWorkInfoText(63);
			if (currentMode.isEmpty() || currentMode.equals("OFFLINE")) {
				offlineMode = true;
			}
			String sql = "";
			// When work info 51 contains "EVET", stock is summed over the user's WHOUSES list, and
			// an empty rights map leaves sql empty. Otherwise the single INVENNO -1 row is read.
			// The %s in sql is filled with the table name later.
			if (database.getWorkInfoText(51).contains("EVET")) {
			    HashMap vals = database.getUserRights(HomeActivity.currentUser.userId);
			    if(vals.size() != 0) {
	            	sql = "SELECT SUM(ONHAND) ONHAND FROM %s WHERE STOCKREF="+ String.valueOf(itemRef)+ " AND (INVENNO IN ("+vals.get("WHOUSES").toString()+") )";
			    }
	        }
			else { // Tüm depolar (INVENNO=-1)
            	sql = sql +"SELECT ONHAND FROM %s WHERE STOCKREF=" + String.valueOf(itemRef) + " AND INVENNO=-1 ";
            }
			// Offline mod: GNTOTST
            if (offlineMode) {
            	try {
	            	// Reuses the cursor variable left over from the unit list query.
	            	cursor = database.queryCursor(String.format(sql, "GNTOTST"));
	    	        if (cursor.moveToFirst()) {
	    	        	onhand = cursor.getDouble(cursor.getColumnIndex("ONHAND"));
	    	        }
	    	        cursor.close();
    			} catch (Exception e) {    	
    			}
	            ((TextView)findViewById(R.id.tvStock)).setText(String.format("%.5f", onhand));
            // Online mod: LV_FFF_DD_GNTOTST
            } else {
            	// The remote table name is qualified with the firm database name; QueryTask stores
            	// the rows in the local TEMP_GNTOTST table.
            	String ltemp = database.getFirmDbName() + ".dbo.LV_FFF_DD_GNTOTST";
	        	QueryTask qt = new QueryTask(this, String.format(sql, ltemp), "TEMP_GNTOTST", true);
	        	qt.execute();
	        	// When the task reports success, the first TEMP_GNTOTST row's ONHAND fills the
	        	// stock label. On failure the label keeps its reset empty text.
	        	qt.callback = new QueryTask.Callback() {
					@Override
					public void onResult(boolean result) {
						if (result) { 
	                        Double t_onhand = 0.0D;
	                        try { 
	        					SQLiteDatabase sqlite = database.getReadableDatabase();
	        					Cursor localDataset = null;
	        					try {
	        						localDataset = sqlite.rawQuery("SELECT * FROM TEMP_GNTOTST", null);
	        					} catch (SQLException e) {
	        					}
	            		        if (localDataset.moveToFirst()) {
	            		        	t_onhand = localDataset.getDouble(localDataset.getColumnIndex("ONHAND"));
	            		        }
	            		        localDataset.close();
	            	    	} catch (Exception e) {}
	                        ((TextView)findViewById(R.id.tvStock)).setText(String.format("%.5f", t_onhand));	
	                    }   
					}
	        	};
            }
        }
        // Reached when neither lookup found an item; the sound is best-effort and its failure only
        // prints a trace.
        if (itemRef == null) {
	        try {
	        	Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	        	Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
	        	r.play();
	        } catch (Exception e) {
	        	e.printStackTrace();
	       	}
        	PrintHelper.showToast(this, "Kayıt Mevcut Değil !..");
        }
		((TextView)findViewById(R.id.etEntren)).setText("");
    }
      
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_see_price);
        // DbHelper is shared through getInstance; loadItem relies on this field being set here
        // first.
        database = DbHelper.getInstance(this);
        // Action bar
        PrintHelper.styleActionBar(getActionBar(), "Fiyat Gör");
        // Butonlar ve olaylar
        findViewById(R.id.btnFound).setOnClickListener(this);     
        EditText enteringBarocde = (EditText)findViewById(R.id.etEntren); 
        // Hardware key entry in the text field is handled by BarcodeKeyListener, which receives
        // this activity.
        enteringBarocde.setOnKeyListener(new BarcodeKeyListener(this, enteringBarocde));
        ((Button)findViewById(R.id.btnScanner)).setOnClickListener(new ScanButtonListener(this));
        ((Button)findViewById(R.id.btnItems)).setOnClickListener(new MaterialsLauncherListener(this));
        // Tapping the price label opens the price dialog listener for the currently loaded
        // priceInfo.
        findViewById(R.id.tvPrice).setOnClickListener(new PriceDialogListener(this));
        // Reads work info 24 (the weight-barcode prefixes) through the message-number map; the
        // value is not kept. Any failure is ignored and the screen still opens.
        try {
            HashMap<String, Object> vals = new HashMap<String, Object>();
            vals.put("message_num1", 24);
            database.getWorkInfoByMap(vals);
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 0 is the scanner, whose SCAN_RESULT is trimmed and searched as a barcode.
        // Request code 1 is the item picker, whose clcard_logicalref_ is parsed to an Integer and
        // searched by Id. Other codes and a cancelled picker do nothing.
        super.onActivityResult(requestCode, resultCode, intent);
        Object item = null;
        SearchType searchBy = null;
        switch (requestCode) {
	        // Scanner
	        case 0:
	            if (resultCode == RESULT_OK) {
	                item = intent.getStringExtra("SCAN_RESULT").trim();
	                searchBy = SearchType.Barcode;
	            } else if (resultCode == RESULT_CANCELED) {
	            	PrintHelper.showToast(this, "Scanner iptal edildi!");
	            }
	            break;
	        case 1:
	            if (resultCode == RESULT_OK) {
	                item = Integer.valueOf(intent.getStringExtra("clcard_logicalref_"));
	                searchBy = SearchType.Id;
	                // The break sits inside the if, but case 1 is last, so a non-OK result also
	                // leaves the switch.
	                break;
	            }
        }
        if (item != null && searchBy != null) {
        	loadItem(item, searchBy);
        }
    }
    
    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
        case R.id.btnFound:
        	// The typed text is passed untrimmed, unlike the scanner result.
        	String barcode = ((EditText)findViewById(R.id.etEntren)).getText().toString();
        	loadItem(barcode, SearchType.Barcode);
            break;
    	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onStop() {
    	super.onStop();
    }
}

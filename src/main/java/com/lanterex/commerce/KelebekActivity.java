/*
 * Builds a scan list of stock lines from barcode entries or from items picked on
 * MaterialsActivity, then posts the list as one stock transaction. processInput resolves each
 * input to an item reference. A long 2D barcode becomes a module of a set line: its serial, set
 * count (key "91") and module number (key "92") are read with BarcodeParser. Any other input adds
 * a plain line. After each input, the whole list is written to Temps/KELEBEK_TEMP.JSON and renamed
 * to KELEBEK.JSON, which onCreate reads back to restore an unfinished list. The context menu
 * deletes lines, picks variants and lists missing modules for the row in selectedIndex. The save
 * menu posts the lines, archives them to a dated JSON file, deletes KELEBEK.JSON and closes the
 * screen.
 */
package com.lanterex.commerce;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.common.PrintHelper;

import app.util.StringUtils;

import app.ui.ChoiceDialogListener;
import app.ui.DbHelper;
import app.ui.IdFilter;
import app.ui.IntRefFilter;
import app.ui.ItemIdMatcher;
import app.ui.KelebekDismissListener;
import app.ui.ListContext;
import app.ui.LogicalRefFilter;
import app.ui.NameFilter;
import app.ui.PostMode;

import app.data.DocumentLine;
import app.data.IdNamePair;
import app.data.LinePart;
import app.data.Predicate;
import app.data.ReportMenu;

import app.erp.records.LineSet;
import app.erp.records.PrintJob;
import app.erp.records.Session;
import app.erp.records.Table;
import app.erp.records.TransactionPoster;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KelebekActivity extends Activity {
	public EditText barcodeInput = null;
	/**
	 * onCreate hands this list to ItemAdapter, so the adapter and this field share one list.
	 * Changes here show only after adapter.notifyDataSetChanged(). Each line's lineId is its
	 * 1-based position: new lines get items.size() + 1 before they are added, and deletion
	 * renumbers the rest.
	 */
	public ArrayList<DocumentLine> items = new ArrayList<DocumentLine>();
	public ListView listView;
	/**
	 * Set in onCreate; every query in this class goes through it, so nothing may call processInput
	 * or the menu handlers before onCreate.
	 */
	public DbHelper GDB;
	public ItemAdapter adapter;
	/**
	 * Set from the chosen row when the context menu opens. It stays -1 until a row is chosen.
	 */
	public Integer selectedIndex = -1;
	/**
	 * Reads CODE, NAME, UNITSETREF and SELLVAT from the first ITEMS row whose LOGICALREF equals
	 * itemref. Conversion factors come from getUnitConversionItem for the given unit line. When no
	 * row matches, the fields keep their defaults ("" and 0), so callers still build a line.
	 */
	public ItemInfo loadItemInfo(Integer itemref, Integer unitLineRef ){
			ItemInfo itemInfo=new ItemInfo();

			Cursor CuCustomers = GDB.queryCursor("SELECT LOGICALREF, CODE, NAME, UNITSETREF, VAT, SELLVAT, SELLPRVAT, SELLPRVAT, RETURNPRVAT FROM ITEMS WHERE LOGICALREF=" + String.valueOf(itemref));
			if (CuCustomers.moveToFirst()) {
				itemInfo.code =CuCustomers.getString(CuCustomers.getColumnIndex("CODE"));
				itemInfo.name = CuCustomers.getString(CuCustomers.getColumnIndex("NAME"));
				itemInfo.unitSetRef = StringUtils.getInt(CuCustomers, "UNITSETREF");
				itemInfo.sellVat = StringUtils.getDouble(CuCustomers, "SELLVAT");
			}
		// The cursor is closed whether or not a row was found, before the conversion lookup runs.
		CuCustomers.close();
		itemInfo.convFactors = GDB.getUnitConversionItem(itemref, unitLineRef);
		return itemInfo;
	}
	/**
	 * processType is raw scanned text for Barcode, or an item reference for Logref. Result holds
	 * the resolved item reference and stays null when nothing is found. Calling it with "" and
	 * Barcode resolves nothing and adds nothing, yet still rewrites the JSON file from the current
	 * list. The delete handler uses exactly this call to persist renumbered lines.
	 */
	public void processInput(Object processType, InputType Type ){
		// Every plain scan adds a new line with quantity 1. A repeated barcode gives a second line
		// and does not raise the quantity of the first.
		Integer qty = 1;
		Integer unitLineRef=null,variantref=null;
		String senderProcessType=null;
		ItemInfo itemInfo=null;
		Integer Result=null;
		if (Type.equals(InputType.Barcode)) {
			if (String.valueOf(processType).length() != 0) {
				String barcode = String.valueOf(processType);
				// A 2D code is one longer than 90 characters that starts with "012" or "010". The
				// full text is kept in senderProcessType for the set branch. Only the piece
				// returned by substringClamped(barcode, 3, 13) is looked up. Shorter codes are
				// looked up whole.
				if (barcode.length()>90 && ( barcode.startsWith("012")||barcode.startsWith("010"))){
				senderProcessType=barcode;
				barcode= PrintHelper.substringClamped(barcode, 3, 13);
				}else{
					senderProcessType=null;
				}
				// Any failure in the lookup is swallowed. If Result was not set before the
				// failure, the toast below reports the barcode as unknown.
				try {
					// barkod tablosundan ürün, birim ve varyant referanslarını al
					Cursor cuItems = GDB.queryBarcodeUnits(barcode);
					// Only the first matching row is used. If several barcode rows match, the
					// first one decides the item, unit line and variant.
					if (cuItems.moveToFirst()) {
						Result=  cuItems.getInt(cuItems.getColumnIndex("ITEMREF"));
						unitLineRef  =  cuItems.getInt(cuItems.getColumnIndex("UNITLINEREF"));
						variantref =   cuItems.getInt(cuItems.getColumnIndex("VARIANTREF"));
					}
					cuItems.close();
					}
				catch (Exception ignored){}
					// An unknown barcode adds nothing, but the JSON rewrite at the end still runs
					// if the list is not empty.
					if (Result == null){
						PrintHelper.showToast(this, "Barkod kayıtlı değil !");
					}
			}
		}else if (Type.equals(InputType.Logref) ) {
			if (String.valueOf(processType).length() != 0) {
				Integer unitSetRef ;
					// The text is parsed to an Integer. The unit line is the LINENR = 1 line of
					// the item's unit set, and variantref stays null for picked items.
					Result = Integer.valueOf(String.valueOf(processType));
				unitSetRef = GDB.queryInt("ITEMS","UNITSETREF","LOGICALREF=?",new String[]{String.valueOf(Result)});
				unitLineRef = GDB.queryInt("UNITSETL","LOGICALREF","UNITSETREF=? AND LINENR=1",new String[]{String.valueOf(unitSetRef)});
			}
		}

		// The set branch needs both a 2D code and a resolved item. A 2D code whose lookup failed
		// falls to the plain branch, where the null Result adds nothing.
		if  (senderProcessType != null && Result != null ) {
			//eğer 2d barkodlu ise
			BarcodeParser QrBarcodeRow=new BarcodeParser ();
			try {
				//seri numarasını al
				String ASerialNumber = PrintHelper.substringClamped(senderProcessType, 18, 16);
				//set adedini al
				int SetCount = Integer.parseInt(QrBarcodeRow.extractValue(senderProcessType, "91"));
				//modul numarasını al
				int PacketNumber = Integer.parseInt(QrBarcodeRow.extractValue(senderProcessType, "92"));

				// eğer daha öncede eklenmiş ise ekleme
				boolean serilead = PrintHelper.findFirstInList(items, new NameFilter(QrBarcodeRow, ASerialNumber)) != null;
				// Stays 0 when the serial is rejected, so the selection call below receives -1.
				Integer lstLineNo = 0;
				if (!serilead) {
					//aynı ürünün bu modülü içermeyen ilk setine ekle
					boolean added = false;
					boolean setexist=false;
					// Candidate set lines of the same item. The loop gives the module to the first
					// one that lacks this module number. A line that already holds it is marked
					// and skipped.
					ArrayList<DocumentLine> mItems = PrintHelper.filterList(items, new IdFilter(QrBarcodeRow, Result));
					for (DocumentLine item : mItems) {
						// Plain lines have no set count and never take modules.
						if (item.endQty == null) {
							continue;
						}
						setexist=PrintHelper.findFirstInList(item.parts, new IntRefFilter(QrBarcodeRow, PacketNumber)) != null;
						if (setexist) {
							added = true;
							continue;
						}
						// startQty counts modules scanned into this set. ItemAdapter shows it
						// beside endQty and colours the row from getRemaining().
						item.startQty++;
						LinePart m = new LinePart(item.lineId, ASerialNumber, PacketNumber);
						item.parts.add(m);
						lstLineNo = item.lineId;
						added = true;
						break;
					}
					//uygun set bulunamadıysa yeni set kaydı oluşturulup modül içine eklenir
					if (!added || setexist) {
						// A new set line is needed when the item has no set line yet (added false), or
						// when every line already holds this module number (setexist still true
						// from the last line checked). Example: two sets of an item both holding
						// module 3, and module 3 is scanned again with a new serial, so a third
						// set is created.
						ItemInfo iteminfo = loadItemInfo(Result, unitLineRef);
						// The new set line starts with startQty 1 (qty) and endQty set to the "91"
						// count. Its id is the next position. The two conversion factors are cast
						// from the CONVFACT1 and CONVFACT2 entries of the map.
						DocumentLine m = new DocumentLine((items.size() + 1), Result, iteminfo.code, iteminfo.name, iteminfo.unitSetRef, unitLineRef, iteminfo.sellVat,(Double) iteminfo.convFactors.get("CONVFACT1"),(Double) iteminfo.convFactors.get("CONVFACT2"), qty, SetCount, variantref);
						LinePart mod = new LinePart(m.lineId, ASerialNumber, PacketNumber);
						m.parts.add(mod);
						items.add(m);
						lstLineNo = m.lineId;
					}
				} else
				{
					PrintHelper.showToast(KelebekActivity.this, "Aynı seri nolu modül daha önce eklenmiş!");
				}
					// Runs for both added and rejected scans, so the list is refreshed either way.
					adapter.notifyDataSetChanged();
					listView.setSelection((lstLineNo - 1));
			} catch (Exception ignored) {
				PrintHelper.showToast(KelebekActivity.this, "Kelebek QrBarcode sorunlu!");
			}
		}else {
			if (Result != null) {
				itemInfo=loadItemInfo(Result, unitLineRef);
				// A plain line gets a null endQty. ItemAdapter therefore shows no counts for it,
				// and the module check lists nothing.
				DocumentLine m = new DocumentLine((items.size() + 1), Result, itemInfo.code, itemInfo.name, itemInfo.unitSetRef, unitLineRef, itemInfo.sellVat,(Double) itemInfo.convFactors.get("CONVFACT1"),(Double) itemInfo.convFactors.get("CONVFACT2"), qty, null, variantref);
				items.add(m);
				adapter.notifyDataSetChanged();
				listView.setSelection((m.lineId - 1));
			}
		}
		///json dosyasını güncelle...
		if (items.size() != 0) {
			JSONObject rootObject = new JSONObject();
			JSONArray jsonArray = new JSONArray();
			// True only when the whole JSON document was built and handed to writeUtf16File
			// without a JSONException. Only then is the rename attempted.
			boolean added = false;

			try {
				rootObject.put("DATE_", (new SimpleDateFormat("yyyy-MM-dd")).format(new Date()));
				rootObject.put("EXPLAIN", "Kelebek");
				rootObject.put("AUTHOR", "EXAMPLESOFT (c)");
				// The keys record which value each DocumentLine field carries: rowNo is the item
				// reference, description the code, unit the name, quantity the unit set, delivered
				// the unit line, unitPrice the sell VAT, netPrice and vatAmount the two conversion
				// factors, startQty the scanned count, endQty the set count and lineType the
				// variant. onCreate passes them back to the constructor in this order.
				for (DocumentLine item : items) {
					JSONObject set = new JSONObject();
					set.put("Id", item.lineId);
					set.put("itemCode", item.description);
					set.put("itemName", item.unit);
					set.put("unitsetf", item.quantity);
					set.put("unitlineref", item.delivered);
					set.put("sellvat", item.unitPrice);
					set.put("uinfo1", item.netPrice);
					set.put("uinfo2", item.vatAmount);
					set.put("Amount", item.startQty);
					set.put("ItemRef", item.rowNo);
					// For plain lines endQty is null, and JSONObject.put with a null value stores
					// no key. The reader in onCreate uses isNull, which is true for a missing key,
					// so the null is restored.
					set.put("PacketCount", item.endQty);
					set.put("Variantref", item.lineType);

					// Each part is stored with its label as SerialNumber, its count as
					// PacketNumber and its ordinal as MasterId. On reload the ordinal is rebuilt
					// from the line id, not read from MasterId.
					JSONArray modules = new JSONArray();
					for (LinePart q : item.parts) {
						JSONObject module = new JSONObject();
						module.put("SerialNumber", q.label);
						module.put("PacketNumber", q.count);
						module.put("MasterId", q.ordinal);
						modules.put(module);
					}
					set.put("MODULE", modules);
					jsonArray.put(set);
				}
				rootObject.put("SET", jsonArray);
				PrintHelper.writeUtf16File("Temps", "KELEBEK_TEMP.JSON", rootObject.toString(),true);
				added = true;

			} catch (JSONException e) {
				// Handle JSON exception
				e.printStackTrace();
			}
			// The rename expects the temp file under /MobileSales/Temps/ on external storage. If
			// the file is not there, nothing is renamed and the previous KELEBEK.JSON stays as it
			// was.
			String f = Environment.getExternalStorageDirectory().getPath() + "/MobileSales/Temps/";
			if (added) {
				String kfile = StringUtils.concat(f, "KELEBEK_TEMP.JSON");
				File fPur = new File(kfile);
				boolean isExist = fPur.exists();
				if (isExist) {
					try {
						String oldPath = f + "KELEBEK_TEMP.JSON";
						File oldfile = new File(oldPath);
						String newPath = f + "KELEBEK.JSON";
						File newfile = new File(newPath);
						oldfile.renameTo(newfile);
					} catch (Exception ex) {

						Log.e("hata", StringUtils.newBuilder("rename olmadı").append(ex.getMessage()).toString());
					}
				}
			}
		}
	}

	/**
	 * Renders one row per DocumentLine from kelebek_row, reusing inflated rows through a
	 * ViewHolder stored as the view's tag.
	 */
	public class ItemAdapter extends ArrayAdapter<DocumentLine> {
		public class ViewHolder {
			public TextView name;
			public TextView code;
			public TextView pCount;
			public TextView okutulan;
			public TextView fark;
			public TextView tvNum;
			public LinearLayout myColor;
		}
		/**
		 * Rows alternate between these two colours by position: even rows take the first and odd
		 * rows the second.
		 */
		public int[] itemColors = new int[]{Color.parseColor("#F0F0F0"), Color.parseColor("#D2E4FC")};

		public ItemAdapter(ArrayList<DocumentLine> cuCurrents , Context con) {
			super(con, R.layout.kelebek_row, cuCurrents);
		}
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			final View result;
			// Get the data item for this position
			DocumentLine item = getItem(pos);
				// A new row is inflated only when no recycled view is offered. Recycled views
				// reuse the holder found in their tag.
				if (convertView == null) {
					viewHolder = new ViewHolder();
					LayoutInflater li = LayoutInflater.from(getContext());
					convertView = li.inflate(R.layout.kelebek_row, parent, false);

					viewHolder.name = (TextView) convertView.findViewById(R.id.name);
					viewHolder.code = (TextView) convertView.findViewById(R.id.code);
					TextView unitName = (TextView) convertView.findViewById(R.id.unitName);
					viewHolder.pCount = (TextView) convertView.findViewById(R.id.tvPacketCount);
					viewHolder.okutulan = (TextView) convertView.findViewById(R.id.Okutulan_Miktar);
					viewHolder.fark = (TextView) convertView.findViewById(R.id.Fark_Miktar);
					viewHolder.tvNum = (TextView) convertView.findViewById(R.id.tvNumarator);
					viewHolder.myColor =(LinearLayout) convertView.findViewById(R.id.myColor);
					result = convertView;
					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
					result = convertView;
				}
				viewHolder.name.setText(item.unit);
				viewHolder.code.setText(item.description + " ");
				// The count fields are cleared first because a recycled view may still hold the
				// text of another line.
				viewHolder.pCount.setText("");
				viewHolder.okutulan.setText("");
				viewHolder.fark.setText("");
				viewHolder.tvNum.setText(String.format("%d",item.lineId));
				// Set lines show set count, scanned count and getRemaining(). Plain lines keep the
				// cleared, empty fields.
				if (item.endQty!=null) {
					viewHolder.pCount.setText(String.format("%d",item.endQty));
					viewHolder.okutulan.setText(String.format("%d",item.startQty));
					viewHolder.fark.setText(String.format("%d",item.getRemaining()));
				} else{
					viewHolder.pCount.setVisibility(View.VISIBLE);
					viewHolder.okutulan.setVisibility(View.VISIBLE);
					viewHolder.fark.setVisibility(View.VISIBLE);
				}
				// The indicator is transparent for plain lines. For set lines it is green when
				// getRemaining() is 0 and red otherwise.
				viewHolder.myColor.setBackgroundColor(Color.TRANSPARENT);
				if (item.endQty!=null) {
					int tRem = item.getRemaining();
					if (tRem == 0) {viewHolder.myColor.setBackgroundColor(Color.GREEN);} else {viewHolder.myColor.setBackgroundColor(Color.RED);}
				}
				result.setBackgroundColor(itemColors[pos%itemColors.length]);
				return convertView;
		}
	}
	public class BarcodeParser {
		/**
		 * Splits data into pieces that each end at a character with no numeric value (digits and
		 * letters are not separators), or at the end of data. It returns the first piece starting with key, minus the key
		 * and trimmed, or "" when none does. Example: "A1 9104 9203 " with key "92" gives "03".
		 */
		public final String extractValue(String data, String key) {
			// Ayrılan verileri depolamak için bir dizi
			String[] parts = new String[0];
			String result="";
			// Dizi için boş bir başlangıç indeksi tanımlayın
			int arrayIndex = 0;
			// Karakter dizesini tutmak için StringBuilder kullanın
			StringBuilder currentStringBuilder = new StringBuilder();
			String currentStringValue="";
			for (int i = 0; i < data.length(); i++) {
				char currentChar = data.charAt(i);
				// karakteri güncel parçaya ekleyin
				currentStringValue =currentStringBuilder.append(currentChar).toString();
				// Character.getNumericValue is -1 for spaces and most punctuation, while digits
				// and letters have values, so only those other characters end a piece. The
				// separator itself stays at the end of the piece, and trim removes it only when it
				// is whitespace. Example: "9105/" with key "91" yields "05/".
				if (Character.getNumericValue(currentChar) == -1) {
					// Dizi boyutu + 1 olacak şekilde yeni bir dizi oluşturun
					String[] newParts = Arrays.copyOf(parts, parts.length +1);
					//Yeni oluşturulan sonuç indeksini atayın Güncellenmiş karakter dizesi değeri
					//Ardından "Ayırıcı" indeksini 1 artırın
					newParts[arrayIndex++] = currentStringValue;
					// Depolama dizenizi yenisiyle değiştirin
					parts=newParts;
					// ve dizeyi boşaltın.
					currentStringBuilder.setLength(0);
					currentStringValue = "";
				}
			}
			// A last piece with no separator after it is kept as well.
			if (currentStringBuilder.length() > 0) {
				parts = Arrays.copyOf(parts, parts.length + 1);
				parts[arrayIndex++] = currentStringBuilder.toString();
			}
			// The first piece that starts with the key wins. A key matches any piece that merely
			// starts with it, so "91" also matches a piece such as "9199 ".
			for (String part : parts) {
				if (part != null && part.startsWith(key)) {
					result = part.substring(key.length());
					break;
				}
			}
			// Return an empty string if the key is not found
			return result.trim();
		}
	}
	/**
	 * Sets up the list, warehouse spinner, item picker and barcode field, then restores
	 * KELEBEK.JSON. The restore runs last because it fills items through the list adapter created
	 * above.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kelebek);
		GDB = DbHelper.getInstance(this);
		PrintHelper.styleActionBar(getActionBar(), "Ambar Sayım");
		MyApplication.connected = false;
		listView = (ListView) findViewById(R.id.Itemslist);
		// Creating the adapter to convert the array to views
		adapter = new ItemAdapter(items,getApplicationContext());
		listView.setAdapter(adapter);
		// A tap stores the row position and opens the context menu. onCreateContextMenu overwrites
		// selectedIndex again when the menu info carries a position.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedIndex = listView.getPositionForView(view);
				openContextMenu(view);
		}
		});
		registerForContextMenu(listView);
		Spinner sp = findViewById(R.id.spSource);
		// This local adapter shadows the field of the same name. The restore code below therefore
		// reaches the list adapter through this.adapter.
		ArrayAdapter<IdNamePair> adapter = new ArrayAdapter<IdNamePair>(this, android.R.layout.simple_spinner_item, GDB.getLookupList(ReportMenu.ReportFilter.ambar, Integer.valueOf(HomeActivity.currentUser.userId)));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sp.setAdapter(adapter);
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
									   int position, long id) {
				Adapter myAdapter = arg0.getAdapter();
				IdNamePair kelebekWarehouse=(IdNamePair) myAdapter.getItem(position);
				// The save handler reads NR and DIVISNR of this warehouse. Until a selection is
				// delivered, warehouseRef keeps its -1 default.
				warehouseRef = kelebekWarehouse.id;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}});

			// Opens MaterialsActivity with request code 1. onActivityResult turns the returned
			// reference into a Logref input.
			findViewById(R.id.btnItems).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent mClientActivity = new Intent(getApplicationContext(), MaterialsActivity.class);
				mClientActivity.putExtra("SelectFor", true);
				mClientActivity.putExtra("grpCode", "");
				mClientActivity.putExtra("FicheReference", -1);
				mClientActivity.putExtra("DOC", "");
				startActivityForResult(mClientActivity, 1);
			}
		});

		barcodeInput = (EditText) findViewById(R.id.etBarcodeEntry);
		barcodeInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter or D-pad centre on key-down submits the text and clears the field. Both
				// keys are consumed even when the field is empty, and all other keys pass through.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER))) {
          			if (barcodeInput.getText().toString().length()!=0) {
						Object processType = barcodeInput.getText().toString();
						processInput(processType,InputType.Barcode);
						barcodeInput.setText("");

					}
					return true;
				}
				return false;
			}
		});

		barcodeInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});


		// A null result is treated as no saved list. A saved list is restored only into an empty
		// list, each line renumbered by position, with "Amount" as its scanned count and each
		// module tied to the new line id.
		String kfile = PrintHelper.readUtf16File("Temps", "KELEBEK.JSON");
		if (kfile != null) {
			if (items.size() == 0) {
				try {
					JSONObject rootObject = new JSONObject(kfile);
					JSONArray jsonArray = rootObject.getJSONArray("SET");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject set = jsonArray.getJSONObject(i);
						DocumentLine m = new DocumentLine(
								(items.size() + 1),
								set.getInt("ItemRef"),
								set.getString("itemCode"),
								set.getString("itemName"),
								set.getInt("unitsetf"),
								set.getInt("unitlineref"),
								set.getDouble("sellvat"),
								set.getDouble("uinfo1"),
								set.getDouble("uinfo2"),
								set.getInt("Amount"),
								set.isNull("PacketCount") ? null : set.getInt("PacketCount"),
								set.isNull("Variantref") ? null : set.getInt("Variantref")
						);

						JSONArray modules = set.getJSONArray("MODULE");
						for (int j = 0; j < modules.length(); j++) {
							JSONObject module = modules.getJSONObject(j);
							LinePart q = new LinePart(
									m.lineId,
									module.getString("SerialNumber"),
									module.getInt("PacketNumber")
							);
							m.parts.add(q);
						}
						items.add(m);
					}
					this.adapter.notifyDataSetChanged();
					listView.setSelection(items.size() - 1);
					PrintHelper.showToast(KelebekActivity.this, "Yükleme işlemi başarılı!");
				} catch (JSONException e) {
					// Handle JSON exception
					Log.e("aa", StringUtils.newBuilder(">>>>>>").append(e.getMessage()).toString());
					e.printStackTrace();
				}
			} else {
				PrintHelper.showToast(KelebekActivity.this, "Mevcut belgeyi kaydedin veya tekrar yeni belge açınız !..");
			}
		} else {
			PrintHelper.showToast(KelebekActivity.this, "Kayıt mevcut değil !..");
		}
	}
	/**
	 * The item ids 1, 2 and 3 added here are the ones onContextItemSelected dispatches on.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
			selectedIndex = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		}
		menu.setHeaderTitle("İşlemler");
		menu.add(0, 1, 0, "Sil");
		menu.add(0, 2, 0, "Variant Seç");
		menu.add(0, 3, 0, "Modul Kontrol");
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == 1) {
			// Silme işlemleri için
			boolean added = false;
			// An invalid selectedIndex, such as the initial -1, throws here. The toast then
			// reports it and the list is left as it was.
			try {
				DocumentLine m=items.get(selectedIndex);
				items.remove(m);
				added=true;
			} catch (Exception e) {
				PrintHelper.showToast(KelebekActivity.this, "Silmede Hata oluştu");
			}
			if (added) {

					int rowIndex = 0;
					try {
						for (DocumentLine item1:items){
							rowIndex++;
							//set id sini aktar modullerine .
							if (item1 != null) {
								ArrayList<LinePart> q = PrintHelper.filterList(item1.parts, new Predicate() {
									@Override
									public boolean test(Object item) {
										boolean _res = false;
										LinePart H = (LinePart) item;
										_res = true;
										return _res;
									}
								});

								for (LinePart er : q) {
									er.ordinal = rowIndex;
								}

							}
							item1.lineId=rowIndex;
						}

					} catch (Exception e) {
					}
			}
			adapter.notifyDataSetChanged();
			if (added) {
				// An emptied list has its saved file deleted, because processInput writes nothing
				// for an empty list. Otherwise processInput("") rewrites the file with the
				// renumbered lines.
				if (items.size() == 0) {
					new File(Environment.getExternalStorageDirectory().getPath() + "/MobileSales/Temps/", "KELEBEK.JSON").delete();
				} else {
					processInput("", InputType.Barcode);
				}
			}
		} else if (item.getItemId() == 2) {
			// Only items whose CANCONFIGURE value is 1 get the variant dialog. The current variant
			// is pre-checked by matching lineType to a variant id, and -1 leaves every entry
			// unchecked. What a choice does is left to ChoiceDialogListener.
			if (Integer.valueOf(GDB.queryInt("ITEMS","CANCONFIGURE","LOGICALREF=?"
					, new String[]{String.valueOf(adapter.getItem(selectedIndex).rowNo)})).equals(1)) {
				Integer itemref = items.get(selectedIndex).rowNo;

				AlertDialog.Builder builder;
				builder = new AlertDialog.Builder(this);
				builder.setTitle("Varyant Seçiniz:-");
				IdNamePair[] Trans = GDB.getVariants( itemref);
				ArrayAdapter<IdNamePair> arrayAdapter = new ArrayAdapter<IdNamePair>(this, android.R.layout.simple_list_item_single_choice, Trans);
				builder.setNegativeButton("Kapat", new KelebekDismissListener(this));
				int selectedIdx = -1;
				if (items.get(selectedIndex).lineType != null) {
					for (int k = 0; k < Trans.length; k++) {
						if (items.get(selectedIndex).lineType.equals(Trans[k].id)) {
							selectedIdx = k;
							break;
						}
					}
				}
				builder.setSingleChoiceItems(arrayAdapter, selectedIdx, new ChoiceDialogListener(this,Trans));
				builder.show();
			} else {
				PrintHelper.showToast(this,"Ürün Variantlı değil!");
			}

		} else if (item.getItemId() == 3) {
			// For each number from 1 to endQty, adds one line to the message when ItemIdMatcher
			// finds no part for it. Example: with endQty 3 and parts found for 1 and 3 only, the
			// dialog lists module 2. Plain lines show the total and no list.
			DocumentLine Delm = items.get(selectedIndex);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			android.widget.LinearLayout layout = new android.widget.LinearLayout(this);
			layout.setOrientation(android.widget.LinearLayout.HORIZONTAL);
			layout.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
					android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
					android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1));

			layout.setGravity(128);
			layout.setPadding(2, 2, 2, 2);
			layout.setWeightSum(1.0f);
			TextView title = new TextView(this);
			title.setText("Eksik Modül-ler");
			title.setPadding(40, 40, 40, 40);
			title.setGravity(17);
			TextView msg = new TextView(this);
			msg.setLayoutParams( new android.widget.LinearLayout.LayoutParams(
					android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
					android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));


			String msgTxt = "Toplam Modul Sayısı [ " + Delm.endQty + " ]\r\n\r\n";

			if (Delm.endQty!=null) {
				for (int i = 1; i <= Delm.endQty; i++) {
					boolean serilead = PrintHelper.findFirstInList(Delm.parts, new ItemIdMatcher(this, i)) != null;
					if (serilead==true){

					}
					else
					{
						msgTxt = msgTxt + i + " No.Lu Modül Okutulmamış \r\n";
					}
				}
			}
			msg.setText(msgTxt);
			layout.addView(msg);
			builder.setView(layout);
			builder.setCustomTitle(title);
			builder.setCancelable(false);
			builder.setPositiveButton("Kapat", new KelebekDismissListener(this));
			AlertDialog alert = builder.create();
			alert.show();

		} else {
			return false;
		}
		return false;
	}
	public Menu menu;
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		getMenuInflater().inflate(R.menu.kelebek_menu, menu);
		return true;
	}
	public enum InputType {
		Barcode,Logref
	}
	/**
	 * Stays -1 until the warehouse spinner reports a selection.
	 */
	public int warehouseRef = -1; // Ambar
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.docKelebekSave:
				// An empty list saves nothing, and the menu event is not consumed.
				if (adapter.getCount() == 0) return false;
				boolean added = true;
				if (added) {
					Session session = new Session(this);
					session.checkPermission("", "", 0, 0, 2144);
					PrintJob printJob = PrintJob.doSalesDispatch;
					TransactionPoster poster = new TransactionPoster(printJob);
					poster.flushPending();
					// The header gets TRCODE 61, zero client and salesman, today's date, a new
					// upper-case GUID and the selected warehouse's NR and DIVISNR as SOURCEINDEX
					// and BRANCH.
					poster.record.findField("TRCODE").setValue(61);
					poster.record.findField("CLIENTREF").setValue(0);
					poster.record.findField("DATE_").setValue((new SimpleDateFormat("yyyy-MM-dd")).format(new Date()));
					poster.record.findField("GUID").setValue(UUID.randomUUID().toString().toUpperCase());
					poster.record.findField("SALESMANREF").setValue(0);
					poster.record.findField("CYPHCODE").setValue("");
					Short whNr = GDB.queryShort("L_CAPIWHOUSE","NR","LOGICALREF=?",new String[]{String.valueOf(warehouseRef)});
					poster.record.findField("SOURCEINDEX").setValue(whNr.intValue());
					Short whDiv = GDB.queryShort("L_CAPIWHOUSE","DIVISNR","LOGICALREF=?",new String[]{	String.valueOf(warehouseRef)});
					poster.record.findField("BRANCH").setValue(whDiv.intValue());
					Table dest = poster.record.findField("STLINE").getChildren();
					boolean linesOk = true;
					// Every line is posted with amount 1.0, so a set line counts as one unit
					// however many modules were scanned. TOTAL then equals the rounded price.
					double QtyRequested = 1.0;
					for (int i = 1; i <= adapter.getCount(); i++) {
						int iii = i - 1;
						// yapılandırılabilir ürünlerde varyant seçili olmalı
						Integer canconfig = GDB.queryInt("ITEMS","CANCONFIGURE","LOGICALREF=?",
								 new String[]{String.valueOf(adapter.getItem(iii).rowNo)});
						// A configurable item with no variant (null or 0) stops the loop and
						// blocks the save. The toast gives the zero-based row index, so the third
						// row is reported as 2.
						if (canconfig.equals(1) && ((adapter.getItem(iii).lineType == null || adapter.getItem(iii).lineType.equals(0)))) {
							PrintHelper.showToast(this,StringUtils.newBuilder("Variant seçili değil!\r\n" )
										.append(adapter.getItem(iii).unit).append("\r\n Satır No: ").append(String.valueOf(iii)).toString());
							linesOk = false;
							break;
						}
						((LineSet) dest).insertItem(null);
						LineSet lines = (LineSet) dest;
						StringUtils.lineField(lines.items.length, 1, lines, "STOCKREF").setValue(adapter.getItem(iii).rowNo);
						HashMap<String, String> qry1 = GDB.getPriceRow(adapter.getItem(iii).rowNo, null
								, 2, 0, "", GDB.getWorkInfoText(27), "", GDB.getAccessKeys(124
										, HomeActivity.currentUser.userId), "", null);
						Double p = 0.0;
						// A missing price row posts a price of 0. Otherwise the PRICE text is
						// parsed and rounded to 2 places.
						if (qry1 != null) p = Double.parseDouble(qry1.get("PRICE"));
						p = PrintHelper.roundToPlaces(p, 2);
						StringUtils.lineField(lines.items.length, 1, lines, "AMOUNT").setValue(QtyRequested);
						lines.getItem(lines.items.length - 1).findField("PRICE").setValue(p);
						StringUtils.lineField(lines.items.length, 1, lines, "TOTAL").setValue(p * QtyRequested);
						StringUtils.lineField(lines.items.length, 1, lines, "VAT").setValue(adapter.getItem(iii).unitPrice);
						StringUtils.lineField(lines.items.length, 1, lines, "USREF").setValue(adapter.getItem(iii).quantity);
						StringUtils.lineField(lines.items.length, 1, lines, "UOMREF").setValue(adapter.getItem(iii).delivered);
						StringUtils.lineField(lines.items.length, 1, lines, "UINFO1").setValue(adapter.getItem(iii).netPrice);
						StringUtils.lineField(lines.items.length, 1, lines, "UINFO2").setValue(adapter.getItem(iii).vatAmount);
						StringUtils.lineField(lines.items.length, 1, lines, "VARIANTREF").setValue(adapter.getItem(iii).lineType);
						lines.getItem(lines.items.length - 1).findField("LINEEXP").setValue("");
					}
					if (linesOk) {
						poster.save();
						// A LOGICALREF of -1 after save means failure. poster.message is shown,
						// the screen stays open and KELEBEK.JSON is kept.
						Integer cuResult = poster.record.findField("LOGICALREF").getIntValue();
						poster.clear();
						if (cuResult == -1) {
							PrintHelper.showToast(this, StringUtils.newBuilder("Hata ").append(poster.message).toString());
							return true;
						} else {
							// On success the document is queued under STFICHE with 0 for automatic
							// price mode and -1 otherwise. The working file is then removed and an
							// archive file named date_GUID.JSON is written.
							GDB.addTransfer( cuResult, "STFICHE"
									, (GDB.getPriceMode() == PostMode.automatic ? 0 : -1));
							PrintHelper.showToast(this, "Kayıt Tamam");
							File f = new File(StringUtils.buildPath(new StringBuilder(), "/MobileSales/"), "Temps");
							f.mkdirs();
							File cf = new File(f, "KELEBEK.JSON");
							cf.delete();
							String sDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
							String RandomKey = UUID.randomUUID().toString().toUpperCase();
							String file = sDate + "_" + RandomKey + ".JSON";
							ListContext ObjectsPur = new ListContext(KelebekActivity.this, file);
							JSONObject rootObject = new JSONObject();
							JSONArray jsonArray = new JSONArray();

							try {
								rootObject.put("DATE_", (new SimpleDateFormat("yyyy-MM-dd")).format(new Date()));
								rootObject.put("EXPLAIN", "Kelebek Set ve Modüller");
								rootObject.put("AUTHOR", "EXAMPLESOFT (c)");
								for (DocumentLine line : ObjectsPur.activity.items) {
									JSONObject set = new JSONObject();
									set.put("Id", line.lineId);
									set.put("itemCode", line.description);
									set.put("itemName", line.unit);
									set.put("unitsetf", line.quantity);
									set.put("unitlineref", line.delivered);
									set.put("sellvat", line.unitPrice);
									set.put("uinfo1", line.netPrice);
									set.put("uinfo2", line.vatAmount);
									set.put("ItemRef", line.rowNo);
									set.put("PacketCount", line.endQty);
									set.put("Variantref", line.lineType);

									JSONArray modules = new JSONArray();
									if (line.endQty!=null) {
										// The archive has one module entry per number from 1 to
										// endQty. A number with no scanned part gets an empty
										// serial and the line id as MasterId. The archive has no
										// "Amount" key.
										for (int i = 1; i <= line.endQty; i++) {
											LinePart q = PrintHelper.findFirstInList(line.parts, new LogicalRefFilter(ObjectsPur, i));
											JSONObject module = new JSONObject();
											if (q != null) {
												module.put("SerialNumber", q.label);
												module.put("PacketNumber", q.count);
												module.put("MasterId", q.ordinal);
											} else {
												module.put("SerialNumber", "");
												module.put("PacketNumber", i);
												module.put("MasterId", line.lineId);
											}
											modules.put(module);
										}
									}
									set.put("MODULE", modules);
									jsonArray.put(set);
								}
								rootObject.put("SET", jsonArray);
								PrintHelper.writeUtf16File("Kelebek", ObjectsPur.text, rootObject.toString(), false);

							} catch (JSONException e) {
								// Handle JSON exception
								e.printStackTrace();
							}
							finish();
						}
					}
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode,  Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Object processType;
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				// The "clcard_logicalref_" string extra is parsed to an Integer and processed as a
				// picked item. Other request codes and cancelled results are ignored.
				processType =  Integer.valueOf(data.getStringExtra("clcard_logicalref_"));
				processInput(processType,InputType.Logref);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
				// The shared list is emptied and dropped, so the adapter's clear() afterwards has
				// nothing left to remove.
				if (items != null)
				{
					items.clear();
					items = null;
				}
				if (adapter != null)
				{
					adapter.clear();
				}
			MyApplication.connected = true;
	}
	/**
	 * Defaults stand in for any ITEMS column that loadItemInfo finds no row for.
	 */
	public class ItemInfo {
		public String name="",code="";
		public Integer unitSetRef=0;
		public Double sellVat=0.0;
		public HashMap<String,Object> convFactors;
	}


	@Override
	public void onBackPressed() {
		// Confirming deletes KELEBEK.JSON, so the scanned list is not restored next time, and
		// closes the screen. Declining keeps everything.
		new AlertDialog.Builder(this)
				.setMessage("Fişte yaptığınız değişiklikler iptal edilecek ?")
				.setPositiveButton("Evet", new DialogInterface.OnClickListener(){
					@Override public void onClick(DialogInterface dialog, int which) {
						String f = Environment.getExternalStorageDirectory().getPath() + "/MobileSales/Temps/";
						String kfile = StringUtils.concat(f, "KELEBEK.JSON");
						File fPur = new File(kfile);
						boolean isExist = fPur.exists();
						if (isExist) {
							try {
								String oldPath = f + "KELEBEK.JSON";
								File oldfile = new File(oldPath);
								oldfile.delete();
							} catch (Exception ex) {
							}
						}
						finish();
					}
				})
				.setNegativeButton("Hayır", null)
				.show();
	}

	@Override
	public void onResume() {
		super.onResume();
		// With no logged-in user code (null or empty), the screen goes back to HomeActivity.
		String user=HomeActivity.currentUser.code;

		if (user==null) {
			PrintHelper.startActivityClearTop(this, HomeActivity.class);
		} else {
			if (user.isEmpty()) {
				PrintHelper.startActivityClearTop(this, HomeActivity.class);
			}
		}
	}

}

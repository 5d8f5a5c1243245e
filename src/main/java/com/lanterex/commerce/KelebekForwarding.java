/*
 * Runs a controlled dispatch-or-receipt screen: the user picks a check type and a date range,
 * order lines are loaded through a dialog, and each barcode scan raises a line's entered quantity
 * until the apply button posts a stock slip built from those quantities. onCreate wires the
 * barcode field and the apply button, then opens showFilterDialog, which fills filter and calls
 * queryKelebekOrderLines. That dialog hands its table to OrderListLoader and to the confirm and
 * close listeners. The barcode handler changes the Line objects held by lineAdapter and adds
 * module parts to scannedItems, and LineAdapter colors each row from that shared state. The apply
 * button reads header, which must be non-null before anything is posted.
 */
package com.lanterex.commerce;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import app.common.PrintHelper;

import app.data.AppSettings;
import app.data.LinePart;
import app.data.NamedAmount;
import app.data.Predicate;

import app.erp.records.Item;
import app.erp.records.LineSet;
import app.erp.records.PrintJob;
import app.erp.records.Session;
import app.erp.records.TransactionPoster;

import app.ui.ClearTableListener;
import app.ui.DbHelper;
import app.ui.DismissDialogListener;
import app.ui.ForwardingValueFilter;
import app.ui.OrderListLoader;
import app.ui.PostMode;
import app.ui.SelectionConfirmListener;

import app.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

public class KelebekForwarding extends Activity {

	/**
	 * Shared database helper obtained in onCreate; barcode lookup, unit conversion, item flags,
	 * warehouse data and transfer registration all go through it.
	 */
	public DbHelper database = null;

	/**
	 * Replaced with a fresh FilterState each time the filter dialog opens; checkType decides the
	 * dialog title, TRCODE and whether posting is allowed.
	 */
	public FilterState filter = null;
	/**
	 * Counts spinner selection callbacks for the life of the activity; the first callback is not
	 * saved to settings.
	 */
	public int selectionCount = 0;
	/**
	 * Date picker seed values, overwritten with today's date on each date-field click.
	 */
	public int selectedYear;
	public int selectedMonth;
	public int selectedDay;
	public ListView checkList;
    /**
     * Stays null after each new query; the apply button posts nothing while it is null.
     */
    public InvoiceHeader header;

	public ArrayList<Line> lines;
	/**
	 * Holds every order line shown in checkList; the barcode handler, ScanCounter and the apply
	 * button all address lines by their position in this adapter.
	 */
	public LineAdapter lineAdapter;
	/**
	 * Every accepted module scan of a multi-module QR code, matched to its order line by transRef
	 * and to a module number; duplicates by serial are rejected before adding.
	 */
	public ArrayList<LinePart> scannedItems = new ArrayList<LinePart>();

	/**
	 * Builds the filter dialog with two date fields that default to today, a type spinner that
	 * remembers its last choice, and buttons to query or leave the activity.
	 */
	public void showFilterDialog() {
		filter = new FilterState();
		// One-element array so the anonymous listeners can reassign the chosen type; it starts as
		// the dispatch type if nothing was saved.
		final String[] selectedType = {"Kontrollü Mal Sevkiyatı"};
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(KelebekForwarding.this);
		dialog.setTitle("Uygulanacak Filitreler");
		LayoutInflater inflater = getLayoutInflater();
		final View dialogView = inflater.inflate(R.layout.controlleditem, null);
		dialog.setView(dialogView);
		//tarih sınıflarını ekleyelim.
    	final TextView beginDateView = (TextView)dialogView.findViewById(R.id.tvInvCheckDateBegin);
		// Same dd/MM/yyyy shape that the date pickers write back, so filter dates have one format
		// whether picked or left at today.
		final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
		Calendar calendar = Calendar.getInstance();
		String currDate = dateFormat.format(calendar.getTime());
        beginDateView.setText(currDate);
        beginDateView.setOnClickListener(new OnClickListener() {
    		@Override
			public void onClick(View v) {
    			// Each click reopens the picker on today's date, not on the date already shown in
    			// the field.
    			Calendar c = Calendar.getInstance();
    			selectedYear = c.get(Calendar.YEAR);
    			selectedMonth = c.get(Calendar.MONTH);
    			selectedDay = c.get(Calendar.DAY_OF_MONTH);
    			DatePickerDialog dialogDate = new DatePickerDialog(KelebekForwarding.this,
    					new OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year, int month,
									int dayOfMonth) {
								//month 0 dan başladığı için 1 arttı.
								beginDateView.setText(PrintHelper.padLeftZeros(String.valueOf(dayOfMonth), 2)+ "/" + 
								  PrintHelper.padLeftZeros(String.valueOf(month + 1), 2) + "/" + year);
							}
				}, selectedYear, selectedMonth, selectedDay);
    			dialogDate.show();
    		}
    	});
        
    	final TextView endDateView = (TextView)dialogView.findViewById(R.id.tvInvCheckDateEnd);
    	endDateView.setText(currDate);
    	endDateView.setOnClickListener(new OnClickListener() {
    		@Override
			public void onClick(View v) {
    			Calendar c = Calendar.getInstance();
    			selectedYear = c.get(Calendar.YEAR);
    			selectedMonth = c.get(Calendar.MONTH);
    			selectedDay = c.get(Calendar.DAY_OF_MONTH);
    			DatePickerDialog dialogDate = new DatePickerDialog(KelebekForwarding.this,
    					new OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year, int month,
									int dayOfMonth) {
								//month 0 dan başladığı için 1 arttı.
								endDateView.setText(PrintHelper.padLeftZeros(String.valueOf(dayOfMonth), 2)+ "/" + 
								  PrintHelper.padLeftZeros(String.valueOf(month + 1), 2) + "/" + year);
							}
				}, selectedYear, selectedMonth, selectedDay);
    			dialogDate.show();
    		}
    	});
    	
		// The adapter's two labels are matched later with contains, so any saved value that
		// contains either label still maps to a check type.
		final Spinner spinner = (Spinner)dialogView.findViewById(R.id.spControler);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, 
				new String[]{"Kontrollü Mal Sevkiyatı","Kontrollü Mal Kabul"});
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,	int arg2, long arg3) {
				// The spinner fires once on its own when the adapter and selection are applied;
				// skipping while the count is 1 keeps that automatic call from overwriting the
				// saved choice.
				selectionCount++;
				if (selectionCount > 1) {
					selectedType[0] = arg0.getItemAtPosition(arg2).toString();
					AppSettings.Holder.instance.put("KelebekForwarding", selectedType[0]);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {	}
		});
		//select previous value
		String selectedValue = "";
		// Any failure reading the saved value, such as no property stored, is swallowed, leaving
		// selectedValue empty and the default type in place.
		try {
			selectedValue = AppSettings.Holder.instance.properties.getProperty("KelebekForwarding").toString();
			selectedType[0] = selectedValue;
		}catch(Exception e) {}
		
		// Restores the remembered type; a value not in the adapter gives a position of -1 from
		// getPosition.
		spinner.setSelection(adapter.getPosition(selectedValue));
		
		dialog.setPositiveButton("Sorgula", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Both checks run independently, so checkType stays null if the stored text
				// matches neither label, and queryKelebekOrderLines then titles the dialog as a
				// receipt.
				if(selectedType[0].contains("Kontrollü Mal Sevkiyatı"))
					filter.checkType = CheckOrderType.CheckOrderForSales;
				if(selectedType[0].contains("Kontrollü Mal Kabul"))
					filter.checkType = CheckOrderType.CheckOrderForBuy;
				//
				if (filter.beginDate == null) {
					// The fields always hold text because both default to today, so the filter
					// never carries empty dates.
					filter.beginDate = beginDateView.getText().toString();
				}
				if (filter.endDate == null)  {
					filter.endDate = endDateView.getText().toString();
				}
				//sipariş listesi sorgulansın.
				queryKelebekOrderLines();
			}
		});
		dialog.setNegativeButton("İptal", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling the filter closes the whole activity, since the screen has nothing to
				// work on without a query.
				finish();
			}
		});
		dialog.create().show();
	}

	/**
	 * Opens a scrollable dialog holding a table of order lines; OrderListLoader fills it, and the
	 * confirm and close buttons hand the table to their own listeners.
	 */
	void queryKelebekOrderLines() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(filter.checkType == CheckOrderType.CheckOrderForSales ? "Kontrollü Mal Sevkiyatı" : "Kontrollü Mal Kabul");
		// Resetting here makes the apply button refuse to post until a header is assigned again
		// for the newly queried order.
		header = null; // yeni sorgu

		HorizontalScrollView hScroll = new HorizontalScrollView(this);
		LinearLayout rootLayout = new LinearLayout(this);
		TableLayout tableLayout = new TableLayout(this);

		rootLayout.setOrientation(LinearLayout.VERTICAL);
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		Button queryBtn = new Button(this);
		queryBtn.setText("Sorgula");
		// The loader receives the activity and the table, so it can read filter when it runs.
		queryBtn.setOnClickListener(new OrderListLoader(this, tableLayout));

		rootLayout.addView(queryBtn);
		rootLayout.addView(tableLayout);
		hScroll.addView(rootLayout);

		dialog.setView(hScroll);
		// Confirm and close get the same table and containers so either one can work on the rows
		// shown.
		dialog.setPositiveButton("Aktar", new SelectionConfirmListener(this, tableLayout, rootLayout, hScroll));
		dialog.setNegativeButton("Kapat", new ClearTableListener(this, rootLayout, tableLayout, hScroll));

		dialog.create().show();

		// sorguyu otomatik çalıştır
		queryBtn.setVisibility(View.GONE);
		// Clicking the hidden button after show runs the loader at once, so the user never presses
		// it; the dialog must already be created for the table to be on screen.
		queryBtn.performClick();
	}

    /**
     * One order line with its quantities and the pricing, currency and reference fields copied
     * onto the posted slip line.
     */
    public class Line {
    	public Double orderedQty;
    	public Double enteredQty; // kullanıcının giriş yaptığı miktar
    	public Double remainingQty;
    	public String code;
    	public String name;
    	public String unitName;
    	public Integer uomRef;
    	public Integer itemRef;

    	public Integer transRef;
    	/**
    	 * Recomputed in getView from enteredQty against orderedQty, so a value passed in is
    	 * replaced on the next draw.
    	 */
    	public byte status; // 0 boş, 1 kısmi, 2 tam, 3 fazla giriş
        public Double unitPrice;
		public Double vatRate;
    	public Integer usRef;
    	public Double info1;
    	public Double info2;
    	public Integer priceIncludesVat;
    	public Double stockQty;
        public Double prPrice;
        public Integer configRef;
        public Integer variantRef;
        /**
         * Not set by the constructor; the barcode handler fills it from the QR code, and a null
         * value means the line is drawn with no module color.
         */
        public Integer moduleCount;		// kelebek barkodundaki modül sayısı
        public Integer orderFicheRef;
    	public String lineExplanation;
    	public Double lineReportRate;
    	public Integer prCurr;
    	public Double prRate;
    	public Double lineTrRate;
    	public Double lineTrCurr;

        /**
         * Assigns every field except moduleCount; unitPrice is assigned twice with the same value.
         */
        public Line(
				Double orderedQty, Double enteredQty, Double remainingQty,
				String code, String name, String unitName,
				Integer uomRef, Integer itemRef, Integer transRef,
				byte status, Double unitPrice, Double vatRate,
                Integer usRef, Double info1, Double info2, Integer priceIncludesVat,
                String lineExplanation, Double lineReportRate, Integer prCurr, Double prRate, Double lineTrRate, Double lineTrCurr,
				Double stockQty, Double prPrice, Integer configRef, Integer variantRef, Integer orderFicheRef) {
            this.orderedQty = orderedQty;
            this.enteredQty = enteredQty;
            this.remainingQty = remainingQty;
            this.code = code;
            this.name = name;
            this.unitName = unitName;
            this.uomRef = uomRef;
            this.itemRef = itemRef;
            this.transRef = transRef;
            this.status = status;
			this.unitPrice = unitPrice;
			this.unitPrice = unitPrice;
			this.vatRate = vatRate;
            this.usRef = usRef;
            this.info1 = info1;
            this.info2 = info2;
            this.priceIncludesVat = priceIncludesVat;
            this.lineExplanation = lineExplanation;
            this.lineReportRate = lineReportRate;
            this.prCurr = prCurr;
            this.prRate= prRate;
            this.lineTrRate = lineTrRate;
            this.lineTrCurr = lineTrCurr;
            this.stockQty = stockQty;
            this.prPrice = prPrice;
            this.configRef = configRef;
            this.variantRef = variantRef;
            this.orderFicheRef = orderFicheRef;
        }
    }

    /**
     * Counts scanned module parts of one order line and one module number, used both to block
     * over-scanning and to report missing modules.
     */
    public class ScanCounter {
    	
    	// verilen satır pozisyonu ve modül numarası için okutulan modül sayısı
    	public Integer countScanned(final Integer iTransRefList,final Integer iCon) {
    		
    		// Takes the adapter position, not a transRef, and resolves that position's transRef on
    		// every test call; a part matches when its ordinal equals that transRef and its count
    		// equals the module number.
    		Predicate scanPredicate = new Predicate() {
				@Override
				public boolean test(Object value) {
					LinePart linePart = (LinePart) value;
					return linePart.ordinal.equals(lineAdapter.getItem(iTransRefList).transRef) 
							&& linePart.count.equals(iCon);
				}
			};
			// The loop below only counts, so the result equals the size of the filtered list; an
			// empty scannedItems gives 0.
			ArrayList<LinePart> list = PrintHelper.filterList(scannedItems, scanPredicate);
			Integer val = 0;
			for (LinePart linePart: list) {
				val ++;
			}
    		return val;
    	}
    }
    
    /**
     * Draws each order line with its quantities, a quantity status bar and a module-completeness
     * bar, and opens a missing-module report when that bar is tapped.
     */
    public class LineAdapter extends ArrayAdapter<Line> {
 
        public LineAdapter(ArrayList<Line> checks, Context context) {
        	super(context, R.layout.kelebek_forwarding_row, checks);
        }

        /**
         * Two alternating row backgrounds, picked by position modulo the array length.
         */
        public int[] mColors = new int[] { Color.parseColor("#F0F0F0"),Color.parseColor("#D2E4FC") };
        
        /**
         * Caches the row's child views in the row tag so recycled rows skip the findViewById
         * lookups.
         */
        public class ViewHolder {
            public TextView name;
            public TextView code;
            public TextView unitName;
            public TextView rowQty;
            public TextView scannedQty;
            public TextView diffQty;
            
            public LinearLayout colorBar;
            public LinearLayout colorKelebek;
        }
        
        /**
         * Rebuilds every value and listener on each call because recycled rows may still show
         * another line's data.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
        	final Line line = getItem(position);    
            // Check if an existing view is being reused, otherwise inflate the view
            ViewHolder viewHolder; // view lookup cache stored in tag
            // Inflates and caches only for new rows; reused rows take their holder from the tag
            // set here.
            if (convertView == null) {

                viewHolder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.kelebek_forwarding_row, parent, false);
                viewHolder.name = (TextView) convertView.findViewById(R.id.name);
                viewHolder.code = (TextView) convertView.findViewById(R.id.code);
                viewHolder.unitName = (TextView) convertView.findViewById(R.id.unitName);
                viewHolder.rowQty = (TextView) convertView.findViewById(R.id.Satir_Miktar);
                viewHolder.scannedQty = (TextView) convertView.findViewById(R.id.Okutulan_Miktar);
                viewHolder.diffQty = (TextView) convertView.findViewById(R.id.Fark_Miktar);
                viewHolder.colorBar = (LinearLayout)convertView.findViewById(R.id.myColor);
                viewHolder.colorKelebek = (LinearLayout)convertView.findViewById(R.id.myColorKelebek);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.name.setText(line.name);
            viewHolder.code.setText(line.code);
            // All quantities use two decimals; a null stockQty or quantity is printed as "null" by
            // String.format rather than throwing.
            viewHolder.unitName.setText("Birim <" + line.unitName + ">"+ " Fiili Stok:"+String.format("%.2f", line.stockQty)+" ");
            viewHolder.rowQty.setText(String.format("%.2f", line.orderedQty)+" ");
            viewHolder.scannedQty.setText(String.format("%.2f", line.enteredQty)+" ");
            viewHolder.diffQty.setText(String.format("%.2f", line.remainingQty)+" ");
            
            // A new listener is attached on each draw, replacing the one from the line this
            // recycled row showed before.
            viewHolder.colorKelebek.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
		            // The report opens only when at least one part was scanned for this line's
		            // transRef; otherwise the tap does nothing.
		            boolean logicalRef = PrintHelper.findFirstInList(scannedItems, new Predicate() {
						@Override
						public boolean test(Object value) {
							return ((LinePart) value).ordinal.equals(line.transRef);
						}
					})  != null;
		            if(logicalRef) {
		            	// Passes the adapter position, the line's module count and the ordered
		            	// quantity truncated to an int as the number of sets expected per module.
		            	showDialogWithMissingKelebek(position, line.moduleCount, line.orderedQty.intValue());
		            }
				}

				// Lists, for each module number from 1 to iCon, how many scans fall short of iRow;
				// iConfRef is the adapter position passed on to ScanCounter.
				private void showDialogWithMissingKelebek(Integer iConfRef,Integer iCon, Integer iRow) {
					
					AlertDialog.Builder dialog = new AlertDialog.Builder(KelebekForwarding.this);
					
					LinearLayout linearLayout = new LinearLayout(KelebekForwarding.this);
					linearLayout.setOrientation(LinearLayout.HORIZONTAL);
					linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT,1f));
					linearLayout.setGravity(128);
					linearLayout.setPadding(2, 2, 2, 2);
					linearLayout.setWeightSum(1f);

					TextView textViewTitle = new TextView(KelebekForwarding.this);
					textViewTitle.setText("Eksik Modül-ler");
					textViewTitle.setPadding(40, 40, 40, 40);
					textViewTitle.setGravity(Gravity.CENTER);
					
					// For example, iCon 3 and iRow 2 give a total of 6; if module 2 was scanned
					// once, the text adds "2 No.Lu Modülden [ 1 ] Adet Eksik" and complete modules
					// add nothing.
					TextView textViewContent = new TextView(KelebekForwarding.this);
					textViewContent.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT,0.50f));
					//bilgi textlerini oluşturalım.
					String templateMessage = "Toplam Modul Sayısı [ "+ Integer.valueOf(iCon)*iRow +" ]" +"\r\n"+"\r\n";
					for(int i=1;i<=iCon;i++)
					{
						// A null iCon would fail here on unboxing before the loop, so the report
						// needs moduleCount set by an earlier QR scan.
						Integer val =0;
						ScanCounter scanCounter = new ScanCounter();
						Integer res = scanCounter.countScanned(iConfRef, i);
						val = Integer.valueOf(res);
						Integer scanned = val;
						// Modules scanned iRow times or more are left out; a shortfall is iRow
						// minus the scanned count.
						if(!scanned.equals(iRow) && scanned<iRow)
						{
						templateMessage +=String.valueOf(i)+" No.Lu Modülden"+" [ "+(Integer)(iRow-scanned) + " ]" + " Adet Eksik"+"\r\n";
						}
					}
					textViewContent.setText(templateMessage);
					linearLayout.addView(textViewContent);
					
					dialog.setView(linearLayout);
					dialog.setCustomTitle(textViewTitle);
					dialog.setCancelable(false);
					dialog.setPositiveButton("Kapat", new DismissDialogListener(KelebekForwarding.this));
					dialog.create().show();
				}
			});
            
            //set status colors
            if(line.enteredQty.doubleValue() == 0.0)
            	line.status=0;
            else if(line.enteredQty>0.0 && line.enteredQty<line.orderedQty)
            	line.status=1;
            else if(line.enteredQty.equals(line.orderedQty))
            	line.status=2;
            else if(line.enteredQty>line.orderedQty)
            	line.status=3;
            
            // Status 0 to 3 map to transparent, yellow, green and red; a negative enteredQty
            // matches none of the status branches above, so it keeps its earlier status and color.
            if(line.status==0)
            	viewHolder.colorBar.setBackgroundColor(Color.TRANSPARENT);
            else if(line.status==1)
            	viewHolder.colorBar.setBackgroundColor(Color.YELLOW);
            else if(line.status==2)
            	viewHolder.colorBar.setBackgroundColor(Color.GREEN);
            else if(line.status==3)
            	viewHolder.colorBar.setBackgroundColor(Color.RED);
            
              //eğer line.moduleCount varsa renklendirilir.
              if(line.moduleCount!=null) {
            	  // Counts every scanned part of this line across all module numbers, so green
            	  // needs the exact total, for example 2 ordered times 3 modules equals 6 scans;
            	  // fewer or more shows red.
            	  Integer scannedModuleCount = 0;
      			for (LinePart linePart : PrintHelper.filterList(scannedItems, new Predicate<LinePart>() {
  					@Override
  					public boolean test( final LinePart o) {
  						return o.ordinal.equals(line.transRef);
  					}
  				}))
      			{
      				scannedModuleCount+=1;
      			}
      			if(scannedModuleCount.equals(line.orderedQty.intValue()*line.moduleCount))
      				viewHolder.colorKelebek.setBackgroundColor(Color.GREEN);
      			else
      				viewHolder.colorKelebek.setBackgroundColor(Color.RED);
    		}
    		else {//kelebekli değilse renklendirme yapılmaz.
    			// Lines never scanned as QR codes get no module color.
    			viewHolder.colorKelebek.setBackgroundColor(Color.TRANSPARENT);
    		} 
      	// Return the completed view to render on screen
            int colorPos = position % mColors.length;
            convertView.setBackgroundColor(mColors[colorPos]);
            return convertView;
        }
    }
    
    /**
     * Handles only request code 0; on success the scan extras are read but not used, and only a
     * notice is shown.
     */
    @Override
	public void onActivityResult(final int requestCode, final int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
			case 0: {
				if (resultCode == RESULT_OK) {
					// These return values are discarded, so a scanner result does not reach the
					// barcode field.
					intent.getStringExtra("SCAN_RESULT");
					intent.getStringExtra("SCAN_RESULT_FORMAT");
					PrintHelper.showToast(KelebekForwarding.this, "Lütfen Cihazı döndürmeyiniz !..");
				} else if (resultCode == RESULT_CANCELED) {
					String scanStatus = "Scanner iptal edildi!";
					PrintHelper.showToast(KelebekForwarding.this, scanStatus);
				}
				break;
			}
		}
	}

	/**
	 * Asks before leaving, since unposted scans live only in memory and are lost on finish.
	 */
	@Override
	public void onBackPressed() {
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage("Fişte yaptığınız değişiklikler iptal edilecek ?");
		dialog.setPositiveButton("Evet", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		dialog.setNegativeButton("Hayır", null);
		dialog.show();
	}

	/**
	 * Order matters: the layout and database must exist before the listeners use them, and
	 * showFilterDialog runs last so the first query starts once the screen is set up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kelebek_forwarding);
		database = DbHelper.getInstance(this);

		PrintHelper.styleActionBar(this.getActionBar(), "Kontrollü Sevk İşlemleri");
		checkList = (ListView)findViewById(R.id.Checklist);
		// Scanners that end input with Enter or the D-pad center key trigger the handler below.
		final EditText barcodeEntry = (EditText) findViewById(R.id.etControlCheckBarcodeEntry);//InputBarcode
		//barkod alanına girilen değeri işleyen metot
		barcodeEntry.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only the key-down event counts, so one scan is not handled twice on key-up.
				if (event.getAction() != KeyEvent.ACTION_DOWN)
					return false;
				if (keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_DPAD_CENTER)
					return false;

				// An empty field is consumed with no lookup; the listener still returns true.
				if (barcodeEntry.getText().toString().length() != 0) {
					// Each scan adds one unit of the barcode's amount; countText is never empty,
					// so parseScaleBarcode always gets 1.0.
					Integer i_count = Integer.parseInt("1");
					boolean isExist = false;
					//
					String barcodeText = barcodeEntry.getText().toString();
					String countText = String.valueOf(i_count);
					//Kelebek sorgusu
					String barcodeSingleText = null;
					String barcodeKelebek = null;
					String serialNo;
					//kelebek qrcode
					if(barcodeText.length() > 90 && (barcodeText.startsWith("012") || barcodeText.startsWith("010"))) {
						// Longer codes with these two prefixes are treated as multi-module QR
						// codes: the item barcode is cut out with PrintHelper.substringClamped
						// using 3 and 13, and the full text is kept for serial and module fields.
						barcodeKelebek = barcodeText;
						barcodeSingleText = PrintHelper.substringClamped(barcodeText, 3, 13);
					}
					// Returns the item code and amount for the barcode; for scale barcodes the
					// amount comes from the code, otherwise it is presumably the quantity passed
					// in.
					NamedAmount namedAmount = database.parseScaleBarcode(
							barcodeSingleText != null ? 
									barcodeSingleText : barcodeText, countText.isEmpty()?1.0:Double.parseDouble(countText));
					Double dblpcode = namedAmount.amount;
					String lcode = namedAmount.name;
					
					//barkoda ait malzeme ve birim bilgileri alınır.
					Integer itemRef = null;
					Integer unitLineRef = null;
		            Cursor cursor = null;
		            // Any lookup failure, including an unknown code, leaves itemRef null and ends
		            // in the not-registered notice below.
		            try {
		                cursor = database.queryBarcodeUnits(lcode);
		                //is there a unit with that barcode ?
		                if (cursor.moveToFirst()) {
		                    itemRef = cursor.getInt(cursor.getColumnIndex("ITEMREF"));
		                    unitLineRef = cursor.getInt(cursor.getColumnIndex("UNITLINEREF"));
		                }
		                // Reached only on success; if moveToFirst or getInt throws, the cursor is
		                // not closed here.
		                cursor.close();
		            } catch (Exception e) {
		            }
		            HashMap<String, Object> uu;
					// Unit conversion is looked up once per scan and applied to the first open
					// line with the same item.
					if (itemRef != null && unitLineRef != null) {
						uu = database.getUnitConversionItem(itemRef, unitLineRef);
						// Lines are checked in adapter order; the scan goes to the first matching
						// line that accepts it, and the loop stops once isExist is set.
						for (int i = 0; i < lineAdapter.getCount(); i++) {
							if (itemRef.equals(lineAdapter.getItem(i).itemRef)) {
								// Quantity rises only while below the order; for a QR code it also
								// requires the serial at positions 18 to 33 not to be scanned yet.
								if (lineAdapter.getItem(i).enteredQty < lineAdapter.getItem(i).orderedQty
										&& (barcodeKelebek == null || PrintHelper.findFirstInList(scannedItems,
												new ForwardingValueFilter(KelebekForwarding.this,
														PrintHelper.substringClamped(barcodeKelebek, 18, 16))) == null)) {
									// The barcode's unit ratio times the scanned amount is
									// converted into this line's unit by dividing by the line's
									// own ratio.
									double leftSide = PrintHelper.ratio(
											(Double) uu.get("CONVFACT1"), (Double) uu.get("CONVFACT2"));
									double rightSide = dblpcode;
									// The formula reduces to entered plus scanned times barcode
									// ratio over line ratio; with entered 5, barcode ratio 12,
									// line ratio 1 and amount 1 the line moves to 17.
									Double enteredQty =
											((leftSide * rightSide)
											+ lineAdapter.getItem(i).enteredQty
											* PrintHelper.ratio(
													lineAdapter.getItem(i).info1,
													lineAdapter.getItem(i).info2))
											/ PrintHelper.ratio(
													lineAdapter.getItem(i).info1,
													lineAdapter.getItem(i).info2);

									// Remaining can go negative when a scan overshoots the order,
									// which the row shows as red and the apply button then refuses
									// to post.
									lineAdapter.getItem(i).remainingQty = lineAdapter
											.getItem(i).orderedQty - enteredQty;
									lineAdapter.getItem(i).enteredQty = enteredQty;
									isExist = true;
								}
								//kelebek bölümü
								if(barcodeKelebek!=null) {
									// Any parse failure in the QR fields, such as a missing 91 or
									// 92 element, is caught and reported without stopping the line
									// loop.
									try {
									/* 18 nolu haneden başlıyor 16 karakter alınıyor*/
									serialNo = PrintHelper.substringClamped(barcodeKelebek,18,16);
									// The value after prefix 91 is the module count of the set,
									// and the value after 92 is the module number of this piece.
									String recount = extractValue(barcodeKelebek, "91");
									String conCount = extractValue(barcodeKelebek, "92");
									
									int iCon = Integer.parseInt(recount);
									int iConLast = Integer.parseInt(conCount);
									// Stored on the line so getView and the missing-module report
									// know how many modules make up one set.
									lineAdapter.getItem(i).moduleCount = iCon;//modul sayısı
									
									boolean logicalRef = PrintHelper.findFirstInList(scannedItems,
											new ForwardingValueFilter(KelebekForwarding.this, serialNo))  != null;
									//1-modul serino kontrolü
									if(logicalRef) {
										// Setting isExist on a duplicate stops the loop and
										// suppresses the not-registered notice, so only the
										// duplicate warning appears.
										isExist = true;
										PrintHelper.showToast(KelebekForwarding.this, "Aynı seri nolu modül daha önce eklenmiş!");
									}//2.kelebek
									else
									{
										//check scan control
										for(int sr=1;sr<=iCon;sr++)
										{
											// The loop breaks at the first module number still
											// short of the ordered count, and the piece is added
											// only if its own module number is also short.
											Integer val =0;
											ScanCounter scanCounter = new ScanCounter();
											// Passes the adapter position, which is what
											// ScanCounter expects.
											Integer res = scanCounter.countScanned(i,sr );
											val = Integer.valueOf(res);
											// If every module is complete, or this piece's module
											// already has orderedQty scans, nothing is added and
											// isExist keeps the value the quantity step gave it.
											if(!val.equals(lineAdapter.getItem(i).orderedQty.intValue()) && 
													!scanCounter.countScanned(i, iConLast).equals(lineAdapter.getItem(i).orderedQty.intValue()))
											{
												// Records the piece with the line's transRef, its
												// serial and its module number; ScanCounter and
												// getView count these entries.
												scannedItems.add(new LinePart(lineAdapter.getItem(i).transRef,serialNo,iConLast)); 
												isExist = true;
												break;
											}
										}
									}
								}
								catch (Exception e) {
									PrintHelper.showToast(KelebekForwarding.this,"Kelebek QrBarcode sorunlu!" );
								}}
								// Breaking here keeps one scan from being applied to a second line
								// with the same item.
								if (isExist) {
									break;
								}
							}
						}
					}
					// Refreshes rows only after a change, so status and module colors reflect the
					// scan.
					if (isExist ) {
						lineAdapter.notifyDataSetChanged();
					}
					if (!isExist) {
						PrintHelper.showToast(KelebekForwarding.this, "Belgede kayıtlı değil !.. ");	
					}
					// The field is cleared after every scan, found or not, ready for the next
					// code.
					barcodeEntry.setText("");
				}
				// Returning true consumes every Enter or center key-down, including ones on an
				// empty field.
				return true;
			}
		});
		//
		barcodeEntry.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		//onaylama butonu
		Button applyBtn = (Button)findViewById(R.id.btnApply);
		// Validates the lines and, if they pass, builds and saves a dispatch slip from every line
		// with a nonzero entered quantity.
		applyBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//varyantı olmayan satır var mı?
				boolean gcVal=false;
				boolean moreQty = false;
				boolean anyQty = false;
				// Does nothing before an order has been loaded into the adapter.
				if(lineAdapter==null)
					return;
				
				// Only lines with a quantity are checked; posting stops on the first configurable
				// item, where CANCONFIGURE is 1, that has variantRef 0.
				for (int u = 0; u < lineAdapter.getCount(); u++) {
					Integer variantCount =0;
					
					if(!lineAdapter.getItem(u).enteredQty.equals(0.0)){
						variantCount =database.queryInt("ITEMS", "CANCONFIGURE","LOGICALREF=?", new String[]{String.valueOf(lineAdapter.getItem(u).itemRef)});
						if(variantCount.equals(1) && lineAdapter.getItem(u).variantRef==0){
							gcVal= true;
							break;
						}}
				}
				if(gcVal){
					PrintHelper.showToast(KelebekForwarding.this , "Variantı olmayan satırlar var!");
					return;
				}
				//miktarlar uygun mu?
				for (int i = 0; i < lineAdapter.getCount(); i++) {
					// Any overage blocks posting; lines equal to or below the order are allowed.
					if (lineAdapter.getItem(i).enteredQty > lineAdapter.getItem(i).orderedQty) {
						moreQty = true;
					}if (lineAdapter.getItem(i).enteredQty.equals(lineAdapter.getItem(i).orderedQty)) {
					}
					if (!lineAdapter.getItem(i).enteredQty.equals(0.0)) {//Boş miktar var mı?
						anyQty = true;
					}
				}
				// Both conditions only give notices; the posting check below applies the same
				// rules itself.
				if ((filter.checkType==CheckOrderType.CheckOrderForSales || filter.checkType ==CheckOrderType.CheckOrderForBuy) && moreQty) {
					PrintHelper.showToast(KelebekForwarding.this, "Fazla girişi olan kayıtlar var");
				}
				if (!anyQty) {
					PrintHelper.showToast(KelebekForwarding.this, "Hiç Giriş yapılmamış");
				}
				//bir miktar girişi varsa işlem gerçekleşsin.
				if((filter.checkType==CheckOrderType.CheckOrderForSales || filter.checkType ==CheckOrderType.CheckOrderForBuy) && header != null && !moreQty && anyQty) {
					
			    	// 2144 is passed unchanged to the permission check before the slip is built.
			    	Session session = new Session(KelebekForwarding.this);
			    	session.checkPermission("", "", 0, 0, 2144);
					//ilk olarak irsaliye objesi tanımlansın.
					TransactionPoster p = new TransactionPoster(PrintJob.doSalesDispatch);
					// Clears anything pending in the poster before the new record is filled.
					p.flushPending();
					// Sales checks use TRCODE 8 and all other types use 1, matching the two values
					// of CheckOrderType.
					p.record.findField("TRCODE").setValue(filter.checkType == CheckOrderType.CheckOrderForSales ? 8 : 1);
					p.record.findField("CLIENTREF").setValue(header.clientRef);

					// Slip date is today in yyyy-MM-dd, not the filter's dd/MM/yyyy range.
					String timeStamp = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
					p.record.findField("DATE_").setValue(timeStamp);
					//
					String guid = UUID.randomUUID().toString().toUpperCase();
					// Header fields copied below come from header, so they are those of the order
					// it was last set for.
					p.record.findField("GUID").setValue(guid);
					p.record.findField("SALESMANREF").setValue(header.salesmanRef);

					p.record.findField("CYPHCODE").setValue("");
					p.record.findField("REPORTRATE").setValue(header.reportRate);
					p.record.findField("TRCURR").setValue(header.trCurr);
					p.record.findField("TRRATE").setValue(header.trRate);
					p.record.findField("GENEXCTYP").setValue(header.genExcType);
					p.record.findField("LINEEXCTYP").setValue(header.lineExcType);
					p.record.findField("SOURCEINDEX").setValue(header.sourceIndex);
					p.record.findField("PAYDEFREF").setValue(header.payDefRef);
					p.record.findField("EINVOICE").setValue(header.eInvoice);
					// The e-despatch flag comes from setting 85 compared with "EVET"; when it is
					// on, an empty ship-agent code falls back to "1".
					int eIrsaliye = StringUtils.isSettingOn(85, database, "EVET") == true ? 1 : 0;
					p.record.findField("EDESPATCH").setValue(eIrsaliye);

					if (eIrsaliye != 0)
						p.record.findField("SHPAGNCOD").setValue(header.shipAgentCode == null || header.shipAgentCode.isEmpty() ? "1" : header.shipAgentCode);
					else
						p.record.findField("SHPAGNCOD").setValue("");

					//kaynak ambarın işyeri ve maliyet grubu alınır.
					short DIVISNRVALUE = database.queryShort("L_CAPIWHOUSE", "DIVISNR", "LOGICALREF=?", new String[]{String.valueOf(header.sourceIndex)});
					// Branch and cost group are read from the warehouse row whose LOGICALREF
					// equals header.sourceIndex.
					p.record.findField("BRANCH").setValue((int) DIVISNRVALUE);

					short COSTGRPVALUE = database.queryShort("L_CAPIWHOUSE", "COSTGRP", "LOGICALREF=?", new String[]{String.valueOf(header.sourceIndex)});
					p.record.findField("SOURCECOSTGRP").setValue((int) COSTGRPVALUE);

					//
					//linelere geçelim.
					LineSet sb = (LineSet) p.record.findField("STLINE").getChildren();
					// Tracks whether any line was added, so a slip without lines is never saved.
					boolean anyTemp = false;
					for (int i = 0; i < lineAdapter.getCount(); i++) {
						if (!lineAdapter.getItem(i).enteredQty.equals(0.0)) {
							// Each line is added as an empty item, and every field call below is
							// given sb.items.length to reach it.
							sb.insertItem(null);
							Item field = null;
							field = StringUtils.lineField(sb.items.length, 1, sb, "STOCKREF");
							field.setValue(lineAdapter.getItem(i).itemRef);
							//fiyat KDV dahilse KDV hariç fiyata çevrilir
							Double effectivePrice = lineAdapter.getItem(i).unitPrice;
							// A VAT-inclusive price is divided by one plus the rate over 100; 118
							// at rate 18 becomes 100.00.
							if (lineAdapter.getItem(i).priceIncludesVat == 1) {
								effectivePrice = lineAdapter.getItem(i).unitPrice
										/ (((lineAdapter.getItem(i).vatRate + 100.0) / 100.0));
							}
							// TOTAL uses the rounded price, so with price 100.00 and quantity 3 it
							// is 300.00.
							Double preVatPrice = PrintHelper.roundToPlaces(effectivePrice, 2);
							//
							field = StringUtils.lineField(sb.items.length, 1, sb, "AMOUNT");
							field.setValue(lineAdapter.getItem(i).enteredQty);
							sb.getItem(sb.items.length - 1).findField("PRICE").setValue(preVatPrice);
							field = StringUtils.lineField(sb.items.length, 1, sb, "TOTAL");
							field.setValue(preVatPrice * lineAdapter.getItem(i).enteredQty);
							//
							field = StringUtils.lineField(sb.items.length, 1, sb, "VAT");
							field.setValue(lineAdapter.getItem(i).vatRate);
							field = StringUtils.lineField(sb.items.length, 1, sb, "USREF");
							field.setValue(lineAdapter.getItem(i).usRef);
							field = StringUtils.lineField(sb.items.length, 1, sb, "UOMREF");
							field.setValue(lineAdapter.getItem(i).uomRef);
							field = StringUtils.lineField(sb.items.length, 1, sb, "UINFO1");
							field.setValue(lineAdapter.getItem(i).info1);
							field = StringUtils.lineField(sb.items.length, 1, sb, "UINFO2");
							field.setValue(lineAdapter.getItem(i).info2);

							field = StringUtils.lineField(sb.items.length, 1, sb, "STATUS");
							field.setValue(1);
							field = StringUtils.lineField(sb.items.length, 1, sb, "RECSTATUS");
							field.setValue(1);
							// Order slip and transaction references tie each slip line back to the
							// order line it fulfils.
							field = StringUtils.lineField(sb.items.length, 1, sb, "ORDFICHEREF");
							field.setValue(lineAdapter.getItem(i).orderFicheRef);
							field = StringUtils.lineField(sb.items.length, 1, sb, "ORDTRANSREF");
							field.setValue(lineAdapter.getItem(i).transRef);

							field = StringUtils.lineField(sb.items.length, 1, sb, "LINEEXP");
							field.setValue(lineAdapter.getItem(i).lineExplanation);
							field = StringUtils.lineField(sb.items.length, 1, sb, "REPORTRATE");
							field.setValue(lineAdapter.getItem(i).lineReportRate);
							field = StringUtils.lineField(sb.items.length, 1, sb, "PRCURR");
							field.setValue(lineAdapter.getItem(i).prCurr);
							field = StringUtils.lineField(sb.items.length, 1, sb, "PRRATE");
							field.setValue(lineAdapter.getItem(i).prRate);
							field = StringUtils.lineField(sb.items.length, 1, sb, "TRRATE");
							field.setValue(lineAdapter.getItem(i).lineTrRate);
							field = StringUtils.lineField(sb.items.length, 1, sb, "TRCURR");
							field.setValue(lineAdapter.getItem(i).lineTrCurr);


							field = StringUtils.lineField(sb.items.length, 1, sb, "PRPRICE");
							field.setValue(lineAdapter.getItem(i).prPrice);
							field = StringUtils.lineField(sb.items.length, 1, sb, "VARIANTREF");
							field.setValue(lineAdapter.getItem(i).variantRef);
							//
							anyTemp = true;
						}
					}
					if (anyTemp) {
						// After saving, LOGICALREF holds the new record number, and -1 means the
						// save failed.
						p.save();
						//yeni kayıt numarası
						Integer savedLogicalRef = p.record.findField("LOGICALREF").getIntValue();
						p.clear();
						// On failure the poster's message is shown and the screen stays as it was,
						// so the user can try again.
						if (savedLogicalRef == -1) {
							PrintHelper.showToast(KelebekForwarding.this, "Hata " + p.message);
							return;
						} else {
							// Registers the new slip for transfer with 0 in automatic price mode
							// and -1 otherwise, then reopens the filter dialog for the next order.
							database.addTransfer(savedLogicalRef, "STFICHE",
									database.getPriceMode() == PostMode.automatic ? 0 : -1);
							PrintHelper.showToast(KelebekForwarding.this, "İşlem başarılı");
							//işlem bitince filtre ekranına dönülür
							showFilterDialog();
						}
					}
				}
			}
		});
		// The filter dialog is the first thing the user sees; nothing is loaded until it is
		// confirmed.
		showFilterDialog();
	}

	/**
	 * The two check types; code compares the constants by identity.
	 */
	public static enum CheckOrderType {
		CheckOrderForSales(1),
		CheckOrderForBuy(2);
		
		/**
		 * The int argument is not stored, so the constants carry no number at run time.
		 */
		CheckOrderType(int np) {
		}
	}

    /**
     * Order header values copied onto the slip header; all start at 0 or empty until assigned.
     */
    public class InvoiceHeader {
        public int clientRef = 0;
        public int salesmanRef = 0;
        public int payDefRef = 0;
        public int sourceIndex = 0;
        public double reportRate = 0.0;
        public int trCurr = 0;
        public double trRate = 0.0;
        public int genExcType = 0;
        public int lineExcType = 0;
        public String shipAgentCode = "";
        public int eInvoice = 0;
    }

	/**
	 * Current query choices; the dates are dd/MM/yyyy text from the dialog fields.
	 */
	public class FilterState {
		public CheckOrderType checkType = null;
		public String beginDate = null;
		public String endDate = null;
	}

	// harf olmayan karakterlerle biten parçalardan verilen önekle başlayanın değerini döndürür
	public final String extractValue(String str, String element){
		// Splits str into tokens that each end at a character with no numeric value, then returns
		// the first token that starts with element, minus that prefix and trimmed; returns an
		// empty string when none matches.
		String[] arr = {};
		String word = "";
		String result = "";
		int count = 0;

		// Digits and Latin letters have numeric values in Java, so only other characters such as
		// spaces or separators end a token, and that character stays in it.
		for(int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			int number = Character.getNumericValue(c);
			word = word + c;
			// For "9103 9202", the space closes "9103 ", the loop ends with "9202" pending, and
			// element "91" yields "03" after trimming.
			if (number == -1) {
				arr = Arrays.copyOf(arr, arr.length + 1);
				arr[count] = word;
				count++;
				word = "";
			}
		}
		// Keeps the last token when the text does not end with a delimiter.
		if (word.length() > 0) {
			arr = Arrays.copyOf(arr, arr.length + 1);
			arr[count] = word;
			count++;
		}
		// The first match wins, so a matching token earlier in the text hides a later one.
		for (int j = 0; j < arr.length; j++){

			if (arr[j] != null) {
				if (arr[j].startsWith(element)) {
					result = arr[j].substring(element.length());
					break;
				}
			}
		}
		// Trim removes a trailing space or control delimiter; a delimiter such as a dash would
		// remain and make the caller's parseInt fail.
		result = result.trim();
		return result;
	}
	
	/**
	 * Emptying the line list and adapter drops the scanned state when the activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(lines != null)
			lines.clear();
		if(lineAdapter != null)
			lineAdapter.clear();
	}

    /**
     * Sends the user back to HomeActivity, clearing the activity stack, when no user code is set,
     * so no slip can be built without a signed-in user.
     */
    @Override
    public void onResume() {
        super.onResume();
        //
    	String userName = HomeActivity.currentUser.code;
    	if(userName==null || userName.isEmpty()) {
    		PrintHelper.startActivityClearTop(this, HomeActivity.class);
    		return;
    	}
    }
    

    /**
     * The action bar's home button goes through the same confirmation as the back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //Our method to programmatically show the Soft Keyboard
    public void showSoftKeyboard(View view) {
        // Focus is requested first because showSoftInput works on the focused view.
        InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    	view.requestFocus();
        mInputMethodManager.showSoftInput(view, 0);
    }
}

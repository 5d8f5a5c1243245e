/*
 * Runs an item exchange screen where the user picks a warehouse, a customer and a ship account,
 * then finds items by barcode or through a picker. Each item is added as an OUT or IN line to an
 * in-memory STLINES table that the list shows. Saving posts the OUT lines as one stock fiche with
 * TRCODE 8 and the IN lines as another with TRCODE 3 through TransactionPoster. It then groups the
 * lines per item into sales, refund and difference figures, writes two report tables and opens
 * printing. The handlers share the document, selectedItem, selectedPosition and the picked
 * references through fields. A line can be added only after searchItem has set selectedItem, and
 * saving needs warehouseId and clientRef to be set first.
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
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import app.common.PrintHelper;

import app.util.StringUtils;
import app.ui.TableStore;
import app.ui.PostMode;
import app.ui.LineMatcher;
import app.ui.RefundLineBuilder;
import app.data.DocumentInfo;
import app.data.Predicate;
import app.data.ReportMenu;
import app.data.IdNamePair;
import app.data2.ColumnSpec;
import app.data2.Database;
import app.data2.Row;
import app.data2.Cell;
import app.data2.RowComparator;
import app.data2.Table;
import app.erp.records.LineSet;
import app.erp.records.TransactionPoster;
import app.erp.records.PrintJob;
import app.erp.records.Session;
import app.ui.DbHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handlers set up in onCreate, picker results in onActivityResult and the save menu all read and
 * write the public fields below instead of passing values to each other. onCreate must therefore
 * finish before any of them runs.
 */
public class ChangeItemActivity extends Activity {

    /**
     * Item found by searchItem and used by addSelectedLine. The fields default to zero or empty,
     * so an item missing from ITEMS still gives a usable object, while conversionFactors stays
     * null until searchItem fills it.
     */
    public class ItemInfo {
        public Integer itemRef = 0;
        public String itemName = "";
        public Integer unitSetRef = 0;
        public Integer unitLineRef = 0;
        /**
         * Filled from the ITEMS column SELLVAT, not VAT, and copied into the VAT cell of each line
         * built from this item.
         */
        public Double vatRate = (double) 0;
        /**
         * addSelectedLine reads this map under the keys CONVFACT1 and CONVFACT2, which become the
         * line's UINFO1 and UINFO2 and later the posted line's unit info.
         */
        public HashMap<String, Object> conversionFactors;
    }

    /**
     * Barcode looks the value up in the barcode units. Logref treats the value as an item
     * LOGICALREF and takes the unit set line numbered 1.
     */
    public enum SearchMode { Barcode, Logref }
    /**
     * saveFiche posts satis with TRCODE 8 for the OUT lines, and iade with TRCODE 3 for the IN
     * lines.
     */
    public enum FicheType { satis, iade }

    public TabHost         tabHost;
    public ListView        itemsList;
    /**
     * Reads straight from the document's STLINES table and holds no copy, so every change to those
     * rows must be followed by notifyDataSetChanged for the list to match.
     */
    public StLineAdapter   adapter;
    /**
     * Assigned in onCreate. The In and Out button handlers give it focus again after adding a
     * line, so the next scan lands here without a tap.
     */
    public EditText        barcodeEntry = null;
    /**
     * Set on each list row click or long press before the context menu opens. It stays -1 until then.
     */
    public Integer         selectedPosition = -1;
    /**
     * Set by the warehouse spinner. -1 means no warehouse is chosen and makes saving stop with a
     * toast. saveFiche uses the id to fetch the warehouse JSON.
     */
    public int             warehouseId = -1;
    /**
     * Null or 0 means no customer. It is set from the picker result with request code 1 and
     * checked before saving.
     */
    public Integer         clientRef = null;

    /**
     * shipAccountRef comes from the picker with request code 3. saveFiche writes both values into
     * each fiche header as RECVREF and SHIPINFOREF, and both are looked up again for the printed
     * header.
     */
    public Integer         shipAccountRef = 0, shipInfoRef = 0;

    /**
     * Created in onCreate with the HEAD, STLINES and SERILOTS tables. After that, the handlers
     * read and change only STLINES.
     */
    public Database        document = null;
    /**
     * Set by searchItem and cleared once addSelectedLine has added a line, so each line needs a
     * fresh search.
     */
    public ItemInfo        selectedItem = null;

    //=======================================================================================//
    // SAVING AREA
    //=======================================================================================//

    public DbHelper dbHelper;

    /**
     * Posts the given rows as one stock fiche and returns the LOGICALREF the poster holds after
     * saving. The caller treats a value above zero as success. Header values come from the
     * activity's fields, the on-screen document number and the warehouse JSON, not from the HEAD
     * table. Each call opens its own Session and closes it after the save.
     */
    public Integer saveFiche(Table docLines, FicheType ficheType) {

        int i = 0;
        Integer ffResult;
        // Both fiches of one save read this same field, so the OUT and IN fiches carry the same
        // document number.
        String docNumber = ((EditText) findViewById(R.id.etBelgeNo)).getText().toString();
        Integer sourceIndex = 0;
        Integer costGroup = 0;
        Integer division = 0;
        String docDate = "";

        // NR, COSTGRP and DIVISNR fill SOURCEINDEX, SOURCECOSTGRP and BRANCH. If a key is missing,
        // the exception is only printed, and that value and the ones read after it stay 0.
        JSONObject jsonObject = dbHelper.getWarehouseJson(warehouseId);
        try {
            sourceIndex = (Integer) jsonObject.get("NR");
            costGroup = (Integer) jsonObject.get("COSTGRP");
            division = (Integer) jsonObject.get("DIVISNR");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Any FicheType other than satis falls to 3, so only satis gets 8.
        Integer trcode = ficheType == FicheType.satis ? 8 : 3;

        Session session = new Session(this);
        // The session opened here stays open through the poster's save and is closed only after
        // LOGICALREF has been read back.
        session.checkPermission("LOGO", "LOGO", 0, 0, 2144);

        TransactionPoster headerPoster = new TransactionPoster(PrintJob.doSalesDispatch);
        headerPoster.flushPending();

        headerPoster.record.findField("TRCODE").setValue(trcode);
        headerPoster.record.findField("DOCODE").setValue(docNumber);
        SimpleDateFormat fmtOut = new SimpleDateFormat("yyyy-MM-dd");
        // DATE_ is written as yyyy-MM-dd and FTIME is derived from the HH:mm:ss string through
        // parseCompositeId. Both come from the device clock at the moment of posting, not from the
        // HEAD row.
        docDate = fmtOut.format(new Date());
        headerPoster.record.findField("DATE_").setValue(docDate);

        SimpleDateFormat fmtTimeOut = new SimpleDateFormat("HH:mm:ss");
        String timeZone = fmtTimeOut.format(new Date());
        headerPoster.record.findField("FTIME").setValue(PrintHelper.parseCompositeId(timeZone));
        headerPoster.record.findField("GUID").setValue("");
        headerPoster.record.findField("CLIENTREF").setValue(clientRef);
        headerPoster.record.findField("SOURCEINDEX").setValue(sourceIndex);
        headerPoster.record.findField("SOURCECOSTGRP").setValue(costGroup);
        headerPoster.record.findField("BRANCH").setValue(division);

        // These fiches carry no destination warehouse, so DESTINDEX and DESTCOSTGRP are set to 0.
        headerPoster.record.findField("DESTINDEX").setValue(0);
        headerPoster.record.findField("DESTCOSTGRP").setValue(0);

        headerPoster.record.findField("RECVREF").setValue(shipAccountRef);
        headerPoster.record.findField("SHIPINFOREF").setValue(shipInfoRef);
        // The salesman is the logged-in user whose ref HomeActivity.currentUser holds.
        headerPoster.record.findField("SALESMANREF").setValue(HomeActivity.currentUser.ref);

        // The STLINE field's child table receives one line per row of docLines, in the same order.
        app.erp.records.Table header = headerPoster.record.findField("STLINE").getChildren();

        // i counts the lines inserted so far, so getItem(i) addresses the line this pass just
        // inserted. Each line gets LINETYPE 0, GLOBTRANS 0, VATINC 0 and DISCPER 0. STOCKREF,
        // AMOUNT, PRICE, VAT, USREF, UOMREF and both conversion factors are copied from the row's
        // cells of the same names.
        for(Row elementAt:docLines.rows)
        {
            LineSet items = (LineSet) header;
            items.insertItem(null);
            items.getItem(i).findField("STOCKREF").setValue(elementAt.findCell("STOCKREF").getInt());
            items.getItem(i).findField("LINETYPE").setValue(0);
            items.getItem(i).findField("AMOUNT").setValue(elementAt.findCell("AMOUNT").getDouble());
            items.getItem(i).findField("PRICE").setValue(elementAt.findCell("PRICE").getDouble());
            items.getItem(i).findField("GLOBTRANS").setValue(0);
            items.getItem(i).findField("VATINC").setValue(0);
            items.getItem(i).findField("VAT").setValue(elementAt.findCell("VAT").getDouble());
            items.getItem(i).findField("DISCPER").setValue(0.0);
            items.getItem(i).findField("USREF").setValue(elementAt.findCell("USREF").getInt());
            items.getItem(i).findField("UOMREF").setValue(elementAt.findCell("UOMREF").getInt());
            items.getItem(i).findField("UINFO1").setValue(elementAt.findCell("UINFO1").getDouble());
            items.getItem(i).findField("UINFO2").setValue(elementAt.findCell("UINFO2").getDouble());

            i++;
        }

        headerPoster.save();

        // The record's LOGICALREF after save is the return value. The save menu compares it with
        // zero to decide success.
        ffResult = headerPoster.record.findField("LOGICALREF").getIntValue();

        session.close();

        return  ffResult;

    }

    /**
     * Turns selectedItem plus the typed amount and price into a new STLINES row tagged with
     * lineExp, which is "OUT" or "IN" from the two buttons. Nothing happens without a selected
     * item. Unparsable text returns silently. An amount or price below 1 is rejected, so 0.5 units
     * or a price of 0 add no line. For example, amount 3 and price 12.5 give TOTAL 37.5.
     */
    public void addSelectedLine(String lineExp){
        if (selectedItem==null)return;
        String smount = ((EditText)findViewById(R.id.etChangeAmount)).getText().toString();
        String sprice = ((EditText)findViewById(R.id.etChangePrice)).getText().toString();

        Double miktar = null;
        Double price = null;
        try {
            if (smount!=null && !smount.isEmpty())miktar = new Double(smount);
            if (sprice!=null && !sprice.isEmpty())price = new Double(sprice);
        } catch (NumberFormatException e) {
            return;
        }

        if (miktar==null || miktar<1 || price==null || price<1)return;

        Integer pSTOCKREF = selectedItem.itemRef;
        Integer pUSREF = selectedItem.unitSetRef;
        Integer pUOMREF = selectedItem.unitLineRef;
        Double pVAT = selectedItem.vatRate;
        // searchItem sets conversionFactors before it assigns selectedItem, so the factors read
        // here belong to the same item and unit line.
        Double psCV1 = (Double)selectedItem.conversionFactors.get("CONVFACT1");
        Double psCV2 = (Double)selectedItem.conversionFactors.get("CONVFACT2");

        // Every line added here gets VATINC 0, the value saveFiche also posts for each line.
        Short pVATINC = 0;

        Row row = document.findTable("STLINES").newRow();


        // next LOGICALREF is one above the largest existing one
        Table stLines = document.findTable("STLINES");
        List<Row> stLineRows = stLines.rows;
        // Going by RowComparator, existing refs 1, 2 and 5 give 6, and an empty table gives 0 + 1
        // = 1. The delete handler matches rows and their child rows by LOGICALREF, so these values
        // must stay unique within the document.
        row.findCell("LOGICALREF").value = (stLineRows != null && stLineRows.size() != 0
                ? Collections.max(stLines.rows, new RowComparator(stLines)).findCell("LOGICALREF").getInt()
                : Integer.valueOf(0)).intValue() + 1;

        row.findCell("STOCKREF").value = pSTOCKREF;

        row.findCell("AMOUNT").value = miktar;
        row.findCell("PRICE").value = price;
        row.findCell("TOTAL").value = miktar*price;

        row.findCell("UOMREF").value = pUOMREF;
        row.findCell("USREF").value = pUSREF;


        row.findCell("VAT").value = pVAT;

        row.findCell("UINFO1").value = psCV1;
        row.findCell("UINFO2").value = psCV2;


        row.findCell("VATINC").value = pVATINC;

        // LINEEXP carries the direction. Saving splits the lines by whether it contains "OUT", and
        // the list colors lines containing "IN" red.
        row.findCell("LINEEXP").value = lineExp;
        row.findCell("PRCURR").value = 0;
        row.findCell("PRPRICE").value = 0.0;
        // LINENR_ is always 0 for lines added here, and that is the number the list row shows.
        row.findCell("LINENR_").value = 0;


        document.findTable("STLINES").rows.add(row);

        // The list is refreshed and then scrolled to the new last row.
        adapter.notifyDataSetChanged();
        itemsList.setSelection(adapter.getCount() - 1);

        // Clearing the selection and the three fields forces a new search before the next line can
        // be added.
        selectedItem = null;

        ((TextView)findViewById(R.id.etChangeItemName)).setText("");
        ((TextView)findViewById(R.id.etChangeAmount)).setText("");
        ((TextView)findViewById(R.id.etChangePrice)).setText("");

    }

    public void searchItem(Object value, SearchMode sMode ){
        Integer itemRef = null;
        Integer unitLineRef = null;
        Integer unitSetRef = null;
        // String.valueOf turns null into "null", so these length checks skip only an empty string.
        if(sMode.equals(SearchMode.Barcode) && String.valueOf(value).length()!=0){

            try {
                // Only the first matching barcode row is used, and the VARIANTREF read is
                // discarded. Any database error is swallowed and leaves itemRef null, which leads
                // to the not-registered toast below.
                Cursor myCursor = dbHelper.queryBarcodeUnits(String.valueOf(value));

                if (myCursor.moveToFirst()) {
                    itemRef = myCursor.getInt(myCursor.getColumnIndex("ITEMREF"));
                    unitLineRef = myCursor.getInt(myCursor.getColumnIndex("UNITLINEREF"));
                    myCursor.getInt(myCursor.getColumnIndex("VARIANTREF"));
                }
                try {
                    myCursor.close();
                } catch (Exception ignored) {
                }
            } catch (Exception ignored) {
            }

            if (itemRef == null) PrintHelper.showToast(this, "Barkod kayıtlı değil !");
        }else if ( sMode.equals(SearchMode.Logref) && String.valueOf(value).length()!=0){
            itemRef = Integer.valueOf(String.valueOf(value));
            // birim set logical ( unitsetl logicalref ) edinir
            // bu, nihai unitline logicalref için gereklidir.
            unitSetRef = dbHelper.queryInt("ITEMS",
                    "UNITSETREF", "LOGICALREF=?", new String[]{String.valueOf(itemRef)});
            unitLineRef = dbHelper.queryInt("UNITSETL", "LOGICALREF",
                    "UNITSETREF=? AND LINENR=1", new String[]{String.valueOf(unitSetRef)});
        }

        // Both modes reach this point once itemRef is known, and both build the ItemInfo the same
        // way.
        if ( itemRef != null){
            Cursor cursor;
            cursor = dbHelper.queryCursor("SELECT LOGICALREF, CODE, NAME, UNITSETREF, VAT, SELLVAT, SELLPRVAT, SELLPRVAT, RETURNPRVAT " +
                    "FROM ITEMS " +
                    "WHERE LOGICALREF=" + String.valueOf(itemRef));
            ItemInfo itemInfo = new ItemInfo();
            // If ITEMS has no row for itemRef, the ItemInfo keeps its defaults, an itemRef of 0
            // and an empty name, yet it still becomes selectedItem.
            if (cursor.moveToFirst()) {
                itemInfo.itemRef = itemRef;
                itemInfo.unitLineRef = unitLineRef;
                cursor.getString(cursor.getColumnIndex("CODE"));
                itemInfo.itemName = cursor.getString(cursor.getColumnIndex("NAME"));
                itemInfo.unitSetRef = StringUtils.getInt(cursor, "UNITSETREF");
                itemInfo.vatRate = StringUtils.getDouble(cursor, "SELLVAT");
            }
            cursor.close();

            // birim katsayıları edinilir
            itemInfo.conversionFactors = dbHelper.getUnitConversionItem(itemRef,
                    unitLineRef);

            selectedItem = itemInfo;

            ((TextView)findViewById(R.id.etChangeItemName)).setText(selectedItem.itemName);

            String priceMode = dbHelper.getWorkInfoText(27);
            // The price lookup gets the price mode from the work settings and the current user's
            // access keys, plus the item and its unit line. Its other arguments are passed as they
            // stand.
            HashMap<String,String> pricedef = dbHelper.getPriceRow(itemRef, unitLineRef,
                    2,
                    0, "", priceMode, "",
                    dbHelper.getAccessKeys(124, HomeActivity.currentUser.userId),
                    "", null);

            // A missing price row or a zero PRICE shows 0, which addSelectedLine rejects until the
            // user types a price of at least 1. A PRICE of "25.50" shows as 25.5 after the round
            // trip through Double.
            if (pricedef != null && Double.parseDouble(pricedef.get("PRICE")) != 0){
                ((TextView)findViewById(R.id.etChangePrice)).setText(
                        String.valueOf(Double.parseDouble((pricedef.get("PRICE")))));
            } else {
                ((TextView)findViewById(R.id.etChangePrice)).setText(
                        String.valueOf(0));
            }
        }
    }


    //=======================================================================================//
    // QR SCANN
    //=======================================================================================//

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // Results are handled only on RESULT_OK. Request 2 is the item picker, 1 the customer
        // picker and 3 the ship account picker, each started from a click handler in onCreate.
        if (resultCode == RESULT_OK){

            if (requestCode==2){
                String logicalRef = data.getStringExtra("clcard_logicalref_"); /** Scann'den gelen stok kartının logicalref değerini taşır **/

                // Only signed numeric strings reach searchItem. An empty ref from the picker is
                // ignored and the current selection stays.
                if( !logicalRef.isEmpty()
                    && logicalRef.matches("^[-+]?\\d+(\\.\\d+)?$"))
                    searchItem(logicalRef,SearchMode.Logref);

            } else if(requestCode==1){

                TextView ET = findViewById(R.id.etChangeClientName);
                ET.setText(data.getStringExtra("clcard_definition_"));

                // A result without a ref gives 0. That still blocks saving and leaves the ship
                // address spinner with whatever it held before.
                clientRef = data.getIntExtra("clcard_logicalref", 0);

                if (clientRef!=0)
                {
                    Spinner addrSpinner = findViewById(R.id.spSevkAdresi);

                    // The ship address spinner is reloaded from the new customer's ship infos each
                    // time, and TableStore receives its selection events.
                    ArrayAdapter<IdNamePair> bnumaraAdapter=new ArrayAdapter<>(this,
                            android.R.layout.simple_spinner_item,dbHelper.getShipInfos(clientRef));

                    bnumaraAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    addrSpinner.setAdapter(bnumaraAdapter);
                    addrSpinner.setOnItemSelectedListener(
                            new TableStore(this));
                }
            } else if(requestCode==3){

                TextView ET = findViewById(R.id.tvSevkHesabi);
                ET.setText(data.getStringExtra("clcard_definition_"));
                // The ship account is posted as RECVREF and its CLCARD definition is printed as
                // the ship account name.
                shipAccountRef = data.getIntExtra("clcard_logicalref", 0);

            }
        }
    }

    /**
     * Handles the only context item, "Sil", by deleting the selected line. Each row whose
     * LOGICALREF equals that of the row at selectedPosition is removed. Before each such row,
     * every row whose PARENTLNREF points to it is removed too. Lines from addSelectedLine never
     * set PARENTLNREF, so normally just one row goes. An exception, such as a position past the
     * end, ends in an error toast.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item){

        if(item.getTitle()=="Sil"){
            try{
                for(Row linex: PrintHelper.filterAll(document.findTable("STLINES").rows,
                        new Predicate<Row>() {
                    @Override
                    public boolean test(Row obj) {
                        return obj.findCell("LOGICALREF").getInt().
                                equals(document.findTable("STLINES").
                                        getRow(selectedPosition).findCell("LOGICALREF").getInt());
                    }
                })
                ){
                    for(Row closeLinex: PrintHelper.filterAll(document.findTable("STLINES").rows,
                            new Predicate<Row>() {
                        @Override
                        public boolean test(Row obj) {
                            return obj.findCell("PARENTLNREF").getInt().equals(linex.findCell("LOGICALREF").getInt());
                        }
                    })
                    ){
                        document.findTable("STLINES").rows.remove(closeLinex);
                    }
                    document.findTable("STLINES").rows.remove(linex);
                }

                // The list is refreshed and scrolled to the end, as after adding a line.
                adapter.notifyDataSetChanged();
                itemsList.setSelection(adapter.getCount() - 1);

                Toast.makeText(getApplicationContext(), "Satır Silindi.",Toast.LENGTH_LONG).show();

            }catch (Exception er){
                PrintHelper.showToast(ChangeItemActivity.this, "Silmede hata oluştu, tekrar deneyiniz");
            }
        }
        return true;
    }

    /**
     * Builds the tabs, the in-memory document and every handler the screen uses. The document
     * starts empty on each creation, so lines entered before are not carried over.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_item);

        dbHelper  = DbHelper.getInstance(this);

        PrintHelper.styleActionBar(getActionBar(), "Ürün Değişim");

        tabHost = (TabHost)findViewById(R.id.tabhost);
        // Two tabs hold the header fields and the line list. The listener repaints them on every
        // change, and they are painted once here for the starting tab.
        tabHost.setup();

        TabHost.TabSpec spec;
        spec = tabHost.newTabSpec("tag1");
        spec.setContent(R.id.Tab1);
        spec.setIndicator("Başlık");
        tabHost.addTab(spec) ;

        spec = tabHost.newTabSpec("tag1");
        spec.setContent(R.id.Tab2);
        spec.setIndicator("Satırlar");
        tabHost.addTab(spec) ;

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String arg0) {
                highlightTab(tabHost);
            }
        });
        highlightTab(tabHost);

        document = new Database();

        Table datax = null;

        // Each addColumn call takes the previous spec and returns the next one. The spec returned
        // last is added by the columns.add that closes each block, so a new column belongs inside
        // the chain before that add. The second argument of each spec is passed as it stands.
        Table hdr = new Table("HEAD");
        ColumnSpec hCS = new ColumnSpec("DOC",3);
        hCS = StringUtils.addColumn(hdr.columns, hCS, "LOGICALREF", 1);
        hCS = StringUtils.addColumn(hdr.columns, hCS, "CLIENTREF", 1);
        hCS = StringUtils.addColumn(hdr.columns, hCS, "SALESMANREF", 1);
        hCS = StringUtils.addColumn(hdr.columns, hCS, "TRCODE", 1);
        hCS = StringUtils.addColumn(hdr.columns, hCS, "DATE_", 3);
        hCS = StringUtils.addColumn(hdr.columns, hCS, "SOURCEINDEX", 1);

        hdr.columns.add(hCS);
        document.tables.add(hdr);

        // STLINES is the table the list shows, the save splits and the printout groups. Its cells
        // are looked up by name, so renaming a column here breaks addSelectedLine, saveFiche, the
        // adapter and the print grouping.
        datax = new Table("STLINES");

        ColumnSpec stlineCS = new ColumnSpec("LOGICALREF",1);
        stlineCS = StringUtils.addColumn(datax.columns, stlineCS, "STOCKREF", 1);
        stlineCS = StringUtils.addColumn(datax.columns, stlineCS, "LINETYPE", 1);
        stlineCS = StringUtils.addColumn(datax.columns, stlineCS, "GLOBTRANS", 1);
        stlineCS = StringUtils.addColumn(datax.columns, stlineCS, "CALCTYPE", 1);
        stlineCS = StringUtils.addColumn(datax.columns, stlineCS, "AMOUNT", 2);
        stlineCS = StringUtils.addColumn(datax.columns, stlineCS, "PRICE", 2);
        stlineCS = StringUtils.addColumn(datax.columns, stlineCS, "TOTAL", 2);
        stlineCS = StringUtils.addColumn(datax.columns, stlineCS, "DISTCOST", 2);
        stlineCS = StringUtils.addColumn(datax.columns, stlineCS, "DISCPER", 2);
        stlineCS = StringUtils.addColumn(datax.columns, stlineCS, "UOMREF", 1);
        stlineCS = StringUtils.addColumn(datax.columns, stlineCS, "USREF", 1);
        stlineCS = StringUtils.addColumn(datax.columns, stlineCS, "VAT", 2);
        stlineCS = StringUtils.addColumn(datax.columns, stlineCS, "VATAMNT", 2);
        stlineCS = StringUtils.addColumn(datax.columns, stlineCS, "VATMATRAH", 2);
        stlineCS = StringUtils.addColumn(datax.columns, stlineCS, "LINENET", 2);
        stlineCS = StringUtils.addColumn(datax.columns, stlineCS, "PARENTLNREF", 1);
        stlineCS = StringUtils.addColumn(datax.columns, stlineCS, "UINFO1", 2);
        stlineCS = StringUtils.addColumn(datax.columns, stlineCS, "UINFO2", 2);
        stlineCS = StringUtils.addColumn(datax.columns, stlineCS, "ORDTRANSREF", 1);
        stlineCS = StringUtils.addColumn(datax.columns, stlineCS, "ORDFICHEREF", 1);
        stlineCS = StringUtils.addColumn(datax.columns, stlineCS, "CAMPAIGNREFS1", 1);
        stlineCS = StringUtils.addColumn(datax.columns, stlineCS, "CAMPAIGNREFS2", 1);
        stlineCS = StringUtils.addColumn(datax.columns, stlineCS, "CAMPAIGNREFS3", 1);
        stlineCS = StringUtils.addColumn(datax.columns, stlineCS, "CAMPAIGNREFS4", 1);
        stlineCS = StringUtils.addColumn(datax.columns, stlineCS, "CAMPAIGNREFS5", 1);
        stlineCS = StringUtils.addColumn(datax.columns, stlineCS, "CMPGLINEREF", 1);
        stlineCS = StringUtils.addColumn(datax.columns, stlineCS, "PRCURR", 1);
        stlineCS = StringUtils.addColumn(datax.columns, stlineCS, "PRPRICE", 2);
        stlineCS = StringUtils.addColumn(datax.columns, stlineCS, "NewOrOldRec", 1);
        stlineCS = StringUtils.addColumn(datax.columns, stlineCS, "VATINC", 1);
        stlineCS = StringUtils.addColumn(datax.columns, stlineCS, "LINEEXP", 3);
        stlineCS = StringUtils.addColumn(datax.columns, stlineCS, "LINENR_", 1);
        datax.columns.add(stlineCS);
        document.tables.add(datax);

        datax = new Table("SERILOTS");

        ColumnSpec serilotCS = new ColumnSpec("RELATEDID",1);
        serilotCS = StringUtils.addColumn(datax.columns, serilotCS, "LOGICALREF", 1);
        serilotCS = StringUtils.addColumn(datax.columns, serilotCS, "STFICHEREF", 1);
        serilotCS = StringUtils.addColumn(datax.columns, serilotCS, "STTRANSREF", 1);
        serilotCS = StringUtils.addColumn(datax.columns, serilotCS, "INSLTRANSREF", 1);
        serilotCS = StringUtils.addColumn(datax.columns, serilotCS, "ITEMREF", 1);
        serilotCS = StringUtils.addColumn(datax.columns, serilotCS, "UOMREF", 1);
        serilotCS = StringUtils.addColumn(datax.columns, serilotCS, "UINFO1", 2);
        serilotCS = StringUtils.addColumn(datax.columns, serilotCS, "UINFO2", 2);
        serilotCS = StringUtils.addColumn(datax.columns, serilotCS, "IOCODE", 1);
        serilotCS = StringUtils.addColumn(datax.columns, serilotCS, "REMAMOUNT", 2);
        serilotCS = StringUtils.addColumn(datax.columns, serilotCS, "AMOUNT", 2);
        serilotCS = StringUtils.addColumn(datax.columns, serilotCS, "SLREF", 1);
        serilotCS = StringUtils.addColumn(datax.columns, serilotCS, "SLTYPE", 1);
        serilotCS = StringUtils.addColumn(datax.columns, serilotCS, "SLSTATE", 1);
        serilotCS = StringUtils.addColumn(datax.columns, serilotCS, "SLCODE", 3);
        serilotCS = StringUtils.addColumn(datax.columns, serilotCS, "SLNAME", 3);
        serilotCS = StringUtils.addColumn(datax.columns, serilotCS, "NewOrOldRec", 1);
        serilotCS = StringUtils.addColumn(datax.columns, serilotCS, "CANCELLED", 1);

        datax.columns.add(serilotCS);
        document.tables.add(datax);


        //======================================================================//
        // Header record information, data

        Row hRow0 = document.findTable("HEAD").newRow();
        // The HEAD row gets fixed values and is not read when saving. saveFiche takes the client,
        // TRCODE, date and warehouse from the activity's fields instead.
        hRow0.findCell("DOC").value = "STFICHE";
        hRow0.findCell("TRCODE").value = 8;
        hRow0.findCell("CLIENTREF").value = 17;
        hRow0.findCell("DATE_").value = "12/25/2019";
        hRow0.findCell("SOURCEINDEX").value = 0;

        document.findTable("HEAD").rows.add(hRow0);
        itemsList = findViewById(R.id.Itemslist);
        adapter = new StLineAdapter(this);
        itemsList.setAdapter(adapter);

        // A short tap records the row's position and opens the same context menu as a long press,
        // so deletion works either way.
        itemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedPosition = itemsList.getPositionForView(view);
                openContextMenu(view);
            }

        });
        registerForContextMenu(itemsList);


        Spinner spSource = (Spinner)findViewById(R.id.spSource);


        // Warehouses come from the lookup list for the current user. Choosing one sets warehouseId
        // from the IdNamePair id, and until then it stays -1.
        ArrayAdapter<IdNamePair> sorceAdapter= new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, dbHelper.getLookupList(ReportMenu.ReportFilter.ambar,HomeActivity.currentUser.userId));
        sorceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSource.setAdapter(sorceAdapter);
        spSource.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent,
                                               View view,
                                               int pos,
                                               long id) {
                        IdNamePair value =  (IdNamePair) parent.getAdapter().getItem(pos);
                        warehouseId = value.id;
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });


        // Both buttons add the selected item as a line and then give focus back to the barcode
        // field for the next scan. The only difference is the "OUT" or "IN" tag.
        findViewById(R.id.btnOut).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addSelectedLine("OUT");

                        barcodeEntry.requestFocus();
                    }
                }
        );
        findViewById(R.id.btnIn).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addSelectedLine("IN");

                        barcodeEntry.requestFocus();
                    }
                }
        );
        // Tapping the item name opens the materials picker in select mode for the chosen
        // warehouse, or -1 if none is chosen yet. Its result arrives as request code 2.
        findViewById(R.id.etChangeItemName).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        Intent qrScann;
                        qrScann = new Intent(getApplicationContext(), MaterialsActivity.class);
                        qrScann.putExtra("SelectFor",true);

                        qrScann.putExtra("grpCode","");
                        qrScann.putExtra("FicheReference",-1);
                        qrScann.putExtra("DOC","");
                        qrScann.putExtra("WAREHOUSEID",warehouseId);

                        ChangeItemActivity.this.startActivityForResult(qrScann, 2);


                    }
                }
        );

        // Tapping the customer name opens the customer picker in select mode. Its result arrives
        // as request code 1 and fills clientRef and the ship addresses.
        findViewById(R.id.etChangeClientName).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        Intent qrScann;
                        qrScann = new Intent(getApplicationContext(), CustomersActivity.class);
                        qrScann.putExtra("SelectFor",true);

                        ChangeItemActivity.this.startActivityForResult(qrScann, 1);


                    }
                }
        );

        // The ship account uses the same customer picker. Only request code 3 tells its result
        // apart from a customer pick.
        findViewById(R.id.btSevkHesabi).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        Intent qrScann;
                        qrScann = new Intent(getApplicationContext(), CustomersActivity.class);
                        qrScann.putExtra("SelectFor",true);

                        ChangeItemActivity.this.startActivityForResult(qrScann, 3);


                    }
                }
        );

        barcodeEntry = (EditText) findViewById(R.id.etBarcodeEntry);
        barcodeEntry.setFocusableInTouchMode(true);
        barcodeEntry.setFocusable(true);

        // Enter or the D-pad center on key down runs a barcode search with the typed text and
        // clears the field. Other keys and key-up events return false so normal typing still
        // works.
        barcodeEntry.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) ||
                                (keyCode == KeyEvent.KEYCODE_ENTER)))
                {
                    // Empty text still consumes the key, so an empty Enter neither searches nor
                    // moves focus.
                    if(barcodeEntry.getText().toString().length() != 0){

                        String text = barcodeEntry.getText().toString();
                        searchItem(text,SearchMode.Barcode);
                        barcodeEntry.setText("");
                    }
                    return true;
                }
                return false;

            }
        });

        barcodeEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


            }
        });


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu holds the save action handled below.
        getMenuInflater().inflate(R.menu.menu_change, menu);
        return true;
    }

    /**
     * The save item runs its checks in order: fiscal period, warehouse, then customer. Only the
     * first failure's toast is shown, and mykControl marks that a check has failed. With no lines,
     * nothing is saved or printed and the method just returns.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.changeSave:


                PostMode postMode = PostMode.automatic;

                Integer result = 0;
                boolean mykControl = false;
                String currentDocDate = "";
                // Today is formatted as dd/MM/yyyy and parsed back with the Turkish setting, so
                // the period check sees the current date.
                SimpleDateFormat fmtOut = new SimpleDateFormat("dd/MM/yyyy");
                currentDocDate = fmtOut.format(new Date());
                Date longRes = DbHelper.parseDate(currentDocDate, ReportMenu.Language.tr);
                if ( dbHelper.isOutOfPeriod(longRes)){
                    mykControl = true;
                    PrintHelper.showToast(ChangeItemActivity.this,
                            "Belge Tarhi Mali Dönem dışında!");
                }
                // warehouse info
                if (!mykControl && warehouseId==-1 ){
                    mykControl = true;
                    PrintHelper.showToast(ChangeItemActivity.this,
                            "Ambar seçimi yapılmamış!");
                }

                if (!mykControl && (clientRef == null || clientRef==0 )){
                    mykControl = true;
                    PrintHelper.showToast(ChangeItemActivity.this,
                            "Cari seçimi yapılmamış!");
                }
                // Check
                if(!mykControl && document.findTable("STLINES").getRowCount()>0){

                    // Lines whose LINEEXP contains "OUT" go to the sales fiche and all others to
                    // the return fiche. Both tables hold the same Row objects as the document, so
                    // removing tblOUT.rows below removes exactly those lines.
                    Table tblIN = new Table("STLINES");
                    Table tblOUT = new Table("STLINES");

                    for (Row linex : document.findTable("STLINES").rows)
                    {
                        if (linex.findCell("LINEEXP").getString().contains("OUT")){
                            tblOUT.rows.add(linex);
                        }else {
                            tblIN.rows.add(linex);
                        }
                    }

                    if(tblOUT.getRowCount()>0)
                    {
                        result = saveFiche(tblOUT, FicheType.satis);
                        // addTransfer gets 0 when the configured price mode equals
                        // PostMode.automatic, otherwise -1. The same rule applies to both fiches.
                        dbHelper.addTransfer(result, "STFICHE", dbHelper.getPriceMode() == postMode ? 0 : -1);
                    }

                    if(tblIN.getRowCount()>0)
                    {
                        // When both kinds exist, result ends as the IN fiche's ref, so success is
                        // judged by the last save. If the IN save fails after the OUT save
                        // succeeded, the OUT rows are dropped from the document, so a retry posts
                        // only the IN lines.
                        Integer outResult = result;
                        result = saveFiche(tblIN, FicheType.iade);
                        dbHelper.addTransfer(result, "STFICHE", dbHelper.getPriceMode() == postMode ? 0 : -1);
                        if (result <= 0 && outResult > 0) {
                            document.findTable("STLINES").rows.removeAll(tblOUT.rows);
                            adapter.notifyDataSetChanged();
                        }
                    }


                    // finish only schedules the activity to close, so the code below still runs
                    // and builds the printout. On failure the method returns before printing, and
                    // the lines stay for another try.
                    if (result > 0) {

                        PrintHelper.showToast(ChangeItemActivity.this, "Kayıt Tamam");
                        finish();
                    }
                    else {
                        return true;
                    }

                    // Print
                    Table dt = new Table("dtGroup");
                    // dt gets one row per group that LineMatcher finds, with separate sales and
                    // refund quantities, a price, a total and the unit.
                    ColumnSpec cs = new ColumnSpec("STOCKREF", 1);
                    cs = StringUtils.addColumn(dt.columns, cs, "REFUNDAMOUNT", 2);
                    cs = StringUtils.addColumn(dt.columns, cs, "SALESAMOUNT", 2);
                    cs = StringUtils.addColumn(dt.columns, cs, "DIFFERENCE", 2);
                    cs = StringUtils.addColumn(dt.columns, cs, "PRICE", 2);
                    cs = StringUtils.addColumn(dt.columns, cs, "TOTAL", 2);
                    cs = StringUtils.addColumn(dt.columns, cs, "UOMREF", 1);
                    dt.columns.add(cs);

                    Double boyle;
                    Cell bacell;


                    // The first line, and any line with no matching group, starts a group through
                    // RefundLineBuilder. A matching line adds its AMOUNT to SALESAMOUNT if it is
                    // OUT and to REFUNDAMOUNT otherwise, on top of what the builder set for the
                    // group's first line.
                    for (Row linex : document.findTable("STLINES").rows)
                    {

                        if(dt.getRowCount() == 0){

                            RefundLineBuilder gg = new RefundLineBuilder(ChangeItemActivity.this,dt);
                            gg.addRefundLine(linex);
                        }else{
                            Row crit = PrintHelper.findFirstMatch( dt.rows,
                                    new LineMatcher(ChangeItemActivity.this, linex));
                            if(crit!=null){
                                if(linex.findCell("LINEEXP").getString().contains("OUT")){
                                    boyle = crit.findCell("SALESAMOUNT").getDouble() + linex.findCell("AMOUNT").getDouble();
                                    bacell = crit.findCell("SALESAMOUNT");
                                } else {
                                    boyle = crit.findCell("REFUNDAMOUNT").getDouble() + linex.findCell("AMOUNT").getDouble();
                                    bacell = crit.findCell("REFUNDAMOUNT");
                                }
                                bacell.value = boyle;
                                continue;
                            } else{
                                RefundLineBuilder gg = new RefundLineBuilder(ChangeItemActivity.this,dt);
                                gg.addRefundLine(linex);
                            }
                        }
                    }

                    // DIFFERENCE keeps the sign of sales minus refunds, while TOTAL uses its
                    // absolute value. Sales 5, refunds 3 and price 10 give DIFFERENCE 2 and TOTAL
                    // 20. Sales 1 and refunds 4 give -3 and 30.
                    for (Row linex : dt.rows){

                        Double baslik = linex.findCell("SALESAMOUNT").getDouble() -
                                linex.findCell("REFUNDAMOUNT").getDouble();

                        linex.findCell("DIFFERENCE").value = baslik;

                        if (baslik < 0){
                            baslik = baslik * -1;
                        }

                        baslik = linex.findCell("PRICE").getDouble() * baslik ;
                        linex.findCell("TOTAL").value = baslik;

                    }

                    // Each column's title is the JSON key, and itemValues is matched to the
                    // columns by position. Both lists must keep the same order and length, or
                    // values land under the wrong titles.
                    ArrayList<DocumentInfo> columnNames = new ArrayList<>();
                    columnNames.add(new DocumentInfo("Kodu", "STOK_KODU", 10, false,
                            "nvarchar"));
                    columnNames.add(new DocumentInfo("Açıklama", "STOK_ADI", 210, false,
                            "nvarchar"));
                    columnNames.add(new DocumentInfo("İade Mik", "STOK_IADE", 210, false,
                            "float"));
                    columnNames.add(new DocumentInfo("Satış Mik.", "STOK_SATIS", 10, true,
                            "float"));
                    columnNames.add(new DocumentInfo("Fark", "STOK_FARK", 10, true,
                            "float"));
                    columnNames.add(new DocumentInfo("Fiyat", "STOK_FIYAT", 10, true,
                            "float"));
                    columnNames.add(new DocumentInfo("TUTAR", "STOK_TUTAR", 10, true,
                            "float"));
                    columnNames.add(new DocumentInfo("Birim", "STOK_BIRIM", 10, false,
                            "nvarchar"));

                    JSONArray oList = new JSONArray();
                    double pTotInc = 0;
                    double pTotOut = 0;

                    for ( Row snns : dt.rows) {

                        // The unit code comes from UNITSETL by the group's UOMREF, and the item
                        // code and name from ITEMS by STOCKREF.
                        String unit = dbHelper.queryString("UNITSETL",
                                "CODE",
                                "LOGICALREF=?",
                                new String[]{String.valueOf(snns.findCell("UOMREF").getInt())});
                        HashMap<String, String> itemRow = dbHelper.queryRow("SELECT * FROM ITEMS WHERE LOGICALREF="+String.valueOf(snns.findCell("STOCKREF").getInt()));
                        Object itemValues[] = {
                                StringUtils.getMapValue(itemRow, "CODE"),
                                StringUtils.getMapValue(itemRow, "NAME"),
                                snns.findCell("REFUNDAMOUNT").getDouble(),
                                snns.findCell("SALESAMOUNT").getDouble(),
                                snns.findCell("DIFFERENCE").getDouble(),
                                snns.findCell("PRICE").getDouble(),
                                snns.findCell("TOTAL").getDouble(),
                                unit
                        };

                        JSONObject data = new JSONObject();
                        for (int y = 0; y < columnNames.size(); ++y) {
                            try {
                                data.put(columnNames.get(y).title, itemValues[y]);
                            } catch (JSONException jse) {
                                jse.printStackTrace();
                            }
                        }
                        oList.put(data);

                        // A group with a negative DIFFERENCE adds its TOTAL to pTotOut, and the
                        // rest, zero included, to pTotInc. By position, pTotInc is printed as the
                        // sales total and pTotOut as the refund total.
                        if (snns.findCell("DIFFERENCE").getDouble() < 0){
                            pTotOut += snns.findCell("TOTAL").getDouble();
                        }else{
                            pTotInc += snns.findCell("TOTAL").getDouble();
                        }
                    }



                    ArrayList<DocumentInfo> documentInfoList = new ArrayList<>();
                    documentInfoList.add(new DocumentInfo("Kodu", "CODE", 10, false,
                            "nvarchar"));
                    documentInfoList.add(new DocumentInfo("Açıklama", "CAR_UNVAN", 210, false,
                            "nvarchar"));
                    documentInfoList.add(new DocumentInfo("Adres1", "CAR_ADRES1", 210, false,
                            "nvarchar"));
                    documentInfoList.add(new DocumentInfo("Adres2", "CAR_ADRES2", 210, false,
                            "nvarchar"));
                    documentInfoList.add(new DocumentInfo("Şehir", "CAR_SEHIR", 210, false,
                            "nvarchar"));
                    documentInfoList.add(new DocumentInfo("Vergi Dairesi", "CAR_VERGIDAIRE", 210, false,
                            "nvarchar"));
                    documentInfoList.add(new DocumentInfo("Vergi No", "CAR_VERGINO", 210, false,
                            "nvarchar"));
                    documentInfoList.add(new DocumentInfo("Sevk Hesabı", "CAR_SEVKHESABI", 210, false,
                            "nvarchar"));
                    documentInfoList.add(new DocumentInfo("Sevk Adresi", "CAR_SEVKADRESI", 210, true,
                            "nvarchar"));
                    documentInfoList.add(new DocumentInfo("Satıcı", "CAR_SATICI", 210, true,
                            "nvarchar"));
                    documentInfoList.add(new DocumentInfo("Tarih", "CAR_TARIH", 210, true,
                            "nvarchar"));
                    documentInfoList.add(new DocumentInfo("Saat", "CAR_SAAT", 210, true,
                            "nvarchar"));
                    documentInfoList.add(new DocumentInfo("Satış Toplam", "SATIS_TOPLAM", 210, true,
                            "float"));
                    documentInfoList.add(new DocumentInfo("İade Toplam", "IADE_TOPLAM", 210, true,
                            "float"));


                    String currentDate = new SimpleDateFormat("dd/MM/yyyy",
                            Locale.getDefault()).format(new Date());
                    String currentTime = new SimpleDateFormat("HH:mm:ss",
                            Locale.getDefault()).format(new Date());

                    // The printed ship account name is the CLCARD definition of shipAccountRef.
                    // The code, title, address and tax fields come from the customer in clientRef.
                    String clientName = dbHelper.queryString("CLCARD",
                            "DEFINITION_",
                            "LOGICALREF=?",
                            new String[]{String.valueOf(shipAccountRef)});
                    clientName = clientName.trim();

                    String shipName = dbHelper.queryString("SHIPINFO",
                            "NAME",
                            "LOGICALREF=?",
                            new String[]{String.valueOf(shipInfoRef)});
                    shipName = shipName.trim();

                    HashMap<String, String> clientRow = dbHelper.queryRow("SELECT * FROM CLCARD WHERE LOGICALREF="+String.valueOf(clientRef));
                    JSONArray oList2 = new JSONArray();
                    // Positions here must follow documentInfoList one to one, as with the line
                    // columns above.
                    Object itemValues[] = {
                            StringUtils.getMapValue(clientRow, "CODE"),
                            StringUtils.getMapValue(clientRow, "DEFINITION_"),
                            StringUtils.getMapValue(clientRow, "ADDR1"),
                            StringUtils.getMapValue(clientRow, "ADDR2"),
                            StringUtils.getMapValue(clientRow, "CITY"),
                            StringUtils.getMapValue(clientRow, "TAXOFFICE"),
                            StringUtils.getMapValue(clientRow, "TAXNR"),
                            clientName,
                            shipName,
                            HomeActivity.currentUser.code,
                            currentDate,
                            currentTime,
                            pTotInc,
                            pTotOut
                    };

                    JSONObject data = new JSONObject();
                    for (int y = 0; y < documentInfoList.size(); ++y) {
                        try {
                            data.put(documentInfoList.get(y).title, itemValues[y]);
                        } catch (JSONException jse) {
                            jse.printStackTrace();
                        }
                    }
                    oList2.put(data);

                    // Both report tables are written before the ITEMSCHANGE print is opened, the
                    // header from oList2 and the lines from oList.
                    dbHelper.createReportTable(documentInfoList, oList2, "ITEMSCHANGEHEAD");
                    dbHelper.createReportTable(columnNames, oList, "ITEMSCHANGELINE");


                    PrintHelper.openPrintActivity(this, "ITEMSCHANGE",0, 0, (short) 0, "");



                    // dt is cleared after the print has been started. The posted STLINES rows
                    // remain in the document until the activity closes.
                    dt.rows.clear();

                    return true;

                }

                return true;

            case android.R.id.home:
                // The up button goes through the same confirmation dialog as the back key.
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Paints every tab with the app color and a white title, then overrides the background of the
     * current tab. It runs on each tab change and once after setup, so exactly one tab shows the
     * selected color.
     */
    public void highlightTab(TabHost tabHost){

        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor(HomeActivity.appColor)); //unselected
            TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title); //Unselected Tabs
            tv.setTextColor(Color.parseColor("#ffffff"));
        }

        tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundColor(Color.parseColor("#FF8CB39F")); // selected
    }


    /**
     * Adapts the document's STLINES rows by position. getItemId returns the position, so ids
     * change when rows are deleted.
     */
    public class StLineAdapter extends BaseAdapter {
        public Activity activity;

        public LayoutInflater inflater=null;

        public StLineAdapter(Activity a) {
            activity = a;
            inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        public int getCount() {

            // With no STLINES table the list shows nothing instead of failing.
            if (document.findTable("STLINES") == null) {
                return 0;
            } else {
                return document.findTable("STLINES").getRowCount();
            }
        }

        public Object getItem(int position) {
            return document.findTable("STLINES").getRow(position);
        }

        public long getItemId(int position) {
            return position;
        }


        /**
         * Reuses convertView when one is given. The item name, and the amount with its unit code,
         * are filled only for LINETYPE 0, 1 or 5. Each bind queries ITEMS and the unit code, so
         * every visible row costs database reads.
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            View vi = convertView;
            if (convertView == null)
                vi = inflater.inflate(R.layout.list_row_standart, null);

            Integer pSTOCKREF = 0;

            Integer pLINETYPE = document.findTable("STLINES").getRow(position).findCell("LINETYPE").getInt();

            String pITEMName = "";

            if(pLINETYPE==0 || pLINETYPE==1 || pLINETYPE==5)
            {

                pSTOCKREF = document.findTable("STLINES").getRow(position).findCell("STOCKREF").getInt();

                Cursor vitx = dbHelper.queryCursor("SELECT NAME FROM ITEMS WHERE (LOGICALREF="+pSTOCKREF+") ");
                if(vitx.moveToFirst())
                    pITEMName = vitx.getString(0);
                vitx.close();


                TextView eRP = vi.findViewById(R.id.order_Definition_);
                eRP.setText(pITEMName);


                TextView demail = vi.findViewById(R.id.detail);
                demail.setText(String.valueOf(document.findTable("STLINES").getRow(position).findCell("AMOUNT").getDouble())
                        + " " + dbHelper.getUnitCode(document.findTable("STLINES").getRow(position).findCell("UOMREF").getInt()));

            }
            TextView lspec = vi.findViewById(R.id.Definition_);
            // The VAT rate, the line total rounded to two places and LINENR_ are shown for every
            // line type, and the price and stock texts are blanked.
            lspec.setText("Kdv % " + document.findTable("STLINES").getRow(position).findCell("VAT").getDouble());

            TextView dslamt = vi.findViewById(R.id.total);
            dslamt.setText("Satır Tutarı " + PrintHelper.roundToPlaces(
                    document.findTable("STLINES").getRow(position).findCell("TOTAL").getDouble(),2)
                    + " TL");

            TextView disc = vi.findViewById(R.id.tvLineNum);
            disc.setText( String.valueOf(document.findTable("STLINES").getRow(position).findCell("LINENR_").getInt()));

            TextView qqu = vi.findViewById(R.id.tvPrice);
            qqu.setText("");

            TextView uuri = vi.findViewById(R.id.tvStock);
            uuri.setText("");

            LinearLayout statuz = vi.findViewById(R.id.myColor);
            // Red marks lines whose LINEEXP contains "IN" and green marks all others, so "OUT"
            // lines show green.
            statuz.setBackgroundColor( document.findTable("STLINES").getRow(position).findCell("LINEEXP").getString().contains("IN") ? Color.RED : Color.GREEN);

            return vi;
        }

    }

    /**
     * Asks for confirmation. Evet finishes the activity and drops the unsaved lines, while Hayır
     * only closes the dialog.
     */
    @Override
    public void onBackPressed() {

        new AlertDialog.Builder(this).
               setMessage("Fişte yaptığınız değişiklikler iptal edilecek ?").
               setPositiveButton("Evet", new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                      finish();
                   }
               }).
                setNegativeButton("Hayır",null).show();
    }

    /**
     * Used for both the long press and the tap handler. Only a long press supplies
     * AdapterContextMenuInfo, so on a tap selectedPosition keeps the value the tap handler set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("İşlemler");
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            selectedPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        }
        menu.add(0, v.getId(), 0, "Sil");
    }


    /**
     * Drops the document reference. The adapter reads the document on every call, so no rows may
     * be bound after this.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(document!=null)
            document = null;

    }
}

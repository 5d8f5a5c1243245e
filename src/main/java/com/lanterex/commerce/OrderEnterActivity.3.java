package com.lanterex.commerce;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TableRow;
import android.widget.TextView;

import app.ui.DbHelper;
import app.ui.OrderListener;
import app.data.IdNamePair;
import app.data.Predicate;
import app.data.ReportMenu;
import app.data.SerializeStorage;
import app.pos.core.records.BaseSession;
import app.erp.records.ItemImpl;
import app.erp.records.LineSet;
import app.erp.records.PrintJob;
import app.erp.records.Record;
import app.erp.records.Session;
import app.erp.records.SessionData;
import app.pos.core.records.SessionProvider;
import app.erp.records.Table;
import app.util.StringUtils;
import app.common.PrintHelper;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public class OrderEnterActivity extends Activity implements
        View.OnClickListener, OrderListener {

    /**
     * Static, so the document being edited is shared by every instance of this activity and
     * reachable from other classes. It is reassigned only when a docClass/status pair at 274–307
     * matches.
     */
    public static SessionData session;

    public EditText codeInput;
    public EditText barcodeField;
    public EditText dateFilterField;
    public EditText description4;
    public LinearLayout lineLayout;
    public TabHost tabHost;
    public CheckBox affectRiskCheck;
    public CheckBox paidCheckBox;
    public CheckBox insteadOfDespCheck;
    public SessionProvider cardStore;
    public DocumentInfo eInvoiceInfo;
    public ItemDefaults itemDefaults;
    public DbHelper database;
    public int clientRef;
    public int stockRef;
    public int lineRef;
    public int mode;

    public Integer cachedId;

    public boolean changeMode;

    /**
     * kayıtların satırını listeleyen ListView değişkeni *
     */
    public ListView lineListView;
    /**
     * kayıtların satırını listeleyen customer adaptor değişkeni *
     */
    public LineAdapter adapter;

    public TextView totalView;
    public EditText amountEdit;
    public Integer selectedRef;
    public Integer customerRef;
    public boolean readOnly;
    /**
     * Her bir satırı seçer *
     */
    public int selectedLine;
    public String code;
    public int warehouseRef;
    public int countValue;
    public int exchangeMode;
    public Short cardType;
    public Short status;
    public String docClass;
    public String carrierName;
    public boolean isEditable;
    public boolean allowLineEdit;
    public boolean documentSaved;
    public boolean documentPrinted;
    public boolean backPressed;
    public boolean allowUpdateDocNumber;
    public int rowIndex;
    public String customerCode;
    public String lastCode;
    public Handler handler;
    public int tickCount;
    public Runnable refreshTask;

    /**
     * Reads its defaults from the database in the constructor, so it must be built after database
     * is assigned. Here that happens at 387, after 185.
     */
    public class ItemDefaults {
        public byte digitCount;
        public double defaultRate;
        public int defaultValue;
        public byte extraFlag;

        public ItemDefaults() {
            String digitText = OrderEnterActivity.this.database.getWorkInfoValue(68);
            // Work info 68, 61 and 53 are used only when present and numeric. Empty or non-numeric
            // text gives 0.
            digitCount = !PrintHelper.isEmpty(digitText) && PrintHelper.isNumeric(digitText) ? Byte.parseByte(digitText) : (byte) 0;
            String rateText = OrderEnterActivity.this.database.getWorkInfoValue(61);
            defaultRate = !PrintHelper.isEmpty(rateText) && PrintHelper.isNumeric(rateText) ? Double.parseDouble(rateText) : 0.0;
            String valueText = OrderEnterActivity.this.database.getWorkInfoValue(53);
            defaultValue = !PrintHelper.isEmpty(valueText) && PrintHelper.isNumeric(valueText) ? Integer.parseInt(valueText) : 0;
            extraFlag = 0;
        }

        public int getDefaultValue() {
            return defaultValue;
        }
    }

    /**
     * Starts as Undefined/Undefined. It is filled from the customer card and then changed by the
     * invoice type spinner.
     */
    public class DocumentInfo {
        public InvoiceKind kind = InvoiceKind.Undefined;
        public CalcMode calcMode = CalcMode.Undefined;
    }

    public enum InvoiceKind {
        Undefined(0),
        eTemel(1),
        eTicari(2);

        public final int value;

        InvoiceKind(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum CalcMode {
        Undefined(0),
        eFatura(1),
        eArsiv(2);

        public final int value;

        CalcMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_enter);

        database = DbHelper.getInstance(this);

        tabHost = ((TabHost) findViewById(R.id.tabhost));

        tabHost.setup();

        TabHost.TabSpec spec = tabHost.newTabSpec("tag1");

        spec.setContent(R.id.Tab1);

        spec.setIndicator("Başlık");

        tabHost.addTab(spec);

        TabHost.TabSpec spec2 = tabHost.newTabSpec("tag1");

        spec2.setContent(R.id.Tab2);

        spec2.setIndicator("Satırlar");

        tabHost.addTab(spec2);

        TabHost.TabSpec spec3 = tabHost.newTabSpec("tag1");
        spec3.setContent(R.id.Tab3);
        spec3.setIndicator("Toplam");
        tabHost.addTab(spec3);


        TabHost.TabSpec spec4 = tabHost.newTabSpec("tag1");
        spec4.setContent(R.id.Tab4);
        spec4.setIndicator("Döviz");

        tabHost.addTab(spec4);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {

                styleTabs(tabHost);
                // Tab indexes follow the addTab order above: 0 Başlık, 1 Satırlar, 2 Toplam, 3
                // Döviz. Reordering the tabs changes which tab triggers each action.
                if (tabHost.getCurrentTab() == 3)
                    recalculateTotals();
                // Sums barcode readings over lines with LINETYPE 0 only. For example, such lines
                // with 2, 0 and 5 readings show 7, and lines of any other type add nothing.
                if (tabHost.getCurrentTab() == 2) {
                    Integer readingCount = 0;
                    LineSet lines = (LineSet) ((BaseSession) session).record.findField(getLineTable()).getChildren();
                    List<Record> realLines = PrintHelper.filterArray(lines.items, new Predicate() {
                        @Override
                        public boolean test(Object r) {
                            return ((Record) r).findField("LINETYPE").getIntValue().equals(0);
                        }
                    });
                    for (Record r : realLines) {
                        readingCount += r.findField("NUMBEROFREADINGBARCODE").getIntValue();
                    }
                    ((TextView) findViewById(R.id.tvReadingBarcodeCount)).setText(readingCount.toString());

                }

            }
        });


        styleTabs(tabHost);

        // The change flag is cleared at the start of every document.
        MyApplication.documentChanged = false;
        Intent intent = getIntent();
        clientRef = intent.getIntExtra("clcard_logicalref", 0);
        exchangeMode = intent.getIntExtra("FicheReference", 0);
        docClass = intent.getStringExtra("DOC");
        changeMode = intent.getBooleanExtra("Change", false);
        status = intent.getShortExtra("Trcode", (short) 0);
        code = intent.getStringExtra("CYPHCODE");

        Session newSession = new Session(this);
        cardStore = newSession;

        newSession.checkPermission("", "", 0, 0, 2144);
        if (changeMode) {
            // In change mode the stored TRCODE replaces the "Trcode" intent extra, so the
            // type-dependent setup below follows the saved document.
            status = database.queryShort(docClass, "TRCODE", "LOGICALREF=?", new String[]{String.valueOf(exchangeMode)});
            Integer solvingState = database.getTransferStatus(docClass, exchangeMode);

            // A non-null transfer status of 0 or more makes the document read-only. Item entry is
            // hidden, the warehouse is locked, and the refresh task at 993 is not scheduled.
            if (solvingState != null && solvingState >= 0) {
                readOnly = true;
                ((ImageButton) findViewOf(R.id.btItemAdd)).setVisibility(View.GONE);
                ((ImageButton) findViewOf(R.id.btBarcode)).setVisibility(View.GONE);
                ((Spinner) findViewOf(R.id.spAmbar)).setEnabled(false);
            }
        }


        if (docClass.equals("INVOICE")) {
            if (status == 2 || status == 7
                    || status == 8 || status == 3)
                session = ((Session) cardStore).createPrintTask(PrintJob.doSalesInvoice);
            if (status == 1
                    || status == 6)
                session = ((Session) cardStore).createPrintTask(PrintJob.doPurchInvoice);
        } else if (docClass.equals("STFICHE")) {
            if (status == 2 || status == 7
                    || status == 8 || status == 3)
                session = ((Session) cardStore).createPrintTask(PrintJob.doSalesDispatch);
            if (status == 1
                    || status == 6 || status == 26)
                session = ((Session) cardStore).createPrintTask(PrintJob.doPurchDispatch);
            if (status == 11
                    || status == 12 || status == 13 || status == 25
                    || status == 50 || status == 51)
                session = ((Session) cardStore).createPrintTask(PrintJob.doMaterialSlip);
            if (status == 64) {
                session = ((Session) cardStore).createPrintTask(PrintJob.doRequest);
            }
            if (status == 61) {
                session = ((Session) cardStore).createPrintTask(PrintJob.doCensus);
            }
            if (status == 62) {
                session = ((Session) cardStore).createPrintTask(PrintJob.doBarcode);
            }

        } else if (docClass.equals("ORFICHE")) {
            if (status == 1
            )
                session = ((Session) cardStore).createPrintTask(PrintJob.doSalesOrderSlip);
            if (status == 2)
                session = ((Session) cardStore).createPrintTask(PrintJob.doPurchOrderSlip);
        }


        // An existing document is loaded by its reference. A new one is cleared and then filled
        // with type, customer, date, time, GUID, salesman, cypher code and rate.
        if (changeMode) {
            ((BaseSession) session).loadById(exchangeMode);
        } else {
            /**
             * Belgemizi oluşturuyoruz ; *
             */
            ((BaseSession) session).flushPending();

            ((BaseSession) session).getRecord().findField("TRCODE").setValue(status.intValue());
            ((BaseSession) session).getRecord().findField("CLIENTREF")
                    .setValue(clientRef);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String date_ = sdf.format(new Date());
            ((BaseSession) session).getRecord().findField("DATE_")
                    .setValue(date_);
            sdf = new SimpleDateFormat("HH:mm:ss");
            String time_ = sdf.format(new Date());
            ((BaseSession) session).getRecord().findField(docClass.equals("STFICHE") ? "FTIME" : "TIME_")
                    .setValue(PrintHelper.DateTimetoInt(time_));

            String uuid = UUID.randomUUID().toString();
            ((BaseSession) session).getRecord().findField("GUID").setValue(uuid.toUpperCase());


            ((BaseSession) session).getRecord().findField("SALESMANREF")
                    .setValue(HomeActivity.currentUser.salesmanRef);

            ((BaseSession) session).getRecord().findField("CYPHCODE").setValue(code);

            // When no exchange rate is found for today the rate is 0, and it is stored as 1
            // instead.
            Double reportRate = database.getExchangeRate(database.getPeriodRepCurrency(), new Date());
            ((BaseSession) session).getRecord().findField("REPORTRATE").setValue(reportRate == 0 ? 1 : reportRate);

            if (docClass.equals("INVOICE"))
                ((BaseSession) session).getRecord().findField("AFFECTRISK").setValue(Integer.valueOf(1));

            if (docClass.equals("STFICHE") && status == 64) {
                ((BaseSession) session).getRecord().findField("RECSTATUS").setValue(HomeActivity.currentUser.branchNo);


            }
            if (docClass.equals("ORFICHE")) {

                // Work info 40 sets the order STATUS. The checks run in order and the last match
                // wins, so text containing both "Öneri" and "Sevkedilebilir" gives 4. Empty or
                // unmatched text gives 1.
                String val = database.queryString("BS_TERMINAL_WORKINFO", database.getWorkValueColumn(), "MESSAGE_NUM=?", new String[]{"40"}).trim();
                int ostatus = 1;
                if (val.length() > 0) {
                    if (val.trim().contains("Öneri")) ostatus = 1;
                    if (val.trim().contains("Sevkedilemez")) ostatus = 2;
                    if (val.trim().contains("Sevkedilebilir")) ostatus = 4;

                }
                ((BaseSession) session).getRecord().findField("STATUS").setValue((short) ostatus);
            }
        }
        // Builds the serialization file name from the record fields. For example, INVOICE, TRCODE
        // 8, CLIENTREF 125, empty CYPHCODE and RECORDSTATUS not 1 give "INVOICE_8_125_null_0_" +
        // upper-case GUID + ".ser".
        String trcode = ((BaseSession) session).getRecord().findField("TRCODE").getIntValue().toString();
        String clcard = ((BaseSession) session).getRecord().findField("CLIENTREF").getIntValue().toString();
        String cypcode = ((BaseSession) session).getRecord().findField("CYPHCODE").getStringValue();
        String guid = ((BaseSession) session).getRecord().findField("GUID").getStringValue();
        Integer logicalRef = 0;
        // LOGICALREF goes into the name only when RECORDSTATUS is 1. Otherwise the name carries 0.
        if (((BaseSession) session).getRecord().findField("RECORDSTATUS").getIntValue().equals(1))
            logicalRef = ((BaseSession) session).getRecord().findField("LOGICALREF").getIntValue();
        StringBuilder serializeFileName = new StringBuilder();
        StringUtils.appendParts(serializeFileName, docClass, "_", trcode, "_");
        // An empty cypher code is written as the text "null", so that segment of the name is never
        // empty.
        serializeFileName.append(clcard).append("_").append(cypcode.length() > 0 ? cypcode : "null");
        serializeFileName.append("_").append(logicalRef.toString()).append("_").append(guid.toUpperCase()).append(".ser");
        lastCode = serializeFileName.toString();
        ((BaseSession) session).record.addField(new ItemImpl("DOC", null, 3));
        ((BaseSession) session).getRecord().findField("DOC").setValue(docClass);


        // Settings 23 and 45 count only on an exact "EVET". Lower case or surrounding spaces leave
        // the flags false.
        String working = database.getWorkInfoText(23);
        if (working.length() > 0 && working.equals("EVET"))
            allowLineEdit = true;
        working = database.getWorkInfoText(45);
        if (working.length() > 0 && working.equals("EVET"))
            isEditable = true;

        itemDefaults = new ItemDefaults();
        (((TextView) OrderEnterActivity.this.findViewById(R.id.tvbelgeDetay)))
                .setText(docClass.equals("INVOICE") ? "Fatura Detayı" : (docClass.equals("ORFICHE") ? "Sipariş Detayı" : "İrsaliye Detayı"));
        (((TextView) OrderEnterActivity.this.findViewById(R.id.tvbelgeTarih)))
                .setText(docClass.equals("INVOICE") ? "Fatura Tarihi" : (docClass.equals("ORFICHE") ? "Sipariş Tarihi" : "İrsaliye Tarihi"));
        ((ImageButton) findViewOf(R.id.btItemAdd)).getBackground().setColorFilter(Color.parseColor(HomeActivity.appColor), PorterDuff.Mode.SRC_ATOP);
        ((ImageButton) findViewOf(R.id.btBarcode)).getBackground().setColorFilter(Color.parseColor(HomeActivity.appColor), PorterDuff.Mode.SRC_ATOP);

        /**
         * Belgedeki satırları listelemek için kullanıyoruz. *
         */
        lineListView = (ListView) findViewById(R.id.stLineListView);
        adapter = new LineAdapter(OrderEnterActivity.this);
        lineListView.setAdapter(adapter);

        /**
         * Seçilmiş satırı adaptor kullanarak al *
         */
        lineListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> av, View v, int position,
                                    long id) {
                // The tapped line's position, references and LINETYPE are stored before the
                // context menu opens, so they describe that line while the menu is shown.
                selectedLine = position;

                Table items = StringUtils.findTable(OrderEnterActivity.this, ((BaseSession) session).record);

                Record lineRecord = ((LineSet) items).getItem(position);
                lineRef = StringUtils.getIntField(lineRecord, "LOGICALREF");
                stockRef = StringUtils.getIntField(lineRecord, "STOCKREF");
                cachedId = lineRecord.findField("LINETYPE").getIntValue();
                openContextMenu(v);
            }

        });

        // Registering the list is what lets openContextMenu show a menu for a tapped row.
        registerForContextMenu(lineListView);
        PrintHelper.styleActionBar(getActionBar(),  "0.00");
        updateTotalsDisplay();

        PrintHelper.disablePermanentMenuKey(this);


        eInvoiceInfo = new DocumentInfo();
        StringBuilder eInvoiceInfoSql = StringUtils.newBuilder("SELECT * FROM CLCARD WHERE LOGICALREF=").append(clientRef);
        // When the cursor is null or has no row for clientRef, the name and address stay empty and
        // eInvoiceInfo keeps its Undefined values.
        Cursor c = database.queryWritableCursor(eInvoiceInfoSql.toString(), null);

        if (c != null && c.moveToFirst()) {

            TextView textUnvan = (TextView) findViewById(R.id.textUnvan),
                    textAdres = (TextView) findViewById(R.id.textAdres);
            textUnvan.setText(c.getString(c.getColumnIndex("DEFINITION_")));


            textAdres.setText(StringUtils.newBuilder(
                    StringUtils.newBuilder(c.getString(c.getColumnIndex("ADDR1")) + "\n\r").append(c.getString(c.getColumnIndex("ADDR2"))).append("\n\r").toString())
                    .append(c.getString(c.getColumnIndex("CITY"))).toString());

            ImageView ivDevlet = (ImageView) findViewById(R.id.ivDevlet);

            // The e-document badges and kind are worked out only for INVOICE or STFICHE with
            // status 7 or 8, or for ORFICHE with status 1. Any other document keeps Undefined for
            // both calcMode and kind.
            if (((docClass.equals("INVOICE")) || docClass.equals("STFICHE")) && (status == 7
                    || status == 8)
                    || (docClass.equals("ORFICHE") && status == 1)) {

                // Any one of settings 71, 70 or 85 set to "EVET" turns on the e-Fatura/e-Arşiv
                // decision.
                boolean offerMode = StringUtils.isSettingOn(71, database, "EVET") || StringUtils.isSettingOn(70, database, "EVET") || StringUtils.isSettingOn(85, database, "EVET");

                if (offerMode) {

                    // E-Fatura needs ACCEPTEINV = 1 and a SENDERLABELCODE whose trimmed length is
                    // at least 2. Anything else, including a null code, falls back to e-Arşiv.
                    if (c.getInt(c.getColumnIndex("ACCEPTEINV")) == 1
                            && c.getString(c.getColumnIndex("SENDERLABELCODE")) != null && c.getString(c.getColumnIndex("SENDERLABELCODE")).trim().length() > 1) {
                        ivDevlet.setImageResource(R.drawable.efatura);
                        eInvoiceInfo.calcMode = CalcMode.eFatura;
                    } else {
                        ivDevlet.setImageResource(R.drawable.earsiv);
                        eInvoiceInfo.calcMode = CalcMode.eArsiv;
                    }

                }

                if (StringUtils.isSettingOn(85, database, "EVET") && docClass.equals("STFICHE"))
                    ((ImageView) findViewById(R.id.ivIrsaliye)).setImageResource(R.drawable.eirsaliye);

                // PROFILEID 1 gives eTemel and 2 gives eTicari. Any other value leaves kind
                // Undefined.
                if (c.getInt(c.getColumnIndex("PROFILEID")) == 1) {
                    eInvoiceInfo.kind = InvoiceKind.eTemel;
                } else if (c.getInt(c.getColumnIndex("PROFILEID")) == 2) {
                    eInvoiceInfo.kind = InvoiceKind.eTicari;
                }

                if (c.getInt(c.getColumnIndex("SENDMOD")) == 1 || c.getInt(c.getColumnIndex("SENDMOD")) == 2) {

                    Objects.requireNonNull(eInvoiceInfo);
                }
            }

        }

        // The cursor is closed whether or not a row was found.
        if (c != null)
            c.close();


        totalView = (TextView) findViewById(R.id.textTarih);
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()),
                    df = new SimpleDateFormat("yyyy-MM-dd");
            // DATE_ is stored as yyyy-MM-dd and shown as dd/MM/yyyy. If parsing fails, the date
            // view is left unset.
            totalView.setText(sdf.format(df.parse(((BaseSession) session).getRecord().findField("DATE_").getStringValue())));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        paidCheckBox = (CheckBox) findViewById(R.id.cbOdemeli);

        ((TableRow) findViewById(R.id.trOdemeli)).setVisibility(View.GONE);

        // The paid checkbox row is shown only for orders when setting 69 is "EVET" in any case.
        // When editing, it is ticked if WITHPAYTRANS is 1.
        if (docClass.contains("ORFICHE")) {

            String vv = database.getWorkInfoValue(69);
            if (vv.length() != 0 && vv.toUpperCase().equals("EVET"))
                ((TableRow) findViewById(R.id.trOdemeli)).setVisibility(View.VISIBLE);
            if (changeMode)
                if ((((BaseSession) session).getRecord().findField("WITHPAYTRANS").getIntValue()).equals(1))
                    paidCheckBox.setChecked(true);
        }

        amountEdit = (EditText) findViewById(R.id.etBelgeNo);
        amountEdit.setText("");
        codeInput = (EditText) findViewById(R.id.Aciklama1);

        codeInput.setText("");
        barcodeField = (EditText) findViewById(R.id.Aciklama2);
        barcodeField.setText("");
        dateFilterField = (EditText) findViewById(R.id.Aciklama3);
        dateFilterField.setText("");
        description4 = (EditText) findViewById(R.id.Aciklama4);
        description4.setText("");
        dateFilterField.setVisibility(View.GONE);
        description4.setVisibility(View.GONE);
        findViewById(R.id.btItemAdd).setOnClickListener(this);
        findViewById(R.id.btBarcode).setOnClickListener(this);
        findViewById(R.id.btSevkHesabi).setOnClickListener(this);

        List<IdNamePair> shipInfos = database.getShipInfos(clientRef);
        Spinner spSevkAdresi = (Spinner) findViewById(R.id.spSevkAdresi);
        ArrayAdapter<IdNamePair> shipInfoArrayAdapter = new ArrayAdapter<IdNamePair>(
                this, android.R.layout.simple_spinner_item, shipInfos);
        // Drop down layout style - list view with radio button
        shipInfoArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spSevkAdresi.setAdapter(shipInfoArrayAdapter);

        // Spinner click listener
        spSevkAdresi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                IdNamePair selected = (IdNamePair) parent.getAdapter().getItem(
                        position);
                customerRef = selected.id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        /********************** Fatura tipi *************************/
        List<String> faturaListesi = new ArrayList<String>();


        // The invoice type choices depend on what the customer card allows. Undefined offers paper
        // only, eArsiv offers paper or e-Arşiv, and eFatura offers only E-Fatura.
        if (eInvoiceInfo.calcMode.equals(CalcMode.Undefined))
            faturaListesi.add("Kağıt Fatura");
        else if (eInvoiceInfo.calcMode.equals(CalcMode.eArsiv)) {
            faturaListesi.add("Kağıt Fatura");
            faturaListesi.add("E-Arşiv Faturası");
        } else if (eInvoiceInfo.calcMode.equals(CalcMode.eFatura)) {
            faturaListesi.add("E-Fatura");

        }

        Spinner spFaturaTipi = (Spinner) findViewById(R.id.spFaturaTipi);
        ArrayAdapter<String> faturaTipiArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, faturaListesi);
        faturaTipiArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spFaturaTipi.setAdapter(faturaTipiArrayAdapter);

        spFaturaTipi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                customerCode = parent.getAdapter().getItem(position).toString();
                // Maps the shown label back to calcMode, so these strings must match the ones
                // added at 556–562. A label that matches none leaves calcMode unchanged.
                if (customerCode.contains("Kağıt Fatura")) {
                    eInvoiceInfo.calcMode = CalcMode.Undefined;
                } else if (customerCode.contains("E-Arşiv Faturası")) {
                    eInvoiceInfo.calcMode = CalcMode.eArsiv;
                } else if (customerCode.contains("E-Fatura")) {
                    eInvoiceInfo.calcMode = CalcMode.eFatura;
                } else return;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // The listener is already attached, so this selection also runs it and sets calcMode from
        // the chosen label. With e-Arşiv the list is [Kağıt, E-Arşiv], so index 1 keeps eArsiv.
        // With e-Fatura the only entry is index 0.
        if (!eInvoiceInfo.calcMode.equals(CalcMode.Undefined)) {
            if (eInvoiceInfo.calcMode.equals(CalcMode.eArsiv)) {
                spFaturaTipi.setSelection(1);
            } else if (eInvoiceInfo.calcMode.equals(CalcMode.eFatura)) {
                spFaturaTipi.setSelection(0);
            }
        } else spFaturaTipi.setSelection(0);


//Taşıyıcı//

        List<IdNamePair> shipAgents = database.getShipAgents();
        Spinner spTasiyici = (Spinner) findViewById(R.id.spTasiyici);
        ArrayAdapter<IdNamePair> shipAgentArrayAdapter = new ArrayAdapter<IdNamePair>(
                this, android.R.layout.simple_spinner_item, shipAgents);
        // Drop down layout style - list view with radio button
        shipAgentArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        spTasiyici.setAdapter(shipAgentArrayAdapter);
        // Spinner click listener
        spTasiyici.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                IdNamePair selected = (IdNamePair) parent.getAdapter().getItem(
                        position);
                carrierName = selected.name;

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // The carrier choice is shown only for INVOICE or STFICHE with status 7 or 8.
        spTasiyici.setVisibility(View.GONE);
        if (((docClass.equals("INVOICE")) || docClass.equals("STFICHE")) && (status == 7
                || status == 8)) {
            spTasiyici.setVisibility(View.VISIBLE);
        }
        ///Belge No///////
        refreshCodeField();
        HashMap<String, Object> warehouse = null;

        HashMap<String, Object> targetwarehouse = null;
        if (changeMode) {

            // The source warehouse always comes from SOURCEINDEX. The destination is looked up
            // only for status 25.
            int sourceId = ((BaseSession) session).getRecord().findField("SOURCEINDEX").getIntValue();
            warehouse = database.getWarehouse(sourceId);
            if (status == 25) {

                int targetId = ((BaseSession) session).getRecord().findField("DESTINDEX").getIntValue();
                targetwarehouse = database.getWarehouse(targetId);
            }


            // Only invoices load PAYMENTTYPE here. The value becomes the initial payment type
            // spinner position at 885.
            if (docClass.equals("INVOICE"))
                cardType = ((BaseSession) session).getRecord().findField("PAYMENTTYPE")
                        .getIntValue().shortValue();
            String fiche = ((BaseSession) session).getRecord().findField("DOCODE")
                    .getStringValue().trim();

            amountEdit.setText(fiche);

            codeInput.setText(((BaseSession) session).getRecord().findField("GENEXP1")
                    .getStringValue().trim());
            barcodeField.setText(((BaseSession) session).getRecord().findField("GENEXP2")
                    .getStringValue().trim());
            dateFilterField.setText(((BaseSession) session).getRecord().findField("GENEXP3")
                    .getStringValue().trim());
            description4.setText(((BaseSession) session).getRecord().findField("GENEXP4")
                    .getStringValue().trim());

        }

        // /AMBAR//

        List<IdNamePair> warehouses = database.getLookupList(ReportMenu.ReportFilter.ambar, HomeActivity.currentUser.branchNo);
        Spinner spAmbar = (Spinner) findViewById(R.id.spAmbar);
        ArrayAdapter<IdNamePair> wareHouseArrayAdapter = new ArrayAdapter<IdNamePair>(
                this, android.R.layout.simple_spinner_item, warehouses);
        // Drop down layout style - list view with radio button
        wareHouseArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        spAmbar.setAdapter(wareHouseArrayAdapter);
        // Spinner click listener
        spAmbar.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                IdNamePair selected = (IdNamePair) parent.getAdapter().getItem(
                        position);
                warehouseRef = selected.id;

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // The saved warehouse is matched by display name against NAME. With no match, the spinner
        // keeps its first item.
        if (warehouse != null)
            for (int i = 0; i < wareHouseArrayAdapter.getCount(); i++)
                if (wareHouseArrayAdapter.getItem(i).toString()
                        .equals(warehouse.get("NAME"))) {
                    spAmbar.setSelection(i);
                    break;
                }

        List<IdNamePair> entryWarehouses = database.getLookupList(ReportMenu.ReportFilter.ambar, HomeActivity.currentUser.branchNo);
        Spinner spAmbarGiris = (Spinner) findViewById(R.id.spAmbarGiris);
        ArrayAdapter<IdNamePair> girisambarArrayAdapter = new ArrayAdapter<IdNamePair>(
                this, android.R.layout.simple_spinner_item, entryWarehouses);
        // Drop down layout style - list view with radio button
        girisambarArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        spAmbarGiris.setAdapter(wareHouseArrayAdapter);
        // Spinner click listener
        spAmbarGiris.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                IdNamePair selected = (IdNamePair) parent.getAdapter().getItem(
                        position);
                countValue = selected.id;

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        if (targetwarehouse != null)
            for (int i = 0; i < girisambarArrayAdapter.getCount(); i++)
                if (girisambarArrayAdapter.getItem(i).toString()
                        .equals(targetwarehouse.get("NAME"))) {
                    spAmbarGiris.setSelection(i);
                    break;
                }


        // Status 25 shows the entry warehouse block, hides the document info block and relabels
        // the source as the exit warehouse. Every other status hides the entry block.
        if (status == 25) {

            ((LinearLayout) findViewById(R.id.belgeBilgisi))
                    .setVisibility(View.GONE);
            ((TextView) findViewById(R.id.textView17))
                    .setText("Çıkış Ambarı");
        } else {

            ((LinearLayout) findViewById(R.id.girisBilgisi))
                    .setVisibility(View.GONE);

        }

        // //// ODEME

        List<IdNamePair> tableList = database.getLookupList(ReportMenu.ReportFilter.OdemePlan, HomeActivity.currentUser.branchNo);
        Spinner spOdeme = (Spinner) findViewById(R.id.spOdeme);
        ArrayAdapter<IdNamePair> paytableList = new ArrayAdapter<IdNamePair>(
                this, android.R.layout.simple_spinner_item, tableList);
        paytableList
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spOdeme.setAdapter(paytableList);
        spOdeme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                IdNamePair selected = (IdNamePair) parent.getAdapter().getItem(
                        position);
                // The payment plan is written to PAYDEFREF as soon as it is chosen, including the
                // initial selection.
                mode = selected.id;
                ((BaseSession) session).record.findField("PAYDEFREF").setValue(mode);

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // Without right 53 the payment plan spinner still shows its value but cannot be changed.
        boolean hasRight = database.hasRight(HomeActivity.currentUser.userId,
                53, 0);
        if (!hasRight) {
            spOdeme.setEnabled(false);
        }

        // An existing document uses its own PAYDEFREF. A new one starts from the customer's
        // PAYMENTREF. With no matching entry, the spinner stays on its first item.
        int payDefRef = 0;
        if (changeMode)
            payDefRef = ((BaseSession) session).getRecord().findField("PAYDEFREF")
                    .getIntValue();
        else
            payDefRef = database.queryInt("CLCARD", "PAYMENTREF", "LOGICALREF=?",
                    new String[]{String.valueOf(clientRef)});

        for (int i = 0; i < paytableList.getCount(); i++) {
            IdNamePair obj = paytableList.getItem(i);
            if (obj.getId() == payDefRef) {
                spOdeme.setSelection(i);
                break;
            }
        }
        int ctype = 0;

        if (docClass.equals("STFICHE") && status == 1) {

            ctype = 18;
        }

        if (docClass.equals("STFICHE") && status == 1) {

            ctype = 19;
        }
        if (docClass.equals("STFICHE") && status == 25) {

            ctype = 2;
        }
        if (docClass.equals("INVOICE") && status == 1) {
            ctype = 22;
        }

        if (docClass.equals("INVOICE") && (status == 7 || status == 8 || status == 2 || status == 3)) {
            ctype = 23;
        }

        if (docClass.equals("ORFICHE") && status == 1) {

            ctype = 14;
        }

        if (docClass.equals("ORFICHE") && status == 2) {
            ctype = 15;
        }

        List<IdNamePair> speCodelist = database.getSpecodes((byte) ctype);
        Spinner spSpeCode = (Spinner) findViewById(R.id.spSpeCode);
        ArrayAdapter<IdNamePair> spSpelist = new ArrayAdapter<IdNamePair>(
                this, android.R.layout.simple_spinner_item, speCodelist);
        spSpelist
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSpeCode.setAdapter(spSpelist);
        spSpeCode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                IdNamePair selected = (IdNamePair) parent.getAdapter().getItem(
                        position);
                // The trimmed name, not the id, is stored as SPECODE.
                String spert = selected.name.trim();

                ((BaseSession) session).record.findField("SPECODE").setValue(spert);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // A document type with no special code class (ctype 0) hides the special code section.
        if (ctype == 0) {
            ((LinearLayout) findViewById(R.id.llSpeCode)).setVisibility(View.GONE);
        }

        // The position in this list is the PAYMENTTYPE code. It becomes the value at 873, and the
        // stored value is used back as the index at 885, so entries must keep this order: 0 İşlem
        // Yapılamayacak, 1 Nakit, 2 Çek, 3 Senet, 4 Kredi Kartı.
        List<String> paymentList = new ArrayList<String>();

        paymentList.add("İşlem Yapılamayacak");
        paymentList.add("Nakit");

        paymentList.add("Çek");
        paymentList.add("Senet");
        paymentList.add("Kredi Kartı");

        Spinner spOdemeTipi = (Spinner) findViewById(R.id.spOdemeTipi);

        ArrayAdapter<String> payTypesAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, paymentList);

        payTypesAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spOdemeTipi.setAdapter(payTypesAdapter);
        spOdemeTipi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                cardType = Short.parseShort(String.valueOf(position));

                if (docClass.equals("INVOICE"))
                    ((BaseSession) session).record.findField("PAYMENTTYPE").setValue(cardType.intValue());
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


        spOdemeTipi.setSelection(cardType);

        // The payment type row is shown only for INVOICE or STFICHE with status 7 or 8.
        if (!(docClass.equals("INVOICE") || docClass.equals("STFICHE")) || (status != 7
                && status != 8))
            ((LinearLayout) findViewById(R.id.llOdemeTipi)).setVisibility(View.GONE);
        else {
            ((LinearLayout) findViewById(R.id.llOdemeTipi)).setVisibility(View.VISIBLE);
        }

        ///Ticari grup
        List<IdNamePair> tradGrps = database.getTradeGroups();
        Spinner sptradGrp = (Spinner) findViewById(R.id.sptradGrp);
        ArrayAdapter<IdNamePair> tradGrpArrayAdapter = new ArrayAdapter<IdNamePair>(
                this, android.R.layout.simple_spinner_item, tradGrps);
        // Drop down layout style - list view with radio button
        tradGrpArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        sptradGrp.setAdapter(tradGrpArrayAdapter);
        // Spinner click listener
        sptradGrp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {

                // Counts selection callbacks. The first callback, which the Spinner fires for its
                // initial selection, never writes TRADINGGRP. Only the second and later selections
                // store the group on the record.
                rowIndex++;
                if (rowIndex > 1) {
                    IdNamePair selected = (IdNamePair) parent.getAdapter()
                            .getItem(position);
                    String tradingGrp = selected.name.trim();

                    ((BaseSession) session).record.findField("TRADINGGRP")
                            .setValue(tradingGrp);

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        findViewById(R.id.llTicariIslemGrp).setVisibility(View.GONE);

        // && binds tighter than ||. The trading group row therefore shows for ORFICHE status 1,
        // for non-ORFICHE status 7, and for status 8 of any class.
        if ((docClass.equals("ORFICHE") && status == 1)
                || (!docClass.equals("ORFICHE") && status == 7
                || status == 8)) {

            findViewById(R.id.llTicariIslemGrp).setVisibility(View.VISIBLE);

            if (changeMode) {
                String rCode = ((BaseSession) session).getRecord().findField("TRADINGGRP").getStringValue();
                for (int i = 0; i < tradGrpArrayAdapter.getCount(); i++)
                    if (tradGrpArrayAdapter.getItem(i).toString().equals(rCode)) {
                        sptradGrp.setSelection(i);
                        break;
                    }


            }
        }

        affectRiskCheck = (CheckBox) findViewById(R.id.cbRisk);

        affectRiskCheck
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                    }
                });

        // When setting 45 is on, the risk checkbox is forced ticked and cannot be changed.
        if (isEditable) {
            affectRiskCheck.setChecked(true);
            affectRiskCheck.setEnabled(false);
        }


        insteadOfDespCheck = (CheckBox) findViewById(R.id.cbIrsaliyeYerineGecer);

        insteadOfDespCheck
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                    }
                });

        insteadOfDespCheck.setVisibility(View.GONE);
        // For sales invoices (status 7 or 8) the checkbox starts from the customer's
        // INSTEADOFDESP, ticked when it is 1.
        if (docClass.equals("INVOICE") && (status == 7
                || status == 8)) {
            Short replace = database.queryShort("CLCARD", "INSTEADOFDESP", "LOGICALREF=?", new String[]{String.valueOf(clientRef)});
            insteadOfDespCheck.setChecked(replace == 1);
            insteadOfDespCheck.setVisibility(View.VISIBLE);
        }

        setupOptions();


        // Setting 25 enables document number updates when it contains "EVET". Any exception leaves
        // the flag false.
        try {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("message_num1", 25);

            String value = database.getSettings(map);
            allowUpdateDocNumber = value.contains("EVET");
        } catch (Exception e) {
        }

        if (!readOnly)
            handler.postDelayed(refreshTask, 1000);

        String fileName = intent.getStringExtra("SerializeFileName");
        // A serialized order is imported only when the intent names a file inside the storage
        // directory. It is loaded after all spinners and listeners exist, so refresh() can fill
        // them. The file is deleted afterwards, so it is imported at most once.
        if (fileName != null && isInStorageDirectory(SerializeStorage.getInstance().directoryPath, fileName)) {
            importSerializedOrder(fileName);
            refresh();

            // Failures while deleting are swallowed and the result of delete() is ignored, so a
            // file that cannot be removed stays where it is.
            try {
                File localFile = new File(SerializeStorage.getInstance().directoryPath + "/" + fileName);

                localFile.delete();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Accepts a file name only if it resolves to an entry strictly inside directoryPath. Both
     * paths are made canonical first, so "..", "." and symbolic links are resolved before
     * comparing. For example, "../other.ser" lands outside the base and gives false. An
     * IOException while resolving also gives false.
     */
    private static boolean isInStorageDirectory(String directoryPath, String fileName) {
        try {
            String base = new File(directoryPath + "/").getCanonicalPath();
            String target = new File(directoryPath + "/" + fileName).getCanonicalPath();
            // The separator is appended to the base unless it is already there, as with a root
            // directory. Without it, a base of ".../ser" would also accept a sibling such as
            // ".../ser2/x.ser", since that string starts with the same text.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            // The length check rejects a name that resolves to the directory itself, such as an
            // empty name or ".".
            return target.startsWith(prefix) && target.length() > prefix.length();
        } catch (IOException e) {
            return false;
        }
    }
}

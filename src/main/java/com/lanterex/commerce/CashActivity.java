/*
 * Creates or edits a single cash transaction record for one client. onCreate reads the launch
 * extras, then either loads the stored record by reference or seeds a fresh one, and fills the
 * client header and three lookup spinners. The spinner listeners keep the selected ids in fields
 * that the save menu item reads. Save validates the amount, cash selection, date and work rules,
 * writes the fields and saves through the shared static poster. onDestroy clears that static
 * record and closes the database and session.
 */
package com.lanterex.commerce;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.common.PrintHelper;

import app.ui.DbHelper;
import app.ui.PostMode;
import app.data.IdNamePair;
import app.data.ReportMenu.Language;
import app.data.ReportMenu.ReportFilter;
import app.erp.records.Callbacks;
import app.erp.records.LineSet;
import app.erp.records.PrintJob;
import app.erp.records.Session;
import app.erp.records.SessionData;
import app.erp.records.TransactionPoster;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class CashActivity extends Activity {

    public DbHelper database;
    public TextView dateView;
    /**
     * Set in edit mode when the stored row already has a transfer status of zero or more; it locks
     * the amount field and makes onPrepareOptionsMenu hide the save item.
     */
    public boolean alreadyPaid = false;
    /**
     * isChange comes from the "Change" extra and switches every step between loading a stored
     * record and seeding a new one; riskControl only locks the amount field.
     */
    public boolean isChange,riskControl;
    /**
     * A launch value of 1 maps to 11 and anything else to 12; edit mode then replaces it with the
     * stored TRCODE. The value 11 picks the action bar title and is required for receipt printing
     * after save.
     */
    public Short trCode;
    /**
     * Holds a Session under the Callbacks type, so it is cast back for checkPermission and close.
     */
    public Callbacks dbHelper;
    public int clientRef;
    /**
     * These three hold the id of the item currently selected in each spinner and are written only
     * by the listeners; save rejects a zero cashRegisterRef.
     */
    public int cashRegisterRef;
    public int branchRef;
    public int departmentRef;
    public int ficheRef;
    /**
     * A nonzero value prefills the amount and, in new mode, makes back press refuse to leave.
     */
    public Double invoiceAmount = 0.0;
    public Integer callId;
    public String callTableName;
    public String cypherCode;

    /**
     * Static, so it is shared by every instance; onCreate replaces it and onDestroy clears and
     * nulls it.
     */
    public static SessionData cashTransaction;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash);

        database = DbHelper.getInstance(this);
        PrintHelper.disablePermanentMenuKey(this);
        Intent intent = getIntent();
        clientRef= intent.getIntExtra("clcard_logicalref",0);
        ficheRef = intent.getIntExtra("FicheReference",0);
        isChange = intent.getBooleanExtra("Change",false);
        riskControl = intent.getBooleanExtra("riskKontrolSistem", false);
        callId = intent.getIntExtra("callId", 0);
        callTableName = intent.getStringExtra("callTableName");
        cypherCode = intent.getStringExtra("CYPHCODE");

        trCode = intent.getShortExtra("Trcode",(short)0);
        invoiceAmount = intent.getDoubleExtra("faturadanTutar", 0.0);

        // Example: Trcode 1 gives 11, while a missing extra (0) or 2 gives 12.
        trCode = (trCode ==1?(short)11:(short)12);

        dbHelper = new Session(this);
        ((Session)dbHelper).checkPermission("", "", 0, 0, 2144);

        cashTransaction = new TransactionPoster(PrintJob.doSafeDepositTrans);
        if (isChange) {
            // Edit mode overrides the mapped code with the TRCODE stored in the KSLINES row for
            // ficheRef.
            trCode = database.queryShort("KSLINES","TRCODE", "LOGICALREF=?",new String[]{String.valueOf(ficheRef)});
            Integer transfer = database.getTransferStatus("KSLINES", ficheRef);
            // A null status means no transfer row exists, so the record stays editable.
            if (transfer != null && transfer >=0) {
                alreadyPaid = true;
                findViewById(R.id.edTutar).setEnabled(false);
            }
        }
        // In edit mode this prefill is overwritten further down by the stored AMOUNT.
        if (invoiceAmount != 0){
            ((EditText)findViewById(R.id.edTutar)).setText(String.valueOf(invoiceAmount));
        }

        if (riskControl){
            findViewById(R.id.edTutar).setEnabled(false);
        }

        if (trCode == (short)11) {
            PrintHelper.styleActionBar(getActionBar(), "Nakit Tahsilat");
        } else {
            PrintHelper.styleActionBar(getActionBar(),"Nakit Ödeme");
        }
        // DATE_ is seeded as yyyy-MM-dd because the save check compares it as a substring of the
        // settings date formatted the same way.
        if (isChange) {
            ((TransactionPoster) cashTransaction).loadById(ficheRef);
        }else {
            ((TransactionPoster) cashTransaction).flushPending();

            ((TransactionPoster) cashTransaction).record.findField("TRCODE").setValue(trCode);
            ((TransactionPoster) cashTransaction).record.findField("DATE_").setValue(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            ((TransactionPoster) cashTransaction).record.findField("GUID").setValue(UUID.randomUUID().toString().toUpperCase());
            ((TransactionPoster) cashTransaction).record.findField("SALESMANREF").setValue(HomeActivity.currentUser.ref);
            ((TransactionPoster) cashTransaction).record.findField("CYPHCODE").setValue(cypherCode);

        }

        TextView title;
        TextView address;
        // If no client row matches, the title and address views keep their layout defaults; the
        // cursor is closed either way.
        Cursor info = database.queryWritableCursor("SELECT * FROM CLCARD WHERE LOGICALREF="+clientRef,null);

        if(info.moveToFirst()){
            title = (TextView)findViewById(R.id.textUnvan);
            address = (TextView)findViewById(R.id.textAdres);
            title.setText(info.getString(info.getColumnIndex("DEFINITION_")));
            address.setText(info.getString(info.getColumnIndex("ADDR1"))+"\n\r"+info.getString(info.getColumnIndex("ADDR2"))+"\n\r"+info.getString(info.getColumnIndex("CITY")));
        }
        info.close();

        dateView = (TextView) this.findViewById(R.id.textTarih);
        // Save parses this displayed dd/MM/yyyy text with Language.tr for both the period check
        // and the approval-date check.
        dateView.setText( new SimpleDateFormat("dd/MM/yyyy").format(new Date()));
        Spinner spToplam;

        spToplam = (Spinner) findViewById(R.id.spCash);
        ArrayAdapter<IdNamePair> dataAdapter = new ArrayAdapter<IdNamePair>(this,android.R.layout.simple_spinner_item, database.getLookupList(ReportFilter.Kasa, HomeActivity.currentUser.userId));
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spToplam.setAdapter(dataAdapter);
        // In edit mode each spinner starts on the stored entry, so an untouched spinner keeps it.
        for (int i = 0; isChange && i < dataAdapter.getCount(); i++)
            if (dataAdapter.getItem(i).id == ((TransactionPoster) cashTransaction).record.findField("CARDREF").getIntValue()) spToplam.setSelection(i);
        // Android delivers a selection callback once the spinner is laid out, so cashRegisterRef
        // receives the first or restored item without any user touch.
        spToplam.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                IdNamePair item = (IdNamePair)parent.getAdapter().getItem(position);
                int ref  = item.id;
                cashRegisterRef = ref;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The same spinner and adapter variables are reused. selectByNr matches the stored BRANCH
        // number through L_CAPIDIV, while the listener keeps the row's id; save converts that id
        // back to NR.
        spToplam = (Spinner) findViewById(R.id.spBranch);
        dataAdapter = new ArrayAdapter<IdNamePair>(this,android.R.layout.simple_list_item_1, database.getLookupList(ReportFilter.isyeri, HomeActivity.currentUser.userId));
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spToplam.setAdapter(dataAdapter);
        if (isChange)
            PrintHelper.selectByNr(spToplam, database, "L_CAPIDIV", ((TransactionPoster) cashTransaction).record.findField("BRANCH").getIntValue());
        spToplam.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                IdNamePair item = (IdNamePair)parent.getAdapter().getItem(position);
                int ref  = item.id;
                branchRef = ref;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Department works like branch, using L_CAPIDEPT and the stored DEPARTMENT number.
        spToplam = (Spinner) findViewById(R.id.spDept);
        dataAdapter = new ArrayAdapter<IdNamePair>(this,android.R.layout.simple_list_item_1, database.getLookupList(ReportFilter.Dept, HomeActivity.currentUser.userId));
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spToplam.setAdapter(dataAdapter);
        if (isChange)
            PrintHelper.selectByNr(spToplam, database, "L_CAPIDEPT", ((TransactionPoster) cashTransaction).record.findField("DEPARTMENT").getIntValue());
        spToplam.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                IdNamePair item = (IdNamePair)parent.getAdapter().getItem(position);
                int ref  = item.id;
                departmentRef = ref;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Restores the stored amount, explanation and first line's DOCODE. The length check is
        // needed because the stored line set may be empty.
        if (isChange){
            ((EditText)findViewById(R.id.edTutar)).setText(String.valueOf(((TransactionPoster) cashTransaction).record.findField("AMOUNT").getValue().toString()));
            ((EditText)findViewById(R.id.tahsilatAciklamasi)).setText(((TransactionPoster) cashTransaction).record.findField("LINEEXP").getStringValue());
            LineSet storedLines = (LineSet) ((TransactionPoster) cashTransaction).record.findField("CLFLINE").getChildren();
            if (storedLines.items.length > 0) {
                ((EditText)findViewById(R.id.edMakbuz)).setText(storedLines.getItem(0).findField("DOCODE").getStringValue());
            }
        }

        ((EditText)findViewById(R.id.edTutar)).addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Empty or unparsable text counts as 0. Only values above 8000 warn, so "8000"
                // stays silent and "8000.5" toasts; the warning never blocks saving.
                double deger;
                try {
                    deger = (s.toString().length() != 0 ? Double.parseDouble(s.toString()) :0d );
                } catch (NumberFormatException e) {
                    deger = 0d;
                }
                if (deger > 8000 ) {
                    PrintHelper.showToast(CashActivity.this, "8,000.00 TL üzeri Banka havalesi yapılması gerekmektedi!");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                // The home button returns to HomeActivity with the back stack above it cleared.
                PrintHelper.startActivityClearTop(this, HomeActivity.class);
                return true;

            case R.id.cashSave:
                // Each failing check shows its own toast and sets error, so several toasts can
                // queue. The work-hours and settings-date checks run only when nothing earlier
                // failed.
                double amount = 0;
                boolean error = false;
                EditText edTutar = (EditText)findViewById(R.id.edTutar);
                try {
                    amount = (edTutar.getText().toString().length() != 0) ?
                            Double.parseDouble(edTutar.getText().toString()) :
                            0;
                } catch (NumberFormatException e) {
                    amount = 0;
                }

                if (amount == 0) {
                    PrintHelper.showToast(this, "Tutar girilmemiş");
                    error = true;
                }

                if (cashRegisterRef == 0) {
                    PrintHelper.showToast(this, "Kasa Seçilmemiş");
                    error = true;
                }

                // Rejects a displayed date outside the financial period the database reports.
                if(database.isOutOfPeriod(DbHelper.parseDate(dateView.getText().toString(), Language.tr))) {
                    PrintHelper.showToast(this, "Belge Tarhi Mali Dönem dışında !!");
                    error = true;
                }

                // The work-info value for message 52 is trimmed; when it is non-empty it is read
                // as a date at midnight with Language.def, and any displayed date earlier than it
                // fails.
                String lev = database.queryString("BS_TERMINAL_WORKINFO", database.getWorkValueColumn(), "MESSAGE_NUM=?", new String[]{"52"}).trim();
                if(lev.length() > 0) {
                    long cardDate = DbHelper.parseDate(
                            dateView.getText().toString(),
                            Language.tr).getTime();
                    long levDate = DbHelper.parseDate(
                            (lev + " 00:00:00"),
                            Language.def).getTime();

                    if(cardDate < levDate) {
                        PrintHelper.showToast(this, "Onay Tarihinden Öncesine Kayıt Giremezsiniz !!");
                        error = true;
                    }
                }

                // The work-hours result only matters when no earlier check has already failed.
                Boolean sirada = database.isWithinWorkHours();

                if(error == false  && sirada == false){
                    PrintHelper.showToast(this, "Mesai saatleri dışında işlem yapılamaz!");
                    error = true;
                }
                // Applies only when settings are enabled and work-info 87 equals "EVET". A new
                // record's DATE_ is today's date from onCreate; an edited record keeps its stored
                // date.
                if((error == false && MyApplication.settings.enabled) && database.getWorkInfoText(87).equals("EVET") && !(new SimpleDateFormat("yyyy-MM-dd").format(MyApplication.settings.date)).contains(((TransactionPoster) cashTransaction).record.findField("DATE_").getStringValue())){
                    PrintHelper.showToast(this, "Geçersiz Tarih !..");
                    error = true;
                }

                if (!error) {

                    String d;
                    short branch;
                    short dept;
                    // The spinner ids are LOGICALREF values; they are translated to NR before the
                    // record is written, mirroring selectByNr on load.
                    d = String.valueOf(branchRef);
                    branch = database.queryShort("L_CAPIDIV", "NR",
                            "LOGICALREF=?", new String[] { d });
                    d = String.valueOf(departmentRef);
                    dept = database.queryShort("L_CAPIDEPT", "NR",
                            "LOGICALREF=?", new String[] { d });


                    ((TransactionPoster) cashTransaction).record.findField("CARDREF").setValue(cashRegisterRef);
                    ((TransactionPoster) cashTransaction).record.findField("BRANCH").setValue((int) branch);
                    ((TransactionPoster) cashTransaction).record.findField("DEPARTMENT").setValue((int) dept);
                    ((TransactionPoster) cashTransaction).record.findField("AMOUNT").setValue(amount);
                    ((TransactionPoster) cashTransaction).record.findField("REPORTRATE").setValue(1);
                    ((TransactionPoster) cashTransaction).record.findField("REPORTNET").setValue(amount);
                    ((TransactionPoster) cashTransaction).record.findField("TRRATE").setValue(1);


                    // The explanation is cut to its first 200 characters; for example, 250
                    // characters keep indexes 0 to 199.
                    String aciklama = ((EditText) findViewById(R.id.tahsilatAciklamasi)).getText().toString();

                    ((TransactionPoster) cashTransaction).record.findField("LINEEXP").setValue(aciklama.length() > 200 ? aciklama.substring(0, 200) : aciklama);

                    // Inserts a line when the set is empty so that index 0 exists for the receipt
                    // number, client ref and cypher code copied below.
                    LineSet lines = (LineSet) ((TransactionPoster) cashTransaction).record.findField("CLFLINE").getChildren();
                    if (lines.items.length == 0) {
                        lines.insertItem(null);
                    }

                    lines.getItem(0).findField("DOCODE").setValue(((EditText) findViewById(R.id.edMakbuz)).getText().toString());
                    lines.getItem(0).findField("CLIENTREF").setValue(clientRef);
                    lines.getItem(0).findField("CYPHCODE").setValue(((TransactionPoster) cashTransaction).record.findField("CYPHCODE").getStringValue());
                    ((TransactionPoster) cashTransaction).save();

                    // A LOGICALREF of -1 after save signals failure. The poster's message is shown
                    // and the screen stays open for correction.
                    Integer recordRef = ((TransactionPoster) cashTransaction).record.findField("LOGICALREF").getIntValue();

                    if (recordRef == -1) {
                        PrintHelper.showToast(this,
                                "Hata " + ((TransactionPoster) cashTransaction).message);
                    } else {
                        // The transfer status is 0 in automatic mode, otherwise -1. Reopening the
                        // record later marks it alreadyPaid only for the 0 case.
                        database.addTransfer(recordRef, "KSLINES", (database.getPriceMode() == PostMode.automatic ? 0 : -1));
                        // The activity finishes before printing starts. Printing opens only when
                        // work-info 55 is "EVET" and the code is 11.
                        finish();
                        String makbuz =  database.getWorkInfoText(55);
                        if (makbuz.length() > 0 && makbuz.equals("EVET") && trCode == (short)11) {
                            PrintHelper.openPrintActivity(CashActivity.this, "KSLINES", recordRef, callId, (short)0, callTableName);
                        }
                    }


                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onBackPressed() {
        // Edit mode leaves at once. New mode with no invoice amount asks for confirmation, and
        // "Hayır" just closes the dialog; new mode with an invoice amount refuses with a toast.
        if (!isChange) {
            if(invoiceAmount == 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Fişte yaptığınız değişiklikler iptal edilecek ?")
                        .setPositiveButton("Evet", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        }).setNegativeButton("Hayır", null).show();
            }else {
                PrintHelper.showToast(this,"Ödeme İşlemini tamamlayınız !!!!");
            }
        }else {
            finish();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.cash, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // After this the static record is null, so any code still reading cashTransaction must not
        // run after the screen is destroyed.
        super.onDestroy();
        ((TransactionPoster) cashTransaction).clear();
        cashTransaction = null;
        database.close();
        ((Session)dbHelper).close();
        dbHelper = null;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hiding save is the only guard against re-saving a record whose transfer status marks it
        // paid.
        MenuItem save = menu.findItem(R.id.cashSave);
        if(alreadyPaid){
            save.setVisible(false);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // On every resume, a null current-user code sends the screen back to HomeActivity.
        if (HomeActivity.currentUser.code == null){
            PrintHelper.startActivityClearTop(this, HomeActivity.class);
        }
    }
}

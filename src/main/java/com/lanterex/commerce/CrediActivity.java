/*
 * Lets the user enter or edit a credit-card collection slip for one customer card and post it
 * through a shared TransactionPoster held in the static docSession. onCreate reads the intent,
 * either loads an existing slip by ficheRef or starts a fresh record with defaults, then fills the
 * customer header, the three lookup spinners and, in edit mode, the amount and line fields.
 * Spinner listeners copy the chosen ids into bankAccRef, branchRef and deptRef, which the save
 * menu action validates, writes into the header, the first CLFLINE line and the first PAYTRANS
 * line, and saves. onDestroy clears the poster and closes the database helper and session.
 */
package com.lanterex.commerce;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.common.PrintHelper;

import app.ui.PostMode;
import app.data.IdNamePair;
import app.data.Predicate;
import app.erp.records.TransactionPoster;
import app.erp.records.LineSet;
import app.erp.records.PrintJob;
import app.erp.records.Session;
import app.erp.records.SessionData;
import app.erp.records.Callbacks;
import app.erp.records.Record;
import app.ui.DbHelper;
import app.data.ReportMenu;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

public class CrediActivity extends Activity {

    public Integer callId;
    public String callTableName;
    public Callbacks helper;
    public Short trCode;
    public boolean isPaid = false;
    /**
     * Static, so every instance of this screen shares one poster; onCreate replaces it and
     * onDestroy clears it.
     */
    public static SessionData docSession;
    public boolean isChange;
    public int cardRef;
    public int ficheRef;
    public int bankAccRef;
    public int branchRef;
    public TextView dateView;
    public int deptRef;
    public String cypherCode;
    /**
     * Amount passed in from an invoice; a non-zero value both locks the amount field (with
     * riskCheck) and blocks leaving by Back on a new slip.
     */
    public Double invoiceAmount = 0d;
    public boolean riskCheck;
    public DbHelper dbHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_credi);
        dbHelper = DbHelper.getInstance(this);
        PrintHelper.styleActionBar(getActionBar(),"Kredi Kart Tahsilat");
        PrintHelper.disablePermanentMenuKey(this);
        Intent intent = getIntent();
        cardRef = intent.getIntExtra("clcard_logicalref", 0);
        ficheRef = intent.getIntExtra("FicheReference", 0);
        isChange = intent.getBooleanExtra("Change", false);
        riskCheck = intent.getBooleanExtra("riskKontrolSistem", false);
        // When an invoice amount arrives and risk checking is on, the amount is fixed to that
        // value and the field cannot be edited.
        invoiceAmount = intent.getDoubleExtra("faturadanTutar", 0);
        if(invoiceAmount != 0 && riskCheck){
            EditText tutarField = (EditText) findViewById(R.id.edTutar);
            tutarField.setText(String.valueOf(invoiceAmount));
            tutarField.setEnabled(false);
        }
        callId = intent.getIntExtra("callId", 0);
        callTableName = intent.getStringExtra("callTableName");
        cypherCode = intent.getStringExtra("CYPHCODE");
        trCode = intent.getShortExtra("Trcode", (short)0);
        helper = new Session(this);
        ((Session)helper).checkPermission("","",0,0,2144);
        PrintJob job = PrintJob.doARAPVoucher;
        Objects.requireNonNull((Session)helper);
        docSession = new TransactionPoster(job);
        if (isChange){
            // In edit mode the transaction code stored on the slip replaces the one from the
            // intent, so the debit or credit choice at save follows the stored slip.
            trCode = dbHelper.queryShort("CLFICHE","TRCODE","LOGICALREF=?",new String[]{String.valueOf(ficheRef)});
            Integer status = dbHelper.getTransferStatus("CLFICHE",ficheRef);
            // A non-null status of zero or more marks the slip as transferred; isPaid then hides
            // the save item in onPrepareOptionsMenu and the amount field is locked.
            if (status != null && status >=0){
                isPaid = true;
                findViewById(R.id.edTutar).setEnabled(false);
            };
        }
        // Edit mode loads the whole slip with its lines; otherwise pending data is flushed and the
        // new header gets its code, card, today's date as yyyy-MM-dd, a fresh upper-case GUID, the
        // current user as salesman and the cipher code.
        if (isChange){
            ((TransactionPoster) docSession).loadById(ficheRef);
        }else{
            ((TransactionPoster) docSession).flushPending();
            ((TransactionPoster) docSession).record.findField("TRCODE").setValue(trCode.intValue());
            ((TransactionPoster) docSession).record.findField("CLCARDREF").setValue(cardRef);
            ((TransactionPoster) docSession).record.findField("DATE_").setValue(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            ((TransactionPoster) docSession).record.findField("GUID").setValue(UUID.randomUUID().toString().toUpperCase());
            ((TransactionPoster) docSession).record.findField("SALESMANREF").setValue(HomeActivity.currentUser.ref);
            ((TransactionPoster) docSession).record.findField("CYPHCODE").setValue(cypherCode);
        }
        // Only the first matching card row is used; if none matches, the title and address views
        // stay as laid out.
        Cursor cNormal = dbHelper.queryWritableCursor("SELECT * FROM CLCARD WHERE LOGICALREF="+cardRef,null);
        if(cNormal.moveToFirst()){
            TextView unvan=(TextView) findViewById(R.id.textUnvan);
            TextView adres=(TextView) findViewById(R.id.textAdres);
            unvan.setText(cNormal.getString(cNormal.getColumnIndex("DEFINITION_")));
            // Address lines and city are joined with "\n\r" separators into one text.
            adres.setText(cNormal.getString(cNormal.getColumnIndex("ADDR1")) + "\n\r" + cNormal.getString(cNormal.getColumnIndex("ADDR2"))+"\n\r"+
                    cNormal.getString(cNormal.getColumnIndex("CITY")));
        }
        cNormal.close();
        dateView = (TextView) findViewById(R.id.textTarih);
        // The date view always starts on today in dd/MM/yyyy; the save checks parse this text with
        // the tr language setting, so the two formats must stay in step.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        Date currentDate = new Date();
        dateView.setText(sdf.format(currentDate));
        Spinner spinner = (Spinner) findViewById(R.id.spBankAcc);
        // Bank accounts are filtered by the lookup type and the current user's id; each item
        // carries the account's id used for BANKACCREF.
        List list = Arrays.asList(dbHelper.getLookupList(ReportMenu.ReportFilter.krediKart,HomeActivity.currentUser.userId));
        ArrayAdapter<IdNamePair> dataAdapter = new ArrayAdapter<IdNamePair>(this,
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        // In edit mode each spinner starts on the stored entry, so an untouched spinner keeps it.
        for (int i = 0; isChange && i < dataAdapter.getCount(); i++)
            if (dataAdapter.getItem(i).id == ((TransactionPoster) docSession).record.findField("BANKACCREF").getIntValue()) spinner.setSelection(i);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                IdNamePair value = (IdNamePair) parent.getAdapter().getItem(pos);
                // bankAccRef stays 0 until a selection callback arrives, and save refuses a zero
                // bank account.
                bankAccRef = value.id;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        Spinner spinnerBranch = (Spinner) findViewById(R.id.spBranch);
        List branchList = Arrays.asList(dbHelper.getLookupList(ReportMenu.ReportFilter.isyeri,HomeActivity.currentUser.userId));
        ArrayAdapter<IdNamePair> arrayAdapter = new ArrayAdapter<IdNamePair>(this,
                android.R.layout.simple_list_item_1, branchList);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerBranch.setAdapter(arrayAdapter);
        // The record stores the branch number (NR), not the row reference, so the spinner is
        // matched by NR in L_CAPIDIV; at save the selected reference is turned back into NR.
        if (isChange)
            PrintHelper.selectByNr(spinnerBranch, dbHelper, "L_CAPIDIV", ((TransactionPoster) docSession).record.findField("BRANCH").getIntValue());
        spinnerBranch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                IdNamePair value = (IdNamePair) parent.getAdapter().getItem(pos);
                // Holds the L_CAPIDIV reference; the save step looks up its NR before writing
                // BRANCH.
                branchRef = value.id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        Spinner spinnerDepartment = (Spinner) findViewById(R.id.spDept);
        List deptList = Arrays.asList(dbHelper.getLookupList(ReportMenu.ReportFilter.Dept,HomeActivity.currentUser.userId));
        ArrayAdapter<IdNamePair> deptAdapter = new ArrayAdapter<IdNamePair>(this,
                android.R.layout.simple_list_item_1, deptList);
        deptAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDepartment.setAdapter(deptAdapter);
        // Same NR-based matching as the branch spinner, against L_CAPIDEPT.
        if (isChange)
            PrintHelper.selectByNr(spinnerDepartment, dbHelper, "L_CAPIDEPT", ((TransactionPoster) docSession).record.findField("DEPARTMENT").getIntValue());
        spinnerDepartment.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                IdNamePair value = (IdNamePair) parent.getAdapter().getItem(pos);
                // Holds the L_CAPIDEPT reference, converted to NR at save for DEPARTMENT.
                deptRef = value.id;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        if(isChange){
            // Find the cash line that belongs to this fiche (module 5)
            Record cloneToCash = PrintHelper.findFirstInArray(((LineSet) ((TransactionPoster) docSession).record.findField("CLFLINE").getChildren()).items, new Predicate<Record>() {
                @Override
                public boolean test(Record source) {
                    Record rec = source;
                    // A line matches only when its SOURCEFREF equals the header's LOGICALREF and
                    // its MODULENR is 5.
                    Integer fRef = rec.findField("SOURCEFREF").getIntValue();
                    boolean recordMarch = ((TransactionPoster) docSession).record.findField("LOGICALREF").getIntValue().equals(fRef);
                    return (recordMarch && rec.findField("MODULENR").getIntValue().equals(5));
                }
            });

            EditText amountView = (EditText) findViewById(R.id.edTutar);
            amountView.setText(cloneToCash.findField("AMOUNT").getDoubleValue().toString());
            Record firstLine = ((LineSet) ((TransactionPoster) docSession).record.findField("CLFLINE").getChildren()).getItem(0);
            ((EditText) findViewById(R.id.etDocode)).setText(firstLine.findField("DOCODE").getStringValue());
            ((EditText) findViewById(R.id.etBatchnum)).setText(firstLine.findField("BATCHNUM").getStringValue());
            ((EditText) findViewById(R.id.etApprovenum)).setText(firstLine.findField("APPROVENUM").getStringValue());
            ((EditText) findViewById(R.id.etExplain)).setText(firstLine.findField("LINEEXP").getStringValue());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.credi, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // The Up button returns to HomeActivity with the activities above it cleared.
                PrintHelper.startActivityClearTop(CrediActivity.this, HomeActivity.class);
                return true;
            case R.id.credSave:
                EditText amountView = (EditText) findViewById(R.id.edTutar);
                double amount;
                try {
                    // Empty or unparsable text gives 0, e.g. "12,5" fails Double parsing and
                    // becomes 0, which then blocks the save.
                    amount = (amountView.getText().toString().length()!=0)? Double.parseDouble(amountView.getText().toString()):0;
                } catch (NumberFormatException e) {
                    amount = 0;
                }
                boolean cancelSave = false;
                // The amount, bank and period checks all run, so one tap can show several toasts;
                // later checks skip once cancelSave is set.
                if (amount == 0){
                    PrintHelper.showToast(CrediActivity.this,"Tutar girilmemiş");
                    cancelSave= true;
                }

                if (bankAccRef == 0){
                    PrintHelper.showToast(this,"Banka Seçilmemiş");
                    cancelSave= true;
                }
                if(dbHelper.isOutOfPeriod(DbHelper.parseDate(dateView.getText().toString(), ReportMenu.Language.tr))){
                    PrintHelper.showToast(CrediActivity.this,"Belge Tarhi Mali Dönem dışında !!");
                    cancelSave= true;
                }
                // The working value of the info row with MESSAGE_NUM 52 is a cutoff date; when
                // non-empty it is parsed with " 00:00:00" appended, and a slip date before it is
                // refused.
                String releaseDate = dbHelper.queryString("BS_TERMINAL_WORKINFO",dbHelper.getWorkValueColumn(),"MESSAGE_NUM=?",new String[]{"52"}).trim();
                if (releaseDate.length()>0){
                    Date selectedDate = DbHelper.parseDate(dateView.getText().toString(), ReportMenu.Language.tr);
                    Date validDate=DbHelper.parseDate(releaseDate + " 00:00:00", ReportMenu.Language.def);
                    if (selectedDate.getTime() < validDate.getTime()) {
                        PrintHelper.showToast(CrediActivity.this, "Onay Tarihinden Öncesine Kayıt Giremezsiniz !!");
                        cancelSave= true;
                    }
                }
                Boolean workTime = dbHelper.isWithinWorkHours();
                // Work hours are only checked if no earlier check failed.
                if (!cancelSave && !workTime){
                    PrintHelper.showToast(this,"Mesai saatleri dışında işlem yapılamaz!");
                    cancelSave = true;
                }
                // When the application settings are enabled and info row 87 reads "EVET", the
                // header DATE_ must be found inside the settings date formatted as yyyy-MM-dd,
                // else the save is refused.
                if (!cancelSave && MyApplication.settings.enabled && dbHelper.getWorkInfoText(87).equals("EVET") && !new SimpleDateFormat("yyyy-MM-dd").format(MyApplication.settings.date).contains(((TransactionPoster) docSession).record.findField("DATE_").getStringValue())) {
                    PrintHelper.showToast(CrediActivity.this, "Geçersiz Tarih !..");
                    cancelSave = true;
                }
                if (cancelSave){
                   // Leaves the switch with the screen still open; the method then returns true.
                   break;
                }else{
                    // Spinner references are converted to NR values; BRANCH and DEPARTMENT are
                    // stored as those numbers cast to int.
                    short branch = dbHelper.queryShort("L_CAPIDIV","NR","LOGICALREF=?",new String[]{String.valueOf(branchRef)});
                    short dept = dbHelper.queryShort("L_CAPIDEPT","NR","LOGICALREF=?",new String[]{String.valueOf(deptRef)});
                    ((TransactionPoster) docSession).record.findField("BANKACCREF").setValue(bankAccRef);
                    ((TransactionPoster) docSession).record.findField("BRANCH").setValue((int) branch);
                    ((TransactionPoster) docSession).record.findField("DEPARTMENT").setValue((int) dept);
                    // Codes 70 and 73 write the amount to CREDIT and REPCREDIT; any other code,
                    // including the default 0, writes DEBIT and REPDEBIT. Example: trCode 70 with
                    // 150.0 sets CREDIT = 150.0.
                    if (trCode !=70 && trCode != 73){
                        ((TransactionPoster) docSession).record.findField("DEBIT").setValue(amount);
                        ((TransactionPoster) docSession).record.findField("REPDEBIT").setValue(amount);
                    }
                    else{
                        ((TransactionPoster) docSession).record.findField("CREDIT").setValue(amount);
                        ((TransactionPoster) docSession).record.findField("REPCREDIT").setValue(amount);

                    }
                    LineSet lineSet = (LineSet) ((TransactionPoster) docSession).record.findField("CLFLINE").getChildren();
                    // A new slip may have no lines yet, so one empty line is added; all line data
                    // below goes to item 0 only.
                    if (lineSet.items.length==0)lineSet.insertItem(null);
                    lineSet.getItem(0).findField("BANKACCREF").setValue(bankAccRef);
                    lineSet.getItem(0).findField("BRANCH").setValue( (int) branch);
                    EditText etRef = (EditText) findViewById(R.id.etDocode);
                    String value = etRef.getText().toString();
                    // Input is clipped before storing: document code to 32 characters, batch and
                    // approval numbers to 16, explanation to 50.
                    if(value.length()>32)value= value.substring(0,32);
                    lineSet.getItem(0).findField("DOCODE").setValue(value);
                    etRef = (EditText) findViewById(R.id.etBatchnum);
                    value = etRef.getText().toString();
                    if(value.length()>16)value= value.substring(0,16);
                    lineSet.getItem(0).findField("BATCHNUM").setValue(value);
                    etRef = (EditText) findViewById(R.id.etApprovenum);
                    value = etRef.getText().toString();
                    if(value.length()>16)value= value.substring(0,16);
                    lineSet.getItem(0).findField("APPROVENUM").setValue(value);
                    etRef = (EditText) findViewById(R.id.etExplain);
                    value = etRef.getText().toString();
                    if(value.length()>50)value= value.substring(0,50);
                    lineSet.getItem(0).findField("LINEEXP").setValue(value);
                    LineSet paySet = (LineSet) ((TransactionPoster) docSession).record.findField("PAYTRANS").getChildren();
                    // PAYTRANS gets the same treatment: one line is created if empty and only its
                    // bank account is set.
                    if (paySet.items.length==0)paySet.insertItem(null);
                    paySet.getItem(0).findField("BANKACCREF").setValue(bankAccRef);
                    ((TransactionPoster) docSession).save();
                    Integer refData=((TransactionPoster) docSession).record.findField("LOGICALREF").getIntValue();
                    // A LOGICALREF of -1 after save signals failure; the poster's message is shown
                    // and the screen stays open.
                    if (refData==-1){
                        PrintHelper.showToast(CrediActivity.this,"Hata " + ((TransactionPoster) docSession).message);
                    }else{
                        // The saved slip is queued for transfer with status 0 in automatic post
                        // mode, otherwise -1.
                        dbHelper.addTransfer(refData,"CLFICHE",((dbHelper.getPriceMode()==PostMode.automatic)? 0 : -1));
                        // finish only schedules closing, so the print check below still runs from
                        // this activity.
                        finish();
                        // Yazıcı Parametresi Kontrol
                        String yazdir = dbHelper.getWorkInfoText(55);
                        // Printing opens only when info row 55 reads "EVET" and the code is 70;
                        // other codes save without printing.
                        if (yazdir.length()>0 && yazdir.equals("EVET")){
                            if (trCode == 70){
                                PrintHelper.openPrintActivity(this,"CLFICHE",refData, callId,(short)0,callTableName);
                            }
                        }
                        break;
                    }
                }

                // Reached after a failed save, keeping the screen open.
                break;
            default:
                return super.onOptionsItemSelected(item);

        }
        return true;
    }


    @Override
    public void onBackPressed() {
        // A new slip without an invoice amount asks before discarding; with an invoice amount Back
        // is refused by a toast, so the slip must be saved. Edit mode closes at once.
        if(!isChange){
                if (invoiceAmount == 0){
                    AlertDialog.Builder builder = new AlertDialog.Builder(CrediActivity.this);
                    builder.setMessage("Fişte yaptığınız değişiklikler iptal edilecek ?")
                            .setPositiveButton("Evet", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setNegativeButton("Hayır", null)
                            .show();
                }else{
                    PrintHelper.showToast(this,"Ödeme İşlemini tamamlayınız !!!!");
                }
        }else{
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((TransactionPoster) docSession).clear();
        dbHelper.close();
        ((Session)helper).close();
        helper = null;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem saveButton = menu.findItem(R.id.credSave);
        // Save is hidden for a transferred slip; it is never shown again here once isPaid is set.
        if (isPaid){
            saveButton.setVisible(false);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without a logged-in user code the screen gives way to HomeActivity with the stack above
        // it cleared.
        if (HomeActivity.currentUser.code == null) {
            PrintHelper.startActivityClearTop(this, HomeActivity.class);
        }
    }

}

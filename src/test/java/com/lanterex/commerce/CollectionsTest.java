package com.lanterex.commerce;

import static com.lanterex.commerce.TestSupport.idle;
import static com.lanterex.commerce.TestSupport.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.ui.DbHelper;

/** Issue 12 (jobs.md J11): cash, credit-card and cheque collections for a customer. */
@RunWith(RobolectricTestRunner.class)
public class CollectionsTest {
    static final int CUSTOMER = 7;
    static final String CL = "LOGICALREF INTEGER PRIMARY KEY, TRCODE smallint, DATE_ datetime, AMOUNT float, TRNET float, TRRATE float, "
            + "REPORTRATE float, REPORTNET float, BRANCH smallint, DEPARTMENT smallint, SALESMANREF int, CAPIBLOCK_CREATEDBY smallint, "
            + "CAPIBLOCK_CREADEDDATE datetime, CAPIBLOCK_CREATEDHOUR smallint, CAPIBLOCK_CREATEDMIN smallint, CAPIBLOCK_CREATEDSEC smallint";
    /** The tables and columns the three screens and TransactionPoster.save read and write (the server builds them in the field). */
    static final String[] SCHEMA = {
            "CREATE TABLE BS_TERMINAL_WORKINFO (MESSAGE_NUM int, MESSAGE_ID int, WORKVALUE nvarchar(255))",
            "CREATE TABLE LG_SLSMAN (LOGICALREF INTEGER PRIMARY KEY, FIRMNR smallint, CODE nvarchar(25), POSITION_ int)",
            "CREATE TABLE BS_TERMINAL_TEMPLATE (LOGICALREF INTEGER PRIMARY KEY, RIGHTS nvarchar(255))",
            "CREATE TABLE L_CAPIPERIOD (NR smallint, FIRMNR smallint, ACTIVE smallint, BEGDATE datetime, ENDDATE datetime)",
            "CREATE TABLE L_CAPIDIV (LOGICALREF INTEGER PRIMARY KEY, NR smallint, NAME nvarchar(51), FIRMNR smallint)",
            "CREATE TABLE L_CAPIDEPT (LOGICALREF INTEGER PRIMARY KEY, NR smallint, NAME nvarchar(51), FIRMNR smallint)",
            "CREATE TABLE L_CAPIDRIGHT (OWNER int, ID int, ITEM int, ACSKEY nvarchar(11))",
            "CREATE TABLE KSCARD (LOGICALREF INTEGER PRIMARY KEY, NAME nvarchar(51), CYPHCODE nvarchar(11))",
            "CREATE TABLE BANKACC (LOGICALREF INTEGER PRIMARY KEY, DEFINITION_ nvarchar(51), CARDTYPE smallint, CYPHCODE nvarchar(11))",
            "CREATE TABLE CLCARD (LOGICALREF INTEGER PRIMARY KEY, CODE nvarchar(17), DEFINITION_ nvarchar(201), ADDR1 nvarchar(201), "
                    + "ADDR2 nvarchar(201), CITY nvarchar(21))",
            "CREATE TABLE GNTOTCL (CARDREF int, TOTTYP smallint, DEBIT float, CREDIT float, BRANCH smallint)",
            "CREATE TABLE KSLINES (" + CL + ", GUID nvarchar(37), CYPHCODE nvarchar(11), CARDREF int, LINEEXP nvarchar(201), HOUR_ smallint, "
                    + "MINUTE_ smallint, CUSTTITLE nvarchar(51), SIGN smallint, FICHENO nvarchar(17), TRANSREF int)",
            "CREATE TABLE CLFLINE (" + CL + ", CLIENTREF int, DOCODE nvarchar(33), CYPHCODE nvarchar(11), SIGN smallint, MODULENR smallint, "
                    + "FTIME int, TRANNO nvarchar(17), CLACCREF int, CASHACCOUNTREF int, PAYDEFREF int, BANKACCREF int, MONTH_ smallint, "
                    + "YEAR_ smallint, SOURCEFREF int, LINENR int, BATCHNUM nvarchar(17), APPROVENUM nvarchar(17), LINEEXP nvarchar(51), "
                    + "AFFECTRISK smallint)",
            "CREATE TABLE PAYTRANS (LOGICALREF INTEGER PRIMARY KEY, FICHEREF int, FICHELINEREF int, CARDREF int, MODULENR smallint, "
                    + "SIGN smallint, TRCODE smallint, CROSSREF int, BANKACCREF int, PAYMENTTYPE smallint, PAYNO smallint, DATE_ datetime, "
                    + "PROCDATE datetime, DISCDUEDATE datetime, TOTAL float, TRNET float, TRRATE float, REPORTRATE float, CROSSTOTAL float)",
            "CREATE TABLE CLFICHE (" + CL + ", GUID nvarchar(37), CYPHCODE nvarchar(11), CLCARDREF int, BANKACCREF int, DEBIT float, "
                    + "REPDEBIT float, CREDIT float, REPCREDIT float, GENEXCTYP smallint, FICHENO nvarchar(17))",
            "CREATE TABLE CSROLL (" + CL + ", GUID nvarchar(37), CYPHCODE nvarchar(11), CARDREF int, TOTAL float, CARDMD smallint, "
                    + "GENEXCTYP smallint, DOCCNT int, ROLLNO nvarchar(17), AFFECTRISK smallint)",
            "CREATE TABLE CSCARD (" + CL + ", DOC smallint, CURRSTAT smallint, PORTFOYNO nvarchar(17), BANKNAME nvarchar(21), DUEDATE datetime, "
                    + "SETDATE datetime, NEWSERINO nvarchar(17), BNACCOUNTNO nvarchar(51), BNBRANCHNO nvarchar(17), OWING nvarchar(201), "
                    + "IBAN nvarchar(51))",
            "CREATE TABLE CSTRANS (LOGICALREF INTEGER PRIMARY KEY, DATE_ datetime, ROLLREF int, CSREF int, TRCODE smallint, STATNO smallint, "
                    + "CARDMD smallint, CARDREF int, STATUS smallint, RECSTATUS smallint, LINENO_ int, AFFECTRISK smallint)",
            "UPDATE BS_DEFINITION SET FIRMNR=1, FIRMDNMNR=1",
            "INSERT INTO LG_SLSMAN VALUES (3, 1, 'S1', 1)",
            "INSERT INTO BS_TERMINAL_TEMPLATE VALUES (1, '" + "1".repeat(60) + "')", // S1 holds every right (MenuManager checks 18-20)
            "INSERT INTO L_CAPIPERIOD VALUES (1, 1, 1, '2000-01-01 00:00:00', '2099-12-31 00:00:00')",
            "INSERT INTO BS_TERMINAL_WORKINFO VALUES (21, 21, 'OTOMATIK')",
            "INSERT INTO L_CAPIDIV VALUES (40, 2, 'Merkez', 1)",
            "INSERT INTO L_CAPIDEPT VALUES (50, 3, 'Satis', 1)",
            "INSERT INTO KSCARD VALUES (11, 'Merkez Kasa', '')",
            "INSERT INTO BANKACC VALUES (21, 'POS Banka', 5, '')",
            "INSERT INTO CLCARD VALUES (" + CUSTOMER + ", 'M001', 'Deniz Market', 'Cadde 1', 'No 2', 'Izmir')",
    };

    DbHelper db;

    @Before
    public void seed() {
        db = TestSupport.freshDb(SCHEMA);
        TestSupport.logInSalesman("S1", 3, 1);
    }

    /** The screen MenuManager.openDocument starts for a tile (menu id) and the customer picked from the list. */
    static <T extends Activity> T open(Class<T> screen, int menuId) {
        Intent intent = TestSupport.openDocumentIntent(menuId, CUSTOMER);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle(); // the spinners report their first item
        return activity;
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** The STATUS of the BS_TRANSFER row that queues the saved record for upload (0 in automatic post mode). */
    double queued(String table, String headerSql) {
        int ref = (int) number(db, headerSql);
        return number(db, "SELECT STATUS FROM BS_TRANSFER WHERE TABLENAME='" + table + "' AND REFERANSNR=" + ref);
    }

    @Test
    public void cashReceiptIsSavedAndQueued() {
        CashActivity a = open(CashActivity.class, 35); // Nakit Tahsilat
        type(a, R.id.edTutar, "125.5");
        type(a, R.id.edMakbuz, "M-77");
        shadowOf(a).clickMenuItem(R.id.cashSave);

        assertTrue(a.isFinishing());
        assertEquals(125.5, number(db, "SELECT AMOUNT FROM KSLINES WHERE TRCODE=11 AND CARDREF=11 AND BRANCH=2"), 0.001);
        assertEquals(125.5, number(db, "SELECT AMOUNT FROM CLFLINE WHERE MODULENR=10 AND CLIENTREF=" + CUSTOMER + " AND DOCODE='M-77'"), 0.001);
        assertEquals(0, queued("KSLINES", "SELECT LOGICALREF FROM KSLINES"), 0);
    }

    @Test
    public void creditCardReceiptIsSavedAndQueued() {
        CrediActivity a = open(CrediActivity.class, 29); // Kredi Kartı Fişi
        ((Spinner) a.findViewById(R.id.spBankAcc)).setSelection(1); // the card list starts with an empty entry
        idle();
        type(a, R.id.edTutar, "300");
        type(a, R.id.etApprovenum, "A123");
        shadowOf(a).clickMenuItem(R.id.credSave);

        assertTrue(a.isFinishing());
        assertEquals(300, number(db, "SELECT CREDIT FROM CLFICHE WHERE TRCODE=70 AND CLCARDREF=" + CUSTOMER + " AND BANKACCREF=21"), 0.001);
        assertEquals(300, number(db, "SELECT AMOUNT FROM CLFLINE WHERE MODULENR=5 AND APPROVENUM='A123' AND CLIENTREF=" + CUSTOMER), 0.001);
        assertEquals(0, queued("CLFICHE", "SELECT LOGICALREF FROM CLFICHE"), 0);
    }

    @Test
    public void twoChequeRollIsSavedAndQueued() {
        CsrolActivity a = open(CsrolActivity.class, 32); // Çek Tahsilatı
        enterCheque(a, "1000", "C-1");
        enterCheque(a, "250.25", "C-2");
        assertEquals(2, a.listView.getAdapter().getCount());
        shadowOf(a).clickMenuItem(R.id.csSave);

        assertTrue(a.isFinishing());
        assertEquals(1250.25, number(db, "SELECT TOTAL FROM CSROLL WHERE TRCODE=1 AND CARDREF=" + CUSTOMER), 0.001);
        assertEquals(1000, number(db, "SELECT AMOUNT FROM CSCARD WHERE NEWSERINO='C-1'"), 0.001);
        assertEquals(250.25, number(db, "SELECT AMOUNT FROM CSCARD WHERE NEWSERINO='C-2'"), 0.001);
        assertEquals(2, number(db, "SELECT COUNT(*) FROM CSTRANS WHERE ROLLREF=(SELECT LOGICALREF FROM CSROLL)"), 0);
        assertEquals(0, queued("CSROLL", "SELECT LOGICALREF FROM CSROLL"), 0);
    }

    /** btCekSenet opens the ceksenetenter dialog; the due date is picked (tomorrow) and the line saved. */
    static void enterCheque(CsrolActivity a, String amount, String serial) {
        a.findViewById(R.id.btCekSenet).performClick();
        Dialog entry = ShadowDialog.getLatestDialog();
        ((EditText) entry.findViewById(R.id.etIpOwn)).setText(amount);
        ((EditText) entry.findViewById(R.id.etSeri)).setText(serial);
        entry.findViewById(R.id.btDate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_MONTH, 1);
        picker.updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        entry.findViewById(R.id.btnSave).performClick();
        assertFalse(entry.isShowing());
    }

    @Test
    public void emptyAmountIsRefused() {
        CashActivity a = open(CashActivity.class, 35);
        shadowOf(a).clickMenuItem(R.id.cashSave);

        assertEquals("Tutar girilmemiş", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertEquals(0, number(db, "SELECT COUNT(*) FROM KSLINES"), 0);
        assertEquals(0, number(db, "SELECT COUNT(*) FROM BS_TRANSFER"), 0);
    }
}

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

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** Cash, credit-card and cheque collections for a customer. */
@RunWith(RobolectricTestRunner.class)
public class CollectionsTest extends TestSupport.DownloadedDbTest {
    static final int CUSTOMER = 2; // 120.002 Deneme Bakkal of the stand-in's seed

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

    /** One sync pass, then the rows sql finds on the stand-in's database. */
    JSONArray uploaded(String sql) throws Exception {
        TestSupport.syncOnce();
        return server.query(sql);
    }

    /**
     * The stored record ref, not yet posted (BS_TRANSFER -1: editable), opened for editing as the
     * documents list opens it and saved with its spinners untouched; the screen must close.
     */
    void saveUntouchedInEditMode(Class<? extends Activity> screen, int ref, int saveItem) {
        db.getWritableDatabase().execSQL("UPDATE BS_TRANSFER SET STATUS=-1");
        Intent edit = new Intent().putExtra("clcard_logicalref", CUSTOMER).putExtra("FicheReference", ref).putExtra("Change", true);
        Activity b = Robolectric.buildActivity(screen, edit).setup().get();
        idle();
        shadowOf(b).clickMenuItem(saveItem);
        assertTrue(b.isFinishing());
    }

    @Test
    public void cashReceiptIsSavedAndQueued() {
        CashActivity a = open(CashActivity.class, 35); // Nakit Tahsilat
        type(a, R.id.edTutar, "125.5");
        type(a, R.id.edMakbuz, "M-77");
        shadowOf(a).clickMenuItem(R.id.cashSave);

        assertTrue(a.isFinishing());
        assertEquals(125.5, number(db, "SELECT AMOUNT FROM KSLINES WHERE TRCODE=11 AND CARDREF=1"), 0.001);
        assertEquals(125.5, number(db, "SELECT AMOUNT FROM CLFLINE WHERE MODULENR=10 AND CLIENTREF=" + CUSTOMER + " AND DOCODE='M-77'"), 0.001);
        assertEquals(0, queued("KSLINES", "SELECT LOGICALREF FROM KSLINES"), 0);
    }

    /** A stored receipt opened for editing (as the documents list opens it) and saved keeps its branch. */
    @Test
    public void editedCashReceiptKeepsItsBranch() {
        CashActivity a = open(CashActivity.class, 35);
        ((Spinner) a.findViewById(R.id.spBranch)).setSelection(1); // Sube 1, NR 1
        idle();
        type(a, R.id.edTutar, "80");
        shadowOf(a).clickMenuItem(R.id.cashSave);
        int ref = (int) number(db, "SELECT LOGICALREF FROM KSLINES");
        saveUntouchedInEditMode(CashActivity.class, ref, R.id.cashSave);

        assertEquals(1, number(db, "SELECT BRANCH FROM KSLINES WHERE LOGICALREF=" + ref), 0);
    }

    @Test
    public void creditCardReceiptIsSavedAndUploaded() throws Exception {
        CrediActivity a = open(CrediActivity.class, 29); // Kredi Kartı Fişi
        ((Spinner) a.findViewById(R.id.spBankAcc)).setSelection(1); // the card list starts with an empty entry
        idle();
        type(a, R.id.edTutar, "450.75");
        type(a, R.id.etApprovenum, "A123");
        shadowOf(a).clickMenuItem(R.id.credSave);

        assertTrue(a.isFinishing());
        assertEquals(450.75, number(db, "SELECT CREDIT FROM CLFICHE WHERE TRCODE=70 AND CLCARDREF=" + CUSTOMER + " AND BANKACCREF=1"), 0.001);
        assertEquals(450.75, number(db, "SELECT AMOUNT FROM CLFLINE WHERE MODULENR=5 AND APPROVENUM='A123' AND CLIENTREF=" + CUSTOMER), 0.001);
        assertEquals(0, queued("CLFICHE", "SELECT LOGICALREF FROM CLFICHE"), 0);
        JSONArray stored = uploaded("SELECT F.CREDIT FROM LG_001_01_CLFICHE F JOIN LG_001_01_CLFLINE L ON L.SOURCEFREF = F.LOGICALREF"
                + " WHERE L.MODULENR = 5 AND L.APPROVENUM = 'A123' AND F.CLCARDREF = " + CUSTOMER);
        assertEquals(1, stored.length());
        assertEquals(450.75, stored.getJSONObject(0).getDouble("CREDIT"), 0.001);
    }

    /** A stored credit-card slip opened for editing and saved keeps its bank account and branch. */
    @Test
    public void editedCreditCardSlipKeepsItsBankAndBranch() {
        CrediActivity a = open(CrediActivity.class, 29);
        ((Spinner) a.findViewById(R.id.spBankAcc)).setSelection(1);
        ((Spinner) a.findViewById(R.id.spBranch)).setSelection(1); // Sube 1, NR 1
        idle();
        type(a, R.id.edTutar, "90");
        shadowOf(a).clickMenuItem(R.id.credSave);
        int ref = (int) number(db, "SELECT LOGICALREF FROM CLFICHE");
        saveUntouchedInEditMode(CrediActivity.class, ref, R.id.credSave);

        assertEquals(1, number(db, "SELECT BANKACCREF FROM CLFICHE WHERE LOGICALREF=" + ref), 0);
        assertEquals(1, number(db, "SELECT BRANCH FROM CLFICHE WHERE LOGICALREF=" + ref), 0);
    }

    @Test
    public void twoChequeRollIsSavedAndUploaded() throws Exception {
        CsrolActivity a = open(CsrolActivity.class, 32); // Çek Tahsilatı
        enterCheque(a, "1000", "C-1", false); // a cheque due today, the date the dialog starts with, is taken
        enterCheque(a, "250.25", "C-2", true);
        assertEquals(2, a.listView.getAdapter().getCount());
        shadowOf(a).clickMenuItem(R.id.csSave);

        assertTrue(a.isFinishing());
        assertEquals(1250.25, number(db, "SELECT TOTAL FROM CSROLL WHERE TRCODE=1 AND CARDREF=" + CUSTOMER), 0.001);
        assertEquals(1000, number(db, "SELECT AMOUNT FROM CSCARD WHERE NEWSERINO='C-1'"), 0.001);
        assertEquals(250.25, number(db, "SELECT AMOUNT FROM CSCARD WHERE NEWSERINO='C-2'"), 0.001);
        assertEquals(2, number(db, "SELECT COUNT(*) FROM CSTRANS WHERE ROLLREF=(SELECT LOGICALREF FROM CSROLL)"), 0);
        assertEquals(0, queued("CSROLL", "SELECT LOGICALREF FROM CSROLL"), 0);
        JSONArray stored = uploaded("SELECT C.NEWSERINO, C.AMOUNT FROM LG_001_01_CSROLL R JOIN LG_001_01_CSTRANS T ON T.ROLLREF = R.LOGICALREF"
                + " JOIN LG_001_01_CSCARD C ON C.LOGICALREF = T.CSREF WHERE R.CARDREF = " + CUSTOMER + " ORDER BY C.NEWSERINO");
        assertEquals(2, stored.length());
        assertEquals(250.25, stored.getJSONObject(1).getDouble("AMOUNT"), 0.001);
    }

    /** A stored cheque roll opened for editing and saved keeps its branch. */
    @Test
    public void editedChequeRollKeepsItsBranch() {
        CsrolActivity a = open(CsrolActivity.class, 32);
        ((Spinner) a.findViewById(R.id.spBranch)).setSelection(1); // Sube 1, NR 1
        idle();
        enterCheque(a, "300", "C-3", false);
        shadowOf(a).clickMenuItem(R.id.csSave);
        int ref = (int) number(db, "SELECT LOGICALREF FROM CSROLL");
        saveUntouchedInEditMode(CsrolActivity.class, ref, R.id.csSave);

        assertEquals(1, number(db, "SELECT BRANCH FROM CSROLL WHERE LOGICALREF=" + ref), 0);
    }

    /** btCekSenet opens the ceksenetenter dialog; the due date is left at today or picked (tomorrow) and the line saved. */
    static void enterCheque(CsrolActivity a, String amount, String serial, boolean dueTomorrow) {
        a.findViewById(R.id.btCekSenet).performClick();
        Dialog entry = ShadowDialog.getLatestDialog();
        ((EditText) entry.findViewById(R.id.etIpOwn)).setText(amount);
        ((EditText) entry.findViewById(R.id.etSeri)).setText(serial);
        if (dueTomorrow) {
            entry.findViewById(R.id.btDate).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            Calendar due = Calendar.getInstance();
            due.add(Calendar.DAY_OF_MONTH, 1);
            picker.updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DAY_OF_MONTH));
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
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

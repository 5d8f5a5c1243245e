/*
 * Drives the controlled shipment and invoice check, warehouse count, forwarding and item exchange
 * screens reached from the home menu, against a downloaded database and the test server. open
 * starts HomeActivity, clicks a menu item and builds the activity its intent names. pickDocument
 * fills the filter dialog, waits through settle for the server list, checks one document and
 * transfers it; scan types a barcode and presses Enter. Results are read from adapters, toasts,
 * files under MobileSales, rows in STFICHE, STLINE and BS_TRANSFER, and the server. The Before and
 * After methods set and clear the spinner-selection property around every test.
 */
package com.lanterex.commerce;

import static com.lanterex.commerce.TestSupport.idle;
import static com.lanterex.commerce.TestSupport.number;
import static com.lanterex.commerce.TestSupport.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.data.AppSettings;

/** Controlled shipment and invoice check, warehouse count, forwarding, item exchange. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestSupport.PlainTabHost.class, TestSupport.PlainTabSpec.class})
public class ShipmentTest extends TestSupport.DownloadedDbTest {
    /**
     * Spinners select as on a device: Robolectric's AbsSpinner shadow otherwise calls onItemSelected from setSelection
     * itself, one callback more than the filter dialogs' "skip the first selection" expects.
     */
    @Before
    public void realSpinnerSelection() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void clearSpinnerSelection() {
        // Cleared after each test so the property does not carry over to tests run later in the
        // same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** The screen the home overflow menu item opens. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(int menuItem) {
        // The menu click must be handled, and the started intent is passed on so the screen gets
        // its extras.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(shadowOf(home).clickMenuItem(menuItem));
        Intent intent = shadowOf(home).getNextStartedActivity();
        try {
            // The cast to T is unchecked, so a wrong type shows up at the caller's assignment.
            return (T) Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
        } catch (ClassNotFoundException e) {
            // An unknown class name fails the test.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the background tasks (QueryTask) have answered. */
    static void settle() throws InterruptedException {
        // Forty rounds of 50 ms wait about two seconds in all, running the looper each round so
        // results posted by background tasks are delivered; a task taking longer is not waited
        // for.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            idle();
        }
    }

    /** The last shown dialog whose positive button reads text. */
    static AlertDialog dialog(String positive) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches newest first so the latest matching dialog wins, and only dialogs still showing
        // count.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
                TextView b = ((AlertDialog) shown.get(i)).getButton(DialogInterface.BUTTON_POSITIVE);
                // contentEquals compares with the button's CharSequence without converting it
                // first.
                if (b != null && positive.contentEquals(b.getText())) return (AlertDialog) shown.get(i);
            }
        throw new AssertionError("no dialog with " + positive);
    }

    /** The filter dialog (controlleditem) from yesterday on, "Sorgula", then the first server document checked and "Aktar". */
    static void pickFirstDocument() throws InterruptedException {
        pickDocument(0);
    }

    /** As pickFirstDocument, with the document in the given row of the list checked instead. */
    static void pickDocument(int row) throws InterruptedException {
        AlertDialog filter = dialog("Sorgula");
        // Begin date set to the day before today in dd/MM/yyyy, so documents from yesterday on are
        // listed.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -1);
        ((TextView) filter.findViewById(R.id.tvInvCheckDateBegin)).setText(new SimpleDateFormat("dd/MM/yyyy").format(c.getTime()));
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        AlertDialog list = dialog("Aktar");
        // Check boxes are collected from the list dialog's decor view; row indexes into them.
        List<CheckBox> boxes = views(list.getWindow().getDecorView(), CheckBox.class);
        assertTrue("documents listed", boxes.size() > 0);
        boxes.get(row).setChecked(true);
        list.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A second settle waits for what Aktar starts before the screen is inspected.
        settle();
    }

    static void scan(EditText field, String barcode) {
        field.setText(barcode);
        // Only the ACTION_DOWN of Enter is sent; the screens act on it to take the barcode.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** btnApply on a screen that posts a dispatch: its toast, and the dispatch (STFICHE 8 for customer 1) queued in BS_TRANSFER. */
    int applyAndFindQueuedDispatch(Activity a) {
        // Requires the success toast, then the one STFICHE with TRCODE 8 for customer 1, and
        // exactly one BS_TRANSFER row queuing it.
        a.findViewById(R.id.btnApply).performClick();
        assertEquals("İşlem başarılı", ShadowToast.getTextOfLatestToast());
        int ref = (int) number(db, "SELECT LOGICALREF FROM STFICHE WHERE TRCODE=8 AND CLIENTREF=1");
        assertEquals(1, number(db, "SELECT COUNT(*) FROM BS_TRANSFER WHERE TABLENAME='STFICHE' AND REFERANSNR=" + ref), 0);
        return ref;
    }

    @Test
    public void invoiceCheckedByBarcodeAndApprovedReachesTheServer() throws Exception {
        InvoiceCheckActivity a = open(R.id.ContolItemCheck);
        pickFirstDocument(); // FAT-1: 50 x Su 0.5 L, 1 x Seri Takipli Cihaz
        assertEquals(2, a.adapter.getCount());
        EditText barcode = a.findViewById(R.id.etControlCheckBarcodeEntry);
        EditText amount = a.findViewById(R.id.etControlCheckAmountEntry);
        // Typed key by key so the field's input rules apply: the dot is refused and 0.5 becomes
        // 05.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("0.5".toCharArray()))
            amount.dispatchKeyEvent(key);
        assertEquals("05", amount.getText().toString()); // whole numbers only, as the screen reads them
        amount.setText("4");
        // Each scan takes the quantity in the amount field at that moment: 4 here, then 2.
        scan(barcode, "8690000000028"); // 4 boxes of 12
        ((EditText) a.findViewById(R.id.etControlCheckAmountEntry)).setText("2");
        scan(barcode, "8690000000011"); // 2 pieces
        scan(barcode, "8690000000059");
        // 4 boxes of 12 plus 2 pieces gives 48 + 2 = 50, the invoiced 50, so the difference is 0.
        assertEquals(50, a.adapter.getItem(0).scannedQty, 0.001);
        assertEquals(0, a.adapter.getItem(0).diffQty, 0.001);

        // Approval toasts and finishes the screen, and the server's BS_TERMINAL_INVOICECHECK then
        // holds one row for invoice 1.
        a.findViewById(R.id.btnApply).performClick();
        assertEquals("Fatura Onaylandı", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        JSONArray rows = server.query("SELECT INVOICEREF, MACHINEID FROM POSDB.dbo.BS_TERMINAL_INVOICECHECK");
        assertEquals(1, rows.length());
        assertEquals(1, rows.getJSONObject(0).getInt("INVOICEREF"));
    }

    @Test
    public void storedShipmentChoicePostsADispatchAgainstTheOrder() throws Exception {
        // The setting is stored before the screen opens, so the first document listed is an order.
        AppSettings.Holder.instance.put("CheckInvoıceForSales", "Kontrollü Mal Sevkiyatı");
        InvoiceCheckActivity a = open(R.id.ContolItemCheck);
        pickFirstDocument(); // SIP-1
        ((EditText) a.findViewById(R.id.etControlCheckAmountEntry)).setText("6");
        scan((EditText) a.findViewById(R.id.etControlCheckBarcodeEntry), "8690000000011");
        int ref = applyAndFindQueuedDispatch(a);
        // 6 of the order's line posted, tied to it through ORDTRANSREF 1.
        assertEquals(6, number(db, "SELECT AMOUNT FROM STLINE WHERE STOCKREF=1 AND ORDTRANSREF=1 AND STFICHEREF=" + ref), 0);
        dialog("Sorgula"); // the filter dialog for the next document
    }

    @Test
    public void barcodeNotOnTheListIsRefused() throws Exception {
        InvoiceCheckActivity a = open(R.id.ContolItemCheck);
        pickFirstDocument();
        scan((EditText) a.findViewById(R.id.etControlCheckBarcodeEntry), "8690000000035"); // Cay 1 kg, not invoiced
        assertEquals("Belgede kayıtlı değil !.. ", ShadowToast.getTextOfLatestToast());
        // Neither line's scanned quantity changes after the refused barcode.
        assertEquals(0, a.adapter.getItem(0).scannedQty + a.adapter.getItem(1).scannedQty, 0);
    }

    @Test
    public void countOfTwoItemsIsSavedAsCountSlip() throws Exception {
        KelebekActivity a = open(R.id.KelebekSayim);
        EditText barcode = a.findViewById(R.id.etBarcodeEntry);
        scan(barcode, "8690000000011");
        scan(barcode, "8690000000035");
        File dir = new File(Environment.getExternalStorageDirectory(), "MobileSales");
        // Scans are kept in KELEBEK.JSON under Temps while the count is open.
        assertTrue(new File(dir, "Temps/KELEBEK.JSON").exists());

        shadowOf(a).clickMenuItem(R.id.docKelebekSave);
        assertEquals("Kayıt Tamam", ShadowToast.getTextOfLatestToast());
        int ref = (int) number(db, "SELECT LOGICALREF FROM STFICHE WHERE TRCODE=61");
        assertEquals(2, number(db, "SELECT COUNT(*) FROM STLINE WHERE STFICHEREF=" + ref), 0);
        // The second item scanned once is saved with amount 1.
        assertEquals(1, number(db, "SELECT COUNT(*) FROM STLINE WHERE STOCKREF=2 AND AMOUNT=1 AND STFICHEREF=" + ref), 0);
        assertEquals(1, number(db, "SELECT COUNT(*) FROM BS_TRANSFER WHERE TABLENAME='STFICHE' AND REFERANSNR=" + ref), 0);
        // Saving removes the temporary file and leaves one file in Kelebek.
        assertFalse(new File(dir, "Temps/KELEBEK.JSON").exists());
        assertEquals(1, new File(dir, "Kelebek").list().length);
    }

    @Test
    public void forwardingAgainstTheSeededOrderPostsItsDispatch() throws Exception {
        KelebekForwarding a = open(R.id.KelebekSevk);
        pickFirstDocument(); // SIP-1: 6 of 10 Su 0.5 L and 2 Cay 1 kg still open
        assertEquals(2, a.lineAdapter.getCount());
        scan((EditText) a.findViewById(R.id.etControlCheckBarcodeEntry), "8690000000011");
        int ref = applyAndFindQueuedDispatch(a);
        assertEquals(1, number(db, "SELECT AMOUNT FROM STLINE WHERE STOCKREF=1 AND ORDFICHEREF=1 AND ORDTRANSREF=1 AND STFICHEREF=" + ref), 0);
        assertEquals(1, number(db, "SELECT COUNT(*) FROM STLINE WHERE STFICHEREF=" + ref), 0);
    }

    // Only the second listed order (120.003's) checked: the dispatch is posted for that order's customer, not the first row's
    @Test
    public void forwardingTakesItsCustomerFromTheCheckedOrder() throws Exception {
        KelebekForwarding a = open(R.id.KelebekSevk);
        pickDocument(1); // 00000002 for 120.003, listed below SIP-1
        scan((EditText) a.findViewById(R.id.etControlCheckBarcodeEntry), "8690000000011");
        a.findViewById(R.id.btnApply).performClick();
        // CLIENTREF 3 comes from the checked second row; one TRCODE 8 slip is expected.
        assertEquals(3, number(db, "SELECT CLIENTREF FROM STFICHE WHERE TRCODE=8"), 0);
    }

    @Test
    public void exchangePostsItsTwoSlips() throws Exception {
        ChangeItemActivity a = open(R.id.ChangeItem);
        // The client field opens CustomersActivity, and the result fed back stands for picking
        // customer 1.
        a.findViewById(R.id.etChangeClientName).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(CustomersActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("clcard_logicalref", 1).putExtra("clcard_definition_", "Ornek Market"));
        EditText barcode = a.findViewById(R.id.etBarcodeEntry);
        scan(barcode, "8690000000011");
        ((EditText) a.findViewById(R.id.etChangeAmount)).setText("2");
        // btnOut adds the scanned item with amount 2; btnIn then adds the next one with amount 1
        // and price 30.
        a.findViewById(R.id.btnOut).performClick();
        scan(barcode, "8690000000042");
        ((EditText) a.findViewById(R.id.etChangeAmount)).setText("1");
        ((EditText) a.findViewById(R.id.etChangePrice)).setText("30");
        a.findViewById(R.id.btnIn).performClick();
        assertEquals(2, a.adapter.getCount());

        shadowOf(a).clickMenuItem(R.id.changeSave);
        // Saving writes one TRCODE 8 and one TRCODE 3 slip for customer 1, queues both and records
        // each line in ITEMSCHANGELINE.
        int out = (int) number(db, "SELECT LOGICALREF FROM STFICHE WHERE TRCODE=8 AND CLIENTREF=1");
        int in = (int) number(db, "SELECT LOGICALREF FROM STFICHE WHERE TRCODE=3 AND CLIENTREF=1");
        assertEquals(2, number(db, "SELECT AMOUNT FROM STLINE WHERE STOCKREF=1 AND STFICHEREF=" + out), 0);
        assertEquals(30, number(db, "SELECT PRICE FROM STLINE WHERE STOCKREF=3 AND STFICHEREF=" + in), 0);
        assertEquals(2, number(db, "SELECT COUNT(*) FROM BS_TRANSFER WHERE TABLENAME='STFICHE'"), 0);
        assertEquals(2, number(db, "SELECT STOK_SATIS FROM ITEMSCHANGELINE WHERE STOK_KODU='M001'"), 0);
        assertEquals(1, number(db, "SELECT STOK_IADE FROM ITEMSCHANGELINE WHERE STOK_KODU='M003'"), 0);
        assertEquals("120.001", db.queryString("ITEMSCHANGEHEAD", "CODE", "1=1", null));
        // After saving, BtPrint4 is started with FormModule 91 and the screen finishes.
        Intent print = shadowOf(a).getNextStartedActivity();
        assertEquals(BtPrint4.class.getName(), print.getComponent().getClassName());
        assertEquals(91, print.getIntExtra("FormModule", 0));
        assertTrue(a.isFinishing());
    }

    @Test
    public void unsentDispatchesRefuseANewQuery() throws Exception {
        // A queued STFICHE transfer with status 0 must block the query.
        db.addTransfer(5, "STFICHE", 0);
        open(R.id.ContolItemCheck);
        dialog("Sorgula").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("İletilmemiş İrsaliyeler var, sonra tekrar deneyiniz!", ShadowToast.getTextOfLatestToast());
        dialog("Sorgula"); // the filter dialog again, no server list
        // No Aktar dialog may have been shown at any point.
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(d instanceof AlertDialog && "Aktar".contentEquals(String.valueOf(((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).getText())));
    }

    /** A Kelebek label: item barcode at 3, serial at 18, then "91" module count and "92" module number. */
    static String label(String serial, int module) {
        // Every call passes a 16-character serial, so the fields after it keep fixed offsets; each
        // label declares module count 3.
        return "010" + "8690000000011" + "21" + serial + " 913 92" + module + " 10" + "0".repeat(60) + " ";
    }

    @Test
    public void kelebekModulesShareTheirSetOnceEachAndComeBackFromTheRestoreFile() throws Exception {
        KelebekActivity a = open(R.id.KelebekSayim);
        EditText barcode = a.findViewById(R.id.etBarcodeEntry);
        scan(barcode, label("SN00000000000001", 1));
        scan(barcode, label("SN00000000000002", 2));
        // The third label repeats the first serial under module 3 and is refused; the item keeps
        // startQty 2 and endQty 3.
        scan(barcode, label("SN00000000000001", 3));
        assertEquals("Aynı seri nolu modül daha önce eklenmiş!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, a.items.size());
        assertEquals(2, (int) a.items.get(0).startQty);
        assertEquals(3, (int) a.items.get(0).endQty);

        // A second activity built without saving loads the item and both parts from the restore
        // file.
        KelebekActivity again = Robolectric.buildActivity(KelebekActivity.class).setup().get();
        assertEquals("Yükleme işlemi başarılı!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, again.items.size());
        assertEquals(2, again.items.get(0).parts.size());
        assertEquals("SN00000000000002", again.items.get(0).parts.get(1).label);
    }

    @Test
    public void forwardingAboveTheOpenQuantityIsNotPosted() throws Exception {
        KelebekForwarding a = open(R.id.KelebekSevk);
        pickFirstDocument();
        scan((EditText) a.findViewById(R.id.etControlCheckBarcodeEntry), "8690000000028"); // a box of 12, 6 open
        a.findViewById(R.id.btnApply).performClick();
        assertEquals("Fazla girişi olan kayıtlar var", ShadowToast.getTextOfLatestToast());
        // The over-entry refusal blocks posting, so no STFICHE row is written.
        assertEquals(0, number(db, "SELECT COUNT(*) FROM STFICHE"), 0);
    }
}

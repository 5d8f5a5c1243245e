package com.lanterex.commerce;

import static com.lanterex.commerce.TestSupport.await;
import static com.lanterex.commerce.TestSupport.idle;
import static com.lanterex.commerce.TestSupport.number;
import static com.lanterex.commerce.TestSupport.openDocument;
import static com.lanterex.commerce.TestSupport.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.data.AppSettings;
import app.data.SerializeStorage;
import app.erp.records.LineSet;
import app.erp.records.Record;
import app.erp.records.TransactionPoster;
import app.ui.OpenOrderListener;

/** Enter a document, edit its lines, save it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestSupport.PlainTabHost.class, TestSupport.PlainTabSpec.class})
public class DocumentsTest extends TestSupport.DownloadedDbTest {
    /** btBarcode's dialog: a barcode and a quantity, then "Satıra Ekle" (direct add, "Direk Detay" unchecked). */
    static void scan(OrderEnterActivity a, String barcode, String quantity) {
        a.findViewById(R.id.btBarcode).performClick();
        List<EditText> edits = views(a.buttonBar, EditText.class);
        edits.get(0).setText(barcode);
        edits.get(1).setText(quantity);
        for (Button b : views(a.buttonBar, Button.class))
            if ("Satıra Ekle".contentEquals(b.getText())) b.performClick();
        a.dialog.dismiss();
    }

    /** The line's row in the session document. */
    static Record line(int index) {
        return ((LineSet) ((TransactionPoster) OrderEnterActivity.session).getRecord().findField("STLINE").getChildren()).getItem(index);
    }

    @Test
    public void salesInvoiceIsSavedWithItsLinesAndQueued() throws Exception {
        db.getWritableDatabase().execSQL("INSERT INTO L_CAPIDRIGHT (OWNER, ID, ITEM, ACSKEY) VALUES (1, 1, 23, 'SAT')"); // S001's invoice key
        OrderEnterActivity a = openDocument(19, 3); // Toptan Satış Faturası for 120.003 Mavi Toptan
        scan(a, "8690000000011", "3"); // Su 0.5 L, 5.00 a piece
        scan(a, "8690000000035", "2"); // Cay 1 kg, 150.00
        assertEquals(2, a.lineListView.getAdapter().getCount());
        db.getWritableDatabase().execSQL("INSERT INTO DECARDS (LOGICALREF, CODE, DEFINITION_, CARDTYPE, ACTIVE, SPECODE, FORMULA) VALUES (2, 'GNL10', 'Genel', 2, 0, 'GENELE', '0.10')");
        shadowOf(a).clickMenuItem(R.id.orderDefDiscount); // Tanımlı İndirim: a general 10% discount on the whole invoice
        AlertDialog discounts = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        views(shadowOf(discounts).getView(), CheckBox.class).get(0).setChecked(true);
        discounts.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String shown = ((TextView) a.findViewById(R.id.etNet)).getText().toString();
        TimeZone zone = TimeZone.getDefault(); // saved in a zone where today's day of the month differs from its month
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("Etc/GMT+12"));
        if (today.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.MONTH) + 1) today = Calendar.getInstance(TimeZone.getTimeZone("Etc/GMT-14"));
        TimeZone.setDefault(today.getTimeZone());
        try {
            shadowOf(a).clickMenuItem(R.id.docSave);
            await(a::isFinishing); // the stock, risk and overdue checks ask the server first
        } finally {
            TimeZone.setDefault(zone);
        }
        int ref = (int) number(db, "SELECT LOGICALREF FROM INVOICE WHERE TRCODE=8 AND CLIENTREF=3");
        assertEquals(Double.parseDouble(shown), number(db, "SELECT NETTOTAL FROM INVOICE WHERE LOGICALREF=" + ref), 0.001);
        assertEquals(1, number(db, "SELECT COUNT(*) FROM INVOICE WHERE CYPHCODE='SAT' AND LOGICALREF=" + ref), 0); // MenuManager's key reached the screen
        assertEquals(2, number(db, "SELECT COUNT(*) FROM STLINE WHERE LINETYPE=0 AND INVOICEREF=" + ref), 0);
        assertEquals(3, number(db, "SELECT AMOUNT FROM STLINE WHERE STOCKREF=1 AND INVOICEREF=" + ref), 0);
        assertEquals(2, number(db, "SELECT AMOUNT FROM STLINE WHERE STOCKREF=2 AND INVOICEREF=" + ref), 0);
        assertEquals(1, number(db, "SELECT COUNT(*) FROM BS_TRANSFER WHERE TABLENAME='INVOICE' AND REFERANSNR=" + ref), 0);
        // the general discount is stored once
        assertEquals(1, number(db, "SELECT COUNT(*) FROM STLINE WHERE LINETYPE=2 AND GLOBTRANS=1"), 0);
        // MONTH_ of the stock lines and of the client line is today's month, not its day
        assertEquals(2, number(db, "SELECT COUNT(*) FROM STLINE WHERE LINETYPE=0 AND MONTH_=" + (today.get(Calendar.MONTH) + 1) + " AND INVOICEREF=" + ref), 0);
        assertEquals(today.get(Calendar.MONTH) + 1, number(db, "SELECT MONTH_ FROM CLFLINE WHERE MODULENR=4 AND SOURCEFREF=" + ref), 0);
    }

    /** Automatic sending with e-invoicing on (settings 71, 82): a saved e-invoice takes the next e-Fatura number. */
    @Test
    public void eInvoiceTakesTheNextEDocumentNumber() throws Exception {
        db.getWritableDatabase().execSQL("UPDATE BS_TERMINAL_WORKINFO SET WORKVALUE='EVET' WHERE MESSAGE_NUM IN (71, 82)");
        AppSettings.Holder.instance.put("EFaturaNumber", "LTX2025000000041");
        OrderEnterActivity a = openDocument(19, 3); // 120.003 takes e-invoices (ACCEPTEINV 1 and a sender label)
        scan(a, "8690000000011", "3");
        a.insteadOfDespCheck.setChecked(true); // no carrier: the invoice stands for the dispatch note
        shadowOf(a).clickMenuItem(R.id.docSave);
        await(a::isFinishing);

        Cursor c = db.getReadableDatabase().rawQuery("SELECT FICHENO, EINVOICE FROM INVOICE", null);
        assertTrue(c.moveToFirst());
        assertEquals("LTX2025000000042", c.getString(0));
        assertEquals(1, c.getInt(1)); // CalcMode.eFatura
        c.close();
        assertEquals("LTX2025000000042", AppSettings.Holder.instance.getProperty("EFaturaNumber"));
    }

    /** Düzelt on a line opens LinesEntryActivity; the amount worked out on CalculatorActivity (2*3+1) replaces 3 in the line. */
    @Test
    public void lineQuantityEditedThroughTheCalculator() {
        OrderEnterActivity a = openDocument(19, 3);
        scan(a, "8690000000011", "3");
        double price = line(0).findField("PRICE").getDoubleValue();
        a.tabHost.setCurrentTab(1); // Satırlar
        idle();
        a.lineListView.performItemClick(a.lineListView.getChildAt(0), 0, 0);
        a.onContextItemSelected(new RoboMenuItem(0) {
            @Override
            public CharSequence getTitle() {
                return "Düzelt"; // the title onCreateContextMenu gives the item
            }
        });
        LinesEntryActivity entry = Robolectric.buildActivity(LinesEntryActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("3.0", ((EditText) entry.findViewById(R.id.edit_amount)).getText().toString());

        entry.findViewById(R.id.btnCalcAmount).performClick();
        ShadowActivity.IntentForResult request = shadowOf(entry).getNextStartedActivityForResult();
        CalculatorActivity calc = Robolectric.buildActivity(CalculatorActivity.class, request.intent).setup().get();
        assertEquals("3", calc.display.getText().toString());
        for (int key : new int[]{R.id.btn2, R.id.btnMultiply, R.id.btn3, R.id.btnPlus, R.id.btn1}) // 2*3+1
            calc.findViewById(key).performClick();
        assertEquals("2*3+1", calc.display.getText().toString());
        calc.findViewById(R.id.btnDone).performClick();
        assertTrue(calc.isFinishing());
        shadowOf(entry).receiveResult(request.intent, shadowOf(calc).getResultCode(), shadowOf(calc).getResultIntent());
        assertEquals("7.0", ((EditText) entry.findViewById(R.id.edit_amount)).getText().toString());

        shadowOf(entry).clickMenuItem(R.id.sec);
        assertTrue(entry.isFinishing());
        assertEquals(7.0, line(0).findField("AMOUNT").getDoubleValue(), 0);
        assertEquals(7 * price, line(0).findField("TOTAL").getDoubleValue(), 1e-9);
        assertEquals(price, line(0).findField("PRICE").getDoubleValue(), 0);
        assertEquals(1, (int) line(0).findField("STOCKREF").getIntValue());
    }

    /**
     * orderControlTransfer on a sales dispatch: the customer's open order is found on the stand-in by number, its
     * lines come over with amount 0 (controlled goods-out), a scanned barcode fills the order line's amount, and the
     * dispatch is saved against the order (the line left at 0 dropped) and uploaded.
     */
    @Test
    public void openOrderPulledFromTheServerFillsADispatchThatIsSaved() throws Exception {
        db.getWritableDatabase().execSQL("UPDATE BS_TERMINAL_WORKINFO SET WORKVALUE='EVET' WHERE MESSAGE_NUM=91"); // order differences checked
        OrderEnterActivity a = openDocument(24, 3); // Toptan Satış İrsaliyesi for 120.003, who has order 00000002 open
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.orderControlTransfer).isVisible()); // shown for dispatches and invoices 1/8
        pullOrder(a);
        assertEquals(2, a.lineListView.getAdapter().getCount());
        assertEquals(2, (int) line(0).findField("ORDFICHEREF").getIntValue());
        assertEquals(1, (int) line(0).findField("STOCKREF").getIntValue());
        assertEquals(0.0, line(0).findField("AMOUNT").getDoubleValue(), 0);
        assertEquals(2, (int) line(1).findField("STOCKREF").getIntValue());

        scan(a, "8690000000011", "3"); // 3 of the 6 still to ship of item M001
        assertEquals(2, a.lineListView.getAdapter().getCount());
        assertEquals(3.0, line(0).findField("AMOUNT").getDoubleValue(), 0);

        shadowOf(a).clickMenuItem(R.id.docSave); // setting 91 on: the differences to the order are shown first
        AlertDialog differences = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Eksik, fazla veya Sipariş Dışı", shadowOf(differences).getTitle());
        differences.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // Kaydet: the line left at 0 is dropped
        await(a::isFinishing);
        int ref = (int) number(db, "SELECT LOGICALREF FROM STFICHE WHERE TRCODE=8 AND CLIENTREF=3");
        assertEquals(3, number(db, "SELECT AMOUNT FROM STLINE WHERE ORDFICHEREF=2 AND STOCKREF=1 AND STFICHEREF=" + ref), 0);
        assertEquals(1, number(db, "SELECT COUNT(*) FROM STLINE WHERE STFICHEREF=" + ref), 0);
        Calendar today = Calendar.getInstance(); // the dispatch line's period is the month and year it was saved in
        assertEquals(1, number(db, "SELECT COUNT(*) FROM STLINE WHERE MONTH_=" + (today.get(Calendar.MONTH) + 1) + " AND YEAR_=" + today.get(Calendar.YEAR) + " AND STFICHEREF=" + ref), 0);
        TestSupport.syncOnce();
        JSONArray stored = server.query("SELECT L.AMOUNT FROM LG_001_01_STFICHE F JOIN LG_001_01_STLINE L ON L.STFICHEREF = F.LOGICALREF"
                + " WHERE F.CLIENTREF = 3 AND L.ORDFICHEREF = 2 AND L.STOCKREF = 1");
        assertEquals(1, stored.length());
        assertEquals(3, stored.getJSONObject(0).getDouble("AMOUNT"), 0);
    }

    /** orderControlTransfer: order 00000002 found on the stand-in by number, its lines brought into the document. */
    static void pullOrder(OrderEnterActivity a) throws InterruptedException {
        shadowOf(a).clickMenuItem(R.id.orderControlTransfer);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        View form = shadowOf(dialog).getView();
        List<EditText> edits = views(form, EditText.class);
        edits.get(0).setText("00000002");
        edits.get(1).setText("00000002");
        TableLayout found = views(form, TableLayout.class).get(0);
        for (Button b : views(form, Button.class))
            if ("Sorgula".contentEquals(b.getText())) b.performClick();
        await(() -> found.getChildCount() > 0);
        assertEquals(1, found.getChildCount());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> a.lineListView.getAdapter().getCount() > 0);
    }

    /** Setting 91 off (as shipped): Kaydet on a dispatch filled from an open order saves it. */
    @Test
    public void orderPulledDispatchIsSavedWithSetting91Off() throws Exception {
        OrderEnterActivity a = openDocument(24, 3);
        pullOrder(a);
        scan(a, "8690000000011", "3");
        shadowOf(a).clickMenuItem(R.id.docSave);
        await(a::isFinishing);
        assertEquals(1, number(db, "SELECT COUNT(*) FROM STFICHE WHERE TRCODE=8 AND CLIENTREF=3"), 0);
    }

    /** Setting 91 on and no order ever pulled (no ORFLINE_TEMPS): a plain invoice's lines show as "Sipariş Dışı" and its Kaydet saves it. */
    @Test
    public void plainInvoiceGoesThroughTheDifferencesWithSetting91() throws Exception {
        SQLiteDatabase w = db.getWritableDatabase();
        w.execSQL("UPDATE BS_TERMINAL_WORKINFO SET WORKVALUE='EVET' WHERE MESSAGE_NUM=91");
        w.execSQL("INSERT INTO L_CAPIDRIGHT (OWNER, ID, ITEM, ACSKEY) VALUES (1, 1, 23, 'SAT')");
        OrderEnterActivity a = openDocument(19, 3);
        scan(a, "8690000000011", "3");
        shadowOf(a).clickMenuItem(R.id.docSave);
        AlertDialog differences = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Eksik, fazla veya Sipariş Dışı", shadowOf(differences).getTitle());
        assertTrue(views(shadowOf(differences).getView(), TextView.class).stream().anyMatch(t -> "3.0 Sipariş Dışı ".contentEquals(t.getText())));
        differences.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(a::isFinishing);
        assertEquals(1, number(db, "SELECT COUNT(*) FROM STLINE WHERE LINETYPE=0 AND INVOICEREF=(SELECT LOGICALREF FROM INVOICE WHERE TRCODE=8 AND CLIENTREF=3)"), 0);
        TestSupport.syncOnce();
        assertEquals(1, server.query("SELECT L.AMOUNT FROM LG_001_01_INVOICE F JOIN LG_001_01_STLINE L ON L.INVOICEREF = F.LOGICALREF"
                + " WHERE F.CLIENTREF = 3 AND F.TRCODE = 8 AND L.AMOUNT = 3").length());
    }

    /** The fiscal period on the device ended before today (the document's date): the save is refused, nothing is written. */
    @Test
    public void dateOutsideTheFiscalPeriodIsRefused() {
        db.getWritableDatabase().execSQL("UPDATE L_CAPIPERIOD SET ENDDATE='2023-12-31 00:00:00'");
        OrderEnterActivity a = openDocument(19, 3);
        scan(a, "8690000000011", "3");
        shadowOf(a).clickMenuItem(R.id.docSave);
        idle();

        assertEquals("Belge Tarhi Mali Dönem dışında!", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertEquals(0, number(db, "SELECT COUNT(*) FROM INVOICE"), 0);
        assertEquals(0, number(db, "SELECT COUNT(*) FROM BS_TRANSFER"), 0);
    }

    /** A serial-tracked item opened from the barcode dialog ("Direk Detay"): its serial is looked up on the server and goes into the line's SLTRANS. */
    @Test
    public void serialNumberFromTheServerGoesIntoTheLine() throws Exception {
        AppSettings.Holder.instance.put("directaddform", "true");
        OrderEnterActivity a = openDocument(19, 3);
        scan(a, "8690000000059", "1"); // M004 Seri Takipli Cihaz
        LinesEntryActivity entry = Robolectric.buildActivity(LinesEntryActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        ((EditText) entry.findViewById(R.id.etSeriLotOkut)).setText("SN0001");
        entry.findViewById(R.id.bnSeriLotSorgula).performClick();
        await(() -> entry.serialLines.size() > 0);
        assertEquals(1, entry.serialLines.size());
        assertEquals("1.0", ((EditText) entry.findViewById(R.id.edit_amount)).getText().toString());

        shadowOf(entry).clickMenuItem(R.id.sec);
        assertTrue(entry.isFinishing());
        assertEquals(4, (int) line(0).findField("STOCKREF").getIntValue());
        Record serial = ((LineSet) line(0).findField("SLTRANS").getChildren()).getItem(0);
        assertEquals(1, (int) serial.findField("SLREF").getIntValue());
        assertEquals(1.0, serial.findField("AMOUNT").getDoubleValue(), 0);
    }

    /** Satış Koşulları: a sales condition for every item and customer adds its discount card's rate under the line. */
    @Test
    public void salesConditionAddsADiscountLine() {
        SQLiteDatabase w = db.getWritableDatabase();
        w.execSQL("INSERT INTO DECARDS (LOGICALREF, CODE, DEFINITION_, CARDTYPE, ACTIVE, SPECODE, FORMULA) VALUES (2, 'KOS5', 'Kosul', 2, 0, '', '0.05')");
        w.execSQL("INSERT INTO ASCOND (LOGICALREF, USETYPE, LINETYPE, LINENO_, ACTIVE, BEGDATE, ENDDATE, STCODES, CICODES, PAYCODES, FORMULA, CARDREF) "
                + "VALUES (1, 3, 1, 1, 1, '2020-01-01 00:00:00', '2099-12-31 00:00:00', '*', '*', '*', '', 2)");
        OrderEnterActivity a = openDocument(19, 3);
        scan(a, "8690000000011", "3");
        shadowOf(a).clickMenuItem(R.id.orderCondition);

        assertEquals("Satış Koşulları Uygulandı !..", ShadowToast.getTextOfLatestToast());
        assertEquals(2, a.lineListView.getAdapter().getCount());
        assertEquals(2, (int) line(1).findField("LINETYPE").getIntValue());
        assertEquals(5.0, line(1).findField("DISCPER").getDoubleValue(), 1e-9);
        assertEquals(line(0).findField("LOGICALREF").getIntValue(), line(1).findField("PARENTLNREF").getIntValue());
    }

    /** The customer owes a payment 30+ days overdue (setting 53): the overdue check on the server refuses the save. */
    @Test
    public void overduePaymentRefusesTheSave() throws Exception {
        OrderEnterActivity a = openDocument(19, 1); // 120.001 owes 1000 due 2024-02-04
        scan(a, "8690000000011", "3");
        shadowOf(a).clickMenuItem(R.id.docSave);
        await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("Vade aşımı faturalar var, kayıt yapılamaz.", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertEquals(0, number(db, "SELECT COUNT(*) FROM INVOICE"), 0);
    }

    /** With setting 25 on, scanning a barcode already on the document raises that line instead of adding one. */
    @Test
    public void sameBarcodeRaisesItsLineWithSetting25() {
        db.getWritableDatabase().execSQL("INSERT INTO BS_TERMINAL_WORKINFO (MESSAGE_ID, MESSAGE_NUM, WORKVALUE) VALUES (1, 25, 'EVET')");
        OrderEnterActivity a = openDocument(19, 3);
        scan(a, "8690000000011", "3");
        scan(a, "8690000000011", "2");

        assertEquals(1, a.lineListView.getAdapter().getCount());
        assertEquals(5.0, line(0).findField("AMOUNT").getDoubleValue(), 0);
        assertEquals(2, (int) line(0).findField("NUMBEROFREADINGBARCODE").getIntValue());
    }

    /** The lines are autosaved to Serialize/ every second; the draft opened again (HomeActivity's OKU button) brings them back. */
    @Test
    public void draftIsAutosavedAndReloaded() {
        OrderEnterActivity a = openDocument(19, 3);
        scan(a, "8690000000011", "3");
        scan(a, "8690000000035", "2");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        File draft = new File(SerializeStorage.getInstance().directoryPath, a.lastCode);
        assertTrue(draft.exists());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).get(); // the draft list's row: a hidden label with the file name
        TextView label = new TextView(home);
        label.setText(a.lastCode);
        new OpenOrderListener(home, "Toptan Satış Faturası", label).onClick(label);
        OrderEnterActivity b = Robolectric.buildActivity(OrderEnterActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();

        assertEquals(2, b.lineListView.getAdapter().getCount());
        assertEquals(3.0, line(0).findField("AMOUNT").getDoubleValue(), 0);
        assertEquals(2, (int) line(1).findField("STOCKREF").getIntValue());
        assertFalse(draft.exists());
    }

    // A warehouse transfer of 5 Su 0.5 L from Merkez Ambar to Arac Ambari: the receiving warehouse's stock rises by 5
    @Test
    public void transferRaisesTheDestinationStock() throws Exception {
        OrderEnterActivity a = openDocument(7, 0); // Ambar Transfer (TRCODE 25)
        ((Spinner) a.findViewById(R.id.spAmbarGiris)).setSelection(1); // Arac Ambari (NR 1)
        scan(a, "8690000000011", "5");
        shadowOf(a).clickMenuItem(R.id.docSave);
        await(a::isFinishing);
        assertEquals(55, number(db, "SELECT ONHAND FROM GNTOTST WHERE INVENNO=1 AND STOCKREF=1"), 0);
    }
}

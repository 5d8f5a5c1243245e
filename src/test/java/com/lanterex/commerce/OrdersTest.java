package com.lanterex.commerce;

import static com.lanterex.commerce.TestSupport.await;
import static com.lanterex.commerce.TestSupport.idle;
import static com.lanterex.commerce.TestSupport.number;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.data.DocumentRecord;
import app.ui.DbHelper;

/** Issue 13 (jobs.md J12, J18): the document list (OrdersActivity) and the online order status (OrderStatusActivity). */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    static final String TODAY = new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(new Date());
    /**
     * Two dispatches of today (21 held for manual sending, with a lot; 22 already sent) and an older one (23); a sales invoice of
     * today (1, manual) with its dispatch (11, billed); their lines, the customer's balance.
     */
    static final String[] SEED = {
            "CREATE TABLE CLCARD (LOGICALREF INTEGER PRIMARY KEY, CODE nvarchar(17), DEFINITION_ nvarchar(201), ADDR1 nvarchar(201), "
                    + "ADDR2 nvarchar(201), CITY nvarchar(21), LATITUTE float, LONGITUDE float, ORDSENDEMAILADDR nvarchar(251))",
            "CREATE TABLE INVOICE (LOGICALREF INTEGER PRIMARY KEY, TRCODE smallint, FICHENO nvarchar(17), DATE_ datetime, CLIENTREF int, "
                    + "BRANCH smallint, NETTOTAL float, EINVOICE smallint, GENEXP1 nvarchar(51), GENEXP2 nvarchar(51))",
            "CREATE TABLE STFICHE (LOGICALREF INTEGER PRIMARY KEY, TRCODE smallint, FICHENO nvarchar(17), DATE_ datetime, CLIENTREF int, "
                    + "BRANCH smallint, NETTOTAL float, BILLED smallint, INVOICEREF int)",
            "CREATE TABLE STLINE (LOGICALREF INTEGER PRIMARY KEY, INVOICEREF int, STFICHEREF int, INVOICELNNO int, STOCKREF int, "
                    + "LINETYPE smallint, GLOBTRANS smallint, UOMREF int, AMOUNT float, DISCPER float, PRICE float, TOTAL float, LINEEXP nvarchar(251))",
            "CREATE TABLE CLFLINE (LOGICALREF INTEGER PRIMARY KEY, SOURCEFREF int, MODULENR smallint)",
            "CREATE TABLE PAYTRANS (LOGICALREF INTEGER PRIMARY KEY, FICHEREF int, MODULENR smallint)",
            "CREATE TABLE SLTRANS (LOGICALREF INTEGER PRIMARY KEY, STFICHEREF int, SLREF int)",
            "CREATE TABLE SERILOTN (LOGICALREF INTEGER PRIMARY KEY, CODE nvarchar(25))",
            "CREATE TABLE GNTOTCL (CARDREF int, TOTTYP smallint, DEBIT float, CREDIT float, BRANCH smallint)",
            "CREATE TABLE ITEMS (LOGICALREF INTEGER PRIMARY KEY, CODE nvarchar(25), NAME nvarchar(51))",
            "CREATE TABLE UNITSETL (LOGICALREF INTEGER PRIMARY KEY, CODE nvarchar(11))",
            "INSERT INTO CLCARD VALUES (7, 'M001', 'Deniz Market', 'Cadde 1', 'No 2', 'Izmir', 0, 0, 'siparis@deniz.com')",
            "INSERT INTO INVOICE VALUES (1, 8, 'F-1', '" + TODAY + "', 7, 0, 118, 0, '', '')",
            "INSERT INTO STFICHE VALUES (11, 8, 'F-1', '" + TODAY + "', 7, 0, 118, 1, 1), (21, 8, 'I-1', '" + TODAY + "', 7, 0, 50, 0, 0), "
                    + "(22, 8, 'I-2', '" + TODAY + "', 7, 0, 30, 0, 0), (23, 8, 'I-0', '2000-01-01 00:00:00', 7, 0, 10, 0, 0)",
            "INSERT INTO STLINE VALUES (1, 1, 11, 1, 1, 0, 0, 1, 10, 0, 10, 100, ''), (2, 1, 11, 2, 1, 0, 0, 1, 1, 0, 18, 18, ''), "
                    + "(3, 0, 21, 0, 1, 0, 0, 1, 4, 0, 10, 40, ''), (4, 0, 21, 0, 1, 0, 0, 1, 1, 0, 10, 10, ''), (5, 0, 22, 0, 1, 0, 0, 1, 3, 0, 10, 30, '')",
            "INSERT INTO SLTRANS VALUES (1, 21, 5)",
            "INSERT INTO SERILOTN VALUES (5, 'LOT-5')",
            "INSERT INTO BS_TRANSFER (REFERANSNR, TABLENAME, STATUS) VALUES (1, 'INVOICE', -1), (21, 'STFICHE', -1), (22, 'STFICHE', 3)",
            "INSERT INTO GNTOTCL VALUES (7, 1, 118, 0, 0)",
            "INSERT INTO ITEMS VALUES (1, 'A-100', 'Su 1 L')",
            "INSERT INTO UNITSETL VALUES (1, 'ADET')",
    };

    DbHelper db;

    @Before
    public void seed() {
        db = TestSupport.freshDb(SEED);
        TestSupport.logInSalesman("S001", 1, 1);
    }

    /** Opens the document list, picks a type (4 "Faturalar", 5 "\u0130rsaliyeler...") and lists today's documents. */
    static OrdersActivity list(int type) {
        OrdersActivity a = Robolectric.buildActivity(OrdersActivity.class).setup().get();
        ((Spinner) a.findViewById(R.id.spListTypeFromGlobal)).setSelection(type);
        idle();
        a.findViewById(R.id.btListingFromGlobal).performClick();
        idle();
        return a;
    }

    /** Opens a row's context menu (its ivMenu) and picks the item with that title. */
    static void menu(OrdersActivity a, int logicalRef, String title) {
        ListView list = a.listView;
        for (int i = 0; i < list.getCount(); i++) {
            if (((DocumentRecord) list.getItemAtPosition(i)).logicalRef == logicalRef) {
                list.setSelection(i);
                idle();
                list.getChildAt(i - list.getFirstVisiblePosition()).findViewById(R.id.ivMenu).performClick();
                ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
                for (int j = 0; j < items.getAdapter().getCount(); j++) {
                    if (title.equals(String.valueOf(((MenuItem) items.getAdapter().getItem(j)).getTitle()))) {
                        items.performItemClick(null, j, 0);
                        idle();
                        return;
                    }
                }
            }
        }
        fail(title + " for " + logicalRef);
    }

    @Test
    public void theDaysDispatchesListAndOneIsDeletedWithItsLines() {
        OrdersActivity a = list(5);
        assertEquals(2, a.listView.getAdapter().getCount()); // 21 and 22; 23 is older, 11 billed

        menu(a, 21, "Sil");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(1, a.listView.getAdapter().getCount());
        assertEquals(22, (int) ((DocumentRecord) a.listView.getItemAtPosition(0)).logicalRef);
        assertEquals(0, number(db, "SELECT COUNT(*) FROM STFICHE WHERE LOGICALREF=21"), 0);
        assertEquals(0, number(db, "SELECT COUNT(*) FROM STLINE WHERE STFICHEREF=21"), 0);
        assertEquals(0, number(db, "SELECT COUNT(*) FROM SLTRANS") + number(db, "SELECT COUNT(*) FROM SERILOTN"), 0);
        assertEquals(0, number(db, "SELECT COUNT(*) FROM BS_TRANSFER WHERE REFERANSNR=21"), 0);
        assertEquals(3, number(db, "SELECT COUNT(*) FROM STLINE"), 0); // the other documents' lines stay
    }

    @Test
    public void aSentDispatchIsNotDeleted() {
        OrdersActivity a = list(5);
        menu(a, 22, "Sil");

        assertEquals("\u0130letilmi\u015f veya iletilmek \u00fczere olan fi\u015fler silinemez!. ", ShadowToast.getTextOfLatestToast());
        assertEquals(1, number(db, "SELECT COUNT(*) FROM STFICHE WHERE LOGICALREF=22"), 0);
        assertEquals(1, number(db, "SELECT COUNT(*) FROM STLINE WHERE STFICHEREF=22"), 0);
        assertEquals(2, a.listView.getAdapter().getCount());
    }

    @Test
    public void aDeletedInvoiceLeavesTheCustomersBalance() {
        OrdersActivity a = list(4);
        menu(a, 1, "Sil");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(0, a.listView.getAdapter().getCount());
        assertEquals(0, number(db, "SELECT DEBIT FROM GNTOTCL WHERE CARDREF=7"), 0.001); // the sale (debit side) is taken off
        assertEquals(0, number(db, "SELECT COUNT(*) FROM STFICHE WHERE LOGICALREF=11") + number(db, "SELECT COUNT(*) FROM STLINE WHERE INVOICEREF=1"), 0);
        assertEquals(3, number(db, "SELECT COUNT(*) FROM STLINE"), 0);
    }

    @Test
    @Config(shadows = TestSupport.PdfStandIn.class)
    public void anInvoiceIsEmailedAsAPdf() throws IOException {
        File pdf = new File(Environment.getExternalStorageDirectory(), "MobileSales/mypdf/INVOICE.pdf");
        pdf.delete();
        OrdersActivity a = list(4);
        menu(a, 1, "E-posta G\u00f6nder");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        EditText address = (EditText) ((ViewGroup) Shadows.shadowOf(ask).getView()).getChildAt(0);
        assertEquals("siparis@deniz.com", address.getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("%PDF") && text.contains("Deniz Market") && text.contains("Kodu") && text.contains("A-100")
                && text.contains("118.00"));
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] { "siparis@deniz.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void theSalesmansServerOrdersListAndARowShowsItsLines() throws Exception {
        try (TestSupport.Server server = TestSupport.startServer()) {
            TestSupport.downloadDb(server);
            final OrderStatusActivity a = Robolectric.buildActivity(OrderStatusActivity.class).setup().get();
            idle();
            Calendar weekAgo = Calendar.getInstance();
            weekAgo.add(Calendar.DAY_OF_MONTH, -7);
            a.dateText.setText(new SimpleDateFormat("dd/MM/yyyy").format(weekAgo.getTime())); // the stand-in's order is yesterday's
            a.findViewById(R.id.btnOrdersQuery).performClick();
            await(() -> a.adapter != null);

            assertEquals(1, a.adapter.getCount()); // salesman 1's one order on the stand-in
            assertEquals("00000001", a.adapter.getItem(0).ficheNo);
            assertEquals("Ornek Market Ltd.", a.adapter.getItem(0).customerName);

            idle();
            View row = a.ordersList.getChildAt(0);
            a.ordersList.performItemClick(row, 0, 0);
            await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.lvOrderRows) != null);
            Dialog lines = ShadowDialog.getLatestDialog();
            ListView rows = lines.findViewById(R.id.lvOrderRows);
            assertEquals(2, rows.getAdapter().getCount());
            View first = rows.getAdapter().getView(0, null, rows);
            assertEquals("M001", ((TextView) first.findViewById(R.id.tvRowCode)).getText().toString());
            assertEquals(4.0, ((OrderStatusActivity.OrderLine) rows.getAdapter().getItem(0)).shippedAmount, 0.001);
        }
    }
}

/*
 * Drives the document list (OrdersActivity) and the order status screen under Robolectric on the
 * downloaded database, after SEED's rows are added before each test. The helper list() picks a
 * document type in the spinner and runs the listing, and menu() finds a row by logical reference,
 * opens its row menu and clicks an entry by its title, so most tests run list(), then menu(), then
 * confirm the dialog that follows. Results are checked both on the adapter's row count and in the
 * tables, through number(). The mailing tests read the report file the app wrote to external
 * storage and the intent it started.
 */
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
import app.data.ReportMenu;
import app.ui.InvoiceReportListener;
import com.lanterex.commerce.Class.Global;

/** The document list (OrdersActivity) and the online order status (OrderStatusActivity). */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest extends TestSupport.DownloadedDbTest {
    /**
     * Formatted once, at class load, in the DATE_ column's text form with the time at midnight, so
     * rows dated TODAY fall in the day's listing while row 23, with its older fixed date, does
     * not.
     */
    static final String TODAY = new SimpleDateFormat("yyyy-MM-dd 00:00:00").format(new Date());
    /**
     * For the stand-in's customer 1 (120.001 Ornek Market Ltd., shipped balance 1500 debit): two dispatches of today (21 held
     * for manual sending, with a lot; 22 already sent) and an older one (23); a sales invoice of today (1, manual) with its
     * dispatch (11, billed); their lines of item M001 (unit ADET).
     */
    static final String[] SEED = {
            "INSERT INTO INVOICE (LOGICALREF, TRCODE, FICHENO, DATE_, CLIENTREF, BRANCH, NETTOTAL, EINVOICE, GENEXP1, GENEXP2) "
                    + "VALUES (1, 8, 'F-1', '" + TODAY + "', 1, 0, 118, 0, '', '')",
            "INSERT INTO STFICHE (LOGICALREF, TRCODE, FICHENO, DATE_, CLIENTREF, BRANCH, NETTOTAL, BILLED, INVOICEREF) VALUES "
                    + "(11, 8, 'F-1', '" + TODAY + "', 1, 0, 118, 1, 1), (21, 8, 'I-1', '" + TODAY + "', 1, 0, 50, 0, 0), "
                    + "(22, 8, 'I-2', '" + TODAY + "', 1, 0, 30, 0, 0), (23, 8, 'I-0', '2000-01-01 00:00:00', 1, 0, 10, 0, 0)",
            "INSERT INTO STLINE (LOGICALREF, INVOICEREF, STFICHEREF, INVOICELNNO, STOCKREF, LINETYPE, GLOBTRANS, UOMREF, AMOUNT, "
                    + "DISCPER, PRICE, TOTAL, LINEEXP) VALUES (1, 1, 11, 1, 1, 0, 0, 1, 10, 0, 10, 100, ''), "
                    + "(2, 1, 11, 2, 1, 0, 0, 1, 1, 0, 18, 18, ''), (3, 0, 21, 0, 1, 0, 0, 1, 4, 0, 10, 40, ''), "
                    + "(4, 0, 21, 0, 1, 0, 0, 1, 1, 0, 10, 10, ''), (5, 0, 22, 0, 1, 0, 0, 1, 3, 0, 10, 30, '')",
            "INSERT INTO SLTRANS (LOGICALREF, STFICHEREF, SLREF) VALUES (1, 21, 5)",
            "INSERT INTO SERILOTN (LOGICALREF, CODE) VALUES (5, 'LOT-5')", // a lot the device made; SN0001, SN0002 are shipped
            "INSERT INTO BS_TRANSFER (REFERANSNR, TABLENAME, STATUS) VALUES (1, 'INVOICE', -1), (21, 'STFICHE', -1), (22, 'STFICHE', 3)",
    };

    @Before
    public void seed() {
        // The statements run in array order, each a multi-row insert; any failing insert throws
        // here and the test fails before its body runs.
        for (String sql : SEED) {
            db.execSql(sql);
        }
    }

    /** Opens the document list, picks a type (4 "Faturalar", 5 "\u0130rsaliyeler...") and lists today's documents. */
    static OrdersActivity list(int type) {
        // setup() takes the activity through create, start and resume; the first idle() lets the
        // spinner's selection callback run before the listing button is clicked, and the second
        // lets the listing fill the list.
        OrdersActivity a = Robolectric.buildActivity(OrdersActivity.class).setup().get();
        ((Spinner) a.findViewById(R.id.spListTypeFromGlobal)).setSelection(type);
        idle();
        a.findViewById(R.id.btListingFromGlobal).performClick();
        idle();
        return a;
    }

    /** Opens a row's context menu (its ivMenu) and picks the item with that title. */
    static void menu(OrdersActivity a, int logicalRef, String title) {
        // Scrolling to the row and idling lets layout place its view, and getChildAt takes the
        // child index relative to the first visible row: row 5 with row 3 first visible is child
        // 2.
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
        // Reached when no row has that logical reference, or no row with it has a menu entry with
        // that title.
        fail(title + " for " + logicalRef);
    }

    /**
     * The adapter's count shows what the screen lists, while the number() queries prove the delete
     * reached every dependent table, not only STFICHE.
     */
    @Test
    public void theDaysDispatchesListAndOneIsDeletedWithItsLines() {
        OrdersActivity a = list(5);
        assertEquals(2, a.listView.getAdapter().getCount()); // 21 and 22; 23 is older, 11 billed

        menu(a, 21, "Sil");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(1, a.listView.getAdapter().getCount());
        assertEquals(22, (int) ((DocumentRecord) a.listView.getItemAtPosition(0)).logicalRef);
        // number() is compared with the double overload and a zero delta, so the count must be
        // exactly 0.
        assertEquals(0, number(db, "SELECT COUNT(*) FROM STFICHE WHERE LOGICALREF=21"), 0);
        assertEquals(0, number(db, "SELECT COUNT(*) FROM STLINE WHERE STFICHEREF=21"), 0);
        // The two counts are summed so one assertion proves both are zero: SLTRANS held only
        // dispatch 21's link, and SERILOTN 5 was the lot it pointed to.
        assertEquals(0, number(db, "SELECT COUNT(*) FROM SLTRANS") + number(db, "SELECT COUNT(*) FROM SERILOTN WHERE LOGICALREF=5"), 0);
        assertEquals(2, number(db, "SELECT COUNT(*) FROM SERILOTN"), 0); // the shipped serials stay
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
        assertEquals(1500 - 118, number(db, "SELECT DEBIT FROM GNTOTCL WHERE CARDREF=1"), 0.001); // the sale (debit side) is taken off the shipped 1500
        // Summed again so one assertion proves both counts are zero.
        assertEquals(0, number(db, "SELECT COUNT(*) FROM STFICHE WHERE LOGICALREF=11") + number(db, "SELECT COUNT(*) FROM STLINE WHERE INVOICEREF=1"), 0);
        assertEquals(3, number(db, "SELECT COUNT(*) FROM STLINE"), 0);
    }

    @Test
    @Config(shadows = TestSupport.PdfStandIn.class)
    public void anInvoiceIsEmailedAsAPdf() throws IOException {
        File pdf = new File(Environment.getExternalStorageDirectory(), "MobileSales/mypdf/INVOICE.pdf");
        // Removes any file a previous run left, so the read below can only see the one this
        // mailing writes.
        pdf.delete();
        // The customer's order mail address is set so the dialog's field is filled from CLCARD,
        // which the first assertion checks.
        db.execSql("UPDATE CLCARD SET ORDSENDEMAILADDR='siparis@ornek.com' WHERE LOGICALREF=1");
        OrdersActivity a = list(4);
        menu(a, 1, "E-posta G\u00f6nder");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The field is found as the first child of the dialog's custom view.
        EditText address = (EditText) ((ViewGroup) Shadows.shadowOf(ask).getView()).getChildAt(0);
        assertEquals("siparis@ornek.com", address.getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.UTF_8);
        // 118.00 is the invoice's NETTOTAL, and also the sum of its two line totals, 100 + 18.
        assertTrue(text, text.startsWith("%PDF") && text.contains("Ornek Market Ltd.") && text.contains("Kodu") && text.contains("M001")
                && text.contains("118.00"));
        // The started activity carries the mail intent inside EXTRA_INTENT; its recipients come
        // from the confirmed field and the PDF goes as EXTRA_STREAM.
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] { "siparis@ornek.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** The HTML report of an invoice lists the invoice's lines and goes to the address typed in the dialog's field. */
    @Test
    public void anInvoiceReportListsItsLinesAndGoesToTheTypedAddress() throws IOException {
        OrdersActivity a = list(4);
        EditText address = new EditText(a);
        address.setText("muhasebe@ornek.com");
        // The listener is built and called directly with a null dialog, and the address passed as
        // an argument differs from the field's text, so the recipient assertion shows the typed
        // field is the one used.
        new InvoiceReportListener(address, a, db, 1, ReportMenu.ReportType.INVOICE, "siparis@ornek.com").onClick(null, DialogInterface.BUTTON_POSITIVE);

        File html = new File(Environment.getExternalStorageDirectory(), "MobileSales/Reports/Fatura.html");
        String text = new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_16);
        assertTrue(text, text.contains("M001") && text.contains("18.00"));
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] { "muhasebe@ornek.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    /** Helper.mealSend's dialog for an invoice: the invoice's customer's address, and the report lists the invoice's lines. */
    @Test
    public void anInvoiceMailedFromTheAddressDialogListsItsLines() throws IOException {
        db.execSql("UPDATE CLCARD SET ORDSENDEMAILADDR='fatura@ornek.com' WHERE LOGICALREF=1");
        OrdersActivity a = list(4);
        // mealSend builds the address dialog from the table name and reference, filling the field
        // from the invoice's customer card.
        Helper.mealSend(a, Global.eTableName.INVOICE, 1);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        EditText address = (EditText) ((ViewGroup) Shadows.shadowOf(ask).getView()).getChildAt(0);
        assertEquals("fatura@ornek.com", address.getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        File html = new File(Environment.getExternalStorageDirectory(), "MobileSales/Reports/Fatura.html");
        String text = new String(Files.readAllBytes(html.toPath()), StandardCharsets.UTF_16);
        assertTrue(text, text.contains("M001") && text.contains("18.00"));
    }

    @Test
    public void theSalesmansServerOrdersListAndARowShowsItsLines() throws Exception {
        final OrderStatusActivity a = Robolectric.buildActivity(OrderStatusActivity.class).setup().get();
        idle();
        Calendar weekAgo = Calendar.getInstance();
        weekAgo.add(Calendar.DAY_OF_MONTH, -7);
        // The query date is set a week back so the order's date falls inside the searched range.
        a.dateText.setText(new SimpleDateFormat("dd/MM/yyyy").format(weekAgo.getTime())); // the stand-in's order is yesterday's
        a.findViewById(R.id.btnOrdersQuery).performClick();
        // The query finishes off the main thread, so the test waits until the adapter exists
        // instead of idling the looper.
        await(() -> a.adapter != null);

        assertEquals(2, a.adapter.getCount()); // salesman 1's two orders on the stand-in
        assertEquals("00000001", a.adapter.getItem(0).ficheNo);
        assertEquals("Ornek Market Ltd.", a.adapter.getItem(0).customerName);

        // Idling lets the list lay out its rows before getChildAt(0) reads the first one.
        idle();
        View row = a.ordersList.getChildAt(0);
        a.ordersList.performItemClick(row, 0, 0);
        // The lines load after the click, so the test waits until the dialog holding lvOrderRows
        // is the latest one.
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.lvOrderRows) != null);
        Dialog lines = ShadowDialog.getLatestDialog();
        ListView rows = lines.findViewById(R.id.lvOrderRows);
        assertEquals(2, rows.getAdapter().getCount());
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals("M001", ((TextView) first.findViewById(R.id.tvRowCode)).getText().toString());
        assertEquals(4.0, ((OrderStatusActivity.OrderLine) rows.getAdapter().getItem(0)).shippedAmount, 0.001);
    }
}

/*
 * Runs printing over Robolectric's Bluetooth shadows: before each test a local server starts, the
 * device database is downloaded from it, an invoice and a production slip are inserted, Bluetooth
 * permissions are granted and the adapter is enabled. The socket fetched in seed() is the one the
 * app later writes to, so printed() polls that socket's sink for the bytes the print worker sent
 * from its own thread. Screens opened through open() are recorded and torn down in close(), in
 * lifecycle order, before the server closes. The tests cover the invoice form, a failed connect,
 * the e-document number from the server, picking a paired printer and a label job.
 */
package com.lanterex.commerce;

import static com.lanterex.commerce.TestSupport.await;
import static com.lanterex.commerce.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import app.common.PrintHelper;
import app.data.AppSettings;
import app.ui.BtPrintService;

/** Documents and labels on a Bluetooth printer (Robolectric's Bluetooth shadows). */
@RunWith(RobolectricTestRunner.class)
public class PrintingTest {
    /**
     * Used as the saved device address, the remote device for the socket, the bonded device and
     * the label screen's typed address, so every path reaches the same shadow socket.
     */
    static final String PRINTER = "00:11:22:33:44:55";
    /** A saved sales invoice (TRCODE 8) and a production slip (STFICHE TRCODE 13) in the downloaded database, on its seeded cards. */
    static final String[] DOCUMENTS = {
            "INSERT INTO INVOICE (LOGICALREF, TRCODE, FICHENO, DOCODE, DATE_, TIME_, CLIENTREF, PAYDEFREF, BRANCH, EINVOICE, "
                    + "TOTALDISCOUNTED, TOTALDISCOUNTS, ADDDISCOUNTS, TOTALVAT, NETTOTAL, GROSSTOTAL, GENEXP1) "
                    + "VALUES (30, 8, 'F-30', 'B-30', '2024-05-02 00:00:00', 0, 1, 1, 0, 0, 130, 0, 0, 13, 143, 130, '')",
            "INSERT INTO STLINE (LOGICALREF, STFICHEREF, STFICHELNNO, INVOICEREF, INVOICELNNO, STOCKREF, LINETYPE, IOCODE, AMOUNT, "
                    + "PRICE, TOTAL, VAT, VATMATRAH, DISCPER, UOMREF, UINFO1, UINFO2, PARENTLNREF, LINEEXP) VALUES "
                    + "(301, 0, 0, 30, 1, 1, 0, 4, 10, 5, 50, 10, 50, 0, 1, 1, 1, 0, ''), "
                    + "(302, 0, 0, 30, 2, 2, 0, 4, 2, 40, 80, 10, 80, 0, 3, 1, 1, 0, ''), "
                    + "(401, 40, 1, 0, 0, 1, 0, 1, 3, 0, 0, 0, 0, 0, 1, 1, 1, 0, ''), "
                    + "(402, 40, 2, 0, 0, 2, 0, 1, 1, 0, 0, 0, 0, 0, 3, 1, 1, 0, '')",
            "INSERT INTO STFICHE (LOGICALREF, TRCODE, FICHENO) VALUES (40, 13, 'U-40')",
            // the customer's balance as the server has it now, and before this invoice
            "INSERT INTO BS_TERMINAL_FORMLINE (FORMREF, PRINTING, LINETYPE, ROWNR, COLNR, FIELDNAME, FIELDCONTENT, CONTENT, ALIGN, LENGHT) "
                    + "VALUES (2, 'EVET', 'E', 44, 1, 'CARI_BAKIYE_ONLINE', 'D', '', 'SAG', 14), "
                    + "(2, 'EVET', 'E', 45, 1, 'CARI_BAKIYE_ESKI_ONLINE', 'D', '', 'SAG', 14)",
    };

    /**
     * Set again by seed() before each test.
     */
    TestSupport.Server server;
    SQLiteDatabase w;
    BluetoothSocket socket;
    /**
     * Static and shared by all tests; close() empties it after each one.
     */
    static final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void seed() throws Exception {
        server = TestSupport.startServer();
        // downloadDb fills the database from this test's server, so seed data is fresh for each
        // test.
        w = TestSupport.downloadDb(server).getWritableDatabase(); // cards, print forms and printers of the seed
        for (String sql : DOCUMENTS) {
            w.execSQL(sql);
        }
        // Without these grants the app's connect and scan calls would be refused on API levels
        // that require them.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // the one socket Robolectric's BluetoothDevice hands out: what the app writes to it, a test reads from its sink
        socket = adapter.getRemoteDevice(PRINTER).createRfcommSocketToServiceRecord(BtPrintService.SPP_UUID);
    }

    /** Closes the screens (their print workers and sockets) so that no worker of one test takes another's jobs. */
    @After
    public void close() throws InterruptedException {
        // The controllers were taken to resumed by setup(), so they go back through pause, stop
        // and destroy in that order.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        screens.clear();
        // Closed after the screens, once their workers are stopped.
        server.close();
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Recording the controller lets close() tear down BtPrint4, DeviceListActivity and
        // LabelActivity alike.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** The invoice list's "Yazdır": PrintHelper.openPrintActivity starts BtPrint4 for the saved invoice. */
    static BtPrint4 openPrintScreen() {
        // A plain Activity stands as the caller; it is not recorded, since only the started
        // BtPrint4 has a worker to stop.
        Activity list = Robolectric.buildActivity(Activity.class).setup().get();
        // Asks for a print of INVOICE row 30, the invoice seeded in DOCUMENTS.
        PrintHelper.openPrintActivity(list, "INVOICE", 30, 0, (short) 0, null);
        Intent started = shadowOf(list).getNextStartedActivity();
        return open(BtPrint4.class, started);
    }

    /** Reads what reached the printer until `end` arrives (the print worker sends from its own thread). */
    String printed(String end) throws Exception {
        // Polls at most 500 times, sleeping 10 ms whenever nothing is waiting, so a missing marker
        // gives up after about five seconds of silence and returns what arrived, letting the
        // assertion message show it.
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        for (int i = 0; i < 500 && !got.toString("ISO-8859-9").contains(end); i++) {
            int n = sink.available();
            if (n == 0) {
                Thread.sleep(10);
                continue;
            }
            byte[] b = new byte[n];
            // Writes the count read() returned, which can be less than available() reported.
            got.write(b, 0, sink.read(b));
        }
        return got.toString("ISO-8859-9");
    }

    @Test
    public void savedInvoiceIsPrintedWithItsForm() throws Exception {
        // Set before the screen opens so its worker connects at start without a device pick.
        AppSettings.Holder.instance.put("DeviceAddress", PRINTER);
        final BtPrint4 screen = openPrintScreen();
        await(() -> screen.printService.state == BtPrintService.STATE_CONNECTED);

        screen.findViewById(R.id.btnPrintFile).performClick();

        // The form ends with a form feed, so reading stops once the whole page arrived.
        String page = printed("\f");
        assertTrue(page, page.contains("SATIS FATURASI\r\nB-30                         02/05/2024\r\nOrnek Market Ltd.\r\n1234567890\r\n"));
        assertTrue(page, Pattern.compile("Su 0.5 L +10.00 +5.00 +50.00\r\nCay 1 kg +2.00 +40.00 +80.00\r\n").matcher(page).find());
        // The invoice lines total 50 + 80 = 130, the VAT is 13 and the total 130 + 13 = 143.
        assertTrue(page, page.contains("\r\n       13.00\r\n      143.00\r\n")); // VAT and total, right aligned in 12
        assertTrue(page, page.contains("\r\nYüzKırkÜç Lira\r\n")); // the total in words, sent as ISO-8859-9
        assertTrue(page, page.contains("\r\n   1000.00 (B)\r\n    857.00 (B)\r\n")); // server GNTOTCL 1500 - 500; less 143
        assertTrue(page, page.endsWith("\r\n\f"));
    }

    @Test
    public void withoutPrinterAddressTheScreenSaysSo() throws Exception {
        // The shadow socket's connect throws the given exception, and the socket is closed as
        // well, so the screen's connect at start fails.
        shadowOf(socket).setConnectException(new IOException("Service discovery failed"));
        socket.close(); // nothing answers at the default address: Robolectric's socket then fails its connect
        final BtPrint4 screen = openPrintScreen();
        final TextView log = (TextView) screen.findViewById(R.id.log);
        assertEquals("00:00:00:00:00:00", ((EditText) screen.findViewById(R.id.remote_device)).getText().toString());
        await(() -> log.getText().toString().contains("Yazıcıya bağlanılamadı"));

        screen.findViewById(R.id.btnPrintFile).performClick();
        idle();

        assertTrue(log.getText().toString(), log.getText().toString().contains("Yazıcıya bağlı değil"));
        // Nothing reached the sink, so the print click sent no bytes while unconnected.
        assertEquals(0, shadowOf(socket).getOutputStreamSink().available());
    }

    @Test
    public void eDocumentNumberComesFromTheServer() throws Exception {
        // The local invoice gets an EINVOICE type and a GUID, and the server's invoice row carries
        // that GUID in GENEXP4, which is what links the two.
        w.execSQL("UPDATE INVOICE SET EINVOICE=2, GUID='6f1c-30' WHERE LOGICALREF=30");
        server.exec("INSERT INTO LG_001_01_INVOICE (LOGICALREF, TRCODE, FICHENO, GENEXP4) VALUES (900, 8, 'EAR2024000000007', '6f1c-30')");
        final Button eButton = (Button) openPrintScreen().findViewById(R.id.eButton);

        eButton.performClick();

        // The lookup finishes off the main thread; the button's text turns into the server's
        // FICHENO, which is also written to the local INVOICE row.
        await(() -> eButton.getText().toString().equals("EAR2024000000007"));
        Cursor c = w.rawQuery("SELECT FICHENO FROM INVOICE WHERE LOGICALREF=30", null);
        assertTrue(c.moveToFirst());
        assertEquals("EAR2024000000007", c.getString(0));
        c.close();
    }

    @Test
    public void printerPickedFromTheDeviceListIsSavedAndConnected() throws Exception {
        // The address is emptied so the screen does not connect at start and only the picked
        // device can connect.
        AppSettings.Holder.instance.put("DeviceAddress", ""); // address cleared: nothing to connect to at start
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(adapter.getRemoteDevice(PRINTER))));
        final BtPrint4 screen = openPrintScreen();

        screen.findViewById(R.id.button_scan).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        DeviceListActivity list = open(DeviceListActivity.class, pick);
        ListView paired = (ListView) list.findViewById(R.id.paired_devices);
        paired.performItemClick(null, 0, 0);
        assertTrue(list.isFinishing());
        // The list's result code and intent are handed back to BtPrint4 as its activity result,
        // which saves the address and starts the connect.
        shadowOf(screen).receiveResult(pick, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

        assertEquals(PRINTER, AppSettings.Holder.instance.getProperty("DeviceAddress"));
        await(() -> screen.printService.state == BtPrintService.STATE_CONNECTED);
    }

    @Test
    public void labelJobWritesLabelCommandsForTheSlipItems() throws Exception {
        Intent intent = new Intent(TestSupport.app(), LabelActivity.class).putExtra("ficheId", 40);
        LabelActivity screen = open(LabelActivity.class, intent);
        screen.addressField.setText(PRINTER);
        screen.findViewById(R.id.label_connect).performClick();
        // Both connect and print ask for confirmation in an alert, which is accepted before
        // idling.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        screen.findViewById(R.id.label_print).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Reading stops at the end of the second label, the one carrying M002's barcode.
        String jobs = printed("8690000000035\r\nBARCODE-TEXT OFF\r\nPRINT\r\n");
        // The last field of each label header matches its slip line's AMOUNT: 3 for M001, 1 for
        // M002.
        assertTrue(jobs, jobs.contains("! 0 200 200 240 3\r\nT 10 10 4 0 Su 0.5 L\r\nT 10 60 7 0 M001\r\n"
                + "B 128 10 100 80 1 1 8690000000011\r\nBARCODE-TEXT OFF\r\nPRINT\r\n"));
        assertTrue(jobs, jobs.contains("! 0 200 200 240 1\r\nT 10 10 4 0 Cay 1 kg\r\nT 10 60 7 0 M002\r\n"
                + "B 128 10 100 80 1 1 8690000000035\r\nBARCODE-TEXT OFF\r\nPRINT\r\n"));
        // The status counts one job per slip line, 2, not the 3 + 1 = 4 pieces on the slip.
        assertEquals("2 etiket gönderildi", ((TextView) screen.findViewById(R.id.label_status)).getText().toString());
    }
}

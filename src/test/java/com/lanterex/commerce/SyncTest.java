/*
 * Checks the app's sync pass end to end against the stub server, which runs as a child process.
 * Each test starts its own server. Most tests then download the device database in one pass,
 * change rows on the server's store or in the local tables, and run another pass with
 * TestSupport.syncOnce. Both sides are then compared by SQL: server rows come through server.query
 * and local rows through local. The last test fills in the SettingActivity dialog and then checks
 * which address the sync pass settled on.
 */
package com.lanterex.commerce;

import static com.lanterex.commerce.TestSupport.DEVICE_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.DatabaseUtils;
import android.widget.EditText;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.data.AppSettings;
import app.ui.DbHelper;

/** The background sync (MessageSyncTask through MyApplication/TransferService) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private TestSupport.Server server;

    @Before
    public void startServer() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    /**
     * Returns the first column of the first row as a string, so counts and flags compare as
     * strings such as "10". DatabaseUtils.stringForQuery throws when the query gives no row.
     */
    private static String local(DbHelper db, String sql) {
        return DatabaseUtils.stringForQuery(db.getReadableDatabase(), sql, null);
    }

    @Test
    public void fullTablesDownloadOpensAWorkingDatabase() throws Exception {
        DbHelper db = TestSupport.downloadDb(server);

        // Reads the MOBILENR stored for DEVICE_ID, the machine_id the app sends, so the local
        // BS_DEFINITION row must be the one kept for this device.
        String mobileNr = server.query("SELECT MOBILENR FROM POSDB.dbo.BS_DEFINITION WHERE MACADDRS='" + DEVICE_ID + "'")
                .getJSONObject(0).getString("MOBILENR");
        assertEquals(mobileNr, local(db, "SELECT MOBILENR FROM BS_DEFINITION"));
        assertEquals("1", local(db, "SELECT FULLGET FROM BS_DEFINITION"));
        assertEquals("ERPDB", db.getFirmDbName());
        // The server's table LG_001_CLCARD arrives locally as CLCARD, so both counts must match.
        assertEquals(server.query("SELECT COUNT(*) AS N FROM LG_001_CLCARD").getJSONObject(0).getString("N"),
                local(db, "SELECT COUNT(*) FROM CLCARD"));
        // After the download, the server's FULLTABLES message for the device must read RECEIPT.
        assertEquals("RECEIPT", server.query("SELECT STATUS FROM POSDB.dbo.BS_TERMINAL_MESSAGES WHERE CONTENT='FULLTABLES'")
                .getJSONObject(0).getString("STATUS"));
    }

    @Test
    public void tablePullReplacesTheLocalRows() throws Exception {
        DbHelper db = TestSupport.downloadDb(server);
        assertEquals("10", local(db, "SELECT COUNT(*) FROM GNTOTST"));
        // The script runs on the server's own table names. The assert below expects 8 rows: the 10
        // above less the STOCKREF 4 rows deleted here, while the update leaves the count
        // unchanged.
        server.exec("UPDATE LG_001_01_GNTOTST SET ONHAND = 999 WHERE STOCKREF = 1 AND INVENNO = -1;"
                + " DELETE FROM LG_001_01_GNTOTST WHERE STOCKREF = 4;");
        // Queues a GNTOTST message for this device, which the next sync pass acts on.
        server.get("/stub/queue?machine_id=" + DEVICE_ID + "&content=GNTOTST");
        // a pull for which no temporary table is built (CLCARD) keeps the local table and its rows
        String customers = local(db, "SELECT COUNT(*) FROM CLCARD");
        server.get("/stub/queue?machine_id=" + DEVICE_ID + "&content=CLCARD");

        TestSupport.syncOnce();

        assertEquals("8", local(db, "SELECT COUNT(*) FROM GNTOTST"));
        assertEquals("999", local(db, "SELECT CAST(ONHAND AS INTEGER) FROM GNTOTST WHERE STOCKREF=1 AND INVENNO=-1"));
        assertEquals("RECEIPT", local(db, "SELECT STATUS FROM BS_TERMINAL_MESSAGES WHERE CONTENT='GNTOTST'"));
        assertEquals(customers, local(db, "SELECT COUNT(*) FROM CLCARD"));
    }

    @Test
    public void queuedDocumentIsUploadedMarkedSentAndStored() throws Exception {
        DbHelper db = TestSupport.downloadDb(server);
        db.execSql("INSERT INTO ORFICHE (LOGICALREF, TRCODE, FICHENO, DATE_, CLIENTREF, NETTOTAL)"
                + " VALUES (7, 1, 'MOB-0007', '2024-05-02 00:00:00', 1, 20)");
        db.execSql("INSERT INTO ORFLINE (LOGICALREF, ORDFICHEREF, LINENO_, TRCODE, STOCKREF, LINETYPE, AMOUNT, PRICE, TOTAL)"
                + " VALUES (70, 7, 1, 1, 1, 0, 2, 10, 20)");
        // Queues the order with status 0. After the pass, the test expects 3 for the same
        // REFERANSNR and TABLENAME.
        db.addTransfer(7, "ORFICHE", 0);

        TestSupport.syncOnce();

        assertEquals("3", local(db, "SELECT STATUS FROM BS_TRANSFER WHERE REFERANSNR=7 AND TABLENAME='ORFICHE'"));
        JSONArray stored = server.query("SELECT L.AMOUNT FROM LG_001_01_ORFICHE F"
                + " JOIN LG_001_01_ORFLINE L ON L.ORDFICHEREF = F.LOGICALREF WHERE F.FICHENO = 'MOB-0007'");
        assertEquals(1, stored.length());
        // The one stored line must carry AMOUNT 2, as inserted locally. Delta 0 asks for an exact
        // match.
        assertEquals(2, stored.getJSONObject(0).getDouble("AMOUNT"), 0);
    }

    @Test
    public void queuedInvoiceIsUploadedWithTheSerialsOfItsStockSlip() throws Exception {
        DbHelper db = TestSupport.downloadDb(server);
        db.execSql("INSERT INTO INVOICE (LOGICALREF, TRCODE, FICHENO, DATE_, CLIENTREF, NETTOTAL)"
                + " VALUES (8, 8, 'MOB-F8', '2024-05-02 00:00:00', 1, 20)");
        db.execSql("INSERT INTO STFICHE (LOGICALREF, TRCODE, FICHENO, DATE_, CLIENTREF, INVOICEREF)"
                + " VALUES (80, 8, 'MOB-F8', '2024-05-02 00:00:00', 1, 8)");
        db.execSql("INSERT INTO STLINE (LOGICALREF, STFICHEREF, INVOICEREF, INVOICELNNO, TRCODE, STOCKREF, LINETYPE, AMOUNT, PRICE, TOTAL)"
                + " VALUES (81, 80, 8, 1, 8, 4, 0, 1, 20, 20)");
        db.execSql("INSERT INTO SLTRANS (LOGICALREF, STFICHEREF, STTRANSREF, ITEMREF, SLREF, AMOUNT) VALUES (82, 80, 81, 4, 1, 1)");
        db.addTransfer(8, "INVOICE", 0);

        TestSupport.syncOnce();

        assertEquals("3", local(db, "SELECT STATUS FROM BS_TRANSFER WHERE REFERANSNR=8 AND TABLENAME='INVOICE'"));
        JSONArray serials = server.query("SELECT S.SLREF FROM LG_001_01_SLTRANS S JOIN LG_001_01_STLINE L ON L.LOGICALREF = S.STTRANSREF"
                + " JOIN LG_001_01_INVOICE F ON F.LOGICALREF = L.INVOICEREF WHERE F.FICHENO = 'MOB-F8'");
        assertEquals(1, serials.length());
    }

    @Test
    public void unreachableServerLeavesSettingsDisabledAndSendsNothing() throws Exception {
        // closedPort gives a loopback port nothing listens on, so every request of the pass fails.
        TestSupport.pointServer("127.0.0.1:" + TestSupport.closedPort());
        DbHelper db = DbHelper.getInstance(TestSupport.app());
        db.addTransfer(7, "ORFICHE", 0);
        // Set to true first, so the assertion can show that the failed pass turned it off.
        MyApplication.settings.enabled = true;

        TestSupport.syncOnce();

        assertFalse(MyApplication.settings.enabled);
        assertEquals("0", local(db, "SELECT STATUS FROM BS_TRANSFER WHERE REFERANSNR=7"));
    }

    @Test
    public void settingsScreenStoresTheAddressTheSyncUses() throws Exception {
        Robolectric.buildActivity(SettingActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText first = dialog.findViewById(R.id.etInternetAddress);
        EditText second = dialog.findViewById(R.id.etInternetAddressTwo);

        // 300 is out of the 0-255 range of an address part. The save must keep the dialog open and
        // store no InternetAddress.
        first.setText("300.1.1.1:80");
        dialog.findViewById(R.id.btnSettingSave).performClick();
        assertTrue(dialog.isShowing());
        assertNull(AppSettings.Holder.instance.getProperty("InternetAddress"));

        // The first address is unreachable and the second is the server. The checkbox selects the
        // second, and the save then closes the dialog.
        first.setText("127.0.0.1:" + TestSupport.closedPort());
        second.setText(server.address());
        dialog.findViewById(R.id.cbInternetAddressTwo).performClick();
        dialog.findViewById(R.id.btnSettingSave).performClick();
        assertFalse(dialog.isShowing());

        // fulltables=0 registers the device without queuing a full download. A serverHost equal to
        // the second address shows the pass connected through it.
        server.get("/stub/register?machine_id=" + DEVICE_ID + "&fulltables=0");
        TestSupport.syncOnce();
        assertEquals(server.address(), MyApplication.serverHost);
        assertTrue(MyApplication.settings.enabled);
    }
}

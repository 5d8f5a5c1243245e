/*
 * Drives the Sorgulama screen under Robolectric against a seeded local database and, for online
 * reports, a local test server started inside each test. Each test opens the screen with open,
 * which sets the report mode and output spinners, then picks a report from the shortcut dialog
 * with pick and fills the query's placeholder inputs with filter. It then clicks bSorgula and
 * reads resultTable cells through cell, or reads the chart legend or the written PDF file. seed
 * runs before every test, so each test starts from SCHEMA's rows and a logged-in salesman; online
 * results arrive off the main thread and are awaited.
 */
package com.lanterex.commerce;

import static com.lanterex.commerce.TestSupport.await;
import static com.lanterex.commerce.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.ui.DbHelper;

/** Sorgulama's offline reports, online queries on the stand-in server, the PDF output. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
    /**
     * Run in order by TestSupport.freshDb; the first statement updates BS_DEFINITION, so that
     * table must already exist in the database it runs on. CLFLINE gives customer 7 one 1500 line
     * shown as (B) and two credits, one of which (99) is dated before the range the tests filter
     * on. GNTOTST holds 100 in warehouse 0 and 50 in warehouse 1 for the one item.
     * BS_TERMINAL_QUERYS holds one online query that works and one that names a table that does
     * not exist.
     */
    static final String[] SCHEMA = {
            "UPDATE BS_DEFINITION SET FIRMNR=1, FIRMDNMNR=1",
            "CREATE TABLE BS_TERMINAL_QUERYS (LOGICALREF INTEGER PRIMARY KEY, NAME nvarchar(51), QUERY nvarchar(4000), GRAPH smallint, "
                    + "CYPHCODE varchar(11))",
            "CREATE TABLE CLCARD (LOGICALREF INTEGER PRIMARY KEY, CODE nvarchar(17), DEFINITION_ nvarchar(201))",
            "CREATE TABLE CLFLINE (LOGICALREF INTEGER PRIMARY KEY, CLIENTREF int, MODULENR smallint, TRCODE smallint, SIGN smallint, "
                    + "DATE_ datetime, TRANNO nvarchar(17), AMOUNT float)",
            "CREATE TABLE L_CAPIWHOUSE (LOGICALREF INTEGER PRIMARY KEY, FIRMNR smallint, NR smallint, NAME nvarchar(51))",
            "CREATE TABLE ITEMS (LOGICALREF INTEGER PRIMARY KEY, CODE nvarchar(25), NAME nvarchar(51), UNITSETREF int)",
            "CREATE TABLE UNITSETL (LOGICALREF INTEGER PRIMARY KEY, UNITSETREF int, LINENR smallint, CODE nvarchar(11))",
            "CREATE TABLE GNTOTST (INVENNO smallint, STOCKREF int, ONHAND float)",
            "INSERT INTO CLCARD VALUES (7, 'M001', 'Deniz Market')",
            "INSERT INTO CLFLINE VALUES (1, 7, 4, 38, 0, '2024-01-05 00:00:00', 'F1', 1500)",
            "INSERT INTO CLFLINE VALUES (2, 7, 10, 1, 1, '2024-01-20 00:00:00', 'K1', 500)",
            "INSERT INTO CLFLINE VALUES (3, 7, 10, 1, 1, '2023-12-20 00:00:00', 'K0', 99)",
            "INSERT INTO L_CAPIWHOUSE VALUES (1, 1, 0, 'Merkez Ambar')",
            "INSERT INTO ITEMS VALUES (1, 'SU05', 'Su 0.5 L', 1)",
            "INSERT INTO UNITSETL VALUES (1, 1, 1, 'ADET')",
            "INSERT INTO GNTOTST VALUES (0, 1, 100), (1, 1, 50)",
            "INSERT INTO BS_TERMINAL_QUERYS VALUES (1, 'Acik Siparisler', 'SELECT ORFICHE.FICHENO, CLCARD.DEFINITION_ AS UNVAN, "
                    + "ORFICHE.NETTOTAL FROM LG_FFF_DD_ORFICHE ORFICHE WITH (NOLOCK) INNER JOIN LG_FFF_CLCARD CLCARD WITH (NOLOCK) "
                    + "ON CLCARD.LOGICALREF = ORFICHE.CLIENTREF WHERE ORFICHE.STATUS = 4', 0, '')",
            "INSERT INTO BS_TERMINAL_QUERYS VALUES (2, 'Bozuk Sorgu', 'SELECT * FROM NOSUCHTABLE', 0, '')",
    };

    /**
     * Tests read this database back and insert extra rows into it after the screen has opened.
     */
    DbHelper db;

    @Before
    public void seed() {
        // Called before each test with SCHEMA, so every test sees the seeded rows it asserts on.
        db = TestSupport.freshDb(SCHEMA);
        TestSupport.logInSalesman("S001", 1, 1);
        HomeActivity.currentUser.cyphCode = "";
    }

    /** Opens the screen; spRaporTipi 0 = "Çevrimiçi", 1 = "Çevrimdışı"; spCiktiTuru 0 = "Tablo", 1 = "Pdf". */
    static Sorgulama open(int mode, int output) {
        // setup() takes the activity through create, start and resume before the spinners are
        // touched.
        Sorgulama a = Robolectric.buildActivity(Sorgulama.class).setup().get();
        // Runs main-looper work posted during setup before the selections change.
        idle();
        ((Spinner) a.findViewById(R.id.spRaporTipi)).setSelection(mode);
        ((Spinner) a.findViewById(R.id.spCiktiTuru)).setSelection(output);
        // A second idle delivers the selection callbacks, so mode and output are switched before
        // the caller picks a report.
        idle();
        return a;
    }

    /** bKisaYollar lists the reports; the named one is picked. */
    static void pick(Sorgulama a, String report) {
        a.findViewById(R.id.bKisaYollar).performClick();
        // choices holds the dialog's labels in display order, so the label's position is the item
        // index to click; a missing label gives -1 and fails with the label as message.
        int index = Arrays.asList(a.choices).indexOf(report);
        assertTrue(report, index >= 0);
        // The latest alert dialog is the list bKisaYollar just opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    /** bFiltre shows one input per placeholder of the query; values are typed by hint, then "Tamam". */
    static void filter(Sorgulama a, String... hintsAndValues) {
        a.findViewById(R.id.bFiltre).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Each child of filterLayout is a group whose first child is the EditText; its hint names
        // the placeholder.
        for (int k = 0; k < a.filterLayout.getChildCount(); k++) {
            EditText edit = (EditText) ((ViewGroup) a.filterLayout.getChildAt(k)).getChildAt(0);
            // hintsAndValues alternates hint and value, hence the step of two; a hint matching no
            // field is ignored, and a field with no matching hint keeps its text.
            for (int i = 0; i < hintsAndValues.length; i += 2) {
                if (hintsAndValues[i].equals(edit.getHint().toString())) {
                    edit.setText(hintsAndValues[i + 1]);
                }
            }
        }
        // The positive button applies the typed values; idle lets its handling finish before the
        // caller queries.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Row 0 of resultTable is the header, so data rows start at 1; the text is trimmed so padding
     * does not affect comparisons.
     */
    static String cell(Sorgulama a, int row, int column) {
        TableRow r = (TableRow) a.resultTable.getChildAt(row);
        return ((TextView) r.getChildAt(column)).getText().toString().trim();
    }

    @Test
    public void offlineCustomerMovementsListTheSeededLines() {
        // Offline mode with table output.
        Sorgulama a = open(1, 0);
        pick(a, "Cari Hesap Hareket Dökümü");
        // Customer name left empty; the range keeps the 99 credit out, since it is dated before
        // the begin date.
        filter(a, "Cari Ünvanı", "", "Başlangıç Tarihi", "01/01/2024", "Bitiş Tarihi", "31/01/2024");
        a.findViewById(R.id.bSorgula).performClick();

        assertEquals(4, a.resultTable.getChildCount()); // header, the two January lines, the total
        assertEquals("Müşteri Ünvan", cell(a, 0, 3));
        // The 1500 line reads (B) and the 500 collection on the next row reads (A).
        assertEquals(Arrays.asList("05/01/2024", "Toptan Satış Faturası", "Deniz Market", "1500.00(B)"),
                Arrays.asList(cell(a, 1, 1), cell(a, 1, 2), cell(a, 1, 3), cell(a, 1, 4)));
        assertEquals("Nakit Tahsilat", cell(a, 2, 2));
        assertEquals("500.00(A)", cell(a, 2, 4));
        // Total row balance: 1500 debit less 500 credit gives 1000.00(B).
        assertEquals("1000.00(B)", cell(a, 3, 4));
        assertEquals(3, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "REPORTVIEW")); // what BtPrint4 prints

        // After an offline table report the print button shows and starts BtPrint4, with
        // FormDociden equal to the seeded customer's LOGICALREF 7.
        assertEquals(View.VISIBLE, a.printButton.getVisibility());
        a.printButton.performClick();
        Intent print = shadowOf(a).getNextStartedActivity();
        assertEquals(BtPrint4.class.getName(), print.getComponent().getClassName());
        assertEquals(81, print.getIntExtra("FormModule", 0));
        assertEquals(7, print.getIntExtra("FormDociden", 0));

        // a later collection settles the rest: the total reads zero, not the last non-zero balance
        db.execSql("INSERT INTO CLFLINE VALUES (4, 7, 10, 1, 1, '2024-01-25 00:00:00', 'K2', 1000)");
        // Re-running the same query picks up the new row: 1000 (B) less the further 1000 leaves
        // 0.00, and the total moves to row 4 below three lines.
        a.findViewById(R.id.bSorgula).performClick();
        assertEquals("0.00", cell(a, 4, 4));
    }

    // in the activity report, a cash payment that offsets the cash collected brings that row's balance to zero
    @Test
    public void activityReportBalanceReadsZeroWhereDebitAndCreditMeet() {
        // KSLINES exists only in this test: one 500 line with TRCODE 11 and one 500 line with
        // TRCODE 12, the collection and payment the comment above describes.
        db.execSql("CREATE TABLE KSLINES (LOGICALREF INTEGER PRIMARY KEY, TRCODE smallint, DATE_ datetime, AMOUNT float)");
        db.execSql("INSERT INTO KSLINES VALUES (1, 11, '2024-01-10 00:00:00', 500), (2, 12, '2024-01-12 00:00:00', 500)");
        Sorgulama a = open(1, 0);
        pick(a, "Faaliyet Raporu");
        filter(a, "Başlangıç Tarihi", "01/01/2024", "Bitiş Tarihi", "31/01/2024");
        a.findViewById(R.id.bSorgula).performClick();

        int row = a.resultTable.getChildCount() - 2; // "Kasa İşlem(A)", above the grand total
        assertEquals("Kasa İşlem(A)", cell(a, row, 1));
        // The row above reads 500.00 (B), with a space before the side, unlike the customer
        // report; the offsetting 500 brings this row to 0.00.
        assertEquals("500.00 (B)", cell(a, row - 1, 4));
        assertEquals("0.00", cell(a, row, 4));
    }

    /** The amount format the report and balance screens share drops the currency symbol and keeps a minus sign. */
    @Test
    public void negativeAmountKeepsItsSign() {
        // With the second argument false the result has thousands grouping and two decimals.
        assertEquals("1,500.00", app.common.PrintHelper.formatCurrency(1500.0, false));
        assertEquals("-1,500.00", app.common.PrintHelper.formatCurrency(-1500.0, false));
    }

    @Test
    public void onlineQueryRunsOnTheServer() throws Exception {
        // try-with-resources closes the server even when an assertion fails.
        try (TestSupport.Server server = TestSupport.startServer()) {
            // Sends the screen's online requests to this server.
            TestSupport.pointServer(server.address());
            final Sorgulama a = open(0, 0);
            pick(a, "Acik Siparisler");
            a.findViewById(R.id.bSorgula).performClick();
            // The online query completes asynchronously, so await polls until rows appear before
            // any assertion.
            await(() -> a.resultTable.getChildCount() > 0);

            assertEquals(3, a.resultTable.getChildCount()); // header and the stand-in's two open orders
            assertEquals("UNVAN", cell(a, 0, 2));
            assertEquals("00000001", cell(a, 1, 1));
            assertEquals("Ornek Market Ltd.", cell(a, 1, 2));
            // The report view is hidden once an online table is filled; the failing-query test
            // expects it visible.
            assertEquals(View.GONE, a.findViewById(R.id.llreportView).getVisibility());
        }
    }

    @Test
    public void standardChartReportDrawsAPieWithItsLegend() throws Exception {
        try (TestSupport.Server server = TestSupport.startServer()) {
            TestSupport.pointServer(server.address());
            final Sorgulama a = open(0, 0);
            // Switches the shortcut list from the database's queries to the standard reports.
            a.reportTypeCheckBox.performClick(); // "Standart Raporlar": the reports of assets/Querys.xml
            pick(a, "Satış Dağılımı");
            a.findViewById(R.id.bSorgula).performClick();
            // pieChart stays null until the query has returned chart data.
            await(() -> a.pieChart != null);

            assertEquals(Arrays.asList("Seri Takipli Cihaz", "Su 0.5 L"), Arrays.asList(a.names));
            // Drawing onto a 400x400 bitmap comes before the check that key holds one entry per
            // name.
            a.pieChart.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
            LinearLayout key = a.findViewById(R.id.key);
            assertEquals(2, key.getChildCount());
            assertEquals("1000.00 - Seri Takipli Cihaz", ((TextView) key.getChildAt(0).findViewById(R.id.value)).getText().toString().trim());
            // A chart report adds no table rows.
            assertEquals(0, a.resultTable.getChildCount());
        }
    }

    @Test
    @Config(shadows = TestSupport.PdfStandIn.class)
    public void stockStatusIsWrittenAsPdfAndOpened() throws Exception {
        // Deleting the file first means the read below can only pass on a file this run wrote.
        File pdf = new File(Environment.getExternalStorageDirectory(), "MobileSales/Reports/pdfDocument.pdf");
        pdf.delete();
        // Offline mode with PDF output.
        Sorgulama a = open(1, 1);
        pick(a, "Stok Durum Raporu");
        // Ambar No 0 selects warehouse 0 with its 100 on hand and leaves out warehouse 1's 50.
        filter(a, "Ambar No", "0");
        a.findViewById(R.id.bSorgula).performClick();

        // Read as UTF-8 text; the first check requires the file to begin with the PDF header.
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.startsWith("%PDF") && text.contains("SU05") && text.contains("ADET") && text.contains("100"));
        assertFalse(text, text.contains("50.0"));  // warehouse 1's stock is not listed
        // The screen then opens the file with a view intent for the PDF MIME type through a
        // content URI.
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content", view.getData().getScheme());
    }

    @Test
    public void queryFailingOnTheServerLeavesTheTableEmpty() throws Exception {
        try (TestSupport.Server server = TestSupport.startServer()) {
            TestSupport.pointServer(server.address());
            Sorgulama a = open(0, 0);
            pick(a, "Bozuk Sorgu");
            a.findViewById(R.id.bSorgula).performClick();
            await(() -> !ShadowDialog.getLatestDialog().isShowing()); // the progress dialog closes when the task ends

            // A failing server query leaves no rows, keeps the report view visible and the print
            // button hidden.
            assertEquals(0, a.resultTable.getChildCount());
            assertEquals(View.VISIBLE, a.findViewById(R.id.llreportView).getVisibility());
            assertEquals(View.GONE, a.printButton.getVisibility());
        }
    }
}

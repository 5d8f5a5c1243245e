package com.lanterex.commerce;

import static com.lanterex.commerce.TestSupport.await;
import static com.lanterex.commerce.TestSupport.idle;
import static com.lanterex.commerce.TestSupport.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.data.RecordRow;
import app.ui.DbHelper;

/** Issue 9 (jobs.md J5, J6, J7): the customer list and search, the customer card's statement, a new customer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestSupport.PlainTabHost.class, TestSupport.PlainTabSpec.class}) // the card's tabs as on a device
public class CustomersTest {
    /** The local tables the three screens read (the server's download fills them in the field). */
    static final String[] SCHEMA = {
            "UPDATE BS_DEFINITION SET FIRMNR=1, FIRMDNMNR=1",
            "CREATE TABLE BS_TERMINAL_WORKINFO (MESSAGE_NUM int, MESSAGE_ID int, WORKVALUE nvarchar(25))",
            "CREATE TABLE L_CAPIFIRM (NR smallint, DBNAME nvarchar(81))",
            "CREATE TABLE L_CAPIPERIOD (NR smallint, FIRMNR smallint, ACTIVE smallint)",
            "CREATE TABLE L_CAPIDIV (LOGICALREF INTEGER PRIMARY KEY, FIRMNR smallint, NR smallint, NAME nvarchar(51))",
            "CREATE TABLE L_CAPIDRIGHT (OWNER smallint, ID int, ITEM int, ACSKEY nvarchar(11))",
            "CREATE TABLE L_TRADGRP (LOGICALREF INTEGER PRIMARY KEY, GCODE nvarchar(17), GDEF nvarchar(51))",
            "CREATE TABLE LG_SLSMAN (LOGICALREF INTEGER PRIMARY KEY, FIRMNR smallint, CODE nvarchar(255), POSITION_ int)",
            "CREATE TABLE BS_TERMINAL_TEMPLATE (LOGICALREF INTEGER PRIMARY KEY, RIGHTS nvarchar(255))",
            "CREATE TABLE CLCARD (LOGICALREF INTEGER PRIMARY KEY, ACTIVE smallint, CARDTYPE smallint, CODE nvarchar(17), "
                    + "DEFINITION_ nvarchar(201), SPECODE nvarchar(11), CYPHCODE nvarchar(11), ADDR1 nvarchar(201), ADDR2 nvarchar(201), "
                    + "DISTRICT nvarchar(51), TOWN nvarchar(51), CITY nvarchar(21), TELNRS1 nvarchar(51), EMAILADDR nvarchar(251), "
                    + "EMAILADDR2 nvarchar(251), TAXOFFICE nvarchar(31), TAXNR nvarchar(51), TCKNO nvarchar(21), ISPERSCOMP smallint, "
                    + "LOWLEVELCODES1 int)",
            "INSERT INTO BS_TERMINAL_WORKINFO VALUES (81, 1, 'EVET'), (71, 1, 'HAYIR')",
            "INSERT INTO L_CAPIFIRM VALUES (1, 'ERPDB')",
            "INSERT INTO L_CAPIPERIOD VALUES (1, 1, 1)",
            "INSERT INTO L_CAPIDIV VALUES (1, 1, 0, 'Merkez')",
            "INSERT INTO L_CAPIDRIGHT VALUES (1, 1, 26, 'K1')", // user 1 sees the customers of access key K1 only
            "INSERT INTO L_TRADGRP VALUES (1, 'TG01', 'Yurt Ici')",
            "INSERT INTO LG_SLSMAN VALUES (1, 1, 'S001', 1), (2, 1, 'S002', 2)",
            // S001 holds every right; S002 lacks right 52 (new customer)
            "INSERT INTO BS_TERMINAL_TEMPLATE VALUES (1, '" + "?".repeat(60) + "'), (2, '" + "?".repeat(52) + "0" + "?".repeat(7) + "')",
            // the server's customer 1 (its statement lines are on the stand-in), one more, one of another key, one passive
            "INSERT INTO CLCARD VALUES (1, 0, 3, '120.001', 'Ornek Market Ltd.', '', 'K1', 'Bagdat Cad. 10', 'Kadikoy', 'Caddebostan', "
                    + "'Kadikoy', 'Istanbul', '02161112233', '', 'market@ornek.com', 'Kadikoy', '1234567890', '', 0, 0)",
            "INSERT INTO CLCARD VALUES (2, 0, 3, '120.002', 'Deneme Bakkal', '', 'K1', '', '', '', '', 'Ankara', '', '', '', '', '', "
                    + "'11111111110', 1, 0)",
            "INSERT INTO CLCARD VALUES (6, 0, 3, '120.006', 'Ornek Gizli', '', 'K9', '', '', '', '', 'Izmir', '', '', '', '', '', '', 0, 0)",
            "INSERT INTO CLCARD VALUES (4, 1, 3, '120.004', 'Ornek Pasif', '', 'K1', '', '', '', '', 'Bursa', '', '', '', '', '', '', 0, 0)",
    };

    DbHelper db;

    @Before
    public void seed() {
        db = TestSupport.freshDb(SCHEMA);
        TestSupport.logInSalesman("S001", 1, 1);
    }

    static CustomersActivity list() {
        CustomersActivity a = Robolectric.buildActivity(CustomersActivity.class).setup().get();
        idle();
        return a;
    }

    static String name(CustomersActivity a, int row) {
        return ((RecordRow) a.adapter.getItem(row)).subtitle;
    }

    static String cell(TableLayout t, int row, int col) {
        return ((TextView) ((TableRow) t.getChildAt(row)).getChildAt(col)).getText().toString().trim();
    }

    @Test
    public void searchNarrowsTheListAndARowOpensThatCustomersCard() {
        CustomersActivity a = list();
        assertEquals(2, a.adapter.getCount()); // active cards of the user's access key only

        SearchView search = (SearchView) shadowOf(a).getOptionsMenu().findItem(R.id.ara).getActionView();
        search.setQuery("Ornek", false);
        assertEquals(1, a.adapter.getCount());
        assertEquals("Ornek Market Ltd.", name(a, 0));

        a.listView.performItemClick(null, 0, 0);
        Intent card = shadowOf(a).getNextStartedActivity();
        assertEquals(CustomerInfoActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(1, card.getIntExtra("clcard_logicalref", 0));
        CustomerInfoActivity info = Robolectric.buildActivity(CustomerInfoActivity.class, card).setup().get();
        assertEquals("Ornek Market Ltd.", ((TextView) info.findViewById(R.id.textSetUnvan)).getText().toString());
        assertEquals("02161112233", ((TextView) info.findViewById(R.id.textSetTel)).getText().toString());
    }

    @Test
    public void statementButtonFillsItsTableFromTheServer() throws Exception {
        try (TestSupport.Server server = TestSupport.startServer()) {
            TestSupport.pointServer(server.address());
            Intent card = new Intent(TestSupport.app(), CustomerInfoActivity.class).putExtra("clcard_logicalref", 1)
                    .putExtra("clcard_definition_", "Ornek Market Ltd.");
            final CustomerInfoActivity a = Robolectric.buildActivity(CustomerInfoActivity.class, card).setup().get();
            idle();
            ((TextView) a.findViewById(R.id.textViewBegin)).setText("01/01/2024"); // the stand-in's lines are of January 2024
            a.findViewById(R.id.buttonExtre).performClick();
            await(() -> a.tableLayout.getChildCount() > 0);

            assertEquals(3, a.tableLayout.getChildCount()); // header, the invoice, the cash receipt
            assertEquals("Türü", cell(a.tableLayout, 0, 3));
            assertEquals("F00000001", cell(a.tableLayout, 1, 2));
            assertEquals("Toptan Satis Faturasi", cell(a.tableLayout, 1, 3));
            assertEquals("Nakit Tahsilat", cell(a.tableLayout, 2, 3));
            assertTrue(cell(a.tableLayout, 2, 5), cell(a.tableLayout, 2, 5).matches("1[.,]000[.,]00 ?\\(B\\)"));
        }
    }

    @Test
    public void pickerModeReturnsTheTappedCustomerToTheCaller() {
        Intent pick = new Intent(TestSupport.app(), CustomersActivity.class).putExtra("SelectFor", true);
        CustomersActivity a = Robolectric.buildActivity(CustomersActivity.class, pick).setup().get();
        a.listView.performItemClick(null, 0, 0);

        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(2, shadowOf(a).getResultIntent().getIntExtra("clcard_logicalref", 0));
        assertEquals("Deneme Bakkal", shadowOf(a).getResultIntent().getStringExtra("clcard_definition_"));
    }

    /** The list's menu item "new customer" (right 52), then the form filled in and saved. */
    static NewClientActivity newClient(String name, String taxNr) {
        CustomersActivity list = list();
        shadowOf(list).clickMenuItem(R.id.addNewCustomer);
        NewClientActivity a = Robolectric.buildActivity(NewClientActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        ((EditText) a.findViewById(R.id.etNewDefinition)).setText(name);
        ((EditText) a.findViewById(R.id.etNewTaxNr)).setText(taxNr);
        ((EditText) a.findViewById(R.id.etNewCity)).setText("Izmir");
        a.findViewById(R.id.btnNewClientNew).performClick();
        return a;
    }

    @Test
    public void newCustomerIsCreatedOnTheServerAndAppearsInTheList() throws Exception {
        try (TestSupport.Server server = TestSupport.startServer()) {
            TestSupport.pointServer(server.address());
            final NewClientActivity a = newClient("Yeni Bayi Ltd.", "4445556667");
            await(a::isFinishing);

            JSONArray onServer = server.query("SELECT LOGICALREF, CODE, CYPHCODE, CITY FROM LG_001_CLCARD WHERE TAXNR='4445556667'");
            assertEquals(1, onServer.length());
            assertEquals("K1", onServer.getJSONObject(0).getString("CYPHCODE")); // the user's access key goes with the card
            assertEquals(1, number(db, "SELECT COUNT(*) FROM CLCARD WHERE DEFINITION_='Yeni Bayi Ltd.' AND CITY='Izmir' AND LOGICALREF="
                    + onServer.getJSONObject(0).getInt("LOGICALREF") + " AND CODE='" + onServer.getJSONObject(0).getString("CODE") + "'"), 0);

            CustomersActivity list = list();
            assertEquals(3, list.adapter.getCount());
            assertEquals("Yeni Bayi Ltd.", name(list, 2)); // sorted by DEFINITION_
        }
    }

    @Test
    public void aUserWithoutRight52GetsNoNewCustomerForm() {
        HomeActivity.currentUser.code = "S002";
        CustomersActivity list = list();
        shadowOf(list).clickMenuItem(R.id.addNewCustomer);

        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals("Kayıt Ekleme Yetkiniz Bulunmamaktadır. !!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyNameIsRefused() {
        NewClientActivity a = newClient("  ", "4445556667");
        idle();

        assertEquals("Cari Ünvan girilmeli !..", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertEquals(4, number(db, "SELECT COUNT(*) FROM CLCARD"), 0);
    }
}

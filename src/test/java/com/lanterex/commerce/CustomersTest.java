/*
 * Robolectric tests that drive the customer list, a customer's card and statement, picker mode and
 * the new-customer form against the database and server prepared by TestSupport.DownloadedDbTest.
 * Before each test, seed gives user 1 access key K1 and puts it on cards 1, 2 and 4, which fixes
 * what the list can show. The static helpers list, form and newClient build the screens the way
 * the app reaches them, and background work is waited on through await and idle. Assertions read
 * both the local db and server.query, so a saved customer is checked on both sides.
 */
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
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.data.RecordRow;

/** The customer list and search, the customer card's statement, a new customer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestSupport.PlainTabHost.class, TestSupport.PlainTabSpec.class}) // the card's tabs as on a device
public class CustomersTest extends TestSupport.DownloadedDbTest {
    /**
     * User 1 sees the customers of access key K1 only: the stand-in's 120.001 Ornek Market and 120.002 Deneme Bakkal, and
     * 120.004 (passive); 120.003 and 320.001 keep no key.
     */
    static final String[] SEED = {
            "INSERT INTO L_CAPIDRIGHT (OWNER, ID, ITEM, ACSKEY) VALUES (1, 1, 26, 'K1')",
            "UPDATE CLCARD SET CYPHCODE='K1' WHERE LOGICALREF IN (1, 2, 4)",
    };

    // Runs before each test, so every test starts with K1 on cards 1, 2 and 4.
    @Before
    public void seed() {
        for (String sql : SEED) {
            db.execSql(sql);
        }
    }

    static CustomersActivity list() {
        CustomersActivity a = Robolectric.buildActivity(CustomersActivity.class).setup().get();
        // idle() runs before returning, so callers read the adapter after the work queued during
        // setup has run.
        idle();
        return a;
    }

    static String name(CustomersActivity a, int row) {
        // The row's subtitle holds the customer name, for example "Ornek Market Ltd.".
        return ((RecordRow) a.adapter.getItem(row)).subtitle;
    }

    static String cell(TableLayout t, int row, int col) {
        // Reads column col of table row row as trimmed text; both children are cast, so the table
        // must hold TableRows of TextViews.
        return ((TextView) ((TableRow) t.getChildAt(row)).getChildAt(col)).getText().toString().trim();
    }

    @Test
    public void searchNarrowsTheListAndARowOpensThatCustomersCard() {
        CustomersActivity a = list();
        // Of the K1 cards 1, 2 and 4, card 4 is passive, which leaves 2.
        assertEquals(2, a.adapter.getCount()); // active cards of the user's access key only

        SearchView search = (SearchView) shadowOf(a).getOptionsMenu().findItem(R.id.ara).getActionView();
        // setQuery with submit false still narrows the list, so filtering follows the typed text
        // without a submit.
        search.setQuery("Ornek", false);
        assertEquals(1, a.adapter.getCount());
        assertEquals("Ornek Market Ltd.", name(a, 0));

        // After the filter, position 0 is Ornek Market, so the card intent must carry its ref 1.
        a.listView.performItemClick(null, 0, 0);
        Intent card = shadowOf(a).getNextStartedActivity();
        assertEquals(CustomerInfoActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(1, card.getIntExtra("clcard_logicalref", 0));
        CustomerInfoActivity info = Robolectric.buildActivity(CustomerInfoActivity.class, card).setup().get();
        assertEquals("Ornek Market Ltd.", ((TextView) info.findViewById(R.id.textSetUnvan)).getText().toString());
        assertEquals("02161112233", ((TextView) info.findViewById(R.id.textSetTel)).getText().toString());
    }

    /** 149 more cards of the user's key (Musteri 001.., codes 121.001..): 151 in the list, one more than a page. */
    static final String MANY = "WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i+1 FROM n WHERE i<149) INSERT INTO CLCARD"
            + " (LOGICALREF, ACTIVE, CARDTYPE, CODE, DEFINITION_, CYPHCODE) SELECT 100+i, 0, 3, printf('121.%03d', i), printf('Musteri %03d', i), 'K1' FROM n";

    /** The list scrolled to its end, the loading footer in view, as the ListView reports it. */
    static void scrollToEnd(CustomersActivity a) {
        // Passes first visible count-5 with 5 visible out of count, so the last visible position
        // is count-1, the end of the list.
        a.onScroll(a.listView, a.listView.getCount() - 5, 5, a.listView.getCount());
    }

    @Test
    public void scrollingToTheEndLoadsTheLastCustomer() throws Exception {
        db.execSql(MANY);
        CustomersActivity a = list();
        // The first page holds 150 of the 151 rows.
        assertEquals(150, a.adapter.getCount());
        scrollToEnd(a);
        await(() -> a.adapter.getCount() == 151);
        // In name order the rows are Deneme Bakkal, then Musteri 001 to 149, then Ornek Market, so
        // the second page brings Ornek Market alone, at index 150.
        assertEquals("Ornek Market Ltd.", name(a, 150));
    }

    @Test
    public void aSearchTypedWhileAPageLoadsShowsOnlyItsOwnRows() throws Exception {
        db.execSql(MANY);
        CustomersActivity a = list();
        scrollToEnd(a);
        ((SearchView) shadowOf(a).getOptionsMenu().findItem(R.id.ara).getActionView()).setQuery("Ornek", false);
        // Waits on the task's status rather than a row count: a count of 1 can be seen before the
        // page task ends, so only a finished task shows that no rows were added afterwards.
        await(() -> a.loadTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(1, a.adapter.getCount());
    }

    @Test
    public void pagesAfterASortByCodeFollowThatSort() throws Exception {
        db.execSql(MANY);
        CustomersActivity a = list();
        Spinner sort = (Spinner) shadowOf(a).getOptionsMenu().findItem(R.id.menu_Sort).getActionView();
        // The listener is called directly with position 1, and the page loaded on scroll must use
        // the same code order.
        sort.getOnItemSelectedListener().onItemSelected(sort, null, 1, 1); // "Kod"
        scrollToEnd(a);
        await(() -> a.adapter.getCount() == 151);
        // All names in the data are distinct, so a set of 151 shows that no row came twice and
        // none was skipped across the page boundary.
        Set<String> names = new HashSet<>();
        for (int i = 0; i < 151; i++) {
            names.add(name(a, i));
        }
        assertEquals(151, names.size()); // each customer once
    }

    @Test
    public void statementButtonFillsItsTableFromTheServer() throws Exception {
        Intent card = new Intent(TestSupport.app(), CustomerInfoActivity.class).putExtra("clcard_logicalref", 1)
                .putExtra("clcard_definition_", "Ornek Market Ltd.");
        final CustomerInfoActivity a = Robolectric.buildActivity(CustomerInfoActivity.class, card).setup().get();
        idle();
        ((TextView) a.findViewById(R.id.textViewBegin)).setText("01/01/2024"); // the stand-in's lines are of January 2024
        a.findViewById(R.id.buttonExtre).performClick();
        // Waits for the first row, because the statement comes from the server asynchronously.
        await(() -> a.tableLayout.getChildCount() > 0);

        assertEquals(3, a.tableLayout.getChildCount()); // header, the invoice, the cash receipt
        assertEquals("Türü", cell(a.tableLayout, 0, 3));
        assertEquals("F00000001", cell(a.tableLayout, 1, 2));
        assertEquals("Toptan Satis Faturasi", cell(a.tableLayout, 1, 3));
        assertEquals("Nakit Tahsilat", cell(a.tableLayout, 2, 3));
        // The regex accepts either grouping separator and an optional space, for example "1.000,00
        // (B)" or "1,000.00(B)", so the check does not depend on the locale's number format; the
        // cell text doubles as the failure message.
        assertTrue(cell(a.tableLayout, 2, 5), cell(a.tableLayout, 2, 5).matches("1[.,]000[.,]00 ?\\(B\\)"));
    }

    @Test
    public void pickerModeReturnsTheTappedCustomerToTheCaller() {
        Intent pick = new Intent(TestSupport.app(), CustomersActivity.class).putExtra("SelectFor", true);
        // SelectFor true opens the list in picker mode; with no search, row 0 in name order is
        // Deneme Bakkal, ref 2.
        CustomersActivity a = Robolectric.buildActivity(CustomersActivity.class, pick).setup().get();
        a.listView.performItemClick(null, 0, 0);

        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(2, shadowOf(a).getResultIntent().getIntExtra("clcard_logicalref", 0));
        assertEquals("Deneme Bakkal", shadowOf(a).getResultIntent().getStringExtra("clcard_definition_"));
    }

    /** The list's menu item "new customer" (right 52), then the form filled in. */
    static NewClientActivity form(String name, String taxNr) {
        CustomersActivity list = list();
        shadowOf(list).clickMenuItem(R.id.addNewCustomer);
        // The form is built from the intent the list just started, so it gets whatever extras the
        // list passed.
        NewClientActivity a = Robolectric.buildActivity(NewClientActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        ((EditText) a.findViewById(R.id.etNewDefinition)).setText(name);
        ((EditText) a.findViewById(R.id.etNewTaxNr)).setText(taxNr);
        ((EditText) a.findViewById(R.id.etNewCity)).setText("Izmir");
        // City is always Izmir, which the first creation test checks in the local row.
        return a;
    }

    /** The form filled in and saved. */
    static NewClientActivity newClient(String name, String taxNr) {
        NewClientActivity a = form(name, taxNr);
        // The save is only clicked, not awaited; callers either wait on isFinishing or read the
        // toast themselves.
        a.findViewById(R.id.btnNewClientNew).performClick();
        return a;
    }

    @Test
    public void newCustomerIsCreatedOnTheServerAndAppearsInTheList() throws Exception {
        final NewClientActivity a = newClient("Yeni Bayi Ltd.", "4445556667");
        // Creation finishes asynchronously, so the test waits for the screen to close before
        // querying.
        await(a::isFinishing);

        JSONArray onServer = server.query("SELECT LOGICALREF, CODE, CYPHCODE, CITY FROM LG_001_CLCARD WHERE TAXNR='4445556667'");
        assertEquals(1, onServer.length());
        assertEquals("K1", onServer.getJSONObject(0).getString("CYPHCODE")); // the user's access key goes with the card
        // Matching LOGICALREF and CODE to the server's row shows that the local card takes the ref
        // and code the server assigned.
        assertEquals(1, number(db, "SELECT COUNT(*) FROM CLCARD WHERE DEFINITION_='Yeni Bayi Ltd.' AND CITY='Izmir' AND LOGICALREF="
                + onServer.getJSONObject(0).getInt("LOGICALREF") + " AND CODE='" + onServer.getJSONObject(0).getString("CODE") + "'"), 0);

        CustomersActivity list = list();
        // The new card carries K1, so it joins the two listed cards; "Yeni" sorts after "Deneme"
        // and "Ornek", hence index 2.
        assertEquals(3, list.adapter.getCount());
        assertEquals("Yeni Bayi Ltd.", name(list, 2)); // sorted by DEFINITION_
    }

    // the e-invoice registry lists the tax number with an empty sender alias: the query answers and the customer is created
    @Test
    public void taxNumberWithAnEmptyAliasInTheRegistryIsQueriedAndSaved() throws Exception {
        db.execSql("UPDATE BS_TERMINAL_WORKINFO SET WORKVALUE='EVET' WHERE MESSAGE_NUM=71"); // GIB e-invoice query on
        // The registry row holds the tax number, the alias and an empty third value, which is the
        // case under test.
        server.exec("INSERT INTO POSDB.BS_TERMINAL_POSTBOX VALUES ('4445556667', 'urn:mail:yenipk@bayi.com.tr', '')");
        final NewClientActivity a = form("Yeni Bayi Ltd.", "4445556667");
        a.findViewById(R.id.btnGib).performClick();
        // Save is clicked only after the query's toast appears, so the query's answer is in place
        // before saving.
        await(() -> "E-Fatura Müşterisi".equals(ShadowToast.getTextOfLatestToast()));
        a.findViewById(R.id.btnNewClientNew).performClick();
        await(a::isFinishing);

        JSONArray onServer = server.query("SELECT POSTLABELCODE FROM LG_001_CLCARD WHERE TAXNR='4445556667'");
        // The alias from the registry ends up as the card's POSTLABELCODE on the server.
        assertEquals("urn:mail:yenipk@bayi.com.tr", onServer.getJSONObject(0).getString("POSTLABELCODE"));
    }

    @Test
    public void aUserWithoutRight52GetsNoNewCustomerForm() {
        // S002's template (2) with right 52 (new customer) taken away
        db.execSql("UPDATE BS_TERMINAL_TEMPLATE SET RIGHTS=substr(RIGHTS, 1, 52) || '0' || substr(RIGHTS, 54) WHERE LOGICALREF=2");
        // substr keeps characters 1 to 52 and writes 0 as character 53, which is right 52 counted
        // from zero; switching the current user to S002 makes the list check that template.
        HomeActivity.currentUser.code = "S002";
        CustomersActivity list = list();
        shadowOf(list).clickMenuItem(R.id.addNewCustomer);

        // No form was started, and the refusal is shown as a toast.
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals("Kayıt Ekleme Yetkiniz Bulunmamaktadır. !!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyNameIsRefused() {
        // A name made only of spaces is refused, so the check trims before testing for empty.
        NewClientActivity a = newClient("  ", "4445556667");
        idle();

        assertEquals("Cari Ünvan girilmeli !..", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // An unchanged card count shows that the refusal writes nothing locally.
        assertEquals(5, number(db, "SELECT COUNT(*) FROM CLCARD"), 0); // the stand-in's five cards only
    }
}

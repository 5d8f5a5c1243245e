package com.lanterex.commerce;

import static com.lanterex.commerce.TestSupport.await;
import static com.lanterex.commerce.TestSupport.idle;
import static com.lanterex.commerce.TestSupport.openDocument;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.data.DocumentInfo2;
import app.erp.records.LineSet;
import app.erp.records.Record;
import app.erp.records.SessionData;

/**
 * The item list (search and pick, add to a document) and the price check by barcode, on the device database as the
 * stand-in ships it (stubs/seed.sql: items M001-M004, barcodes, prices, stock).
 */
@RunWith(RobolectricTestRunner.class)
public class MaterialsTest extends TestSupport.DownloadedDbTest {
    @Test
    public void searchNarrowsListAndPickReturnsItemToCaller() {
        // the price screen's item button opens the list as a picker
        SeePriceActivity price = Robolectric.buildActivity(SeePriceActivity.class).setup().get();
        price.findViewById(R.id.btnItems).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(price).getNextStartedActivityForResult();
        assertEquals(MaterialsActivity.class.getName(), pick.intent.getComponent().getClassName());

        MaterialsActivity list = Robolectric.buildActivity(MaterialsActivity.class, pick.intent).setup().get();
        idle();
        assertEquals(4, list.adapter.getCount());

        MenuItem search = shadowOf(list).getOptionsMenu().findItem(R.id.ara);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("Cay", true);
        idle();
        assertEquals(1, list.adapter.getCount());
        assertEquals("Cay 1 kg", ((DocumentInfo2) list.adapter.getItem(0)).title);

        ListView listView = (ListView) list.findViewById(R.id.list);
        listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, 0);
        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        Intent result = shadowOf(list).getResultIntent();
        assertEquals("2", result.getStringExtra("clcard_logicalref_"));

        // the caller loads the picked item
        shadowOf(price).receiveResult(pick.intent, Activity.RESULT_OK, result);
        idle();
        assertEquals("M002\nCay 1 kg", ((TextView) price.findViewById(R.id.tvDetail)).getText().toString());
    }

    @Test
    @Config(shadows = {TestSupport.PlainTabHost.class, TestSupport.PlainTabSpec.class}) // the document screen's tabs
    public void checkedItemsGoIntoTheOpenDocument() {
        OrderEnterActivity doc = openDocument(17, 1); // sales order for customer 1
        doc.findViewById(R.id.btItemAdd).performClick();
        MaterialsActivity list = Robolectric.buildActivity(MaterialsActivity.class, shadowOf(doc).getNextStartedActivity()).setup().get();
        idle();

        ListView listView = (ListView) list.findViewById(R.id.list);
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, 0, 0);
        View row = listView.getAdapter().getView(0, null, listView); // Cay 1 kg (the list is by name)
        row.findViewById(R.id.chSelect).performClick();
        row.findViewById(R.id.btAdd).performClick();
        row.findViewById(R.id.btAdd).performClick();
        list.findViewById(R.id.btnSelected).performClick();

        assertTrue(list.isFinishing());
        LineSet lines = (LineSet) ((SessionData) OrderEnterActivity.session).getRecord().findField("ORFLINE").getChildren();
        Record line = lines.getItem(lines.getRowCount() - 1);
        assertEquals(2, line.findField("STOCKREF").getIntValue().intValue());
        assertEquals(2.0, line.findField("AMOUNT").getDoubleValue(), 0);
        assertEquals(150.0, line.findField("PRICE").getDoubleValue(), 0);
    }

    /** The item menu's picture entry (order 2): the picture the server holds for the item is fetched and shown. */
    @Test
    public void itemPictureFromTheServerShows() throws Exception {
        MaterialsActivity list = Robolectric.buildActivity(MaterialsActivity.class, browse()).setup().get();
        idle();
        for (int i = 0; i < list.adapter.getCount(); i++)
            if (((DocumentInfo2) list.adapter.getItem(i)).number == 1) list.selectedPosition = i; // M001 has a FIRMDOC picture
        list.onContextItemSelected(new RoboMenuItem(0) {
            @Override
            public int getOrder() {
                return 2;
            }
        });
        ImageView picture = ShadowDialog.getLatestDialog().findViewById(R.id.ivReportRectan);
        await(() -> picture.getDrawable() != null);
    }

    /** 4 items, pages of 3: the second page holds the last item, which scrolling to the bottom loads. */
    @Test
    public void lastItemOfAPageAndOneLoadsOnScroll() throws Exception {
        MaterialsActivity list = Robolectric.buildActivity(MaterialsActivity.class, browse()).setup().get();
        list.pageSize = 3;
        list.reloadList();
        int rows = list.listView.getAdapter().getCount(); // the 3 items and the loading footer
        list.onScroll(list.listView, 0, rows, rows);
        await(() -> list.adapter.getCount() == 4);
    }

    /** A sort or search while a page load waits: the page meant for the old list is not appended to the new one. */
    @Test
    public void reloadDuringPageLoadKeepsNoDuplicates() throws Exception {
        MaterialsActivity list = Robolectric.buildActivity(MaterialsActivity.class, browse()).setup().get();
        list.pageSize = 2;
        list.reloadList();
        int rows = list.listView.getAdapter().getCount();
        list.onScroll(list.listView, 0, rows, rows);
        list.reloadList();
        await(() -> list.loadTask.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(2, list.adapter.getCount());
    }

    /** The item list as HomeActivity's item tile opens it. */
    private static Intent browse() {
        return new Intent(TestSupport.app(), MaterialsActivity.class).putExtra("SelectFor", false).putExtra("grpCode", "")
                .putExtra("FicheReference", -1).putExtra("DOC", "");
    }

    @Test
    public void typedBarcodeShowsPriceAndStock() {
        SeePriceActivity price = Robolectric.buildActivity(SeePriceActivity.class).setup().get();
        ((EditText) price.findViewById(R.id.etEntren)).setText("8690000000028");
        price.findViewById(R.id.btnFound).performClick();
        idle();

        assertEquals("M001\nSu 0.5 L", ((TextView) price.findViewById(R.id.tvDetail)).getText().toString());
        // the box barcode (1 KOLI = 12 ADET) finds the box price; the unit spinner, set to KOLI, shows it again from the per-ADET price
        assertEquals("55.0", ((TextView) price.findViewById(R.id.tvPrice)).getText().toString().trim());
        assertEquals("TL", ((TextView) price.findViewById(R.id.tvCurrent)).getText().toString());
        assertEquals(String.format("%.5f", 150.0), ((TextView) price.findViewById(R.id.tvStock)).getText().toString());
    }

    @Test
    public void unknownBarcodeIsRefused() {
        SeePriceActivity price = Robolectric.buildActivity(SeePriceActivity.class).setup().get();
        // the camera scanner is an outside app: its answer is handed in
        price.findViewById(R.id.btnScanner).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(price).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        shadowOf(price).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "1111111111111 "));
        idle();

        assertEquals("Kayıt Mevcut Değil !..", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) price.findViewById(R.id.tvDetail)).getText().toString());
        assertEquals("0", ((TextView) price.findViewById(R.id.tvPrice)).getText().toString());
    }
}

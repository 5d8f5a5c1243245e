/*
 * Exercises the route, work-info and short-message screens on the database DownloadedDbTest
 * provides, with tabs handled by TestSupport's plain TabHost shadows. Route tests open
 * RouteActivity through openRoute: without the route licence it toasts and finishes, yet its views
 * still respond, so the visit test works behind the refusal. Work-info tests find a parameter's
 * row through workRow by the col1 of its JSON tag, then edit, save or read it. The message test
 * has the server queue a short message, syncs once, and taps it. Results are checked in the
 * database through number and db.
 */
package com.lanterex.commerce;

import static com.lanterex.commerce.TestSupport.idle;
import static com.lanterex.commerce.TestSupport.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The sales route and its visits, the work-info parameters, short messages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestSupport.PlainTabHost.class, TestSupport.PlainTabSpec.class})
public class RouteTest extends TestSupport.DownloadedDbTest {
    /** The route screen as tile 50 opens it; the stand-in's data hold no route licence (work info 86). */
    static RouteActivity openRoute() {
        // idle runs work posted during setup before the caller inspects the screen.
        RouteActivity a = Robolectric.buildActivity(RouteActivity.class).setup().get();
        idle();
        return a;
    }

    @Test
    public void routeWithoutLicenceIsRefusedAndCloses() {
        RouteActivity a = openRoute();

        // The refusal toasts and finishes, but the activity's views stay usable, as later tests
        // rely on.
        assertTrue(ShadowToast.showedToast("Satış Rotası Lisansı gerekiyor"));
        assertTrue(a.isFinishing());
    }

    /** Setting 34 (out-of-route visits) is HAYIR in the stand-in's data: the button is hidden, the menu refuses. */
    @Test
    public void offRouteVisitIsRefusedWithoutSetting34() {
        RouteActivity a = openRoute();
        assertEquals(View.INVISIBLE, a.nonVisitButton.getVisibility());
        // The menu item is clicked anyway; after the refusal the tab host is still on tab 0.
        shadowOf(a).clickMenuItem(R.id.routenonVisit);

        assertTrue(ShadowToast.showedToast("Rut dışı Ziyaret Açık değil !.. "));
        assertEquals(0, a.tabHost.getCurrentTab());
    }

    /** Behind the refused licence: a tap on the route's first customer starts a visit, btVisitFinish stores it. */
    @Test
    public void finishedVisitIsStoredAndQueued() {
        // Permission granted, GPS provider enabled and a last known fix set before the screen
        // opens, so the visit can record that latitude.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.97);
        here.setLongitude(29.06);
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) TestSupport.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        RouteActivity a = openRoute();
        // Still finishing from the missing licence; the test works through its views regardless.
        assertTrue(a.isFinishing());

        TableLayout list = a.findViewById(R.id.roueteClcardList);
        TableRow first = (TableRow) list.getChildAt(1); // child 0 is the header
        // Tapping the row asks for confirmation; its positive button starts the visit and moves to
        // tab 1.
        first.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(((TextView) a.findViewById(R.id.tvClName)).getText().toString().startsWith("Ornek Market Ltd."));
        assertEquals(1, a.tabHost.getCurrentTab());
        ((EditText) a.findViewById(R.id.etVisitContent)).setText("Siparis alindi");
        a.findViewById(R.id.btVisitFinish).performClick();

        // The stored visit must carry TRCODE 71, customer 1, route 1, salesman 1 and the typed
        // content.
        int ref = (int) number(db, "SELECT LOGICALREF FROM BSVISIT WHERE TRCODE=71 AND CLIENTREF=1 AND ROUTEREF=1"
                + " AND SALESMANREF=1 AND VISITCONTENT='Siparis alindi'");
        assertEquals(40.97, number(db, "SELECT LATITUDE FROM BSVISIT WHERE LOGICALREF=" + ref), 1e-9);
        // A BS_TRANSFER row with status 0 for that visit queues it; finishing also returns to tab
        // 0.
        assertEquals(0, number(db, "SELECT STATUS FROM BS_TRANSFER WHERE TABLENAME='BSVISIT' AND REFERANSNR=" + ref), 0);
        assertEquals(0, a.tabHost.getCurrentTab());
    }

    /** The work-info screen's row of parameter num (its tag's col1). */
    static TableRow workRow(WorkActivity a, String num) throws Exception {
        TableLayout table = a.findViewById(R.id.tlWorklist);
        // Starts at 1 to skip the header; each row's tag is a JSONObject whose col1 holds the
        // parameter number.
        for (int i = 1; i < table.getChildCount(); i++) {
            TableRow r = (TableRow) table.getChildAt(i);
            if (((JSONObject) r.getTag()).getString("col1").equals(num)) return r;
        }
        // Fails the test instead of returning null when no row matches.
        throw new AssertionError("no work-info row " + num);
    }

    @Test
    public void workInfoValueChangedAndSavedIsReadBack() throws Exception {
        WorkActivity a = Robolectric.buildActivity(WorkActivity.class).setup().get();
        TableRow row = workRow(a, "53"); // Vade Gun Sayisi, 30
        row.performClick();
        EditText text = a.findViewById(R.id.etWorkText);
        // Clicking a row loads its value into etWorkText.
        assertEquals("30", text.getText().toString());
        text.setText("45");
        a.findViewById(R.id.btWorkSave).performClick();

        // The saved value is read back from the database and also shown in the row's fourth
        // column.
        assertEquals("45", db.getWorkInfoText(53));
        assertEquals("45", ((TextView) row.getChildAt(3)).getText().toString());
    }

    /** A work-info entry without a value shows an empty cell; the rows after it are still listed. */
    @Test
    public void workInfoEntryWithoutAValueKeepsTheRowsAfterIt() throws Exception {
        // The column comes from getWorkValueColumn, so the NULL lands in the column the screen
        // reads.
        db.getWritableDatabase().execSQL("UPDATE BS_TERMINAL_WORKINFO SET " + db.getWorkValueColumn() + "=NULL WHERE MESSAGE_NUM=53");
        WorkActivity a = Robolectric.buildActivity(WorkActivity.class).setup().get();

        assertEquals("", ((TextView) workRow(a, "53").getChildAt(3)).getText().toString().trim());
        // workRow throws if parameter 86, listed after 53, is missing.
        workRow(a, "86");
    }

    /** Values the head office sets (COMBOORTEXT 'C'), such as the route licence 86, cannot be saved on the device. */
    @Test
    public void headOfficeWorkValueCannotBeSaved() throws Exception {
        WorkActivity a = Robolectric.buildActivity(WorkActivity.class).setup().get();
        workRow(a, "86").performClick();

        // Parameter 86 loads HAYIR, and its save button is disabled.
        assertEquals("HAYIR", ((EditText) a.findViewById(R.id.etWorkText)).getText().toString());
        assertFalse(a.findViewById(R.id.btWorkSave).isEnabled());
    }

    @Test
    public void tappedMessageIsMarkedRead() throws Exception {
        // Has the server queue one BS_TERMINAL_SHORTMESSAGE for this device; syncOnce then brings
        // it into SHORTMESSAGE.
        server.get("/stub/queue?machine_id=" + TestSupport.DEVICE_ID + "&content=BS_TERMINAL_SHORTMESSAGE");
        TestSupport.syncOnce();
        ShortActivity a = Robolectric.buildActivity(ShortActivity.class).setup().get();
        idle();
        ListView list = a.findViewById(R.id.ShortMessagelist);
        assertEquals(1, list.getAdapter().getCount());
        int id = ((ShortActivity.ShortMessage) list.getAdapter().getItem(0)).messageId;
        // READ starts at 0 and the tap on the message text sets it to 1.
        assertEquals(0, number(db, "SELECT READ FROM SHORTMESSAGE WHERE MESSAGEID=" + id), 0);
        list.getChildAt(0).findViewById(R.id.tvMessageText).performClick();

        assertEquals(1, number(db, "SELECT READ FROM SHORTMESSAGE WHERE MESSAGEID=" + id), 0);
    }
}

/*
 * Drives HomeActivity through Robolectric against the downloaded test database, with the real
 * login dialog, tile grid, draft prompt, overflow menu and exit. Each test starts the activity
 * with start(), logs in with login(), then checks the static HomeActivity.currentUser, the tile
 * ids read by tiles(), BS_TRANSFER rows read by status(), toasts and dialogs. setUp runs before
 * every test, so each one starts with an empty user, storage permission granted and no
 * MobileSales/Menu.xml on external storage. login() reads whatever dialog was shown last, so it
 * only works right after start() or another step that shows the login dialog.
 */
package com.lanterex.commerce;

import static com.lanterex.commerce.TestSupport.idle;
import static com.lanterex.commerce.TestSupport.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.DragEvent;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.data.ClientRecord;
import app.data.SalesmanInfo;
import app.data.SerializeStorage;

/** The start screen with the real login, grid, drafts, overflow menu and exit. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends TestSupport.DownloadedDbTest {
    /** The downloaded database with nobody logged in (the base logs S001 in): the tests log in through HomeActivity's dialog. */
    @Before
    public void setUp() {
        // currentUser is static, so the salesman the base class logs in would otherwise still be
        // set; an empty SalesmanInfo makes the login dialog the only way in.
        HomeActivity.currentUser = new SalesmanInfo();
        // Granted before start(), because without it setup stops at a permission request and no
        // login dialog appears; setupWaitsForStoragePermission denies it again to test that path.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // File.delete just returns false when the file is absent, so this clears any Menu.xml an
        // earlier test wrote without failing on the first run.
        new File(Environment.getExternalStorageDirectory(), "MobileSales/Menu.xml").delete();
    }

    /**
     * setup() takes the activity through create, start and resume; idle() then runs the posted
     * main-looper work, so the login dialog and the grid exist before the caller looks.
     */
    private static ActivityController<HomeActivity> start() {
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        return c;
    }

    /**
     * Returns the dialog so a test can check isShowing(): a refused login leaves it open, an
     * accepted one closes it.
     */
    private static Dialog login(String user, String password) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtUname)).setText(user);
        ((EditText) dialog.findViewById(R.id.txtPwd)).setText(password);
        dialog.findViewById(R.id.btnLogin).performClick();
        idle();
        return dialog;
    }

    /**
     * Ids come out in adapter order, so comparing with List.of checks both which tiles are shown
     * and their order.
     */
    private static List<Integer> tiles(HomeActivity a) {
        Adapter adapter = ((GridView) a.findViewById(R.id.gridview)).getAdapter();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) ids.add(((ClientRecord) adapter.getItem(i)).id);
        return ids;
    }

    /**
     * Reads STATUS of the BS_TRANSFER row whose ID is given; used to see whether allSend changed a
     * queued row.
     */
    private int status(int id) {
        return db.queryInt("BS_TRANSFER", "STATUS", "ID=?", new String[]{String.valueOf(id)});
    }

    @Test
    public void seededSalesmanLogsInAndGridShows() {
        // With CRYPT gone the login must add the column back and mark S002's password as
        // encrypted, which the asserts below check.
        db.execSql("ALTER TABLE LG_SLSMAN DROP COLUMN CRYPT"); // the ERP's table as it comes: no CRYPT, plain passwords
        // The login below succeeds with "4321", the value written to S002's SPECODE here.
        db.execSql("UPDATE LG_SLSMAN SET SPECODE='4321' WHERE CODE='S002'");
        HomeActivity a = start().get();
        Dialog dialog = login("S002", "4321");

        assertFalse(dialog.isShowing());
        assertEquals(2, HomeActivity.currentUser.ref);
        assertEquals("S002", HomeActivity.currentUser.code);
        assertEquals(2, HomeActivity.currentUser.userId);
        assertTrue(db.hasColumn("LG_SLSMAN", "CRYPT"));   // schema migration ran
        assertEquals(1, db.queryInt("LG_SLSMAN", "CRYPT", "LOGICALREF=2", null));  // stored password now encrypted
        assertEquals("S002", app.data.AppSettings.Holder.instance.getProperty("AppUserName"));
        assertEquals(List.of(1, 8, 16, 19, 26, 50, 51), tiles(a));
    }

    @Test
    public void setupWaitsForStoragePermission() {
        shadowOf(TestSupport.app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity a = start().get();
        assertNull(ShadowDialog.getLatestDialog());
        // Request code 0 is the one passed back in onRequestPermissionsResult just below.
        assertEquals(0, shadowOf(a).getLastRequestedPermission().requestCode);

        a.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        // Granting runs the setup that was waiting: the login dialog shows and the grid already
        // holds its seven tiles.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());  // setupData: the login
        assertEquals(7, tiles(a).size());
    }

    @Test
    public void wrongPasswordIsRefused() {
        start();
        // A wrong password leaves the dialog open, currentUser.ref at 0 and a "Kullanıcı geçersiz"
        // toast.
        Dialog dialog = login("S001", "yanlis");

        assertTrue(dialog.isShowing());
        assertEquals(0, HomeActivity.currentUser.ref);
        assertEquals("Kullanıcı geçersiz", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fullDownloadForcesNewLogin() {
        HomeActivity a = start().get();
        Dialog first = login("S001", "1234");
        // Set after the login, so the next tile click finds it; the click must bring up a fresh
        // login dialog instead of starting an activity.
        db.execSql("UPDATE BS_DEFINITION SET FULLGET=1");   // what the full download sets

        GridView grid = a.findViewById(R.id.gridview);
        // Position is tile 51's index in the grid and the id is 51 itself, matching what a real
        // tap would pass.
        grid.performItemClick(null, tiles(a).indexOf(51), 51);

        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(first, again);
        assertTrue(again.isShowing());
        assertNotNull(again.findViewById(R.id.btnLogin));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void addedAndRemovedTilesStayAfterRestart() {
        ActivityController<HomeActivity> c = start();
        login("S001", "1234");
        HomeActivity a = c.get();

        a.findViewById(R.id.ivIconAdd).performClick();          // btnIconAdd: "Menu Seçim"
        AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        for (TableRow row : views(shadowOf(choose).getView(), TableRow.class)) {
            // Each row of the "Menu Seçim" list holds the checkbox at child 0 and the tile id at
            // child 1; only the row for 52 is checked.
            if (((TextView) row.getChildAt(1)).getText().toString().equals("52")) ((CheckBox) row.getChildAt(0)).setChecked(true);
        }
        choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(tiles(a).contains(52));

        // A drop on the delete icon carrying the plain-text id "50" removes tile 50.
        ClipData data = new ClipData("50", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, new ClipData.Item("50"));
        a.findViewById(R.id.ivIconDel).dispatchDragEvent(
                DragEvent.obtain(DragEvent.ACTION_DROP, 0, 0, 0, 0, 0, null, data.getDescription(), data, null, null, true));
        idle();

        // The activity is destroyed and a new one started, so the expected list (50 gone, 52 added
        // at the end) shows the changes were kept.
        c.pause().stop().destroy();
        HomeActivity again = start().get();
        assertEquals(List.of(1, 8, 16, 19, 26, 51, 52), tiles(again));
    }

    @Test
    public void draftIsOfferedToOpenAndDelete() throws Exception {
        File dir = new File(SerializeStorage.getInstance().directoryPath);
        dir.mkdirs();
        // The asserts below show the name's parts read as document "ORFICHE", Trcode 1 and client
        // ref 12; the trailing "null" and "1" are not checked.
        File draft = new File(dir, "ORFICHE_1_12_null_1.json");
        assertTrue(draft.createNewFile());
        HomeActivity a = start().get();
        login("S001", "1234");

        // After a login with a draft file present, the activity's current dialog is the "Yarım
        // Kalmış Belgeler!" prompt.
        AlertDialog drafts = a.currentDialog;
        assertEquals("Yarım Kalmış Belgeler!", shadowOf(drafts).getTitle().toString());
        List<Button> buttons = views(shadowOf(drafts).getView(), Button.class);
        buttons.get(0).performClick();                           // OKU
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(OrderEnterActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("ORFICHE", intent.getStringExtra("DOC"));
        assertEquals(1, intent.getShortExtra("Trcode", (short) 0));
        assertEquals(12, intent.getIntExtra("clcard_logicalref", 0));
        assertEquals(draft.getName(), intent.getStringExtra("SerializeFileName"));

        buttons.get(1).performClick();                           // SİL
        assertFalse(draft.exists());
    }

    @Test
    public void allSendRequeuesUnsentDocuments() {
        HomeActivity a = start().get();
        login("S001", "1234");
        // With setting 21 on MANUEL, allSend sets the row at status -1 back to 0 and leaves the
        // row at status 3 as it is.
        db.execSql("UPDATE BS_TERMINAL_WORKINFO SET WORKVALUE='MANUEL' WHERE MESSAGE_NUM=21"); // shipped OTOMATIK
        db.execSql("INSERT INTO BS_TRANSFER (ID, REFERANSNR, TABLENAME, STATUS) VALUES (1, 10, 'ORFICHE', -1)");
        db.execSql("INSERT INTO BS_TRANSFER (ID, REFERANSNR, TABLENAME, STATUS) VALUES (2, 11, 'INVOICE', 3)");

        assertTrue(shadowOf(a).clickMenuItem(R.id.allSend));

        assertEquals(0, status(1));
        assertEquals(3, status(2));
        assertEquals("Aktarılmamış iletilecek.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void allSendLeavesQueueAloneInAutomaticMode() {
        HomeActivity a = start().get();
        login("S001", "1234");
        // setting 21 as shipped: OTOMATIK
        db.execSql("INSERT INTO BS_TRANSFER (ID, REFERANSNR, TABLENAME, STATUS) VALUES (1, 10, 'ORFICHE', -1)");

        // Setting 21 left at OTOMATIK: the queued row keeps status -1 and only a toast is shown.
        shadowOf(a).clickMenuItem(R.id.allSend);

        assertEquals(-1, status(1));
        assertEquals("Gönderim Şekli Otomatik!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitClearsUser() {
        HomeActivity a = start().get();
        login("S001", "1234");

        // The shutdown icon asks for confirmation; only the positive button clears currentUser to
        // ref 0 and code "" and finishes the activity.
        a.findViewById(R.id.ivIconShutdown).performClick();     // downBtn
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(0, HomeActivity.currentUser.ref);
        assertEquals("", HomeActivity.currentUser.code);
        assertTrue(a.isFinishing());
    }
}

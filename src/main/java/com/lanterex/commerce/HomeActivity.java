/*
 * Runs the app's home screen: a grid of menu entries read from a Menu.xml file under the
 * MobileSales folder, a login dialog, and a set of option-menu actions. onCreate registers four
 * broadcast receivers and asks for storage permission. setupData then runs, either at once or from
 * onRequestPermissionsResult, and it creates the folder, asks for login and builds the grid. A
 * successful login first brings the local SQLite schema up to date, then stores the matched
 * salesman in the static currentUser. Most handlers read currentUser before opening anything,
 * where a ref of 0 means no one is logged in. The receivers update the message line, the progress
 * bar and the option-menu icons from background broadcasts, and one of them restarts the process.
 */
package com.lanterex.commerce;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import app.support.permission.PermissionRunnable;

import app.common.PrintHelper;

import app.util.StringUtils;

import app.ui.DbHelper;
import app.ui.FileDeleteListener;
import app.ui.MessageQueueCallback;
import app.ui.OpenOrderListener;
import app.ui.OrderListener;
import app.ui.PostMode;
import app.ui.QueryTask;
import app.ui.ResultClearListener;

import app.data.AesCipher;
import app.data.AppSettings;
import app.data.ClientRecord;
import app.data.SelectionDialog;
import app.data.LocationTracker;
import app.data.MasterMenuFilter;
import app.data.MenuManager;
import app.data.ReportAdapter;
import app.data.SalesmanInfo;
import app.data.SerializeStorage;

import com.lanterex.commerce.Class.MyGridView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Also serves as the OrderListener passed to SelectionDialog, so a choice in a sub-menu comes back
 * through accept and is routed the same way as a tap on the grid.
 */
public class HomeActivity extends Activity implements OrderListener {
    /**
     * Created and registered in onCreate, unregistered in onDestroy; the three receiver fields
     * below follow the same pairing, so a new receiver must be added in both places.
     */
    public OutputReceiver outputReceiver;
    public StatusReceiver statusReceiver;
    public ProgressReceiver progressReceiver;
    /**
     * Shared by ProgressReceiver, which shows and fills it, and the login handler, which hides it
     * before the schema update.
     */
    public ProgressBar progressBar;
    public TextView downRateView;
    /**
     * Holds the pending-documents dialog built after a successful login; it is replaced each time
     * that dialog is shown.
     */
    public android.app.AlertDialog currentDialog = null;
    /**
     * Static starting colour used by onCreate, which runs before any loadAppColor call.
     * loadAppColor overwrites it from settings, with a different fallback value when the setting
     * is missing.
     */
    public static String appColor = "#3cb879";
    public TextView messageView;
    /**
     * Set only in onCreateOptionsMenu; StatusReceiver reads it, so it must exist before a status
     * broadcast arrives.
     */
    public Menu optionsMenu;
    public RestartReceiver restartReceiver;
    /**
     * Static, so the logged-in salesman survives when the activity is recreated. Every guard in
     * this class treats ref == 0 as logged out, and onBackPressed resets it on exit.
     */
    public static SalesmanInfo currentUser = new SalesmanInfo();

    @Override
    public void accept(Object item) {
        if (item != null) {
            MenuManager menuDAO = new MenuManager();
            ClientRecord clientRecord = (ClientRecord) item;

            List<ClientRecord> alt;
            // Both names refer to the same list; an empty result means the entry is a leaf.
            List<ClientRecord> ust = alt = menuDAO.findByMasterId(clientRecord.id);
            if (alt.size() != 0) {
                new SelectionDialog(HomeActivity.this, HomeActivity.this).show(ust, clientRecord.code);
            } else {
                openItem(clientRecord);
            }
        }
    }


    /**
     * Shared start-up step, reached from onCreate when storage permission is already held or from
     * onRequestPermissionsResult once it is granted. The folder is created before setupGrid,
     * because setupGrid may write Menu.xml into it.
     */
    public void setupData() {
        File mdirFolder = new File(StringUtils.buildPath(new StringBuilder(), "/MobileSales"));
        if (!mdirFolder.exists()) {
            mdirFolder.mkdir();
        }

        // The login dialog is only shown here; the title and grid are built right away and do not
        // wait for the login to finish.
        if (currentUser.ref == 0)
            showLogin();

        updateTitle();
        setupGrid();

    }


    /**
     * Lets a user with right code 58 choose which menus appear on the grid. It shows one checkbox
     * per default menu, pre-ticked when the entry is already in Menu.xml. On OK, the ticked
     * entries are written back to Menu.xml and the grid is rebuilt.
     */
    public void btnIconAdd(android.view.View view) {

        final DbHelper dbHelper = DbHelper.getInstance(this);
        if (dbHelper.hasUserRight(currentUser.code, 58, 0)) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            final LinearLayout linearLayout = new LinearLayout(this);
            final TableLayout table = new TableLayout(this);
            final ScrollView scroll = new ScrollView(this);
            LinearLayout.LayoutParams layoutParam =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            linearLayout.setOrientation(LinearLayout.VERTICAL);

            linearLayout.setLayoutParams(layoutParam);
            linearLayout.setGravity(Gravity.CLIP_VERTICAL);
            linearLayout.setPadding(2, 2, 2, 2);

            TextView tv3 = new TextView(this);
            tv3.setText("Menu Seçim");
            tv3.setPadding(40, 40, 40, 40);
            tv3.setGravity(Gravity.CENTER);
            tv3.setTextSize(20);

            // The full list of default menus is the choice set; menuList is what Menu.xml
            // currently holds and only decides which boxes start ticked.
            List<ClientRecord> ust = new MenuManager().createDefaultMenus();
            List<ClientRecord> menuList = new MenuManager().loadMenuXml();

            // aktif menuleri işaretleme ...
            int i = 0;
            int clrIndex = Color.BLACK;
            // Declared outside the button handler so the OK listener can collect into it; a new
            // list is made each time the dialog is built.
            final List<ClientRecord> mnList = new ArrayList<ClientRecord>();
            while (i < ust.size()) {
                TableRow row = new TableRow(this);
                CheckBox chbox = new CheckBox(this);
                chbox.setGravity(Gravity.LEFT);
                chbox.setText(ust.get(i).code);
                // Matches by id with equals. For example, default menus with ids 2, 27 and 50
                // against a saved list of 27 and 50 leave only the first box unticked.
                for (int j = 0; j < menuList.size(); j++) {// IsActive
                    if (ust.get(i).id.equals(menuList.get(j).id)) {
                        chbox.setChecked(true);
                        break;
                    }
                }
                row.addView(chbox);
                clrIndex = clrIndex == Color.BLACK ? Color.DKGRAY : Color.BLACK;
                TextView label = new TextView(this);
                // The checkbox shows the menu code, so the id is carried in this hidden second
                // cell for the OK handler to read back.
                label.setText(String.valueOf(ust.get(i).id));
                label.setVisibility(View.INVISIBLE);
                row.addView(label);
                table.addView(row);
                i++;
            }

            scroll.addView(table);
            builder.setView(scroll);
            builder.setCustomTitle(tv3);
            builder.setCancelable(false);
            builder.setNegativeButton("İptal", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    table.removeAllViews();
                    scroll.removeAllViews();
                    dialog.cancel();
                }
            });
            builder.setPositiveButton("Tamam", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Reads each row in the order the rows were built: child 0 must be the
                    // checkbox and child 1 the id label, so changing the addView order above
                    // breaks this cast.
                    int i = 0;
                    while (i < table.getChildCount()) {
                        TableRow tr = (TableRow) table.getChildAt(i);
                        CheckBox cBox = (CheckBox) tr.getChildAt(0);
                        TextView clU = (TextView) tr.getChildAt(1);
                        if (cBox.isChecked()) {
                            // Each ticked id is reloaded through MenuManager.findById rather than
                            // reused from the list above, and it is parsed with Integer.valueOf
                            // from the label text.
                            mnList.add(new MenuManager().findById(Integer.valueOf(clU.getText().toString())));
                        }
                        i++;
                    }
                    // When nothing is ticked, Menu.xml is left as it was and the grid is not
                    // rebuilt, so this dialog cannot produce an empty menu.
                    if (mnList.size() > 0) {
                        new MenuManager().saveMenuXml(mnList);
                        setupGrid();
                    }
                    table.removeAllViews();
                    scroll.removeAllViews();
                    dialog.dismiss();
                }
            });
            android.app.AlertDialog alertDialog = builder.create();
            alertDialog.show();

        } else {
            PrintHelper.showToast(this, "Yetkiniz Bulunmamaktadır. !!!");
        }
    }

    /**
     * Routes a leaf menu entry by its id. Ids 27, 52 and 53 go to the button handlers, which run
     * their own sync, login and rights checks. Ids 2, 51, 64 and 50 open a fixed activity, and any
     * other id is handed to MenuManager.openMenu. startActivity at the end is reached only from
     * the cases that break out of the switch.
     */
    public void openItem(ClientRecord clientRecord) {
        Intent itemIntent = null;
        final DbHelper dbHelper = DbHelper.getInstance(this);
        switch (clientRecord.id) {
            case 27:
                customersBtn(null);
                return;
            case 52:
                reportsBtn(null);
                return;
            case 53:
                orderBtn(null);
                return;
            case 2:
                // Ids 2 and 51 quietly do nothing when no salesman is logged in; no toast or login
                // dialog is shown.
                if (currentUser.ref == 0) {
                    return;
                }
                itemIntent = new Intent(getApplicationContext(), MaterialsActivity.class);
                // Opens the materials list in plain browse mode: not selecting for another screen,
                // no group filter, and a fiche reference of -1 with an empty document.
                itemIntent.putExtra("SelectFor", false);
                itemIntent.putExtra("grpCode", "");
                itemIntent.putExtra("FicheReference", -1);
                itemIntent.putExtra("DOC", "");
                break;
            case 51:
                if (currentUser.ref == 0) {
                    return;
                }
                itemIntent = new Intent(this, SeePriceActivity.class);
                break;
            case 64:
                itemIntent = new Intent(getApplicationContext(), InvoiceCheckActivity.class);
                break;
            case 50:
                // Id 50 needs right code 42, the fine-location permission, and a LocationTracker
                // that reports its location as available, in that order; each failure shows a
                // toast and returns.
                if (dbHelper.hasUserRight(currentUser.code, 42, 0)) {

                    boolean granted = true;
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED) {
                            // The request is only fired off here and this tap still returns.
                            // onRequestPermissionsResult has no case for request code 1, so after
                            // granting, the user has to tap the entry again.
                            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    1);
                            granted = false;
                        }
                    }
                    if (!granted) {
                        PrintHelper.showToast(this, "Konum erişim yetkisi gerekli! ");
                        return;
                    }
                    LocationTracker gpsTracker = new LocationTracker(this);
                    if (gpsTracker.locationAvailable == false) {
                        PrintHelper.showToast(this, "Cihazın konumunu açtıktan sonra tekrar deneyiniz!");
                        return;
                    }
                    itemIntent = new Intent(getApplicationContext(), RouteActivity.class);
                    break;
                } else {
                    PrintHelper.showToast(this, "Kayıt Ekleme Yetkiniz Bulunmamaktadır. !!!");
                    return;
                }
            default: {
                new MenuManager().openMenu(this, clientRecord);
                return;
            }

        }
        startActivity(itemIntent);
    }


    /**
     * Reads appColorCode from the app settings. Any exception, such as a missing property whose
     * null value fails on toString, leaves appColor at "#3c7db8" rather than at the field's
     * starting value.
     */
    public void loadAppColor() {
        try {
            String settingStr = AppSettings.Holder.instance.properties
                    .getProperty("appColorCode").toString();
            appColor = settingStr;
        } catch (Exception e1) {
            appColor = "#3c7db8";
        }
    }


    /**
     * Builds the grid from Menu.xml, first seeding the file when it does not exist. Tapping an
     * entry opens it, and a long press starts a drag that can be dropped on the delete icon. A
     * drop rewrites Menu.xml and calls this method again, which replaces the adapter and all the
     * listeners.
     */
    public void setupGrid() {
        String path = StringUtils.buildPath(new StringBuilder(), "/MobileSales/");
        String xmlPath = StringUtils.concat(path, "/Menu.xml");
        File xmlFile = new File(xmlPath);

        // First run only: the default menus are narrowed by MasterMenuFilter through
        // PrintHelper.filterList, and the result becomes the initial Menu.xml.
        if (!xmlFile.exists()) {
            MenuManager menuDAO = new MenuManager();
            MenuManager masterDAO = new MenuManager();

            List<ClientRecord> ust = new MenuManager().createDefaultMenus();
            MasterMenuFilter xCustomer = new MasterMenuFilter(masterDAO);
            List<ClientRecord> menuList = PrintHelper.<ClientRecord>filterList(ust, xCustomer);
            menuDAO.saveMenuXml(menuList);
        }

        List<ClientRecord> menuList = new MenuManager().loadMenuXml();
        GridView gridView = (MyGridView) findViewById(R.id.gridview);
        gridView.setAdapter(new ReportAdapter(this, menuList));
        gridView
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
                        // Drags carry only the menu id as text; the drop handler on the delete
                        // icon parses it back with Integer.valueOf.
                        ClientRecord item = (ClientRecord) parent.getItemAtPosition(position);

                        String data = String.valueOf(item.id);

                        ClipData.Item item1 = new ClipData.Item(data);

                        ClipData dragData = new ClipData(data, new String[]{"text/plain"}, item1);
                        View.DragShadowBuilder myShadow = new View.DragShadowBuilder(view);
                        // The pressed cell is passed as the drag's local state and also builds the
                        // drag shadow.
                        view.startDrag(dragData, myShadow, view, 0);
                        return true;

                    }
                });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                ClientRecord item = (ClientRecord) parent.getItemAtPosition(position);
                // The order of the checks matters: a running full sync blocks everything, and then
                // a missing login, a null DbHelper or a pending full get reopens the login dialog
                // instead of the menu.
                if (MyApplication.syncing) {
                    PrintHelper.showToast(HomeActivity.this, "Ful çekim yapılıyor");
                    return;
                }
                DbHelper dbHelper = DbHelper.getInstance(HomeActivity.this);
                if (currentUser.ref == 0 || dbHelper == null || dbHelper.isFullGet()) {
                    showLogin();
                    return;
                }

                // menu in a menu
                List<ClientRecord> alt;
                // Same branching as accept: entries with child menus open a SelectionDialog titled
                // with the entry code, and leaves go to openItem.
                List<ClientRecord> ust = alt = new MenuManager().findByMasterId(item.id);
                if (alt.size() != 0) {
                    new SelectionDialog(HomeActivity.this, HomeActivity.this).show(ust, item.code);
                } else {
                    openItem(item);
                }
            }
        });

        ImageView ivIconAdd = (ImageView) findViewById(R.id.ivIconAdd);
        ivIconAdd.setOnTouchListener(
                new android.view.View.OnTouchListener() {
                    @Override
                    public boolean onTouch(android.view.View v, MotionEvent event) {

                        // Returns false so the touch is not consumed and the view's other handlers
                        // still receive it.
                        return false;
                    }
                });

        ImageView ivIconDel = (ImageView) findViewById(R.id.ivIconDel);
        ivIconDel.setOnDragListener(new android.view.View.OnDragListener() {
            @Override
            public boolean onDrag(android.view.View v, DragEvent event) {
                final int action = event.getAction();
                // The method returns true for every action, including ACTION_DRAG_STARTED. Without
                // that, the icon would not receive the enter, exit and drop events of the drag.
                switch (action) {

                    case DragEvent.ACTION_DRAG_STARTED:
                        //do nothing.
                        break;
                    case DragEvent.ACTION_DRAG_ENTERED:
                        // Red while a dragged entry hovers over the icon; the ended and exited
                        // cases set the background back to white.
                        v.setBackgroundColor(Color.RED);
                        break;
                    case DragEvent.ACTION_DRAG_ENDED:
                    case DragEvent.ACTION_DRAG_EXITED:
                        v.setBackgroundColor(Color.WHITE);
                        break;
                    case DragEvent.ACTION_DROP:
                        // Removes the dropped id from the saved menu. For example, saved ids 2, 27
                        // and 50 with 27 dropped leave 2 and 50. If the dropped entry is the only
                        // one left, the list is empty, nothing is saved, and the grid reloads
                        // unchanged.
                        ClipData.Item item = event.getClipData().getItemAt(0);
                        String dragData = (String) item.getText();
                        Integer mnClick = Integer.valueOf(dragData);

                        List<ClientRecord> ust = new MenuManager().loadMenuXml();
                        final List<ClientRecord> mnList = new ArrayList<ClientRecord>();
                        for (ClientRecord tmx : ust) {
                            if (!tmx.id.equals(mnClick)) {
                                mnList.add(new MenuManager().findById(tmx.id));
                            }
                        }
                        if (mnList.size() > 0) {
                            new MenuManager().saveMenuXml(mnList);
                        }
                        setupGrid();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Shows the login dialog. The login button upgrades the local schema, checks the salesman
     * against LG_SLSMAN, sets currentUser and the title, and then offers any unfinished saved
     * documents. A failed check keeps the dialog open with a toast.
     */
    public void showLogin() {
        // Called first so Color.parseColor below tints the buttons with the current setting rather
        // than the static default.
        loadAppColor();
        final Dialog dialog = new Dialog(HomeActivity.this);
        dialog.setContentView(R.layout.signup);
        dialog.setTitle("Giriş Yap");
        final EditText txtUser = (EditText) dialog.findViewById(R.id.txtUname);
        final EditText txtPwd = (EditText) dialog.findViewById(R.id.txtPwd);
        Button button2 = (Button) dialog.findViewById(R.id.btnCancel);
        button2.getBackground().setColorFilter(Color.parseColor(appColor), PorterDuff.Mode.SRC_OVER);
        button2.setTextColor(Color.WHITE);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button button = (Button) dialog.findViewById(R.id.btnLogin);
        button.getBackground().setColorFilter(Color.parseColor(appColor), PorterDuff.Mode.SRC_OVER);
        button.setTextColor(Color.WHITE);
        try {
            // Pre-fills the last user name saved in AppSettings; if none is stored, the exception
            // is swallowed and the field stays empty.
            txtUser.setText(AppSettings.Holder.instance.properties
                    .getProperty("AppUserName").toString());
        } catch (Exception e1) {
        }
        button.setOnClickListener(new View.OnClickListener() //render popup button click listener
        {
            @Override
            public void onClick(View v) {
                boolean loggedIn = false;
                if (txtUser.getText().toString().equals("ADMIN") &&
                        txtPwd.getText().toString().equals("<ADMIN_PASSWORD>"))
                {
                    currentUser.ref = 0;
                    currentUser.userId = 0;
                    currentUser.code = txtUser.getText().toString().trim();
                    currentUser.cyphCode = "";
                    currentUser.position = -1;
                    loggedIn = true;
                }
// Normal Data Flow
                if (!loggedIn) {
                    DbHelper db = DbHelper.getInstance(HomeActivity.this);

                    // CREATE TABLE IF NOT EXISTS makes each of these statements a no-op on later
                    // logins; only a missing table is created.
                    db.getWritableDatabase() //varyantlar
                            .execSQL("CREATE TABLE IF NOT EXISTS VARIANT (LOGICALREF integer primary key autoincrement, " +
                                    "ITEMREF int , CARDTYPE smallint, CODE nvarchar(25), " +
                                    "NAME nvarchar(51), ACTIVE smallint, UNITSETREF int)");
                    db.getWritableDatabase() // temsilci tanimlar
                            .execSQL("CREATE TABLE IF NOT EXISTS L_SHPAGENT (LOGICALREF integer primary key autoincrement, " +
                                    "CODE nvarchar(25), TITLE nvarchar(51) )");
                    db.getWritableDatabase()
                            .execSQL("CREATE TABLE IF NOT EXISTS BS_TERMINAL_IMAGE (LOGICALREF integer primary key autoincrement, " +
                                    "NAME nvarchar(255), DATA image)");
                    db.getWritableDatabase() // servis kartlari
                            .execSQL("CREATE TABLE IF NOT EXISTS SRVCARD (LOGICALREF integer primary key autoincrement, " +
                                    "ACTIVE smallint, CARDTYPE smallint, CODE nvarchar(17), " +
                                    "DEFINITION_ nvarchar(51), SPECODE nvarchar(11), VAT float, RETURNVAT float, " +
                                    "UNITSETREF int, CYPHCODE nvarchar(11)) ");
                    db.getWritableDatabase() // karakterizasyon atama
                            .execSQL("CREATE TABLE IF NOT EXISTS CHARASGN (LOGICALREF integer primary key autoincrement, " +
                                    "ITEMREF int, CHARCODEREF int, CHARVALREF int, LINENR smallint )");
                    db.getWritableDatabase() // karakterizasyon kodu
                            .execSQL("CREATE TABLE IF NOT EXISTS CHARCODE (LOGICALREF integer primary key autoincrement, " +
                                    "CODE nvarchar(25), NAME nvarchar(51) )");
                    db.getWritableDatabase() // karakterizasyon degerleri
                            .execSQL("CREATE TABLE IF NOT EXISTS CHARVAL (LOGICALREF integer primary key autoincrement, " +
                                    "CODE nvarchar(25), NAME nvarchar(51), CHARCODEREF int, VALNO smallint )");
                    db.getWritableDatabase() // short messages
                            .execSQL("CREATE TABLE IF NOT EXISTS SHORTMESSAGE (MESSAGEID int, MESSAGEEXP nvarchar(255), " +
                                    "DATE_ DateTime, READ smallint )");

                    db.getWritableDatabase() // salesman matchup
                            .execSQL("CREATE TABLE IF NOT EXISTS LG_SLSMAN (LOGICALREF integer primary key autoincrement, " +
                                    "CODE nvarchar(255), SPECODE nvarchar(255), CRYPT smallint)");


                    // Each column is added only when hasColumn says it is missing, so repeated
                    // logins change nothing. The try blocks keep one failure, such as a missing
                    // table, from stopping the blocks after it.
                    try {
                        if (!db.hasColumn("BS_DEFINITION", "THEDEALER")) {
                            db.getWritableDatabase().execSQL("ALTER TABLE BS_DEFINITION ADD THEDEALER SMALLINT DEFAULT(0)");
                        }
                    } catch (Exception e2) {
                    }
                    try {
                        if (!db.hasColumn("LG_SLSMAN", "CRYPT")) {
                            db.getWritableDatabase().execSQL("ALTER TABLE LG_SLSMAN ADD CRYPT smallint DEFAULT 0");
                        }
                    } catch (Exception e2) {
                    }

                    try {
                        if (!db.hasColumn("BS_DEFINITION", "WORKINFOID")) {
                            db.getWritableDatabase()
                                    .execSQL("ALTER TABLE BS_DEFINITION ADD COLUMN WORKINFOID int default 1");
                        }
                    } catch (Exception e) {
                    }

                    try {
                        // The loop form adds several columns to one table. A failure on any column
                        // exits the loop, and the remaining columns are tried again on the next
                        // login.
                        final String[] flds = new String[] {"WORKVALUE2","WORKVALUE3"};
                        for (String fld:flds) {
                            if (!db.hasColumn("BS_TERMINAL_WORKINFO", fld)) {
                                db.execSql("ALTER TABLE BS_TERMINAL_WORKINFO ADD " + fld + " NCHAR(25) default ''");
                            }
                        }
                    } catch (Exception e) {
                    }
                    try {
                        final String[] flds = new String[] {"COMPRESSPAGE","TEXTSIZE_"};
                        for (String fld:flds) {
                            if (!db.hasColumn("BS_TERMINAL_FORMHEAD", fld)) {
                                db.execSql("ALTER TABLE BS_TERMINAL_FORMHEAD ADD " + fld + " SMALLINT default 0");
                            }
                        }
                    } catch (Exception e) {
                    }

                    try {
                        if (!db.hasColumn("BS_TERMINAL_QUERYS", "CYPHCODE")) {
                            db.getWritableDatabase()
                                    .execSQL("ALTER TABLE BS_TERMINAL_QUERYS ADD COLUMN CYPHCODE varchar(11) default ''");
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (!db.hasColumn("BSVISIT", "NONVISIT")) {
                            db.getWritableDatabase()
                                    .execSQL("ALTER TABLE BSVISIT ADD NONVISIT smallint");
                        }
                    } catch (Exception e) {

                    }
                    try {
                        if (!db.hasColumn("CLCARD", "LATITUTE")) {
                            db.getWritableDatabase().execSQL("ALTER TABLE CLCARD ADD LATITUTE FLOAT");
                        }
                    } catch (Exception e) {
                    }

                    try {
                        final String[] flds = new String[] {"SPECODE2","SPECODE3","SPECODE4","SPECODE5"};
                        for (String fld:flds) {
                            if (!db.hasColumn("CLCARD", fld)) {
                                db.execSql("ALTER TABLE CLCARD ADD " + fld + " VARCHAR(11) default ''");
                            }
                        }
                    } catch (Exception e) {
                    }
                    // Sixteen CLCARD columns share one try block, so the first failing ALTER skips
                    // every column after it in this block until the next login.
                    try {
                        if (!db.hasColumn("CLCARD", "LONGITUDE")) {
                            db.getWritableDatabase().execSQL("ALTER TABLE CLCARD ADD LONGITUDE FLOAT");
                        }
                        if (!db.hasColumn("CLCARD", "PROFILEID")) {
                            db.execSql("ALTER TABLE CLCARD ADD PROFILEID smallint default 0");
                        }
                        if (!db.hasColumn("CLCARD", "SENDERLABELCODE")) {
                            db.execSql("ALTER TABLE CLCARD ADD SENDERLABELCODE VARCHAR(101) default ''");
                        }
                        if (!db.hasColumn("CLCARD", "POSTLABELCODE")) {
                            db.execSql("ALTER TABLE CLCARD ADD POSTLABELCODE VARCHAR(101) default ''");
                        }
                        if (!db.hasColumn("CLCARD", "SENDMOD")) {
                            db.execSql("ALTER TABLE CLCARD ADD SENDMOD smallint default 0");
                        }
                        if (!db.hasColumn("CLCARD", "ISPERCURR")) {
                            db.execSql("ALTER TABLE CLCARD ADD ISPERCURR smallint default 0");
                        }
                        if (!db.hasColumn("CLCARD", "EMAILADDR2")) {
                            db.execSql("ALTER TABLE CLCARD ADD EMAILADDR2 VARCHAR(251) default ''");
                        }
                        if (!db.hasColumn("CLCARD", "ORDSENDEMAILADDR")) {
                            db.execSql("ALTER TABLE CLCARD ADD ORDSENDEMAILADDR VARCHAR(251) default ''");
                        }
                        if (!db.hasColumn("CLCARD", "DSPSENDEMAILADDR")) {
                            db.execSql("ALTER TABLE CLCARD ADD DSPSENDEMAILADDR VARCHAR(251) default ''");
                        }
                        if (!db.hasColumn("CLCARD", "INVSENDEMAILADDR")) {
                            db.execSql("ALTER TABLE CLCARD ADD INVSENDEMAILADDR VARCHAR(251) default ''");
                        }
                        if (!db.hasColumn("CLCARD", "INSTEADOFDESP")) {
                            db.execSql("ALTER TABLE CLCARD ADD INSTEADOFDESP smallint default 0");
                        }
                        if (!db.hasColumn("CLCARD", "DEFINITION2")) {
                            db.execSql("ALTER TABLE CLCARD ADD DEFINITION2 VARCHAR(251) default ''");
                        }
                        if (!db.hasColumn("CLCARD", "DISTRICT")) {
                            db.execSql("ALTER TABLE CLCARD ADD DISTRICT VARCHAR(51) default ''");
                        }
                        if (!db.hasColumn("CLCARD", "TOWN")) {
                            db.execSql("ALTER TABLE CLCARD ADD TOWN VARCHAR(51) default ''");
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (!db.hasColumn("ORFICHE", "WITHPAYTRANS")) {
                            db.execSql("ALTER TABLE ORFICHE ADD WITHPAYTRANS smallint");
                        }
                        // EINVOICE is added without a default, so the UPDATE sets existing orders
                        // to 0. It runs only in the same step that creates the column.
                        if (!db.hasColumn("ORFICHE", "EINVOICE")) {
                            db.execSql("ALTER TABLE ORFICHE ADD EINVOICE smallint");
                            db.execSql("UPDATE ORFICHE SET EINVOICE=0");
                        }
                    } catch (Exception e) {
                    }
                    try {
                        final String[] flds = new String[] {"SPETYP1","SPETYP2","SPETYP3","SPETYP4","SPETYP5"};
                        for (String fld:flds) {
                            // SPETYP1 is added with default 1 and SPETYP2 to SPETYP5 with default
                            // 0, so rows that already exist get 1,0,0,0,0.
                            String setVal = fld.equals("SPETYP1") ? "1" : "0";
                            if (!db.hasColumn("SPECODES", fld)) {
                                db.execSql("ALTER TABLE SPECODES ADD " + fld + " smallint default " + setVal);
                            }
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (!db.hasColumn("CLFLINE", "BATCHNUM")) {
                            db.execSql("ALTER TABLE CLFLINE ADD BATCHNUM VARCHAR(17) default ''");
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (!db.hasColumn("CLFLINE", "APPROVENUM")) {
                            db.execSql("ALTER TABLE CLFLINE ADD APPROVENUM VARCHAR(17) default ''");
                        }
                    } catch (Exception e) {
                    }
                    try {
                        final String[] flds = new String[] {"SPECODE2","SPECODE3","SPECODE4","SPECODE5"};
                        for (String fld:flds) {
                            if (!db.hasColumn("ITEMS", fld)) {
                                db.execSql("ALTER TABLE ITEMS ADD " + fld + " VARCHAR(17) default ''");
                            }
                        }
                        final String[] vats = new String[] {"VAT","SELLPRVAT","RETURNPRVAT"};
                        for (String fld:vats) {
                            if (!db.hasColumn("ITEMS", fld)) {
                                db.execSql("ALTER TABLE ITEMS ADD " + fld + " Float default 0");
                            }
                        }
                        final String[] nam3 = new String[] {"NAME3"};
                        for (String fld:nam3) {
                            if (!db.hasColumn("ITEMS", fld)) {
                                db.execSql("ALTER TABLE ITEMS ADD " + fld + " VARCHAR(201) default ''");
                            }
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (!db.hasColumn("CSCARD", "IBAN")) {
                            db.execSql("ALTER TABLE CSCARD ADD IBAN VARCHAR(51) default ''");
                        }
                        if (!db.hasColumn("CSCARD", "BRANCH")) {
                            db.execSql("ALTER TABLE CSCARD ADD BRANCH smallint default 0");
                        }
                    } catch (Exception e) {
                    }

                    try {
                        if (!db.hasColumn("CAMPAIGN", "VARIABLEDEFS1")) {
                            db.execSql("ALTER TABLE CAMPAIGN ADD VARIABLEDEFS1 VARCHAR(251) default ''");
                        }
                        if (!db.hasColumn("CAMPAIGN", "CLSPECODE2")) {
                            db.execSql("ALTER TABLE CAMPAIGN ADD CLSPECODE2 VARCHAR(11) default ''");
                        }
                    } catch (Exception e) {
                    }

                    try {
                        if (!db.hasColumn("PRCLIST", "GRPCODE")) {
                            db.execSql("ALTER TABLE PRCLIST ADD GRPCODE VARCHAR(17) default ''");
                        }
                        if (!db.hasColumn("PRCLIST", "PRCALTERTYP1")) {
                            db.execSql("ALTER TABLE PRCLIST ADD PRCALTERTYP1 smallint default 0");
                        }
                        if (!db.hasColumn("PRCLIST", "PRCALTERLMT1")) {
                            db.execSql("ALTER TABLE PRCLIST ADD PRCALTERLMT1 float default 0");
                        }
                    } catch (Exception e) {
                    }

                    try {
                        if (!db.hasColumn("INVOICE", "EINVOICE")) {
                            db.execSql("ALTER TABLE INVOICE ADD EINVOICE smallint default 0");
                        }
                        if (!db.hasColumn("INVOICE", "PROFILEID")) {
                            db.execSql("ALTER TABLE INVOICE ADD PROFILEID smallint default 0");
                        }
                        if (!db.hasColumn("INVOICE", "TOTALPROMOTIONS")) {
                            db.execSql("ALTER TABLE INVOICE ADD TOTALPROMOTIONS float default 0");
                        }
                        if (!db.hasColumn("INVOICE", "SHPAGNCOD")) {
                            db.execSql("ALTER TABLE INVOICE ADD SHPAGNCOD VARCHAR(13) default ''");
                        }
                        if (!db.hasColumn("INVOICE", "INSTEADOFDESP")) {
                            db.execSql("ALTER TABLE INVOICE ADD INSTEADOFDESP smallint default 0");
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (!db.hasColumn("STFICHE", "EINVOICE")) {
                            db.execSql("ALTER TABLE STFICHE ADD EINVOICE smallint default 0");
                        }
                        if (!db.hasColumn("STFICHE", "PROFILEID")) {
                            db.execSql("ALTER TABLE STFICHE ADD PROFILEID smallint default 0");
                        }
                        if (!db.hasColumn("STFICHE", "SHPAGNCOD")) {
                            db.execSql("ALTER TABLE STFICHE ADD SHPAGNCOD VARCHAR(13) default ''");
                        }
                        if (!db.hasColumn("STFICHE", "EDESPATCH")) {
                            db.execSql("ALTER TABLE STFICHE ADD EDESPATCH smallint default 0");
                        }
                    } catch (Exception e) {
                    }

                    try {
                        if (!db.hasColumn("ORFLINE", "NUMBEROFREADINGBARCODE")) {
                            db.execSql("ALTER TABLE ORFLINE ADD NUMBEROFREADINGBARCODE int default 0");
                        }
                        if (!db.hasColumn("STLINE", "NUMBEROFREADINGBARCODE")) {
                            db.execSql("ALTER TABLE STLINE ADD NUMBEROFREADINGBARCODE int default 0");
                        }
                    } catch (Exception e) {
                    }

                    try {
                        if (!db.hasColumn("ORFLINE", "PAYDEFREF")) {
                            db.execSql("ALTER TABLE ORFLINE ADD PAYDEFREF int default 0");
                        }
                        if (!db.hasColumn("STLINE", "PAYDEFREF")) {
                            db.execSql("ALTER TABLE STLINE ADD PAYDEFREF int default 0");
                        }
                    } catch (Exception e) {
                    }

                    try {
                        if (!db.hasColumn("ORFLINE", "PRCLISTREF")) {
                            db.execSql("ALTER TABLE ORFLINE ADD PRCLISTREF int default 0");
                        }
                        if (!db.hasColumn("STLINE", "PRCLISTREF")) {
                            db.execSql("ALTER TABLE STLINE ADD PRCLISTREF int default 0");
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (!db.hasColumn("KSLINES", "TIME_")) {
                            db.execSql("ALTER TABLE KSLINES ADD TIME_ int default 0");
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (!db.hasColumn("CSROLL", "FICHENO")) {
                            db.execSql("ALTER TABLE CSROLL ADD COLUMN FICHENO varchar(26) default ''");
                        }
                    } catch (Exception e) {
                    }
                    // Called after the CRYPT column of LG_SLSMAN has been ensured above.
                    db.encryptSalesmanCodes();
                    // Hides any progress shown by an earlier broadcast before the login continues.
                    progressBar.setVisibility(View.INVISIBLE);
                    downRateView.setVisibility(View.INVISIBLE);

                    final String salesmanCode = txtUser.getText().toString();
                    String salesmanPass = txtPwd.getText().toString();
                    // The typed password is AES-encrypted and hex-encoded so it can be compared
                    // with the stored SPECODE. If encryption throws or returns null, the plain
                    // text is compared instead.
                    try {
                        String cypheredPass = AesCipher.toHexString( new AesCipher().encrypt(salesmanPass));
                        salesmanPass =  cypheredPass != null ? cypheredPass : salesmanPass;
                    } catch (Exception e) {
                        e.printStackTrace();

                    }

                    SalesmanInfo salesman = new SalesmanInfo();
                    SQLiteDatabase sqlDb = null;
                    sqlDb = db.getReadableDatabase();
                    Cursor cursor = null;
                    try {
                        // Matches firm number, code and encrypted password together. Only the
                        // first matching row is read, and when none matches the fresh SalesmanInfo
                        // is left as constructed.
                        cursor = sqlDb.query("LG_SLSMAN", null,
                                "FIRMNR=? AND CODE=? AND SPECODE=?",
                                new String[]{String.valueOf(db.getFirmNr()), salesmanCode, salesmanPass},
                                null, null, null);
                        if (cursor.getCount() >= 1) {
                            if (cursor.moveToFirst()) {
                                salesman.ref = cursor.getInt(cursor.getColumnIndex("LOGICALREF"));
                                salesman.code = cursor.getString(cursor.getColumnIndex("CODE"));
                                salesman.userId = cursor.getInt(cursor.getColumnIndex("USERID"));
                                salesman.cyphCode = cursor.getString(cursor.getColumnIndex("CYPHCODE"));
                                salesman.position = cursor.getInt(cursor.getColumnIndex("POSITION_"));
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        if (cursor != null) cursor.close();
                    }

                    // currentUser is replaced before the result is checked, so a failed attempt
                    // also drops a salesman who was logged in earlier.
                    currentUser = salesman;
                    // Success is decided only by a non-zero LOGICALREF read from the matched row.
                    loggedIn = currentUser.ref != 0;
                    // Clears FULLGET in BS_DEFINITION on every attempt that reaches here, whether
                    // or not the login succeeds.
                    db.getWritableDatabase().execSQL("UPDATE BS_DEFINITION SET FULLGET=0");
                    // Stored whatever the outcome, so the next login dialog shows this name.
                    AppSettings.Holder.instance // Yeni kullanıcıyı yazıyoruz
                            .put("AppUserName", txtUser.getText().toString());
                    try {
                        final HashMap<String,Object> args = new HashMap<>();
                        args.put("message_num1", 60);
                        String mesValue = db.getWorkInfoByMap(args);
                        // Reads work-info value 60 as the number of decimals. "2" gives 2. "2.5"
                        // passes the pattern, but Byte.valueOf throws on it and the catch leaves
                        // decimals unchanged, as it does for values above 127.
                        if (mesValue != null && mesValue.matches("^[-+]?\\d+(\\.\\d+)?$")) {
                            currentUser.decimals = Byte.valueOf(mesValue);
                        }
                    } catch (Exception e) {
                    }
                }

                // On failure the dialog stays open for another try and the steps after this are
                // skipped.
                if (!loggedIn) {
                    Toast.makeText(getApplicationContext(), "Kullanıcı geçersiz", Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                updateTitle();
                dialog.dismiss();
                // Looks for unfinished documents saved by SerializeStorage. With no files, or a
                // folder that cannot be listed, the login simply ends.
                File folder = new File(SerializeStorage.getInstance().directoryPath);
                File[] listOfFiles = folder.listFiles();
                if (listOfFiles == null || listOfFiles.length == 0)
                    return;
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(HomeActivity.this);
                builder.setTitle("Yarım Kalmış Belgeler!");
                ScrollView scroll = new ScrollView(HomeActivity.this);
                final HorizontalScrollView hrscroll = new HorizontalScrollView(HomeActivity.this);
                final TableLayout table = new TableLayout(HomeActivity.this);
                android.widget.LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                table.setOrientation(LinearLayout.VERTICAL);
                table.setLayoutParams(layoutParam);
                table.setGravity(Gravity.CLIP_VERTICAL);
                table.setPadding(2, 2, 2, 2);

                for (File filex : listOfFiles) {
                    // File names are split on "_", with the first part giving the document table
                    // and the second the type code. Codes are matched with contains, so order
                    // decides the label: "STFICHE_25_…" hits the "25" test before the later "2"
                    // test and becomes a transfer, while "STFICHE_8_…" becomes a sales despatch.
                    String[] fileNames = filex.getName().trim().split("_");
                    String desig = null;
                    if (fileNames[0].contains("INVOICE")) {
                        if (fileNames[1].contains("7") || fileNames[1].contains("8")) {
                            desig = "Satış Faturası";
                        } else if (fileNames[1].contains("3") || fileNames[1].contains("2")) {
                            desig = "Satış İade Faturası";
                        } else if (fileNames[1].contains("1")) {
                            desig = "Alım Faturası";
                        } else if (fileNames[1].contains("6")) {
                            desig = "Alım İade Faturası";
                        }
                    } else if (fileNames[0].contains("STFICHE")) {
                        if (fileNames[1].contains("25")) {
                            desig = "Ambar Transfer";
                        } else if (fileNames[1].contains("61")) {
                            desig = "Sayım Belgesi";
                        } else if (fileNames[1].contains("62")) {
                            desig = "Barkod Basım";
                        } else if (fileNames[1].contains("64")) {
                            desig = "Talep Fişi";
                        } else if (fileNames[1].contains("12")) {
                            desig = "Sarf Fişi";
                        } else if (fileNames[1].contains("13")) {
                            desig = "Üretim Fişi";
                        } else if (fileNames[1].contains("7") || fileNames[1].contains("8")) {
                            desig = "Satış İrsaliyesi";
                        } else if (fileNames[1].contains("3") || fileNames[1].contains("2")) {
                            desig = "Satış İade İrsaliyesi";
                        } else if (fileNames[1].contains("1")) {
                            desig = "Alım İrsaliyesi";
                        } else if (fileNames[1].contains("6")) {
                            desig = "Alım İade İrsaliyesi";
                        }
                    } else if (fileNames[0].contains("ORFICHE")) {
                        if (fileNames[1].contains("1")) {
                            desig = "Satış Sipariş";
                        } else if (fileNames[1].contains("2")) {
                            desig = "Verilen Sipariş";
                        }
                    }

                    // Files whose name matches no known table and type code get no row and stay on
                    // disk.
                    if (desig != null) {
                        // Each row holds a label, an open button, a delete button and a hidden
                        // TextView with the file name. Both listeners receive that TextView, which
                        // is how they know which file to act on.
                        TableRow row = new TableRow(HomeActivity.this);
                        TextView textView = new TextView(HomeActivity.this);
                        TextView tv3 = new TextView(HomeActivity.this);
                        tv3.setText(StringUtils.newBuilder(" ").append(desig.toUpperCase()).append(" -----> ").toString());
                        row.addView(tv3);
                        Button opn = new Button(HomeActivity.this);
                        opn.setText(" OKU ");
                        opn.setTextColor(Color.BLUE);
                        opn.setOnClickListener(new OpenOrderListener(HomeActivity.this, desig, textView));
                        row.addView(opn);
                        Button del = new Button(HomeActivity.this);
                        del.setText(" SİL!");
                        del.setTextColor(Color.RED);
                        del.setOnClickListener(new FileDeleteListener(HomeActivity.this, textView));
                        row.addView(del);
                        textView.setText(filex.getName());
                        textView.setVisibility(View.INVISIBLE);
                        row.addView(textView);
                        table.addView(row);

                    }
                }
                hrscroll.addView(table);
                scroll.addView(hrscroll);
                builder.setView(scroll);
                builder.setCancelable(false);
                // ResultClearListener gets the table and scroll view, which ties clearing them to
                // the close button.
                builder.setPositiveButton("Kapat", new ResultClearListener(HomeActivity.this, table, scroll));
                currentDialog = builder.create();
                // A failure to show the dialog is only logged and does not break the login, which
                // has already finished.
                try {
                    currentDialog.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        dialog.show();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The action bar is coloured with the static appColor, which loadAppColor has not set yet
        // at this point. onStart reapplies the colour after reading the setting.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(appColor)));

// all broadcasts
        outputReceiver = new OutputReceiver();
        progressReceiver = new ProgressReceiver();
        statusReceiver = new StatusReceiver();
        restartReceiver = new RestartReceiver();

        messageView = (TextView) findViewById(R.id.textViewMsg);
        messageView.setText("");
        downRateView = (TextView) findViewById(R.id.tvDownRate);
        progressBar = (ProgressBar) findViewById(R.id.progressBar1);
        progressBar.setProgress(0);
        progressBar.setMax(100);

        // The four receivers listen for the response, progress, partner and reboot actions. Each
        // goes through registerAppReceiver so its export flag is set per Android version, and
        // onDestroy unregisters all four.
        IntentFilter mainFilter = new IntentFilter("com.example.androidintentservice.RESPONSE");
        mainFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerAppReceiver(outputReceiver, mainFilter);

        IntentFilter progFilter = new IntentFilter("MY_BAR_ACTION");
        registerAppReceiver(progressReceiver, progFilter);

        IntentFilter statFilter = new IntentFilter("com.example.androidintentservice.PARTNER");
        registerAppReceiver(statusReceiver, statFilter);

        IntentFilter resFilter = new IntentFilter("REBOOT_ACTION");
        registerAppReceiver(restartReceiver, resFilter);

        // Storage access is checked first. When it is granted, or when the version check does not
        // apply, setupData runs now; otherwise it runs from onRequestPermissionsResult with
        // request code 0.
        boolean granted = false; // yazma izni kontrol ediliyor.
        int sdkVersion = Build.VERSION.SDK_INT;
        if (sdkVersion >= 23 // Marshmallow+ Permission APIs
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (sdkVersion >= 23) {
                if (this instanceof ActivityCompat.RequestPermissionsRequestCodeValidator) {
                    ((ActivityCompat.RequestPermissionsRequestCodeValidator) this).validateRequestPermissionsRequestCode(0);
                }
                // Request code 0 is the only code handled in onRequestPermissionsResult, and that
                // handler calls setupData once the permission is granted.
                requestPermissions(permissions, 0);
            } else if (this instanceof ActivityCompat.OnRequestPermissionsResultCallback) {
                new Handler(Looper.getMainLooper()).post(new PermissionRunnable(permissions, this, 0));
            }
        } else {
            granted = true;
        }
        if (granted) {
            setupData();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        android.content.Intent dlgIntent;
        final DbHelper dbHelper = DbHelper.getInstance(this);
        switch (item.getItemId()) { // Handle item selection
            case R.id.workInfo: //İş İzni
                if (dbHelper.hasUserRight(currentUser.code, 24, 0)) {
                    dlgIntent = new Intent(getApplicationContext(), WorkActivity.class);
                    startActivity(dlgIntent);
                } else {
                    PrintHelper.showToast(this, "Kayıt Ekleme Yetkiniz Bulunmamaktadır. !!!");
                }
                return true;
            case R.id.ChangeItem: //Seri No Değiştirme
                // Serial-number change is only checked for a non-empty user code; no right code is
                // tested.
                if (currentUser.code != null && !currentUser.code.isEmpty()) {
                    dlgIntent = new Intent(getApplicationContext(), ChangeItemActivity.class);
                    startActivity(dlgIntent);
                }
                return true;
            case R.id.ContolItemCheck://Miktar Kontrol
                if (dbHelper.hasUserRight(currentUser.code, 55, 0)) {
                    dlgIntent = new Intent(getApplicationContext(), InvoiceCheckActivity.class);
                    startActivity(dlgIntent);
                } else {
                    PrintHelper.showToast(this, "Kayıt Ekleme Yetkiniz Bulunmamaktadır. !!!");
                }
                return true;
            case R.id.KelebekSayim://Kelebek Depoda Sayım
                if (dbHelper.hasUserRight(currentUser.code, 56, 0)) {
                    dlgIntent = new Intent(getApplicationContext(), KelebekActivity.class);
                    startActivity(dlgIntent);
                } else {
                    PrintHelper.showToast(this, "Kayıt Ekleme Yetkiniz Bulunmamaktadır. !!!");
                }
                return true;
            case R.id.KelebekSevk://Kelebek Forwarding
                if (dbHelper.hasUserRight(currentUser.code, 57, 0)) {
                    dlgIntent = new Intent(getApplicationContext(), KelebekForwarding.class);
                    startActivity(dlgIntent);
                } else {
                    PrintHelper.showToast(this, "Kayıt Ekleme Yetkiniz Bulunmamaktadır. !!!");
                }
                return true;
            case R.id.shortMessage: // Kısa Mesajlar
                // Sends SHORTMESSAGE 0 on the partner action, which this activity's own
                // StatusReceiver picks up to reset the message icon to white before the messages
                // screen opens.
                Intent intent = new Intent("com.example.androidintentservice.PARTNER");
                intent.putExtra("SHORTMESSAGE",0);
                this.sendBroadcast(intent);

                dlgIntent = new Intent(getApplicationContext(), ShortActivity.class);
                startActivity(dlgIntent);
                return true;
            case R.id.onlineCheck:
                // Consumes the click with no action; its icon is driven only by StatusReceiver.
                return true;
            case R.id.allSend:
                String mesage = "";
                // In manual post mode, every BS_TRANSFER row with STATUS -1 is set back to 0; in
                // any other mode nothing changes and only a toast is shown.
                if (dbHelper.getPriceMode()  == PostMode.manuel ) {
                    ContentValues cv = new ContentValues();
                    cv.put("STATUS", "0");
                    String whereClause = "STATUS=?";
                    String[] whereArgs = new String[] { String.valueOf(-1) };
                    dbHelper.getWritableDatabase().update("BS_TRANSFER", cv, whereClause, whereArgs);
                    mesage = "Aktarılmamış iletilecek.";
                } else {
                    mesage = "Gönderim Şekli Otomatik!";
                }
                PrintHelper.showToast(this, mesage);
                return true;
            case R.id.alltotal:
                if  (!MyApplication.settings.enabled) {
                    Toast.makeText(HomeActivity.this, "Cihaz Off-line", Toast.LENGTH_LONG).show();
                    return true;
                }
                // For each source table a count query is sent to the firm database, for example
                // "SELECT COUNT(*) COUNT FROM <firm db>.dbo.LV_FFF_DD_GNTOTST WITH (NOLOCK)". The
                // result goes to TEMP_COUNT and is handled by a MessageQueueCallback for that
                // table.
                final String[] srcTables = new String[]{"LV_FFF_DD_GNTOTST",
                        "LV_FFF_DD_GNTOTCL"
                };
                for (String table : srcTables) {
                    String sqlText = StringUtils.newBuilder("SELECT COUNT(*) COUNT FROM ")
                            .append(dbHelper.getFirmDbName())
                            .append(".dbo.").append(table)
                            .append(" WITH (NOLOCK)")
                            .toString();
                    QueryTask queryTask = new QueryTask(null, sqlText, "TEMP_COUNT", false);
                    queryTask.execute();
                    queryTask.callback = new MessageQueueCallback(dbHelper, table);
                }
                Toast.makeText(HomeActivity.this, "Birazdan toplamlar çekilecek !.. ", Toast.LENGTH_LONG).show();
                return true;
            case R.id.kurlarAl:
                if  (!MyApplication.settings.enabled) {
                    Toast.makeText(HomeActivity.this, "Cihaz Off-line", Toast.LENGTH_LONG).show();
                    return true;
                }
                // Asks the server for today's rates. The date is formatted as dd/MM/yyyy and
                // turned into SQL by PrintHelper.toSqlDate, and the rows are loaded into
                // TEMP_L_DAILYEXCHANGES.
                String sqlStmt = StringUtils.newBuilder("SELECT LREF, EDATE, CRTYPE, RATES1 FROM L_DAILYEXCHANGES WHERE (EDATE = ")
                        .append(PrintHelper.toSqlDate(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date()))).append(")")
                        .toString();
                QueryTask queryTask = new QueryTask(HomeActivity.this, sqlStmt, "TEMP_L_DAILYEXCHANGES", true);
                queryTask.execute();
                queryTask.callback = new QueryTask.Callback() {
                    @Override
                    public void onResult(boolean state) {
                        // Runs only when the query succeeded. Each fetched row is then upserted
                        // into the local L_DAILYEXCHANGES.
                        if (state) {
                            try {
                                SQLiteDatabase db = dbHelper.getReadableDatabase();
                                Cursor cursor = null;
                                try {
                                    cursor = db.rawQuery("SELECT * FROM TEMP_L_DAILYEXCHANGES", null);
                                } catch (SQLException ex) {
                                }
                                if (cursor.moveToFirst()) {
                                    do {
                                        Integer lref = 0;
                                        // queryInt returns the existing LREF, or 0 when there is
                                        // none. For example, a fetched row with LREF 120 that
                                        // already exists is updated, and one with an unknown LREF
                                        // is inserted.
                                        lref = dbHelper.queryInt("L_DAILYEXCHANGES", "LREF",
                                                "LREF=?", new String[]{String.valueOf(cursor.getInt(cursor.getColumnIndex("LREF")))});
                                        ContentValues values = new ContentValues();
                                        values.put("LREF", cursor.getInt(cursor.getColumnIndex("LREF")));
                                        values.put("CRTYPE", cursor.getShort(cursor.getColumnIndex("CRTYPE")));
                                        values.put("RATES1", cursor.getDouble(cursor.getColumnIndex("RATES1")));
                                        values.put("EDATE", cursor.getString(cursor.getColumnIndex("EDATE")));
                                        if (lref != 0) {
                                            dbHelper.getWritableDatabase()
                                                    .update("L_DAILYEXCHANGES",
                                                            values,
                                                            "LREF=?",    // The columns for the WHERE clause
                                                            new String[]{String.valueOf(cursor.getInt(cursor.getColumnIndex("LREF")))});
                                        } else {
                                            dbHelper.getWritableDatabase()
                                                    .insert("L_DAILYEXCHANGES", null, values);
                                        }
                                    } while (cursor.moveToNext());
                                }
                                cursor.close();
                                PrintHelper.showToast(getApplicationContext(), "Kur tablosu güncellendi ...");
                            } catch (Exception ex) {
                            }
                        }
                    }
                };
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Only a hint: entries are removed by dragging them onto this icon, which the drag listener in
     * setupGrid handles.
     */
    public void btnIconDel(android.view.View view) {
        PrintHelper.showToast(this,"Sürükle ve bırak ... ");
    }

    public void btnOnlineOrder(android.view.View view) {
        Intent intent = new Intent(getApplicationContext(), OrderStatusActivity.class);
        startActivity(intent);
    }

    /**
     * Turns partner broadcasts into option-menu icons. An extra set to -1 or missing is ignored.
     * SHORTMESSAGE 1 shows the red icon and plays the default notification sound, and any other
     * value shows the white icon. ONLINE 1 shows the white online icon and any other value the red
     * one. It depends on optionsMenu having been set.
     */
    public class StatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int backMessage = intent.getIntExtra("SHORTMESSAGE", -1);
            if (backMessage != -1) {
                if (backMessage == 1) {
                    optionsMenu.findItem(R.id.shortMessage).setIcon(getResources().getDrawable(R.drawable.sms_red_32));
                    try {
                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                        r.play();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    optionsMenu.findItem(R.id.shortMessage)
                            .setIcon(getResources().getDrawable(R.drawable.sms_white_32));
                }
            }
            int backSignal = intent.getIntExtra("ONLINE", -1);
            if (backSignal != -1) {
                if (backSignal == 1) {
                    optionsMenu.findItem(R.id.onlineCheck)
                            .setIcon(getResources().getDrawable(R.drawable.online_white_32));
                } else {
                    optionsMenu.findItem(R.id.onlineCheck)
                            .setIcon(getResources().getDrawable(R.drawable.online_red_32));
                }
            }
        }

    }

    /**
     * Opens customers only after four checks in order: no full sync running, a logged-in salesman,
     * no pending full get, and both right codes 59 and 9. The intent marks the screen as opened
     * from the fast button.
     */
    public void customersBtn(View v) {
        boolean isSyncing = MyApplication.syncing;
        if (isSyncing) {
            PrintHelper.showToast(this, "Ful çekim yapılıyor");
            return;
        }
        DbHelper dbHelper = DbHelper.getInstance(this);
        if (currentUser.ref == 0 || dbHelper == null || dbHelper.isFullGet()) {
            showLogin();
            return;
        }
        if (!dbHelper.hasUserRight(currentUser.code, 59, 0) || !dbHelper.hasUserRight(currentUser.code, 9, 0)) {
            PrintHelper.showToast(this, "Yetkiniz Bulunmamaktadır. !!!");
            return;
        }
        Intent intent = new Intent(getApplicationContext(), CustomersActivity.class);
        intent.putExtra("fastButton", true);
        startActivity(intent);
    }

    public void settingBtn(View v) {
        Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
        startActivity(intent);
    }

    /**
     * Same order of guards as customersBtn, with right code 60 alone controlling the orders
     * screen.
     */
    public void orderBtn(View v) {
        boolean isSyncing = MyApplication.syncing;
        if (isSyncing) {
            PrintHelper.showToast(this, "Ful çekim yapılıyor");
            return;
        }
        DbHelper dbHelper = DbHelper.getInstance(this);
        if (currentUser.ref == 0 || dbHelper == null || dbHelper.isFullGet()) {
            showLogin();
            return;
        }
        if (!dbHelper.hasUserRight(currentUser.code, 60, 0)) {
            PrintHelper.showToast(this, "Yetkiniz Bulunmamaktadır. !!!");
            return;
        }
        Intent intent = new Intent(this, OrdersActivity.class);
        startActivity(intent);
    }

    /**
     * Unlike the other buttons, it only checks ref before asking for login; it needs both right
     * codes 61 and 37.
     */
    public void reportsBtn(View v) {
        boolean isSyncing = MyApplication.syncing;
        if (isSyncing) {
            PrintHelper.showToast(this, "Ful çekim yapılıyor");
            return;
        }
        if (currentUser.ref == 0) {
            showLogin();
            return;
        }
        DbHelper dbHelper = DbHelper.getInstance(this);
        if (!dbHelper.hasUserRight(currentUser.code, 61, 0) ||
                !dbHelper.hasUserRight(currentUser.code, 37, 0)) {
            PrintHelper.showToast(this, "Yetkiniz Bulunmamaktadır. !!!");
            return;
        }
        Intent intent = new Intent(this, Sorgulama.class);
        startActivity(intent);
    }


    /**
     * Routes to the exit confirmation in onBackPressed instead of closing at once.
     */
    public void downBtn(View v) {
        onBackPressed();
    }

    /**
     * Builds the action-bar title from firm info when BS_DEFINITION.THEDEALER is 0, padding the
     * firm number to three digits, so firm 7 "Alfa" becomes "(007) Alfa". Any other value shows a
     * fixed demo title. Every exception is swallowed and leaves the title as it was.
     */
    public void updateTitle() {
        try {
            DbHelper dbHelper = DbHelper.getInstance(this);
            if (dbHelper != null) {
                Short theDealer = dbHelper.queryShort("BS_DEFINITION", "THEDEALER", "", null);
                if (theDealer == 0) {
                    HashMap<String, Object> ret = dbHelper.getFirmInfo();
                    if (ret != null && ret.size() != 0) {
                        getActionBar().setTitle("("
                                + PrintHelper.padLeftZeros(ret.get("FIRM_NR").toString().trim(), 3) + ") "
                                + ret.get("FIRM_NAME").toString().trim());
                    }

                } else {
                    getActionBar().setTitle("DEMO'dur, SATILMAZ.");
                }
            }
        } catch (Exception e1) {
        }
    }

    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(HomeActivity.this)
                .setMessage("Uygulama Kapatılacak ?")
                .setPositiveButton("Evet", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        currentUser.ref = 0;
                        currentUser.code = "";
                        HomeActivity.this.finish();
                    }
                }).setNegativeButton("Hayır", null).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    /**
     * Shows the service's text in the message line and hides the line when the text is empty. The
     * syncing flag follows each message, so it turns false again with the first message that lacks
     * the full-sync phrase.
     */
    public class OutputReceiver extends BroadcastReceiver {
        public OutputReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String text = intent.getStringExtra("EXTRA_OUT");
            messageView.setText(text);
            messageView.setVisibility(text.length() != 0 ? View.VISIBLE : View.INVISIBLE);

            MyApplication.syncing = text.contains("Ful çekim yapılıyor");
        }
    }

    /**
     * NUMBER is a percentage from 0 to 100, matching the bar's maximum. 0 hides the bar and its
     * label, and 45 fills the bar to 45 and shows "% 45".
     */
    public class ProgressReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int read = intent.getIntExtra("NUMBER", 0);
            progressBar.setVisibility(read ==0 ? View.INVISIBLE : View.VISIBLE);
            downRateView.setVisibility(read ==0 ? View.INVISIBLE : View.VISIBLE);
            progressBar.setProgress(read);
            downRateView.setText(StringUtils.newBuilder("% ").append(String.valueOf(read)).toString());
        }

    }


    /**
     * Restarts the app: an alarm set for the current time launches HomeActivity through a
     * PendingIntent, and then the process exits. FLAG_CANCEL_CURRENT replaces any pending restart
     * already made with the same request code.
     */
    public class RestartReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final int REQ_CODE = 21440037;
            Class<?> classname = HomeActivity.class;
            PendingIntent restartIntent =
                    PendingIntent.getActivity(HomeActivity.this,
                            REQ_CODE, new Intent(HomeActivity.this, classname),
                            PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager alarmManager = (AlarmManager) HomeActivity.this.getSystemService(Context.ALARM_SERVICE);
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis(), restartIntent);
            // Exits only after the alarm is set, so the relaunch is already scheduled when the
            // process dies.
            System.exit(0);
        }
    }


    @Override
    public void onDestroy() {
        // Unregisters exactly the four receivers registered in onCreate.
        super.onDestroy();
        this.unregisterReceiver(this.outputReceiver);
        this.unregisterReceiver(this.progressReceiver);
        this.unregisterReceiver(this.statusReceiver);
        this.unregisterReceiver(this.restartReceiver);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 0, the storage request from onCreate, is handled. setupData runs when
        // the first result is granted; a denial leaves the screen without a grid.
        switch (requestCode) {
            case 0: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setupData();
                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads the colour on every start so a change made in settings is applied on return. The
        // first missing view or bad colour stops the remaining tints through the catch.
        loadAppColor();
        try {
            getActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(appColor)));
            ((ImageView) findViewById(R.id.ivCustomer)).setColorFilter(Color.parseColor(appColor), PorterDuff.Mode.SRC_ATOP);
            ((ImageView) findViewById(R.id.ivDocument)).setColorFilter(Color.parseColor(appColor), PorterDuff.Mode.SRC_ATOP);
            ((ImageView) findViewById(R.id.ivReport)).setColorFilter(Color.parseColor(appColor), PorterDuff.Mode.SRC_ATOP);
            ((ImageView) findViewById(R.id.ivOnlineOrder)).setColorFilter(Color.parseColor(appColor), PorterDuff.Mode.SRC_ATOP);
            ((ImageView) findViewById(R.id.ivIconMenu)).setColorFilter(Color.parseColor("#6E6E6E"), PorterDuff.Mode.SRC_ATOP);
            ((ImageView) findViewById(R.id.ivIconAdd)).setColorFilter(Color.parseColor("#6E6E6E"), PorterDuff.Mode.SRC_ATOP);
            ((ImageView) findViewById(R.id.ivIconDel)).setColorFilter(Color.parseColor("#6E6E6E"), PorterDuff.Mode.SRC_ATOP);
            ((ImageView) findViewById(R.id.ivIconSupport)).setColorFilter(Color.parseColor("#6E6E6E"), PorterDuff.Mode.SRC_ATOP);
            ((ImageView) findViewById(R.id.ivIconShutdown)).setColorFilter(Color.parseColor("#6E6E6E"), PorterDuff.Mode.SRC_ATOP);

        } catch (Exception e1) {
        }
    }

    public void optionBtn(android.view.View view) {
        openOptionsMenu();
    }

    /**
     * On API 33 and above the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
     * from other apps do not reach it; older versions use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }
}

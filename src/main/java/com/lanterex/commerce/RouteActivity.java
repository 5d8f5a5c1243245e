/*
 * Lists the clients on a salesman's route and records a visit to one of them. onCreate fills the
 * route spinner from ROUTE, preselects the route whose name starts with today's weekday, reads the
 * work settings and closes the screen without the route licence. Choosing a route calls
 * loadClients, which rebuilds the table from CLCARD and ROUTETRS. Each row is marked if a BSVISIT
 * row already exists for today, and shows the distance from the current position. Tab 0 holds the
 * list and tab 1 the visit form; enableTab allows only one of them at a time. The finish button
 * writes the visit to BSVISIT, queues it for transfer, returns to tab 0 and reloads the list.
 */
package com.lanterex.commerce;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import app.common.PrintHelper;

import app.data.ClientRecord;
import app.data.DocumentInfo;
import app.data.IdNamePair;
import app.data.LocationTracker;
import app.data.MenuManager;
import app.ui.DbHelper;
import app.ui.PostMode;
import app.ui.VisitStartListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteActivity extends Activity implements View.OnClickListener {

    /**
     * Gives each generated TextView its id; it only grows, so ids stay distinct across repeated
     * reloads of the table.
     */
    public int viewIdCounter;
    /**
     * Radius read from work setting 88 in onCreate; it stays 15 if that setting is empty or not a
     * number.
     */
    public int searchRadius;
    /**
     * LOGICALREF of the route chosen in the spinner; the finish button stores it in BSVISIT and
     * passes it to loadClients.
     */
    public int routeRef;
    /**
     * Picks the wording of the back-button dialog; it is cleared after a visit is saved.
     */
    public boolean visitInProgress;
    /**
     * Reset to 1 on each load and raised by one per client row, so after a load it is the client
     * count plus one.
     */
    public int rowCount;
    /**
     * Visit start time from PrintHelper.parseCompositeId on "HH:mm:ss", taken when an out-of-route
     * visit begins and saved as BEGINTIME.
     */
    public Integer visitBeginTime;
    public Date visitBeginDate;
    public Coordinates coordinates;
    public DbHelper database;
    /**
     * LOGICALREF of the client being visited; 0 means none chosen, and the quick-menu, finish and
     * info buttons then do nothing.
     */
    public Integer clientRef;
    public String clientName;
    public Menu optionsMenu;
    public LocationTracker locationHelper;
    public Button nonVisitButton;
    public TableLayout clcardTable;
    public TableRow tableRow;
    /**
     * True when work setting 34 contains "EVET"; controls the out-of-route button and menu item.
     */
    public boolean outOfRouteAllowed;
    public boolean lineVisitAllowed;
    public TabHost tabHost;

    /**
     * Only the defaults are set here; the views, database and Coordinates are created in onCreate.
     */
    public RouteActivity() {
        super();

        viewIdCounter=0;
        rowCount=1;
        routeRef=0;
        visitInProgress=false;
        searchRadius=15;

    }

    /**
     * Rebuilds the whole table for one route, a header row and then one row per client. The
     * caller's routeRef builds the query, but the today-visit check further down uses the routeRef
     * field; the spinner listener and the finish button both pass that field, so the two agree.
     */
    public void loadClients(Integer routeRef) {

        rowCount = 1;

        // CLCARD LISTESINI TEMIZLE
        clcardTable.removeAllViews();

        // LISTEYE EKLENECEK ALANLARI AYARLA
        ArrayList<DocumentInfo> visibles = new ArrayList<>();
        // The order of this list sets the column order. The header text comes from each entry's
        // code, and its title is the JSON key used to store and read the cell value.
        visibles.add(new DocumentInfo("Kodu", "col1", 200, false, ""));
        visibles.add(new DocumentInfo("Ünvanı", "col2", 500, false, ""));
        visibles.add(new DocumentInfo("Logicalref", "col3", 0, false, ""));

        // CLCARD LISTELE
        String cypch = database.getAccessKeys(26, HomeActivity.currentUser.userId );
        // routeRef is concatenated into the SQL. LINENO_ in ROUTETRS gives the order of the rows.
        String sqlstr = "SELECT CLCARD.LOGICALREF, CLCARD.CODE, CLCARD.DEFINITION_ FROM CLCARD, ROUTETRS " +
                "WHERE (CLCARD.LOGICALREF = ROUTETRS.CLIENTREF) AND (ROUTETRS.ROUTEREF = " + routeRef + ") ";
        String where = " ";
        // The access keys for area 26 of the current user are inserted as the IN list; an empty
        // string means no CYPHCODE filter.
        if(cypch.length()!=0) where=" AND (CLCARD.CYPHCODE IN (" + cypch + ") ) ";
        sqlstr+=where;
        sqlstr += "ORDER BY ROUTETRS.LINENO_";

        JSONArray jArray = new JSONArray();

        // The rows are copied into JSON first so the cursor can be closed before any views are
        // built.
        Cursor cursor = database.queryCursor(sqlstr);

        if (cursor.moveToFirst()) {
            do {
                // LISTEYE EKLEMEK ICIN JSON OLUSTUR
                try {

                    // JSON OLUSTUR ve deger ekle
                    JSONObject jObject = new JSONObject();
                    // A row whose JSON put throws is skipped, and the loop moves on to the next
                    // cursor row.
                    jObject.put(visibles.get(0).title, cursor.getString(cursor.getColumnIndex("CODE")));
                    jObject.put(visibles.get(1).title, cursor.getString(cursor.getColumnIndex("DEFINITION_")));
                    jObject.put(visibles.get(2).title, cursor.getString(cursor.getColumnIndex("LOGICALREF")));

                    jArray.put(jObject);

                } catch (JSONException ignored) {
                }

            } while (cursor.moveToNext());
        }
        cursor.close();

        // JSON D OLUSTU IKEN
        if (jArray.length() != 0) {

            // HEADER  EKLE
            try {
                // BASLIK SATIRI
                TableRow tableRow = new TableRow(this);

                // The leading narrow cell matches the marker cell that each data row starts with,
                // so the columns line up.
                TextView tv0 = new TextView(this);
                tv0.setLayoutParams(new TableRow.LayoutParams(
                        TableRow.LayoutParams.FILL_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT, 1));

                // The header row is built only when the query returned at least one client;
                // otherwise the table stays empty.
                tv0.setText("G ");
                tv0.setTextColor(Color.WHITE);
                tableRow.addView(tv0);

                tableRow.setBackgroundColor(Color.LTGRAY);
                for (int i = 0; i < visibles.size(); i++) {

                    // VIEW E BASLıK EKLE
                    TextView tv = new TextView(this);
                    tv.setLayoutParams(new TableRow.LayoutParams(
                            TableRow.LayoutParams.FILL_PARENT,
                            TableRow.LayoutParams.WRAP_CONTENT, 1));
                    tv.setHeight(105);
                    tv.setGravity(Gravity.CENTER_VERTICAL);
                    tv.setText(visibles.get(i).code);
                    // Header cells draw their ids from the same counter as data cells.
                    tv.setId(viewIdCounter);
                    tv.setTextColor(Color.WHITE);

                    // An entry whose count is 0 is still added but hidden, so its value stays in
                    // the row without taking space.
                    if (visibles.get(i).count == 0) {
                        tv.setVisibility(View.GONE);
                    }

                    tableRow.addView(tv);


                    viewIdCounter++;
                }

                // Any exception while building the header is ignored, and the data rows are still
                // added below.
                clcardTable.addView(tableRow);

            } catch (Exception ignored) {
            }

            // Starts at BLACK so the first data row becomes DKGRAY and the rows alternate from
            // there.
            int rowColor = Color.BLACK;
// Konum BİLGİLERİNİ AL
            fetchLocation();
            // An exception in any row stops the loop: the rows added so far stay, and no count
            // toast appears.
            try {

                int P = 0;
                // Each row gets a VisitStartListener that is given the activity and the row, so
                // clicking a client is handled there.
                for (int i = 0; i < jArray.length(); i++) {

                    //YENİ SATIR
                    final TableRow tableRow = new TableRow(this);

                    //SATIRA TIKLAMA EVENTİ EKLE
                    tableRow.setOnClickListener(new VisitStartListener(this, tableRow));

                    // Narrow marker cell, yellow when a visit already exists today.
                    TextView tv0 = new TextView(this);
                    tv0.setLayoutParams(new TableRow.LayoutParams(
                            TableRow.LayoutParams.FILL_PARENT,
                            TableRow.LayoutParams.WRAP_CONTENT, 1));

                    tv0.setWidth(10);
                    tv0.setHeight(75);

                    // ZIYARETTE İZ VARSA SARI YAP

                    Integer visitRef= database.queryInt("BSVISIT", "LOGICALREF", "ROUTEREF=? AND CLIENTREF=? AND DATE_=?",
                            new String[]{String.valueOf(this.routeRef), jArray.getJSONObject(i).getString("col3"),
                    new SimpleDateFormat("yyyy-MM-dd").format(new Date())});
                    // queryInt returns the LOGICALREF of a BSVISIT row for this route, this client
                    // and today's "yyyy-MM-dd" date. The date must match the DATE_ format written
                    // by the finish button; 0 leaves the cell uncoloured.
                    if (visitRef != 0) {
                        tv0.setBackgroundColor(Color.YELLOW);
                    }

                    tableRow.addView(tv0);

                    rowCount = rowCount +1;

                    // The client LOGICALREF is read back from the JSON key of the third entry.
                    Integer clientRef = Integer.valueOf(jArray.getJSONObject(i).getString(visibles.get(2).title));
                    // Read once per row from the position that fetchLocation stored before the
                    // loop.
                    double latitude = coordinates.latitude;
                    double longitude = coordinates.longitude;
                    Integer dMsafe=null;
                    // A latitude or longitude of exactly 0 is taken as no fix, and no distance is
                    // shown.
                    if (latitude != 0 && longitude != 0) {
                        // Mevcut konum ile hedef konum arasındaki mesafeyi hesapla (metre cinsinden)
                        try {
                            float distance = distanceToClient(latitude, longitude,clientRef);
                            // Rounded to whole metres; for example 1234.6 becomes 1235 and is
                            // shown as "< 1235 m >".
                            dMsafe = Math.round(distance);
                        } catch (NumberFormatException ignored) {
                        }
                    }

                    for (int k = 0; k < visibles.size(); k++) {

                        // VIEW E KOLON EKLE
                        final TextView tv = new TextView(this);


                        tv.setLayoutParams(new TableRow.LayoutParams(
                                TableRow.LayoutParams.FILL_PARENT,
                                TableRow.LayoutParams.WRAP_CONTENT, 1));

                        // Data rows are 175 px high and the header 105 px.
                        tv.setHeight(175);
                        tv.setGravity(Gravity.CENTER_VERTICAL);
                        // An entry flagged active is right-aligned, which replaces the vertical
                        // centring set just above.
                        if (visibles.get(k).active) {
                            tv.setGravity(Gravity.RIGHT);
                        }

                        // Only col2, the name, gets a distance line when a distance is known; the
                        // other columns get just a trailing line break.
                        tv.setText(jArray.getJSONObject(i).optString(visibles.get(k).title)+"\r\n"+
                        ((visibles.get(k).title.equals("col2") && dMsafe != null)?"< "+ dMsafe+" m >":""));
                        // Data cells continue the id sequence after the header cells.
                        tv.setId(viewIdCounter);
                        tv.setTextColor(Color.WHITE);


                        if (visibles.get(k).count==0) {
                            tv.setVisibility(View.GONE);
                        }

                        tableRow.addView(tv);
                        viewIdCounter++;
                    }

                    // Alternates DKGRAY and BLACK: rows 1, 3, 5 are dark grey and rows 2, 4 are
                    // black.
                    if (rowColor == Color.BLACK) {
                        tableRow.setBackgroundColor(Color.DKGRAY);
                        rowColor = Color.DKGRAY;
                    } else {
                        tableRow.setBackgroundColor(Color.BLACK);
                        rowColor = Color.BLACK;
                    }
                    // The row's background colour is also kept in its tag, so code holding the row
                    // can read the colour back.
                    tableRow.setTag(rowColor);

                    clcardTable.addView(tableRow);

                    // P counts only the rows that were added, for the toast below.
                    P++;

                }

                Toast.makeText(this, P + " tane satır listelendi", Toast.LENGTH_LONG).show();

            } catch (Exception ignored) {
            } catch (OutOfMemoryError ex) {
                // An OutOfMemoryError stops the rows and shows its text in a short toast instead
                // of crashing the screen.
                Toast.makeText(this, "Hata : " + ex.toString(), Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * A new LocationTracker is made on each call. When it reports a location, lastLocation (if
     * present) overrides its own latitude and longitude, and the result is copied into
     * coordinates. Returns false when no location is available, and coordinates then keep their
     * earlier values (0,0 at first).
     */
    public boolean fetchLocation() {
        locationHelper = new LocationTracker(this);
        boolean success = true;
        if (locationHelper.locationAvailable) {

            // Latitude and longitude are each overridden from lastLocation only when it exists;
            // otherwise the tracker's own values are used.
            if (locationHelper.lastLocation != null) {
                locationHelper.latitude = locationHelper.lastLocation.getLatitude();
            }
            coordinates.latitude = locationHelper.latitude;

            if (locationHelper.lastLocation != null) {
                locationHelper.longitude = locationHelper.lastLocation.getLongitude();
            }
            coordinates.longitude = locationHelper.longitude;

        } else {
            // Nothing is copied here, so loadClients can still use an older fix.
            success = false;
        }
        return success;
    }

    /**
     * Returns the straight-line distance in metres from the given point to the client's stored
     * position, read from CLCARD columns LATITUTE and LONGITUDE.
     */
    public float distanceToClient(double latitude, double longitude, Integer clientLogicalRef) {

        // CLIENT LOCASYONUNA MESAFEYI HESAPLA
        String lat = database.queryString("CLCARD", "LATITUTE", "LOGICALREF=?",
                new String[]{String.valueOf(clientLogicalRef)});
        // Both coordinates are read with the same LOGICALREF filter, one query each.
        String lng = database.queryString("CLCARD", "LONGITUDE", "LOGICALREF=?",
                new String[]{String.valueOf(clientLogicalRef)});

        //Location Config
        double latitude2 = 0;
        double longitude2 = 0;
        if (lat.length() != 0) {
            // An empty LATITUTE or LONGITUDE leaves 0, so the distance is measured to 0,0. A
            // non-numeric value throws NumberFormatException, and the caller then shows no
            // distance for that client.
            latitude2 = Double.valueOf(lat);
        }

        if (lng.length() != 0) {
            longitude2 = Double.valueOf(lng);
        }

        // The provider names on the two Location objects are labels only; distanceTo uses just the
        // coordinates.
        Location locationA = new Location("point A");
        locationA.setLatitude(latitude);
        locationA.setLongitude(longitude);
        Location locationB = new Location("point B");
        locationB.setLatitude(latitude2);
        locationB.setLongitude(longitude2);

        // Location.distanceTo gives metres on the earth's ellipsoid.
        float distance = locationA.distanceTo(locationB);

        return distance;
    }


    // BUTTONLARIN CLICK Eventleri
    @Override
    public void onClick(View v) {

        // Only the three buttons registered in onCreate come here; the out-of-route button has its
        // own listener.
        switch (v.getId()) {
            // Opens the quick menu built by onCreateContextMenu; the button is registered for a
            // context menu on each click, just before it is opened.
            case R.id.btnFast:
                // ziyaret seçilmiş ise
                if (clientRef != 0) {
                    // registerForContextMenu must come before openContextMenu, or the button would
                    // have no context menu to show.
                    registerForContextMenu(v);
                    //and then you can programmatically open it
                    openContextMenu(v);
                }
                break;
            // Saves the visit as a BSVISIT row with TRCODE 71; nothing is written while clientRef
            // is 0.
            case R.id.btVisitFinish:

                // ziyaret secili degilse
                if (clientRef == 0) {
                    break;
                }

                //  ZIYARETI KAYDET
                boolean doneVisit=false;
                // doneVisit becomes true only after insertObject returns a positive reference and
                // the transfer is queued.
                JSONObject values = new JSONObject();
                try {

                    // The date is written as "yyyy-MM-dd", the same format loadClients compares
                    // when it marks today's visits.
                    values.put("TRCODE", 71);
                    values.put("DATE_", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
                    // TIME and ENDTIME take the current "HH:mm:ss" through
                    // PrintHelper.parseCompositeId, the same conversion used for visitBeginTime.
                    values.put("TIME", PrintHelper.parseCompositeId(new SimpleDateFormat("HH:mm:ss").format(new Date())));
                    values.put("CLIENTREF", clientRef);
                    // visitBeginDate must already be set, as the out-of-route menu item does, or
                    // formatting it fails.
                    values.put("BEGINDATE_", new SimpleDateFormat("yyyy-MM-dd").format(visitBeginDate));
                    values.put("BEGINTIME",visitBeginTime );
                    values.put("ENDDATE", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
                    values.put("ENDTIME", PrintHelper.parseCompositeId(new SimpleDateFormat("HH:mm:ss").format(new Date())));

                    String content=  ((EditText) findViewById(R.id.etVisitContent)).getText().toString().trim();
                    // Notes longer than 254 characters are cut to their first 254; a 300-character
                    // note keeps characters 0 to 253.
                    if (content.length()>254)
                         content=content.substring(0,254);

                    values.put("VISITCONTENT", content);
                    values.put("ROUTEREF", routeRef);
                    // A new upper-case random UUID per visit.
                    values.put("GUID", UUID.randomUUID().toString().toUpperCase() );
                    values.put("SALESMANREF", HomeActivity.currentUser.ref);
                    values.put("LATITUDE",  coordinates.latitude);
                    values.put("LONGITUDE", coordinates.longitude);
                    // NONVISIT is set to 1 only while the out-of-route button is enabled;
                    // otherwise the key is left out.
                    if(nonVisitButton.isEnabled()) values.put("NONVISIT", 1);

                    // ZIYARETI KAYDET
                    Integer ref = database.insertObject("BSVISIT", values);
                    // A reference of 0 or less counts as a failed insert, and the error toast
                    // below is shown.
                    if (ref> 0)
                    {
                        // The transfer mode is 0 when the price mode is automatic and -1
                        // otherwise.
                        database.addTransfer(ref, "BSVISIT", (database.getPriceMode() == PostMode.automatic) ? 0 : -1);
                        doneVisit=true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // On success the screen returns to tab 0, the out-of-route menu item becomes
                // visible again and the list is reloaded, so the client just visited shows the
                // yellow marker.
                if(doneVisit)
                {
                    // ROTA ISLEMLERI TABINE GEC
                    enableTab(0);

                    getActionBar().setTitle("Rut İşlemleri");

                    nonVisitButton.setEnabled(true);
                    if (optionsMenu != null) optionsMenu.findItem(R.id.routenonVisit).setVisible(true);

                    // LISTEYI YENILE
                    loadClients(routeRef);
                    // Cleared after the reload, so the back dialog again asks about returning to
                    // the main menu.
                    visitInProgress = false;
                }
                else{
                    PrintHelper.showToast(this,  "Kayıtta bir sorun oluştu" );
                }

                break;
            // Opens CustomerInfoActivity with the selected client's LOGICALREF and name; nothing
            // happens while clientRef is 0.
            case R.id.btClientInfo:
                if (clientRef != 0) {
                    Intent activityPrivate = new Intent(getApplicationContext(), CustomerInfoActivity.class);
                    activityPrivate.putExtra("clcard_logicalref", clientRef);
                    activityPrivate.putExtra("clcard_definition_", clientName);
                    startActivity(activityPrivate);
                }
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route);

        // The database and Coordinates must exist before the spinner selection triggers
        // loadClients.
        database = DbHelper.getInstance(this);
        coordinates = new Coordinates();

        getActionBar().setTitle("Rut İşlemleri");
        ActionBar actionBar = getActionBar();
        // HomeActivity.appColor must be a colour string that Color.parseColor accepts, here and in
        // updateTabColors.
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor(HomeActivity.appColor)));

        // setup() must run before any tab is added when the TabHost is found by id.
        tabHost = findViewById(R.id.tabhost);
        tabHost.setup();

        // TAB 1
        TabHost.TabSpec spec = tabHost.newTabSpec("tag1");
        spec.setContent(R.id.Tab1);

        spec.setIndicator("1. Adım");

        tabHost.addTab(spec);

        // TAB 2
        spec = tabHost.newTabSpec("tag1");
        spec.setContent(R.id.Tab2);

        spec.setIndicator("2. Adım");

        tabHost.addTab(spec);


        // TAB CHANGE COLORS
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                updateTabColors(tabHost);
            }
        });
        // Called once here because the change listener does not fire for the starting tab.
        updateTabColors(tabHost);

        // TIKLAMA İSTEKLERI
        findViewById(R.id.btClientInfo).setOnClickListener(this);
        findViewById(R.id.btVisitFinish).setOnClickListener(this);
        findViewById(R.id.btnFast).setOnClickListener(this);
        // The visit tab starts disabled; enableTab(1) opens it when a visit begins.
        tabHost.getTabWidget().getChildAt(1).setEnabled(false);


        clcardTable = findViewById(R.id.roueteClcardList);

        // TABLO KOLONLARI VE ROTALARI AYARLA
        final Spinner sprota = findViewById(R.id.spRota);

        // ROTALARI LISTELE
        Integer salesmanRef = HomeActivity.currentUser.ref;
        IdNamePair[] routes = null;
        try {
            // Only active routes (STATUS=1) of the logged-in salesman; the salesman ref is
            // concatenated into the SQL.
            Cursor cursor = database.queryCursor("SELECT * FROM ROUTE WHERE (ROUTE.STATUS=1) AND (ROUTE.SALESMANREF=" + salesmanRef + ")");
            // The array is sized from the cursor count, so every slot is filled by the loop below.
            routes = new IdNamePair[cursor.getCount()];
            if (cursor.moveToFirst()) {
                int index = 0;
                do {
                    int logicalRef = cursor.getInt(cursor.getColumnIndex("LOGICALREF"));
                    String code = cursor.getString(cursor.getColumnIndex("CODE"));
                    routes[index] = new IdNamePair(logicalRef, code);
                    index++;
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ignored) {
        }
        // IdNamePair items fill the spinner; what each item shows comes from the IdNamePair class.
        ArrayAdapter<IdNamePair> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, routes);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sprota.setAdapter(dataAdapter);
        // Each selection, including the one made by code below, sets routeRef and reloads the
        // client table.
        sprota.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                final IdNamePair clickedItem = (IdNamePair) parent.getAdapter().getItem(position);

                routeRef = clickedItem.id;
                loadClients(routeRef);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });


            // BUGUNUN ROTASINI SEC
        for(int i=0;i<sprota.getCount();i++)
        {
            // Routes are matched by name prefix; the first route whose name starts with today's
            // weekday is selected.
            String routeName=dataAdapter.getItem(i).name;
            Calendar calendar = Calendar.getInstance();
            // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday); for example 2 gives
            // "PAZARTESİ", so a route named with that prefix is chosen.
            int day = calendar.get(Calendar.DAY_OF_WEEK);
            String dayName= (2 == day)? "PAZARTESİ" :
                              (3 == day)? "SALI" :
                              (4 == day)? "ÇARŞAMBA" :
                              (5 == day)? "PERŞEMBE" :
                              (6 == day)? "CUMA" :
                              (7 == day)? "CUMARTESİ" :
                              (1 == day)? "PAZAR" : "" ;
            // When no route matches, the spinner keeps its first item.
            if(routeName.startsWith(dayName))
            {
                sprota.setSelection(i);
                break;
            }

        }


        //Salesmanın hat bazlı ve liste bazlı iş takibi aktif mi?
        try
        {
            // Work setting 33 turns lineVisitAllowed on when its text contains "EVET"; any
            // exception leaves the field false.
            HashMap<String, Object> sqlAttributes = new HashMap<>();
            sqlAttributes.put("message_num1", 33);
            String pref = database.getWorkInfoByMap(sqlAttributes );
            if(pref.contains("EVET")) lineVisitAllowed=true;
            else lineVisitAllowed=false;
        }
        catch (Exception ex) { }


        //Yarıcap
        try
        {
            HashMap<String, Object> sqlAttributes = new HashMap<>();
            sqlAttributes.put("message_num1", 88);
            String pref = database.getWorkInfoByMap(sqlAttributes );
            // Integer.valueOf throws on a non-numeric value, and the catch then keeps the default
            // of 15.
            if(pref != null && pref.length()>0) searchRadius= Integer.valueOf(pref);
        }
        catch (Exception ex) { }


        // İZİN CHEK CHECK ET - ROTA DISI ZIYARETI
        String reply=database.queryString("BS_TERMINAL_WORKINFO", database.getWorkValueColumn(),
                "MESSAGE_NUM=?", new String[]{"34"});
        // Read straight from BS_TERMINAL_WORKINFO row 34, using the column named by
        // getWorkValueColumn.
        outOfRouteAllowed = reply.trim().contains("EVET");



        // ROTA DIŞI ZIYARETI YAPILMAYACAK İSE GOR
        this.nonVisitButton = findViewById(R.id.btnNonVisit);
        // The new id is also the request code for the customer picker, and onActivityResult checks
        // for it.
        this.nonVisitButton.setId(R.id.your_button_id);
        this.nonVisitButton.setOnClickListener(new View.OnClickListener() {
            // activity'e yonlendirme
            @Override
            public void onClick(View v) {

                Intent i = new Intent(getApplicationContext(), CustomersActivity.class);
                i.putExtra("SelectFor", true);
                // CustomersActivity is opened in selection mode; the chosen client comes back
                // through onActivityResult.
                startActivityForResult(i, nonVisitButton.getId());
            }
        });


        // INVISIBLE hides the button but keeps its space in the layout.
        nonVisitButton.setVisibility( (!outOfRouteAllowed)? View.INVISIBLE : View.VISIBLE);

        // SAT. ROT. LISANSI YOK CIKIS
        reply = database.getWorkInfoText(86);
        // Without "EVET" in work setting 86, the screen shows a licence message and closes.
        if (!reply.contains("EVET"))
        {
            PrintHelper.showToast(this, "Satış Rotası Lisansı gerekiyor");
            finish();
        }
    }

    // SAG TIK MENUDE
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the quick menu from the default menu list, keeping only entries with ids 19, 17,
        // 35, 29, 32, 33 and 20.
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("İşlemler");
        MenuManager menuManager = new MenuManager();
        List<ClientRecord> menus = menuManager.createDefaultMenus();
        List<ClientRecord> filteredMenu= PrintHelper.filterList(menus,  p -> {
            ClientRecord record = p;
            return record.id.equals(19) ||
                record.id.equals(17) || record.id.equals(35) || record.id.equals(29) || record.id.equals(32) || record.id.equals(33) ||
                record.id.equals(20);
        });
        for (ClientRecord menuItem : filteredMenu) {
            // The record id becomes the menu item id, and onContextItemSelected passes it to
            // MenuManager.openDocument.
            menu.add(0, menuItem.id, 0, menuItem.code);
        }
    }

    // TAB FUNC
    public void enableTab(Integer tab) {
        //disable all tabs
        for(int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            // Every tab is disabled first, so after the call only the requested tab can be
            // clicked; for example enableTab(1) locks the list during a visit.
            tabHost.getTabWidget().getChildAt(i).setEnabled(false);
        }

        //enable requested tab
        tabHost.getTabWidget().getChildAt(tab).setEnabled(true);

        //switch to new tab
        tabHost.setCurrentTab(tab);
    }

    /**
     * Paints every tab in the app colour with white titles, then gives the current tab a fixed
     * highlight colour.
     */
    public void updateTabColors(TabHost host) {
        //color all tabs, then highlight the current one
        for(int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            tabHost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor(HomeActivity.appColor));
            TextView tv = host.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextColor(Color.parseColor("#ffffff"));
        }
        // Run on every tab change, so the highlight follows the current tab.
        tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundColor(Color.parseColor("#FF8CB39F"));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Only results from the out-of-route picker are handled, matched by the button id used
            // as request code.
            if (requestCode == R.id.your_button_id) {

                // A missing extra gives 0, which keeps the visit buttons inactive.
                clientRef = data.getIntExtra("clcard_logicalref", 0);
                clientName = data.getStringExtra("clcard_definition_");
                ((TextView) findViewById(R.id.tvClName)).setText(clientName);
            }

        }
    }

    /**
     * Back is blocked while the visit tab is showing. Elsewhere a confirmation dialog is shown,
     * and only "Evet" closes the screen.
     */
    @Override
    public void onBackPressed() {

        if (tabHost.getCurrentTab() == 1) {
            PrintHelper.showToast(this , "Ziyareti bitirmelisiniz !!!");
            return;
        }

        String message = "Ana Menüye dönülecek ?";
        // The wording changes while a visit is in progress, but both answers lead to the same
        // finish().
        if (visitInProgress) {
            message = "Ziyaret sonlandırılacak ?";
        }

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("Evet", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {

                        finish();
                    }
                })
                .setNegativeButton("Hayır", null)
                .show();
    }

    // SAG TIKTA MENUDEN  TIKLANINCA
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is one of the filtered menu ids; the current clientRef is passed with it.
        new MenuManager().openDocument(this, item.getItemId(), clientRef);
        return true; // true means: "we handled the event".
    }

    /**
     * Holds the last position copied in by fetchLocation; 0,0 is treated as no position by
     * loadClients.
     */
    public class Coordinates {
        public double latitude;
        public double longitude;

        public Coordinates() {
            latitude = 0.0;
            longitude = 0.0;
        }
    }

    //OPTION MENU
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_route, menu);
        // Kept so that the finish button can show the out-of-route item again after a visit is
        // saved.
        optionsMenu = menu;

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The table is cleared only when onCreate got as far as finding it.
        if (clcardTable != null) {

            clcardTable.removeAllViews();
        }
    }

    /**
     * Starts an out-of-route visit when setting 34 allows it: it opens the visit tab, stores the
     * start date and time, and clears the notes and the selected client.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.routenonVisit:
                // When the setting is off, a message is shown and the event still counts as
                // handled.
                if (!outOfRouteAllowed)
                {
                    PrintHelper.showToast(this, "Rut dışı Ziyaret Açık değil !.. ");
                    return true;
                }

                enableTab(1);
                visitBeginDate = new Date();
                visitBeginTime = PrintHelper.parseCompositeId(new SimpleDateFormat("HH:mm:ss").format(new Date()));
                // The item is hidden so no second visit can be started; a saved visit makes it
                // visible again.
                item.setVisible(false);
                nonVisitButton.setEnabled(true);
                ((EditText)findViewById(R.id.etVisitContent)).setText("");
                ((TextView) findViewById(R.id.tvClName)).setText("");
                // With clientRef at 0 the finish button does nothing until a client is picked
                // through the out-of-route button.
                clientRef=0;
                clientName="";
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Adds nothing beyond the superclass call.
     */
    @Override
    public void onRestart() {

        super.onRestart();


    }
    @Override
    public void onResume() {
        super.onResume();

        // When no user code is set, the screen hands off to HomeActivity through
        // PrintHelper.startActivityClearTop.
        if(HomeActivity.currentUser.code==null)
        {
            PrintHelper.startActivityClearTop(this, HomeActivity.class);
        }

    }
}

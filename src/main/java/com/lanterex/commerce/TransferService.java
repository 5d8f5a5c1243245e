/*
 * Runs a started background service whose single worker thread polls a server in a loop: every
 * pass waits 15 seconds, re-reads the server address from app settings, fetches the list of
 * pending table messages and stores the READY ones in BS_TERMINAL_MESSAGES. While the server
 * answers, each stored message is then acted on: a full database download, one of three special
 * fetches, or a page-by-page table fetch into a TEMP_ copy that replaces the real table once every
 * page has loaded. Each completed message is acknowledged to the server and stamped locally. The
 * pass ends by posting each pending local transfer record to the order API and recording the
 * outcome on that transfer row. The static fields are set up in onCreate before onStartCommand
 * starts the thread, and progress and online state reach the UI only through broadcasts.
 */
package com.lanterex.commerce;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.lanterex.commerce.Class.Global;
import com.lanterex.commerce.Class.ImageDatabase;

import app.common.PrintHelper;
import app.data.AppSettings;
import app.ui.DbHelper;
import app.ui.HttpRequestTask;
import app.ui.JsonPostTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the polling loop together with the download, message-fetch and notification helpers it
 * calls; most shared state is static, so it is visible to other code without a service instance.
 */
public class TransferService extends Service
{
    private static final String TAG = "TransferService";

    /**
     * Carries progress text under EXTRA_KEY_OUT; msgShow sends the text and msgHide sends an empty
     * one.
     */
    public static final String ACTION_MyIntentService = "com.example.androidintentservice.RESPONSE";
    /**
     * Used for partner broadcasts: ONLINE with 1 or 0 after every poll, and SHORTMESSAGE with 1
     * for each newly stored short message.
     */
    public static final String ACTION_Partner = "com.example.androidintentservice.PARTNER";
    public static final String EXTRA_KEY_OUT="EXTRA_OUT";
    /**
     * Filled from Settings.Secure.ANDROID_ID in onCreate or the context constructor, and sent as
     * machine_id on every server request.
     */
    public static String m_androidId=null;
    /**
     * Pattern used when writing DATE_ values into BS_TERMINAL_MESSAGES, so stored dates share one
     * text form whatever the server returned.
     */
    public  static  final  String date_format="yyyy-MM-dd HH:mm:ss";
    public  static  final  String date_format_turkish="dd/MM/yyyy HH:mm:ss";

    public static final String time_format = "HH:mm:ss";

    public  static  final  String date_format_short="yyyy-MM-dd";
    public  static  final  String date_format_turkish_short="dd/MM/yyyy";
    public  static  final  String date_format_english_short="MM/dd/yyyy";

    /**
     * Sent unchanged as the Date parameter of the MESSAGES poll on every pass.
     */
    public static final String beginDateTime="11/16/1968 00:00:00";
    /**
     * Shown through msgShow while a full download runs; the next constant is shown instead when
     * pending transfers block that download.
     */
    public static final String fullgetMessaj="Ful \u00e7ekim yap\u0131l\u0131yor";
    public static final String unsentdocuments="\u0130letilmemi\u015f belgeler var, full \u00e7ekim yap\u0131laz";
    /**
     * The loop does its work in a pass only while this is true; volatile so that a change made by
     * another thread is seen by the worker thread.
     */
    public static  volatile boolean alGonder=true;
    public static  volatile boolean FullCekimyapilior =false;
    /**
     * Created in onCreate and holds the online flag that each poll sets from whether the server
     * answered.
     */
    public static Global global=null;
    /**
     * Set by onCreate or the context constructor and used by the loop and every helper for local
     * SQL.
     */
    public static DbHelper databaseadapter;
    public static ImageDatabase imageAdapter;
    public static  String MAP_API_URL=null;
    public static  String INTERNET_ADDRESS=null;
    /**
     * Inserted between the host and the path, both in MAP_API_URL and in the CreateOrder URL; the
     * download URL in downloadFile leaves it out.
     */
    public static   String Prefix ="";

    /**
     * Notification id and PendingIntent request code, rotated through 0, 1 and 2 by Notify.
     */
    int notify_no =0;

    Handler myHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                default:
                    break;
            }
        }
    };

    /**
     * Checked only at the top of each loop pass, so after onDestroy sets it the thread still
     * finishes its current pass, including the 15-second sleep and any network calls.
     */
    private volatile static boolean requestedToExit=false;
    /**
     * Static so that repeated onStartCommand calls, even on a new service instance, see the thread
     * that is already running and do not start a second loop.
     */
    private static Thread updateThread;

    /**
     * No-argument constructor that Android uses to create the service when it is started.
     */
    public TransferService()
    {
    }

    /**
     * The same work on another context (MyApplication's); the Service itself is not started. Opens no
     * database: the app starts before it may write to storage.
     */
    TransferService(Context base)
    {
        // Must come first: a Service is a ContextWrapper, and getContentResolver below would fail
        // without a base context.
        attachBaseContext(base);
        m_androidId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        databaseadapter =DbHelper.getInstance(TransferService.this);
        imageAdapter =new ImageDatabase(TransferService.this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        Log.e("aa","servis onCreate");
        // Starts offline; only a non-null poll response in the loop sets it online.
        global=new Global();
        global.setOnline(false);
        m_androidId = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        databaseadapter =DbHelper.getInstance(TransferService.this);
        // Forces the local database to open (and be created if needed) before the loop's first SQL
        // call.
        databaseadapter.getWritableDatabase();
        getInfo();
        imageAdapter =new ImageDatabase(TransferService.this);
        // The image database must be open here, because WriteImageFile.Write returns early when it
        // finds it closed.
        imageAdapter.open();

    }
    /**
     * Chooses the server host from app settings into the static INTERNET_ADDRESS and rebuilds
     * MAP_API_URL; any exception is swallowed, so both fields then keep their previous values.
     */
    void getInfo()
    {
        try
        {
            class PropertyClass
            {
                /**
                 * Returns null when the property is missing (calling toString on null throws and
                 * is caught) or when reading the settings throws.
                 */
                public String getProp(String pName)
                {
                    String s=null;
                    try{s= AppSettings.Holder.instance.getProperty(pName).toString();}catch(Exception e)
                    {
                    }
                    return s;
                }
            }
            PropertyClass prop=new PropertyClass();
            // A flag counts as on when its text contains "1"; the primary flag wins over the
            // second one.
            String tmpCheck=prop.getProp("InternetAddressCheck");
            PropertyClass propTwo=new PropertyClass();
            String tmpCheckTwo=propTwo.getProp("InternetAddressCheckTwo");
            if(tmpCheck!=null && tmpCheck.contains("1"))
            {
                INTERNET_ADDRESS=new PropertyClass().getProp("InternetAddress");
            }
            else if(tmpCheckTwo!=null && tmpCheckTwo.contains("1"))
            {
               INTERNET_ADDRESS=new PropertyClass().getProp("InternetAddressTwo");
            }
            // Falls back to the primary address when a flag is missing, except when the second
            // flag is on and the primary is not. Example: primary flag missing and second "1"
            // keeps InternetAddressTwo; both missing selects InternetAddress. When both flags are
            // present and neither contains "1", nothing is assigned and the old value stays.
            if((tmpCheck==null || tmpCheckTwo==null) && !(tmpCheckTwo!=null && tmpCheckTwo.contains("1") && (tmpCheck==null || !tmpCheck.contains("1"))))
            {
               INTERNET_ADDRESS=new PropertyClass().getProp("InternetAddress");
            }

            // Built even when INTERNET_ADDRESS is null, which Java concatenates as "null"; the
            // loop checks INTERNET_ADDRESS itself before using the URL.
            MAP_API_URL= "HTTP://"+INTERNET_ADDRESS+Prefix+"/mobile/";
        }
        catch(Exception ignored){
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; the service only runs through start requests.
        return null;
    }

    @Override
    public void onDestroy()
    {

        Log.e("aa","servis onDestroy");
        // Only raises the exit flag; the worker thread is not interrupted and stops at the next
        // check of the loop condition.
        requestedToExit=true;
    }


    @Override
    public int onStartCommand( Intent intent, int flags, int startId) {

        Log.e("aa","servis onStart");
        // Cleared so that a start arriving after onDestroy lets a thread that is still alive keep
        // looping instead of exiting.
        requestedToExit=false;
        // Starts a new worker only when none exists or the previous one has ended.
        if(updateThread==null || !updateThread.isAlive())
        {
            updateThread=new Thread(update);
            updateThread.start();
        }

        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not read, so a null intent on restart makes no difference.
        return START_STICKY;
    }
    private void exampleOne() {
        new Thread() {
            public void run() {
                while(true) {
                    SystemClock.sleep(1000);
                }
            }
        }.start();

    }
    /**
     * One loop pass: poll messages, broadcast online state, process every stored message row, then
     * send pending transfers. Every network call blocks this worker thread through get().
     */
    Runnable update=new Runnable() {

        public void run() {

            while(!requestedToExit)
            {


                if(alGonder)
                {
                    // Clears any progress text left by a failed earlier step before waiting, so
                    // the first poll happens 15 seconds after the thread starts.
                    msgHide();
                    SystemClock.sleep(15000);

                    // Re-reading the settings on each pass lets an address change take effect
                    // without restarting the service.
                    getInfo();
                    if(!PrintHelper.isNullOrEmpty(INTERNET_ADDRESS))
                    {
                        // Local to this pass: they only get server values when this same poll
                        // returned a READY FULLTABLES entry; otherwise downloadFile receives these
                        // zero or empty defaults.
                        int aMobileNr=0;
                        short aFirmNr=0,aFirmPernr=0;
                        String aTerinalId="";
                        int aWorkInfoId=0;

                        List<NameValuePair> msgParam = new ArrayList<NameValuePair>(1);

                        // Constant key sent with the poll; the same key is sent again with each
                        // table-page request.
                        msgParam.add(new BasicNameValuePair("mykey", "MY_KEY_PLACEHOLDER"));
                        msgParam.add(new BasicNameValuePair("progrestype", "MESSAGES"));
                        msgParam.add(new BasicNameValuePair("machine_id", m_androidId));
                        msgParam.add(new BasicNameValuePair("Date", beginDateTime));

                        JSONObject jsonMessageMainNode=null;
                        try
                        {

                            // Blocks until the request task finishes; an interrupt or task failure
                            // leaves the node null, which is treated as offline.
                            jsonMessageMainNode = new HttpRequestTask(MAP_API_URL+"getjsonresult", "GET", msgParam).execute().get();
                        }
                        catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }


                        // Any non-null answer marks the terminal online, even when it carries no
                        // Data array.
                        if (jsonMessageMainNode != null) {

                            global.setOnline(true);



                            // optJSONArray returns null when Data is missing or not an array; the
                            // loop condition checks for that, so no entries are stored.
                            JSONArray jsonMsg = jsonMessageMainNode.optJSONArray("Data");

                            for (int i = 0; jsonMsg != null && i < jsonMsg.length(); i++) {
                                try {
                                    // Only READY entries are stored; entries with any other status
                                    // are skipped.
                                    if(jsonMsg.getJSONObject(i).optString("STATUS").trim().equals("READY"))
                                    {
                                        if(jsonMsg.getJSONObject(i).optString("CONTENT").trim().equals("FULLTABLES"))
                                        {
                                            // A missing or non-numeric MOBILENR, FIRMNR or
                                            // FIRMDNMNR throws here, and the catch below skips the
                                            // whole entry, including storing it.
                                            aMobileNr = Integer.valueOf(jsonMsg.getJSONObject(i).optString("MOBILENR").trim());
                                            aTerinalId = jsonMsg.getJSONObject(i).optString("MACHINEID").trim();
                                            aFirmNr=Short.valueOf(jsonMsg.getJSONObject(i).optString("FIRMNR").trim());
                                            aFirmPernr=Short.valueOf(jsonMsg.getJSONObject(i).optString("FIRMDNMNR").trim());
                                            // Only WORKINFOID has its own fallback: if it cannot
                                            // be parsed it becomes 1 instead of skipping the
                                            // entry.
                                            try{aWorkInfoId=Integer.valueOf(jsonMsg.getJSONObject(i).optString("WORKINFOID").trim());}catch(Exception ignored){
                                                aWorkInfoId=1;
                                            }

                                        }

                                        // Deleting by CONTENT before inserting keeps at most one
                                        // row per content name; single quotes are doubled so the
                                        // value stays inside the SQL string literal.
                                        databaseadapter.execSql("DELETE FROM BS_TERMINAL_MESSAGES WHERE CONTENT='"+jsonMsg.getJSONObject(i).optString("CONTENT").trim().replace("'","''")+"'");
                                        ContentValues upinsValues = new ContentValues();
                                        upinsValues.put("CONTENT", jsonMsg.getJSONObject(i).optString("CONTENT").trim());
                                        upinsValues.put("STATUS",jsonMsg.getJSONObject(i).optString("STATUS").trim());
                                        // DATE_ comes from the response's top-level date_, not
                                        // from the entry, so every entry stored from one poll gets
                                        // the same date.
                                        upinsValues.put("DATE_",new SimpleDateFormat(date_format).format(databaseadapter.parseDateTime(jsonMessageMainNode.optString("date_").trim())));
                                        upinsValues.put("RECORDCOUNT",jsonMsg.getJSONObject(i).optString("RECORDCOUNT").trim());

                                        databaseadapter.insertRow("BS_TERMINAL_MESSAGES",null,upinsValues);
                                    }

                                }
                                catch(Exception ignored){

                                }
                            }
                        }
                        else
                        {
                            global.setOnline(false);
                        }
                        // Broadcasts the state on every pass, not just when it changes.
                        if(global.getOnline()){

                            Intent iMsg = new Intent(ACTION_Partner);
                            iMsg.putExtra("ONLINE", 1);
                            TransferService.this.sendBroadcast(iMsg);
                        }
                        else
                        {
                            Intent iMsg = new Intent(ACTION_Partner);
                            iMsg.putExtra("ONLINE", 0);
                            TransferService.this.sendBroadcast(iMsg);
                        }

                        // Offline passes skip both message processing and transfer sending, so
                        // pending transfers wait for a pass where the poll succeeds.
                        if(global.getOnline()){

                            Cursor cursor=null;
                            try
                            {
                                boolean cekmeYapilacak=false,kont;
                                boolean cekOk=false;

                                // STATUS is sorted as text, so "READY" rows ("REA…") come before
                                // "RECEIPT" rows ("REC…").
                                cursor = databaseadapter.queryWritableCursor("SELECT * FROM BS_TERMINAL_MESSAGES ORDER BY STATUS", null);
                                if(cursor.moveToFirst())
                                {
                                    do
                                    {
                                        // Stays true unless the server's receipt answer is "0", in
                                        // which case the row is left READY and handled again on a
                                        // later pass.
                                        kont=true;

                                        String content=cursor.getString(cursor.getColumnIndex("CONTENT")).trim();
                                        String status=cursor.getString(cursor.getColumnIndex("STATUS")).trim();
                                        String date_=cursor.getString(cursor.getColumnIndex("DATE_")).trim();
                                        int recCount =cursor.getInt(cursor.getColumnIndex("RECORDCOUNT"));
                                        // Each row defaults to the generic paged fetch; the
                                        // special cases below clear this flag when they have
                                        // handled the row.
                                        cekmeYapilacak=true;
                                        cekOk=false;

                                        // A full download replaces the local database file, so it
                                        // only runs once getPendingTransfers is empty; otherwise
                                        // the warning text is shown and the row stays READY.
                                        if(status.equals("READY") && content.equals("FULLTABLES"))
                                        {
                                            boolean thereareunsentrecords=false;
                                            if(databaseadapter.getPendingTransfers().size()>0) thereareunsentrecords=true;
                                            if(thereareunsentrecords)
                                            {
                                                msgShow(unsentdocuments);
                                            }
                                            else
                                            {
                                                msgShow(fullgetMessaj);
                                                // Firm and period numbers are zero-padded to 3 and 2
                                                // digits, so firm 5 and period 3 ask for the file
                                                // ending "_005_03.zip".
                                                if(downloadFile(aMobileNr,aTerinalId,PrintHelper.padLeftZeros(String.valueOf(aFirmNr),3),PrintHelper.padLeftZeros(String.valueOf(aFirmPernr),2),aWorkInfoId))
                                                {
                                                    cekOk=true;
                                                    // The text is hidden only on success; after a
                                                    // failure it stays until msgHide at the start of the
                                                    // next pass.
                                                    msgHide();
                                                }
                                            }
                                            // FULLTABLES never goes through the generic page fetch
                                            // below.
                                            cekmeYapilacak=false;
                                        }

                                        // Each of these handlers sets cekOk to its own result and
                                        // keeps the row out of the generic fetch.
                                        if(status.equals("READY"))
                                        {
                                            if(content.equals("BS_TERMINAL_SHORTMESSAGE"))
                                            {
                                                cekOk=getShortMessage();
                                                cekmeYapilacak=false;
                                            }
                                            if(content.equals("DOCNUMBER"))
                                            {
                                                cekOk=getDocNumber();
                                                cekmeYapilacak=false;
                                            }
                                            if(content.equals("FORMS"))
                                            {
                                                cekOk=getForms();
                                                cekmeYapilacak=false;
                                            }
                                        }
                                        // Set from each page response's date_ and written as the
                                        // row's DATE_ when the row is acknowledged.
                                        String getDateTime=null;

                                        // remaining rows still to be fetched; recCount keeps the total
                                        int recordCount=recCount;
                                        // bas and bit are the 1-based row range of the current
                                        // page; bit reaches recCount on the last page.
                                        int bas=0;
                                        int bit=0;
                                        boolean birkezCalistir=true;
                                        boolean allPagesLoaded=true;
                                        boolean don;
                                        // fetch the table page by page, at most maxgetrecord rows at a time
                                        do
                                        {
                                            // Page size is 1000 rows. Example with recCount 2500:
                                            // the pages are 1–1000 and 1001–2000 (don true, since
                                            // more than 1000 remain), then 2001–2500 (don false).
                                            int maxgetrecord=1000;
                                            // Stock and account totals come in a single page of up
                                            // to 500000 rows.
                                            if(content.contains("GNTOTST") || content.contains("GNTOTCL")) maxgetrecord=500000;

                                            // recordCount counts down by one page each round; once
                                            // what is left fits in a page, the range ends at
                                            // recCount and the loop stops.
                                            if(recordCount>maxgetrecord)
                                            {
                                                if(bas==0)
                                                {
                                                    bas = 1;bit = maxgetrecord;
                                                }
                                                else
                                                {
                                                    bas=bit+1;
                                                    bit=bit+maxgetrecord;
                                                }
                                                recordCount = recordCount - maxgetrecord;
                                                don=true;
                                            }
                                            else
                                            {
                                                // With recCount 0 this gives the range 1–0, fetched
                                                // once; the table swap below needs recCount to be
                                                // non-zero, so the real table is then left as it is.
                                                if(bas==0)
                                                {
                                                    bas = 1;bit = recCount;
                                                }
                                                else
                                                {
                                                    bas=bit+1;
                                                    bit=recCount;
                                                }

                                                don=false;
                                            }

                                            // READY rows replace the table from the temp copy,
                                            // while stored RECEIPT rows whose content starts with
                                            // "_" are fetched on every pass and merged, with the
                                            // row's last DATE_ sent as the Date.
                                            if(cekmeYapilacak && (content.substring(0,1).equals("_") || status.equals("READY")))
                                            {
                                                List<NameValuePair> appParams = new ArrayList<NameValuePair>(1);
                                                appParams.add(new BasicNameValuePair("mykey", "MY_KEY_PLACEHOLDER"));
                                                appParams.add(new BasicNameValuePair("progrestype", content));
                                                appParams.add(new BasicNameValuePair("machine_id", m_androidId));
                                                appParams.add(new BasicNameValuePair("Date", date_));
                                                // Only READY fetches page through the server rows by
                                                // RowNum; a merge fetch asks for everything since
                                                // the date in a single request.
                                                if(status.equals("READY"))
                                                {
                                                    appParams.add(new BasicNameValuePair("extraQuery", "WHERE RowNum BETWEEN " + bas + " AND " + bit));
                                                    // The temp table is prepared once per row, before
                                                    // the first page; later pages only add rows to it.
                                                    if(birkezCalistir)
                                                    {
                                                        birkezCalistir=false;
                                                        // Contents that are neither a totals table nor start
                                                        // with "BS_" get no temp table prepared here.
                                                        String tmpQuery=null,tmpTable=null,tmpEqualTable=null,Fields=null;
                                                        if(content.contains("GNTOTST")|| content.contains("GNTOTCL"))
                                                        {
                                                            // Totals tables are read from a view in the firm's
                                                            // own database; "BS_" tables come from POSDB.
                                                            tmpEqualTable=databaseadapter.getFirmDbName()+".dbo.LV_FFF_DD_"+content;
                                                        }
                                                        else if(content.startsWith("BS_"))
                                                        {
                                                            // The server table is named after the local content
                                                            // name, so both sides use the same table name.
                                                            tmpEqualTable="POSDB.dbo."+content;
                                                        }
                                                        if(tmpEqualTable!=null)
                                                        {
                                                            Fields="*";
                                                            if(content.contains("GNTOTST")) Fields="INVENNO, STOCKREF, ONHAND, TEMPIN, TEMPOUT, RESERVED";
                                                            else if(content.contains("GNTOTCL")) Fields="CARDREF, TOTTYP, DEBIT, CREDIT, BRANCH";
                                                            // top(0) returns the columns but no rows; it is
                                                            // passed with the TEMP_ name that replaceTableRows
                                                            // then fills, and the call blocks until MyTask
                                                            // finishes.
                                                            tmpQuery="SELECT top(0) "+Fields+" FROM "+tmpEqualTable;
                                                            tmpTable="TEMP_"+content;
                                                            MyTask task = new MyTask(TransferService.this,tmpQuery,tmpTable,false);
                                                            // Blocks until the structure task finishes, so the
                                                            // temp table is ready before the first page is
                                                            // written into it.
                                                            task.execute().get();
                                                        }
                                                    }
                                                }

                                                JSONObject appJSON=null;
                                                try {
                                                    appJSON = new HttpRequestTask(MAP_API_URL+"getjsonresult", "GET", appParams).execute().get();
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                } catch (ExecutionException e) {
                                                    e.printStackTrace();
                                                }

                                                if(appJSON!=null)
                                                {
                                                    // Also runs for the merge fetch, so a stored RECEIPT
                                                    // row's DATE_ moves forward to the server's time on
                                                    // each successful merge.
                                                    getDateTime = new SimpleDateFormat(date_format).format(databaseadapter.parseDateTime(appJSON.optString("date_")));
                                                    if(status.equals("READY"))
                                                    {
                                                        String textMsg=null;
                                                        if(content != null)
                                                        {
                                                            textMsg = "\u00c7ekim yap\u0131l\u0131yor ["+content.trim()+"] ";
                                                            msgShow(textMsg);
                                                        }

                                                        // READY pages are written into the temp copy,
                                                        // leaving the real table untouched until every page
                                                        // has loaded.
                                                        cekOk=databaseadapter.replaceTableRows("TEMP_"+content,appJSON.getJSONArray("Data"));
                                                        msgHide();
                                                    }
                                                    else
                                                    {
                                                        // Non-READY rows are merged straight into the real
                                                        // table, with no temp copy.
                                                        cekOk = databaseadapter.applyJsonRecords(content,appJSON.getJSONArray("Data"));
                                                    }
                                                }
                                                // Once a page fails, this stays false for the rest
                                                // of the row, so the temp copy never replaces the
                                                // real table, even though later pages are still
                                                // fetched.
                                                if(appJSON==null || !cekOk) allPagesLoaded=false;
                                                // last page received: replace the table with its temp copy
                                                if(status.equals("READY") && allPagesLoaded && recCount != 0 && bit != 0 && recCount==bit){
                                                    try{
                                                        // Both statements share one try, so if DROP throws
                                                        // the rename is skipped and the temp copy is kept
                                                        // under its TEMP_ name.
                                                        databaseadapter.execSql("DROP TABLE "+quoteIdentifier(content));
                                                        databaseadapter.execSql("ALTER TABLE "+quoteIdentifier("TEMP_"+content)+" RENAME TO "+quoteIdentifier(content));
                                                    }catch (SQLiteException ignored){}
                                                }
                                            }



                                        }while(don);

                                        // cekOk reflects only the last page or handler; a row that
                                        // failed is neither acknowledged nor re-stamped and is
                                        // handled again on the next pass.
                                        if(cekOk)
                                        {
                                            // Only READY rows are confirmed to the server; stored
                                            // RECEIPT rows get just the local date update below.
                                            if(status.contains("READY"))
                                            {
                                                List<NameValuePair> appParams = new ArrayList<NameValuePair>(1);
                                                appParams.add(new BasicNameValuePair("progrestype", content));
                                                appParams.add(new BasicNameValuePair("progresokey", "RECEIPT"));
                                                appParams.add(new BasicNameValuePair("machine_id", m_androidId));

                                                JSONObject setJSON=null;
                                                // Waits 3 seconds before sending the receipt.
                                                SystemClock.sleep(3000);

                                                try {
                                                    setJSON = new HttpRequestTask(MAP_API_URL+"setmessage", "GET", appParams).execute().get();
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                } catch (ExecutionException e) {
                                                    e.printStackTrace();
                                                }

                                                // A null answer throws inside this try and leaves
                                                // kont true, so the row is still marked RECEIPT
                                                // locally.
                                                try{ if(setJSON.optString("Data").trim().equals("0")) kont=false; } catch(Exception e){}

                                            }
                                            // Marking the row RECEIPT moves it out of the READY
                                            // handling, so later passes only re-fetch it if its
                                            // content starts with "_".
                                            if(kont)
                                            {
                                                try{

                                                    ContentValues upinsValues = new ContentValues();
                                                    upinsValues.put("STATUS", "RECEIPT");
                                                    // The date saved here is sent as the Date of the
                                                    // next merge fetch for this content.
                                                    upinsValues.put("DATE_", getDateTime);

                                                    databaseadapter.updateRows("BS_TERMINAL_MESSAGES", upinsValues, "CONTENT = ?", new String[]{content});
                                                }catch(Exception ignored){}
                                            }
                                        }
                                    }while (cursor.moveToNext());
                                }
                                try{cursor.close();}catch(Exception ignored){}
                            }
                            catch(Exception ex){}
                            finally
                            {
                                if(cursor!=null) try{cursor.close();}catch(Exception ignored){}
                            }

                            // Each pending transfer is sent one at a time, in the order
                            // getPendingTransfers returns them.
                            ArrayList<HashMap> list = null;
                            list=databaseadapter.getPendingTransfers();
                            for(HashMap data:list)
                            {

                                // toIntOrZero converts the ID and REFERANSNR values; TABLENAME is
                                // read with toString below.
                                int trnId=PrintHelper.toIntOrZero(data.get("ID"));
                                int trnRef=PrintHelper.toIntOrZero(data.get("REFERANSNR"));
                                String trnTbl = data.get("TABLENAME").toString();

                                // Status 1 is set before sending and remains when no numeric
                                // answer arrives (jVal stays 0).
                                databaseadapter.updateTransferStatus(trnId,1);
                                int jVal=0;
                                try{

                                    final JSONObject jobTr= databaseadapter.getRecordJson(trnRef,trnTbl);
                                    if(jobTr !=null)
                                    {
                                        // Posts the record JSON built from the source table and
                                        // reference to the CreateOrder endpoint, blocking until
                                        // the answer arrives.
                                        JsonPostTask jobSend = new JsonPostTask( "HTTP://"+INTERNET_ADDRESS+Prefix+"/api/send/CreateOrder",jobTr,0);
                                        final JSONObject getjobTr= jobSend.execute().get();
                                        if(getjobTr!=null)
                                        {
                                            jVal=getjobTr.getInt("Data");
                                            // A notification is raised for every returned value
                                            // except that one constant.
                                            if(jVal!=16111968) Notify("\u0130letildi","Tablo "+trnTbl+" Referans "+trnRef+" RetValue "+jVal);
                                        }
                                    }
                                }
                                catch(JSONException e)
                                {
                                    e.printStackTrace();
                                }
                                catch(InterruptedException e)
                                {
                                    e.printStackTrace();
                                }
                                catch(ExecutionException e)
                                {
                                    e.printStackTrace();
                                }

                                // A positive Data value sets status 3 and a negative one sets
                                // status 2; zero, a missing answer or a caught exception leaves
                                // status 1.
                                if(jVal!=0)
                                {
                                    if(jVal>0)
                                    {
                                        databaseadapter.updateTransferStatus(trnId,3);
                                    }
                                    else
                                    {
                                        databaseadapter.updateTransferStatus(trnId,2);
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
    };
    /**
     * Wraps a table name in double quotes and doubles any inner quote, so a"b becomes "a""b" and
     * the name is read as an SQL identifier.
     */
    private static String quoteIdentifier(String name)
    {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
    /**
     * Sends the same broadcast as msgShow with an empty text.
     */
    public void msgHide()
    {
        Intent intentResponse = new Intent();
        intentResponse.setAction(ACTION_MyIntentService);
        intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
        intentResponse.putExtra(EXTRA_KEY_OUT, "");
        sendBroadcast(intentResponse);
    }
    /**
     * Sends the given text on the progress action with the default category.
     */
    public void msgShow(String msgTxt)
    {
        Intent intentResponse = new Intent();
        intentResponse.setAction(ACTION_MyIntentService);
        intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
        intentResponse.putExtra(EXTRA_KEY_OUT, msgTxt);
        sendBroadcast(intentResponse);

    }
    /**
     * Broadcasts REBOOT_ACTION with no extras.
     */
    public void msgReBoot()
    {
        Intent iReboot = new Intent("REBOOT_ACTION");
        sendBroadcast(iReboot);
    }

    /**
     * Opens a TCP connection with the given timeout and reports whether it succeeded; the socket
     * is always closed in finally.
     */
    public static boolean isHostReachable(final String serverAddress, final int serverTCPport, final int timeoutMS) {

        try{
            boolean connected = false;
            final Socket socket = new Socket();
            try {
                final SocketAddress socketAddress = new InetSocketAddress(serverAddress, serverTCPport);
                socket.connect(socketAddress, timeoutMS);
                // A refused connection, a timeout or an unresolvable host throws IOException and
                // leaves connected false.
                if (socket.isConnected()) {
                    connected = true;
                    socket.close();
                }
            } catch (IOException iOException) {
                iOException.printStackTrace();
            } finally {
                // Closing again after the close above is harmless, because closing an already
                // closed Socket has no effect.
                try { socket.close(); } catch (IOException ignored) {}
            }

            return connected;
        }catch (Throwable e)
        {
            throw e;
        }
    }

    /**
     * Returns false without any request when no network is active; otherwise true only for an HTTP
     * 200 answer.
     */
    public static boolean isURLReachable(Context context, String urlAdd) {
        boolean reachable = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // The ConnectivityManager check avoids waiting on a connection attempt when no network is
        // active.
        if (netInfo != null && netInfo.isConnected()) {
            try {
                HttpURLConnection urlc = (HttpURLConnection) new URL(urlAdd).openConnection();
                urlc.setRequestProperty("User-Agent", "Android Application");
                urlc.setRequestProperty("Connection", "close");
                // Only the connect timeout is set to one second; the response wait uses the
                // connection's default.
                urlc.setConnectTimeout(1000);
                urlc.connect();
                // Any code other than 200, redirects included, leaves reachable false.
                if (urlc.getResponseCode() == 200) {
                    Log.wtf("Connection", "Success !");
                    reachable=true;
                }
            } catch (MalformedURLException e1) {
            } catch (IOException e) {

            }
        }
        return reachable;
    }
    //region Others Process

    boolean downloadFile(int aMobile,String aTerId,String aFirmLong,String APerLong,Integer aWorkInfoId)
    {
        // Fallback for when File.renameTo fails: copies the downloaded file's bytes under the
        // database file name in 1 KB chunks.
        class copyDbFile{

            public boolean copyto(String dataPath,String remDb)
            {
                boolean copied=false;
                try
                {
                    InputStream ip = new FileInputStream(new File(dataPath+"/"+remDb));
                    OutputStream output = new FileOutputStream(dataPath+"/Barpos.Mobile.db");

                    byte[] buffer = new byte[1024];
                    int length;
                    // FileInputStream.read returns -1 at end of file, which ends the loop.
                    while ((length = ip.read(buffer))> 0)
                    {
                        output.write(buffer, 0, length);
                    }

                    output.flush();
                    output.close();
                    ip.close();

                    copied=true;
                } catch (IOException io) {
                }

                return  copied;
            }
        }
        boolean retvalue = false;
        // Both the downloaded file and the live database file sit in this folder on external
        // storage.
        String app_path= Environment.getExternalStorageDirectory().getPath()+"/MobileSales";

        // The download name is built from the zero-padded firm and period strings passed in.
        String remDbName="Barpos_"+aFirmLong+"_"+APerLong+".zip";
        boolean cekim=false;
        try {
            // Uses lowercase http and no Prefix, unlike MAP_API_URL; get() blocks until the task
            // finishes and any failure leaves cekim false.
            cekim = new DownloadFileFromURL(app_path+"/"+remDbName).execute("http://"+INTERNET_ADDRESS+"/Upload/Android/"+remDbName).get();
        } catch (InterruptedException | ExecutionException ignored) {}

        if(cekim)
        {
            // The helper is closed before the database file is deleted and replaced.
            databaseadapter.close();
            try {
                new File(app_path+"/Barpos.Mobile.db").delete();
                // The journal is deleted as well, so SQLite cannot apply a leftover rollback
                // journal to the new file.
                new File(app_path+"/Barpos.Mobile.db-journal").delete();
            } catch(Exception e) {
                Log.e("hata","silinemedi"+e.getMessage());
            }
            // The swap only proceeds when the old database file is really gone.
            if(!new File(app_path+"/Barpos.Mobile.db").exists())
            {
                boolean moved=false;
                try{
                    // renameTo just returns false on failure, which triggers the byte copy below.
                    moved=new File(app_path+"/"+remDbName).renameTo(new File(app_path+"/Barpos.Mobile.db"));
                    // The copy can succeed where the rename fails; it leaves the downloaded file
                    // in place.
                    if(!moved) moved=new copyDbFile().copyto(app_path,remDbName);
                }
                catch(Exception e)
                {
                    Log.e("hata","rename olmad\u0131"+e.getMessage());
                }

                if(moved) try{
                    databaseadapter.getWritableDatabase();
                    // Numbers go into the SQL directly, while the terminal id is passed through
                    // wrapInQuotes.
                    databaseadapter.execSql("UPDATE BS_DEFINITION SET MOBILENR="+aMobile+",MACADDRS="+PrintHelper.wrapInQuotes(aTerId)+",FULLGET=1, WORKINFOID="+aWorkInfoId);
                    databaseadapter.encryptSalesmanCodes();
                    // Runs after the database is reopened, because Write reads FIRMDOC through
                    // databaseadapter.
                    new WriteImageFile().Write();
                    retvalue = true;
                }
                catch(Exception e)
                {
                    Log.e("hata",e.getMessage());
                }
            }
        }
        return  retvalue;
    }
    /**
     * Copies FIRMDOC rows, including the LDATA blob, from the main database into the image
     * database.
     */
    class WriteImageFile
    {
        /**
         * Returns 0 when the count query fails, which makes Write skip the copy.
         */
        private int getCount()
        {
            int count=0;

            try{
                Cursor cursor=databaseadapter.queryWritableCursor("SELECT COUNT (*) FROM FIRMDOC",null);
                if (cursor.moveToFirst())
                {
                    count=cursor.getInt(0);
                }
                if(cursor !=null){cursor.close();cursor=null;}
            }
            catch(Exception e){}

            return  count;
        }
        public void Write()
        {
            // Nothing is cleared when the source has no rows or the image database is closed.
            if(getCount()==0) return;
            if(!imageAdapter.Db().isOpen()) return;
            SQLiteDatabase idb;
            idb =imageAdapter.Db();
            Cursor row;
            Cursor mastRow;
            // Runs before the transaction, so the delete stays even when the copy below is rolled
            // back.
            idb.execSQL("DELETE FROM FIRMDOC");
            // Commits only when the master cursor was walked to the end; an exception outside a
            // row rolls back every insert.
            idb.beginTransaction();
            try
            {
                mastRow=databaseadapter.queryWritableCursor("SELECT LREF FROM FIRMDOC",null);
                ContentValues newValues;

                if (mastRow.moveToFirst())
                {
                    do
                    {
                        // Each row is loaded on its own by LREF, so only one row's blob is in
                        // memory at a time.
                        row=databaseadapter.queryWritableCursor("SELECT * FROM FIRMDOC WHERE LREF="+String.valueOf(mastRow.getInt(mastRow.getColumnIndex("LREF"))),null);
                        if(row.moveToFirst())
                        {
                            try
                            {

                                newValues = new ContentValues();
                                newValues.put("LREF", row.getInt(row.getColumnIndex("LREF")));
                                newValues.put("INFOTYP", row.getShort(row.getColumnIndex("INFOTYP")));
                                newValues.put("INFOREF", row.getInt(row.getColumnIndex("INFOREF")));
                                newValues.put("DOCTYP", row.getInt(row.getColumnIndex("DOCTYP")));
                                newValues.put("DOCNR", row.getInt(row.getColumnIndex("DOCNR")));
                                // An oversized blob can throw OutOfMemoryError here; it is caught
                                // below, so only that row is skipped.
                                newValues.put("LDATA", row.getBlob(row.getColumnIndex("LDATA")));
                                idb.insert("FIRMDOC", null, newValues);
                            }
                            catch (java.lang.Exception x)
                            {
                                x.printStackTrace();
                            }
                            catch (OutOfMemoryError x)
                            {
                                x.printStackTrace();
                            }
                        }
                        if(row !=null){row.close();row=null;}
                    }while(mastRow.moveToNext());

                    // Reached only when the master query returned at least one row.
                    idb.setTransactionSuccessful();
                }
                if(mastRow !=null){mastRow.close();mastRow=null;}
            }
            catch (java.lang.Exception x)
            {
                x.printStackTrace();
            }
            catch (OutOfMemoryError x)
            {
                x.printStackTrace();
            }
            finally
            {
                // Always ends the transaction, committing or rolling back according to
                // setTransactionSuccessful.
                idb.endTransaction();
            }
        }
    }
    /**
     * Downloads the URL given to execute into the file path given to the constructor and returns
     * whether an HTTP 200 body was saved; callers block on it with get().
     */
    class DownloadFileFromURL extends AsyncTask<String, String, Boolean>
    {
        String dbname;
        DownloadFileFromURL(String dbName)
        {
            this.dbname=dbName;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... f_url) {
            boolean getOk=false;

            try {
                URL url = new URL(f_url[0]);

                HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();

                int responseCode = httpConn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK)
                {
                    InputStream inputStream = httpConn.getInputStream();

                    FileOutputStream outputStream = null;
                    try {
                    // false opens the file for overwrite, so an earlier download of the same name
                    // is replaced.
                    outputStream = new FileOutputStream(dbname,false);

                    long total = 0;
                    // getContentLength is -1 when the server sends no length, which makes the
                    // reported percentage negative; a length of 0 throws on division and the
                    // download returns false.
                    int lengthOfFile = httpConn.getContentLength();
                    int bytesRead = -1;
                    byte[] buffer = new byte[1024];
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                        total += bytesRead;
                        Intent iBar = new Intent("MY_BAR_ACTION");
                        // Percentage from bytes so far: 256000 of 512000 bytes gives 50; the
                        // broadcast is sent after every 1 KB chunk.
                        iBar.putExtra("NUMBER",(int) ((total * 100) / lengthOfFile));
                        sendBroadcast(iBar);
                    }

                    outputStream.close();
                    inputStream.close();
                    } finally {
                        if (outputStream != null) try { outputStream.close(); } catch (IOException ignored) {}
                        try { inputStream.close(); } catch (IOException ignored) {}
                    }
                    // Reached only after the whole body was written without an exception.
                    getOk=true;
                    System.out.println("File downloaded");
                } else {
                    System.out.println("No file to download. Server replied HTTP code: " + responseCode);
                }
                httpConn.disconnect();

            } catch (Exception e) {
                getOk=false;
                Log.e("Error: ", e.getMessage());
            }

            return getOk;
        }
    }
    /**
     * Re-broadcasts the full-download text every second between Start and Stop.
     */
    class ReminderFullCheck
    {
        Timer timer;

        public void  Start()
        {
            timer=new Timer();
            // Delay 0 and period 1000 ms, so the first broadcast goes out at once.
            timer.schedule(new RemindTask(), 0,1000);
        }
        /**
         * Cancels and purges the timer, then hides the text so it does not stay on screen.
         */
        public void Stop()
        {
            if(timer!=null)
            {
                timer.cancel();
                timer.purge();
                timer=null;
            }

            msgHide();
        }
        /**
         * Each timer tick sends the text again.
         */
        class RemindTask extends TimerTask
        {
            public void run()
            {
                msgShow(fullgetMessaj);
            }
        }
    }
    //endregion
    //region Get Others
    boolean getShortMessage()
    {
        boolean result = true;

        String tmpStr,tmpTable="TEMP_SHORTMESSAGE";
        JSONObject jo;
        Cursor tmpDataRow;

        // Filters by POSTED=0 and this terminal's mobile number from getMobileNr.
        tmpStr = "SELECT * FROM POSDB.dbo.BS_TERMINAL_SHORTMESSAGE WITH (NOLOCK) WHERE POSTED=0 AND MOBILENR="+databaseadapter.getMobileNr();
        try
        {
            MyTask task = new MyTask(this, tmpStr, tmpTable,false);
            jo = task.execute().get();
            if (jo != null)
            {
                // Read only after MyTask returns a non-null result; rows come from the local temp
                // table.
                tmpDataRow = databaseadapter.queryCursor("SELECT * FROM " + tmpTable);
                if (tmpDataRow.moveToFirst())
                {
                    do
                    {
                        int tmpMessageId;
                        // A found MESSAGEID means the message was already stored, so it is not
                        // inserted or announced again.
                        tmpMessageId = databaseadapter.queryInt("SHORTMESSAGE", "MESSAGEID", "MESSAGEID=?", new String[]{String.valueOf(tmpDataRow.getInt(tmpDataRow.getColumnIndex("ID")))});
                        if (tmpMessageId == 0) {
                            tmpMessageId = tmpDataRow.getInt(tmpDataRow.getColumnIndex("ID"));
                            try {
                                ContentValues upinsValues = new ContentValues();

                                upinsValues.put("MESSAGEID", tmpMessageId);
                                upinsValues.put("MESSAGEEXP", tmpDataRow.getString(tmpDataRow.getColumnIndex("MESSAGEEXP")));

                                String tarih = tmpDataRow.getString(tmpDataRow.getColumnIndex("DATE_"));


                                upinsValues.put("DATE_", tarih);
                                upinsValues.put("READ", 0);

                                databaseadapter.insertRow("SHORTMESSAGE", null, upinsValues);
                            } catch (Exception ex) {
                            }

                            // One broadcast per newly stored message.
                            Intent iMsg = new Intent(ACTION_Partner);
                            iMsg.putExtra("SHORTMESSAGE", 1);
                            sendBroadcast(iMsg);
                        }

                        // Every fetched message is confirmed, whether or not it was newly stored.
                        List<NameValuePair> appParams = new ArrayList<NameValuePair>();
                        appParams.add(new BasicNameValuePair("MessageId", String.valueOf(tmpMessageId)));
                        appParams.add(new BasicNameValuePair("machine_id", m_androidId));

                        try {

                            JSONObject setJSON = new HttpRequestTask(MAP_API_URL + "setMessageControl", "GET", appParams).execute().get();
                            // The answer is not kept; a null answer makes optString throw, and the
                            // outer catch ends the remaining rows.
                            setJSON.optString("Data").trim();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        }
                        jo = null;
                        appParams = null;
                    } while (tmpDataRow.moveToNext());
                }
                if (tmpDataRow != null) {
                    tmpDataRow.close();
                }
            }
        } catch(Exception ex)
        {
            ex.printStackTrace();
        }

        // result is never changed, so the caller sees success even when the fetch failed.
        return result;
    }
    /**
     * Fetches this terminal's document number row through MyTask and copies its EFATURA and EARSIV
     * values into app settings.
     */
    boolean getDocNumber()
    {
        boolean result = true;

        String tmpStr,tmpTable="TEMP_DOCNUMBER";
        JSONObject jo;
        Cursor tmpDataRow;

        // The server column is MOBILEID, compared with the local mobile number.
        tmpStr = "SELECT * FROM POSDB.dbo.BS_TERMINAL_DOCNUMBER WITH (NOLOCK) WHERE MOBILEID="+databaseadapter.getMobileNr();
        try
        {
            MyTask task = new MyTask(this, tmpStr, tmpTable,false);
            jo = task.execute().get();
            if (jo != null)
            {
                tmpDataRow = databaseadapter.queryCursor("SELECT * FROM " + tmpTable);
                // Only the first row is used; further rows are ignored.
                if (tmpDataRow.moveToFirst())
                {
                    // Stored under the keys EFaturaNumber and EArsivNumber, replacing any earlier
                    // values.
                    AppSettings.Holder.instance.put("EFaturaNumber", tmpDataRow.getString(tmpDataRow.getColumnIndex("EFATURA")));
                    AppSettings.Holder.instance.put("EArsivNumber", tmpDataRow.getString(tmpDataRow.getColumnIndex("EARSIV")));
                }
                if(tmpDataRow !=null){tmpDataRow.close();tmpDataRow=null;}
            }
        } catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Runs MyTask for the form head and line tables, each under its own name rather than a TEMP_
     * name.
     */
    boolean getForms()
    {
        boolean result=true;
        String tmpStr,tmpTable;
        String tables[]=new String[]{"BS_TERMINAL_FORMHEAD","BS_TERMINAL_FORMLINE"};
        JSONObject jo;
        try
        {
            for(String tepTable:tables)
            {
                tmpStr = "SELECT * FROM POSDB.dbo."+tepTable+" WITH (NOLOCK)";
                // The local name equals the server table name, so MyTask writes straight into the
                // form tables.
                tmpTable = tepTable;
                MyTask task = new MyTask(this, tmpStr, tmpTable,false);
                // Each call blocks until its task finishes, so the head table is handled before
                // the line table.
                jo = task.execute().get();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Always true; the task results are not checked.
        return result;
    }
    //endregion
    void Notify(String notificationTitle, String notificationMessage){

        // Cycles 0, 1, 2, then 0: starting from 0 the calls use 1, 2, 0, 1, so at most three
        // notifications remain and each new one replaces the oldest id.
        if (notify_no<2) notify_no++;
        else notify_no=0;

        // Below API 26 no notification channel is needed, so Notification.Builder(Context) is
        // enough.
        if(Build.VERSION.SDK_INT < 26) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Intent mIntent = new Intent(this, HomeActivity.class);

            // The request code equals the id, so each of the three slots has its own
            // PendingIntent, which FLAG_UPDATE_CURRENT refreshes on reuse.
            PendingIntent mPendingIntent = PendingIntent.getActivity(this, notify_no, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new Notification.Builder(this)
                    .setAutoCancel(true)
                    .setContentTitle("Bildirim")
                    .setContentText(notificationMessage)
                    .setContentIntent(mPendingIntent)
                    .setSmallIcon(R.drawable.barpos_white)
                    .setWhen(System.currentTimeMillis())
                    .build();

            mNotificationManager.notify(notify_no, notification);
        }
    }
}

/*
 * Runs an endless background loop that keeps the device's local database in step with a server.
 * Each pass polls the server for pending messages, stores the READY ones in BS_TERMINAL_MESSAGES
 * and broadcasts whether the server answered. It then works through every stored message: special
 * contents trigger a full reload or dedicated application sync calls, and the others are
 * downloaded page by page and acknowledged with a RECEIPT. Last, documents queued for transfer are
 * posted one by one, and each one's transfer status is set from the server's reply. State shared
 * with the rest of the app lives in static MyApplication fields such as connected, serverHost,
 * serverUrl, deviceId and settings.
 */
package app.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.SystemClock;

import com.lanterex.commerce.MyApplication;

import app.common.PrintHelper;
import app.data.SerializeStorage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Meant to run on its own thread: run never returns, and each pass sleeps and blocks on its
 * network calls.
 */
public class MessageSyncTask implements Runnable {
    /**
     * Gives access to the database helper, progress messages, broadcasts, notifications and the
     * sync calls that a pass uses.
     */
    public final MyApplication application;

    public MessageSyncTask(MyApplication application) {
        this.application = application;
    }

    @Override
    public void run() {
        // Loops for the thread's whole life, and a pass runs only while MyApplication.connected is
        // true.
        while (true) {
            if (MyApplication.connected) {
                runOnce();
            }
        }
    }

    /**
     * One pass of the loop: waits, reads the server address, polls MESSAGES, works through
     * BS_TERMINAL_MESSAGES and uploads the documents queued in BS_TRANSFER.
     */
    public void runOnce() {
                // Database helper used for both the message table and the transfer queue during
                // this pass.
                DbHelper util = DbHelper.getInstance(application);

                // Sends an empty response before waiting. This is the same call that closes each
                // progress message later in the pass.
                application.sendEmptyResponse();

                // The 15-second pause sets the polling interval, because every pass starts with
                // it.
                SystemClock.sleep(15000);

                // The server address is reloaded on every pass. If serverHost is null or empty
                // afterwards, the pass ends here without any request or broadcast.
                application.loadServerAddress();
                if (!PrintHelper.isNullOrEmpty(MyApplication.serverHost)) {
                    // Request for the MESSAGES list. The Date parameter here is a fixed literal,
                    // while the later per-message requests send each stored row's own DATE_.
                    ArrayList<NameValuePair> messageParameters = new ArrayList<NameValuePair>(1);
                    messageParameters.add(new BasicNameValuePair("mykey", "YOUR_API_KEY"));
                    messageParameters.add(new BasicNameValuePair("progrestype", "MESSAGES"));
                    messageParameters.add(new BasicNameValuePair("machine_id", MyApplication.deviceId));
                    messageParameters.add(new BasicNameValuePair("Date", "11/16/1968 00:00:00"));

                    JSONObject jsonMessages = null;
                    try {
                        // Blocks until the task finishes. An interrupt or task failure leaves
                        // jsonMessages null, which marks the server offline below.
                        jsonMessages = new HttpRequestTask(MyApplication.serverUrl + "getjsonresult", "GET", messageParameters).execute().get();
                    } catch (InterruptedException e) {
                        jsonMessages = null;
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        jsonMessages = null;
                        e.printStackTrace();
                    }

                    // These are set only from a FULLTABLES message and are read later when that
                    // message is processed from the table. They keep these defaults when no
                    // FULLTABLES message arrives in this reply, and a later FULLTABLES message in
                    // the same reply overwrites an earlier one.
                    int mobileNr = 0;
                    String deviceId = "";
                    short firmNr = 0;
                    short firmNrSerial = 0;
                    int workInfoId = 0;

                    if (jsonMessages != null) {
                        // Any non-null reply counts as the server being online, even when it has
                        // no Data array.
                        MyApplication.settings.enabled = true;

                        // optJSONArray gives null when Data is missing or not an array, and the
                        // loop condition below then skips the loop.
                        JSONArray arrMessage = jsonMessages.optJSONArray("Data");

                        // The server date may use dots or slashes as separators and is parsed
                        // month first. Any failure, including a missing date_, leaves
                        // settings.date as it was.
                        try {
                            Object obDate = jsonMessages.get("date_");
                            String sDate = obDate.toString();
                            sDate = sDate.replace(".", "/");
                            Date d1 = new SimpleDateFormat("MM/dd/yyyy").parse(sDate);
                            MyApplication.settings.date = d1;
                        } catch (Exception e) {

                        }

                        // Each entry is read again by index for every field it needs, instead of
                        // being kept in a variable.
                        for (int i = 0; arrMessage != null && i < arrMessage.length(); i++) {
                            String content = "";
                            try {
                                // Only entries whose STATUS is READY are stored. Other statuses,
                                // and entries that are not JSON objects, are skipped.
                                if (!(arrMessage.getJSONObject(i).optString("STATUS").trim()).equals("READY"))
                                    continue;
                                content = arrMessage.getJSONObject(i).optString("CONTENT").trim();
                            } catch (Exception ex) {
                                continue;
                            }

                            boolean isFullTables;
                            try {
                                isFullTables = content.equals("FULLTABLES");
                            } catch (Exception ex) {
                                continue;
                            }

                            // If MOBILENR, FIRMNR or FIRMDNMNR fails to parse, for example because
                            // it is empty or out of range for a short, the whole FULLTABLES
                            // message is dropped. A bad or missing WORKINFOID only falls back to
                            // 1.
                            if (isFullTables) {
                                try {
                                    mobileNr = Integer.valueOf(arrMessage.getJSONObject(i).optString("MOBILENR").trim());
                                    deviceId = arrMessage.getJSONObject(i).optString("MACHINEID").trim();
                                    firmNr = Short.valueOf(arrMessage.getJSONObject(i).optString("FIRMNR").trim());
                                    firmNrSerial = Short.valueOf(arrMessage.getJSONObject(i).optString("FIRMDNMNR").trim());

                                    try {
                                        workInfoId = Integer.valueOf(arrMessage.getJSONObject(i).optString("WORKINFOID").trim());
                                    } catch (Exception e) {
                                        workInfoId = 1;
                                    }
                                } catch (Exception ex) {
                                    continue;
                                }
                            }

                            // store the message locally, replacing any previous entry with the same content
                            try {
                                util.getWritableDatabase().delete("BS_TERMINAL_MESSAGES", "CONTENT = ?", new String[]{content});

                                ContentValues values = new ContentValues();
                                values.put("CONTENT", arrMessage.getJSONObject(i).optString("CONTENT").trim());
                                values.put("STATUS", arrMessage.getJSONObject(i).optString("STATUS").trim());
                                // DATE_ comes from the reply's top-level date_, not from the
                                // message, so every message stored in one pass gets the same date.
                                // A parse or insert error skips the message silently.
                                values.put("DATE_", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(util.parseDateTime(jsonMessages.optString("date_").trim())));
                                values.put("RECORDCOUNT", arrMessage.getJSONObject(i).optString("RECORDCOUNT").trim());
                                util.getWritableDatabase().insert("BS_TERMINAL_MESSAGES", null, values);
                            } catch (Exception ex) {

                            }
                        }
                    } else {
                        // With no reply the app is marked offline and its date falls back to the
                        // device clock. Stored messages are not processed, and queued documents
                        // are not sent in this pass.
                        MyApplication.settings.enabled = false;
                        MyApplication.settings.date = new Date();
                    }

                    // The broadcast goes out on every pass that has a server host, whether online
                    // or not, with ONLINE set to 1 or 0.
                    Intent partnerIntent = new Intent("com.example.androidintentservice.PARTNER");
                    if (MyApplication.settings.enabled)
                        partnerIntent.putExtra("ONLINE", 1);
                    else
                        partnerIntent.putExtra("ONLINE", 0);

                    application.sendBroadcast(partnerIntent);

                    if (MyApplication.settings.enabled) {
                        Cursor resultSet = null;
                        try {
                            // Every stored row is handled, not only the ones received in this
                            // pass. ORDER BY STATUS puts READY rows before RECEIPT rows under
                            // SQLite's default text ordering. Any exception that escapes a row
                            // ends processing of all remaining rows for this pass, and the outer
                            // catch swallows it.
                            resultSet = util.getWritableDatabase().rawQuery("SELECT * FROM BS_TERMINAL_MESSAGES ORDER BY STATUS", null);

                            if (resultSet.moveToFirst()) {
                                do {
                                    String content = resultSet.getString(resultSet.getColumnIndex("CONTENT")).trim();
                                    String status = resultSet.getString(resultSet.getColumnIndex("STATUS")).trim();
                                    String date = resultSet.getString(resultSet.getColumnIndex("DATE_")).trim();
                                    int recordCount = resultSet.getInt(resultSet.getColumnIndex("RECORDCOUNT"));

                                    // isSuccessful decides at the end whether the row is
                                    // acknowledged and marked RECEIPT. sendExtraQuery is cleared
                                    // for contents handled by a dedicated call, so no page
                                    // download follows for them.
                                    boolean isSuccessful = false;

                                    boolean sendExtraQuery = true;

                                    // A full reload is refused while documents are still waiting
                                    // in the transfer queue. A message is shown, the loop pauses 3
                                    // seconds, and the row stays READY, so the next pass tries
                                    // again.
                                    if (status.equals("READY") && content.equals("FULLTABLES")) {
                                        sendExtraQuery = false;

                                        boolean isExist = false;
                                        ArrayList<HashMap> rows = util.getPendingTransfers();
                                        if ((rows.size() > 0))
                                            isExist = true;
                                        if (isExist) {
                                            String pnMessage = "İletilmemiş belgeler var, full çekim yapılaz";
                                            application.sendResponse(pnMessage);

                                            SystemClock.sleep(3000);

                                            isSuccessful = false;
                                        } else {
                                            String pnMessage = "Ful çekim yapılıyor";
                                            application.sendResponse(pnMessage);

                                            String sFirmNr = String.valueOf(firmNr);
                                            String sFirmNrSerial = String.valueOf(firmNrSerial);

                                            sFirmNr = PrintHelper.padLeftZeros(sFirmNr, 3);
                                            sFirmNrSerial = PrintHelper.padLeftZeros(sFirmNrSerial, 2);

                                            // Uses the FULLTABLES values captured while reading
                                            // the MESSAGES reply, after the firm numbers go
                                            // through padLeftZeros with widths 3 and 2. On success
                                            // every file in the SerializeStorage directory is
                                            // deleted, with errors ignored. On failure the row
                                            // stays READY.
                                            if (application.updateDatabase(mobileNr, deviceId, sFirmNr, sFirmNrSerial, workInfoId)) {
                                                application.sendEmptyResponse();

                                                isSuccessful = true;

                                                try
                                                {
                                                    String path = SerializeStorage.getInstance().directoryPath;
                                                    File directory = new File(path);
                                                    if (directory.isDirectory())
                                                    {
                                                        // listFiles is called only after isDirectory
                                                        // succeeds. Subdirectories that are not empty are
                                                        // not removed by delete.
                                                        for (File fl : directory.listFiles()) {
                                                            fl.delete();
                                                        }
                                                    }
                                                }
                                                catch (Exception ex){

                                                }
                                            }
                                        }
                                    }

                                    // These three contents are synced by dedicated application
                                    // calls and are always counted as successful, whatever the
                                    // call did.
                                    if (status.equals("READY")) {
                                        if (content.equals("BS_TERMINAL_SHORTMESSAGE")) {
                                            application.syncShortMessages();

                                            sendExtraQuery = false;

                                            isSuccessful = true;
                                        }

                                        if (content.equals("DOCNUMBER")) {
                                            application.syncDocNumbers();

                                            sendExtraQuery = false;

                                            isSuccessful = true;
                                        }

                                        if (content.equals("FORMS")) {
                                            application.syncFormTables();

                                            sendExtraQuery = false;

                                            isSuccessful = true;
                                        }
                                    }

                                    // Paging state for one message. rcStartIndex and rcEndIndex
                                    // hold the RowNum range of the current page, mode counts the
                                    // rows not yet assigned to a page, and rowNum makes sure the
                                    // TEMP_ table setup runs once.
                                    int rcStartIndex = 0;
                                    int rcEndIndex = 0;
                                    boolean rowNum = true;
                                    String syncDate = null;
                                    int maxCount = 0;
                                    int mode = recordCount;
                                    boolean hasMorePages;
                                    boolean allPagesLoaded = true;

                                    // records are fetched page by page, each page covering at most maxCount rows
                                    do {
                                        maxCount = 1000;

                                        // Contents naming GNTOTST or GNTOTCL use pages of 500000
                                        // rows, so such a table comes in one request unless it
                                        // holds more rows than that.
                                        if (content.contains("GNTOTST") || content.contains("GNTOTCL"))
                                            maxCount = 500000;

                                        // Worked example with RECORDCOUNT 2500 and maxCount 1000.
                                        // The pages are 1-1000 and 1001-2000; mode then drops to
                                        // 500, so the last page is 2001-2500 and ends exactly at
                                        // recordCount. With RECORDCOUNT 0, a single page 1-0 is
                                        // built.
                                        if (mode > maxCount) {
                                            hasMorePages = true;

                                            if (rcStartIndex == 0) {
                                                rcStartIndex = 1;
                                                rcEndIndex = maxCount;
                                            } else {
                                                rcStartIndex = rcEndIndex + 1;
                                                rcEndIndex += maxCount;
                                            }

                                            mode = mode - maxCount;
                                        } else {
                                            hasMorePages = false;

                                            if (rcStartIndex == 0)
                                                rcStartIndex = 1;
                                            else
                                                rcStartIndex = rcEndIndex + 1;
                                            rcEndIndex = recordCount;
                                        }

                                        JSONObject jsonResult = null;
                                        if (sendExtraQuery) {
                                            // Only READY rows and contents starting with an
                                            // underscore make a request. Other rows run the page
                                            // loop without touching the server.
                                            if (content.substring(0, 1).equals("_") || status.equals("READY")) {
                                                ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>(1);
                                                parameters.add(new BasicNameValuePair("mykey", "YOUR_API_KEY"));
                                                parameters.add(new BasicNameValuePair("progrestype", content));
                                                parameters.add(new BasicNameValuePair("machine_id", MyApplication.deviceId));
                                                parameters.add(new BasicNameValuePair("Date", date));

                                                // READY downloads fill a TEMP_ copy of the table one
                                                // RowNum range at a time, and the range travels as
                                                // the extraQuery parameter.
                                                if (status.equals("READY")) {
                                                    String extraQuery = "WHERE RowNum BETWEEN " + rcStartIndex + " AND " + rcEndIndex;
                                                    parameters.add(new BasicNameValuePair("extraQuery", extraQuery));

                                                    // Done once per message, before its first page. For
                                                    // GNTOTST or GNTOTCL contents, a zero-row SELECT
                                                    // with a fixed column list on the firm database's
                                                    // LV_FFF_DD_ view is built. For BS_ contents, a
                                                    // zero-row SELECT of all columns from the POSDB
                                                    // table is built. The query is passed to QueryTask
                                                    // with the TEMP_ table name, and the code waits for
                                                    // it. Other contents skip this step.
                                                    if (rowNum) {
                                                        rowNum = false;

                                                        String sQuery = null;

                                                        if (content.contains("GNTOTST") || content.contains("GNTOTCL")) {
                                                            String dbName = util.getFirmDbName();
                                                            sQuery = dbName;
                                                            sQuery = sQuery + ".dbo.LV_FFF_DD_";
                                                            sQuery = sQuery + content;
                                                        } else if (content.startsWith("BS_"))
                                                            sQuery = "POSDB.dbo." + content;

                                                        if (sQuery != null) {
                                                            String fieldList = "*";

                                                            if (content.contains("GNTOTST"))
                                                                fieldList = "INVENNO, STOCKREF, ONHAND, TEMPIN, TEMPOUT, RESERVED";
                                                            else if (content.contains("GNTOTCL"))
                                                                fieldList = "CARDREF, TOTTYP, DEBIT, CREDIT, BRANCH";

                                                            sQuery = "SELECT top(0) " + fieldList + " FROM " + sQuery;

                                                            String tableName = "TEMP_" + content;

                                                            // Its checked exceptions are not caught here, so a
                                                            // failure ends the message loop through the outer
                                                            // catch.
                                                            new QueryTask(application, sQuery, tableName, false).execute().get();
                                                        }
                                                    }
                                                }

                                                try {
                                                    jsonResult = new HttpRequestTask(MyApplication.serverUrl + "getjsonresult", "GET", parameters).execute().get();
                                                } catch (InterruptedException e) {
                                                    jsonResult = null;
                                                    e.printStackTrace();
                                                } catch (ExecutionException e) {
                                                    jsonResult = null;
                                                    e.printStackTrace();
                                                }

                                                if (jsonResult != null) {
                                                    // syncDate keeps the server date of the latest
                                                    // reply, and it becomes the row's DATE_ when the row
                                                    // is marked RECEIPT. It stays null when no reply
                                                    // arrived for this message.
                                                    syncDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(util.parseDateTime(jsonResult.optString("date_")));

                                                    if (status.equals("READY")) {
                                                        String pnMessage = "Çekim yapılıyor [" + content.trim() + "] ";
                                                        application.sendResponse(pnMessage);

                                                        // READY pages replace rows in TEMP_<content>, while
                                                        // underscore-prefixed rows are applied to the named
                                                        // table by applyJsonRecords. A reply without a Data
                                                        // array throws and ends the message loop.
                                                        isSuccessful = util.replaceTableRows("TEMP_" + content, jsonResult.getJSONArray("Data"));

                                                        application.sendEmptyResponse();
                                                    } else
                                                        isSuccessful = util.applyJsonRecords(content, jsonResult.getJSONArray("Data"));
                                                }

                                                // allPagesLoaded only ever turns false, so one
                                                // failed page blocks the table swap for the rest of
                                                // this message. isSuccessful, however, reflects only
                                                // the last page.
                                                if (jsonResult == null || !isSuccessful)
                                                    allPagesLoaded = false;

                                                // True only on the final page, where rcEndIndex
                                                // equals recordCount, and only if no page failed.
                                                // The old table is dropped and the TEMP_ table is
                                                // renamed into its place. If DROP TABLE raises an
                                                // SQLite error, for example because the table does
                                                // not exist, the rename is skipped too.
                                                if (status.equals("READY") && allPagesLoaded && recordCount != 0 && rcEndIndex != 0 && recordCount == rcEndIndex) {
                                                    try {
                                                        util.execSql("DROP TABLE " + quoteIdentifier(content));
                                                        util.execSql("ALTER TABLE " + quoteIdentifier("TEMP_" + content) + " RENAME TO " + quoteIdentifier(content));
                                                    } catch (SQLiteException ex) {

                                                    }
                                                }
                                            }
                                        }
                                    }
                                    while (hasMorePages);

                                    // A successful READY row is acknowledged to the setmessage
                                    // endpoint after a 3-second pause. A reply whose Data is 0
                                    // leaves the local row unchanged, while a missing or
                                    // unreadable reply keeps existServer true. Successful rows
                                    // that are not READY skip this request.
                                    if (isSuccessful) {
                                        boolean existServer = true;
                                        if (status.contains("READY")) {
                                            JSONObject jsonResult = null;
                                            ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>(1);
                                            parameters.add(new BasicNameValuePair("progrestype", content));
                                            parameters.add(new BasicNameValuePair("progresokey", "RECEIPT"));
                                            parameters.add(new BasicNameValuePair("machine_id", MyApplication.deviceId));

                                            SystemClock.sleep(3000);

                                            try {
                                                jsonResult = new HttpRequestTask(MyApplication.serverUrl + "setmessage", "GET", parameters).execute().get();
                                            } catch (InterruptedException e) {
                                                jsonResult = null;
                                                e.printStackTrace();
                                            } catch (ExecutionException e) {
                                                jsonResult = null;
                                                e.printStackTrace();
                                            }

                                            try {
                                                existServer = (!jsonResult.optString("Data").trim().equals("0"));
                                            } catch (Exception e) {
                                            }
                                        }
                                        // Marking the row RECEIPT stops it from being handled as
                                        // READY on later passes. DATE_ becomes syncDate, which is
                                        // null when this message made no request.
                                        if (existServer) {
                                            try {
                                                ContentValues values = new ContentValues();
                                                values.put("STATUS", "RECEIPT");
                                                values.put("DATE_", syncDate);

                                                String[] parameterValues = {content};
                                                util.getWritableDatabase().update("BS_TERMINAL_MESSAGES", values, "CONTENT = ?", parameterValues);
                                            } catch (Exception e) {

                                            }
                                        }
                                    }
                                }
                                while (resultSet.moveToNext());
                            }

                            try {
                                resultSet.close();
                            } catch (Exception e) {

                            }
                        } catch (Exception e) {

                        } finally {
                            if (resultSet != null)
                                resultSet.close();
                        }

                        // Reached only when the server answered this pass. Each queued row is set
                        // to status 1 before it is sent, so it stays at 1 when the send fails or
                        // the reply's value is 0.
                        ArrayList<HashMap> Rows = util.getPendingTransfers();
                        for (HashMap row : Rows) {
                            int ID = PrintHelper.toIntOrZero(row.get("ID"));
                            int ReferansNr = PrintHelper.toIntOrZero(row.get("REFERANSNR"));
                            String tableName = row.get("TABLENAME").toString();

                            util.updateTransferStatus(ID, 1);
                            int retValue = 0;

                            try {
                                // getRecordJson builds the request body for the referenced record.
                                // A null result sends nothing and leaves the status at 1.
                                JSONObject result = util.getRecordJson(ReferansNr, tableName);
                                if (result != null) {
                                    // Documents go to the CreateOrder endpoint on serverHost with
                                    // a literal HTTP prefix, not through serverUrl.
                                    String url = "HTTP://" + MyApplication.serverHost + "" + "/api/send/" + "CreateOrder";
                                    JSONObject postResult = new JsonPostTask(url, result, 0).execute().get();

                                    if (postResult != null) {
                                        // Data must be an integer, otherwise the JSONException
                                        // resets retValue to 0. Any value other than 16111968 also
                                        // raises a notification with the table, reference and
                                        // value.
                                        retValue = postResult.getInt("Data");

                                        if (retValue != 16111968) {
                                            application.showNotification("Tablo " + tableName + " Referans " + ReferansNr + " RetValue " + retValue);
                                        }
                                    }
                                }

                            } catch (InterruptedException e) {
                                retValue = 0;
                                e.printStackTrace();
                            } catch (ExecutionException e) {
                                retValue = 0;
                                e.printStackTrace();
                            } catch (JSONException e) {
                                retValue = 0;
                                e.printStackTrace();
                            }

                            int state = 0;
                            // A positive reply marks the row 3, a negative one marks it 2, and 0
                            // leaves it at 1.
                            if (retValue != 0) {
                                if (retValue > 0)
                                    state = 3;
                                else
                                    state = 2;

                                util.updateTransferStatus(ID, state);
                            }
                        }
                    }
                }
    }

    /**
     * Wraps a table name in double quotes and doubles any quote inside it. For example, a"b
     * becomes "a""b", so DROP and ALTER read it as one identifier.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

}

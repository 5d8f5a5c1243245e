package com.lanterex.commerce;

import android.app.Application;

import app.data.ReportMenu;
import app.ui.MessageSyncTask;

/**
 * The application: the connection state the screens read, and the one background sync loop
 * (app.ui.MessageSyncTask), started with the process. The loop's steps are the work TransferService
 * holds; the callbacks below hand them to one TransferService object built on this context.
 */
public class MyApplication extends Application {
    /** "HTTP://host[:port]/mobile/", from the server setting. */
    public static String serverUrl;
    public static String baseUrl;
    /** "host[:port]" from the server setting; empty or null while none is set. */
    public static String serverHost;
    /** ANDROID_ID, sent as machine_id. */
    public static String deviceId;
    /** The loop works only while this is true; screens clear it while they query the server themselves. */
    public static volatile boolean connected = true;
    /** A full database download is running. */
    public static boolean syncing;
    public static boolean documentChanged;
    /** enabled: the server answered the last MESSAGES poll; date: the server's date from that answer. */
    public static final ReportMenu settings = new ReportMenu();

    public TransferService transfer;

    @Override
    public void onCreate() {
        super.onCreate();
        transfer = new TransferService(this);
        deviceId = TransferService.m_androidId;
        loadServerAddress();
        startSync();
    }

    public void startSync() {
        new Thread(new MessageSyncTask(this)).start();
    }

    public void loadServerAddress() {
        transfer.getInfo();
        serverHost = TransferService.INTERNET_ADDRESS;
        serverUrl = TransferService.MAP_API_URL;
        baseUrl = serverUrl;
    }

    public void sendResponse(String message) {
        transfer.msgShow(message);
    }

    public void sendEmptyResponse() {
        transfer.msgHide();
    }

    public boolean updateDatabase(int mobileNr, String deviceId, String firmNr, String firmNrSerial, int workInfoId) {
        TransferService.imageAdapter.open();
        return transfer.downloadFile(mobileNr, deviceId, firmNr, firmNrSerial, workInfoId);
    }

    public void syncShortMessages() {
        transfer.getShortMessage();
    }

    public void syncDocNumbers() {
        transfer.getDocNumber();
    }

    public void syncFormTables() {
        transfer.getForms();
    }

    public void showNotification(String message) {
        transfer.Notify("\u0130letildi", message);
    }
}

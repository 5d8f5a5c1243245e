package com.lanterex.commerce;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.data.AppSettings;
import app.data.MenuManager;
import app.data.SalesmanInfo;
import app.ui.DbHelper;
import app.ui.MessageSyncTask;

/**
 * Shared test plumbing:
 * <ul>
 * <li>{@link App}: the Robolectric application (robolectric.properties) - MyApplication on a clean storage
 * folder, with ANDROID_ID = {@link #DEVICE_ID}, and without its background sync thread.</li>
 * <li>{@link #startServer()}: the head-office stand-in (stubs/server.py) on 127.0.0.1, a free port.</li>
 * <li>{@link #pointServer(String)}: the server setting the app reads (AppSettings InternetAddress).</li>
 * <li>{@link #syncOnce()}: one pass of the app's sync loop (MessageSyncTask.runOnce).</li>
 * <li>{@link #downloadDb(Server)}: the local database as the app gets it: a sync pass that downloads it;
 * {@link DownloadedDbTest}: the base of the tests that begin on it.</li>
 * <li>the screens' helpers: {@link #logInSalesman}, {@link #idle()}, {@link #await}, {@link #number}, {@link #views},
 * {@link #openDocument}/{@link #openDocumentIntent}, and the shadows {@link PlainTabHost}/{@link PlainTabSpec} and {@link PdfStandIn}.</li>
 * </ul>
 */
public final class TestSupport {
    /** The machine_id the app sends (Settings.Secure.ANDROID_ID). */
    public static final String DEVICE_ID = "robolectric-device";
    /** External storage for the whole run: the app computes its paths (/MobileSales/...) once, in static finals. */
    static final File STORAGE = createStorage();

    private TestSupport() {
    }

    /**
     * MyApplication as a fresh install: empty /MobileSales folder (local database, image database,
     * AppSettings file), no settings, closed database handles; the sync loop thread is not started.
     */
    public static class App extends MyApplication {
        @Override
        public void onCreate() {
            ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
            if (DbHelper.instance != null) {
                DbHelper.instance.close();
                DbHelper.instance = null;
            }
            if (TransferService.imageAdapter != null) {
                TransferService.imageAdapter.close();
            }
            deleteTree(new File(STORAGE, "MobileSales"));
            new File(STORAGE, "MobileSales").mkdirs(); // as HomeActivity.setupData makes it at the start
            AppSettings.Holder.instance.properties.clear();
            settings.enabled = false;
            settings.date = null;
            connected = true;
            syncing = false;
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
            super.onCreate();
        }

        @Override
        public void startSync() {
        }
    }

    public static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /** Stores address ("host:port") as the first server address, selects it, and lets the app read it. */
    public static void pointServer(String address) {
        AppSettings.Holder.instance.put("InternetAddress", address);
        AppSettings.Holder.instance.put("InternetAddressCheck", "1");
        AppSettings.Holder.instance.put("InternetAddressCheckTwo", "0");
        app().loadServerAddress();
    }

    /**
     * A fresh local database as DbHelper.onCreate makes it (App empties the storage folder for each test), with the
     * given statements run on it (the tables and rows a test seeds).
     */
    public static DbHelper freshDb(String... statements) {
        DbHelper db = DbHelper.getInstance(app());
        for (String sql : statements) {
            db.getWritableDatabase().execSQL(sql);
        }
        return db;
    }

    /** The salesman HomeActivity's login leaves in HomeActivity.currentUser (LG_SLSMAN CODE, LOGICALREF, USERID). */
    public static void logInSalesman(String code, int ref, int userId) {
        HomeActivity.currentUser = new SalesmanInfo(); // nothing left over from an earlier test's login
        HomeActivity.currentUser.code = code;
        HomeActivity.currentUser.ref = ref;
        HomeActivity.currentUser.userId = userId;
    }

    /** One pass of the app's own sync loop. */
    public static void syncOnce() {
        new MessageSyncTask(app()).runOnce();
    }

    /** Points the app at server, queues FULLTABLES for this device, and runs the sync pass that downloads the database. */
    public static DbHelper downloadDb(Server server) throws IOException, JSONException {
        server.get("/stub/register?machine_id=" + DEVICE_ID + "&fulltables=1");
        pointServer(server.address());
        syncOnce();
        return DbHelper.getInstance(app());
    }

    /**
     * The base of the tests that begin on the device database as the stand-in ships it: the server runs, one sync
     * pass downloads the database, salesman S001 (ref 1, user 1) is logged in; the server stops after the test.
     */
    public abstract static class DownloadedDbTest {
        protected Server server;
        protected DbHelper db;

        @Before
        public void provisionDevice() throws Exception {
            server = startServer();
            db = downloadDb(server);
            idle();
            logInSalesman("S001", 1, 1);
        }

        @After
        public void stopServer() throws Exception {
            server.close();
        }
    }

    /** Runs what is queued on the main looper. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run the answers of the app's background tasks until done holds (fails after 15 s). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The first column of the first row sql gives on the local database (fails when it gives no row). */
    public static double number(DbHelper db, String sql) {
        Cursor c = db.getReadableDatabase().rawQuery(sql, null);
        try {
            assertTrue(sql, c.moveToFirst());
            return c.getDouble(0);
        } finally {
            c.close();
        }
    }

    /** The views of the given type in the tree under root, in layout order. */
    public static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The Intent MenuManager.openDocument starts for a tile (menu id) and a customer. */
    public static Intent openDocumentIntent(int menuId, int customer) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        new MenuManager().openDocument(caller, menuId, customer);
        return shadowOf(caller).getNextStartedActivity();
    }

    /** The document screen MenuManager.openDocument opens for a tile (menu id) and a customer. */
    public static OrderEnterActivity openDocument(int menuId, int customer) {
        OrderEnterActivity screen = Robolectric.buildActivity(OrderEnterActivity.class, openDocumentIntent(menuId, customer)).setup().get();
        idle();
        return screen;
    }

    /**
     * Robolectric's default ShadowTabHost replaces addTab/newTabSpec and never puts a text indicator into the
     * TabWidget, so getTabWidget().getChildAt(n) is null. These empty shadows take its place: the framework's own
     * TabHost code runs and inflates the indicators as on a device. Screens with tabs: @Config(shadows = {
     * TestSupport.PlainTabHost.class, TestSupport.PlainTabSpec.class}).
     */
    @Implements(TabHost.class)
    public static class PlainTabHost extends ShadowViewGroup {
    }

    @Implements(TabHost.TabSpec.class)
    public static class PlainTabSpec {
    }

    /**
     * PdfDocument has no working native side under Robolectric ("document is closed!"): this stand-in keeps one bitmap canvas
     * per page and writes a PDF header, the texts drawn on the pages (as comments) and the trailer.
     */
    @Implements(PdfDocument.class)
    public static class PdfStandIn {
        final List<Canvas> pages = new ArrayList<>();

        @Implementation
        protected void __constructor__() {
        }

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
            Canvas canvas = new Canvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888));
            pages.add(canvas);
            return ReflectionHelpers.callConstructor(PdfDocument.Page.class, ClassParameter.from(Canvas.class, canvas),
                    ClassParameter.from(PdfDocument.PageInfo.class, info));
        }

        @Implementation
        protected void finishPage(PdfDocument.Page page) {
        }

        @Implementation
        protected void writeTo(OutputStream out) throws IOException {
            StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
            for (Canvas page : pages) {
                ShadowLegacyCanvas drawn = (ShadowLegacyCanvas) shadowOf(page);
                for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
                    pdf.append("% ").append(drawn.getDrawnTextEvent(i).text).append('\n');
                }
            }
            out.write(pdf.append("%%EOF\n").toString().getBytes(StandardCharsets.UTF_8));
        }

        @Implementation
        protected void close() {
        }
    }

    /** A running stubs/server.py; close() stops it (its state directory goes with it). */
    public static final class Server implements AutoCloseable {
        public final int port;
        final Process process;

        Server(int port, Process process) {
            this.port = port;
            this.process = process;
        }

        /** "127.0.0.1:port", the form the server setting takes. */
        public String address() {
            return "127.0.0.1:" + port;
        }

        /** GET pathAndQuery (e.g. "/stub/queue?machine_id=X&content=GNTOTST"), the JSON answer. */
        public JSONObject get(String pathAndQuery) throws IOException, JSONException {
            return call("GET", pathAndQuery, null);
        }

        /** Runs sql (as the app writes it, e.g. POSDB.dbo.X) on the server's store for this device; the rows. */
        public JSONArray query(String sql) throws IOException, JSONException {
            return get("/mobile/getjsonresult?progrestype=QUERY&machine_id=" + DEVICE_ID + "&extraQuery="
                    + URLEncoder.encode(sql, "UTF-8")).getJSONArray("Data");
        }

        /** Runs a SQLite script on the server's store (its own table names, e.g. LG_001_01_GNTOTST). */
        public void exec(String script) throws IOException, JSONException {
            call("POST", "/stub/exec", script);
        }

        private JSONObject call(String method, String pathAndQuery, String body) throws IOException, JSONException {
            HttpURLConnection c = (HttpURLConnection) new URL("http://" + address() + pathAndQuery).openConnection();
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (c.getResponseCode() != 200) {
                throw new IOException(method + " " + pathAndQuery + ": HTTP " + c.getResponseCode());
            }
            try (InputStream in = c.getInputStream()) {
                return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }

        @Override
        public void close() throws InterruptedException {
            process.destroy();
            process.waitFor();
        }
    }

    /** Starts stubs/server.py on 127.0.0.1 (a free port) and waits for its "listening on PORT". */
    public static Server startServer() throws IOException {
        ProcessBuilder pb = new ProcessBuilder("python3", "stubs/server.py", "--port", "0");
        pb.directory(new File(System.getProperty("user.dir")));
        pb.redirectError(new File(STORAGE, "server-" + System.nanoTime() + ".log"));
        Process process = pb.start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (line == null || !line.startsWith("listening on ")) {
            process.destroy();
            throw new IOException("stubs/server.py did not start: " + line);
        }
        return new Server(Integer.parseInt(line.substring("listening on ".length()).trim()), process);
    }

    /** A loopback port nothing listens on. */
    public static int closedPort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    private static File createStorage() {
        try {
            File dir = Files.createTempDirectory("robolectric-storage").toFile();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> deleteTree(dir)));
            return dir;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteTree(c);
            }
        }
        f.delete();
    }
}

package com.lanterex.commerce;

import android.provider.Settings;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import app.data.AppSettings;
import app.ui.DbHelper;
import app.ui.MessageSyncTask;

/**
 * Shared test plumbing (see DECISIONS.md, "sync"):
 * <ul>
 * <li>{@link App}: the Robolectric application (robolectric.properties) - MyApplication on a clean storage
 * folder, with ANDROID_ID = {@link #DEVICE_ID}, and without its background sync thread.</li>
 * <li>{@link #startServer()}: the head-office stand-in (stubs/server.py) on 127.0.0.1, a free port.</li>
 * <li>{@link #pointServer(String)}: the server setting the app reads (AppSettings InternetAddress).</li>
 * <li>{@link #syncOnce()}: one pass of the app's sync loop (MessageSyncTask.runOnce).</li>
 * <li>{@link #downloadDb(Server)}: the local database as the app gets it: a sync pass that downloads it.</li>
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
            AppSettings.instance.properties.clear();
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
        AppSettings.instance.put("InternetAddress", address);
        AppSettings.instance.put("InternetAddressCheck", "1");
        AppSettings.instance.put("InternetAddressCheckTwo", "0");
        app().loadServerAddress();
    }

    /** A fresh local database as DbHelper.onCreate makes it (App empties the storage folder for each test). */
    public static DbHelper freshDb() {
        return DbHelper.getInstance(app());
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

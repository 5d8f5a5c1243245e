package app.data;

import android.util.Log;

import app.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The app's one persisted settings store: key/value pairs kept in a Properties file in the app's
 * storage folder (MobileSales/AppSettings.properties), loaded on first use and written on every put.
 */
public class AppSettings {
    public static final String fileName = StringUtils.buildPath(new StringBuilder(), "/MobileSales/AppSettings.properties");

    /** The one instance. */
    public static class Holder {
        public static final AppSettings instance = new AppSettings();
    }

    public final Properties properties = new Properties();

    private AppSettings() {
        File file = new File(fileName);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                Log.e("AppSettings", "load " + fileName, e);
            }
        }
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    /** Stores the value and writes the whole file. */
    public synchronized void put(String key, String value) {
        properties.setProperty(key, value);
        File file = new File(fileName);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException e) {
            Log.e("AppSettings", "store " + fileName, e);
        }
    }
}

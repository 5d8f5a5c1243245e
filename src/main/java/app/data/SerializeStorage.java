/*
 * Lazily creates one shared object that makes sure a Serialize directory exists under external
 * storage and exposes its path.
 */
package app.data;

import android.os.Environment;

import java.io.File;

public class SerializeStorage {

    public static SerializeStorage instance;
    public String directoryPath;

    public SerializeStorage() {
        directoryPath = Environment.getExternalStorageDirectory().getPath() + "/MobileSales/Serialize";
        if (!new File(directoryPath).isDirectory()) {
            new File(directoryPath).mkdirs();
        }
    }

    /**
     * Synchronized so that two threads calling it first cannot each construct an instance.
     */
    public static synchronized SerializeStorage getInstance() {
        if (instance == null) {
            instance = new SerializeStorage();
        }
        return instance;
    }
}

/*
 * Builds a permission-request result from the package manager's current grant state and hands it
 * straight to the activity's result callback, just as the answer to a runtime request would
 * arrive.
 */
package app.support.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

/**
 * Answers a permission request below API 23, where permissions are granted at install: reports each
 * permission's granted state to the activity's {@link ActivityCompat.OnRequestPermissionsResultCallback}.
 */
public class PermissionRunnable implements Runnable {
    public final String[] permissions;
    public final Activity activity;
    public final int requestCode;

    /**
     * The activity must implement OnRequestPermissionsResultCallback, because run casts it to that
     * type; requestCode is passed back unchanged so the callback can tell requests apart.
     */
    public PermissionRunnable(String[] permissions, Activity activity, int requestCode) {
        this.permissions = permissions;
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public void run() {
        // grantResults runs parallel to permissions: entry i holds PERMISSION_GRANTED or
        // PERMISSION_DENIED for permissions[i].
        int[] grantResults = new int[permissions.length];
        PackageManager packageManager = activity.getPackageManager();
        String packageName = activity.getPackageName();
        for (int i = 0; i < permissions.length; i++) {
            grantResults[i] = packageManager.checkPermission(permissions[i], packageName);
        }
        ((ActivityCompat.OnRequestPermissionsResultCallback) activity).onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

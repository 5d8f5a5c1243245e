package app.support.permission;

/**
 * The runtime-permission request HomeActivity makes for storage: on API 23+ the activity asks the system
 * itself; below it a {@link PermissionRunnable} answers a {@link ResultCallback} with the granted state.
 */
public class PermissionCompat {
    /** Read by HomeActivity before it makes its request. */
    public static int state;

    /** An activity that checks the request code before a request is made. */
    public interface RequestCodeValidator {
        void validateRequestCode(int requestCode);
    }

    /** An activity that receives the result of a request answered without the system dialog. */
    public interface ResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}

/*
 * Static helpers for null checks and null-safe equality, whose exceptions have their stack traces
 * cut to start after this class's own frames.
 */
package d.g.b;

import java.util.Arrays;

public class d_2 {

    // Removes all frames up to and including the last one that belongs to this class.
    public static <T extends Throwable> T c(T throwable) {
        String classNameToDrop = d_2.class.getName();
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        int size = stackTrace.length;

        int lastIntrinsic = -1;
        for (int i = 0; i < size; i++) {
            if (classNameToDrop.equals(stackTrace[i].getClassName())) {
                lastIntrinsic = i;
            }
        }

        // With no frame from this class, lastIntrinsic stays -1 and the whole trace is kept.
        // Example: [d_2.e, c_2.<init>, caller] becomes [c_2.<init>, caller].
        throwable.setStackTrace(Arrays.copyOfRange(stackTrace, lastIntrinsic + 1, size));
        return throwable;
    }

    public static boolean a(Object obj1, Object obj2) {
        if (obj1 == null) {
            return obj2 == null;
        }

        return obj1.equals(obj2);
    }

    public static void b(Object value, String message) {
        if (value == null) {
            IllegalStateException exception = new IllegalStateException(message + " must not be null");
            throw c(exception);
        }
    }

    public static void d() {
        d.a_2 exception = new d.a_2();
        throw c(exception);
    }

    public static void e(String name) {
        // Takes the fourth element of the current thread's stack trace and puts its class and
        // method names in the message.
        StackTraceElement caller = Thread.currentThread().getStackTrace()[3];
        String className = caller.getClassName();
        String methodName = caller.getMethodName();

        IllegalArgumentException exception = new IllegalArgumentException("Parameter specified as non-null is null: " +
                "method " + className + "." + methodName + ", parameter " + name);
        throw c(exception);
    }

}

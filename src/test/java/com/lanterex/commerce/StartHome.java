package com.lanterex.commerce;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start, for a person to look at (README): starts the stand-in server (stubs/server.py),
 * points the app's server setting at it, starts HomeActivity (MAIN/LAUNCHER) under Robolectric, lets one
 * sync pass talk to the server, and writes a screenshot of the first screen (with the login dialog on it)
 * to target/home.png (or -Dhome.png=FILE). Run: mvn -q test -Dtest=StartHome
 * (not picked up by a plain `mvn test`: the name matches no surefire pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StartHome {

    @Test
    public void start() throws Exception {
        File png = new File(System.getProperty("home.png", "target/home.png")).getAbsoluteFile();
        try (TestSupport.Server server = TestSupport.startServer()) {
            TestSupport.pointServer(server.address());
            shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            TestSupport.syncOnce();
            TestSupport.idle();

            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                screenshot(home).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("StartHome: server " + server.address() + ", screenshot " + png);
        }
    }

    /** The activity's window, and over it (dimmed behind) the dialog shown last, centred as the system shows it. */
    private static Bitmap screenshot(HomeActivity home) {
        View decor = home.getWindow().getDecorView();
        int w = decor.getWidth(), h = decor.getHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View view = dialog.getWindow().getDecorView();
            if (view.getWidth() == 0) {
                view.measure(View.MeasureSpec.makeMeasureSpec(w * 9 / 10, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST));
                view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            }
            canvas.drawColor(Color.argb(0x99, 0, 0, 0));
            canvas.translate((w - view.getWidth()) / 2f, (h - view.getHeight()) / 2f);
            view.draw(canvas);
        }
        return bitmap;
    }
}

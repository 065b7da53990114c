/*
 * Walks the app's first screens as a device launcher would. It builds the launcher activity, lets
 * the main looper run in real time until the app starts another activity or WAIT_MS passes, draws
 * the current window to a PNG, then builds the started activity in turn. The walk ends after
 * MAX_SCREENS screens, when nothing is started, or when the started intent names no component.
 */
package com.calvabex.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Not a test of the suite (its name does not end in Test): run by AppHost.
 * Starts the launcher activity, then does the host's part for each activity that the app starts next
 * (as Android would launch it), writing a PNG of every screen: out.png, out-2.png, ...
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LauncherScreenshot {
    /**
     * Caps the walk so that an app which keeps starting activities still ends.
     */
    private static final int MAX_SCREENS = 4;
    private static final long WAIT_MS = 30000;

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        Intent next = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        if (next == null) throw new IllegalStateException("no launcher activity in the manifest");
        String out = System.getProperty("apphost.out", "target/screenshot.png");
        for (int screen = 1; next != null && screen <= MAX_SCREENS; screen++) {
            Class<? extends Activity> cls =
                    (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(cls, next).setup().get();
            // Cleared so the loop below waits only for an activity started from this screen.
            next = null;
            long end = System.currentTimeMillis() + WAIT_MS;
            while (next == null && System.currentTimeMillis() < end) {
                // the app's clock runs with the host's: delayed messages come due as time passes
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next == null) Thread.sleep(100);
            }
            // Runs messages that are still due before drawing.
            ShadowLooper.idleMainLooper();
            // Screen 1 uses the path as given; later screens insert -N before .png or append
            // -N.png. For example, target/screenshot.png gives target/screenshot-3.png for screen
            // 3.
            File file = new File(screen == 1 ? out : out.replaceFirst("(\\.png)?$", "-" + screen + ".png"));
            write(activity, file);
            System.out.println("[AppHost] " + cls.getName() + " -> " + file.getAbsolutePath());
            // An intent with no component, such as a browser view, cannot be built as an app
            // activity here, so it is logged and the walk stops.
            if (next != null && next.getComponent() == null) {
                System.out.println("[AppHost] next intent outside the app: " + next);
                next = null;
            }
        }
    }

    /**
     * Draws the decor view at its laid-out size into an ARGB bitmap, creating the parent folders
     * first.
     */
    private static void write(Activity activity, File out) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        if (out.getParentFile() != null) out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }
}

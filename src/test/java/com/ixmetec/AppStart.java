/*
 * Drives the app through at most five screens in one test. ServerStandIn.start runs first so the
 * screens have a server to reach, and MainActivity is built from the package's launch intent. Each
 * loop pass lets the main looper run, draws the window into a PNG under target/, then follows the
 * next activity the current one started. The walk ends early when a screen starts nothing.
 */
package com.ixmetec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.ixmetec.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the server stand-in of stubs/, then the app under Robolectric, its host here: MainActivity
 * from the launcher intent, then each screen it opens, with a PNG of each under target/. Run with
 * mvn -B test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ServerStandIn.start();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ixmetec");
        Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // The loop stops after screen 5, or as soon as activity is null. activity becomes null
        // when nothing was started or when the started intent has no component.
        for (int screen = 1; activity != null && screen <= 5; screen++) {
            // Twenty rounds of a 100 ms sleep and a looper idle give about two seconds of real
            // time. Work finishing on other threads can post back to the main thread within that
            // time, before the capture.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            View view = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, with four bytes per pixel for
            // ARGB_8888. For example, a second screen that is TalkActivity is saved as
            // target/screen-2-TalkActivity.png.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            String name = "target/screen-" + screen + "-" + activity.getClass().getSimpleName() + ".png";
            try (FileOutputStream out = new FileOutputStream(new File(name))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Shown: " + name);
            // Only the next started activity is followed. Its class is loaded by name from the
            // intent's component and built with that same intent, so the intent's extras reach it.
            Intent next = shadowOf(activity).getNextStartedActivity();
            activity = next == null || next.getComponent() == null ? null
                    : Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }
}

/*
 * Starts the app under Robolectric the way the launcher does, and saves views as images for the
 * tests. launch reads the package's launch intent and checks that it opens SplashActivity. It then
 * advances the main looper clock until the splash has started its next screen and is finishing,
 * and builds that screen from the handed-over intent. savePng draws a view that has already been
 * laid out onto a copy of the window background.
 */
package pl.callerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pl.callerix.app.mks3.Mks3Activity;

/** Starts the app as the launcher does; the tests and the README's start begin here. */
public final class AppStart {
    private AppStart() {}

    /** Opens the launcher activity, runs its animation through and opens the screen it hands over to. */
    public static ActivityController<Mks3Activity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no launcher activity", launcher);
        // The launch intent must name SplashActivity, or the test fails at once.
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // Advances the main looper clock by 5600 ms, so any delayed handover queued by the splash
        // runs now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5600));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull("splash did not hand over", next);
        assertEquals(Mks3Activity.class.getName(), next.getComponent().getClassName());
        assertTrue("splash stays open", splash.isFinishing());
        // setup takes the activity through create, start and resume with the intent the splash
        // sent.
        return Robolectric.buildActivity(Mks3Activity.class, next).setup();
    }

    /** Draws a laid-out view at its own size, on the window's background, into a PNG file. */
    public static File savePng(View view, File file) throws Exception {
        // The view must already be laid out, because a width or height of 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A fresh drawable from the constant state is used, so setBounds does not change the
        // window's own background.
        Drawable background = view.getRootView().getBackground().getConstantState().newDrawable();
        background.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        background.draw(canvas);
        view.draw(canvas);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}

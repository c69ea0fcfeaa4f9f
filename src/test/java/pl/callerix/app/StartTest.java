/*
 * Launches the app through AppStart until the MKS3 activity is visible and renders two of its
 * views to PNG files: the whole window and the innermost screen content. The test checks only that
 * each written file is non-empty.
 */
package pl.callerix.app;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.callerix.app.mks3.Mks3Activity;

/** The README's start: the splash hands over to the MKS3 screen, saved as PNGs under target/. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void splashHandsOverToMks3Screen() throws Exception {
        Mks3Activity screen = AppStart.launch().visible().get();
        View window = screen.getWindow().getDecorView();
        ViewGroup scroll = screen.findViewById(android.R.id.content);
        // Takes the first child of the content frame as a container and then its first child. That
        // inner view is what the second PNG captures, so it excludes the window decoration
        // included in the first image.
        View content = ((ViewGroup) scroll.getChildAt(0)).getChildAt(0);
        assertTrue(AppStart.savePng(window, new File("target/mks3-window.png")).length() > 0);
        assertTrue(AppStart.savePng(content, new File("target/mks3-screen.png")).length() > 0);
    }
}

/*
 * Drives Mks3Activity under Robolectric, finding widgets by their view tags, and checks what
 * editing and importing do. The checks cover the project store, the event log, the project JSON
 * file, a position's problem label, the preview layout and the copied image assets. The static
 * helpers view, status, png and importImage are also imported by the production screen test, so
 * changing their behaviour affects both test classes.
 */
package pl.callerix.app.mks3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pl.callerix.app.AppStart;
import pl.callerix.app.GarmentProjectStore;

/** MKS3 screen, part 1: project content, print positions, graphics import and preview. */
@RunWith(RobolectricTestRunner.class)
public class Mks3ScreenContentTest {
    /**
     * Searches the whole window by tag and fails with the missing tag in the message. The generic
     * return type saves a cast at each call, but a wrong type still fails at the assignment.
     */
    static <V extends View> V view(Activity screen, String tag) {
        V view = screen.getWindow().getDecorView().findViewWithTag(tag);
        assertNotNull("no view " + tag, view);
        return view;
    }

    static String status(Activity screen) { return ((TextView) view(screen, "status")).getText().toString(); }

    /**
     * Draws an ARGB_8888 bitmap that is either fully transparent or opaque white, with one opaque
     * red pixel in the centre, and writes it as a PNG into the cache directory. The transparent
     * variant passes the alpha check on import; the opaque one is refused.
     */
    static File png(Activity screen, String name, int width, int height, boolean transparent) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(transparent ? 0x00000000 : 0xffffffff);
        bitmap.setPixel(width / 2, height / 2, 0xffd32f2f);
        File file = new File(screen.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return file;
    }

    /** Presses an import button and answers the system picker with the given file. */
    static void importImage(Activity screen, String button, File image) {
        ((Button) view(screen, button)).performClick();
        // Robolectric records the picker intent instead of launching it. The checks require a
        // document picker for images before the result is returned.
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        // Returns RESULT_OK with the file's URI as data, just as a picker would.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        // Runs posted main-thread work, so the import has finished before the caller asserts on
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void projectFieldsAreStoredLoggedAndShownOnReopen() throws Exception {
        ActivityController<Mks3Activity> controller = AppStart.launch();
        Mks3Activity screen = controller.get();
        ((EditText) view(screen, "player_number")).setText("10");
        ((EditText) view(screen, "print_color")).setText("#FFD700");
        Mks3Store store = new Mks3Store(screen);
        assertEquals("10", store.get("player_number", ""));
        // The newest event row for the key must hold the new value, the screen tag MKS3 and action
        // TEXT.
        try (Cursor c = store.getReadableDatabase().rawQuery(
                "SELECT new_v, screen, action FROM event_log WHERE k='player_number' ORDER BY id DESC", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("10", c.getString(0));
            assertEquals("MKS3", c.getString(1));
            assertEquals("TEXT", c.getString(2));
        }
        String json = new String(Files.readAllBytes(new File(GarmentProjectStore.root(screen), "project_state.json").toPath()), "UTF-8");
        // The check relies on the JSON being written with a space after each colon.
        assertTrue(json.contains("\"player_number\": \"10\""));
        // Tears the activity down fully, so the relaunched screen must load the colour from
        // storage.
        controller.pause().stop().destroy();
        Mks3Activity reopened = AppStart.launch().get();
        assertEquals("#FFD700", ((EditText) view(reopened, "print_color")).getText().toString());
    }

    @Test public void switchSelectsPositionShowsItsProblemAndPreview() {
        Mks3Activity screen = AppStart.launch().get();
        ((Switch) view(screen, "back_show_person")).setChecked(true);
        assertEquals("1", new Mks3Store(screen).get("back_show_person", ""));
        // With the name switched on but empty, the position shows its problem, and the preview
        // label is INVISIBLE rather than GONE.
        TextView problem = view(screen, "shirt_back_name/problem");
        assertEquals("BRAK TREŚCI / NUMERU", problem.getText().toString());
        TextView name = view(screen, "preview/shirt_back_name");
        assertEquals(View.INVISIBLE, name.getVisibility());
        ((EditText) view(screen, "back_person")).setText("KOWALSKI");
        assertEquals(View.GONE, problem.getVisibility());
        assertEquals(View.VISIBLE, name.getVisibility());
        assertEquals("KOWALSKI", name.getText().toString());
        // Runs layout, so that widths and offsets are set before they are measured.
        shadowOf(Looper.getMainLooper()).idle();
        View back = (View) name.getParent();
        // The name's width is 0.6 of the shirt back's width and its top sits at about 0.171 of its
        // height, within 0.01.
        assertEquals(45f / 75f, name.getWidth() / (float) back.getWidth(), 0.01f);
        assertEquals(12f / 70f, name.getTop() / (float) back.getHeight(), 0.01f);
    }

    @Test public void pickedCrestIsImportedShownAndReplacesTheOldCopy() throws Exception {
        Mks3Activity screen = AppStart.launch().get();
        ((Switch) view(screen, "front_show_crest")).setChecked(true);
        importImage(screen, "import_crest", png(screen, "crest1.png", 40, 40, true));
        Mks3Store store = new Mks3Store(screen);
        String first = store.get("crest_uri", "");
        // The picked file is copied into the project's assets directory under a name starting with
        // crest_, and the store keeps that copy's URI, not the picked file.
        assertTrue(first, first.startsWith(Uri.fromFile(GarmentProjectStore.assets(screen)).toString() + "/crest_"));
        ImageView crest = view(screen, "preview/shirt_front_crest");
        assertEquals(View.VISIBLE, crest.getVisibility());
        assertNotNull(crest.getDrawable());
        importImage(screen, "import_crest", png(screen, "crest2.png", 60, 30, true));
        String second = store.get("crest_uri", "");
        assertFalse(second.equals(first));
        // A second import gets a new name and deletes the previous copy, so only one crest file
        // remains.
        assertFalse(new File(Uri.parse(first).getPath()).exists());
        assertTrue(new File(Uri.parse(second).getPath()).exists());
    }

    @Test public void imageWithoutTransparencyIsRefusedWithItsMessage() throws Exception {
        Mks3Activity screen = AppStart.launch().get();
        importImage(screen, "import_sponsor", png(screen, "opaque.png", 40, 40, false));
        assertEquals("Grafika musi mieć prawdziwy kanał alfa / przezroczyste tło", status(screen));
        // With "x" as the fallback, a result of "" shows that get did not fall back; the refused
        // image left the sponsor URI empty.
        assertEquals("", new Mks3Store(screen).get("sponsor_uri", "x"));
        assertNull(((ImageView) view(screen, "preview/shirt_front_sponsor")).getDrawable());
    }
}

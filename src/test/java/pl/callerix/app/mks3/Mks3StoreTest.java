/*
 * Exercises Mks3Store against real SQLite files and app folders under Robolectric: what opening
 * the store does to data an older build left behind, and how importImage and discardImportedImage
 * treat names, contents and paths. Most tests plant data through one store, close it and open a
 * new Mks3Store, because the rework of old data is expected when the store opens.
 */
package pl.callerix.app.mks3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.callerix.app.GarmentProjectStore;

/** Mks3Store's migrations, its upgrade from the old single table and its image import rules. */
@RunWith(RobolectricTestRunner.class)
public class Mks3StoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void putRaw(Mks3Store store, String k, String v) {
        ContentValues cv = new ContentValues();
        cv.put("k", k);
        cv.put("v", v);
        // Writes the row by hand, bypassing the store's setters. Because getWritableDatabase opens
        // the store first, these rows count as old data only for the next store opened.
        store.getWritableDatabase().insertWithOnConflict("project_state", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static File write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(bytes); }
        return file;
    }

    @Test public void oldSeparateNumbersMergeIntoPlayerNumberWhenTheStoreOpens() {
        Mks3Store old = new Mks3Store(context);
        putRaw(old, "player_number", "");
        putRaw(old, "back_number", "  ");
        putRaw(old, "front_number", " 7 ");
        // Empty and blank values count as missing; front's ' 7 ' is trimmed to 7 and wins over
        // shorts' 9.
        putRaw(old, "shorts_number", "9");
        old.close();
        Mks3Store store = new Mks3Store(context);
        assertEquals("7", store.get("player_number", ""));
        assertFalse(store.hasProjectValue("front_number"));
        assertFalse(store.hasProjectValue("shorts_number"));
        // A back_number written after the merge must not replace the player number on the next
        // open.
        putRaw(store, "back_number", "4");
        store.close();
        assertEquals("7", new Mks3Store(context).get("player_number", ""));
    }

    @Test public void legacyAssetUriIsRebasedOnlyForTheExactOldPrivateFile() throws Exception {
        File oldAssets = new File(new File(context.getFilesDir(), "mks3"), "assets");
        File oldCrest = write(new File(oldAssets, "crest.png"), new byte[]{1});
        // Both new asset files exist with the same bytes as the old ones, so only the old file's
        // place decides what is rebased.
        write(new File(GarmentProjectStore.assets(context), "crest.png"), new byte[]{1});
        write(new File(GarmentProjectStore.assets(context), "sponsor.png"), new byte[]{2});
        File otherSponsor = write(new File(oldAssets, "other/sponsor.png"), new byte[]{2});
        Mks3Store old = new Mks3Store(context);
        putRaw(old, "crest_uri", Uri.fromFile(oldCrest).toString());
        putRaw(old, "sponsor_uri", Uri.fromFile(otherSponsor).toString());
        old.close();
        Mks3Store store = new Mks3Store(context);
        assertEquals(Uri.fromFile(new File(GarmentProjectStore.assets(context), "crest.png")).toString(), store.get("crest_uri", ""));
        // The sponsor lies in a subfolder of the old assets rather than directly in it, so its URI
        // stays as it was.
        assertEquals(Uri.fromFile(otherSponsor).toString(), store.get("sponsor_uri", ""));
    }

    @Test public void upgradeMovesTheOldSingleStateTableIntoProjectAndMetaTables() {
        // Hand-builds a version 1 database under the store's file name: one state table, and an
        // event_log without the screen and action columns.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("mks3_state.db"), null);
        db.execSQL("CREATE TABLE state (k TEXT PRIMARY KEY, v TEXT NOT NULL)");
        db.execSQL("CREATE TABLE event_log (id INTEGER PRIMARY KEY AUTOINCREMENT, k TEXT NOT NULL, old_v TEXT NOT NULL, new_v TEXT NOT NULL, changed_at INTEGER NOT NULL)");
        db.execSQL("INSERT INTO state VALUES ('back_person','NOWAK'),('page','2'),('front_show_crest','1')");
        db.execSQL("INSERT INTO event_log (k,old_v,new_v,changed_at) VALUES ('back_person','','NOWAK',1)");
        db.setVersion(1);
        db.close();
        Mks3Store store = new Mks3Store(context);
        assertEquals("NOWAK", store.get("back_person", ""));
        assertEquals("1", store.get("front_show_crest", ""));
        assertEquals("2", store.get("page", ""));
        SQLiteDatabase upgraded = store.getReadableDatabase();
        // After the upgrade, page sits in app_meta but get still returns it, the state table is
        // gone, and the old event row has an empty screen and the action LEGACY.
        try (Cursor c = upgraded.rawQuery("SELECT v FROM app_meta WHERE k='page'", null)) { assertTrue(c.moveToFirst()); }
        try (Cursor c = upgraded.rawQuery("SELECT 1 FROM sqlite_master WHERE name='state'", null)) { assertFalse(c.moveToFirst()); }
        try (Cursor c = upgraded.rawQuery("SELECT screen, action FROM event_log", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("", c.getString(0));
            assertEquals("LEGACY", c.getString(1));
        }
    }

    /** A PNG whose header names a size but whose pixel data is cut short: its size reads, it never decodes. */
    private static byte[] pngHeader(int width, int height) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(ihdr);
        h.writeInt(width);
        h.writeInt(height);
        // The remaining IHDR fields as PNG defines them: bit depth 8, colour type 6 (RGBA), then
        // compression, filter and interlace 0.
        h.write(new byte[]{8, 6, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        // This tiny IDAT holds far fewer pixels than 5000 by 5000 needs, so decoding fails while
        // the header's size still reads.
        chunk(out, "IDAT", new byte[]{0x78, (byte) 0x9c, 0x03, 0x00});
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws Exception {
        // PNG chunk layout: the data's length, the type, the data, then a CRC-32 over type and
        // data; the cast keeps the CRC's 32 bits.
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    @Test public void importImageRefusesBadNamesUndecodableAndTooLargeImages() throws Exception {
        Mks3Store store = new Mks3Store(context);
        File text = write(new File(context.getCacheDir(), "note.png"), "not an image".getBytes("UTF-8"));
        File huge = write(new File(context.getCacheDir(), "huge.png"), pngHeader(5000, 5000));
        // A name containing a parent step is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> store.importImage(Uri.fromFile(text), "../crest"));
        assertEquals("Nieobsługiwany plik graficzny",
                assertThrows(Exception.class, () -> store.importImage(Uri.fromFile(text), "crest")).getMessage());
        // The header alone names 5000 × 5000, that is 25,000,000 pixels or 100,000,000 bytes at
        // four per pixel.
        String tooLarge = assertThrows(Exception.class, () -> store.importImage(Uri.fromFile(huge), "sponsor")).getMessage();
        assertTrue(tooLarge, tooLarge
                .startsWith("Grafika jest zbyt duża do bezpiecznego importu"));
        // None of the three refusals may leave a file in the assets folder.
        assertEquals(0, GarmentProjectStore.assets(context).list().length);
    }

    @Test public void discardImportedImageDeletesOnlyFilesInsideAssets() throws Exception {
        Mks3Store store = new Mks3Store(context);
        File outside = write(new File(GarmentProjectStore.root(context), "crest.png"), new byte[]{1});
        // assets2 starts with the same letters as assets but is a separate folder, and its file is
        // expected to survive.
        File sibling = write(new File(GarmentProjectStore.root(context), "assets2/crest.png"), new byte[]{1});
        File inside = write(new File(GarmentProjectStore.assets(context), "crest_x.png"), new byte[]{1});
        store.discardImportedImage(Uri.fromFile(outside).toString());
        store.discardImportedImage(Uri.fromFile(sibling).toString());
        // assets/../crest.png points one level above assets, and the test expects that file kept.
        store.discardImportedImage(Uri.fromFile(new File(GarmentProjectStore.assets(context), "../crest.png")).toString());
        assertTrue(outside.exists());
        assertTrue(sibling.exists());
        store.discardImportedImage(Uri.fromFile(inside).toString());
        assertFalse(inside.exists());
    }
}

package pl.callerix.app.mks3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.callerix.app.mks3.Mks3ScreenContentTest.importImage;
import static pl.callerix.app.mks3.Mks3ScreenContentTest.png;
import static pl.callerix.app.mks3.Mks3ScreenContentTest.status;
import static pl.callerix.app.mks3.Mks3ScreenContentTest.view;
import static pl.callerix.app.mks3.Mks3ScreenSettingsTest.configure;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.callerix.app.AppStart;
import pl.callerix.app.GarmentProjectStore;

/** MKS3 screen, part 3: compile and export the production package with its PDF specification. */
@RunWith(RobolectricTestRunner.class)
public class Mks3ScreenProductionTest {
    static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    /** Presses export and waits until the background work has reported back. */
    static String export(Activity screen) throws Exception {
        Button export = view(screen, "export");
        export.performClick();
        for (int i = 0; i < 1200 && !export.isEnabled(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("export did not finish", export.isEnabled());
        return status(screen);
    }

    static Map<String, byte[]> unzip(File zip) throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                entries.put(e.getName(), out.toByteArray());
            }
        }
        return entries;
    }

    /** A back number in FLEX/SVG and a crest in DTF/PNG 300 DPI, both selected and filled. */
    static Activity preparedScreen() throws Exception {
        Activity screen = AppStart.launch().get();
        ((EditText) view(screen, "player_number")).setText("10");
        ((EditText) view(screen, "print_color")).setText("#FFFFFF");
        configure(screen, "back_show_number", "shirt_back_number", "HTV / FLEX — 1 kolor", "SVG", null,
                "1 kolor — wektor", null, "300");
        configure(screen, "front_show_crest", "shirt_front_crest", "DTF — pełny kolor", "PNG", "300 DPI — ZALECANE",
                "Pełny kolor RGBA — zachowaj kolory i alfę", "AUTO — poddruk wg RIP", "70");
        importImage(screen, "import_crest", png(screen, "crest.png", 80, 60, true));
        return screen;
    }

    @Test public void compileListsProblemsAndStoresNothingThenCompletes() throws Exception {
        Activity screen = AppStart.launch().get();
        ((EditText) view(screen, "back_club")).setText("KS ORZEŁ");
        configure(screen, "back_show_club", "shirt_back_club", "SITODRUK", "PDF", null, "1 kolor — kolor projektu",
                "Bez poddruku", "50");
        ((android.widget.Switch) view(screen, "back_show_person")).setChecked(true);
        ((Button) view(screen, "compile")).performClick();
        assertEquals("Kompilacja zatrzymana:\nNAZWISKO — KOSZULKA TYŁ: wybierz technologię\n"
                + "NAZWA KLUBU — KOSZULKA TYŁ: wybierz kolor nadruku", status(screen));
        Mks3ProductionStore production = new Mks3ProductionStore(screen);
        assertTrue(production.ready().isEmpty());

        ((android.widget.Switch) view(screen, "back_show_person")).setChecked(false);
        ((EditText) view(screen, "print_color")).setText("#FFD700");
        ((EditText) view(screen, "shirt_back_club/size_mm")).setText("90");
        ((Button) view(screen, "compile")).performClick();
        assertEquals("Kompilacja zatrzymana:\nNAZWA KLUBU — KOSZULKA TYŁ: wymiar 90 mm poza zakresem 30–75 mm", status(screen));
        ((EditText) view(screen, "shirt_back_club/size_mm")).setText("50");
        ((Button) view(screen, "compile")).performClick();
        assertEquals("Kompilacja zakończona: 1 pozycji READY", status(screen));
        assertEquals("SCREEN", production.get("shirt_back_club").technology);
    }

    @Test public void exportWritesTheZipItsManifestDigestsAndACompleteSession() throws Exception {
        Activity screen = preparedScreen();
        ((Button) view(screen, "compile")).performClick();
        assertEquals("Kompilacja zakończona: 2 pozycji READY", status(screen));
        String result = export(screen);
        assertTrue(result, result.startsWith("Eksport zakończony: mks3_"));
        File zip = new File(GarmentProjectStore.exports(screen), result.substring(20, result.indexOf('\n')));
        byte[] zipBytes = java.nio.file.Files.readAllBytes(zip.toPath());
        assertTrue(result.endsWith("SHA-256: " + sha256(zipBytes)));

        Map<String, byte[]> entries = unzip(zip);
        assertEquals("[shirt_back_number.svg, shirt_front_crest.png, specyfikacja_produkcji.pdf, manifest_produkcji.txt]",
                entries.keySet().toString());
        String manifest = new String(entries.get("manifest_produkcji.txt"), StandardCharsets.UTF_8);
        for (String name : new String[]{"shirt_back_number.svg", "shirt_front_crest.png", "specyfikacja_produkcji.pdf"}) {
            assertTrue(name, manifest.contains("file=" + name + "\n"));
            assertTrue(name, manifest.contains("sha256=" + sha256(entries.get(name)) + "\n"));
        }
        assertTrue(new String(entries.get("shirt_back_number.svg"), StandardCharsets.UTF_8).contains("<path fill=\"#FFFFFF\""));
        assertTrue(new String(entries.get("specyfikacja_produkcji.pdf"), StandardCharsets.ISO_8859_1).startsWith("%PDF-1.4"));
        byte[] crest = entries.get("shirt_front_crest.png");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(crest, 0, crest.length, bounds);
        assertEquals("1110x827", bounds.outWidth + "x" + bounds.outHeight);
        assertTrue(new String(crest, StandardCharsets.ISO_8859_1).contains("pHYs\u0000\u0000\u002e\u0023"));

        Mks3ProductionStore production = new Mks3ProductionStore(screen);
        try (Cursor c = production.getReadableDatabase().rawQuery("SELECT status, zip_sha256, zip_size_bytes FROM export_session", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("COMPLETE " + sha256(zipBytes) + " " + zipBytes.length, c.getString(0) + " " + c.getString(1) + " " + c.getLong(2));
        }
        try (Cursor c = production.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM export_file", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(4, c.getInt(0));
        }
    }

    /** 100 mm at 150 DPI rounds the height up to 591 px, which widens a 300 x 80 px logo by 1.25 px. */
    @Test public void aWideLogoExportsAtItsPlannedPixelSize() throws Exception {
        Activity screen = AppStart.launch().get();
        configure(screen, "front_show_sponsor", "shirt_front_sponsor", "SUBLIMACJA", "PNG", "150 DPI",
                "Pełny kolor RGBA — zachowaj kolory i alfę", null, "100");
        importImage(screen, "import_sponsor", png(screen, "sponsor.png", 300, 80, true));
        ((Button) view(screen, "compile")).performClick();
        String result = export(screen);
        assertTrue(result, result.startsWith("Eksport zakończony: mks3_"));
        byte[] logo = unzip(new File(GarmentProjectStore.exports(screen), result.substring(20, result.indexOf('\n'))))
                .get("shirt_front_sponsor.png");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(logo, 0, logo.length, bounds);
        assertEquals("2215x591", bounds.outWidth + "x" + bounds.outHeight);
    }

    @Test public void failedWriteLeavesTheSessionFailedAndNoZip() throws Exception {
        Activity screen = preparedScreen();
        ((Button) view(screen, "compile")).performClick();
        File crest = new File(Uri.parse(new Mks3Store(screen).get("crest_uri", "")).getPath());
        try (FileOutputStream out = new FileOutputStream(crest, true)) { out.write(0); }
        String result = export(screen);
        assertEquals("Eksport nieudany: Grafika źródłowa zmieniła się od czasu kompilacji", result);
        try (Cursor c = new Mks3ProductionStore(screen).getReadableDatabase().rawQuery("SELECT status, error FROM export_session", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("FAILED Grafika źródłowa zmieniła się od czasu kompilacji", c.getString(0) + " " + c.getString(1));
            assertFalse(c.moveToNext());
        }
        assertEquals(0, GarmentProjectStore.exports(screen).list().length);
    }
}

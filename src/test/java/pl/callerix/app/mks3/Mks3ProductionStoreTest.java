/*
 * Checks how Mks3ProductionStore turns free-text labels into stored codes, refuses unknown items
 * or fields, and logs user changes and dependency resets with the active screen. It also checks
 * how it moves legacy per-project keys into its own configuration and upgrades older database
 * versions. The upgrade tests write an old schema by hand under the store's file name, set its
 * version, and close it before constructing the store, so the store's own upgrade path runs on
 * open.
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Production configuration rules and the upgrades of mks3_production.db. */
@RunWith(RobolectricTestRunner.class)
public class Mks3ProductionStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void labelsAreStoredAsCodesAndADependencyResetIsLogged() {
        Mks3ProductionStore production = new Mks3ProductionStore(context);
        // Every event recorded after this call carries MKS3 as its screen, as the reset rows below
        // show.
        production.setEventScreen("MKS3");
        String item = "shirt_front_number";
        // Display labels are stored as codes. This label becomes DTF_BLOCKER, " tiff " becomes
        // TIFF, "600 DPI" becomes 600, and the colour label becomes ONE_COLOR.
        production.putConfigValue(item, "technology", "DTF — niski termicznie / blocker");
        production.putConfigValue(item, "format", " tiff ");
        production.putConfigValue(item, "resolution", "600 DPI");
        production.putConfigValue(item, "color_mode", "1 kolor — kolor projektu");
        production.putConfigValue(item, "underbase_mode", "Blocker / bariera — wg RIP");
        // The underbase label has already been stored as BLOCKER_RIP, so setting the code itself
        // changes nothing. Six calls here produce only five USER_SET events, so a write of an
        // unchanged value is not logged.
        production.putConfigValue(item, "underbase_mode", "BLOCKER_RIP");
        ProductionConfig config = production.getConfig(item);
        assertEquals("DTF_BLOCKER|TIFF|600|ONE_COLOR|BLOCKER_RIP", config.technology + "|" + config.format + "|"
                + config.resolution + "|" + config.colorMode + "|" + config.underbaseMode);
        // An item id the store rejects for this field is an argument error, not a silent write.
        assertThrows(IllegalArgumentException.class, () -> production.putConfigValue("shirt_front_logo", "format", "PNG"));
        // One unknown field name ("size") refuses the whole call. Format keeps TIFF, so the list
        // is checked before anything is cleared.
        assertThrows(IllegalArgumentException.class, () -> production.clearConfigFields(item, "format", "size"));
        assertEquals("TIFF", production.getConfig(item).format);

        // Clearing dependent fields leaves the technology in place and logs one DEPENDENCY_RESET
        // per field, in the given order, with the old value.
        production.clearConfigFields(item, "format", "resolution", "color_mode", "underbase_mode");
        config = production.getConfig(item);
        assertEquals("DTF_BLOCKER||||", config.technology + "|" + config.format + "|" + config.resolution + "|"
                + config.colorMode + "|" + config.underbaseMode);
        try (Cursor c = production.getReadableDatabase().rawQuery("SELECT field, old_v, screen FROM production_config_event "
                + "WHERE action='DEPENDENCY_RESET' ORDER BY id", null)) {
            StringBuilder resets = new StringBuilder();
            while (c.moveToNext()) resets.append(c.getString(0)).append('=').append(c.getString(1)).append('@').append(c.getString(2)).append(' ');
            assertEquals("format=TIFF@MKS3 resolution=600@MKS3 color_mode=ONE_COLOR@MKS3 underbase_mode=BLOCKER_RIP@MKS3 ", resets.toString());
        }
        try (Cursor c = production.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM production_config_event WHERE action='USER_SET'", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(5, c.getInt(0));
        }
    }

    @Test public void legacyProjectKeysMoveIntoProductionConfigAndAreRemoved() {
        Mks3Store project = new Mks3Store(context);
        // Legacy keys are written straight into project_state: a shared crest technology and size,
        // a per-item crest size, a format in lower case, and a colour mode of only spaces.
        for (String[] kv : new String[][]{{"crest_export_technology", "SITODRUK"}, {"crest_export_size_mm", "80"},
                {"shirt_front_crest_export_size_mm", "90"}, {"shorts_back_text_export_format", "svg"},
                {"back_number_export_color_mode", "   "}}) {
            ContentValues cv = new ContentValues();
            cv.put("k", kv[0]);
            cv.put("v", kv[1]);
            project.getWritableDatabase().insert("project_state", null, cv);
        }
        Mks3ProductionStore production = new Mks3ProductionStore(context);
        // A value already present in the production config, which the migration has to keep.
        production.putConfigValue("shorts_front_crest", "size_mm", "75");
        production.migrateLegacyConfiguration(project);
        // SITODRUK becomes the SCREEN code for both crest positions, and the per-item 90 mm takes
        // precedence over the shared 80 mm.
        assertEquals("SCREEN", production.getConfig("shirt_front_crest").technology);
        assertEquals("90", production.getConfig("shirt_front_crest").sizeMm);
        assertEquals("SCREEN", production.getConfig("shorts_front_crest").technology);
        // The shorts crest keeps its existing 75 mm instead of taking the shared 80 mm.
        assertEquals("75", production.getConfig("shorts_front_crest").sizeMm);
        assertEquals("SVG", production.getConfig("shorts_back_text").format);
        // A blank legacy value is not carried over, so the colour mode stays empty.
        assertEquals("", production.getConfig("shirt_back_number").colorMode);
        for (String key : new String[]{"crest_export_technology", "crest_export_size_mm", "shirt_front_crest_export_size_mm",
                "shorts_back_text_export_format", "back_number_export_color_mode"}) {
            // Each migrated key, blank or not, is removed from the project store.
            assertFalse(key, project.hasProjectValue(key));
        }
    }

    @Test public void versionThreeLabelsAreNormalisedAndTheSchemaReachesVersionSeven() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("mks3_production.db"), null);
        db.execSQL("CREATE TABLE production_item (item_id TEXT PRIMARY KEY, payload TEXT)");
        db.execSQL("CREATE TABLE export_snapshot (export_id TEXT NOT NULL, item_id TEXT NOT NULL, payload TEXT NOT NULL, "
                + "created_at INTEGER NOT NULL, record_schema_version INTEGER NOT NULL DEFAULT 1, PRIMARY KEY(export_id,item_id))");
        db.execSQL("CREATE TABLE production_config (item_id TEXT PRIMARY KEY, technology TEXT NOT NULL DEFAULT '', "
                + "format TEXT NOT NULL DEFAULT '', resolution TEXT NOT NULL DEFAULT '', color_mode TEXT NOT NULL DEFAULT '', "
                + "size_mm TEXT NOT NULL DEFAULT '', updated_at INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE production_config_event (id INTEGER PRIMARY KEY AUTOINCREMENT, item_id TEXT NOT NULL, field TEXT NOT NULL, "
                + "old_v TEXT NOT NULL, new_v TEXT NOT NULL, changed_at INTEGER NOT NULL, screen TEXT NOT NULL DEFAULT '', action TEXT NOT NULL)");
        // Version 3 stored display labels instead of codes, and it had no underbase column.
        db.execSQL("INSERT INTO production_config (item_id,technology,format,resolution,color_mode,size_mm) VALUES "
                + "('shirt_front_sponsor','DTF — pełny kolor','PNG','300 DPI — ZALECANE','Pełny kolor RGBA — zachowaj kolory i alfę','120')");
        // A stored compiled item from before the upgrade, used to check what ready() reports
        // afterwards.
        db.execSQL("INSERT INTO production_item VALUES ('shirt_front_sponsor','old')");
        db.setVersion(3);
        db.close();
        Mks3ProductionStore production = new Mks3ProductionStore(context);
        ProductionConfig config = production.getConfig("shirt_front_sponsor");
        // The labels become DTF, PNG, 300 and FULL_COLOR_RGBA, the new underbase field is empty,
        // and the size 120 passes through unchanged.
        assertEquals("DTF|PNG|300|FULL_COLOR_RGBA||120", config.technology + "|" + config.format + "|" + config.resolution
                + "|" + config.colorMode + "|" + config.underbaseMode + "|" + config.sizeMm);
        // After the upgrade, ready() reports nothing, even though the old production_item row was
        // present.
        assertTrue(production.ready().isEmpty());
        SQLiteDatabase upgraded = production.getReadableDatabase();
        // Opening runs every step from 3 to 7, and the two export tables must exist afterwards.
        assertEquals(7, upgraded.getVersion());
        for (String table : new String[]{"export_session", "export_file"}) {
            try (Cursor c = upgraded.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", new String[]{table})) {
                assertTrue(table, c.moveToFirst());
            }
        }
    }

    @Test public void versionOneSnapshotsGainTheirSchemaVersionAndConfigTablesAppear() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("mks3_production.db"), null);
        db.execSQL("CREATE TABLE production_item (item_id TEXT PRIMARY KEY, payload TEXT)");
        db.execSQL("CREATE TABLE export_snapshot (export_id TEXT NOT NULL, item_id TEXT NOT NULL, payload TEXT NOT NULL, "
                + "created_at INTEGER NOT NULL, PRIMARY KEY(export_id,item_id))");
        // A snapshot row without a schema-version column, to check the value the upgrade gives
        // existing rows.
        db.execSQL("INSERT INTO export_snapshot VALUES ('e1','shirt_back_name','{}',1)");
        db.setVersion(1);
        db.close();
        Mks3ProductionStore production = new Mks3ProductionStore(context);
        try (Cursor c = production.getReadableDatabase().rawQuery("SELECT record_schema_version FROM export_snapshot", null)) {
            assertTrue(c.moveToFirst());
            // The added column gives the existing snapshot schema version 1.
            assertEquals(1, c.getInt(0));
        }
        // The config tables exist after the upgrade from version 1, and "Bez poddruku" is stored
        // as NONE.
        production.putConfigValue("shirt_back_name", "underbase_mode", "Bez poddruku");
        assertEquals("NONE", production.getConfig("shirt_back_name").underbaseMode);
    }
}

/*
 * Keeps three groups of production data in one SQLite database: per-item production settings with
 * a log of every change, READY production records compiled from those settings, and export audit
 * data made of frozen JSON snapshots, sessions and per-file digests. Every settings write goes
 * through the private putConfigValue, which normalizes the value, rewrites the whole settings row,
 * deletes that item's production_item row and logs the change. Export runs in a fixed order: put
 * stores READY records, beginExportSnapshot checks them against a ready package plan, freezes them
 * with one SHA-256 over the set and opens a PENDING session, and then either
 * completeExportSnapshot matches a package receipt and marks the session COMPLETE or
 * failExportSnapshot marks it FAILED. The instance field eventScreen is written into every logged
 * settings event.
 */
package pl.callerix.app.mks3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

import pl.callerix.app.ProductionExportSnapshotRef;
import pl.callerix.app.ProductionFileDigest;
import pl.callerix.app.ProductionOutputPlan;
import pl.callerix.app.ProductionPackagePlan;
import pl.callerix.app.ProductionPackageReceipt;

/**
 * Extends SQLiteOpenHelper, so onCreate or onUpgrade runs on the first getReadableDatabase or
 * getWritableDatabase call, and every operation below reaches the database through those two
 * calls.
 */
final class Mks3ProductionStore extends SQLiteOpenHelper {
    private static final String DB = "mks3_production.db";
    /**
     * Projection used by query, so every production_item column reaches readRecord; readRecord
     * finds columns by name through col, so the order here does not matter, but a name missing
     * from this list makes col throw on read.
     */
    private static final String[] RECORD_COLUMNS = {
            "record_schema_version", "build_id", "item_id", "title", "kind", "content", "source_uri",
            "source_sha256", "source_width_px", "source_height_px", "technology", "format", "color_mode",
            "underbase_mode", "color_hex", "font_family", "font_style", "frozen_vector_path",
            "frozen_vector_sha256", "selected_size_mm", "width_mm", "height_mm", "bounding_area_mm2",
            "geometry_basis", "dpi", "ruleset_id", "rule_min_mm", "rule_recommended_mm",
            "rule_max_mm", "rule_source_level", "rule_source_note", "rule_source_uri",
            "rule_authority_scope", "max_area_mm2", "area_source_level", "area_source_note",
            "area_source_uri", "area_authority_scope", "area_check_status", "verification_status",
            "rule_verified_at", "validation_status", "validation_message", "ready", "compiler_id",
            "compiled_at"};
    /**
     * Raising this value runs onUpgrade, whose steps are each keyed to an oldVersion threshold, so
     * a new version needs its own matching step there.
     */
    private static final int VERSION = 7;
    /**
     * Stored in the screen column of each logged settings event until setEventScreen changes it;
     * it starts as an empty string.
     */
    private String eventScreen = "";

    Mks3ProductionStore(Context c) {
        // Passing the application context means the helper keeps no reference to the Activity or
        // Service that created it.
        super(c.getApplicationContext(), DB, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A new install creates every table in its latest layout directly, so none of the migrate
        // steps in onUpgrade run.
        createProductionTable(db);
        createSnapshotTable(db);
        createConfigTables(db);
        createExportAuditTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The steps add up: a version 1 database runs every block in order, while one at version 4
        // runs only the steps for versions below 5, 6 and 7.
        if (oldVersion < 2) {
            // Version 1 production rows are dropped and rebuilt, not altered; export_snapshot is
            // kept, and when it lacks the column its existing rows get record_schema_version 1
            // through the default.
            db.execSQL("DROP TABLE IF EXISTS production_item");
            createProductionTable(db);
            if (!tableExists(db, "export_snapshot")) {
                createSnapshotTable(db);
            } else if (!columnExists(db, "export_snapshot", "record_schema_version")) {
                db.execSQL("ALTER TABLE export_snapshot "
                        + "ADD COLUMN record_schema_version INTEGER NOT NULL DEFAULT 1");
            }
        }
        // production_config must exist before migrateV3ToV4 reads it, so this step has to stay
        // ahead of the next one.
        if (oldVersion < 3) createConfigTables(db);
        if (oldVersion < 4) migrateV3ToV4(db);
        if (oldVersion < 5) migrateV4ToV5(db);
        if (oldVersion < 6) migrateV5ToV6(db);
        // The export audit tables first appear in version 7; CREATE TABLE IF NOT EXISTS makes the
        // step harmless when they are already there.
        if (oldVersion < 7) createExportAuditTables(db);
    }

    private static boolean tableExists(SQLiteDatabase db, String table) {
        // Checks the sqlite_master catalogue; the table exists exactly when the query returns a
        // row.
        Cursor c = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=? LIMIT 1",
                new String[]{table});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    private static boolean columnExists(SQLiteDatabase db, String table, String column) {
        if (!tableExists(db, table)) return false;
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            // In a table_info row, column 0 is the column id and column 1 is the column name.
            int nameIndex = 1;
            while (c.moveToNext()) if (column.equals(c.getString(nameIndex))) return true;
            return false;
        } finally {
            c.close();
        }
    }

    private static void createProductionTable(SQLiteDatabase db) {
        // The CHECK clauses require positive sizes and areas and keep rule_min_mm <=
        // rule_recommended_mm <= rule_max_mm, so SQLite rejects a row that breaks them.
        db.execSQL("CREATE TABLE IF NOT EXISTS production_item ("
                + "record_schema_version INTEGER NOT NULL,"
                + "build_id TEXT NOT NULL,"
                + "item_id TEXT PRIMARY KEY,"
                + "title TEXT NOT NULL,"
                + "kind TEXT NOT NULL,"
                + "content TEXT NOT NULL DEFAULT '',"
                + "source_uri TEXT NOT NULL DEFAULT '',"
                + "source_sha256 TEXT NOT NULL,"
                + "source_width_px INTEGER NOT NULL DEFAULT 0,"
                + "source_height_px INTEGER NOT NULL DEFAULT 0,"
                + "technology TEXT NOT NULL,"
                + "format TEXT NOT NULL,"
                + "color_mode TEXT NOT NULL,"
                + "underbase_mode TEXT NOT NULL DEFAULT '',"
                + "color_hex TEXT NOT NULL DEFAULT '',"
                + "font_family TEXT NOT NULL DEFAULT '',"
                + "font_style TEXT NOT NULL DEFAULT '',"
                + "frozen_vector_path TEXT NOT NULL DEFAULT '',"
                + "frozen_vector_sha256 TEXT NOT NULL DEFAULT '',"
                + "selected_size_mm INTEGER NOT NULL CHECK(selected_size_mm > 0),"
                + "width_mm INTEGER NOT NULL CHECK(width_mm > 0),"
                + "height_mm INTEGER NOT NULL CHECK(height_mm > 0),"
                + "bounding_area_mm2 INTEGER NOT NULL CHECK(bounding_area_mm2 > 0),"
                + "geometry_basis TEXT NOT NULL,"
                + "dpi INTEGER NOT NULL DEFAULT 0,"
                + "ruleset_id TEXT NOT NULL,"
                + "rule_min_mm INTEGER NOT NULL,"
                + "rule_recommended_mm INTEGER NOT NULL,"
                + "rule_max_mm INTEGER NOT NULL,"
                + "rule_source_level TEXT NOT NULL,"
                + "rule_source_note TEXT NOT NULL DEFAULT '',"
                + "rule_source_uri TEXT NOT NULL DEFAULT '',"
                + "rule_authority_scope TEXT NOT NULL DEFAULT '',"
                + "max_area_mm2 INTEGER NOT NULL DEFAULT 0 CHECK(max_area_mm2 >= 0),"
                + "area_source_level TEXT NOT NULL DEFAULT '',"
                + "area_source_note TEXT NOT NULL DEFAULT '',"
                + "area_source_uri TEXT NOT NULL DEFAULT '',"
                + "area_authority_scope TEXT NOT NULL DEFAULT '',"
                + "area_check_status TEXT NOT NULL DEFAULT 'NONE',"
                + "verification_status TEXT NOT NULL,"
                + "rule_verified_at INTEGER NOT NULL DEFAULT 0,"
                + "validation_status TEXT NOT NULL,"
                + "validation_message TEXT NOT NULL DEFAULT '',"
                + "ready INTEGER NOT NULL DEFAULT 0,"
                + "compiler_id TEXT NOT NULL,"
                + "compiled_at INTEGER NOT NULL,"
                + "CHECK(rule_min_mm > 0),"
                + "CHECK(rule_recommended_mm >= rule_min_mm),"
                + "CHECK(rule_max_mm >= rule_recommended_mm)"
                + ")");
    }

    private static void createSnapshotTable(SQLiteDatabase db) {
        // The composite key allows one row per item per export, so the same item_id appears once
        // in each export.
        db.execSQL("CREATE TABLE IF NOT EXISTS export_snapshot ("
                + "export_id TEXT NOT NULL,"
                + "item_id TEXT NOT NULL,"
                + "record_schema_version INTEGER NOT NULL DEFAULT 1,"
                + "payload TEXT NOT NULL,"
                + "created_at INTEGER NOT NULL,"
                + "PRIMARY KEY(export_id,item_id)"
                + ")");
    }

    private static void createExportAuditTables(SQLiteDatabase db) {
        // One row per export; status starts as PENDING and then becomes COMPLETE or FAILED, and
        // the completion and digest columns keep their 0 or empty defaults until then.
        db.execSQL("CREATE TABLE IF NOT EXISTS export_session ("
                + "export_id TEXT PRIMARY KEY,"
                + "build_id TEXT NOT NULL,"
                + "snapshot_sha256 TEXT NOT NULL,"
                + "item_count INTEGER NOT NULL,"
                + "status TEXT NOT NULL,"
                + "created_at INTEGER NOT NULL,"
                + "completed_at INTEGER NOT NULL DEFAULT 0,"
                + "zip_size_bytes INTEGER NOT NULL DEFAULT 0,"
                + "zip_crc32 INTEGER NOT NULL DEFAULT 0,"
                + "zip_sha256 TEXT NOT NULL DEFAULT '',"
                + "manifest_sha256 TEXT NOT NULL DEFAULT '',"
                + "report_sha256 TEXT NOT NULL DEFAULT '',"
                + "error TEXT NOT NULL DEFAULT ''"
                + ")");
        // One row per packaged file, keyed by file name within an export; item_id stays empty for
        // files that belong to no item.
        db.execSQL("CREATE TABLE IF NOT EXISTS export_file ("
                + "export_id TEXT NOT NULL,"
                + "file_name TEXT NOT NULL,"
                + "role TEXT NOT NULL,"
                + "item_id TEXT NOT NULL DEFAULT '',"
                + "size_bytes INTEGER NOT NULL,"
                + "crc32 INTEGER NOT NULL,"
                + "sha256 TEXT NOT NULL,"
                + "PRIMARY KEY(export_id,file_name)"
                + ")");
        // The index on status and then created_at lets a lookup filtered by status return sessions
        // already ordered by time.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_export_session_status "
                + "ON export_session(status,created_at)");
    }

    /**
     * Runs inside one transaction: it adds underbase_mode when missing, rewrites every settings
     * row's technology, color_mode and resolution through the same ProductionTechnologyPolicy
     * normalizers that putConfigValue uses, then rebuilds production_item. If any step throws,
     * setTransactionSuccessful is never reached and all of it rolls back.
     */
    private static void migrateV3ToV4(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            if (!columnExists(db, "production_config", "underbase_mode")) {
                db.execSQL("ALTER TABLE production_config ADD COLUMN underbase_mode "
                        + "TEXT NOT NULL DEFAULT ''");
            }
            // item_id is selected only to use as the key in each update below.
            Cursor c = db.query("production_config", new String[]{
                    "item_id", "technology", "color_mode", "resolution"},
                    null, null, null, null, null);
            try {
                while (c.moveToNext()) {
                    ContentValues v = new ContentValues();
                    String tech = ProductionTechnologyPolicy.normalizeTechnologyCode(c.getString(1));
                    String color = ProductionTechnologyPolicy.normalizeColorCode(c.getString(2));
                    // resolution is stored as a dpi code derived from a label, the same conversion
                    // normalizeConfigValue applies to new writes.
                    String dpi = ProductionTechnologyPolicy.dpiCodeFromLabel(c.getString(3));
                    v.put("technology", tech);
                    v.put("color_mode", color);
                    v.put("resolution", dpi);
                    // Each row is updated in place while the cursor is open; the new values are
                    // normalized forms of that same row's old values.
                    db.update("production_config", v, "item_id=?", new String[]{c.getString(0)});
                }
            } finally { c.close(); }
            // Rekordy produkcyjne sa pochodne; przebudowuja sie ze swiezej walidacji.
            db.execSQL("DROP TABLE IF EXISTS production_item");
            createProductionTable(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static void migrateV4ToV5(SQLiteDatabase db) {
        // Same rebuild as the one at the end of migrateV3ToV4, without touching the settings
        // tables.
        db.execSQL("DROP TABLE IF EXISTS production_item");
        createProductionTable(db);
    }

    private static void migrateV5ToV6(SQLiteDatabase db) {
        // A second identical rebuild step, so a database at version 5 still gets a fresh
        // production_item.
        db.execSQL("DROP TABLE IF EXISTS production_item");
        createProductionTable(db);
    }

    private static void createConfigTables(SQLiteDatabase db) {
        // One row per item. Every setting is text, and an empty string means unset; getConfig
        // returns an all-empty config when an item has no row.
        db.execSQL("CREATE TABLE IF NOT EXISTS production_config ("
                + "item_id TEXT PRIMARY KEY,"
                + "technology TEXT NOT NULL DEFAULT '',"
                + "format TEXT NOT NULL DEFAULT '',"
                + "resolution TEXT NOT NULL DEFAULT '',"
                + "color_mode TEXT NOT NULL DEFAULT '',"
                + "size_mm TEXT NOT NULL DEFAULT '',"
                + "underbase_mode TEXT NOT NULL DEFAULT '',"
                + "updated_at INTEGER NOT NULL DEFAULT 0)");
        // Each settings change is appended with its old and new value; the AUTOINCREMENT id keeps
        // insertion order, and the index on changed_at supports lookups by time.
        db.execSQL("CREATE TABLE IF NOT EXISTS production_config_event ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "item_id TEXT NOT NULL,field TEXT NOT NULL,old_v TEXT NOT NULL,new_v TEXT NOT NULL,"
                + "changed_at INTEGER NOT NULL,screen TEXT NOT NULL DEFAULT '',action TEXT NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_prod_cfg_event_time "
                + "ON production_config_event(changed_at)");
    }

    void setEventScreen(String screen) {
        // null becomes an empty string and surrounding whitespace is trimmed before the value is
        // stored in the event log.
        eventScreen = screen == null ? "" : screen.trim();
    }

    /**
     * Rejects unknown items first, then returns the stored row, or an all-empty ProductionConfig
     * with updatedAt 0 when there is none, so callers never receive null.
     */
    ProductionConfig getConfig(String itemId) {
        requireKnownItem(itemId);
        Cursor c = getReadableDatabase().query("production_config", new String[]{
                "item_id", "technology", "format", "resolution", "color_mode", "size_mm",
                "underbase_mode", "updated_at"},
                "item_id=?", new String[]{itemId}, null, null, null, "1");
        try {
            if (!c.moveToFirst()) return new ProductionConfig(
                    itemId, "", "", "", "", "", "", 0L);
            // These getters read by position, so they must follow the column order of the
            // projection above.
            return new ProductionConfig(c.getString(0), c.getString(1), c.getString(2),
                    c.getString(3), c.getString(4), c.getString(5), c.getString(6),
                    c.getLong(7));
        } finally {
            c.close();
        }
    }

    /**
     * An empty stored value counts as unset: a stored "" with fallback "PNG" returns "PNG", and a
     * null fallback gives "".
     */
    String getConfigValue(String itemId, String field, String fallback) {
        String value = getConfig(itemId).get(field);
        return value.isEmpty() ? (fallback == null ? "" : fallback) : value;
    }

    /**
     * Validates the item and field name, then runs the private overload in its own transaction
     * with action USER_SET, so the settings row, the production_item delete and the event row
     * commit together.
     */
    void putConfigValue(String itemId, String field, String value) {
        requireKnownItem(itemId);
        requireConfigField(field);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            putConfigValue(db, itemId, field, value, true, "USER_SET");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Resets each named field to "" with action DEPENDENCY_RESET in one transaction. A null fields
     * array commits nothing. An unknown field throws in the middle of the loop, and because
     * setTransactionSuccessful is never reached, the resets already made in this call roll back.
     */
    void clearConfigFields(String itemId, String... fields) {
        requireKnownItem(itemId);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            if (fields != null) {
                for (String field : fields) {
                    requireConfigField(field);
                    // Fields that are already empty stop at the equality check in putConfigValue,
                    // so no event is logged for them.
                    putConfigValue(db, itemId, field, "", true, "DEPENDENCY_RESET");
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Copies each item's settings from the project key-value store into production_config, then
     * deletes those project keys. A null project makes it a no-op. The copy runs in one
     * transaction, and the delete happens only after it commits, so if the copy throws, the source
     * values are still there.
     */
    void migrateLegacyConfiguration(Mks3Store project) {
        if (project == null) return;
        LinkedHashSet<String> purge = new LinkedHashSet<String>();
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // current is read once per item and only decides which fields are still empty;
            // putConfigValue reads the row again before each write, so fields copied earlier in
            // this loop are kept.
            for (Mks3ProductionModel.Item item : Mks3ProductionModel.allItems()) {
                ProductionConfig current = getConfig(item.id);
                String oldPrefix = legacyPrefix(item.id);
                migrateField(db, project, item, current, "technology", "_technology", oldPrefix, purge);
                migrateField(db, project, item, current, "format", "_format", oldPrefix, purge);
                migrateField(db, project, item, current, "resolution", "_resolution", oldPrefix, purge);
                migrateField(db, project, item, current, "color_mode", "_color_mode", oldPrefix, purge);
                migrateField(db, project, item, current, "size_mm", "_size_mm", oldPrefix, purge);
                migrateField(db, project, item, current, "underbase_mode", "_underbase_mode", oldPrefix, purge);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Builds the list of keys to delete, for all six suffixes of every item, with or without a
        // copy; the set keeps each key once even though migrateField already added the same keys.
        for (Mks3ProductionModel.Item item : Mks3ProductionModel.allItems()) {
            String oldPrefix = legacyPrefix(item.id);
            String[] suffixes = {"_technology", "_format", "_resolution", "_color_mode", "_size_mm", "_underbase_mode"};
            for (String suffix : suffixes) {
                purge.add(item.profilePrefix + suffix);
                if (!oldPrefix.isEmpty()) purge.add(oldPrefix + suffix);
            }
        }
        // Runs after the transaction has ended, which is why the settings copy cannot be undone by
        // a failed delete.
        project.deleteProjectValuesSystem(new ArrayList<String>(purge));
    }

    /**
     * Adds the modern key and, when there is one, the legacy key to purge before any early return,
     * so both are deleted even when nothing is copied. A non-empty value already in
     * production_config wins. Otherwise the modern key is preferred over the legacy key; for
     * example profilePrefix "p" with suffix "_format" reads "p_format" first and falls back to
     * "crest_export_format" for a crest item.
     */
    private void migrateField(SQLiteDatabase db, Mks3Store project,
                              Mks3ProductionModel.Item item, ProductionConfig current,
                              String field, String suffix, String oldPrefix,
                              Set<String> purge) {
        String modernKey = item.profilePrefix + suffix;
        purge.add(modernKey);
        String oldKey = oldPrefix.isEmpty() ? "" : oldPrefix + suffix;
        if (!oldKey.isEmpty()) purge.add(oldKey);
        if (!current.get(field).isEmpty()) return;
        String value = "";
        if (project.hasProjectValue(modernKey)) value = project.get(modernKey, "");
        else if (!oldKey.isEmpty() && project.hasProjectValue(oldKey)) {
            value = project.get(oldKey, "");
        }
        // A blank or whitespace-only project value is not copied, so the field stays unset.
        if (!value.trim().isEmpty()) {
            putConfigValue(db, item.id, field, value, true, "MIGRATION");
        }
    }

    /**
     * Fixed map from item id to an older key prefix. Some items share a prefix, for example both
     * front crests map to crest_export, so they read the same legacy value. Any other id gets "",
     * which means it has no legacy key.
     */
    private static String legacyPrefix(String itemId) {
        if ("shirt_front_crest".equals(itemId) || "shorts_front_crest".equals(itemId)) {
            return "crest_export";
        }
        if ("shirt_front_sponsor".equals(itemId) || "shorts_front_sponsor".equals(itemId)
                || "shorts_back_sponsor".equals(itemId)) {
            return "sponsor_export";
        }
        if ("shirt_front_number".equals(itemId)) return "front_number_export";
        if ("shirt_back_number".equals(itemId)) return "back_number_export";
        if ("shirt_back_name".equals(itemId)) return "surname_export";
        if ("shirt_back_club".equals(itemId)) return "club_export";
        if ("shorts_front_number".equals(itemId)) return "shorts_number_export";
        return "";
    }

    /**
     * Normalizes the value and compares it with the stored one; an unchanged value returns before
     * any write, so there is no timestamp change, no delete and no event. For example, a caller
     * passing " png " for a format stored as PNG gets PNG after trimming and uppercasing, and
     * nothing is written.
     */
    private void putConfigValue(SQLiteDatabase db, String itemId, String field, String value,
                                boolean logEvent, String action) {
        String next = normalizeConfigValue(field, value);
        ProductionConfig before = getConfig(itemId);
        String old = before.get(field);
        if (old.equals(next)) return;
        // The whole row is rebuilt from the previous values because CONFLICT_REPLACE deletes the
        // old row and inserts this one, so any column left out would fall back to its default.
        ContentValues row = new ContentValues();
        row.put("item_id", itemId);
        row.put("technology", before.technology);
        row.put("format", before.format);
        row.put("resolution", before.resolution);
        row.put("color_mode", before.colorMode);
        row.put("size_mm", before.sizeMm);
        row.put("underbase_mode", before.underbaseMode);
        // The field name is used directly as a column name; the public entry points check it with
        // requireConfigField, and migrateField passes only fixed names.
        row.put(field, next);
        row.put("updated_at", System.currentTimeMillis());
        db.insertWithOnConflict("production_config", null, row, SQLiteDatabase.CONFLICT_REPLACE);
        // Kazda zmiana konfiguracji uniewaznia pochodny rekord produkcyjny elementu.
        db.delete("production_item", "item_id=?", new String[]{itemId});
        // Every call in this class passes true, so each real change produces one event row.
        if (logEvent) {
            ContentValues ev = new ContentValues();
            ev.put("item_id", itemId);ev.put("field", field);ev.put("old_v", old);
            ev.put("new_v", next);ev.put("changed_at", System.currentTimeMillis());
            // A null action is logged as SET.
            ev.put("screen", eventScreen);ev.put("action", action == null ? "SET" : action);
            db.insertOrThrow("production_config_event", null, ev);
        }
    }

    /**
     * Trims the value and turns null into "", then applies the normalizer for the field. format is
     * uppercased with Locale.ROOT so the result does not depend on the device locale; size_mm and
     * any other field are kept as trimmed text.
     */
    private static String normalizeConfigValue(String field, String value) {
        String v = value == null ? "" : value.trim();
        if ("technology".equals(field)) return ProductionTechnologyPolicy.normalizeTechnologyCode(v);
        if ("color_mode".equals(field)) return ProductionTechnologyPolicy.normalizeColorCode(v);
        if ("resolution".equals(field)) return ProductionTechnologyPolicy.dpiCodeFromLabel(v);
        if ("underbase_mode".equals(field)) {
            return ProductionTechnologyPolicy.normalizeUnderbaseCode(v);
        }
        if ("format".equals(field)) return v.toUpperCase(Locale.ROOT);
        return v;
    }

    /**
     * Uses ProductionConfig.isField as the list of allowed column names, since the name later
     * becomes a SQL column name.
     */
    private static void requireConfigField(String field) {
        if (!ProductionConfig.isField(field)) {
            throw new IllegalArgumentException("Nieznane pole konfiguracji produkcyjnej: " + field);
        }
    }

    /**
     * Rejects null or blank ids, then requires an exact, case-sensitive match with an id from
     * Mks3ProductionModel.allItems().
     */
    private static void requireKnownItem(String itemId) {
        if (itemId == null || itemId.trim().isEmpty()) {
            throw new IllegalArgumentException("itemId required");
        }
        for (Mks3ProductionModel.Item item : Mks3ProductionModel.allItems()) {
            if (item.id.equals(itemId)) return;
        }
        throw new IllegalArgumentException("Nieznany element produkcyjny: " + itemId);
    }

    /**
     * Removes only the compiled records; settings, events and export audit tables stay as they
     * are.
     */
    void clear() {
        getWritableDatabase().delete("production_item", null, null);
    }

    /**
     * Accepts only records for which isReady() is true. item_id is the primary key and
     * CONFLICT_REPLACE is used, so a newer compile of the same item replaces the older row.
     */
    void put(ProductionRecord r) {
        if (r == null) throw new IllegalArgumentException("production record required");
        if (!r.isReady()) throw new IllegalArgumentException("only READY records may enter production_item");
        ContentValues v = new ContentValues();
        v.put("record_schema_version", r.recordSchemaVersion);
        v.put("build_id", r.buildId);
        v.put("item_id", r.itemId);
        v.put("title", r.title);
        v.put("kind", r.kind);
        v.put("content", r.content);
        v.put("source_uri", r.sourceUri);
        v.put("source_sha256", r.sourceSha256);
        v.put("source_width_px", r.sourceWidthPx);
        v.put("source_height_px", r.sourceHeightPx);
        v.put("technology", r.technology);
        v.put("format", r.format);
        v.put("color_mode", r.colorMode);
        v.put("underbase_mode", r.underbaseMode);
        v.put("color_hex", r.colorHex);
        v.put("font_family", r.fontFamily);
        v.put("font_style", r.fontStyle);
        v.put("frozen_vector_path", r.frozenVectorPath);
        v.put("frozen_vector_sha256", r.frozenVectorSha256);
        v.put("selected_size_mm", r.selectedSizeMm);
        v.put("width_mm", r.widthMm);
        v.put("height_mm", r.heightMm);
        v.put("bounding_area_mm2", r.boundingAreaMm2);
        v.put("geometry_basis", r.geometryBasis);
        v.put("dpi", r.dpi);
        v.put("ruleset_id", r.rulesetId);
        v.put("rule_min_mm", r.ruleMinMm);
        v.put("rule_recommended_mm", r.ruleRecommendedMm);
        v.put("rule_max_mm", r.ruleMaxMm);
        v.put("rule_source_level", r.ruleSourceLevel);
        v.put("rule_source_note", r.ruleSourceNote);
        v.put("rule_source_uri", r.ruleSourceUri);
        v.put("rule_authority_scope", r.ruleAuthorityScope);
        v.put("max_area_mm2", r.maxAreaMm2);
        v.put("area_source_level", r.areaSourceLevel);
        v.put("area_source_note", r.areaSourceNote);
        v.put("area_source_uri", r.areaSourceUri);
        v.put("area_authority_scope", r.areaAuthorityScope);
        v.put("area_check_status", r.areaCheckStatus);
        v.put("verification_status", r.verificationStatus);
        v.put("rule_verified_at", r.ruleVerifiedAt);
        v.put("validation_status", r.validationStatus);
        v.put("validation_message", r.validationMessage);
        // SQLite has no boolean type, so ready is stored as 1 or 0; ready() later filters on
        // ready=1.
        v.put("ready", r.ready ? 1 : 0);
        v.put("compiler_id", r.compilerId);
        v.put("compiled_at", r.compiledAt);
        getWritableDatabase().insertWithOnConflict("production_item", null, v,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns null when the item has no row; readRecord throws for a row with another schema
     * version or compiler id.
     */
    ProductionRecord get(String itemId) {
        Cursor c = query("item_id=?", new String[]{itemId}, "1");
        try { return c.moveToFirst() ? readRecord(c) : null; } finally { c.close(); }
    }

    /**
     * A row must have both ready=1 and validation_status READY; rows come back sorted by item_id
     * through query, which gives the snapshot hash a stable order.
     */
    List<ProductionRecord> ready() {
        ArrayList<ProductionRecord> out = new ArrayList<ProductionRecord>();
        Cursor c = query("ready=1 AND validation_status='READY'", null, null);
        try { while (c.moveToNext()) out.add(readRecord(c)); } finally { c.close(); }
        return out;
    }

    /**
     * Requires a ready plan with at least one output, at least one READY record, a one-to-one
     * match between plan outputs and records, and a single build id across all records. Payloads
     * are built before the transaction, so a serialization failure writes nothing; the session row
     * and every snapshot row then commit together as PENDING.
     */
    ProductionExportSnapshotRef beginExportSnapshot(ProductionPackagePlan plan) {
        if (plan == null || !plan.isReady() || plan.outputs().isEmpty()) {
            throw new IllegalArgumentException("gotowy plan eksportu wymagany");
        }
        List<ProductionRecord> records = ready();
        if (records.isEmpty()) throw new IllegalStateException("Brak gotowych rekordów produkcyjnych");
        verifyPlanMatchesRecords(plan, records);
        // The first record's build id is the reference; any record with another build id aborts
        // the export before anything is written.
        String buildId = records.get(0).buildId;
        for (ProductionRecord r : records) {
            if (!buildId.equals(r.buildId)) {
                throw new IllegalStateException("Rekordy READY pochodzą z różnych kompilacji");
            }
        }
        // Each export gets a random UUID, and the session row and all its snapshot rows share one
        // created_at.
        String exportId = UUID.randomUUID().toString();
        long createdAt = System.currentTimeMillis();
        ArrayList<String> payloads = new ArrayList<String>();
        try {
            for (ProductionRecord r : records) payloads.add(toJson(r).toString());
        } catch (Exception e) {
            throw new IllegalStateException("Nie można zserializować snapshotu", e);
        }
        // The hash covers exactly the payload strings stored below, in item_id order, so it can be
        // recomputed from the export_snapshot rows for this export.
        String snapshotHash = snapshotSha256(records, payloads);
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues session = new ContentValues();
            session.put("export_id", exportId);session.put("build_id", buildId);
            session.put("snapshot_sha256", snapshotHash);
            session.put("item_count", records.size());session.put("status", "PENDING");
            session.put("created_at", createdAt);
            // insertOrThrow throws on a key clash; the catch below rewraps the error, and
            // endTransaction then rolls back the session and any snapshot rows already inserted.
            db.insertOrThrow("export_session", null, session);
            for (int i = 0; i < records.size(); i++) {
                ProductionRecord r = records.get(i);
                ContentValues v = new ContentValues();
                v.put("export_id", exportId);v.put("item_id", r.itemId);
                v.put("record_schema_version", r.recordSchemaVersion);
                v.put("payload", payloads.get(i));v.put("created_at", createdAt);
                db.insertOrThrow("export_snapshot", null, v);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new IllegalStateException("Nie można zapisać migawki eksportu", e);
        } finally {
            db.endTransaction();
        }
        // The returned reference carries the export id, hash and item count that
        // completeExportSnapshot later checks against the database.
        return new ProductionExportSnapshotRef(exportId, buildId, snapshotHash,
                createdAt, records.size());
    }

    /**
     * @deprecated Użyj beginExportSnapshot(plan).
     */
    @Deprecated
    String snapshotReady() {
        // Always throws, so every snapshot has to go through beginExportSnapshot and be tied to a
        // plan.
        throw new IllegalStateException("Użyj beginExportSnapshot(plan), aby powiązać snapshot z planem");
    }

    /**
     * All receipt checks run before the database is touched. Inside one transaction the session is
     * then checked again, its file rows are replaced and its status is set to COMPLETE. Entries
     * whose role is not asset, manifest or report are still written to export_file but are not
     * counted.
     */
    void completeExportSnapshot(ProductionExportSnapshotRef snapshot,
                                ProductionPackageReceipt receipt) {
        if (snapshot == null || !snapshot.isBoundSnapshot()) {
            throw new IllegalArgumentException("bound snapshot required");
        }
        if (receipt == null) throw new IllegalArgumentException("receipt required");
        if (!snapshot.exportId.equals(receipt.exportId)) {
            throw new IllegalArgumentException("exportId receipt mismatch");
        }
        // Hex digests are compared without regard to case, so an uppercase receipt hash still
        // matches the lowercase one stored.
        if (!snapshot.snapshotSha256.equalsIgnoreCase(receipt.snapshotSha256)) {
            throw new IllegalArgumentException("snapshot SHA-256 receipt mismatch");
        }
        LinkedHashSet<String> snapshotItems = snapshotItemIds(snapshot.exportId);
        LinkedHashSet<String> receiptItems = new LinkedHashSet<String>();
        ProductionFileDigest manifest = null;
        ProductionFileDigest report = null;
        for (ProductionPackageReceipt.Entry e : receipt.entries()) {
            if (ProductionPackageReceipt.ROLE_ASSET.equals(e.role)) {
                // Each item may have one asset file only; Set.add returns false on a repeated item
                // id.
                if (!receiptItems.add(e.itemId)) {
                    throw new IllegalArgumentException("duplicate asset receipt item: " + e.itemId);
                }
            } else if (ProductionPackageReceipt.ROLE_MANIFEST.equals(e.role)) {
                if (manifest != null) throw new IllegalArgumentException("duplicate manifest");
                manifest = e.digest;
            } else if (ProductionPackageReceipt.ROLE_REPORT.equals(e.role)) {
                if (report != null) throw new IllegalArgumentException("duplicate report");
                report = e.digest;
            }
        }
        // Set equality ignores order: snapshot items {a, b} with receipt assets {a} fail here, as
        // do receipt assets {a, b, c}.
        if (!snapshotItems.equals(receiptItems)) {
            throw new IllegalStateException("Pliki produkcyjne nie odpowiadają elementom snapshotu");
        }
        // A manifest is required, while a missing report is stored as an empty report_sha256.
        if (manifest == null) throw new IllegalStateException("Brak manifestu w receipt");
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            Cursor c = db.query("export_session", new String[]{"status", "snapshot_sha256",
                    "item_count"}, "export_id=?", new String[]{snapshot.exportId},
                    null, null, null, "1");
            try {
                if (!c.moveToFirst()) throw new IllegalStateException("Brak sesji eksportu");
                // Only a PENDING session can be completed, so a session that is already COMPLETE
                // or FAILED throws and is finalized only once.
                if (!"PENDING".equals(c.getString(0))) {
                    throw new IllegalStateException("Sesja eksportu nie ma stanu PENDING");
                }
                if (!snapshot.snapshotSha256.equalsIgnoreCase(c.getString(1))
                        || snapshot.itemCount != c.getInt(2)) {
                    throw new IllegalStateException("Snapshot w bazie nie odpowiada finalizowanemu eksportowi");
                }
            } finally { c.close(); }
            // Old file rows for this export are cleared first; a file name repeated within the
            // receipt then fails insertOrThrow and rolls back the whole completion.
            db.delete("export_file", "export_id=?", new String[]{snapshot.exportId});
            for (ProductionPackageReceipt.Entry e : receipt.entries()) {
                ContentValues v = new ContentValues();
                v.put("export_id", snapshot.exportId);v.put("file_name", e.digest.fileName);
                v.put("role", e.role);v.put("item_id", e.itemId);v.put("size_bytes", e.digest.sizeBytes);
                v.put("crc32", e.digest.crc32);v.put("sha256", e.digest.sha256);
                db.insertOrThrow("export_file", null, v);
            }
            ContentValues done = new ContentValues();
            done.put("status", "COMPLETE");done.put("completed_at", receipt.completedAt);
            done.put("zip_size_bytes", receipt.zipSizeBytes);done.put("zip_crc32", receipt.zipCrc32);
            done.put("zip_sha256", receipt.zipSha256);
            done.put("manifest_sha256", manifest.sha256);
            done.put("report_sha256", report == null ? "" : report.sha256);
            done.put("error", "");
            // The status condition is checked again in the update itself, and exactly one row must
            // change, or the transaction is left uncommitted.
            int updated = db.update("export_session", done, "export_id=? AND status='PENDING'",
                    new String[]{snapshot.exportId});
            if (updated != 1) throw new IllegalStateException("Nie można sfinalizować sesji eksportu");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Ignores a null snapshot or blank export id. Only a PENDING session changes, so a COMPLETE
     * session is never overwritten, and the call does not report whether any row changed.
     */
    void failExportSnapshot(ProductionExportSnapshotRef snapshot, String error) {
        if (snapshot == null || snapshot.exportId.trim().isEmpty()) return;
        ContentValues v = new ContentValues();
        v.put("status", "FAILED");v.put("completed_at", System.currentTimeMillis());
        v.put("error", error == null ? "" : error.trim());
        getWritableDatabase().update("export_session", v, "export_id=? AND status='PENDING'",
                new String[]{snapshot.exportId});
    }

    /**
     * Returns the item ids frozen for one export, sorted by item_id, for comparison with the
     * receipt's asset entries.
     */
    private LinkedHashSet<String> snapshotItemIds(String exportId) {
        LinkedHashSet<String> out = new LinkedHashSet<String>();
        Cursor c = getReadableDatabase().query("export_snapshot", new String[]{"item_id"},
                "export_id=?", new String[]{exportId}, null, null, "item_id ASC");
        try { while (c.moveToNext()) out.add(c.getString(0)); } finally { c.close(); }
        return out;
    }

    /**
     * Checks that the plan and the READY records match one to one and that each output agrees with
     * its frozen record. Sizes are rounded before comparison, so a planned width of 79.6 mm
     * matches a stored 80; the format enum name must equal the stored format text; and only IMAGE
     * records expect their source hash, while every other kind expects an empty one.
     */
    private static void verifyPlanMatchesRecords(ProductionPackagePlan plan,
            List<ProductionRecord> records) {
        LinkedHashMap<String, ProductionRecord> byId = new LinkedHashMap<String, ProductionRecord>();
        for (ProductionRecord r : records) {
            // Map.put returns the previous value, so a non-null result means two records share an
            // item_id.
            if (byId.put(r.itemId, r) != null) {
                throw new IllegalStateException("Duplikat item_id w production_item: " + r.itemId);
            }
        }
        LinkedHashSet<String> seen = new LinkedHashSet<String>();
        for (ProductionOutputPlan output : plan.outputs()) {
            String id = output.request.asset.id;
            ProductionRecord r = byId.get(id);
            if (r == null) throw new IllegalStateException("Plan zawiera element spoza production_item: " + id);
            if (!seen.add(id)) throw new IllegalStateException("Plan powtarza element: " + id);
            if (Math.round(output.request.asset.widthMm) != r.widthMm
                    || Math.round(output.request.asset.heightMm) != r.heightMm
                    || !output.request.profile.format.name().equals(r.format)
                    || output.request.profile.dpi != r.dpi
                    || !output.request.sourceImageSha256.equals(
                    r.kind.equals("IMAGE") ? r.sourceSha256 : "")) {
                throw new IllegalStateException("Plan nie odpowiada zamrożonemu rekordowi: " + id);
            }
        }
        // Unknown and repeated outputs already throw above, so equal counts here mean every READY
        // record appears in the plan.
        if (seen.size() != records.size()) {
            throw new IllegalStateException("Plan nie zawiera wszystkich rekordów READY");
        }
    }

    /**
     * For each record it feeds the UTF-8 item id, a zero byte, the UTF-8 payload and a newline
     * into SHA-256. The zero byte keeps the end of the id apart from the start of the payload. The
     * 32-byte digest becomes 64 lowercase hex characters.
     */
    private static String snapshotSha256(List<ProductionRecord> records, List<String> payloads) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (int i = 0; i < records.size(); i++) {
                md.update(records.get(i).itemId.getBytes(StandardCharsets.UTF_8));
                md.update((byte) 0);
                md.update(payloads.get(i).getBytes(StandardCharsets.UTF_8));
                md.update((byte) '\n');
            }
            StringBuilder out = new StringBuilder(64);
            for (byte b : md.digest()) {
                // Masking with 0xff turns the signed byte into 0 to 255, so the byte -1 prints as
                // "ff" rather than a sign-extended value.
                out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 niedostępny", e);
        }
    }

    /**
     * Every production_item read goes through here, so all results use the full column list and
     * come back sorted by item_id.
     */
    private Cursor query(String where, String[] args, String limit) {
        return getReadableDatabase().query("production_item", RECORD_COLUMNS, where, args,
                null, null, "item_id ASC", limit);
    }

    /**
     * Throws when a column is missing, instead of passing -1 on to a Cursor getter.
     */
    private static int col(Cursor c, String name) {
        int index = c.getColumnIndex(name);
        if (index < 0) throw new IllegalStateException("Brak kolumny production_item: " + name);
        return index;
    }

    private static ProductionRecord readRecord(Cursor c) {
        // readRecord refuses rows whose record_schema_version or compiler_id differs from the
        // SCHEMA_VERSION and COMPILER_ID that ProductionRecord writes, so rows stored by another
        // schema or compiler make every read of production_item throw.
        int storedSchema = c.getInt(col(c, "record_schema_version"));
        String storedCompiler = c.getString(col(c, "compiler_id"));
        if (storedSchema != ProductionRecord.SCHEMA_VERSION) {
            throw new IllegalStateException("Nieobsługiwana wersja ProductionRecord w bazie: "
                    + storedSchema);
        }
        if (!ProductionRecord.COMPILER_ID.equals(storedCompiler)) {
            throw new IllegalStateException("Niezgodny compiler_id w production_item: "
                    + storedCompiler);
        }
        // The arguments are passed by position and must follow the ProductionRecord constructor;
        // two same-typed columns swapped here would still compile but put values in the wrong
        // place. The schema version and compiler id are not passed in; the checks above have
        // already tied them to the constants.
        return new ProductionRecord(
                c.getString(col(c, "build_id")), c.getString(col(c, "item_id")),
                c.getString(col(c, "title")), c.getString(col(c, "kind")),
                c.getString(col(c, "content")), c.getString(col(c, "source_uri")),
                c.getString(col(c, "source_sha256")), c.getInt(col(c, "source_width_px")),
                c.getInt(col(c, "source_height_px")), c.getString(col(c, "technology")),
                c.getString(col(c, "format")), c.getString(col(c, "color_mode")),
                c.getString(col(c, "underbase_mode")), c.getString(col(c, "color_hex")),
                c.getString(col(c, "font_family")), c.getString(col(c, "font_style")),
                c.getString(col(c, "frozen_vector_path")), c.getString(col(c, "frozen_vector_sha256")),
                c.getInt(col(c, "selected_size_mm")), c.getInt(col(c, "width_mm")),
                c.getInt(col(c, "height_mm")), c.getInt(col(c, "bounding_area_mm2")),
                c.getString(col(c, "geometry_basis")), c.getInt(col(c, "dpi")),
                c.getString(col(c, "ruleset_id")), c.getInt(col(c, "rule_min_mm")),
                c.getInt(col(c, "rule_recommended_mm")), c.getInt(col(c, "rule_max_mm")),
                c.getString(col(c, "rule_source_level")), c.getString(col(c, "rule_source_note")),
                c.getString(col(c, "rule_source_uri")), c.getString(col(c, "rule_authority_scope")),
                c.getInt(col(c, "max_area_mm2")), c.getString(col(c, "area_source_level")),
                c.getString(col(c, "area_source_note")), c.getString(col(c, "area_source_uri")),
                c.getString(col(c, "area_authority_scope")), c.getString(col(c, "area_check_status")),
                c.getString(col(c, "verification_status")), c.getLong(col(c, "rule_verified_at")),
                c.getString(col(c, "validation_status")), c.getString(col(c, "validation_message")),
                c.getInt(col(c, "ready")) != 0, c.getLong(col(c, "compiled_at")));
    }

    /**
     * JSON keys match the production_item column names, so a snapshot payload lines up with the
     * table layout; ready is written as a JSON boolean here, while the table stores 1 or 0.
     */
    private static JSONObject toJson(ProductionRecord r) throws Exception {
        JSONObject j = new JSONObject();
        j.put("record_schema_version", r.recordSchemaVersion);
        j.put("build_id", r.buildId);j.put("item_id", r.itemId);j.put("title", r.title);j.put("kind", r.kind);
        j.put("content", r.content);j.put("source_uri", r.sourceUri);j.put("source_sha256", r.sourceSha256);
        j.put("source_width_px", r.sourceWidthPx);j.put("source_height_px", r.sourceHeightPx);
        j.put("technology", r.technology);j.put("format", r.format);j.put("color_mode", r.colorMode);
        j.put("underbase_mode", r.underbaseMode);j.put("color_hex", r.colorHex);
        j.put("font_family", r.fontFamily);j.put("font_style", r.fontStyle);
        j.put("frozen_vector_path", r.frozenVectorPath);
        j.put("frozen_vector_sha256", r.frozenVectorSha256);j.put("selected_size_mm", r.selectedSizeMm);
        j.put("width_mm", r.widthMm);j.put("height_mm", r.heightMm);
        j.put("bounding_area_mm2", r.boundingAreaMm2);
        j.put("geometry_basis", r.geometryBasis);j.put("dpi", r.dpi);j.put("ruleset_id", r.rulesetId);
        j.put("rule_min_mm", r.ruleMinMm);j.put("rule_recommended_mm", r.ruleRecommendedMm);
        j.put("rule_max_mm", r.ruleMaxMm);j.put("rule_source_level", r.ruleSourceLevel);
        j.put("rule_source_note", r.ruleSourceNote);j.put("rule_source_uri", r.ruleSourceUri);
        j.put("rule_authority_scope", r.ruleAuthorityScope);
        j.put("max_area_mm2", r.maxAreaMm2);j.put("area_source_level", r.areaSourceLevel);
        j.put("area_source_note", r.areaSourceNote);j.put("area_source_uri", r.areaSourceUri);
        j.put("area_authority_scope", r.areaAuthorityScope);
        j.put("area_check_status", r.areaCheckStatus);
        j.put("verification_status", r.verificationStatus);j.put("rule_verified_at", r.ruleVerifiedAt);
        j.put("validation_status", r.validationStatus);j.put("validation_message", r.validationMessage);
        j.put("ready", r.ready);j.put("compiler_id", r.compilerId);j.put("compiled_at", r.compiledAt);
        return j;
    }

}

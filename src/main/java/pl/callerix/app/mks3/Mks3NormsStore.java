/*
 * Stores size norms in a local SQLite database: millimetre ranges and optional square-millimetre
 * area limits for each decoration item, grouped into versioned rulesets, plus DPI rules for print
 * technologies. Construction opens the database, which creates or migrates the schema through
 * onCreate or onUpgrade. It then seeds a verified ruleset and the technology rows when the ruleset
 * table is empty, and repairs the active flag so that exactly one ruleset is active. Item-rule
 * reads resolve against that active ruleset and revalidate each row before returning it. Rule
 * edits never change a ruleset in place: updateRules copies the active set into a new revision,
 * applies and logs the changes, validates them and moves the active flag, all inside one
 * transaction.
 */
package pl.callerix.app.mks3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import pl.callerix.app.ProductionPhysicalGeometry;

/**
 * Package-private SQLite helper. The constructor performs disk work, because seeding and repair
 * both call getWritableDatabase on the thread that builds the store.
 */
final class Mks3NormsStore extends SQLiteOpenHelper {
    private static final String DB = "mks3_norms.db";
    /**
     * Schema version passed to SQLiteOpenHelper. onCreate builds the v3 schema directly and
     * onUpgrade chains the migration steps up to v3, so a schema change needs a bump here, a new
     * migrate step and a matching edit to createSchemaV3.
     */
    private static final int VERSION = 3;
    /**
     * Series id given to the seeded verified ruleset. The v1-to-v2 migration also assigns it to
     * the legacy seed row.
     */
    private static final String DEFAULT_SERIES = "kpzpn_2026_2027";
    /**
     * Fixed primary key of the seeded verified ruleset. Because insertVerifiedRuleset uses
     * insertOrThrow with this id, the seed can be inserted only once per database.
     */
    static final String DEFAULT_RULESET = "kpzpn_2026_2027_verified_a5";
    /**
     * Id of the ruleset seeded by older schemas. The migrations use it to recognise an untouched
     * factory database.
     */
    private static final String LEGACY_SEED_RULESET = "kpzpn_2026_2027_seed";

    /**
     * Written by the seed into the source_uri or area_source_uri columns of its item rules.
     */
    private static final String URI_KPZPN_2026_27 =
            "https://kpzpn.pl/wp-content/uploads/2026/06/Regulamin-Rozgrywek-26-27.pdf";
    private static final String URI_PZPN_MARKETING_2025_26 =
            "https://www.pzpn.pl/public/system/files/site_content/635/6842-Podre%CC%A8cznik%20marketingowy%20Betclic%201.%202.%203.%20Liga%202025-2026.pdf";
    private static final String URI_UEFA_NUMBERS_2026 =
            "https://documents.uefa.com/r/G4ozoVUlyB6CEGZ1efpJPg/_xmVDZGRigAabXoSDMpTsw";
    private static final String URI_UEFA_PLAYER_NAMES_2026 =
            "https://documents.uefa.com/r/G4ozoVUlyB6CEGZ1efpJPg/6~b5EJW11Isr9ctgKcfk9A";
    private static final String URI_UEFA_TEAM_NAME_2026 =
            "https://documents.uefa.com/r/G4ozoVUlyB6CEGZ1efpJPg/qeOAyUJ8OITVwEwI55wDWw";

    /**
     * Keeps only the application context, not the one passed in. The helper stays valid after an
     * activity-level context has ended.
     */
    Mks3NormsStore(Context context) {
        super(context.getApplicationContext(), DB, null, VERSION);
        // Seeding runs before the repair step, so a freshly created database already has a
        // ruleset; otherwise ensureExactlyOneActiveRuleset would throw on the empty table.
        seedIfEmpty();
        ensureExactlyOneActiveRuleset();
    }

    /**
     * Fresh installs get the full v3 schema at once, so neither migration runs for them.
     */
    @Override public void onCreate(SQLiteDatabase db) {
        createSchemaV3(db);
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are cumulative and run in order. A v1 database runs both, so the columns added by
        // v3 build on the v2 shape, while a v2 database runs only the second step.
        if (oldVersion < 2) migrateV1ToV2(db);
        if (oldVersion < 3) migrateV2ToV3(db);
    }

    /**
     * Builds every table at version 3. Exactly one active ruleset is enforced by this class, not
     * by the schema, which only stores the active flag as 0 or 1.
     */
    private static void createSchemaV3(SQLiteDatabase db) {
        // One row per ruleset revision. series_id groups revisions, parent_id points at the
        // revision it was copied from, and status and active are kept in step by the code that
        // changes them.
        db.execSQL("CREATE TABLE ruleset (" +
                "id TEXT PRIMARY KEY," +
                "series_id TEXT NOT NULL," +
                "name TEXT NOT NULL," +
                "season TEXT NOT NULL," +
                "organization TEXT NOT NULL," +
                "revision INTEGER NOT NULL DEFAULT 1," +
                "parent_id TEXT NOT NULL DEFAULT ''," +
                "status TEXT NOT NULL DEFAULT 'ACTIVE'," +
                "editable INTEGER NOT NULL DEFAULT 1," +
                "active INTEGER NOT NULL DEFAULT 0," +
                "created_at INTEGER NOT NULL," +
                "updated_at INTEGER NOT NULL)");
        // One row per item in each ruleset, keyed by (ruleset_id, item_id). The CHECK clauses
        // enforce min_mm > 0, min <= recommended <= max and a non-negative area limit, so an
        // insert that breaks them fails in SQLite even if the Java checks were skipped.
        db.execSQL("CREATE TABLE item_rule (" +
                "ruleset_id TEXT NOT NULL," +
                "item_id TEXT NOT NULL," +
                "title TEXT NOT NULL," +
                "min_mm INTEGER NOT NULL CHECK(min_mm > 0)," +
                "recommended_mm INTEGER NOT NULL," +
                "max_mm INTEGER NOT NULL," +
                "source_level TEXT NOT NULL," +
                "source_note TEXT NOT NULL DEFAULT ''," +
                "source_uri TEXT NOT NULL DEFAULT ''," +
                "authority_scope TEXT NOT NULL DEFAULT ''," +
                "max_area_mm2 INTEGER NOT NULL DEFAULT 0 CHECK(max_area_mm2 >= 0)," +
                "area_source_level TEXT NOT NULL DEFAULT ''," +
                "area_source_note TEXT NOT NULL DEFAULT ''," +
                "area_source_uri TEXT NOT NULL DEFAULT ''," +
                "area_authority_scope TEXT NOT NULL DEFAULT ''," +
                "verification_status TEXT NOT NULL DEFAULT 'UNVERIFIED'," +
                "verified_at INTEGER NOT NULL DEFAULT 0," +
                "updated_at INTEGER NOT NULL," +
                "PRIMARY KEY(ruleset_id,item_id)," +
                "CHECK(recommended_mm >= min_mm)," +
                "CHECK(max_mm >= recommended_mm))");
        // One row per technology code. The DPI columns are all zero when dpi_applicable is 0, and
        // validateTechnologyDpi checks this on both insert and read.
        db.execSQL("CREATE TABLE technology_rule (" +
                "code TEXT PRIMARY KEY," +
                "label TEXT NOT NULL," +
                "recommended_format TEXT NOT NULL," +
                "dpi_applicable INTEGER NOT NULL," +
                "recommended_dpi INTEGER NOT NULL," +
                "min_dpi INTEGER NOT NULL DEFAULT 0," +
                "max_dpi INTEGER NOT NULL DEFAULT 0," +
                "color_required INTEGER NOT NULL," +
                "notes TEXT NOT NULL DEFAULT ''," +
                "updated_at INTEGER NOT NULL)");
        // Audit trail with one row per item changed in a new revision. It records the old and new
        // ranges, source levels and area limits, and new_max_area_mm2 repeats the old limit when
        // the area was not edited.
        db.execSQL("CREATE TABLE norm_change_log (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "ruleset_id TEXT NOT NULL," +
                "parent_ruleset_id TEXT NOT NULL DEFAULT ''," +
                "item_id TEXT NOT NULL," +
                "changed_at INTEGER NOT NULL," +
                "old_min_mm INTEGER NOT NULL," +
                "old_recommended_mm INTEGER NOT NULL," +
                "old_max_mm INTEGER NOT NULL," +
                "new_min_mm INTEGER NOT NULL," +
                "new_recommended_mm INTEGER NOT NULL," +
                "new_max_mm INTEGER NOT NULL," +
                "old_source_level TEXT NOT NULL DEFAULT ''," +
                "new_source_level TEXT NOT NULL DEFAULT ''," +
                "old_max_area_mm2 INTEGER NOT NULL DEFAULT 0," +
                "new_max_area_mm2 INTEGER NOT NULL DEFAULT 0," +
                "change_note TEXT NOT NULL DEFAULT '')");
        // Uses IF NOT EXISTS, so both migrations can call it again without failing on indexes that
        // already exist.
        createIndexes(db);
    }

    private static void createIndexes(SQLiteDatabase db) {
        // Serves the active=1 lookups, which are ordered by updated_at to pick the newest active
        // row.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_ruleset_active ON ruleset(active,updated_at)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_item_rule_item ON item_rule(item_id,ruleset_id)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_norm_change_ruleset ON norm_change_log(ruleset_id,changed_at)");
    }

    /**
     * Brings a v1 database to the v2 shape inside its own transaction. Any failure rolls back
     * every column and backfill in this step.
     */
    private static void migrateV1ToV2(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            // SQLite's ALTER TABLE ADD COLUMN accepts NOT NULL only with a non-null default, which
            // is why each added definition carries one.
            addColumnIfMissing(db, "ruleset", "series_id", "TEXT NOT NULL DEFAULT ''");
            addColumnIfMissing(db, "ruleset", "revision", "INTEGER NOT NULL DEFAULT 1");
            addColumnIfMissing(db, "ruleset", "parent_id", "TEXT NOT NULL DEFAULT ''");
            addColumnIfMissing(db, "ruleset", "status", "TEXT NOT NULL DEFAULT 'ACTIVE'");
            addColumnIfMissing(db, "ruleset", "updated_at", "INTEGER NOT NULL DEFAULT 0");

            addColumnIfMissing(db, "item_rule", "source_uri", "TEXT NOT NULL DEFAULT ''");
            addColumnIfMissing(db, "item_rule", "authority_scope", "TEXT NOT NULL DEFAULT ''");
            addColumnIfMissing(db, "item_rule", "updated_at", "INTEGER NOT NULL DEFAULT 0");

            addColumnIfMissing(db, "technology_rule", "min_dpi", "INTEGER NOT NULL DEFAULT 0");
            addColumnIfMissing(db, "technology_rule", "max_dpi", "INTEGER NOT NULL DEFAULT 0");
            addColumnIfMissing(db, "technology_rule", "updated_at", "INTEGER NOT NULL DEFAULT 0");

            // Created without the area columns. migrateV2ToV3 always follows this step for a v1
            // database and adds them, so the final table matches createSchemaV3.
            db.execSQL("CREATE TABLE IF NOT EXISTS norm_change_log (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "ruleset_id TEXT NOT NULL," +
                    "parent_ruleset_id TEXT NOT NULL DEFAULT ''," +
                    "item_id TEXT NOT NULL," +
                    "changed_at INTEGER NOT NULL," +
                    "old_min_mm INTEGER NOT NULL," +
                    "old_recommended_mm INTEGER NOT NULL," +
                    "old_max_mm INTEGER NOT NULL," +
                    "new_min_mm INTEGER NOT NULL," +
                    "new_recommended_mm INTEGER NOT NULL," +
                    "new_max_mm INTEGER NOT NULL," +
                    "old_source_level TEXT NOT NULL DEFAULT ''," +
                    "new_source_level TEXT NOT NULL DEFAULT ''," +
                    "change_note TEXT NOT NULL DEFAULT '')");

            final long now = System.currentTimeMillis();
            // The legacy seed must join the default series before the catch-all on the next line,
            // which would otherwise give it its own id as the series.
            db.execSQL("UPDATE ruleset SET series_id=? WHERE id=? AND series_id=''",
                    new Object[]{DEFAULT_SERIES, LEGACY_SEED_RULESET});
            // Every other pre-v2 ruleset becomes its own series, so later revisions of it share
            // that id.
            db.execSQL("UPDATE ruleset SET series_id=id WHERE series_id=''");
            // Overwrites status on every row from the old active flag, so the default 'ACTIVE'
            // from the added column does not mark inactive rows as active.
            db.execSQL("UPDATE ruleset SET status=CASE WHEN active=1 THEN 'ACTIVE' ELSE 'INACTIVE' END");
            // Rows with no real update time take their creation time. This keeps the updated_at
            // DESC ordering used to choose the active row meaningful.
            db.execSQL("UPDATE ruleset SET updated_at=created_at WHERE updated_at=0");
            db.execSQL("UPDATE item_rule SET updated_at=? WHERE updated_at=0", new Object[]{now});
            // Technologies that use DPI but carry 0/0 would fail validateTechnologyDpi on read
            // (min must be at least 1). They get a 150–1200 range instead.
            db.execSQL("UPDATE technology_rule SET min_dpi=150,max_dpi=1200 WHERE dpi_applicable=1 AND min_dpi=0 AND max_dpi=0");
            db.execSQL("UPDATE technology_rule SET updated_at=? WHERE updated_at=0", new Object[]{now});
            // The three specific scope mappings must run before the last UPDATE, which fills every
            // scope still empty with UNSPECIFIED.
            db.execSQL("UPDATE item_rule SET authority_scope='PROJECT' WHERE authority_scope='' AND source_level='PROJECT_POLICY'");
            db.execSQL("UPDATE item_rule SET authority_scope='REFERENCE' WHERE authority_scope='' AND source_level='REFERENCE'");
            db.execSQL("UPDATE item_rule SET authority_scope='MIXED' WHERE authority_scope='' AND source_level='MIXED'");
            db.execSQL("UPDATE item_rule SET authority_scope='UNSPECIFIED' WHERE authority_scope=''");
            createIndexes(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Aktualizuje istniejącą bazę v2. Ruleset z v2 nie dostaje iluzorycznej weryfikacji. */
    private static void migrateV2ToV3(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            // Column additions come first because insertVerifiedRuleset, called below, writes the
            // area and verification columns.
            addColumnIfMissing(db, "item_rule", "max_area_mm2", "INTEGER NOT NULL DEFAULT 0");
            addColumnIfMissing(db, "item_rule", "area_source_level", "TEXT NOT NULL DEFAULT ''");
            addColumnIfMissing(db, "item_rule", "area_source_note", "TEXT NOT NULL DEFAULT ''");
            addColumnIfMissing(db, "item_rule", "area_source_uri", "TEXT NOT NULL DEFAULT ''");
            addColumnIfMissing(db, "item_rule", "area_authority_scope", "TEXT NOT NULL DEFAULT ''");
            addColumnIfMissing(db, "item_rule", "verification_status", "TEXT NOT NULL DEFAULT 'UNVERIFIED'");
            addColumnIfMissing(db, "item_rule", "verified_at", "INTEGER NOT NULL DEFAULT 0");
            addColumnIfMissing(db, "norm_change_log", "old_max_area_mm2", "INTEGER NOT NULL DEFAULT 0");
            addColumnIfMissing(db, "norm_change_log", "new_max_area_mm2", "INTEGER NOT NULL DEFAULT 0");

            // Every row that existed before v3 received the column default 'UNVERIFIED'. Renaming
            // those rows keeps them apart from rows that are marked unverified later.
            db.execSQL("UPDATE item_rule SET verification_status='LEGACY_UNVERIFIED' " +
                    "WHERE verification_status='UNVERIFIED'");

            final long now = System.currentTimeMillis();
            String activeId = "";
            int activeRevision = 0;
            // Finds the newest active ruleset, with the same ordering as activeRulesetId. If none
            // is active, activeId stays empty and the upgrade below is skipped.
            Cursor active = db.query("ruleset", new String[]{"id", "revision"}, "active=1",
                    null, null, null, "updated_at DESC,created_at DESC", "1");
            try {
                if (active.moveToFirst()) {
                    activeId = nz(active.getString(0));
                    activeRevision = active.getInt(1);
                }
            } finally {
                active.close();
            }
            // Dla fabrycznej bazy v2 dodawana bezpieczna rewizja startowa.
            // Jej rekordy mają limit powierzchni i osobny zakres źródłowy.
            if (LEGACY_SEED_RULESET.equals(activeId) && activeRevision == 1
                    && !rulesetExists(db, DEFAULT_RULESET)) {
                // The legacy seed is switched off before the verified set is inserted as active.
                // The verified set becomes revision 2 with the seed as its parent, so exactly one
                // active row remains.
                ContentValues off = new ContentValues();
                off.put("active", 0);
                off.put("status", "SUPERSEDED");
                off.put("updated_at", now);
                db.update("ruleset", off, "id=?", new String[]{LEGACY_SEED_RULESET});
                insertVerifiedRuleset(db, now, LEGACY_SEED_RULESET, 2, true);
            }
            createIndexes(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Makes the migration steps idempotent: a column that already exists is left alone. Every
     * caller here passes literal table and column names, which are concatenated straight into the
     * SQL.
     */
    private static void addColumnIfMissing(SQLiteDatabase db, String table, String column, String definition) {
        if (columnExists(db, table, column)) return;
        db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
    }

    private static boolean columnExists(SQLiteDatabase db, String table, String column) {
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (c.moveToNext()) if (column.equals(c.getString(1))) return true;
        } finally {
            c.close();
        }
        return false;
    }

    /**
     * Runs only when the ruleset table has no rows at all. A migrated database that already has
     * rulesets therefore never gets technology rows from here.
     */
    private void seedIfEmpty() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM ruleset", null);
        try {
            // If COUNT returns a positive value, any existing rulesets, active or not, stop the
            // seed.
            if (c.moveToFirst() && c.getInt(0) > 0) return;
        } finally {
            c.close();
        }
        final long now = System.currentTimeMillis();
        db.beginTransaction();
        try {
            // A fresh database gets the verified ruleset as revision 1, active and with no parent.
            insertVerifiedRuleset(db, now, "", 1, true);

            // HTV/FLEX/FLOCK nie są rasterami; DPI nie dotyczy.
            addTech(db, "FLEX", "HTV / FLEX — 1 kolor", "SVG", false, 0, 0, 0, true,
                    "Wektor; DPI nie dotyczy.", now);
            addTech(db, "FLOCK", "FLOCK — 1 kolor", "SVG", false, 0, 0, 0, true,
                    "Wektor; DPI nie dotyczy.", now);
            // Raster technologies need min <= recommended <= max with min >= 1. Here 150 <= 300 <=
            // 1200 passes.
            addTech(db, "DTF", "DTF — pełny kolor", "PNG", true, 300, 150, 1200, false,
                    "Raster 150–1200 DPI; 300 DPI zalecane.", now);
            addTech(db, "DTF_BLOCKER", "DTF — blocker / niski termicznie", "PNG", true, 300, 150, 1200, false,
                    "Raster 150–1200 DPI.", now);
            addTech(db, "SUBLIMATION", "SUBLIMACJA", "TIFF", true, 300, 150, 1200, false,
                    "Raster 150–1200 DPI.", now);
            // Sitodruk domyślnie używa wariantu wektorowego/PDF; jawne DPI nie dotyczy.
            addTech(db, "SCREEN", "SITODRUK", "PDF", false, 0, 0, 0, true,
                    "Preferowany wektor/separacje; DPI nie jest wymagane dla konturów.", now);
            // The ruleset, its item rules and the technology rows commit together, or none of them
            // do.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Inserts the fixed DEFAULT_RULESET header and its item rules. A null parentId is stored as an
     * empty string, and every rule gets now as both verified_at and updated_at.
     */
    private static void insertVerifiedRuleset(SQLiteDatabase db, long now, String parentId,
                                              int revision, boolean active) {
        ContentValues rs = new ContentValues();
        rs.put("id", DEFAULT_RULESET);
        rs.put("series_id", DEFAULT_SERIES);
        rs.put("name", "K-PZPN 2026/2027 — zweryfikowana baza A5");
        rs.put("season", "2026/2027");
        rs.put("organization", "K-PZPN / PZPN / UEFA / ustawienia projektowe");
        rs.put("revision", revision);
        rs.put("parent_id", nz(parentId));
        rs.put("status", active ? "ACTIVE" : "INACTIVE");
        rs.put("editable", 1);
        rs.put("active", active ? 1 : 0);
        rs.put("created_at", now);
        rs.put("updated_at", now);
        // insertOrThrow throws instead of returning -1, so a duplicate id aborts the surrounding
        // transaction rather than leaving a ruleset without rules.
        db.insertOrThrow("ruleset", null, rs);

        // Arguments after the title are min, recommended and max in mm, then the linear source
        // fields, then the area limit and its source fields. The area limit 50 * 100 = 5000 mm²
        // equals the 50 cm² named in the note, at 100 mm² per cm².
        addRule(db, DEFAULT_RULESET, "shirt_front_crest", "HERB — KOSZULKA PRZÓD", 50, 70, 100,
                "PROJECT_POLICY",
                "K-PZPN 2026/27 nie podaje wymiaru herbu. Zakres wysokości jest projektowy; nie jest przepisem.",
                "", "PROJECT", 50 * 100,
                "PZPN_REFERENCE_2025_2026",
                "Podręcznik marketingowy Betclic 1./2./3. Liga 2025/26: herb klubu do 50 cm². Referencja dla innych rozgrywek, nie wymóg B Klasy.",
                URI_PZPN_MARKETING_2025_26,
                "REFERENCE_OTHER_COMPETITION",
                "VERIFIED_PROJECT_PLUS_REFERENCE", now);

        // Area limit 70 * 500 = 35000 mm², which equals the 350 cm² quoted in its area note.
        addRule(db, DEFAULT_RULESET, "shirt_front_sponsor", "LOGO SPONSORA — KOSZULKA PRZÓD", 60, 100, 200,
                "PROJECT_POLICY",
                "Brak lokalnej tabeli wysokości sponsora dla B Klasy. Zakres wysokości jest projektowy i musi być dodatkowo sprawdzany względem pola.",
                "", "PROJECT", 70 * 500,
                "PZPN_REFERENCE_2025_2026",
                "Podręcznik marketingowy Betclic 1./2./3. Liga 2025/26: co do zasady reklama z przodu koszulki do 350 cm². Referencja, nie wymóg B Klasy.",
                URI_PZPN_MARKETING_2025_26,
                "REFERENCE_OTHER_COMPETITION",
                "VERIFIED_PROJECT_PLUS_REFERENCE", now);

        // An area limit of 0 means no limit (see Rule.hasAreaLimit), so the area source fields may
        // stay empty without tripping the check in addRule.
        addRule(db, DEFAULT_RULESET, "shirt_front_number", "MAŁY NUMER — KOSZULKA PRZÓD", 100, 120, 150,
                "UEFA_REFERENCE",
                "UEFA Equipment Regulations 2026, art. 10.10: 100–150 mm na przodzie koszulki w rozgrywkach reprezentacyjnych. Nie jest to automatycznie wymóg B Klasy.",
                URI_UEFA_NUMBERS_2026,
                "REFERENCE_REPRESENTATIVE_TEAMS_ONLY", 0, "", "", "", "",
                "VERIFIED_REFERENCE_ONLY", now);

        addRule(db, DEFAULT_RULESET, "shirt_back_name", "NAZWISKO — KOSZULKA TYŁ", 55, 65, 75,
                "PZPN_REFERENCE_2025_2026",
                "PZPN 1./2./3. Liga 2025/26: 55–75 mm. UEFA 2026: litera maks. 75 mm. Dla B Klasy traktowane jako referencja.",
                URI_PZPN_MARKETING_2025_26,
                "REFERENCE_OTHER_COMPETITION", 0, "", "", "", "",
                "VERIFIED_REFERENCE_ONLY", now);

        // The minimum here comes from a binding source and the maximum from reference sources.
        // authority_scope records that split for readers of the row.
        addRule(db, DEFAULT_RULESET, "shirt_back_number", "NUMER — KOSZULKA TYŁ", 300, 325, 350,
                "MIXED",
                "K-PZPN 2026/27 §18 ust. 11: minimum 300 mm i kontrast. 350 mm jest górną granicą referencyjną z PZPN/UEFA, nie lokalnym maksimum.",
                URI_KPZPN_2026_27,
                "KPZPN_BINDING_MIN_PLUS_REFERENCE_MAX", 0, "", "", "", "",
                "VERIFIED_BINDING_PLUS_REFERENCE", now);

        addRule(db, DEFAULT_RULESET, "shirt_back_club", "NAZWA KLUBU — KOSZULKA TYŁ", 30, 50, 75,
                "MIXED",
                "Dolna i zalecana wartość są projektowe. UEFA 2026 art. 15.04 podaje maks. 75 mm dla nazwy zespołu/kraju na tyle koszulki; referencja, nie wymóg B Klasy.",
                URI_UEFA_TEAM_NAME_2026,
                "PROJECT_PLUS_UEFA_REFERENCE", 0, "", "", "", "",
                "VERIFIED_PROJECT_PLUS_REFERENCE", now);

        addRule(db, DEFAULT_RULESET, "shorts_front_number", "NUMER — SPODENKI PRZÓD", 100, 110, 120,
                "PZPN_REFERENCE_2025_2026",
                "PZPN 1./2./3. Liga 2025/26: 100–120 mm na przodzie prawej nogawki. UEFA 2026 dopuszcza 100–150 mm. Dla B Klasy referencja.",
                URI_PZPN_MARKETING_2025_26,
                "REFERENCE_OTHER_COMPETITION", 0, "", "", "", "",
                "VERIFIED_REFERENCE_ONLY", now);

        // Same 5000 mm² (50 cm²) area cap as the shirt crest, with its own linear range of 50–90
        // mm.
        addRule(db, DEFAULT_RULESET, "shorts_front_crest", "HERB — SPODENKI PRZÓD", 50, 70, 90,
                "PROJECT_POLICY",
                "K-PZPN nie podaje wysokości herbu na spodenkach. Zakres liniowy jest projektowy.",
                "", "PROJECT", 50 * 100,
                "PZPN_REFERENCE_2025_2026",
                "PZPN 1./2./3. Liga 2025/26: herb do 50 cm²; UEFA 2026 również maks. 50 cm² na spodenkach. Dla B Klasy referencja.",
                URI_PZPN_MARKETING_2025_26,
                "REFERENCE_OTHER_COMPETITION",
                "VERIFIED_PROJECT_PLUS_REFERENCE", now);

        // 100 * 200 = 20000 mm², the 200 cm² quoted in the area note.
        addRule(db, DEFAULT_RULESET, "shorts_front_sponsor", "LOGO SPONSORA — SPODENKI PRZÓD", 40, 60, 100,
                "PROJECT_POLICY",
                "Brak lokalnej tabeli wysokości dla B Klasy. Zakres liniowy jest projektowy.",
                "", "PROJECT", 100 * 200,
                "PZPN_REFERENCE_2025_2026",
                "PZPN 1./2./3. Liga 2025/26: reklama na spodenkach do 200 cm². UEFA ma odmienny zakres i w swoich rozgrywkach reklam sponsora na spodenkach nie dopuszcza.",
                URI_PZPN_MARKETING_2025_26,
                "REFERENCE_OTHER_COMPETITION",
                "VERIFIED_PROJECT_PLUS_REFERENCE", now);

        addRule(db, DEFAULT_RULESET, "shorts_back_sponsor", "LOGO SPONSORA — SPODENKI TYŁ", 40, 60, 100,
                "PROJECT_POLICY",
                "Brak lokalnej tabeli wysokości dla B Klasy. Zakres liniowy jest projektowy.",
                "", "PROJECT", 100 * 200,
                "PZPN_REFERENCE_2025_2026",
                "PZPN 1./2./3. Liga 2025/26: reklama na spodenkach do 200 cm². Referencja nie określa osobnego limitu przód/tył.",
                URI_PZPN_MARKETING_2025_26,
                "REFERENCE_OTHER_COMPETITION",
                "VERIFIED_PROJECT_PLUS_REFERENCE", now);

        // The last rule of the seed has no area limit. Its verification status states that no
        // applicable size rule was found.
        addRule(db, DEFAULT_RULESET, "shorts_back_text", "NAPIS — SPODENKI TYŁ", 30, 45, 60,
                "PROJECT_POLICY",
                "Nie znaleziono właściwego dla B Klasy przepisu określającego wysokość dowolnego dodatkowego napisu na tyle spodenek. Zakres jest wyłącznie projektowy.",
                "", "PROJECT", 0, "", "", "", "", "VERIFIED_NO_APPLICABLE_SIZE_RULE_FOUND", now);
    }

    /**
     * Validates the values in Java before the insert, so a bad seed fails with a readable message
     * instead of a bare SQLite CHECK error.
     */
    private static void addRule(SQLiteDatabase db, String rulesetId, String id, String title,
                                int min, int rec, int max, String level, String note,
                                String sourceUri, String authorityScope, int maxArea,
                                String areaSourceLevel, String areaSourceNote,
                                String areaSourceUri, String areaAuthorityScope,
                                String verificationStatus, long verifiedAt) {
        validateRange(min, rec, max);
        validateAreaLimit(maxArea);
        // Mirrors the area check in validateRuleset: a positive area limit must name its source
        // level, while a limit of 0 may leave it empty.
        if (maxArea > 0 && nz(areaSourceLevel).isEmpty()) {
            throw new IllegalArgumentException("Limit powierzchni wymaga jawnego typu źródła");
        }
        ContentValues v = new ContentValues();
        v.put("ruleset_id", rulesetId);
        v.put("item_id", id);
        v.put("title", title);
        v.put("min_mm", min);
        v.put("recommended_mm", rec);
        v.put("max_mm", max);
        v.put("source_level", level);
        v.put("source_note", note);
        v.put("source_uri", sourceUri);
        v.put("authority_scope", authorityScope);
        v.put("max_area_mm2", maxArea);
        v.put("area_source_level", areaSourceLevel);
        v.put("area_source_note", areaSourceNote);
        v.put("area_source_uri", areaSourceUri);
        v.put("area_authority_scope", areaAuthorityScope);
        v.put("verification_status", verificationStatus);
        v.put("verified_at", verifiedAt);
        // Seeded rules have updated_at equal to verified_at. Later edits change only updated_at in
        // the copies.
        v.put("updated_at", verifiedAt);
        db.insertOrThrow("item_rule", null, v);
    }

    private static void addTech(SQLiteDatabase db, String code, String label, String format,
                                boolean dpiApplicable, int recommended, int min, int max, boolean color,
                                String note, long updatedAt) {
        // Rejects non-DPI technologies with non-zero DPI values, and raster ones whose recommended
        // value falls outside min..max.
        validateTechnologyDpi(dpiApplicable, recommended, min, max);
        ContentValues v = new ContentValues();
        v.put("code", code);
        v.put("label", label);
        v.put("recommended_format", format);
        v.put("dpi_applicable", dpiApplicable ? 1 : 0);
        v.put("recommended_dpi", recommended);
        v.put("min_dpi", min);
        v.put("max_dpi", max);
        v.put("color_required", color ? 1 : 0);
        v.put("notes", note);
        v.put("updated_at", updatedAt);
        db.insertOrThrow("technology_rule", null, v);
    }

    /**
     * Opens the readable database on every call and throws IllegalStateException when no ruleset
     * is active.
     */
    String activeRulesetId() {
        return activeRulesetId(getReadableDatabase());
    }

    private static String activeRulesetId(SQLiteDatabase db) {
        // Orders by updated_at then created_at, so if more than one row is ever flagged active,
        // the most recently touched one wins.
        Cursor c = db.query("ruleset", new String[]{"id"}, "active=1", null, null, null,
                "updated_at DESC, created_at DESC", "1");
        try {
            if (!c.moveToFirst()) throw new IllegalStateException("Brak aktywnego zestawu norm");
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    /**
     * Resolves the active id first and then loads its header, so it throws when no ruleset is
     * active.
     */
    RulesetInfo activeRulesetInfo() {
        return rulesetInfo(getReadableDatabase(), activeRulesetId());
    }

    /**
     * Returns every ruleset, active or not, newest created first and by higher revision within the
     * same creation time. An empty table yields an empty list.
     */
    List<RulesetInfo> rulesets() {
        ArrayList<RulesetInfo> out = new ArrayList<>();
        Cursor c = getReadableDatabase().query("ruleset",
                new String[]{"id", "series_id", "name", "season", "organization", "revision",
                        "parent_id", "status", "editable", "active", "created_at", "updated_at"},
                null, null, null, null, "created_at DESC, revision DESC");
        try {
            while (c.moveToNext()) out.add(new RulesetInfo(c));
        } finally {
            c.close();
        }
        return out;
    }

    /**
     * Looks up the item in the active ruleset. It throws if no set is active or the item has no
     * row there.
     */
    Rule rule(String itemId) {
        return rule(getReadableDatabase(), activeRulesetId(), itemId);
    }

    /**
     * Shared lookup that throws IllegalStateException when the (ruleset, item) pair is missing.
     * updateRules and validateRuleset rely on that throw to abort their transactions.
     */
    private static Rule rule(SQLiteDatabase db, String rulesetId, String itemId) {
        Cursor c = db.query("item_rule",
                new String[]{"ruleset_id", "item_id", "title", "min_mm", "recommended_mm", "max_mm",
                        "source_level", "source_note", "source_uri", "authority_scope",
                        "max_area_mm2", "area_source_level", "area_source_note",
                        "area_source_uri", "area_authority_scope",
                        "verification_status", "verified_at"},
                "ruleset_id=? AND item_id=?", new String[]{rulesetId, itemId}, null, null, null, "1");
        try {
            if (!c.moveToFirst()) throw new IllegalStateException("Brak normy dla " + itemId + " w " + rulesetId);
            // Cursor indexes follow the projection order above. Changing either one without the
            // other shifts every field.
            Rule r = new Rule(c.getString(0), c.getString(1), c.getString(2), c.getInt(3), c.getInt(4),
                    c.getInt(5), c.getString(6), c.getString(7), c.getString(8), c.getString(9),
                    c.getInt(10), c.getString(11), c.getString(12), c.getString(13),
                    c.getString(14), c.getString(15), c.getLong(16));
            // Revalidates stored rows on read. Besides the schema CHECKs, validateRange also caps
            // max_mm at ProductionPhysicalGeometry.MAX_LINEAR_MM, so an oversized stored row
            // throws here instead of being returned.
            validateRange(r.minMm, r.recommendedMm, r.maxMm);
            validateAreaLimit(r.maxAreaMm2);
            return r;
        } finally {
            c.close();
        }
    }

    /**
     * Convenience wrapper for one item. It always creates a new revision through updateRules and
     * returns that revision's id, and it leaves the area limit untouched because it uses the
     * constructor without area arguments.
     */
    String updateRule(String itemId, int minMm, int recommendedMm, int maxMm,
                      String sourceLevel, String note) {
        // Reading the current rule first makes a missing item fail before any write, and supplies
        // the source URI and scope to carry over.
        Rule current = rule(itemId);
        // A null source level becomes CUSTOM. An empty string is not null, so it passes through
        // and is rejected in updateRules.
        String normalizedSource = sourceLevel == null ? "CUSTOM" : sourceLevel;
        RuleUpdate update = new RuleUpdate(itemId, minMm, recommendedMm, maxMm,
                normalizedSource, note == null ? "" : note,
                "CUSTOM".equals(normalizedSource) ? "" : current.sourceUri,
                "CUSTOM".equals(normalizedSource) ? "PROJECT_CUSTOM" : current.authorityScope);
        return updateRules(Collections.singletonList(update), "Edycja pojedynczej reguły");
    }

    /** Tworzy nową rewizję i atomowo aktywuje ją dopiero po pełnej walidacji. */
    String updateRules(List<RuleUpdate> updates, String changeNote) {
        if (updates == null || updates.isEmpty()) return activeRulesetId();
        Set<String> ids = new HashSet<>();
        // All input checks run before the transaction opens. A null entry, empty id, duplicate
        // item, bad range, missing area source or empty source level throws without touching the
        // database.
        for (RuleUpdate u : updates) {
            if (u == null || u.itemId.isEmpty()) throw new IllegalArgumentException("Brak identyfikatora reguły");
            if (!ids.add(u.itemId)) throw new IllegalArgumentException("Powtórzona reguła: " + u.itemId);
            validateRange(u.minMm, u.recommendedMm, u.maxMm);
            // Area values are checked only for updates that set them. Updates that leave the area
            // alone carry 0 and empty strings, which must not be validated.
            if (u.updateArea) {
                validateAreaLimit(u.maxAreaMm2);
                if (u.maxAreaMm2 > 0 && u.areaSourceLevel.isEmpty()) {
                    throw new IllegalArgumentException("Brak typu źródła limitu powierzchni dla " + u.itemId);
                }
            }
            if (u.sourceLevel.isEmpty()) throw new IllegalArgumentException("Brak typu źródła dla " + u.itemId);
        }

        SQLiteDatabase db = getWritableDatabase();
        final long now = System.currentTimeMillis();
        db.beginTransaction();
        try {
            // The parent is the active set read inside the transaction, so the copy and the later
            // swap refer to the same row.
            String parentId = activeRulesetId(db);
            RulesetInfo parent = rulesetInfo(db, parentId);
            // Each edited item must already exist in the parent. A missing one throws, and the
            // transaction rolls back before anything is written.
            for (RuleUpdate u : updates) rule(db, parentId, u.itemId);
            // Example: a parent at revision 2 gives revision 3. The max with 1 keeps a parent
            // stored with revision 0 or less from producing a revision below 1.
            int nextRevision = Math.max(1, parent.revision + 1);
            // Rows migrated from v1 may carry an empty series; the parent's own id then serves as
            // the series for the whole chain.
            String series = parent.seriesId.isEmpty() ? parent.id : parent.seriesId;
            String newId = uniqueRevisionId(db, series, nextRevision, now);

            ContentValues rs = new ContentValues();
            rs.put("id", newId);
            rs.put("series_id", series);
            // baseRulesetName strips any earlier revision suffix, so editing "X — rewizja 2"
            // yields "X — rewizja 3" rather than a stacked suffix.
            rs.put("name", baseRulesetName(parent.name) + " — rewizja " + nextRevision);
            rs.put("season", parent.season);
            rs.put("organization", parent.organization);
            rs.put("revision", nextRevision);
            rs.put("parent_id", parent.id);
            // The new set starts as an inactive DRAFT. It stays out of the active count until the
            // swap below, and an exception before commit leaves the parent active and discards the
            // draft.
            rs.put("status", "DRAFT");
            rs.put("editable", 1);
            rs.put("active", 0);
            rs.put("created_at", now);
            rs.put("updated_at", now);
            db.insertOrThrow("ruleset", null, rs);

            // Copies every parent row into the new revision in one statement. Verification fields
            // stay as they were and only updated_at is set to now, so untouched items keep their
            // status.
            db.execSQL("INSERT INTO item_rule(ruleset_id,item_id,title,min_mm,recommended_mm,max_mm," +
                    "source_level,source_note,source_uri,authority_scope,max_area_mm2," +
                    "area_source_level,area_source_note,area_source_uri," +
                    "area_authority_scope,verification_status,verified_at,updated_at) " +
                    "SELECT ?,item_id,title,min_mm,recommended_mm,max_mm,source_level,source_note," +
                    "source_uri,authority_scope,max_area_mm2,area_source_level,area_source_note," +
                    "area_source_uri,area_authority_scope,verification_status,verified_at,? " +
                    "FROM item_rule WHERE ruleset_id=?",
                    new Object[]{newId, now, parentId});
            for (RuleUpdate u : updates) {
                // Reads the parent row again to obtain old values for the log. The copy in the new
                // revision cannot serve, because it is about to be overwritten.
                Rule old = rule(db, parentId, u.itemId);
                ContentValues v = new ContentValues();
                v.put("min_mm", u.minMm);
                v.put("recommended_mm", u.recommendedMm);
                v.put("max_mm", u.maxMm);
                v.put("source_level", u.sourceLevel);
                v.put("source_note", u.sourceNote);
                v.put("source_uri", u.sourceUri);
                v.put("authority_scope", u.authorityScope);
                // Without updateArea, the area columns keep the values copied from the parent.
                if (u.updateArea) {
                    v.put("max_area_mm2", u.maxAreaMm2);
                    v.put("area_source_level", u.areaSourceLevel);
                    v.put("area_source_note", u.areaSourceNote);
                    v.put("area_source_uri", u.areaSourceUri);
                    v.put("area_authority_scope", u.areaAuthorityScope);
                }
                // Any edited row loses its verified status. verified_at is reset to 0 because the
                // new values have not been checked against a source.
                v.put("verification_status", "CUSTOM_LOCAL");
                v.put("verified_at", 0);
                v.put("updated_at", now);
                int n = db.update("item_rule", v, "ruleset_id=? AND item_id=?",
                        new String[]{newId, u.itemId});
                // Exactly one row must match, since (ruleset_id, item_id) is the primary key and
                // the copy above created it.
                if (n != 1) throw new IllegalStateException("Nie można zapisać reguły " + u.itemId);

                ContentValues log = new ContentValues();
                log.put("ruleset_id", newId);
                log.put("parent_ruleset_id", parentId);
                log.put("item_id", u.itemId);
                log.put("changed_at", now);
                log.put("old_min_mm", old.minMm);
                log.put("old_recommended_mm", old.recommendedMm);
                log.put("old_max_mm", old.maxMm);
                log.put("new_min_mm", u.minMm);
                log.put("new_recommended_mm", u.recommendedMm);
                log.put("new_max_mm", u.maxMm);
                log.put("old_source_level", old.sourceLevel);
                log.put("new_source_level", u.sourceLevel);
                log.put("old_max_area_mm2", old.maxAreaMm2);
                // When the area was not edited, old and new area are logged as equal, so the log
                // never shows a change that did not happen.
                log.put("new_max_area_mm2", u.updateArea ? u.maxAreaMm2 : old.maxAreaMm2);
                // A null note is stored as an empty string, as the column is NOT NULL.
                log.put("change_note", nz(changeNote));
                db.insertOrThrow("norm_change_log", null, log);
            }

            // Validation runs on the finished draft before activation. A missing model item or a
            // bad range throws and rolls back the whole revision.
            validateRuleset(db, newId);
            ContentValues oldRs = new ContentValues();
            oldRs.put("active", 0);
            // The parent is marked SUPERSEDED, not INACTIVE as in setActiveRuleset, which tells
            // replaced revisions apart from ones switched off by hand.
            oldRs.put("status", "SUPERSEDED");
            oldRs.put("updated_at", now);
            db.update("ruleset", oldRs, "id=?", new String[]{parentId});

            ContentValues newRs = new ContentValues();
            newRs.put("active", 1);
            newRs.put("status", "ACTIVE");
            newRs.put("updated_at", now);
            if (db.update("ruleset", newRs, "id=?", new String[]{newId}) != 1) {
                throw new IllegalStateException("Nie można aktywować nowej rewizji norm");
            }
            // Final check on the single-active rule. If it fails, the exception skips
            // setTransactionSuccessful and every change is undone.
            if (countActiveRulesets(db) != 1) {
                throw new IllegalStateException("Baza norm musi mieć dokładnie jeden aktywny zestaw");
            }
            db.setTransactionSuccessful();
            return newId;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Switches the active flag to an existing ruleset after validating its rules. It throws on a
     * null or blank id, an unknown id or an invalid set, and on any failure the previous active
     * set stays.
     */
    void setActiveRuleset(String rulesetId) {
        if (rulesetId == null || rulesetId.trim().isEmpty()) {
            throw new IllegalArgumentException("Brak identyfikatora zestawu norm");
        }
        SQLiteDatabase db = getWritableDatabase();
        final long now = System.currentTimeMillis();
        db.beginTransaction();
        try {
            // The lookup uses the id as given, not trimmed. The blank check above only rejects ids
            // that are entirely whitespace.
            RulesetInfo target = rulesetInfo(db, rulesetId);
            validateRuleset(db, target.id);
            ContentValues off = new ContentValues();
            off.put("active", 0);
            off.put("status", "INACTIVE");
            off.put("updated_at", now);
            // Clears every active row, not just one, so this also repairs a state with several
            // active sets. Re-selecting the current set works because it is switched off and then
            // on again.
            db.update("ruleset", off, "active=1", null);
            ContentValues on = new ContentValues();
            on.put("active", 1);
            on.put("status", "ACTIVE");
            on.put("updated_at", now);
            if (db.update("ruleset", on, "id=?", new String[]{target.id}) != 1) {
                throw new IllegalStateException("Nie znaleziono zestawu " + target.id);
            }
            if (countActiveRulesets(db) != 1) {
                throw new IllegalStateException("Nie udało się ustawić dokładnie jednego aktywnego zestawu");
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Codes in rowid order, which for this table is insertion order, so seeded codes come back in
     * the order of seedIfEmpty.
     */
    List<String> technologyCodes() {
        ArrayList<String> out = new ArrayList<>();
        Cursor c = getReadableDatabase().query("technology_rule", new String[]{"code"}, null, null, null, null, "rowid ASC");
        try {
            while (c.moveToNext()) out.add(c.getString(0));
        } finally {
            c.close();
        }
        return out;
    }

    /**
     * Throws IllegalStateException for an unknown code; a null code is looked up as an empty
     * string. The DPI values are revalidated on each read.
     */
    TechnologyRule technologyRule(String code) {
        Cursor c = getReadableDatabase().query("technology_rule",
                new String[]{"code", "label", "recommended_format", "dpi_applicable", "recommended_dpi",
                        "min_dpi", "max_dpi", "color_required", "notes"},
                "code=?", new String[]{nz(code)}, null, null, null, "1");
        try {
            if (!c.moveToFirst()) throw new IllegalStateException("Brak reguły technologii " + code);
            TechnologyRule r = new TechnologyRule(c);
            validateTechnologyDpi(r.dpiApplicable, r.recommendedDpi, r.minDpi, r.maxDpi);
            return r;
        } finally {
            c.close();
        }
    }

    /**
     * Restores the single-active rule at startup. With none active, the most recently updated
     * ruleset becomes active. With several active, only the newest by updated_at and created_at
     * stays active.
     */
    private void ensureExactlyOneActiveRuleset() {
        SQLiteDatabase db = getWritableDatabase();
        int count = countActiveRulesets(db);
        // The common case of exactly one active set opens no transaction at all.
        if (count == 1) return;
        db.beginTransaction();
        try {
            if (count == 0) {
                String id;
                Cursor c = db.query("ruleset", new String[]{"id"}, null, null, null, null,
                        "updated_at DESC, created_at DESC", "1");
                try {
                    // Reached only when the ruleset table has no rows at all, which the earlier
                    // seedIfEmpty call is meant to prevent.
                    if (!c.moveToFirst()) throw new IllegalStateException("Baza norm nie zawiera żadnego zestawu");
                    id = c.getString(0);
                } finally {
                    c.close();
                }
                ContentValues on = new ContentValues();
                on.put("active", 1);
                on.put("status", "ACTIVE");
                on.put("updated_at", System.currentTimeMillis());
                db.update("ruleset", on, "id=?", new String[]{id});
            } else {
                // Uses the same ordering as every active lookup, so the kept set is the one reads
                // were already returning.
                String keep = activeRulesetId(db);
                ContentValues off = new ContentValues();
                off.put("active", 0);
                off.put("status", "INACTIVE");
                db.update("ruleset", off, "active=1 AND id<>?", new String[]{keep});
            }
            if (countActiveRulesets(db) != 1) {
                throw new IllegalStateException("Nie można naprawić aktywnego zestawu norm");
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Counts rows flagged active. A missing result row counts as 0.
     */
    private static int countActiveRulesets(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM ruleset WHERE active=1", null);
        try { return c.moveToFirst() ? c.getInt(0) : 0; } finally { c.close(); }
    }

    /**
     * Loads one ruleset header by exact id and throws IllegalStateException when it is absent.
     */
    private static RulesetInfo rulesetInfo(SQLiteDatabase db, String id) {
        Cursor c = db.query("ruleset",
                new String[]{"id", "series_id", "name", "season", "organization", "revision",
                        "parent_id", "status", "editable", "active", "created_at", "updated_at"},
                "id=?", new String[]{id}, null, null, null, "1");
        try {
            if (!c.moveToFirst()) throw new IllegalStateException("Nie znaleziono zestawu norm " + id);
            return new RulesetInfo(c);
        } finally {
            c.close();
        }
    }

    /**
     * Two checks, both of which throw IllegalStateException. First, every item returned by
     * Mks3ProductionModel.allItems() must have a valid row in the set. Second, an SQL count
     * catches invalid ranges or area sources on any row of the set, including items not in the
     * model.
     */
    private static void validateRuleset(SQLiteDatabase db, String rulesetId) {
        for (Mks3ProductionModel.Item item : Mks3ProductionModel.allItems()) rule(db, rulesetId, item.id);
        // Repeats the schema CHECKs and the area-source rule of addRule in SQL. The linear upper
        // bound is left to validateRange on each read.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM item_rule WHERE ruleset_id=? AND " +
                        "(min_mm<=0 OR recommended_mm<min_mm OR max_mm<recommended_mm OR " +
                        "max_area_mm2<0 OR (max_area_mm2>0 AND area_source_level=''))",
                new String[]{rulesetId});
        try {
            if (c.moveToFirst() && c.getInt(0) != 0) {
                throw new IllegalStateException("Zestaw " + rulesetId + " zawiera nieprawidłowe zakresy");
            }
        } finally {
            c.close();
        }
    }

    /**
     * Builds an id from the series, revision and timestamp. Example: series "Liga A", revision 3
     * and now = 1000 give "liga_a_r3_1000"; if that id exists, the suffixes _2, _3 and so on are
     * appended until one is free.
     */
    private static String uniqueRevisionId(SQLiteDatabase db, String series, int revision, long now) {
        String base = safeId(series) + "_r" + revision + "_" + now;
        String candidate = base;
        int suffix = 2;
        while (rulesetExists(db, candidate)) candidate = base + "_" + suffix++;
        return candidate;
    }

    private static boolean rulesetExists(SQLiteDatabase db, String id) {
        Cursor c = db.rawQuery("SELECT 1 FROM ruleset WHERE id=? LIMIT 1", new String[]{id});
        try { return c.moveToFirst(); } finally { c.close(); }
    }

    /**
     * Cuts the name at the first " — rewizja " marker and keeps what precedes it; a null name
     * becomes empty.
     */
    private static String baseRulesetName(String name) {
        String n = nz(name);
        int marker = n.indexOf(" — rewizja ");
        return marker >= 0 ? n.substring(0, marker) : n;
    }

    /**
     * Lowercases, replaces each run of characters outside a–z, 0–9 and underscore with one
     * underscore, then trims edge underscores. Example: " Club A/B 1 " gives "club_a_b_1", and
     * non-ASCII letters become underscores. Input with nothing left falls back to "ruleset".
     */
    private static String safeId(String value) {
        String v = nz(value).trim().toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_]+", "_")
                .replaceAll("_+", "_");
        while (v.startsWith("_")) v = v.substring(1);
        while (v.endsWith("_")) v = v.substring(0, v.length() - 1);
        return v.isEmpty() ? "ruleset" : v;
    }

    /**
     * Example: (50, 70, 100) passes, while (60, 50, 100) fails because recommended < min. Zero or
     * negative minimums fail too, and max must not exceed
     * ProductionPhysicalGeometry.MAX_LINEAR_MM.
     */
    private static void validateRange(int minMm, int recommendedMm, int maxMm) {
        if (minMm <= 0 || recommendedMm < minMm || maxMm < recommendedMm) {
            throw new IllegalArgumentException("Wymagane: 0 < min <= zalecane <= max");
        }
        if (maxMm > ProductionPhysicalGeometry.MAX_LINEAR_MM) {
            throw new IllegalArgumentException("Maksymalny wymiar liniowy nie może przekraczać 1000 mm");
        }
    }

    /**
     * 0 means no limit and is valid. The allowed range is 0 to 1,000,000 mm² inclusive.
     */
    private static void validateAreaLimit(int maxAreaMm2) {
        if (maxAreaMm2 < 0) throw new IllegalArgumentException("Limit powierzchni nie może być ujemny");
        if (maxAreaMm2 > 1_000_000) {
            throw new IllegalArgumentException("Limit powierzchni nie może przekraczać 1 000 000 mm²");
        }
    }

    /**
     * Non-raster technologies must carry all three values as 0. Raster ones need min >= 1 and min
     * <= recommended <= max.
     */
    private static void validateTechnologyDpi(boolean applicable, int recommended, int min, int max) {
        if (!applicable) {
            if (recommended != 0 || min != 0 || max != 0) {
                throw new IllegalArgumentException("Technologia bez DPI musi mieć wartości DPI = 0");
            }
            return;
        }
        if (min < 1 || max < min || recommended < min || recommended > max) {
            throw new IllegalArgumentException("Nieprawidłowy zakres DPI technologii");
        }
    }

    /**
     * Turns a null string into an empty one, so empty checks and inserts into NOT NULL columns
     * never see null.
     */
    private static String nz(String value) { return value == null ? "" : value; }

    /**
     * Immutable snapshot of one item_rule row. String fields are never null, because the
     * constructor converts null to an empty string.
     */
    static final class Rule {
        final String rulesetId;
        final String itemId;
        final String title;
        final int minMm;
        final int recommendedMm;
        final int maxMm;
        final String sourceLevel;
        final String sourceNote;
        final String sourceUri;
        final String authorityScope;
        final int maxAreaMm2;
        final String areaSourceLevel;
        final String areaSourceNote;
        final String areaSourceUri;
        final String areaAuthorityScope;
        final String verificationStatus;
        final long verifiedAt;

        Rule(String rulesetId, String itemId, String title, int min, int rec, int max,
             String sourceLevel, String sourceNote, String sourceUri, String authorityScope,
             int maxAreaMm2, String areaSourceLevel, String areaSourceNote,
             String areaSourceUri, String areaAuthorityScope,
             String verificationStatus, long verifiedAt) {
            this.rulesetId = nz(rulesetId);
            this.itemId = nz(itemId);
            this.title = nz(title);
            this.minMm = min;
            this.recommendedMm = rec;
            this.maxMm = max;
            this.sourceLevel = nz(sourceLevel);
            this.sourceNote = nz(sourceNote);
            this.sourceUri = nz(sourceUri);
            this.authorityScope = nz(authorityScope);
            this.maxAreaMm2 = maxAreaMm2;
            this.areaSourceLevel = nz(areaSourceLevel);
            this.areaSourceNote = nz(areaSourceNote);
            this.areaSourceUri = nz(areaSourceUri);
            this.areaAuthorityScope = nz(areaAuthorityScope);
            this.verificationStatus = nz(verificationStatus);
            this.verifiedAt = verifiedAt;
        }

        /**
         * Forces a height into the allowed range and ignores the recommended value. Example with
         * min 55 and max 75: 80 becomes 75, 40 becomes 55 and 60 stays 60.
         */
        int clamp(int mm) { return Math.max(minMm, Math.min(maxMm, mm)); }
        boolean hasAreaLimit() { return maxAreaMm2 > 0; }

        /**
         * Checks width times height against the area limit, multiplying in long so large values
         * cannot overflow int. Example with a limit of 5000: 70×70 = 4900 fits, 80×70 = 5600 does
         * not. With no limit, any size fits, even zero.
         */
        boolean fitsBoundingBoxArea(int widthMm, int heightMm) {
            if (!hasAreaLimit()) return true;
            // With a limit, a zero or negative dimension never fits.
            if (widthMm <= 0 || heightMm <= 0) return false;
            return (long) widthMm * heightMm <= maxAreaMm2;
        }
    }

    /**
     * Read-only view of one technology_rule row. Fields are read by position, so the constructor
     * depends on the projection order in technologyRule.
     */
    static final class TechnologyRule {
        final String code;
        final String label;
        final String recommendedFormat;
        final boolean dpiApplicable;
        final int recommendedDpi;
        final int minDpi;
        final int maxDpi;
        final boolean colorRequired;
        final String notes;

        TechnologyRule(Cursor c) {
            code = c.getString(0);
            label = c.getString(1);
            recommendedFormat = c.getString(2);
            dpiApplicable = c.getInt(3) != 0;
            recommendedDpi = c.getInt(4);
            minDpi = c.getInt(5);
            maxDpi = c.getInt(6);
            colorRequired = c.getInt(7) != 0;
            notes = c.getString(8);
        }
    }

    /**
     * Read-only view of one ruleset header. rulesets() and rulesetInfo() both pass the same column
     * order, which the positional reads below require.
     */
    static final class RulesetInfo {
        final String id;
        final String seriesId;
        final String name;
        final String season;
        final String organization;
        final int revision;
        final String parentId;
        final String status;
        final boolean editable;
        final boolean active;
        final long createdAt;
        final long updatedAt;

        RulesetInfo(Cursor c) {
            id = c.getString(0);
            seriesId = c.getString(1);
            name = c.getString(2);
            season = c.getString(3);
            organization = c.getString(4);
            revision = c.getInt(5);
            parentId = c.getString(6);
            status = c.getString(7);
            editable = c.getInt(8) != 0;
            active = c.getInt(9) != 0;
            createdAt = c.getLong(10);
            updatedAt = c.getLong(11);
        }
    }

    /**
     * Input for one item edit. updateArea decides whether the area fields overwrite the copied row
     * or are ignored.
     */
    static final class RuleUpdate {
        final String itemId;
        final int minMm;
        final int recommendedMm;
        final int maxMm;
        final String sourceLevel;
        final String sourceNote;
        final String sourceUri;
        final String authorityScope;
        final boolean updateArea;
        final int maxAreaMm2;
        final String areaSourceLevel;
        final String areaSourceNote;
        final String areaSourceUri;
        final String areaAuthorityScope;

        /**
         * Form that leaves the area limit unchanged: updateArea is false and the area fields are
         * zero or empty.
         */
        RuleUpdate(String itemId, int minMm, int recommendedMm, int maxMm, String sourceLevel,
                   String sourceNote, String sourceUri, String authorityScope) {
            this(itemId, minMm, recommendedMm, maxMm, sourceLevel, sourceNote, sourceUri,
                    authorityScope, false, 0, "", "", "", "");
        }

        /**
         * Form that replaces the area limit and its source fields. Passing 0 removes the limit.
         */
        RuleUpdate(String itemId, int minMm, int recommendedMm, int maxMm, String sourceLevel,
                   String sourceNote, String sourceUri, String authorityScope, int maxAreaMm2,
                   String areaSourceLevel, String areaSourceNote, String areaSourceUri,
                   String areaAuthorityScope) {
            this(itemId, minMm, recommendedMm, maxMm, sourceLevel, sourceNote, sourceUri,
                    authorityScope, true, maxAreaMm2, areaSourceLevel, areaSourceNote,
                    areaSourceUri, areaAuthorityScope);
        }

        private RuleUpdate(String itemId, int minMm, int recommendedMm, int maxMm, String sourceLevel,
                           String sourceNote, String sourceUri, String authorityScope,
                           boolean updateArea, int maxAreaMm2, String areaSourceLevel,
                           String areaSourceNote, String areaSourceUri,
                           String areaAuthorityScope) {
            // Null strings become empty strings, so the isEmpty checks in updateRules cannot throw
            // NullPointerException.
            this.itemId = nz(itemId);
            this.minMm = minMm;
            this.recommendedMm = recommendedMm;
            this.maxMm = maxMm;
            this.sourceLevel = nz(sourceLevel);
            this.sourceNote = nz(sourceNote);
            this.sourceUri = nz(sourceUri);
            this.authorityScope = nz(authorityScope);
            this.updateArea = updateArea;
            this.maxAreaMm2 = maxAreaMm2;
            this.areaSourceLevel = nz(areaSourceLevel);
            this.areaSourceNote = nz(areaSourceNote);
            this.areaSourceUri = nz(areaSourceUri);
            this.areaAuthorityScope = nz(areaAuthorityScope);
        }
    }
}

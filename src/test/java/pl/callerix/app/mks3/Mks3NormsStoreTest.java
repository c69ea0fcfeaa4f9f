/*
 * Covers how Mks3NormsStore keeps rules as revisions. Each update writes a new ruleset row that
 * becomes active, with a parent link and a per-item change log, and a refused update leaves the
 * tables untouched. It also checks that opening the store repairs a database with no active
 * ruleset or several, and that databases with schema version 1 or 2 are upgraded on open. The
 * legacy tests create the old tables under the store's file name, set the version, close the
 * database, and only then construct the store so that its upgrade runs. Their CREATE TABLE
 * statements have no IF NOT EXISTS, so they rely on the file not existing yet.
 */
package pl.callerix.app.mks3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Revisions, the active ruleset and the upgrades of mks3_norms.db. */
@RunWith(RobolectricTestRunner.class)
public class Mks3NormsStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Row count of a whole table, used to show that refused updates add no ruleset or log rows.
     */
    private static long count(SQLiteDatabase db, String table) { return DatabaseUtils.queryNumEntries(db, table); }

    @Test public void updateRulesCreatesALoggedRevisionAndRefusesBadRangesWithoutATrace() {
        Mks3NormsStore norms = new Mks3NormsStore(context);
        String parent = norms.activeRulesetId();
        // updateRules applies a batch with a note and returns the id of the new revision. The
        // longer RuleUpdate form also carries an area limit, and its 0 replaces the crest's
        // previous 5000 mm², as the log row checked below records.
        String revision = norms.updateRules(Arrays.asList(
                new Mks3NormsStore.RuleUpdate("shirt_back_name", 50, 60, 70, "CUSTOM", "", "", "PROJECT_CUSTOM"),
                new Mks3NormsStore.RuleUpdate("shirt_front_crest", 40, 60, 90, "CUSTOM", "", "", "PROJECT_CUSTOM",
                        0, "", "", "", "")), "test");
        assertNotEquals(parent, revision);
        assertEquals(revision, norms.activeRulesetId());
        Mks3NormsStore.RulesetInfo info = norms.activeRulesetInfo();
        assertEquals(2, info.revision);
        assertEquals(parent, info.parentId);
        // Source level CUSTOM becomes verification status CUSTOM_LOCAL on the stored rule.
        assertEquals("CUSTOM_LOCAL", norms.rule("shirt_back_name").verificationStatus);
        assertEquals(0, norms.rule("shirt_front_crest").maxAreaMm2);
        // shirt_back_number is not in the batch but still reads 300 mm, so the new revision
        // carries over the rules it does not change.
        assertEquals(300, norms.rule("shirt_back_number").minMm);
        SQLiteDatabase db = norms.getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT parent_ruleset_id, old_min_mm, new_min_mm, old_max_area_mm2, new_max_area_mm2 "
                + "FROM norm_change_log WHERE item_id='shirt_front_crest'", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(parent, c.getString(0));
            // The four log columns are joined into one string: minimum 50 to 40 and maximum area
            // 5000 to 0.
            assertEquals("50>40 5000>0", c.getInt(1) + ">" + c.getInt(2) + " " + c.getInt(3) + ">" + c.getInt(4));
        }
        // Counts taken before three refused calls. The checks after them show that no failure
        // wrote a ruleset or log row or switched the active ruleset.
        long rulesets = count(db, "ruleset"), log = count(db, "norm_change_log");
        // A minimum of 70 above the recommended 60 breaks the min ≤ recommended order and is
        // rejected as an argument error.
        assertThrows(IllegalArgumentException.class, () -> norms.updateRule("shirt_back_name", 70, 60, 80, null, null));
        // The same item twice in one batch is refused as a whole.
        assertThrows(IllegalArgumentException.class, () -> norms.updateRules(Arrays.asList(
                new Mks3NormsStore.RuleUpdate("shirt_back_name", 50, 60, 70, "CUSTOM", "", "", ""),
                new Mks3NormsStore.RuleUpdate("shirt_back_name", 50, 60, 70, "CUSTOM", "", "", "")), "x"));
        // An item id the store has no rule for gives IllegalStateException rather than
        // IllegalArgumentException.
        assertThrows(IllegalStateException.class, () -> norms.updateRule("unknown_item", 10, 20, 30, null, null));
        assertEquals(rulesets, count(db, "ruleset"));
        assertEquals(log, count(db, "norm_change_log"));
        assertEquals(revision, norms.activeRulesetId());
    }

    @Test public void setActiveRulesetSwitchesBackAndTheStoreRepairsZeroOrSeveralActive() {
        Mks3NormsStore norms = new Mks3NormsStore(context);
        // The single-item updateRule also returns a new revision id and makes that revision
        // active.
        String revision = norms.updateRule("shirt_back_club", 40, 50, 80, null, null);
        norms.setActiveRuleset(Mks3NormsStore.DEFAULT_RULESET);
        // Back on the default ruleset, the club name's minimum reads 30 again rather than the
        // revision's 40.
        assertEquals(30, norms.rule("shirt_back_club").minMm);
        assertThrows(IllegalArgumentException.class, () -> norms.setActiveRuleset(" "));
        assertThrows(IllegalStateException.class, () -> norms.setActiveRuleset("missing"));
        assertEquals(Mks3NormsStore.DEFAULT_RULESET, norms.activeRulesetId());

        // Corrupts the table so every ruleset is active, and makes the revision the most recently
        // updated one by 1000.
        norms.getWritableDatabase().execSQL("UPDATE ruleset SET active=1");
        norms.getWritableDatabase().execSQL("UPDATE ruleset SET updated_at=updated_at+1000 WHERE id=?", new Object[]{revision});
        // Closing makes the next instance open the database again, which is where the repair is
        // expected to run.
        norms.close();
        Mks3NormsStore repaired = new Mks3NormsStore(context);
        // With several rulesets active, the repair keeps exactly one, the most recently updated,
        // as the next assertion confirms.
        assertEquals(revision, repaired.activeRulesetId());
        assertEquals(1, DatabaseUtils.queryNumEntries(repaired.getReadableDatabase(), "ruleset", "active=1"));
        // The opposite case: no active ruleset at all. Reopening again selects the revision, the
        // newest by updated_at.
        repaired.getWritableDatabase().execSQL("UPDATE ruleset SET active=0");
        repaired.close();
        assertEquals(revision, new Mks3NormsStore(context).activeRulesetId());
    }

    /** The tables as version 1 had them, holding the old seed ruleset with a rule for every position. */
    private SQLiteDatabase legacyDatabase(String rulesetId, String sourceLevel) {
        // Opens the file directly at the store's database path, bypassing the store, so that the
        // old schema can be written before the store ever sees the file.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("mks3_norms.db"), null);
        db.execSQL("CREATE TABLE ruleset (id TEXT PRIMARY KEY, name TEXT NOT NULL, season TEXT NOT NULL, organization TEXT NOT NULL, "
                + "editable INTEGER NOT NULL DEFAULT 1, active INTEGER NOT NULL DEFAULT 0, created_at INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE item_rule (ruleset_id TEXT NOT NULL, item_id TEXT NOT NULL, title TEXT NOT NULL, min_mm INTEGER NOT NULL, "
                + "recommended_mm INTEGER NOT NULL, max_mm INTEGER NOT NULL, source_level TEXT NOT NULL, source_note TEXT NOT NULL DEFAULT '', "
                + "PRIMARY KEY(ruleset_id,item_id))");
        db.execSQL("CREATE TABLE technology_rule (code TEXT PRIMARY KEY, label TEXT NOT NULL, recommended_format TEXT NOT NULL, "
                + "dpi_applicable INTEGER NOT NULL, recommended_dpi INTEGER NOT NULL, color_required INTEGER NOT NULL, notes TEXT NOT NULL DEFAULT '')");
        // A single active ruleset with created_at 5, which the upgrade has to migrate.
        db.execSQL("INSERT INTO ruleset (id,name,season,organization,active,created_at) VALUES (?, 'Stara baza', '2026/2027', 'K-PZPN', 1, 5)",
                new Object[]{rulesetId});
        for (Mks3ProductionModel.Item item : Mks3ProductionModel.allItems()) {
            // Every item from Mks3ProductionModel.allItems gets min/recommended/max 20/30/40 and
            // the chosen source level.
            db.execSQL("INSERT INTO item_rule VALUES (?,?,?,20,30,40,?,'')", new Object[]{rulesetId, item.id, item.title, sourceLevel});
        }
        // DTF is DPI-applicable with 300 recommended; FLEX is not. The upgrade tests use this
        // difference to check the DPI range each one gets.
        db.execSQL("INSERT INTO technology_rule VALUES ('DTF','DTF','PNG',1,300,0,''),('FLEX','FLEX','SVG',0,0,1,'')");
        // Version 1 makes the store's helper run every upgrade step from the first schema.
        db.setVersion(1);
        // Returned still open: one caller closes it at once, the other adds version-2 columns
        // first.
        return db;
    }

    @Test public void versionOneSeedUpgradesToTheVerifiedRevision() {
        // The legacy seed id with PROJECT_POLICY rules is the case the upgrade replaces with the
        // verified default ruleset.
        legacyDatabase("kpzpn_2026_2027_seed", "PROJECT_POLICY").close();
        Mks3NormsStore norms = new Mks3NormsStore(context);
        Mks3NormsStore.RulesetInfo active = norms.activeRulesetInfo();
        assertEquals(Mks3NormsStore.DEFAULT_RULESET, active.id);
        // The new active ruleset is revision 2 of series kpzpn_2026_2027, with the old seed as its
        // parent; one joined string checks all three.
        assertEquals("kpzpn_2026_2027_seed/2/kpzpn_2026_2027", active.parentId + "/" + active.revision + "/" + active.seriesId);
        SQLiteDatabase db = norms.getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT status, series_id FROM ruleset WHERE id='kpzpn_2026_2027_seed'", null)) {
            assertTrue(c.moveToFirst());
            // The old seed is kept but marked SUPERSEDED, in the same series as its replacement.
            assertEquals("SUPERSEDED kpzpn_2026_2027", c.getString(0) + " " + c.getString(1));
        }
        try (Cursor c = db.rawQuery("SELECT authority_scope, verification_status FROM item_rule WHERE ruleset_id='kpzpn_2026_2027_seed' LIMIT 1", null)) {
            assertTrue(c.moveToFirst());
            // The seed's rules become PROJECT scope and LEGACY_UNVERIFIED, so the old values are
            // not presented as verified.
            assertEquals("PROJECT LEGACY_UNVERIFIED", c.getString(0) + " " + c.getString(1));
        }
        Mks3NormsStore.TechnologyRule dtf = norms.technologyRule("DTF");
        // DTF, which is DPI-applicable, gets a 150–1200 DPI range; FLEX, which is not, gets a
        // maximum of 0.
        assertEquals("150-1200", dtf.minDpi + "-" + dtf.maxDpi);
        assertEquals(0, norms.technologyRule("FLEX").maxDpi);
    }

    @Test public void versionTwoCustomRulesetStaysActiveAndIsMarkedLegacyUnverified() {
        SQLiteDatabase db = legacyDatabase("club_rules", "MIXED");
        // These ALTER TABLE statements and the change-log table reproduce the version-2 layout on
        // top of the version-1 tables, with club_rules and MIXED as defaults.
        db.execSQL("ALTER TABLE ruleset ADD COLUMN series_id TEXT NOT NULL DEFAULT 'club_rules'");
        db.execSQL("ALTER TABLE ruleset ADD COLUMN revision INTEGER NOT NULL DEFAULT 1");
        db.execSQL("ALTER TABLE ruleset ADD COLUMN parent_id TEXT NOT NULL DEFAULT ''");
        db.execSQL("ALTER TABLE ruleset ADD COLUMN status TEXT NOT NULL DEFAULT 'ACTIVE'");
        db.execSQL("ALTER TABLE ruleset ADD COLUMN updated_at INTEGER NOT NULL DEFAULT 5");
        db.execSQL("ALTER TABLE item_rule ADD COLUMN source_uri TEXT NOT NULL DEFAULT ''");
        db.execSQL("ALTER TABLE item_rule ADD COLUMN authority_scope TEXT NOT NULL DEFAULT 'MIXED'");
        db.execSQL("ALTER TABLE item_rule ADD COLUMN updated_at INTEGER NOT NULL DEFAULT 5");
        db.execSQL("ALTER TABLE technology_rule ADD COLUMN min_dpi INTEGER NOT NULL DEFAULT 0");
        db.execSQL("ALTER TABLE technology_rule ADD COLUMN max_dpi INTEGER NOT NULL DEFAULT 0");
        db.execSQL("ALTER TABLE technology_rule ADD COLUMN updated_at INTEGER NOT NULL DEFAULT 5");
        db.execSQL("UPDATE technology_rule SET min_dpi=150, max_dpi=1200 WHERE dpi_applicable=1");
        db.execSQL("CREATE TABLE norm_change_log (id INTEGER PRIMARY KEY AUTOINCREMENT, ruleset_id TEXT NOT NULL, "
                + "parent_ruleset_id TEXT NOT NULL DEFAULT '', item_id TEXT NOT NULL, changed_at INTEGER NOT NULL, "
                + "old_min_mm INTEGER NOT NULL, old_recommended_mm INTEGER NOT NULL, old_max_mm INTEGER NOT NULL, "
                + "new_min_mm INTEGER NOT NULL, new_recommended_mm INTEGER NOT NULL, new_max_mm INTEGER NOT NULL, "
                + "old_source_level TEXT NOT NULL DEFAULT '', new_source_level TEXT NOT NULL DEFAULT '', change_note TEXT NOT NULL DEFAULT '')");
        db.setVersion(2);
        db.close();
        Mks3NormsStore norms = new Mks3NormsStore(context);
        // A custom ruleset that is not the known seed stays active, and no default ruleset is
        // added next to it, as the count of 1 shows.
        assertEquals("club_rules", norms.activeRulesetId());
        assertEquals(1, norms.rulesets().size());
        Mks3NormsStore.Rule rule = norms.rule("shirt_back_number");
        // The values 20/30/40 are kept, the rule is marked LEGACY_UNVERIFIED, and the area limit
        // comes up as 0.
        assertEquals("20/30/40 LEGACY_UNVERIFIED 0", rule.minMm + "/" + rule.recommendedMm + "/" + rule.maxMm + " "
                + rule.verificationStatus + " " + rule.maxAreaMm2);
        String revision = norms.updateRule("shirt_back_number", 25, 30, 40, "MIXED", "");
        // A new revision's id starts with the series id followed by _r and its revision number,
        // here club_rules_r2_.
        assertTrue(revision.startsWith("club_rules_r2_"));
    }
}

/*
 * Exercises the production store's export-snapshot lifecycle: freezing compiled records into a
 * plan, beginning a snapshot from it, and then completing or failing that snapshot. compileNumber
 * fills the project store and the production configuration for the back number, runs the compiler,
 * and builds a plan from its requests. The tests then hand the store stale plans or mismatched
 * receipts and check which exception it throws and what the session row says afterwards. All three
 * stores are built on the same Robolectric application context, so they read and write the same
 * databases within a test.
 */
package pl.callerix.app.mks3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.callerix.app.ProductionExportSnapshotRef;
import pl.callerix.app.ProductionFileDigest;
import pl.callerix.app.ProductionPackagePlan;
import pl.callerix.app.ProductionPackageReceipt;

/** Export snapshots refuse plans and receipts that do not match the frozen records. */
@RunWith(RobolectricTestRunner.class)
public class Mks3ExportRulesTest {
    /**
     * 64 hex characters, the shape of a SHA-256 hex digest; it is used for every digest in the
     * hand-built receipts.
     */
    private static final String SHA = "ab".repeat(32);
    private final Context context = RuntimeEnvironment.getApplication();
    private final Mks3Store project = new Mks3Store(context);
    private final Mks3NormsStore norms = new Mks3NormsStore(context);
    private final Mks3ProductionStore production = new Mks3ProductionStore(context);

    /**
     * Each call overwrites the same project keys and config fields, so a second call with another
     * size recompiles and changes the frozen record that earlier plans were built from.
     */
    private ProductionPackagePlan compileNumber(String sizeMm) {
        project.put("player_number", "7");
        project.put("print_color", "#000000");
        project.put("back_show_number", "1");
        production.putConfigValue("shirt_back_number", "technology", "FLEX");
        production.putConfigValue("shirt_back_number", "format", "DXF");
        production.putConfigValue("shirt_back_number", "color_mode", "ONE_COLOR_VECTOR");
        production.putConfigValue("shirt_back_number", "size_mm", sizeMm);
        // rebuild returns the list of compile problems, and an empty list means every selected
        // position compiled. Any problem fails the test here, before a plan is built.
        assertEquals(Collections.emptyList(), Mks3ProductionCompiler.rebuild(context, project, norms, production));
        return ProductionPackagePlan.create(Mks3ProductionCompiler.requests(production));
    }

    private String sessionStatus() {
        // Reads the first export_session row. The test that uses this helper begins exactly one
        // snapshot, so that row is the session under test.
        try (Cursor c = production.getReadableDatabase().rawQuery("SELECT status FROM export_session", null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    @Test public void aPlanThatDoesNotMatchTheFrozenRecordsIsRefused() {
        // The plan is built at 300 mm, and the record is then recompiled at 320 mm. The stale plan
        // therefore no longer matches what the store holds.
        ProductionPackagePlan stale = compileNumber("300");
        compileNumber("320");
        assertTrue(assertThrows(IllegalStateException.class, () -> production.beginExportSnapshot(stale))
                .getMessage().startsWith("Plan nie odpowiada zamrożonemu rekordowi"));
        // The refusal must happen before any session is written, so the table stays empty.
        try (Cursor c = production.getReadableDatabase().rawQuery("SELECT 1 FROM export_session", null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test public void aReceiptThatDoesNotMatchItsSnapshotIsRefusedAndTheSessionCanFail() {
        ProductionExportSnapshotRef snapshot = production.beginExportSnapshot(compileNumber("300"));
        ProductionFileDigest manifest = new ProductionFileDigest("manifest_produkcji.txt", 10, 1, SHA);
        // The receipt uses the snapshot's own export id and hash, but it lists an asset for
        // shirt_front_number, while the snapshot was frozen from the back-number compile.
        // Completion is expected to throw IllegalStateException.
        ProductionPackageReceipt.Entry asset = new ProductionPackageReceipt.Entry("ASSET", "shirt_front_number",
                new ProductionFileDigest("shirt_front_number.dxf", 10, 1, SHA));
        ProductionPackageReceipt otherItem = new ProductionPackageReceipt(snapshot.exportId, snapshot.snapshotSha256,
                100, 1, SHA, 1L, Arrays.asList(asset, new ProductionPackageReceipt.Entry("MANIFEST", "", manifest)));
        assertThrows(IllegalStateException.class, () -> production.completeExportSnapshot(snapshot, otherItem));
        // A receipt naming a different export id is rejected with IllegalArgumentException, a
        // different exception from the item mismatch above.
        ProductionPackageReceipt otherExport = new ProductionPackageReceipt("other", snapshot.snapshotSha256,
                100, 1, SHA, 1L, Collections.singletonList(new ProductionPackageReceipt.Entry("MANIFEST", "", manifest)));
        assertThrows(IllegalArgumentException.class, () -> production.completeExportSnapshot(snapshot, otherExport));
        // Neither refused completion changes the session, so it is still PENDING and can still be
        // failed explicitly.
        assertEquals("PENDING", sessionStatus());
        production.failExportSnapshot(snapshot, " zapis przerwany ");
        assertEquals("FAILED", sessionStatus());
    }
}

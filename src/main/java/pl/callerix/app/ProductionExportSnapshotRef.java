/*
 * Points an export at the build snapshot it came from, or marks it as an unbound legacy export.
 * The constructor trims all ids, lowercases the hash and checks its format. isBoundSnapshot treats
 * a reference as bound only when every build field is filled in.
 */
package pl.callerix.app;

import java.util.Locale;

/**
 * Reference to the build snapshot an export belongs to.
 *
 * Legacy references carry only an export id and are not bound to any build.
 */
public final class ProductionExportSnapshotRef {
    public final String exportId;
    public final String buildId;
    public final String snapshotSha256;
    public final long createdAt;
    public final int itemCount;

    public ProductionExportSnapshotRef(
            String exportId,
            String buildId,
            String snapshotSha256,
            long createdAt,
            int itemCount
    ) {
        this.exportId = clean(exportId);
        this.buildId = clean(buildId);
        // An empty hash is allowed so that legacy references can be built; any non-empty value
        // must be exactly 64 lowercase hex digits after lowercasing.
        this.snapshotSha256 = clean(snapshotSha256).toLowerCase(Locale.ROOT);
        this.createdAt = createdAt;
        this.itemCount = itemCount;
        if (this.exportId.isEmpty()) throw new IllegalArgumentException("exportId required");
        if (itemCount < 0) throw new IllegalArgumentException("itemCount must be >= 0");
        if (!this.snapshotSha256.isEmpty() && !this.snapshotSha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("snapshotSha256 must be SHA-256");
        }
    }

    /**
     * A null or blank id becomes "legacy-export". Build id, hash, time and count are left empty or
     * zero, so the result is never bound.
     */
    public static ProductionExportSnapshotRef legacy(String exportId) {
        return new ProductionExportSnapshotRef(
                exportId == null || exportId.trim().isEmpty() ? "legacy-export" : exportId,
                "",
                "",
                0L,
                0
        );
    }

    /**
     * All four conditions must hold: a reference with a zero timestamp or zero items counts as
     * unbound even when it has a build id and a hash.
     */
    public boolean isBoundSnapshot() {
        return !buildId.isEmpty()
                && !snapshotSha256.isEmpty()
                && createdAt > 0L
                && itemCount > 0;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}

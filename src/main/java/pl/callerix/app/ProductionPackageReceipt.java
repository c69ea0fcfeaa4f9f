/*
 * Immutable record of a finished ZIP package: archive size, CRC-32 and SHA-256, the snapshot hash,
 * the completion time and a non-empty list of entries. Each entry pairs a role and an item id with
 * a file digest. The constructor trims strings and lowercases hashes before validating them, so
 * callers may pass padded or upper-case hex. Lookups by file name go through the entries.
 */
package pl.callerix.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Receipt etapu finalizacji ZIP: rozmiar i skróty archiwum oraz skróty jego wpisów.
 */
public final class ProductionPackageReceipt {
    public static final String ROLE_ASSET = "ASSET";
    public static final String ROLE_REPORT = "REPORT";
    public static final String ROLE_MANIFEST = "MANIFEST";

    public final String exportId;
    public final String snapshotSha256;
    public final long zipSizeBytes;
    public final long zipCrc32;
    public final String zipSha256;
    public final long completedAt;
    private final List<Entry> entries;

    public ProductionPackageReceipt(String exportId, String snapshotSha256, long zipSizeBytes,
                                    long zipCrc32, String zipSha256, long completedAt,
                                    List<Entry> entries) {
        this.exportId = clean(exportId);
        this.snapshotSha256 = clean(snapshotSha256).toLowerCase(Locale.ROOT);
        this.zipSizeBytes = zipSizeBytes;
        this.zipCrc32 = zipCrc32;
        this.zipSha256 = clean(zipSha256).toLowerCase(Locale.ROOT);
        this.completedAt = completedAt;
        if (this.exportId.isEmpty()) throw new IllegalArgumentException("exportId required");
        // The snapshot hash is optional: an empty value passes, but any non-empty value must be
        // exactly 64 lowercase hex characters after normalization.
        if (!this.snapshotSha256.isEmpty() && !this.snapshotSha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("snapshot SHA-256 invalid");
        }
        if (zipSizeBytes <= 0L) throw new IllegalArgumentException("zipSizeBytes must be > 0");
        // Accepts the full unsigned 32-bit CRC range, which is why the value is held in a long.
        if (zipCrc32 < 0L || zipCrc32 > 0xFFFF_FFFFL) throw new IllegalArgumentException("zip CRC32 invalid");
        if (!this.zipSha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("zip SHA-256 invalid");
        }
        if (completedAt <= 0L) throw new IllegalArgumentException("completedAt required");
        if (entries == null || entries.isEmpty()) throw new IllegalArgumentException("package entries required");
        // The list is copied before wrapping, so later changes to the caller's list do not show up
        // in the receipt.
        this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
    }

    public List<Entry> entries() { return entries; }

    /**
     * Returns the digest of the first entry whose digest file name matches exactly, or null for a
     * null name or no match.
     */
    public ProductionFileDigest find(String fileName) {
        if (fileName == null) return null;
        for (Entry e : entries) {
            if (fileName.equals(e.digest.fileName)) return e.digest;
        }
        return null;
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    public static final class Entry {
        public final String role;
        public final String itemId;
        public final ProductionFileDigest digest;

        /**
         * After trimming, the role must be one of the three constants. Only ASSET entries need a
         * non-empty item id; REPORT and MANIFEST entries may have none.
         */
        public Entry(String role, String itemId, ProductionFileDigest digest) {
            this.role = clean(role);
            this.itemId = clean(itemId);
            if (!ROLE_ASSET.equals(this.role) && !ROLE_REPORT.equals(this.role)
                    && !ROLE_MANIFEST.equals(this.role)) {
                throw new IllegalArgumentException("unknown package entry role: " + role);
            }
            if (ROLE_ASSET.equals(this.role) && this.itemId.isEmpty()) {
                throw new IllegalArgumentException("asset receipt requires itemId");
            }
            if (digest == null) throw new IllegalArgumentException("digest required");
            this.digest = digest;
        }
    }
}

/*
 * Validates and holds the name, byte size, CRC32 and lowercase SHA-256 of one exported file.
 * crc32Hex formats the checksum for output.
 */
package pl.callerix.app;

import java.util.Locale;

/** Name, size, CRC32 and SHA-256 of a single exported file. */
public final class ProductionFileDigest {
    public final String fileName;
    public final long sizeBytes;
    public final long crc32;
    public final String sha256;

    public ProductionFileDigest(String fileName, long sizeBytes, long crc32, String sha256) {
        String name = fileName == null ? "" : fileName.trim();
        if (name.isEmpty()) throw new IllegalArgumentException("fileName required");
        // Rejects either path separator and any "..", including inside a name such as "a..b", so
        // the name can only be a flat ZIP entry.
        if (name.contains("/") || name.contains("\\") || name.contains("..")) {
            throw new IllegalArgumentException("ZIP entry must be a safe flat file name");
        }
        if (sizeBytes < 0L) throw new IllegalArgumentException("sizeBytes must be >= 0");
        // The CRC is kept in a long, so it must fit the unsigned 32-bit range 0 to 0xFFFFFFFF.
        if (crc32 < 0L || crc32 > 0xFFFFFFFFL) {
            throw new IllegalArgumentException("CRC32 out of range");
        }
        String hash = sha256 == null ? "" : sha256.trim().toLowerCase(Locale.ROOT);
        if (!hash.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("SHA-256 required");
        this.fileName = name;
        this.sizeBytes = sizeBytes;
        this.crc32 = crc32;
        this.sha256 = hash;
    }

    /**
     * Always eight upper-case hex digits, zero-padded; for example, 255 gives "000000FF".
     */
    public String crc32Hex() {
        return String.format(Locale.ROOT, "%08X", crc32);
    }
}

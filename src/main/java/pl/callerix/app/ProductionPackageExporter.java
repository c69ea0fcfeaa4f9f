/*
 * Exports a valid package plan in three phases. First, each output is rendered to a temp file in a
 * per-export staging directory and digested. Next, the optional PDF report and then the manifest
 * are produced from those digests. Only after that are all pieces copied into the archive. Knowing
 * each size and CRC beforehand is what allows STORED entries, because the ZIP writer needs them
 * before the entry data. The caller's stream is wrapped in a hashing filter, and its totals become
 * the archive-level figures in the receipt. Staging cleanup runs in a finally block on every exit
 * from the try.
 */
package pl.callerix.app;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Production ZIP builder.
 *
 * <p>Writes a STORED ZIP with the staged output files, an optional PDF
 * specification and a SHA-256/CRC manifest, and returns a receipt bound to the
 * written content. Entry names are verified before the first output byte is
 * written.</p>
 */
public final class ProductionPackageExporter {
    /**
     * Fixed entry names: validateEntryNames rejects an output whose file name equals the manifest
     * name, or the report name when a report will be written.
     */
    public static final String MANIFEST_NAME = "manifest_produkcji.txt";
    public static final String REPORT_NAME = "specyfikacja_produkcji.pdf";

    /**
     * current is the 1-based step out of total steps, item names the entry being produced, and
     * itemPercent runs from 0 to 100 within that step.
     */
    public interface Progress {
        void onProgress(int current, int total, String item, int itemPercent);
    }

    private ProductionPackageExporter() {}

    /**
     * Without a Context no PDF report is produced; this overload and the next one also use the
     * legacy snapshot id "legacy-export", and this one stages under the system temp directory.
     */
    public static ProductionPackageReceipt writeZip(ProductionPackagePlan plan, OutputStream out, Progress progress) throws IOException {
        return writeZip(null, ProductionExportSnapshotRef.legacy("legacy-export"), plan, out, progress, null);
    }

    public static ProductionPackageReceipt writeZip(ProductionPackagePlan plan, OutputStream out, Progress progress, File tempDir) throws IOException {
        return writeZip(null, ProductionExportSnapshotRef.legacy("legacy-export"), plan, out, progress, tempDir);
    }

    public static ProductionPackageReceipt writeZip(Context context, String exportId, ProductionPackagePlan plan, OutputStream out, Progress progress, File tempDir) throws IOException {
        return writeZip(context, ProductionExportSnapshotRef.legacy(exportId), plan, out, progress, tempDir);
    }

    public static ProductionPackageReceipt writeZip(Context context, ProductionExportSnapshotRef snapshot, ProductionPackagePlan plan, OutputStream out, Progress progress, File tempDir) throws IOException {
        if (plan == null) throw new IllegalArgumentException("plan required");
        // Every argument check runs before anything touches the disk or the stream; if one of them
        // throws, out is left open.
        if (!plan.isReady()) throw new IllegalArgumentException("package contains invalid output plan");
        if (plan.outputs().isEmpty()) throw new IllegalArgumentException("package has no outputs");
        if (snapshot == null) throw new IllegalArgumentException("snapshot required");
        // Only a bound snapshot must match the plan's item count; legacy references skip this
        // check.
        if (snapshot.isBoundSnapshot() && snapshot.itemCount != plan.outputs().size()) throw new IllegalArgumentException("snapshot item count does not match package plan");
        if (out == null) throw new IllegalArgumentException("target required");
        // Names are checked up front, so a duplicate or reserved name never leads to a
        // half-written archive.
        validateEntryNames(plan, context != null);
        File base = tempDir == null ? new File(System.getProperty("java.io.tmpdir", ".")) : tempDir;
        // A staging directory left over from an earlier run with the same sanitised id is cleared
        // first; if it still cannot be created, the export fails with an IOException.
        File staging = new File(base, "mks3-production-staging-" + safeId(snapshot.exportId));
        if (staging.exists()) deleteTree(staging);
        if (!staging.mkdirs()) throw new IOException("Nie można utworzyć katalogu tymczasowego");

        List<Staged> staged = new ArrayList<>();
        File report = null;
        ZipOutputStream zip = null;
        boolean zipClosed = false;
        try {
            // There is one step per output, one for the manifest, and one more for the report when
            // a Context is given; for example, three outputs with a Context give total 5: outputs
            // 1 to 3, report 4, manifest 5.
            int total = plan.outputs().size() + (context == null ? 1 : 2);
            int done = 0;
            for (ProductionOutputPlan p : plan.outputs()) {
                done++;
                // Effectively final copy for the lambda, since done keeps changing.
                final int current = done;
                if (progress != null) progress.onProgress(current, total, p.fileName, 0);
                File tmp = File.createTempFile("asset-", ".tmp", staging);
                try (FileOutputStream fos = new FileOutputStream(tmp)) {
                    // try-with-resources closes the file before it is digested, so the digest
                    // covers every written byte.
                    writeOne(p, fos, percent -> { if (progress != null) progress.onProgress(current, total, p.fileName, percent); });
                }
                ProductionFileDigest d = digest(p.fileName, tmp);
                staged.add(new Staged(p.request.asset.id, p.fileName, tmp, d));
                if (progress != null) progress.onProgress(current, total, p.fileName, 100);
            }

            ProductionFileDigest reportDigest = null;
            if (context != null) {
                done++;
                if (progress != null) progress.onProgress(done, total, REPORT_NAME, 0);
                report = File.createTempFile("report-", ".pdf", staging);
                // The report receives the asset digests and is written before the manifest, so the
                // manifest can include the report's digest; the manifest never lists itself.
                ProductionReportPdfWriter.write(context, snapshot, plan, digests(staged), report);
                reportDigest = digest(REPORT_NAME, report);
                if (progress != null) progress.onProgress(done, total, REPORT_NAME, 100);
            }

            String manifestText = ProductionManifest.build(plan, snapshot, digests(staged), reportDigest);
            byte[] manifestBytes = manifestText.getBytes(StandardCharsets.UTF_8);
            // The manifest is digested from the exact UTF-8 bytes placed in the archive, so it
            // needs no temp file.
            ProductionFileDigest manifestDigest = digest(MANIFEST_NAME, manifestBytes);
            done++;
            if (progress != null) progress.onProgress(done, total, MANIFEST_NAME, 0);

            HashingOutputStream hashing = new HashingOutputStream(out);
            zip = new ZipOutputStream(hashing);
            // Entries go in this order: assets in plan order, then the report, then the manifest;
            // the receipt entries below follow the same order.
            for (Staged s : staged) putStored(zip, s.digest, s.file);
            if (report != null && reportDigest != null) putStored(zip, reportDigest, report);
            putStored(zip, manifestDigest, manifestBytes);
            // finish() writes the central directory through the hashing wrapper, so the receipt's
            // size and hashes cover the complete archive; close() also closes the caller's stream.
            zip.finish();
            zip.flush();
            zip.close();
            zipClosed = true;

            long completedAt = System.currentTimeMillis();
            ArrayList<ProductionPackageReceipt.Entry> entries = new ArrayList<>();
            for (Staged s : staged) entries.add(new ProductionPackageReceipt.Entry(ProductionPackageReceipt.ROLE_ASSET, s.itemId, s.digest));
            if (reportDigest != null) entries.add(new ProductionPackageReceipt.Entry(ProductionPackageReceipt.ROLE_REPORT, "", reportDigest));
            entries.add(new ProductionPackageReceipt.Entry(ProductionPackageReceipt.ROLE_MANIFEST, "", manifestDigest));
            ProductionPackageReceipt receipt = new ProductionPackageReceipt(
                    snapshot.exportId,
                    snapshot.snapshotSha256,
                    hashing.sizeBytes(),
                    hashing.crc32(),
                    hashing.sha256(),
                    completedAt,
                    entries);
            // The manifest step reports 100 only after the receipt exists.
            if (progress != null) progress.onProgress(done, total, MANIFEST_NAME, 100);
            return receipt;
        } finally {
            // If the archive was opened but not closed, closing it also closes the caller's
            // stream; if it was never opened, the stream is closed directly. Either way, out is
            // closed on every exit once the try is entered.
            if (zip != null && !zipClosed) {
                try { zip.close(); } catch (IOException ignored) {}
            } else if (zip == null) {
                try { out.close(); } catch (IOException ignored) {}
            }
            // Files are deleted one by one and then the whole staging tree, which also removes a
            // temp file created before its Staged record was added.
            for (Staged s : staged) deleteQuietly(s.file);
            deleteQuietly(report);
            deleteTree(staging);
        }
    }

    /**
     * The first repeated output name is reported; the report name is reserved only when hasReport
     * is true, matching the case in which writeZip writes the report.
     */
    private static void validateEntryNames(ProductionPackagePlan plan, boolean hasReport) {
        Set<String> names = new HashSet<>();
        for (ProductionOutputPlan out : plan.outputs()) {
            if (!names.add(out.fileName)) throw new IllegalArgumentException("duplicate ZIP entry: " + out.fileName);
        }
        if (hasReport && !names.add(REPORT_NAME)) throw new IllegalArgumentException("reserved ZIP entry collision: " + REPORT_NAME);
        if (!names.add(MANIFEST_NAME)) throw new IllegalArgumentException("reserved ZIP entry collision: " + MANIFEST_NAME);
    }

    /**
     * Replaces each character outside ASCII letters, digits, '_' and '-' with '_', so "exp/1 2"
     * gives "exp_1_2"; null or an empty id gives "export".
     */
    private static String safeId(String value) {
        String clean = value == null ? "" : value.replaceAll("[^A-Za-z0-9_-]", "_");
        return clean.isEmpty() ? "export" : clean;
    }

    private static List<ProductionFileDigest> digests(List<Staged> staged) {
        ArrayList<ProductionFileDigest> out = new ArrayList<>();
        for (Staged s : staged) out.add(s.digest);
        return out;
    }
    /**
     * Reads the file in 64 KiB blocks, feeding CRC-32 and SHA-256 in one pass; the size is the
     * count of bytes actually read.
     */
    private static ProductionFileDigest digest(String name, File file) throws IOException {
        CRC32 crc = new CRC32();
        MessageDigest sha = sha256Digest();
        byte[] buf = new byte[64 * 1024];
        long size = 0L;
        try (InputStream in = new FileInputStream(file)) {
            int n;
            while ((n = in.read(buf)) != -1) {
                if (n <= 0) continue;
                crc.update(buf, 0, n);
                sha.update(buf, 0, n);
                size += n;
            }
        }
        return new ProductionFileDigest(name, size, crc.getValue(), hex(sha.digest()));
    }

    /**
     * In-memory variant that yields the same digest as the file variant for the same bytes.
     */
    private static ProductionFileDigest digest(String name, byte[] bytes) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        MessageDigest sha = sha256Digest();
        sha.update(bytes);
        return new ProductionFileDigest(name, bytes.length, crc.getValue(), hex(sha.digest()));
    }

    /**
     * A missing algorithm is raised as an IOException, so callers handle a single checked type.
     */
    private static MessageDigest sha256Digest() throws IOException {
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException ex) { throw new IOException("Brak SHA-256", ex); }
    }

    /**
     * Writes two lowercase hex digits per byte, masking with 0xff so negative bytes do not
     * sign-extend; a 32-byte SHA-256 becomes 64 characters.
     */
    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return sb.toString();
    }


    /**
     * The precomputed digest must match this file exactly: for STORED entries, ZipOutputStream
     * compares the written byte count and CRC with the declared values when the entry is closed,
     * and it throws on a mismatch.
     */
    private static void putStored(ZipOutputStream zip, ProductionFileDigest d, File file) throws IOException {
        zip.putNextEntry(entry(d));
        byte[] buf = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(file)) {
            int n;
            while ((n = in.read(buf)) != -1) if (n > 0) zip.write(buf, 0, n);
        }
        zip.closeEntry();
    }

    private static void putStored(ZipOutputStream zip, ProductionFileDigest d, byte[] bytes) throws IOException {
        zip.putNextEntry(entry(d));
        zip.write(bytes);
        zip.closeEntry();
    }

    /**
     * STORED entries need the size, compressed size and CRC set before putNextEntry, and with no
     * compression the two sizes are equal. The fixed time keeps headers independent of when the
     * export ran.
     */
    private static ZipEntry entry(ProductionFileDigest d) {
        ZipEntry e = new ZipEntry(d.fileName);
        e.setMethod(ZipEntry.STORED);
        e.setSize(d.sizeBytes);
        e.setCompressedSize(d.sizeBytes);
        e.setCrc(d.crc32);
        e.setTime(0L);
        return e;
    }

    /**
     * Falls back to deleteOnExit when immediate deletion fails.
     */
    private static void deleteQuietly(File f) {
        if (f != null && f.exists() && !f.delete()) f.deleteOnExit();
    }

    /**
     * Children are deleted first because File.delete removes only empty directories; when
     * listFiles returns null, only the directory itself is attempted.
     */
    private static void deleteTree(File dir) {
        if (dir == null || !dir.exists()) return;
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) {
            if (f.isDirectory()) deleteTree(f);
            else deleteQuietly(f);
        }
        deleteQuietly(dir);
    }

    /**
     * The PNG and TIFF writers report their own percentages, while the other formats report 10
     * before writing and 100 after. An unknown format throws, and the exception leaves writeZip
     * after cleanup.
     */
    private static void writeOne(ProductionOutputPlan p, OutputStream out, IntConsumer itemProgress) throws IOException {
        switch (p.request.profile.format) {
            case PNG: ProductionPngWriter.write(p, out, itemProgress); break;
            case TIFF: ProductionTiffWriter.write(p, out, itemProgress); break;
            case SVG:
                if (itemProgress != null) itemProgress.accept(10);
                ProductionSvgWriter.write(p, out);
                if (itemProgress != null) itemProgress.accept(100);
                break;
            case PDF:
                if (itemProgress != null) itemProgress.accept(10);
                ProductionPdfWriter.write(p, out);
                if (itemProgress != null) itemProgress.accept(100);
                break;
            case DXF:
                if (itemProgress != null) itemProgress.accept(10);
                ProductionDxfWriter.write(p, out);
                if (itemProgress != null) itemProgress.accept(100);
                break;
            case EPS:
                if (itemProgress != null) itemProgress.accept(10);
                ProductionEpsWriter.write(p, out);
                if (itemProgress != null) itemProgress.accept(100);
                break;
            default: throw new IllegalArgumentException("Unsupported format: " + p.request.profile.format);
        }
    }
    /**
     * Counts and hashes each byte only after the underlying write returns, so bytes from a write
     * that throws are not counted.
     */
    private static final class HashingOutputStream extends FilterOutputStream {
        private final CRC32 crc = new CRC32();
        private final MessageDigest sha = sha256Digest();
        private long size;
        private String finalSha;

        HashingOutputStream(OutputStream out) throws IOException { super(out); }

        @Override public void write(int oneByte) throws IOException {
            out.write(oneByte);
            sha.update((byte) oneByte);
            crc.update(oneByte);
            size++;
        }

        /**
         * FilterOutputStream's default forwards a block one byte at a time; this override passes
         * it through whole and hashes it once, and write(byte[]) also lands here.
         */
        @Override public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            if (len > 0) {
                sha.update(b, off, len);
                crc.update(b, off, len);
                size += len;
            }
        }

        long sizeBytes() { return size; }
        long crc32() { return crc.getValue(); }
        /**
         * MessageDigest.digest() resets the digest, so the first result is cached to keep repeated
         * calls equal; calling it before the last write would freeze an incomplete hash.
         */
        String sha256() {
            if (finalSha == null) finalSha = hex(sha.digest());
            return finalSha;
        }
    }
    /**
     * Ties a staged temp file to its asset id, which the receipt uses, and to the digest
     * precomputed from it.
     */
    private static final class Staged {
        final String itemId;
        final String name;
        final File file;
        final ProductionFileDigest digest;
        Staged(String itemId, String name, File file, ProductionFileDigest digest) {
            this.itemId = itemId;
            this.name = name;
            this.file = file;
            this.digest = digest;
        }
    }
}

/*
 * Renders a package plan and its export snapshot reference as line-oriented key=value text. The
 * text has a fixed header block, one numbered section per planned output in plan order, and an
 * optional [REPORT] section. Byte counts and checksums for each item are looked up by file name in
 * the supplied digests, and only names that have a digest get checksum lines. Free-text values go
 * through a single-line cleaner so that no value can break the line structure.
 */
package pl.callerix.app;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ProductionManifest {
    private ProductionManifest() {}

    /**
     * Convenience form with no digests and no report: it uses a legacy snapshot with the fixed id
     * "legacy-export", so item sections carry no bytes, crc32 or sha256 lines.
     */
    public static String build(ProductionPackagePlan plan) {
        return build(plan, ProductionExportSnapshotRef.legacy("legacy-export"), Collections.<ProductionFileDigest>emptyList(), null);
    }

    /**
     * Wraps a bare export id as a legacy snapshot reference and delegates; digests and the report
     * behave as in the main overload.
     */
    public static String build(ProductionPackagePlan plan, String exportId, List<ProductionFileDigest> fileDigests, ProductionFileDigest reportDigest) {
        return build(plan, ProductionExportSnapshotRef.legacy(exportId), fileDigests, reportDigest);
    }

    /**
     * The plan and snapshot are required and checked first, while fileDigests and reportDigest may
     * each be null.
     */
    public static String build(ProductionPackagePlan plan, ProductionExportSnapshotRef snapshot, List<ProductionFileDigest> fileDigests, ProductionFileDigest reportDigest) {
        if (plan == null) throw new IllegalArgumentException("plan required");
        if (snapshot == null) throw new IllegalArgumentException("snapshot required");
        // Insertion-ordered map from file name to digest; null list elements are skipped, and when
        // two digests share a name the later one wins.
        Map<String, ProductionFileDigest> byName = new LinkedHashMap<>();
        if (fileDigests != null) for (ProductionFileDigest d : fileDigests) if (d != null) byName.put(d.fileName, d);
        StringBuilder s = new StringBuilder(4096);
        s.append("MKS3 PRODUCTION MANIFEST\n");
        s.append("export_id=").append(clean(snapshot.exportId)).append('\n');
        s.append("build_id=").append(clean(snapshot.buildId)).append('\n');
        s.append("snapshot_sha256=").append(clean(snapshot.snapshotSha256)).append('\n');
        s.append("snapshot_items=").append(snapshot.itemCount).append('\n');
        s.append("snapshot_created_at=").append(snapshot.createdAt).append('\n');
        s.append("units=mm\n");
        s.append("zip_role=container_only\n");
        s.append("zip_method=STORED\n");
        s.append("zip_compression=NONE\n");
        s.append("zip_digest=stored_in_export_session_database\n");
        // items= counts every planned output, and the loop below emits exactly that many sections;
        // the extra newline leaves a blank line before the first section.
        s.append("items=").append(plan.outputs().size()).append("\n\n");

        // Section numbers are 1-based and follow the plan's output order, so three outputs give
        // [1], [2] and [3].
        int index = 1;
        for (ProductionOutputPlan p : plan.outputs()) {
            ProductionExportRequest r = p.request;
            ProductionFileDigest d = byName.get(p.fileName);
            s.append('[').append(index++).append("]\n");
            s.append("file=").append(p.fileName).append('\n');
            s.append("label=").append(clean(r.displayName)).append('\n');
            s.append("asset=").append(r.asset.id).append('\n');
            s.append("kind=").append(r.asset.kind).append('\n');
            s.append("width_mm=").append(mm(r.asset.widthMm)).append('\n');
            s.append("height_mm=").append(mm(r.asset.heightMm)).append('\n');
            s.append("format=").append(r.profile.format).append('\n');
            // Non-raster formats always report dpi=0, so a DPI stored in a vector profile never
            // reaches the manifest.
            s.append("dpi=").append(r.profile.isRaster() ? r.profile.dpi : 0).append('\n');
            s.append("technology=").append(r.profile.technology).append('\n');
            s.append("color_mode=").append(r.profile.colorMode).append('\n');
            s.append("underbase_mode=").append(clean(r.underbaseMode)).append('\n');
            s.append("bounding_area_mm2=").append(r.boundingAreaMm2).append('\n');
            s.append("geometry_basis=").append(clean(r.geometryBasis)).append('\n');
            s.append("ruleset_id=").append(clean(r.ruleSetId)).append('\n');
            s.append("rule_min_mm=").append(r.ruleMinMm).append('\n');
            s.append("rule_recommended_mm=").append(r.ruleRecommendedMm).append('\n');
            s.append("rule_max_mm=").append(r.ruleMaxMm).append('\n');
            s.append("rule_source=").append(clean(r.ruleSource)).append('\n');
            s.append("rule_source_uri=").append(clean(r.ruleSourceUri)).append('\n');
            s.append("rule_authority_scope=").append(clean(r.ruleAuthorityScope)).append('\n');
            s.append("verification_status=").append(clean(r.verificationStatus)).append('\n');
            s.append("max_area_mm2=").append(r.maxAreaMm2).append('\n');
            s.append("area_check_status=").append(clean(r.areaCheckStatus)).append('\n');
            // Images are fingerprinted by their source hash and pixel size; every other kind
            // records the hash of its frozen vector outline instead.
            if (r.asset.kind == ProductionAssetSpec.Kind.IMAGE) {
                s.append("source_sha256=").append(clean(r.sourceImageSha256)).append('\n');
                s.append("source_width_px=").append(r.sourceWidthPx).append('\n');
                s.append("source_height_px=").append(r.sourceHeightPx).append('\n');
            } else {
                s.append("frozen_vector_sha256=").append(clean(r.frozenVectorSha256)).append('\n');
            }
            s.append("valid=").append(p.validation.valid).append('\n');
            s.append("validation=").append(clean(p.validation.message)).append('\n');
            // Checksum lines appear only when a digest with exactly this file name was supplied.
            if (d != null) {
                s.append("bytes=").append(d.sizeBytes).append('\n');
                s.append("crc32=").append(d.crc32Hex()).append('\n');
                s.append("sha256=").append(d.sha256).append('\n');
            }
            s.append('\n');
        }
        // The report section is unnumbered and is not counted in items=.
        if (reportDigest != null) {
            s.append("[REPORT]\n");
            s.append("file=").append(reportDigest.fileName).append('\n');
            s.append("bytes=").append(reportDigest.sizeBytes).append('\n');
            s.append("crc32=").append(reportDigest.crc32Hex()).append('\n');
            s.append("sha256=").append(reportDigest.sha256).append('\n');
        }
        return s.toString();
    }

    /**
     * Maps null to an empty string, turns CR and LF into spaces and trims, so "Logo\r\nA " becomes
     * "Logo  A" and stays on its own line.
     */
    private static String clean(String v) { return v == null ? "" : v.replace('\r', ' ').replace('\n', ' ').trim(); }
    /**
     * Rounds millimetres to the nearest whole number, with halves going up, and clamps negatives
     * to zero: 12.5 gives "13", 12.4 gives "12" and -3.0 gives "0".
     */
    private static String mm(double v) { return Long.toString(Math.max(0L, Math.round(v))); }
}

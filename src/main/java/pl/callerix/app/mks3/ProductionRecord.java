/*
 * Holds one compiled production record that cannot be built in an inconsistent state: the
 * constructor normalises every input, then calls `validate`, which throws
 * `IllegalArgumentException` at the first broken rule. Validation cross-checks technology, colour
 * and underbase against the technology policy, the chosen size against the frozen rule range, and
 * dpi against raster or vector format. For image records it recomputes geometry from source
 * pixels; for text and number records it decodes and verifies the frozen vector snapshot. Schema
 * version and compiler id come from constants, not arguments.
 */
package pl.callerix.app.mks3;

import java.util.Locale;

import pl.callerix.app.ProductionPhysicalGeometry;
import pl.callerix.app.ProductionRasterPolicy;
import pl.callerix.app.ProductionVectorSnapshot;

/** Immutable compiled production record (schema V5). */
final class ProductionRecord {
    /**
     * Both constants are stamped into every record by the constructor, whatever the caller passes.
     */
    static final int SCHEMA_VERSION = 5;
    static final String COMPILER_ID = "MKS3_PRODUCTION_COMPILER_V5";

    final int recordSchemaVersion;
    final String buildId; final String itemId; final String title; final String kind;
    final String content; final String sourceUri; final String sourceSha256;
    final int sourceWidthPx; final int sourceHeightPx;
    final String technology; final String format; final String colorMode;
    final String underbaseMode; final String colorHex;
    final String fontFamily; final String fontStyle;
    final String frozenVectorPath; final String frozenVectorSha256;
    final int selectedSizeMm; final int widthMm; final int heightMm; final int boundingAreaMm2;
    final String geometryBasis;
    final int dpi;
    final String rulesetId; final int ruleMinMm; final int ruleRecommendedMm; final int ruleMaxMm;
    final String ruleSourceLevel; final String ruleSourceNote; final String ruleSourceUri;
    final String ruleAuthorityScope; final int maxAreaMm2; final String areaSourceLevel;
    final String areaSourceNote; final String areaSourceUri;
    final String areaAuthorityScope; final String areaCheckStatus;
    final String verificationStatus; final long ruleVerifiedAt;
    final String validationStatus; final String validationMessage;
    final boolean ready; final String compilerId; final long compiledAt;

    /**
     * Codes and identifiers go through `clean` (trimmed, null to ""). Free text, URIs and notes go
     * through `nz` (null to "" but whitespace kept). `validate` runs last because it reads every
     * field.
     */
    ProductionRecord(String buildId, String itemId, String title, String kind, String content,
                     String sourceUri, String sourceSha256, int sourceWidthPx, int sourceHeightPx,
                     String technology, String format, String colorMode, String underbaseMode,
                     String colorHex, String fontFamily, String fontStyle,
                     String frozenVectorPath, String frozenVectorSha256,
                     int selectedSizeMm, int widthMm, int heightMm, int boundingAreaMm2,
                     String geometryBasis, int dpi,
                     String rulesetId, int ruleMinMm, int ruleRecommendedMm, int ruleMaxMm,
                     String ruleSourceLevel, String ruleSourceNote, String ruleSourceUri,
                     String ruleAuthorityScope,
                     int maxAreaMm2, String areaSourceLevel, String areaSourceNote,
                     String areaSourceUri, String areaAuthorityScope, String areaCheckStatus,
                     String verificationStatus, long ruleVerifiedAt,
                     String validationStatus, String validationMessage,
                     boolean ready, long compiledAt) {
        this.recordSchemaVersion = SCHEMA_VERSION;
        this.buildId = clean(buildId); this.itemId = clean(itemId); this.title = clean(title);
        this.kind = clean(kind); this.content = nz(content);
        // Hashes are trimmed and lowercased with `Locale.ROOT`, so the stored form does not depend
        // on the default locale; for example "AB12…" is stored as "ab12…".
        this.sourceUri = nz(sourceUri); this.sourceSha256 = clean(sourceSha256).toLowerCase(Locale.ROOT);
        this.sourceWidthPx = sourceWidthPx; this.sourceHeightPx = sourceHeightPx;
        this.technology = clean(technology); this.format = clean(format);
        this.colorMode = clean(colorMode); this.underbaseMode = clean(underbaseMode);
        this.colorHex = clean(colorHex); this.fontFamily = clean(fontFamily); this.fontStyle = clean(fontStyle);
        this.frozenVectorPath = nz(frozenVectorPath); this.frozenVectorSha256 = clean(frozenVectorSha256).toLowerCase(Locale.ROOT);
        this.selectedSizeMm = selectedSizeMm; this.widthMm = widthMm; this.heightMm = heightMm;
        this.boundingAreaMm2 = boundingAreaMm2; this.geometryBasis = clean(geometryBasis); this.dpi = dpi;
        this.rulesetId = clean(rulesetId); this.ruleMinMm = ruleMinMm; this.ruleRecommendedMm = ruleRecommendedMm;
        this.ruleMaxMm = ruleMaxMm; this.ruleSourceLevel = clean(ruleSourceLevel);
        this.ruleSourceNote = nz(ruleSourceNote); this.ruleSourceUri = nz(ruleSourceUri);
        this.ruleAuthorityScope = nz(ruleAuthorityScope);
        this.maxAreaMm2 = maxAreaMm2; this.areaSourceLevel = clean(areaSourceLevel);
        this.areaSourceNote = nz(areaSourceNote); this.areaSourceUri = nz(areaSourceUri);
        this.areaAuthorityScope = nz(areaAuthorityScope); this.areaCheckStatus = clean(areaCheckStatus);
        this.verificationStatus = clean(verificationStatus); this.ruleVerifiedAt = ruleVerifiedAt;
        this.validationStatus = clean(validationStatus); this.validationMessage = nz(validationMessage);
        this.ready = ready; this.compilerId = COMPILER_ID; this.compiledAt = compiledAt;
        validate();
    }

    /**
     * `validate` already forces `ready` to agree with a "READY" status, so for any constructed
     * instance this equals `ready`.
     */
    boolean isReady() { return ready && "READY".equals(validationStatus); }

    /**
     * Required-text checks come first so that `technology` is non-blank before it is looked up in
     * the policy.
     */
    private void validate() {
        require(buildId, "buildId"); require(itemId, "itemId"); require(title, "title"); require(kind, "kind");
        require(technology, "technology"); require(format, "format"); require(colorMode, "colorMode");
        ProductionTechnologyPolicy.Tech tech = ProductionTechnologyPolicy.require(technology);
        if (!tech.supportsColor(colorMode)) throw new IllegalArgumentException("colorMode not allowed for technology");
        // Where the technology uses an underbase, the mode must be present and supported;
        // otherwise it must be empty, so no leftover value survives.
        if (tech.underbaseApplicable()) {
            require(underbaseMode, "underbaseMode");
            if (!tech.supportsUnderbase(underbaseMode)) throw new IllegalArgumentException("underbaseMode not allowed for technology");
        } else if (!underbaseMode.isEmpty()) throw new IllegalArgumentException("underbaseMode must be empty when not applicable");
        require(rulesetId, "rulesetId"); require(ruleSourceLevel, "ruleSourceLevel");
        require(verificationStatus, "verificationStatus"); require(validationStatus, "validationStatus");
        // Kind must match exactly in upper case; "image" is rejected because `clean` only trims.
        if (!"IMAGE".equals(kind) && !"TEXT".equals(kind) && !"NUMBER".equals(kind)) {
            throw new IllegalArgumentException("unsupported production kind: " + kind);
        }
        if (selectedSizeMm <= 0 || widthMm <= 0 || heightMm <= 0) {
            throw new IllegalArgumentException("production dimensions must be positive full mm");
        }
        if (widthMm > ProductionPhysicalGeometry.MAX_LINEAR_MM || heightMm > ProductionPhysicalGeometry.MAX_LINEAR_MM) throw new IllegalArgumentException("production envelope exceeds technical limit");
        // The chosen size is the final height: selected 40 with height 40 passes, while height 41
        // throws.
        if (selectedSizeMm != heightMm) throw new IllegalArgumentException("selectedSizeMm must equal final heightMm");
        if (boundingAreaMm2 <= 0) throw new IllegalArgumentException("boundingAreaMm2 must be > 0");
        require(geometryBasis, "geometryBasis");
        // The range must satisfy 0 < min ≤ recommended ≤ max, so 10/30/80 passes and 10/5/80
        // throws. Selected size is then checked inclusively, so 80 passes and 81 throws.
        if (ruleMinMm <= 0 || ruleRecommendedMm < ruleMinMm || ruleMaxMm < ruleRecommendedMm) {
            throw new IllegalArgumentException("invalid frozen rule range");
        }
        if (selectedSizeMm < ruleMinMm || selectedSizeMm > ruleMaxMm) {
            throw new IllegalArgumentException("selected size outside frozen rule range");
        }
        if (maxAreaMm2 < 0) throw new IllegalArgumentException("maxAreaMm2 cannot be negative");
        // Zero is accepted without an area source; any positive limit requires one.
        if (maxAreaMm2 > 0 && areaSourceLevel.isEmpty()) throw new IllegalArgumentException("area limit requires area source");
        if (compiledAt <= 0L) throw new IllegalArgumentException("compiledAt required");
        // Only the exact formats "PNG" and "TIFF" count as raster and need dpi inside the
        // `ProductionRasterPolicy` bounds inclusive. Every other format is treated as vector and
        // must carry dpi 0.
        boolean raster = "PNG".equals(format) || "TIFF".equals(format);
        if (raster && (dpi < ProductionRasterPolicy.MIN_DPI || dpi > ProductionRasterPolicy.MAX_DPI)) throw new IllegalArgumentException("raster dpi must be 150..1200");
        if (!raster && dpi != 0) throw new IllegalArgumentException("vector production record must use dpi=0");
        // An image record needs a source URI, a hash and positive pixel bounds, and must carry no
        // vector snapshot.
        if ("IMAGE".equals(kind)) {
            require(sourceUri, "sourceUri"); requireSha256(sourceSha256);
            if (sourceWidthPx <= 0 || sourceHeightPx <= 0) {
                throw new IllegalArgumentException("image source pixel bounds required");
            }
            if (!frozenVectorPath.isEmpty() || !frozenVectorSha256.isEmpty()) {
                throw new IllegalArgumentException("image record cannot contain text vector snapshot");
            }
            // Geometry is recomputed from height and source pixels. Width, height, area and basis
            // name must all match exactly, so callers must derive the dimensions with the same
            // helper.
            ProductionPhysicalGeometry.Geometry expected = ProductionPhysicalGeometry
                    .imageByHeight(heightMm, sourceWidthPx, sourceHeightPx);
            if (widthMm != expected.widthMm || heightMm != expected.heightMm
                    || boundingAreaMm2 != expected.boundingAreaMm2
                    || !geometryBasis.equals(expected.basis.name())) {
                throw new IllegalArgumentException("frozen image geometry does not match production source");
            }
        } else {
            // Covers TEXT and NUMBER. Content must not be blank, though it is stored untrimmed.
            // Hash, font and vector snapshot are required and pixel bounds must be zero.
            if (content.trim().isEmpty()) throw new IllegalArgumentException("text content required");
            requireSha256(sourceSha256); require(fontFamily, "fontFamily"); require(fontStyle, "fontStyle");
            require(frozenVectorPath, "frozenVectorPath"); requireSha256(frozenVectorSha256);
            if (sourceWidthPx != 0 || sourceHeightPx != 0) {
                throw new IllegalArgumentException("text record cannot contain source bitmap bounds");
            }
            if (!ProductionPhysicalGeometry.Basis.TEXT_OUTLINE_BOUNDS.name().equals(geometryBasis)) {
                throw new IllegalArgumentException("text record requires TEXT_OUTLINE_BOUNDS geometry");
            }
            // Any exception from decoding or hash verification propagates out of the constructor,
            // so no record is created.
            ProductionVectorSnapshot.decodeAndVerify(frozenVectorPath, frozenVectorSha256, widthMm, heightMm);
        }
        if (ready != "READY".equals(validationStatus)) throw new IllegalArgumentException("ready flag and validationStatus disagree");
    }

    /**
     * Trims before testing, so it also rejects whitespace-only values in fields that `nz` left
     * untrimmed, such as a `sourceUri` of "  ".
     */
    private static void require(String value, String name) {
        if (value == null || value.trim().isEmpty()) throw new IllegalArgumentException(name + " required");
    }

    /**
     * `matches` tests the whole string: exactly 64 hex digits in either case, so the empty string
     * fails.
     */
    private static void requireSha256(String value) {
        if (value == null || !value.matches("[0-9a-fA-F]{64}")) {
            throw new IllegalArgumentException("sourceSha256 must be a 64-char SHA-256");
        }
    }

    /**
     * `clean` trims and maps null to ""; `nz` maps null to "" but keeps the text as given.
     */
    private static String clean(String s) { return s == null ? "" : s.trim(); }
    private static String nz(String s) { return s == null ? "" : s; }
}

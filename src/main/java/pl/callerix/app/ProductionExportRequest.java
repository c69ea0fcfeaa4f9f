/*
 * Holds one validated, normalised export job: the asset and profile, a sanitised output base name,
 * and either a fingerprint of the source image or a frozen text vector snapshot, plus area and
 * rule fields. All checks run in the full constructor, so any instance that exists has already
 * passed them. Null strings become empty and hashes are lowercased. ProductionImageSource.open
 * later compares the image file on disk against the stored hash and pixel size.
 */
package pl.callerix.app;

import java.util.Locale;

public final class ProductionExportRequest {
    public final ProductionAssetSpec asset;
    public final ProductionExportProfile profile;
    public final String baseFileName;
    public final String displayName;
    public final String textValue;
    public final String sourceImageUri;
    public final String sourceImageSha256;
    public final int sourceWidthPx;
    public final int sourceHeightPx;
    /**
     * Stored exactly as passed; no range check is applied to the colour value.
     */
    public final int argb;
    public final String frozenVectorPath;
    public final String frozenVectorSha256;
    public final String underbaseMode;
    /**
     * Must be zero or more; this is checked only after the image and vector checks have run.
     */
    public final int boundingAreaMm2;
    public final String geometryBasis;
    public final String ruleSetId;
    public final int ruleMinMm;
    public final int ruleRecommendedMm;
    public final int ruleMaxMm;
    public final String ruleSource;
    public final String ruleSourceUri;
    public final String ruleAuthorityScope;
    /**
     * maxAreaMm2 and the two status strings are copied without validation, and null statuses
     * become empty.
     */
    public final int maxAreaMm2;
    public final String areaCheckStatus;
    public final String verificationStatus;

    public ProductionExportRequest(
            ProductionAssetSpec asset,
            ProductionExportProfile profile,
            String baseFileName,
            String textValue,
            String sourceImageUri,
            int argb
    ) {
        // Passes the asset id as the display name, or an empty string when asset is null, which
        // the full constructor then rejects. Every fingerprint, snapshot and rule field is set to
        // zero or empty.
        this(asset, profile, baseFileName, asset == null ? "" : asset.id,
                textValue, sourceImageUri, "", 0, 0, argb,
                "", "", "", 0,
                "",
                "", 0, 0, 0, "", "", "",
                0, "", "");
    }

    public ProductionExportRequest(
            ProductionAssetSpec asset,
            ProductionExportProfile profile,
            String baseFileName,
            String displayName,
            String textValue,
            String sourceImageUri,
            String sourceImageSha256,
            int sourceWidthPx,
            int sourceHeightPx,
            int argb,
            String frozenVectorPath,
            String frozenVectorSha256,
            String underbaseMode,
            int boundingAreaMm2,
            String geometryBasis,
            String ruleSetId,
            int ruleMinMm,
            int ruleRecommendedMm,
            int ruleMaxMm,
            String ruleSource,
            String ruleSourceUri,
            String ruleAuthorityScope,
            int maxAreaMm2,
            String areaCheckStatus,
            String verificationStatus
    ) {
        if (asset == null) throw new IllegalArgumentException("asset required");
        if (profile == null) throw new IllegalArgumentException("profile required");
        if (baseFileName == null || baseFileName.trim().isEmpty()) {
            throw new IllegalArgumentException("baseFileName required");
        }
        // A positive recommended value must lie between min and max inclusive. Example: min 10,
        // rec 20, max 30 passes. Min 10, rec 5, max 30 fails. Max 0 with rec 0 skips both range
        // tests, but max 0 with any positive rec fails, because rec is then greater than max.
        if (ruleMinMm < 0 || ruleRecommendedMm < 0 || ruleMaxMm < 0
                || (ruleMaxMm > 0 && ruleMinMm > ruleMaxMm)
                || (ruleRecommendedMm > 0 && (ruleRecommendedMm < ruleMinMm || ruleRecommendedMm > ruleMaxMm))) {
            throw new IllegalArgumentException("invalid rule range");
        }
        this.asset = asset;
        this.profile = profile;
        // Sanitised before the constructor reads any other argument, so a name that sanitises to
        // empty throws even if everything else is valid.
        this.baseFileName = sanitize(baseFileName);
        // Falls back to the asset id when the display name is null or blank; otherwise the trimmed
        // value is stored.
        this.displayName = nz(displayName).trim().isEmpty() ? asset.id : displayName.trim();
        this.textValue = nz(textValue);
        this.sourceImageUri = nz(sourceImageUri);
        // Lowercasing here lets the later pattern check accept a hash given in upper case.
        this.sourceImageSha256 = nz(sourceImageSha256).trim().toLowerCase(Locale.ROOT);
        this.sourceWidthPx = sourceWidthPx;
        this.sourceHeightPx = sourceHeightPx;
        this.argb = argb;
        this.frozenVectorPath = nz(frozenVectorPath);
        this.frozenVectorSha256 = nz(frozenVectorSha256).trim().toLowerCase(Locale.ROOT);
        this.underbaseMode = nz(underbaseMode).trim();
        this.boundingAreaMm2 = boundingAreaMm2;
        this.geometryBasis = nz(geometryBasis).trim();
        // Image and text requests exclude each other. An image needs a 64-digit hex hash and
        // positive width and height, with no vector snapshot. Any other kind needs a vector path,
        // with zero dimensions and no image hash.
        if (asset.kind == ProductionAssetSpec.Kind.IMAGE) {
            if (!this.frozenVectorPath.isEmpty() || !this.frozenVectorSha256.isEmpty()) {
                throw new IllegalArgumentException("image request cannot contain text vector snapshot");
            }
            if (!this.sourceImageSha256.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException("image source SHA-256 required");
            }
            if (sourceWidthPx <= 0 || sourceHeightPx <= 0) {
                throw new IllegalArgumentException("image source dimensions required");
            }
        } else {
            if (!this.sourceImageSha256.isEmpty() || sourceWidthPx != 0 || sourceHeightPx != 0) {
                throw new IllegalArgumentException("text request cannot contain image source fingerprint");
            }
            if (this.frozenVectorPath.isEmpty()) {
                throw new IllegalArgumentException("text vector snapshot required");
            }
            // Checks the snapshot against the asset's width and height in millimetres. Only
            // whether it throws matters here, because nothing from the call is stored.
            ProductionVectorSnapshot.decodeAndVerify(
                    this.frozenVectorPath,
                    this.frozenVectorSha256,
                    asset.widthMm,
                    asset.heightMm
            );
        }
        if (boundingAreaMm2 < 0) throw new IllegalArgumentException("boundingAreaMm2 cannot be negative");
        this.ruleSetId = nz(ruleSetId);
        this.ruleMinMm = ruleMinMm;
        this.ruleRecommendedMm = ruleRecommendedMm;
        this.ruleMaxMm = ruleMaxMm;
        this.ruleSource = nz(ruleSource);
        this.ruleSourceUri = nz(ruleSourceUri);
        this.ruleAuthorityScope = nz(ruleAuthorityScope);
        this.maxAreaMm2 = maxAreaMm2;
        this.areaCheckStatus = nz(areaCheckStatus);
        this.verificationStatus = nz(verificationStatus);
    }

    /**
     * Appends the profile format's enum name in lower case. Example: base "my_logo_v2_.png" with
     * format PNG gives "my_logo_v2_.png.png".
     */
    public String outputFileName() {
        return baseFileName + "." + profile.format.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Trims and lowercases, replaces each run of characters outside a-z, 0-9, dot, underscore and
     * hyphen with one underscore, collapses repeated underscores, then strips them from both ends.
     * Example: " My Logo (v2)!.PNG " becomes "my_logo_v2_.png". An input such as "___" reduces to
     * empty and throws.
     */
    private static String sanitize(String name) {
        String s = name.trim().toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9._-]+", "_")
                .replaceAll("_+", "_");
        while (s.startsWith("_")) s = s.substring(1);
        while (s.endsWith("_")) s = s.substring(0, s.length() - 1);
        if (s.isEmpty()) throw new IllegalArgumentException("invalid baseFileName");
        return s;
    }

    /**
     * Turns null into an empty string so that every String field is non-null.
     */
    private static String nz(String s) {
        return s == null ? "" : s;
    }
}

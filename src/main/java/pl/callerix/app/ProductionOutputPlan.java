/*
 * Turns one export request into a plan that pairs it with a geometry plan, a validation result and
 * the derived output file name; validation runs once at creation, and isReady() only reports the
 * stored result.
 */
package pl.callerix.app;

public final class ProductionOutputPlan {
    public final ProductionExportRequest request;
    public final ProductionFilePlan geometry;
    public final ProductionValidation.Result validation;
    public final String fileName;

    private ProductionOutputPlan(ProductionExportRequest request, ProductionFilePlan geometry, ProductionValidation.Result validation) {
        this.request = request;
        this.geometry = geometry;
        this.validation = validation;
        this.fileName = request.outputFileName();
    }

    public static ProductionOutputPlan create(ProductionExportRequest request) {
        if (request == null) throw new IllegalArgumentException("request required");
        // Format rules run first, and each later check runs only while the result is still valid,
        // so the message kept is the one from the first failing check.
        ProductionValidation.Result v = ProductionFormatRules.validate(request.asset, request.profile);
        if (v.valid && request.asset.kind == ProductionAssetSpec.Kind.IMAGE && request.sourceImageUri.trim().isEmpty()) v = ProductionValidation.Result.fail("Brak grafiki źródłowej");
        // The fingerprint must be exactly 64 lowercase hex characters; uppercase hex fails here.
        if (v.valid && request.asset.kind == ProductionAssetSpec.Kind.IMAGE && !request.sourceImageSha256.matches("[0-9a-f]{64}")) v = ProductionValidation.Result.fail("Brak fingerprintu grafiki źródłowej");
        if (v.valid && request.asset.kind != ProductionAssetSpec.Kind.IMAGE && request.textValue.trim().isEmpty()) v = ProductionValidation.Result.fail("Brak tekstu / numeru");
        if (v.valid && request.asset.kind != ProductionAssetSpec.Kind.IMAGE) {
            // Any exception from decoding the frozen outline or checking it against its hash and
            // the asset's millimetre size becomes a failed result that carries the exception
            // message.
            try { ProductionVectorSnapshot.decodeAndVerify(request.frozenVectorPath, request.frozenVectorSha256, request.asset.widthMm, request.asset.heightMm); }
            catch (Exception e) { v = ProductionValidation.Result.fail("Niespójny zamrożony obrys: " + e.getMessage()); }
        }
        // The geometry plan is built even when validation failed, so an invalid plan still carries
        // geometry.
        ProductionFilePlan g = ProductionFilePlan.create(request.asset, request.profile.format, request.profile.dpi);
        return new ProductionOutputPlan(request, g, v);
    }

    public boolean isReady() { return validation.valid; }
}

/*
 * Follows the same flow as the DXF writer, but for EPS: check the format and asset kind, decode
 * the frozen path, then write bytes that also use the request's argb value.
 */
package pl.callerix.app;

import java.io.IOException;
import java.io.OutputStream;

/** Writes a vector asset as EPS. */
public final class ProductionEpsWriter {
    private ProductionEpsWriter() {}

    public static void write(ProductionOutputPlan plan, OutputStream out) throws IOException {
        if (plan == null || plan.request.profile.format != ProductionAssetSpec.Format.EPS)
            throw new IllegalArgumentException("EPS plan required");
        // Images are refused before decoding, so nothing reaches the stream when this check fails.
        if (plan.request.asset.kind == ProductionAssetSpec.Kind.IMAGE)
            throw new IllegalArgumentException(
                    "EPS nie eksportuje rastra z alfą; wybierz PNG/TIFF/PDF/SVG");
        // Decode the frozen vector path and verify its SHA-256 before writing.
        ProductionVectorPath vector = ProductionVectorSnapshot.decodeAndVerify(plan.request.frozenVectorPath,
                plan.request.frozenVectorSha256, plan.request.asset.widthMm, plan.request.asset.heightMm);
        // Width, height and argb all go with the path, and write neither flushes nor closes out.
        out.write(ProductionVectorFormats.vectorEps(vector,
                plan.request.asset.widthMm, plan.request.asset.heightMm,
                plan.request.argb));
    }
}

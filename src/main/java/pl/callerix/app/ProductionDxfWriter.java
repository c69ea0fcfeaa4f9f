/*
 * Checks that a plan asks for DXF and holds a non-image asset, then decodes the frozen path and
 * writes the DXF bytes built by ProductionVectorFormats to the given stream.
 */
package pl.callerix.app;

import java.io.IOException;
import java.io.OutputStream;

/** Writes a vector asset as DXF. */
public final class ProductionDxfWriter {
    private ProductionDxfWriter() {}

    public static void write(ProductionOutputPlan plan, OutputStream out) throws IOException {
        if (plan == null || plan.request.profile.format != ProductionAssetSpec.Format.DXF)
            throw new IllegalArgumentException("DXF plan required");
        // All checks run before decoding, so a rejected plan writes nothing to the stream.
        if (plan.request.asset.kind == ProductionAssetSpec.Kind.IMAGE)
            throw new IllegalArgumentException(
                    "DXF nie wektoryzuje grafiki rastrowej");
        // Decode the frozen vector path and verify its SHA-256 before writing.
        ProductionVectorPath vector = ProductionVectorSnapshot.decodeAndVerify(plan.request.frozenVectorPath,
                plan.request.frozenVectorSha256, plan.request.asset.widthMm, plan.request.asset.heightMm);
        // Only the asset height goes with the path, and write neither flushes nor closes out.
        out.write(ProductionVectorFormats.vectorDxf(vector,
                plan.request.asset.heightMm));
    }
}

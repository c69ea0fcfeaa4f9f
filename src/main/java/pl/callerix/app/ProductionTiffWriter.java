package pl.callerix.app;

import java.io.IOException;
import java.io.OutputStream;
import java.util.function.IntConsumer;

/** Writes a raster asset as TIFF with the plan's pixel size and DPI. */
public final class ProductionTiffWriter {
    private ProductionTiffWriter() {}

    /**
     * Accepts only a TIFF-profile plan; the TIFF and PNG writers differ only in the last flag
     * passed to encodeRaster, true here.
     */
    public static void write(ProductionOutputPlan plan, OutputStream out, IntConsumer progress) throws IOException {
        if (plan == null || plan.request.profile.format != ProductionAssetSpec.Format.TIFF) {
            throw new IllegalArgumentException("TIFF plan required");
        }
        ProductionRenderUtil.encodeRaster(plan, out, progress, true);
    }
}

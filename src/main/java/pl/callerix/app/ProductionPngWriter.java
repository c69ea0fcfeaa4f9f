package pl.callerix.app;

import java.io.IOException;
import java.io.OutputStream;
import java.util.function.IntConsumer;

/** Writes a raster asset as PNG with the plan's pixel size and DPI. */
public final class ProductionPngWriter {
    private ProductionPngWriter() {}

    /**
     * Accepts only a PNG-profile plan; the PNG and TIFF writers differ only in the last flag
     * passed to encodeRaster, false here.
     */
    public static void write(ProductionOutputPlan plan, OutputStream out, IntConsumer progress) throws IOException {
        if (plan == null || plan.request.profile.format != ProductionAssetSpec.Format.PNG) {
            throw new IllegalArgumentException("PNG plan required");
        }
        ProductionRenderUtil.encodeRaster(plan, out, progress, false);
    }
}

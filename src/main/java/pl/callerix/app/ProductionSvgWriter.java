/*
 * Writes one production output as SVG. Non-image assets are decoded and hash-checked from their
 * frozen vector path and written as vector SVG. Images are rendered to a bitmap sized at 300 DPI,
 * tinted to the profile colour for one-colour profiles, and embedded as a base64 PNG in an SVG
 * whose viewBox is measured in millimetres.
 */
package pl.callerix.app;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Writes a production SVG. Non-image assets are emitted from the verified
 * frozen vector outline; images are embedded as a PNG.
 */
public final class ProductionSvgWriter {
    private ProductionSvgWriter() {}
    public static void write(ProductionOutputPlan plan, OutputStream output) throws IOException {
        // Rejects a null plan or a plan whose profile format is not SVG.
        if (plan == null || plan.request.profile.format != ProductionAssetSpec.Format.SVG) {
            throw new IllegalArgumentException("SVG plan required");
        }
        double w = plan.request.asset.widthMm, h = plan.request.asset.heightMm;
        if (plan.request.asset.kind != ProductionAssetSpec.Kind.IMAGE) {
            ProductionVectorPath vector = ProductionVectorSnapshot.decodeAndVerify(
                    plan.request.frozenVectorPath, plan.request.frozenVectorSha256, w, h);
            output.write(ProductionVectorFormats.vectorSvg(vector, w, h, plan.request.argb));
            return;
        }
        // The bitmap is requested at the asset's size at 300 DPI; safePixels clamps each dimension
        // to the range 1 to Integer.MAX_VALUE.
        Bitmap source = ProductionRenderUtil.readPreparedBitmap(plan.request,
                safePixels(plan.request.asset.widthMm, 300),
                safePixels(plan.request.asset.heightMm, 300));
        if (source == null) throw new IllegalArgumentException("Brak grafiki źródłowej");
        Bitmap b = source;
        // For one-colour profiles the tinted copy replaces the source. The source is recycled at
        // once, since only the copy is used afterwards.
        if (plan.request.profile.isOneColor()) {
            b = ProductionRenderUtil.tintCopy(source, plan.request.argb);
            source.recycle();
        }
        try {
            // The PNG is encoded at quality 100 into memory. A failed compress raises an
            // IOException before any SVG bytes are written.
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            if (!b.compress(Bitmap.CompressFormat.PNG, 100, png)) {
                throw new IOException("Nie można zakodować grafiki PNG do SVG");
            }
            String data = Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
            // width and height carry mm units, while viewBox uses the same numbers without units,
            // so one user unit equals one millimetre. The data URI goes on both href and
            // xlink:href so viewers of either SVG version find it.
            String svg = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                    + "<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" "
                    + "width=\"" + fmt(w) + "mm\" height=\"" + fmt(h) + "mm\" viewBox=\"0 0 " + fmt(w)
                    + " " + fmt(h) + "\">\n"
                    + "<image x=\"0\" y=\"0\" width=\"" + fmt(w) + "\" height=\"" + fmt(h)
                    + "\" preserveAspectRatio=\"xMidYMid meet\" href=\"data:image/png;base64," + data
                    + "\" xlink:href=\"data:image/png;base64," + data + "\"/>\n</svg>\n";
            output.write(svg.getBytes(StandardCharsets.UTF_8));
        } finally {
            // Recycles the bitmap that was encoded, which is the tinted copy when one was made,
            // whether or not encoding succeeded.
            b.recycle();
        }
    }
    private static int safePixels(double mm, int dpi) {
        long px = ProductionUnits.mmToPixels(mm, dpi);
        return (int) Math.max(1L, Math.min(Integer.MAX_VALUE, px));
    }
    /**
     * Four decimals with Locale.ROOT, so the decimal separator is always a dot.
     */
    private static String fmt(double value) { return String.format(Locale.ROOT, "%.4f", value); }
}

/*
 * Writes a single-page PDF for a plan whose profile format is PDF. For a non-image asset, it
 * decodes the frozen vector path, checks it against its SHA-256 and the asset size, and writes it
 * as a vector PDF. For an image asset, it reads a bitmap at 300 dpi, splits it into a deflated RGB
 * stream and a deflated 8-bit alpha soft mask, and centres it on a page of the plan's point size.
 * The bitmap is recycled after the PDF bytes are written, or when a step fails.
 */
package pl.callerix.app;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.DeflaterOutputStream;

/** Producent PDF: natywny wektor albo jawny raster osadzony w PDF. */
public final class ProductionPdfWriter {
    private ProductionPdfWriter() {}

    public static void write(ProductionOutputPlan plan, OutputStream out) throws IOException {
        if (plan == null || plan.request.profile.format != ProductionAssetSpec.Format.PDF) {
            throw new IllegalArgumentException("PDF plan required");
        }
        double wPt = plan.geometry.widthPt;
        double hPt = plan.geometry.heightPt;
        if (plan.request.asset.kind != ProductionAssetSpec.Kind.IMAGE) {
            ProductionVectorPath vector = ProductionVectorSnapshot.decodeAndVerify(
                    plan.request.frozenVectorPath,
                    plan.request.frozenVectorSha256,
                    plan.request.asset.widthMm,
                    plan.request.asset.heightMm);
            out.write(ProductionVectorFormats.vectorPdf(vector,
                    plan.request.asset.widthMm, plan.request.asset.heightMm,
                    plan.request.argb));
            // The vector branch returns here, so none of the raster objects below are built for
            // it.
            return;
        }

        // Objects are added in the order their numbers are referenced: catalog 1, pages 2, page 3,
        // content stream 4, image 5 and soft mask 6. Reordering the adds breaks these references.
        List<byte[]> objects = new ArrayList<>();
        objects.add(ProductionVectorFormats.ascii("<< /Type /Catalog /Pages 2 0 R >>"));
        objects.add(ProductionVectorFormats.ascii("<< /Type /Pages /Kids [3 0 R] /Count 1 >>"));
        Bitmap bitmap = ProductionRenderUtil.readPreparedBitmap(plan.request,
                safePixels(plan.request.asset.widthMm, 300),
                safePixels(plan.request.asset.heightMm, 300));
        if (bitmap == null) throw new IllegalArgumentException("Brak grafiki źródłowej");
        try {
            boolean oneColor = plan.request.profile.isOneColor();
            byte[] rgb = deflateRgb(bitmap, oneColor, plan.request.argb);
            // In one-colour mode every pixel takes the plan colour, and the alpha mask is scaled
            // by that colour's own alpha. Otherwise the source colours are kept and alpha stays at
            // full scale.
            byte[] alpha = deflateAlpha(bitmap, oneColor ? (plan.request.argb >>> 24) : 255);
            int imageObj = 5;
            int maskObj = 6;
            String resources = "<< /XObject << /Im0 " + imageObj + " 0 R >> >>";
            objects.add(ProductionVectorFormats.ascii("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 "
                    + f(wPt) + " " + f(hPt) + "] /Resources " + resources + " /Contents 4 0 R >>"));
            // Fits the bitmap inside the page, keeping its aspect ratio, and centres it. For a 200
            // x 100 pt page and a 400 x 100 px bitmap, scale is min(0.5, 1) = 0.5, which gives a
            // 200 x 50 pt image at x 0, y 25.
            double scale = Math.min(wPt / bitmap.getWidth(), hPt / bitmap.getHeight());
            double iw = bitmap.getWidth() * scale;
            double ih = bitmap.getHeight() * scale;
            double x = (wPt - iw) / 2.0;
            double y = (hPt - ih) / 2.0;
            String content = "q\n" + f(iw) + " 0 0 " + f(ih) + " " + f(x) + " " + f(y) + " cm\n/Im0 Do\nQ\n";
            objects.add(ProductionVectorFormats.streamObject(ProductionVectorFormats.ascii(content), ""));
            String imgDict = "/Type /XObject /Subtype /Image /Width " + bitmap.getWidth()
                    + " /Height " + bitmap.getHeight() + " /ColorSpace /DeviceRGB"
                    + " /BitsPerComponent 8 /Filter /FlateDecode /SMask " + maskObj + " 0 R";
            objects.add(ProductionVectorFormats.streamObject(rgb, imgDict));
            String maskDict = "/Type /XObject /Subtype /Image /Width " + bitmap.getWidth()
                    + " /Height " + bitmap.getHeight() + " /ColorSpace /DeviceGray"
                    + " /BitsPerComponent 8 /Filter /FlateDecode";
            objects.add(ProductionVectorFormats.streamObject(alpha, maskDict));
            out.write(ProductionVectorFormats.buildPdf(objects));
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Emits three bytes per pixel, row by row from the top. It reads one row at a time, so only a
     * single row of ints is held next to the compressed output.
     */
    private static byte[] deflateRgb(Bitmap bitmap, boolean oneColor, int argb) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            int w = bitmap.getWidth();
            int[] row = new int[w];
            byte[] bytes = new byte[w * 3];
            int rr = (argb >>> 16) & 0xFF;
            int gg = (argb >>> 8) & 0xFF;
            int bb = argb & 0xFF;
            for (int y = 0; y < bitmap.getHeight(); y++) {
                bitmap.getPixels(row, 0, w, 0, y, w, 1);
                int o = 0;
                for (int c : row) {
                    bytes[o++] = (byte) (oneColor ? rr : ((c >>> 16) & 0xFF));
                    bytes[o++] = (byte) (oneColor ? gg : ((c >>> 8) & 0xFF));
                    bytes[o++] = (byte) (oneColor ? bb : (c & 0xFF));
                }
                z.write(bytes);
            }
        }
        return raw.toByteArray();
    }

    private static byte[] deflateAlpha(Bitmap bitmap, int tintAlpha) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            int w = bitmap.getWidth();
            int[] row = new int[w];
            byte[] bytes = new byte[w];
            for (int y = 0; y < bitmap.getHeight(); y++) {
                bitmap.getPixels(row, 0, w, 0, y, w, 1);
                for (int x = 0; x < w; x++) {
                    int a = row[x] >>> 24;
                    // Multiplies the source alpha by tintAlpha and divides by 255 with rounding. A
                    // tintAlpha of 255 returns the source alpha; alpha 200 with tint 128 gives
                    // (25600 + 127) / 255 = 100.
                    bytes[x] = (byte) (((a * tintAlpha) + 127) / 255);
                }
                z.write(bytes);
            }
        }
        return raw.toByteArray();
    }

    /**
     * Converts millimetres to a pixel count at the given dpi and clamps it to 1 ..
     * Integer.MAX_VALUE, so a tiny or huge size still gives a valid int dimension.
     */
    private static int safePixels(double mm, int dpi) {
        long px = ProductionUnits.mmToPixels(mm, dpi);
        return (int) Math.max(1L, Math.min(Integer.MAX_VALUE, px));
    }

    /**
     * Formatting with six decimals and the root locale keeps a dot as the decimal separator
     * whatever the device locale.
     */
    private static String f(double v) { return String.format(Locale.ROOT, "%.6f", v); }
}

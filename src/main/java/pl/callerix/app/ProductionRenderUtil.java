/*
 * Turns an export request into raster pixels. encodeRaster checks the plan against the raster
 * policy, builds a Prepared renderer and passes its stripPixels method to the TIFF or PNG encoder,
 * so pixels are produced one strip at a time. Prepared is built once per export and holds either
 * an opened image source or a vector path already scaled to output pixels. Each strip is drawn
 * into a short transparent bitmap, and its pixels are copied out before that bitmap is recycled.
 * readPreparedBitmap and tintCopy are standalone helpers that decode or recolor a whole bitmap.
 */
package pl.callerix.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.IOException;
import java.io.OutputStream;
import java.util.function.IntConsumer;

final class ProductionRenderUtil {
  private ProductionRenderUtil() {}
  /**
   * The try-with-resources closes the image source once decoding returns; the returned bitmap then
   * belongs to the caller.
   */
  static Bitmap readPreparedBitmap(ProductionExportRequest request, int targetWidth, int targetHeight) {
    try (ProductionImageSource source = ProductionImageSource.open(request)) {
      return source.decodeWholeSampled(targetWidth, targetHeight);
    }
  }

  /**
   * Renders the verified raster plan strip by strip at its pixel size and encodes it at its DPI,
   * as TIFF when tiff is set, else as PNG.
   */
  static void encodeRaster(ProductionOutputPlan plan, OutputStream out, IntConsumer progress, boolean tiff) throws IOException {
    ProductionRasterPolicy.verifyPlan(plan);
    // These int casts cannot overflow, because verifyPlan has already matched the geometry to a
    // size capped at 32768 pixels per side.
    int width = (int) plan.geometry.widthPx, height = (int) plan.geometry.heightPx;
    // Adapts the IntConsumer to the encoder's Progress type through a method reference; a null
    // progress stays null.
    ProductionRasterEncoders.Progress percent = progress == null ? null : progress::accept;
    // Closing Prepared releases its image source even when the encoder throws.
    try (Prepared prepared = new Prepared(plan.request, width, height)) {
      if (tiff) ProductionRasterEncoders.writeTiff(width, height, plan.geometry.dpi, prepared::stripPixels, out, percent);
      else ProductionRasterEncoders.writePng(width, height, plan.geometry.dpi, prepared::stripPixels, out, percent);
    }
  }

  /** Returns a copy of the bitmap with its visible pixels tinted to the given color. */
  static Bitmap tintCopy(Bitmap src, int argb) {
    if (src == null) return null;
    Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(out);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    // SRC_IN keeps the source's alpha and replaces its color with argb, so transparent areas stay
    // transparent.
    paint.setColorFilter(new PorterDuffColorFilter(argb, PorterDuff.Mode.SRC_IN));
    canvas.drawBitmap(src, 0f, 0f, paint);
    out.setHasAlpha(true);
    return out;
  }

  /**
   * Renders only an output-pixel strip. Image regions are decoded from the image source;
   * vector glyph outlines are converted once into a path before strip iteration starts.
   */
  static final class Prepared implements AutoCloseable {
    private final ProductionExportRequest request;
    private final Paint paint;
    /**
     * Exactly one of imageSource and pixelTextPath is non-null, and that choice depends on the
     * asset kind.
     */
    private final ProductionImageSource imageSource;
    private final Path pixelTextPath;
    private final int widthPx;
    private final int heightPx;
    Prepared(ProductionExportRequest request, int widthPx, int heightPx) {
      if (request == null) throw new IllegalArgumentException("request required");
      if (widthPx <= 0 || heightPx <= 0) throw new IllegalArgumentException("positive raster dimensions required");
      this.request = request;
      this.widthPx = widthPx;
      this.heightPx = heightPx;
      paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
      paint.setDither(true);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(request.argb);
      if (request.asset.kind == ProductionAssetSpec.Kind.IMAGE) {
        imageSource = ProductionImageSource.open(request);
        pixelTextPath = null;
        if (request.profile.isOneColor()) {
          // For one-color profiles, image pixels take the request color and keep their own alpha.
          paint.setColorFilter(new PorterDuffColorFilter(request.argb, PorterDuff.Mode.SRC_IN));
        }
      } else {
        imageSource = null;
        ProductionVectorPath frozen = ProductionVectorSnapshot.decodeAndVerify(
            request.frozenVectorPath, request.frozenVectorSha256,
            request.asset.widthMm, request.asset.heightMm);
        Path mmPath = ProductionVectorSnapshot.toAndroidPath(frozen);
        // The scale in pixels per millimetre comes from the height, and the width is centered.
        // Example: 600 px over 50 mm gives 12 px/mm, so 100 mm becomes 1200 px, and a raster 1201
        // px wide gets dx = 0.5.
        float scale = (float) (heightPx / request.asset.heightMm);
        float dx = (widthPx - (float) (request.asset.widthMm * scale)) / 2.0f;
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(dx, 0f);
        pixelTextPath = new Path();
        mmPath.transform(matrix, pixelTextPath);
      }
    }

    /**
     * Returns rows startY to startY + stripHeight - 1 as row-major ARGB ints; the range must lie
     * inside the raster.
     */
    int[] stripPixels(int startY, int stripHeight) {
      if (startY < 0 || stripHeight <= 0 || startY + stripHeight > heightPx) {
        throw new IllegalArgumentException("invalid raster strip");
      }
      Bitmap strip = Bitmap.createBitmap(widthPx, stripHeight, Bitmap.Config.ARGB_8888);
      strip.setHasAlpha(true);
      // Starts fully transparent, so anything not drawn exports as alpha 0.
      strip.eraseColor(0);
      try {
        Canvas canvas = new Canvas(strip);
        canvas.clipRect(0, 0, widthPx, stripHeight);
        if (imageSource != null) drawImageStrip(canvas, startY, stripHeight);
        else {
          canvas.save();
          // The path is in full-raster coordinates, so this shift puts global row startY at strip
          // row 0, and the clip discards everything outside the strip.
          canvas.translate(0f, -startY);
          canvas.drawPath(pixelTextPath, paint);
          canvas.restore();
        }
        // multiplyExact throws on overflow instead of allocating a wrapped size.
        int[] pixels = new int[Math.multiplyExact(widthPx, stripHeight)];
        strip.getPixels(pixels, 0, widthPx, 0, 0, widthPx, stripHeight);
        return pixels;
      } finally {
        // Frees the bitmap's memory on every path; the pixels have already been copied into the
        // array.
        strip.recycle();
      }
    }

    private void drawImageStrip(Canvas canvas, int startY, int stripHeight) {
      int sourceW = imageSource.widthPx;
      int sourceH = imageSource.heightPx;
      // The image is fitted to the raster height, and the content width follows from the source
      // aspect ratio.
      float scale = (float) heightPx / sourceH;
      float exactContentW = sourceW * scale;
      // The slack tolerates float scaling and each side's own rounding to whole pixels: one pixel
      // (plus a margin) of width, and half a pixel of height, which the aspect ratio widens; wider
      // content means the image no longer fits the frozen raster bounds.
      if (exactContentW > widthPx + 1.01f + 0.5f * sourceW / sourceH) {
        throw new IllegalArgumentException("Grafika nie mieści się w zamrożonej obwiedni rastra");
      }
      // left can be slightly negative when the content is up to the allowed slack wider than the
      // raster; the clip trims the overflow.
      float left = (widthPx - exactContentW) / 2f;
      // One extra source row on each side gives filtering neighbours at the strip edges. Example:
      // heightPx 1000, sourceH 500, startY 100, stripHeight 64 gives srcTop 49 and srcBottom 83.
      int srcTop = Math.max(0, (int) Math.floor((double) startY * sourceH / heightPx) - 1);
      int srcBottom = Math.min(sourceH, (int) Math.ceil((double) (startY + stripHeight) * sourceH / heightPx) + 1);
      // Guards against an empty source region when rounding collapses the range.
      if (srcBottom <= srcTop) srcBottom = Math.min(sourceH, srcTop + 1);
      Rect srcRegion = new Rect(0, srcTop, sourceW, srcBottom);
      // Continuing the example, 34 source rows decode to about 68 output rows, so the region
      // arrives close to its drawn size.
      float targetRegionHeight = (float) ((srcBottom - srcTop) * heightPx) / sourceH;
      Bitmap region = imageSource.decodeRegion(srcRegion,
          Math.max(1, Math.round(exactContentW)), Math.max(1, Math.round(targetRegionHeight)));
      try {
        float globalTop = (float) (srcTop * heightPx) / sourceH;
        float globalBottom = (float) (srcBottom * heightPx) / sourceH;
        RectF dst = new RectF(
            left, globalTop - startY, left + exactContentW, globalBottom - startY);
        canvas.drawBitmap(region, null, dst, paint);
      } finally {
        region.recycle();
      }
    }

    /**
     * Only the image branch holds an open resource; the vector path needs no cleanup.
     */
    @Override public void close() { if (imageSource != null) imageSource.close(); }
  }
}

/*
 * Checks that an asset rendered at a given DPI gives a raster within fixed pixel, byte and
 * physical-size limits, and checks a raster output plan against that result. verifyPlan runs
 * validate again on the plan's own request, and maxQuantizationErrorMm supplies the half-pixel
 * tolerance that verifyPhysicalSize applies; stripRows sizes row strips from a per-row memory
 * estimate.
 */
package pl.callerix.app;

/** Raster production guardrails. */
public final class ProductionRasterPolicy {
  public static final int MAX_DPI = 1200;
  public static final int MIN_DPI = 150;
  public static final int MAX_DIMENSION_PX = 32768;
  public static final long MAX_RAW_RGBA_BYTES = 2_000_000_000L;
  /**
   * Memory budget for one strip, which stripRows divides by an estimate of 8 bytes per pixel.
   */
  private static final long TARGET_STRIP_WORKING_BYTES = 8L * 1024L * 1024L;
  private ProductionRasterPolicy() {}
  public static ProductionAssetSpec.RasterSize validate(ProductionAssetSpec asset, int dpi) {
    if (asset == null) throw new IllegalArgumentException("asset required");
    if (dpi < MIN_DPI || dpi > MAX_DPI) throw new IllegalArgumentException("DPI musi być w zakresie 150–1200");
    ProductionAssetSpec.RasterSize size = asset.rasterSize(dpi);
    if (size.widthPx > MAX_DIMENSION_PX || size.heightPx > MAX_DIMENSION_PX) {
      throw new IllegalArgumentException("Raster przekracza 32768 px w jednym wymiarze");
    }
    // Checked after the per-side cap, because two sides that are each under 32768 pixels can still
    // exceed the byte limit together.
    if (size.rawRgbaBytes() > MAX_RAW_RGBA_BYTES) {
      throw new IllegalArgumentException("Surowy raster RGBA przekracza 2 GB");
    }
    verifyPhysicalSize(asset, size);
    return size;
  }
  public static void verifyPlan(ProductionOutputPlan plan) {
    if (plan == null || !plan.geometry.isRaster()) throw new IllegalArgumentException("raster plan required");
    // The size is computed again from the request, so the plan's width, height and DPI must all
    // equal what policy produces.
    ProductionAssetSpec.RasterSize expected = validate(plan.request.asset, plan.request.profile.dpi);
    if (expected.widthPx != plan.geometry.widthPx || expected.heightPx != plan.geometry.heightPx
        || expected.dpi != plan.geometry.dpi) {
      throw new IllegalArgumentException("Niespójna geometria rastra");
    }
  }
  public static int stripRows(int widthPx, int remainingRows) {
    if (widthPx <= 0 || remainingRows <= 0) throw new IllegalArgumentException("invalid strip dimensions");
    long bytesPerRowWorking = Math.multiplyExact((long) widthPx, 8L);
    // Example: width 4096 needs 32768 bytes per row, giving 256 rows, which is then cut to 64;
    // width 32768 gives 32 rows. max keeps at least one row when a single row exceeds the budget.
    long rows = Math.max(1L, TARGET_STRIP_WORKING_BYTES / bytesPerRowWorking);
    rows = Math.min(rows, 64L); // at most 64 rows per strip
    return (int) Math.min(rows, remainingRows);
  }
  public static double maxQuantizationErrorMm(int dpi) {
    if (dpi <= 0) throw new IllegalArgumentException("dpi must be > 0");
    // Half a pixel expressed in millimetres, plus a tiny epsilon for floating-point round-off; at
    // 300 DPI this is about 0.0423 mm.
    return 25.4 / (2.0 * dpi) + 1.0e-9;
  }
  private static void verifyPhysicalSize(ProductionAssetSpec asset, ProductionAssetSpec.RasterSize size) {
    double actualW = ProductionUnits.pixelsToMm(size.widthPx, size.dpi);
    double actualH = ProductionUnits.pixelsToMm(size.heightPx, size.dpi);
    double allowed = maxQuantizationErrorMm(size.dpi);
    if (Math.abs(actualW - asset.widthMm) > allowed || Math.abs(actualH - asset.heightMm) > allowed) {
      throw new IllegalArgumentException("Błąd kwantyzacji rastra przekracza pół piksela");
    }
  }
}

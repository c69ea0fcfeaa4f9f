/*
 * Converts print sizes between millimetres, centimetres, inches, PostScript points and raster
 * pixels at a given DPI, using 25.4 mm and 72 points per inch. Each public conversion throws
 * IllegalArgumentException for zero, negative or non-finite input instead of returning a value.
 */
package pl.callerix.app;

/** Jednolita matematyka jednostek: milimetry, centymetry, cale, punkty i piksele. */
public final class ProductionUnits {

    public static final double MM_PER_INCH = 25.4;
    public static final double POINTS_PER_INCH = 72.0;

    private ProductionUnits() {
    }

    /**
     * The pixel count is mm / 25.4 * dpi, rounded half up; e.g. 50 mm at 300 dpi gives 590.55 and
     * so 591.
     */
    public static long mmToPixels(double mm, int dpi) {
        requirePositiveMm(mm);
        if (dpi <= 0) {
            throw new IllegalArgumentException("dpi must be > 0");
        }
        double raw = mm / MM_PER_INCH * dpi;
        // NaN, infinities and counts beyond int range are refused, even though the result type is
        // long.
        if (!Double.isFinite(raw) || raw > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("raster dimension too large");
        }
        return Math.round(raw);
    }

    /**
     * e.g. 25.4 mm gives 72.0 points.
     */
    public static double mmToPoints(double mm) {
        requirePositiveMm(mm);
        return mm / MM_PER_INCH * POINTS_PER_INCH;
    }

    public static double cmToMm(double cm) {
        if (!Double.isFinite(cm) || cm <= 0) {
            throw new IllegalArgumentException("cm must be > 0");
        }
        return cm * 10.0;
    }

    /**
     * Inverse of mmToPixels without rounding; e.g. 591 px at 300 dpi gives about 50.04 mm.
     */
    public static double pixelsToMm(long pixels, int dpi) {
        if (pixels <= 0) {
            throw new IllegalArgumentException("pixels must be > 0");
        }
        if (dpi <= 0) {
            throw new IllegalArgumentException("dpi must be > 0");
        }
        return pixels * MM_PER_INCH / dpi;
    }

    public static double pixelsToCm(long pixels, int dpi) {
        return pixelsToMm(pixels, dpi) / 10.0;
    }

    private static void requirePositiveMm(double mm) {
        if (!Double.isFinite(mm) || mm <= 0) {
            throw new IllegalArgumentException("mm must be > 0");
        }
    }
}

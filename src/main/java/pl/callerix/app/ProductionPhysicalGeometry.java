/*
 * Derives whole-millimetre production sizes from a target height. Images take their width from the
 * source pixel aspect ratio; text and numbers take it from their outline width at that height.
 * Both paths go through create, which rounds the width up to a full millimetre, enforces the 1000
 * mm limit on each side, and rounds the area, computed from the unrounded width, up to whole
 * square millimetres. The verify methods recompute the geometry and reject a stored width that
 * differs.
 */
package pl.callerix.app;

/**
 * Wyznacza fizyczne wymiary produkcyjne: szerokość liczona jest przy zadanej wysokości
 * z proporcji rastra źródłowego albo z konturu tekstu.
 */
public final class ProductionPhysicalGeometry {
    public static final int MAX_LINEAR_MM = 1000;

    public enum Basis { IMAGE_SOURCE_ASPECT, TEXT_OUTLINE_BOUNDS }

    /**
     * Immutable result; basis records which rule produced the width.
     */
    public static final class Geometry {
        public final int widthMm;
        public final int heightMm;
        public final int boundingAreaMm2;
        public final Basis basis;

        private Geometry(int widthMm, int heightMm, int boundingAreaMm2, Basis basis) {
            this.widthMm = widthMm;
            this.heightMm = heightMm;
            this.boundingAreaMm2 = boundingAreaMm2;
            this.basis = basis;
        }
    }

    private ProductionPhysicalGeometry() {}

    /** Szerokość wynika z proporcji źródła przy zadanej wysokości. */
    public static Geometry imageByHeight(int targetHeightMm, int sourceWidthPx, int sourceHeightPx) {
        requireTargetHeight(targetHeightMm);
        if (sourceWidthPx <= 0 || sourceHeightPx <= 0) {
            throw new IllegalArgumentException("image source dimensions required");
        }
        // For a 100 mm height and a 1200 x 800 px source this is 150.0 mm, giving width 150 and
        // area 15000. A 1000 x 300 px source at 50 mm gives 166.67, so width 167 and area
        // ceil(8333.33) = 8334.
        double exactWidthMm = targetHeightMm * ((double) sourceWidthPx / sourceHeightPx);
        return create(exactWidthMm, targetHeightMm, Basis.IMAGE_SOURCE_ASPECT);
    }

    /** Szerokość wynika z konturów tekstu przy zadanej wysokości. */
    public static Geometry textByHeight(String value, ProductionAssetSpec.Kind kind, int targetHeightMm) {
        requireTargetHeight(targetHeightMm);
        if (kind != ProductionAssetSpec.Kind.TEXT && kind != ProductionAssetSpec.Kind.NUMBER) {
            throw new IllegalArgumentException("text geometry requires TEXT or NUMBER");
        }
        double exactWidthMm = ProductionTextMetrics.outlineWidthAtHeightMm(value, targetHeightMm);
        return create(exactWidthMm, targetHeightMm, Basis.TEXT_OUTLINE_BOUNDS);
    }

    public static void verifyImageEnvelope(int widthMm, int heightMm,
                                           int sourceWidthPx, int sourceHeightPx) {
        Geometry expected = imageByHeight(heightMm, sourceWidthPx, sourceHeightPx);
        // Only the width is compared. The height is checked indirectly, because imageByHeight
        // rejects heights outside 1 .. 1000 mm.
        if (widthMm != expected.widthMm) {
            throw new IllegalArgumentException("image envelope does not match frozen source aspect ratio");
        }
    }

    public static void verifyTextEnvelope(int widthMm, int heightMm, String value,
                                          ProductionAssetSpec.Kind kind) {
        Geometry expected = textByHeight(value, kind, heightMm);
        if (widthMm != expected.widthMm) {
            throw new IllegalArgumentException("text envelope does not match frozen glyph outline");
        }
    }

    /** Błąd fizyczny powstały przez zaokrąglenie wymiaru do pełnych pikseli. */
    public static double rasterPhysicalErrorMm(int fullMm, int dpi) {
        // Returns the absolute gap between fullMm and the millimetre size of its pixel count at
        // dpi, that is, how much snapping to whole pixels moves the size.
        if (fullMm <= 0) throw new IllegalArgumentException("fullMm must be > 0");
        if (dpi <= 0) throw new IllegalArgumentException("dpi must be > 0");
        long px = ProductionUnits.mmToPixels(fullMm, dpi);
        return Math.abs(ProductionUnits.pixelsToMm(px, dpi) - fullMm);
    }

    private static Geometry create(double exactWidthMm, int targetHeightMm, Basis basis) {
        if (!Double.isFinite(exactWidthMm) || exactWidthMm <= 0.0) {
            throw new IllegalArgumentException("calculated width is invalid");
        }
        int widthMm = ceilFullMm(exactWidthMm);
        if (widthMm > MAX_LINEAR_MM || targetHeightMm > MAX_LINEAR_MM) {
            throw new IllegalArgumentException("production envelope exceeds technical limit "
                    + MAX_LINEAR_MM + " mm");
        }
        // The area uses the exact width, not the rounded widthMm, so it can be smaller than
        // widthMm times heightMm.
        double exactArea = exactWidthMm * targetHeightMm;
        if (!Double.isFinite(exactArea) || exactArea <= 0.0 || exactArea > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("calculated bounding area is invalid");
        }
        // Epsilon eliminuje błąd typu 111.000000001 zamiast 111, ale nie zjada realnej reszty.
        int areaMm2 = (int) Math.ceil(exactArea - 1e-9);
        return new Geometry(widthMm, targetHeightMm, areaMm2, basis);
    }

    private static int ceilFullMm(double valueMm) {
        if (!Double.isFinite(valueMm) || valueMm <= 0.0) {
            throw new IllegalArgumentException("dimension must be positive");
        }
        // Subtracting the epsilon stops a value that is whole up to floating noise from rounding
        // up a further millimetre. The max with 1 keeps the width at least 1 mm.
        return Math.max(1, (int) Math.ceil(valueMm - 1e-9));
    }

    private static void requireTargetHeight(int mm) {
        if (mm <= 0 || mm > MAX_LINEAR_MM) {
            throw new IllegalArgumentException("target height must be 1..1000 mm");
        }
    }
}

/*
 * Describes one production asset with its size and position in millimetres, validated in the
 * constructor. It converts the size into pixel dimensions for a given DPI through ProductionUnits.
 */
package pl.callerix.app;

/**
 * Physical size and position of a production asset in mm.
 */
public final class ProductionAssetSpec {
    public enum Kind { IMAGE, TEXT, NUMBER }
    public enum Format { PNG, TIFF, SVG, PDF, DXF, EPS }

    public final String id;
    public final Kind kind;
    public final double widthMm;
    public final double heightMm;
    public final double xMm;
    public final double yMm;

    public ProductionAssetSpec(String id, Kind kind, double widthMm,
            double heightMm, double xMm, double yMm) {
        // Null or blank ids are refused, and the stored id is trimmed.
        if (id == null || id.trim().isEmpty()) throw new IllegalArgumentException("id required");
        if (kind == null) throw new IllegalArgumentException("kind required");
        if (!Double.isFinite(widthMm) || widthMm <= 0.0) {
            throw new IllegalArgumentException("widthMm must be > 0");
        }
        if (!Double.isFinite(heightMm) || heightMm <= 0.0) {
            throw new IllegalArgumentException("heightMm must be > 0");
        }
        // The position only has to be finite, so negative offsets are accepted.
        if (!Double.isFinite(xMm) || !Double.isFinite(yMm)) {
            throw new IllegalArgumentException("position must be finite");
        }
        this.id = id.trim();
        this.kind = kind;
        this.widthMm = widthMm;
        this.heightMm = heightMm;
        this.xMm = xMm;
        this.yMm = yMm;
    }

    /**
     * dpi is passed through here without any check.
     */
    public RasterSize rasterSize(int dpi) {
        return new RasterSize(ProductionUnits.mmToPixels(widthMm, dpi),
                ProductionUnits.mmToPixels(heightMm, dpi), dpi);
    }

    public static final class RasterSize {
        public final long widthPx;
        public final long heightPx;
        public final int dpi;

        RasterSize(long widthPx, long heightPx, int dpi) {
            this.widthPx = widthPx;
            this.heightPx = heightPx;
            this.dpi = dpi;
        }

        /**
         * multiplyExact throws ArithmeticException instead of wrapping when the product does not
         * fit in a long.
         */
        public long pixelCount() { return Math.multiplyExact(widthPx, heightPx); }
        /**
         * Uncompressed RGBA takes four bytes per pixel; for example, 1000 × 1000 px gives
         * 4,000,000 bytes.
         */
        public long rawRgbaBytes() { return Math.multiplyExact(pixelCount(), 4L); }
    }
}

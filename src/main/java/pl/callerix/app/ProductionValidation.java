/*
 * Runs the raster policy check for an asset at a DPI and turns both success and any runtime
 * failure into one Result value, so callers test the valid flag instead of catching exceptions.
 */
package pl.callerix.app;

public final class ProductionValidation {

    private ProductionValidation() {
    }

    /**
     * Walidacja produkcyjna rastra przez ProductionRasterPolicy; wyjatki
     * zamieniane sa na wynik niepoprawny z komunikatem.
     */
    public static Result validateRaster(ProductionAssetSpec asset, int dpi) {
        try {
            ProductionAssetSpec.RasterSize size = ProductionRasterPolicy.validate(asset, dpi);
            return Result.ok(size.widthPx, size.heightPx, size.rawRgbaBytes());
        } catch (RuntimeException e) {
            // An exception without a message still yields a non-null, fixed message.
            return Result.fail(e.getMessage() == null ? "Błąd walidacji" : e.getMessage());
        }
    }

    /**
     * Immutable outcome; failed results carry zero sizes, so the numeric fields mean something
     * only when valid is true.
     */
    public static final class Result {
        public final boolean valid;
        public final String message;
        public final long widthPx;
        public final long heightPx;
        public final long rawRgbaBytes;

        private Result(boolean valid, String message,
                long widthPx, long heightPx, long rawRgbaBytes) {
            this.valid = valid;
            this.message = message;
            this.widthPx = widthPx;
            this.heightPx = heightPx;
            this.rawRgbaBytes = rawRgbaBytes;
        }

        static Result ok(long widthPx, long heightPx, long rawRgbaBytes) {
            return new Result(true, "OK", widthPx, heightPx, rawRgbaBytes);
        }

        static Result fail(String message) {
            return new Result(false, message, 0L, 0L, 0L);
        }
    }
}

/*
 * Works out the physical page size and, for raster formats, the pixel size of one asset in one
 * format. create picks the raster or vector branch and isRaster repeats the same format test. Both
 * branches convert the asset's millimetre size to points with ProductionUnits.
 */
package pl.callerix.app;

public final class ProductionFilePlan {
    public final ProductionAssetSpec asset;
    public final ProductionAssetSpec.Format format;
    public final int dpi;
    public final long widthPx;
    public final long heightPx;
    public final double widthPt;
    public final double heightPt;

    private ProductionFilePlan(ProductionAssetSpec asset, ProductionAssetSpec.Format format, int dpi,
                               long widthPx, long heightPx, double widthPt, double heightPt) {
        this.asset = asset; this.format = format; this.dpi = dpi;
        this.widthPx = widthPx; this.heightPx = heightPx;
        this.widthPt = widthPt; this.heightPt = heightPt;
    }

    public static ProductionFilePlan create(ProductionAssetSpec asset,
                                            ProductionAssetSpec.Format format,
                                            int dpi) {
        if (asset == null) throw new IllegalArgumentException("asset required");
        if (format == null) throw new IllegalArgumentException("format required");
        // PNG and TIFF are the raster formats: they need a positive dpi, and the pixel size comes
        // from the asset's own rasterSize at that dpi.
        if (format == ProductionAssetSpec.Format.PNG || format == ProductionAssetSpec.Format.TIFF) {
            if (dpi <= 0) throw new IllegalArgumentException("raster format requires dpi > 0");
            ProductionAssetSpec.RasterSize s = asset.rasterSize(dpi);
            return new ProductionFilePlan(asset, format, dpi, s.widthPx, s.heightPx,
                    ProductionUnits.mmToPoints(asset.widthMm), ProductionUnits.mmToPoints(asset.heightMm));
        }
        // Every other format ignores the dpi argument and stores dpi and pixel sizes as zero; only
        // the point size is set.
        return new ProductionFilePlan(asset, format, 0, 0L, 0L,
                ProductionUnits.mmToPoints(asset.widthMm), ProductionUnits.mmToPoints(asset.heightMm));
    }

    public boolean isRaster() {
        return format == ProductionAssetSpec.Format.PNG || format == ProductionAssetSpec.Format.TIFF;
    }
}

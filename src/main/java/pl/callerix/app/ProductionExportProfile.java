/*
 * Bundles export settings and checks in the constructor that the DPI matches the format. The query
 * methods then classify the stored format and colour mode.
 */
package pl.callerix.app;

/**
 * Immutable export settings: print technology, color mode, output format and DPI
 * (raster formats need a positive DPI, vector formats use 0).
 */
public final class ProductionExportProfile {
    public enum Technology {
        DTF_FULL_COLOR, DTF_LOW_TEMP_BLOCKER, HTV_FLEX_ONE_COLOR,
        HTV_STRETCH_ONE_COLOR, FLOCK_ONE_COLOR, SUBLIMATION,
        SCREEN_PRINT, CONTRACTOR_DECIDES
    }

    public enum ColorMode { FULL_COLOR_RGBA, ONE_COLOR, ONE_COLOR_VECTOR }

    public final Technology technology;
    public final ColorMode colorMode;
    public final ProductionAssetSpec.Format format;
    public final int dpi;

    public ProductionExportProfile(Technology technology, ColorMode colorMode,
            ProductionAssetSpec.Format format, int dpi) {
        if (technology == null) throw new IllegalArgumentException("technology required");
        if (colorMode == null) throw new IllegalArgumentException("colorMode required");
        if (format == null) throw new IllegalArgumentException("format required");
        // Only PNG and TIFF are raster; SVG, PDF, DXF and EPS all take the vector branch.
        boolean raster = format == ProductionAssetSpec.Format.PNG
                || format == ProductionAssetSpec.Format.TIFF;
        if (raster && dpi <= 0)
            throw new IllegalArgumentException("raster format requires dpi > 0");
        // For example, PDF with dpi 300 throws, while PNG with dpi 300 is accepted.
        if (!raster && dpi != 0)
            throw new IllegalArgumentException("vector format must use dpi=0");
        // Technology and colour mode are not checked against the format, so any combination of
        // them passes.
        this.technology = technology;
        this.colorMode = colorMode;
        this.format = format;
        this.dpi = dpi;
    }

    public boolean isRaster() {
        // This repeats the constructor's raster test, so both must change together if a format is
        // added.
        return format == ProductionAssetSpec.Format.PNG || format == ProductionAssetSpec.Format.TIFF;
    }

    public boolean isVector() { return !isRaster(); }

    public boolean isOneColor() {
        // Both one-colour modes count, and only FULL_COLOR_RGBA returns false.
        return colorMode == ColorMode.ONE_COLOR || colorMode == ColorMode.ONE_COLOR_VECTOR;
    }
}

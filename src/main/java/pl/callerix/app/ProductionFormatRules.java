/*
 * Decides whether an asset can be exported with a given profile and returns a ProductionValidation
 * result. Checks run in a fixed order and the first failure is returned: null inputs, DPI,
 * image-specific format limits, then limits grouped by print technology. A passing raster profile
 * gets the result of validateRaster, and a passing vector profile gets ok(0, 0, 0).
 */
package pl.callerix.app;

public final class ProductionFormatRules {
    private ProductionFormatRules() { }

    public static ProductionValidation.Result validate(ProductionAssetSpec asset,
                                                       ProductionExportProfile profile) {
        if (asset == null) return ProductionValidation.Result.fail("Brak elementu produkcyjnego");
        if (profile == null) return ProductionValidation.Result.fail("Brak profilu eksportu");
        if (profile.isRaster()) {
            // Runs the general raster check first, so its failure is returned before the narrower
            // DPI range from ProductionRasterPolicy is tested.
            ProductionValidation.Result base = ProductionValidation.validateRaster(asset, profile.dpi);
            if (!base.valid) return base;
            if (profile.dpi < ProductionRasterPolicy.MIN_DPI || profile.dpi > ProductionRasterPolicy.MAX_DPI) {
                return ProductionValidation.Result.fail("DPI poza zakresem 150–1200");
            }
        } else if (profile.dpi != 0) {
            return ProductionValidation.Result.fail("Format wektorowy nie używa DPI");
        }
        // Image assets cannot go to DXF or EPS, or use the one-colour vector mode, whatever
        // technology is chosen.
        if (asset.kind == ProductionAssetSpec.Kind.IMAGE) {
            if (profile.format == ProductionAssetSpec.Format.DXF
                    || profile.format == ProductionAssetSpec.Format.EPS) {
                return ProductionValidation.Result.fail(
                        "DXF/EPS nie wektoryzuje automatycznie grafiki rastrowej; wybierz PNG, TIFF, SVG lub PDF");
            }
            if (profile.colorMode == ProductionExportProfile.ColorMode.ONE_COLOR_VECTOR) {
                return ProductionValidation.Result.fail(
                        "Grafika rastrowa nie może być udawana jako wektor 1-kolorowy; wybierz '1 kolor' albo format rastrowy/kontenerowy");
            }
        }
        // Sorts the technology into three groups plus screen print: vinyl or flock cutting needs a
        // one-colour vector file from a non-image asset; DTF and sublimation need a raster file;
        // screen print needs one-colour mode. Other technologies have no extra rule here.
        boolean cut = profile.technology == ProductionExportProfile.Technology.HTV_FLEX_ONE_COLOR
                || profile.technology == ProductionExportProfile.Technology.HTV_STRETCH_ONE_COLOR
                || profile.technology == ProductionExportProfile.Technology.FLOCK_ONE_COLOR;
        boolean dtf = profile.technology == ProductionExportProfile.Technology.DTF_FULL_COLOR
                || profile.technology == ProductionExportProfile.Technology.DTF_LOW_TEMP_BLOCKER;
        boolean sublimation = profile.technology == ProductionExportProfile.Technology.SUBLIMATION;
        boolean screen = profile.technology == ProductionExportProfile.Technology.SCREEN_PRINT;

        if (cut && !profile.isOneColor()) {
            return ProductionValidation.Result.fail("Wybrana folia jednokolorowa wymaga trybu jednokolorowego");
        }
        if (cut && profile.isRaster()) return ProductionValidation.Result.fail("FLEX/FLOCK wymaga pliku wektorowego");
        if (cut && asset.kind == ProductionAssetSpec.Kind.IMAGE) {
            return ProductionValidation.Result.fail("Importowana grafika rastrowa nie jest automatycznie wektoryzowana dla FLEX/FLOCK");
        }
        if ((dtf || sublimation) && !profile.isRaster()) {
            return ProductionValidation.Result.fail("DTF i sublimacja wymagają w tej aplikacji PNG lub TIFF");
        }
        if (screen && !profile.isOneColor()) {
            return ProductionValidation.Result.fail("Eksport sitodruku bez separacji obsługuje obecnie wyłącznie tryb jednokolorowy");
        }
        // validateRaster is called a second time with the same arguments, so a raster pass carries
        // that method's result rather than a fixed one.
        return profile.isRaster()
                ? ProductionValidation.validateRaster(asset, profile.dpi)
                : ProductionValidation.Result.ok(0L, 0L, 0L);
    }

    /**
     * True for any PNG or TIFF profile when both arguments are non-null; the asset's kind and the
     * technology are not consulted.
     */
    public static boolean requiresAlpha(ProductionAssetSpec asset, ProductionExportProfile profile) {
        return asset != null && profile != null
                && (profile.format == ProductionAssetSpec.Format.PNG
                || profile.format == ProductionAssetSpec.Format.TIFF);
    }

    /**
     * True only for TEXT and NUMBER assets; null and every other kind give false.
     */
    public static boolean vectorPreferred(ProductionAssetSpec asset) {
        return asset != null && (asset.kind == ProductionAssetSpec.Kind.TEXT
                || asset.kind == ProductionAssetSpec.Kind.NUMBER);
    }
}

/*
 * Holds one item's production settings as six trimmed strings plus a timestamp, and maps the six
 * field-name constants to those values. `get` and `isField` recognise the same six names, so
 * calling `isField` first lets a caller avoid the exception from `get`. Null inputs become "", so
 * no string field is ever null.
 */
package pl.callerix.app.mks3;

/** MKS3 production-item configuration. */
final class ProductionConfig {
    static final String FIELD_TECHNOLOGY = "technology";
    static final String FIELD_FORMAT = "format";
    static final String FIELD_RESOLUTION = "resolution";
    static final String FIELD_COLOR_MODE = "color_mode";
    static final String FIELD_SIZE_MM = "size_mm";
    static final String FIELD_UNDERBASE_MODE = "underbase_mode";

    /**
     * Every string field is trimmed and never null because the constructor passes it through
     * `clean`; `updatedAt` is stored as given.
     */
    final String itemId;
    final String technology;
    final String format;
    final String resolution;
    final String colorMode;
    final String sizeMm;
    final String underbaseMode;
    final long updatedAt;

    ProductionConfig(String itemId, String technology, String format, String resolution,
                     String colorMode, String sizeMm, String underbaseMode, long updatedAt) {
        this.itemId = clean(itemId);
        this.technology = clean(technology);
        this.format = clean(format);
        this.resolution = clean(resolution);
        this.colorMode = clean(colorMode);
        this.sizeMm = clean(sizeMm);
        this.underbaseMode = clean(underbaseMode);
        this.updatedAt = updatedAt;
    }

    /**
     * Compares the name against each constant in turn, exactly and case-sensitively, so
     * `get("size_mm")` returns `sizeMm` while `get("Size_MM")` throws. A null name matches nothing
     * and also ends in the exception.
     */
    String get(String field) {
        if (FIELD_TECHNOLOGY.equals(field)) return technology;
        if (FIELD_FORMAT.equals(field)) return format;
        if (FIELD_RESOLUTION.equals(field)) return resolution;
        if (FIELD_COLOR_MODE.equals(field)) return colorMode;
        if (FIELD_SIZE_MM.equals(field)) return sizeMm;
        if (FIELD_UNDERBASE_MODE.equals(field)) return underbaseMode;
        throw new IllegalArgumentException("Nieznane pole konfiguracji produkcyjnej: " + field);
    }

    /**
     * Accepts the same names that `get` handles and returns false for null, so both lists must
     * change together when a field is added.
     */
    static boolean isField(String field) {
        return FIELD_TECHNOLOGY.equals(field) || FIELD_FORMAT.equals(field)
                || FIELD_RESOLUTION.equals(field) || FIELD_COLOR_MODE.equals(field)
                || FIELD_SIZE_MM.equals(field) || FIELD_UNDERBASE_MODE.equals(field);
    }

    private static String clean(String value) { return value == null ? "" : value.trim(); }
}

/*
 * Measures and normalizes text outlines in one fixed bold condensed sans-serif face. Outlines are
 * always built at text size 1000, and widths come from the outline's aspect ratio at a requested
 * height. measuredTextSpec checks that a requested height is a whole millimetre and that the
 * resulting width fits an optional field limit before it builds the asset spec.
 */
package pl.callerix.app;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.Locale;

/** Text outline metrics for production text assets. */
public final class ProductionTextMetrics {
    private ProductionTextMetrics() {}

    /**
     * typeface() builds the face from this family and the bold style, which the code getters
     * report as the same strings.
     */
    private static final String TYPEFACE_FAMILY = "sans-serif-condensed";

    private static final String TYPEFACE_STYLE = "BOLD";

    public static String typefaceFamilyCode() { return TYPEFACE_FAMILY; }
    public static String typefaceStyleCode() { return TYPEFACE_STYLE; }

    public static Typeface typeface() {
        return Typeface.create(TYPEFACE_FAMILY, Typeface.BOLD);
    }

    /**
     * Builds the asset spec for a text element. The target height must be a
     * whole millimetre; when maxOuterWidthMm is positive, the measured width
     * must not exceed it.
     */
    public static ProductionAssetSpec measuredTextSpec(String id, ProductionAssetSpec.Kind kind,
            String text, double capHeightMm, double leftMm, double topMm, double maxOuterWidthMm) {
        // Fractional heights such as 12.5 are rejected before the int cast, which would otherwise
        // truncate them without notice.
        if (Math.rint(capHeightMm) != capHeightMm) {
            throw new IllegalArgumentException("production targetHeightMm must be a full mm");
        }
        ProductionPhysicalGeometry.Geometry geometry =
                ProductionPhysicalGeometry.textByHeight(text, kind, (int) capHeightMm);
        // Widths up to 0.001 mm over the limit are accepted to absorb rounding. A non-positive
        // limit turns the check off.
        if (maxOuterWidthMm > 0.0 && geometry.widthMm > maxOuterWidthMm + 0.001) {
            throw new IllegalArgumentException("text envelope " + geometry.widthMm
                    + " mm exceeds field " + fmt(maxOuterWidthMm) + " mm");
        }
        return new ProductionAssetSpec(id, kind, geometry.widthMm, geometry.heightMm, leftMm, topMm);
    }

    /**
     * Returns the outline bounding width of the text when its outline is
     * scaled to the given height.
     */
    public static double outlineWidthAtHeightMm(String textValue, double targetHeightMm) {
        String text = clean(textValue);
        if (!Double.isFinite(targetHeightMm) || targetHeightMm <= 0.0) {
            throw new IllegalArgumentException("targetHeightMm must be > 0");
        }
        RectF bounds = outlineBounds(text);
        // The ratio does not depend on the 1000 text size. Bounds of 3000 x 700 at a height of 10
        // give 3000 / 700 x 10 = 42.86 mm.
        return (bounds.width() / bounds.height()) * targetHeightMm;
    }

    /**
     * Scales the text outline to targetHeight, moves its top to 0 and centres
     * it horizontally within targetWidth.
     */
    public static Path normalizedTextPath(String textValue, float targetWidth, float targetHeight) {
        String text = clean(textValue);
        if (!(targetWidth > 0f) || !(targetHeight > 0f)) {
            throw new IllegalArgumentException("target canvas must be positive");
        }
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(typeface());
        p.setTextSize(1000f);
        Path source = new Path();
        p.getTextPath(text, 0, text.length(), 0f, 0f, source);
        RectF bounds = new RectF();
        source.computeBounds(bounds, true);
        if (bounds.width() <= 0f || bounds.height() <= 0f) {
            throw new IllegalArgumentException("text has empty outline");
        }
        // Height sets the scale; the resulting width must fit the target width.
        float scale = targetHeight / bounds.height();
        float scaledWidth = bounds.width() * scale;
        // A 0.01 tolerance absorbs float rounding when the scaled width is compared with the
        // target width.
        if (scaledWidth > targetWidth + 0.010f) {
            throw new IllegalArgumentException("text outline does not fit frozen integer-mm envelope");
        }
        // dx centres the scaled outline and cancels its left offset; dy moves the outline's top to
        // 0. Example: left 20, top -700, width 2000 and height 700 with a 30 x 10 target give
        // scale 0.01429, scaled width 28.57, dx 0.714 - 0.286 = 0.429 and dy 10.
        float dx = ((targetWidth - scaledWidth) / 2f) - bounds.left * scale;
        float dy = -bounds.top * scale;
        Matrix m = new Matrix();
        // The scale is applied before the translation, so dx and dy are in target units.
        m.setScale(scale, scale);
        m.postTranslate(dx, dy);
        Path out = new Path();
        source.transform(m, out);
        return out;
    }

    /**
     * Builds the outline with the same face and size as normalizedTextPath. An outline with zero
     * width or height is rejected, so callers never divide by zero.
     */
    private static RectF outlineBounds(String text) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(typeface());
        p.setTextSize(1000f);
        Path path = new Path();
        p.getTextPath(text, 0, text.length(), 0f, 0f, path);
        RectF b = new RectF();
        path.computeBounds(b, true);
        if (b.width() <= 0f || b.height() <= 0f) throw new IllegalArgumentException("text has empty outline");
        return b;
    }

    private static String clean(String value) {
        // Trims the text and rejects null or blank values, so every caller works on non-empty
        // text.
        String s = value == null ? "" : value.trim();
        if (s.isEmpty()) throw new IllegalArgumentException("text value required");
        return s;
    }
    /**
     * Two decimals with Locale.ROOT, used only in the width-limit error message.
     */
    private static String fmt(double value) { return String.format(Locale.ROOT, "%.2f", value); }
}

/*
 * Walks an Android Path segment by segment and replays it onto a ProductionVectorPath. Move, line,
 * quad, cubic and close segments are copied across directly, while conics are sampled into
 * straight lines. The loop tracks the current point and the start of the current contour, because
 * a conic needs its start point and close returns the pen to the contour start.
 */
package pl.callerix.app;

import android.graphics.Path;
import android.graphics.PathIterator;
import android.graphics.PathMeasure;

/**
 * Converts an Android Path into a ProductionVectorPath; conics are approximated by line segments.
 */
final class ProductionAndroidPathConverter {
    private ProductionAndroidPathConverter() {}

    static ProductionVectorPath convert(Path path) {
        if (path == null) throw new IllegalArgumentException("path required");
        ProductionVectorPath out = new ProductionVectorPath();
        PathIterator iterator = path.getPathIterator();
        float currentX = 0f;
        float currentY = 0f;
        float contourStartX = 0f;
        float contourStartY = 0f;
        boolean haveCurrent = false;
        while (iterator.hasNext()) {
            PathIterator.Segment seg = iterator.next();
            // For every verb except move, pts begins with the segment's start point, so control
            // and end points are read from index 2 onward.
            float[] pts = seg.getPoints();
            switch (seg.getVerb()) {
                case PathIterator.VERB_MOVE:
                    out.moveTo(pts[0], pts[1]);
                    currentX = pts[0];
                    contourStartX = currentX;
                    currentY = pts[1];
                    contourStartY = currentY;
                    haveCurrent = true;
                    break;
                case PathIterator.VERB_LINE:
                    out.lineTo(pts[2], pts[3]);
                    currentX = pts[2];
                    currentY = pts[3];
                    haveCurrent = true;
                    break;
                case PathIterator.VERB_QUAD:
                    out.quadTo(pts[2], pts[3], pts[4], pts[5]);
                    currentX = pts[4];
                    currentY = pts[5];
                    haveCurrent = true;
                    break;
                case PathIterator.VERB_CUBIC:
                    out.cubicTo(pts[2], pts[3], pts[4], pts[5], pts[6], pts[7]);
                    currentX = pts[6];
                    currentY = pts[7];
                    haveCurrent = true;
                    break;
                case PathIterator.VERB_CONIC:
                    // A conic that comes before any other segment has no start point to sample
                    // from.
                    if (!haveCurrent) throw new IllegalArgumentException(
                            "Conic bez punktu początkowego");
                    appendConicAsLines(out, currentX, currentY,
                            pts[2], pts[3], pts[4], pts[5], seg.getConicWeight());
                    currentX = pts[4];
                    currentY = pts[5];
                    break;
                case PathIterator.VERB_CLOSE:
                    out.close();
                    // After close, the pen is back at the contour start, which a following conic
                    // then uses as its start.
                    currentX = contourStartX;
                    currentY = contourStartY;
                    haveCurrent = true;
                    break;
                case PathIterator.VERB_DONE:
                    break;
                default:
                    throw new IllegalArgumentException(
                            "Nieobsługiwany segment Path: " + seg.getVerb());
            }
        }
        return out;
    }

    private static void appendConicAsLines(ProductionVectorPath out,
            float sx, float sy, float cx, float cy, float ex, float ey,
            float weight) {
        // The conic is rebuilt in a temporary Path so that PathMeasure can walk its arc length.
        Path temp = new Path();
        temp.moveTo(sx, sy);
        temp.conicTo(cx, cy, ex, ey, weight);
        PathMeasure measure = new PathMeasure(temp, false);
        float len = measure.getLength();
        // Roughly one segment per 0.1 unit of length, at least four.
        int segments = Math.max(4, (int) Math.ceil(len / 0.100f));
        float[] pos = new float[2];
        // Sampling starts at i = 1 because the start point is already the pen position; i =
        // segments lands on the end point.
        for (int i = 1; i <= segments; i++) {
            measure.getPosTan(len * i / segments, pos, null);
            out.lineTo(pos[0], pos[1]);
        }
    }
}

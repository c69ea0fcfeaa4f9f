/*
 * Records a vector outline as an ordered list of move, line, quadratic, cubic and close segments,
 * appended through chainable builder calls in call order. Coordinates are absolute, and nothing
 * checks that the first segment is a move.
 */
package pl.callerix.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Budowany przyrostowo ciag segmentow sciezki wektorowej, wspolrzedne w milimetrach. */
public final class ProductionVectorPath {
    public enum Verb { MOVE, LINE, QUAD, CUBIC, CLOSE }

    public static final class Segment {
        public final Verb verb;
        /** MOVE/LINE x,y; QUAD cx,cy,x,y; CUBIC c1,c2,x,y; CLOSE pusta. */
        public final double[] p;

        /**
         * The varargs array is kept as passed, so CLOSE holds an empty array.
         */
        Segment(Verb verb, double... p) {
            this.verb = verb;
            this.p = p;
        }
    }

    /**
     * Kept in call order and only ever appended to.
     */
    private final List<Segment> segments = new ArrayList<>();

    public ProductionVectorPath moveTo(double x, double y) {
        segments.add(new Segment(Verb.MOVE, x, y));
        return this;
    }

    public ProductionVectorPath lineTo(double x, double y) {
        segments.add(new Segment(Verb.LINE, x, y));
        return this;
    }

    public ProductionVectorPath quadTo(double cx, double cy, double x, double y) {
        segments.add(new Segment(Verb.QUAD, cx, cy, x, y));
        return this;
    }

    public ProductionVectorPath cubicTo(double c1x, double c1y, double c2x, double c2y,
            double x, double y) {
        segments.add(new Segment(Verb.CUBIC, c1x, c1y, c2x, c2y, x, y));
        return this;
    }

    public ProductionVectorPath close() {
        segments.add(new Segment(Verb.CLOSE));
        return this;
    }

    /**
     * Read-only view of the live list, so segments added later also appear in a view obtained
     * earlier.
     */
    public List<Segment> segments() {
        return Collections.unmodifiableList(segments);
    }

    public boolean isEmpty() {
        return segments.isEmpty();
    }
}

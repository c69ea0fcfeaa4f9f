/*
 * Converts top-left print boxes into boxes centred on the middle of a garment surface and answers
 * placement questions in that frame. fromTopLeft subtracts half the surface size, and the AxisBox
 * edge methods add it back, so the same Surface must be used in both directions. inside and the
 * gap methods compare only centred coordinates, so both boxes must belong to one surface for a gap
 * to mean anything.
 */
package pl.callerix.app;

/** Virtual fabric-surface coordinates in cm. */
public final class GarmentAxisSpec {
    public static final class Surface {
        public final float widthCm;
        public final float heightCm;

        public Surface(float widthCm, float heightCm) {
            // The negated comparisons also reject NaN, since any comparison with NaN is false.
            if (!(widthCm > 0f) || !(heightCm > 0f)) throw new IllegalArgumentException("Invalid surface");
            this.widthCm = widthCm;
            this.heightCm = heightCm;
        }
    }

    /** Box centred relative to the middle of the surface; +Y points down. */
    public static final class AxisBox {
        public final float centerXCm;
        public final float centerYCm;
        public final float widthCm;
        public final float heightCm;

        public AxisBox(float centerXCm, float centerYCm, float widthCm, float heightCm) {
            if (!(widthCm > 0f) || !(heightCm > 0f)) throw new IllegalArgumentException("Invalid axis box");
            this.centerXCm = centerXCm;
            this.centerYCm = centerYCm;
            this.widthCm = widthCm;
            this.heightCm = heightCm;
        }

        /**
         * For a 75 cm surface, centre -13 and width 8 give left 37.5 - 13 - 4 = 20.5, the original
         * top-left x.
         */
        public float leftCm(Surface s) { return s.widthCm / 2f + centerXCm - widthCm / 2f; }
        public float topCm(Surface s) { return s.heightCm / 2f + centerYCm - heightCm / 2f; }
        public float rightCm(Surface s) { return leftCm(s) + widthCm; }
        public float bottomCm(Surface s) { return topCm(s) + heightCm; }
    }

    public static final Surface SHIRT = new Surface(75f, 70f);
    public static final Surface SHORTS = new Surface(50f, 36f);

    private GarmentAxisSpec() {}

    public static AxisBox fromTopLeft(Surface surface, GarmentPreviewSpec.Box box) {
        // SHIRT_FRONT_CREST (20.5, 18, 8, 8) on SHIRT gives cx = 20.5 + 4 - 37.5 = -13 and cy = 18
        // + 4 - 35 = -13.
        float cx = box.x + box.width / 2f - surface.widthCm / 2f;
        float cy = box.y + box.height / 2f - surface.heightCm / 2f;
        return new AxisBox(cx, cy, box.width, box.height);
    }

    public static boolean inside(Surface s, AxisBox b) {
        // Edges lying exactly on the surface border count as inside.
        return b.leftCm(s) >= 0f && b.topCm(s) >= 0f
                && b.rightCm(s) <= s.widthCm && b.bottomCm(s) <= s.heightCm;
    }

    /** Gap between the boxes along X; zero when they touch or overlap. */
    public static float horizontalGapCm(AxisBox a, AxisBox b) {
        float aL = a.centerXCm - a.widthCm / 2f, aR = a.centerXCm + a.widthCm / 2f;
        float bL = b.centerXCm - b.widthCm / 2f, bR = b.centerXCm + b.widthCm / 2f;
        // Crest [-17, -9] and front number [7.5, 19.5] give 7.5 - (-9) = 16.5 cm.
        if (aR < bL) return bL - aR;
        if (bR < aL) return aL - bR;
        return 0f;
    }

    public static float verticalGapCm(AxisBox a, AxisBox b) {
        float aT = a.centerYCm - a.heightCm / 2f, aB = a.centerYCm + a.heightCm / 2f;
        float bT = b.centerYCm - b.heightCm / 2f, bB = b.centerYCm + b.heightCm / 2f;
        if (aB < bT) return bT - aB;
        if (bB < aT) return aT - bB;
        return 0f;
    }
}

/*
 * Copies the shared shirt preview boxes for crest, number and sponsor, and checks each against the
 * 75 x 70 cm canvas when the class loads.
 */
package pl.callerix.app.mks3;

import pl.callerix.app.GarmentPreviewSpec;

/** Front print boxes taken from the shared shirt preview geometry, in canvas centimetres. */
final class Mks3FrontLayout {
    static final float CANVAS_WIDTH_CM = 75f;
    static final float CANVAS_HEIGHT_CM = 70f;

    static final class Box {
        final float x, y, width, height;
        Box(float x, float y, float width, float height) {
            // Edges may touch the canvas border but not cross it: x 60 with width 15 ends at 75
            // and passes, while width 16 fails.
            if (x < 0f || y < 0f || width <= 0f || height <= 0f || x + width > CANVAS_WIDTH_CM || y + height > CANVAS_HEIGHT_CM) throw new IllegalArgumentException("Print box outside garment canvas");
            this.x = x; this.y = y; this.width = width; this.height = height;
        }
    }

    private static Box from(GarmentPreviewSpec.Box box) { return new Box(box.x, box.y, box.width, box.height); }

    /**
     * These run during class initialization, so a spec box outside the canvas makes the first use
     * of this class throw.
     */
    static final Box CREST = from(GarmentPreviewSpec.SHIRT_FRONT_CREST);
    static final Box NUMBER = from(GarmentPreviewSpec.SHIRT_FRONT_NUMBER);
    static final Box SPONSOR = from(GarmentPreviewSpec.SHIRT_FRONT_SPONSOR);
    private Mks3FrontLayout() {}
}

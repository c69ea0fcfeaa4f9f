/*
 * Holds fixed preview geometry: canvas sizes, top-left print boxes for shirt and shorts, and the
 * vertical stack of name, number and club text on the shirt back. The stack's tops come from
 * adding heights and gaps in order, so changing one height moves everything below it.
 */
package pl.callerix.app;

/** Fixed preview geometry in cm. */
public final class GarmentPreviewSpec {
    public static final float CM_TO_MODEL = 0.01f;

    /**
     * These are the same numbers as GarmentAxisSpec.SHIRT and SHORTS, but they are separate
     * literals, so a change to one is not seen by the other.
     */
    public static final float SHIRT_CANVAS_WIDTH_CM = 75f;
    public static final float SHIRT_CANVAS_HEIGHT_CM = 70f;
    public static final float SHORTS_CANVAS_WIDTH_CM = 50f;
    public static final float SHORTS_CANVAS_HEIGHT_CM = 36f;

    public static final class Box {
        public final float x;
        public final float y;
        public final float width;
        public final float height;
        public Box(float x, float y, float width, float height) {
            // The origin is the canvas top-left corner, so a negative x or y, or a non-positive
            // size, is refused.
            if (x < 0f || y < 0f || width <= 0f || height <= 0f) throw new IllegalArgumentException("Invalid print box");
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    public static final Box SHIRT_FRONT_CREST = new Box(20.5f, 18f, 8f, 8f);
    public static final Box SHIRT_FRONT_NUMBER = new Box(45f, 18f, 12f, 12f);
    public static final Box SHIRT_FRONT_SPONSOR = new Box(24f, 35f, 27f, 10f);

    public static final Box SHORTS_FRONT_SPONSOR = new Box(29f, 6f, 16f, 6f);
    public static final Box SHORTS_FRONT_CREST = new Box(6f, 16f, 8f, 8f);
    public static final Box SHORTS_FRONT_NUMBER = new Box(29f, 15f, 16f, 11f);
    public static final Box SHORTS_BACK_SPONSOR = new Box(5f, 7f, 16f, 6f);
    public static final Box SHORTS_BACK_TEXT = new Box(29f, 19f, 16f, 5f);

    public static final float SHIRT_BACK_NAME_TOP_CM = 12f;
    public static final float SHIRT_BACK_NAME_HEIGHT_CM = 6f;
    public static final float SHIRT_BACK_NAME_NUMBER_GAP_CM = 4f;
    public static final float SHIRT_BACK_NUMBER_HEIGHT_CM = 30f;
    public static final float SHIRT_BACK_NUMBER_CLUB_GAP_CM = 5f;
    public static final float SHIRT_BACK_CLUB_HEIGHT_CM = 5f;
    public static final float SHIRT_BACK_MAX_TEXT_WIDTH_CM = 45f;

    private GarmentPreviewSpec() {}

    public static float shirtBackNumberTopCm() {
        // 12 + 6 + 4 = 22 cm from the top of the canvas.
        return SHIRT_BACK_NAME_TOP_CM + SHIRT_BACK_NAME_HEIGHT_CM + SHIRT_BACK_NAME_NUMBER_GAP_CM;
    }

    public static float shirtBackClubTopCm() {
        // 22 + 30 + 5 = 57 cm; with the 5 cm club line the stack ends at 62 cm, inside the 70 cm
        // shirt canvas.
        return shirtBackNumberTopCm() + SHIRT_BACK_NUMBER_HEIGHT_CM + SHIRT_BACK_NUMBER_CLUB_GAP_CM;
    }
}

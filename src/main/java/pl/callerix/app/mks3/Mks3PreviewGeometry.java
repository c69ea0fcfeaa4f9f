/*
 * Constants and helpers that stack the back-print lines vertically in centimetres and scale real
 * sizes to preview dp at 20 dp per cm.
 */
package pl.callerix.app.mks3;

/** Single screen-independent geometry anchored to the real 75 x 70 cm front. */
final class Mks3PreviewGeometry {
    static final float SHIRT_CANVAS_WIDTH_CM = 75f;
    static final float SHIRT_BODY_WIDTH_CM = 51f;
    static final float SHIRT_BODY_HALF_FRACTION = 0.34f;
    static final float SHIRT_HEIGHT_CM = 70f;
    static final float PREVIEW_DP_PER_CM = 20f;

    static final float BACK_NUMBER_HEIGHT_CM = 30f;
    static final float BACK_NUMBER_CLUB_GAP_CM = 5f;
    static final float BACK_NAME_TOP_CM = 12f;
    static final float BACK_NAME_HEIGHT_CM = 6f;
    static final float BACK_NAME_NUMBER_GAP_CM = 4f;
    static final float BACK_CLUB_HEIGHT_CM = 5f;
    static final float MAX_BACK_TEXT_WIDTH_CM = 45f;

    static float backNumberTopCm() {
        // Name top plus name height plus gap: 12 + 6 + 4 = 22 cm.
        return BACK_NAME_TOP_CM + BACK_NAME_HEIGHT_CM + BACK_NAME_NUMBER_GAP_CM;
    }

    static float backClubTopCm() {
        // 22 + 30 + 5 = 57 cm, so the 5 cm club line ends at 62 cm, inside the 70 cm height.
        return backNumberTopCm() + BACK_NUMBER_HEIGHT_CM + BACK_NUMBER_CLUB_GAP_CM;
    }

    static float toPreviewDp(float realCm, float divisor) {
        // The negated comparison also rejects a NaN divisor; a realCm of zero is allowed and maps
        // to 0 dp.
        if (realCm < 0f || !(divisor > 0f) || Float.isNaN(realCm) || Float.isInfinite(realCm)
                || Float.isNaN(divisor) || Float.isInfinite(divisor)) {
            throw new IllegalArgumentException("Invalid preview size or divisor");
        }
        // For 30 cm with divisor 1.5: 30 / 1.5 * 20 = 400 dp.
        return realCm / divisor * PREVIEW_DP_PER_CM;
    }

    private Mks3PreviewGeometry() {}
}

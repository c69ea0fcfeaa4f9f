/*
 * Checks the garment helpers with fixed numbers. The size engine's index lookup trims and ignores
 * case, its fallback profile is M, and chest and preview scaling use the XL ratios. The back text
 * fit allows 45 cm on size M. Top-left boxes convert to centred axis boxes with measured gaps and
 * containment checks, and the back preview stacks its rows.
 */
package pl.callerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The public garment helpers, which the app itself does not call yet. */
public class GarmentSpecTest {
    @Test public void sizeEngineScalesAgainstSizeMAndFallsBackToIt() {
        // A padded, lower-case "xxl" must map to BASE_INDEX.
        assertEquals(GarmentSizeEngine.BASE_INDEX, GarmentSizeEngine.indexOf(" xxl "));
        int xl = GarmentSizeEngine.indexOf(" xl ");
        assertEquals("XL", GarmentSizeEngine.profile(xl).size);
        // Chest scaling is linear by 60/51, so 10 cm becomes about 11.765 cm.
        assertEquals(60f / 51f * 10f, GarmentSizeEngine.scaleChest(10f, xl), 1e-4);
        assertEquals(Math.sqrt(60.0 / 51.0 * 75.0 / 70.0), GarmentSizeEngine.previewUniformScale(xl), 1e-4);
        // An out-of-range index such as 99 falls back to the M profile.
        assertEquals("M", GarmentSizeEngine.profile(99).size);
    }

    @Test public void textFitKeepsSideClearance() {
        int m = GarmentSizeEngine.indexOf("M");
        assertEquals(45f, GarmentTextFitEngine.availableBackWidthCm(m), 1e-4);
        // The limit is inclusive: 45 cm fits on M and 45.1 cm does not.
        assertTrue(GarmentTextFitEngine.fits(45f, m));
        assertFalse(GarmentTextFitEngine.fits(45.1f, m));
    }

    @Test public void axisBoxesConvertFromTopLeftAndMeasureGaps() {
        GarmentAxisSpec.AxisBox crest = GarmentAxisSpec.fromTopLeft(GarmentAxisSpec.SHIRT, GarmentPreviewSpec.SHIRT_FRONT_CREST);
        // The crest box from the top-left layout centres at -13 cm on both axes.
        assertEquals(-13f, crest.centerXCm, 1e-4);
        assertEquals(-13f, crest.centerYCm, 1e-4);
        assertEquals(20.5f, crest.leftCm(GarmentAxisSpec.SHIRT), 1e-4);
        GarmentAxisSpec.AxisBox number = GarmentAxisSpec.fromTopLeft(GarmentAxisSpec.SHIRT, GarmentPreviewSpec.SHIRT_FRONT_NUMBER);
        // The crest and number sit 16.5 cm apart horizontally, with no vertical gap.
        assertEquals(16.5f, GarmentAxisSpec.horizontalGapCm(crest, number), 1e-4);
        assertEquals(0f, GarmentAxisSpec.verticalGapCm(crest, number), 1e-4);
        assertTrue(GarmentAxisSpec.inside(GarmentAxisSpec.SHIRT, number));
        assertFalse(GarmentAxisSpec.inside(GarmentAxisSpec.SHORTS, new GarmentAxisSpec.AxisBox(24f, 0f, 4f, 4f)));
    }

    @Test public void previewSpecStacksTheBackAndRejectsNegativeBoxes() {
        assertEquals(22f, GarmentPreviewSpec.shirtBackNumberTopCm(), 1e-4);
        assertEquals(57f, GarmentPreviewSpec.shirtBackClubTopCm(), 1e-4);
        // A box with a negative x must be rejected when it is built.
        assertThrows(IllegalArgumentException.class, () -> new GarmentPreviewSpec.Box(-1f, 0f, 2f, 2f));
    }
}

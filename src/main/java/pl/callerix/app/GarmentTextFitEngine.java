package pl.callerix.app;

/** Checks whether back text fits the flat back width of a size. */
public final class GarmentTextFitEngine {
    /** Clearance kept free on each side of the back. */
    public static final float SIDE_CLEARANCE_CM = 3.0f;

    private GarmentTextFitEngine() {}

    /** Flat chest width minus both side clearances. */
    public static float availableBackWidthCm(int sizeIndex) {
        GarmentSizeEngine.SizeProfile profile = GarmentSizeEngine.profile(sizeIndex);
        return Math.max(0f, profile.flatChestCm - (2f * SIDE_CLEARANCE_CM));
    }

    public static boolean fits(float measuredTextWidthCm, int sizeIndex) {
        // The 0.001 tolerance keeps float rounding from rejecting text that exactly fills the
        // width.
        return measuredTextWidthCm <= availableBackWidthCm(sizeIndex) + 0.001f;
    }
}

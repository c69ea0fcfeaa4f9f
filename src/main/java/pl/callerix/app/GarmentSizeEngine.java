/*
 * Holds flat measurements for six sizes and turns them into ratios against size M, the base at
 * index 2. profile and scales fall back to the base for any index outside the table, and indexOf
 * does the same for unknown labels, so bad input never throws. The scale helpers multiply a
 * measurement taken on M by one ratio, and previewUniformScale merges width and length into one
 * factor.
 */
package pl.callerix.app;

/**
 * Flat garment measurements per size, and scale factors relative to the base size.
 */
public final class GarmentSizeEngine {
    public static final String PRODUCT_NAME = "Kipsta Essential 2026";
    public static final String PRODUCT_ID = "8817153";
    /**
     * This index points at size M in PROFILES, where every ratio equals 1.
     */
    public static final int BASE_INDEX = 2;

    public static final class SizeProfile {
        public final String size;
        public final float flatChestCm;
        public final float flatBottomCm;
        public final float backLengthCm;
        public final float raglanCm;
        public final float cuffFlatCm;

        private SizeProfile(String size, float chest, float bottom, float length, float raglan, float cuff) {
            this.size = size;
            flatChestCm = chest;
            flatBottomCm = bottom;
            backLengthCm = length;
            raglanCm = raglan;
            cuffFlatCm = cuff;
        }
    }

    public static final class ScaleProfile {
        public final String size;
        public final float chestX;
        public final float bottomX;
        public final float backY;
        public final float raglan;
        public final float cuff;

        private ScaleProfile(String size, float chestX, float bottomX, float backY, float raglan, float cuff) {
            this.size = size;
            this.chestX = chestX;
            this.bottomX = bottomX;
            this.backY = backY;
            this.raglan = raglan;
            this.cuff = cuff;
        }
    }

    // XS, S, M, L, XL, 2XL.
    private static final SizeProfile[] PROFILES = new SizeProfile[] {
            new SizeProfile("XS", 45f, 44f, 66f, 31f, 15.5f),
            new SizeProfile("S", 48f, 47f, 68f, 33f, 16.5f),
            new SizeProfile("M", 51f, 50f, 70f, 35f, 17.5f),
            new SizeProfile("L", 55f, 54f, 72f, 37f, 18.5f),
            new SizeProfile("XL", 60f, 59f, 75f, 39f, 20f),
            new SizeProfile("2XL", 65f, 64f, 78f, 41f, 21.5f),
    };

    private GarmentSizeEngine() {}

    public static int count() { return PROFILES.length; }

    public static SizeProfile profile(int index) {
        // An out-of-range index returns the M profile instead of throwing; for example, profile(9)
        // is M.
        return index < 0 || index >= PROFILES.length ? PROFILES[BASE_INDEX] : PROFILES[index];
    }

    /** Base size that all scale factors are relative to. */
    public static SizeProfile baseProfile() {
        return PROFILES[BASE_INDEX];
    }

    public static int indexOf(String size) {
        if (size == null) return BASE_INDEX;
        for (int i = 0; i < PROFILES.length; i++) {
            // The match ignores case and surrounding spaces, so " xl " gives index 4.
            if (PROFILES[i].size.equalsIgnoreCase(size.trim())) return i;
        }
        return BASE_INDEX;
    }

    public static String[] sizeLabels() {
        String[] out = new String[PROFILES.length];
        for (int i = 0; i < out.length; i++) out[i] = PROFILES[i].size;
        // A new array is built on each call, so the caller may change it.
        return out;
    }

    public static ScaleProfile scales(int index) {
        SizeProfile base = baseProfile();
        SizeProfile target = profile(index);
        // For L (index 3), chestX = 55 / 51 ≈ 1.078 and backY = 72 / 70 ≈ 1.029.
        return new ScaleProfile(target.size,
                target.flatChestCm / base.flatChestCm,
                target.flatBottomCm / base.flatBottomCm,
                target.backLengthCm / base.backLengthCm,
                target.raglanCm / base.raglanCm,
                target.cuffFlatCm / base.cuffFlatCm);
    }

    /**
     * Each helper builds a whole ScaleProfile and uses one of its ratios; for example,
     * scaleChest(10, 3) ≈ 10.78.
     */
    public static float scaleChest(float baseMValue, int index) { return scales(index).chestX * baseMValue; }
    public static float scaleBottom(float baseMValue, int index) { return scales(index).bottomX * baseMValue; }
    public static float scaleBackLength(float baseMValue, int index) { return scales(index).backY * baseMValue; }
    public static float scaleRaglan(float baseMValue, int index) { return scales(index).raglan * baseMValue; }
    public static float scaleCuff(float baseMValue, int index) { return scales(index).cuff * baseMValue; }

    // Uniform preview scale: geometric mean of the chest-width and back-length scales.
    public static float previewUniformScale(int index) {
        ScaleProfile s = scales(index);
        // For L, sqrt(1.078 × 1.029) ≈ 1.053, which lies between the two axis ratios.
        return (float) Math.sqrt(s.chestX * s.backY);
    }
}

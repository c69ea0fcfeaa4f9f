/*
 * Holds the fixed catalogue of print technologies and the choices each one allows: format, colour
 * mode and underbase. It converts between stable codes and the labels shown in selection lists.
 * Each list builder puts a "WYBIERZ …" placeholder first, or a "NIE DOTYCZY" entry when the choice
 * does not apply. Each matching *CodeFromLabel method maps such an entry back to an empty string.
 * Free text that matches no label exactly goes through the normalize* methods, which map it to a
 * known code by keyword. DPI choices are built from a TechnologyRule read from Mks3NormsStore.
 */
package pl.callerix.app.mks3;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ProductionTechnologyPolicy {
    static final String COLOR_ONE_VECTOR = "ONE_COLOR_VECTOR";
    static final String COLOR_ONE = "ONE_COLOR";
    static final String COLOR_FULL_RGBA = "FULL_COLOR_RGBA";

    static final String UNDERBASE_NONE = "NONE";
    static final String UNDERBASE_AUTO_RIP = "AUTO_RIP";
    static final String UNDERBASE_WHITE_RIP = "WHITE_RIP";
    static final String UNDERBASE_BLOCKER_RIP = "BLOCKER_RIP";

    /**
     * One catalogue entry. The image/text pair of flags and format arrays is picked by a single
     * isImage switch. An empty underbaseModes array means the technology has no underbase choice
     * at all.
     */
    static final class Tech {
        final String code;
        final String label;
        final boolean imageAllowed;
        final boolean textAllowed;
        final String[] imageFormats;
        final String[] textFormats;
        final String[] colorModes;
        final String[] underbaseModes;

        Tech(String code, String label, boolean imageAllowed, boolean textAllowed,
             String[] imageFormats, String[] textFormats,
             String[] colorModes, String[] underbaseModes) {
            this.code = code;
            this.label = label;
            this.imageAllowed = imageAllowed;
            this.textAllowed = textAllowed;
            this.imageFormats = imageFormats;
            this.textFormats = textFormats;
            this.colorModes = colorModes;
            this.underbaseModes = underbaseModes;
        }

        boolean supports(boolean isImage) {
            return isImage ? imageAllowed : textAllowed;
        }

        String[] formats(boolean isImage) {
            return isImage ? imageFormats : textFormats;
        }

        /**
         * Only surrounding whitespace is removed before comparing, so the check is case-sensitive:
         * "png" is rejected where "PNG" is listed.
         */
        boolean supportsFormat(boolean isImage, String format) {
            String normalized = clean(format);
            for (String item : formats(isImage)) if (item.equals(normalized)) return true;
            return false;
        }

        boolean supportsColor(String code) {
            String normalized = clean(code);
            for (String item : colorModes) if (item.equals(normalized)) return true;
            return false;
        }

        /**
         * FLEX, FLOCK and SUBLIMATION have empty arrays, so underbaseLabels shows only the "NIE
         * DOTYCZY" entry for them.
         */
        boolean underbaseApplicable() {
            return underbaseModes.length > 0;
        }

        boolean supportsUnderbase(String code) {
            String normalized = clean(code);
            for (String item : underbaseModes) if (item.equals(normalized)) return true;
            return false;
        }
    }

    /**
     * Array order sets the order of the technology list, and find returns the first entry whose
     * code matches.
     */
    private static final Tech[] ALL = new Tech[]{
            new Tech("FLEX", "HTV / FLEX — 1 kolor", false, true,
                    new String[0], new String[]{"SVG", "PDF", "EPS", "DXF"},
                    new String[]{COLOR_ONE_VECTOR}, new String[0]),
            new Tech("FLOCK", "FLOCK — 1 kolor", false, true,
                    new String[0], new String[]{"SVG", "PDF", "EPS", "DXF"},
                    new String[]{COLOR_ONE_VECTOR}, new String[0]),
            new Tech("DTF", "DTF — pełny kolor", true, true,
                    new String[]{"PNG", "TIFF"}, new String[]{"PNG", "TIFF"},
                    new String[]{COLOR_FULL_RGBA, COLOR_ONE},
                    new String[]{UNDERBASE_AUTO_RIP, UNDERBASE_WHITE_RIP, UNDERBASE_NONE}),
            new Tech("DTF_BLOCKER", "DTF — niski termicznie / blocker", true, true,
                    new String[]{"PNG", "TIFF"}, new String[]{"PNG", "TIFF"},
                    new String[]{COLOR_FULL_RGBA, COLOR_ONE},
                    new String[]{UNDERBASE_BLOCKER_RIP}),
            new Tech("SUBLIMATION", "SUBLIMACJA", true, true,
                    new String[]{"TIFF", "PNG"}, new String[]{"TIFF", "PNG"},
                    new String[]{COLOR_FULL_RGBA}, new String[0]),
            new Tech("SCREEN", "SITODRUK", true, true,
                    new String[]{"PDF", "SVG"}, new String[]{"PDF", "SVG", "EPS"},
                    new String[]{COLOR_ONE}, new String[]{UNDERBASE_NONE, UNDERBASE_WHITE_RIP})
    };

    private ProductionTechnologyPolicy() {}

    /**
     * Same lookup as find, but an unknown or blank code throws IllegalArgumentException instead of
     * returning null.
     */
    static Tech require(String code) {
        Tech result = find(code);
        if (result == null) throw new IllegalArgumentException("Nieznana technologia: " + code);
        return result;
    }

    /**
     * The input is normalized first, so a code, a full label or a keyword all resolve. For
     * example, "sitodruk" becomes SCREEN.
     */
    static Tech find(String code) {
        String normalized = normalizeTechnologyCode(code);
        for (Tech item : ALL) if (item.code.equals(normalized)) return item;
        return null;
    }

    static String[] technologyLabels(boolean isImage) {
        ArrayList<String> labels = new ArrayList<String>();
        labels.add("WYBIERZ TECHNOLOGIĘ");
        for (Tech tech : ALL) if (tech.supports(isImage)) labels.add(tech.label);
        return labels.toArray(new String[0]);
    }

    /**
     * An exact label match wins; otherwise the keyword normalization is the fallback. The
     * placeholder or blank input gives "", meaning nothing chosen.
     */
    static String technologyCodeFromLabel(String label) {
        String clean = clean(label);
        if (clean.isEmpty() || clean.startsWith("WYBIERZ")) return "";
        for (Tech tech : ALL) if (tech.label.equals(clean)) return tech.code;
        return normalizeTechnologyCode(clean);
    }

    static String technologyLabel(String code) {
        Tech tech = find(code);
        return tech == null ? "" : tech.label;
    }

    /**
     * The header names the recommended format only when this technology and content type accept
     * it. For example, DTF with a recommended "SVG" falls back to the plain "WYBIERZ FORMAT".
     */
    static String[] formatLabels(Tech tech, boolean isImage, String recommendedFormat) {
        if (tech == null) return new String[]{"WYBIERZ FORMAT"};
        String recommended = clean(recommendedFormat);
        ArrayList<String> labels = new ArrayList<String>();
        if (!recommended.isEmpty() && tech.supportsFormat(isImage, recommended)) {
            labels.add("WYBIERZ FORMAT (ZALECANE: " + recommended + ")");
        } else {
            labels.add("WYBIERZ FORMAT");
        }
        for (String format : tech.formats(isImage)) labels.add(format);
        return labels.toArray(new String[0]);
    }

    static String[] colorLabels(Tech tech) {
        if (tech == null) return new String[]{"WYBIERZ KOLORYSTYKĘ"};
        ArrayList<String> labels = new ArrayList<String>();
        labels.add("WYBIERZ KOLORYSTYKĘ");
        for (String code : tech.colorModes) labels.add(colorLabel(code));
        return labels.toArray(new String[0]);
    }

    /**
     * Exact labels are tried before keywords because "1 kolor — wektor" also contains "1 KOLOR".
     * Keyword matching alone relies on the WEKTOR check coming first.
     */
    static String colorCodeFromLabel(String label) {
        String clean = clean(label);
        if (clean.isEmpty() || clean.startsWith("WYBIERZ")) return "";
        if (clean.equals(colorLabel(COLOR_ONE))) return COLOR_ONE;
        if (clean.equals(colorLabel(COLOR_ONE_VECTOR))) return COLOR_ONE_VECTOR;
        if (clean.equals(colorLabel(COLOR_FULL_RGBA))) return COLOR_FULL_RGBA;
        return normalizeColorCode(clean);
    }

    static String colorLabel(String code) {
        String normalized = normalizeColorCode(code);
        if (COLOR_ONE_VECTOR.equals(normalized)) return "1 kolor — wektor";
        if (COLOR_ONE.equals(normalized)) return "1 kolor — kolor projektu";
        if (COLOR_FULL_RGBA.equals(normalized)) return "Pełny kolor RGBA — zachowaj kolory i alfę";
        return "";
    }

    /**
     * A null technology and one without underbase modes give the same single "NIE DOTYCZY" entry,
     * which underbaseCodeFromLabel maps to "".
     */
    static String[] underbaseLabels(Tech tech) {
        if (tech == null || !tech.underbaseApplicable()) return new String[]{"PODDRUK — NIE DOTYCZY"};
        ArrayList<String> labels = new ArrayList<String>();
        labels.add("WYBIERZ PODDRUK");
        for (String mode : tech.underbaseModes) labels.add(underbaseLabel(mode, tech));
        return labels.toArray(new String[0]);
    }

    static String underbaseCodeFromLabel(String label) {
        String clean = clean(label);
        if (clean.isEmpty() || clean.startsWith("WYBIERZ") || clean.contains("NIE DOTYCZY")) return "";
        String[] values = new String[]{UNDERBASE_NONE, UNDERBASE_AUTO_RIP, UNDERBASE_WHITE_RIP, UNDERBASE_BLOCKER_RIP};
        // Labels do not depend on the technology argument, so passing null here yields the same
        // text that underbaseLabels produced.
        for (String value : values) if (underbaseLabel(value, null).equals(clean)) return value;
        return normalizeUnderbaseCode(clean);
    }

    /**
     * The technology argument is not read; the label comes from the normalized code alone, and an
     * unknown code gives "".
     */
    static String underbaseLabel(String code, Tech ignoredTech) {
        String normalized = normalizeUnderbaseCode(code);
        if (UNDERBASE_NONE.equals(normalized)) return "Bez poddruku";
        if (UNDERBASE_AUTO_RIP.equals(normalized)) return "AUTO — poddruk wg RIP";
        if (UNDERBASE_WHITE_RIP.equals(normalized)) return "Biały poddruk — wg RIP";
        if (UNDERBASE_BLOCKER_RIP.equals(normalized)) return "Blocker / bariera — wg RIP";
        return "";
    }

    static boolean isRaster(String format) {
        String normalized = clean(format);
        return "PNG".equals(normalized) || "TIFF".equals(normalized);
    }

    /**
     * Only PNG and TIFF need a DPI. Without a norm rule a raster format defaults to requiring one;
     * otherwise the rule's dpiApplicable flag decides.
     */
    static boolean dpiRequired(Tech tech, String format, Mks3NormsStore.TechnologyRule normRule) {
        if (tech == null || !isRaster(format)) return false;
        if (normRule == null) return true;
        return normRule.dpiApplicable;
    }

    static String[] dpiLabels(Mks3NormsStore.TechnologyRule rule) {
        if (rule == null || !rule.dpiApplicable) return new String[]{"DPI — NIE DOTYCZY"};
        // LinkedHashSet keeps insertion order and drops repeats, so the list follows the order
        // min, 300, recommended, 600, 1200, max, not sorted order. For example, min 150,
        // recommended 300, max 600 gives 150, 300 (added once), 600.
        Set<Integer> values = new LinkedHashSet<Integer>();
        if (rule.minDpi > 0) values.add(rule.minDpi);
        // Standard values are added only inside the min–max range. With maxDpi 0 none of 300, 600
        // or 1200 qualify.
        if (300 >= rule.minDpi && 300 <= rule.maxDpi) values.add(300);
        if (rule.recommendedDpi > 0) values.add(rule.recommendedDpi);
        if (600 >= rule.minDpi && 600 <= rule.maxDpi) values.add(600);
        if (1200 >= rule.minDpi && 1200 <= rule.maxDpi) values.add(1200);
        if (rule.maxDpi > 0) values.add(rule.maxDpi);
        ArrayList<String> labels = new ArrayList<String>();
        labels.add("WYBIERZ DPI (ZALECANE: " + rule.recommendedDpi + ")");
        for (Integer dpi : values) {
            String label = dpi + " DPI";
            // The Integer is unboxed for the comparison, so in the example above "300 DPI" becomes
            // "300 DPI — ZALECANE".
            if (dpi == rule.recommendedDpi) label += " — ZALECANE";
            labels.add(label);
        }
        return labels.toArray(new String[0]);
    }

    static String dpiCodeFromLabel(String label) {
        String clean = clean(label);
        if (clean.isEmpty() || clean.startsWith("WYBIERZ") || clean.contains("NIE DOTYCZY")) return "";
        // Takes the first run of two to four digits. "1200 DPI — ZALECANE" gives "1200", and a
        // longer run such as "12000" yields only its first four digits.
        Matcher matcher = Pattern.compile("(\\d{2,4})").matcher(clean);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * Rebuilds a list label from a stored code, adding the ZALECANE suffix as dpiLabels does. A
     * non-numeric code gives "" rather than throwing.
     */
    static String dpiLabel(String code, Mks3NormsStore.TechnologyRule rule) {
        String clean = clean(code);
        if (clean.isEmpty()) return "";
        try {
            int dpi = Integer.parseInt(clean);
            String label = dpi + " DPI";
            if (rule != null && dpi == rule.recommendedDpi) label += " — ZALECANE";
            return label;
        } catch (NumberFormatException ignored) {
            return "";
        }
    }

    /**
     * Tests run in order, so more specific keywords come first. "DTF — niski termicznie / blocker"
     * contains BLOCKER and maps to DTF_BLOCKER before the DTF test. Plain DTF needs the exact code
     * or a "DTF " prefix. Unmatched text is returned uppercased, so find returns null for it.
     */
    static String normalizeTechnologyCode(String raw) {
        String value = clean(raw).toUpperCase(Locale.ROOT);
        if (value.isEmpty() || value.startsWith("WYBIERZ")) return "";
        if ("FLEX".equals(value) || value.contains("HTV / FLEX") || value.contains("HTV/FLEX")) return "FLEX";
        if ("FLOCK".equals(value) || value.contains("FLOCK")) return "FLOCK";
        if ("DTF_BLOCKER".equals(value) || value.contains("BLOCKER") || value.contains("NISKI TERMICZNIE")) return "DTF_BLOCKER";
        if ("DTF".equals(value) || value.startsWith("DTF ")) return "DTF";
        if ("SUBLIMATION".equals(value) || value.contains("SUBLIM")) return "SUBLIMATION";
        if ("SCREEN".equals(value) || value.contains("SITODRUK")) return "SCREEN";
        return value;
    }

    /**
     * Upper-casing with Locale.ROOT turns "ł" into "Ł", so the Polish label "Pełny kolor RGBA"
     * matches "PEŁNY". The unaccented "PELNY" covers text typed without diacritics.
     */
    static String normalizeColorCode(String raw) {
        String value = clean(raw).toUpperCase(Locale.ROOT);
        if (value.isEmpty() || value.startsWith("WYBIERZ")) return "";
        if (value.equals(COLOR_ONE_VECTOR) || value.contains("WEKTOR")) return COLOR_ONE_VECTOR;
        if (value.equals(COLOR_FULL_RGBA) || value.contains("PEŁNY") || value.contains("PELNY") || value.contains("RGBA")) return COLOR_FULL_RGBA;
        if (value.equals(COLOR_ONE) || value.contains("1 KOLOR") || value.contains("JEDEN KOLOR")) return COLOR_ONE;
        return value;
    }

    /**
     * BLOCKER is tested before the white and auto keywords, and "BEZ PODDRUKU" last. Each built-in
     * label contains only its own keyword, so each maps back to its own code.
     */
    static String normalizeUnderbaseCode(String raw) {
        String value = clean(raw).toUpperCase(Locale.ROOT);
        if (value.isEmpty() || value.startsWith("WYBIERZ") || value.contains("NIE DOTYCZY")) return "";
        if (value.equals(UNDERBASE_BLOCKER_RIP) || value.contains("BLOCKER") || value.contains("BARIER")) return UNDERBASE_BLOCKER_RIP;
        if (value.equals(UNDERBASE_WHITE_RIP) || value.contains("BIAŁ") || value.contains("BIAL")) return UNDERBASE_WHITE_RIP;
        if (value.equals(UNDERBASE_AUTO_RIP) || value.contains("AUTO")) return UNDERBASE_AUTO_RIP;
        if (value.equals(UNDERBASE_NONE) || value.contains("BEZ PODDRUKU")) return UNDERBASE_NONE;
        return value;
    }

    /**
     * Null becomes "", so every caller can use equals and isEmpty without a null check. Case is
     * left unchanged here.
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }
}

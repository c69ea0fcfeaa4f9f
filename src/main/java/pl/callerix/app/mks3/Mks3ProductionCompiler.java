/*
 * Validates every selected print item against its size norm and the chosen technology policy,
 * computes its physical geometry and source hashes, and stores one production record per item, or
 * none at all if any item fails. rebuild walks the selected items from Mks3ProductionModel and
 * calls compileOne for each, which uses the parsing, format and image-hashing helpers below.
 * requests later reads the records the store reports as ready and maps their stored codes back to
 * export-profile enums, so it only reflects what the last successful rebuild wrote.
 */
package pl.callerix.app.mks3;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import pl.callerix.app.ProductionAssetSpec;
import pl.callerix.app.ProductionExportProfile;
import pl.callerix.app.ProductionExportRequest;
import pl.callerix.app.ProductionPhysicalGeometry;
import pl.callerix.app.ProductionRasterPolicy;
import pl.callerix.app.ProductionTextMetrics;
import pl.callerix.app.ProductionVectorSnapshot;

final class Mks3ProductionCompiler {
    private Mks3ProductionCompiler() { }

    /**
     * Kompiluje wszystkie zaznaczone pozycje.  Jeśli którakolwiek się nie powiedzie, nic nie jest
     * zapisywane, a zwracana jest lista problemów.
     */
    static List<String> rebuild(Context context, Mks3Store project, Mks3NormsStore norms,
            Mks3ProductionStore production) {
        // Clearing first means a rebuild never leaves stale records from an earlier build; records
        // are collected in a local list and only written once every item has passed.
        production.clear();
        List<String> errors = new ArrayList<>();
        List<ProductionRecord> records = new ArrayList<>();
        // Adapts project::get to the key/fallback lookup that items and compileOne use to read
        // project values such as content, image URIs and the print colour.
        Mks3ProductionModel.StateSource state = project::get;
        // One random id is shared by every record of this run, so records written by the same
        // rebuild can be told apart from those of another.
        String buildId = UUID.randomUUID().toString();
        for (Mks3ProductionModel.Item item : Mks3ProductionModel.selectedItems(state)) {
            try {
                ProductionConfig config = production.getConfig(item.id);
                records.add(compileOne(context, item, state, config, norms, buildId));
            } catch (Exception error) {
                errors.add(item.title + ": " + (error.getMessage() == null
                        ? "nieznany błąd" : error.getMessage()));
            }
        }
        if (!errors.isEmpty()) {
            production.clear();
            return errors;
        }
        // Records are stored only here, after all items compiled; the empty error list returned
        // signals success.
        for (ProductionRecord record : records) production.put(record);
        return errors;
    }

    /**
     * Checks run in a fixed order: required fields, size range from the norm rule, technology
     * support for the element kind, format, colour and underbase, then DPI, payload and geometry.
     * Each failure throws an Exception with a Polish message that rebuild shows to the user, e.g.
     * rule 50–250 mm with a requested 300 gives "wymiar 300 mm poza zakresem 50–250 mm".
     */
    private static ProductionRecord compileOne(Context context, Mks3ProductionModel.Item item,
            Mks3ProductionModel.StateSource state, ProductionConfig config, Mks3NormsStore norms,
            String buildId) throws Exception {
        Mks3NormsStore.Rule rule = norms.rule(item.id);
        String technology = config.technology.trim();
        // formatCode keeps only a leading known code, so a label such as "PDF (wektor)" becomes
        // "PDF"; an unrecognised label yields "" and fails the format check below.
        String format = formatCode(config.format);
        String color = config.colorMode.trim();
        String underbase = config.underbaseMode.trim();
        String requestedDpiLabel = config.resolution.trim();
        String sizeValue = config.sizeMm.trim();
        if (technology.isEmpty()) throw new Exception("wybierz technologię");
        if (sizeValue.isEmpty()) throw new Exception("wybierz wymiar w mm");
        // Non-integers, zero and negative values are rejected before the range check; both range
        // bounds are inclusive.
        int requestedSizeMm = parsePositiveInt(sizeValue, "wymiar");
        if (requestedSizeMm < rule.minMm || requestedSizeMm > rule.maxMm) {
            throw new Exception("wymiar " + requestedSizeMm + " mm poza zakresem "
                    + rule.minMm + "–" + rule.maxMm + " mm");
        }
        if (format.isEmpty()) throw new Exception("wybierz format");
        if (color.isEmpty()) throw new Exception("wybierz kolorystykę");

        ProductionTechnologyPolicy.Tech policy;
        // Policy lookup failures are rethrown as plain Exception so rebuild reports their message
        // like any other validation error.
        try {
            policy = ProductionTechnologyPolicy.require(technology);
        } catch (IllegalArgumentException error) {
            throw new Exception(error.getMessage());
        }
        if (!policy.supports(item.image)) throw new Exception("technologia nie obsługuje tego rodzaju elementu");
        if (!policy.supportsFormat(item.image, format)) throw new Exception("format " + format + " nie jest dozwolony dla " + technology);
        if (!policy.supportsColor(color)) throw new Exception("wybrana kolorystyka nie pasuje do technologii");
        // Underbase is required and checked only when the technology uses it; otherwise it is
        // blanked so the record does not carry an irrelevant selection.
        if (policy.underbaseApplicable()) {
            if (underbase.isEmpty()) throw new Exception("wybierz poddruk");
            if (!policy.supportsUnderbase(underbase)) throw new Exception("wybrany poddruk nie pasuje do technologii");
        } else {
            underbase = "";
        }
        Mks3NormsStore.TechnologyRule technologyRule = norms.technologyRule(technology);
        // Returns 0 when the technology and format need no resolution.
        int dpi = parseDpi(requestedDpiLabel, format, policy, technologyRule);

        String textValue = item.previewText(state);
        String imageValue = item.imageUri(state);
        if (item.image && imageValue.isEmpty()) throw new Exception("brak grafiki źródłowej");
        if (!item.image && textValue.isEmpty()) throw new Exception("brak treści");

        // Image items are IMAGE; text items whose id contains "number" are NUMBER, everything else
        // TEXT, e.g. "shirt_back_name" is TEXT and "shorts_front_number" is NUMBER.
        ProductionAssetSpec.Kind kind = item.image ? ProductionAssetSpec.Kind.IMAGE
                : item.id.contains("number")
                ? ProductionAssetSpec.Kind.NUMBER : ProductionAssetSpec.Kind.TEXT;
        // These stay zero or empty for the branch that does not set them: text items have no pixel
        // size, image items no font or vector snapshot.
        int sourceWidthPx = 0, sourceHeightPx = 0;
        String sourceSha256 = "";
        String fontFamily = "", fontStyle = "", vectorSnapshot = "", vectorSha256 = "";
        ProductionPhysicalGeometry.Geometry geometry;
        if (item.image) {
            ImageSourceInfo source = imageSourceInfo(context, imageValue);
            // Zero dimensions mean the bitmap bounds could not be decoded.
            if (source.widthPx <= 0 || source.heightPx <= 0) throw new Exception("nie można odczytać proporcji grafiki");
            sourceWidthPx = source.widthPx;
            sourceHeightPx = source.heightPx;
            sourceSha256 = source.sha256;
            // The requested size in mm and the source pixel dimensions go to the geometry helper;
            // its IllegalArgumentException is rewrapped like the policy one.
            try {
                geometry = ProductionPhysicalGeometry.imageByHeight(requestedSizeMm,
                        sourceWidthPx, sourceHeightPx);
            } catch (IllegalArgumentException error) {
                throw new Exception(error.getMessage());
            }
        } else {
            // For text the hash covers the UTF-8 bytes of the content, so identical text always
            // yields the same hash.
            sourceSha256 = sha256(textValue.getBytes(StandardCharsets.UTF_8));
            fontFamily = ProductionTextMetrics.typefaceFamilyCode();
            fontStyle = ProductionTextMetrics.typefaceStyleCode();
            try {
                geometry = ProductionPhysicalGeometry.textByHeight(textValue, kind,
                        requestedSizeMm);
                // The text is frozen into a vector snapshot at the computed width and height, and
                // the snapshot gets its own hash.
                vectorSnapshot = ProductionVectorSnapshot.freezeText(textValue,
                        geometry.widthMm, geometry.heightMm);
                vectorSha256 = ProductionVectorSnapshot.sha256(vectorSnapshot);
            } catch (IllegalArgumentException error) {
                throw new Exception(error.getMessage());
            }
        }
        // A single print colour is read from project state for all items; it is required only for
        // one-colour modes and must parse with Color.parseColor, e.g. "#FF0000".
        String colorHex = state.get("print_color", "").trim();
        if (isOneColor(color) && !isColor(colorHex))
            throw new Exception("wybierz kolor nadruku");
        String areaStatus = areaCheckStatus(rule.maxAreaMm2, geometry.boundingAreaMm2);
        // Every record written here has status "READY", "OK" and the true flag; failures never
        // produce a record.
        return new ProductionRecord(buildId, item.id, item.title, kind.name(), textValue, imageValue,
                sourceSha256, sourceWidthPx, sourceHeightPx, technology, format, color, underbase,
                colorHex, fontFamily, fontStyle, vectorSnapshot, vectorSha256, requestedSizeMm,
                geometry.widthMm,
                geometry.heightMm, geometry.boundingAreaMm2, geometry.basis.name(), dpi, rule.rulesetId,
                rule.minMm, rule.recommendedMm, rule.maxMm,
                rule.sourceLevel, rule.sourceNote, rule.sourceUri, rule.authorityScope,
                rule.maxAreaMm2, rule.areaSourceLevel, rule.areaSourceNote, rule.areaSourceUri,
                rule.areaAuthorityScope, areaStatus, rule.verificationStatus,
                rule.verifiedAt, "READY", "OK", true,
                System.currentTimeMillis());
    }

    /**
     * Rebuilds an export request from each ready record. Kind and format were stored as enum
     * names, so valueOf restores them and throws if a stored name does not match.
     */
    static List<ProductionExportRequest> requests(Mks3ProductionStore production) {
        List<ProductionExportRequest> requests = new ArrayList<>();
        for (ProductionRecord record : production.ready()) {
            ProductionAssetSpec.Kind kind = ProductionAssetSpec.Kind.valueOf(record.kind);
            ProductionAssetSpec asset = new ProductionAssetSpec(record.itemId, kind, record.widthMm,
                    record.heightMm, 0.0, 0.0);
            ProductionExportProfile profile = new ProductionExportProfile(
                    technology(record.technology), colorMode(record.colorMode),
                    ProductionAssetSpec.Format.valueOf(record.format), record.dpi);
            // An empty or unparsable colour falls back to white.
            int requestedColor = parseColor(record.colorHex, Color.WHITE);
            String sourceLevel = record.ruleSourceLevel;
            // The rule note, when present, is appended to the source level as "level: note".
            if (!record.ruleSourceNote.trim().isEmpty()) sourceLevel += ": " + record.ruleSourceNote.trim();
            // Image hash and pixel size are passed only for IMAGE assets; text and number assets
            // get "" and 0.
            requests.add(new ProductionExportRequest(asset, profile, fileBase(record.itemId),
                    record.title, record.content, record.sourceUri,
                    kind == ProductionAssetSpec.Kind.IMAGE ? record.sourceSha256 : "",
                    kind == ProductionAssetSpec.Kind.IMAGE ? record.sourceWidthPx : 0,
                    kind == ProductionAssetSpec.Kind.IMAGE ? record.sourceHeightPx : 0,
                    requestedColor,
                    record.frozenVectorPath, record.frozenVectorSha256, record.underbaseMode,
                    record.boundingAreaMm2, record.geometryBasis,
                    record.rulesetId,
                    record.ruleMinMm, record.ruleRecommendedMm, record.ruleMaxMm, sourceLevel,
                    record.ruleSourceUri, record.ruleAuthorityScope,
                    record.maxAreaMm2, record.areaCheckStatus, record.verificationStatus));
        }
        return requests;
    }

    /**
     * A non-positive reference area means no limit exists and yields "NONE"; otherwise the
     * bounding box is compared inclusively, e.g. max 20000 with a bbox of 20000 gives
     * BBOX_WITHIN_REFERENCE.
     */
    private static String areaCheckStatus(int maxAreaMm2, int boundingAreaMm2) {
        if (maxAreaMm2 <= 0) return "NONE";
        return boundingAreaMm2 <= maxAreaMm2
                ? "BBOX_WITHIN_REFERENCE" : "BBOX_EXCEEDS_REFERENCE";
    }

    /**
     * Both the plain and the vector one-colour codes count as one-colour, so both demand a print
     * colour.
     */
    private static boolean isOneColor(String code) {
        String normalized = ProductionTechnologyPolicy.normalizeColorCode(code);
        return "ONE_COLOR".equals(normalized) || "ONE_COLOR_VECTOR".equals(normalized);
    }

    /**
     * Blank or null is not a colour; otherwise the value is valid exactly when Color.parseColor
     * accepts it.
     */
    private static boolean isColor(String value) {
        if (value == null || value.trim().isEmpty()) return false;
        try {
            Color.parseColor(value);
            return true;
        } catch (Exception error) {
            return false;
        }
    }


    /**
     * Prefix match on the trimmed, upper-cased label; none of the codes is a prefix of another, so
     * the loop order does not change the result.
     */
    private static String formatCode(String value) {
        String normalized = value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
        for (String code : new String[] {"SVG", "PDF", "EPS", "DXF", "PNG", "TIFF"})
            if (normalized.startsWith(code)) return code;
        return "";
    }

    /**
     * Normalised technology codes map to export-profile technologies; any unrecognised code falls
     * back to CONTRACTOR_DECIDES.
     */
    private static ProductionExportProfile.Technology technology(String code) {
        String normalized = ProductionTechnologyPolicy.normalizeTechnologyCode(code);
        if ("DTF_BLOCKER".equals(normalized))
            return ProductionExportProfile.Technology.DTF_LOW_TEMP_BLOCKER;
        if ("FLOCK".equals(normalized))
            return ProductionExportProfile.Technology.FLOCK_ONE_COLOR;
        if ("FLEX".equals(normalized))
            return ProductionExportProfile.Technology.HTV_FLEX_ONE_COLOR;
        if ("SCREEN".equals(normalized))
            return ProductionExportProfile.Technology.SCREEN_PRINT;
        if ("SUBLIMATION".equals(normalized))
            return ProductionExportProfile.Technology.SUBLIMATION;
        if ("DTF".equals(normalized))
            return ProductionExportProfile.Technology.DTF_FULL_COLOR;
        return ProductionExportProfile.Technology.CONTRACTOR_DECIDES;
    }

    /**
     * Only the two one-colour codes get their own modes; every other code, including an empty one,
     * becomes FULL_COLOR_RGBA.
     */
    private static ProductionExportProfile.ColorMode colorMode(String code) {
        String normalized = ProductionTechnologyPolicy.normalizeColorCode(code);
        if ("ONE_COLOR_VECTOR".equals(normalized))
            return ProductionExportProfile.ColorMode.ONE_COLOR_VECTOR;
        if ("ONE_COLOR".equals(normalized))
            return ProductionExportProfile.ColorMode.ONE_COLOR;
        return ProductionExportProfile.ColorMode.FULL_COLOR_RGBA;
    }

    /**
     * The label is reduced to a numeric code and checked against the technology rule's limits,
     * where a non-positive rule limit falls back to the raster policy default, e.g. minDpi 0 with
     * maxDpi 600 uses the default minimum and 600 as the maximum.
     */
    private static int parseDpi(String label, String format,
            ProductionTechnologyPolicy.Tech technology, Mks3NormsStore.TechnologyRule rule)
            throws Exception {
        if (!ProductionTechnologyPolicy.dpiRequired(technology, format, rule)) return 0;
        String code = ProductionTechnologyPolicy.dpiCodeFromLabel(label);
        if (code.isEmpty()) throw new Exception("wybierz rozdzielczość");
        int value;
        try {
            value = Integer.parseInt(code);
        } catch (NumberFormatException error) {
            throw new Exception("nieprawidłowe DPI");
        }
        int min = rule.minDpi > 0 ? rule.minDpi : ProductionRasterPolicy.MIN_DPI;
        int max = rule.maxDpi > 0 ? rule.maxDpi : ProductionRasterPolicy.MAX_DPI;
        if (value < min || value > max) throw new Exception("DPI musi być w zakresie " + min + "–" + max);
        return value;
    }

    /**
     * The catch covers the thrown NumberFormatException too, so "0", "-5" and "12.5" all produce
     * the same "musi być pełną liczbą mm" message.
     */
    private static int parsePositiveInt(String value, String label) throws Exception {
        try {
            int parsed = Integer.parseInt(value.trim());
            if (parsed <= 0) throw new NumberFormatException();
            return parsed;
        } catch (Exception error) {
            throw new Exception(label + " musi być pełną liczbą mm");
        }
    }

    /**
     * Pixel size and content hash of an image source, as read by imageSourceInfo.
     */
    private static final class ImageSourceInfo {
        final int widthPx, heightPx;
        final String sha256;

        ImageSourceInfo(int widthPx, int heightPx, String sha256) {
            this.widthPx = widthPx;
            this.heightPx = heightPx;
            this.sha256 = sha256;
        }
    }

    /**
     * Reads the source twice: first only the bounds, without allocating pixels, then through a
     * fresh stream to hash the full bytes, because the first stream has been consumed. When the
     * bounds are unreadable it returns zero size and an empty hash without hashing.
     */
    private static ImageSourceInfo imageSourceInfo(Context context, String uri) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = openSource(context, uri)) { BitmapFactory.decodeStream(in, null, bounds); }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return new ImageSourceInfo(0, 0, "");
        String hash;
        try (InputStream in = openSource(context, uri)) {
            hash = sha256(in);
        }
        return new ImageSourceInfo(bounds.outWidth, bounds.outHeight, hash);
    }

    /**
     * A value without a scheme is treated as a plain file path, a file: URI by its path part, and
     * any other scheme, such as content:, is opened through the content resolver.
     */
    private static InputStream openSource(Context context, String value) throws Exception {
        Uri uri = Uri.parse(value);
        String scheme = uri.getScheme();
        if (scheme == null || scheme.trim().isEmpty()) return new FileInputStream(new File(value));
        if ("file".equalsIgnoreCase(scheme)) {
            String path = uri.getPath();
            if (path == null || path.trim().isEmpty()) throw new Exception("nieprawidłowa ścieżka grafiki");
            return new FileInputStream(new File(path));
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) throw new Exception("nie można otworzyć grafiki źródłowej");
        return in;
    }

    /**
     * Hashes the stream in 64 KiB chunks, so large images are never held in memory whole.
     */
    private static String sha256(InputStream in) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];
        int read;
        while ((read = in.read(buffer)) != -1) if (read > 0) digest.update(buffer, 0, read);
        return hex(digest.digest());
    }

    private static String sha256(byte[] data) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return hex(digest.digest(data));
    }

    /**
     * Lower-case hex, two characters per byte; masking with 0xff avoids sign extension, so byte -1
     * becomes "ff".
     */
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }


    /**
     * Any parse failure, including null or empty input, returns the fallback instead of throwing.
     */
    private static int parseColor(String value, int fallback) {
        try {
            return Color.parseColor(value);
        } catch (Exception error) {
            return fallback;
        }
    }

    /**
     * Export file names use the item id in lower case.
     */
    private static String fileBase(String itemId) {
        return itemId.toLowerCase(Locale.ROOT);
    }
}

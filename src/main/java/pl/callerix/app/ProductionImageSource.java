/*
 * Opens a local source image for export after checking that it still matches the fingerprint
 * stored in the request, then decodes either regions or the whole image at a reduced sample size.
 * open checks the path, the pixel size from a bounds-only decode, and a streamed SHA-256 before
 * creating a region decoder. close recycles that decoder, so regions should be decoded only before
 * closing, for example inside try-with-resources.
 */
package pl.callerix.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

final class ProductionImageSource implements AutoCloseable {
    final File file;
    final int widthPx;
    final int heightPx;
    private final BitmapRegionDecoder decoder;

    private ProductionImageSource(File file, int widthPx, int heightPx, BitmapRegionDecoder decoder) {
        this.file = file; this.widthPx = widthPx; this.heightPx = heightPx; this.decoder = decoder;
    }

    /**
     * The dimension check runs before hashing, so a resized file is rejected without reading all
     * its bytes.
     */
    static ProductionImageSource open(ProductionExportRequest request) {
        if (request == null || request.asset.kind != ProductionAssetSpec.Kind.IMAGE) {
            throw new IllegalArgumentException("image request required");
        }
        try {
            File f = localFile(request.sourceImageUri);
            if (!f.isFile()) throw new IllegalArgumentException("Brak lokalnej grafiki źródłowej");
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels
            // are allocated.
            BitmapFactory.decodeFile(f.getAbsolutePath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                throw new IllegalArgumentException("Nie można odczytać wymiarów grafiki");
            }
            if (bounds.outWidth != request.sourceWidthPx || bounds.outHeight != request.sourceHeightPx) {
                throw new IllegalArgumentException("Wymiary grafiki źródłowej zmieniły się od czasu kompilacji");
            }
            String actualHash = sha256(f);
            if (!actualHash.equalsIgnoreCase(request.sourceImageSha256)) {
                throw new IllegalArgumentException("Grafika źródłowa zmieniła się od czasu kompilacji");
            }
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(f.getAbsolutePath(), false);
            if (decoder == null) throw new IllegalArgumentException("Nie można otworzyć dekodera grafiki");
            return new ProductionImageSource(f, bounds.outWidth, bounds.outHeight, decoder);
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Nie można otworzyć grafiki źródłowej: " + e.getMessage(), e);
        }
    }

    /**
     * Decodes the given source rectangle into an ARGB_8888 bitmap that is at least the target size
     * when possible, using a power-of-two sample size.
     */
    Bitmap decodeRegion(Rect region, int targetWidth, int targetHeight) {
        if (region == null || region.width() <= 0 || region.height() <= 0) {
            throw new IllegalArgumentException("invalid source region");
        }
        int wantedW = Math.max(1, targetWidth);
        int wantedH = Math.max(1, targetHeight);
        int sample = 1;
        // Doubles the sample while halving again would still meet both targets. Example: a
        // 4000x3000 region with a 900x600 target gives 1 then 2 then 4 (1000x750), and stops
        // before 8 because 500 is below 900. Targets of zero or less count as 1.
        while (region.width() / (sample * 2) >= wantedW
                && region.height() / (sample * 2) >= wantedH) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = sample;
        Bitmap bitmap = decoder.decodeRegion(region, options);
        if (bitmap == null) throw new IllegalArgumentException("Nie można zdekodować fragmentu grafiki");
        // Marks the bitmap as possibly transparent, so later drawing keeps the alpha channel.
        bitmap.setHasAlpha(true);
        return bitmap;
    }

    /**
     * Uses the same sample rule as decodeRegion, but on the full image size stored by open, and
     * decodes from the file path instead of through the region decoder.
     */
    Bitmap decodeWholeSampled(int targetWidth, int targetHeight) {
        int wantedW = Math.max(1, targetWidth);
        int wantedH = Math.max(1, targetHeight);
        int sample = 1;
        while (widthPx / (sample * 2) >= wantedW
                && heightPx / (sample * 2) >= wantedH) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) throw new IllegalArgumentException("Nie można odczytać grafiki źródłowej");
        bitmap.setHasAlpha(true);
        return bitmap;
    }

    @Override
    public void close() {
        // Guarded so that calling close twice does not recycle the decoder again.
        if (decoder != null && !decoder.isRecycled()) decoder.recycle();
    }

    /**
     * Accepts a plain path with no scheme, or a file: URI. Any other scheme, such as content:, is
     * rejected, so the image must already be copied to local storage.
     */
    private static File localFile(String uriValue) {
        if (uriValue == null || uriValue.trim().isEmpty()) {
            throw new IllegalArgumentException("Brak URI grafiki");
        }
        Uri uri = Uri.parse(uriValue);
        if (uri.getScheme() != null && !"file".equalsIgnoreCase(uri.getScheme())) {
            throw new IllegalArgumentException("Produkcja wymaga lokalnej kopii grafiki w projekcie");
        }
        // Without a scheme the raw string is used as the path; otherwise the URI's decoded path
        // part is used.
        String path = uri.getScheme() == null ? uriValue : uri.getPath();
        if (path == null || path.trim().isEmpty()) throw new IllegalArgumentException("Nieprawidłowa ścieżka grafiki");
        return new File(path);
    }

    /**
     * Streams the file in 64 KiB chunks and returns the digest as 64 lowercase hex characters,
     * matching the form the request stores.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65536];
        try (InputStream in = new FileInputStream(file)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (n > 0) md.update(buffer, 0, n);
            }
        }
        StringBuilder out = new StringBuilder(64);
        for (byte value : md.digest()) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }
}

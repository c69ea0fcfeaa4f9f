/*
 * Stand-in for the host's PDF backend: Robolectric's native graphics has none, so a real
 * PdfDocument fails with "document is closed!". This Robolectric shadow, registered in
 * robolectric.properties for the tests and the start, draws each page on a real bitmap of the page
 * size (at twice its resolution) and writes a valid PDF with each page as an image. Test classpath
 * only.
 */
package pl.callerix.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import pl.callerix.app.ProductionVectorFormats;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private static final int SCALE = 2;
    private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
    private final List<byte[]> pageImages = new ArrayList<>();
    private PdfDocument.Page current;
    private Bitmap currentBitmap;
    private boolean closed;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        if (closed) throw new IllegalStateException("document is closed!");
        if (current != null) throw new IllegalStateException("Previous page not finished!");
        // Each page is drawn on a raster twice its size each way, e.g. a 100 by 200 page on 200 by
        // 400 pixels, and is written as one image; the platform PdfDocument writes vector content
        // instead.
        currentBitmap = Bitmap.createBitmap(info.getPageWidth() * SCALE, info.getPageHeight() * SCALE,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(currentBitmap);
        canvas.scale(SCALE, SCALE);
        current = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
        return current;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) throws IOException {
        if (closed) throw new IllegalStateException("document is closed!");
        if (page == null || page != current) throw new IllegalStateException("invalid page");
        pages.add(page.getInfo());
        pageImages.add(deflateRgb(currentBitmap));
        currentBitmap.recycle();
        ReflectionHelpers.setField(page, "mCanvas", null);
        current = null;
        currentBitmap = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        if (closed) throw new IllegalStateException("document is closed!");
        if (current != null) throw new IllegalStateException("Current page not finished!");
        List<byte[]> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(3 + 3 * i).append(" 0 R ");
        objects.add(ProductionVectorFormats.ascii("<< /Type /Catalog /Pages 2 0 R >>"));
        objects.add(ProductionVectorFormats.ascii("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>"));
        for (int i = 0; i < pages.size(); i++) {
            int w = pages.get(i).getPageWidth(), h = pages.get(i).getPageHeight(), first = 3 + 3 * i;
            objects.add(ProductionVectorFormats.ascii("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h
                    + "] /Resources << /XObject << /Im0 " + (first + 2) + " 0 R >> >> /Contents " + (first + 1) + " 0 R >>"));
            objects.add(ProductionVectorFormats.streamObject(
                    ProductionVectorFormats.ascii("q\n" + w + " 0 0 " + h + " 0 0 cm\n/Im0 Do\nQ\n"), ""));
            objects.add(ProductionVectorFormats.streamObject(pageImages.get(i), "/Type /XObject /Subtype /Image /Width "
                    + w * SCALE + " /Height " + h * SCALE + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode"));
        }
        out.write(ProductionVectorFormats.buildPdf(objects));
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() { return new ArrayList<>(pages); }

    @Implementation
    protected void close() {
        closed = true;
        if (currentBitmap != null) currentBitmap.recycle();
    }

    private static byte[] deflateRgb(Bitmap bitmap) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        int w = bitmap.getWidth();
        int[] row = new int[w];
        byte[] rgb = new byte[w * 3];
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                bitmap.getPixels(row, 0, w, 0, y, w, 1);
                for (int x = 0, o = 0; x < w; x++) {
                    // Alpha is dropped, so a pixel left transparent is written black, while a
                    // platform PDF leaves undrawn areas of the page empty.
                    rgb[o++] = (byte) (row[x] >>> 16);
                    rgb[o++] = (byte) (row[x] >>> 8);
                    rgb[o++] = (byte) row[x];
                }
                z.write(rgb);
            }
        }
        return raw.toByteArray();
    }
}

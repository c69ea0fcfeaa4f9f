/*
 * Encodes a fixed 3 x 2 ARGB image as PNG and as TIFF, then decodes it with ImageIO and compares
 * every pixel, including partial and zero alpha. It checks that the chosen DPI lands in each
 * file's resolution data, and that the PNG progress ends at 100. A renderer that returns the wrong
 * pixel count must make encoding fail.
 */
package pl.callerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

import org.junit.Test;

/** PNG and TIFF encoding of ARGB rows, read back by an independent decoder. */
public class ProductionRasterEncodersTest {
    /**
     * Six pixels form two rows of three, with full, half, quarter and zero alpha.
     */
    private static final int[] PIXELS = {0xffff0000, 0x8000ff00, 0x00000000, 0xff0000ff, 0x40102030, 0xffffffff};
    /**
     * Returns count rows of three pixels, starting at row start; for example (1, 1) gives the last
     * three pixels.
     */
    private static final ProductionRasterEncoders.Rows ROWS = (start, count) -> {
        int[] out = new int[3 * count];
        System.arraycopy(PIXELS, start * 3, out, 0, out.length);
        return out;
    };

    @Test public void pngKeepsPixelsAlphaAndDpi() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] last = {-1};
        ProductionRasterEncoders.writePng(3, 2, 300, ROWS, out, percent -> last[0] = percent);
        assertEquals(100, last[0]);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(3, image.getWidth());
        // Pixel i is compared at x = i % 3 and y = i / 3.
        for (int i = 0; i < PIXELS.length; i++) assertEquals(PIXELS[i], image.getRGB(i % 3, i / 3));
        String bytes = new String(out.toByteArray(), "ISO-8859-1");
        int phys = bytes.indexOf("pHYs") + 4;
        // The pHYs data follows its four-byte type name, and it begins with pixels per metre: 300
        // dpi / 0.0254 m is 11811.02, stored as 11811.
        assertEquals(11811, ByteBuffer.wrap(out.toByteArray(), phys, 4).getInt());
    }

    @Test public void tiffKeepsPixelsAlphaAndDpi() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A null progress consumer must be accepted.
        ProductionRasterEncoders.writeTiff(3, 2, 600, ROWS, out, null);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(2, image.getHeight());
        for (int i = 0; i < PIXELS.length; i++) assertEquals(PIXELS[i], image.getRGB(i % 3, i / 3));
        // Reads four little-endian bytes at offset 190 and expects the DPI of 600 there.
        assertEquals(600, ByteBuffer.wrap(out.toByteArray(), 190, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
    }

    @Test public void aRendererReturningTheWrongPixelCountStopsEncoding() {
        // The renderer always returns 3 ints, whatever count it is asked for, and the encoder must
        // throw IOException.
        assertThrows(IOException.class, () -> ProductionRasterEncoders.writePng(3, 2, 300,
                (start, count) -> new int[3], new ByteArrayOutputStream(), null));
    }
}

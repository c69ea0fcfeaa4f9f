/*
 * Streams ARGB pixel strips from a Rows source into either a PNG or an uncompressed TIFF, both
 * with 8 bits per channel, alpha, and the composition dpi written into the file. Each writer
 * validates its arguments and writes its headers. It then asks ProductionRasterPolicy for a strip
 * height, reads that many rows, checks the pixel count and writes each pixel in R, G, B, A byte
 * order. Progress starts at 0, is capped at 99 per strip, and reaches 100 only after the last byte
 * is flushed.
 */
package pl.callerix.app;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Deterministyczne enkodery rasterowe. Piksele wejściowe są ARGB int, a wyjście ma
 * stałą kolejność bajtów. PNG zawiera jawne pHYs z DPI kompozycji; TIFF zapisuje
 * RGB z niepowiązanym kanałem alpha.
 */
public final class ProductionRasterEncoders {
    private static final byte[] PNG_SIGNATURE = new byte[] {
            (byte) 0x89, 'P', 'N', 'G', 0x0D, 0x0A, 0x1A, 0x0A
    };

    /**
     * Implementations must return exactly width times rowCount ints for the requested rows; the
     * writers throw IOException on null or any other length.
     */
    public interface Rows {
        /** Zwraca rowCount wierszy ARGB rozpoczynających się od startRow. */
        int[] read(int startRow, int rowCount) throws IOException;
    }

    public interface Progress {
        void onProgress(int percent);
    }

    private ProductionRasterEncoders() {}

    public static void writePng(int width, int height, int dpi, Rows rows,
                                OutputStream out, Progress progress) throws IOException {
        requireRasterArgs(width, height, dpi, rows, out);
        if (progress != null) progress.onProgress(0);
        DataOutputStream data = new DataOutputStream(out);
        data.write(PNG_SIGNATURE);
        // After the size, depth and colour type, IHDR carries three zero bytes for compression,
        // filter and interlace method, 13 bytes in all.
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream(13);
        DataOutputStream h = new DataOutputStream(ihdr);
        h.writeInt(width);
        h.writeInt(height);
        h.writeByte(8);  // bit depth
        h.writeByte(6);  // RGBA
        h.writeByte(0);
        h.writeByte(0);
        h.writeByte(0);
        writePngChunk(data, "IHDR", ihdr.toByteArray(), 13);

        // Converts dots per inch to pixels per metre: 300 dpi becomes 300 / 0.0254 = 11811.02,
        // rounded to 11811.
        long ppmLong = Math.round(dpi / 0.0254);
        if (ppmLong <= 0L || ppmLong > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Nieprawidłowe DPI dla PNG");
        }
        int ppm = (int) ppmLong;
        ByteArrayOutputStream phys = new ByteArrayOutputStream(9);
        DataOutputStream p = new DataOutputStream(phys);
        p.writeInt(ppm);
        p.writeInt(ppm);
        p.writeByte(1); // metryka
        writePngChunk(data, "pHYs", phys.toByteArray(), 9);

        // A single deflater runs over all rows, so the IDAT chunks together form one zlib stream.
        // It is ended in finally to release native memory even when reading or writing fails.
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, false);
        byte[] compressed = new byte[65536];
        // Filtr PNG to jeden bajt na wiersz; przy zbyt dużej szerokości mnożenie się
        // przepełnia, więc multiplyExact jawnie odrzuca niebezpieczne wymiary.
        byte[] scanline = new byte[Math.multiplyExact(width, 4) + 1];
        try {
            for (int y0 = 0; y0 < height; ) {
                int sh = ProductionRasterPolicy.stripRows(width, height - y0);
                int[] px = rows.read(y0, sh);
                int expected = Math.multiplyExact(width, sh);
                if (px == null || px.length != expected) {
                    throw new IOException("Renderer zwrócił nieprawidłową liczbę pikseli: oczekiwano " + expected);
                }
                for (int sy = 0; sy < sh; sy++) {
                    scanline[0] = 0; // no filter
                    int base = sy * width;
                    int o = 1;
                    for (int x = 0; x < width; x++) {
                        int c = px[base + x];
                        scanline[o++] = (byte) ((c >>> 16) & 0xFF);
                        scanline[o++] = (byte) ((c >>> 8) & 0xFF);
                        scanline[o++] = (byte) (c & 0xFF);
                        scanline[o++] = (byte) ((c >>> 24) & 0xFF);
                    }
                    // The scanline array is reused for the next row, so the deflater must consume
                    // all of it before the array is overwritten.
                    deflater.setInput(scanline);
                    drainDeflater(deflater, compressed, data, false);
                }
                y0 += sh;
                if (progress != null) progress.onProgress(Math.min(99, (int) Math.round(y0 * 100.0 / height)));
            }
            // Calling finish and then draining until finished flushes the remaining compressed
            // bytes and the stream trailer before IEND is written.
            deflater.finish();
            drainDeflater(deflater, compressed, data, true);
        } finally {
            deflater.end();
        }
        writePngChunk(data, "IEND", new byte[0], 0);
        data.flush();
        if (progress != null) progress.onProgress(100);
    }

    /**
     * Each non-empty deflate call becomes its own IDAT chunk of at most 65536 bytes. When not
     * finishing, the loop stops once all input is consumed; when finishing, it stops once the
     * stream is complete. It also stops on a call that produced nothing.
     */
    private static void drainDeflater(Deflater deflater, byte[] compressed,
                                      DataOutputStream data, boolean finishing) throws IOException {
        while (finishing ? !deflater.finished() : !deflater.needsInput()) {
            int n = deflater.deflate(compressed);
            if (n > 0) {
                writePngChunk(data, "IDAT", compressed, n);
            } else if ((!finishing && deflater.needsInput())
                    || (finishing && deflater.finished()) || n == 0) {
                break;
            }
        }
    }

    private static void writePngChunk(DataOutputStream out, String type, byte[] bytes,
                                      int len) throws IOException {
        // The CRC-32 covers the chunk type and data but not the length. The cast keeps the low 32
        // bits, which writeInt writes big-endian.
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.writeInt(len);
        out.write(t);
        out.write(bytes, 0, len);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(bytes, 0, len);
        out.writeInt((int) crc.getValue());
    }

    public static void writeTiff(int width, int height, int dpi, Rows rows,
                                 OutputStream out, Progress progress) throws IOException {
        requireRasterArgs(width, height, dpi, rows, out);
        // Four bytes per pixel, in long arithmetic: 20000 x 20000 gives 1.6e9 bytes and passes,
        // while 25000 x 25000 gives 2.5e9 and is rejected.
        long raw = Math.multiplyExact(Math.multiplyExact((long) width, height), 4L);
        // Całe dane trafiają do jednego stripu, a StripByteCounts jest zapisywany jako int;
        // większy strip zostaje odrzucony.
        if (raw > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("TIFF przekracza obsługiwany rozmiar jednego stripu (2 GB)");
        }
        if (progress != null) progress.onProgress(0);
        // Little-endian header: the byte order marker, the value 42, and offset 8 for the only
        // IFD, which starts right after the header.
        out.write(0x49); out.write(0x49); leShort(out, 42); leInt(out, 8);
        // Fourteen 12-byte entries plus the 2-byte count and the 4-byte next-IFD link end at 8 + 2
        // + 168 + 4 = 182, where the out-of-line values follow. BitsPerSample sits at 182 (four
        // shorts), XResolution at 190 and YResolution at 198 (two ints each), and pixel data
        // starts at 206. Changing the entry count shifts all of these offsets.
        leShort(out, 14);
        entry(out, 256, 4, 1, width);              // ImageWidth
        entry(out, 257, 4, 1, height);             // ImageLength
        entry(out, 258, 3, 4, 182);                // BitsPerSample [8,8,8,8]
        entry(out, 259, 3, 1, 1);                  // no compression
        entry(out, 262, 3, 1, 2);                  // RGB
        entry(out, 273, 4, 1, 206);                // StripOffsets
        entry(out, 274, 3, 1, 1);                  // Orientation
        entry(out, 277, 3, 1, 4);                  // SamplesPerPixel
        entry(out, 278, 4, 1, height);             // RowsPerStrip
        entry(out, 279, 4, 1, (int) raw);          // StripByteCounts
        entry(out, 282, 5, 1, 190);                // XResolution
        entry(out, 283, 5, 1, 198);                // YResolution
        entry(out, 296, 3, 1, 2);                  // inch
        entry(out, 338, 3, 1, 2);                  // unassociated alpha
        leInt(out, 0);
        leShort(out, 8); leShort(out, 8); leShort(out, 8); leShort(out, 8);
        // Each resolution is the rational dpi / 1, with the unit set to inch above.
        leInt(out, dpi); leInt(out, 1); leInt(out, dpi); leInt(out, 1);
        for (int y0 = 0; y0 < height; ) {
            int sh = ProductionRasterPolicy.stripRows(width, height - y0);
            int[] px = rows.read(y0, sh);
            int expected = Math.multiplyExact(width, sh);
            if (px == null || px.length != expected) {
                throw new IOException("Renderer zwrócił nieprawidłową liczbę pikseli: oczekiwano " + expected);
            }
            // Pixels are written in row order as R, G, B, A with no compression, so the strip is
            // exactly raw bytes long.
            for (int c : px) {
                out.write((c >>> 16) & 0xFF);
                out.write((c >>> 8) & 0xFF);
                out.write(c & 0xFF);
                out.write((c >>> 24) & 0xFF);
            }
            y0 += sh;
            if (progress != null) progress.onProgress(Math.min(99, (int) Math.round(y0 * 100.0 / height)));
        }
        out.flush();
        if (progress != null) progress.onProgress(100);
    }

    private static void requireRasterArgs(int width, int height, int dpi, Rows rows,
                                          OutputStream out) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Raster musi mieć dodatnie wymiary");
        if (dpi <= 0) throw new IllegalArgumentException("DPI musi być > 0");
        if (rows == null) throw new IllegalArgumentException("rows required");
        if (out == null) throw new IllegalArgumentException("out required");
    }

    /**
     * Writes one 12-byte IFD entry. A single SHORT value sits left-justified in the 4-byte value
     * field with two padding bytes; any other value or offset is written as 4 bytes.
     */
    private static void entry(OutputStream o, int tag, int type, int count, int value)
            throws IOException {
        leShort(o, tag); leShort(o, type); leInt(o, count);
        if (type == 3 && count == 1) { leShort(o, value); leShort(o, 0); }
        else leInt(o, value);
    }

    private static void leShort(OutputStream o, int v) throws IOException {
        o.write(v & 0xFF); o.write((v >>> 8) & 0xFF);
    }

    private static void leInt(OutputStream o, int v) throws IOException {
        o.write(v & 0xFF); o.write((v >>> 8) & 0xFF);
        o.write((v >>> 16) & 0xFF); o.write((v >>> 24) & 0xFF);
    }
}

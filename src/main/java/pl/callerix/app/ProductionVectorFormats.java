/*
 * Encodes a ProductionVectorPath in millimetres, with y growing downward, into SVG, one-page PDF,
 * EPS and DXF bytes. SVG keeps millimetre user units; PDF and EPS scale by 72/25.4 points per
 * millimetre and flip y against the page height. DXF first flattens curves into short chords and
 * writes one polyline per contour. SVG, PDF and EPS fill even-odd and use only the RGB bytes of
 * the colour. Numbers are formatted with Locale.ROOT, so the decimal separator is always a dot.
 */
package pl.callerix.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Czyste kodeki linii: SVG, natywny PDF, EPS 2 oraz DXF ASCII. */
public final class ProductionVectorFormats {
    /**
     * About 2.834646 points per millimetre; e.g. 210 mm becomes 595.275591 pt.
     */
    private static final double PT_PER_MM = ProductionUnits.POINTS_PER_INCH / ProductionUnits.MM_PER_INCH;

    private ProductionVectorFormats() {
    }

    /**
     * Writes absolute commands with four decimals and a space after each token; trim drops the
     * last space, and an empty path gives an empty string.
     */
    public static String svgPathData(ProductionVectorPath path) {
        StringBuilder s = new StringBuilder(4096);
        for (ProductionVectorPath.Segment seg : path.segments()) {
            switch (seg.verb) {
                case MOVE:
                    s.append('M').append(formatFourDecimals(seg.p[0]))
                            .append(' ').append(formatFourDecimals(seg.p[1])).append(' ');
                    break;
                case LINE:
                    s.append('L').append(formatFourDecimals(seg.p[0]))
                            .append(' ').append(formatFourDecimals(seg.p[1])).append(' ');
                    break;
                case QUAD:
                    // SVG has a native quadratic command, so no conversion to a cubic is needed
                    // here, unlike in PDF and EPS.
                    s.append('Q').append(formatFourDecimals(seg.p[0]))
                            .append(' ').append(formatFourDecimals(seg.p[1])).append(' ')
                            .append(formatFourDecimals(seg.p[2])).append(' ')
                            .append(formatFourDecimals(seg.p[3])).append(' ');
                    break;
                case CUBIC:
                    s.append('C').append(formatFourDecimals(seg.p[0]))
                            .append(' ').append(formatFourDecimals(seg.p[1])).append(' ')
                            .append(formatFourDecimals(seg.p[2])).append(' ')
                            .append(formatFourDecimals(seg.p[3])).append(' ')
                            .append(formatFourDecimals(seg.p[4])).append(' ')
                            .append(formatFourDecimals(seg.p[5])).append(' ');
                    break;
                case CLOSE:
                    s.append('Z').append(' ');
                    break;
            }
        }
        return s.toString().trim();
    }

    /**
     * Width and height in mm equal the viewBox, so one user unit is one millimetre and the path
     * needs no scaling or flip.
     */
    public static byte[] vectorSvg(ProductionVectorPath path, double widthMm, double heightMm, int argb) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + formatFourDecimals(widthMm) + "mm\" height=\""
                + formatFourDecimals(heightMm) + "mm\" viewBox=\"0 0 " + formatFourDecimals(widthMm) + " " + formatFourDecimals(heightMm) + "\">\n"
                + "<path fill=\"" + hex(argb) + "\" fill-rule=\"evenodd\" d=\"" + svgPathData(path) + "\"/>\n"
                + "</svg>\n";
        return xml.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * buildPdf numbers objects by list position, so the add order fixes the references: 1 catalog,
     * 2 page tree, 3 page, 4 content stream.
     */
    public static byte[] vectorPdf(ProductionVectorPath path, double widthMm, double heightMm, int argb)
            throws IOException {
        double wPt = widthMm * PT_PER_MM;
        double hPt = heightMm * PT_PER_MM;
        List<byte[]> objects = new ArrayList<>();
        objects.add(ascii("<< /Type /Catalog /Pages 2 0 R >>"));
        objects.add(ascii("<< /Type /Pages /Kids [3 0 R] /Count 1 >>"));
        // MediaBox is in points; Resources stays empty because the content uses only path
        // operators and a device RGB colour.
        objects.add(ascii("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 "
                + formatSixDecimals(wPt) + " " + formatSixDecimals(hPt) + "] /Resources << >> /Contents 4 0 R >>"));
        objects.add(streamObject(ascii(pdfPathContent(path, hPt, argb)), ""));
        return buildPdf(objects);
    }

    /**
     * cx,cy track the current point and sx,sy the subpath start, because PDF has no quadratic
     * operator and converting one needs the point the curve starts from.
     */
    public static String pdfPathContent(ProductionVectorPath path, double pageHeightPt, int argb) {
        StringBuilder s = new StringBuilder(8192);
        // Alpha is ignored; e.g. 0xFFFF8000 gives 1.000000 0.501961 0.000000 rg.
        s.append(String.format(Locale.ROOT, "%.6f %.6f %.6f rg\n", ((argb >>> 16) & 0xFF) / 255.0,
                ((argb >>> 8) & 0xFF) / 255.0, (argb & 0xFF) / 255.0));
        double cx = 0.0;
        double cy = 0.0;
        double sx = 0.0;
        double sy = 0.0;
        for (ProductionVectorPath.Segment seg : path.segments()) {
            switch (seg.verb) {
                case MOVE:
                    // A move starts a subpath and sets the point that CLOSE returns to.
                    cx = sx = seg.p[0];
                    cy = sy = seg.p[1];
                    s.append(ptX(cx)).append(' ').append(ptY(cy, pageHeightPt)).append(" m\n");
                    break;
                case LINE:
                    cx = seg.p[0];
                    cy = seg.p[1];
                    s.append(ptX(cx)).append(' ').append(ptY(cy, pageHeightPt)).append(" l\n");
                    break;
                case QUAD: {
                    // The curve starts at the tracked current point, so a QUAD before any MOVE
                    // starts from the origin.
                    double qx = seg.p[0];
                    double qy = seg.p[1];
                    double ex = seg.p[2];
                    double ey = seg.p[3];
                    // Dokladna konwersja kwadratyki do Beziera szesciennego.
                    double c1x = cx + (qx - cx) * (2.0 / 3.0);
                    double c1y = cy + (qy - cy) * (2.0 / 3.0);
                    // Example: from (0,0) with control (3,3) to (6,0), the cubic controls are
                    // (2,2) and (4,2), two thirds of the way toward the control point.
                    double c2x = ex + (qx - ex) * (2.0 / 3.0);
                    double c2y = ey + (qy - ey) * (2.0 / 3.0);
                    s.append(ptX(c1x)).append(' ').append(ptY(c1y, pageHeightPt)).append(' ')
                            .append(ptX(c2x)).append(' ').append(ptY(c2y, pageHeightPt)).append(' ')
                            .append(ptX(ex)).append(' ').append(ptY(ey, pageHeightPt)).append(" c\n");
                    // The end point becomes the start for the next segment's conversion.
                    cx = ex;
                    cy = ey;
                    break;
                }
                case CUBIC:
                    // Cubics pass through with only scaling and the y flip.
                    s.append(ptX(seg.p[0])).append(' ')
                            .append(ptY(seg.p[1], pageHeightPt)).append(' ')
                            .append(ptX(seg.p[2])).append(' ')
                            .append(ptY(seg.p[3], pageHeightPt)).append(' ')
                            .append(ptX(seg.p[4])).append(' ')
                            .append(ptY(seg.p[5], pageHeightPt)).append(" c\n");
                    cx = seg.p[4];
                    cy = seg.p[5];
                    break;
                case CLOSE:
                    s.append("h\n");
                    // Closing returns the pen to the subpath start, where a following QUAD begins.
                    cx = sx;
                    cy = sy;
                    break;
            }
        }
        // One even-odd fill over all subpaths, matching the SVG fill rule, so inner contours cut
        // holes.
        s.append("f*\n");
        return s.toString();
    }

    /**
     * Walks the segments as pdfPathContent does, with PostScript operators; psY flips in
     * millimetres before scaling, giving the same numbers as ptY.
     */
    public static byte[] vectorEps(ProductionVectorPath path, double widthMm, double heightMm, int argb) {
        double w = widthMm * PT_PER_MM;
        double h = heightMm * PT_PER_MM;
        StringBuilder s = new StringBuilder(8192);
        s.append("%!PS-Adobe-3.0 EPSF-3.0\n");
        // The integer box is rounded up so it encloses the page, e.g. 595.2756 pt becomes 596; the
        // high-resolution line keeps the exact size.
        s.append("%%BoundingBox: 0 0 ").append((int) Math.ceil(w)).append(' ')
                .append((int) Math.ceil(h)).append("\n");
        s.append("%%HiResBoundingBox: 0 0 ").append(formatSixDecimals(w)).append(' ')
                .append(formatSixDecimals(h)).append("\n");
        s.append("%%LanguageLevel: 2\n");
        s.append(String.format(Locale.ROOT, "%.6f %.6f %.6f setrgbcolor\n", ((argb >>> 16) & 0xFF) / 255.0,
                ((argb >>> 8) & 0xFF) / 255.0, (argb & 0xFF) / 255.0));
        double cx = 0.0;
        double cy = 0.0;
        double sx = 0.0;
        double sy = 0.0;
        for (ProductionVectorPath.Segment seg : path.segments()) {
            switch (seg.verb) {
                case MOVE:
                    cx = sx = seg.p[0];
                    cy = sy = seg.p[1];
                    s.append(psX(cx)).append(' ').append(psY(cy, heightMm)).append(" moveto\n");
                    break;
                case LINE:
                    cx = seg.p[0];
                    cy = seg.p[1];
                    s.append(psX(cx)).append(' ').append(psY(cy, heightMm)).append(" lineto\n");
                    break;
                case QUAD: {
                    double qx = seg.p[0];
                    double qy = seg.p[1];
                    double ex = seg.p[2];
                    double ey = seg.p[3];
                    // Same two-thirds quadratic-to-cubic rule as the PDF writer, from the tracked
                    // current point.
                    double c1x = cx + (qx - cx) * (2.0 / 3.0);
                    double c1y = cy + (qy - cy) * (2.0 / 3.0);
                    double c2x = ex + (qx - ex) * (2.0 / 3.0);
                    double c2y = ey + (qy - ey) * (2.0 / 3.0);
                    s.append(psX(c1x)).append(' ').append(psY(c1y, heightMm)).append(' ')
                            .append(psX(c2x)).append(' ').append(psY(c2y, heightMm)).append(' ')
                            .append(psX(ex)).append(' ').append(psY(ey, heightMm)).append(" curveto\n");
                    cx = ex;
                    cy = ey;
                    break;
                }
                case CUBIC:
                    s.append(psX(seg.p[0])).append(' ')
                            .append(psY(seg.p[1], heightMm)).append(' ')
                            .append(psX(seg.p[2])).append(' ')
                            .append(psY(seg.p[3], heightMm)).append(' ')
                            .append(psX(seg.p[4])).append(' ')
                            .append(psY(seg.p[5], heightMm)).append(" curveto\n");
                    cx = seg.p[4];
                    cy = seg.p[5];
                    break;
                case CLOSE:
                    s.append("closepath\n");
                    // The pen goes back to the subpath start, so a following QUAD converts from
                    // there.
                    cx = sx;
                    cy = sy;
                    break;
            }
        }
        s.append("eofill\nshowpage\n%%EOF\n");
        // US_ASCII is enough because every character written here is ASCII.
        return s.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** DXF ASCII: kontury splaszczone do LWPOLYLINE, jednostki milimetry. */
    public static byte[] vectorDxf(ProductionVectorPath path, double heightMm) {
        StringBuilder s = new StringBuilder(8192);
        // $INSUNITS 4 is the DXF code for millimetres, so coordinates are written without scaling.
        s.append("0\nSECTION\n2\nHEADER\n")
                .append("9\n$ACADVER\n1\nAC1015\n")
                .append("9\n$INSUNITS\n70\n4\n")
                .append("0\nENDSEC\n0\nSECTION\n2\nENTITIES\n");
        // Curves and lines are cut into chords with a 0.05 mm step target.
        for (List<double[]> contour : flatten(path, 0.05)) {
            // A lone MOVE gives a one-point contour, which cannot form a polyline and is skipped.
            if (contour.size() < 2) {
                continue;
            }
            int count = contour.size();
            // A last point within 1e-7 mm of the first is dropped because flag 70 = 1 already
            // closes the polyline; e.g. a 1 mm square drawn with four lineTo calls flattens to 81
            // points and is written with 80.
            if (count > 2) {
                double[] a = contour.get(0);
                double[] b = contour.get(count - 1);
                if (Math.hypot(a[0] - b[0], a[1] - b[1]) < 1e-7) {
                    count--;
                }
            }
            // LWPOLYLINE on layer 0 (group 8), vertex count in group 90, and flag 70 = 1 marking
            // every contour closed.
            s.append("0\nLWPOLYLINE\n8\n0\n90\n").append(count).append("\n70\n1\n");
            for (int i = 0; i < count; i++) {
                double[] pt = contour.get(i);
                // Groups 10 and 20 carry x and y; y is flipped against heightMm because DXF y
                // grows upward.
                s.append("10\n").append(formatFourDecimals(pt[0])).append("\n20\n")
                        .append(formatFourDecimals(heightMm - pt[1])).append("\n");
            }
        }
        s.append("0\nENDSEC\n0\nEOF\n");
        return s.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Builds one point list per MOVE, sampling each piece at evenly spaced parameter values; each
     * piece appends only points after its start, so joints are not repeated.
     */
    static List<List<double[]>> flatten(ProductionVectorPath path, double maxStepMm) {
        ArrayList<List<double[]>> contours = new ArrayList<>();
        ArrayList<double[]> cur = null;
        double cx = 0.0;
        double cy = 0.0;
        double sx = 0.0;
        double sy = 0.0;
        for (ProductionVectorPath.Segment seg : path.segments()) {
            switch (seg.verb) {
                case MOVE:
                    cur = new ArrayList<>();
                    contours.add(cur);
                    cx = sx = seg.p[0];
                    cy = sy = seg.p[1];
                    cur.add(new double[]{cx, cy});
                    break;
                case LINE:
                    // A LINE before any MOVE opens a contour at the current point, which starts at
                    // the origin.
                    if (cur == null) {
                        cur = new ArrayList<>();
                        contours.add(cur);
                        cur.add(new double[]{cx, cy});
                    }
                    addLine(cur, cx, cy, seg.p[0], seg.p[1], maxStepMm);
                    cx = seg.p[0];
                    cy = seg.p[1];
                    break;
                case QUAD: {
                    double qx = seg.p[0];
                    double qy = seg.p[1];
                    double ex = seg.p[2];
                    double ey = seg.p[3];
                    // e.g. from (0,0) via (1,0) to (1,1) the control polygon is 2 mm long, giving
                    // 40 samples at 0.05 mm.
                    int n = steps(cx, cy, qx, qy, ex, ey, maxStepMm);
                    // t starts at 1/n because the start point is already in the contour; at t = 1
                    // the formula gives exactly (ex, ey).
                    for (int i = 1; i <= n; i++) {
                        double t = i / (double) n;
                        double u = 1.0 - t;
                        cur.add(new double[]{
                                u * u * cx + 2 * u * t * qx + t * t * ex,
                                u * u * cy + 2 * u * t * qy + t * t * ey
                        });
                    }
                    cx = ex;
                    cy = ey;
                    break;
                }
                case CUBIC: {
                    double c1x = seg.p[0];
                    double c1y = seg.p[1];
                    double c2x = seg.p[2];
                    double c2y = seg.p[3];
                    double ex = seg.p[4];
                    double ey = seg.p[5];
                    // Sampled the same way as the quadratic, with the cubic Bernstein form below.
                    int n = steps(cx, cy, c1x, c1y, c2x, c2y, ex, ey, maxStepMm);
                    for (int i = 1; i <= n; i++) {
                        double t = i / (double) n;
                        double u = 1.0 - t;
                        cur.add(new double[]{
                                u * u * u * cx + 3 * u * u * t * c1x + 3 * u * t * t * c2x + t * t * t * ex,
                                u * u * u * cy + 3 * u * u * t * c1y + 3 * u * t * t * c2y + t * t * t * ey
                        });
                    }
                    cx = ex;
                    cy = ey;
                    break;
                }
                case CLOSE:
                    // The start point is added only when the pen is more than 1e-9 away from it,
                    // so a contour already ending there gets no duplicate.
                    if (cur != null && (Math.abs(cx - sx) > 1e-9 || Math.abs(cy - sy) > 1e-9)) {
                        cur.add(new double[]{sx, sy});
                    }
                    cx = sx;
                    cy = sy;
                    break;
            }
        }
        return contours;
    }

    /**
     * Splits a segment into n equal chords no longer than max, at least one; e.g. a 1 mm line at
     * 0.05 mm adds 20 points, and a zero-length line still adds its end point once.
     */
    private static void addLine(List<double[]> out, double x0, double y0, double x1, double y1, double max) {
        int n = Math.max(1, (int) Math.ceil(Math.hypot(x1 - x0, y1 - y0) / max));
        for (int i = 1; i <= n; i++) {
            double t = i / (double) n;
            out.add(new double[]{x0 + (x1 - x0) * t, y0 + (y1 - y0) * t});
        }
    }

    /**
     * The control polygon length is at least the curve length; dividing it by max gives the sample
     * count, never fewer than 2.
     */
    private static int steps(double x0, double y0, double qx, double qy, double x1, double y1, double max) {
        double len = Math.hypot(qx - x0, qy - y0) + Math.hypot(x1 - qx, y1 - qy);
        return Math.max(2, (int) Math.ceil(len / max));
    }

    /**
     * Same for cubics over three control legs, with a floor of 3 samples.
     */
    private static int steps(double x0, double y0, double c1x, double c1y, double c2x, double c2y,
            double x1, double y1, double max) {
        double len = Math.hypot(c1x - x0, c1y - y0) + Math.hypot(c2x - c1x, c2y - c1y)
                + Math.hypot(x1 - c2x, y1 - c2y);
        return Math.max(3, (int) Math.ceil(len / max));
    }

    /**
     * Writes each object as "n 0 obj" in list order and records its byte offset for the xref
     * table; slot 0 is the free-list head, and the trailer sets Root to object 1, so the catalog
     * must come first in the list.
     */
    public static byte[] buildPdf(List<byte[]> objects) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        pdf.write(ascii("%PDF-1.4\n%MKS3\n"));
        long[] offsets = new long[objects.size() + 1];
        for (int i = 0; i < objects.size(); i++) {
            offsets[i + 1] = pdf.size();
            pdf.write(ascii((i + 1) + " 0 obj\n"));
            pdf.write(objects.get(i));
            pdf.write(ascii("\nendobj\n"));
        }
        // startxref must hold this byte position where the xref table begins.
        long xref = pdf.size();
        pdf.write(ascii("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n"));
        for (int i = 1; i < offsets.length; i++) {
            // Each entry is exactly 20 bytes: a ten-digit offset, generation 00000, n, a space and
            // a newline.
            pdf.write(ascii(String.format(Locale.ROOT, "%010d 00000 n \n", offsets[i])));
        }
        pdf.write(ascii("trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n"));
        return pdf.toByteArray();
    }

    /**
     * Length counts only the stream bytes; the newline before endstream is outside it. extra adds
     * dictionary entries and may be empty.
     */
    public static byte[] streamObject(byte[] stream, String extra) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(ascii("<< " + extra + " /Length " + stream.length + " >>\nstream\n"));
        o.write(stream);
        o.write(ascii("\nendstream"));
        return o.toByteArray();
    }

    /**
     * ISO-8859-1 maps each char to one byte, so byte offsets equal character counts; chars outside
     * it are replaced.
     */
    public static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Gives #RRGGBB with alpha dropped, e.g. 0xFF336699 gives #336699.
     */
    private static String hex(int c) {
        return String.format(Locale.ROOT, "#%02X%02X%02X", (c >>> 16) & 0xFF, (c >>> 8) & 0xFF, c & 0xFF);
    }

    private static String psX(double mm) {
        return formatSixDecimals(mm * PT_PER_MM);
    }

    /**
     * e.g. y = 0 on a 100 mm page gives 283.464567, the same as ptY.
     */
    private static String psY(double mm, double hMm) {
        // PostScript ma poczatek wspolrzednych w lewym dolnym rogu.
        return formatSixDecimals((hMm - mm) * PT_PER_MM);
    }

    private static String ptX(double mm) {
        return formatSixDecimals(mm * PT_PER_MM);
    }

    /**
     * hPt is already in points; y = 0 maps to the top edge hPt, and y equal to the page height
     * maps to 0.
     */
    private static String ptY(double mm, double hPt) {
        return formatSixDecimals(hPt - mm * PT_PER_MM);
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the default locale is.
     */
    private static String formatFourDecimals(double v) {
        return String.format(Locale.ROOT, "%.4f", v);
    }

    private static String formatSixDecimals(double v) {
        return String.format(Locale.ROOT, "%.6f", v);
    }
}

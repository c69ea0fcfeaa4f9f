/*
 * Renders a numbered A4 control document for one production export. The inputs are checked and the
 * digests are indexed by file name. A Pager then lays out a title, warnings and numbered rows, and
 * starts a new page when the next block would cross the bottom margin. The row number is passed
 * into every row call and returned incremented, so numbering runs unbroken across sections and
 * pages. Each page gets a faint centred watermark and a footer with the page number and a
 * shortened export id. The finished document is written to the target file, then closed, and the
 * watermark bitmap is recycled whatever happens.
 */
package pl.callerix.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * PDF specification report for a frozen production export, built from the
 * export snapshot, the package plan and the generated production file digests.
 */
public final class ProductionReportPdfWriter {
    private ProductionReportPdfWriter() {}

    /**
     * Page size is in PostScript points (1/72 inch): 595 x 842 is A4.
     */
    private static final int PAGE_W = 595;
    private static final int PAGE_H = 842;
    /**
     * Margins are given in millimetres and converted to points. With 18 mm left and 35 mm right,
     * BODY_W is about 595 - 51.02 - 99.21 = 444.76 pt of text width.
     */
    private static final float LEFT = mmToPt(18f);
    private static final float RIGHT = mmToPt(35f);
    private static final float TOP = mmToPt(17f);
    private static final float BOTTOM = mmToPt(17f);
    private static final float BODY_W = PAGE_W - LEFT - RIGHT;
    private static final String PROJECT_ID = "MKS3";

    /**
     * Serves callers that only have an export id: it builds a legacy snapshot reference from the
     * id and delegates to the snapshot overload.
     */
    @Deprecated
    public static void write(Context ctx, String exportId, ProductionPackagePlan plan,
                             List<ProductionFileDigest> digests, File out) throws IOException {
        write(ctx, ProductionExportSnapshotRef.legacy(exportId), plan, digests, out);
    }

    public static void write(Context ctx, ProductionExportSnapshotRef snapshot,
                             ProductionPackagePlan plan,
                             List<ProductionFileDigest> digests,
                             File out) throws IOException {
        // Context, snapshot, plan and target are required. Digests may be null, and then every
        // section reports missing checksums.
        if (ctx == null) throw new IllegalArgumentException("context required");
        if (snapshot == null) throw new IllegalArgumentException("snapshot required");
        if (plan == null) throw new IllegalArgumentException("plan required");
        if (out == null) throw new IllegalArgumentException("target required");
        Map<String, ProductionFileDigest> byName = new LinkedHashMap<>();
        // Null entries are skipped. On a duplicate file name the last digest replaces the earlier
        // one.
        if (digests != null) for (ProductionFileDigest d : digests) if (d != null) byName.put(d.fileName, d);
        // The watermark may decode to null; drawWatermark then draws nothing.
        Bitmap watermark = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.vertum_logo_alpha);
        PdfDocument doc = new PdfDocument();
        try {
            Pager p = new Pager(doc, watermark, snapshot);
            p.header("MKS3 - SPECYFIKACJA PRODUKCJI");
            p.subheader("Dokument kontrolny zamrozonego eksportu 1:1");
            p.warning("UWAGA: zmiana, usuniecie albo naruszenie dowolnego numerowanego wiersza powoduje "
                    + "niezgodnosc dokumentu ze snapshotem eksportu i dyskwalifikuje go jako dowod zgodnosci "
                    + "tej paczki. Dokument nie jest podpisem kryptograficznym.");
            // Row numbering starts at 1. Reassigning n from each row call keeps the sequence
            // continuous through all sections.
            int n = 1;
            n = p.row(n, "PROJEKT ID: " + PROJECT_ID);
            n = p.row(n, "EXPORT ID: " + safe(snapshot.exportId));
            n = p.row(n, "BUILD ID: " + safe(snapshot.buildId));
            n = p.row(n, "SNAPSHOT SHA-256: " + safe(snapshot.snapshotSha256));
            n = p.row(n, "LICZBA ELEMENTOW SNAPSHOTU: " + snapshot.itemCount);
            n = p.row(n, "SNAPSHOT UTC: " + utc(snapshot.createdAt));
            // This time is taken at render time, so two renders of the same snapshot differ in
            // this row.
            n = p.row(n, "PDF WYGENEROWANO UTC: " + utc(System.currentTimeMillis()));
            n = p.row(n, "WERYFIKACJA PDF: SHA-256 tego pliku PDF jest zapisywany po jego utworzeniu w "
                    + "manifest_produkcji.txt oraz export_file.");
            // One section is written per planned output, in the plan's order, and each looks up
            // its digest by file name.
            for (ProductionOutputPlan op : plan.outputs()) {
                ProductionExportRequest r = op.request;
                ProductionFileDigest d = byName.get(op.fileName);
                p.section(r.displayName + " [" + r.asset.id + "]");
                n = p.row(n, "PLIK: " + op.fileName);
                n = p.row(n, "ELEMENT: " + r.asset.id + " / " + r.asset.kind);
                n = p.row(n, "WYMIAR FINALNY 1:1: " + mm(r.asset.widthMm) + " x " + mm(r.asset.heightMm) + " mm");
                n = p.row(n, "PODSTAWA GEOMETRII: " + safe(r.geometryBasis)
                        + "; BOUNDING BOX AREA: " + r.boundingAreaMm2 + " mm2");
                n = p.row(n, "TECHNOLOGIA: " + r.profile.technology);
                n = p.row(n, "FORMAT: " + r.profile.format);
                // Raster profiles report their DPI; vector formats print a fixed note instead.
                n = p.row(n, "ROZDZIELCZOSC: " + (r.profile.isRaster()
                        ? r.profile.dpi + " DPI" : "WEKTOR - DPI NIE DOTYCZY"));
                n = p.row(n, "KOLORYSTYKA: " + r.profile.colorMode + " / " + argb(r.argb));
                n = p.row(n, "PODDRUK: " + (r.underbaseMode.isEmpty() ? "NIE DOTYCZY" : safe(r.underbaseMode)));
                // Image assets describe their source bitmap. Every other kind describes its text
                // and its frozen vector outline.
                if (r.asset.kind == ProductionAssetSpec.Kind.IMAGE) {
                    n = p.row(n, "ZRODLO GRAFIKI: lokalna kopia projektu; "
                            + r.sourceWidthPx + " x " + r.sourceHeightPx + " px");
                    n = p.row(n, "ZRODLO GRAFIKI SHA-256: " + safe(r.sourceImageSha256));
                } else {
                    n = p.row(n, "TRESC: " + safe(r.textValue));
                    n = p.row(n, "OBRYS WEKTOROWY SHA-256: " + safe(r.frozenVectorSha256));
                }
                n = p.row(n, "ZESTAW NORM: " + safe(r.ruleSetId));
                n = p.row(n, "ZAKRES REGULY: MIN " + r.ruleMinMm + " / ZALECANE "
                        + r.ruleRecommendedMm + " / MAX " + r.ruleMaxMm + " mm");
                n = p.row(n, "STATUS WERYFIKACJI REGULY: " + safe(r.verificationStatus));
                n = p.row(n, "ZAKRES OBOWIAZYWANIA ZRODLA: " + safe(r.ruleAuthorityScope));
                n = p.row(n, "ZRODLO / STATUS REGULY: " + safe(r.ruleSource));
                // The URI row is emitted only when the sanitized value is non-blank, so the number
                // of rows per section can vary.
                if (!safe(r.ruleSourceUri).isEmpty()) {
                    n = p.row(n, "URI ZRODLA REGULY: " + safe(r.ruleSourceUri));
                }
                // A non-positive maxAreaMm2 is treated as no stored limit.
                if (r.maxAreaMm2 > 0) {
                    n = p.row(n, "LIMIT POLA REFERENCYJNEGO: " + r.maxAreaMm2
                            + " mm2; KONTROLA: " + safe(r.areaCheckStatus));
                } else {
                    n = p.row(n, "LIMIT POLA: BRAK ZAPISANEGO LIMITU");
                }
                n = p.row(n, "WALIDACJA PLANU: " + (op.validation.valid ? "OK" : "BLAD")
                        + (safe(op.validation.message).isEmpty() ? "" : " - " + safe(op.validation.message)));
                // With no digest under this file name, the section is flagged as incomplete
                // instead of showing size and hashes.
                if (d != null) {
                    n = p.row(n, "ROZMIAR PLIKU: " + d.sizeBytes + " B");
                    n = p.row(n, "CRC32: " + d.crc32Hex());
                    n = p.row(n, "SHA-256 PLIKU: " + d.sha256);
                } else {
                    n = p.row(n, "SUMY PLIKU: BRAK - DOKUMENT NIEKOMPLETNY");
                }
            }
            p.warning("KONIEC SPECYFIKACJI. Naruszenie dowolnego numerowanego wiersza powyzej oznacza "
                    + "niezgodnosc z tym snapshotem i dyskwalifikuje dokument jako dowod zgodnosci tej paczki. "
                    + "Weryfikuj rowniez SHA-256 plikow i snapshotu.");
            // The last page must be finished before writeTo, because PdfDocument will not write
            // while a page is still open.
            p.finish();
            try (FileOutputStream fos = new FileOutputStream(out)) { doc.writeTo(fos); }
        } finally {
            doc.close();
            if (watermark != null && !watermark.isRecycled()) watermark.recycle();
        }
    }

    /**
     * Holds the open page, its canvas and a vertical cursor y, which is a text baseline in points.
     * Each draw method first calls ensure with the height it is about to use, then advances y past
     * what it drew.
     */
    private static final class Pager {
        private final PdfDocument doc;
        private final Bitmap watermark;
        private final ProductionExportSnapshotRef snapshot;
        private final Paint normal = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint red = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint title = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint subtitle = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint section = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint rule = new Paint(Paint.ANTI_ALIAS_FLAG);
        private PdfDocument.Page page;
        private Canvas canvas;
        private float y;
        private int pageNo;

        Pager(PdfDocument doc, Bitmap watermark, ProductionExportSnapshotRef snapshot) {
            this.doc = doc; this.watermark = watermark; this.snapshot = snapshot;
            normal.setColor(Color.rgb(28, 34, 38)); normal.setTextSize(8.25f);
            red.setColor(Color.rgb(190, 25, 32)); red.setTextSize(8.25f);
            red.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            title.setColor(Color.rgb(20, 32, 38)); title.setTextSize(15f);
            title.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            subtitle.setColor(Color.rgb(75, 84, 88)); subtitle.setTextSize(8.5f);
            section.setColor(Color.rgb(24, 70, 84)); section.setTextSize(10f);
            section.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            rule.setColor(Color.rgb(205, 211, 214)); rule.setStrokeWidth(0.5f);
            // The constructor opens the first page, so header and row can draw immediately.
            newPage();
        }

        void header(String t) { ensure(26f); canvas.drawText(safe(t), LEFT, y, title); y += 20f; }
        void subheader(String t) { ensure(18f); canvas.drawText(safe(t), LEFT, y, subtitle); y += 15f; }
        /**
         * The separator line goes 2 pt above the cursor position on entry, and the heading
         * baseline 6 pt below it.
         */
        void section(String t) { ensure(29f); y += 6f; canvas.drawLine(LEFT, y - 8f, PAGE_W - RIGHT, y - 8f, rule); canvas.drawText(safe(t), LEFT, y, section); y += 17f; }
        void warning(String t) {
            List<String> lines = wrap(t, red, BODY_W);
            // Space for the whole wrapped block is reserved before drawing, so a warning that fits
            // on a page is kept together on one page.
            ensure(lines.size() * 12f + 14f);
            y += 4f;
            for (String s : lines) { canvas.drawText(s, LEFT, y, red); y += 12f; }
            y += 5f;
        }
        /**
         * Draws the number in red at the left margin and the wrapped text 31 pt to its right, on
         * the same baseline as the first line. Each wrapped line adds 11.5 pt and the row adds 2.5
         * pt of spacing, so a three-line row takes 3 x 11.5 + 2.5 = 37 pt. Returns the next row
         * number.
         */
        int row(int n, String text) {
            float textX = LEFT + 31f;
            List<String> lines = wrap(text, normal, BODY_W - 31f);
            ensure(Math.max(1, lines.size()) * 11.5f + 5f);
            canvas.drawText(n + ".", LEFT, y, red);
            for (int i = 0; i < lines.size(); i++) {
                canvas.drawText(lines.get(i), textX, y, normal);
                y += 11.5f;
            }
            y += 2.5f;
            return n + 1;
        }
        /**
         * Setting page to null after finishing makes a second call do nothing.
         */
        void finish() { if (page != null) { footer(); doc.finishPage(page); page = null; canvas = null; } }
        /**
         * Example: with y at 780 and h at 16.5, 796.5 exceeds 842 - 48.19 = 793.81. The current
         * page gets its footer and is finished, and a fresh page restarts y at TOP.
         */
        private void ensure(float h) { if (y + h <= PAGE_H - BOTTOM) return; footer(); doc.finishPage(page); newPage(); }
        private void newPage() {
            pageNo++;
            // Page numbers start at 1 because pageNo is incremented before the page is created.
            page = doc.startPage(new PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageNo).create());
            // The white fill and the watermark are painted first, so all later text draws over
            // them.
            canvas = page.getCanvas(); canvas.drawColor(Color.WHITE); drawWatermark(canvas, watermark); y = TOP;
        }
        private void footer() {
            // Copies the normal paint, so the smaller grey footer style does not change the body
            // text paint.
            Paint p = new Paint(normal); p.setTextSize(6.8f); p.setColor(Color.rgb(115, 122, 126));
            String left = "MKS3 | strona " + pageNo;
            // The footer baseline sits 23 pt above the page edge, inside the roughly 48 pt bottom
            // margin that ensure keeps free of body text.
            canvas.drawText(left, LEFT, PAGE_H - 23f, p);
            String right = "export " + shortId(snapshot.exportId);
            // The right label is measured so that its end lines up with the right margin.
            float w = p.measureText(right);
            canvas.drawText(right, PAGE_W - RIGHT - w, PAGE_H - 23f, p);
        }
    }

    /**
     * Fits the bitmap inside 68% of page width and 48% of page height, keeps its aspect ratio,
     * centres it and draws it at alpha 22 of 255. Example: a 1000 x 500 bitmap gets scale
     * min(404.6 / 1000, 404.16 / 500) = 0.4046, so it is drawn at 404.6 x 202.3 pt.
     */
    private static void drawWatermark(Canvas canvas, Bitmap bitmap) {
        // Missing or zero-sized bitmaps are skipped, which also keeps the scale division from
        // dividing by zero.
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) return;
        float maxW = PAGE_W * 0.68f, maxH = PAGE_H * 0.48f;
        float scale = Math.min(maxW / bitmap.getWidth(), maxH / bitmap.getHeight());
        float w = bitmap.getWidth() * scale, h = bitmap.getHeight() * scale;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); p.setAlpha(22);
        RectF dest = new RectF((PAGE_W - w) / 2f, (PAGE_H - h) / 2f, (PAGE_W + w) / 2f, (PAGE_H + h) / 2f);
        canvas.drawBitmap(bitmap, null, dest, p);
    }

    /**
     * Greedy word wrap. Words join the current line until adding the next one would measure wider
     * than width, and then the line is emitted. Words wider than width are first cut into pieces
     * that fit. Empty input yields one empty line, so callers always have at least one line to
     * draw.
     */
    private static List<String> wrap(String text, Paint paint, float width) {
        ArrayList<String> out = new ArrayList<>();
        String safe = safe(text);
        if (safe.isEmpty()) { out.add(""); return out; }
        // safe has already trimmed the text and flattened its line breaks, so splitting on
        // whitespace yields no empty leading word.
        String[] words = safe.split("\\s+");
        StringBuilder line = new StringBuilder();
        for (String rawWord : words) {
            for (String word : splitLongToken(rawWord, paint, width)) {
                String candidate = line.length() == 0 ? word : line + " " + word;
                // The first piece on a line is always accepted. This keeps the loop from emitting
                // empty lines, since splitLongToken has already made each piece fit.
                if (line.length() > 0 && paint.measureText(candidate) > width) {
                    out.add(line.toString());
                    line.setLength(0);
                    line.append(word);
                } else {
                    if (line.length() > 0) line.append(' ');
                    line.append(word);
                }
            }
        }
        if (line.length() > 0) out.add(line.toString());
        return out;
    }

    /**
     * Cuts a token into the longest prefixes that fit width, found by a binary search over prefix
     * length. best starts at 1, so even one character wider than width is emitted alone and the
     * loop always makes progress. A token that already fits comes back as a single piece.
     */
    private static List<String> splitLongToken(String token, Paint paint, float width) {
        ArrayList<String> out = new ArrayList<>();
        String rest = token == null ? "" : token;
        if (rest.isEmpty()) { out.add(""); return out; }
        while (paint.measureText(rest) > width) {
            int lo = 1, hi = rest.length(), best = 1;
            while (lo <= hi) {
                int mid = (lo + hi) >>> 1;
                if (paint.measureText(rest.substring(0, mid)) <= width) { best = mid; lo = mid + 1; }
                else hi = mid - 1;
            }
            out.add(rest.substring(0, best));
            rest = rest.substring(best);
        }
        if (!rest.isEmpty()) out.add(rest);
        return out;
    }

    private static float mmToPt(float mm) { return mm * 72f / 25.4f; }
    /**
     * Non-positive timestamps print N/A. A new formatter is made per call because SimpleDateFormat
     * is not thread-safe, and Locale.ROOT keeps digits and separators fixed.
     */
    private static String utc(long time) {
        if (time <= 0L) return "N/A";
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }
    /**
     * The footer label uses at most the first 12 characters of the export id.
     */
    private static String shortId(String id) { String s = safe(id); return s.length() <= 12 ? s : s.substring(0, 12); }
    /**
     * Rounds to whole millimetres with a floor of 1: 24.5 gives 25, and 0.3 gives 1.
     */
    private static String mm(double value) { return Long.toString(Math.max(1L, Math.round(value))); }
    /**
     * Prints all eight hex digits, alpha included; 0xFF1A2B3C gives #FF1A2B3C.
     */
    private static String argb(int color) { return String.format(Locale.ROOT, "#%08X", color); }
    /**
     * Replaces CR and LF with spaces and trims, so each value stays on one drawn line; null prints
     * as empty.
     */
    private static String safe(String value) { return value == null ? "" : value.replace('\r', ' ').replace('\n', ' ').trim(); }
}

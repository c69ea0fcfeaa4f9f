/*
 * Keeps the state of one garment project as text key/value rows in SQLite and mirrors them after
 * each write to project_state.json in the project root. It also imports crest and sponsor graphics
 * as hash-named PNG files. The three keys accepted by isMetaKey go to app_meta, and all other keys
 * go to project_state. Keys with production-config suffixes are rejected on both project write
 * paths. User edits through put also append an event_log row stamped with the screen name last set
 * by setEventScreen. The constructor needs its order: it ensures the project directory, migrates
 * legacy keys, seeds defaults that are still missing, then writes the JSON mirror.
 */
package pl.callerix.app.mks3;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import pl.callerix.app.GarmentProjectStore;

/** Magazyn modułu MKS3. */
final class Mks3Store extends SQLiteOpenHelper {

    /**
     * VERSION 3 makes SQLiteOpenHelper run onUpgrade for databases created at a lower version.
     */
    private static final String DB = "mks3_state.db";
    private static final int VERSION = 3;

    private final Context app;
    private final File root;
    private final File assets;
    /**
     * Copied into the screen column of every logged event until setEventScreen changes it.
     */
    private String eventScreen = "";

    Mks3Store(Context c) {
        super(c.getApplicationContext(), DB, null, VERSION);
        app = c.getApplicationContext();
        // ensure runs before root is read, so the directory that root returns can be used at once.
        GarmentProjectStore.ensure(app);
        root = GarmentProjectStore.root(app);
        assets = new File(root, "assets");
        // The mkdirs result is not checked here; importImage checks again and throws if the
        // directory still cannot be made.
        if (!assets.exists()) assets.mkdirs();
        // The first getWritableDatabase inside the migration opens the database, so onCreate or
        // onUpgrade has already run by the time legacy keys are read.
        migrateLegacyState();
        // Runs after the migration so that the empty player_number default does not yet exist when
        // the legacy numbers are read.
        ensureEmptyProjectDefaults();
        // Writes the JSON mirror at every construction, even when nothing changed.
        syncJson();
    }

    /**
     * Seeds only keys that have no row. Visibility switches start at "0", text and image-URI
     * fields at "", and competition_class at "B KLASA". None of these writes is logged as a user
     * event.
     */
    private void ensureEmptyProjectDefaults() {
        putSystemDefaultIfAbsent("competition_class", "B KLASA");
        putSystemDefaultIfAbsent("front_show_crest", "0");
        putSystemDefaultIfAbsent("front_show_number", "0");
        putSystemDefaultIfAbsent("front_show_sponsor", "0");
        putSystemDefaultIfAbsent("back_show_person", "0");
        putSystemDefaultIfAbsent("back_show_number", "0");
        putSystemDefaultIfAbsent("back_show_club", "0");
        putSystemDefaultIfAbsent("shorts_front_show_number", "0");
        putSystemDefaultIfAbsent("shorts_front_show_crest", "0");
        putSystemDefaultIfAbsent("shorts_front_show_sponsor", "0");
        putSystemDefaultIfAbsent("shorts_back_show_sponsor", "0");
        putSystemDefaultIfAbsent("shorts_back_show_text", "0");
        putSystemDefaultIfAbsent("player_number", "");
        putSystemDefaultIfAbsent("back_person", "");
        putSystemDefaultIfAbsent("back_club", "");
        putSystemDefaultIfAbsent("shorts_back_text", "");
        putSystemDefaultIfAbsent("crest_uri", "");
        putSystemDefaultIfAbsent("sponsor_uri", "");
    }

    private void putSystemDefaultIfAbsent(String k, String v) {
        // hasKey tests for a row rather than for a non-empty value, so a field the user cleared to
        // "" is not reset at the next start.
        if (hasKey(k)) return;
        putProjectValue(k, v, false);
    }

    /**
     * Looks in the table chosen by tableForKey, so meta keys are found in app_meta.
     * hasProjectValue instead always checks project_state.
     */
    private boolean hasKey(String k) {
        String table = tableForKey(k);
        Cursor c = getReadableDatabase().query(table, new String[]{"k"}, "k=?", new String[]{k}, null, null, null, "1");
        try { return c.moveToFirst(); } finally { c.close(); }
    }

    private static boolean isMetaKey(String k) {
        return "flow_version".equals(k) || "page".equals(k) || "export_format".equals(k);
    }

    private static String tableForKey(String k) {
        return isMetaKey(k) ? "app_meta" : "project_state";
    }

    /**
     * Jednorazowa migracja: stare osobne numery (tył, przód, spodenki) są
     * scalane w player_number i usuwane, a ścieżki grafik przenoszone do
     * nowego katalogu assets.
     */
    private void migrateLegacyState() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // The legacy numbers are read through get, and all the writes below run in one
            // transaction on the same helper.
            String current = get("player_number", "");
            String selected = Mks3NumberMigration.select(
                    current,
                    get("back_number", ""),
                    get("front_number", ""),
                    get("shorts_number", ""));
            // Writes only when the selected value differs. The row is replaced without updated_at,
            // so it takes the column default 0.
            if (!selected.equals(current)) {
                ContentValues cv = new ContentValues();
                cv.put("k", "player_number");
                cv.put("v", selected);
                db.insertWithOnConflict("project_state", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            }
            // The three legacy keys are always deleted, so on later starts get returns "" for each
            // of them.
            db.delete("project_state", "k IN (?,?,?)",
                    new String[]{"back_number", "front_number", "shorts_number"});
            rebaseLegacyAssetUri(db, "crest_uri", "crest.png");
            rebaseLegacyAssetUri(db, "sponsor_uri", "sponsor.png");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Rewrites a stored image URI only when it is a file: URI whose path equals exactly
     * files/mks3/assets/<fileName> and that file already exists in the new assets directory.
     * Nothing is copied. In any other case the old value stays as it is.
     */
    private void rebaseLegacyAssetUri(SQLiteDatabase db, String key, String fileName) {
        String value = get(key, "");
        if (value.isEmpty()) return;
        Uri oldUri = Uri.parse(value);
        if (!"file".equalsIgnoreCase(oldUri.getScheme())) return;
        // Chodzi o migrację jednego dokładnie znanego prywatnego pliku, a nie
        // o dowolny URI. Inny plik nie jest ładowany ani kopiowany.
        File oldRoot = new File(new File(app.getFilesDir(), "mks3"), "assets");
        File oldFile = new File(oldRoot, fileName);
        File newFile = new File(assets, fileName);
        // The check compares plain absolute path strings, not canonical paths, so a differently
        // spelled path to the same file is left unchanged.
        if (!oldFile.getAbsolutePath().equals(oldUri.getPath()) || !newFile.isFile()) return;
        ContentValues cv = new ContentValues();
        cv.put("k", key);
        cv.put("v", Uri.fromFile(newFile).toString());
        db.insertWithOnConflict("project_state", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Gives the project directory without opening the database.
     */
    static File root(Context c) {
        return GarmentProjectStore.root(c);
    }

    /**
     * Used only for a new database. Both key/value tables share one shape, and a new event's
     * action defaults to 'SET'.
     */
    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE project_state (k TEXT PRIMARY KEY, v TEXT NOT NULL, updated_at INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE app_meta (k TEXT PRIMARY KEY, v TEXT NOT NULL, updated_at INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE event_log (id INTEGER PRIMARY KEY AUTOINCREMENT, k TEXT NOT NULL, old_v TEXT NOT NULL, new_v TEXT NOT NULL, changed_at INTEGER NOT NULL, screen TEXT NOT NULL DEFAULT '', action TEXT NOT NULL DEFAULT 'SET')");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_mks3_event_changed_at ON event_log(changed_at)");
    }

    /**
     * Ignores the version numbers and relies on existence checks, so it can be run again. A single
     * legacy state table is split by the same three meta keys as isMetaKey and then dropped. An
     * event_log that lacked the action column gets 'LEGACY' for its existing rows.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("CREATE TABLE IF NOT EXISTS project_state (k TEXT PRIMARY KEY, v TEXT NOT NULL, updated_at INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS app_meta (k TEXT PRIMARY KEY, v TEXT NOT NULL, updated_at INTEGER NOT NULL DEFAULT 0)");
        if (tableExists(db, "state")) {
            // Migrated rows get updated_at 0, and INSERT OR REPLACE overwrites rows that already
            // exist in the new tables.
            db.execSQL("INSERT OR REPLACE INTO app_meta(k,v,updated_at) SELECT k,v,0 FROM state WHERE k IN ('flow_version','page','export_format')");
            db.execSQL("INSERT OR REPLACE INTO project_state(k,v,updated_at) SELECT k,v,0 FROM state WHERE k NOT IN ('flow_version','page','export_format')");
            db.execSQL("DROP TABLE state");
        }
        if (!tableExists(db, "event_log")) {
            db.execSQL("CREATE TABLE event_log (id INTEGER PRIMARY KEY AUTOINCREMENT, k TEXT NOT NULL, old_v TEXT NOT NULL, new_v TEXT NOT NULL, changed_at INTEGER NOT NULL, screen TEXT NOT NULL DEFAULT '', action TEXT NOT NULL DEFAULT 'SET')");
        } else {
            if (!columnExists(db, "event_log", "screen")) db.execSQL("ALTER TABLE event_log ADD COLUMN screen TEXT NOT NULL DEFAULT ''");
            if (!columnExists(db, "event_log", "action")) db.execSQL("ALTER TABLE event_log ADD COLUMN action TEXT NOT NULL DEFAULT 'LEGACY'");
        }
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_mks3_event_changed_at ON event_log(changed_at)");
    }

    void setEventScreen(String screen) {
        // null becomes "", and surrounding whitespace is trimmed before the value is stored on
        // events.
        eventScreen = screen == null ? "" : screen.trim();
    }

    void putMeta(String k, String v) {
        // Only the three meta keys pass. The write is never logged, and the JSON mirror is
        // refreshed afterwards.
        if (!isMetaKey(k)) throw new IllegalArgumentException("Nieznany klucz metadanych: " + k);
        putInto("app_meta", k, v);
        syncJson();
    }

    /**
     * Zapisuje wartość stanu projektu bez wpisu do dziennika zdarzeń.
     * Odrzuca klucze metadanych oraz pola konfiguracji produkcyjnej,
     * które należą do Mks3ProductionStore.
     */
    void putSystemProjectValue(String k, String v) {
        if (isMetaKey(k)) throw new IllegalArgumentException("Klucz metadanych nie jest stanem projektu: " + k);
        if (isProductionConfigKey(k)) throw new IllegalArgumentException("Konfiguracja produkcyjna należy do Mks3ProductionStore: " + k);
        putProjectValue(k, v, false);
        // The JSON mirror is rewritten even when putProjectValue skipped an unchanged value.
        syncJson();
    }

    /**
     * User-facing write. Meta keys go to putMeta without logging, and production-config keys
     * throw. Everything else is logged. For example, put("front_show_crest", "1") over the default
     * "0" logs old "0", new "1" and action TOGGLE.
     */
    void put(String k, String v) {
        // The meta check comes first, so "export_format" goes to app_meta even though its _format
        // suffix would otherwise be rejected as production config.
        if (isMetaKey(k)) { putMeta(k, v); return; }
        if (isProductionConfigKey(k)) throw new IllegalArgumentException("Konfiguracja produkcyjna należy do Mks3ProductionStore: " + k);
        putProjectValue(k, v, true);
        syncJson();
    }

    /**
     * A null value is stored as "". The write is skipped only when the value is equal and a row
     * exists. The hasKey check is needed because get also returns "" for a missing key, so writing
     * "" for a new key still creates its row.
     */
    private void putProjectValue(String k, String v, boolean logUserEvent) {
        String next = v == null ? "" : v;
        String old = get(k, "");
        if (old.equals(next) && hasKey(k)) return;
        SQLiteDatabase db = getWritableDatabase();
        // The state row and its event row are committed together or not at all.
        db.beginTransaction();
        try {
            ContentValues cv = new ContentValues();
            cv.put("k", k); cv.put("v", next); cv.put("updated_at", System.currentTimeMillis());
            db.insertWithOnConflict("project_state", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            if (logUserEvent) {
                ContentValues ev = new ContentValues();
                // The action label comes from actionForKey. updated_at and changed_at come from
                // separate clock reads and may differ by a millisecond.
                ev.put("k", k); ev.put("old_v", old); ev.put("new_v", next); ev.put("changed_at", System.currentTimeMillis()); ev.put("screen", eventScreen); ev.put("action", actionForKey(k));
                db.insertOrThrow("event_log", null, ev);
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }

    /**
     * Same skip rule as putProjectValue, but with no transaction and no event. hasKey picks its
     * table from the key, which matches here because only meta keys are written to app_meta.
     */
    private void putInto(String table, String k, String v) {
        String next = v == null ? "" : v;
        String old = get(k, "");
        if (old.equals(next) && hasKey(k)) return;
        ContentValues cv = new ContentValues();
        cv.put("k", k); cv.put("v", next); cv.put("updated_at", System.currentTimeMillis());
        getWritableDatabase().insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns the fallback only when no row exists. A stored "" is returned as "", because the
     * column is NOT NULL.
     */
    String get(String k, String fallback) {
        String table = tableForKey(k);
        Cursor c = getReadableDatabase().query(table, new String[]{"v"}, "k=?", new String[]{k}, null, null, null, "1");
        try { return c.moveToFirst() ? c.getString(0) : fallback; } finally { c.close(); }
    }

    /**
     * Matches by suffix, so "front_size_mm" or "crest_technology" counts as production
     * configuration, while "crest_uri" does not.
     */
    private static boolean isProductionConfigKey(String k) {
        if (k == null) return false;
        return k.endsWith("_technology") || k.endsWith("_format") || k.endsWith("_resolution")
                || k.endsWith("_color_mode") || k.endsWith("_size_mm")
                || k.endsWith("_underbase_mode");
    }


    /** Odróżnia brak wartości od jawnie zdefiniowanego pustego tekstu. */
    boolean hasProjectValue(String k) {
        // Meta keys always give false here, because only project_state is checked.
        Cursor c = getReadableDatabase().query(
                "project_state", new String[]{"k"}, "k=?", new String[]{k},
                null, null, null, "1");
        try { return c.moveToFirst(); } finally { c.close(); }
    }

    /**
     * Usuwa wskazane klucze stanu projektu bez wpisu do dziennika zdarzeń.
     * Puste i null klucze są pomijane.
     */
    void deleteProjectValuesSystem(List<String> keys) {
        // A null or empty list returns at once, without touching the database or the JSON mirror.
        // Keys are not trimmed before deletion, and the deletes are not logged.
        if (keys == null || keys.isEmpty()) return;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (String k : keys) {
                if (k == null || k.trim().isEmpty()) continue;
                db.delete("project_state", "k=?", new String[]{k});
            }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        // The mirror is refreshed after the commit, so it reflects the deletions.
        syncJson();
    }

    /**
     * Branch order decides overlaps, so a key containing _show_ is TOGGLE whatever its ending.
     * Examples: "crest_uri" gives IMPORT, "competition_class" gives SELECT, and an unmatched key
     * gives SET.
     */
    private static String actionForKey(String k) {
        if (k == null) return "SET";
        if (k.contains("_show_") || k.endsWith("_enabled")) return "TOGGLE";
        if (k.endsWith("_color") || "print_color".equals(k)) return "COLOR";
        if (k.endsWith("_uri")) return "IMPORT";
        if ("player_number".equals(k) || "back_person".equals(k) || "back_club".equals(k) || "shorts_back_text".equals(k)) return "TEXT";
        if (k.startsWith("competition_")) return "SELECT";
        return "SET";
    }

    private static boolean tableExists(SQLiteDatabase db, String name) {
        Cursor c = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", new String[]{name});
        try { return c.moveToFirst(); } finally { c.close(); }
    }

    private static boolean columnExists(SQLiteDatabase db, String table, String column) {
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            int idx = c.getColumnIndex("name");
            while (c.moveToNext()) if (column.equals(c.getString(idx))) return true;
        } finally { c.close(); }
        return false;
    }

    /**
     * Importuje grafikę przez ContentResolver (także URI content://), sprawdza
     * jej rozmiar i przezroczystość, a następnie zapisuje ją jako PNG z kanałem
     * alfa pod nazwą zawierającą początek skrótu SHA-256.
     */
    String importImage(Uri source, String baseName) throws Exception {
        if (source == null) throw new Exception("Brak grafiki źródłowej");
        if (!"crest".equals(baseName) && !"sponsor".equals(baseName)) {
            throw new IllegalArgumentException("Nieobsługiwany typ grafiki projektu");
        }
        if (!assets.exists() && !assets.mkdirs()) {
            throw new Exception("Nie można utworzyć katalogu MKS3/assets");
        }
        ContentResolver resolver = app.getContentResolver();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = resolver.openInputStream(source)) {
            if (input == null) throw new Exception("Nie można odczytać grafiki");
            BitmapFactory.decodeStream(input, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new Exception("Nieobsługiwany plik graficzny");
        }
        // multiplyExact throws ArithmeticException instead of wrapping around on huge dimensions.
        long rawBytes = Math.multiplyExact(
                Math.multiplyExact((long) bounds.outWidth, bounds.outHeight), 4L);
        long heapLimit = Math.max(16L * 1024L * 1024L, Runtime.getRuntime().maxMemory() / 4L);
        // The cap is min(64 MiB, max(16 MiB, heap/4)). For a 4000×3000 image, 4000·3000·4 =
        // 48,000,000 bytes. With a 256 MiB heap the cap is 64 MiB and the import proceeds. With a
        // 128 MiB heap the cap is 32 MiB (33,554,432) and the import throws.
        long maxBytes = Math.min(64L * 1024L * 1024L, heapLimit);
        if (rawBytes > maxBytes) {
            throw new Exception("Grafika jest zbyt duża do bezpiecznego importu na tym urządzeniu ("
                    + bounds.outWidth + "x" + bounds.outHeight + " px)");
        }
        Bitmap decoded = null;
        Bitmap argb = null;
        // The nanoTime suffix keeps concurrent imports of the same kind from sharing a temp file.
        File tmp = new File(assets, baseName + ".import-" + System.nanoTime() + ".new");
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try (InputStream input = resolver.openInputStream(source)) {
                if (input == null) throw new Exception("Nie można odczytać grafiki");
                decoded = BitmapFactory.decodeStream(input, null, options);
            }
            if (decoded == null) throw new Exception("Nieobsługiwany plik graficzny");
            // A copy is made only when the decoder chose another config. The finally block
            // recycles that copy separately from the decoded bitmap.
            argb = decoded.getConfig() == Bitmap.Config.ARGB_8888
                    ? decoded : decoded.copy(Bitmap.Config.ARGB_8888, false);
            if (argb == null) throw new Exception("Nie można przygotować grafiki ARGB");
            // Marks the bitmap as having alpha so the transparency scan and the PNG output keep
            // the alpha channel.
            argb.setHasAlpha(true);
            // A fully opaque image, for example a flattened JPEG, is rejected.
            if (!hasAnyTransparency(argb)) {
                throw new Exception("Grafika musi mieć prawdziwy kanał alfa / przezroczyste tło");
            }
            try (FileOutputStream output = new FileOutputStream(tmp)) {
                if (!argb.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                    throw new Exception("Nie można zapisać PNG z kanałem alfa");
                }
                output.flush();
                // The bytes are synced to disk before they are hashed and moved into place.
                output.getFD().sync();
            }
            String digest = sha256File(tmp);
            // The name is content-addressed with the first 16 hex digits of the SHA-256. Importing
            // the same PNG bytes twice gives the same target file.
            File target = new File(assets, baseName + "_" + digest.substring(0, 16) + ".png");
            if (target.exists()) {
                // An existing file with that name but a different full digest is treated as a
                // collision, not reused.
                if (!sameFileDigest(target, digest)) {
                    throw new Exception("Kolizja nazwy grafiki projektu");
                }
                if (!tmp.delete()) tmp.deleteOnExit();
            } else if (!tmp.renameTo(target)) {
                copyFile(tmp, target);
                if (!sameFileDigest(target, digest)) {
                    target.delete();
                    throw new Exception("Błąd integralności zapisanej grafiki");
                }
                if (!tmp.delete()) tmp.deleteOnExit();
            }
            // Only the URI is returned. The caller stores it, for example under crest_uri.
            return Uri.fromFile(target).toString();
        } finally {
            if (argb != null && argb != decoded && !argb.isRecycled()) argb.recycle();
            if (decoded != null && !decoded.isRecycled()) decoded.recycle();
            // After a successful rename the temp file no longer exists. On any failure, the
            // leftover temp file is removed here.
            if (tmp.exists() && !tmp.delete()) tmp.deleteOnExit();
        }
    }

    /**
     * Scans tiles of at most 2048×128 pixels, so the buffer never exceeds 262,144 ints whatever
     * the image size. A 5000×300 image is read as columns of 2048, 2048 and 904 and rows of 128,
     * 128 and 44. The scan returns true at the first pixel with alpha below 255.
     */
    private static boolean hasAnyTransparency(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) return false;
        int tileWidth = Math.min(bitmap.getWidth(), 2048);
        int tileHeight = Math.min(bitmap.getHeight(), 128);
        int[] pixels = new int[Math.multiplyExact(tileWidth, tileHeight)];
        for (int y = 0; y < bitmap.getHeight(); y += tileHeight) {
            int rows = Math.min(tileHeight, bitmap.getHeight() - y);
            for (int x = 0; x < bitmap.getWidth(); x += tileWidth) {
                int columns = Math.min(tileWidth, bitmap.getWidth() - x);
                int count = Math.multiplyExact(columns, rows);
                // The stride equals columns, so each tile is packed at the start of the buffer and
                // count covers exactly its pixels.
                bitmap.getPixels(pixels, 0, columns, x, y, columns, rows);
                for (int i = 0; i < count; i++) {
                    if (((pixels[i] >>> 24) & 0xff) < 255) return true;
                }
            }
        }
        return false;
    }

    /**
     * Usuwa wskazany plik tylko wtedy, gdy leży w prywatnym katalogu
     * MKS3/assets. Każdy URI spoza tego katalogu jest ignorowany.
     */
    void discardImportedImage(String uriValue) {
        if (uriValue == null || uriValue.isEmpty()) return;
        try {
            Uri uri = Uri.parse(uriValue);
            if (!"file".equalsIgnoreCase(uri.getScheme())) return;
            String path = uri.getPath();
            if (path == null) return;
            // Both sides are canonicalized, so paths with ".." or symlinks are judged by where
            // they really point.
            File candidate = new File(path).getCanonicalFile();
            File root = assets.getCanonicalFile();
            // The separator is added so that a sibling such as "assets2", or the assets directory
            // itself, does not match the prefix.
            String rootPrefix = root.getPath() + File.separator;
            if (!candidate.getPath().startsWith(rootPrefix)) return;
            if (candidate.isFile() && !candidate.delete()) candidate.deleteOnExit();
        } catch (Throwable ignored) {
            // Błędy usuwania są pomijane.
        }
    }

    /** Liczy SHA-256 strumieniowo, bez ładowania całego pliku źródłowego do pamięci. */
    private static String sha256File(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Reads 64 KiB at a time, so memory use stays the same for any file size.
        byte[] buffer = new byte[64 * 1024];
        try (InputStream input = new FileInputStream(file)) {
            for (int count; (count = input.read(buffer)) != -1;) {
                if (count > 0) digest.update(buffer, 0, count);
            }
        }
        StringBuilder hex = new StringBuilder(64);
        for (byte b : digest.digest()) {
            // Gives 64 lower-case hex digits, independent of the device locale.
            hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return hex.toString();
    }

    /**
     * Any read or hash error counts as a mismatch, never as a match.
     */
    private static boolean sameFileDigest(File file, String expectedSha256) {
        try {
            return sha256File(file).equalsIgnoreCase(expectedSha256);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Builds a document with module, format_version 2, project_state and metadata. It writes the
     * document to a temp file, then replaces project_state.json. Every error is swallowed, so a
     * failed mirror never undoes a database write that has already happened.
     */
    private void syncJson() {
        try {
            if (!root.exists()) root.mkdirs();
            JSONObject doc = new JSONObject();
            doc.put("module", "MKS3");
            doc.put("format_version", 2);
            JSONObject project = readTableJson("project_state");
            JSONObject meta = readTableJson("app_meta");
            doc.put("project_state", project);
            doc.put("metadata", meta);
            // Zgodność ze starym plikiem: pole state zawiera wyłącznie stan projektu.
            doc.put("state", project);
            File tmp = new File(root, "project_state.json.new");
            File out = new File(root, "project_state.json");
            try (FileOutputStream o = new FileOutputStream(tmp)) {
                o.write(doc.toString(2).getBytes(StandardCharsets.UTF_8));
                o.flush();
            }
            if (out.exists() && !out.delete()) throw new Exception("Nie można zastąpić project_state.json");
            // If renameTo fails, the file is copied instead, then the temp file is removed.
            if (!tmp.renameTo(out)) {
                copyFile(tmp, out);
                if (!tmp.delete()) tmp.deleteOnExit();
            }
        } catch (Throwable ignored) { }
    }

    private JSONObject readTableJson(String table) throws Exception {
        JSONObject out = new JSONObject();
        // Reads the rows in key order. Values come back as stored strings.
        Cursor c = getReadableDatabase().query(table, new String[]{"k", "v"}, null, null, null, null, "k ASC");
        try { while (c.moveToNext()) out.put(c.getString(0), c.getString(1)); } finally { c.close(); }
        return out;
    }

    private static void copyFile(File src, File dst) throws Exception {
        try (FileInputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(dst)) {
            // dst is truncated and overwritten. The loop stops when read returns 0 or -1.
            byte[] buf = new byte[32768]; int n; while ((n = in.read(buf)) > 0) out.write(buf, 0, n); out.flush();
        }
    }
}

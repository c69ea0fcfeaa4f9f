/*
 * Builds, in code, one scrolling form for a project: its print content, a switch and production
 * settings for each print position, the size norms, front and back previews, and compile and
 * export actions. onCreate opens the project, norms and production stores and migrates the legacy
 * configuration. Only then does it build the sections, because the position panels read production
 * settings while they are built. Each edit is written straight to a store, and then refresh,
 * refreshNorms or a panel's fillMenus redraws whatever depends on that edit. Export runs on a
 * worker thread, which opens an export snapshot and then completes it or marks it failed. Its
 * progress and result reach the status line through runOnUiThread.
 */
package pl.callerix.app.mks3;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import pl.callerix.app.GarmentProjectStore;
import pl.callerix.app.ProductionExportSnapshotRef;
import pl.callerix.app.ProductionOutputPlan;
import pl.callerix.app.ProductionPackageExporter;
import pl.callerix.app.ProductionPackagePlan;
import pl.callerix.app.ProductionPackageReceipt;
import pl.callerix.app.ProductionTextMetrics;

/**
 * Ekran MKS3: treść projektu, pozycje nadruku z ustawieniami produkcji, normy, podgląd oraz
 * kompilacja i eksport paczki produkcyjnej. Widoki są budowane w kodzie, a każda zmiana trafia do
 * magazynów MKS3.
 */
public final class Mks3Activity extends Activity {
    /**
     * Request code for picking the crest image; onActivityResult uses it to choose the crest_uri
     * key.
     */
    static final int REQUEST_CREST = 31;
    /**
     * Request code for picking the sponsor logo; onActivityResult uses it to choose the
     * sponsor_uri key.
     */
    static final int REQUEST_SPONSOR = 32;
    /**
     * Passed to the project and production stores through setEventScreen.
     */
    private static final String SCREEN = "MKS3";
    /** Preview canvas scale: 75 cm / 6 x 20 dp per cm gives a 250 dp wide shirt. */
    private static final float PREVIEW_DIVISOR = 6f;
    /**
     * Text colour of the section headers.
     */
    private static final int ACCENT = 0xfff2b705;
    /**
     * Text colour of a position's content problem.
     */
    private static final int PROBLEM = 0xffff8a80;

    /**
     * Project values such as player_number and the image URIs; position items read these values
     * through state.
     */
    private Mks3Store store;
    private Mks3NormsStore norms;
    private Mks3ProductionStore production;
    /**
     * Set to store::get in onCreate, so every query by an item reads the value stored at that
     * moment.
     */
    private Mks3ProductionModel.StateSource state;
    private TextView status;
    private TextView activeRuleset;
    /**
     * Lists every ruleset; choosing one makes it active.
     */
    private Menu rulesetMenu;
    private Button exportButton;
    /**
     * One panel per item, in the order of Mks3ProductionModel.allItems(); refresh and refreshNorms
     * walk this list.
     */
    private final List<ItemPanel> panels = new ArrayList<>();
    /** Preview views by item id; shorts positions have no preview. */
    private final Map<String, View> preview = new HashMap<>();

    /**
     * The stores must be opened before any view is built, because fields, switches and panels take
     * their starting values from them.
     */
    @Override protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        store = new Mks3Store(this);
        norms = new Mks3NormsStore(this);
        production = new Mks3ProductionStore(this);
        store.setEventScreen(SCREEN);
        production.setEventScreen(SCREEN);
        // Runs before the panels are built, so their menus and size fields show the migrated
        // settings.
        production.migrateLegacyConfiguration(store);
        state = store::get;

        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        page.setPadding(pad, pad, pad, pad);
        status = label(page, "", 0xffffffff);
        status.setTag("status");

        header(page, "TREŚĆ PROJEKTU");
        field(page, "Numer zawodnika", "player_number", InputType.TYPE_CLASS_NUMBER);
        field(page, "Nazwisko (tył koszulki)", "back_person", InputType.TYPE_CLASS_TEXT);
        field(page, "Nazwa klubu (tył koszulki)", "back_club", InputType.TYPE_CLASS_TEXT);
        field(page, "Napis — spodenki tył", "shorts_back_text", InputType.TYPE_CLASS_TEXT);
        field(page, "Kolor nadruku, np. #FFFFFF", "print_color", InputType.TYPE_CLASS_TEXT);
        button(page, "IMPORTUJ HERB", "import_crest", v -> pick(REQUEST_CREST));
        button(page, "IMPORTUJ LOGO SPONSORA", "import_sponsor", v -> pick(REQUEST_SPONSOR));

        header(page, "NORMY WYMIARÓW");
        activeRuleset = label(page, "", 0xffffffff);
        activeRuleset.setTag("ruleset");
        // The chosen index is turned into a ruleset id through norms.rulesets() at the moment of
        // the choice; refreshNorms fills the menu from that same list, so the indices match.
        rulesetMenu = new Menu((position, label) -> switchRuleset(norms.rulesets().get(position).id));
        rulesetMenu.spinner.setTag("rulesets");
        page.addView(rulesetMenu.spinner);

        header(page, "POZYCJE NADRUKU");
        for (Mks3ProductionModel.Item item : Mks3ProductionModel.allItems()) panels.add(new ItemPanel(page, item));

        header(page, "PODGLĄD — KOSZULKA PRZÓD");
        page.addView(frontPreview());
        header(page, "PODGLĄD — KOSZULKA TYŁ");
        page.addView(backPreview());
        // Tags are set only after both previews exist, giving each view the tag "preview/" plus
        // its item id, for example "preview/shirt_front_crest".
        for (Map.Entry<String, View> shown : preview.entrySet()) shown.getValue().setTag("preview/" + shown.getKey());

        header(page, "PRODUKCJA");
        button(page, "KOMPILUJ POZYCJE", "compile", v -> compile());
        exportButton = button(page, "EKSPORTUJ PACZKĘ ZIP", "export", v -> export());

        ScrollView scroll = new ScrollView(this);
        scroll.addView(page);
        setContentView(scroll);
        // refreshNorms fills the ruleset menu and the norm fields of each panel; refresh then sets
        // problems, visibility and preview content. Both need the panels and previews built above.
        refreshNorms();
        refresh();
    }

    /**
     * Closes each store opened in onCreate.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        store.close();
        norms.close();
        production.close();
    }

    /** Shows what the positions hold now: their problems, settings panels and preview content. */
    private void refresh() {
        // Any exception from parsing is caught, so an empty or malformed print_color leaves the
        // text white.
        int printColor = Color.WHITE;
        try { printColor = Color.parseColor(store.get("print_color", "").trim()); } catch (Exception ignored) { }
        for (ItemPanel panel : panels) {
            Mks3ProductionModel.Item item = panel.item;
            boolean selected = item.selected(state);
            // An unselected position has no problem to show; its problem line and settings are
            // hidden.
            String problem = selected ? item.payloadProblem(state) : "";
            panel.problem.setText(problem);
            panel.problem.setVisibility(problem.isEmpty() ? View.GONE : View.VISIBLE);
            panel.settings.setVisibility(selected ? View.VISIBLE : View.GONE);
            View view = preview.get(item.id);
            // Positions without a preview view, such as the shorts, still get their problem line
            // and settings updated above.
            if (view == null) continue;
            // A preview appears only when the position is switched on and has content, for example
            // a crest that has been imported.
            boolean shown = selected && item.hasPayload(state);
            view.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
            // The crest and sponsor previews are ImageViews and the text positions are TextViews.
            // An image gets its URI only while shown and is cleared with null otherwise; a text
            // view always gets the current preview text and print colour.
            if (view instanceof ImageView) {
                ((ImageView) view).setImageURI(shown ? Uri.parse(item.imageUri(state)) : null);
            } else {
                ((TextView) view).setText(item.previewText(state));
                ((TextView) view).setTextColor(printColor);
            }
        }
    }

    /**
     * Re-reads the active ruleset and every ruleset, then updates the label, the menu and the norm
     * fields of each panel.
     */
    private void refreshNorms() {
        Mks3NormsStore.RulesetInfo active = norms.activeRulesetInfo();
        activeRuleset.setText("Aktywny zestaw: " + active.name);
        List<Mks3NormsStore.RulesetInfo> all = norms.rulesets();
        String[] labels = new String[all.size()];
        // Each label is "name — status". The active ruleset is marked by the same string, so fill
        // can find its index; with two equal labels the first one is chosen.
        for (int i = 0; i < labels.length; i++) labels[i] = all.get(i).name + " — " + all.get(i).status;
        rulesetMenu.fill(labels, active.name + " — " + active.status);
        for (ItemPanel panel : panels) panel.showNorm();
    }

    /**
     * refreshNorms runs even when switching fails. The menu then shows the ruleset that is
     * actually active again, because fill resets the index it reports against.
     */
    private void switchRuleset(String rulesetId) {
        try {
            norms.setActiveRuleset(rulesetId);
        } catch (RuntimeException error) {
            status(error.getMessage());
        }
        refreshNorms();
    }

    /**
     * Opens the system document picker limited to openable images; the result arrives in
     * onActivityResult with the same request code.
     */
    private void pick(int request) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, request);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Results for other request codes belong to the base class and are ignored here.
        if (request != REQUEST_CREST && request != REQUEST_SPONSOR) return;
        // A cancelled pick, or one without a URI, leaves the stored image unchanged.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        String key = request == REQUEST_CREST ? "crest_uri" : "sponsor_uri";
        try {
            // If the import throws, put is never reached and the stored URI stays as it was.
            String imported = store.importImage(data.getData(), request == REQUEST_CREST ? "crest" : "sponsor");
            String previous = store.get(key, "");
            store.put(key, imported);
            // The earlier private copy is removed only once the new one is stored; importing the
            // same image again gives the same file, which stays.
            if (!previous.equals(imported)) store.discardImportedImage(previous);
            // Only the last path segment of the stored URI is shown.
            status("Zaimportowano grafikę: " + Uri.parse(imported).getLastPathSegment());
        } catch (Exception error) {
            status(error.getMessage());
        }
        // Runs after success and after failure, so the problem lines and the preview show the
        // stored image.
        refresh();
    }

    /**
     * rebuild returns the blocking problems. An empty list means the compile succeeded, and the
     * status then reports how many items production.ready() holds.
     */
    private void compile() {
        List<String> problems = Mks3ProductionCompiler.rebuild(this, store, norms, production);
        status(problems.isEmpty()
                ? "Kompilacja zakończona: " + production.ready().size() + " pozycji READY"
                : "Kompilacja zatrzymana:\n" + TextUtils.join("\n", problems));
    }

    /** The package is written off the UI thread; progress and the result come back to the status line. */
    private void export() {
        // The button stays disabled until the worker posts its result, so it cannot start a second
        // export in the meantime.
        exportButton.setEnabled(false);
        status("Eksport…");
        new Thread(() -> {
            String message = exportPackage();
            // The status view may only be changed on the UI thread, so the final message is posted
            // there.
            runOnUiThread(() -> {
                status(message);
                exportButton.setEnabled(true);
            });
        }, "mks3-export").start();
    }

    /**
     * Returns the message for the status line in every case; failures are caught here and never
     * reach the thread.
     */
    private String exportPackage() {
        ProductionExportSnapshotRef snapshot = null;
        File zip = null;
        try {
            // The plan is built from the production store's compiled requests. If it is not ready,
            // one line per output that is not ready is returned, and no snapshot or file is
            // created.
            ProductionPackagePlan plan = ProductionPackagePlan.create(Mks3ProductionCompiler.requests(production));
            if (!plan.isReady()) {
                StringBuilder out = new StringBuilder("Plan eksportu nie jest gotowy:");
                for (ProductionOutputPlan output : plan.outputs()) {
                    if (!output.isReady()) out.append('\n').append(output.fileName).append(": ").append(output.validation.message);
                }
                return out.toString();
            }
            // The snapshot starts only once the plan is ready, and its exportId names the file,
            // for example mks3_<exportId>.zip.
            snapshot = production.beginExportSnapshot(plan);
            zip = new File(GarmentProjectStore.exports(this), "mks3_" + snapshot.exportId + ".zip");
            // The progress callback runs on the worker thread and posts each update to the UI
            // thread.
            ProductionPackageReceipt receipt = ProductionPackageExporter.writeZip(this, snapshot, plan,
                    new FileOutputStream(zip), (current, total, item, percent) -> runOnUiThread(
                            () -> status("Eksport " + current + "/" + total + ": " + item + " " + percent + "%")),
                    getCacheDir());
            // The snapshot is completed only after writeZip has returned its receipt.
            production.completeExportSnapshot(snapshot, receipt);
            return "Eksport zakończony: " + zip.getName() + "\nSHA-256: " + receipt.zipSha256;
        } catch (Exception error) {
            // Exceptions without a message, such as some NullPointerExceptions, are reported by
            // their toString.
            String message = error.getMessage() == null ? error.toString() : error.getMessage();
            // snapshot is still null here when the failure happened before beginExportSnapshot.
            production.failExportSnapshot(snapshot, message);
            // A partly written zip is removed; if deleting fails now, it is scheduled for deletion
            // when the JVM exits.
            if (zip != null && zip.exists() && !zip.delete()) zip.deleteOnExit();
            return "Eksport nieudany: " + message;
        }
    }

    /**
     * A null message, for example from an exception that has none, is shown as an empty line.
     */
    private void status(String message) { status.setText(message == null ? "" : message); }

    /**
     * Places the crest, number and sponsor at their Mks3FrontLayout boxes and records each view
     * under its item id for refresh.
     */
    private View frontPreview() {
        FrameLayout canvas = garmentCanvas();
        preview.put("shirt_front_crest", place(canvas, new ImageView(this), Mks3FrontLayout.CREST));
        preview.put("shirt_front_number", place(canvas, printText(Mks3FrontLayout.NUMBER.height), Mks3FrontLayout.NUMBER));
        preview.put("shirt_front_sponsor", place(canvas, new ImageView(this), Mks3FrontLayout.SPONSOR));
        return canvas;
    }

    /**
     * Stacks the name, number and club text boxes at the tops that Mks3PreviewGeometry gives.
     */
    private View backPreview() {
        FrameLayout canvas = garmentCanvas();
        preview.put("shirt_back_name", placeBack(canvas, Mks3PreviewGeometry.BACK_NAME_TOP_CM, Mks3PreviewGeometry.BACK_NAME_HEIGHT_CM));
        preview.put("shirt_back_number", placeBack(canvas, Mks3PreviewGeometry.backNumberTopCm(), Mks3PreviewGeometry.BACK_NUMBER_HEIGHT_CM));
        preview.put("shirt_back_club", placeBack(canvas, Mks3PreviewGeometry.backClubTopCm(), Mks3PreviewGeometry.BACK_CLUB_HEIGHT_CM));
        return canvas;
    }

    /** The 75 x 70 cm canvas with the 51 cm shirt body centred on it. */
    private FrameLayout garmentCanvas() {
        FrameLayout canvas = new FrameLayout(this);
        canvas.setBackgroundColor(0xff3a3f44);
        canvas.setLayoutParams(new LinearLayout.LayoutParams(cm(Mks3PreviewGeometry.SHIRT_CANVAS_WIDTH_CM), cm(Mks3PreviewGeometry.SHIRT_HEIGHT_CM)));
        View body = new View(this);
        body.setBackgroundColor(0xff1f4e79);
        // The leftover width is split evenly on both sides; for a 75 cm canvas and a 51 cm body
        // this is 12 cm.
        float bodyLeft = (Mks3PreviewGeometry.SHIRT_CANVAS_WIDTH_CM - Mks3PreviewGeometry.SHIRT_BODY_WIDTH_CM) / 2f;
        place(canvas, body, new Mks3FrontLayout.Box(bodyLeft, 0f, Mks3PreviewGeometry.SHIRT_BODY_WIDTH_CM, Mks3PreviewGeometry.SHIRT_HEIGHT_CM));
        return canvas;
    }

    /**
     * The box has the maximum back text width and is centred on the canvas width.
     */
    private TextView placeBack(FrameLayout canvas, float topCm, float heightCm) {
        float width = Mks3PreviewGeometry.MAX_BACK_TEXT_WIDTH_CM;
        return place(canvas, printText(heightCm), new Mks3FrontLayout.Box((Mks3PreviewGeometry.SHIRT_CANVAS_WIDTH_CM - width) / 2f, topCm, width, heightCm));
    }

    /**
     * Converts every box value from cm to pixels, places the view by its top-left margins and
     * returns the same view, so callers can store it directly.
     */
    private <V extends View> V place(FrameLayout canvas, V view, Mks3FrontLayout.Box box) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(cm(box.width), cm(box.height));
        lp.leftMargin = cm(box.x);
        lp.topMargin = cm(box.y);
        canvas.addView(view, lp);
        return view;
    }

    /** Print text in the production typeface, shrunk to fit its box. */
    private TextView printText(float heightCm) {
        TextView text = new TextView(this);
        text.setTypeface(ProductionTextMetrics.typeface());
        text.setGravity(Gravity.CENTER);
        text.setIncludeFontPadding(false);
        text.setMaxLines(1);
        // Text is sized from 2 px up to the box height in pixels, in 1 px steps. Math.max keeps
        // the largest size above the smallest even for tiny boxes, which the autosize setup
        // requires.
        text.setAutoSizeTextTypeUniformWithConfiguration(2, Math.max(3, cm(heightCm)), 1, TypedValue.COMPLEX_UNIT_PX);
        return text;
    }

    /**
     * Turns cm into preview dp with PREVIEW_DIVISOR, then dp into whole pixels.
     */
    private int cm(float value) { return dp(Mks3PreviewGeometry.toPreviewDp(value, PREVIEW_DIVISOR)); }

    private void header(LinearLayout parent, String text) {
        // A header is an accent-coloured label with a larger text size and extra space above it.
        TextView view = label(parent, text, ACCENT);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        view.setPadding(0, dp(18), 0, dp(6));
    }

    /**
     * Adds the label to parent and returns it, so callers can keep or tag it.
     */
    private TextView label(LinearLayout parent, String text, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextColor(color);
        parent.addView(view);
        return view;
    }

    /**
     * Returns the button, so export can keep a reference to it as exportButton.
     */
    private Button button(LinearLayout parent, String text, String tag, View.OnClickListener action) {
        Button button = new Button(this);
        button.setText(text);
        button.setTag(tag);
        button.setOnClickListener(action);
        parent.addView(button);
        return button;
    }

    /** A project text field: shows the stored value and puts every change into Mks3Store. */
    private void field(LinearLayout parent, String hint, String key, int inputType) {
        EditText edit = edit(parent, hint, store.get(key, ""), inputType);
        edit.setTag(key);
        // Each keystroke stores the full text and redraws the screen. The listener is added after
        // edit() has set the starting text, so filling the field writes nothing back.
        edit.addTextChangedListener(onText(text -> {
            store.put(key, text);
            refresh();
        }));
    }

    /** In a row the fields share its width; elsewhere a field takes the whole width. */
    private EditText edit(LinearLayout parent, String hint, String text, int inputType) {
        // The text is set before any listener exists; callers add their watchers afterwards.
        EditText edit = new EditText(this);
        edit.setHint(hint);
        edit.setSingleLine(true);
        edit.setInputType(inputType);
        edit.setText(text);
        parent.addView(edit, parent.getOrientation() == LinearLayout.HORIZONTAL
                ? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return edit;
    }

    /**
     * Only afterTextChanged acts, and it passes the whole current text.
     */
    private static TextWatcher onText(Consumer<String> action) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { action.accept(s.toString()); }
        };
    }

    /**
     * The value is rounded to whole pixels, as in SplashActivity.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * A drop-down menu that reports only a choice other than the one it shows, so filling it or
     * showing a stored value back writes nothing. In the production menus index 0 is the
     * placeholder and stands for no choice.
     */
    private final class Menu implements AdapterView.OnItemSelectedListener {
        /**
         * The listener is registered in the constructor; fill replaces the adapter each time.
         */
        final Spinner spinner = new Spinner(Mks3Activity.this, Spinner.MODE_DROPDOWN);
        private final BiConsumer<Integer, String> onChoice;
        /**
         * Kept so that a choice can be reported with its label as well as its index.
         */
        private String[] labels = new String[0];
        /**
         * Index of the entry on show; a selection event for this index is ignored.
         */
        private int shown;

        Menu(BiConsumer<Integer, String> onChoice) {
            this.onChoice = onChoice;
            spinner.setOnItemSelectedListener(this);
        }

        /**
         * A selected value missing from values gives index -1, which becomes 0. setSelection moves
         * to the shown entry, so the event it may cause is ignored.
         */
        void fill(String[] values, String selected) {
            labels = values;
            shown = Math.max(0, Arrays.asList(values).indexOf(selected));
            spinner.setAdapter(new ArrayAdapter<>(Mks3Activity.this, android.R.layout.simple_spinner_item, values));
            spinner.setSelection(shown, false);
        }

        /**
         * For example, with shown at 2 a new selection of 2 does nothing, while 3 sets shown to 3
         * and reports it. shown changes before the callback, because the callback may call fill
         * again.
         */
        @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position == shown) return;
            shown = position;
            onChoice.accept(position, labels[position]);
        }

        @Override public void onNothingSelected(AdapterView<?> parent) { }
    }

    /** One print position: its switch, content problem and production settings with its norm. */
    private final class ItemPanel {
        /**
         * Fixed for the panel's lifetime; its id keys every tag and every production setting.
         */
        final Mks3ProductionModel.Item item;
        final TextView problem;
        final LinearLayout settings;
        final Menu technology, format, dpi, color, underbase;
        final TextView norm;
        final EditText size, min, recommended, max;

        /**
         * The switch gets its state before its listener is set, so building the panel writes
         * nothing to the store.
         */
        ItemPanel(LinearLayout parent, Mks3ProductionModel.Item item) {
            this.item = item;
            Switch toggle = new Switch(Mks3Activity.this);
            toggle.setText(item.title);
            toggle.setTag(item.enabledKey);
            toggle.setChecked(item.selected(state));
            toggle.setPadding(0, dp(10), 0, 0);
            toggle.setOnCheckedChangeListener((button, checked) -> {
                // Stored as "1" or "0" under the item's enabled key; refresh then shows or hides
                // the settings.
                store.put(item.enabledKey, checked ? "1" : "0");
                refresh();
            });
            parent.addView(toggle);
            problem = label(parent, "", PROBLEM);
            problem.setTag(item.id + "/problem");
            settings = new LinearLayout(Mks3Activity.this);
            settings.setOrientation(LinearLayout.VERTICAL);
            settings.setPadding(dp(12), 0, 0, 0);
            parent.addView(settings);
            technology = menu(ProductionConfig.FIELD_TECHNOLOGY, label -> {
                production.putConfigValue(item.id, ProductionConfig.FIELD_TECHNOLOGY, label);
                // A new technology invalidates every choice that depends on it.
                production.clearConfigFields(item.id, ProductionConfig.FIELD_FORMAT, ProductionConfig.FIELD_RESOLUTION,
                        ProductionConfig.FIELD_COLOR_MODE, ProductionConfig.FIELD_UNDERBASE_MODE);
            });
            // Format, resolution, colour mode and underbase each store their chosen label under
            // their own field.
            format = menu(ProductionConfig.FIELD_FORMAT, label -> production.putConfigValue(item.id, ProductionConfig.FIELD_FORMAT, label));
            dpi = menu(ProductionConfig.FIELD_RESOLUTION, label -> production.putConfigValue(item.id, ProductionConfig.FIELD_RESOLUTION, label));
            color = menu(ProductionConfig.FIELD_COLOR_MODE, label -> production.putConfigValue(item.id, ProductionConfig.FIELD_COLOR_MODE, label));
            underbase = menu(ProductionConfig.FIELD_UNDERBASE_MODE, label -> production.putConfigValue(item.id, ProductionConfig.FIELD_UNDERBASE_MODE, label));
            // Starts from the stored size. Every later keystroke saves the raw text, even an empty
            // one.
            size = edit(settings, "", production.getConfig(item.id).sizeMm, InputType.TYPE_CLASS_NUMBER);
            size.setTag(item.id + "/" + ProductionConfig.FIELD_SIZE_MM);
            size.addTextChangedListener(onText(text -> production.putConfigValue(item.id, ProductionConfig.FIELD_SIZE_MM, text)));
            norm = label(settings, "", 0xffb0bec5);
            norm.setTag(item.id + "/norm_text");
            LinearLayout row = new LinearLayout(Mks3Activity.this);
            settings.addView(row);
            // These start empty; showNorm fills them from the active ruleset when refreshNorms
            // runs.
            min = edit(row, "min", "", InputType.TYPE_CLASS_NUMBER);
            recommended = edit(row, "zalecane", "", InputType.TYPE_CLASS_NUMBER);
            max = edit(row, "max", "", InputType.TYPE_CLASS_NUMBER);
            min.setTag(item.id + "/norm_min");
            max.setTag(item.id + "/norm_max");
            Button save = new Button(Mks3Activity.this);
            save.setText("ZAPISZ NORMĘ");
            save.setTag(item.id + "/norm");
            save.setOnClickListener(v -> saveNorm());
            row.addView(save);
            // Must come last, because it fills all five menus and each must already exist.
            fillMenus();
        }

        /**
         * Adds a menu for one field to the settings panel and tags it "<item id>/<field>".
         */
        private Menu menu(String field, Consumer<String> save) {
            Menu menu = new Menu((position, label) -> {
                // Index 0 is saved as an empty value, which clears the field. fillMenus then
                // rebuilds every menu, because the offered choices depend on the stored ones.
                save.accept(position == 0 ? "" : label);
                fillMenus();
            });
            menu.spinner.setTag(item.id + "/" + field);
            settings.addView(menu.spinner);
            return menu;
        }

        /** Fills the menus for the stored technology and shows the stored choices back. */
        void fillMenus() {
            ProductionConfig config = production.getConfig(item.id);
            // With no stored technology, or one the policy cannot find, tech and rule are null,
            // and the policy methods get null.
            ProductionTechnologyPolicy.Tech tech = ProductionTechnologyPolicy.find(config.technology);
            Mks3NormsStore.TechnologyRule rule = tech == null ? null : norms.technologyRule(tech.code);
            technology.fill(ProductionTechnologyPolicy.technologyLabels(item.image), ProductionTechnologyPolicy.technologyLabel(config.technology));
            format.fill(ProductionTechnologyPolicy.formatLabels(tech, item.image, rule == null ? "" : rule.recommendedFormat), config.format);
            dpi.fill(ProductionTechnologyPolicy.dpiLabels(rule), ProductionTechnologyPolicy.dpiLabel(config.resolution, rule));
            // The DPI menu is shown only when the policy says the technology, format and rule need
            // a resolution.
            dpi.spinner.setVisibility(ProductionTechnologyPolicy.dpiRequired(tech, config.format, rule) ? View.VISIBLE : View.GONE);
            color.fill(ProductionTechnologyPolicy.colorLabels(tech), ProductionTechnologyPolicy.colorLabel(config.colorMode));
            underbase.fill(ProductionTechnologyPolicy.underbaseLabels(tech), ProductionTechnologyPolicy.underbaseLabel(config.underbaseMode, tech));
        }

        /**
         * Shows the item's rule from the active ruleset as text and as a size hint, and puts its
         * values into the min, recommended and max fields.
         */
        void showNorm() {
            Mks3NormsStore.Rule rule = norms.rule(item.id);
            norm.setText("Norma (" + rule.rulesetId + "): min " + rule.minMm + " / zalecane " + rule.recommendedMm + " / max " + rule.maxMm + " mm");
            size.setHint("Wymiar w mm: " + rule.minMm + "–" + rule.maxMm + ", zalecane " + rule.recommendedMm);
            min.setText(String.valueOf(rule.minMm));
            recommended.setText(String.valueOf(rule.recommendedMm));
            max.setText(String.valueOf(rule.maxMm));
        }

        /** A saved norm becomes a new active revision; a refused range changes nothing. */
        private void saveNorm() {
            // Empty or non-integer fields throw NumberFormatException before updateRule runs, so
            // nothing is saved.
            try {
                String id = norms.updateRule(item.id, Integer.parseInt(min.getText().toString().trim()),
                        Integer.parseInt(recommended.getText().toString().trim()),
                        Integer.parseInt(max.getText().toString().trim()), null, null);
                status("Zapisano normę: nowa aktywna rewizja " + id);
            } catch (NumberFormatException error) {
                status("Norma wymaga pełnych liczb mm");
            } catch (RuntimeException error) {
                status(error.getMessage());
            }
            // Runs on every outcome, so after a refusal the fields show the stored norm again.
            refreshNorms();
        }
    }
}

/*
 * Drives the MKS3 screen under Robolectric the way a user would, then checks what the widgets show
 * and what the stores read back. The helpers find widgets by tag through
 * Mks3ScreenContentTest.view, and each menu pick idles the main looper before the next step. The
 * first test follows a position's settings into Mks3ProductionStore, through a relaunch and into a
 * technology reset. The second edits a size norm in Mks3NormsStore, has a bad range refused and
 * switches back to the older ruleset.
 */
package pl.callerix.app.mks3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.callerix.app.mks3.Mks3ScreenContentTest.status;
import static pl.callerix.app.mks3.Mks3ScreenContentTest.view;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pl.callerix.app.AppStart;

/** MKS3 screen, part 2: production settings per position and the size norms. */
@RunWith(RobolectricTestRunner.class)
public class Mks3ScreenSettingsTest {
    /** Picks a menu entry as a user does and lets the screen react. */
    static void choose(Activity screen, String tag, String label) {
        Spinner menu = view(screen, tag);
        // Scans the menu for an exact label match; if a label appears twice the last match wins,
        // and no match leaves -1 so the assertion fails naming the tag.
        int index = -1;
        for (int i = 0; i < menu.getCount(); i++) if (label.equals(menu.getItemAtPosition(i))) index = i;
        assertTrue(label + " not offered by " + tag, index >= 0);
        menu.setSelection(index);
        // Selection listeners run through the main looper, so without idling it the screen has not
        // reacted yet when the caller reads a store or another widget.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String shown(Activity screen, String tag) { return String.valueOf(((Spinner) view(screen, tag)).getSelectedItem()); }

    /** Sets a position to the given choices through its switch, menus and size field. */
    static void configure(Activity screen, String enabledKey, String item, String tech, String format, String dpi,
                          String color, String underbase, String sizeMm) {
        ((Switch) view(screen, enabledKey)).setChecked(true);
        // Technology goes first because picking it clears the other choices, as the first test
        // shows; a later pick would wipe the format and the rest.
        choose(screen, item + "/technology", tech);
        choose(screen, item + "/format", format);
        // A null dpi or underbase skips that menu, for a technology that hides it, as sublimation
        // hides resolution.
        if (dpi != null) choose(screen, item + "/resolution", dpi);
        choose(screen, item + "/color_mode", color);
        if (underbase != null) choose(screen, item + "/underbase_mode", underbase);
        ((EditText) view(screen, item + "/size_mm")).setText(sizeMm);
    }

    @Test public void settingsAreSavedAsCodesShownAfterReopenAndResetByANewTechnology() {
        ActivityController<Mks3Activity> controller = AppStart.launch();
        Mks3Activity screen = controller.get();
        String item = "shirt_front_sponsor";
        configure(screen, "front_show_sponsor", item, "DTF — pełny kolor", "PNG", "300 DPI — ZALECANE",
                "Pełny kolor RGBA — zachowaj kolory i alfę", "AUTO — poddruk wg RIP", "120");
        // A fresh store already sees what the menus chose without any save step, and the labels
        // are stored as short codes, e.g. 300 DPI — ZALECANE as 300.
        ProductionConfig config = new Mks3ProductionStore(screen).getConfig(item);
        assertEquals("DTF|PNG|300|FULL_COLOR_RGBA|AUTO_RIP|120", config.technology + "|" + config.format + "|"
                + config.resolution + "|" + config.colorMode + "|" + config.underbaseMode + "|" + config.sizeMm);
        // Tearing the activity down makes the next launch build a new screen that can show only
        // what was stored.
        controller.pause().stop().destroy();

        Mks3Activity reopened = AppStart.launch().get();
        assertEquals("DTF — pełny kolor", shown(reopened, item + "/technology"));
        assertEquals("PNG", shown(reopened, item + "/format"));
        assertEquals("300 DPI — ZALECANE", shown(reopened, item + "/resolution"));
        assertEquals("AUTO — poddruk wg RIP", shown(reopened, item + "/underbase_mode"));
        assertEquals("120", ((EditText) view(reopened, item + "/size_mm")).getText().toString());
        TextView norm = view(reopened, item + "/norm_text");
        // The norm line for this position is expected to read 60 / 100 / 200 mm, a range the
        // stored 120 falls inside.
        assertTrue(norm.getText().toString(), norm.getText().toString().contains("min 60 / zalecane 100 / max 200 mm"));

        choose(reopened, item + "/technology", "SUBLIMACJA");
        config = new Mks3ProductionStore(reopened).getConfig(item);
        // After SUBLIMATION only the technology code is left; format, resolution, colour and
        // underbase come back empty, and size is not part of this check.
        assertEquals("SUBLIMATION||||", config.technology + "|" + config.format + "|" + config.resolution + "|"
                + config.colorMode + "|" + config.underbaseMode);
        assertEquals("WYBIERZ FORMAT (ZALECANE: TIFF)", shown(reopened, item + "/format"));
        assertEquals(View.GONE, ((View) view(reopened, item + "/resolution")).getVisibility());
    }

    @Test public void normEditMakesANewActiveRevisionAndARefusedRangeChangesNothing() {
        Mks3Activity screen = AppStart.launch().get();
        String item = "shirt_back_club";
        ((Switch) view(screen, "back_show_club")).setChecked(true);
        ((EditText) view(screen, item + "/norm_min")).setText("40");
        ((EditText) view(screen, item + "/norm_max")).setText("80");
        ((Button) view(screen, item + "/norm")).performClick();
        Mks3NormsStore norms = new Mks3NormsStore(screen);
        Mks3NormsStore.RulesetInfo active = norms.activeRulesetInfo();
        // The default ruleset is revision 1, so saving the edit makes revision 2 and makes it
        // active; the unedited recommended 50 carries over, giving 40 / 50 / 80.
        assertEquals(2, active.revision);
        assertTrue(status(screen).endsWith(active.id));
        assertTrue(((TextView) view(screen, item + "/norm_text")).getText().toString().contains("min 40 / zalecane 50 / max 80 mm"));
        assertTrue(((TextView) view(screen, "ruleset")).getText().toString().contains("rewizja 2"));

        ((EditText) view(screen, item + "/norm_min")).setText("60");
        ((Button) view(screen, item + "/norm")).performClick();
        // Min 60 is above the recommended 50, so 0 < min <= recommended <= max fails, and there
        // are still two rulesets with min 40 kept.
        assertEquals("Wymagane: 0 < min <= zalecane <= max", status(screen));
        assertEquals(2, norms.rulesets().size());
        assertEquals(40, norms.rule(item).minMm);

        choose(screen, "rulesets", "K-PZPN 2026/2027 — zweryfikowana baza A5 — SUPERSEDED");
        // Picking the superseded default entry in the rulesets menu makes it active again, and the
        // norm line returns to 30 / 50 / 75.
        assertEquals(Mks3NormsStore.DEFAULT_RULESET, norms.activeRulesetId());
        assertTrue(((TextView) view(screen, item + "/norm_text")).getText().toString().contains("min 30 / zalecane 50 / max 75 mm"));
    }
}

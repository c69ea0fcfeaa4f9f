/*
 * Shows a full-screen black splash with the centred logo, animates the logo in, holds it and fades
 * it out, then opens Mks3Activity and finishes itself. The three timings run one after another,
 * about 5.3 seconds in all.
 */
package pl.callerix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import pl.callerix.app.mks3.Mks3Activity;

public final class SplashActivity extends Activity {
    private static final long FADE_IN_MS = 1400L;
    private static final long HOLD_MS = 2500L;
    private static final long FADE_OUT_MS = 1400L;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(0xff000000);
        getWindow().setNavigationBarColor(0xff000000);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xff000000);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.vertum_logo_alpha);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setAdjustViewBounds(true);
        // The logo starts invisible and at 94% size, so the fade-in also grows it to full size.
        logo.setAlpha(0f); logo.setScaleX(0.94f); logo.setScaleY(0.94f);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER);
        int side = dp(20);
        lp.setMargins(side, 0, side, 0);
        root.addView(logo, lp);
        setContentView(root);

        // The hold is a postDelayed on the logo view, and the fade-out starts only after it, so
        // openApp runs once the whole sequence has ended.
        logo.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(FADE_IN_MS)
            .withEndAction(() -> logo.postDelayed(() -> logo.animate().alpha(0f).setDuration(FADE_OUT_MS)
                .withEndAction(this::openApp).start(), HOLD_MS)).start();
    }

    private void openApp() {
        // Skips launching the next screen if this activity is already finishing, for example after
        // the user pressed back during the animation.
        if (isFinishing()) return;
        startActivity(new Intent(this, Mks3Activity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    /**
     * Converts dp to pixels: at density 2.0, dp(20) gives 40 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}

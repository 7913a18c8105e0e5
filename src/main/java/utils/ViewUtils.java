/*
 * Two 200 ms alpha animations that also switch the view's visibility.
 */
package utils;

import android.view.View;

/**
 * Fades views in and out.
 */
public class ViewUtils {

    private static final long DURATION = 200;

    /** Fades the view out, then sets it GONE; its alpha stays at 0. */
    public static void hide(final View view) {
        view.animate().alpha(0f).setDuration(DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                // GONE frees the view's layout space once the fade has ended.
                view.setVisibility(View.GONE);
            }
        });
    }

    /** Makes the view visible and fades it in. */
    public static void show(View view) {
        // Alpha is reset first so the fade always starts from transparent, whether the view was
        // hidden by hide or never faded.
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(DURATION);
    }
}

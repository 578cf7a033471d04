package com.velroro.mna;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/** What the layout managers need to know of the screen. */
public final class ScreenUtils {

    /** Whether the configuration's screen size is large or more. */
    public static boolean isLargeScreen(final Context context) {
        // screenLayout packs several fields, so the mask keeps only the size bits before
        // comparing.
        final int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return (size >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    /** The screen's width in pixels when held upright: its shorter side, whatever the rotation. */
    public static int getScreenWidthPx(final Context context) {
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // The shorter side is the same in either rotation, e.g. 1080 for a 1080x1920 screen.
        return Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
    }
}

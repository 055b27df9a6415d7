package com.dranetor.sholawatnissasabyan;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen measurements used to adapt the number of grid columns.
 */
final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * Columns adapt to the view's width unless the screen is a small one, where the given count is
     * kept.
     */
    static boolean shouldAdaptColumns(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size != Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    /**
     * @return The screen width in pixels in portrait orientation, so a landscape view that is wider
     * than it gets more columns of the same width.
     */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}

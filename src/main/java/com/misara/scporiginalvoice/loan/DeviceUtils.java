/*
 * Reads screen facts from a context's resources: whether the smallest width is at least 600dp, and
 * the display width in pixels.
 */
package com.misara.scporiginalvoice.loan;

import android.content.Context;

public final class DeviceUtils {
    private DeviceUtils() {
    }

    /**
     * A large screen: smallest width 600dp or more.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static int getScreenWidthPx(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}

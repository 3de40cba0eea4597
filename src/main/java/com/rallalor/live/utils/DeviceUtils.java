/*
 * Two device checks: a screen-size test against the configuration, and a manufacturer test that
 * RomUtils uses.
 */
package com.rallalor.live.utils;

import android.content.Context;
import android.content.res.Configuration;

public class DeviceUtils {
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The masked size is small 1, normal 2, large 3 or xlarge 4, so only large and xlarge
        // count.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Xiaomi and Meizu hide the overlay permission behind a setting of their own.
     */
    public static boolean needsPermissionAlert(String manufacturer) {
        // A null manufacturer matches neither name and yields false.
        return "XIAOMI".equalsIgnoreCase(manufacturer) || "MEIZU".equalsIgnoreCase(manufacturer);
    }
}

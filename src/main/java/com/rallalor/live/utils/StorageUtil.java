/*
 * Absolute path of this app's private internal files directory.
 */
package com.rallalor.live.utils;

import android.content.Context;

public class StorageUtil {
    public static String getBaseDir(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }
}

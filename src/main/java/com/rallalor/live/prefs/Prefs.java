/*
 * Thin static wrappers over one private preferences file named "setting". Every call looks the
 * file up again, and each put writes synchronously with commit(), so the value is stored by the
 * time the call returns.
 */
package com.rallalor.live.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All of the app's settings, in one SharedPreferences file.
 */
public class Prefs {
    /**
     * 默认的颜色强度, within the intensity bar's 0 to 80
     */
    public static final int defaultCapacity = 50;

    /**
     * Every accessor goes through here, so all keys share one namespace; reading a key with a type
     * other than the one it was stored with throws ClassCastException.
     */
    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        // defValue is returned only when the key has never been stored.
        return get(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).commit();
    }

    public static int getInt(Context context, String key, int defValue) {
        return get(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        get(context).edit().putInt(key, value).commit();
    }

    public static long getLong(Context context, String key, long defValue) {
        return get(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        get(context).edit().putLong(key, value).commit();
    }

    public static String getString(Context context, String key, String defValue) {
        return get(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        get(context).edit().putString(key, value).commit();
    }
}

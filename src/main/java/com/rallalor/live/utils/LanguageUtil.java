/*
 * Switches the app's UI language by index, stores the choice in Prefs, and reports the chosen
 * language's name and whether the current locale is right-to-left. languageNames and the switch in
 * setAppLocale share the same indices, so an entry added to one needs a matching entry at the same
 * position in the other.
 */
package com.rallalor.live.utils;

import android.content.Context;
import android.content.res.Configuration;

import com.rallalor.live.R;
import com.rallalor.live.prefs.Prefs;

import java.util.Locale;

public class LanguageUtil {
    /**
     * Each name is written in its own language, and positions 0–14 match the cases in
     * setAppLocale.
     */
    public static String languageNames[] = {"English", "Deutsch", "Español", "Français", "हिंदी", "Indonesia", "Italiano", "日本語", "한국어", "Português", "Русский", "ไทย", "Việt", "简体中文", "繁体中文"};

    // change app language
    public static Locale setAppLocale(Context context, int languageIndex) {
        // An index outside 0–14 falls back to the JVM default locale. Indonesian uses "in", the
        // legacy code that Java's Locale keeps for that language.
        Locale locale;
        switch (languageIndex) {
            case 0:
                locale = Locale.ENGLISH;
                break;
            case 1:
                locale = Locale.GERMANY;
                break;
            case 2:
                locale = new Locale("es");
                break;
            case 3:
                locale = Locale.FRENCH;
                break;
            case 4:
                locale = new Locale("hi");
                break;
            case 5:
                locale = new Locale("in", "ID");
                break;
            case 6:
                locale = Locale.ITALY;
                break;
            case 7:
                locale = new Locale("ja");
                break;
            case 8:
                locale = Locale.KOREA;
                break;
            case 9:
                locale = new Locale("pt");
                break;
            case 10:
                locale = new Locale("ru");
                break;
            case 11:
                locale = new Locale("th");
                break;
            case 12:
                locale = new Locale("vi");
                break;
            case 13:
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case 14:
                locale = Locale.TAIWAN;
                break;

            default:
                locale = Locale.getDefault();
                break;
        }
        // Changes the Resources' own Configuration in place and reapplies it. Passing null display
        // metrics leaves the metrics as they are, so only the locale changes.
        Configuration configuration = context.getResources().getConfiguration();
        configuration.locale = locale;
        Prefs.putInt(context, "language_index", languageIndex);
        context.getResources().updateConfiguration(configuration, null);
        return locale;
    }

    // get current language name
    public static String getLanguageName(Context context) {
        // A value of -1 means setAppLocale has never stored an index, so the localized
        // default_text string is shown instead of a name.
        int index = Prefs.getInt(context, "language_index", -1);
        String languageName;
        if (index != -1) languageName = languageNames[index];
        else languageName = context.getResources().getString(R.string.default_text);
        return languageName;
    }


    // check rtl
    public static boolean isRtlLanguage(Context context) {
        // Only Arabic, Hebrew under its legacy code "iw", Persian and Urdu count as right-to-left.
        // None of them is a selectable language, so true arises only when the locale is set by
        // something other than setAppLocale.
        Configuration config = context.getResources().getConfiguration();
        String lang = config.locale.getLanguage().toLowerCase();
        if ((lang.equals("ar")) || (lang.equals("iw")) || (lang.equals("fa")) || (lang.equals("ur"))) {
            return true;
        }
        return false;
    }
}

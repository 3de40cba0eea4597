/*
 * Records crash statistics and then hands the crash on. When an uncaught exception arrives, it
 * updates a crash counter in the "Global" preferences and reports the throwable through
 * CrashReporter with that count and a per-install random id. It then forwards to the handler that
 * was the default when this object was built. The id is generated only when the constructor finds
 * none stored.
 */
package com.rallalor.live.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Context context;
    private Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Context context) {
        this.context = context;
        // Whatever is the default at construction time is what uncaughtException forwards to
        // afterwards.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        String uuid = getUuid(context);
        if (uuid.equals("")) {
            saveUuid(context, "" + new Random().nextLong());
        }
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("Global", Context.MODE_PRIVATE);
    }

    public static String getUuid(Context context) {
        return getPrefs(context).getString("anr_uuid", "");
    }

    public static void saveUuid(Context context, String uuid) {
        getPrefs(context).edit().putString("anr_uuid", uuid).commit();
    }

    public int getTracker(Context context) {
        return getPrefs(context).getInt("anr_tracker", 0);
    }

    public void saveTracker(Context context, int tracker) {
        // commit writes synchronously, so the counter is on disk before the crashing process ends.
        getPrefs(context).edit().putInt("anr_tracker", tracker).commit();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        int errorCount = getTracker(context);
        // A stored value below 1000 is replaced by 1000, and anything else is incremented. The
        // report uses the old value plus one, so a stored 0 saves 1000 but reports 1, while a
        // stored 1000 saves 1001 and reports 1001.
        saveTracker(context, errorCount >= 1000 ? errorCount + 1 : 1000);
        CrashReporter.reportError(context, ex, true, "ErrorCount: " + ++errorCount + "\n\n" + getUuid(context));
        //Let the default exception handler do its work
        defaultHandler.uncaughtException(thread, ex);
    }
}

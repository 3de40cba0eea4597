/*
 * Installs the crash handler for every thread when the process starts, and stamps the first-use
 * time once for the later ad rules to read.
 */
package com.rallalor.live;

import android.app.Application;

import com.rallalor.live.prefs.Prefs;
import com.rallalor.live.utils.CrashHandler;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // 崩溃时上报, the previous handler still runs after the report
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        // 记录首次使用时间, no interstitial is shown on that day
        if (Prefs.getLong(this, "first_use_time", 0L) == 0L) {
            // Runs only while the stored value is still 0, so later launches keep the first stamp.
            Prefs.putLong(this, "first_use_time", System.currentTimeMillis());
        }
    }
}

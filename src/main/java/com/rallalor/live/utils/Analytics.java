/*
 * Keeps three public mutable strings, all starting empty, in one lazily created instance that any
 * caller can read or overwrite.
 */
package com.rallalor.live.utils;

/**
 * Where the user is and came from, for the crash report.
 */
public class Analytics {
    private static Analytics instance;

    public String currentScreen = "";
    public String fromSource = "";
    public String fromCampaign = "";

    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }
}

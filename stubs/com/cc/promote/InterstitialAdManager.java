/* Stand-in for the promote ad library, which is not served here: no network, no ads of its own. */
package com.cc.promote;

import android.app.Activity;

/** The exit interstitial: shows nothing and answers false unless a test set it with setShows. */
public class InterstitialAdManager {
    private static InterstitialAdManager instance;
    private boolean shows = false;

    public static synchronized InterstitialAdManager getInstance() {
        if (instance == null) {
            instance = new InterstitialAdManager();
        }
        return instance;
    }

    /** Shows the interstitial when one is ready; answers whether it was shown. */
    public boolean show(Activity activity) {
        return shows;
    }

    public void setShows(boolean shows) {
        this.shows = shows;
    }
}

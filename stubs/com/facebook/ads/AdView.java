/* Stand-in for the Facebook Audience Network SDK, which is not served here: no network, no ads of its own. */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

/** A banner: loadAd reports onAdLoaded at once, and the banner is a plain blank strip. */
public class AdView extends View implements Ad {
    private AdListener listener;

    /**
     * The placementId and adSize are ignored, unlike the SDK, which uses them to request the
     * banner.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (listener != null) {
            listener.onAdLoaded(this);
        }
    }

    public void destroy() {
        listener = null;
    }
}

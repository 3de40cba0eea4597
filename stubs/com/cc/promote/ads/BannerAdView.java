/* Stand-in for the promote ad library, which is not served here: no network, no ads of its own. */
package com.cc.promote.ads;

import android.content.Context;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

public class BannerAdView extends AdView {
    public BannerAdView(Context context, String placementId, AdSize adSize) {
        super(context, placementId, adSize);
    }

    /** Called before the loaded banner is shown; the blank strip needs nothing. */
    public void prepare() {
    }
}

/* Stand-in for the promote ad library, which is not served here: no network, no ads of its own. */
package com.cc.promote.ads;

import android.content.Context;

/** No fill: getAd answers null unless a test handed it an ad with offer. */
public class NativeAdManager {
    private static NativeAdManager instance;
    private PlacementIdProvider provider;
    private NativeAdHolder offered;

    public static synchronized NativeAdManager getInstance(PlacementIdProvider provider) {
        if (instance == null) {
            instance = new NativeAdManager();
        }
        instance.provider = provider;
        return instance;
    }

    /** Each request asks the provider for the next placement id. */
    public NativeAdHolder getAd(Context context) {
        provider.getPlacementId();
        return offered;
    }

    public void release(NativeAdHolder holder) {
    }

    public void offer(NativeAdHolder holder) {
        offered = holder;
    }
}

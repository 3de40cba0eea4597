/* Stand-in for the promote ad library, which is not served here: no network, no ads of its own. */
package com.cc.promote.ads;

import android.graphics.Bitmap;

import com.facebook.ads.NativeAd;

public class NativeAdHolder {
    public NativeAd nativeAd;
    public Bitmap icon;

    public NativeAdHolder(NativeAd nativeAd, Bitmap icon) {
        this.nativeAd = nativeAd;
        this.icon = icon;
    }
}

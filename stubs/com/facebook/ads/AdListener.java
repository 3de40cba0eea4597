/* Stand-in for the Facebook Audience Network SDK, which is not served here: no network, no ads of its own. */
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}

/*
 * Static ad settings shared by all screens: placement id lists handed out round-robin for banners
 * and native ads, a cached check for whether the package com.facebook.katana is installed, and a
 * banner size picked by device type. getPromoteProvider gives NativeAdManager a provider whose
 * every call moves the native rotation on by one.
 */
package com.rallalor.live.common;

import android.content.Context;

import com.cc.promote.ads.PlacementIdProvider;
import com.facebook.ads.AdSize;
import com.rallalor.live.utils.DeviceUtils;
import com.rallalor.live.utils.PackageUtils;

public class AdConfig {
    private static PlacementIdProvider promoteProvider;

    /**
     * Created once and reused, so loadAds and releasePromoteAd in BaseActivity pass the same
     * provider object.
     */
    public static PlacementIdProvider getPromoteProvider() {
        if (promoteProvider == null) {
            promoteProvider = new PlacementIdProvider() {
                @Override
                public String getPlacementId() {
                    return nextNativePlacementId();
                }
            };
        }
        return promoteProvider;
    }

    public static String bannerPlacementId = "YOUR_BANNER_PLACEMENT_ID";

    public static String nativePlacementA = "YOUR_NATIVE_PLACEMENT_ID_1";
    public static String nativePlacementB = "YOUR_NATIVE_PLACEMENT_ID_2";
    public static String nativePlacementC = "YOUR_NATIVE_PLACEMENT_ID_3";
    public static String[] bannerPlacementIds = null;
    public static String[] nativePlacementIds = null;
    /**
     * Next slot to hand out; each may run past the array end and is wrapped to zero on the
     * following call.
     */
    public static int bannerIndex = 0;
    public static int nativeIndex = 0;

    static {
        bannerPlacementIds = new String[]{bannerPlacementId};
        nativePlacementIds = new String[]{nativePlacementA,
                nativePlacementB, nativePlacementC};
    }

    public static boolean isFacebookInstalled(Context context) {
        // -1 means not yet checked; the answer is cached as 1 or 0 in a static field, so a later
        // install or removal is not seen.
        if (facebookInstalled == -1) {
            if (PackageUtils.isInstalled(context, "com.facebook.katana"))
                facebookInstalled = 1;
            else
                facebookInstalled = 0;
        }
        return facebookInstalled == 1;
    }

    private static int facebookInstalled = -1;

    public static AdSize getBannerSize(Context context) {
        // Tablets get the 90 dp banner, every other device the 50 dp one.
        if (DeviceUtils.isTablet(context))
            return AdSize.BANNER_HEIGHT_90;
        return AdSize.BANNER_HEIGHT_50;
    }

    public static String nextBannerPlacementId() {
        // With a single banner id, every call returns that same id.
        if (bannerIndex >= bannerPlacementIds.length) {
            bannerIndex = 0;
        }
        String placementId = bannerPlacementIds[bannerIndex];
        bannerIndex++;
        return placementId;
    }

    public static String nextNativePlacementId() {
        // Wraps lazily: with three native ids, calls return A, B and C, leaving nativeIndex at 3,
        // and the fourth call resets it and returns A.
        if (nativeIndex >= nativePlacementIds.length) {
            nativeIndex = 0;
        }
        String placementId = nativePlacementIds[nativeIndex];
        nativeIndex++;
        return placementId;
    }
}

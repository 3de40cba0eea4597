/*
 * Base screen that applies the saved language, records the screen name, inflates the subclass
 * layout and runs a bottom ad strip across the lifecycle. onCreate calls getLayoutId, initViews
 * and initData in that order. Each onResume runs loadAds, which finds the ad_layout container,
 * starts a promoted-ad load through PromoteManager, then either shows a ready native ad or
 * requests a banner. Each onPause runs clearAds, which empties the container and tears those ads
 * down under a shared lock. Displays 320 pixels wide or narrower get no ads.
 */
package com.rallalor.live;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cc.promote.PromoteManager;
import com.cc.promote.ads.AdContextWrapper;
import com.cc.promote.ads.BannerAdView;
import com.cc.promote.ads.NativeAdHolder;
import com.cc.promote.ads.NativeAdManager;
import com.cc.promote.config.PromoteConfig;
import com.cc.promote.model.PromoteInfo;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;
import com.facebook.ads.NativeAd;
import com.rallalor.live.common.AdConfig;
import com.rallalor.live.common.Releasable;
import com.rallalor.live.prefs.Prefs;
import com.rallalor.live.utils.Analytics;
import com.rallalor.live.utils.IntentUtils;
import com.rallalor.live.utils.LanguageUtil;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Only onCreate changes it here, setting it to false on narrow displays; while false, loadAds
     * does nothing.
     */
    public boolean adsEnabled = true;
    /**
     * Looked up again on every loadAds call; it stays null when the layout has no ad_layout view,
     * and then no ad work is done.
     */
    public LinearLayout adContainer;
    private PromoteManager promoteManager;
    protected BannerAdView fanAd;
    protected int retryLimit = 2;
    /**
     * Native ad taken from NativeAdManager in loadAds and handed back to it by releasePromoteAd.
     */
    protected NativeAdHolder promoteAd;
    /**
     * clearAds and the banner onError callback both destroy fanAd while holding this lock, so the
     * two cannot run destroyFanAd at the same time.
     */
    private Object lock = new Object();
    /**
     * Written to the log under the tag GA by onResume when the lastResumeTime check passes.
     */
    public StringBuffer gaLog = new StringBuffer();
    protected String screenName;
    /**
     * Zero means nothing is pending; onResume logs gaLog only when this is positive and more than
     * 3000 ms old, then resets it to zero.
     */
    public long lastResumeTime = 0;
    private Releasable releaser = null;
    /**
     * Layout resource that onCreate sets as the content view; ads only appear when it contains a
     * LinearLayout with id ad_layout.
     */
    public abstract int getLayoutId();

    /**
     * Runs right after setContentView, so views of the layout can be looked up here.
     */
    public abstract void initViews();

    /**
     * Runs last in onCreate, after initViews has set up the views.
     */
    public abstract void initData();

    public boolean adsLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before the layout is inflated below; -1 is passed when no language_index has
        // been saved.
        LanguageUtil.setAppLocale(this, Prefs.getInt(this, "language_index", -1));
        try {
            // The simple class name is used, so a subclass named MainActivity is reported as
            // MainActivity; any failure is only printed and creation continues.
            Analytics.getInstance().currentScreen = this.getClass().getSimpleName();
            screenName = this.getClass().getSimpleName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Small screens get no ads
        if (getWindowManager().getDefaultDisplay().getWidth() <= 320) {
            // The width is in display pixels, so a 320-pixel-wide screen already disables ads, and
            // nothing in this class sets the flag back to true.
            adsEnabled = false;
        }
        setContentView(getLayoutId());
        initViews();
        initData();
    }

    /**
     * Keeps one PromoteManager per activity, clearing its earlier state on each reload, and starts
     * a load only when PromoteConfig gives a non-empty placement id. A promoted item's url is
     * opened with a market intent; if building or starting that throws, the same url goes to a
     * browser intent instead.
     */
    private void loadPromoteAds(final Activity activity) {
        if (promoteManager != null) {
            promoteManager.clear();
        } else {
            promoteManager = new PromoteManager();
        }
        final String placementId = PromoteConfig.getPlacementId(activity);
        if (!placementId.equals("")) {
            // clearAds sets the listener to null, so it has to be set again on every load.
            promoteManager.setListener(new PromoteManager.Listener() {
                @Override
                public void onPromoteClicked(PromoteInfo info) {
                    if (info != null) {
                        String gp_url = info.url;
                        try {
                            Intent intent = IntentUtils.buildMarketIntent(activity, gp_url);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Intent intent = IntentUtils.buildBrowserIntent(activity, gp_url);
                            activity.startActivity(intent);
                        }
                    }
                }
            });
            // The promoted ad is loaded into adContainer, which loadAds has already checked is not
            // null.
            promoteManager.load(activity, placementId, adContainer);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Runs on every resume. When isFacebookInstalled is true and NativeAdManager, built with
     * AdConfig's native placement provider, returns a ready native ad, that ad is shown and no
     * banner is requested; in every other case a banner is requested.
     */
    public void loadAds() {
        if (adsEnabled) {
            // Looked up each time because the layout comes from the subclass; a missing view skips
            // all ad work.
            adContainer = findViewById(R.id.ad_layout);
            if (adContainer != null) {
                loadPromoteAds(this);
                if (AdConfig.isFacebookInstalled(this)) {
                    promoteAd = NativeAdManager.getInstance(AdConfig.getPromoteProvider()).getAd(this);
                    if (promoteAd != null) {
                        loadNativeAd(promoteAd);
                        return;
                    }
                }
                // false marks a first attempt; in loadFanAd the flag only appears in the log line.
                loadFanAd(false);
            }
        }
    }

    /**
     * Called from onPause and undoes what loadAds started: removes shown ad views, detaches and
     * clears PromoteManager, destroys the banner views and returns the native ad. Holding lock
     * keeps it from running alongside the banner onError callback.
     */
    public void clearAds() {
        synchronized (lock) {
            if (adContainer != null) {
                adContainer.removeAllViews();
            }
            if (promoteManager != null) {
                promoteManager.setListener(null);
                promoteManager.clear();
            }
            destroyFanAd();
            destroyBannerAd();
            releasePromoteAd();
        }
    }

    /**
     * Hands the holder back to the NativeAdManager instance for the same provider object it came
     * from in loadAds.
     */
    public void releasePromoteAd() {
        if (promoteAd != null) {
            NativeAdManager.getInstance(AdConfig.getPromoteProvider()).release(promoteAd);
        }
    }

    /**
     * Tears down the AdView in bannerAd; both Exceptions and Errors are printed and swallowed, so
     * a failing teardown does not leave onPause by an exception.
     */
    public void destroyBannerAd() {
        try {
            if (this.bannerAd != null) {
                this.bannerAd.setAdListener(null);
                this.bannerAd.destroy();
                this.bannerAd = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error error) {
            error.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Ads are loaded again on each resume because onPause cleared them.
        loadAds();
        // For example, a lastResumeTime set 5000 ms ago passes the 3000 ms check and the buffer is
        // logged once; zero skips the check.
        if (lastResumeTime > 0 && System.currentTimeMillis() - lastResumeTime > 1000 * 3) {
            lastResumeTime = 0;
            Log.e("GA", gaLog.toString());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with loadAds in onResume, so each resume starts from an emptied container.
        clearAds();
    }

    @Override
    protected void onDestroy() {
        if (releaser != null) {
            releaser.release();
        }
        super.onDestroy();
    }

    /**
     * Requests a banner for the next rotating banner placement, sized by AdConfig.getBannerSize.
     * The view is added to adContainer only in onAdLoaded; on error it is destroyed under lock and
     * nothing retries.
     */
    private void loadFanAd(final boolean retry) {
        Log.e("ads", "loadFan:" + retry);
        if (AdConfig.isFacebookInstalled(this)) {
            try {
                fanAd = new BannerAdView(
                        new AdContextWrapper(BaseActivity.this),
                        AdConfig.nextBannerPlacementId(),
                        AdConfig.getBannerSize(this.getApplicationContext()));
                if (fanAd != null) {
                    fanAd.setAdListener(new AdListener() {
                        @Override
                        public void onError(Ad ad, AdError adError) {
                            Log.e("fan ad", "" + adError.getErrorMessage());
                            synchronized (lock) {
                                destroyFanAd();
                            }
                        }

                        @Override
                        public void onAdLoaded(Ad ad) {
                            Log.e("fan ad", "onAdLoaded");
                            try {
                                // fanAd is null here if clearAds or onError already destroyed it,
                                // and then the loaded ad is not shown.
                                if (BaseActivity.this.fanAd != null) {
                                    BaseActivity.this.fanAd.prepare();
                                    adContainer.removeAllViews();
                                    ViewGroup.LayoutParams lp = adContainer
                                            .getLayoutParams();
                                    // The container takes the full screen width, and the height
                                    // converts dp to pixels with rounding: a 50 dp banner at
                                    // density 2.0 gives (int)(0.5 + 100) = 100 px.
                                    lp.width = getResources()
                                            .getDisplayMetrics().widthPixels;
                                    lp.height = (int) (0.5f + AdConfig
                                            .getBannerSize(
                                                    BaseActivity.this
                                                            .getApplicationContext())
                                            .getHeight()
                                            * getResources()
                                            .getDisplayMetrics().density);
                                    adContainer.setLayoutParams(lp);
                                    adContainer.addView(BaseActivity.this.fanAd);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } catch (Error error) {
                                error.printStackTrace();
                            }
                        }

                        @Override
                        public void onAdClicked(Ad ad) {
                            Log.e("fan ad", "onAdClicked");
                        }
                    });
                    fanAd.loadAd();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error error) {
                error.printStackTrace();
            }
        }
    }

    /**
     * Both callers shown hold lock; the listener is detached before destroy, and nulling fanAd
     * makes a later onAdLoaded skip adding the view.
     */
    public void destroyFanAd() {
        if (fanAd != null) {
            fanAd.setAdListener(null);
            fanAd.destroy();
            fanAd = null;
        }
    }

    /**
     * Builds a native_ad_banner view from an already loaded NativeAdHolder instead of requesting
     * an ad. The strip spans the screen width at banner height, the icon is a square of that
     * height, and a null or empty body or call-to-action hides its view. It replaces the container
     * contents and registers native_layout for interaction; an exception is printed and building
     * stops at the failing step.
     */
    protected void loadNativeAd(NativeAdHolder nativeAdHolder) {
        Log.e("ads", "loadNativeAds:");
        try {
            NativeAd nativeAd = nativeAdHolder.nativeAd;
            final View nativeAdView = LayoutInflater.from(BaseActivity.this).inflate(R.layout.native_ad_banner, null);
            // The strip height in pixels. The icon is made a square of the same size.
            int stripHeight = (int) (0.5f + AdConfig.getBannerSize(
                    this.getApplicationContext()).getHeight()
                    * getResources().getDisplayMetrics().density);
            int width = getResources().getDisplayMetrics().widthPixels;
            nativeAdView.setLayoutParams(new ViewGroup.LayoutParams(width, stripHeight));
            ImageView iconImageView = nativeAdView.findViewById(R.id.icon);
            ViewGroup.LayoutParams lp = iconImageView.getLayoutParams();
            lp.height = stripHeight;
            lp.width = stripHeight;
            iconImageView.setLayoutParams(lp);
            RelativeLayout clickableArea = nativeAdView.findViewById(R.id.native_layout);

            TextView title = nativeAdView.findViewById(R.id.title);
            TextView subtitle = nativeAdView.findViewById(R.id.url);
            Button btnView = nativeAdView.findViewById(R.id.btn_click);

            // The cached icon bitmap is used unless it is missing or recycled; otherwise the SDK
            // downloads the ad icon into the view.
            if (nativeAdHolder.icon != null && !nativeAdHolder.icon.isRecycled()) {
                iconImageView.setImageBitmap(nativeAdHolder.icon);
            } else {
                NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), iconImageView);
            }
            title.setText(nativeAd.getAdTitle());
            String adBody = nativeAd.getAdBody();
            // Null and empty bodies are treated alike, so an ad without body text hides the url
            // line and only the title shows.
            if (adBody == null || adBody.equals("")) {
                subtitle.setVisibility(View.GONE);
            } else {
                subtitle.setText(adBody);
            }
            String adCallToAction = nativeAd.getAdCallToAction();
            if (adCallToAction == null || adCallToAction.equals("")) {
                btnView.setVisibility(View.GONE);
            } else {
                btnView.setText(adCallToAction);
            }
            ImageView adChoice = nativeAdView.findViewById(R.id.adchoice);
            // Opens the fixed ad choices page in any browsable handler; if starting it throws, for
            // example when no handler exists, the error is only printed.
            adChoice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent mIntent = new Intent();
                        mIntent.setAction(Intent.ACTION_VIEW);
                        mIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        mIntent.setData(Uri.parse("https://m.facebook.com/ads/ad_choices"));
                        BaseActivity.this.startActivity(mIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            adContainer.removeAllViews();
            ViewGroup.LayoutParams lp1 = adContainer.getLayoutParams();
            lp1.width = getResources().getDisplayMetrics().widthPixels;
            // Rounded from dp the same way as stripHeight, so the container and the strip have the
            // same height.
            lp1.height = (int) (0.5f + AdConfig
                    .getBannerSize(this.getApplicationContext()).getHeight()
                    * getResources().getDisplayMetrics().density);
            adContainer.setLayoutParams(lp1);
            adContainer.addView(nativeAdView);
            // Set an AdListener on the NativeAd to be notified when a click
            // happens
            // or another
            // variety of ad events occur.
            nativeAd.setAdListener(new AdListener() {
                @Override
                public void onError(Ad ad, AdError error) {
                    Log.e("loadNativeAds",
                            "AdListener onError = " + error.getErrorCode());
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    Log.e("loadNativeAds", "AdListener onAdLoaded");
                }

                @Override
                public void onAdClicked(Ad ad) {
                    Log.e("loadNativeAds", "AdListener onAdLoaded onAdClicked");
                }
            });

            // Registered after the view is attached to adContainer.
            nativeAd.registerViewForInteraction(clickableArea);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("loadNativeAds", "caught exeption=" + e.getStackTrace().toString());
        }
    }

    /**
     * AdView torn down by destroyBannerAd whenever clearAds runs.
     */
    public AdView bannerAd;
}

/* Stand-in for the Facebook Audience Network SDK, which is not served here: no network, no ads of its own. */
package com.facebook.ads;

import android.view.View;
import android.widget.ImageView;

/** A native ad holds what its maker gave it; the stand-in never fills one by itself. */
public class NativeAd implements Ad {
    public static class Image {
        private final String url;

        public Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    private final String title;
    private final String body;
    private final String callToAction;
    private final Image icon;
    private final Image cover;

    /**
     * Unlike the SDK, which takes a Context and placement ID, this takes the ad's content
     * directly.
     */
    public NativeAd(String title, String body, String callToAction, Image icon, Image cover) {
        this.title = title;
        this.body = body;
        this.callToAction = callToAction;
        this.icon = icon;
        this.cover = cover;
    }

    public String getAdTitle() {
        return title;
    }

    public String getAdBody() {
        return body;
    }

    public String getAdCallToAction() {
        return callToAction;
    }

    public Image getAdIcon() {
        return icon;
    }

    public Image getAdCoverImage() {
        return cover;
    }

    /** No impressions or clicks are tracked here. */
    public void setAdListener(AdListener listener) {
    }

    /**
     * Empty here, unlike the SDK, where this registers the view for click and impression tracking.
     */
    public void registerViewForInteraction(View view) {
    }

    /** No network here: the view keeps what it shows. */
    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
    }
}

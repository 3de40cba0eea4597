/* Stand-in for the Facebook Audience Network SDK, which is not served here: no network, no ads of its own. */
package com.facebook.ads;

public class AdSize {
    public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);
    public static final AdSize BANNER_HEIGHT_90 = new AdSize(90);

    /**
     * Only a height is kept, unlike the SDK's AdSize, which also carries a width.
     */
    private final int height;

    private AdSize(int height) {
        this.height = height;
    }

    /** The banner height in dp. */
    public int getHeight() {
        return height;
    }
}

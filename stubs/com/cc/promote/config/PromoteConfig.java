/* Stand-in for the promote ad library, which is not served here: no network, no ads of its own. */
package com.cc.promote.config;

import android.content.Context;

public class PromoteConfig {
    /** The house-ad placement of this app. */
    public static String getPlacementId(Context context) {
        return context.getPackageName();
    }
}

/*
 * Builds VIEW intents for a URL; the market variant pins that same intent to the store app's
 * package.
 */
package com.rallalor.live.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentUtils {
  /**
   * 在应用商店中打开, throws when no store app takes it
   */
  public static Intent buildMarketIntent(Context context, String url) {
    Intent intent = buildBrowserIntent(context, url);
    intent.setPackage("com.android.vending");
    return intent;
  }

  public static Intent buildBrowserIntent(Context context, String url) {
    // The context is unused, and the intent goes to whichever app handles the URI.
    return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
  }
}

/*
 * Builds and shows a two-button AlertDialog. Its positive button opens this package's store
 * listing, first in the store app and, if that cannot start, in any app that handles the web URL.
 */
package com.rallalor.live.myview;

import android.app.Activity;
import android.content.DialogInterface;

import com.rallalor.live.R;
import com.rallalor.live.utils.IntentUtils;

/**
 * 评分弹框: "rate" opens this app's store page, "later" closes.
 */
public class RateDialog {
    private final Activity activity;

    public RateDialog(Activity activity, DialogListener listener) {
        this.activity = activity;
    }

    public void show() {
        CustomDialog.Builder builder = new CustomDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.rate_message));
        // With a null listener, "later" only dismisses the dialog.
        builder.setNegativeButton(activity.getString(R.string.later), null);
        builder.setPositiveButton(activity.getString(R.string.rate),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listing URL is keyed by the running package name, so each build
                        // opens its own page.
                        String url = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
                        try {
                            activity.startActivity(IntentUtils.buildMarketIntent(activity, url));
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Reached when no installed app takes the store-pinned intent, and the
                            // same URL is then tried without the pin.
                            activity.startActivity(IntentUtils.buildBrowserIntent(activity, url));
                        }
                    }
                });
        builder.create().show();
    }
}

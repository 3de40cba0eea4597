/*
 * Opens an email composer whose subject is built from the app name, the installed version and a
 * feedback label.
 */
package com.rallalor.live.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.rallalor.live.R;

public class FeedbackUtils {
    /**
     * 发送反馈邮件, the subject names the app and its version
     */
    public static void sendFeedback(Activity activity) {
        String version = "";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // If the package info cannot be read, the version stays empty and the subject is still
            // sent.
            e.printStackTrace();
        }
        // SENDTO with a bare mailto: URI offers only email apps and names no recipient.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        // With version 1.2 the subject reads app name, "1.2", then the feedback label, separated
        // by single spaces.
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " " + version + " "
                + activity.getString(R.string.feedback));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            // With no email app, startActivity throws; the error is logged and nothing opens.
            e.printStackTrace();
        }
    }
}

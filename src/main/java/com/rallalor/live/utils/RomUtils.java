/*
 * Decides when the overlay-permission prompt applies and shows it. needsPermissionDialog gates
 * showPermissionDialog, whose positive button opens the system page for this package. The shared
 * instance is created lazily under the class lock.
 */
package com.rallalor.live.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.rallalor.live.R;
import com.rallalor.live.myview.CustomDialog;

/**
 * 悬浮窗权限
 */
public class RomUtils {
    private static RomUtils instance;

    public static synchronized RomUtils getInstance() {
        if (instance == null) {
            instance = new RomUtils();
        }
        return instance;
    }

    /**
     * Xiaomi and Meizu ROMs, which take the overlay window type TYPE_TOAST.
     */
    public static boolean isSpecialRom(Context context) {
        // The context is unused; only the build's manufacturer string decides.
        return DeviceUtils.needsPermissionAlert(Build.MANUFACTURER);
    }

    /**
     * The overlay permission can be managed in the system settings from API 23 on.
     */
    public static boolean hasPermissionEntry(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public boolean needsPermissionDialog(Activity activity) {
        // The API check comes first, so Settings.canDrawOverlays, which was added in API 23, is
        // never called on older releases.
        return hasPermissionEntry(activity) && !Settings.canDrawOverlays(activity);
    }

    public void showPermissionDialog(final Activity activity) {
        CustomDialog.Builder builder = new CustomDialog.Builder(activity);
        builder.setMessage(activity.getString(R.string.tip_permission));
        // With a null listener, "later" just dismisses the dialog.
        builder.setNegativeButton(activity.getString(R.string.later), null);
        builder.setPositiveButton(activity.getString(R.string.setup),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                            // The package: URI opens the settings page for this app alone rather
                            // than the list of all apps.
                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            // On a device with no activity for this action the call throws, and
                            // the tap does nothing beyond logging it.
                            e.printStackTrace();
                        }
                    }
                });
        builder.create().show();
    }
}

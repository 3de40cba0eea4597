/*
 * Static helpers that keep no state of their own. They read and write the filter on/off flag
 * through Prefs, share text with a send intent, read this package's version code, test whether two
 * millisecond timestamps fall on the same local calendar day, convert dp to pixels, and start
 * FilterService when it is not already running.
 */
package com.rallalor.live.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.rallalor.live.prefs.Prefs;
import com.rallalor.live.service.FilterService;
import com.rallalor.live.service.ServiceUtils;

import java.util.TimeZone;

/*App 的工具类*/

public class AppUtils {

  public static boolean isFilterOn(Context context) {
    return Prefs.getBoolean(context, "filter_on", false);
  }

  public static void setFilterOn(Context context, boolean state) {
    Prefs.putBoolean(context, "filter_on", state);
  }

  /**
   * 分享文本
   */
  public static void shareText(Context context, String subject, String text) {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_SEND);
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    //  被分享对象
    intent.putExtra(Intent.EXTRA_TEXT, text);
    //   分享的类型：文本：text/plain
    intent.setType("text/plain");
    context.startActivity(intent);
  }

  /**
   * 获取自己的 app 版本号
   */
  public static int getVersionCode(Activity activity) {
    int versionCode = -1;
    try {
      String packageName = activity.getPackageName();
      // Any failure here, such as the package lookup throwing, leaves the result at -1.
      versionCode = activity.getPackageManager().getPackageInfo(packageName, 0).versionCode;
    } catch (Exception e) {
      return versionCode;
    }

    return versionCode;
  }

  /**
   * 比较时间
   */
  public static boolean isSameDay(long a, long b) {
    long diff = a - b;
    // Pairs 24 hours or more apart are rejected before the day indices are compared, so equal
    // indices mean the same local date.
    return diff < 86400000L && diff > -86400000L && getDayIndex(a) == getDayIndex(b);
  }


  private static long getDayIndex(long time) {
    // Adding the zone offset for that instant turns UTC millis into local wall-clock millis, so
    // the integer division counts local midnights.
    return (TimeZone.getDefault().getOffset(time) + time) / 86400000L;
  }

  /**
   * 转化 dp 为 px
   */
  public static int dpToPx(Context context, float dp) {
    float density = context.getResources().getDisplayMetrics().density;
    // Adding 0.5 rounds positive results to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
    // 0.5, which truncates to 5.
    return (int) (dp * density + 0.5F);
  }

  public static void ensureFilterService(Context context) {
    // The running-service check keeps repeated calls from re-sending the start command to a live
    // service.
    if (!ServiceUtils.isServiceRunning(context, "com.rallalor.live.service.FilterService")){
      Intent intent = new Intent(context, FilterService.class);
      intent.putExtra("command", 3);
      context.startService(intent);
    }
  }

}

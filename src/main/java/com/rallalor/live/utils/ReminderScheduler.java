/*
 * Schedules a reminder of a given type for the next occurrence of an hour and minute. The type is
 * used as the broadcast PendingIntent request code and as an offset in the job id. Above API 22 it
 * sets an exact, idle-allowed alarm and also schedules a CheckJobService job. Otherwise it sets
 * only a plain alarm. Cancelling rebuilds the same intent and job id so that both kinds are
 * removed.
 */
package com.rallalor.live.utils;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.rallalor.live.service.CheckJobService;

import java.util.Calendar;

/**
 * 推送提醒安排
 */
public class ReminderScheduler {

  /**
   * Each type value picks its own PendingIntent and job: filter-on uses request code 0 and job
   * 110, while filter-off uses 1 and 111.
   */
  public static int TYPE_FILTER_OFF = 1;
  public static int TYPE_FILTER_ON = 0;


  /**
   * 注册提醒
   *
   * @param context 上下文
   * @param type 类型
   * @param target_hour 目标小时数
   * @param target_minute 目标分钟数
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public static void scheduleReminder(Context context, int type, int target_hour, int target_minute) {
    //构建提醒广播
    Intent in = new Intent();
    in.setAction("com.rallalor.live.reminder.cycle");
    in.putExtra("type", type);
    // Flags of 0 return the existing PendingIntent when action and request code match, so the
    // cancel below hits an earlier registration.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, type, in, 0);

    long currentTime = System.currentTimeMillis();//1970到目前时间
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.MINUTE, target_minute);
    calendar.set(Calendar.HOUR_OF_DAY, target_hour);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    long alarmTime = calendar.getTimeInMillis();
    // A target that has already passed today moves to tomorrow: at 21:00 with a target of 8:00,
    // the alarm is tomorrow at 8:00 and the delay is 39,600,000 ms. A target exactly equal to the
    // current time is not moved, so the delay is 0.
    if (currentTime > alarmTime) { //当前时候在目标时间之后，提醒时间为，加一天后的目标时间-每天
      calendar.add(Calendar.DAY_OF_MONTH, 1);
      alarmTime = calendar.getTimeInMillis();
    }

    long delay = alarmTime - currentTime;
        Log.i("kobe", "到目标时间的时间差:" + delay/1000/60);

    //获取全局闹钟管理器
    AlarmManager alarmManager =(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    //取消原有的
    alarmManager.cancel(pendingIntent);

    // setExactAndAllowWhileIdle exists only from API 23, which is why this branch tests for a
    // level above 22.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) { //调用job安排
            /*
            * AlarmManager.RTC_WAKEUP类型是对应System.currentTimeMillis()的时间
            * AlarmManager.ELAPSED_REALTIME类型是对应SystemClock.elapsedRealtime()的时间，就是手机开机到现在经历的时间 上来做倒计时
            */

      Log.i("kobe", "Build.VERSION.SDK_INT > 22");
      //明确时间提醒推送
      cancelJob(context, type);
      // RTC_WAKEUP wakes the device at the wall-clock alarmTime, even in idle mode.
      alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
      /*调度执行任务*/
      ComponentName js = new ComponentName(context, CheckJobService.class);
      // Job id 110 + type must stay in step with cancelJob. The job may run from delay up to
      // one minute later, for example latency 81,000,000 ms and deadline 81,060,000 ms.
      JobInfo jobInfo = new JobInfo.Builder(110 + type, js)
              .setMinimumLatency(delay)
              .setOverrideDeadline(delay + 60 * 1000)
              .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
              .build();
      JobScheduler jobScheduler =(JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
      // Scheduling with an id that is already pending replaces that job.
      jobScheduler.schedule(jobInfo);
    } else { //调用alarm安排
      // API 21–22 gets only an alarm. set here may be batched and fire somewhat late.
      Log.i("kobe", "Build.VERSION.SDK_INT <= 22");
      /* AlarmManager.RTC_WAKEUP 由闹钟唤醒手机，如果为AlarmManager.RTC，闹钟在睡眠状态下不会唤醒系统
           * 第二个参数triggerAtTime表示闹钟执行时间，也就是闹钟响铃的时间，他的值是以毫秒为单位从1970年1月1号到现在的总毫秒数
           * 第三个参数operation则用于指定响铃时所执行的动作
           */
      alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
    }
  }

  /**
   * 根据类型取消提醒
   */
  public static void cancelReminder(Context context, int type) {
    // Both are cancelled because, depending on the API level, either one may be pending.
    cancelAlarm(context, type);
    cancelJob(context, type);
  }

  /**
   * 取消job任务
   */
  public static void cancelJob(Context context, int type) {
    // JobScheduler exists only from API 21.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      JobScheduler jobScheduler =
          (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
      jobScheduler.cancel(110 + type);
    }
  }

  /**
   * 取消alarm提醒
   */
  public static void cancelAlarm(Context context, int type) {
    Intent in = new Intent();
    in.setAction("com.rallalor.live.reminder.cycle");
    in.putExtra("type", type);
    // The action and request code must match scheduleReminder for cancel to find the same
    // PendingIntent. Extras are not part of that match.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, type, in, 0);
    AlarmManager alarmManager =(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    alarmManager.cancel(pendingIntent);
  }

  /**
   * Check if reminders are supported on the device
   */
  public static boolean isSupported(Context context) {
    Log.i("kobe", "是否开启");
    // Reminders count as supported from API 21, the level where JobScheduler calls become
    // available.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      Log.i("kobe", "是否开启-yes");
      return true;
    }
    Log.i("kobe", "是否开启-no");
    return false;
  }
}

/*
 * Shows a color filter as a screen-sized overlay window with a tinted layer and a black dim layer,
 * and keeps an ongoing foreground notification with on/off, settings and flashlight controls; it
 * also runs a pause countdown. Commands arrive two ways: as the "command" extra of startService
 * intents, handled in onStartCommand, and as broadcasts on the color action, handled by the inner
 * receiver registered in onCreate. The filter_on preference is the shared on/off state: toggles
 * write it, sendFilterState reports it to the settings screen, and updateNotification reads it for
 * its label. Layer colors come from preferences unless a broadcast passes preview values.
 */
package com.rallalor.live.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.RemoteViews;

import com.rallalor.live.R;
import com.rallalor.live.prefs.Prefs;
import com.rallalor.live.ui.SettingActivity;
import com.rallalor.live.utils.AppUtils;
import com.rallalor.live.utils.LanguageUtil;
import com.rallalor.live.utils.RomUtils;
import com.rallalor.live.utils.ScreenUtils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FilterService extends Service {

    public static boolean running = false;
    public static boolean settingScreenOpen = false;

    /**
     * Static, so the torch state is shared across the process and outlives one service instance.
     * It also decides the icon and the next toggle value built into the notification's flash
     * button.
     */
    public static boolean flashOn = false;
    private WindowManager windowManager;
    private View overlayView;
    public static FilterListener listener;
    /**
     * Held only while the torch is in use: setFlashlight opens it lazily and releases and nulls it
     * when switching off.
     */
    private Camera camera;
    private Camera.Parameters params;

    /**
     * 默认倒计时60秒
     */
    public final int defaultDuration = 60;

    /**
     * Seconds left in the pause countdown. CountdownTask decrements it on the Timer thread, and
     * only stopPauseTimer resets it to defaultDuration.
     */
    public int remainingSeconds = defaultDuration;

    private Timer timer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Receives broadcasts on the color action registered in onCreate, including taps on the
     * notification's flash button. The "command" extra selects the action, and unknown values are
     * ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int command = intent.getIntExtra("command", 0);
            switch (command) {
                case 11:
                    // Rebuilds the notification with the locale read from language_index, but only
                    // when a notification should be visible.
                    if (Prefs.getBoolean(context, "filter_on", false)
                            || Prefs.getBoolean(context, "always_show_notif", true)) {
                        int index = Prefs.getInt(FilterService.this, "language_index", -1);
                        LanguageUtil.setAppLocale(FilterService.this, index);
                        cancelNotification();
                        updateNotification();
                    }
                    break;
                case 12://接受页面上闪光灯的广播 开关
                    flashOn = intent.getBooleanExtra("data", false);
                    Log.i("kobe", "接收到灯的状态" + flashOn);
                    // The notification is rebuilt after every switch because its flash button
                    // carries !flashOn as the value for the next tap.
                    setFlashlight(flashOn);
                    cancelNotification();
                    updateNotification();
                    break;
                // Command 9 starts or restarts the per-second pause countdown; command 10 below
                // ends it early and tells the settings screen that 0 seconds remain.
                case 9:
                    restartCountdown();
                    break;
                case 10:
                    stopPauseTimer();
                    Intent i = new Intent("com.popularapp.colorfilter.setting");
                    i.putExtra("command", 8);
                    i.putExtra("data", 0);
                    sendBroadcast(i);
                    break;
                case 4:
                    // Preview update: a missing data or dim_data extra becomes -1, which the
                    // compute methods read as "use the stored preference". One layer can therefore
                    // change while the other keeps its saved setting.
                    if (getMainView() != null && getDimView() != null) {
                        int capacity, dim;
                        if (intent.hasExtra("data")) {
                            capacity = intent.getIntExtra("data", 0);
                        } else {
                            capacity = -1;
                        }
                        if (intent.hasExtra("dim_data")) {
                            dim = intent.getIntExtra("dim_data", 0);
                        } else {
                            dim = -1;
                        }
                        getMainView()
                                .setBackgroundColor(computeOverlayColor(capacity));
                        getDimView().setBackgroundColor(computeDimColor(dim));
                    }
                    break;
                case 5:
                    if (getMainView() != null && getDimView() != null) {
                        getMainView().setBackgroundColor(computeOverlayColor(-1));
                        getDimView().setBackgroundColor(computeDimColor(-1));
                    }
                    break;
            }
        }
    };

    /**
     * remainingSeconds is not reset here, so a restart continues from the current count. A
     * cancelled Timer cannot schedule again, so a new one replaces it; the task fires immediately
     * and then every 1000 ms.
     */
    private void restartCountdown() {
        if (timer == null) {
            timer = new Timer();
        } else {
            timer.cancel();
            timer = new Timer();
        }
        timer.schedule(new CountdownTask(), 0, 1000);
    }

    /**
     * Ends the pause: drops the timer, resets the count to defaultDuration and clears
     * filter_pause. If AppUtils reports the filter on, it starts this service with command 3 to
     * show the overlay again.
     */
    private void stopPauseTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        remainingSeconds = defaultDuration;
        Prefs.putBoolean(getContext(), "filter_pause", false);

        if (AppUtils.isFilterOn(this)) {
            Intent it = new Intent(this, FilterService.class);
            it.putExtra("command", 3);
            startService(it);
            Log.i("kobeTime", "FilterService+stopPauseTimer()");
        }
    }

    /**
     * 倒计时定时器
     */
    class CountdownTask extends TimerTask {

        @Override
        public void run() {
            // Trace from 60: the first run broadcasts 59, the sixtieth broadcasts 0 to the
            // settings screen as command 8, and the sixty-first reaches -1 and ends the pause
            // instead.
            remainingSeconds--;
            if (remainingSeconds != -1) {
                Intent it = new Intent("com.popularapp.colorfilter.setting");
                it.putExtra("command", 8);
                it.putExtra("data", remainingSeconds);
                sendBroadcast(it);
            } else {
                stopPauseTimer();
            }
        }
    }

    /**
     * Returns null whenever no overlay is attached, and callers use that null as the "overlay not
     * shown" test.
     */
    private View getMainView() {
        if (overlayView == null) {
            return null;
        }
        return overlayView.findViewById(R.id.view_main);
    }

    private View getDimView() {
        if (overlayView == null) {
            return null;
        }
        return overlayView.findViewById(R.id.view_dim);
    }

    /**
     * 遮盖界面的颜色
     */
    private int computeOverlayColor(int capacity) {
        // filter_color picks one of six presets and defaults to preset 1. Any other value uses the
        // default branch, whose alpha range is 0 to 0, so that layer stays fully transparent.
        final int filterColor = Prefs.getInt(this, "filter_color", 1);
        // -1 means no preview value was given, so the stored filter_capacity is used; the result
        // is then clamped to 0..100.
        if (capacity == -1) {
            capacity = Prefs.getInt(this, "filter_capacity", Prefs.defaultCapacity);
        }
        if (capacity > 100) {
            capacity = 100;
        } else if (capacity < 0) {
            capacity = 0;
        }
        // 各颜色在强度0到100之间的起止值
        int mask_min_r;
        int mask_max_r;
        int mask_min_g;
        int mask_max_g;
        int mask_min_b;
        int mask_max_b = 0;
        int mask_min_a = 0;
        int mask_max_a;
        // Each channel runs linearly from its min at capacity 0 to its max at 100. Blue always
        // ends at 0 and alpha always starts at 0, so capacity 0 is transparent for every preset.
        switch (filterColor) {
            case 0:
                mask_min_r = 50;
                mask_max_r = 0;
                mask_min_g = 50;
                mask_max_g = 0;
                mask_min_b = 0;
                mask_max_a = 200;
                break;
            case 1:
                mask_min_r = 200;
                mask_max_r = 10;
                mask_min_g = 180;
                mask_max_g = 10;
                mask_min_b = 60;
                mask_max_a = 180;
                break;
            case 2:
                mask_min_r = 0;
                mask_max_r = 0;
                mask_min_g = 0;
                mask_max_g = 90;
                mask_min_b = 0;
                mask_max_a = 150;
                break;
            case 3:
                mask_min_r = 120;
                mask_max_r = 60;
                mask_min_g = 0;
                mask_max_g = 0;
                mask_min_b = 0;
                mask_max_a = 180;
                break;
            case 4:
                mask_min_r = 180;
                mask_max_r = 90;
                mask_min_g = 120;
                mask_max_g = 60;
                mask_min_b = 60;
                mask_max_a = 180;
                break;
            case 5:
                mask_min_r = 180;
                mask_max_r = 90;
                mask_min_g = 180;
                mask_max_g = 90;
                mask_min_b = 0;
                mask_max_a = 180;
                break;
            default:
                mask_min_r = 0;
                mask_max_r = 0;
                mask_min_g = 180;
                mask_max_g = 10;
                mask_min_b = 60;
                mask_max_a = 0;
                break;
        }
        // Example with preset 1 at capacity 50: r = 0.5 * (10 - 200) + 200 = 105, g = 0.5 * (10 -
        // 180) + 180 = 95, b = 0.5 * (0 - 60) + 60 = 30, a = 0.5 * 180 = 90. The casts truncate
        // fractions.
        int r = (int) (capacity / 100.0 * (mask_max_r - mask_min_r) + mask_min_r);
        int g = (int) (capacity / 100.0 * (mask_max_g - mask_min_g) + mask_min_g);
        int b = (int) (capacity / 100.0 * (mask_max_b - mask_min_b) + mask_min_b);
        int a = (int) (capacity / 100.0 * (mask_max_a - mask_min_a) + mask_min_a);
        return Color.argb(a, r, g, b);
    }


    /**
     * Builds the black dim layer: -1 reads the stored dim, then the value is clamped to 0..75, so
     * the layer never exceeds about 75% opacity.
     */
    private int computeDimColor(int dim) {
        int maxValue = 75;
        if (dim == -1) {
            dim = Prefs.getInt(this, "dim", 0);
        }
        if (dim > maxValue) {
            dim = maxValue;
        } else if (dim < 0) {
            dim = 0;
        }
        // Alpha is dim percent of 255, truncated: dim 40 gives 102, and the cap of 75 gives 191.
        return Color.argb((int) (255 * (float) dim / 100), 0, 0, 0);
    }

    @Override
    public void onCreate() {
        int index = Prefs.getInt(FilterService.this, "language_index", -1);
        LanguageUtil.setAppLocale(FilterService.this, index);
        registerReceiver(receiver, new IntentFilter("com.popularapp.colorfilter.service.color"));
        Log.e("service", "onCreate");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY, returned below, lets the system recreate the service after killing it and
        // deliver a null intent. The service then stops instead of restoring the overlay.
        if (intent == null) {
            stopSelf();
        } else {
            int command = intent.getIntExtra("command", 0);
            Log.e("service", "command:" + command);
            switch (command) {
                // Toggle, sent by tapping the notification body: flips filter_on and shows or
                // hides the overlay.
                case 1:
                    boolean isOn = Prefs.getBoolean(this, "filter_on", false);
                    if (!isOn) {
                        Prefs.putBoolean(this, "filter_on", true);
                        showOverlay();
                        sendFilterState(true);
                    } else {
                        Prefs.putBoolean(this, "filter_on", false);
                        // When turning off, the service either stays alive with only the
                        // notification, or it ends the countdown, tells the settings screen 0
                        // seconds remain and stops.
                        boolean alwaysShowNotif = Prefs.getBoolean(
                                this, "always_show_notif",
                                true);
                        if (alwaysShowNotif) {
                            hideOverlay();
                            updateNotification();
                        } else {
                            Intent it = new Intent("com.popularapp.colorfilter.setting");
                            it.putExtra("command", 8);
                            it.putExtra("data", 0);
                            sendBroadcast(it);
                            stopPauseTimer();
                            stopSelf();

                        }
                        sendFilterState(false);
                    }
                    break;
                // Unconditional off, as sent by ReminderReceiver. It hides the overlay and keeps
                // the notification when always_show_notif is set; otherwise it stops the service.
                case 2:
                    boolean alwaysShowNotif = Prefs.getBoolean(this,
                            "always_show_notif", true);
                    if (alwaysShowNotif) {
                        hideOverlay();
                        updateNotification();
                    } else {
                        stopSelf();
                    }
                    sendFilterState(false);
                    break;
                // Unconditional on, used by ReminderReceiver and stopPauseTimer. showOverlay first
                // removes any existing overlay, so repeating this command does not stack windows.
                case 3:
                    sendFilterState(true);
                    showOverlay();
                    break;
                case 8:
                    //hide
                    hideOverlay();
                    break;
                // Commands 7 and 6 show or remove the notification, and stop the service when no
                // overlay is attached, since it then has nothing left to display.
                case 7:
                    //show
                    updateNotification();
                    if (getMainView() == null) {
                        stopSelf();
                    }
                    break;
                case 6:
                    //hide
                    cancelNotification();
                    if (getMainView() == null) {
                        stopSelf();
                    }
                    break;
            }
        }
        return START_STICKY;
    }

    private void sendFilterState(boolean on) {
        Prefs.putBoolean(getContext(), "filter_on", on);
        Intent i = new Intent("com.popularapp.colorfilter.setting");
        if (on) {
            i.putExtra("command", 3);
        } else {
            i.putExtra("command", 2);
        }
        sendBroadcast(i);
    }

    private void showOverlay() {
        // Any exception from here to addView is printed and swallowed, and this call then does not
        // refresh the notification.
        try {
            hideOverlay();
            //添加系统层级的显示框
            windowManager = (WindowManager) getSystemService(
                    Context.WINDOW_SERVICE);
            // A square of the longer screen side plus 200 px covers the screen after rotation
            // without a new layout; for 1080 x 1920 the window is 2120 x 2120.
            int lengthParam = Math.max(ScreenUtils.getScreenWidth(getApplicationContext()), ScreenUtils.getScreenHeight(getApplicationContext()));//保证无论横屏竖屏都能覆盖屏幕的参数
            int length = lengthParam + 200;//保证无论横屏竖屏都可以覆盖屏幕的参数
            // Not focusable and not touchable, so input passes through to the apps underneath.
            LayoutParams params = new LayoutParams(length, length,
                    LayoutParams.TYPE_SYSTEM_OVERLAY,
                    LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE
                    | LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | LayoutParams.FLAG_LAYOUT_INSET_DECOR,
                    PixelFormat.TRANSPARENT);
            if (RomUtils.isSpecialRom(this)) {
                params.type = LayoutParams.TYPE_TOAST;
            }
            Log.e("--flag===", "==66072");
            overlayView = LayoutInflater.from(this)
                    .inflate(R.layout.filter, null);

            View mainView = overlayView.findViewById(R.id.view_main);
            View dimView = overlayView.findViewById(R.id.view_dim);

            mainView.setBackgroundColor(computeOverlayColor(-1));
            dimView.setBackgroundColor(computeDimColor(-1));

            windowManager.addView(overlayView, params);
            updateNotification();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideOverlay() {
        // overlayView is nulled even if removeView throws, so later getMainView calls report no
        // overlay.
        if (getMainView() != null) {
            try {
                WindowManager wm = (WindowManager) getSystemService(
                        Context.WINDOW_SERVICE);
                wm.removeView(overlayView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            overlayView = null;
        }
    }

    @Override
    public void onDestroy() {
        // Teardown order: stop the countdown, remove the overlay, rebuild the notification,
        // release the camera if the torch is lit, then unregister the receiver. A failure in the
        // last two steps is only printed.
        if (timer != null) {
            timer.cancel();
        }
        hideOverlay();
        updateNotification();
        try {
            if (flashOn) {
                Log.i("kobe", "ondestroy中的关灯方法执行了");
                flashOn = false;
                setFlashlight(flashOn);
            }
            if (receiver != null) {
                unregisterReceiver(receiver);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * 点击后的通知栏显示界面
     */
    private void updateNotification() {
        // When show_notification is false, nothing is posted and startForeground is not called, so
        // the service runs without a foreground notification.
        boolean showNotif = Prefs.getBoolean(this,
                "show_notification", true);
        if (showNotif) {
            NotificationManager manager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            // Tapping the notification body sends command 1, the on/off toggle, straight to this
            // service.
            Intent switchIntent = new Intent(this, FilterService.class);
            switchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            switchIntent.putExtra("command", 1);
            PendingIntent switchPendingIntent = PendingIntent.getService(this,
                    0, switchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(switchPendingIntent);
            builder.setSmallIcon(R.drawable.ic_nofitication);
            builder.setContentTitle(getString(R.string.app_name));
            Intent i = new Intent(this, SettingActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification);
            remoteViews.setTextViewText(R.id.title, getString(R.string.app_name));
            if (!Prefs.getBoolean(this, "filter_on", false)) {
                builder.setContentText(getString(R.string.turn_on));
                remoteViews.setTextViewText(R.id.subTitle, getString(R.string.turn_on));
            } else {
                builder.setContentText(getString(R.string.turn_off));
                remoteViews.setTextViewText(R.id.subTitle, getString(R.string.turn_off));
            }
            remoteViews.setOnClickPendingIntent(R.id.setting, contentIntent);

            boolean showFlashLight = Prefs.getBoolean(getContext(), "show_flash_light", true);
            Log.e("-is light on = ", "" + flashOn);
            if (!showFlashLight) {
                remoteViews.setViewVisibility(R.id.flash, View.GONE);
            } else {
                if (flashOn) {
                    remoteViews.setImageViewResource(R.id.flash, R.drawable.ic_flashlight_on);
                } else {
                    remoteViews.setImageViewResource(R.id.flash, R.drawable.ic_flashlight_off);
                }
                Intent i_light = new Intent("com.popularapp.colorfilter.service.color");
                i_light.putExtra("command", 12);
                // The broadcast carries the opposite of the current torch state.
                // FLAG_UPDATE_CURRENT with request code 1 replaces the old extras, which is why
                // every torch change must rebuild this notification.
                i_light.putExtra("data", !flashOn);
                PendingIntent switchPendingIntent_light = PendingIntent.getBroadcast(this,
                        1, i_light,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                remoteViews.setOnClickPendingIntent(R.id.flash, switchPendingIntent_light);
            }
            builder.setOngoing(true);
            builder.setPriority(Notification.PRIORITY_MAX);
            builder.setAutoCancel(false);
            builder.setContent(remoteViews);
            startForeground(6231, builder.build());
        }
    }

    private void cancelNotification() {
        // Callers follow this with updateNotification, removing and then rebuilding the
        // notification to refresh its text and locale.
        Log.i("kobe", "hideNotification");
        // The notification is the service's foreground one, posted by startForeground.
        stopForeground(true);
    }

    public interface FilterListener {
    }

    /**
     * Switches the camera torch. Every failure is printed and swallowed, and flashOn ends up true
     * only when a camera is held after turning on.
     */
    public void setFlashlight(boolean open) {
        try {
            // The camera is opened once and kept with flash off and preview running; params is
            // cached and reused for later mode changes.
            if (camera == null) {
                camera = Camera.open();
                params = camera.getParameters();
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(params);
                camera.startPreview();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (open) {
            try {
                if (camera != null) {
                    List<String> flashModes = params.getSupportedFlashModes();
                    if (flashModes != null) {

                        String flashMode = params.getFlashMode();
                        // Changes the mode only if the torch is not already lit. Without torch
                        // support it falls back to FLASH_MODE_ON plus an autoFocus call with an
                        // empty callback.
                        if (!Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {
                            //判断是否支持常亮模式
                            if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                camera.setParameters(params);

                            } else {
                                params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
                                camera.setParameters(params);
                                camera.autoFocus(new Camera.AutoFocusCallback() {
                                    @Override
                                    public void onAutoFocus(boolean success, Camera camera) {
                                    }
                                });
                            }
                        }

                        // Attaches a SurfaceTexture as the preview target. This runs whenever
                        // flash modes are reported, even if the mode was already torch.
                        camera.setPreviewTexture(new SurfaceTexture(0));
                    }
                }
                flashOn = camera != null;

            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            try {
                // Turning off releases the camera and nulls it, so the next turn-on reopens it;
                // flashOn is cleared only when a camera was held.
                if (camera != null) {
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                    flashOn = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private Context getContext() {
        return this;
    }

}

/*
 * Settings screen for a screen colour filter. It turns the filter on and off, picks its colour,
 * opacity and dim level, pauses it, schedules daily on and off reminders, drives a camera torch,
 * and shows native and interstitial ads. Each change is saved through Prefs and passed to
 * FilterService, either by startService with an int "command" extra or by a broadcast on the
 * "com.popularapp.colorfilter.service.color" action. Updates come back through commandReceiver on
 * the "com.popularapp.colorfilter.setting" action. initViews must bind every view before initData
 * wires listeners to them. Leaving the screen releases the camera and may show an interstitial,
 * and unless killProcessOnDestroy was cleared, the whole process is killed.
 */
package com.rallalor.live.ui;

import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cc.promote.InterstitialAdManager;
import com.cc.promote.ads.NativeAdHolder;
import com.cc.promote.ads.NativeAdManager;
import com.facebook.ads.NativeAd;
import com.rallalor.live.BaseActivity;
import com.rallalor.live.R;
import com.rallalor.live.ViewIds;
import com.rallalor.live.common.AdConfig;
import com.rallalor.live.utils.DeviceUtils;
import com.rallalor.live.myview.CustomDialog;
import com.rallalor.live.myview.OvalView;
import com.rallalor.live.prefs.Prefs;
import com.rallalor.live.service.CheckJobService;
import com.rallalor.live.service.FilterService;
import com.rallalor.live.utils.AppUtils;
import com.rallalor.live.utils.FeedbackUtils;
import com.rallalor.live.utils.LanguageUtil;
import com.rallalor.live.utils.LaunchPromptHelper;
import com.rallalor.live.utils.NativeAdUtil;
import com.rallalor.live.utils.ReminderScheduler;
import com.rallalor.live.utils.RomUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Properties;

/**
 * One onClick switch, keyed by view id, serves every view that initData registers with
 * setOnClickListener(this). Switches and seek bars use their own anonymous listeners.
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private Toolbar toolbar;
    private SwitchCompat filterSwitch;
    private LinearLayout colorChooserLayout;
    private TextView capacityText;
    private SeekBar capacitySeekBar;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private LinearLayout shareLayout;
    private LinearLayout dimLayout;
    private TextView dimText;
    private SeekBar dimSeekBar;
    private TextView languageText;
    private LinearLayout pauseLayout;
    private ImageView pauseIcon;
    private TextView pauseText;
    private TextView navPauseText;
    /**
     * 60 is a sentinel that means "not paused". Any other pauseValue is the remaining count last
     * reported by a command 8 broadcast, and resumeFilter and the pause click both read it this
     * way.
     */
    private final int pauseOffValue = 60;//关的时候为60
    private int pauseValue = pauseOffValue;
    private LinearLayout feedbackLayout;
    private LinearLayout navPauseLayout;
    private LinearLayout navAdLayout;
    private ImageView navAdCover;
    private TextView navAdTitle;
    private Button navAdButton;
    private NativeAdHolder filterAd;
    private CardView adCard;
    private CardView admobCard;
    private ImageView adIconImage;
    private ImageView adCoverImage;
    private Button adButton;
    private TextView adTitleText;
    private ImageView navBgImage;
    private SwitchCompat navSwitch;
    private LinearLayout turnLayout;
    private TextView versionText;
    private LinearLayout alwaysNotifLayout;
    private SwitchCompat notifSwitch;
    private LinearLayout instructionLayout;
    private LinearLayout navLayout;
    private TextView navOnOffText;
    private TextView alarmStartText;
    private TextView alarmEndText;
    private SwitchCompat alarmSwitch;
    private LinearLayout reminderOnLayout;
    private TextView reminderOffText;
    /**
     * Minimum gap in milliseconds between two accepted onTimeSet callbacks, compared against
     * lastTimePickerTime.
     */
    private final int debounceMs = 1000;
    private final int delayMs = 5000;
    private boolean finished = false;
    /**
     * How long, in milliseconds, filterSwitch and navSwitch stay disabled and turnLayout stays
     * unclickable after a toggle, so a quick second tap cannot send a second start or stop
     * command.
     */
    private int clickInterval = 1000;
    /**
     * True only between a torch start that reached startPreview and the next releaseCamera that
     * found a non-null camera.
     */
    private boolean flashOn;
    private Button lightButton;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private Camera camera;
    private Camera.Parameters cameraParams;
    /**
     * Static, so the value is shared by every instance in the process. initData clears it on
     * devices without a camera flash, and onPause, onDestroy and the back key release the camera
     * only while it is true.
     */
    public static boolean flashLightEnabled = true;


    /**
     * One-time camera probe. It opens the camera, sets flash mode off, starts and stops a preview,
     * then releases it, so the first real torch use is not the first camera access.
     */
    private void testFlashLed() {
        // 检测一次闪光灯
        if (!Prefs.getBoolean(this, "has_test_led", false)) {
            // The flag is written before the probe runs, so a probe that throws or crashes the
            // process is never attempted again.
            Prefs.putBoolean(this, "has_test_led", true);
            try {
                if (camera == null) {
                    camera = Camera.open();
                    cameraParams = camera.getParameters();
                    cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(cameraParams);
                    camera.startPreview();
                    camera.stopPreview();
                    camera.release();
                    camera = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // After a failure part-way through, camera may still hold an open instance, and
                // releaseCamera stops and frees it.
                releaseCamera();
            }

        }
    }


    /**
     * Time of the last accepted onTimeSet. Starting at 0 makes the first pick always pass the
     * debounceMs check.
     */
    private long lastTimePickerTime = 0L;

    @Override
    public int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    public void initViews() {
        // Only binds views. Listeners and values are applied in initData, which dereferences these
        // fields without null checks.
        languageText = findViewById(R.id.tv_default_lauguage);
        dimLayout = findViewById(R.id.ly_dim);
        dimText = findViewById(R.id.tv_screen_dim);
        dimSeekBar = findViewById(R.id.seekbar_dim);
        toolbar = findViewById(R.id.toolbar);
        filterSwitch = findViewById(R.id.filter_switch);
        colorChooserLayout = findViewById(R.id.ly_color_chooser);
        capacitySeekBar = findViewById(R.id.seekbar);
        capacityText = findViewById(R.id.tv_color_tran_percent);
        pauseText = findViewById(R.id.tv_pause);
        pauseLayout = findViewById(R.id.ly_pause);
        pauseIcon = findViewById(R.id.iv_pause);
        lightButton = findViewById(R.id.btn_light);
        drawerLayout = findViewById(R.id.drawer_layout);
        surfaceView = findViewById(R.id.surface);
        adCard = findViewById(R.id.view_ad);
        adCoverImage = findViewById(R.id.iv_ad_cover);
        adTitleText = findViewById(R.id.tv_ad_title);
        adButton = findViewById(R.id.btn_ad);
        feedbackLayout = findViewById(R.id.ly_feedback);
        shareLayout = findViewById(R.id.ly_share);
        navPauseLayout = findViewById(R.id.ly_nav_pause);
        navPauseText = findViewById(R.id.tv_pause_nav);
        navAdButton = findViewById(R.id.btn_ad_nav);
        navAdTitle = findViewById(R.id.tv_ad_nav_title);
        navAdCover = findViewById(R.id.iv_ad_nav_cover);
        navAdLayout = findViewById(R.id.view_ad_nav);
        adIconImage = findViewById(R.id.iv_ad_icon);
        navBgImage = findViewById(R.id.iv_nav_bg);
        navSwitch = findViewById(R.id.switch_nav);
        turnLayout = findViewById(R.id.ly_turn);
        versionText = findViewById(R.id.tv_version);
        alwaysNotifLayout = findViewById(R.id.ly_always_show_notifi);
        notifSwitch = findViewById(R.id.switch_notif);
        navLayout = findViewById(R.id.ly_nav);
        navOnOffText = findViewById(R.id.tv_nav_on_off);
        admobCard = findViewById(R.id.view_admob_ad);

        instructionLayout = findViewById(R.id.ly_instruction);

        alarmStartText = findViewById(R.id.tv_alarm_start);
        alarmEndText = findViewById(R.id.tv_alarm_end);
        alarmSwitch = findViewById(R.id.switch_alarm);
        reminderOnLayout = findViewById(R.id.ly_reminder_on);
        reminderOffText = findViewById(R.id.tv_reminder_off);
        permissionLayout = findViewById(R.id.ly_permission);

        languageLayout = findViewById(R.id.ly_language);
        settingLayout = findViewById(R.id.ly_setting);

        permissionAlertLayout = findViewById(R.id.ly_permission_alert);
    }

    @Override
    public void initData() {
        // True when the starter set the fromTagKey extra. The launch tracking, the start-up
        // permission check and the version-change alert further down are then skipped.
        fromTag = getIntent().getBooleanExtra(fromTagKey, false);
        // Paired with unregisterReceiver in both onDestroy and the back-key path. Each of those is
        // wrapped in try/catch because unregistering a receiver twice throws.
        registerReceiver(commandReceiver, new IntentFilter("com.popularapp.colorfilter.setting"));

        languageText.setText(LanguageUtil.getLanguageName(this));
        // Static flag that FilterService can read to know this screen is open. onDestroy and the
        // back key set it back to false.
        FilterService.settingScreenOpen = true;

        // On a device without FEATURE_CAMERA_FLASH, the torch is turned off for good. The choice
        // is saved under "show_flash_light" and announced to the service with command 11.
        if (flashLightEnabled && !hasFlashFeature()) {
            flashLightEnabled = false;
            Prefs.putBoolean(this, "show_flash_light", flashLightEnabled);
            Intent intent = new Intent("com.popularapp.colorfilter.service.color");
            intent.putExtra("command", 11);
            sendBroadcast(intent);
        }

        // Holder of the hidden SurfaceView. The torch branch of onClick passes it to
        // setPreviewDisplay before startPreview.
        surfaceHolder = this.surfaceView.getHolder();
        initToolbar();
        initFilterSwitch();
        initCapacity();
        initAlarm();
        initDim();

        pauseLayout.setOnClickListener(this);
        lightButton.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        navPauseLayout.setOnClickListener(this);

        turnLayout.setOnClickListener(this);
        instructionLayout.setOnClickListener(this);
        alarmStartText.setOnClickListener(this);
        alarmEndText.setOnClickListener(this);
        reminderOffText.setOnClickListener(this);
        permissionLayout.setOnClickListener(this);

        alwaysNotifLayout.setOnClickListener(this);
        languageLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);
        permissionAlertLayout.setOnClickListener(this);
        findViewById(R.id.ib_help).setOnClickListener(this);
        initNotification();

        showVersion();

        try {
            Prefs.getInt(this, "filter_capacity", Prefs.defaultCapacity);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The version check runs only on a normal launch. A stored code of -1, which is the
        // default on first run, never equals a real version code, so a first run counts as a
        // change and the alert appears.
        if (!fromTag) {
            LaunchPromptHelper helper = new LaunchPromptHelper();
            helper.trackLaunch(this);
            // 检测权限
            checkPermissionOnStart();

            int oldVN = Prefs.getInt(this, "version_code", -1);
            boolean isChange = AppUtils.getVersionCode(this) != oldVN;
            Prefs.putInt(this, "version_code", AppUtils.getVersionCode(this));

            // The alert shows while "show_alert_permission" is still true. That is its default,
            // and the dialog's Later button sets it back to true. It also shows on any version
            // change, even after the user chose the positive button.
            if (Prefs.getBoolean(this, "show_alert_permission", true) || isChange) {
                showPermissionAlert();
            }
        }
        // Drawer entry that opens the permission dialog in a fixed mode. It closes the drawer
        // first so the dialog is not drawn beneath it.
        findViewById(R.id.tv_nav_xiaomi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();

                boolean isDialog = false;
                boolean isWebDialog = false;
                String webUrl = "";
                String enterText = "";
                String messageText = "";

                // Both arguments are string literals, so the first comparison is always false and
                // the second always true. This handler therefore always sets up the
                // overlay-settings variant with the setup button text.
                if (TextUtils.equals("XIAOMI", "MEIZU")) {
                    isDialog = true;
                    isWebDialog = true;
                    messageText = getString(R.string.tip_meizu_permission);
                    enterText = getString(R.string.get_to_know);
                    webUrl = "http://help.example/permission_guid/permission_guid_meizu.html";
                }
                if (TextUtils.equals("XIAOMI", "XIAOMI")) {
                    isDialog = true;
                    isWebDialog = false;
                    webUrl = "http://help.example/permission_guid/permission_guid_xiaomi.html";
                    messageText = getString(R.string.tip_xiaomi_permission);
                    enterText = getString(R.string.setup);
                }

                CustomDialog.Builder builder = new CustomDialog.Builder(SettingActivity.this);
                builder.setMessage(messageText);
                builder.setNegativeButton(getString(R.string.later),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Later keeps "show_alert_permission" true, so the start-up alert
                                // in initData keeps appearing on later launches.
                                Prefs.putBoolean(SettingActivity.this, "show_alert_permission", true);
                            }
                        });
                boolean finalIsWebDialog = isWebDialog;
                String finalWebUrl = webUrl;
                boolean finalIsDialog = isDialog;
                builder.setPositiveButton(enterText,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Choosing the positive button stops the start-up alert. After
                                // that, only a version change shows it again.
                                Prefs.putBoolean(SettingActivity.this, "show_alert_permission", false);
                                if (finalIsWebDialog) {
                                    // 先跳转到网页
                                    Uri uri = Uri.parse(finalWebUrl);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                } else if (finalIsDialog) {
                                    // Opens the system overlay-permission screen for this package.
                                    // The guide activity is started 500 ms later, so it is
                                    // launched after the settings screen.
                                    try {
                                        Intent intent = new Intent(
                                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                        intent.setData(Uri.parse("package:"
                                                + getPackageName()));
                                        startActivity(intent);
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent(SettingActivity.this,
                                                        DrawPermissionGuideActivity.class);
                                                startActivity(intent);
                                            }
                                        }, 500);

                                    } catch (Exception e) {
                                        // If the overlay-settings intent cannot be started, for
                                        // example because no activity handles it, the handler
                                        // falls back to opening the guide web page.
                                        e.printStackTrace();
                                        // 先跳转到网页
                                        Uri uri = Uri.parse(finalWebUrl);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                    }
                                }
                            }
                        });
                builder.create().show();
            }
        });

        // Mirrors the handler above with the literals swapped. The first comparison is always true
        // and the second always false, so only the web-guide variant is reached, and its positive
        // button just opens the page.
        findViewById(R.id.tv_nav_meizu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();

                boolean isDialog = false;
                boolean isWebDialog = false;
                String webUrl = "";
                String enterText = "";
                String messageText = "";

                // Fills the message, the button text and the guide page that the positive button
                // opens through ACTION_VIEW.
                if (TextUtils.equals("MEIZU", "MEIZU")) {
                    isDialog = true;
                    isWebDialog = true;
                    messageText = getString(R.string.tip_meizu_permission);
                    enterText = getString(R.string.get_to_know);
                    webUrl = "http://help.example/permission_guid/permission_guid_meizu.html";
                }
                if (TextUtils.equals("MEIZU", "XIAOMI")) {
                    isDialog = true;
                    isWebDialog = false;
                    webUrl = "http://help.example/permission_guid/permission_guid_xiaomi.html";
                    messageText = getString(R.string.tip_xiaomi_permission);
                    enterText = getString(R.string.setup);
                }

                CustomDialog.Builder builder = new CustomDialog.Builder(SettingActivity.this);
                builder.setMessage(messageText);
                builder.setNegativeButton(getString(R.string.later),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Prefs.putBoolean(SettingActivity.this, "show_alert_permission", true);
                            }
                        });
                boolean finalIsWebDialog = isWebDialog;
                String finalWebUrl = webUrl;
                boolean finalIsDialog = isDialog;
                builder.setPositiveButton(enterText,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Prefs.putBoolean(SettingActivity.this, "show_alert_permission", false);
                                if (finalIsWebDialog) {
                                    // 先跳转到网页
                                    Uri uri = Uri.parse(finalWebUrl);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                } else if (finalIsDialog) {
                                    try {
                                        Intent intent = new Intent(
                                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                        intent.setData(Uri.parse("package:"
                                                + getPackageName()));
                                        startActivity(intent);
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Intent intent = new Intent(SettingActivity.this,
                                                        DrawPermissionGuideActivity.class);
                                                startActivity(intent);
                                            }
                                        }, 500);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        // 先跳转到网页
                                        Uri uri = Uri.parse(finalWebUrl);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                    }
                                }
                            }
                        });
                builder.create().show();
            }
        });

        // Runs last so the camera probe happens after every view and listener is in place. Its
        // Prefs flag makes it a no-op after the first launch.
        testFlashLed();
        // CheckJobService is started only when ReminderScheduler reports support on this device.
        if (ReminderScheduler.isSupported(this)) {
            startService(new Intent(this, CheckJobService.class));
        }
    }


    /**
     * The dim seek bar runs from 0 to 75 percent and starts at the saved "dim" value, 0 when none
     * is saved.
     */
    private void initDim() {
        dimSeekBar.setMax(75);
        int progress = Prefs.getInt(SettingActivity.this, "dim", 0);
        dimSeekBar.setProgress(progress);
        dimText.setText(progress + "%");
        // The listener is attached after setProgress, so restoring the saved value does not send a
        // broadcast.
        dimSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saved only when the finger lifts. During a drag the service gets every
                // intermediate value through onProgressChanged, but Prefs keeps the last released
                // one.
                Prefs.putInt(SettingActivity.this, "dim", seekBar.getProgress());

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {


            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 通知服务更改屏幕变暗程度
                Intent intent = new Intent("com.popularapp.colorfilter.service.color");
                // Uses the same command 4 as the opacity bar. The service tells them apart by the
                // extra key, "dim_data" here and "data" there.
                intent.putExtra("command", 4);
                intent.putExtra("dim_data", progress);
                sendBroadcast(intent);
                dimText.setText(progress + "%");
            }
        });
    }

    /**
     * Shows either the "reminder off" text or the start/end row, based on "alarm_enable". The
     * labels use the preformatted strings saved by saveAlarmStart and saveAlarmEnd.
     */
    private void initAlarm() {
        boolean enable = Prefs.getBoolean(this, "alarm_enable", false);
        alarmSwitch.setChecked(enable);
        // 从sp里面获取存储的时间
        String startTime = Prefs.getString(this, "alarm_start", "");
        String endTime = Prefs.getString(this, "alarm_end", "");
        if (enable) {
            reminderOffText.setVisibility(View.GONE);
            reminderOnLayout.setVisibility(View.VISIBLE);
            alarmStartText.setText(getString(R.string.on) + " " + startTime);// 打开
            // 关闭
            alarmEndText.setText(getString(R.string.off) + " " + endTime);
        } else {
            reminderOffText.setVisibility(View.VISIBLE);
            reminderOnLayout.setVisibility(View.GONE);
        }

        // Registered after setChecked, so restoring the saved state does not reschedule anything.
        // Only a user change, or tv_reminder_off toggling the switch, reaches this code.
        alarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.putBoolean(SettingActivity.this, "alarm_enable", isChecked);
                if (isChecked) {
                    // 打开了定时提醒
                    // 如果是第一次打开，设置默认时间
                    String startTime = Prefs.getString(SettingActivity.this, "alarm_start", "");
                    String endTime =
                            Prefs.getString(SettingActivity.this, "alarm_end", "");

                    // 打开
                    if (TextUtils.isEmpty(startTime)) {
                        // 设置默认时间
                        startTime = getString(R.string.on);
                        // 修改ui
                        alarmStartText.setText(startTime + " "
                                + formatTime12h(22, 0));// 打开

                        // 开始过滤器
                        ReminderScheduler.scheduleReminder(SettingActivity.this,
                                ReminderScheduler.TYPE_FILTER_ON, 22, 0);
                        // On the first enable, the start defaults to 22:00. The label reads "10:00
                        // PM", the reminder is scheduled, and the time is saved so the picker
                        // later opens at 22:00.
                        saveAlarmStart(22, 0);
                    } else {
                        alarmStartText.setText(getString(R.string.on) + " " + startTime);// 打开
                    }

                    // The end defaults to 07:00, shown as "7:00 AM". When a time is already saved,
                    // only the label is restored and no new reminder is scheduled here.
                    if (TextUtils.isEmpty(endTime)) {
                        // 设置默认时间
                        endTime = getString(R.string.off);
                        // 修改ui
                        alarmEndText.setText(endTime + " " + formatTime12h(7, 0));

                        ReminderScheduler.scheduleReminder(SettingActivity.this,
                                ReminderScheduler.TYPE_FILTER_OFF, 7, 0);
                        saveAlarmEnd(7, 0);
                    } else {
                        alarmEndText.setText(getString(R.string.off) + " " + endTime);
                    }

                    reminderOffText.setVisibility(View.GONE);
                    reminderOnLayout.setVisibility(View.VISIBLE);

                } else {
                    reminderOffText.setVisibility(View.VISIBLE);
                    reminderOnLayout.setVisibility(View.GONE);
                }

            }
        });

    }

    /**
     * Stores the time twice. The "alarm_start" string is for labels, and the hour and minute ints
     * seed pickAlarmTime. For 22:00 it writes "10:00 PM", 22 and 0.
     */
    private void saveAlarmStart(int hourOfDay, int minute) {
        Prefs.putString(this, "alarm_start", formatTime12h(hourOfDay, minute));

        // 更新时间
        Prefs.putInt(this, "alarm_start_h", hourOfDay);
        Prefs.putInt(this, "alarm_start_m", minute);
    }

    private void saveAlarmEnd(int hourOfDay, int minute) {
        Prefs.putString(this, "alarm_end", formatTime12h(hourOfDay, minute));

        Prefs.putInt(this, "alarm_end_h", hourOfDay);
        Prefs.putInt(this, "alarm_end_m", minute);
    }

    /**
     * The label is "Version " + versionName + the optional "version" key from
     * assets/config.properties, with no separator. With versionName 1.2 and channel "b" it reads
     * "Version 1.2b". Without the asset, the IOException is logged and the channel stays empty.
     */
    private void showVersion() {
        try {
            Properties prop = new Properties();
            try (InputStream in = this.getAssets().open("config.properties")) {
                prop.load(in);
            } catch (IOException e) {
                e.printStackTrace();
            }

            String channel = "";// 渠道
            if (prop.containsKey("version")) {
                channel = prop.getProperty("version");
            }
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;
            String version = "Version " + versionName + channel;
            versionText.setText(version);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Error e) {
            e.printStackTrace();
        }

    }

    /**
     * The always-show-notification switch defaults to on. Its listener is attached after
     * setChecked, so restoring the state sends nothing.
     */
    private void initNotification() {
        notifSwitch.setChecked(Prefs.getBoolean(this, "always_show_notif", true));
        notifSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.putBoolean(SettingActivity.this, "always_show_notif", isChecked);
                // Switching the notification off while "filter_on" is false sends FilterService
                // command 2. When the filter is running, nothing is sent.
                if (!isChecked) {
                    if (!Prefs.getBoolean(SettingActivity.this, "filter_on", true)) {
                        Intent intent = new Intent(SettingActivity.this, FilterService.class);
                        intent.putExtra("command", 2);
                        startService(intent);
                    }
                }
            }
        });

        if (Prefs.getBoolean(this, "filter_on", true)) {
            navOnOffText.setText(getString(R.string.on));
        } else {
            navOnOffText.setText(getString(R.string.off));
        }

        // 不支持时隐藏权限入口
        if (!RomUtils.hasPermissionEntry(this)) {
            permissionLayout.setVisibility(View.GONE);
        }


        // The permission-alert drawer entry stays visible only for manufacturers that
        // DeviceUtils.needsPermissionAlert accepts. showPermissionAlert shows it again for those.
        if (!DeviceUtils.needsPermissionAlert(Build.MANUFACTURER)) {
            permissionAlertLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 查询权限的系统弹框开关
     */
    private void showPermissionAlert() {
        if (DeviceUtils.needsPermissionAlert(Build.MANUFACTURER)) {
            permissionAlertLayout.setVisibility(View.VISIBLE);
            boolean isDialog = false;
            boolean isWebDialog = false;
            String webUrl = "";
            String enterText = "";
            String messageText = "";

            // Upper-casing makes the manufacturer match case-insensitive. If neither string
            // matches, the message and button text stay empty, and the positive button only
            // updates the preference.
            String manufacturer = android.os.Build.MANUFACTURER.toUpperCase();
            if (TextUtils.equals(manufacturer, "MEIZU")) {
                isDialog = true;
                isWebDialog = true;
                messageText = getString(R.string.tip_meizu_permission);
                enterText = getString(R.string.get_to_know);
                webUrl = "http://help.example/permission_guid/permission_guid_meizu.html";
            }
            if (TextUtils.equals(manufacturer, "XIAOMI")) {
                isDialog = true;
                isWebDialog = false;
                webUrl = "http://help.example/permission_guid/permission_guid_xiaomi.html";
                messageText = getString(R.string.tip_xiaomi_permission);
                enterText = getString(R.string.setup);
            }
            // The dialog itself is built only when needsPermissionAlert accepts the manufacturer.
            // Otherwise the method does nothing.
            CustomDialog.Builder builder = new CustomDialog.Builder(this);
            builder.setMessage(messageText);
            builder.setNegativeButton(getString(R.string.later),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Prefs.putBoolean(SettingActivity.this, "show_alert_permission", true);
                        }
                    });
            boolean finalIsWebDialog = isWebDialog;
            String finalWebUrl = webUrl;
            boolean finalIsDialog = isDialog;
            builder.setPositiveButton(enterText,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Prefs.putBoolean(SettingActivity.this, "show_alert_permission", false);
                            if (finalIsWebDialog) {
                                // 先跳转到网页
                                Uri uri = Uri.parse(finalWebUrl);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            } else if (finalIsDialog) {
                                // Same overlay-settings path as the drawer handlers. It opens
                                // system settings, starts the guide screen after 500 ms, and falls
                                // back to the web page when the intent fails.
                                try {
                                    Intent intent = new Intent(
                                            Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                    intent.setData(Uri.parse("package:"
                                            + getPackageName()));
                                    startActivity(intent);
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent(SettingActivity.this,
                                                    DrawPermissionGuideActivity.class);
                                            startActivity(intent);
                                        }
                                    }, 500);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // 先跳转到网页
                                    Uri uri = Uri.parse(finalWebUrl);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                }
                            }
                        }
                    });
            builder.create().show();
        }

    }

    /**
     * Keeps filterSwitch and navSwitch in step. Each listener sets the other switch, and because
     * setChecked does not call the listener when the state is unchanged, the mirroring stops after
     * one round.
     */
    private void initFilterSwitch() {

        // Installs an empty FilterService.FilterListener, replacing any listener an earlier screen
        // set in the static field.
        FilterService.listener = new FilterService.FilterListener() {
        };

        // The initial state comes from AppUtils.isFilterOn and is applied before any listener
        // exists, so no command is sent on start-up.
        if (AppUtils.isFilterOn(this)) {
            filterSwitch.setChecked(true);
            navSwitch.setChecked(true);
        } else {
            filterSwitch.setChecked(false);
            navSwitch.setChecked(false);
        }

        filterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking navSwitch here runs its listener synchronously, before this one sends
                // anything. One user toggle therefore runs both listeners, and each one starts the
                // service and calls setFilterOn.
                navSwitch.setChecked(isChecked);
                filterSwitch.setEnabled(false);
                filterSwitch.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        filterSwitch.setEnabled(true);
                    }
                }, clickInterval);

                Intent intent = new Intent(SettingActivity.this, FilterService.class);
                // Start command 3 is sent only when the "filter_on" preference is false, so a
                // filter that is already running is not started twice. Stop command 2 is sent
                // unconditionally.
                if (isChecked) {
                    // 开启过滤器，先查询过滤器是否已经打开，如果打开了，就不进行处理
                    if (!Prefs.getBoolean(SettingActivity.this, "filter_on", false)) {
                        intent.putExtra("command", 3);
                        navOnOffText.setText(getString(R.string.on));
                        startService(intent);
                    }
                } else {
                    // 关闭过滤器
                    intent.putExtra("command", 2);
                    navOnOffText.setText(getString(R.string.off));
                    startService(intent);
                }
                // 修改状态
                AppUtils.setFilterOn(SettingActivity.this, isChecked);

                // Turning the filter off also clears a running pause through resumeFilter, so the
                // pause label and icon return to their idle state.
                if (!isChecked) {
                    // 取消暂停
                    resumeFilter();
                }
            }
        });

        // Drawer copy of the filter switch. It sends the same commands as filterSwitch but does
        // not update navOnOffText.
        navSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                filterSwitch.setChecked(isChecked);

                navSwitch.setEnabled(false);
                navSwitch.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        navSwitch.setEnabled(true);
                    }
                }, clickInterval);
                Intent intent = new Intent(SettingActivity.this, FilterService.class);
                if (isChecked) {
                    // 开启过滤器
                    if (!Prefs.getBoolean(SettingActivity.this, "filter_on", false)) {
                        intent.putExtra("command", 3);
                        startService(intent);
                    }
                } else {
                    // 关闭过滤器
                    intent.putExtra("command", 2);
                    startService(intent);
                }

                AppUtils.setFilterOn(SettingActivity.this, isChecked);

                if (!isChecked) {
                    // 取消暂停

                    resumeFilter();
                }

            }
        });
    }

    /**
     * Acts only while a pause is active, that is when pauseValue is not 60. It then broadcasts
     * command 10 and restores the pause label and icon.
     */
    private void resumeFilter() {

        if (pauseValue != pauseOffValue) {
            Intent intent2 = new Intent("com.popularapp.colorfilter.service.color");
            intent2.putExtra("command", 10);
            sendBroadcast(intent2);

            pauseText.setText(getString(R.string.tip_pause));
            pauseIcon.setImageResource(R.drawable.pause);
        }
    }

    /**
     * Rebuilds the colour row from scratch with one oval per entry in ViewIds.ids. Only the oval
     * at index selected is checked.
     */
    private void updateColorChooser(int selected) {
        int layoutWidth = colorChooserLayout.getWidth();// 总的宽度
        int length = ViewIds.ids.length;
        // The width is split evenly. With 720 px and 8 ids, each item is 90 px, and the oval also
        // gets (int)(90 / 1.08) = 83. The result is 0 when the row has not been laid out yet.
        int itemSize = layoutWidth / length;
        ViewGroup.LayoutParams layoutParams =
                new ViewGroup.LayoutParams(itemSize, itemSize);
        // Old items are removed first, because this method runs on every focus gain and after
        // every colour click.
        colorChooserLayout.removeAllViews();
        LayoutInflater inflater = getLayoutInflater();
        for (int i = 0; i < length; i++) {
            RelativeLayout view =
                    (RelativeLayout) inflater.inflate(R.layout.item_color_chooser, null);
            LinearLayout ovalViewLayout =
                    view.findViewById(R.id.ly_oval);
            OvalView ovalView =
                    new OvalView(this, getResources().getColor(ViewIds.ids[i]), itemSize, (int) (itemSize / 1.08f));
            ovalView.setLayoutParams(layoutParams);
            if (i == selected) {
                ovalView.setChecked(true);
            }
            ovalViewLayout.addView(ovalView);
            colorChooserLayout.addView(view);
            // A per-iteration copy of i, because the anonymous listener can capture only an
            // effectively final local.
            int index = i;
            ovalView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Saves and broadcasts the colour first, then rebuilds the row so the new
                    // choice shows as checked.
                    saveFilterColor(index);
                    updateColorChooser(index);
                    // Picking a colour while the filter is off checks filterSwitch. That runs its
                    // listener, which turns the filter on through the service.
                    if (!filterSwitch.isChecked()) {
                        filterSwitch.setChecked(true);
                    }

                    // 取消暂停

                    resumeFilter();
                }
            });
        }
    }

    /**
     * Only the index into ViewIds.ids is stored. Command 5 tells the service to re-read
     * "filter_color".
     */
    private void saveFilterColor(int which) {
        Prefs.putInt(this, "filter_color", which);
        Intent intent = new Intent("com.popularapp.colorfilter.service.color");
        intent.putExtra("command", 5);
        sendBroadcast(intent);
    }

    /**
     * The opacity bar runs from 0 to 80 and starts at the saved value or Prefs.defaultCapacity. As
     * with the dim bar, the listener comes after setProgress.
     */
    private void initCapacity() {
        int capacity = Prefs.getInt(this, "filter_capacity", Prefs.defaultCapacity);
        capacitySeekBar.setMax(80);
        capacitySeekBar.setProgress(capacity);
        capacityText.setText(capacity + "%");
        capacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saved only on release. Live values reach the service as command 4 with the
                // "data" extra while dragging.
                Prefs.putInt(SettingActivity.this, "filter_capacity", seekBar.getProgress());

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 通知服务更改颜色透明度
                Intent intent = new Intent("com.popularapp.colorfilter.service.color");
                intent.putExtra("command", 4);
                intent.putExtra("data", progress);
                sendBroadcast(intent);
                capacityText.setText(progress + "%");
            }
        });

    }

    /**
     * Binds the toolbar as the action bar, with a drawer toggle whose open and close descriptions
     * both use app_name.
     */
    private void initToolbar() {
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerToggle =
                new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name,
                        R.string.app_name);
        // syncState makes the toggle icon match the drawer's current state. The toggle is then
        // registered as the drawer listener so it follows later slides.
        drawerToggle.syncState();
        drawerLayout.setDrawerListener(drawerToggle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * The colour row is built here, on focus gain, rather than in initData, because
     * colorChooserLayout.getWidth() is 0 until layout has run. "filter_color" defaults to index 1.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // 更新颜色
            updateColorChooser(Prefs.getInt(this, "filter_color", 1));
        }

        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_alarm_start:
                // 弹出滚轮出来，选择小时和分钟
                pickAlarmTime(alarmStartText, ReminderScheduler.TYPE_FILTER_ON);
                break;
            case R.id.ib_help: {
                Intent intent = new Intent(this, HelpActivity.class);
                intent.putExtra("show_first_tag", true);
                startActivity(intent);
            }
            break;
            case R.id.tv_alarm_end:
                // 弹出滚轮出来，选择小时和分钟
                pickAlarmTime(alarmEndText, ReminderScheduler.TYPE_FILTER_OFF);
                break;
            case R.id.tv_reminder_off:
                // The "reminder off" text acts as an enable button. Flipping alarmSwitch runs its
                // listener, which fills in defaults and shows the time row.
                alarmSwitch.setChecked(!alarmSwitch.isChecked());
                break;
            // 手电筒: the first tap opens the camera with the torch on, the second releases it.
            case R.id.btn_light:
                // The first tap opens the camera and turns the torch on. If anything throws,
                // flashOn stays false and the label is unchanged.
                if (flashOn) {
                    releaseCamera();
                    lightButton.setText(getString(R.string.on));
                } else {
                    try {
                        camera = Camera.open();
                        cameraParams = camera.getParameters();
                        cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(cameraParams);
                        camera.setPreviewDisplay(surfaceHolder);
                        camera.startPreview();
                        flashOn = true;
                        lightButton.setText(getString(R.string.off));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.ly_pause:
            case R.id.ly_nav_pause:
                // 如果过滤器已经打开再计算
                if (AppUtils.isFilterOn(this)) {
                    // Only acts while the filter is on. When no pause is active, it sets
                    // "filter_pause", sends service command 8 and broadcasts command 9. The
                    // countdown label is then updated by commandReceiver's case 8.
                    if (pauseValue == pauseOffValue) {
                        // 开始计时
                        Prefs.putBoolean(this, "filter_pause", true);

                        Intent intent = new Intent(this, FilterService.class);
                        intent.putExtra("command", 8);
                        startService(intent);

                        Intent intent2 = new Intent("com.popularapp.colorfilter.service.color");
                        intent2.putExtra("command", 9);
                        sendBroadcast(intent2);

                        // Only the icon changes here. pauseText still shows the idle text until
                        // the first command 8 broadcast arrives with a remaining count.
                        pauseIcon.setImageResource(R.drawable.play);
                    } else {
                        // 取消暂停

                        pauseText.setText(getString(R.string.tip_pause));
                        pauseIcon.setImageResource(R.drawable.pause);
                        Intent intent2 = new Intent("com.popularapp.colorfilter.service.color");
                        intent2.putExtra("command", 10);
                        sendBroadcast(intent2);
                    }
                    drawerLayout.closeDrawers();
                }
                break;

            case R.id.ly_turn:
                // turnLayout is blocked for clickInterval. Flipping navSwitch then cascades to
                // filterSwitch through the mirrored listeners, which send the start or stop
                // command.
                turnLayout.setClickable(false);
                turnLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        turnLayout.setClickable(true);
                    }
                }, clickInterval);
                if (navSwitch.isChecked()) {
                    navSwitch.setChecked(false);
                } else {
                    navSwitch.setChecked(true);
                }
                break;
            case R.id.ly_permission: {
                drawerLayout.closeDrawers();
                // 显示弹框
                RomUtils.getInstance().showPermissionDialog(this);
            }
            break;
            case R.id.ly_permission_alert: {
                drawerLayout.closeDrawers();
                showPermissionAlert();
            }
            break;
            case R.id.ly_always_show_notifi:
                notifSwitch.setChecked(!notifSwitch.isChecked());
                break;
            case R.id.ly_instruction: {
                // Cleared so that onDestroy, if this activity is destroyed while the help screen
                // is open, does not kill the process. The 100 ms delay lets the drawer start
                // closing first.
                killProcessOnDestroy = false;
                drawerLayout.closeDrawers();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(SettingActivity.this, HelpActivity.class);
                        intent.putExtra("show_first_tag", false);
                        startActivity(intent);
                    }
                }, 100);
            }
            break;

            case R.id.ly_share: {
                AppUtils.shareText(this, getString(R.string.share_title),
                        this.getString(R.string.share_content)
                                + "https://app-link.example/download");
                drawerLayout.closeDrawers();
            }
            break;
            case R.id.ly_feedback:
                FeedbackUtils.sendFeedback(this);
                drawerLayout.closeDrawers();
                break;
            case R.id.ly_language: {
                // 显示语言弹框
                int index = Prefs.getInt(this, "language_index", -1);
                // The dialog opens with the saved "language_index" checked, or nothing checked
                // when none is saved (-1). A failure while building it is logged, and the drawer
                // still closes.
                try {
                    CustomDialog.Builder builder = new CustomDialog.Builder(this);
                    builder.setSingleChoiceItems(LanguageUtil.languageNames, index,
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, int which) {
                                    LanguageUtil.setAppLocale(SettingActivity.this, which);
                                    // The screen restarts itself to apply the new locale. finish()
                                    // would otherwise reach onDestroy with the kill flag set and
                                    // end the process, taking the new instance with it.
                                    killProcessOnDestroy = false;
                                    dialog.dismiss();
                                    // 重启当前activity

                                    SettingActivity.this.finish();
                                    Intent intent =
                                            new Intent(SettingActivity.this, SettingActivity.class);
                                    SettingActivity.this.startActivity(intent);

                                    // Asks AppUtils to keep the filter service running across the
                                    // restart.
                                    AppUtils.ensureFilterService(SettingActivity.this);
                                }
                            });
                    builder.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                drawerLayout.closeDrawers();
            }
            break;
            case R.id.ly_setting:
                // exitToSystemSettings suppresses the interstitial in onDestroy, and clearing the
                // kill flag keeps the process alive for SystemSettingActivity after finish().
                exitToSystemSettings = true;

                killProcessOnDestroy = false;
                Intent intent = new Intent(this, SystemSettingActivity.class);
                startActivity(intent);
                finish();

                drawerLayout.closeDrawers();
                break;
            default:
                break;
        }
    }

    /**
     * Reads the system feature flag only. initData uses the result to turn the torch off on
     * devices without a flash.
     */
    public Boolean hasFlashFeature() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Safe to call repeatedly. Preview, release and flashOn are reset only when a camera is held,
     * and any exception from the camera is logged and swallowed.
     */
    public void releaseCamera() {
        Log.d("Function", "releaseCamera");
        try {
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

    /**
     * Set only by the system-settings entry. It stops onDestroy and the back key from showing an
     * interstitial on that exit.
     */
    private boolean exitToSystemSettings = false;

    private boolean fromTag = false;
    /**
     * Extra key read in initData. A true value marks an internal launch, which skips the start-up
     * checks.
     */
    public static String fromTagKey = "tag_from";
    /**
     * Keeps the switches and pause label in step with changes made outside this screen. Setting a
     * switch here runs its listener, which sends the matching service command.
     */
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int command = intent.getIntExtra("command", 0);
            switch (command) {
                case 3:
                    if (filterSwitch != null && navSwitch != null) {
                        filterSwitch.setChecked(true);
                        navSwitch.setChecked(true);
                    }
                    break;
                case 2:
                    if (filterSwitch != null && navSwitch != null) {
                        filterSwitch.setChecked(false);
                        navSwitch.setChecked(false);
                    }
                    break;
                // data is a count of seconds. 0 ends the pause and restores the idle label, icon
                // and sentinel. Any other value is shown through formatMinutes, so 125 reads
                // "02:05". A missing extra defaults to 60, the idle sentinel.
                case 8:
                    int value = intent.getIntExtra("data", pauseOffValue);
                    pauseValue = value;
                    if (value == 0) {
                        pauseText.setText(getString(R.string.tip_pause));
                        pauseIcon.setImageResource(R.drawable.pause);
                        pauseValue = pauseOffValue;
                    } else {
                        pauseText.setText(formatMinutes(value));
                    }

                    break;
            }
        }
    };
    /**
     * While true, onDestroy kills the whole process. Help, language and system-settings navigation
     * clear it first so the process survives the finish.
     */
    private boolean killProcessOnDestroy = true;

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent() calls in onResume see the extras of the intent that
        // reused this activity.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        if (flashLightEnabled && getIntent().getBooleanExtra("tag_light", false)) {
        }
        super.onResume();
        // The native ad for the drawer is fetched on every resume and rendered only when one is
        // returned.
        filterAd = NativeAdManager.getInstance(AdConfig.getPromoteProvider()).getAd(this);
        if (filterAd != null) {
            showNavAd(filterAd);
        }
    }

    @Override
    protected void onPause() {
        // The camera is released whenever the screen leaves the foreground, so the torch is never
        // left on in the background. The button label goes back to "on".
        if (flashLightEnabled) {
            // 释放相机
            releaseCamera();
            lightButton.setText(getString(R.string.on));
        }
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        finished = true;
        FilterService.settingScreenOpen = false;

        if (flashLightEnabled) {
            releaseCamera();
        }
        // The interstitial is attempted before the receiver is unregistered and before any process
        // kill.
        if (!exitToSystemSettings) {
            showInterstitialAd();
            Log.i("SettingLog", "展示全屏广告");
        }
        try {
            unregisterReceiver(commandReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Ends the process right after the screen closes. super.onDestroy is reached only when the
        // flag was cleared.
        if (killProcessOnDestroy) {
            Log.i("SettingLog", "杀死了进程");
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key repeats the onDestroy cleanup here because killProcess ends the process at
        // once, so onDestroy and the return below are never reached.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finished = true;
            FilterService.settingScreenOpen = false;

            if (flashLightEnabled) {
                releaseCamera();
            }
            if (!exitToSystemSettings) {
                showInterstitialAd();
                Log.i("SettingLog", "展示全屏广告");
            }
            try {
                unregisterReceiver(commandReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }

            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Override of the base activity's native-ad hook. It renders into the settings card, and the
     * second ad card is hidden only when a valid ad arrives.
     */
    @Override
    protected void loadNativeAd(NativeAdHolder adHolder) {
        adCard.setVisibility(View.GONE);
        if (NativeAdUtil.hasValidAd(adHolder)) {
            admobCard.setVisibility(View.GONE);
            final NativeAd nativeAd = adHolder.nativeAd;
            // 返回的ad可以开始render
            if (adCoverImage != null) {
                dimLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs after layout so dimLayout has a width. The ad width is that width
                        // minus 32 dp, so with 360 px and a density of 2 it is 296 px.
                        int width = dimLayout.getWidth() - AppUtils.dpToPx(SettingActivity.this, 32.0F);
                        NativeAdUtil.bindNativeAd(SettingActivity.this, nativeAd, adCard, adIconImage, adCoverImage,
                                adButton, adTitleText, width, AppUtils.dpToPx(SettingActivity.this, 36.0F));
                    }
                });
            }
        }
    }

    /**
     * Renders the drawer ad through the same NativeAdUtil binder. Its width comes from navBgImage
     * after layout, and it has no icon view and passes 0 for the last size.
     */
    protected void showNavAd(NativeAdHolder adHolder) {
        navAdLayout.setVisibility(View.GONE);
        if (NativeAdUtil.hasValidAd(adHolder)) {
            final NativeAd nativeAd = adHolder.nativeAd;
            // 返回的ad可以开始render
            if (navBgImage != null) {
                navBgImage.post(new Runnable() {
                    @Override
                    public void run() {
                        NativeAdUtil.bindNativeAd(SettingActivity.this, nativeAd, navAdLayout, null, navAdCover,
                                navAdButton, navAdTitle, navBgImage.getWidth(), 0);
                    }
                });
            }
        }
    }

    /**
     * Splits a seconds count into zero-padded minutes and seconds: 61 gives "01:01" and 3600 gives
     * "60:00".
     */
    private String formatMinutes(int seconds) {
        long minutes = seconds / 60;
        long remainder = seconds % 60;
        return String.format("%02d", minutes) + ":" + String.format("%02d", remainder);
    }

    /**
     * Converts a 24-hour time into a 12-hour label. 22:00 gives "10:00 PM", 12:05 gives "12:05 PM"
     * and 7:00 gives "7:00 AM". An hour of 0 stays 0, so 0:30 gives "0:30 AM".
     */
    private String formatTime12h(int hourOfDay, int minute) {
        boolean isPm;
        int hour;
        if (hourOfDay >= 12) {
            isPm = true;
            if (hourOfDay == 12) {
                hour = hourOfDay;
            } else {
                hour = hourOfDay - 12;
            }
        } else {
            isPm = false;
            hour = hourOfDay;
        }

        return String.valueOf(hour) + ":" + String.format("%02d", minute)
                + (isPm ? " PM" : " AM");
    }

    /**
     * type picks the slot. ReminderScheduler.TYPE_FILTER_ON is the start ("on") time and
     * ReminderScheduler.TYPE_FILTER_OFF the end ("off") time. The picker is seeded from the saved
     * hour and minute, or 0:00 if nothing was saved yet.
     */
    private void pickAlarmTime(final TextView textView, final int type) {

        // 读取已保存的时间
        int h = 0;
        int m = 0;
        // Only TYPE_FILTER_ON reads the start keys. Every other type reads the end keys.
        if (type == ReminderScheduler.TYPE_FILTER_ON) {
            h = Prefs.getInt(this, "alarm_start_h", 0);
            m = Prefs.getInt(this, "alarm_start_m", 0);
        } else {
            h = Prefs.getInt(this, "alarm_end_h", 0);
            m = Prefs.getInt(this, "alarm_end_m", 0);
        }
        // The Calendar only round-trips the saved hour and minute. cal.get returns the same values
        // that were set.
        Calendar cal = Calendar.getInstance();

        cal.set(Calendar.MINUTE, m);
        cal.set(Calendar.HOUR_OF_DAY, h);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // is24HourView is false, so the picker shows AM/PM, matching formatTime12h.
        TimePickerDialog dialog =
                new TimePickerDialog(this, R.style.timePicker,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                                // 触发两次
                                if (System.currentTimeMillis() - lastTimePickerTime >= debounceMs) {

                                    // onTimeSet can fire twice for one pick. The second call
                                    // within debounceMs of an accepted one is dropped, so the
                                    // reminder is scheduled and saved once.
                                    lastTimePickerTime = System.currentTimeMillis();

                                    // 开始一个定时任务
                                    String text = "";
                                    if (type == ReminderScheduler.TYPE_FILTER_ON) {
                                        text = getString(R.string.on);
                                    } else {
                                        text = getString(R.string.off);
                                    }
                                    textView.setText(text + " "
                                            + formatTime12h(hourOfDay, minute));
                                    Log.i("SettingLog", "设置的时间为" + formatTime12h(hourOfDay, minute));
                                    // The reminder is scheduled with the raw 24-hour values. Only
                                    // the label and the saved string use the 12-hour form.
                                    ReminderScheduler.scheduleReminder(SettingActivity.this, type,
                                            hourOfDay, minute);
                                    // 存储时间值,为了下次弹框时可以同步
                                    if (type == ReminderScheduler.TYPE_FILTER_ON) {
                                        saveAlarmStart(hourOfDay, minute);
                                    } else if (type == ReminderScheduler.TYPE_FILTER_OFF) {
                                        saveAlarmEnd(hourOfDay, minute);
                                    }
                                }
                            }
                        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });

        dialog.show();
    }

    /**
     * These are the interstitial rules. No ad is shown on the first-use day. On the first eligible
     * exit of a new day the count restarts at 1. A second ad on the same day needs more than one
     * hour since the last one and a count below 2, so there are at most two per day. The time and
     * count are written only when InterstitialAdManager's show returns true, so a call that returns
     * false leaves the next exit free to try again.
     */
    private void showInterstitialAd() {
        // Example: the first ad today at 09:00 stores a count of 1. An exit at 09:40 is within the
        // hour and is skipped. An exit at 10:05 shows an ad and stores 2, and later exits that day
        // show none.
        long firstUseTime = Prefs.getLong(this, "first_use_time", 0L);
        long lastTime = Prefs.getLong(this, "last_ad_time", 0L);
        long currentTime = System.currentTimeMillis();
        if (!AppUtils.isSameDay(firstUseTime, currentTime)) {
            // 如果不是在当天安装的，展示广告
            // 收集次数
            int showAdCount = Prefs.getInt(this, "ad_show_count", 0);
            if (!AppUtils.isSameDay(lastTime, currentTime)) {
                // 如果距离最后一次点击不是同一天，表示刚开始
                if (InterstitialAdManager.getInstance().show(this)) {
                    Prefs.putLong(this, "last_ad_time", currentTime);
                    Prefs.putInt(this, "ad_show_count", 1);
                }
            } else {
                // 如果是同一天的，判断是否距离上次已经有1小时
                if (currentTime - lastTime > 60 * 60 * 1000L && showAdCount < 2) {
                    // 已经过了1小时
                    // 显示一次广告
                    if (InterstitialAdManager.getInstance().show(this)) {
                        Prefs.putLong(this, "last_ad_time", currentTime);
                        Prefs.putInt(this, "ad_show_count", 2);
                    }
                }
            }
        }
    }

    /**
     * 引导用户设置永久开启权限
     */
    private LinearLayout permissionLayout;

    private LinearLayout languageLayout;
    private LinearLayout settingLayout;

    private LinearLayout permissionAlertLayout;

    /**
     * Runs on a normal launch only. RomUtils decides whether the permission dialog is needed, and
     * the same dialog can be opened from the drawer's permission entry.
     */
    private void checkPermissionOnStart() {
        // 获取用户状态，如果不是永久的，弹框
        if (RomUtils.getInstance().needsPermissionDialog(this)) {
            RomUtils.getInstance().showPermissionDialog(this);
        }
    }
}

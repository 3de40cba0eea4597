/*
 * Base class for the Robolectric tests. Every test starts from reset static state, and helpers
 * launch SettingActivity, drain the main looper, deliver started service intents to one
 * FilterService, read its foreground notification and overlay window, and block System.exit.
 * allowExit runs after each test so that a blocked exit never carries into the next.
 */
package com.rallalor.live;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import com.cc.promote.InterstitialAdManager;
import com.cc.promote.ads.NativeAdManager;
import com.rallalor.live.common.AdConfig;
import com.rallalor.live.service.FilterService;
import com.rallalor.live.ui.SettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android joins it: the launcher starts SettingActivity, and the service intents
 * it starts are run in a FilterService that Robolectric builds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {
    /**
     * The Robolectric application, fetched again before every test.
     */
    protected Application app;
    protected ActivityController<SettingActivity> screen;
    /**
     * null at the start of each test, since JUnit makes a new instance per test; it is built on
     * the first runService call and reused after that.
     */
    protected ServiceController<FilterService> service;

    @Before
    public void resetApp() {
        app = RuntimeEnvironment.getApplication();
        // Declares a camera flash on the device, so code that checks this feature finds it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // The app keeps these in static fields, which outlive one test in the same class loader.
        SettingActivity.flashLightEnabled = true;
        FilterService.flashOn = false;
        ReflectionHelpers.setStaticField(AdConfig.class, "facebookInstalled", -1);
        NativeAdManager.getInstance(AdConfig.getPromoteProvider()).offer(null);
        // Each test starts with setShows(false), and tests that need an interstitial turn it on
        // themselves.
        InterstitialAdManager.getInstance().setShows(false);
    }

    @After
    public void allowExit() {
        // Runs even when a test fails between stopExit and the finally block in back().
        System.setSecurityManager(null);
    }

    protected SettingActivity startScreen() {
        // Uses the package manager's launch intent, so the activity sees the same intent a
        // launcher start gives it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        screen = Robolectric.buildActivity(SettingActivity.class, launch).setup();
        // Focus is granted and then the looper drained, so work posted on focus runs before the
        // test looks.
        screen.windowFocusChanged(true);
        idle();
        return screen.get();
    }

    protected void idle() {
        // Runs every task now due on the main looper; delayed tasks wait until the clock moves.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void click(int id) {
        screen.get().findViewById(id).performClick();
        idle();
    }

    protected static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs every service intent started so far, and those they start, in one FilterService. */
    protected FilterService runService() {
        if (service == null) {
            service = Robolectric.buildService(FilterService.class).create();
        }
        idle();
        Intent intent;
        // The queue is read again after each run, so intents the service starts while handling are
        // run too; intents for other services are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(FilterService.class.getName())) {
                service.withIntent(intent).startCommand(0, 0);
                idle();
            }
        }
        return service.get();
    }

    /** The service's foreground notification as it is drawn. */
    protected View notificationView(FilterService filterService) {
        Notification notification = shadowOf(filterService).getLastForegroundNotification();
        // Throws NullPointerException if the service never went to the foreground.
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    /** The overlay window that FilterService added, or null. */
    protected View overlay() {
        WindowManager wm = (WindowManager) app.getSystemService(Application.WINDOW_SERVICE);
        // The overlay is found by its containing view_main, and the first match wins.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (view.findViewById(R.id.view_main) != null) {
                return view;
            }
        }
        return null;
    }

    /** Makes System.exit throw, so that a test can go on past the app's exit. */
    protected static void stopExit() {
        System.setSecurityManager(new SecurityManager() {
            // Left empty, so every other permission check passes, including removing this manager.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // back() returns this message, for example "exit 0".
                throw new SecurityException("exit " + status);
            }
        });
    }
}

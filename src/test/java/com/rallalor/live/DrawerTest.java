/*
 * Robolectric checks of the settings screen's drawer and side features: the alarm schedule and its
 * reminder jobs, the language chooser, share and feedback, help, the system settings screen, the
 * overlay permission prompts and the rate dialog. Each test drives the screen through AppTest's
 * helpers. It then reads what the app left in Robolectric's shadows: the latest dialog, the queues
 * of started activities and services, scheduled alarms and jobs, and stored prefs. nextActivity
 * and nextService take intents off those queues, so each read consumes one, and the order of
 * clicks and reads within a test matters.
 */
package com.rallalor.live;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.rallalor.live.prefs.Prefs;
import com.rallalor.live.service.CheckJobService;
import com.rallalor.live.service.FilterService;
import com.rallalor.live.ui.DrawPermissionGuideActivity;
import com.rallalor.live.ui.HelpActivity;
import com.rallalor.live.ui.SettingActivity;
import com.rallalor.live.ui.SystemSettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerTest extends AppTest {
    /**
     * Action of the reminder broadcast. Its "type" extra picks the step: type 0 leads to
     * FilterService command 3, and type 1, sent for job 111, leads to command 2 with filter_on
     * cleared.
     */
    private static final String REMINDER = "com.rallalor.live.reminder.cycle";

    /**
     * Null when no dialog has been shown since the last ShadowDialog.reset. The cast fails if the
     * latest dialog is not a support AlertDialog.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the message view by the platform id, so it only works on dialogs built with a message;
     * the language chooser's list dialog has none.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Idling the main looper after the click lets the work the button posts run before the test
     * asserts on its effects.
     */
    private void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /**
     * Removes and returns the oldest started activity not yet read, or null when none is left.
     */
    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** The next intent started for FilterService. */
    private Intent nextService() {
        // Intents started for other service classes are taken off the queue and dropped, so a
        // later call never sees them. Null means the queue ran out with no FilterService intent.
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(FilterService.class.getName()));
        return intent;
    }

    private JobScheduler jobs() {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Test
    public void alarmSwitchSetsTheDefaultScheduleAndThePickerChangesIt() {
        // Turning the switch on with no stored times writes the default schedule: on at 22:00 and
        // off at 07:00, with two alarms and the jobs 110 and 111.
        SettingActivity activity = startScreen();
        click(R.id.switch_alarm);

        assertEquals("On 10:00 PM", text(activity, R.id.tv_alarm_start));
        assertEquals("Off 7:00 AM", text(activity, R.id.tv_alarm_end));
        assertEquals("10:00 PM", Prefs.getString(app, "alarm_start", ""));
        assertEquals(7, Prefs.getInt(app, "alarm_end_h", -1));
        assertEquals(2, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        assertNotNull(jobs().getPendingJob(110));
        assertNotNull(jobs().getPendingJob(111));

        click(R.id.tv_alarm_start);
        // updateTime sets 21:30 as if the user chose it, and the positive button hands that time
        // to the screen's listener.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(21, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("On 9:30 PM", text(activity, R.id.tv_alarm_start));
        // The new time is kept as hour and minute apart, while the label uses the 12-hour form, so
        // 21:30 shows as 9:30 PM.
        assertEquals(21, Prefs.getInt(app, "alarm_start_h", -1));
        assertEquals(30, Prefs.getInt(app, "alarm_start_m", -1));
        // There are still two alarms after the change, so picking a time replaces the start alarm
        // rather than adding a third.
        assertEquals(2, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
    }

    @Test
    public void reminderTurnsTheFilterOnAndOffWhileEnabledAndSchedulesTheNext() {
        // While alarm_enable is unset the reminder is ignored, and no FilterService intent is
        // started.
        app.sendBroadcast(new Intent(REMINDER).putExtra("type", 0));
        idle();
        assertNull(nextService());

        Prefs.putBoolean(app, "alarm_enable", true);
        app.sendBroadcast(new Intent(REMINDER).putExtra("type", 0));
        idle();
        // Once the alarm is enabled, type 0 sends command 3, and job 110 is pending again for the
        // next cycle.
        assertEquals(3, nextService().getIntExtra("command", 0));
        assertNotNull(jobs().getPendingJob(110));

        // The job that CheckJobService runs sends the reminder with type = job id - 110.
        JobParameters params = Shadow.newInstanceOf(JobParameters.class);
        // Shadow.newInstanceOf builds JobParameters without running its constructor, so the job id
        // is set by reflection; 111 − 110 gives type 1.
        ReflectionHelpers.setField(params, "jobId", 111);
        Robolectric.buildService(CheckJobService.class).create().get().onStartJob(params);
        idle();
        assertEquals(2, nextService().getIntExtra("command", 0));
        assertFalse(Prefs.getBoolean(app, "filter_on", true));
        assertNotNull(jobs().getPendingJob(111));
    }

    @Test
    public void languageChoiceIsAppliedAndTheScreenRestartsInIt() {
        startScreen();
        // The chooser lists 15 languages. Position 3 (id 3) is French: it is stored as
        // language_index 3 and applied to the app's configuration as "fr".
        click(R.id.ly_language);
        AlertDialog chooser = dialog();
        assertEquals(15, chooser.getListView().getAdapter().getCount());
        chooser.getListView().performItemClick(null, 3, 3);
        idle();

        assertEquals(3, Prefs.getInt(app, "language_index", -1));
        assertEquals("fr", app.getResources().getConfiguration().locale.getLanguage());
        // Applying a language finishes this screen, starts a new SettingActivity and sends
        // FilterService command 3.
        assertTrue(screen.get().isFinishing());
        assertEquals(SettingActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals(3, nextService().getIntExtra("command", 0));
        // The old screen is torn down before startScreen builds a fresh one, which then shows the
        // stored language by name.
        stopExit();
        screen.pause().stop().destroy();

        startScreen();
        assertEquals("Français", text(screen.get(), R.id.tv_default_lauguage));
    }

    @Test
    public void shareAndFeedbackSendTheirIntents() {
        startScreen();
        click(R.id.ly_share);
        // Share sends ACTION_SEND whose text ends with the download address. Feedback sends a
        // mailto ACTION_SENDTO whose subject starts with the app name and version.
        Intent share = nextActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://app-link.example/download"));

        click(R.id.ly_feedback);
        Intent mail = nextActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Screen Filter 1.0"));
    }

    @Test
    public void helpShowsItsFirstEntryOnlyFromTheHelpButton() {
        startScreen();
        click(R.id.ib_help);
        Intent fromButton = nextActivity();
        assertEquals(View.VISIBLE, Robolectric.buildActivity(HelpActivity.class, fromButton).setup().get()
                .findViewById(R.id.tv_help_first).getVisibility());

        click(R.id.ly_instruction);
        // Starting help from the drawer entry is not immediate. Moving the main looper clock on by
        // 100 ms lets that start run before the queue is read, and the activity it opens hides its
        // first entry.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent fromDrawer = nextActivity();
        assertEquals(HelpActivity.class.getName(), fromDrawer.getComponent().getClassName());
        assertEquals(View.GONE, Robolectric.buildActivity(HelpActivity.class, fromDrawer).setup().get()
                .findViewById(R.id.tv_help_first).getVisibility());
    }

    @Test
    public void settingsScreenStoresItsSwitchesAndReturnsToTheMainScreen() {
        // The filter is on, then off: "always show notification", never touched, keeps the notification.
        SwitchCompat filterSwitch = (SwitchCompat) startScreen().findViewById(R.id.filter_switch);
        filterSwitch.setChecked(true);
        runService();
        filterSwitch.setChecked(false);
        // The service from this second run is kept so that its notification can be read after the
        // screen is destroyed.
        FilterService filterService = runService();
        click(R.id.ly_setting);
        Intent settings = nextActivity();
        assertEquals(SystemSettingActivity.class.getName(), settings.getComponent().getClassName());
        stopExit();
        screen.pause().stop().destroy();

        // SystemSettingActivity is built from the very intent the drawer started, so it gets
        // whatever extras the screen put in.
        ActivityController<SystemSettingActivity> controller =
                Robolectric.buildActivity(SystemSettingActivity.class, settings).setup();
        ((SwitchCompat) controller.get().findViewById(R.id.switch_show_flash_light)).setChecked(false);
        // The flash-light switch writes show_flash_light false at once and broadcasts command 11
        // on the colour action. After idling, the service has redrawn its notification without the
        // flash button.
        assertFalse(Prefs.getBoolean(app, "show_flash_light", true));
        // getBroadcastIntents keeps every broadcast sent in this test in order, so the last one is
        // the one the switch sent.
        Intent redraw = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.popularapp.colorfilter.service.color", redraw.getAction());
        assertEquals(11, redraw.getIntExtra("command", 0));
        idle();
        assertEquals(View.GONE, notificationView(filterService).findViewById(R.id.flash).getVisibility());
        ((SwitchCompat) controller.get().findViewById(R.id.switch_show_notification)).setChecked(false);
        idle();
        // With the filter off, turning "always show notification" off leaves no notification
        // posted.
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        controller.get().onBackPressed();
        // Back from the system settings starts SettingActivity again instead of only finishing.
        assertEquals(SettingActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void permissionDialogOpensTheOverlaySettings() {
        // With overlay permission not granted, starting the screen shows the permission tip. Its
        // positive button opens the overlay settings for this app's own package.
        startScreen();
        AlertDialog dialog = dialog();
        assertEquals(app.getString(R.string.tip_permission), message(dialog));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        Intent settings = nextActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:com.rallalor.live", settings.getDataString());

        // The ly_permission row opens the same dialog again.
        click(R.id.ly_permission);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextActivity().getAction());

        ShadowSettings.setCanDrawOverlays(true);
        startScreen();
        // Once overlays are allowed, a freshly started screen hides the permission alert row.
        assertEquals(View.GONE, screen.get().findViewById(R.id.ly_permission_alert).getVisibility());
    }

    @Test
    public void xiaomiAndMeizuGetTheirGuides() {
        ShadowSettings.setCanDrawOverlays(true);
        ShadowBuild.setManufacturer("Xiaomi");
        // Overlay permission is granted, so the alert row and tip that still show come from the
        // manufacturer check alone.
        startScreen();
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.ly_permission_alert).getVisibility());
        assertEquals(app.getString(R.string.tip_xiaomi_permission), message(dialog()));
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        // Declining stores show_alert_permission as true.
        assertTrue(Prefs.getBoolean(app, "show_alert_permission", false));

        click(R.id.tv_nav_xiaomi);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextActivity().getAction());
        // The tv_nav_xiaomi guide opens the overlay settings first and DrawPermissionGuideActivity
        // after a delay. Advancing the clock 500 ms queues the second start behind the first.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(DrawPermissionGuideActivity.class.getName(), nextActivity().getComponent().getClassName());

        click(R.id.tv_nav_meizu);
        assertEquals(app.getString(R.string.tip_meizu_permission), message(dialog()));
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // For tv_nav_meizu, the positive button opens a help page by its address instead of the
        // system settings.
        assertEquals("http://help.example/permission_guid/permission_guid_meizu.html", nextActivity().getDataString());
    }

    @Test
    public void rateDialogShowsOnTheFifthAndTenthStart() {
        // Overlay permission is granted so that the permission dialog never becomes the latest
        // dialog on a start.
        ShadowSettings.setCanDrawOverlays(true);
        String rate = app.getString(R.string.rate_message);
        StringBuilder shown = new StringBuilder();
        for (int start = 1; start <= 10; start++) {
            // Clearing the latest dialog before each start keeps a dialog from an earlier start
            // from being counted again.
            ShadowDialog.reset();
            startScreen();
            AlertDialog dialog = dialog();
            if (dialog != null && rate.equals(message(dialog))) {
                shown.append(start).append(' ');
            }
        }
        assertEquals("5 10 ", shown.toString());

        // The tenth start's rate dialog is still the latest. Its positive button opens the app's
        // store page in the com.android.vending package.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        Intent store = nextActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=com.rallalor.live", store.getDataString());
    }
}

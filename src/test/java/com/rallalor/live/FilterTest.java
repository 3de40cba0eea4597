/*
 * Robolectric checks of the colour filter. They cover how the screen's switches, colour ovals and
 * seek bars reach FilterService, how the service lays and colours its overlay window, and how
 * pause, the notification and the torch behave. The screen sends its changes as service intents
 * and colour-action broadcasts. Each test calls runService before reading the overlay, whose views
 * view_main and view_dim carry the filter colour and the dim layer. The service reports its state
 * back, which moves the screen's switches, so a change made in one place shows in both.
 */
package com.rallalor.live;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.rallalor.live.myview.OvalView;
import com.rallalor.live.prefs.Prefs;
import com.rallalor.live.service.FilterService;
import com.rallalor.live.ui.SettingActivity;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FilterTest extends AppTest {
    /**
     * Broadcast action FilterService listens on. Its "command" extra is 4 to set intensity
     * ("data") and dim ("dim_data"), 11 when the flash-light setting changes, and 12 for the
     * flashlight button.
     */
    private static final String COLOR_ACTION = "com.popularapp.colorfilter.service.color";

    /**
     * Reads the colour as the ColorDrawable background of an overlay view. It throws if the
     * overlay is gone or the background is some other drawable.
     */
    private int color(int id) {
        return ((ColorDrawable) overlay().findViewById(id).getBackground()).getColor();
    }

    /** Starts the screen and turns the filter on with its switch. */
    private FilterService startFiltering() {
        ((SwitchCompat) startScreen().findViewById(R.id.filter_switch)).setChecked(true);
        return runService();
    }

    @Test
    public void switchesAndTurnRowLayAndRemoveTheOverlay() {
        // Colour index 0 is stored first so that the expected ARGB does not depend on the stored
        // default.
        Prefs.putInt(app, "filter_color", 0);
        SettingActivity activity = startScreen();
        SwitchCompat filterSwitch = (SwitchCompat) activity.findViewById(R.id.filter_switch);
        SwitchCompat navSwitch = (SwitchCompat) activity.findViewById(R.id.switch_nav);

        filterSwitch.setChecked(true);
        FilterService filterService = runService();
        assertNotNull(overlay());
        assertEquals(Color.argb(100, 25, 25, 0), color(R.id.view_main));
        // The nav switch follows the filter switch, and the notification's subtitle says which way
        // a tap will turn the filter.
        assertTrue(navSwitch.isChecked());
        assertEquals("Tap to turn off", ((TextView) notificationView(filterService).findViewById(R.id.subTitle)).getText());

        // Turning the nav switch off removes the overlay and turns the filter switch off too; the
        // ly_turn row then turns both back on.
        navSwitch.setChecked(false);
        runService();
        assertNull(overlay());
        assertFalse(filterSwitch.isChecked());
        assertEquals("Tap to turn on", ((TextView) notificationView(filterService).findViewById(R.id.subTitle)).getText());

        click(R.id.ly_turn);
        runService();
        assertNotNull(overlay());
        assertTrue(filterSwitch.isChecked());
    }

    @Test
    public void stateBroadcastMovesBothSwitchesWithoutSendingMore() {
        startScreen();
        runService();
        // Command 1 goes straight to the service, bypassing the screen, with filter_on set so that
        // there is something to turn off.
        Intent off = new Intent(app, FilterService.class).putExtra("command", 1);
        Prefs.putBoolean(app, "filter_on", true);
        service.withIntent(off).startCommand(0, 0);
        idle();
        assertFalse(((SwitchCompat) screen.get().findViewById(R.id.filter_switch)).isChecked());
        assertFalse(((SwitchCompat) screen.get().findViewById(R.id.switch_nav)).isChecked());
        // The echo sends the service its off command; the service's answer changes nothing more.
        runService();
        // getNextStartedService reads the raw queue, which holds every service class, so null
        // means nothing at all was started.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(Prefs.getBoolean(app, "filter_on", true));
    }

    @Test
    public void tappedOvalIsStoredMarkedAndRecoloursTurningTheFilterOn() {
        SettingActivity activity = startScreen();
        ViewGroup colors = (ViewGroup) activity.findViewById(R.id.ly_color_chooser);
        ((ViewGroup) colors.getChildAt(3).findViewById(R.id.ly_oval)).getChildAt(0).performClick();
        runService();

        assertEquals(3, Prefs.getInt(app, "filter_color", -1));
        assertTrue(((SwitchCompat) activity.findViewById(R.id.filter_switch)).isChecked());
        // The tap stores index 3, turns the filter on and recolours the overlay to argb(90, 90, 0,
        // 0).
        assertEquals(Color.argb(90, 90, 0, 0), color(R.id.view_main));
        View marked = ((ViewGroup) colors.getChildAt(3).findViewById(R.id.ly_oval)).getChildAt(0);
        assertTrue(marked instanceof OvalView);
        // The selection mark is the OvalView's checked field, read by reflection.
        assertTrue((Boolean) ReflectionHelpers.getField(marked, "checked"));
    }

    @Test
    public void barsRecolourAsTheyMoveAndStoreWhenTheDragEnds() {
        startFiltering();
        SettingActivity activity = screen.get();
        SeekBar capacity = (SeekBar) activity.findViewById(R.id.seekbar);
        SeekBar dim = (SeekBar) activity.findViewById(R.id.seekbar_dim);
        // setProgress recolours at once, with 75 giving alpha 135, but it never calls
        // onStopTrackingTouch. The test calls that listener itself, and only then is
        // filter_capacity written.
        capacity.setProgress(75);
        idle();
        assertEquals(Color.argb(135, 57, 52, 15), color(R.id.view_main));
        assertEquals(-1, Prefs.getInt(app, "filter_capacity", -1));
        shadowOf(capacity).getOnSeekBarChangeListener().onStopTrackingTouch(capacity);
        assertEquals(75, Prefs.getInt(app, "filter_capacity", -1));

        dim.setProgress(20);
        idle();
        // Dim 20 gives alpha 51, which is 20% of 255; the label shows the same percentage.
        assertEquals(Color.argb(51, 0, 0, 0), color(R.id.view_dim));
        assertEquals("20%", text(activity, R.id.tv_screen_dim));
        shadowOf(dim).getOnSeekBarChangeListener().onStopTrackingTouch(dim);
        assertEquals(20, Prefs.getInt(app, "dim", -1));
    }

    @Test
    public void overlayColourClampsIntensityAndDim() {
        startFiltering();
        // Values beyond range are held back: intensity 150 gives alpha 180, and dim 100 gives 191
        // rather than the 255 that full alpha would be.
        app.sendBroadcast(new Intent(COLOR_ACTION).putExtra("command", 4).putExtra("data", 150).putExtra("dim_data", 100));
        idle();
        assertEquals(Color.argb(180, 10, 10, 0), color(R.id.view_main));
        assertEquals(Color.argb(191, 0, 0, 0), color(R.id.view_dim));
        // Negative values give alpha 0 on both layers.
        app.sendBroadcast(new Intent(COLOR_ACTION).putExtra("command", 4).putExtra("data", -5).putExtra("dim_data", -5));
        idle();
        assertEquals(Color.argb(0, 200, 180, 60), color(R.id.view_main));
        assertEquals(Color.argb(0, 0, 0, 0), color(R.id.view_dim));
    }

    @Test
    public void pauseHidesTheOverlayCountsDownAndBringsItBack() throws Exception {
        FilterService filterService = startFiltering();
        SettingActivity activity = screen.get();

        click(R.id.ly_pause);
        runService();
        assertNull(overlay());
        // Pause removes the overlay. The test sleeps 1.5 s of real time before idling, then
        // expects the label to read between 00:50 and 00:59.
        Thread.sleep(1500);
        idle();
        assertTrue(text(activity, R.id.tv_pause).matches("00:5\\d"));

        // A second tap resumes at once.
        click(R.id.ly_nav_pause);
        runService();
        assertNotNull(overlay());
        // Resuming also puts the button's label back to its idle text.
        assertEquals("Pause 1 minute", text(activity, R.id.tv_pause));

        // Paused again, the countdown's end brings the overlay back and resets the button.
        click(R.id.ly_pause);
        // remainingSeconds is set before runService delivers the pause. The loop then polls up to
        // 50 × 100 ms = 5 s for the overlay to return.
        filterService.remainingSeconds = 1;
        runService();
        assertNull(overlay());
        for (int i = 0; i < 50 && overlay() == null; i++) {
            Thread.sleep(100);
            runService();
        }
        assertNotNull(overlay());
        assertEquals("Pause 1 minute", text(activity, R.id.tv_pause));
    }

    @Test
    public void notificationTogglesTheFilterAndTheTorch() throws Exception {
        FilterService filterService = startFiltering();
        Notification notification = shadowOf(filterService).getLastForegroundNotification();
        View view = notificationView(filterService);
        assertEquals("Screen Filter", ((TextView) view.findViewById(R.id.title)).getText());
        assertEquals(View.VISIBLE, view.findViewById(R.id.flash).getVisibility());

        // The flashlight button is command 12 on the colour action.
        PendingIntent.getBroadcast(app, 1, new Intent(COLOR_ACTION), PendingIntent.FLAG_NO_CREATE).send();
        idle();
        // The torch is on when the static flashOn is set and the service's camera is previewing.
        assertTrue(FilterService.flashOn);
        Camera torch = ReflectionHelpers.getField(filterService, "camera");
        assertTrue(((ShadowCamera) Shadow.extract(torch)).isPreviewing());

        // The notification's own tap is command 1: the filter goes off.
        notification.contentIntent.send();
        runService();
        assertNull(overlay());
        assertFalse(((SwitchCompat) screen.get().findViewById(R.id.filter_switch)).isChecked());

        // "Always show notification" off while the filter is off stops the service.
        click(R.id.ly_always_show_notifi);
        runService();
        assertTrue(shadowOf(filterService).isStoppedBySelf());
    }

    @Test
    public void lightButtonTogglesTheTorch() {
        SettingActivity activity = startScreen();
        click(R.id.btn_light);
        // The label names the next action, so it reads "Off" while the torch is lit. Lighting sets
        // FLASH_MODE_TORCH and starts a preview on the activity's camera, which is read by
        // reflection.
        assertEquals("Off", text(activity, R.id.btn_light));
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(((ShadowCamera) Shadow.extract(camera)).isPreviewing());

        click(R.id.btn_light);
        assertEquals("On", text(activity, R.id.btn_light));
        // The second click releases the camera rather than only stopping the preview.
        assertTrue(((ShadowCamera) Shadow.extract(camera)).isReleased());
    }
}

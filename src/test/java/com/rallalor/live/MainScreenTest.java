/*
 * Robolectric check that the main screen opens showing values stored beforehand: the filter state,
 * intensity, dim, language, the colour list and the version label.
 */
package com.rallalor.live;

import android.support.v7.widget.SwitchCompat;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.rallalor.live.myview.OvalView;
import com.rallalor.live.prefs.Prefs;
import com.rallalor.live.ui.SettingActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainScreenTest extends AppTest {
    @Test
    public void launcherOpensMainScreenWithStoredValues() {
        // The values are stored before startScreen because the screen reads them when it is
        // created.
        Prefs.putBoolean(app, "filter_on", true);
        Prefs.putInt(app, "filter_capacity", 30);
        Prefs.putInt(app, "dim", 40);
        Prefs.putInt(app, "language_index", 3);

        SettingActivity activity = startScreen();

        assertTrue(((SwitchCompat) activity.findViewById(R.id.filter_switch)).isChecked());
        assertTrue(((SwitchCompat) activity.findViewById(R.id.switch_nav)).isChecked());
        assertEquals(30, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals("30%", text(activity, R.id.tv_color_tran_percent));
        assertEquals("40%", text(activity, R.id.tv_screen_dim));
        ViewGroup colors = (ViewGroup) activity.findViewById(R.id.ly_color_chooser);
        // There are six colour items, each holding an OvalView as the first child of ly_oval;
        // index 5 is the last item.
        assertEquals(6, colors.getChildCount());
        assertTrue(((ViewGroup) colors.getChildAt(5).findViewById(R.id.ly_oval)).getChildAt(0) instanceof OvalView);
        assertEquals("Version 1.0", text(activity, R.id.tv_version));
        // language_index 3 shows as Français, the same index the language chooser gives French.
        assertEquals("Français", text(activity, R.id.tv_default_lauguage));
    }
}

/*
 * Two switches mirror boolean preferences: each change is saved and then broadcast so the service
 * redraws its notification. Back navigation rebuilds SettingActivity with the from-tag extra and
 * then finishes this screen.
 */
package com.rallalor.live.ui;

import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;

import com.rallalor.live.BaseActivity;
import com.rallalor.live.R;
import com.rallalor.live.prefs.Prefs;

/**
 * The notification settings. SettingActivity finished itself on the way here, so leaving starts
 * it again.
 */
public class SystemSettingActivity extends BaseActivity {
    private SwitchCompat notificationSwitch;
    private SwitchCompat flashLightSwitch;

    @Override
    public int getLayoutId() {
        return R.layout.activity_system_setting;
    }

    @Override
    public void initViews() {
        notificationSwitch = findViewById(R.id.switch_show_notification);
        flashLightSwitch = findViewById(R.id.switch_show_flash_light);
    }

    @Override
    public void initData() {
        bindSwitch(notificationSwitch, "show_notification");
        bindSwitch(flashLightSwitch, "show_flash_light");
    }

    /**
     * Each change is stored and command 11 makes the service redraw its notification.
     */
    private void bindSwitch(SwitchCompat switchView, final String key) {
        // Keys that were never written read as true, so both options start on. The state is set
        // before the listener is attached, so opening the screen sends no broadcast.
        switchView.setChecked(Prefs.getBoolean(this, key, true));
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.putBoolean(SystemSettingActivity.this, key, isChecked);
                // The preference is stored before the broadcast goes out, so the receiver reads
                // the new value.
                Intent intent = new Intent("com.popularapp.colorfilter.service.color");
                intent.putExtra("command", 11);
                sendBroadcast(intent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, SettingActivity.class);
        intent.putExtra(SettingActivity.fromTagKey, true);
        startActivity(intent);
        // Calling finish() after startActivity removes this screen, so back from SettingActivity
        // does not return here.
        finish();
    }
}

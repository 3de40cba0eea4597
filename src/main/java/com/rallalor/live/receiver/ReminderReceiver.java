/*
 * Handles the reminder broadcast. When alarms are enabled, it turns the color filter on or off by
 * starting FilterService with command 3 or 2, chosen by the reminder type, and updates the
 * filter_on preference to match. It then re-arms the same reminder type through ReminderScheduler,
 * using the start or end time stored in preferences.
 */
package com.rallalor.live.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.rallalor.live.prefs.Prefs;
import com.rallalor.live.service.FilterService;
import com.rallalor.live.service.ServiceUtils;
import com.rallalor.live.utils.ReminderScheduler;

public class ReminderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("kobe", "接到了广播");
        Log.e("reminder", "receive reminder");
        String action = intent.getAction();
        // Any other action is ignored. While alarm_enable is false, the early return below also
        // makes every reminder a no-op, and the reminder is not re-armed.
        if (action.equals("com.rallalor.live.reminder.cycle")) {
            boolean enable = Prefs.getBoolean(context, "alarm_enable", false);
            if (!enable) {
                return;
            }
            int type = intent.getIntExtra("type", 0);
            Log.e("reminder", "reminder type:" + type);
            if (type == ReminderScheduler.TYPE_FILTER_ON) {
                boolean isOn = Prefs.getBoolean(context, "filter_on", true);
                boolean isServiceRunning = ServiceUtils.isServiceRunning(context, "com.rallalor.live.service.FilterService");
                // Equivalent to !isOn || !isServiceRunning: the overlay is started unless the
                // preference already says on and the service is alive, so a killed service gets
                // started again.
                if (isOn && !isServiceRunning || !isOn) {
                    startFilter(context);
                }
                Prefs.putBoolean(context, "filter_on", true);
            }
            if (type == ReminderScheduler.TYPE_FILTER_OFF) {
                Intent serviceIntent = new Intent(context, FilterService.class);
                Prefs.putBoolean(context, "filter_on", false);
                serviceIntent.putExtra("command", 2);
                context.startService(serviceIntent);
            }
            // A type that matches neither constant keeps hour 0 and minute 0 here.
            int h = 0;
            int m = 0;
            if (type == ReminderScheduler.TYPE_FILTER_ON) {
                h = Prefs.getInt(context, "alarm_start_h", 22);
                Log.i("kobe", "startHour=" + h);
                m = Prefs.getInt(context, "alarm_start_m", 0);
                Log.i("kobe", "startMin=" + m);
            }
            if (type == ReminderScheduler.TYPE_FILTER_OFF) {
                h = Prefs.getInt(context, "alarm_end_h", 22);
                Log.i("kobe", "endHour" + h);
                m = Prefs.getInt(context, "alarm_end_m", 0);
                Log.i("kobe", "endMin" + m);
            }

            // Cancels the pending reminder of this type before scheduling it again from the stored
            // hour and minute.
            ReminderScheduler.cancelReminder(context, type);
            ReminderScheduler.scheduleReminder(context, type, h, m);

        }
    }
    private void startFilter(Context context) {
        Intent intent = new Intent(context, FilterService.class);
        intent.putExtra("command", 3);
        context.startService(intent);
    }
}

/*
 * Turns a fired scheduled job into the reminder broadcast that ReminderReceiver handles, then
 * reports the job finished at once.
 */
package com.rallalor.live.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CheckJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.e("--on start job--", "--on start job--");
        Intent it = new Intent();
        it.setAction("com.rallalor.live.reminder.cycle");
        // The reminder type is the job id minus 110, so a job scheduled with id 110 + type
        // delivers that type.
        it.putExtra("type", jobParameters.getJobId() - 110);
        sendBroadcast(it);
        jobFinished(jobParameters, false);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}

/*
 * Makes sure the periodic gif-of-the-day check is scheduled whenever this receiver gets a
 * broadcast. After a boot it first cancels the old job or alarm and restarts the daily alarms at
 * the saved time. Then, on every broadcast, it schedules PushNotificationServiceOreo through
 * JobScheduler on API 21 and up, or starts PushNotificationService directly below that.
 */
package brivinex.vidsgifs.service;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import brivinex.vidsgifs.data.Constants;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "VidsGifs";
    @Override
    public void onReceive(Context context, Intent intent) {

        // Restart Alarm after reboot
        if (intent.getAction() != null)
            if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

                // Saved notify time, which defaults to 8:00 when it was never set.
                int hour = sharedPreferences.getInt("HOUR",8);
                int minute = sharedPreferences.getInt("MINUTE",0);


                // API 21 and up run through a scheduled job and older versions through an alarm,
                // so only the matching one is cancelled before the alarms are started again.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    Constants.cancelExistingJobOreo(context);
                else
                    Constants.cancelExistingAlarm(context);
                Constants.startNotifyAlarms(context, hour, minute);

                Constants.startNotifyAlarms(context, hour, minute);
            }

        // Start Service

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            ComponentName serviceComponent = new ComponentName(context, PushNotificationServiceOreo.class);
            // Uses the fixed job id 124, so scheduling again with the same id replaces the pending
            // job instead of adding a second one.
            JobInfo.Builder builder = new JobInfo.Builder(124, serviceComponent);
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
            builder.setRequiresDeviceIdle(false); // device doesn't need to be idle
            builder.setRequiresCharging(false); // we don't care if the device is charging or not
            // Because the job is not kept across restarts, it only comes back when this receiver
            // runs again, as it does on BOOT_COMPLETED.
            builder.setPersisted(false); // does not persist after reboots
            // 15*60*1000 = 900000 ms gives one run every 15 minutes, and the service's own date
            // check keeps the notification to once a day.
            builder.setPeriodic(15*60*1000);

            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(builder.build());


        } else {
            Intent i = new Intent(context, PushNotificationService.class);
            context.startService(i);
        }

    }
}

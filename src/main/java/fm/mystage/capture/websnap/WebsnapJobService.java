/*
 * Schedules the periodic page checks in two ways: an exact alarm that starts CheckService with
 * ACTION_CHECK_ALL at the due time from IntervalUtil, and a periodic JobScheduler job as a backup.
 * Each job run waits 10 s, sets both up again through setupJobs and then calls jobFinished. A job
 * with id 0 also starts the check directly. The static nextRegisteredAlarm, shared by all calls in
 * the process, keeps the same alarm time from being registered twice.
 */
package fm.mystage.capture.websnap;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import fm.mystage.capture.IntervalUtil;
import fm.mystage.capture.Util;

public class WebsnapJobService extends JobService {

    private static final String TAG = "WebsnapJobService";

    /**
     * The alarm time last registered in this process, or 0 for none. Being static, it resets when
     * the process restarts.
     */
    private static long nextRegisteredAlarm = 0;
    
    @Override
    public boolean onStartJob(final JobParameters jobParameters) {
        Log.d(TAG, "onStartJob: " + jobParameters.getJobId());

        // Only job id 0 starts a check here. The backup job built below uses id 1, so its runs
        // only refresh the schedule.
        if (jobParameters.getJobId() == 0)
            startService(new Intent(this, CheckService.class).setAction(CheckService.ACTION_CHECK_ALL));
        
        new Thread() {
            @Override
            public void run() {
                // Runs on a worker thread. Returning true tells the scheduler that work goes on
                // until jobFinished is called.
                Util.sleep(10*1000);
                // Refresh job setup
                setupJobs(WebsnapJobService.this);

                // Passing false asks for no retry of this run.
                jobFinished(jobParameters, false);
            }
        }.start();

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning true asks the scheduler to reschedule a job that was stopped early.
        return true;
    }

    public static void setupJobs(final Context context) {
        // The checker is set up first, then the backup job, both off the caller's thread.
        new Thread() {
            public void run() {
                setupCheckerJob(context);
                setupBackupJob(context);
            }
        }.start();
    }

    public static void setupCheckerJob(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        AlarmManager alarmMan = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        long nextAlarmTimestamp = IntervalUtil.calcMonitorsDueTime(context);
        // The latency is negative when the due time has already passed.
        long latencyMillis = nextAlarmTimestamp - System.currentTimeMillis();

        Intent intent = new Intent(context, CheckService.class).setAction(CheckService.ACTION_CHECK_ALL);
        // The fixed request code and FLAG_UPDATE_CURRENT give the same PendingIntent on every
        // call, so cancel and set act on the alarm registered before.
        PendingIntent pendingIntent = PendingIntent.getService(context, 42, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (!IntervalUtil.getEnvironmentAllowsCheck(context)) {
            /* Clean up previously scheduled alarms */
            alarmMan.cancel(pendingIntent);
            nextRegisteredAlarm = 0;
            sharedPrefs.edit().putLong(Util.PREF_NEXT_CHECKER_RUN, 0).apply();
            Log.i(TAG, "setupCheckerJob: un-scheduled");

        } else {
            // Enforces a minimum of 5 s. For example, a due time 2 s away or already past becomes
            // now + 5000 ms.
            if (latencyMillis < 5000) {
                latencyMillis = 5000;   // Minimum latency
                nextAlarmTimestamp = System.currentTimeMillis() + latencyMillis;
            }

            /* Only register the alarm again when its time changed. */
            if (nextRegisteredAlarm != nextAlarmTimestamp) {
                // From API 23 the alarm may also fire while the device is idle.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    alarmMan.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextAlarmTimestamp, pendingIntent);
                else
                    alarmMan.setExact(AlarmManager.RTC_WAKEUP, nextAlarmTimestamp, pendingIntent);
                nextRegisteredAlarm = nextAlarmTimestamp;
            }
            // The stored time is written on every call, including when the alarm itself is not
            // registered again.
            sharedPrefs.edit().putLong(Util.PREF_NEXT_CHECKER_RUN, nextAlarmTimestamp).apply();
            Log.i(TAG, "setupCheckerJob: " + Util.millisToStr(context, nextAlarmTimestamp, true) + ", in " + ((latencyMillis) / 1000) + " sec.");
        }
    }

    public static void setupBackupJob(final Context context) {
        JobScheduler jobScheduler = ((JobScheduler)context.getSystemService(JOB_SCHEDULER_SERVICE));
        int minutes;
        Integer networkType = Util.networkType(context);
        // With no network, the interval is the smaller of the two user intervals but at least 15
        // minutes. For example, Wi-Fi 10 and metered 30 give 10, which is raised to 15.
        if (networkType == null) {
            // No connection
            minutes = Math.max(15, Math.min(IntervalUtil.getWifiIntervalMin(context), IntervalUtil.getMeteredIntervalMin(context)));

        } else if (!IntervalUtil.getEnvironmentAllowsCheck(context)) {
            minutes = 60;   // Forced value

        } else if ((networkType == ConnectivityManager.TYPE_WIFI) || (networkType == ConnectivityManager.TYPE_ETHERNET)) {
            minutes = IntervalUtil.getWifiIntervalMin(context);

        } else {
            minutes = IntervalUtil.getMeteredIntervalMin(context);
        }

        Log.i(TAG, "setupBackupJob: " + minutes + " min.");
        // For example, 15 minutes gives 900000 ms.
        long intervalMillis = minutes*60L*1000L;
        /* Do nothing if a periodic job with the same interval is already scheduled. */
        for (JobInfo ji : jobScheduler.getAllPendingJobs()) {
            // Any pending periodic job with the same interval counts as a match, whatever its id.
            if (ji.isPeriodic()) {
                if (ji.getIntervalMillis() == intervalMillis) {
                    return;
                }
            }
        }

        // Scheduling with id 1 again replaces the earlier backup job with that id. The job
        // requires charging only when Util.isPowerSaveMode returns true.
        JobInfo jobInfo = new JobInfo.Builder(1,
                new ComponentName(context, WebsnapJobService.class))
                .setPeriodic(intervalMillis)
                .setPersisted(true)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setRequiresCharging(Util.isPowerSaveMode(context))
                .build();
        jobScheduler.schedule(jobInfo);
    }

}

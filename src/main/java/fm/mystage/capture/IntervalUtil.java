package fm.mystage.capture;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.util.Log;

import fm.mystage.capture.monitor.Monitor;
import fm.mystage.capture.monitor.MonitorManager;

import java.util.List;

public class IntervalUtil {
    private static final String TAG = "IntervalUtil";

    /** return true if in high performance mode */
    public static boolean getIsHighPerformanceMode(Context context) {
        // The threshold is in minutes, the unit returned by getCheckIntervalMinWithEnvironment.
        return getEnvironmentAllowsCheck(context) && getCheckIntervalMinWithEnvironment(context) <= 5;
    }

    /** returns true if the environment allows normal interval checks (no power save mode, no network error, not roaming...)
     * returns false if: no monitors active, no network, power save mode, check when roaming disabled while roaming, no interval is set in preferences (-1)
     */
    public static boolean getEnvironmentAllowsCheck(Context context) {
        boolean ret = true;
        MonitorManager mgr = MonitorManager.getInstance(context);
        List<Monitor> lst = mgr.getMonitors(true);
        Integer netType = Util.networkType(context);
        boolean powerSaveMode = Util.isPowerSaveMode(context);
        boolean isRoaming = Util.networkIsRoaming(context);
        // netType is also null when roaming is disallowed, so roaming fails both checks. An
        // interval of -1 or 0 from preferences disables checking.
        if (lst.size() <= 0 || netType == null || powerSaveMode || isRoaming || getIntervalMinForCurrentNetwork(context, netType) <= 0)
            ret = false;
        Log.d(TAG, "getEnvironmentAllowsCheck: " + ret);
        return ret;
    }

    public static boolean isMonitorsAreDue(Context context)
    {
        long nextAlarmTimestamp = calcMonitorsDueTime(context);
        // Monitors count as due when the due time is less than 15 seconds away or already past.
        return nextAlarmTimestamp - System.currentTimeMillis() < 15 * 1000;
    }

    public static long calcMonitorsDueTime(Context context) {
        List<Monitor> lst = MonitorManager.getInstance(context).getMonitors(true);
        long lastRun = PreferenceManager.getDefaultSharedPreferences(context).getLong(Util.PREF_LAST_CHECKER_RUN, 0);
        int intervalMin = getCheckIntervalMinWithEnvironment(context);
        // Starting at now means an empty monitor list yields now plus one interval.
        long minLc = System.currentTimeMillis(); // min last activity
        for (Monitor m : lst)
            minLc = Math.min(minLc, Math.max(m.lastCheck, m.lastError));
        // Monitors never checked have lastCheck and lastError 0, which pulls minLc to 0 and makes
        // them due one minute after the last run. Example: last run 10:00, oldest activity 9:30
        // and an interval of 60 give 10:30.
        return Math.max(lastRun + 60 * 1000, minLc + intervalMin * 60L * 1000L); // at least 1 min after previous CheckService run
    }

    /** Returns desired monitors check interval in minutes.
     * Admin/Retry: If we had errors previously, we exponentially increase the interval up to max of desired interval as set by user */
    public static int getCheckIntervalMinWithEnvironment(Context context) {
        // This value is also returned unchanged whenever getEnvironmentAllowsCheck is false.
        int interval = 60; // default to one hour in case no monitors or no interval in preferences set
        if (getEnvironmentAllowsCheck(context)) {
            Integer netType = Util.networkType(context);
            interval = getIntervalMinForCurrentNetwork(context, netType);
            int errorCount = PreferenceManager.getDefaultSharedPreferences(context).getInt(Util.PREF_LAST_CHECKER_ERROR_COUNT, 0);
            // Backoff in minutes: 1 error gives 1, 2 errors give 2, 4 errors give 8. Capping the
            // shift at 29 keeps 1 << 29 a positive int. The value is only used when errorCount >
            // 0.
            int backoffInterval = 1 << Math.min(errorCount-1, 29); //2 ^ (errorCount - 1) but cap shift count to 29
            if (errorCount > 0)
                interval = Math.min(interval, backoffInterval);
        }

        return interval;
    }

    /** returns check interval in minutes based on network type. Returns -1 if network type is null - that means disabled */
    public static int getIntervalMinForCurrentNetwork(Context context, Integer netType) {
        // Wifi and ethernet use the wifi interval. Every other type, such as mobile, uses the
        // metered one.
        return (netType == null) ? -1 :
                ((netType == ConnectivityManager.TYPE_WIFI || netType == ConnectivityManager.TYPE_ETHERNET) ? getWifiIntervalMin(context) : getMeteredIntervalMin(context));
    }

    /** Returns desired wifi check interval in minutes */
    public static int getWifiIntervalMin(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String interval = prefs.getString(context.getString(R.string.pref_check_interval_wifi_min), context.getString(R.string.pref_check_interval_min_default));
        // Interval preferences are stored as strings, and a non-numeric value makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(interval);
    }

    /** returns desired metered check interval in minutes */
    public static int getMeteredIntervalMin(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String interval = prefs.getString(context.getString(R.string.pref_check_interval_metered_min), context.getString(R.string.pref_check_interval_min_default));
        return Integer.parseInt(interval);
    }

}

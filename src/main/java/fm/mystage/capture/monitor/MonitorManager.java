/*
 * Keeps the monitors in memory in a map keyed by id, loads them once from a JSON array in default
 * shared preferences, and rewrites the whole array after each change. Callers share one manager
 * from getInstance, create monitors from a Roi with addMonitor, then report events such as first
 * check, later checks, errors, toggles, renames and dismissals. Each event method stamps the
 * caller's Monitor and copies the same fields onto the stored monitor with that id, because save
 * writes only the map's objects. Ids come from a separate counter preference.
 */
package fm.mystage.capture.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import com.google.gson.Gson;

import fm.mystage.capture.BuildConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MonitorManager {
    public static final String PREF_MONITOR_JSON = "PREF_MONITOR_JSON";
    public static final String PREF_MONITOR_NEXT_ID = "PREF_MONITOR_NEXT_ID";
    private static MonitorManager instance = null;
    private Map<Integer,Monitor> mMonitorMap = new HashMap<>();
    private SharedPreferences mPrefs;

    private MonitorManager(Context context){
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // With no saved JSON, the default "[]" yields no monitors; if the array holds a duplicate
        // id, the later entry overwrites the earlier one.
        String monJson = mPrefs.getString(PREF_MONITOR_JSON, "[]");
        Gson gson = new Gson();
        Monitor[] monArr = gson.fromJson(monJson, Monitor[].class);
        for (Monitor m : monArr){
            mMonitorMap.put(m.id, m);
        }
    }
    public static MonitorManager getInstance(Context context){
        // The manager is built on the first call only; later calls ignore their context and return
        // the same instance.
        if (instance == null){
            instance = new MonitorManager(context);
        }
        return instance;
    }

    public void save(){
        Gson gson = new Gson();
        // Only the map's values are serialised, so Monitor objects held elsewhere but absent from
        // the map are not written; apply queues the write without blocking.
        String monJson = gson.toJson(mMonitorMap.values());
        mPrefs.edit().putString(PREF_MONITOR_JSON, monJson).apply();
    }

    public List<Monitor> getMonitors(boolean filterForEnabled){
        List<Monitor> lst = new ArrayList<Monitor>(mMonitorMap.values());
        if (filterForEnabled) {
            for (int i = 0; i < lst.size(); i++) {
                if (!lst.get(i).enabled) {
                    // Decrementing i makes the loop revisit the index the next element slid into;
                    // without it, the second of two adjacent disabled monitors would be kept.
                    lst.remove(i--);
                }
            }
        }
        Comparator<Monitor> comparator = new Comparator<Monitor>() {
            @Override
            public int compare(Monitor lhs, Monitor rhs) {
                return Integer.compare(lhs.id, rhs.id);
            }
        };
        // Sorting by id gives creation order, since ids come from an increasing counter.
        Collections.sort(lst, comparator);
        return lst;
    }

    public void deleteMonitor(Monitor monitor){
        mMonitorMap.remove(monitor.id);
        save();
    }

    public Monitor addMonitor(Roi roi){
        // The counter is stored before the monitor is built, so a deleted monitor's id is not
        // reused; the first monitor gets 1, the next 2.
        int id = mPrefs.getInt(PREF_MONITOR_NEXT_ID, 1);
        mPrefs.edit().putInt(PREF_MONITOR_NEXT_ID, id+1).apply();
        Monitor monitor = new Monitor();
        monitor.id = id;
        monitor.modelVersionId = BuildConfig.VERSION_CODE;
        monitor.url = roi.url;
        monitor.initialScale = roi.initialScale;
        // The Roi's own Rect and Point objects are assigned, so the monitor and the Roi share
        // them.
        monitor.selection = roi.selection;
        monitor.viewport = roi.viewport;
        monitor.flagLoadImages = roi.flagLoadImages;
        monitor.flagDesktopSite = roi.flagDesktopSite;
        monitor.flagExecJavascript = roi.flagExecJavascript;
        monitor.enabled = false;

        mMonitorMap.put(monitor.id, monitor);
        save();
        return monitor;
    }

    public void initialSuccess(Monitor monitor){
        monitor.createdAt = System.currentTimeMillis();
        monitor.enabled = true;
        // The caller may hold a separate copy with the same id, so the stored monitor is updated
        // too; if the id is no longer stored, only the caller's copy changes and save writes
        // nothing for it.
        if (mMonitorMap.get(monitor.id) != null){
            mMonitorMap.get(monitor.id).createdAt = monitor.createdAt;
            mMonitorMap.get(monitor.id).enabled = monitor.enabled;
        }
        save();
    }

    public void initialError(Monitor monitor){
        monitor.lastError = System.currentTimeMillis();
        monitor.enabled = false;
        if (mMonitorMap.get(monitor.id) != null){
            mMonitorMap.get(monitor.id).lastError = monitor.lastError;
            mMonitorMap.get(monitor.id).enabled = false;
        }
        save();
    }
    public void checkSuccess(Monitor monitor, boolean changeDetected){
        long now = System.currentTimeMillis();
        monitor.lastCheck = now;
        if (changeDetected){
            monitor.lastChange = monitor.lastCheck;
        }
        if (mMonitorMap.get(monitor.id) != null){
            mMonitorMap.get(monitor.id).lastCheck = now;
            if (changeDetected) {
                mMonitorMap.get(monitor.id).lastChange = now;
            }
        }
        save();

    }
    public void checkError(Monitor monitor){
        monitor.lastError = System.currentTimeMillis();
        if (mMonitorMap.get(monitor.id) != null){
            mMonitorMap.get(monitor.id).lastError = monitor.lastError;
        }
        save();

    }

    public void toggleEnabled(Monitor monitor, boolean newIsEnabled) {
        monitor.enabled = newIsEnabled;
        if (mMonitorMap.get(monitor.id) != null){
            mMonitorMap.get(monitor.id).enabled = monitor.enabled;
        }
        save();
    }

    public void rename(Monitor monitor, String newName) {
        if (newName != null && newName.length() > 0) {
            monitor.name = newName;
        } else {
            // A null or empty name is replaced by the url.
            monitor.name = monitor.url;
        }
        if (mMonitorMap.get(monitor.id) != null){
            mMonitorMap.get(monitor.id).name = monitor.name;
        }
        save();
    }

    @Nullable
    public Monitor getMonitor(int monitorId) {
        return mMonitorMap.get(monitorId);
    }

    public void dismissNotification(Monitor monitor){
        monitor.lastDismissedNotification = System.currentTimeMillis();
        if (mMonitorMap.get(monitor.id) != null){
            mMonitorMap.get(monitor.id).lastDismissedNotification = monitor.lastDismissedNotification;
        }
        save();
    }

    public int getNotificationId(Monitor mon) {
        // Monitor 5 maps to notification id 1000005, and distinct monitor ids give distinct
        // notification ids.
        return 1000000 + mon.id;
    }
}

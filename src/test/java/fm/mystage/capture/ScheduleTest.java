/*
 * Checks how the next check is scheduled. After a monitor is added, an alarm is set at the due
 * time from IntervalUtil, the same time is stored in PREF_NEXT_CHECKER_RUN and shown on the
 * overview, and a job with id 1 repeats hourly. WebsnapJobService.setupJobs recomputes this after
 * a change of network, and both boot and a returning network start CheckService.
 */
package fm.mystage.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;
import fm.mystage.capture.monitor.Monitor;
import fm.mystage.capture.websnap.CheckService;
import fm.mystage.capture.websnap.WebsnapJobService;
import java.util.List;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class ScheduleTest extends AppTest {

  private ShadowAlarmManager alarms() {
    return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
  }

  private List<JobInfo> jobs() {
    return ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
  }

  private String nextCheckText() {
    return ((TextView) view(R.id.ov_next_check)).getText().toString();
  }

  @Test
  public void theAlarmIsSetAtTheDueTimeAndStartsACheck() throws Exception {
    Monitor monitor = addMonitor();
    // The alarm may be set a little after the monitor is added, so its time is compared with a
    // five second tolerance.
    long due = IntervalUtil.calcMonitorsDueTime(app);
    await(() -> {
      ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
      return alarm != null && Math.abs(alarm.triggerAtTime - due) < 5000;
    });
    long next = prefs.getLong(Util.PREF_NEXT_CHECKER_RUN, 0);
    assertEquals(alarms().peekNextScheduledAlarm().triggerAtTime, next);
    await(() -> nextCheckText().equals("Next check: " + Util.millisToStr(app, next, false)));
    // The job repeats every 60 minutes alongside the alarm.
    JobInfo backup = jobs().get(0);
    assertEquals(1, backup.getId());
    assertEquals(60 * 60000L, backup.getIntervalMillis());

    // The due time comes: the alarm fires.
    prefs.edit().putLong(Util.PREF_LAST_CHECKER_RUN, next - 120000L).commit();
    // The last run was set two minutes before the due time, so the gap after the last run is met,
    // and firing the alarm's PendingIntent starts a check.
    alarms().peekNextScheduledAlarm().operation.send();
    system.step();
    await(() -> monitor.lastCheck > 0);
  }

  @Test
  public void withoutANetworkNoCheckIsScheduled() throws Exception {
    addMonitor();
    await(() -> alarms().peekNextScheduledAlarm() != null);
    long due = alarms().peekNextScheduledAlarm().triggerAtTime;
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = connectivity.getActiveNetworkInfo();
    // Without a network the alarm is removed, the stored next run becomes 0 and the overview says
    // "never", while the hourly job stays.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    WebsnapJobService.setupJobs(app);
    await(() -> alarms().peekNextScheduledAlarm() == null && nextCheckText().equals("Next check: never"));
    assertEquals(0, prefs.getLong(Util.PREF_NEXT_CHECKER_RUN, -1));
    await(() -> jobs().size() == 1 && jobs().get(0).getIntervalMillis() == 60 * 60000L);

    // The network comes back: the alarm is set again at the same due time.
    shadowOf(connectivity).setActiveNetworkInfo(network);
    // Once the network is back, setupJobs sets the alarm again at exactly the earlier due time.
    WebsnapJobService.setupJobs(app);
    await(() -> prefs.getLong(Util.PREF_NEXT_CHECKER_RUN, 0) == due);
    await(() -> alarms().peekNextScheduledAlarm() != null);
    assertEquals(due, alarms().peekNextScheduledAlarm().triggerAtTime);
  }

  @Test
  public void bootAndANetworkComingBackStartTheChecker() {
    // The boot broadcast starts CheckService and schedules the job.
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    system.step();
    assertTrue(system.service(CheckService.class) != null);
    await(() -> !jobs().isEmpty());

    system.service(CheckService.class).stopSelf();
    system.step();
    assertNull(system.service(CheckService.class));
    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Calling onAvailable on each registered network callback acts as a network coming back, and
    // it starts the service again.
    for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
      callback.onAvailable(connectivity.getActiveNetwork());
    }
    system.step();
    assertTrue(system.service(CheckService.class) != null);
  }
}

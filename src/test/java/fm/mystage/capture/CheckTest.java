/*
 * Drives the monitor check end to end through AppTest's helpers. A monitor is added through the
 * UI, the served page text is changed, and a check is started either by the overview's "check now"
 * menu item or by sending CheckService the check-all intent. Each test then reads the monitor's
 * timestamps, the error counter in preferences and the notification posted for that monitor. The
 * helpers wait until no service runs, so each assertion sees a finished check; the one test whose
 * service keeps waiting watches the monitor's error fields instead.
 */
package fm.mystage.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import fm.mystage.capture.activity.DiffActivity;
import fm.mystage.capture.activity.OverviewActivity;
import fm.mystage.capture.monitor.Monitor;
import fm.mystage.capture.monitor.MonitorManager;
import fm.mystage.capture.websnap.CheckService;
import java.io.File;
import org.junit.Test;

public class CheckTest extends AppTest {
  /**
   * Twelve line breaks push the footer line below the rectangle that addMonitor drags from (0, 0)
   * to (300, 45), so a changed footer lies outside the selection.
   */
  private static final String FAR_BELOW = "\n\n\n\n\n\n\n\n\n\n\n\n";

  /**
   * Looks up the notification posted under the id that MonitorManager gives this monitor; null
   * means none is showing.
   */
  private Notification changeNotification(Monitor monitor) {
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    return shadowOf(manager).getNotification(MonitorManager.getInstance(app).getNotificationId(monitor));
  }

  /** Serves the new text and runs the overview's "check now". */
  private void checkNow(String text) {
    page = text;
    shadowOf(system.top()).clickMenuItem(R.id.opt_check_now);
    system.step();
    await(() -> !system.hasRunningServices());
  }

  /** Lets an hour pass for the checker, then starts it as the alarm does. */
  private void scheduledCheck(Monitor monitor) {
    // Backdates the checker's last run and the monitor's own check and error times by an hour, so
    // that neither the gap after the last run nor the interval holds the check back. Math.min
    // leaves a zero at zero, so the tests can still tell that a monitor was never checked.
    long hourAgo = System.currentTimeMillis() - 3600 * 1000L;
    prefs.edit().putLong(Util.PREF_LAST_CHECKER_RUN, hourAgo).commit();
    monitor.lastCheck = Math.min(monitor.lastCheck, hourAgo);
    monitor.lastError = Math.min(monitor.lastError, hourAgo);
    app.startService(new Intent(CheckService.ACTION_CHECK_ALL, null, app, CheckService.class));
    system.step();
    await(() -> !system.hasRunningServices());
  }

  @Test
  public void aScheduledCheckNotifiesOnlyAChangeInsideTheRectangle() throws Exception {
    page = "Price 10 EUR" + FAR_BELOW + "Footer 1";
    Monitor monitor = addMonitor();
    app.startService(new Intent(CheckService.ACTION_CHECK_ALL, null, app, CheckService.class));
    system.step();
    await(() -> !system.hasRunningServices());
    // The monitor was just checked when it was added, so a start right away finds it not due and
    // leaves lastCheck at zero.
    assertEquals("not due yet", 0, monitor.lastCheck);

    ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = connectivity.getActiveNetworkInfo();
    // With no active network the check fails: lastCheck stays zero, lastError is set and the error
    // counter goes to 1. The saved NetworkInfo is put back afterwards.
    shadowOf(connectivity).setActiveNetworkInfo(null);
    scheduledCheck(monitor);
    assertEquals("no network", 0, monitor.lastCheck);
    assertTrue(monitor.lastError > 0);
    assertEquals(1, prefs.getInt(Util.PREF_LAST_CHECKER_ERROR_COUNT, 0));
    shadowOf(connectivity).setActiveNetworkInfo(network);

    // Only the footer changes: the check succeeds and resets the error counter, but no change is
    // recorded and nothing is posted.
    page = "Price 10 EUR" + FAR_BELOW + "Footer 2";
    scheduledCheck(monitor);
    assertEquals(0, prefs.getInt(Util.PREF_LAST_CHECKER_ERROR_COUNT, -1));
    assertTrue(monitor.lastCheck > 0);
    assertEquals(0, monitor.lastChange);
    assertNull(changeNotification(monitor));

    // The price inside the rectangle changes: lastChange is set, the earlier snapshot is kept
    // under "previous" and a notification names the monitor.
    page = "Price 12 EUR" + FAR_BELOW + "Footer 2";
    scheduledCheck(monitor);
    assertTrue(monitor.lastChange > 0);
    assertTrue(new File(app.getExternalFilesDir("previous"), monitor.id + ".png").isFile());
    Notification notification = changeNotification(monitor);
    assertEquals("Something has changed", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(monitor.getName(), notification.extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void checkNowChecksAtOnceAndAnErrorBacksOff() throws Exception {
    Monitor monitor = addMonitor();
    // An hour-old last run makes the checker due, and waiting until PREF_LAST_CHECKER_RUN reaches
    // start means the run has begun before "check now" is pressed.
    prefs.edit().putLong(Util.PREF_LAST_CHECKER_RUN, System.currentTimeMillis() - 3600 * 1000L).commit();
    long start = System.currentTimeMillis();
    app.startService(new Intent(CheckService.ACTION_CHECK_ALL, null, app, CheckService.class));
    await(() -> prefs.getLong(Util.PREF_LAST_CHECKER_RUN, 0) >= start);
    checkNow(page);
    // The last run recorded after "check now" lies more than five seconds past start, so the
    // request was handled by a later run rather than dropped.
    assertTrue("check now during a run checks after it",
        prefs.getLong(Util.PREF_LAST_CHECKER_RUN, 0) - start > 5000);
    assertTrue(monitor.lastCheck > 0);
    assertEquals(0, prefs.getInt(Util.PREF_LAST_CHECKER_ERROR_COUNT, -1));

    // With the server stopped the next check fails; after this one error the interval drops to one
    // minute and the high performance mode is on.
    server.stop(0);
    server = null;
    checkNowWhileTheServiceStays();
    assertTrue(monitor.lastError >= monitor.lastCheck);
    assertEquals(1, prefs.getInt(Util.PREF_LAST_CHECKER_ERROR_COUNT, 0));
    assertEquals(1, IntervalUtil.getCheckIntervalMinWithEnvironment(app));
    assertTrue(IntervalUtil.getIsHighPerformanceMode(app));

    // Checks switched off: the waiting service stops when told of the interval change.
    prefs.edit().putString(app.getString(R.string.pref_check_interval_metered_min), "-1").commit();
    // A metered interval of "-1" switches checks off; ACTION_INTERVAL_CHANGED lets the waiting
    // service see this and stop, which the await confirms.
    app.startService(new Intent(CheckService.ACTION_INTERVAL_CHANGED, null, app, CheckService.class));
    await(() -> !system.hasRunningServices());
  }

  /**
   * Unlike checkNow, this does not wait for the services to end, since the service stays running
   * after the error; it waits for the first error to be recorded instead.
   */
  private void checkNowWhileTheServiceStays() {
    shadowOf(system.top()).clickMenuItem(R.id.opt_check_now);
    system.step();
    Monitor monitor = MonitorManager.getInstance(app).getMonitors(true).get(0);
    await(() -> monitor.lastError > 0 && prefs.getInt(Util.PREF_LAST_CHECKER_ERROR_COUNT, 0) == 1);
  }

  @Test
  public void theNotificationOpensTheDiffAndIsMarkedDismissed() throws Exception {
    Monitor monitor = addMonitor();
    OverviewActivity overview = (OverviewActivity) system.top();
    checkNow("Price 99 EUR");
    Notification notification = changeNotification(monitor);
    // Sending the content intent acts as a tap on the notification: it opens the diff, removes the
    // notification and marks it dismissed at or after the change.
    notification.contentIntent.send();
    system.step();

    assertTrue(system.top() instanceof DiffActivity);
    assertNull(changeNotification(monitor));
    assertTrue(monitor.lastDismissedNotification >= monitor.lastChange);
    assertNotNull(((ImageView) view(R.id.diff_img_new)).getDrawable());
    assertEquals(View.VISIBLE, view(R.id.diff_new_container).getVisibility());
    ((TabHost) view(R.id.diff_tab_host)).getTabWidget().getChildTabViewAt(1).performClick();
    system.step();
    assertEquals(View.VISIBLE, view(R.id.diff_old_container).getVisibility());
    assertNotNull(((ImageView) view(R.id.diff_img_old)).getDrawable());
    assertEquals("PRO feature", ((TextView) view(R.id.diff_txt_old)).getText().toString());
    // The FAB hands the monitor's address to a chooser, which lands in outsideActivities instead
    // of opening.
    click(R.id.diff_fab);
    Intent chooser = system.outsideActivities.get(0);
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals(monitor.url,
        ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

    // Back on the overview, a tap on the monitor's row opens the diff as well.
    system.top().finish();
    system.step();
    assertEquals(overview, system.top());
    android.widget.ListView list = view(R.id.ov_monitor_list);
    list.performItemClick(list.getChildAt(0), 0, 0);
    system.step();
    assertTrue(system.top() instanceof DiffActivity);
  }

  @Test
  public void aSwipedNotificationIsNotPostedAgain() throws Exception {
    Monitor monitor = addMonitor();
    checkNow("Price 99 EUR");
    // The delete intent is what a swipe sends; the await confirms the dismissal was stored before
    // cancelAll clears the posted notifications.
    changeNotification(monitor).deleteIntent.send();
    system.step();
    await(() -> monitor.lastDismissedNotification >= monitor.lastChange);
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    manager.cancelAll();

    // A later check must not post the dismissed change again.
    checkNow(page);
    assertNull(changeNotification(monitor));
  }
}

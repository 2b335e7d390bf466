/*
 * Tests IntervalUtil and the bitmap comparison directly, without the UI. A monitor is registered
 * through MonitorManager and marked as initially successful. Then network, power save and
 * preferences are changed through Robolectric shadows and SharedPreferences, and each assertion
 * reads the rule's answer for that state.
 */
package fm.mystage.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import com.google.gson.Gson;
import fm.mystage.capture.monitor.Monitor;
import fm.mystage.capture.monitor.MonitorManager;
import fm.mystage.capture.monitor.Roi;
import fm.mystage.capture.websnap.WebsnapUtil;
import java.io.File;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The rules that the checks rest on: when a check is due and allowed, and what counts as a change. */
public class RulesTest extends AppTest {

  /**
   * Registers a monitor with a 20 by 20 selection at (10, 10) and marks it as successfully added;
   * with it, the first test sees checks become possible.
   */
  private Monitor enabledMonitor() {
    Roi roi = new Roi();
    roi.url = "http://127.0.0.1/";
    roi.selection = new Rect(10, 10, 30, 30);
    Monitor monitor = MonitorManager.getInstance(app).addMonitor(roi);
    MonitorManager.getInstance(app).initialSuccess(monitor);
    return monitor;
  }

  private void setNetwork(NetworkInfo info) {
    shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
  }

  /**
   * Builds a connected network of the given type; the caller sets the roaming flag where needed.
   */
  private NetworkInfo network(int type) {
    return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
        NetworkInfo.State.CONNECTED);
  }

  @Test
  public void checksNeedAMonitorANetworkNoPowerSaveAndAnInterval() {
    assertFalse("no monitor", IntervalUtil.getEnvironmentAllowsCheck(app));
    enabledMonitor();
    assertTrue(IntervalUtil.getEnvironmentAllowsCheck(app));

    setNetwork(null);
    assertFalse("no network", IntervalUtil.getEnvironmentAllowsCheck(app));
    NetworkInfo roaming = network(ConnectivityManager.TYPE_MOBILE);
    roaming.setRoaming(true);
    setNetwork(roaming);
    assertFalse("roaming", IntervalUtil.getEnvironmentAllowsCheck(app));
    prefs.edit().putBoolean(app.getString(R.string.pref_check_when_roaming), true).commit();
    assertTrue("roaming allowed", IntervalUtil.getEnvironmentAllowsCheck(app));

    shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
    assertFalse("power save", IntervalUtil.getEnvironmentAllowsCheck(app));
    shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(false);

    // A metered interval of "-1" turns checks off on mobile data only; a wifi network uses its own
    // interval and still allows them.
    prefs.edit().putString(app.getString(R.string.pref_check_interval_metered_min), "-1").commit();
    assertFalse("never on mobile", IntervalUtil.getEnvironmentAllowsCheck(app));
    setNetwork(network(ConnectivityManager.TYPE_WIFI));
    assertTrue("wifi has its own interval", IntervalUtil.getEnvironmentAllowsCheck(app));
  }

  @Test
  public void theDueTimeFollowsTheIntervalAndErrorsBackOff() {
    // Worked example: an interval of 30 minutes, a last run 10 minutes ago and a last check 20
    // minutes ago give a due time 10 minutes from now. At 31 minutes since the check the monitor
    // is due, yet a run 30 seconds ago holds it back.
    prefs.edit().putString(app.getString(R.string.pref_check_interval_metered_min), "30").commit();
    Monitor monitor = enabledMonitor();
    long now = System.currentTimeMillis();
    prefs.edit().putLong(Util.PREF_LAST_CHECKER_RUN, now - 10 * 60000L).commit();
    monitor.lastCheck = now - 20 * 60000L;
    assertEquals(now + 10 * 60000L, IntervalUtil.calcMonitorsDueTime(app), 1000);
    assertFalse(IntervalUtil.isMonitorsAreDue(app));
    monitor.lastCheck = now - 31 * 60000L;
    assertTrue(IntervalUtil.isMonitorsAreDue(app));
    prefs.edit().putLong(Util.PREF_LAST_CHECKER_RUN, now - 30000L).commit();
    assertFalse("a minute after the last run at least", IntervalUtil.isMonitorsAreDue(app));

    // Pairs of error count and resulting interval in minutes for a 30 minute setting: one error
    // gives 1, three give 4, five give 16, and six or more give the set 30 again.
    int[][] errorsAndMinutes = {{0, 30}, {1, 1}, {3, 4}, {5, 16}, {6, 30}, {40, 30}};
    for (int[] row : errorsAndMinutes) {
      prefs.edit().putInt(Util.PREF_LAST_CHECKER_ERROR_COUNT, row[0]).commit();
      assertEquals("errors " + row[0], row[1], IntervalUtil.getCheckIntervalMinWithEnvironment(app));
    }
  }

  @Test
  public void onlyAChangeInsideTheSelectionCounts() throws Exception {
    Monitor monitor = enabledMonitor();
    // The stored and fresh snapshots are both white 50 by 50 bitmaps, and only the pixels set
    // below differ.
    Bitmap stored = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
    stored.eraseColor(Color.WHITE);
    WebsnapUtil.saveBitmapLatest(app, stored, monitor);
    Bitmap fresh = stored.copy(Bitmap.Config.ARGB_8888, true);

    // True means a change was counted inside the selection. A black pixel at (40, 40) lies outside
    // the selection (10, 10, 30, 30), and a pixel of 250, 250, 250 at (29, 29) differs too little.
    // A pixel of 240, 250, 250 at the same place counts, and it leaves a debug copy of the bitmap.
    fresh.setPixel(40, 40, Color.BLACK);
    assertFalse(Util.checkBitmapIdentity(app, monitor, fresh));
    fresh.setPixel(29, 29, Color.rgb(250, 250, 250));
    assertFalse("too faint", Util.checkBitmapIdentity(app, monitor, fresh));
    fresh.setPixel(29, 29, Color.rgb(240, 250, 250));
    assertTrue(Util.checkBitmapIdentity(app, monitor, fresh));
    assertTrue(new File(app.getExternalFilesDir("debug"), monitor.id + "_bm1.png").isFile());

    // A selection from (40, 40) to (60, 60) reaches past the 50 by 50 snapshot, which yields null
    // rather than true or false.
    monitor.selection = new Rect(40, 40, 60, 60);
    assertNull("selection outside the snapshot", Util.checkBitmapIdentity(app, monitor, fresh));
  }

  @Test
  public void aRenameThroughACopyOfTheMonitorIsStored() {
    Monitor monitor = enabledMonitor();
    // The copy made through Gson is a separate object with the same id; renaming it must still
    // change the stored monitor.
    Monitor copy = new Gson().fromJson(new Gson().toJson(monitor), Monitor.class);
    MonitorManager.getInstance(app).rename(copy, "Shop");
    assertEquals("Shop", MonitorManager.getInstance(app).getMonitor(monitor.id).getName());
  }
}

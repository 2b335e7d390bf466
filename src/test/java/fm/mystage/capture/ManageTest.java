/*
 * Manages an added monitor through the overview. The row's more button opens a menu whose items
 * are picked by position, rename and delete answer follow-up dialogs, and the settings screen
 * changes the check interval. Assertions read the row's text views, the monitor's fields, stored
 * files and PREF_NEXT_CHECKER_RUN, the time the checker is scheduled for.
 */
package fm.mystage.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import fm.mystage.capture.activity.OverviewActivity;
import fm.mystage.capture.activity.SettingsActivity;
import fm.mystage.capture.monitor.Monitor;
import fm.mystage.capture.monitor.MonitorManager;
import java.io.File;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ManageTest extends AppTest {

  /**
   * The overview lists one monitor in these tests, so the first child is its row.
   */
  private View row() {
    ListView list = view(R.id.ov_monitor_list);
    return list.getChildAt(0);
  }

  /** Opens the row's context menu through its more button and picks the item at that position. */
  private void pickFromRowMenu(int position) {
    // As the tests below use it, position 0 renames, 1 deletes and 2 switches the monitor off or
    // on.
    row().findViewById(R.id.monitor_more).performClick();
    ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    items.performItemClick(null, position, 0);
    system.step();
  }

  /**
   * Searches the view tree depth first and returns the first EditText, or null if there is none;
   * the rename dialog's field is found this way rather than by id.
   */
  private static EditText findEditText(View view) {
    if (view instanceof EditText) {
      return (EditText) view;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      EditText found = findEditText(((ViewGroup) view).getChildAt(i));
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /**
   * Types the name into the rename dialog and confirms it; an empty name makes the row show the
   * address again.
   */
  private void rename(String name) {
    pickFromRowMenu(0);
    android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    findEditText(dialog.getWindow().getDecorView()).setText(name);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    system.step();
  }

  private String rowText(int id) {
    return ((TextView) row().findViewById(id)).getText().toString();
  }

  @Test
  public void aMonitorIsRenamedSwitchedOffAndOnAndDeleted() throws Exception {
    Monitor monitor = addMonitor();
    // A long press on the more button opens a dialog titled with the monitor's name.
    row().findViewById(R.id.monitor_more).performLongClick();
    assertEquals(monitor.getName(), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
    ShadowDialog.getLatestDialog().dismiss();

    rename("Shop");
    assertEquals("Shop", rowText(R.id.monitor_name));
    rename("");
    assertEquals(monitor.url, rowText(R.id.monitor_name));

    pickFromRowMenu(2);
    assertFalse(monitor.enabled);
    assertEquals("Disabled", rowText(R.id.monitor_status));
    // Check now skips a disabled monitor, so its lastCheck stays zero.
    shadowOf(system.top()).clickMenuItem(R.id.opt_check_now);
    await(() -> !system.hasRunningServices());
    assertEquals("a disabled monitor is not checked", 0, monitor.lastCheck);
    pickFromRowMenu(2);
    assertTrue(monitor.enabled);

    // Deleting asks for confirmation; once it is confirmed, the monitor, its latest snapshot and
    // the list row are gone and the explanation shows again.
    pickFromRowMenu(1);
    ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
        .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    system.step();
    assertTrue(MonitorManager.getInstance(app).getMonitors(false).isEmpty());
    assertFalse(new File(app.getExternalFilesDir("latest"), monitor.id + ".png").exists());
    assertEquals(View.VISIBLE, view(R.id.ov_explanation).getVisibility());
  }

  @Test
  public void settingsWarnOfShortIntervalsAndRescheduleTheCheck() throws Exception {
    Monitor monitor = addMonitor();
    shadowOf(system.top()).clickMenuItem(R.id.opt_check_now);
    await(() -> !system.hasRunningServices() && monitor.lastCheck > 0);
    // Before any setting is changed, the next run is planned an hour after the last check; the
    // five second tolerance allows for the time the scheduling takes.
    long hourLater = monitor.lastCheck + 60 * 60000L;
    await(() -> Math.abs(prefs.getLong(Util.PREF_NEXT_CHECKER_RUN, 0) - hourLater) < 5000);

    shadowOf(system.top()).clickMenuItem(R.id.opt_settings);
    system.step();
    assertTrue(system.top() instanceof SettingsActivity);
    PreferenceFragment settings = (PreferenceFragment) system.top().getFragmentManager()
        .findFragmentById(android.R.id.content);
    // As the interval list does when "Every 5 minutes" is picked.
    ListPreference metered = (ListPreference) settings.findPreference(app.getString(R.string.pref_check_interval_metered_min));
    // Calls the listener first, as the list does before it stores a value; the listener must
    // accept "5" and then show the short interval note.
    assertTrue(metered.getOnPreferenceChangeListener().onPreferenceChange(metered, "5"));
    metered.setValue("5");
    system.step();
    Dialog note = ShadowDialog.getLatestDialog();
    assertEquals(app.getString(R.string.note_short_interval),
        ((TextView) note.findViewById(android.R.id.message)).getText().toString());
    assertEquals("5", prefs.getString(app.getString(R.string.pref_check_interval_metered_min), null));
    // The new five minute interval moves the next run to five minutes after the last check.
    long fiveLater = monitor.lastCheck + 5 * 60000L;
    await(() -> Math.abs(prefs.getLong(Util.PREF_NEXT_CHECKER_RUN, 0) - fiveLater) < 5000);

    // The item at position 5 of the settings list opens a dialog whose confirm button leads to the
    // system's battery optimization settings, while the settings screen stays on top.
    settings.getPreferenceScreen().onItemClick(null, null, 5, 0);
    ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
        .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    system.step();
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
        system.outsideActivities.get(0).getAction());
    assertTrue(system.top() instanceof SettingsActivity);
    system.top().finish();
    system.step();
    assertTrue(system.top() instanceof OverviewActivity);
  }
}

/*
 * Main screen: it lists every monitor with its status and routes incoming intents. Show-diff
 * intents go on to DiffActivity, and intents carrying shared text go to SelectionActivity. The
 * list mirrors MonitorManager: fillList copies getMonitors(false) into the adapter's backing list.
 * A shared-preferences listener refreshes that list on every change and also reschedules jobs when
 * a check interval or the stored monitor JSON changes. On create it starts the compatibility check
 * if it has not passed yet and asks CheckService to check all monitors. Each row's more button
 * carries its monitor and opens a context menu for rename, delete and on/off, which act on
 * contextMenuSelectedMonitor.
 */
package fm.mystage.capture.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fm.mystage.capture.IntervalUtil;
import fm.mystage.capture.R;
import fm.mystage.capture.Util;
import fm.mystage.capture.monitor.Monitor;
import fm.mystage.capture.monitor.MonitorManager;
import fm.mystage.capture.websnap.CheckService;
import fm.mystage.capture.websnap.WebsnapJobService;
import fm.mystage.capture.websnap.WebsnapUtil;

import java.util.ArrayList;
import java.util.List;

public class OverviewActivity extends AppCompatActivity {

  private static final String TAG = "OverviewActivity";

  private SharedPreferences mPrefs;
  private MonitorManager mMonitorMan;
  private MonitorListAdapter mMonitorListAdapter;
  /**
   * The same list object the adapter was built with; fillList refills it in place so the adapter
   * sees the new contents.
   */
  private List<Monitor> mMonitorList = new ArrayList<>();
  /**
   * Set when a row's context menu opens, and read by the menu actions and by the rename dialog's
   * OK callback.
   */
  private Monitor contextMenuSelectedMonitor = null;
  /**
   * Kept in a field because the default SharedPreferences holds change listeners only weakly. It
   * is registered in onCreate and unregistered in onDestroy.
   */
  private SharedPreferences.OnSharedPreferenceChangeListener mPrefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
      Log.d("OnSharedPreferenceChang", "onSharedPreferenceChanged: " + key);
      // Only these three keys reschedule the jobs, but every key refreshes the list.
      if (key.equals(getString(R.string.pref_check_interval_wifi_min))
          || key.equals(getString(R.string.pref_check_interval_metered_min))
          || key.equals(MonitorManager.PREF_MONITOR_JSON)) {
        WebsnapJobService.setupJobs(OverviewActivity.this);
      }
      fillList();
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    // Prefs, manager and adapter must exist before setupUi, which binds the adapter and calls
    // fillList, and fillList reads both the manager and the prefs.
    mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    mMonitorMan = MonitorManager.getInstance(this);
    mMonitorListAdapter = new MonitorListAdapter(this, mMonitorList);
    mPrefs.registerOnSharedPreferenceChangeListener(mPrefChangeListener);
    setupUi();

    if (getIntent() != null) {
      // The launch intent is routed through onNewIntent, so first launch and later intents are
      // handled the same way.
      onNewIntent(getIntent());
    }

    // Defaults to false, so the check runs on each start until CompatibilityActivity stores true.
    if (!mPrefs.getBoolean(Util.PREF_COMPATIBILITY_OK, false)) {
      startActivity(new Intent(this, CompatibilityActivity.class));
    }

    // An unforced check of all monitors on every creation; the "check now" menu item sends the
    // same action with the forced extra set to true.
    startService(new Intent(CheckService.ACTION_CHECK_ALL, null, this, CheckService.class));

  }

  @Override
  protected void onNewIntent(Intent intent) {
    if (intent != null) {
      Log.d(TAG, "onNewIntent: " + intent.getAction());
      if (intent.getAction() != null && intent.getAction().equals(DiffActivity.ACTION_SHOW_DIFF)) {
        final Intent intDiff = new Intent(this, DiffActivity.class);
        intDiff.setAction(intent.getAction());
        // Copies every extra of the incoming intent, including the monitor id that DiffActivity
        // reads.
        intDiff.putExtras(intent);
        startActivityForResult(intDiff, 0);
      } else if (intent.getExtras() != null && intent.getExtras().containsKey(Intent.EXTRA_TEXT)) {
        selectionActivity(intent);
      }
    }
  }

  @Override
  protected void onDestroy() {
    mPrefs.unregisterOnSharedPreferenceChangeListener(mPrefChangeListener);
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main_menu, menu);
    return true;
  }


  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.opt_check_now:
        Intent intent = new Intent(CheckService.ACTION_CHECK_ALL, null, this, CheckService.class);
        intent.putExtra(CheckService.EXTRA_CHECK_ALL__FORCED, true);
        startService(intent);
        return true;
      case R.id.opt_settings:
        startActivity(new Intent(this, SettingsActivity.class));
        return true;
      case R.id.opt_imprint:
        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://publisher.example/imprint")));
        return true;
      case R.id.opt_privacy_statement:
        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://publisher.example/privacy")));
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    getMenuInflater().inflate(R.menu.menu_monitor_action, menu);
    // The row's more button carries its monitor, for a long press as well as a tap.
    contextMenuSelectedMonitor = (Monitor) v.getTag();
    // The cast relies on the view's tag being a Monitor; the more buttons set in getView are the
    // only views registered for this menu.
    menu.setHeaderTitle(contextMenuSelectedMonitor.getName());
    menu.findItem(R.id.opt_toggle_on_off).setChecked(contextMenuSelectedMonitor.enabled);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.opt_rename:
        final EditText input = new EditText(this);
        // URLs longer than 30 characters are cut for the hint; a 45-character URL shows its first
        // 30 characters followed by "...".
        input.setHint(contextMenuSelectedMonitor.url.length() <= 30 ? contextMenuSelectedMonitor.url : contextMenuSelectedMonitor.url.substring(0, 30) + "...");
        new AlertDialog.Builder(this)
            .setTitle("Rename: " + contextMenuSelectedMonitor.getName())
            .setView(input)
            .setCancelable(true)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialogInterface, int whichButton) {
                // The list is refreshed right after the rename so the new name shows at once.
                mMonitorMan.rename(contextMenuSelectedMonitor, input.getText().toString());
                fillList();
              }
            })
            .show();
        return true;
      case R.id.opt_delete:
        deleteMonitor(contextMenuSelectedMonitor);
        return true;
      case R.id.opt_toggle_on_off:
        // Flips the monitor's current enabled state.
        mMonitorMan.toggleEnabled(contextMenuSelectedMonitor, !contextMenuSelectedMonitor.enabled);
        return true;

      default:
        return super.onContextItemSelected(item);
    }
  }

  private void setupUi() {
    setContentView(R.layout.activity_overview);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    FloatingActionButton fab = findViewById(R.id.fab);
    fab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // A null intent means the selection screen opens without any preset text.
        selectionActivity(null);
      }
    });

    Util.textInsertIcons(this, findViewById(R.id.ov_explanation));

    ListView list = findViewById(R.id.ov_monitor_list);
    list.setAdapter(mMonitorListAdapter);
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Monitor monitor = mMonitorListAdapter.getItem(position);
        // Only monitors that have recorded a change open the diff view; tapping any other row does
        // nothing.
        if (monitor != null && monitor.lastChange > 0) {
          Intent intDiff = new Intent(OverviewActivity.this, DiffActivity.class);
          intDiff.setAction(DiffActivity.ACTION_SHOW_DIFF);
          intDiff.putExtra(DiffActivity.EXTRA_SHOW_DIFF__MONITOR_ID, monitor.id);
          startActivityForResult(intDiff, 0);
        }
      }
    });

    fillList();
  }

  /**
   * First brings this activity to the top with CLEAR_TOP, closing anything opened above it, such
   * as a diff view. Then it starts SelectionActivity and passes along only the shared text extra.
   */
  private void selectionActivity(Intent intent) {
    Log.d(TAG, "selectionActivity: ");
    Intent clearTopIntent = new Intent(getApplicationContext(), OverviewActivity.class);
    clearTopIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(clearTopIntent);
    Intent invokeSelectionIntent = new Intent(this, SelectionActivity.class);
    if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey(Intent.EXTRA_TEXT)) {
      invokeSelectionIntent.putExtra(Intent.EXTRA_TEXT, intent.getExtras().getString(Intent.EXTRA_TEXT));
    }
    startActivityForResult(invokeSelectionIntent, 0);
  }

  private void deleteMonitor(final Monitor monitor) {

    new AlertDialog.Builder(this)
        .setTitle("Confirm")
        .setMessage("Do you really want to delete\n" + monitor.getName() + "?")
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            // The monitor's stored bitmaps are deleted before the monitor itself is removed from
            // the manager.
            WebsnapUtil.deleteBitmaps(OverviewActivity.this, monitor);
            mMonitorMan.deleteMonitor(monitor);
          }
        }).setNegativeButton(android.R.string.no, null).show();
  }


  /**
   * Called from setupUi, from the preference listener and after a rename. The explanation text
   * shows only when the list is empty, and the next-check line only when it is not. The next-check
   * time reads "never" when the current environment allows no checks; otherwise it comes from the
   * stored next-run time, which defaults to 0.
   */
  private void fillList() {
    final List<Monitor> monitors = mMonitorMan.getMonitors(false);
    mMonitorList.clear();
    mMonitorList.addAll(monitors);
    mMonitorListAdapter.notifyDataSetChanged();
    findViewById(R.id.ov_explanation).setVisibility(monitors.size() == 0 ? View.VISIBLE : View.GONE);
    findViewById(R.id.ov_next_check).setVisibility(monitors.size() > 0 ? View.VISIBLE : View.GONE);
    ((TextView) findViewById(R.id.ov_next_check)).setText(
        "Next check: " + (IntervalUtil.getEnvironmentAllowsCheck(this)
            ? Util.millisToStr(this, mPrefs.getLong(Util.PREF_NEXT_CHECKER_RUN, 0), false)
            : "never"));
  }

  private void monitorEnabledSwitch(boolean newIsEnabled, Monitor monitor) {
    mMonitorMan.toggleEnabled(monitor, newIsEnabled);
  }

  /**
   * getView inflates a fresh row for every position and fills it from that position's monitor.
   */
  public class MonitorListAdapter extends ArrayAdapter<Monitor> {

    public MonitorListAdapter(@NonNull Context context, List<Monitor> monitors) {
      super(context, R.layout.item_monitor, monitors);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(LAYOUT_INFLATER_SERVICE);
      View rowView = inflater.inflate(R.layout.item_monitor, parent, false);
      final Monitor monitor = getItem(position);
      TextView tvStatus = rowView.findViewById(R.id.monitor_status);
      final View btnMore = rowView.findViewById(R.id.monitor_more);

      ((TextView) rowView.findViewById(R.id.monitor_name)).setText(monitor.getName());

      // Status order: a creation time of 0 shows "Preparing...", then a disabled monitor shows
      // "Disabled". Otherwise an error at or after the last check takes priority. For example,
      // lastCheck 1000 with lastError 1000 shows the error line, while lastError 900 shows the
      // changed and checked times.
      if (monitor.createdAt == 0) {
        tvStatus.setText("Preparing...");
      } else if (!monitor.enabled) {
        tvStatus.setText("Disabled");
      } else {
        if (monitor.lastError > 0 && monitor.lastError >= monitor.lastCheck) {
          tvStatus.setText("The last check was not successful" + "\nChecked: " + Util.millisToStr(getContext(), monitor.lastError, true));
        } else {
          tvStatus.setText("Changed: " + Util.millisToStr(getContext(), monitor.lastChange, true)
              + "\nChecked: " + Util.millisToStr(getContext(), monitor.lastCheck, true));
        }
      }


      btnMore.setTag(monitor);
      // Registering the button also makes a long press on it open the context menu.
      OverviewActivity.this.registerForContextMenu(btnMore);

      btnMore.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Records the row's monitor before opening the menu, so a tap acts on the same monitor
          // as a long press.
          contextMenuSelectedMonitor = monitor;
          OverviewActivity.this.openContextMenu(btnMore);
        }
      });

      return rowView;
    }
  }
}

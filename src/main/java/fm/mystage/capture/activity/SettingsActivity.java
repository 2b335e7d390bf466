/*
 * Shows the app's preferences in a fragment and keeps the battery-optimization switch in step with
 * the system. The user never toggles the switch directly. Its change listener opens an explanation
 * dialog that leads to the system's battery-optimization settings, and refreshPowerSaverPref reads
 * the real state back on resume. Two check-interval preferences share a listener that warns about
 * short intervals. The fragment reaches the activity and the power manager through static fields
 * set in onCreate.
 */
package fm.mystage.capture.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuItem;
import android.widget.Toast;

import fm.mystage.capture.R;

public class SettingsActivity extends AppCompatActivity {

    private SettingsFragment mPrefFragment;
    /**
     * Set in onCreate and holding the most recently created activity until it is destroyed. The
     * fragment uses them without a null check.
     */
    private static PowerManager mPowerMan;
    private static SettingsActivity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mActivity = this;
        // This must be set before any refresh, because refreshPowerSaverPref dereferences
        // mPowerMan on Android 6.0 and higher.
        mPowerMan = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mPrefFragment = new SettingsFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content, mPrefFragment).commit();
        // The commit above is asynchronous, so the fragment may not be added yet. In that case
        // refreshPowerSaverPref returns at its isAdded check, and the resume calls do the work.
        mPrefFragment.refreshPowerSaverPref();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer activity may have taken the fields over already.
        if (mActivity == this) {
            mActivity = null;
            mPowerMan = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reading on every resume picks up a change the user made in the system settings screen
        // opened from the power-saver dialog.
        mPrefFragment.refreshPowerSaverPref();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mPrefFragment.refreshPowerSaverPref();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval;
        switch (item.getItemId()) {
            case android.R.id.home: // handle clicking of the 'up' button
                finish();
                retval = true;
                break;
            default:
                retval = super.onOptionsItemSelected(item);
        }
        return retval;
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            Preference.OnPreferenceChangeListener intervalPrefListener = new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The new value arrives in string form. A non-numeric string makes
                    // Integer.valueOf throw NumberFormatException.
                    int minutes = Integer.valueOf(newValue.toString());
                    // Only 1 to 5 minutes trigger the note. For example, 5 shows it, while 6 or 0
                    // are saved silently.
                    if(minutes > 0 && minutes <= 5) {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.note_short_interval)
                                .setPositiveButton(android.R.string.ok, null)
                                .setCancelable(true)
                                .show();
                    }
                    // Returning true always accepts the value, so it is stored even when the note
                    // is shown.
                    return true;
                }
            };
            findPreference(getString(R.string.pref_check_interval_wifi_min))
                    .setOnPreferenceChangeListener(intervalPrefListener);
            findPreference(getString(R.string.pref_check_interval_metered_min))
                    .setOnPreferenceChangeListener(intervalPrefListener);
        }

        private void onPowerSaverChanged(boolean newVal) {
            // Below Android 6.0 this does nothing. On those versions refreshPowerSaverPref
            // disables the switch and sets no listener.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                new AlertDialog.Builder(mActivity)
                        .setTitle("Power saver")
                        .setMessage(R.string.battery_optimization_explanation)
                        .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                                // Opens the system list of apps and their battery-optimization
                                // state. The toast then tells the user what to do there.
                                startActivity(intent);
                                Toast.makeText(mActivity,
                                        getString(R.string.battery_optimization_toast), Toast.LENGTH_LONG).show();
                            }
                        })
                        .setNegativeButton(getString(android.R.string.cancel), null)
                        .show();
        }

        @Override
        public void onResume() {
            super.onResume();
            refreshPowerSaverPref();
        }

        /**
         * Checked means the app is still subject to battery optimization; unchecked means the
         * system ignores optimization for it. The change listener is set again on each refresh,
         * replacing the previous one.
         */
        public void refreshPowerSaverPref() {
            if (isAdded()) {
                final SwitchPreference prefPowersave = (SwitchPreference) findPreference(getString(R.string.pref_battery_optimization));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (mPowerMan.isIgnoringBatteryOptimizations(getActivity().getPackageName()))
                        prefPowersave.setChecked(false);
                    else
                        prefPowersave.setChecked(true);
                    findPreference(getString(R.string.pref_battery_optimization)).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            onPowerSaverChanged(Boolean.TRUE.equals(newValue));
                            // Returning false leaves the switch unchanged. Its state only changes
                            // when the next refresh reads it from the system.
                            return false;
                        }
                    });
                } else { // android version < 6.0
                    // The per-app exemption check is only called on Android 6.0 and higher. Below
                    // that, the switch is shown off and disabled, with a summary saying so.
                    prefPowersave.setChecked(false);
                    prefPowersave.setEnabled(false);
                    prefPowersave.setSummary(R.string.android_m_and_higher);
                }
            }
        }
    }
}

/*
 * Checks monitored web pages for visual changes from a background service. A CHECK_ALL request
 * starts one worker thread that marks each selected monitor as checking and launches two
 * WebsnapActivity loads per monitor. It then polls a shared stage map while ResultReceiver
 * callbacks compare each snapshot with the stored one and set a final stage. A change is saved
 * only when two results in a row differ. Each round then updates an error-run counter, posts
 * change notifications and reschedules jobs. The worker then either sleeps a minute in
 * high-performance mode or stops the service. The worker, the intent handlers and the callbacks
 * all synchronize on the service instance.
 */
package fm.mystage.capture.websnap;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.webkit.WebViewClient;
import android.widget.Toast;

import fm.mystage.capture.IntervalUtil;
import fm.mystage.capture.MyBroadcastReceiver;
import fm.mystage.capture.R;
import fm.mystage.capture.Util;
import fm.mystage.capture.activity.DiffActivity;
import fm.mystage.capture.activity.OverviewActivity;
import fm.mystage.capture.monitor.Monitor;
import fm.mystage.capture.monitor.MonitorManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CheckService extends Service
{
	public static final String TAG = "CheckService";
	private static final int MAX_JOB_DURATION_SECONDS = 45;
	public static final String ACTION_CHECK_ALL = "ACTION_CHECK_ALL";
	public static final String EXTRA_CHECK_ALL__FORCED = "EXTRA_CHECK_ALL__FORCED";
	public static final String ACTION_ADD_PAGE = "ACTION_ADD_PAGE";
	public static final String EXTRA_ADD_PAGE__MONITOR_ID = "EXTRA_ADD_PAGE__MONITOR_ID";
	public static final String ACTION_INTERVAL_CHANGED = "ACTION_INTERVAL_CHANGED";
	private static final String ACTION_DISMISS_NOTIFICATION = "ACTION_DISMISS_NOTIFICATION";
	private static final String EXTRA_DISMISS_NOTIFICATION__MONITOR_ID = "EXTRA_DISMISS_NOTIFICATION__MONITOR_ID";

	private SharedPreferences mPrefs;
	private MonitorManager mMonitorMan;
	private PowerManager mPowerMan;
	/**
	 * Set by a forced CHECK_ALL request and read by checkAll to skip the due-time and environment
	 * tests. It is cleared once a check actually starts, so a request arriving mid-run carries
	 * over to the next loop pass.
	 */
	private boolean mNextCheckForced = false;
	/**
	 * The single worker thread. A new one is created only when none exists or the old one has
	 * terminated; otherwise requests interrupt it.
	 */
	private Thread mThread = null;
	private MyBroadcastReceiver mBroadcastReceiver;

	/**
	 * Stage of each monitor in the current round. Callbacks write it on arbitrary threads, and the
	 * worker's polling loop reads it without holding the service lock, hence the concurrent map.
	 */
	private Map<Monitor, CheckStageEnum> mMonitorStages;

	/**
	 * Not bindable; the service is driven only through start intents.
	 */
	@Override public IBinder onBind(Intent intent) { return null; }

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate()
	{
		super.onCreate();

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		mPowerMan = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mMonitorMan = MonitorManager.getInstance(this);
		mBroadcastReceiver = new MyBroadcastReceiver();
		mMonitorStages = new ConcurrentHashMap<>();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
		intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		intentFilter.addAction(Intent.ACTION_BATTERY_LOW);
		intentFilter.addAction(Intent.ACTION_BATTERY_OKAY);
		registerReceiver(mBroadcastReceiver, intentFilter);
		mBroadcastReceiver.enableNetworkListener(CheckService.this);
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy: ");

		// Reschedules check jobs before shutting down, so checking continues through the job
		// scheduler once the service is gone.
		WebsnapJobService.setupJobs(this);
		unregisterReceiver(mBroadcastReceiver);

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId)
	{
		Log.d(TAG, "onStartCommand: ");
		// A sticky restart can deliver a null intent, which skips every action but still reaches
		// the job setup below.
		if(intent != null && intent.getAction() != null)
		{
			Log.d(TAG, "onStartCommand: " + intent.getAction() + ", startId=" + startId);

			if(intent.getAction().equals(ACTION_CHECK_ALL))
			{
				startAsForegroundService(intent);
			}
			if(intent.getAction().equals(ACTION_ADD_PAGE))
				addPage(intent);
			if(intent.getAction().equals(ACTION_DISMISS_NOTIFICATION))
				dismissNotification(intent);
			if(intent.getAction().equals(ACTION_INTERVAL_CHANGED))
			{
				// if a task is running, tell it that interval has changed.
				if(mThread != null)
					mThread.interrupt();
			}
		}

		// Every start, whatever its action, refreshes the job schedule.
		WebsnapJobService.setupJobs(this);

		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	/**
	 * Synchronized with checkAll and the callbacks, so the forced flag and the thread state are
	 * seen consistently. Example: a forced request during high-performance mode sets the flag and
	 * interrupts the worker, cutting its minute-long sleep short. Outside that mode, the flag
	 * keeps the loop going for one more round.
	 */
	private synchronized void startAsForegroundService(Intent intent)
	{
		if(intent.getBooleanExtra(EXTRA_CHECK_ALL__FORCED, false))
			mNextCheckForced = true;

		Log.d(TAG, "startAsForegroundService: mThread = "+mThread);

		if(mThread != null && mThread.getState() != Thread.State.TERMINATED)
		{
			// thread is currently running, so interrupt it. mNextCheckForced will be evaluated on the next run.
			mThread.interrupt();
		}
		else
		{
			// here, checking is not in progress. let's start checking.
			mThread = new Thread(new CheckTask());
			mThread.start();
		}
	}

	private class CheckTask implements Runnable
	{
		@Override
		public void run()
		{
			// The same notification id 1337 is used here and in updateForegroundNotification, so
			// later updates replace the foreground notification instead of adding another.
			Notification notification = updateForegroundNotification(true);
			// The partial wake lock keeps the CPU running for the whole loop, including the
			// minute-long sleeps, and is released only after the loop ends.
			PowerManager.WakeLock wakeLock = mPowerMan.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			startForeground(1337, notification);
			wakeLock.acquire();

			boolean loop = true;

			while (loop)
			{
				Log.d(TAG, "run: task has started");

				// False when the round was skipped as not due or blocked by the environment. The
				// error counter below is then left alone, because the environment path has already
				// raised it.
				boolean hasChecked = checkAll();
				// The last-run time is stored even for skipped rounds.
				mPrefs.edit().putLong(Util.PREF_LAST_CHECKER_RUN, System.currentTimeMillis()).apply();
				// wait for asynchronous callbacks.
				for(int i=0; i<MAX_JOB_DURATION_SECONDS; i++)
				{
					// Polls once a second for at most 45 seconds and ends early once no monitor is
					// in either checking stage. Example: if every callback has landed after 7
					// seconds, the loop breaks after the 7th sleep. Monitors that never answer
					// keep their checking stage until the next round clears the map.
					Util.sleep(1000);
					if(!mMonitorStages.containsValue(CheckStageEnum.CHECKING_BOTH)
							&& !mMonitorStages.containsValue(CheckStageEnum.CHECKING_SECOND))
						break; // if a monitor has error, its stage is "UNCHANGED".
				}

				// Counts consecutive rounds that ended with any monitor in error; a single round
				// with no erroring monitor resets it to zero.
				int errorCount = mPrefs.getInt(Util.PREF_LAST_CHECKER_ERROR_COUNT, 0);
				if(hasChecked)
				{
					boolean monitorWithErrors = false;
					List<Monitor> appropriateMonitors = mMonitorMan.getMonitors(true);
					// A monitor counts as erroring when its lastError time is at least its
					// lastCheck time.
					for(Monitor monitor : appropriateMonitors)
						monitorWithErrors |= (monitor.lastError >= monitor.lastCheck);

					if(monitorWithErrors)
						errorCount++;
					else
						errorCount = 0;
					mPrefs.edit().putInt(Util.PREF_LAST_CHECKER_ERROR_COUNT, errorCount).apply();
				}

				Log.d(TAG, "run: errorCount=" + errorCount);

				// Runs after the wait, so notifications reflect the changes confirmed in this
				// round.
				sendAllNotifications();

				// schedule/adjust next check job
				WebsnapJobService.setupJobs(CheckService.this);

				// if high performance mode is enabled, then keep this service alive and sleep for 1 minute.
				// For non-high performance mode, let jobScheduler work on the next scheduled interval
				if(IntervalUtil.getIsHighPerformanceMode(CheckService.this))
				{
					Log.d(TAG, "run: sleep task");
					try {
						updateForegroundNotification(false);
						// An interrupt from a new CHECK_ALL or interval-change request ends this
						// sleep early, and the loop starts the next round at once.
						Thread.sleep(60000);
					}
					catch (InterruptedException e)	{
						Log.d(TAG, "run: interrupted ");
					}
					Log.d(TAG, "run: woke from sleep");
				}
				else
				{
					// a forced check that arrived during this run is run next
					loop = mNextCheckForced;
				}
			}

			Log.d(TAG, "run: finished");
			// The wake lock is released first, then the foreground state and its notification are
			// dropped. stopSelf comes last and leads to onDestroy rescheduling jobs.
			wakeLock.release();
			stopForeground(true);
			stopSelf();
		}
	}

	/**
	 * Returns true only when a round was started. Every load is launched while holding the service
	 * lock, so no callback can change a stage until all monitors have been marked CHECKING_BOTH.
	 */
	private synchronized boolean checkAll()
	{
		boolean ret = false;

		List<Monitor> appropriateMonitors = mMonitorMan.getMonitors(true);

		// if this check is forced, then don't check environment eligibility.
		if(!mNextCheckForced)
		{
			if (!IntervalUtil.isMonitorsAreDue(this))
			{
				Log.i(TAG, "checkAll: check not due");
				// Not due: returns without touching any monitor or the error counter.
				return false;
			}

			if (!IntervalUtil.getEnvironmentAllowsCheck(this))
			{
				Log.d(TAG, "checkAll: check is skipped, due to environment");
				// The environment blocks the check, so every monitor gets an error recorded and
				// the shared error counter rises by one here. This is needed because run skips its
				// own counting when this method returns false.
				for(Monitor monitor : appropriateMonitors)
					mMonitorMan.checkError(monitor);
				mPrefs.edit().putInt(Util.PREF_LAST_CHECKER_ERROR_COUNT, mPrefs.getInt(Util.PREF_LAST_CHECKER_ERROR_COUNT, 0) + 1).apply();
				return false;
			}
		}

		Log.i(TAG, "checkAll: checking all web pages, forced=" + mNextCheckForced);
		// Cleared only here, after the decision to check, so a forced request is consumed by
		// exactly one round.
		mNextCheckForced = false;
		ret = true;

		updateForegroundNotification(true);
		// Stages from the previous round are dropped, so only this round's monitors are tracked by
		// the polling loop.
		mMonitorStages.clear();

		for(Monitor monitor : appropriateMonitors)
			mMonitorStages.put(monitor, CheckStageEnum.CHECKING_BOTH);

		// Two receivers and two loads are started together for each monitor. Whichever result
		// arrives first with a change moves the monitor to CHECKING_SECOND, and the other result
		// then decides whether the change is confirmed.
		for(Monitor monitor : appropriateMonitors) {
			ResultReceiver resultReceiver = prepareResultReceiver(monitor);
			ResultReceiver resultReceiverSecond = prepareResultReceiver(monitor);
			callWebsnapActivity(monitor, resultReceiver);
			callWebsnapActivity(monitor, resultReceiverSecond);
		}

		return ret;
	}

	/**
	 * Loads the monitor's page in WebsnapActivity; the snapshot comes back to resultReceiver.
	 */
	private void callWebsnapActivity(Monitor mon, ResultReceiver resultReceiver)
	{
		Intent i = new Intent(this, WebsnapActivity.class);
		i.setAction(WebsnapUtil.ACTION_LOAD_URL);
		i.putExtra(WebsnapUtil.PARAM_URL, mon.url);
		i.putExtra(WebsnapUtil.PARAM_SCROLL_X, mon.viewport.x);
		i.putExtra(WebsnapUtil.PARAM_SCROLL_Y, mon.viewport.y);
		i.putExtra(WebsnapUtil.PARAM_INITIAL_SCALE, mon.initialScale);
		i.putExtra(WebsnapUtil.PARAM_IMAGES_ENABLED, mon.flagLoadImages);
		i.putExtra(WebsnapUtil.PARAM_DESKTOP_SITE, mon.flagDesktopSite);
		i.putExtra(WebsnapUtil.PARAM_EXEC_JAVASCRIPT, mon.flagExecJavascript);
		// Gives the page 10000 ms to render. The cache is neither read nor written, so each
		// snapshot is a fresh load.
		i.putExtra(WebsnapUtil.PARAM_RENDER_TIME_MS, 10000);
		i.putExtra(WebsnapUtil.PARAM_READ_FROM_CACHE, false);
		i.putExtra(WebsnapUtil.PARAM_SAVE_TO_CACHE, false);
		i.putExtra(WebsnapUtil.PARAM_RESULT_RECEIVER, resultReceiver);
		// NEW_TASK is needed to start an activity from a service. MULTIPLE_TASK makes each load,
		// including the two for one monitor, run in its own task.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(i);
	}

	private void dismissNotification(Intent intent)
	{
		// A missing extra gives -1, and a monitor lookup that returns null is ignored.
		int id = intent.getIntExtra(EXTRA_DISMISS_NOTIFICATION__MONITOR_ID, -1);
		Monitor monitor = mMonitorMan.getMonitor(id);
		if(monitor != null)
			mMonitorMan.dismissNotification(monitor);
	}

	private void sendAllNotifications()
	{
		List<Monitor> appropriateMonitors = mMonitorMan.getMonitors(true);
		for(Monitor m : appropriateMonitors)
		{
			// Only monitors whose last change is newer than their last dismissed notification are
			// notified, so a dismissed change is not announced again every round.
			if(m.lastChange > m.lastDismissedNotification)
				sendNotification(m);
		}
	}

	private void sendNotification(Monitor monitor)
	{
		Log.d(TAG, "sendNotification: " + monitor.id + " = " + monitor.url);
		String ringtone = mPrefs.getString(getString(R.string.pref_ringtone), null);
		boolean vibrate = mPrefs.getBoolean(getString(R.string.pref_notification_vibrate), Boolean.parseBoolean(getString(R.string.pref_notification_vibrate_default)));

		Intent intDiff = new Intent(this, OverviewActivity.class);
		intDiff.setAction(DiffActivity.ACTION_SHOW_DIFF);
		intDiff.setData(Uri.parse("mid://" + monitor.id));
		intDiff.putExtra(DiffActivity.EXTRA_SHOW_DIFF__MONITOR_ID, monitor.id);

		// Swiping the notification away starts this service with ACTION_DISMISS_NOTIFICATION,
		// which onStartCommand routes to dismissNotification.
		Intent intDismiss = new Intent(this, CheckService.class);
		intDismiss.setAction(ACTION_DISMISS_NOTIFICATION);
		intDismiss.setData(Uri.parse("mid://" + monitor.id));
		intDismiss.putExtra(EXTRA_DISMISS_NOTIFICATION__MONITOR_ID, monitor.id);

		Notification.Builder mBuilder = new Notification.Builder(this)
				.setSmallIcon(R.drawable.ic_new_releases)
				.setContentTitle("Something has changed")
				.setContentText(monitor.getName())
				.setWhen(monitor.lastChange)
				.setShowWhen(true)
				.setPriority(Notification.PRIORITY_MAX)
				.setCategory("change-notification")
				.setOnlyAlertOnce(true)
				.setDefaults(Notification.DEFAULT_LIGHTS);

		if(ringtone != null) {
			Uri sound = Uri.parse(ringtone);
			// The system UI plays the sound, so it is granted read access to the chosen ringtone
			// URI.
			grantUriPermission("com.android.systemui", sound, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			mBuilder.setSound(sound);
		}

		if(vibrate)
			mBuilder.setVibrate(new long[]{200,200,600});
		else
			mBuilder.setVibrate(new long[]{});

		mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, intDiff, PendingIntent.FLAG_UPDATE_CURRENT));
		mBuilder.setDeleteIntent(PendingIntent.getService(this, 0, intDismiss, PendingIntent.FLAG_UPDATE_CURRENT));

		NotificationManager notifMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The per-monitor notification id comes from the manager, so each monitor has one
		// notification that updates in place.
		notifMan.notify(mMonitorMan.getNotificationId(monitor), mBuilder.build());
	}

	private ResultReceiver prepareResultReceiver(final Monitor monitor)
	{
		// A null handler means onReceiveResult runs on whatever thread delivers the result. The
		// body therefore locks the service to serialize with checkAll and with other callbacks.
		return new ResultReceiver(null)
		{
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				Log.d(TAG, "onReceiveResult: before synchronized");
				synchronized (CheckService.this)
				{
					Log.d(TAG, "onReceiveResult: inside synchronized");
					Boolean hasChanged = null;
					// Read before any update. The first result for a monitor sees CHECKING_BOTH; a
					// later one sees CHECKING_SECOND if the first found a change.
					boolean isSecondCheck = mMonitorStages.get(monitor) == CheckStageEnum.CHECKING_SECOND;

					try
					{
						if (resultCode == WebsnapUtil.RESULT_CODE_OK)
						{
							Log.d(TAG, "onReceiveResult: " + resultData);
							Bitmap bitmap = resultData.getParcelable(WebsnapUtil.RESULT_BITMAP);
							boolean isValidBitmap = bitmap != null && bitmap.getHeight() > 0 && bitmap.getWidth() > 0;

							int errorCode = resultData.getInt(WebsnapUtil.RESULT_ERROR_CODE, 0);
							if (errorCode == WebViewClient.ERROR_TIMEOUT) {
								Log.e(TAG, "onReceiveResult: timeout " + monitor.url);
							}

							if (isValidBitmap)
							{
								// Compares the new bitmap with the stored snapshot; a null result
								// is handled as an error below.
								hasChanged = Util.checkBitmapIdentity(CheckService.this, monitor, bitmap);
								if (Boolean.TRUE.equals(hasChanged))
								{
									if (isSecondCheck)
									{
										// On a confirmed change, the current latest snapshot
										// becomes the previous one before the new bitmap is
										// stored, so both sides are kept.
										WebsnapUtil.copyLatestToPrevious(CheckService.this, monitor);
										WebsnapUtil.saveBitmapLatest(CheckService.this, bitmap, monitor);

										mMonitorMan.checkSuccess(monitor, true);
										mMonitorStages.put(monitor, CheckStageEnum.CHANGE_CONFIRMED);
									}
									else
									{
										// A first differing result only advances the stage;
										// nothing is saved until a second result also differs.
										mMonitorStages.put(monitor, CheckStageEnum.CHECKING_SECOND);
									}
								}
								else if (Boolean.FALSE.equals(hasChanged))
								{
									mMonitorMan.checkSuccess(monitor, false);
									mMonitorStages.put(monitor, CheckStageEnum.UNCHANGED);
								}
							}
						}
						else
						{
							Log.e(TAG, "onReceiveResult: resultCode for " + monitor.url + " = " + resultCode);
						}
					}
					catch (Throwable t)
					{
						Log.e(TAG, "onReceiveResult: ", t);
					}

					// Reached for a non-OK result code, an invalid bitmap, an exception or an
					// undecided comparison. The monitor gets an error and the stage UNCHANGED, so
					// the polling loop stops waiting for it.
					if (hasChanged == null)
					{
						Log.e(TAG, "onReceiveResult: hasChanged==null " + monitor.url);
						mMonitorMan.checkError(monitor);
						mMonitorStages.put(monitor, CheckStageEnum.UNCHANGED);
					}
				}
			}
		};
	}

	/**
	 * Takes the first snapshot for a monitor with a single load.
	 */
	private synchronized void addPage(Intent intent)
	{
		int monId = intent.getIntExtra(EXTRA_ADD_PAGE__MONITOR_ID, -1);
		Monitor mon = mMonitorMan.getMonitor(monId);
		if(mon != null)
		{
			ResultReceiver resultReceiver = prepareInitialRR(mon);
			callWebsnapActivity(mon, resultReceiver);
			// Marked CHECKING_SECOND so a running poll loop waits for it. The lock held here keeps
			// the callback's UNCHANGED from landing before this put.
			mMonitorStages.put(mon, CheckStageEnum.CHECKING_SECOND);
		}
	}

	private ResultReceiver prepareInitialRR(final Monitor monitor)
	{
		return new ResultReceiver(null) {
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData) {
				synchronized (CheckService.this) {
					// The stage is reset first, so the monitor stops blocking the polling loop
					// whatever the outcome.
					mMonitorStages.put(monitor, CheckStageEnum.UNCHANGED);

					if (resultCode == WebsnapUtil.RESULT_CODE_OK) {
						try {
							Bitmap bitmap = resultData.getParcelable(WebsnapUtil.RESULT_BITMAP);
							if (bitmap != null && bitmap.getHeight() > 0 && bitmap.getWidth() > 0)
							{
								WebsnapUtil.saveBitmapLatest(CheckService.this, bitmap, monitor);
								mMonitorMan.initialSuccess(monitor);
								return;
							}
						} catch (Throwable e) {
							e.printStackTrace();
						}
						// Reached when the result was OK but the bitmap was missing or empty, or
						// reading it threw. A non-OK result code shows no toast.
						showToast("Failed to create initial snapshot!");
					}
				}
			}
		};
	}

	private void showToast(final String msg)
	{
		try
		{
			// Callbacks run off the main thread, so the toast is posted to the main looper.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
				}
			});
		}
		catch (Exception e)
		{
			Log.e(TAG, "showToast: ", e);
		}
	}


	/**
	 * Builds the ongoing status notification, "Checking..." or "Waiting...", and posts it under id
	 * 1337, the id used by startForeground. It returns the notification for that call.
	 */
	private Notification updateForegroundNotification(boolean checking)
	{
		Notification notif = new NotificationCompat.Builder(this)
				.setContentTitle(checking ? "Checking..." : "Waiting...")
				.setSmallIcon(checking ? R.drawable.ic_refresh_white_24dp : R.drawable.ic_av_timer_white_24dp)
				.setOngoing(true)
				.setOnlyAlertOnce(true)
				.build();
		NotificationManager notifMan = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notifMan.notify(1337, notif);

		return notif;
	}
}

/*
 * Shows the previous and the latest stored snapshot of one monitor in two tabs, with the monitor's
 * selection rectangle drawn over each. The monitor is looked up from the int id in the intent.
 * Both the first intent and later ones go through handleIntent, which loads the bitmaps, clears
 * the monitor's notification and installs layout listeners that crop each bitmap to its view. A
 * floating button opens the monitor's URL through an app chooser. An intent without the show-diff
 * action, or one whose id finds no monitor, finishes the activity.
 */
package fm.mystage.capture.activity;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import fm.mystage.capture.R;
import fm.mystage.capture.SelRectView;
import fm.mystage.capture.Util;
import fm.mystage.capture.monitor.Monitor;
import fm.mystage.capture.monitor.MonitorManager;
import fm.mystage.capture.websnap.WebsnapUtil;

public class DiffActivity extends AppCompatActivity {

  /**
   * Matched both here and in OverviewActivity, which forwards such intents to this activity.
   */
  public static final String ACTION_SHOW_DIFF = "ACTION_SHOW_DIFF";
  /**
   * Holds the monitor's int id; an intent without it is read as -1.
   */
  public static final String EXTRA_SHOW_DIFF__MONITOR_ID = "EXTRA_SHOW_DIFF__MONITOR_ID";

  /**
   * Set only after a valid intent has been handled; until then openWebsite does nothing.
   */
  private Monitor mMonitor = null;
  /** The image listeners of the intent shown now; a later intent removes them. */
  private View.OnLayoutChangeListener mOldLayoutListener = null;
  private View.OnLayoutChangeListener mNewLayoutListener = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    setContentView(R.layout.activity_diff);
    setupUi();
    if (getIntent() != null) {
      handleIntent(getIntent());
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    handleIntent(intent);
  }

  @Override
  public void onBackPressed() {
    finish();
    finishActivity(0);
  }

  private void setupUi() {
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        finish();
      }
    });
    TabHost tabHost = findViewById(R.id.diff_tab_host);
    tabHost.setup();

    TabHost.TabSpec tabOld = tabHost.newTabSpec("old");
    tabOld.setIndicator("Old");
    tabOld.setContent(R.id.diff_old_container);

    TabHost.TabSpec tabNew = tabHost.newTabSpec("new");
    tabNew.setIndicator("New");
    tabNew.setContent(R.id.diff_new_container);

    // New is added first, so the New tab is the one shown when the screen opens.
    tabHost.addTab(tabNew);
    tabHost.addTab(tabOld);

    findViewById(R.id.diff_fab).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openWebsite();
      }
    });
  }

  private void handleIntent(Intent intent) {

    // A missing intent or a missing extra leaves -1; the monitor is still looked up, and the
    // action check below decides whether to show it.
    int monId = -1;
    if (intent != null) {
      monId = intent.getIntExtra(EXTRA_SHOW_DIFF__MONITOR_ID, -1);
    }

    final Monitor monitor = MonitorManager.getInstance(this).getMonitor(monId);

    // The action must match and the monitor must exist; otherwise the activity finishes.
    if (intent != null && intent.getAction() != null && intent.getAction().equals(ACTION_SHOW_DIFF) && monitor != null) {

      final ImageView ivOld = findViewById(R.id.diff_img_old);
      final ImageView ivNew = findViewById(R.id.diff_img_new);


      final Bitmap bmOld = WebsnapUtil.loadBitmapPrevious(this, monitor);
      final Bitmap bmNew = WebsnapUtil.loadBitmapLatest(this, monitor);
      mMonitor = monitor;

      // remove / reset notification
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(MonitorManager.getInstance(this).getNotificationId(monitor));
      MonitorManager.getInstance(this).dismissNotification(monitor);

      ((SelRectView) findViewById(R.id.diff_sel_old)).setFixed(monitor.selection);
      ((SelRectView) findViewById(R.id.diff_sel_new)).setFixed(monitor.selection);

      // Drops the listener left by an earlier intent, so it no longer paints that intent's bitmap
      // into the view.
      ivOld.removeOnLayoutChangeListener(mOldLayoutListener);
      ivOld.addOnLayoutChangeListener(mOldLayoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
          // Zero-size layouts are skipped because createBitmap rejects a width or height of 0. The
          // copy is the bitmap's top-left part clipped to the view. For example, a 600x400 view
          // and a 720x3000 bitmap give a 600x400 crop, while a 500x300 bitmap stays 500x300.
          if (right > left && bottom > top) {
            ivOld.setImageBitmap(Bitmap.createBitmap(bmOld, 0, 0, Math.min(right - left, bmOld.getWidth()), Math.min(bottom - top, bmOld.getHeight())));
          }
        }
      });

      ivNew.removeOnLayoutChangeListener(mNewLayoutListener);
      ivNew.addOnLayoutChangeListener(mNewLayoutListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
          if (right > left && bottom > top) {
            ivNew.setImageBitmap(Bitmap.createBitmap(bmNew, 0, 0, Math.min(right - left, bmNew.getWidth()), Math.min(bottom - top, bmNew.getHeight())));
          }
        }
      });
      // Views already laid out for an earlier intent are laid out again for these bitmaps.
      ivOld.requestLayout();
      ivNew.requestLayout();

      // Without the pro version, a label reading "PRO feature" is made visible in the old-snapshot
      // tab.
      if (!Util.isProVersion(getApplicationContext())) {
        findViewById(R.id.diff_txt_old).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.diff_txt_old)).setText("PRO feature");
      }

    } else {
      finish();
    }
  }


  private void openWebsite() {
    if (mMonitor != null) {
      // The URL is wrapped in a chooser titled "Open URL", so the user picks which app views it.
      Intent browserIntent = Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(mMonitor.url)), "Open URL");
      startActivity(browserIntent);
    }
  }

}

/*
 * Runs a one-time self check that the page-capture activity can render anything. It launches the
 * capture activity on a small plain-text data URL and gets the bitmap back through a result
 * receiver. The receiver counts any non-empty bitmap with at least one pixel that differs from its
 * top-left pixel as a pass. A pass records a flag in the default shared preferences; anything else
 * shows a dialog. Both outcomes close this activity.
 */
package fm.mystage.capture.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;

import fm.mystage.capture.R;
import fm.mystage.capture.Util;
import fm.mystage.capture.websnap.WebsnapActivity;
import fm.mystage.capture.websnap.WebsnapUtil;

public class CompatibilityActivity extends AppCompatActivity {

  private static final String TAG = "CompatibilityActivity";
  /**
   * Built with a null handler, so onReceiveResult runs on whatever thread delivers the result, not
   * necessarily the UI thread; fail therefore posts its dialog with runOnUiThread.
   */
  private ResultReceiver resultReceiver = new ResultReceiver(null) {
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
      Bitmap data = resultData.getParcelable(WebsnapUtil.RESULT_BITMAP);
      if (data != null && data.getHeight() != 0 && data.getWidth() != 0) {
        // a rendered page is expected to contain at least two different pixel colors
        int firstPixel = data.getPixel(0, 0);
        // Returns at the first pixel that differs from the top-left one, so only a uniform bitmap
        // makes every getPixel call (width times height) before failing.
        for (int x = 0; x < data.getWidth(); x++) {
          for (int y = 0; y < data.getHeight(); y++) {
            if (firstPixel != data.getPixel(x, y)) {
              success();
              return;
            }
          }
        }
        Log.e(TAG, "onReceiveResult: bitmap blank");
        fail();
      } else {
        Log.e(TAG, "onReceiveResult: bitmap invalid " + data);
        fail();
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    setContentView(R.layout.activity_compatibility);
    startCheck();
  }

  private void startCheck() {
    Intent startDetector = new Intent(this, WebsnapActivity.class);
    startDetector.setAction(WebsnapUtil.ACTION_LOAD_URL);
    // Plain text on a page, so a working renderer yields text pixels that differ from the
    // background.
    startDetector.putExtra(WebsnapUtil.PARAM_URL, "data:text/plain,HelloWorld");
    startDetector.putExtra(WebsnapUtil.PARAM_SCROLL_X, 0);
    startDetector.putExtra(WebsnapUtil.PARAM_SCROLL_Y, 0);
    // The result receiver goes with the intent, so the outcome comes back through
    // onReceiveResult rather than onActivityResult.
    startDetector.putExtra(WebsnapUtil.PARAM_RESULT_RECEIVER, resultReceiver);
    startDetector.putExtra(WebsnapUtil.PARAM_RENDER_TIME_MS, 1000);
    startDetector.putExtra(WebsnapUtil.PARAM_READ_FROM_CACHE, false);
    startDetector.putExtra(WebsnapUtil.PARAM_SAVE_TO_CACHE, false);
    // NEW_TASK together with MULTIPLE_TASK starts the capture activity in a task of its own rather
    // than on top of this one.
    startDetector.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(startDetector);
  }

  private void fail() {
    Log.e(TAG, "fail: self-check failed");
    runOnUiThread(new Runnable() {
      public void run() {
        try {
          new AlertDialog.Builder(CompatibilityActivity.this)
              .setTitle("Self check failed")
              .setMessage(getString(R.string.compat_failed))
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                  finish();
                  finishActivity(0);
                }
              }).show();
        } catch (Exception e) {
          Log.e(TAG, "run: ", e);
        }
      }
    });
  }

  private void success() {
    Log.i(TAG, "success: self-check successful");
    // OverviewActivity reads this flag at start and launches this check only while it is still
    // false.
    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(Util.PREF_COMPATIBILITY_OK, true).apply();
    // Blocks the thread that delivered the result for two seconds before the activity is closed.
    Util.sleep(2000L);
    finishActivity(0);
    finish();
  }

}

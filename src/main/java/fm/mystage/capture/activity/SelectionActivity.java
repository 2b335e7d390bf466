package fm.mystage.capture.activity;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import fm.mystage.capture.R;
import fm.mystage.capture.SelRectView;
import fm.mystage.capture.Util;
import fm.mystage.capture.monitor.Monitor;
import fm.mystage.capture.monitor.MonitorManager;
import fm.mystage.capture.monitor.Roi;
import fm.mystage.capture.websnap.CheckService;
import fm.mystage.capture.websnap.WebsnapActivity;
import fm.mystage.capture.websnap.WebsnapUtil;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Screen for picking a region of a web page to watch. While mRoi.url is null it takes a URL. After
 * that it shows snapshots from WebsnapActivity and takes a selection rectangle.
 */
public class SelectionActivity extends AppCompatActivity {

    public static final String TAG = "SelectionActivity";

    private SharedPreferences mPrefs;
    /**
     * Number of outstanding webshot requests. The spinner shows while it is above 0.
     * refreshWebshot adds 1, and each result, whatever its code, takes 1 away.
     */
    private AtomicInteger mSpinnerCount = new AtomicInteger(0);
    private Roi mRoi = new Roi();
    /**
     * Extra pixel offsets into the returned bitmap, used once the page itself cannot scroll
     * further. They are kept at 0 or above and are added to the selection on confirmation.
     */
    private int mExtraScrollDown = 0;
    private int mExtraScrollRight = 0;
    /**
     * Pixels moved per pan click.
     */
    public static int SCROLLPX = 200;

    // receives result from WebsnapActivity, on the UI thread
    private ResultReceiver resultReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            Log.d(TAG, "onReceiveResult: " + resultData.toString());
            // Codes: 1 is an error, 2 is a redirect, 0 is a snapshot with viewport state.
            if (resultCode == WebsnapUtil.RESULT_CODE_ERROR) {
                Toast.makeText(SelectionActivity.this, "Error: " +
                        resultData.getString(WebsnapUtil.RESULT_ERROR_REASON), Toast.LENGTH_LONG).show();
            } else if (resultCode == WebsnapUtil.RESULT_CODE_REDIRECT) {
                Toast.makeText(SelectionActivity.this, "Redirecting: " +
                        resultData.getString(WebsnapUtil.RESULT_REDIRECT_URL), Toast.LENGTH_LONG).show();
            } else if (resultCode == WebsnapUtil.RESULT_CODE_OK) {
                // save state back to the roi
                mRoi.initialScale = resultData.getFloat(WebsnapUtil.RESULT_SCALE);
                mRoi.viewport.x = resultData.getInt(WebsnapUtil.RESULT_SCROLL_X);
                mRoi.viewport.y = resultData.getInt(WebsnapUtil.RESULT_SCROLL_Y);
                mRoi.canScrollDown = resultData.getBoolean(WebsnapUtil.RESULT_CAN_SCROLL_DOWN);
                mRoi.canScrollRight = resultData.getBoolean(WebsnapUtil.RESULT_CAN_SCROLL_RIGHT);
                final Bitmap bitmap = resultData.getParcelable(WebsnapUtil.RESULT_BITMAP);
                // cut off the edges beyond scroll limits
                final ImageView imageView = findViewById(R.id.sel_image);
                View ivContainer = findViewById(R.id.sel_image_container);
                if (bitmap != null && imageView != null && ivContainer != null &&
                        ivContainer.getHeight() > 0 && ivContainer.getWidth() > 0) {
                    // limit the extra scroll to the part of the bitmap beyond the container
                    int maxAddDown = Math.max(0, bitmap.getHeight() - ivContainer.getHeight());
                    int maxAddRight = Math.max(0, bitmap.getWidth() - ivContainer.getWidth());
                    // The clamped values are written back so the later selection offset matches
                    // the crop actually shown.
                    mExtraScrollDown = Math.min(mExtraScrollDown, maxAddDown);
                    mExtraScrollRight = Math.min(mExtraScrollRight, maxAddRight);
Log.d(TAG, "onReceiveResult: addscroll down="+mExtraScrollDown+", right="+mExtraScrollRight);
                    // A bitmap narrower or lower than the container (landscape) is shown whole.
                    final Bitmap cropped = Bitmap.createBitmap(bitmap, mExtraScrollRight, mExtraScrollDown,
                            Math.min(ivContainer.getWidth(), bitmap.getWidth() - mExtraScrollRight),
                            Math.min(ivContainer.getHeight(), bitmap.getHeight() - mExtraScrollDown));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // MATRIX, set before any bitmap, keeps its identity matrix: the crop is
                            // neither scaled nor moved, so view pixels map 1:1 to bitmap pixels.
                            imageView.setScaleType(ImageView.ScaleType.MATRIX);
                            imageView.setImageBitmap(cropped);
                        }
                    });
                    Log.d(TAG, "dim h="+bitmap.getHeight()+", w="+bitmap.getWidth());
                }
                Log.d(TAG, "updated viewport: " + mRoi.viewport.toString());
            }
            // Balances the updateSpinner(1) made when the request was sent.
            updateSpinner(-1); //hide spinner
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        setContentView(R.layout.activity_selection);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        setupUi();
        // get url from intent
        if (getIntent() != null && getIntent().getStringExtra(Intent.EXTRA_TEXT) != null) {
            ((EditText) findViewById(R.id.sel_url)).setText(getIntent().getStringExtra(Intent.EXTRA_TEXT));
        }
        // max 1 monitor allowed in this version
        if(!Util.isProVersion(this) && MonitorManager.getInstance(this).getMonitors(false).size() >= 1) {
            // The dialog leaves the activity whether it is confirmed or cancelled.
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.app_name))
                    .setMessage("Thank you for using our app!\nUnfortunately, the free version of this app " +
                            "can watch only one website at a time .\nIf you need more, then you may want " +
                            "to switch to the pro version.")
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=fm.mystage.capture_pro")));
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                        "https://play.google.com/store/apps/details?id=fm.mystage.capture_pro")));
                            }
                            finish();
                            finishActivity(0);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                            finishActivity(0);
                        }
                    })
                    .setCancelable(true)
                    .show();
        }
    }

    void setupUi() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setPanOnclick(findViewById(R.id.sel_btn_up), 0, -SCROLLPX);
        setPanOnclick(findViewById(R.id.sel_btn_left), -SCROLLPX, 0);
        setPanOnclick(findViewById(R.id.sel_btn_right), SCROLLPX, 0);
        setPanOnclick(findViewById(R.id.sel_btn_down), 0, SCROLLPX);
        setZoomOnclick(R.id.sel_btn_zoom_in, 1);
        setZoomOnclick(R.id.sel_btn_zoom_out, -1);
        findViewById(R.id.sel_explanation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retrying only when nothing is outstanding keeps repeated taps from stacking
                // requests.
                v.setVisibility(View.GONE);
                // try again downloading if no spinner
                if (mSpinnerCount.get() == 0)
                    refreshWebshot();
            }
        });
        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null url means the URL has not been confirmed yet.
                if (mRoi.url == null) { // we are in url confirmation mode
                    urlConfirmed();
                } else { // we are in selection confirmation mode
                    onConfirmation();
                }
            }
        });

        final EditText selUrl = findViewById(R.id.sel_url);
        final TextView selExplShare = findViewById(R.id.sel_explanation_share);
        // confirm url on enter
        selUrl.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME actions usually arrive with a null event, so both cases are checked.
                // Returning false leaves default handling in place.
                if(actionId == EditorInfo.IME_ACTION_DONE
                        ||(event!=null&&event.getKeyCode()== KeyEvent.KEYCODE_ENTER)){
                    urlConfirmed();
                }
                return false;
            }
        });
        selUrl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // show explanation paragraph again if user removes url
                if(selUrl.getText().length() == 0)
                    selExplShare.setVisibility(View.VISIBLE);
                else
                    selExplShare.setVisibility(View.GONE);
            }
        });
        // blink text in case user is not familiar with share sheet
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.33f);
        anim.setDuration(500);
        anim.setStartOffset(100);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);
        selExplShare.startAnimation(anim);
        Util.textInsertIcons(this, findViewById(R.id.sel_explanation_share));
    }

    void urlConfirmed() {
        String url = ((EditText) findViewById(R.id.sel_url)).getText().toString();
        // prepend a scheme if none is given
        if (!url.startsWith("http://") && !url.startsWith("https://"))
            url = "http://" + url;
        // Validation runs after the prefix, so bare host names pass.
        if (!Patterns.WEB_URL.matcher(url).matches()) {
            Toast.makeText(SelectionActivity.this,
                    "Sorry, this does not seem like a valid address.", Toast.LENGTH_LONG).show();
        } else {
            // url confirmed, hide the little box again, set up first snapshot ...
            findViewById(R.id.sel_url_container).setVisibility(View.GONE);
            // Setting url switches the fab into selection mode.
            mRoi.url = url;
            mRoi.flagLoadImages = ((CheckBox) findViewById(R.id.sel_opt_load_images)).isChecked();
            mRoi.flagDesktopSite = ((CheckBox) findViewById(R.id.sel_opt_desktop_site)).isChecked();
            mRoi.flagExecJavascript = ((CheckBox) findViewById(R.id.sel_opt_js_enabled)).isChecked();
            // ... and let the board be loaded
            refreshWebshot(true);
        }
    }

    void onConfirmation() {
        Rect rect = ((SelRectView) findViewById(R.id.sel_rect)).getRect();
        // Null when nothing is drawn; anything under 10 px on a side is rejected.
        if (rect == null || rect.width() < 10 || rect.height() < 10) {
            // inform the user that the selection is not valid
            Toast.makeText(this, "Please select the region of interest", Toast.LENGTH_LONG).show();
        } else { // confirm the user's selection
            // The rect is in coordinates of the cropped image. Adding the extra offsets gives
            // full-snapshot coordinates. Example: left 50 with mExtraScrollRight 200 gives 250.
            mRoi.selection.set(rect);
            mRoi.selection.left += mExtraScrollRight;
            mRoi.selection.right += mExtraScrollRight;
            mRoi.selection.top += mExtraScrollDown;
            mRoi.selection.bottom += mExtraScrollDown;
            Monitor newMonitor = MonitorManager.getInstance(this).addMonitor(mRoi);
            // send info about the monitor to CheckService for immediate checks
            Intent intent = new Intent(CheckService.ACTION_ADD_PAGE, null, this, CheckService.class);
            intent.putExtra(CheckService.EXTRA_ADD_PAGE__MONITOR_ID, newMonitor.id);
            startService(intent);
            // exit selection activity
            finishActivity(0);
            finish();
        }
    }

    void setPanOnclick(View v, final int dx, final int dy) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going down past the page's scroll limit moves into the bitmap instead. Going up
                // first uses up that extra offset before the viewport moves. Example:
                // canScrollDown false, one down click gives mExtraScrollDown 200; one up click returns
                // it to 0.
                if(!mRoi.canScrollDown && dy > 0)
                    mExtraScrollDown += dy;
                else if(mExtraScrollDown > 0 && dy < 0)
                    mExtraScrollDown += dy;
                else
                    mRoi.viewport.y += dy;
                if(!mRoi.canScrollRight && dx > 0)
                    mExtraScrollRight += dx;
                else if(mExtraScrollRight > 0 && dx < 0)
                    mExtraScrollRight += dx;
                else
                    mRoi.viewport.x += dx;
                // Nothing may go below 0, for either the extra offsets or the requested viewport.
                mExtraScrollDown = Math.max(0, mExtraScrollDown);
                mExtraScrollRight = Math.max(0, mExtraScrollRight);
                mRoi.viewport.x = Math.max(0, mRoi.viewport.x);
                mRoi.viewport.y = Math.max(0, mRoi.viewport.y);
                refreshWebshot();
            }
        });
    }

    void setZoomOnclick(int res, final int dz) {
        findViewById(res).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps by 1 per click with no bound here.
                mRoi.zoomLevel += dz;
                refreshWebshot();
            }
        });
    }

    /** Loads the page, reading from cache if possible */
    void refreshWebshot() {
        refreshWebshot(false);
    }

    /** Load a webshot into the selection image view
     * @param freshLoad if set, do not read it from cache
     */
    void refreshWebshot(boolean freshLoad) {
        // Counted before sending, so the spinner covers the whole round trip.
        updateSpinner(1);
        Intent intent = new Intent(this, WebsnapActivity.class);
        intent.setAction(WebsnapUtil.ACTION_LOAD_URL);
        intent.putExtra(WebsnapUtil.PARAM_URL, mRoi.url);
        intent.putExtra(WebsnapUtil.PARAM_SCROLL_X, mRoi.viewport.x);
        intent.putExtra(WebsnapUtil.PARAM_SCROLL_Y, mRoi.viewport.y);
        intent.putExtra(WebsnapUtil.PARAM_ZOOM_LEVEL, mRoi.zoomLevel);
        intent.putExtra(WebsnapUtil.PARAM_IMAGES_ENABLED, mRoi.flagLoadImages);
        intent.putExtra(WebsnapUtil.PARAM_DESKTOP_SITE, mRoi.flagDesktopSite);
        intent.putExtra(WebsnapUtil.PARAM_EXEC_JAVASCRIPT, mRoi.flagExecJavascript);
        intent.putExtra(WebsnapUtil.PARAM_READ_FROM_CACHE, !freshLoad);
        // Every snapshot is cached, so later pans and zooms can read from the cache.
        intent.putExtra(WebsnapUtil.PARAM_SAVE_TO_CACHE, true);
        intent.putExtra(WebsnapUtil.PARAM_RESULT_RECEIVER, resultReceiver);
        // A separate new task is started for each request, and the result comes back through the
        // ResultReceiver rather than onActivityResult.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        startActivity(intent);
        Log.d(TAG, "request viewport: " + mRoi.viewport.toString());
    }

    /** Updates the spinner's visibility according to concurrent webshot requests */
    void updateSpinner(int delta) {
        // Atomic because the AsyncTask below also reads it off the UI thread.
        mSpinnerCount.addAndGet(delta);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // hack: avoid flickering by slowing down the app in case a new webshot will be requested soon
                if(mSpinnerCount.get() > 0)
                    Util.sleep(50);
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                // Visibility follows the count at this moment, not at the call, so a quick
                // follow-up request keeps the spinner on.
                findViewById(R.id.sel_spinner).setVisibility(mSpinnerCount.get()>0 ? View.VISIBLE : View.INVISIBLE);
            }
        }.execute();
    }
}

/*
 * Takes a snapshot of a web page for a caller without showing any UI. The activity hides and
 * finishes itself at once, then handles each request on a background thread. It either reuses the
 * static cached view for the same url or builds a new view on the UI thread and loads the url. A
 * page-finished listener then calls takeSnapshot, which zooms and scrolls, waits the render time,
 * reads the drawing cache and sends the bitmap or an error to the request's ResultReceiver. Every
 * call on the view is posted with runOnUiThread, while waits and sleeps happen on worker threads.
 */
package fm.mystage.capture.websnap;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

import fm.mystage.capture.Util;
import fm.mystage.capture.webview.MyWebView;
import fm.mystage.capture.webview.MyWebViewClient;

import java.util.concurrent.Semaphore;

/**
 * <code>WebsnapActivity</code> will start a hidden instance of <code>MyWebView</code>
 * with the specified url, wait for it to render and then deliver the snapshot bitmap
 * to the <code>ResultReceiver</code> passed with the intent.
 */
public class WebsnapActivity extends Activity {

    private static final String TAG = "WebsnapActivity";

    /**
     * The view for the request now being handled. It is set on the handler thread and read later
     * by the listener and by runnables on the UI thread, so a newer request replaces what an older
     * listener sees.
     */
    private MyWebView mWebview = null;

    /**
     * This view and sCachedUrl are shared by all instances of the activity and are replaced
     * together in handleIntent, only when a request sets saveToCache.
     */
    private static MyWebView sCachedWebview = null;
    private static String sCachedUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Moving the task back and hiding the window before super.onCreate keeps the activity from
        // ever appearing on screen.
        moveTaskToBack(true);
        setVisible(false);
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // finish is requested before the intent is handled. onNewIntent only starts a thread, so
        // loading and snapshotting go on after the activity is asked to finish.
        finish();
        if (getIntent() != null) {
            onNewIntent(getIntent());
        }
    }

    @Override
    protected void onStart() {
        // Each restart hides the activity again in the same way.
        moveTaskToBack(true);
        setVisible(false);
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Finishing again on every resume keeps the activity from staying in the foreground.
        finish();
        super.onResume();
    }

    /**
     * Check intent for request parameters and start loading a hidden Webview.
     * When the page is ready and rendered the snapshot is sent to the
     * <code>ResultReceiver</code> of the request.
     *
     * @param intent
     */
    @Override
    protected void onNewIntent(final Intent intent) {

        // handleIntent blocks in prepareWebview until a runnable posted to the UI thread has run.
        // Run on the UI thread itself, that wait would never end.
        new Thread() {
            @Override
            public void run() {
                handleIntent(intent);
            }
        }.start();

    }

    private void handleIntent(Intent in) {
        // Missing extras default to false or 0, except the render time, which defaults to 5000 ms.
        // An initial scale of 0 reaches setInitialScale as 0.
        final String url = in.getStringExtra(WebsnapUtil.PARAM_URL);
        boolean jsEnabled = in.getBooleanExtra(WebsnapUtil.PARAM_EXEC_JAVASCRIPT, false);
        boolean imgEnabled = in.getBooleanExtra(WebsnapUtil.PARAM_IMAGES_ENABLED, false);
        boolean desktopSite = in.getBooleanExtra(WebsnapUtil.PARAM_DESKTOP_SITE, false);
        int scrollX = in.getIntExtra(WebsnapUtil.PARAM_SCROLL_X, 0);
        int scrollY = in.getIntExtra(WebsnapUtil.PARAM_SCROLL_Y, 0);
        float initialScale = in.getFloatExtra(WebsnapUtil.PARAM_INITIAL_SCALE, 0.0f);
        int zoomLevel = in.getIntExtra(WebsnapUtil.PARAM_ZOOM_LEVEL, 0);
        final ResultReceiver resultReceiver = in.getParcelableExtra(WebsnapUtil.PARAM_RESULT_RECEIVER);
        final int renderTime = in.getIntExtra(WebsnapUtil.PARAM_RENDER_TIME_MS, 5000);
        final boolean readFromCache = in.getBooleanExtra(WebsnapUtil.PARAM_READ_FROM_CACHE, false);
        final boolean saveToCache = in.getBooleanExtra(WebsnapUtil.PARAM_SAVE_TO_CACHE, false);

        /* Reuse the cached webview when the same url is requested */
        if (!(sCachedUrl == null || !sCachedUrl.equals(url) || !readFromCache)) {
            // The cached page is already loaded, so this snapshot waits only 25 ms instead of the
            // requested render time, and no listener or timeout timer is set up.
            mWebview = sCachedWebview;
            // The reused view stays in the cache, so it is not destroyed after this snapshot.
            takeSnapshot(mWebview, scrollX, scrollY, zoomLevel, 1*25, resultReceiver, true);
        } else { /* We need to load the web-page */
            mWebview = prepareWebview(url, jsEnabled, imgEnabled, desktopSite, initialScale);
            // A new caching request replaces the previous cached view and url; the view it replaces
            // is destroyed.
            if (saveToCache) {
                // The old view is copied into a local before the static field is overwritten, so
                // the posted runnable destroys the old view and not the new one.
                final MyWebView replaced = sCachedWebview;
                if (replaced != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            replaced.destroy();
                        }
                    });
                }
                sCachedUrl = url;
                sCachedWebview = mWebview;
            }
            // The listener is attached before loadUrl is posted, so a load that finishes quickly
            // still reaches it.
            mWebview.getMyWebViewClient().setOnPageFinishedListener(
                    prepareOnPageFinishedListener(url, scrollX, scrollY, zoomLevel, resultReceiver, renderTime, saveToCache));
            mWebview.startTimeoutTimer();

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebview.loadUrl(url);
                }
            });
            Log.i(TAG, "Loading " + url);
        }
    }


    /**
     * Prepare listener for our <code>MyWebViewClient</code> that will receive load progress events
     * from the webview and capture the snapshot when ready.
     *
     * @return the listener.
     */
    private OnPageFinishedListener prepareOnPageFinishedListener(final String url, final int scrollX, final int scrollY, final int zoomLevel, final ResultReceiver resultReceiver, final int renderTime, final boolean saveToCache) {
        // sentResult makes sure at most one result goes to the receiver for each load. The methods
        // are synchronized on the listener, so checking and setting the flag never interleave.
        // sentResult is set as soon as takeSnapshot starts its thread, so a later error or timeout
        // is ignored even while the snapshot is still pending.
        return new OnPageFinishedListener() {

            private boolean fatalError = false;
            private boolean sentResult = false;

            @Override
            public synchronized void onPageFinished(final WebView view, final String url) {
                Log.d(TAG, "onPageFinished: ");
                if (!sentResult) {
                    try {
                        takeSnapshot(mWebview, scrollX, scrollY, zoomLevel, renderTime, resultReceiver, saveToCache);
                        sentResult = true;
                    } catch (Throwable t) {
                        // A failure while starting the snapshot is passed to onError with code 0.
                        // onError sends something only for reasons that begin with "net::".
                        onError(mWebview, 0, t.getMessage());
                    }
                }
            }

            @Override
            public synchronized void onError(WebView view, int errorCode, final String reason) {
                Log.d(TAG, "onError: " + errorCode + " " + reason);
                if (!sentResult) {
                    // A timed-out network error is reported as a timeout. Other "net::" errors
                    // send their code and reason. Any other reason is ignored and leaves
                    // sentResult false, so a later event can still deliver a result.
                    if (reason.equals("net::ERR_TIMED_OUT")) {
                        onTimeout();

                    } else if (reason.startsWith("net::")) {
                        Bundle bundle = new Bundle();
                        bundle.putInt(WebsnapUtil.RESULT_ERROR_CODE, errorCode);
                        bundle.putString(WebsnapUtil.RESULT_ERROR_REASON, reason);
                        resultReceiver.send(WebsnapUtil.RESULT_CODE_ERROR, bundle);
                        sentResult = true;
                    }
                }
            }

            @Override
            public synchronized void onRedirect(WebView view, final String url) {
            }

            @Override
            public synchronized void onTimeout() {
                Log.d(TAG, "onTimeout: ");
                if (!sentResult) {
                    Bundle bundle = new Bundle();
                    // A timeout result carries an empty bundle.
                    resultReceiver.send(WebsnapUtil.RESULT_CODE_TIMEOUT, bundle);
                    sentResult = true;
                }
            }
        };
    }

    /**
     * MyWebView creation & setup.
     *
     * @return a MyWebView initialized according to the request.
     */
    private MyWebView prepareWebview(final String url, final boolean jsEnabled, final boolean imgEnabled,
            final boolean desktopSite, final float initialScale) {

        // The view is sized to the device's pixel dimensions, so the snapshot has screen size.
        final int viewWidth = Util.getDevicePixels(this).x;
        final int viewHeight = Util.getDevicePixels(this).y;

        /* Run on ui thread since some function this code use
         * could only be invoked from Ui thread. */
        final MyWebView[] webviewHolder = new MyWebView[1];
        // The semaphore starts at 0, so acquireUninterruptibly waits until the UI runnable has
        // stored the view in the holder array and released it.
        final Semaphore semaphore = new Semaphore(0);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                final MyWebView wv = new MyWebView(getApplicationContext());

                wv.setMyWebViewClient(new MyWebViewClient());

                // Enforce webview display dimension on screen
                AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(viewWidth, viewHeight, 0, 0);
                wv.setLayoutParams(params);

                wv.setDrawingCacheEnabled(true);
                wv.setOverScrollMode(View.OVER_SCROLL_ALWAYS);

                // Measure and layout are called explicitly because this code never adds the view
                // to a parent that would size it.
                wv.measure(viewWidth, viewHeight);
                wv.layout(0, 0, viewWidth, viewHeight);
                wv.requestLayout();
                wv.scrollTo(0, 0);
                // The scale factor becomes a percentage, for example 1.5 becomes 150.
                wv.setInitialScale((int) (100 * initialScale));
                wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

                wv.clearCache(true);
                wv.getSettings().setLoadWithOverviewMode(true);
                wv.getSettings().setJavaScriptEnabled(jsEnabled);
                // Network images are blocked unless the request enables them.
                wv.getSettings().setBlockNetworkImage(!imgEnabled);
                wv.getSettings().setLoadsImagesAutomatically(true);
                wv.getSettings().setMediaPlaybackRequiresUserGesture(true);
                wv.getSettings().setPluginState(WebSettings.PluginState.OFF);
                wv.getSettings().setSupportMultipleWindows(false);
                wv.getSettings().setUseWideViewPort(true);
                // clearCache and LOAD_NO_CACHE make every load fetch the page fresh instead of
                // from the browser cache.
                wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                wv.getSettings().setAllowFileAccessFromFileURLs(false);
                wv.getSettings().setAllowUniversalAccessFromFileURLs(false);

                wv.setHorizontalScrollBarEnabled(false);
                wv.setVerticalScrollBarEnabled(false);
                wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
                wv.setScrollBarSize(0);
                wv.setPivotY(0);
                wv.setPivotX(0);

                // A desktop request replaces the user agent with the fixed string below.
                if (desktopSite) {
                    wv.getSettings().setUserAgentString("Mozilla/5.0 (X11; Ubuntu; Linux x86_64; rv:55.0) Gecko/20100101 Firefox/55.0");
                }

                // Off-screen pre-raster exists only from API 23, so older devices skip it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    wv.getSettings().setOffscreenPreRaster(true);
                }

                wv.invalidate();

                webviewHolder[0] = wv;
                semaphore.release();
            }
        });

        // Returns only after the UI thread has built and configured the view.
        semaphore.acquireUninterruptibly();
        return webviewHolder[0];

    }

    /* Force zoomIn/Out on webview to reach the requested zoom level */
    private void zoom(final MyWebView webview,  final int dz) {

        // The sign of dz picks the direction. For example, dz = -2 gives two zoomOut calls and dz
        // = 3 gives three zoomIn calls. Failures are logged and not rethrown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i=0; i<-dz; i++)
                        webview.zoomOut();
                    for (int i=0; i<dz; i++)
                        webview.zoomIn();
                } catch (Throwable t) {
                    Log.e(TAG, "zoom: ", t);
                }
            }
        });
    }

    /**
     * Posts the scroll to the UI thread and returns without waiting, so the new offset may not be
     * applied yet when this method returns.
     */
    private void scroll(final MyWebView webview, final int x, final int y) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    webview.scrollTo(x, y);
                    webview.invalidate();
                    webview.computeScroll();
                } catch (Throwable t) {
                    Log.e(TAG, "scroll: ", t);
                }
            }
        });
    }

    /**
     * Makes up to 10 attempts and sleeps one second only after an attempt throws. A null result is
     * retried at once, so the longest wait is about 10 s, when every attempt throws. The method
     * returns null if no attempt gives a bitmap.
     */
    private Bitmap getDrawingCache(MyWebView webview, int renderTimeMs)
    {
        Bitmap bitmap = null;
        int retry = 0;

        while (retry < 10 && bitmap == null) {
            try {
                bitmap = webview.getDrawingCache();
            } catch (Exception e) {
                Log.w(TAG, "getDrawingCache: ", e);
                Util.sleep(1000);
            }
            retry++;
        }
        return bitmap;
    }

    /**
     * Runs on its own thread so the render wait and retries block neither the caller nor the UI
     * thread.
     */
    private void takeSnapshot(final MyWebView webview, final int x, final int y, final int zoomLevel, final int renderTimeMs,
            final ResultReceiver resultReceiver, final boolean saveToCache) {

        new Thread() {
            @Override
            public void run() {
                // For example, a requested level of 3 while the view is at 1 gives dz = 2, so the
                // view zooms in twice. When a zoom is needed, the first scroll is skipped and the
                // scroll after the wait places the view.
                int dz = zoomLevel - (webview.getZoomLevel());
                Log.d(TAG, "takeSnapshot: scrollZoom = " + x + " " + y + " " + dz);
                if (dz != 0)
                    zoom(webview, dz);
                else
                    scroll(webview, x, y);

                // Gives the page renderTimeMs to finish drawing after loading, zooming or
                // scrolling.
                Util.sleep(renderTimeMs);

                // Scrolling again after the wait applies the offset once any zoom has taken
                // effect.
                scroll(webview, x, y);

                Bitmap bitmap = getDrawingCache(webview, renderTimeMs);
                Log.d(TAG, "takeSnapshot: bitmap = " + bitmap);

                if (bitmap != null) {
                    try {
                        Bundle bundle = new Bundle();
                        // Along with the bitmap, the result carries the final scale and scroll
                        // offsets, and whether more content lies below or to the right, so the
                        // caller can request the next area.
                        bundle.putFloat(WebsnapUtil.RESULT_SCALE, webview.getMyWebViewClient().getScale());
                        bundle.putInt(WebsnapUtil.RESULT_SCROLL_X, webview.getScrollX());
                        bundle.putInt(WebsnapUtil.RESULT_SCROLL_Y, webview.getScrollY());
                        bundle.putParcelable(WebsnapUtil.RESULT_BITMAP, bitmap);
                        bundle.putBoolean(WebsnapUtil.RESULT_CAN_SCROLL_DOWN, webview.canScrollVertically(1));
                        bundle.putBoolean(WebsnapUtil.RESULT_CAN_SCROLL_RIGHT, webview.canScrollHorizontally(1));
                        resultReceiver.send(WebsnapUtil.RESULT_CODE_OK, bundle);

                    } catch (Exception e) {
                        Log.e(TAG, "exception", e);
                        // Clearing the bitmap sends the caller the error result below instead of
                        // no reply.
                        bitmap = null;
                    }
                }

                if (bitmap == null) {
                    Bundle bundle = new Bundle();
                    bundle.putInt(WebsnapUtil.RESULT_ERROR_CODE, 0);
                    bundle.putString(WebsnapUtil.RESULT_ERROR_REASON, "failed to retrieve drawing cache");
                    resultReceiver.send(WebsnapUtil.RESULT_CODE_ERROR, bundle);
                }

                // Finish activity and close everything if we're not caching
                if (!saveToCache) {
                    // The view is destroyed on the UI thread only when it is not kept for reuse. A
                    // cached view stays alive until a later caching request replaces it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            webview.destroy();
                        }
                    });
                    finish();
                    finishActivity(0);
                }
            }
        }.start();
    }

}

/*
 * A WebViewClient that turns WebView callbacks into OnPageFinishedListener calls for finish,
 * error, redirect and timeout, and records the latest scale. startTimeoutTimer starts two timers:
 * one posts resumeTimers to the view every second, and the other stops loading and reports a
 * timeout after 30 seconds. onPageFinished cancels both timers. The timer fields are never reset
 * to null, so on any one instance the timers can be started only once.
 */
package fm.mystage.capture.webview;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.support.annotation.Keep;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import fm.mystage.capture.websnap.OnPageFinishedListener;

import java.util.Timer;
import java.util.TimerTask;

@Keep
public class MyWebViewClient extends WebViewClient {
    public static final String TAG = "MyWebViewClient";
    /**
     * Zero until the first onScaleChanged callback.
     */
    private float scale;
    private OnPageFinishedListener onPageFinishedListener = null;
    private Timer timeoutTimer = null;
    private Timer pingTimer = null;

    public void startTimeoutTimer(MyWebView webview) {
        // The first run is after 1000 ms, then every 1000 ms, each run resuming the WebView's
        // paused timers, such as JavaScript timers.
        if(null == pingTimer) {
            pingTimer = new Timer();
            pingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's own thread, and WebView methods must run on
                    // the view's thread, so the call is posted.
                    webview.post(new Runnable() {
                        @Override
                        public void run() {
                            webview.resumeTimers();
                        }
                    });
                }
            }, 1000, 1000);
        }

        if(null == timeoutTimer) {
            timeoutTimer = new Timer();
            // Fires once, 30000 ms after the start, unless onPageFinished cancels it first.
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    webview.post(new Runnable() {
                        @Override
                        public void run() {
                            webview.stopLoading();
                        }
                    });
                    // This and onTimeout run on the timer thread, and onTimeout can run before the
                    // posted stopLoading does.
                    pingTimer.cancel();
                    if(null != onPageFinishedListener) {
                        onPageFinishedListener.onTimeout();
                    }
                }
            }, 30000);
        }

    }




    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.d(TAG, "onPageStarted: " + url);
        super.onPageStarted(view, url, favicon);
    }


    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        this.scale = newScale;
        super.onScaleChanged(view, oldScale, newScale);
    }

    public float getScale() {
        return scale;
    }


    /**
     * This legacy overload receives main-frame errors, including those that super forwards from
     * the newer overload.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.e(TAG, "onReceivedError: " + errorCode + ", " + description + ", " + failingUrl);
        if(null != onPageFinishedListener) {
            onPageFinishedListener.onError(view, errorCode, description);
        }
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @RequiresApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Log.e(TAG, "onReceivedError: " + error.getErrorCode() + ", " + error.getDescription());
        // Main-frame errors reach the listener once, through super and the overload above.
        if(null != onPageFinishedListener && !request.isForMainFrame()) {
            // Subresource failures, such as a missing image, are reported too, so onError can fire
            // while the page itself still loads.
            onPageFinishedListener.onError(view, error.getErrorCode(), error.getDescription().toString());
        }
        super.onReceivedError(view, request, error);
    }

    //this fires if server responds with 404, etc
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Not filtered by frame, so one load can report several HTTP errors; the listener gets the
        // status code, for example 404, and its reason phrase.
        Log.e(TAG, "onReceivedHttpError: " + errorResponse.getReasonPhrase() + " " + request.getUrl());
        if(null != onPageFinishedListener) {
            onPageFinishedListener.onError(view, errorResponse.getStatusCode(), errorResponse.getReasonPhrase());
        }
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        Log.e(TAG, "onReceivedSslError: " + error.toString());
        if(null != onPageFinishedListener) {
            // The primary SSL error code doubles as the description, so code n gives "SslError
            // #n"; super's default then cancels the request.
            onPageFinishedListener.onError(view, error.getPrimaryError(), "SslError #" + error.getPrimaryError());
        }
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.i(TAG, "onPageFinished: " + url);
        // Cancelling both timers stops a late timeout report after a successful finish; cancelling
        // an already cancelled Timer has no effect.
        if(null != timeoutTimer) {
            timeoutTimer.cancel();
        }
        if(null != pingTimer) {
            pingTimer.cancel();
        }

        if(null != onPageFinishedListener) {
            onPageFinishedListener.onPageFinished(view, url);
        }
        super.onPageFinished(view, url);
    }

    public void setOnPageFinishedListener(OnPageFinishedListener onPageFinishedListener) {
        this.onPageFinishedListener = onPageFinishedListener;
    }

    /**
     * Every navigation is reported as a redirect, and returning false lets the WebView load the
     * URL itself.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Log.i(TAG, "shouldOverrideUrlLoading: " + url);

        if(null != onPageFinishedListener) {
            onPageFinishedListener.onRedirect(view, url);
        }
        return false;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Log.i(TAG, "shouldOverrideUrlLoading: " + request.getUrl().toString());
        // Super's default forwards to the string overload above, so onRedirect still fires through
        // this newer callback.
        return super.shouldOverrideUrlLoading(view, request);
    }
}

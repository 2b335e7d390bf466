/*
 * A WebView subclass that counts zoom steps, keeps a typed reference to its MyWebViewClient and
 * forwards the page listener and timeout start to it; the other overrides only log and delegate.
 * The client must be set through setMyWebViewClient before setOnPageFinishedListener or
 * startTimeoutTimer. Both of those forward only to a client that is already stored, and setting
 * the client later does not pass on an earlier listener.
 */
package fm.mystage.capture.webview;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.Keep;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import fm.mystage.capture.websnap.OnPageFinishedListener;

@Keep
public class MyWebView extends WebView {

    private static final String TAG = "MyWebView";
    /**
     * Net count of zoomIn minus zoomOut calls, counted whether or not the WebView actually zoomed;
     * for example, two zoomIn and one zoomOut give 1.
     */
    private int zoomLevel = 0;
    private MyWebViewClient myWebViewClient;
    private OnPageFinishedListener onPageFinishedListener = null;

    public MyWebView(Context context) {
        // No attribute set and style 0, since the view is built in code.
        super(context, null, 0);

        // The chrome client only logs load progress before delegating.
        WebChromeClient wbc = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                Log.i(TAG, "onProgressChanged: " + newProgress );
                super.onProgressChanged(view, newProgress);
            }
        };
        setWebChromeClient(wbc);
    }


    @Override
    public boolean zoomIn() {
        zoomLevel++;
        return super.zoomIn();
    }

    @Override
    public boolean zoomOut() {
        zoomLevel--;
        return super.zoomOut();
    }

    public int getZoomLevel() {
        return zoomLevel;
    }


    /**
     * Keeps the typed reference and registers the client with WebView; calling setWebViewClient
     * directly would leave the field stale.
     */
    public void setMyWebViewClient(MyWebViewClient myWebViewClient) {
        this.myWebViewClient = myWebViewClient;
        super.setWebViewClient(myWebViewClient);
    }

    public MyWebViewClient getMyWebViewClient() {
        return myWebViewClient;
    }

    /**
     * The listener reaches the client only if one is already set.
     */
    public void setOnPageFinishedListener(OnPageFinishedListener onPageFinishedListener) {
        this.onPageFinishedListener = onPageFinishedListener;
        if(null != myWebViewClient)
            myWebViewClient.setOnPageFinishedListener(onPageFinishedListener);
    }


    @Override
    public void onPause() {
        Log.d(TAG, "onPause: ");
        super.onPause();
    }

    @Override
    protected void onDetachedFromWindow() {
        Log.d(TAG, "onDetachedFromWindow: ");
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.d(TAG, "onDraw: ");
        super.onDraw(canvas);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume: ");
        super.onResume();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        Log.d(TAG, "onVisibilityChanged: ");
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        Log.d(TAG, "onWindowVisibilityChanged: ");
        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * Does nothing if no client has been set.
     */
    public void startTimeoutTimer() {
        if(null != myWebViewClient)
            myWebViewClient.startTimeoutTimer(this);
    }
}

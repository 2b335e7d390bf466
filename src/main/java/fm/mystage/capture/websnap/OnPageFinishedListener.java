/*
 * Callbacks reporting how a page load ended: finished, failed with an error code, redirected, or
 * timed out.
 */
package fm.mystage.capture.websnap;

import android.webkit.WebView;

public interface OnPageFinishedListener
{
	void onPageFinished(WebView view, String url);

	void onError(WebView view, int errorCode, String description);

	void onRedirect(WebView view, String url);

	void onTimeout();
}

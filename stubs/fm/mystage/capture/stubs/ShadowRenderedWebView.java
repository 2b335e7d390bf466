/*
 * Stand-in for the web page renderer: Robolectric's WebView loads and draws nothing. This shadow
 * fetches the page that loadUrl names (http and https over the network, data: URLs decoded), tells
 * the WebViewClient on the main thread, and draws the page's text with the markup removed, so that
 * the same page gives the same pixels and a changed text other ones. Registered in
 * robolectric.properties.
 */
package fm.mystage.capture.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stands in for WebView loading and drawing: loadUrl fetches the page on a thread of its own,
 * finishLoad then calls the WebViewClient on the main looper and keeps the page text, and onDraw
 * paints that text. Unlike a real WebView, it draws only plain text, with no layout, images or
 * scripts.
 */
@Implements(WebView.class)
public class ShadowRenderedWebView extends ShadowWebView {
  private static final float TEXT_SIZE = 16;

  @RealObject private WebView realWebView;
  private volatile String pageText = "";

  /** Gives the view its size (the stock shadow sends it to the proxy) and lets onDraw run. */
  @Implementation
  protected boolean setFrame(int left, int top, int right, int bottom) {
    realWebView.setWillNotDraw(false);
    return reflector(ViewReflector.class, realWebView).setFrame(left, top, right, bottom);
  }

  @Implementation
  @Override
  protected void loadUrl(String url) {
    Handler mainHandler = new Handler(Looper.getMainLooper());
    new Thread(() -> {
      int errorCode = 0;
      String error = null;
      int status = 200;
      String reason = "OK";
      String text = "";
      try {
        if (url.startsWith("data:")) {
          text = decodeDataUrl(url);
        } else {
          HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
          connection.setConnectTimeout(10000);
          connection.setReadTimeout(10000);
          status = connection.getResponseCode();
          reason = connection.getResponseMessage();
          InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
          String body = "";
          if (in != null) {
            try (InputStream input = in) {
              body = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            }
          }
          String type = connection.getContentType();
          text = type != null && type.startsWith("text/plain") ? body : Html.fromHtml(body).toString();
          connection.disconnect();
        }
      } catch (UnknownHostException e) {
        errorCode = WebViewClient.ERROR_HOST_LOOKUP;
        error = "net::ERR_NAME_NOT_RESOLVED";
      } catch (ConnectException e) {
        errorCode = WebViewClient.ERROR_CONNECT;
        error = "net::ERR_CONNECTION_REFUSED";
      } catch (SocketTimeoutException e) {
        errorCode = WebViewClient.ERROR_TIMEOUT;
        error = "net::ERR_TIMED_OUT";
      } catch (IOException | RuntimeException e) {
        errorCode = WebViewClient.ERROR_UNKNOWN;
        error = "net::ERR_FAILED";
      }
      final int finalErrorCode = errorCode;
      final String finalError = error;
      final int finalStatus = status;
      final String finalReason = reason;
      final String finalText = text;
      mainHandler.post(() -> finishLoad(url, finalErrorCode, finalError, finalStatus, finalReason, finalText));
    }).start();
  }

  private void finishLoad(String url, int errorCode, String error, int status, String reason, String text) {
    WebViewClient client = getWebViewClient();
    if (client == null) {
      client = new WebViewClient();
    }
    // onPageStarted comes only after the fetch has ended, whereas a real WebView calls it as
    // loading begins.
    client.onPageStarted(realWebView, url, null);
    if (error != null) {
      client.onReceivedError(realWebView, errorCode, error, url);
    } else if (status >= 400) {
      // The response passed here always says text/html and carries no headers or body, whatever
      // the server sent.
      client.onReceivedHttpError(realWebView, mainFrameRequest(url),
          new WebResourceResponse("text/html", "utf-8", status, reason, Collections.emptyMap(), null));
    }
    // After a network error the page is left blank, where a real WebView shows its own error page.
    pageText = error == null ? text : "";
    realWebView.invalidate();
    client.onPageFinished(realWebView, url);
  }

  /** Draws the page's text, black on white, wrapped at the view's width. */
  @Implementation
  protected void onDraw(Canvas canvas) {
    canvas.drawColor(Color.WHITE);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.BLACK);
    paint.setTextSize(TEXT_SIZE);
    float width = Math.max(1, realWebView.getWidth() - 2 * TEXT_SIZE);
    float y = 2 * TEXT_SIZE;
    for (String line : pageText.split("\n")) {
      String trimmed = line.trim();
      int start = 0;
      while (start < trimmed.length()) {
        int count = Math.max(1, paint.breakText(trimmed, start, trimmed.length(), true, width, null));
        canvas.drawText(trimmed, start, start + count, TEXT_SIZE, y, paint);
        start += count;
        y += TEXT_SIZE * 1.5f;
      }
      if (!trimmed.isEmpty()) {
        y += TEXT_SIZE * 0.5f;
      }
    }
  }

  private static String decodeDataUrl(String url) {
    int comma = url.indexOf(',');
    String data = url.substring(comma + 1);
    return url.substring(0, comma).endsWith(";base64")
        ? new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8)
        : Uri.decode(data);
  }

  private static WebResourceRequest mainFrameRequest(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  @ForType(View.class)
  interface ViewReflector {
    @Direct
    boolean setFrame(int left, int top, int right, int bottom);
  }
}

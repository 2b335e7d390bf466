package fm.mystage.capture;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import com.sun.net.httpserver.HttpServer;
import fm.mystage.capture.activity.OverviewActivity;
import fm.mystage.capture.activity.SelectionActivity;
import fm.mystage.capture.monitor.Monitor;
import fm.mystage.capture.monitor.MonitorManager;
import fm.mystage.capture.stubs.AndroidSystem;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the launcher does and drives it through its own screens; serves pages on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  protected final Application app = RuntimeEnvironment.getApplication();
  protected final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
  protected AndroidSystem system;
  protected HttpServer server;
  /** The text that the server serves, as text/plain. */
  protected volatile String page = "Price 10 EUR";

  @Before
  public void startSystem() {
    system = new AndroidSystem();
  }

  /** Lets the app's own threads end, so that none of them reaches into the next test. */
  @After
  public void settle() {
    assertTrue("app threads still running", system.runUntil(() -> Thread.getAllStackTraces().entrySet().stream()
        .noneMatch(thread -> thread.getKey() != Thread.currentThread() && Arrays.stream(thread.getValue())
            .anyMatch(frame -> frame.getClassName().startsWith(BuildConfig.class.getPackage().getName() + "."))), 60000));
    if (server != null) {
      server.stop(0);
    }
  }

  /** Serves {@link #page} on 127.0.0.1 and returns its address without a scheme. */
  protected String serve() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = page.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
      exchange.getResponseHeaders().set("Connection", "close");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    return "127.0.0.1:" + server.getAddress().getPort() + "/page";
  }

  /** Opens the app after a passed self check and waits for its first run of CheckService. */
  protected OverviewActivity openApp() {
    prefs.edit().putBoolean(Util.PREF_COMPATIBILITY_OK, true).commit();
    system.launch();
    await(() -> system.top() instanceof OverviewActivity && !system.hasRunningServices());
    return (OverviewActivity) system.top();
  }

  protected void await(BooleanSupplier condition) {
    assertTrue("timed out", system.runUntil(condition, 60000));
  }

  protected <T extends View> T view(int id) {
    return system.top().findViewById(id);
  }

  protected void click(int id) {
    view(id).performClick();
    system.step();
  }

  /** On the selection screen: types the address, confirms it and waits for the snapshot. */
  protected ImageView loadInSelection(String address) {
    ((EditText) view(R.id.sel_url)).setText(address);
    click(R.id.fab);
    ImageView image = view(R.id.sel_image);
    await(() -> image.getDrawable() != null);
    return image;
  }

  /** Drags on the selection screen's rectangle view from (x1, y1) to (x2, y2). */
  protected void drag(int x1, int y1, int x2, int y2) {
    View rect = view(R.id.sel_rect);
    long now = SystemClock.uptimeMillis();
    rect.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1, y1, 0));
    rect.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x2, y2, 0));
    rect.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x2, y2, 0));
  }

  /** Adds a monitor of the served page through the overview's FAB, watching its top lines. */
  protected Monitor addMonitor() throws IOException {
    String address = serve();
    openApp();
    click(R.id.fab);
    assertTrue(system.top() instanceof SelectionActivity);
    loadInSelection(address);
    drag(0, 0, 300, 45);
    click(R.id.fab);
    await(() -> system.top() instanceof OverviewActivity
        && MonitorManager.getInstance(app).getMonitors(true).size() == 1);
    return MonitorManager.getInstance(app).getMonitors(true).get(0);
  }
}

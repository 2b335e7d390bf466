/*
 * Covers how the app starts: from the launcher through the self check to the overview, and from a
 * shared link straight into the selection screen. It also covers the overview's menu, which opens
 * two pages outside the app.
 */
package fm.mystage.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.TextView;
import fm.mystage.capture.activity.CompatibilityActivity;
import fm.mystage.capture.activity.OverviewActivity;
import fm.mystage.capture.activity.SelectionActivity;
import fm.mystage.capture.websnap.CheckService;
import org.junit.Test;

public class StartTest extends AppTest {

  @Test
  public void openingTheAppShowsTheOverviewAndPassesTheSelfCheck() {
    system.launch();
    // The self check screen comes first and CheckService already runs; once the service ends, the
    // overview shows with the check flag set and one image inline in its explanation.
    assertTrue(system.top() instanceof CompatibilityActivity);
    assertTrue(system.service(CheckService.class) != null);

    await(() -> system.top() instanceof OverviewActivity && !system.hasRunningServices());
    assertTrue(prefs.getBoolean(Util.PREF_COMPATIBILITY_OK, false));
    CharSequence explanation = ((TextView) view(R.id.ov_explanation)).getText();
    assertEquals(1, ((Spanned) explanation).getSpans(0, explanation.length(), ImageSpan.class).length);
  }

  @Test
  public void sharingAPageOpensTheSelectionWithItsAddressAndLoadsIt() throws Exception {
    String address = serve();
    // Counts requests to a second path so that the test can see the shared address is loaded,
    // rather than the served page, and loaded once.
    int[] requests = {0};
    server.createContext("/shared", exchange -> {
      requests[0]++;
      exchange.sendResponseHeaders(200, 0);
      exchange.close();
    });
    // The self check is marked as passed, so the share opens the selection screen directly.
    prefs.edit().putBoolean(Util.PREF_COMPATIBILITY_OK, true).commit();
    String shared = "http://" + address.replace("/page", "/shared");
    app.startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, shared).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    system.step();

    assertTrue(system.top() instanceof SelectionActivity);
    assertEquals(shared, ((EditText) view(R.id.sel_url)).getText().toString());
    click(R.id.fab);
    await(() -> requests[0] == 1);
  }

  @Test
  public void imprintAndPrivacyOpenTheirPages() {
    OverviewActivity overview = openApp();
    // Both menu items open a page outside the app, and each leaves its intent in outsideActivities
    // in the order of the clicks.
    shadowOf(overview).clickMenuItem(R.id.opt_imprint);
    shadowOf(overview).clickMenuItem(R.id.opt_privacy_statement);
    system.step();

    assertEquals(2, system.outsideActivities.size());
    assertEquals("https://publisher.example/imprint", system.outsideActivities.get(0).getDataString());
    assertEquals(Intent.ACTION_VIEW, system.outsideActivities.get(1).getAction());
    assertEquals("https://publisher.example/privacy", system.outsideActivities.get(1).getDataString());
  }
}

/*
 * Walks through the selection screen: loading the served page into a snapshot, moving and zooming
 * it, dragging a rectangle and saving the monitor. It also covers the refusals of bad input, the
 * landscape layout, the free build's limit and the self check on a tiny screen. Results are read
 * from the views, toasts, dialogs, MonitorManager and the files in the app's external storage.
 */
package fm.mystage.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import fm.mystage.capture.activity.CompatibilityActivity;
import fm.mystage.capture.activity.OverviewActivity;
import fm.mystage.capture.activity.SelectionActivity;
import fm.mystage.capture.monitor.Monitor;
import fm.mystage.capture.monitor.MonitorManager;
import java.io.File;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SnapshotTest extends AppTest {

  @Test
  public void addingAMonitorStoresItsFirstSnapshotAndListsIt() throws Exception {
    String address = serve();
    OverviewActivity overview = openApp();
    click(R.id.fab);
    assertTrue(system.top() instanceof SelectionActivity);
    ImageView image = loadInSelection(address);

    // Each move or zoom button must replace the image's drawable with a new one; the await
    // compares the drawables by identity.
    for (int button : new int[] {R.id.sel_btn_down, R.id.sel_btn_up, R.id.sel_btn_right,
        R.id.sel_btn_left, R.id.sel_btn_zoom_in, R.id.sel_btn_zoom_out}) {
      Drawable before = image.getDrawable();
      click(button);
      await(() -> image.getDrawable() != before);
    }
    drag(0, 0, 300, 45);
    click(R.id.fab);
    // The overview is the same instance as before, so saving returns to it rather than opening a
    // new one.
    await(() -> system.top() == overview && MonitorManager.getInstance(app).getMonitors(true).size() == 1);

    Monitor monitor = MonitorManager.getInstance(app).getMonitors(false).get(0);
    assertEquals("http://" + address, monitor.url);
    assertTrue(monitor.enabled);
    // The rectangle dragged to x 300 is stored as the selection's right edge.
    assertEquals(300, monitor.selection.right);
    assertTrue(new File(app.getExternalFilesDir("latest"), monitor.id + ".png").isFile());
    ListView list = view(R.id.ov_monitor_list);
    assertEquals("http://" + address,
        ((TextView) list.getChildAt(0).findViewById(R.id.monitor_name)).getText().toString());
  }

  @Test
  public void selectionRefusesBadInput() throws Exception {
    openApp();
    click(R.id.fab);
    ((EditText) view(R.id.sel_url)).setText("not an address");
    // Text that is not an address is refused with a toast before anything is loaded.
    click(R.id.fab);
    assertEquals("Sorry, this does not seem like a valid address.", ShadowToast.getTextOfLatestToast());

    ((EditText) view(R.id.sel_url)).setText("127.0.0.1:1/");
    // Port 1 on loopback has no server, so loading fails with a network error toast and the
    // spinner is hidden again.
    click(R.id.fab);
    await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error: net::ERR_"));
    await(() -> view(R.id.sel_spinner).getVisibility() == View.INVISIBLE);

    system.top().finish();
    system.step();
    click(R.id.fab);
    loadInSelection(serve());
    // A 5 by 5 rectangle is refused with a toast asking for a region, and the selection screen
    // stays open.
    drag(50, 50, 55, 55);
    click(R.id.fab);
    assertEquals("Please select the region of interest", ShadowToast.getTextOfLatestToast());
    assertTrue(system.top() instanceof SelectionActivity);
  }

  @Test
  @Config(qualifiers = "land")
  public void inLandscapeTheNarrowerSnapshotIsShownAtTheTopLeft() throws Exception {
    String address = serve();
    openApp();
    click(R.id.fab);
    ImageView image = loadInSelection(address);
    // In landscape the snapshot is as wide as the device's pixel width, and an identity image
    // matrix means it is drawn unscaled at the top left.
    assertEquals(Util.getDevicePixels(app).x, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    await(() -> image.getImageMatrix().isIdentity());
  }

  @Test
  public void theFreeBuildOffersTheUpgradeForASecondMonitor() throws Exception {
    // With one monitor already added, the FAB shows a dialog instead of the selection; cancelling
    // it leaves the overview on top.
    addMonitor();
    click(R.id.fab);
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    dialog.cancel();
    system.step();
    assertTrue(system.top() instanceof OverviewActivity);
  }

  @Test
  @Config(qualifiers = "w20dp-h20dp")
  public void aBlankSnapshotFailsTheSelfCheck() {
    system.launch();
    await(() -> ShadowDialog.getLatestDialog() != null);
    assertTrue(system.top() instanceof CompatibilityActivity);
    assertFalse(prefs.getBoolean(Util.PREF_COMPATIBILITY_OK, false));
    assertEquals(app.getString(R.string.compat_failed),
        ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
  }
}

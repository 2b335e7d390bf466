/*
 * Lets TabHost and its TabSpec run their own code, as on a device: Robolectric's stock shadows keep
 * the tabs in a list of their own and add no tab views, so both tab contents would show at once.
 * Registered in robolectric.properties.
 */
package fm.mystage.capture.stubs;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

  @Implements(TabHost.TabSpec.class)
  public static class ShadowRealTabSpec {}
}

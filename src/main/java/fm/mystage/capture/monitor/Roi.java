/*
 * Holds the region a user picked on a page plus load flags; addMonitor copies its url, scale,
 * selection, viewport and flags, but not zoomLevel or the scroll booleans.
 */
package fm.mystage.capture.monitor;

import android.graphics.Point;
import android.graphics.Rect;

public class Roi {
    public float initialScale = 1.0F;
    public Point viewport = new Point(0, 0);
    public Rect selection = new Rect(0,0,0,0);
    public String url;
    public int zoomLevel;
    public boolean canScrollDown = true;
    public boolean canScrollRight = true;

    public boolean flagLoadImages = false;
    public boolean flagDesktopSite = false;
    public boolean flagExecJavascript = false;

}

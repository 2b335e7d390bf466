/*
 * Holds one watched page region: the url and render settings used to load it, the selected area,
 * an enabled switch, and millisecond timestamps for creation, checks, changes, errors and
 * dismissed notifications.
 */
package fm.mystage.capture.monitor;

import android.graphics.Point;
import android.graphics.Rect;

public class Monitor {
    public int id;
    public int modelVersionId;
    public float initialScale = 1.0F;
    public Point viewport = new Point(0, 0);
    public Rect selection = new Rect(0,0,0,0);
    public String url = null;
    public String name = null;

    public boolean flagLoadImages;
    public boolean flagDesktopSite;
    public boolean flagExecJavascript;

    public boolean enabled;
    public long createdAt;
    public long lastCheck;
    public long lastChange;

    public long lastError;
    public long lastDismissedNotification;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Monitor monitor = (Monitor) o;

        // Only id counts for equality and hashCode, so a separate copy with the same id equals the
        // stored monitor.
        return id == monitor.id;

    }

    public String getName() {
        // A null or empty name falls back to the url.
        return (name == null || name.length() == 0) ? url : name;
    }

    @Override
    public int hashCode() {
        return this.id;
    }
}

/*
 * Static helpers used across the app: screen size, a sleep that outlasts interrupts, a pixel
 * comparison of a new page bitmap with the stored one for a Monitor, date formatting, network type
 * and roaming checks driven by preferences, power state, an icon-in-text helper and a pro-version
 * check. The PREF_ keys name SharedPreferences entries shared with other classes, such as the last
 * checker run time and the error count that IntervalUtil reads when computing check intervals.
 * networkType calls networkIsRoaming, so a roaming device with roaming checks disabled reports no
 * network at all.
 */
package fm.mystage.capture;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.format.DateUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import fm.mystage.capture.monitor.Monitor;
import fm.mystage.capture.websnap.WebsnapUtil;

/** bodged together utility functions */
public class Util {
    /**
     * Keys in the default SharedPreferences; IntervalUtil reads the last-run timestamp in
     * milliseconds and the error count from them.
     */
    public static final String PREF_LAST_CHECKER_RUN = "PREF_LAST_CHECKER_RUN";
    public static final String PREF_NEXT_CHECKER_RUN = "PREF_NEXT_CHECKER_RUN";
    public static final String PREF_LAST_CHECKER_ERROR_COUNT = "PREF_LAST_CHECKER_ERROR_COUNT";
    public static final String PREF_COMPATIBILITY_OK = "PREF_COMPATIBILITY_OK";
    private static final String TAG = "Util";

    public static Point getDevicePixels(Context context)
    {
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Always returns portrait order, smaller side first, whatever the current rotation; e.g. a
        // 1920x1080 landscape display gives (1080,1920).
        return (size.x > size.y) ? new Point(size.y, size.x) : new Point(size.x, size.y);
    }

    /** robust sleep */
    public static void sleep(long millis)
    {
        // Sleeps to an absolute deadline and sleeps again for the remainder after each interrupt,
        // so the total wait is at least millis. Zero or negative millis return at once, and the
        // interrupt is swallowed, so the thread's interrupted status is not kept.
        long endMillis = System.currentTimeMillis() + millis;
        long millisLeft = 0;
        while ((millisLeft = endMillis - System.currentTimeMillis()) > 0) {
            try {
                Thread.sleep(millisLeft);
            } catch (InterruptedException ex) {
                Log.d(TAG, "sleep()", ex);
            }
        }
    }

    /** Compare bm versus buffered version of it. Returns null on error, false if identical, true if different (meaning there is a change) */
    public static Boolean checkBitmapIdentity(Context context, Monitor monitor, Bitmap bm) {
        Boolean ret = null;
        Bitmap compareMap = null;
        try {
            // Each row buffer holds one selection-wide row. Both bitmaps are read at the same
            // selection coordinates, so each must cover the selection, otherwise getPixels throws
            // and the method returns null.
            int[] rowPixelsNew = new int[monitor.selection.width()];
            int[] rowPixelsBuffer = new int[monitor.selection.width()];
            compareMap = WebsnapUtil.loadBitmapLatest(context, monitor);
            int diffPixels = 0; // number of different pixels

            for (int y = monitor.selection.top; y < monitor.selection.bottom; y++)
            {
                compareMap.getPixels(rowPixelsBuffer, 0, compareMap.getWidth(), monitor.selection.left, y, monitor.selection.width(), 1);
                bm.getPixels(rowPixelsNew, 0, bm.getWidth(), monitor.selection.left, y, monitor.selection.width(), 1);
                for (int n = 0; n < rowPixelsBuffer.length; n++) {
                    int p1 = rowPixelsBuffer[n];
                    int p2 = rowPixelsNew[n];
                    int deltaB = Math.abs(Color.blue(p1) - Color.blue(p2));
                    int deltaG = Math.abs(Color.green(p1) - Color.green(p2));
                    int deltaR = Math.abs(Color.red(p1) - Color.red(p2));
                    // Sums the per-channel differences and ignores alpha; e.g. RGB (100,100,100)
                    // against (105,106,107) gives 18 and counts as changed, while a total of 16 or
                    // less is treated as noise.
                    if ((deltaB + deltaG + deltaR) > 16) // different enough to care?
                        diffPixels++;
                }
            }

            // A single differing pixel is enough to report a change; the count is not used beyond
            // this test.
            ret = diffPixels > 0;
            WebsnapUtil.saveBitmapDebug(context, bm, monitor.id + "_bm1");
        } catch (Exception ex) {
            Log.e(TAG, "checkBitmapIdentity: ", ex);
            return null;
        } finally {
            // The stored bitmap loaded for this comparison is recycled on every path, including
            // the error path.
            if (compareMap != null) compareMap.recycle();
        }

        Log.d(TAG, "checkBitmapIdentity: url=" + monitor.url + ", haschanged=" + ret);
        return ret;
    }

    public static String millisToStr(Context context, long millis, boolean allowPast) {
        // Non-positive millis print never; when allowPast is false, a past time is shown as the
        // current time instead.
        return millis <= 0 ? "never" : DateUtils.formatDateTime(context, allowPast || millis >= System.currentTimeMillis() ? millis : System.currentTimeMillis(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_NO_MIDNIGHT | DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME).toString();
    }

    /** returns the current network type (ConnectivityManager.TYPE_xxx); returns null if no network is available or if we are roaming and it's not allowed */
    public static Integer networkType(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = null;
        // weird race condition workaround execution context may be called in right when network switches on/off, we retry 3 times * 150ms to get it right
        for (int n = 0; n < 3; n++) {
            ni = connManager.getActiveNetworkInfo();
            if (ni != null && !ni.isConnectedOrConnecting() && Looper.getMainLooper().getThread() != Thread.currentThread())
                sleep(150);
            else
                break;
        }

        // A NetworkInfo that is still disconnected after the retries still yields its type here;
        // only null info or disallowed roaming give null.
        return ni != null && !networkIsRoaming(context) ? ni.getType() : null;
    }

    /** returns true if the active network is roaming and checking while roaming is disabled in preferences */
    public static boolean networkIsRoaming(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connManager.getActiveNetworkInfo();
        // A stored preference value wins; the default from the string resource is parsed only when
        // nothing is stored.
        return ni != null && ni.isRoaming() && !prefs.getBoolean(context.getString(R.string.pref_check_when_roaming), Boolean.parseBoolean(context.getString(R.string.pref_check_when_roaming_default)));
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isIgnoringBatteryOptimizations(Context context)
    {
        boolean ret = false;
        // Below API 23 there is no battery optimization to ignore, so false is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            ret = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        }
        return ret;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isPowerSaveMode(Context context)
    {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isPowerSaveMode();
    }

    public static void textInsertIcons(Context context, TextView textView) {
        // Only the first occurrence of the placeholder is covered by a share icon sized 2 pixels
        // smaller than the line height; the underlying text keeps the placeholder characters.
        String magic = "*shareicon*";
        String txt = textView.getText().toString();
        int n = txt.indexOf(magic);
        Drawable d = context.getDrawable(R.drawable.ic_share_black_24dp);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(txt);
        d.setBounds(0, 0, textView.getLineHeight() - 2, textView.getLineHeight()-2);
        ImageSpan span = new ImageSpan(d);
        builder.setSpan(span, n, n + magic.length(), 0);
        textView.setText(builder);
    }

    /** returns true if pro version */
    public static boolean isProVersion(Context context)
    {
        String packageName = context.getPackageName();
        // Pro is decided by the installed package name, which matches APPLICATION_ID of the pro
        // build configuration.
        return packageName.equals("fm.mystage.capture_pro");
    }

}

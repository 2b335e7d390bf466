/*
 * Stores and loads per-monitor PNG snapshots under the app's external files directory, in the
 * subfolders "latest", "previous" and "debug", each named by the monitor id plus ".png".
 * saveBitmapLatest writes a new latest image. copyLatestToPrevious copies the current latest file
 * over the previous one, so calling it before saving a new latest keeps exactly one older
 * generation. Loads never hand back a missing image: an unreadable or absent file is replaced by a
 * full-screen rendering of a vector drawable. The public constants are the result codes and string
 * keys for load requests and their results.
 */
package fm.mystage.capture.websnap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.support.annotation.DrawableRes;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import fm.mystage.capture.R;
import fm.mystage.capture.Util;
import fm.mystage.capture.monitor.Monitor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WebsnapUtil {

    /**
     * Four distinct result codes, 0 through 3; callers must compare against these constants, not
     * against other integers.
     */
    public static final int RESULT_CODE_OK = 0;
    public static final int RESULT_CODE_ERROR = 1;
    public static final int RESULT_CODE_REDIRECT = 2;
    public static final int RESULT_CODE_TIMEOUT = 3;


    /**
     * Every key string below is distinct from the others, so all of them can share one extras
     * bundle; some are short digit strings, and changing any value breaks readers that use the old
     * one.
     */
    public static final String ACTION_LOAD_URL = "ACTION_LOAD_URL";
    public static final String RESULT_ERROR_CODE = "RESULT_ERROR_CODE";
    public static final String RESULT_ERROR_REASON = "RESULT_ERROR_REASON";
    public static final String PARAM_SAVE_TO_CACHE = "PARAM_SAVE_TO_CACHE";
    public static final String PARAM_READ_FROM_CACHE = "PARAM_READ_FROM_CACHE";
    public static final String PARAM_IMAGES_ENABLED = "PARAM_IMAGES_ENABLED";
    public static final String PARAM_EXEC_JAVASCRIPT = "PARAM_EXEC_JAVASCRIPT";
    public static final String PARAM_DESKTOP_SITE = "PARAM_DESKTOP_SITE";
    public static final String PARAM_URL = "1";
    public static final String PARAM_SCROLL_X = "4";
    public static final String PARAM_SCROLL_Y = "5";
    public static final String PARAM_INITIAL_SCALE = "6";
    public static final String PARAM_ZOOM_LEVEL = "7";
    public static final String PARAM_RESULT_RECEIVER = "8";
    public static final String PARAM_RENDER_TIME_MS = "9";
    public static final String RESULT_BITMAP = "RESULT_BITMAP";
    public static final String RESULT_SCROLL_X = "RESULT_SCROLL_X";
    public static final String RESULT_SCROLL_Y = "RESULT_SCROLL_Y";
    public static final String RESULT_CAN_SCROLL_RIGHT = "RESULT_CAN_SCROLL_RIGHT";
    public static final String RESULT_CAN_SCROLL_DOWN = "RESULT_CAN_SCROLL_DOWN";
    public static final String RESULT_SCALE = "RESULT_SCALE";
    public static final String RESULT_REDIRECT_URL = "RESULT_REDIRECT_URL";

    private static final String TAG = "WebsnapUtil";

    /**
     * Writes lossless PNG, so the quality value 100 has no effect, and an existing file of the
     * same name is overwritten; any IOException reaches the caller after try-with-resources closes
     * the stream.
     */
    private static void saveBitmap(Context context, Bitmap bmp, String parentDir, String filename) throws IOException {
        File path = context.getExternalFilesDir(parentDir);
        File f = new File(path, filename);
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(f))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.flush();
        }
    }

    /**
     * A missing file surfaces as an IOException that is only logged, and undecodable data makes
     * decodeStream return null; both cases fall through to the drawable fallback below.
     */
    private static Bitmap loadBitmap(Context context, String parentDir, String id) {
        File path = context.getExternalFilesDir(parentDir);
        File f = new File(path, id);
        Bitmap ret = null;
        try (InputStream is = new BufferedInputStream(new FileInputStream(f))) {
            ret = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            Log.e(TAG, "loadBitmap: ", e);
        }
        // The fallback makes the result non-null unless getBitmapFromDrawable throws.
        if(null == ret) {
            ret = getBitmapFromDrawable(context, R.drawable.ic_sentiment_very_dissatisfied_black_24dp);
        }
        return ret;
    }

    /**
     * Overwrites the monitor's latest snapshot; unlike saveBitmapDebug, it lets write failures
     * propagate.
     */
    public static void saveBitmapLatest(Context context, Bitmap bmp, Monitor monitor) throws IOException {
        saveBitmap(context, bmp, "latest", monitor.id + ".png");
    }

    //copies the latest snapshot over the previous one
    public static void copyLatestToPrevious(Context context, Monitor monitor) {
        // Copies the raw bytes through a 1024-byte buffer. If latest does not exist, the error is
        // logged and previous is left untouched; opening the destination truncates any existing
        // previous file.
        File srcfile = new File(context.getExternalFilesDir("latest"), monitor.id + ".png");
        File dstfile = new File(context.getExternalFilesDir("previous"), monitor.id + ".png");

        try (InputStream is = new FileInputStream(srcfile)) {
            try (OutputStream os = new FileOutputStream(dstfile)) {
                byte[] buffer = new byte[1024];
                int length;
                while (-1 != (length = is.read(buffer))) {
                    os.write(buffer, 0, length);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "copyLatestToPrevious: ", e);
        }

    }



    /**
     * Failures are logged and swallowed, so debug dumps can never interrupt the caller.
     */
    public static void saveBitmapDebug(Context context, Bitmap bmp, String name) {
        try {
            saveBitmap(context, bmp, "debug", name + ".png");
        } catch (IOException e) {
            Log.e(TAG, "saveBitmapDebug: ", e);
        }
    }


    public static Bitmap loadBitmapLatest(Context context, Monitor monitor) {
        return loadBitmap(context, "latest", monitor.id + ".png");
    }

    public static Bitmap loadBitmapPrevious(Context context, Monitor monitor) {
        return loadBitmap(context, "previous", monitor.id + ".png");
    }

    /**
     * Deletion results are ignored, so a monitor with no saved files passes through quietly; the
     * debug folder is not touched.
     */
    public static void deleteBitmaps(Context context, Monitor monitor) {
        File previousFile = new File(context.getExternalFilesDir("previous"), monitor.id + ".png");
        previousFile.delete();
        File latestFile = new File(context.getExternalFilesDir("latest"), monitor.id + ".png");
        latestFile.delete();
    }

    /**
     * The rectangle must lie inside the bitmap, or createBitmap throws; for example, Rect(10, 20,
     * 110, 70) yields a 100x50 crop whose top-left is pixel (10, 20).
     */
    public static Bitmap copyRoi(Bitmap inputBitmap, Rect roi) {
        return Bitmap.createBitmap(inputBitmap, roi.left, roi.top, roi.width(), roi.height());
    }

    /**
     * Only vector drawables are accepted, since they scale cleanly to any size; any other drawable
     * type throws IllegalArgumentException.
     */
    private static Bitmap getBitmapFromDrawable(Context context, @DrawableRes int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        if(!(drawable instanceof VectorDrawable) && !(drawable instanceof VectorDrawableCompat)) {
            throw new IllegalArgumentException("drawable type???");
        }

        Point dim = Util.getDevicePixels(context);
        
        // The bitmap is sized to Util.getDevicePixels; at 1080x1920 with 4 bytes per pixel that is
        // 8,294,400 bytes per fallback image.
        Bitmap bmp = Bitmap.createBitmap(dim.x, dim.y, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bmp;
    }


}

/*
 * The app's start: opens the launcher activity in Robolectric as the home screen would, lets the
 * system stand-in bring up what the app starts in turn (the self check, CheckService), then prints
 * the visible texts of the screen on top and saves a picture of it as target/start.png.
 * Run: mvn -q test -Dtest=AppStart
 */
package fm.mystage.capture.stubs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import fm.mystage.capture.activity.OverviewActivity;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

  @Test
  public void start() throws Exception {
    AndroidSystem system = new AndroidSystem();
    system.launch();
    system.runUntil(() -> system.top() instanceof OverviewActivity && !system.hasRunningServices(), 60000);
    Activity top = system.top();
    System.out.println("== " + top.getClass().getSimpleName() + " ==");
    View root = top.getWindow().getDecorView();
    printTexts(root);
    Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(picture));
    try (OutputStream out = new FileOutputStream("target/start.png")) {
      picture.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("== picture: target/start.png ==");
  }

  /** Prints each shown text, an inline icon as [icon]. */
  static void printTexts(View view) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      CharSequence text = ((TextView) view).getText();
      StringBuilder shown = new StringBuilder(text);
      if (text instanceof Spanned) {
        ImageSpan[] icons = ((Spanned) text).getSpans(0, text.length(), ImageSpan.class);
        for (int i = icons.length - 1; i >= 0; i--) {
          shown.replace(((Spanned) text).getSpanStart(icons[i]), ((Spanned) text).getSpanEnd(icons[i]), "[icon]");
        }
      }
      System.out.println(shown);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        printTexts(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}

/*
 * Launches MainActivity once through Robolectric, prints its title and view tree, and renders the
 * first screen to target/start.png so it can be looked at without a device. print walks the tree
 * depth first. A Spinner prints its selected item and all items joined by " | ". Any other
 * TextView, buttons and edit fields included, prints its class, text and hint, while other groups
 * recurse, and views of any other kind print nothing. NATIVE graphics mode lets draw produce real
 * pixels.
 */
package com.pelmerel.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app the way the launcher does and shows its first screen: `mvn -q test -Dtest=Start`. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
  @Test
  public void start() throws Exception {
    AndroidHttp.install();
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    View window = activity.getWindow().getDecorView();
    System.out.println("title: " + activity.getTitle());
    print(window);
    // The decor view must be measured and laid out at an exact 1080 by 1920 before draw; otherwise
    // it has no size and the bitmap stays blank.
    window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
    window.layout(0, 0, 1080, 1920);
    Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(bitmap));
    // PNG is lossless, so the quality of 100 is ignored; the relative path needs a target folder
    // under the working directory.
    try (FileOutputStream out = new FileOutputStream("target/start.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    System.out.println("screen saved to target/start.png");
  }

  private static void print(View view) {
    // Spinner is a ViewGroup too, so it is checked first and its child views are not walked.
    if (view instanceof Spinner) {
      Spinner spinner = (Spinner) view;
      StringBuilder items = new StringBuilder();
      for (int i = 0; i < spinner.getCount(); i++) items.append(i == 0 ? "" : " | ").append(spinner.getItemAtPosition(i));
      System.out.println("list [" + spinner.getSelectedItem() + "]: " + items);
    } else if (view instanceof TextView) {
      TextView text = (TextView) view;
      System.out.println(view.getClass().getSimpleName() + ": " + text.getText() + (text.getHint() == null ? "" : " (hint: " + text.getHint() + ")"));
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
  }
}

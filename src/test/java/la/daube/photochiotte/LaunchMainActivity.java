/*
 * Starts MainActivity under Robolectric with native graphics. If a pictures folder is given, it
 * first points the internalStorageDir preference at it. It then alternates main-looper idling with
 * real sleeps for a set time, so that background threads can post their results. Afterwards it
 * prints the view tree with sizes and the state of surf 0 from the shared Gallery model, and it
 * draws the decor view into a PNG. Last, it finishes the activity and takes it down to destroyed.
 */
package la.daube.photochiotte;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not part of the test suite (its name matches none of surefire's includes): starts
 * MainActivity under Robolectric, runs its main looper a while, prints the view tree and saves a
 * screenshot.
 *   mvn -q test -Dtest=LaunchMainActivity [-Dlaunch.ms=3000] [-Dlaunch.png=target/main-activity.png]
 *       [-Dlaunch.pictures=DIR]   (internalStorageDir: the pictures it starts on)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchMainActivity {

  @Test
  public void launch() throws Exception {
    String pictures = System.getProperty("launch.pictures");
    if (pictures != null) {
      // The preference is committed synchronously before the activity is built, so MainActivity
      // already sees it during setup.
      PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
          .putString("internalStorageDir", new File(pictures).getAbsolutePath()).commit();
    }
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
    // The deadline is in wall-clock time and defaults to 1000 ms when launch.ms is not set.
    long until = System.currentTimeMillis() + Long.getLong("launch.ms", 1000);
    while (System.currentTimeMillis() < until) {
      // idleFor advances the paused main looper's clock by 50 ms and runs what became due, while
      // the sleep gives real threads time to post; the default 1000 ms gives about 20 such rounds.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(50);
    }
    View root = controller.get().getWindow().getDecorView();
    dump(root, "");
    // The provider is keyed on the activity, so this returns the same Gallery instance the
    // activity uses, not a new one.
    Gallery model = new ViewModelProvider(controller.get()).get(Gallery.class);
    Surf surf = model.surf.get(0);
    Bitmap picture = surf.getcachedbitmap(surf.mediaIndexAddress);
    // The size is printed only when a bitmap is cached for the current address; a null result just
    // leaves that part out.
    System.out.println("folders " + model.folderCount + ", surf 0 on folder " + surf.ordnerIndex + " file " + surf.mediaIndex
        + " " + surf.mediaIndexAddress + (picture == null ? "" : ", cached " + picture.getWidth() + "x" + picture.getHeight()));
    // Bitmap.createBitmap rejects zero sizes, so a view that never got laid out still yields a 1x1
    // picture instead of an exception.
    Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(shot));
    File out = new File(System.getProperty("launch.png", "target/main-activity.png"));
    try (FileOutputStream os = new FileOutputStream(out)) {
      shot.compress(Bitmap.CompressFormat.PNG, 100, os);
    }
    System.out.println("screenshot " + shot.getWidth() + "x" + shot.getHeight() + " -> " + out.getAbsolutePath());
    controller.get().finish();
    // The lifecycle is walked down in order so the activity's pause, stop and destroy code runs
    // before the JVM moves on.
    controller.pause().stop().destroy();
  }

  /**
   * Prints depth first, each child indented two more spaces than its parent, with each view's
   * measured width and height.
   */
  private static void dump(View v, String indent) {
    System.out.println(indent + v.getClass().getName() + " " + v.getWidth() + "x" + v.getHeight());
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        dump(((ViewGroup) v).getChildAt(i), indent + "  ");
      }
    }
  }
}

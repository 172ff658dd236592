package la.daube.photochiotte;

import static la.daube.photochiotte.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GamesTest.CanvasSurfaceView.class)
public class GamesTest {
  /** A surface that draws into a bitmap, as the games' surfaces need. */
  @Implements(SurfaceView.class)
  public static class CanvasSurfaceView extends ShadowSurfaceView {
    final CanvasHolder holder = new CanvasHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
      return holder;
    }
  }

  static class CanvasHolder extends ShadowSurfaceView.FakeSurfaceHolder {
    final Bitmap bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);

    @Override
    public Canvas lockCanvas() {
      return new Canvas(bitmap);
    }

    @Override
    public Canvas lockHardwareCanvas() {
      return lockCanvas();
    }
  }

  @Rule public TemporaryFolder temp = new TemporaryFolder();

  private ActivityController<MainActivity> controller;
  private Gallery model;
  private Surf surf;
  private SharedPreferences preferences;

  @Before
  public void start() throws Exception {
    File pictures = temp.newFolder("pictures");
    ImageIO.write(new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB), "png", new File(pictures, "portrait.png"));
    preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    preferences.edit().putString("internalStorageDir", pictures.getPath()).commit();
    controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
    model = new ViewModelProvider(controller.get()).get(Gallery.class);
    surf = model.surf.get(0);
    waitFor(() -> surf.isincache(surf.mediaIndexAddress));
  }

  @After
  public void stop() {
    controller.get().finish();
    controller.pause().stop().destroy();
  }

  private Fragment startgame(String goal) {
    LocalBroadcastManager.getInstance(controller.get()).sendBroadcast(
        new Intent(MainActivity.BROADCAST).putExtra("goal", goal).putExtra("id", 0));
    shadowOf(Looper.getMainLooper()).idle();
    return controller.get().getSupportFragmentManager().findFragmentByTag("surf0");
  }

  private static Object field(Object owner, Class<?> type, String name) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  private static void set(Object owner, Class<?> type, String name, Object value) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    field.set(owner, value);
  }

  /** The game's surface comes, as Android makes it. */
  private void surfacecreated() {
    SurfaceView view = surf.fragmentView.findViewById(R.id.imageViewImagePuzzle);
    CanvasHolder holder = (CanvasHolder) view.getHolder();
    for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
      callback.surfaceCreated(holder);
      callback.surfaceChanged(holder, 0, surf.mywidth, surf.myheight);
    }
  }

  /** A drag from (x0, y0) to (x1, y1) that lasts longer than a tap. */
  private void drag(float x0, float y0, float x1, float y1) {
    surf.fragmentView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
    surf.fragmentView.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, x1, y1, 0));
  }

  private void backtothebrowser() throws Exception {
    waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("surf0") instanceof FragmentBrowserNative);
  }

  /** A game of two pieces, one column by two lines, once its thread takes the touches. */
  private void startpuzzle(String goal, Class<?> type) throws Exception {
    model.gamecolumns = 1;
    model.gamelines = 2;
    set(null, type, "mChildHandler", null);
    Fragment game = startgame(goal);
    assertTrue(type.isInstance(game));
    assertEquals(4, surf.fragmenttype);
    waitFor(() -> {
      try {
        return field(null, type, "mChildHandler") != null;
      } catch (Exception e) {
        return false;
      }
    });
    surfacecreated();
  }

  @Test
  public void puzzleRound() throws Exception {
    startpuzzle("startgamepuzzle", FragmentGamePuzzle.class);
    // the two pieces are shuffled: swapping them solves the puzzle
    drag(160, 130, 160, 340);
    waitFor(() -> preferences.getInt("maximz12", 0) == 1);
    backtothebrowser();
  }

  @Test
  public void swapRound() throws Exception {
    startpuzzle("startgameswap", FragmentGameSwap.class);
    // the free piece slides to the other cell, or the other piece to the free one
    drag(160, 130, 160, 340);
    for (int i = 0; i < 50 && !preferences.contains("maximz12"); i++) {
      Thread.sleep(10);
    }
    if (!preferences.contains("maximz12")) {
      drag(160, 340, 160, 130);
    }
    waitFor(() -> preferences.getInt("maximz12", 0) > 0);
    backtothebrowser();
  }
}

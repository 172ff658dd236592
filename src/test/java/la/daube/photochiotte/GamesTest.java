/*
 * Robolectric tests for the five games launched from the gallery's picture: puzzle, swap, tilt and
 * the two bounce games. The CanvasSurfaceView shadow gives every SurfaceView a holder whose
 * canvases all draw into one bitmap, so game threads can lock and draw. Game state is read and
 * written by reflection on private fields named as strings, so renaming such a field breaks these
 * tests only at run time. Won rounds are detected through entries in the default
 * SharedPreferences. Each test begins with a black 300×400 picture cached in surf 0 and ends with
 * the activity destroyed.
 */
package la.daube.photochiotte;

import static la.daube.photochiotte.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GamesTest.CanvasSurfaceView.class)
public class GamesTest {
  /** A surface that draws into a bitmap, as the games' surfaces need. */
  @Implements(SurfaceView.class)
  public static class CanvasSurfaceView extends ShadowSurfaceView {
    /**
     * One holder per shadowed view; every getHolder call on that view returns it.
     */
    final CanvasHolder holder = new CanvasHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
      return holder;
    }
  }

  static class CanvasHolder extends ShadowSurfaceView.FakeSurfaceHolder {
    /**
     * Fixed at 320×470 whatever size surfaceChanged is given; drawing past it is clipped.
     */
    final Bitmap bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);

    @Override
    public Canvas lockCanvas() {
      // Each lock makes a fresh Canvas over the same bitmap, so frames overwrite one another and
      // nothing else is needed to show them.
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
    // A new TYPE_INT_RGB image is all zero, so the picture is black.
    ImageIO.write(new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB), "png", new File(pictures, "portrait.png"));
    preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    // commit() writes synchronously, before the activity starts browsing.
    preferences.edit().putString("internalStorageDir", pictures.getPath()).commit();
    controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
    model = new ViewModelProvider(controller.get()).get(Gallery.class);
    surf = model.surf.get(0);
    // The games need the picture in the cache; aPictureGoneFromTheCacheMakesNoGame covers the
    // opposite case.
    waitFor(() -> surf.isincache(surf.mediaIndexAddress));
  }

  @After
  public void stop() {
    controller.get().finish();
    controller.pause().stop().destroy();
  }

  private Fragment startgame(String goal) {
    MainActivityTest.send(controller, new Intent().putExtra("goal", goal));
    // Returns whatever fragment holds tag surf0 right after the send; callers check its class.
    return controller.get().getSupportFragmentManager().findFragmentByTag("surf0");
  }

  private static Object field(Object owner, Class<?> type, String name) throws Exception {
    // getDeclaredField looks only at the given class, not its superclasses, and throws when the
    // name is absent.
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  private static void set(Object owner, Class<?> type, String name, Object value) throws Exception {
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    // Field.set unboxes: a Double passed for a double field is stored as a primitive.
    field.set(owner, value);
  }

  /** The game's surface comes, as Android makes it. */
  private void surfacecreated() {
    // Cast to CanvasHolder works only because the CanvasSurfaceView shadow is configured on this
    // class.
    SurfaceView view = surf.fragmentView.findViewById(R.id.imageViewImagePuzzle);
    CanvasHolder holder = (CanvasHolder) view.getHolder();
    for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
      // Created, then changed, with the surf's size, as Android calls them.
      callback.surfaceCreated(holder);
      callback.surfaceChanged(holder, 0, surf.mywidth, surf.myheight);
    }
  }

  /** A drag from (x0, y0) to (x1, y1) that lasts longer than a tap. */
  private void drag(float x0, float y0, float x1, float y1) {
    // Both events share downTime 0; the UP comes 300 ms later, which makes the gesture longer than
    // a tap.
    surf.fragmentView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
    surf.fragmentView.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, x1, y1, 0));
  }

  private void backtothebrowser() throws Exception {
    waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("surf0") instanceof FragmentBrowserNative);
  }

  /** A game of two pieces, one column by two lines, once its thread takes the touches. */
  private Fragment startpuzzle(String goal, Class<?> type) throws Exception {
    // One column by two lines: the tests drag between y = 130 and y = 340, one point in each
    // piece.
    model.gamecolumns = 1;
    model.gamelines = 2;
    Fragment game = startgame(goal);
    assertTrue(type.isInstance(game));
    // Games are expected to report fragmenttype 4.
    assertEquals(4, surf.fragmenttype);
    // mChildHandler is read by reflection, and handler gives null while it is unset or missing.
    waitFor(() -> handler(game) != null);
    // the game's own thread, not the one of a game before
    assertTrue(handler(game).getLooper().getThread().isAlive());
    surfacecreated();
    return game;
  }

  /** The handler of the game's own thread, null until the thread takes the touches. */
  private static Handler handler(Fragment game) {
    try {
      return (Handler) field(game, game.getClass(), "mChildHandler");
    } catch (Exception e) {
      return null;
    }
  }

  /** A puzzle game left before its end: its thread ends with it. */
  private void leftbeforetheend(String goal, Class<?> type) throws Exception {
    // The thread is kept before leaving so its end can be awaited afterwards.
    Thread thread = handler(startpuzzle(goal, type)).getLooper().getThread();
    MainActivityTest.send(controller, new Intent().putExtra("goal", "startbrowser"));
    backtothebrowser();
    waitFor(() -> !thread.isAlive());
  }

  /** Where the grid of game ends, along x with "decalw", "supernw", "wt", along y with "decalh", "supernh", "ht". */
  private static float edge(Fragment game, String offset, String count, String size) throws Exception {
    Class<?> type = game.getClass();
    // Offset plus count times size: for instance decalw 10, supernw 1 and wt 300 give 310, the
    // first x past the last column. All three fields must be Integer.
    return (Integer) field(game, type, offset) + (Integer) field(game, type, count) * (Integer) field(game, type, size);
  }

  @Test
  public void puzzleRound() throws Exception {
    // A first game left midway, then a second one that must get a new, live thread.
    leftbeforetheend("startgamepuzzle", FragmentGamePuzzle.class);
    // the next game takes its touches on its own thread; a drop on the grid's right edge is no move
    Fragment game = startpuzzle("startgamepuzzle", FragmentGamePuzzle.class);
    drag(160, 130, edge(game, "decalw", "supernw", "wt"), 340);
    // the two pieces are shuffled: swapping them solves the puzzle
    drag(160, 130, 160, 340);
    // A swap that solves the two-piece grid sets maximz12 to 1; the drop on the edge counted for
    // nothing.
    waitFor(() -> preferences.getInt("maximz12", 0) == 1);
    backtothebrowser();
  }

  @Test
  public void queuedTouchesKeepTheirPoints() throws Exception {
    Fragment game = startpuzzle("startgamepuzzle", FragmentGamePuzzle.class);
    // the game's thread is busy while a drop on the same piece and then the swap come
    CountDownLatch busy = new CountDownLatch(1);
    // A blocking runnable holds the game's thread, so both drags below queue behind it with their
    // coordinates.
    handler(game).post(() -> {
      try {
        busy.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
    // A drop on the piece it started from.
    drag(160, 130, 160, 130);
    drag(160, 130, 160, 340);
    // Releases the thread, which then handles the two queued touches in order.
    busy.countDown();
    // After these two drops the test expects 2, against 1 in puzzleRound, where the first drop was
    // off the grid.
    waitFor(() -> preferences.getInt("maximz12", 0) == 2);
    backtothebrowser();
  }

  @Test
  public void swapRound() throws Exception {
    leftbeforetheend("startgameswap", FragmentGameSwap.class);
    Fragment game = startpuzzle("startgameswap", FragmentGameSwap.class);
    // a release on the grid's bottom edge is outside it
    drag(160, 130, 160, edge(game, "decalh", "supernh", "ht"));
    // the free piece slides to the other cell, or the other piece to the free one
    drag(160, 130, 160, 340);
    // Polls for up to 50 × 10 ms; if no entry appears, the drag is repeated the other way.
    for (int i = 0; i < 50 && !preferences.contains("maximz12"); i++) {
      Thread.sleep(10);
    }
    if (!preferences.contains("maximz12")) {
      drag(160, 340, 160, 130);
    }
    waitFor(() -> preferences.getInt("maximz12", 0) > 0);
    backtothebrowser();
  }

  private static boolean flag(Object owner, String name) {
    try {
      // A missing field, or a null unboxed to boolean, throws and gives false.
      return (Boolean) field(owner, owner.getClass(), name);
    } catch (Exception e) {
      return false;
    }
  }

  /** Puts each ball i of game into its hole, still, until they all stay there. */
  private static void intotheholes(Object game, String holes) throws Exception {
    Object[] balls = (Object[]) field(game, game.getClass(), "mBalls");
    // Up to 20 tries, 100 ms apart, since the game thread may move the balls again between tries;
    // it stops once every ball has plassee set.
    for (int k = 0; k < 20 && !java.util.Arrays.stream(balls).allMatch(ball -> flag(ball, "plassee")); k++) {
      putintotheholes(game, balls, holes);
      Thread.sleep(100);
    }
  }

  private static void putintotheholes(Object game, Object[] balls, String holes) throws Exception {
    // pointx and pointy hold the hole coordinates; holes names an int array giving ball i its hole
    // index.
    double[] x = (double[]) field(game, game.getClass(), "pointx");
    double[] y = (double[]) field(game, game.getClass(), "pointy");
    int[] hole = (int[]) field(game, game.getClass(), holes);
    for (int i = 0; i < balls.length; i++) {
      set(balls[i], balls[i].getClass(), "mVitX", 0.0);
      set(balls[i], balls[i].getClass(), "mVitY", 0.0);
      set(balls[i], balls[i].getClass(), "mPosX", x[hole[i]]);
      set(balls[i], balls[i].getClass(), "mPosY", y[hole[i]]);
    }
  }

  @Test
  public void tiltRound() throws Exception {
    // Stored before the game starts, which reads it as it starts.
    preferences.edit().putFloat("5param1", 0).commit();
    SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
    // The shadow manager has no accelerometer until one is added, so this one must come before the
    // game starts.
    Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    shadowOf(sensors).addSensor(accelerometer);
    Fragment game = startgame("startgametilt");
    assertTrue(game instanceof FragmentGameTilt);
    // Waits for the game to run and to register its sensor listener.
    waitFor(() -> flag(game, "isreallyrunning") && !shadowOf(sensors).getListeners().isEmpty());

    // a tilt moves the balls
    Object ball = ((Object[]) field(game, FragmentGameTilt.class, "mBalls"))[0];
    double before = (Double) field(ball, ball.getClass(), "mPosY");
    // A reading of 5 on the y axis tilts the board.
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 5, 9.8f}).build());
    // Polls until mPosY differs; a reflection failure counts as no change.
    waitFor(() -> {
      try {
        return (Double) field(ball, ball.getClass(), "mPosY") != before;
      } catch (Exception e) {
        return false;
      }
    });

    // all the balls in their holes end the round
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 0, 9.8f}).build());
    intotheholes(game, "avatrou");
    backtothebrowser();
  }

  /** The game's view drawn once, as the screen does, and saved in target. */
  private void drawframe() throws Exception {
    // Draws only the last child of relativelayoutHit into a bitmap the size of the surf, and
    // overwrites the same PNG in target on every call.
    ViewGroup board = surf.fragmentView.findViewById(R.id.relativelayoutHit);
    Bitmap frame = Bitmap.createBitmap(surf.mywidth, surf.myheight, Bitmap.Config.ARGB_8888);
    board.getChildAt(board.getChildCount() - 1).draw(new Canvas(frame));
    try (java.io.FileOutputStream out = new java.io.FileOutputStream("target/game-frame.png")) {
      frame.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }

  /** A flick from the selected ball of game towards +x; gives the ball. */
  private static Object flick(Fragment game, View view) throws Exception {
    // The ball picked is the one at index cellecila in mBalls.
    Object ball = ((Object[]) field(game, game.getClass(), "mBalls"))[(Integer) field(game, game.getClass(), "cellecila")];
    // The Double is unboxed to double, then narrowed to float for the MotionEvent.
    float x = (float) (double) (Double) field(ball, ball.getClass(), "mPosX");
    float y = (float) (double) (Double) field(ball, ball.getClass(), "mPosY");
    // Starts on the ball and moves +20, then +40 px in x, over 200 ms.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, x + 20, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, x + 40, y, 0));
    return ball;
  }

  /** Flicks the selected ball of game, again when the swipe missed it, until the game counts n shots; gives the ball. */
  private Object shoot(Fragment game, int n) throws Exception {
    Object ball = null;
    // Up to 10 flicks, each followed by up to 300 ms of waiting for scaure to reach n.
    for (int i = 0; i < 10 && shots(game) < n; i++) {
      ball = flick(game, surf.fragmentView);
      for (int k = 0; k < 30 && shots(game) < n; k++) {
        Thread.sleep(10);
      }
    }
    assertTrue(shots(game) >= n);
    return ball;
  }

  private static int shots(Fragment game) {
    try {
      return (Integer) field(game, game.getClass(), "scaure");
    } catch (Exception e) {
      return 0;
    }
  }

  private static double speed(Object ball) {
    try {
      return (Double) field(ball, ball.getClass(), "mVitX");
    } catch (Exception e) {
      return 0;
    }
  }

  @Test
  public void bounceHitRound() throws Exception {
    // the browser had its surface: the options column has its place
    for (SurfaceHolder.Callback callback : ((CanvasHolder) surf.browserSurfaceHolder).getCallbacks()) {
      callback.surfaceChanged(surf.browserSurfaceHolder, 0, surf.mywidth, surf.myheight);
    }
    Fragment game = startgame("startgamebouncehit");
    assertTrue(game instanceof FragmentGameBounceHit);
    waitFor(() -> flag(game, "isreallyrunning"));
    Object ball = shoot(game, 1);
    // The flick went towards +x, so a positive mVitX shows the ball is moving.
    waitFor(() -> speed(ball) > 0);
    // the balls stay on the board: their centres at most half a diameter past its edges
    Thread.sleep(500);
    double half = (Double) field(game, FragmentGameBounceHit.class, "sBallDiameter") / 2;
    for (Object each : (Object[]) field(game, FragmentGameBounceHit.class, "mBalls")) {
      double x = (Double) field(each, each.getClass(), "mPosX");
      double y = (Double) field(each, each.getClass(), "mPosY");
      assertTrue(x >= -half && x <= surf.mywidth + half && y >= -half && y <= surf.myheight + half);
    }

    // two fingers show the options: the fps row opens its steps, "-" past no wait keeps the game going
    twofingers();
    assertTrue(surf.OptionMenuShown);
    drawframe();
    // One options row is a case height plus the gap; x lies in the column near the right edge.
    float row = model.GenericCaseH + model.GenericInterSpace;
    float x = surf.ScreenWidth - 2 * model.GenericInterSpace;
    // Centre of the third row (index 2), then the fifth row at its left end.
    option(x, surf.SettingsYmin + 2 * row + model.GenericCaseH / 2f);
    option(surf.SettingsXmin + model.GenericInterSpace, surf.SettingsYmin + 4 * row + model.GenericCaseH / 2f);
    // tempscalcul must be an Integer equal to 0 for this equality to hold.
    assertEquals(0, field(game, FragmentGameBounceHit.class, "tempscalcul"));
    twofingers();
    // A second shot counted after the options close shows the game still runs.
    shoot(game, 2);
    // the options' first row quits
    twofingers();
    drawframe();
    option(x, surf.SettingsYmin + model.GenericCaseH / 2f);
    backtothebrowser();
  }

  /** A two-finger tap, which shows or hides the options. */
  private void twofingers() {
    // Pointer ids 0 and 1: first down, second down, second up, first up, 10 ms apart.
    MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
    ids[1].id = 1;
    MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
    at[0].x = 100; at[0].y = 300; at[1].x = 150; at[1].y = 300;
    surf.fragmentView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    surf.fragmentView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    surf.fragmentView.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    surf.fragmentView.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 100, 300, 0));
  }

  /** A tap at x, y on the options, taken by the next frame. */
  private void option(float x, float y) throws Exception {
    surf.fragmentView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    surf.fragmentView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    // The tap is handled only when a frame is drawn, so one is drawn here.
    drawframe();
  }

  @Test
  public void bounceRoundsWonKeepTheirBest() throws Exception {
    for (String goal : new String[]{"startgamebouncecurve", "startgamebouncehit"}) {
      Fragment game = startgame(goal);
      waitFor(() -> flag(game, "isreallyrunning"));
      Object ball = flick(game, surf.fragmentView);
      waitFor(() -> speed(ball) > 0);
      intotheholes(game, "avatrou");
      backtothebrowser();
      // the shots of the won round are the best for its balls, fields and walls
      Object shots = field(game, game.getClass(), "scaure");
      // The only key shaped as digits, "bou", digits, "nce", digits; with none, "none" gives null
      // and the assertion fails with the goal as message.
      String best = preferences.getAll().keySet().stream().filter(key -> key.matches("\\d+bou\\d+nce\\d+")).findFirst().orElse("none");
      assertEquals(goal, shots, preferences.getAll().get(best));
      // Removed so the next game's search finds its own key.
      preferences.edit().remove(best).commit();
    }
  }

  @Test
  public void aWalkMayFillItsBoard() throws Exception {
    for (String goal : new String[]{"startgamebouncecurve", "startgametilt"}) {
      Fragment game = startgame(goal);
      waitFor(() -> flag(game, "isreallyrunning"));
      // a board of one free cell: the walk is that cell
      set(game, game.getClass(), "libre", new boolean[]{true});
      // getMethod needs dessinchemin to be public; it is called with 1, 1, 0, 0 and must return a
      // single step.
      int[][] walk = (int[][]) game.getClass().getMethod("dessinchemin", int.class, int.class, int.class, int.class).invoke(game, 1, 1, 0, 0);
      assertEquals(1, walk.length);
      MainActivityTest.send(controller, new Intent().putExtra("goal", "startbrowser"));
      backtothebrowser();
    }
  }

  @Test
  public void aPictureGoneFromTheCacheMakesNoGame() throws Exception {
    // The picture is kept to be put back into the cache after each game.
    Bitmap picture = surf.getcachedbitmap(surf.mediaIndexAddress);
    for (String goal : new String[]{"startgamebouncecurve", "startgamebouncehit", "startgamepuzzle", "startgameswap", "startgametilt"}) {
      // the browser moves on, and its picture leaves the cache, before the game makes its view
      LocalBroadcastManager.getInstance(controller.get()).sendBroadcastSync(new Intent(MainActivity.BROADCAST).putExtra("goal", goal).putExtra("id", 0));
      surf.bitmapcache.clear();
      shadowOf(Looper.getMainLooper()).idle();
      // The game fragment is in place but made no view.
      assertEquals(null, controller.get().getSupportFragmentManager().findFragmentByTag("surf0").getView());
      // Restored so the browser, and the next goal, find the picture.
      surf.bitmapcache.put(surf.mediaIndexAddress, picture);
      MainActivityTest.send(controller, new Intent().putExtra("goal", "startbrowser"));
      backtothebrowser();
    }
  }

  @Test
  public void aGameNeedsItsPicture() throws Exception {
    // Waits for the browser to be showing before the send.
    waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("surf0") instanceof FragmentBrowserNative);
    MainActivityTest.send(controller, new Intent().putExtra("goal", "startgametilt").putExtra("cefichier", "/nowhere/none.png"));
    // A file that does not exist leaves the browser in place, and a message starting with "no
    // picture" is expected.
    assertTrue(controller.get().getSupportFragmentManager().findFragmentByTag("surf0") instanceof FragmentBrowserNative);
    waitFor(() -> PictureBrowsingTest.message(controller).startsWith("no picture"));
  }
}

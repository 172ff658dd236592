/*
 * Robolectric tests, in native graphics mode so bitmaps hold real pixels, for the drawing board
 * that opens on the gallery's picture. start writes an all-red 64×48 PNG into a temporary folder,
 * points internalStorageDir at it, starts MainActivity, waits until surf 0 has the picture cached
 * and sends startdrawing. Each test then calls surfacechanged, which passes the surface size to
 * the board and waits for its single layer. Gestures are built by touch, which dispatches
 * MotionEvents to surf.fragmentView and sleeps after each one. item maps a draw-menu index to a
 * cell of side DessinCaseH.
 */
package la.daube.photochiotte;

import static la.daube.photochiotte.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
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
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest {
  @Rule public TemporaryFolder temp = new TemporaryFolder();

  private ActivityController<MainActivity> controller;
  private Gallery model;
  private Surf surf;
  private float h;
  /**
   * Read by touch; JUnit makes a new instance per test, so only the test that sets it sees a
   * stylus.
   */
  private int stylus = -1; // the pointer that is a stylus, -1: fingers only

  @Before
  public void start() throws Exception {
    // one red picture
    File pictures = temp.newFolder("pictures");
    // The whole picture is red, so any other colour on the layer comes from the board's background
    // or from strokes.
    BufferedImage red = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics paint = red.getGraphics();
    paint.setColor(java.awt.Color.RED);
    paint.fillRect(0, 0, 64, 48);
    ImageIO.write(red, "png", new File(pictures, "red.png"));
    // commit() writes synchronously, before the activity reads the folder it browses.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        .edit().putString("internalStorageDir", pictures.getPath()).commit();
    controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
    model = new ViewModelProvider(controller.get()).get(Gallery.class);
    surf = model.surf.get(0);
    h = model.DessinCaseH;
    // Drawing starts only once the picture is in the cache.
    waitFor(() -> surf.isincache(surf.mediaIndexAddress));
    MainActivityTest.send(controller, new Intent().putExtra("goal", "startdrawing"));
  }

  @After
  public void stop() {
    controller.get().finish();
    controller.pause().stop().destroy();
  }

  private void surfacechanged() throws Exception {
    // The shadow's fake holder keeps the callbacks the board registered; each one gets the surf's
    // own size.
    for (SurfaceHolder.Callback callback : shadowOf(surf.drawingSurfaceView).getFakeSurfaceHolder().getCallbacks()) {
      callback.surfaceChanged(surf.drawingSurfaceHolder, 0, surf.mywidth, surf.myheight);
    }
    // The layer and the menu width are set on another thread, hence the wait.
    waitFor(() -> surf.listecouche.size() == 1 && surf.drawmenutotalw > 0);
  }

  /** One event of a gesture: the pointers at x0, y0, x1, y1, ...; index is the pointer that goes down or up. */
  private void touch(int action, int index, float... xy) throws Exception {
    // Pointers come as x, y pairs: touch(ACTION_POINTER_DOWN, 1, 200, 300, 260, 300) gives two
    // pointers, the second going down.
    int n = xy.length / 2;
    MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
    MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
    for (int i = 0; i < n; i++) {
      ids[i] = new MotionEvent.PointerProperties();
      // Ids equal indices, so a pointer keeps its id as long as pointers are lifted from the end
      // of the list.
      ids[i].id = i;
      ids[i].toolType = i == stylus ? MotionEvent.TOOL_TYPE_STYLUS : MotionEvent.TOOL_TYPE_FINGER;
      at[i] = new MotionEvent.PointerCoords();
      at[i].x = xy[2 * i];
      at[i].y = xy[2 * i + 1];
      at[i].pressure = 1;
    }
    long t = SystemClock.uptimeMillis();
    // The pointer index is packed into the action: ACTION_POINTER_DOWN (5) with index 1 gives 5 |
    // 1 << 8 = 261. For DOWN, UP and MOVE the index is 0 and the action is unchanged.
    surf.fragmentView.dispatchTouchEvent(MotionEvent.obtain(t, t, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT), n, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    Thread.sleep(40); // the fragment takes a move every 30 ms at most
  }

  private void tap(float x, float y) throws Exception {
    touch(MotionEvent.ACTION_DOWN, 0, x, y);
    touch(MotionEvent.ACTION_UP, 0, x, y);
  }

  /** A tap on item i of the draw menu. */
  private void item(int i) throws Exception {
    // Column i % 3, row i / 3, at the cell's centre: item 4 is tapped at (1.5h, 1.5h), item 6 at
    // (0.5h, 2.5h).
    tap((i % 3 + 0.5f) * h, (i / 3 + 0.5f) * h);
  }

  private void stroke(float y) throws Exception {
    // Two moves along y so the segment covers x = 200 and x = 250, the pixels the tests check.
    touch(MotionEvent.ACTION_DOWN, 0, 170, y);
    touch(MotionEvent.ACTION_MOVE, 0, 220, y);
    touch(MotionEvent.ACTION_MOVE, 0, 280, y);
    touch(MotionEvent.ACTION_UP, 0, 280, y);
  }

  private Bitmap layer() {
    // Valid only after surfacechanged, when the list has its layer.
    return surf.listecouche.get(0).currentbitmap;
  }

  private void pinch() throws Exception {
    // The second finger starts 60 px from the first and moves to 100 px, so the spread grows.
    touch(MotionEvent.ACTION_DOWN, 0, 200, 300);
    touch(MotionEvent.ACTION_POINTER_DOWN, 1, 200, 300, 260, 300);
    touch(MotionEvent.ACTION_MOVE, 0, 200, 300, 300, 300);
    touch(MotionEvent.ACTION_POINTER_UP, 1, 200, 300, 300, 300);
    touch(MotionEvent.ACTION_UP, 0, 200, 300);
  }

  @Test
  public void theBoardOpensOnThePicture() throws Exception {
    Fragment fragment = controller.get().getSupportFragmentManager().findFragmentByTag("surf0");
    assertTrue(fragment instanceof FragmentDrawing);
    // The board is expected to report fragmenttype 2.
    assertEquals(2, surf.fragmenttype);
    assertEquals(surf.mywidth, surf.fragmentView.getWidth());
    assertEquals(surf.myheight, surf.fragmentView.getHeight());
    // a touch before the surface has its size does nothing
    tap(200, 300);
    assertTrue(model.commandethreaddrawing.isEmpty());
    assertTrue(surf.listecouche.isEmpty());

    surfacechanged();
    assertEquals(surf.mywidth, layer().getWidth());
    assertEquals(Color.RED, layer().getPixel(surf.mywidth / 2, surf.myheight / 2));
    // Five pixels above the bottom the layer is black, outside the picture.
    assertEquals(Color.BLACK, layer().getPixel(surf.mywidth / 2, surf.myheight - 5));
  }

  @Test
  public void aStrokeDrawsOnTheLayer() throws Exception {
    surfacechanged();
    // 30 px above the bottom lies in that black band, so a white stroke stands out.
    float y = surf.myheight - 30;
    stroke(y);
    // The stroke is drawn on another thread; x = 250 lies on the second move segment.
    waitFor(() -> layer().getPixel(250, (int) y) == Color.WHITE);
    assertEquals(Color.WHITE, layer().getPixel(200, (int) y));
    assertEquals(Color.BLACK, layer().getPixel(250, (int) y - 20));
    // The PNG goes to target, relative to the working directory, to be looked at; nothing reads it
    // back.
    try (FileOutputStream out = new FileOutputStream("target/drawing-stroke.png")) {
      layer().compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }

  @Test
  public void aPalmLeavesTheStrokeToTheStylus() throws Exception {
    surfacechanged();
    item(6); // palm rejection
    waitFor(() -> surf.styluspalmrejection);
    // From here on, pointer 1 reports TOOL_TYPE_STYLUS and pointer 0 stays a finger.
    stylus = 1;
    float y = surf.myheight - 30;
    // the palm lands first and stays; the stylus draws a bend and lifts before it
    touch(MotionEvent.ACTION_DOWN, 0, 310, 250);
    touch(MotionEvent.ACTION_POINTER_DOWN, 1, 310, 250, 170, y);
    touch(MotionEvent.ACTION_MOVE, 0, 310, 250, 220, y - 40);
    touch(MotionEvent.ACTION_POINTER_UP, 1, 310, 250, 280, y);
    touch(MotionEvent.ACTION_UP, 0, 310, 250);
    // (250, y − 20) is the midpoint of the segment from (220, y − 40) to (280, y), so both parts
    // of the bend must be drawn.
    waitFor(() -> layer().getPixel(220, (int) y - 40) == Color.WHITE && layer().getPixel(250, (int) y - 20) == Color.WHITE);
    // The palm's own spot keeps the picture's red: pointer 0 drew nothing.
    assertEquals(Color.RED, layer().getPixel(310, 250));
  }

  @Test
  public void theMenuPicksTheModes() throws Exception {
    surfacechanged();
    item(1); // move
    waitFor(() -> surf.drawmovezoom);
    touch(MotionEvent.ACTION_DOWN, 0, 200, 300);
    touch(MotionEvent.ACTION_MOVE, 0, 260, 320);
    touch(MotionEvent.ACTION_UP, 0, 260, 320);
    Couche couche = surf.listecouche.get(0);
    // A drag of (60, 20) in move mode shifts the layer by at least as much.
    assertTrue(couche.x >= 60 && couche.y >= 20);
    pinch();
    assertNotEquals(1f, couche.scale, 0.01f);

    // In brush-size mode the same pinch changes the size limit instead of the layer's scale.
    item(4); // brush size
    waitFor(() -> surf.drawmenusize && !surf.drawmovezoom);
    float max = surf.drawtracecurrsizemax;
    pinch();
    assertNotEquals(max, surf.drawtracecurrsizemax, 0.01f);

    // the colour under the finger, then a stroke in it
    couche.x = 0;
    couche.y = 0;
    couche.scale = 1;
    item(5);
    waitFor(() -> surf.pickacolor > 0);
    tap(surf.mywidth / 2f, surf.myheight / 2f);
    // Going back to the pen clears the picking mode; the stroke then uses the picked red.
    item(0);
    waitFor(() -> surf.pickacolor == 0);
    float y = surf.myheight - 30;
    stroke(y);
    waitFor(() -> layer().getPixel(250, (int) y) == Color.RED);
  }

  @Test
  public void theOptionsSaveAndGoBack() throws Exception {
    surfacechanged();
    // Three fingers down and lifted, last one first, open the options.
    touch(MotionEvent.ACTION_DOWN, 0, 200, 300);
    touch(MotionEvent.ACTION_POINTER_DOWN, 1, 200, 300, 220, 300);
    touch(MotionEvent.ACTION_POINTER_DOWN, 2, 200, 300, 220, 300, 240, 300);
    touch(MotionEvent.ACTION_POINTER_UP, 2, 200, 300, 220, 300, 240, 300);
    touch(MotionEvent.ACTION_POINTER_UP, 1, 200, 300, 220, 300);
    touch(MotionEvent.ACTION_UP, 0, 200, 300);
    assertTrue(surf.OptionMenuShown);
    // The options are laid out in rows of GenericCaseH; the wait lasts until there are at least
    // two.
    waitFor(() -> surf.SettingsYmax >= 2 * model.GenericCaseH);

    // Near the right edge, in the options column: the first row is back, the second is save.
    float x = surf.mywidth - 5;
    tap(x, model.GenericCaseH * 1.5f); // save
    File saved = new File(model.dossierdessin);
    // Exactly one file is expected in dossierdessin after a single save.
    waitFor(() -> saved.list() != null && saved.list().length == 1);
    assertTrue(saved.list()[0].endsWith(".png"));

    tap(x, model.GenericCaseH * 0.5f); // back
    waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("surf0") instanceof FragmentBrowserNative);
  }

  @Test
  public void filterAndGridReachTheLayers() throws Exception {
    surfacechanged();
    // A filter typed in the overlay with the drawing extra is expected to land on the layer.
    PictureBrowsingTest.done(PictureBrowsingTest.openoverlay(controller, new Intent().putExtra("goal", "customfilter").putExtra("drawing", true)), "negate");
    waitFor(() -> "negate".equals(surf.listecouche.get(0).filter));
    // The gridalignd value 2.5 is expected as the layer's gridx.
    PictureBrowsingTest.done(PictureBrowsingTest.openoverlay(controller, new Intent().putExtra("goal", "inputsurfgeneric").putExtra("type", "gridalignd")), "2.5");
    waitFor(() -> surf.listecouche.get(0).gridx == 2.5f);
  }
}

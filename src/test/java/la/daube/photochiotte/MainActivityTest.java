/*
 * Robolectric tests that start MainActivity with fixed zoom preferences and check three things.
 * Surf 0 must end up holding the native browser fragment, touch and surface events must turn into
 * orders on the browser thread's queue, and a "startbrowser" broadcast must put a fresh browser
 * back. Each test gets a new activity from start and loses it in stop. The browser work runs on
 * its own thread, so checks go through waitFor, which keeps draining the main looper until a
 * condition holds. RecordingQueue, send, pinch and waitFor are static so other test classes reuse
 * them.
 */
package la.daube.photochiotte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import org.robolectric.RuntimeEnvironment;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /** The browser queue, keeping what the thread took out of it. */
  static class RecordingQueue extends LinkedBlockingQueue<String[]> {
    /**
     * The browser thread appends here while the test thread iterates in took, so a copy-on-write
     * list keeps iteration from failing on concurrent adds.
     */
    final List<String[]> taken = new CopyOnWriteArrayList<>();

    /**
     * Only the timed poll is overridden, so only orders removed through this method are recorded.
     */
    @Override
    public String[] poll(long timeout, TimeUnit unit) throws InterruptedException {
      String[] order = super.poll(timeout, unit);
      // A poll that times out returns null and is not recorded.
      if (order != null) {
        taken.add(order);
      }
      return order;
    }

    /**
     * Matches whole orders by element with Arrays.equals, so length and every string must agree;
     * for example, {"0", "next", "40.0", "50.0"} does not match {"0", "next"}.
     */
    boolean took(String... order) {
      for (String[] t : taken) {
        if (java.util.Arrays.equals(t, order)) {
          return true;
        }
      }
      return false;
    }
  }

  private ActivityController<MainActivity> controller;
  private Gallery model;

  /** Sends the activity's broadcast for surf 0 and lets the main looper run it. */
  static void send(ActivityController<MainActivity> controller, Intent intent) {
    // setAction replaces any action the caller set, and id 0 addresses surf 0; idling then runs
    // the receiver and anything it posts.
    LocalBroadcastManager.getInstance(controller.get()).sendBroadcast(intent.setAction(MainActivity.BROADCAST).putExtra("id", 0));
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Two fingers at (100, 100) and (200, 200), the second moving to (250, 200). */
  static void pinch(android.view.View view) throws InterruptedException {
    long t = SystemClock.uptimeMillis();
    MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
    // The first pointer keeps the default id 0, so the two fingers carry ids 0 and 1.
    ids[1].id = 1;
    MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
    at[0].x = 100; at[0].y = 100; at[1].x = 200; at[1].y = 200;
    // The down event passes a pointer count of 1, so only the first finger is reported; the next
    // event encodes pointer index 1 in the action bits to add the second.
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    Thread.sleep(40);
    // The finger spread grows from about 141 px, the diagonal from (100,100) to (200,200), to
    // about 180 px, the square root of 150² + 100², so the move reads as a zoom out of the two
    // fingers.
    at[1].x = 250;
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    // At most 500 rounds of idling plus a 10 ms sleep, so a condition gets roughly five seconds
    // before the test fails.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    // Checked once more after the loop so that a timeout fails with an assertion instead of
    // passing silently.
    assertTrue(condition.getAsBoolean());
  }

  @Before
  public void start() throws Exception {
    // Written before the activity is built, so startup picks the values up; the first test checks
    // they reach surf 0.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        .edit().putInt("zoomFitMode", 2).putInt("zoomComicMode", 1).commit();
    controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
    model = new ViewModelProvider(controller.get()).get(Gallery.class);
  }

  @After
  public void stop() {
    controller.get().finish();
    controller.pause().stop().destroy();
  }

  @Test
  public void startShowsTheBrowserInSurfZero() throws Exception {
    Surf surf = model.surf.get(0);
    // The fragment type is set asynchronously after setup, so the test waits for it instead of
    // asserting at once.
    waitFor(() -> surf.fragmenttype == Gallery.FRAGMENT_TYPE_BROWSER);
    assertTrue(model.threadbrowserrunning);
    assertEquals(2, surf.zoomFitMode);
    assertEquals(1, surf.zoomComicMode);

    Fragment fragment = controller.get().getSupportFragmentManager().findFragmentById(R.id.llFragmentContainer);
    assertTrue(fragment instanceof FragmentBrowserNative);
    assertEquals(0, ((FragmentBrowserNative) fragment).myid);
    assertEquals(model.bigScreenWidth, surf.mywidth);
    assertEquals(surf.mywidth, surf.fragmentView.getWidth());
    assertEquals(surf.myheight, surf.fragmentView.getHeight());
    assertEquals(surf.mpvSurfaceView, surf.fragmentView.findViewById(R.id.mpvSurface));
    assertEquals(surf.browserSurfaceView, surf.fragmentView.findViewById(R.id.browserSurface));
    assertEquals(surf.mywidth, surf.browserSurfaceView.getWidth());
  }

  @Test
  public void browserInputReachesTheThread() throws Exception {
    Surf surf = model.surf.get(0);
    waitFor(() -> surf.fragmenttype == Gallery.FRAGMENT_TYPE_BROWSER);
    RecordingQueue queue = new RecordingQueue();
    // Swapped in only once the browser is up, so every order posted from here on through
    // model.commandethreadbrowser is recorded.
    model.commandethreadbrowser = queue;

    // The fake holder does not report a size by itself, so each registered callback is told the
    // surface now has the surf's width and height.
    for (SurfaceHolder.Callback callback : shadowOf(surf.browserSurfaceView).getFakeSurfaceHolder().getCallbacks()) {
      callback.surfaceChanged(surf.browserSurfaceHolder, 0, surf.mywidth, surf.myheight);
    }
    assertEquals(surf.mywidth, surf.ScreenWidth);
    // A surface size change is expected to queue both update orders for surf 0.
    waitFor(() -> queue.took("0", "dontmissupdate") && queue.took("0", "dontmissupdate2"));

    long t = SystemClock.uptimeMillis();
    surf.fragmentView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40f, 50f, 0));
    surf.fragmentView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 40f, 50f, 0));
    // A tap at (40, 50) must arrive as a "next" order carrying the coordinates as float strings.
    waitFor(() -> queue.took("0", "next", "40.0", "50.0"));

    pinch(surf.fragmentView);
    waitFor(() -> queue.took("0", "rescale"));
    // An empty queue means the thread has taken every order, including anything queued after the
    // rescale.
    waitFor(queue::isEmpty);
    assertTrue(model.threadbrowserrunning);

    // The running flag is cleared before the quit order, so the thread's loop ends and
    // threadbrowserrunning drops.
    model.threadbrowseron = false;
    queue.put(new String[]{"0", "quit"});
    waitFor(() -> !model.threadbrowserrunning);
  }

  @Test
  public void startbrowserPutsABrowserBackIntoTheSurf() throws Exception {
    Surf surf = model.surf.get(0);
    waitFor(() -> surf.fragmenttype == Gallery.FRAGMENT_TYPE_BROWSER);
    Fragment before = controller.get().getSupportFragmentManager().findFragmentById(R.id.llFragmentContainer);
    surf.fragmenttype = 4; // what a game leaves

    send(controller, new Intent().putExtra("goal", "startbrowser"));

    List<Fragment> fragments = controller.get().getSupportFragmentManager().getFragments();
    // Exactly one fragment shows that the old browser was replaced, not joined by a second one.
    assertEquals(1, fragments.size());
    assertTrue(fragments.get(0) instanceof FragmentBrowserNative);
    assertNotSame(before, fragments.get(0));
    assertNotNull(surf.fragmentView.findViewById(R.id.browserSurface));
    waitFor(() -> surf.fragmenttype == Gallery.FRAGMENT_TYPE_BROWSER);
  }
}

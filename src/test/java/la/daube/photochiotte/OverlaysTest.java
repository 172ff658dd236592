/*
 * Robolectric tests of MainActivity's text overlays, each opened by a goal intent through
 * PictureBrowsingTest.openoverlay and validated with done. Each checks where the typed text ends
 * up: destination-folder and online-site slots in preferences, the rename prefix, the root-install
 * address, lock-screen widget settings, a message and surf 0's grid alignment. While an overlay is
 * open model.deactivateactivitykeydown is set, and it is cleared after validation. One test serves
 * fixed pages from a local HttpServer and restarts the activity to check that saved sites load at
 * start. Database-backed model calls go through a single-thread executor.
 */
package la.daube.photochiotte;

import static la.daube.photochiotte.MainActivityTest.waitFor;
import static la.daube.photochiotte.PictureBrowsingTest.done;
import static la.daube.photochiotte.PictureBrowsingTest.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OverlaysTest {
  private ActivityController<MainActivity> controller;
  private Gallery model;
  private SharedPreferences preferences;
  private ViewGroup main;
  private final ExecutorService io = Executors.newSingleThreadExecutor(); // Room refuses the main thread

  @Before
  public void start() {
    preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
  }

  private void startactivity() {
    controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
    model = new ViewModelProvider(controller.get()).get(Gallery.class);
    main = controller.get().findViewById(R.id.rlMain);
  }

  /**
   * After a mid-test restart this stops only the second activity, the one startactivity left in
   * controller.
   */
  @After
  public void stop() {
    controller.get().finish();
    controller.pause().stop().destroy();
  }

  /** Opens the overlay of goal, types text and validates it; the field is gone then. */
  private void type(Intent intent, String text) {
    // The key flag is checked while the overlay is open; the field must be detached from its
    // parent once the text is validated.
    EditText input = PictureBrowsingTest.openoverlay(controller, intent);
    assertTrue(model.deactivateactivitykeydown);
    done(input, text);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(input.getParent() == null);
  }

  private static Intent goal(String goal) {
    return new Intent().putExtra("goal", goal);
  }

  @Test
  public void destinationFolderSlots() throws Exception {
    startactivity();
    // Memory -1 adds a new slot, and a trailing slash is appended, so "/sdcard/one" is stored as
    // "/sdcard/one/".
    type(goal("destinationfolder").putExtra("memory", -1), "/sdcard/one");
    waitFor(() -> "/sdcard/one/".equals(preferences.getString("destinationsaved0", null)));
    type(goal("destinationfolder").putExtra("memory", -1), "http://host/a b");
    waitFor(() -> "http://host/a%20b/".equals(preferences.getString("destinationsaved1", null)));
    assertFalse(model.deactivateactivitykeydown);

    // Empty text on slot 0 deletes that slot, and the former slot 1 moves down to 0.
    type(goal("destinationfolder").putExtra("memory", 0), "");
    waitFor(() -> preferences.getString("destinationsaved1", null) == null);
    assertEquals("http://host/a%20b/", preferences.getString("destinationsaved0", null));

    EditText input = PictureBrowsingTest.openoverlay(controller, goal("destinationfolder").putExtra("memory", 0).putExtra("default", "http://host/a%20b/"));
    // The stored default is shown decoded, with %20 turned back into a space.
    assertEquals("http://host/a b/", input.getText().toString());
    done(input, "/sdcard/two");
    // No wait is needed here, since the slot is already written once done returns.
    assertEquals("/sdcard/two/", preferences.getString("destinationsaved0", null));
    assertEquals("dfgrrdfg", model.odestinationfolder);
  }

  @Test
  public void onlineSiteIsAddedAndLoadedAtStart() throws Exception {
    // Port 0 lets the system pick a free port on the loopback address.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    Map<String, String> pages = Map.of(
        "/list/folderlist.txt", "a/\nb\n",
        "/list/a/", "<a href=\"../\">up</a><a href=\"p1.png\">p1</a><a href=\"notes.txt\">n</a><a href=\"p2.jpg\">p2</a>",
        "/list/b/", "<a href=\"/list/b/q1.png\">q1</a>",
        "/pics/", "<a href=\"../\">up</a><a href=\"?C=N\">sort</a><a href=\"a/\">a</a><a href=\"r.png\">r</a>",
        "/pics/a/", "<a href=\"s1.png\">s1</a><a href=\"s2.png\">s2</a>");
    server.createContext("/", exchange -> {
      String page = pages.get(exchange.getRequestURI().getPath());
      byte[] body = (page == null ? "" : page).getBytes(StandardCharsets.UTF_8);
      // Unknown paths get a 404; a length of -1 tells HttpServer to send no body at all.
      exchange.sendResponseHeaders(page == null ? 404 : 200, body.length == 0 ? -1 : body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    String host = "http://127.0.0.1:" + server.getAddress().getPort();
    String list = host + "/list/folderlist.txt";
    String site = host + "/pics/";
    try {
      startactivity();
      // a new site: the address, then the autoload row
      type(goal("onlinesite").putExtra("memory", -1), list);
      assertTrue(model.deactivateactivitykeydown);
      // Clicking the view with this id both clears the key flag and stores autoload for slot 0.
      main.findViewById(516848).performClick();
      assertFalse(model.deactivateactivitykeydown);
      waitFor(() -> preferences.getBoolean("mediaonlineautoload0", false));
      assertEquals(list, preferences.getString("mediaonline0", null));
      type(goal("onlinesite").putExtra("memory", -1), site);
      main.findViewById(516848).performClick();
      waitFor(() -> preferences.getBoolean("mediaonlineautoload1", false));
      assertEquals(site, preferences.getString("mediaonline1", null));
      // Stopping and starting again reads the saved sites as a fresh launch would.
      stop();

      startactivity();
      waitFor(() -> model.collections.size() == 3);
      // The folder list names a/ and b, so this collection yields two folders.
      assertEquals(2, (int) io.submit(() -> model.collectionsToDisplay(list, 1)).get());
      model.changeBigPicture(0, 0, 0, 0, 0, true, true);
      assertEquals(host + "/list/a/p1.png", model.surf.get(0).mediaIndexAddress);
      // Folder a's page links ../, p1.png, notes.txt and p2.jpg, so a count of 2 means only the
      // two pictures are kept.
      assertEquals(2, model.getFolderFileCount(0));
      model.changeBigPicture(0, 1, 0, 0, 0, true, true);
      // The root-relative link /list/b/q1.png resolves against the host, not against the folder's
      // own path.
      assertEquals(host + "/list/b/q1.png", model.surf.get(0).mediaIndexAddress);
      assertEquals(1, model.getMediaIsOnline(1, 0));
      // a base directory: itself, then the folders its index page links to
      assertEquals(2, (int) io.submit(() -> model.collectionsToDisplay(site, 2)).get());
      assertEquals(1, model.getFolderFileCount(0));
      assertEquals(2, model.getFolderFileCount(1));

      // a short text on a slot deletes it; the next slot moves down
      type(goal("onlinesite").putExtra("memory", 0), "x");
      waitFor(() -> preferences.getString("mediaonline1", null) == null);
      assertEquals(site, preferences.getString("mediaonline0", null));
    } finally {
      // The server stops even when an assertion fails, so its port and thread do not leak into
      // later tests.
      server.stop(0);
    }
  }

  @Test
  public void renamePrefixAndRootInstall() throws Exception {
    startactivity();
    type(goal("renameprefix").putExtra("default", "old"), "holiday");
    assertEquals("holiday", model.renameprefix);
    // Empty text clears the prefix to null instead of storing an empty string.
    type(goal("renameprefix"), "");
    assertNull(model.renameprefix);

    // The address is kept both in the model and in preferences.
    type(goal("rootinstall"), "http://127.0.0.1/app.apk");
    assertEquals("http://127.0.0.1/app.apk", model.runcmddownloadurl);
    assertEquals("http://127.0.0.1/app.apk", preferences.getString("runcmddownloadurl", null));
    assertFalse(model.deactivateactivitykeydown);
  }

  @Test
  public void widgetSettingsAreStoredByType() throws Exception {
    startactivity();
    // The widget type from 0 to 3 selects the preference key at the same index.
    String[] keys = {"lockscreencalendarwidgetset", "lockscreencountdownwidgetset", "lockscreenmonitorwidgetset", "screenmonitorwidgetset"};
    for (int type = 0; type < 4; type++) {
      type(goal("lockscreenwidgetconf").putExtra("type", type), "setting " + type);
      assertEquals("setting " + type, preferences.getString(keys[type], null));
    }
    EditText input = PictureBrowsingTest.openoverlay(controller, goal("lockscreenwidgetconf").putExtra("type", 2));
    assertEquals("setting 2", input.getText().toString());
    // Unlike the rename prefix, empty text here leaves the stored setting as it was.
    done(input, "");
    assertEquals("setting 2", preferences.getString(keys[2], null));
    assertFalse(model.deactivateactivitykeydown);
  }

  @Test
  public void messageAndGrid() throws Exception {
    startactivity();
    type(goal("inputsurfgeneric").putExtra("type", "mess"), "hello");
    waitFor(() -> "hello".equals(preferences.getString("mess", null)));

    MainActivityTest.RecordingQueue queue = new MainActivityTest.RecordingQueue();
    // Orders to the drawing thread are recorded from here on, so the test can count them.
    model.commandethreaddrawing = queue;
    type(goal("inputsurfgeneric").putExtra("type", "gridalignd"), "2.5");
    assertEquals(2.5f, model.surf.get(0).gridalignd, 0f);
    // A valid number sets gridalignd on surf 0 and asks for the grid to be rebuilt.
    waitFor(() -> queue.took("0", "recreategrid"));

    // "abc" does not parse as a number, so the value stays 2.5 and an error message is shown.
    type(goal("inputsurfgeneric").putExtra("type", "gridalignd"), "abc");
    assertEquals(2.5f, model.surf.get(0).gridalignd, 0f);
    waitFor(() -> message(controller).startsWith("Incorrect input"));
    // Taken plus still queued equals 1, so the rejected input queued no second rebuild.
    assertEquals(1, queue.taken.size() + queue.size());
    assertFalse(model.deactivateactivitykeydown);
  }
}

/*
 * Robolectric tests that a search typed in the searchtor overlay reaches the background service's
 * discover thread when the service runs and is bound, and that without the service the text is
 * still kept but no thread starts. Before each test, start builds and creates the service. Each
 * test then calls startactivity, so the shadows a test sets are in place before the activity
 * exists. The first test follows one ThreadDiscover through two searches and a quit command, then
 * checks that a new search makes a fresh thread.
 */
package la.daube.photochiotte;

import static la.daube.photochiotte.MainActivityTest.waitFor;
import static la.daube.photochiotte.PictureBrowsingTest.done;
import static la.daube.photochiotte.PictureBrowsingTest.openoverlay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;
import androidx.lifecycle.ViewModelProvider;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {
  private Application app;
  private ServiceController<backgroundService> service;
  /**
   * Set only by startactivity, so every test must call it: stop dereferences it unconditionally.
   */
  private ActivityController<MainActivity> controller;
  private Gallery model;

  @Before
  public void start() {
    app = RuntimeEnvironment.getApplication();
    // create() runs onCreate only; nothing binds or sends a command here.
    service = Robolectric.buildService(backgroundService.class).create();
  }

  @After
  public void stop() {
    controller.get().finish();
    controller.pause().stop().destroy();
    service.destroy();
  }

  private void startactivity() {
    controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
    // The same activity as owner gives the Gallery instance the activity itself uses.
    model = new ViewModelProvider(controller.get()).get(Gallery.class);
  }

  @Test
  public void aSearchGoesToTheDiscoverServer() throws Exception {
    // the service runs, as the system lists it, and MainActivity binds it
    ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
    info.service = new ComponentName(app, backgroundService.class);
    // Both shadows are set before startactivity: the service is listed as running, and bindService
    // on that component hands back this binder.
    shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(info));
    shadowOf(app).setComponentNameAndServiceForBindService(info.service, service.get().onBind(null));
    startactivity();
    // Binding completes asynchronously, so this polls until the model holds this very service
    // instance.
    waitFor(() -> model.backgroundservice == service.get());

    done(openoverlay(controller, new Intent().putExtra("goal", "searchtor")), "cats dogs");
    assertEquals("cats dogs", model.searchtor);
    ThreadDiscover discover = service.get().threaddiscover;
    assertTrue(discover.surveythreadrunning);
    // The awaited counts follow the words searched so far: two words give 2, one more word gives
    // 3, and a new thread after one word gives 1.
    waitFor(() -> discover.PUBKEY.matches("[0-9a-f]{12}") && discover.STATUS_SEARCH_KEYWORDS == 2);
    done(openoverlay(controller, new Intent().putExtra("goal", "searchtor")), "birds");
    waitFor(() -> discover.STATUS_SEARCH_KEYWORDS == 3);
    // Reference equality: the second search reuses the running thread.
    assertTrue(discover == service.get().threaddiscover);

    // the notification's button stops the server
    service.withIntent(new Intent("discoverquit").setClass(app, backgroundService.class)).startCommand(0, 1);
    waitFor(() -> !discover.surveythreadrunning);

    // a server started again begins at 0, with a new key
    String key = discover.PUBKEY;
    done(openoverlay(controller, new Intent().putExtra("goal", "searchtor")), "fish");
    ThreadDiscover again = service.get().threaddiscover;
    assertTrue(again != discover);
    waitFor(() -> again.PUBKEY.matches("[0-9a-f]{12}") && !again.PUBKEY.equals(key) && again.STATUS_SEARCH_KEYWORDS == 1);
  }

  @Test
  public void withoutTheServiceTheFieldCloses() throws Exception {
    startactivity();
    EditText input = openoverlay(controller, new Intent().putExtra("goal", "searchtor"));
    done(input, "cats");
    // Once done, the input has been removed from its parent.
    assertNull(input.getParent());
    assertFalse(model.deactivateactivitykeydown);
    assertEquals("cats", model.searchtor);
    // No binding was shadowed, so the service created in start never got a search.
    assertNull(service.get().threaddiscover);
  }
}

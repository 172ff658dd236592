/*
 * Robolectric tests for music playback. Each builds a temporary collection of WAV tracks,
 * registers it in preferences, starts backgroundService and follows the stream path that MPVLib
 * reports. Controls are driven the way Android delivers them: the notification's or widget's
 * RemoteViews are inflated and clicked, and the service intent Robolectric recorded is fed back
 * into the service. ThreadMusic.musicqueue is static and outlives a test, so stop always sends
 * "controlquit" and waits for "playmusic" to turn false before tearing down whatever the test
 * created.
 */
package la.daube.photochiotte;

import static la.daube.photochiotte.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class MusicTest {
  /**
   * The folder and its tracks are deleted after each test, so every test starts from an empty
   * collection.
   */
  @Rule public TemporaryFolder temp = new TemporaryFolder();

  private Application app;
  private SharedPreferences preferences;
  private ServiceController<backgroundService> service;
  private File music;
  private ActivityController<MainActivity> controller;

  @Before
  public void start() {
    app = RuntimeEnvironment.getApplication();
    preferences = PreferenceManager.getDefaultSharedPreferences(app);
  }

  /** A music collection of tracks of the given seconds, in two folders, stored as the app does. */
  private void collection(int seconds) throws Exception {
    // Four tracks in two folders, registered as one collection: the count key holds 1, and slot 0
    // holds the name and the folder path.
    music = temp.newFolder("music");
    for (String track : new String[]{"rock/one.wav", "rock/two.wav", "jazz/three.wav", "jazz/four.wav"}) {
      VideoTest.wav(new File(music, track), seconds);
    }
    preferences.edit().putInt("musiccollectionnamel", 1).putString("musiccollectionname0", "music")
        .putString("musiccollectionaddress0", music.getPath()).putBoolean("playmusic", true).commit();
  }

  @After
  public void stop() throws Exception {
    // The quit goes through the static queue, since the music thread is reached there, not through
    // the service controller.
    ThreadMusic.musicqueue.add("controlquit");
    // With a default of true, the wait ends only once the key has actually been written false.
    waitFor(() -> !preferences.getBoolean("playmusic", true));
    // Tests that never started the service leave this null.
    if (service != null) {
      service.destroy();
    }
    if (controller != null) {
      controller.get().finish();
      controller.pause().stop().destroy();
    }
  }

  private static String playing() {
    String path = MPVLib.getProperty("stream-path", 19);
    // Null becomes an empty string so callers can use equals, startsWith and endsWith without
    // checking for null.
    return path == null ? "" : path;
  }

  private void startservice() throws Exception {
    // The start ids run 1 here, 2 for each click and 3 for the long pause, matching the order in
    // which commands reach the service.
    service = Robolectric.buildService(backgroundService.class).create().startCommand(0, 1);
    // Returns only once mpv has loaded one of the collection's tracks.
    waitFor(() -> playing().endsWith(".wav"));
  }

  /** Clicks a button of views as Android does, and hands the service the intent it sent. */
  private void click(View views, int button) {
    // The click fires the button's pending intent, which Robolectric records as a started service
    // instead of delivering it.
    views.findViewById(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent intent = shadowOf(app).getNextStartedService();
    assertNotNull(intent);
    // Delivering the recorded intent by hand is what makes the service act on the button.
    service.withIntent(intent).startCommand(0, 2);
  }

  private View notificationviews() {
    Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
    assertEquals(R.layout.notification_collapsed, notification.contentView.getLayoutId());
    // Inflated anew on every call, so the returned views reflect the notification as last posted.
    return notification.contentView.apply(app, new FrameLayout(app));
  }

  @Test
  public void musicPlaysTrackAfterTrack() throws Exception {
    // One-second tracks make the player change track by itself well within waitFor's five seconds.
    collection(1);
    startservice();
    List<String> played = new ArrayList<>();
    played.add(playing());
    // A non-empty check is needed because the path can briefly be empty between tracks.
    waitFor(() -> !playing().equals(played.get(0)) && !playing().isEmpty());
    played.add(playing());
    assertTrue(played.get(1).startsWith(music.getPath()));
    System.out.println("tracks played in order: " + played);
  }

  @Test
  public void notificationButtonsControlTheMusic() throws Exception {
    // Thirty-second tracks keep the player from changing track by itself, so each change comes
    // from a button.
    collection(30);
    startservice();
    assertFalse(shadowOf(service.get()).isForegroundStopped());
    String first = playing();
    click(notificationviews(), R.id.medianext);
    waitFor(() -> !playing().equals(first));

    click(notificationviews(), R.id.mediapause);
    waitFor(() -> "yes".equals(MPVLib.getProperty("pause", 19)));

    click(notificationviews(), R.id.mediarandom);
    // The drawable is checked for null before shadowOf; the random button turning off shows
    // mediarandomoff.
    waitFor(() -> ((ImageView) notificationviews().findViewById(R.id.mediarandom)).getDrawable() != null
        && shadowOf(((ImageView) notificationviews().findViewById(R.id.mediarandom)).getDrawable()).getCreatedFromResId() == R.drawable.mediarandomoff);

    // the collection button plays the next collection, and the service stays in the foreground
    File more = temp.newFolder("more");
    VideoTest.wav(new File(more, "blues/five.wav"), 30);
    // The count rises to 2 and slot 1 names the new folder, so the collection button has a second
    // collection to move to.
    preferences.edit().putInt("musiccollectionnamel", 2).putString("musiccollectionname1", "more")
        .putString("musiccollectionaddress1", more.getPath()).commit();
    click(notificationviews(), R.id.mediacollection);
    waitFor(() -> playing().startsWith(more.getPath()));
    // the refresher of the music before has had its turn
    Thread.sleep(300);
    assertFalse(shadowOf(service.get()).isForegroundStopped());
    // The last foreground notification must still be ongoing after the collection switch.
    assertTrue((shadowOf(service.get()).getLastForegroundNotification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
    // Asserts the notification still uses the collapsed layout after the switch.
    notificationviews();

    click(notificationviews(), R.id.mediaquit);
    waitFor(() -> !preferences.getBoolean("playmusic", true));
  }

  @Test
  public void musicSearchMovesTheMusic() throws Exception {
    collection(30);
    startservice();
    // Registers the service's binder so the activity's bindService call is answered with this
    // running service.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, backgroundService.class), service.get().onBind(null));
    // the notification's search opens the activity on the music search
    notificationviews().findViewById(R.id.mediasearch).performClick();
    // The search button's pending intent is recorded as a started activity, which then starts
    // MainActivity.
    Intent search = shadowOf(app).getNextStartedActivity();
    controller = Robolectric.buildActivity(MainActivity.class, search).setup().visible();
    Gallery model = new ViewModelProvider(controller.get()).get(Gallery.class);
    assertTrue(model.searchMusicAskedFromWidget);
    waitFor(() -> model.backgroundservice == service.get());
    android.view.ViewGroup main = controller.get().findViewById(R.id.rlMain);
    // The search field is taken as the last child added to the main layout.
    EditText input = (EditText) main.getChildAt(main.getChildCount() - 1);
    // The target is always a track other than the current one; for example, while rock/one plays
    // the target is jazz/three.
    String target = playing().contains("rock/one") ? "jazz/three" : "rock/one";
    PictureBrowsingTest.done(input, target);
    waitFor(() -> playing().endsWith(target + ".wav"));

    String second = target.equals("rock/one") ? "jazz/four" : "rock/two";
    PictureBrowsingTest.done(PictureBrowsingTest.openoverlay(controller, new Intent().putExtra("goal", "search").putExtra("type", 1)), second);
    waitFor(() -> playing().endsWith(second + ".wav"));
    // a text that is no regular expression changes nothing, and the music still takes searches
    PictureBrowsingTest.done(PictureBrowsingTest.openoverlay(controller, new Intent().putExtra("goal", "searchmusic")), "rock/(");
    PictureBrowsingTest.done(PictureBrowsingTest.openoverlay(controller, new Intent().putExtra("goal", "searchmusic")), target);
    waitFor(() -> playing().endsWith(target + ".wav"));

    // Without a service, validating a search must still remove the field and give the keys back to
    // the activity.
    model.backgroundservice = null;
    input = PictureBrowsingTest.openoverlay(controller, new Intent().putExtra("goal", "searchmusic"));
    PictureBrowsingTest.done(input, "rock");
    assertNull(input.getParent());
    assertFalse(model.deactivateactivitykeydown);
  }

  @Test
  public void theWidgetShowsAndControlsTheMusic() throws Exception {
    collection(30);
    startservice();
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    // Places a widget of ExampleAppWidgetProvider using the same collapsed layout as the
    // notification.
    int id = widgets.createWidget(ExampleAppWidgetProvider.class, R.layout.notification_collapsed);
    View view = widgets.getViewFor(id);
    view.findViewById(R.id.medianext).performClick();
    Intent next = shadowOf(app).getNextStartedService();
    // The widget's button must target backgroundService with the "controlnext" action.
    assertEquals("controlnext", next.getAction());
    assertEquals(backgroundService.class.getName(), next.getComponent().getClassName());

    click(view, R.id.mediapause);
    // the service refreshes the placed widget through upwidg
    waitFor(() -> shadowOf(((ImageView) widgets.getViewFor(id).findViewById(R.id.mediapause)).getDrawable()).getCreatedFromResId() == R.drawable.mediaplay);
  }

  @Test
  public void aLongPauseQuitsTheMusic() throws Exception {
    collection(30);
    startservice();
    // Start id 3; the service is expected to stop playing, leave the foreground and stop itself.
    service.withIntent(new Intent("notif9").setClass(app, backgroundService.class)).startCommand(0, 3);
    waitFor(() -> !preferences.getBoolean("playmusic", true));
    assertTrue(shadowOf(service.get()).isForegroundStopped());
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }
}

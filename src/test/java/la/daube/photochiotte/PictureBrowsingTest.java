/*
 * Robolectric tests that drive the main activity over a temporary picture tree. Setup stores the
 * tree's path as "internalStorageDir", builds and shows the activity, takes surf 0 from the
 * Gallery view model and waits until its current picture is cached. Tests send intents through
 * MainActivityTest.send that open an EditText overlay at the end of rlMain, type into it and press
 * done. They then check surf's indexes, the search history kept in default preferences and the
 * visible message. The static openoverlay, done and message helpers are shared with VideoTest.
 */
package la.daube.photochiotte;

import static la.daube.photochiotte.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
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

@RunWith(RobolectricTestRunner.class)
public class PictureBrowsingTest {
  @Rule public TemporaryFolder temp = new TemporaryFolder();

  private ActivityController<MainActivity> controller;
  private Gallery model;
  private Surf surf;
  private SharedPreferences preferences;

  @Before
  public void startWithPictures() throws Exception {
    preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    // The path must be stored before the activity is built, because setup() runs its creation,
    // which is where the folder is read.
    preferences.edit().putString("internalStorageDir", PictureTree.make(temp.newFolder("pictures")).getPath()).commit();
    controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
    model = new ViewModelProvider(controller.get()).get(Gallery.class);
    surf = model.surf.get(0);
    // Tests start only once the first picture's bitmap is in surf's cache, so reading it back
    // gives pixels rather than a load still under way.
    waitFor(() -> surf.isincache(surf.mediaIndexAddress));
  }

  @After
  public void stop() {
    controller.get().finish();
    // The activity is marked finishing first, then led through the rest of its lifecycle, so each
    // test leaves no live activity behind.
    controller.pause().stop().destroy();
  }

  private EditText openoverlay(Intent intent) {
    return openoverlay(controller, intent);
  }

  /** Sends the broadcast for surf 0 and gives the field it opened. */
  static EditText openoverlay(ActivityController<MainActivity> controller, Intent intent) {
    MainActivityTest.send(controller, intent);
    ViewGroup main = controller.get().findViewById(R.id.rlMain);
    // The overlay is taken as the last child of rlMain; the assertion fails if the intent added no
    // editable view on top.
    View last = main.getChildAt(main.getChildCount() - 1);
    assertTrue(last instanceof EditText);
    return (EditText) last;
  }

  static void done(EditText input, String text) {
    input.setText(text);
    // Goes through the same editor action a keyboard's done key sends, which is what closes the
    // overlay and acts on its text.
    input.onEditorAction(EditorInfo.IME_ACTION_DONE);
  }

  private String message() {
    return message(controller);
  }

  /** The message shown in the activity's layout. */
  static String message(ActivityController<MainActivity> controller) {
    ViewGroup main = controller.get().findViewById(R.id.rlMain);
    for (int i = 0; i < main.getChildCount(); i++) {
      View v = main.getChildAt(i);
      // EditText extends TextView, so it is excluded explicitly; when nothing matches, the result
      // is "", which keeps waitFor polling.
      if (v instanceof TextView && !(v instanceof EditText) && v.getVisibility() == View.VISIBLE) {
        return ((TextView) v).getText().toString();
      }
    }
    return "";
  }

  @Test
  public void startShowsTheFirstPicture() {
    assertEquals(0, surf.ordnerIndex);
    assertEquals(0, surf.mediaIndex);
    // r1.png is the only picture at the tree's root, and the start is folder 0, picture 0.
    assertTrue(surf.mediaIndexAddress.endsWith("/pictures/r1.png"));
    Bitmap picture = surf.getcachedbitmap(surf.mediaIndexAddress);
    // 64 x 48 is the size PictureTree writes every picture at.
    assertEquals(64, picture.getWidth());
    assertEquals(48, picture.getHeight());
  }

  @Test
  public void searchMovesToTheNextMatchAndKeepsAHistory() throws Exception {
    EditText input = openoverlay(new Intent().putExtra("goal", "search").putExtra("type", 0));
    // While the field is open, the activity's own key handling is off, so the back press below
    // reaches the field and not the activity.
    assertTrue(model.deactivateactivitykeydown);
    controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertFalse(controller.get().isFinishing()); // keys are the field's while it is open

    // The pattern has a capital C, yet the test expects it to reach c/c1.jpg.
    done(input, "C\\d");
    assertFalse(model.deactivateactivitykeydown);
    assertTrue(input.getParent() == null);
    assertEquals("C\\d", preferences.getString("searchstore0", null));
    // searchstore0 is the newest entry and searchstorel the number of entries: after one search,
    // the count is 1.
    assertEquals(1, preferences.getInt("searchstorel", 0));
    waitFor(() -> surf.mediaIndexAddress.endsWith("/c/c1.jpg"));
    assertEquals(4, surf.ordnerIndex);
    assertEquals(0, surf.mediaIndex);
    waitFor(() -> surf.isincache(surf.mediaIndexAddress));

    // A search that finds nothing leaves the position unchanged and names the text in the message.
    // It still goes into history, at slot 0, with the count now 2.
    done(openoverlay(new Intent().putExtra("goal", "search")), "nomatch");
    waitFor(() -> message().contains("nomatch"));
    assertTrue(surf.mediaIndexAddress.endsWith("/c/c1.jpg"));
    assertEquals("nomatch", preferences.getString("searchstore0", null));
    assertEquals(2, preferences.getInt("searchstorel", 0));

    // An invalid pattern is also stored, at slot 0, making the count 3 before the deletion below.
    done(openoverlay(new Intent().putExtra("goal", "search")), "c(");
    waitFor(() -> message().startsWith("incorrect regular expression"));
    assertTrue(surf.mediaIndexAddress.endsWith("/c/c1.jpg"));

    // an empty text on a history entry deletes it: the older ones move up
    input = openoverlay(new Intent().putExtra("goal", "search").putExtra("searchstore", 1));
    assertEquals("nomatch", input.getText().toString());
    done(input, "");
    assertEquals(2, preferences.getInt("searchstorel", 0));
    assertEquals("c(", preferences.getString("searchstore0", null));
    assertEquals("C\\d", preferences.getString("searchstore1", null));
  }

  @Test
  public void customFilterReloadsThePicture() throws Exception {
    // Slot 2 is preset and active, so the result shows how active slots combine: slot 0 then slot
    // 2, joined by a comma.
    surf.filterlist[2] = "hflip";
    surf.filteractive[2] = true;
    String picture = surf.mediaIndexAddress;
    Bitmap before = surf.getcachedbitmap(picture);

    EditText input = openoverlay(new Intent().putExtra("goal", "customfilter"));
    // The message starts with slot 0's printed text, which is the slot the typed filter goes into.
    assertTrue(message().startsWith(surf.filterprint[0]));
    done(input, "negate");
    assertTrue(surf.filteractive[0]);
    assertEquals("negate,hflip", surf.filter);
    // This compares references: the reload puts a new bitmap object in the cache for the same
    // address.
    waitFor(() -> surf.getcachedbitmap(picture) != before);
    assertNotNull(surf.getcachedbitmap(picture));
  }
}

/*
 * Robolectric tests of the live wallpaper service, with native graphics. Three 100 x 200 PNGs,
 * each one colour above row 150 and another below it, are catalogued into a Room database by
 * building a Collection on a background executor. select marks pictures in table fichier for the
 * wallpaper or the lock screen. startengine builds MyWallpaperservice, creates its engine, gives
 * it a 100 x 150 surface and makes it visible. The ScreenSurface shadow sends every canvas the
 * engine locks to the static screen bitmap, where shows looks for a picture's bottom colour;
 * nextpass advances the main looper by 1100 ms to reach the next drawing pass.
 */
package la.daube.photochiotte;

import static la.daube.photochiotte.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import androidx.preference.PreferenceManager;
import androidx.room.Room;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WallpaperTest.ScreenSurface.class)
public class WallpaperTest {
  @Rule public TemporaryFolder temp = new TemporaryFolder();

  // pictures of 100 x 200: one colour above, another in their bottom quarter
  private static final int[][] PICTURES = {{Color.RED, Color.YELLOW}, {Color.GREEN, Color.CYAN}, {Color.BLUE, Color.MAGENTA}};
  private final ExecutorService io = Executors.newSingleThreadExecutor(); // Room refuses the main thread
  private Application app;
  private SharedPreferences preferences;
  private AppDatabase db;
  private File folder;
  private WallpaperService.Engine engine;
  // what the engine's surface shows, 100 x 150
  static Bitmap screen;

  /** The device's screen under the wallpaper's surface: a bitmap. */
  @Implements(Surface.class)
  public static class ScreenSurface {
    @Implementation
    protected boolean isValid() {
      // Always valid, so the engine never finds its surface missing.
      return true;
    }

    @Implementation
    protected Canvas lockCanvas(Rect dirty) {
      // The dirty rectangle is ignored, and each lock gives a new canvas over the same screen
      // bitmap.
      return new Canvas(screen);
    }

    @Implementation
    protected void unlockCanvasAndPost(Canvas canvas) {
    }
  }

  @Before
  public void catalogue() throws Exception {
    // A new, fully transparent screen for each test, so nothing drawn in one test shows in
    // another.
    screen = Bitmap.createBitmap(100, 150, Bitmap.Config.ARGB_8888);
    app = RuntimeEnvironment.getApplication();
    preferences = PreferenceManager.getDefaultSharedPreferences(app);
    preferences.edit().putString("drawspeed", "1").commit();
    folder = temp.newFolder("pictures");
    for (int i = 0; i < PICTURES.length; i++) {
      BufferedImage picture = new BufferedImage(100, 200, BufferedImage.TYPE_INT_RGB);
      for (int y = 0; y < 200; y++) {
        for (int x = 0; x < 100; x++) {
          // Rows 0 to 149 get the first colour, and rows 150 to 199, the bottom quarter of 200,
          // get the second.
          picture.setRGB(x, y, PICTURES[i][y < 150 ? 0 : 1]);
        }
      }
      ImageIO.write(picture, "png", new File(folder, "p" + i + ".png"));
    }
    db = Room.databaseBuilder(app, AppDatabase.class, "database-name").fallbackToDestructiveMigration().build();
    Gallery model = new Gallery(app);
    model.db = db;
    // get() blocks until the catalogue is built, so each test starts with all three pictures in
    // the database.
    io.submit(() -> new Collection(folder.getPath(), "pictures", model)).get();
  }

  @After
  public void stop() {
    if (engine != null) {
      engine.onVisibilityChanged(false);
    }
  }

  private void select(String flag, int... pictures) throws Exception {
    for (int i : pictures) {
      // The flag is a column name placed in the statement text. The value 1 and the picture's path
      // are bound as arguments, and rows are matched on the full path that was written.
      io.submit(() -> db.getOpenHelper().getWritableDatabase().execSQL(
          "UPDATE fichier SET " + flag + " = ? WHERE fichier = ?", new Object[]{1, new File(folder, "p" + i + ".png").getPath()})).get();
    }
  }

  /** The system binds the wallpaper and gives its engine a surface of 100 x 150, visible. */
  private void startengine() throws Exception {
    engine = Robolectric.buildService(MyWallpaperservice.class).create().get().onCreateEngine();
    // The private mDrawingAllowed field of the platform's Engine is set to true by reflection.
    Field allowed = WallpaperService.Engine.class.getDeclaredField("mDrawingAllowed");
    allowed.setAccessible(true);
    allowed.set(engine, true);
    engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, screen.getWidth(), screen.getHeight());
    engine.onVisibilityChanged(true);
    // Runs on the main looper what the surface change and visibility posted.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Whether the screen shows the bottom of picture, an index in PICTURES. */
  private static boolean shows(int picture) {
    for (int y = 0; y < screen.getHeight(); y++) {
      for (int x = 0; x < screen.getWidth(); x++) {
        if (screen.getPixel(x, y) == PICTURES[picture][1]) {
          return true;
        }
      }
    }
    return false;
  }

  private void nextpass() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
  }

  @Test
  public void theWallpaperShowsTheSelection() throws Exception {
    select("wallpaperselected", 0, 1);
    preferences.edit().putBoolean("wallpaperimg", true).commit();
    startengine();
    // the first pass shows a whole picture of the selection: it fits the surface
    waitFor(() -> shows(0) || shows(1));
    assertFalse(shows(2));
    // The pass stores how many pictures are selected: 2 here.
    assertEquals(2, preferences.getInt("wallpaperimgl", 0));

    // Black matches no colour in PICTURES, so a later match can only come from a new drawing.
    screen.eraseColor(Color.BLACK);
    // Each poll moves the looper 1100 ms on, one pass at a time, until a selected picture shows
    // again.
    waitFor(() -> {
      nextpass();
      return shows(0) || shows(1);
    });
    assertFalse(shows(2));
  }

  @Test
  public void aHiddenWallpaperDrawsNoMore() throws Exception {
    select("wallpaperselected", 0);
    preferences.edit().putBoolean("wallpaperimg", true).commit();
    startengine();
    // hidden while its first pass runs: that pass schedules no other
    engine.onVisibilityChanged(false);
    waitFor(() -> shows(0));
    // Real time lets drawing that is still running finish before the screen is cleared.
    Thread.sleep(200);
    screen.eraseColor(Color.BLACK);
    nextpass();
    nextpass();
    Thread.sleep(300);
    assertFalse(shows(0));
    // visible again, the passes go on
    engine.onVisibilityChanged(true);
    // 11 s of looper time is enough for the passes to start again after visibility returns.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    waitFor(() -> shows(0));
  }

  @Test
  public void theLockScreenGetsTheSelection() throws Exception {
    select("lockscreenselected", 1, 2);
    preferences.edit().putBoolean("lockscreenimg", true).commit();
    startengine();
    WallpaperManager wallpapers = WallpaperManager.getInstance(app);
    waitFor(() -> shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_LOCK) != null);
    Bitmap lock = shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_LOCK);
    // The lock screen bitmap has the engine surface's size, 100 x 150, and no system wallpaper is
    // set.
    assertEquals(screen.getWidth(), lock.getWidth());
    assertEquals(screen.getHeight(), lock.getHeight());
    assertNull(shadowOf(wallpapers).getBitmap(WallpaperManager.FLAG_SYSTEM));
  }

  @Test
  public void anEmptySelectionDrawsNothingUntilOneIsMade() throws Exception {
    preferences.edit().putBoolean("wallpaperimg", true).commit();
    startengine();
    // the first pass stores the count, then draws nothing
    waitFor(() -> preferences.getInt("wallpaperimgl", -1) == 0);
    Thread.sleep(200);
    for (int i = 0; i < PICTURES.length; i++) {
      assertFalse(shows(i));
    }

    // the count is read again on a later pass
    select("wallpaperselected", 2);
    waitFor(() -> {
      nextpass();
      return shows(2);
    });
    assertNotNull(engine.getSurfaceHolder());
  }
}

/*
 * Tests the widget's static drawing methods with native graphics. Each checks that the bitmap has
 * the requested size and that enough of it was drawn, counting as drawn every pixel whose alpha is
 * not zero.
 */
package la.daube.photochiotte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetCalendarCountdownTest {

  private static int drawn(Bitmap bitmap) {
    int n = 0;
    for (int x = 0; x < bitmap.getWidth(); x++) {
      for (int y = 0; y < bitmap.getHeight(); y++) {
        // Alpha is the top byte of the ARGB int; the unsigned shift keeps it between 0 and 255.
        if ((bitmap.getPixel(x, y) >>> 24) != 0) {
          n++;
        }
      }
    }
    return n;
  }

  @Test
  public void calendarIsDrawnAtTheAskedSize() {
    Bitmap calendar = WidgetCalendarCountdown.drawCalendar(3, new String[]{"01012027"}, 120f, 300f);
    assertEquals(120, calendar.getWidth());
    assertEquals(300, calendar.getHeight());
    // At least a twentieth of the area must be drawn: 120 * 300 / 20 = 1800 pixels.
    assertTrue(drawn(calendar) > 120 * 300 / 20);
  }

  @Test
  public void countdownIsDrawnForEachGrid() {
    Calendar in100days = Calendar.getInstance();
    in100days.add(Calendar.DATE, 100);
    int day = in100days.get(Calendar.DATE);
    // Calendar months start at 0, hence the +1.
    int month = in100days.get(Calendar.MONTH) + 1;
    int year = in100days.get(Calendar.YEAR);
    int[][] grids = {
        {WidgetCalendarCountdown.gridbar, 300, 100},
        {WidgetCalendarCountdown.gridbar, 100, 300},
        {WidgetCalendarCountdown.gridspiral, 200, 200},
        {WidgetCalendarCountdown.gridrectangle, 300, 150}};
    for (int[] g : grids) {
      Bitmap countdown = WidgetCalendarCountdown.drawCountdown(6f, day, month, year, "release", g[0], g[1], g[2]);
      assertEquals(g[1], countdown.getWidth());
      assertEquals(g[2], countdown.getHeight());
      // At least a fiftieth of each grid must be drawn, for example 300 * 100 / 50 = 600 pixels;
      // the message names the grid and its size.
      assertTrue("grid " + g[0] + " " + g[1] + "x" + g[2], drawn(countdown) > g[1] * g[2] / 50);
    }
    // the event at 8:00 today: the spiral still shows today's place, a dot below the middle
    Calendar today = Calendar.getInstance();
    Bitmap spiral = WidgetCalendarCountdown.drawCountdown(6f, today.get(Calendar.DATE), today.get(Calendar.MONTH) + 1, today.get(Calendar.YEAR), "release", WidgetCalendarCountdown.gridspiral, 200, 400);
    // The middle of 200 x 400 is (100, 200), so this pixel is 41 rows below it.
    assertTrue((spiral.getPixel(100, 241) >>> 24) != 0);
  }
}

/*
 * Robolectric tests of video playback in surf 0. Setup adds to the PictureTree a 1 s and a 30 s
 * WAV and an empty mp4 under v, points "internalStorageDir" at it and waits for the browser
 * fragment. startvideo sends a "startvideo" intent with the file's path and waits until surf's
 * MPVLib has started a file. Tests then read that MPVLib's fields and properties for duration, end
 * of file, pause, zoom, aspect, filter and shutdown.
 */
package la.daube.photochiotte;

import static la.daube.photochiotte.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.EditText;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.PreferenceManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
public class VideoTest {
  @Rule public TemporaryFolder temp = new TemporaryFolder();

  private ActivityController<MainActivity> controller;
  private Gallery model;
  private Surf surf;
  private File pictures;

  /** A silent WAV of the given seconds: 8000 Hz, mono, 8 bits. */
  static File wav(File file, int seconds) throws IOException {
    // One byte per sample at 8000 samples a second on one channel, so 30 s gives 240000 data
    // bytes.
    int size = 8000 * seconds;
    ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
    // This is the standard 44-byte PCM WAV header. The RIFF size is 36 plus the data size, that
    // is, the file less its first 8 bytes. Format 1 (PCM), 1 channel, 8000 Hz, byte rate 8000,
    // block align 1 and 8 bits follow.
    header.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16)
        .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
        .put("data".getBytes()).putInt(size);
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(header.array());
      out.write(new byte[size]);
    }
    return file;
  }

  @Before
  public void start() throws Exception {
    pictures = PictureTree.make(temp.newFolder("pictures"));
    wav(new File(pictures, "v/short.wav"), 1);
    wav(new File(pictures, "v/long.wav"), 30);
    // The empty .mp4 has no media in it at all.
    new File(pictures, "v/clip.mp4").createNewFile();
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        .edit().putString("internalStorageDir", pictures.getPath()).commit();
    controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
    model = new ViewModelProvider(controller.get()).get(Gallery.class);
    surf = model.surf.get(0);
    // Unlike PictureBrowsingTest, this waits only for the browser fragment, not for a cached
    // picture.
    waitFor(() -> surf.fragmenttype == Gallery.FRAGMENT_TYPE_BROWSER);
  }

  @After
  public void stop() {
    controller.get().finish();
    controller.pause().stop().destroy();
  }

  private MPVLib startvideo(String file) throws Exception {
    MainActivityTest.send(controller, new Intent().putExtra("goal", "startvideo").putExtra("cefichier", new File(pictures, file).getPath()));
    // The fragment type is checked straight after send, before any wait.
    assertEquals(Surf.FRAGMENT_TYPE_VIDEO, surf.fragmenttype);
    // The player is kept in a local, because surf.mpvlib is set to null when the browser comes
    // back.
    MPVLib mpvlib = surf.mpvlib;
    waitFor(() -> mpvlib.startfile > 0);
    return mpvlib;
  }

  @Test
  public void aVideoPlaysToItsEnd() throws Exception {
    MPVLib mpvlib = startvideo("v/short.wav");
    waitFor(() -> mpvlib.streampath.endsWith("v/short.wav"));
    // 8000 data bytes at 8000 bytes a second give exactly 1 s.
    assertEquals(1f, mpvlib.duration, 0f);
    assertEquals(surf.mywidth, surf.mpvSurfaceView.getWidth());
    assertEquals(surf.myheight, surf.mpvSurfaceView.getHeight());
    // lastendfile 1 with no failed event means the file played through to its end.
    waitFor(() -> mpvlib.lastendfile == 1);
    assertEquals(0, mpvlib.eventFinishedFailed);

    // a file that can't be opened ends as failed
    MPVLib failed = startvideo("v/missing.mp4");
    waitFor(() -> failed.eventFinishedFailed > 0);
    // other media play for no time
    MPVLib clip = startvideo("v/clip.mp4");
    // An empty .mp4 still gets its stream path set, though nothing in it plays.
    waitFor(() -> clip.streampath.endsWith("clip.mp4"));
  }

  @Test
  public void touchesReachThePlayer() throws Exception {
    MPVLib mpvlib = startvideo("v/long.wav");
    // Every callback registered on the browser surface's fake holder is told its size is surf's,
    // as the system would tell it once the surface is ready.
    for (SurfaceHolder.Callback callback : shadowOf(surf.browserSurfaceView).getFakeSurfaceHolder().getCallbacks()) {
      callback.surfaceChanged(surf.browserSurfaceHolder, 0, surf.mywidth, surf.myheight);
    }
    waitFor(() -> !mpvlib.ispaused);
    MainActivityTest.RecordingQueue queue = new MainActivityTest.RecordingQueue();
    // The recording queue replaces the video command queue so the tap's commands can be checked.
    // The resize at the end relies on commands put on it still being carried out.
    model.commandethreadvideo = queue;

    long t = SystemClock.uptimeMillis();
    surf.fragmentView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200f, 300f, 0));
    surf.fragmentView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 200f, 300f, 0));
    // The command reads surf "0", then "next", then the tap's coordinates as float strings; the
    // same tap pauses playback.
    waitFor(() -> queue.took("0", "next", "200.0", "300.0"));
    waitFor(() -> mpvlib.ispaused);
    assertEquals("yes", mpvlib.getProperty("pause"));

    MainActivityTest.pinch(surf.fragmentView);
    waitFor(() -> mpvlib.videozoom > 0);

    // a wide video in the surf: the frame keeps its aspect
    mpvlib.videozoom = 0;
    mpvlib.videoaspect = 2;
    queue.put(new String[]{"0", "videoaaspectresize"});
    waitFor(() -> surf.mpvSurfaceView.getLayoutParams().height == surf.mywidth / 2);
    assertEquals(surf.mywidth, surf.mpvSurfaceView.getLayoutParams().width);
  }

  @Test
  public void aFilterReachesThePlayer() throws Exception {
    MPVLib mpvlib = startvideo("v/long.wav");
    // The "video" extra makes the filter go to the player, where it becomes the "vf" property.
    EditText input = PictureBrowsingTest.openoverlay(controller, new Intent().putExtra("goal", "customfilter").putExtra("video", true));
    PictureBrowsingTest.done(input, "hflip");
    assertEquals("hflip", surf.filter);
    assertEquals("hflip", mpvlib.getProperty("vf"));
  }

  @Test
  public void startbrowserStopsThePlayer() throws Exception {
    MPVLib mpvlib = startvideo("v/long.wav");
    MainActivityTest.send(controller, new Intent().putExtra("goal", "startbrowser"));
    // These are asserted straight after send: the player is shut down and released before the
    // fragment goes back to the browser.
    assertTrue(mpvlib.isshutdown);
    assertNull(surf.mpvlib);
    assertNull(mpvlib.getProperty("stream-path"));
    waitFor(() -> surf.fragmenttype == Gallery.FRAGMENT_TYPE_BROWSER);
  }
}

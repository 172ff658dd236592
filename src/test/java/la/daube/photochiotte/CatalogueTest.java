/*
 * Robolectric tests of the catalogue: the Room DAOs for folders and files, and the folder list
 * that Gallery builds from a temporary picture tree. Every database call goes through off, which
 * runs it on a single-thread executor and waits, since Room refuses the main thread. open builds
 * the database before each test and close shuts it and the executor after. The second test also
 * drives changeBigPicture and findFolder and checks the surf's position after each step.
 */
package la.daube.photochiotte;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.room.Room;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
  @Rule public TemporaryFolder temp = new TemporaryFolder();

  private final ExecutorService io = Executors.newSingleThreadExecutor(); // Room refuses the main thread
  private AppDatabase db;

  private <T> T off(Callable<T> work) throws Exception {
    // Blocks until the work ends; an exception from it comes back wrapped in an
    // ExecutionException.
    return io.submit(work).get();
  }

  @Before
  public void open() {
    db = Room.databaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase.class, "database-name").build();
  }

  @After
  public void close() {
    db.close();
    io.shutdown();
  }

  private static Dossier dossier(String path) {
    Dossier d = new Dossier();
    d.dossier = path;
    return d;
  }

  private static Fichier fichier(String path, String folder) {
    Fichier f = new Fichier();
    f.fichier = path;
    f.dossier = folder;
    return f;
  }

  @Test
  public void foldersAndFilesGoInAndComeOut() throws Exception {
    // build returned Room's generated implementation.
    assertTrue(db instanceof AppDatabase_Impl);
    off(() -> {
      db.dbDossier().insertAll(Arrays.asList(dossier("/p"), dossier("/p/a"), dossier("/p/a/b"), dossier("/pz")));
      db.dbFichier().insertAll(Arrays.asList(fichier("/p/a/x.png", "/p/a"), fichier("/p/a/b/y.png", "/p/a/b"), fichier("/pz/z.png", "/pz")));
      return null;
    });
    // "/P/A" finds "/p/a", so the folder lookup ignores case.
    assertEquals("/p/a", off(() -> db.dbDossier().dossierDejaDansDB("/P/A")));
    // The file lookup returns the folder the file was stored under.
    assertEquals("/p/a", off(() -> db.dbFichier().fichierDejaDansDB("/p/a/x.png")));
    // By name alone, only y.png matches.
    assertEquals(1, off(() -> db.dbFichier().fichierNomDejaDansDB("y.png")).size());
    assertTrue(off(() -> db.dbFichier().fichierGetUID("/p/a/x.png")) > 0);

    off(() -> {
      db.dbDossier().updateFichierParDefaut("/p/a", 3);
      return null;
    });
    assertEquals(3, off(() -> db.dbDossier().findByName("/p/a")).fichierpardefaut);

    // a folder alone, then a folder and all under it
    off(() -> {
      // Exact path only: /p/a/b and its file go, while x.png in /p/a stays.
      db.dbDossier().deleteFolderOrZip("/p/a/b");
      db.dbFichier().deleteFolderOrZip("/p/a/b");
      return null;
    });
    assertNull(off(() -> db.dbDossier().findByName("/p/a/b")));
    assertEquals(1, off(() -> db.dbFichier().getAll("/p/a")).size());
    off(() -> {
      // The trailing slash keeps "/p" itself and "/pz", while everything under "/p/" goes.
      db.dbDossier().deleteFolderOrZipStartswith("/p/");
      db.dbFichier().deleteFolderOrZipStartswith("/p/");
      return null;
    });
    List<String> left = new ArrayList<>();
    for (Dossier d : off(() -> db.dbDossier().getAll())) {
      left.add(d.dossier);
    }
    assertEquals(Arrays.asList("/p", "/pz"), left);
    assertEquals(0, off(() -> db.dbFichier().getAll("/p/a")).size());
    assertEquals(1, off(() -> db.dbFichier().getAll("/pz")).size());
  }

  @Test
  public void aTreeBecomesTheFolders() throws Exception {
    File root = PictureTree.make(temp.newFolder("pictures"));
    Gallery model = new Gallery(null);
    model.db = db;
    Surf surf = new Surf();
    model.surf.add(surf);
    int count = off(() -> {
      model.collections.add(new Collection(root.getPath() + "/", "pictures", model));
      // The return value is the number of folders on display.
      return model.collectionsToDisplay(root.getPath(), 0);
    });
    // root, then each first-level folder followed by its sub-folders; "empty" holds no media
    assertEquals(5, count);
    assertEquals(5, model.folderCount);
    int[] files = new int[count];
    for (int o = 0; o < count; o++) {
      files[o] = model.getFolderFileCount(o);
    }
    assertArrayEquals(new int[]{1, 2, 1, 1, 1}, files); // root, a, a/b, "a b", c
    // Index 2, a/b, is a sub-folder, so it is not listed here.
    assertEquals(Arrays.asList(0, 1, 3, 4), model.getOrdnersFirstLevel());
    assertEquals(0, model.getMediaIsOnline(1, 0));

    // Folder 1, file 1 is a/a2.png; one file on from there crosses into the next folder, a/b, at
    // b1.png.
    model.changeBigPicture(0, 1, 0, 1, 0, true, true);
    assertTrue(surf.mediaIndexAddress.endsWith("/a/a2.png"));
    model.changeBigPicture(0, -1, 0, -1, 1, true, true);
    assertEquals(2, surf.ordnerIndex);
    assertTrue(surf.mediaIndexAddress.endsWith("/a/b/b1.png"));
    // Two steps back go from b1.png to a2.png and then to a1.png, file 0 of folder 1.
    model.changeBigPicture(0, -1, 0, -1, -1, true, true);
    model.changeBigPicture(0, -1, 0, -1, -1, true, true);
    assertEquals(1, surf.ordnerIndex);
    assertEquals(0, surf.mediaIndex);
    model.changeBigPicture(0, 4, 0, 0, 1, true, true); // past the last file: round to the first
    assertTrue(surf.mediaIndexAddress.endsWith("/r1.png"));
    // One step back from the root's first file wraps to the last folder, c.
    model.changeBigPicture(0, -1, 0, -1, -1, true, true);
    assertTrue(surf.mediaIndexAddress.endsWith("/c/c1.jpg"));
    model.changeBigPicture(0, 0, 2, 0, 0, true, true); // two folders on
    assertEquals(2, surf.ordnerIndex);

    // onward from the given position, round the end; the root's own path does not count
    assertArrayEquals(new int[]{1, 1}, model.findFolder(Pattern.compile("A\\d", Pattern.CASE_INSENSITIVE), 1, 0));
    // From a2 the search wraps round and finds a1.
    assertArrayEquals(new int[]{1, 0}, model.findFolder(Pattern.compile("a\\d"), 1, 1));
    assertArrayEquals(new int[]{1, 0}, model.findFolder(Pattern.compile("a1"), 1, 0)); // round to itself
    assertArrayEquals(new int[]{-1, -1}, model.findFolder(Pattern.compile("pictures"), 0, 0));

    // a folder without media is no collection, and the folders on display stay
    File missing = new File(root, "missing");
    // -1 says no collection was made, and folderCount keeps the earlier 5.
    assertEquals(-1, (int) off(() -> {
      new Collection(missing.getPath(), "missing", model);
      return model.collectionsToDisplay(missing.getPath(), 1);
    }));
    assertEquals(5, model.folderCount);
  }
}

/*
 * Holds the state that the activity, its fragments and the worker threads share: the screen
 * measures and paints set by MainActivity, the storage folders, the settings, the command queues
 * and the folder model of the collection on display. collectionsToDisplay loads that model from
 * the catalogue under the ordnerMedia lock. The getters, findFolder, step and changeBigPicture
 * read it under the same lock, so a surf never sees a half-done reload. A position is a pair of a
 * folder index (ordner) and a file index (media); moving between files crosses folder ends and
 * wraps round. The static helpers normalise and encode addresses for Collection and the catalogue.
 */
package la.daube.photochiotte;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;

import androidx.lifecycle.ViewModel;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

/**
 * The state shared by the activity, its fragments and the worker threads: the surfs, the settings
 * and the command queues. The activity fills it at start.
 */
public class Gallery extends ViewModel {

    private static final String TAG = "YYYga";

    // llog shows debug output at 1 and verbose output at 2
    public static int debugi = 0;

    public static final int FRAGMENT_TYPE_BROWSER = 1;

    public static final Random rand = new Random();

    // the overlays' colours: field background, hint, text
    public static final int CouleurTresSombre = 0xFF141414;
    public static final int CouleurClaire = 0xFFA0A0A0;
    public static final int CouleurTresClaire = 0xFFF0F0F0;

    public static volatile boolean isConnectedToInternet = true;

    // plays per "ordner,media", made by the first displayPlayedCount
    public static HashMap<String, Integer> oo = null;

    public static final String staticdossierscreenshot = "/screenshot/";
    public static final String staticdossierdessin = "/dessin/";
    public static final String staticdossiercollections = "/collections/";
    public static final String staticdossierconfig = "/config/";
    public static final String staticdossierbitmaptemp = "/bitmaptemp/";
    public static final String staticdossierminiature = "/miniature/";

    public Context activitycontext = null;
    public SharedPreferences preferences = null;

    // one Surf per fragment, indexed by the fragment's myid
    public final List<Surf> surf = new ArrayList<>();
    public int surfzappernumber = 0;
    public int currentselectedfragment = 0;

    public int bigScreenWidth = 0;
    public int bigScreenHeight = 0;
    public boolean iswatch = false;
    public boolean isandroidtv = false;
    public boolean forceatvmode = false;
    public int GraphWidth = 0;
    public int SettingsWidth = 0;
    public int GenericCaseH = 0;
    public float GenericInterSpace = 0;
    public Paint Menu1TextePaint = null;
    public Paint Menu1BgPainto = null;
    public Paint SettingsSelPaint = null;
    public float GenericTextH = 0;
    public Paint Menu1BgPainta = null;
    public Paint Menu2BgPainta = null;
    public Paint Menu2BgPainto = null;
    public float mXDpi = 160;
    public float mYDpi = 160;
    // the games' picture grid
    public int gamecolumns = 4;
    public int gamelines = 6;
    // the draw menu's rows, and the squared distances of a touch that moved and of the drag unit
    public float DessinCaseH = 0;
    public float DessinCaseTextWantedH = 0;
    public float DessinCaseTextH = 0;
    public float DessinInterSpace = 0;
    public Paint DessinTextPaint = null;
    public float deltaminmove2 = 0;
    public float deltapowermoveunit2 = 0;

    public int thumbsize = 0;
    public int miniaturevideo = 0;
    public boolean optionhidesurface = false;
    public boolean videomute = false;
    public boolean videoaaspectresize = true;

    public String dossiercache = null;
    public String dossierscreenshot = null;
    public String dossierdessin = null;
    public String dossiercollections = null;
    public String dossierconfig = null;
    public String dossierbitmaptemp = null;
    public String dossierminiature = null;
    public String internalStorageDir = null;

    public volatile boolean deactivateactivitykeydown = false;
    public String searchthis = null;
    public String searchtor = null;
    // the overlays' results: the destination slots changed, the rename's new name, the root install's URL
    public String odestinationfolder = null;
    public String renameprefix = null;
    public String runcmddownloadurl = null;
    public boolean searchMusicAskedFromWidget = false;
    public boolean musicenqueue = false;
    public backgroundService backgroundservice = null;

    // music: how the random choice weighs the root folder and the first-level folders
    public boolean videoaudioweightroot1 = false;
    public boolean videoaudioweightlevel1 = true;
    public float videoaudioweightrootmaxproba = 0.5f;
    public float videoaudioweightrootmaxprobaref = 0f;
    public int musicrandminreplay = 20;

    // the catalogue, and the folder model of the collection on display: folder 0 is its root,
    // then each first-level folder followed by its sub-folders
    public AppDatabase db = null;
    public final ArrayList<Collection> collections = new ArrayList<>();
    /**
     * Volatile so that threads can read the count without taking the lock; it is set together with
     * the lists.
     */
    public volatile int folderCount = 0;
    /**
     * The three lists are read and replaced only under the ordnerMedia lock, and index o of each
     * list belongs to the same folder.
     */
    private final ArrayList<String> ordnerAddress = new ArrayList<>();
    private final ArrayList<ArrayList<Media>> ordnerMedia = new ArrayList<>();
    private final ArrayList<Integer> ordnerFirstLevel = new ArrayList<>();

    public Bitmap tempBitmap = null;

    /**
     * Each command is a String[]; the activity's commands put the surf id, or -1, first and the
     * command word second.
     */
    public LinkedBlockingQueue<String[]> commandethreadbrowser = new LinkedBlockingQueue<>();
    public LinkedBlockingQueue<String[]> commandethreadvideo = new LinkedBlockingQueue<>();
    public LinkedBlockingQueue<String[]> commandethreaddatabase = new LinkedBlockingQueue<>();
    public LinkedBlockingQueue<String[]> commandethreaddrawing = new LinkedBlockingQueue<>();
    public LinkedBlockingQueue<String[]> commandebigimagethreadqueue = new LinkedBlockingQueue<>();

    public volatile boolean threadbrowserrunning = false;
    public volatile boolean threadbrowseron = false;
    public volatile long threadbrowserrunninglastpoll = 0;
    public long browserdelaymin = 40;
    public long filmstripanimatetime = 1000;
    public long filmstripreftime = 0;

    public Gallery() {
    }

    public Gallery(Context context) {
        activitycontext = context;
    }

    public static boolean couldBeOnline(String address) {
        // Only the http and https schemes count as online; null gives false.
        return address != null && (address.startsWith("http://") || address.startsWith("https://"));
    }

    /**
     * Encodes each segment of an address for a URL; the slashes stay.
     */
    public static String urlEncode(String address) {
        try {
            // The limit -1 keeps trailing empty segments, so a trailing slash survives.
            String[] segments = address.split("/", -1);
            StringBuilder encoded = new StringBuilder();
            for (int i = 0; i < segments.length; i++) {
                // the scheme and the host are kept as they are
                encoded.append(i < 3 ? segments[i] : URLEncoder.encode(segments[i], "UTF-8").replace("+", "%20"));
                if (i < segments.length - 1) {
                    encoded.append('/');
                }
            }
            return encoded.toString();
        } catch (UnsupportedEncodingException e) {
            return address;
        }
    }

    /**
     * Decodes an address that could be online; other paths come back unchanged.
     */
    public static String ifUrlDecode(String address) {
        if (!couldBeOnline(address)) {
            return address;
        }
        try {
            // A + becomes %2B first so that a literal plus survives, since URLDecoder would turn
            // it into a space; a malformed % sequence throws IllegalArgumentException and the
            // address comes back unchanged.
            return URLDecoder.decode(address.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return address;
        }
    }

    static String withoutTrailingSlash(String address) {
        // A path of one character keeps its slash, so / stays the filesystem root;
        // /sdcard/Pictures/ gives /sdcard/Pictures.
        if (address != null && address.length() > 1 && address.endsWith("/")) {
            return address.substring(0, address.length() - 1);
        }
        return address;
    }

    /**
     * The folder below which a collection's folders are: an online list of folders (.txt) stands
     * for the folder that holds it.
     */
    static String collectionroot(String address) {
        String root = withoutTrailingSlash(address);
        if (couldBeOnline(root) && root.toLowerCase(Locale.ROOT).endsWith(".txt")) {
            root = root.substring(0, root.lastIndexOf('/'));
        }
        return root;
    }

    /**
     * Loads the collection at address, as the catalogue holds it, into the folder model; i is its
     * place in collections. Gives the folder count, or -1 when the catalogue has none of it.
     */
    public int collectionsToDisplay(String address, int i) {
        final String root = collectionroot(address);
        if (db == null || root == null) {
            return -1;
        }
        ArrayList<String> folders = new ArrayList<>();
        for (Dossier dossier : db.dbDossier().getAll()) {
            // Either the exact root or the root plus a slash, so /p/ab is not taken for a folder
            // of /p/a.
            if (dossier.dossier != null && (dossier.dossier.equals(root) || dossier.dossier.startsWith(root + "/"))) {
                folders.add(dossier.dossier);
            }
        }
        // a folder comes right before its sub-folders: the separator sorts before any character
        Collections.sort(folders, (a, b) -> a.replace('/', '\0').compareTo(b.replace('/', '\0')));
        if (folders.isEmpty()) {
            return -1;
        }
        ArrayList<ArrayList<Media>> medias = new ArrayList<>();
        ArrayList<Integer> firstlevel = new ArrayList<>();
        // Index 0 is the first sorted folder, which is the root when the catalogue holds it, and
        // it always starts the first-level list.
        firstlevel.add(0);
        for (int o = 0; o < folders.size(); o++) {
            String folder = folders.get(o);
            ArrayList<Media> media = new ArrayList<>();
            for (Fichier fichier : db.dbFichier().getAll(folder)) {
                // LIKE also takes _ and % as wildcards: keep this folder's files only
                if (folder.equals(fichier.dossier)) {
                    media.add(new Media(fichier.fichier, couldBeOnline(fichier.fichier)));
                }
            }
            medias.add(media);
            // A first-level folder has no slash after the one that follows the root: with root /p
            // (length 2), /p/a has none from index 3 and counts, while /p/a/x has one at 4 and
            // does not.
            if (o > 0 && folder.indexOf('/', root.length() + 1) < 0) {
                firstlevel.add(o);
            }
        }
        // All three lists and folderCount change inside one lock, so a reader sees either the old
        // collection or the new one.
        synchronized (ordnerMedia) {
            ordnerAddress.clear();
            ordnerAddress.addAll(folders);
            ordnerMedia.clear();
            ordnerMedia.addAll(medias);
            ordnerFirstLevel.clear();
            ordnerFirstLevel.addAll(firstlevel);
            folderCount = folders.size();
        }
        llog.d(TAG, "collection " + i + " " + root + " : " + folderCount + " folders");
        return folderCount;
    }

    public int getFolderFileCount(int ordner) {
        synchronized (ordnerMedia) {
            // An ordner out of range counts as an empty folder.
            if (ordner < 0 || ordner >= ordnerMedia.size()) {
                return 0;
            }
            return ordnerMedia.get(ordner).size();
        }
    }

    /**
     * The folder index of the root (0) and of each first-level folder, ascending.
     */
    public ArrayList<Integer> getOrdnersFirstLevel() {
        synchronized (ordnerMedia) {
            // A copy, so callers can use it outside the lock.
            return new ArrayList<>(ordnerFirstLevel);
        }
    }

    public int getMediaIsOnline(int ordner, int media) {
        synchronized (ordnerMedia) {
            // getFolderFileCount takes the same lock again, which Java's reentrant monitors allow;
            // an out-of-range position gives 0, not online.
            if (media < 0 || media >= getFolderFileCount(ordner)) {
                return 0;
            }
            return ordnerMedia.get(ordner).get(media).isonline ? 1 : 0;
        }
    }

    /**
     * Searches onward from the file after ordner, media, round to that file itself, for a file
     * whose path below the collection's root matches pattern. Gives {ordner, media}, or {-1, -1}.
     */
    public int[] findFolder(Pattern pattern, int ordner, int media) {
        synchronized (ordnerMedia) {
            // The count of all files bounds the search, so each file is tested once, a valid start
            // file last; with no files the result is {-1, -1}.
            int total = 0;
            for (ArrayList<Media> files : ordnerMedia) {
                total += files.size();
            }
            // Matching is on the path below the first folder's address, so the root's own path
            // cannot make every file match; with root /p, /p/a/x.jpg is matched as /a/x.jpg.
            int rootlength = ordnerAddress.isEmpty() ? 0 : ordnerAddress.get(0).length();
            int[] at = {ordner, media};
            for (int n = 0; n < total; n++) {
                at = step(at[0], at[1], 1);
                String address = ordnerMedia.get(at[0]).get(at[1]).address;
                // find, not matches: the pattern may match any part of the path.
                if (pattern.matcher(address.substring(Math.min(rootlength, address.length()))).find()) {
                    return at;
                }
            }
        }
        return new int[]{-1, -1};
    }

    /**
     * The position files steps of one file away, across folders and round the ends; a position
     * out of range starts from the first file.
     */
    private int[] step(int ordner, int media, int files) {
        int count = ordnerMedia.size();
        // An invalid start is put just past the last file of the last folder and the move is made
        // forwards, so the first step lands on the first file of folder 0, or of the next folder
        // that has files.
        if (ordner < 0 || ordner >= count || media < 0 || media >= ordnerMedia.get(ordner).size()) {
            ordner = count - 1;
            media = ordnerMedia.get(ordner).size();
            files = files > 0 ? files : 1;
        }
        int direction = files > 0 ? 1 : -1;
        for (int n = Math.abs(files); n > 0; n--) {
            media += direction;
            // guard counts the folders passed in one step; when all folders are empty it stops the
            // wrap after count + 1 moves and gives file 0 of the folder reached.
            int guard = count;
            // Empty folders are skipped: with sizes 2, 0 and 3, one step on from (0, 1) reaches
            // (2, 0), and one step back from (2, 0) reaches (0, 1).
            while (media < 0 || media >= ordnerMedia.get(ordner).size()) {
                ordner = (ordner + direction + count) % count;
                media = direction > 0 ? 0 : ordnerMedia.get(ordner).size() - 1;
                if (--guard < 0) {
                    return new int[]{ordner, 0};
                }
            }
        }
        return new int[]{ordner, media};
    }

    /**
     * Moves surf surfid to folder ordner (-1: keeps its folder) moved by ordnerstep folders, file
     * media (-1: keeps its file) then mediastep files across folders; sets its mediaIndexAddress,
     * null when there is no file there. The two flags are the callers' and change nothing here.
     */
    public void changeBigPicture(int surfid, int ordner, int ordnerstep, int media, int mediastep, boolean flag1, boolean flag2) {
        Surf s = surf.get(surfid);
        synchronized (ordnerMedia) {
            int count = ordnerMedia.size();
            // With no folders loaded, the surf keeps its indices but has no address.
            if (count == 0) {
                s.mediaIndexAddress = null;
                return;
            }
            int o = (ordner == -1) ? s.ordnerIndex : ordner;
            int m = (media == -1) ? s.mediaIndex : media;
            if (ordnerstep != 0) {
                // The double modulo keeps negative steps in range: with 5 folders, folder 1 moved
                // by -3 gives folder 3; a folder change starts at its first file.
                o = ((o + ordnerstep) % count + count) % count;
                m = 0;
            }
            // Clamped so that an ordner from the caller or the surf that lies beyond the loaded
            // folders cannot index past them.
            o = Math.max(0, Math.min(count - 1, o));
            if (mediastep != 0) {
                int[] at = step(o, m, mediastep);
                o = at[0];
                m = at[1];
            }
            s.ordnerIndex = o;
            s.mediaIndex = m;
            // Without a mediastep, m is not checked against the folder, so the address is null
            // when m falls outside the folder or the folder is empty.
            s.mediaIndexAddress = (m >= 0 && m < ordnerMedia.get(o).size()) ? ordnerMedia.get(o).get(m).address : null;
        }
    }

    /**
     * Counts one more play of the file at ordner, media, and shows the count of a file given by
     * its address.
     */
    public void displayPlayedCount(String dossierminiature, int ordner, int media, String address) {
        if (oo == null) {
            oo = new HashMap<>();
        }
        String key = ordner + "," + media;
        // The first play of a position gives 1 and each later one adds 1; the key is made of the
        // indices, so it follows the position, not the file.
        int count = oo.containsKey(key) ? oo.get(key) + 1 : 1;
        oo.put(key, count);
        if (address != null) {
            llog.d(TAG, "played " + count + " times " + address);
        }
    }

    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        if (context == null) {
            return false;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A service counts as running when a running service's class name equals serviceClass's
        // name; a null context gives false.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void message(String text) {
        message(text, 0, 0, "left");
    }

    /**
     * Shows the text to the user at x, y of the activity's layout; callable from any thread.
     */
    public void message(final String text, final int x, final int y, final String align) {
        llog.d(TAG, "message " + text);
        // Only a MainActivity context shows the text; with any other context it is only logged.
        if (activitycontext instanceof MainActivity) {
            final MainActivity activity = (MainActivity) activitycontext;
            // runOnUiThread runs the call at once when already on the UI thread and posts it
            // otherwise, so worker threads may call this method.
            activity.runOnUiThread(() -> activity.showmessage(text, x, y, align));
        }
    }
}

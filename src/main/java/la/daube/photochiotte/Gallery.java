package la.daube.photochiotte;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The state shared by the activity, its fragments and the worker threads: the surfs, the settings
 * and the command queues. The activity fills it at start.
 */
public class Gallery extends ViewModel {

    private static final String TAG = "YYYga";

    // llog shows debug output at 1 and verbose output at 2
    public static int debugi = 0;

    public static final int FRAGMENT_TYPE_BROWSER = 1;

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

    public int thumbsize = 0;
    public int miniaturevideo = 0;
    public boolean optionhidesurface = false;
    public boolean videomute = false;
    public boolean videoaaspectresize = true;

    public String dossiercache = null;
    public String dossierminiature = null;

    public Bitmap tempBitmap = null;

    public LinkedBlockingQueue<String[]> commandethreadbrowser = new LinkedBlockingQueue<>();
    public LinkedBlockingQueue<String[]> commandethreadvideo = new LinkedBlockingQueue<>();
    public LinkedBlockingQueue<String[]> commandethreaddatabase = new LinkedBlockingQueue<>();

    public volatile boolean threadbrowserrunning = false;
    public volatile boolean threadbrowseron = false;
    public volatile long threadbrowserrunninglastpoll = 0;
    public long browserdelaymin = 40;
    public long filmstripanimatetime = 1000;
    public long filmstripreftime = 0;

    public Gallery() {
    }

    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        if (context == null) {
            return false;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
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
        if (activitycontext instanceof MainActivity) {
            final MainActivity activity = (MainActivity) activitycontext;
            activity.runOnUiThread(() -> activity.showmessage(text, x, y, align));
        }
    }
}

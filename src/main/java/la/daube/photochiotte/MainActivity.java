/*
 * Starts the app and acts on its broadcasts. onCreate measures the screen into the shared Gallery
 * model and builds its paints and folders; on a new model it adds surf 0 and starts the worker
 * threads. It then listens for local broadcasts, starts and binds the background service, and
 * shows the browser on a first launch. Each broadcast names a goal and a surf id: surf goals swap
 * that surf's fragment through showfragment, and other goals open an input overlay on the main
 * layout. onDestroy undoes the registration and the binding, and on a real exit stops the players
 * and tells the browser thread to quit.
 */
package la.daube.photochiotte;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import java.util.Map;

import la.daube.photochiotte.databinding.ActivityMainBinding;

/**
 * The start: one fragment per surf in llFragmentContainer, the worker threads, and the broadcasts
 * that the fragments and overlays send to change what a surf shows.
 */
public class MainActivity extends FragmentActivity {

    private static final String TAG = "YYYma";
    public static final String BROADCAST = "la.daube.photochiotte.broadcast";

    private ActivityMainBinding binding;
    private Gallery model;
    /**
     * Shared by showmessage and hidemessage, so only one message is on screen at a time.
     */
    private TextView messageview;

    /**
     * An input overlay: it places its field in the layout and does its work when the field is
     * validated.
     */
    private interface Overlay {
        /**
         * Each overlay class's constructor has this signature, so building an overlay opens it.
         */
        void open(Context context, Intent intent, Gallery model, RelativeLayout layout, EditText input, Button validate);
    }

    // the overlays by goal; the online site's is opened by onlinesite
    private static final Map<String, Overlay> OVERLAYS = Map.of(
            "search", IntentSearch::new,
            "customfilter", IntentCustomFilter::new,
            "destinationfolder", IntentDestinationFolder::new,
            "inputsurfgeneric", IntentInputSurfGeneric::new,
            "lockscreenwidgetconf", IntentLockscreenWidgetConf::new,
            "renameprefix", IntentRenamePrefix::new,
            "rootinstall", IntentRootInstall::new,
            "searchmusic", IntentSearchMusic::new,
            "searchtor", IntentSearchTor::new);

    /**
     * Registered for BROADCAST in onCreate and also called directly by fromwidget; the intent
     * carries the goal, the surf id (0 when absent) and, for some goals, cefichier.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String goal = intent.getStringExtra("goal");
            int id = intent.getIntExtra("id", 0);
            llog.d(TAG, "broadcast " + goal + " " + id);
            // An intent with no goal is ignored, and so is an unknown goal.
            if (goal == null) {
                return;
            }
            // Surf goals need the id of an existing surf; a surf goal with a bad id falls through
            // to the overlay checks, which match none of the surf goals, so it is ignored.
            if (goal.equals("startbrowser") && id >= 0 && id < model.surf.size()) {
                startbrowser(id);
            } else if (goal.equals("startvideo") && id >= 0 && id < model.surf.size()) {
                startvideo(id, intent.getStringExtra("cefichier"));
            } else if (goal.equals("startdrawing") && id >= 0 && id < model.surf.size()) {
                showfragment(id, new FragmentDrawing(), intent.getStringExtra("cefichier"));
            } else if (goal.startsWith("startgame") && id >= 0 && id < model.surf.size()) {
                startgame(id, goal, intent.getStringExtra("cefichier"));
            } else if (OVERLAYS.containsKey(goal)) {
                OVERLAYS.get(goal).open(MainActivity.this, intent, model, binding.rlMain, new EditText(MainActivity.this), new Button(MainActivity.this));
            } else if (goal.equals("onlinesite")) {
                onlinesite(intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // The ViewModel outlives a rotation, so the same Gallery comes back with its surfs and
        // threads.
        model = new ViewModelProvider(this).get(Gallery.class);
        model.activitycontext = this;
        model.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        model.bigScreenWidth = metrics.widthPixels;
        model.bigScreenHeight = metrics.heightPixels;
        // 1 mm is ydpi / 25.4 px
        model.GenericCaseH = Math.round(metrics.ydpi * 8f / 25.4f);
        model.GraphWidth = Math.round(metrics.xdpi * 25f / 25.4f);
        model.SettingsWidth = Math.round(metrics.xdpi * 25f / 25.4f);
        model.GenericInterSpace = metrics.ydpi * 1f / 25.4f;
        model.Menu1TextePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        model.Menu1TextePaint.setColor(Gallery.CouleurTresClaire);
        // The text is 0.4 of a row, so 20 px for a 50 px row.
        model.Menu1TextePaint.setTextSize(model.GenericCaseH * 0.4f);
        model.Menu1TextePaint.setTextAlign(Paint.Align.RIGHT);
        model.GenericTextH = model.Menu1TextePaint.getTextSize();
        model.mXDpi = metrics.xdpi;
        model.mYDpi = metrics.ydpi;
        model.Menu1BgPainta = new Paint(Paint.ANTI_ALIAS_FLAG);
        model.Menu1BgPainta.setColor(0xFF3F51B5);
        model.Menu2BgPainta = new Paint(Paint.ANTI_ALIAS_FLAG);
        model.Menu2BgPainta.setColor(0xFF5C6BC0);
        model.Menu2BgPainto = new Paint(Paint.ANTI_ALIAS_FLAG);
        model.Menu2BgPainto.setColor(0xFF303030);
        model.Menu1BgPainto = new Paint(Paint.ANTI_ALIAS_FLAG);
        model.Menu1BgPainto.setColor(Gallery.CouleurTresSombre);
        model.SettingsSelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        model.SettingsSelPaint.setColor(Color.rgb(255, 160, 0));
        model.SettingsSelPaint.setStyle(Paint.Style.STROKE);
        model.SettingsSelPaint.setStrokeWidth(model.GenericInterSpace);
        // The draw menu's row height is kept in preferences; a first run uses the generic row
        // height.
        model.DessinCaseH = model.preferences.getFloat("DessinCaseH", model.GenericCaseH);
        model.DessinCaseTextWantedH = model.DessinCaseH * 0.5f;
        model.DessinCaseTextH = model.DessinCaseTextWantedH;
        model.DessinInterSpace = model.DessinCaseH * 0.15f;
        model.DessinTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        model.DessinTextPaint.setColor(Gallery.CouleurTresClaire);
        model.DessinTextPaint.setTextSize(model.DessinCaseTextH);
        // Squares of 1 mm and of 10 mm, so that touches can be compared with squared distances: at
        // 160 dpi, 1 mm ≈ 6.3 px and its square ≈ 39.7.
        model.deltaminmove2 = model.GenericInterSpace * model.GenericInterSpace;
        model.deltapowermoveunit2 = 100 * model.GenericInterSpace * model.GenericInterSpace;
        // The app's private files folder holds the drawings and the thumbnails.
        model.dossiercache = getFilesDir().getAbsolutePath();
        model.dossierdessin = model.dossiercache + Gallery.staticdossierdessin;
        model.dossierminiature = model.dossiercache + Gallery.staticdossierminiature;
        // A stored choice wins over the device's external storage folder.
        model.internalStorageDir = model.preferences.getString("internalStorageDir", Environment.getExternalStorageDirectory().getAbsolutePath());

        messageview = new TextView(this);
        messageview.setTextColor(Color.WHITE);
        messageview.setBackgroundColor(0xC0000000);
        messageview.setVisibility(View.GONE);
        binding.rlMain.addView(messageview);

        // a new model: surf 0 and the worker threads
        if (model.surf.isEmpty()) {
            model.surf.add(new Surf());
            model.threadbrowseron = true;
            new Thread(new ThreadBrowserNative(model)).start();
            new Thread(new ThreadDatabase(model)).start();
            new Thread(new ThreadBigPicture(model)).start();
            new Thread(new ThreadVideo(model)).start();
            new Thread(new ThreadDrawing(model)).start();
        }
        // surf 0 covers the whole screen
        Surf surf = model.surf.get(0);
        surf.myx = 0;
        surf.myy = 0;
        // Set on each create, so the new screen size after a rotation reaches surf 0.
        surf.mywidth = model.bigScreenWidth;
        surf.myheight = model.bigScreenHeight;

        // Each onCreate registers the receiver and each onDestroy unregisters it, so a recreated
        // activity holds one registration.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(BROADCAST));

        Intent service = new Intent(this, backgroundService.class);
        // Started as well as bound, so the service is not stopped when onDestroy unbinds it.
        startService(service);
        bindService(service, connection, Context.BIND_AUTO_CREATE);

        // On recreation the fragment manager brings the fragments back, so the browser is put in
        // and the launch intent read only on a first start.
        if (savedInstanceState == null) {
            startbrowser(0);
            fromwidget(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The widget or the notification may reach an activity that is already running through a
        // new intent.
        fromwidget(intent);
    }

    /**
     * The widget's and the notification's search opens the music search.
     */
    private void fromwidget(Intent intent) {
        if ("searchmusic".equals(intent.getStringExtra("goal"))) {
            // The flag is set before the receiver opens the music search overlay.
            model.searchMusicAskedFromWidget = true;
            receiver.onReceive(this, intent);
        }
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Any other binder type leaves backgroundservice as it was.
            if (binder instanceof backgroundService.LocalBinder) {
                model.backgroundservice = ((backgroundService.LocalBinder) binder).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared when the service goes away, so callers must allow for null.
            model.backgroundservice = null;
        }
    };

    @Override
    protected void onDestroy() {
        // Undone on every destroy, rotation included, to match what onCreate sets up.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        // isFinishing is false on a configuration change, when the model, its players and its
        // threads live on.
        if (isFinishing()) {
            // the players stop with the app
            for (Surf surf : model.surf) {
                if (surf.mpvlib != null) {
                    surf.mpvlib.stop();
                    surf.mpvlib.destroy();
                    surf.mpvlib = null;
                }
            }
            model.threadbrowseron = false;
            // The flag goes off first, and the quit command, with -1 for no surf, follows it on
            // the browser queue.
            model.commandethreadbrowser.add(new String[]{"-1", "quit"});
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // an overlay's field has the keys
        if (model.deactivateactivitykeydown) {
            // true marks the key as handled and skips the activity's own handling.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Puts a browser fragment into surf id, in place of what it showed; a video's player stops.
     */
    private void startbrowser(int id) {
        Surf surf = model.surf.get(id);
        // The player is stopped before it is destroyed, and the field is cleared so that
        // startvideo builds a new one.
        if (surf.mpvlib != null) {
            surf.mpvlib.stop();
            surf.mpvlib.destroy();
            surf.mpvlib = null;
        }
        showfragment(id, new FragmentBrowserNative(), null);
        // The browser thread gets the start command for this surf once the fragment change is
        // queued.
        model.commandethreadbrowser.add(new String[]{String.valueOf(id), "start"});
    }

    /**
     * Surf id plays file (null: its current file) in a browser fragment's video surface.
     */
    private void startvideo(int id, String file) {
        Surf surf = model.surf.get(id);
        if (file == null) {
            file = surf.mediaIndexAddress;
        }
        // One player per surf, made and initialised once and reused for later videos.
        if (surf.mpvlib == null) {
            surf.mpvlib = new MPVLib(id);
            surf.mpvlib.init();
        }
        // The type is set and the file loaded before the fragment is made.
        surf.fragmenttype = Surf.FRAGMENT_TYPE_VIDEO;
        surf.mpvlib.loadfile(file, false);
        showfragment(id, new FragmentBrowserNative(), file);
    }

    /**
     * The game of goal on the picture of surf id that file names (null: its current picture), when
     * the picture is in the surf's cache.
     */
    private void startgame(int id, String goal, String file) {
        Surf surf = model.surf.get(id);
        if (file == null) {
            file = surf.mediaIndexAddress;
        }
        // A picture not in the surf's cache stops here with a message, before the goal is even
        // checked.
        if (!surf.isincache(file)) {
            model.message("no picture to play with");
            return;
        }
        Fragment game;
        if (goal.equals("startgamebouncecurve")) {
            game = new FragmentGameBounceCurve();
        } else if (goal.equals("startgamebouncehit")) {
            game = new FragmentGameBounceHit();
        } else if (goal.equals("startgamepuzzle")) {
            game = new FragmentGamePuzzle();
        } else if (goal.equals("startgameswap")) {
            game = new FragmentGameSwap();
        } else if (goal.equals("startgametilt")) {
            game = new FragmentGameTilt();
        } else {
            return;
        }
        showfragment(id, game, file);
    }

    /**
     * fragment in surf id, in place of what it showed; file is the surf's current file (null: its
     * mediaIndexAddress).
     */
    private void showfragment(int id, Fragment fragment, String file) {
        Bundle args = new Bundle();
        args.putInt("myid", id);
        // The fragment reads its surf from myid and its file from cefichier.
        args.putString("cefichier", file != null ? file : model.surf.get(id).mediaIndexAddress);
        fragment.setArguments(args);
        FragmentManager manager = getSupportFragmentManager();
        // The tag surf plus id keeps one fragment per surf.
        Fragment old = manager.findFragmentByTag("surf" + id);
        if (old != null) {
            // the old fragment lets go of the surf's surfaces before the new one takes them
            manager.beginTransaction().remove(old).commitNow();
        }
        // commit is asynchronous: the new fragment is added after this method returns.
        manager.beginTransaction().add(R.id.llFragmentContainer, fragment, "surf" + id).commit();
    }

    /**
     * The online site overlay; a new site, once its address is validated, asks whether to load it
     * at start.
     */
    private void onlinesite(Intent intent) {
        EditText input = new EditText(this);
        IntentOnlineSite site = new IntentOnlineSite(this, intent, model, binding.rlMain, input, new Button(this));
        // A memory of -1, which is also what a missing extra gives, marks a new site.
        if (intent.getIntExtra("memory", -1) == -1) {
            // the field leaves the layout when it is validated
            input.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    // More than three characters counts as a validated address; a shorter or empty
                    // field asks nothing.
                    if (input.getText().length() > 3) {
                        // once the field's listener is done
                        binding.rlMain.post(() -> {
                            // The activity ignores keys while the ask overlay is open.
                            model.deactivateactivitykeydown = true;
                            site.askautoload(MainActivity.this, intent, model, binding.rlMain);
                        });
                    }
                }
            });
        }
    }

    /**
     * Shows Gallery.message's text at x, y; on the UI thread.
     */
    void showmessage(String text, int x, int y, String align) {
        messageview.setText(text);
        messageview.setX(x);
        messageview.setY(y);
        // Any align other than left centres the text.
        messageview.setTextAlignment(align.equals("left") ? View.TEXT_ALIGNMENT_VIEW_START : View.TEXT_ALIGNMENT_CENTER);
        messageview.setVisibility(View.VISIBLE);
        // The pending hide is removed first, so each message stays on screen its full 6 s.
        messageview.removeCallbacks(hidemessage);
        messageview.postDelayed(hidemessage, 6000);
    }

    /**
     * Posted by showmessage on the message view, so it runs on the UI thread.
     */
    private final Runnable hidemessage = () -> messageview.setVisibility(View.GONE);
}

/*
 * Dispatches the start intents sent by the notification's and widget's buttons, and drives a
 * ThreadMusic and a ThreadDiscover through their static queues. startmusic creates the music
 * thread, waits for its survey flag, goes to the foreground, and starts at most one refresher
 * thread. The refresher redraws the notification and all widgets whenever the title, pause or
 * random state changes, and leaves the foreground once the music stops. The static field running
 * points widget drawing at the live service, and the lock on this keeps startmusic and the
 * refresher's exit from losing a refresher or a new music.
 */
package la.daube.photochiotte;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

/**
 * The app's background service: it runs the music (ThreadMusic) with its media notification, fills
 * the widget, and takes the searches of the overlays.
 */
public class backgroundService extends Service {

    private static final String TAG = "YYYbs";
    /**
     * Channel id, used both to create the channel and to build the notification.
     */
    private static final String CHANNEL = "music";
    /**
     * One id shared by startForeground and the refresher's notify, so each redraw replaces the
     * foreground notification.
     */
    private static final int NOTIFICATION = 1;
    // the buttons of the notification and of the widget, and the service intents they send
    private static final int[] BUTTONS = {R.id.mediaprevious, R.id.mediapause, R.id.medianext, R.id.mediarandom, R.id.mediaquit, R.id.mediacollection, R.id.discoverquit};
    /**
     * ACTIONS[i] is the intent action of BUTTONS[i]; i also serves as the PendingIntent request
     * code, so the seven intents stay distinct.
     */
    private static final String[] ACTIONS = {"controlprevious", "controlplaypause", "controlnext", "controlrandom", "controlquit", "mediacollection", "discoverquit"};

    // the running service, for the widget's broadcasts
    private static volatile backgroundService running = null;
    private volatile ThreadMusic threadmusic = null;
    volatile ThreadDiscover threaddiscover = null;
    /**
     * Guarded by the lock on this, so at most one refresher runs.
     */
    private Thread refresher = null;

    /**
     * What binding hands out: the service itself.
     */
    public class LocalBinder extends Binder {
        public backgroundService getService() {
            return backgroundService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but all of them return this same service.
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        // Channels exist from API 26 and must be created before a notification uses CHANNEL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, "music", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a start by startForegroundService must come to the foreground, even to stop
        startForeground(NOTIFICATION, notification());
        // The intent can be null; the action is then null and only the playmusic preference can
        // start music.
        String action = intent == null ? null : intent.getAction();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        llog.d(TAG, "onStartCommand " + action);
        if ("notif9".equals(action)) {
            // the pause lasted too long
            ThreadMusic.musicqueue.add("controlquit");
            // The foreground is dropped only after the music has ended or the wait runs out; a
            // running discover keeps the service alive.
            waitformusicend();
            stopForeground(STOP_FOREGROUND_REMOVE);
            if (!discoverruns()) {
                stopSelf();
            }
            return START_NOT_STICKY;
        } else if ("discoverquit".equals(action)) {
            if (threaddiscover != null) {
                threaddiscover.onDestroy();
            }
        } else if ("mediacollection".equals(action)) {
            int count = preferences.getInt("musiccollectionnamel", 0);
            if (count > 0) {
                // Steps to the next collection modulo the count, e.g. index 2 of 3 goes to 0; with
                // no count the index is left alone and the music is still restarted.
                preferences.edit().putInt("musiccollectionnamei", (preferences.getInt("musiccollectionnamei", 0) + 1) % count).commit();
            }
            ThreadMusic.musicqueue.add("controlquit");
            waitformusicend();
            startmusic();
        } else if (action != null && action.startsWith("control")) {
            // A running music gets the action itself; otherwise any control but controlquit just
            // starts music without queueing the action.
            if (musicruns()) {
                ThreadMusic.musicqueue.add(action);
            } else if (!action.equals("controlquit")) {
                startmusic();
            }
        } else if (preferences.getBoolean("playmusic", false) && !musicruns()) {
            startmusic();
        }
        // Takes back the foreground entered at the top when nothing plays, so no stale
        // notification stays.
        if (!musicruns()) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (musicruns()) {
            // Asks the music to quit without waiting for it.
            ThreadMusic.musicqueue.add("controlquit");
        }
        if (threaddiscover != null) {
            threaddiscover.onDestroy();
        }
        running = null;
        super.onDestroy();
    }

    private boolean musicruns() {
        // The volatile field is read once, so the null check and the use see the same thread.
        ThreadMusic music = threadmusic;
        return music != null && music.surveythreadrunning;
    }

    private boolean discoverruns() {
        ThreadDiscover discover = threaddiscover;
        return discover != null && discover.surveythreadrunning;
    }

    private void waitformusicend() {
        // Waits at most 300 × 10 ms, 3 s.
        for (int i = 0; i < 300 && musicruns(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Runs the music, and refreshes the notification and the widgets while it runs.
     */
    private void startmusic() {
        // Recorded so a later plain start resumes the music.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("playmusic", true).commit();
        final ThreadMusic music = new ThreadMusic(this);
        // its survey thread says when it runs
        for (int i = 0; i < 100 && !music.surveythreadrunning; i++) {
            sleep(10);
        }
        // Under the lock, either the old refresher has not yet decided and then sees the new music
        // running and stays, or it has left and set refresher to null, so a new one is started.
        synchronized (this) {
            threadmusic = music;
            // the refresher of the music before may have left the foreground
            startForeground(NOTIFICATION, notification());
            if (refresher != null) {
                return;
            }
        }
        refresher = new Thread(() -> {
            String shown = "";
            while (!refresherleaves()) {
                ThreadMusic m = threadmusic;
                // Title, pause and random joined into one string; the bars are redrawn only when
                // it changes, and the thread polls it every 200 ms.
                String state = m.getname() + m.ispaused() + m.optionaudioplayerrandom;
                if (!state.equals(shown)) {
                    shown = state;
                    getSystemService(NotificationManager.class).notify(NOTIFICATION, notification());
                    AppWidgetManager manager = AppWidgetManager.getInstance(this);
                    // Every placed widget of ExampleAppWidgetProvider is redrawn.
                    for (int id : manager.getAppWidgetIds(new ComponentName(this, ExampleAppWidgetProvider.class))) {
                        new ExampleAppWidgetProvider().upwidg(this, id);
                    }
                }
                sleep(200);
            }
        });
        refresher.start();
    }

    /**
     * The refresher leaves, and the service the foreground, once no music runs.
     */
    private synchronized boolean refresherleaves() {
        if (musicruns()) {
            return false;
        }
        refresher = null;
        // After onDestroy running is no longer this, so the foreground is left alone.
        if (running == this) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
        return true;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns, so callers' wait loops carry on.
            Thread.currentThread().interrupt();
        }
    }

    private Notification notification() {
        RemoteViews collapsed = new RemoteViews(getPackageName(), R.layout.notification_collapsed);
        RemoteViews expanded = new RemoteViews(getPackageName(), R.layout.notification_expanded);
        // Both views use the current music, which may be null; the title then shows "-".
        fill(collapsed, this, threadmusic);
        fill(expanded, this, threadmusic);
        // Ongoing, so the user cannot swipe it away.
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.mediaplay)
                .setCustomContentView(collapsed)
                .setCustomBigContentView(expanded)
                .setOngoing(true)
                .build();
    }

    /**
     * Fills the widget's views the way the notification is filled.
     */
    public static void drawwidget(RemoteViews views, Context context) {
        backgroundService service = running;
        fill(views, context, service == null ? null : service.threadmusic);
    }

    /**
     * The music's title drawn into a bitmap, its state, and the buttons' service intents.
     */
    private static void fill(RemoteViews views, Context context, ThreadMusic music) {
        String title = music == null ? null : music.getname();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(28);
        Bitmap bitmap = Bitmap.createBitmap(480, 48, Bitmap.Config.ARGB_8888);
        // Title drawn white at size 28 on a 480 × 48 bitmap at baseline 34; text past the right
        // edge is cut off.
        new Canvas(bitmap).drawText(title == null ? "-" : title, 4, 34, paint);
        views.setImageViewBitmap(R.id.mediatitle, bitmap);
        views.setImageViewResource(R.id.mediaprevious, R.drawable.mediaprevious);
        // Play icon only when music exists and is paused; pause icon otherwise, including when no
        // music.
        views.setImageViewResource(R.id.mediapause, music != null && music.ispaused() ? R.drawable.mediaplay : R.drawable.mediapause);
        views.setImageViewResource(R.id.medianext, R.drawable.medianext);
        // The random icon shows on when there is no music.
        views.setImageViewResource(R.id.mediarandom, music == null || music.optionaudioplayerrandom ? R.drawable.mediarandom : R.drawable.mediarandomoff);
        views.setImageViewResource(R.id.mediasearch, R.drawable.mediasearch);
        views.setImageViewResource(R.id.mediacollection, R.drawable.mediacollection);
        views.setImageViewResource(R.id.mediaquit, R.drawable.mediaquit);
        views.setImageViewResource(R.id.discoverquit, R.drawable.discoverquit);
        for (int i = 0; i < BUTTONS.length; i++) {
            Intent intent = new Intent(ACTIONS[i]).setClass(context, backgroundService.class);
            // From API 26 the intent starts a foreground service, which is why onStartCommand
            // calls startForeground before anything else.
            views.setOnClickPendingIntent(BUTTONS[i], Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? PendingIntent.getForegroundService(context, i, intent, PendingIntent.FLAG_IMMUTABLE)
                    : PendingIntent.getService(context, i, intent, PendingIntent.FLAG_IMMUTABLE));
        }
        Intent search = new Intent(context, MainActivity.class).putExtra("goal", "searchmusic").putExtra("id", 0)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code BUTTONS.length, 7, keeps it apart from the seven service intents.
        views.setOnClickPendingIntent(R.id.mediasearch, PendingIntent.getActivity(context, BUTTONS.length, search, PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Hands a music search to ThreadMusic.
     */
    public void musicsearch(String text) {
        try {
            // put waits for room in the queue; if interrupted, the search is dropped after the
            // log.
            ThreadMusic.musicqueue.put("controlsearch" + text);
        } catch (InterruptedException e) {
            llog.d(TAG, "musicsearch interrupted");
        }
    }

    /**
     * Hands a search to the discover server, started first when none runs.
     */
    public void torsearch(String text) {
        if (!discoverruns()) {
            // A new discover is made only when none runs, then waited for at most 1 s.
            threaddiscover = new ThreadDiscover(this);
            // its survey thread says when it runs
            for (int i = 0; i < 100 && !discoverruns(); i++) {
                sleep(10);
            }
        }
        ThreadDiscover.torqueue.add(new String[]{"search", text, "100"});
    }
}

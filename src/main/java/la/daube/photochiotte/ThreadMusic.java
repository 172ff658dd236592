/*
 * Runs a background music player that picks tracks from a saved collection and plays them through
 * an mpv wrapper, driven by command strings on a static queue. The constructor loads collection
 * settings from shared preferences, opens a media session whose callbacks post commands to that
 * queue, and starts one survey thread. That thread polls the queue, turns each string into a flag,
 * acts on one flag per pass, and otherwise reads mpv events to start another track at end of file.
 * playmusicafterloadselection chooses and loads each track by search, history, weighted random
 * folder pick or linear step, and addtoplayed records it in an in-memory history and in a
 * persisted "#folder,media" string that the thread reloads when it starts.
 */
package la.daube.photochiotte;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.preference.PreferenceManager;
import androidx.room.Room;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class ThreadMusic {

    /**
     * Cap on the iterations of the random pick loop within one call of
     * playmusicafterloadselection; picks that land on empty folders advance the counter without
     * the retry-round check below.
     */
    private static final int musicRandomMaxPickup = 200;
    /**
     * A retry after a failed open stays in the same folder while eventfinishedfailedcurr is below
     * 1.25 times that folder's file count; a folder of 8 files allows retries while the counter is
     * under 10.
     */
    private static final float musicRandomFailedFolderMaxX = 1.25f;
    /**
     * After this many retries inside the same first-level group, the next pick chooses a new group
     * instead.
     */
    private static final int level1recountmax = 200;
    /**
     * When the pick counter reaches 150, the current group is dropped, the counter restarts and
     * retryloop grows; five such rounds end the random search.
     */
    private static final int musicRandomMaxPickupAlreadyPlayedRetry = 150;
    private static final String TAG = "YYYmus";
    /**
     * The only surf added to model; after each changeBigPicture the code reads its ordnerIndex,
     * mediaIndex and mediaIndexAddress as the current selection.
     */
    private final Surf mysurf;
    /**
     * A Gallery built here without an activity; it carries the preferences, database, folders and
     * the selection logic used by this player.
     */
    public final Gallery model;
    /**
     * Null until playreinit creates it on the first selection, and again after a stop; every use
     * checks for null first.
     */
    private MPVLib mpvlib = null;
    /**
     * Command of the last successful load; it is repeated, in retry mode, when mpv ends a file
     * with eventFinishedFailed set.
     */
    private volatile String lastcommand = "next";

    /**
     * Set from model.getMediaIsOnline for the loaded track; when nonzero the thread waits for
     * connectivity before loading the next one.
     */
    private int isonline = 0;
    /**
     * Set by the survey thread from queue strings and cleared when handled; the handling chain is
     * an if/else, so only the first set flag acts in a pass and the others wait for later passes.
     */
    private volatile boolean controlplay = false, controlplaypause = false, controlpause = false,
            controlnext = false, controlsearch = false, controlprevious = false, controlrandom = false,
            controlrandomforce = false, controllinearforce = false, controlquit = false, controlstop = false;
    /**
     * Regex text of a pending search; while non-null the next selection is a search, whatever
     * command is given, and it is cleared afterwards.
     */
    private volatile String searchthis = null;
    /**
     * Index into the two collection lists; clamped in the constructor and reset to 0 if it passes
     * their count.
     */
    private volatile int musiccollectionnamei;
    /**
     * Folder and file count of the last random pick, plus the number of retries made since the
     * last fresh selection; together they keep a retry after a failed open inside that folder.
     */
    private int eventfinishedfailedcurr, eventfinishedfailedfoldermax, eventfinishedfailedfolder;
    /**
     * First folder index and folder count of the last picked first-level group, and retries made
     * inside it; level1ocount of 0 forces a new group on the next pick.
     */
    private int level1ofirst, level1ocount, level1recount;
    /**
     * optionaudioplayeractive keeps the survey loop running; it is set in the constructor and
     * cleared on quit.
     */
    private volatile boolean optionaudioplayeractive = false, optionaudioplayerrunning = false;
    /**
     * True for random picks, false for linear stepping; toggled or forced by the controlrandom,
     * controlrandomforce and controllinearforce commands.
     */
    public volatile boolean optionaudioplayerrandom = true;
    /**
     * Time in milliseconds when playback was paused, 0 while playing; compared with the
     * musicpausedsincequit preference to end a long pause.
     */
    public volatile long pausedsince = 0;
    /**
     * Persisted history as "#ordner,media" entries, with musicalreadyplayedl counting them;
     * addtoplayed trims it to the musicrandminreplay preference.
     */
    private volatile String musicalreadyplayed = "";
    private volatile int musicalreadyplayedl;
    /**
     * History of [folder, media] pairs; optionaudioplayerplayinglisti is the cursor into it, -1
     * while empty, and random mode walks it on previous and next before picking anything new.
     */
    private volatile ArrayList<int[]> optionaudioplayerplayinglist = new ArrayList<>();
    private volatile int optionaudioplayerplayinglisti = -1;
    /**
     * Number of collections saved in preferences; with 0 the constructor returns and no thread
     * starts.
     */
    private int musiccollectionnamel;
    /**
     * Id passed to every changeBigPicture call; it matches mysurf.myid, which is also 0.
     */
    private int currid = 0;

    /**
     * Parallel lists read from indexed preference keys; the same index gives a collection's name
     * and address.
     */
    private ArrayList<String> musiccollectionname = new ArrayList<>();
    private ArrayList<String> musiccollectionaddress = new ArrayList<>();

    /**
     * Static, so it is shared by every instance and by any code that posts commands; strings are
     * "controlnext", "controlsearch" followed by a regex, and similar. The thread clears it when
     * it starts and when it ends.
     */
    public static final LinkedBlockingQueue<String> musicqueue = new LinkedBlockingQueue<>();

    /**
     * Maps media-session actions to queue strings for the survey thread; the queue has the default
     * unbounded capacity, so put does not wait.
     */
    private final MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();
            try {
                musicqueue.put("controlplay");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            llog.d(TAG, "onPlay()");
        }

        @Override
        public void onPause() {
            super.onPause();
            try {
                musicqueue.put("controlpause");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            llog.d(TAG, "onPause()");
        }

        // Stop posts controlquit, which ends the survey thread and releases the session, not only
        // the current track.
        @Override
        public void onStop() {
            super.onStop();
            llog.d(TAG, "onStop()");
            try {
                musicqueue.put("controlquit");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            llog.d(TAG, "onStop()");
        }

        @Override
        public void onSkipToNext() {
            super.onSkipToNext();
            try {
                musicqueue.put("controlnext");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            llog.d(TAG, "onSkipToNext()");
        }

        // Fast forward and rewind change track like next and previous rather than seeking.
        @Override
        public void onFastForward() {
            super.onFastForward();
            try {
                musicqueue.put("controlnext");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            llog.d(TAG, "onFastForward()");
        }

        @Override
        public void onSkipToPrevious() {
            super.onSkipToPrevious();
            try {
                musicqueue.put("controlprevious");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            llog.d(TAG, "onSkipToPrevious()");
        }

        @Override
        public void onRewind() {
            super.onRewind();
            try {
                musicqueue.put("controlprevious");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            llog.d(TAG, "onRewind()");
        }

        // The requested shuffleMode is only logged; any call toggles random mode.
        @Override
        public void onSetShuffleMode(int shuffleMode) {
            super.onSetShuffleMode(shuffleMode);
            try {
                musicqueue.put("controlrandom");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            llog.d(TAG, "onSetShuffleMode()" + shuffleMode);
        }

    };

    /**
     * Created in the constructor and released by the survey thread on exit.
     */
    private MediaSessionCompat mediaSession;

    /**
     * Regex texts queued while the musicenqueue preference is on; each selection consumes the head
     * entry, found or not, and the list becomes null again once empty.
     */
    public volatile ArrayList<String> searchqueue = null;
    /**
     * True while the survey thread body runs.
     */
    public volatile boolean surveythreadrunning = false;
    //Tread principale


    private final Thread surveythread = new Thread(new Runnable() {
        // Reloads the history, loads a first track, then loops until quit: poll one command, turn
        // it into a flag, act on one flag, or watch mpv events when nothing is pending.
        public void run() {
            surveythreadrunning = true;
            llog.d(TAG, "+++++survey thread starts");
            // Allocated once and reused for every getEvents call during the thread's life.
            ByteBuffer bb = ByteBuffer.allocateDirect(1024 * 55);

            // Rebuilds the history from the persisted string; "#3,7#0,12" gives [3,7] and [0,12]
            // with the cursor ending at 2, so a previous command replays [0,12] and a next command
            // picks a new track.
            musicalreadyplayed = model.preferences.getString("musicalreadyplayed", "");
            musicalreadyplayedl = 0;
            final Pattern p = Pattern.compile("#(\\d+),(\\d+)");
            Matcher m = p.matcher(musicalreadyplayed);
            while (m.find()) {
                int[] idlist = new int[2];
                idlist[0] = Integer.parseInt(m.group(1));
                idlist[1] = Integer.parseInt(m.group(2));
                optionaudioplayerplayinglist.add(idlist);
                if (optionaudioplayerplayinglisti < 0) {
                    optionaudioplayerplayinglisti = 0;
                }
                optionaudioplayerplayinglisti++;
                musicalreadyplayedl++;
            }
            llog.d(TAG, "musicalreadyplayed " + musicalreadyplayedl + " end of last session reloaded");
            // A failed first load leaves needtryplaynext true, and the idle branch retries it on a
            // later pass.
            optionaudioplayerrunning = true;
            boolean needtryplaynext = !playmusicafterloadselection("next", false, false);
            // Minutes of pause before the player quits itself; 0 turns this off.
            int musicpausedsincequit = model.preferences.getInt("musicpausedsincequit", 0);
            pausedsince = 0;
            controlquit = false;
            controlstop = false;
            String playmusic = null;
            int timetosleep = 1000;
            // Drops commands posted before the thread was ready.
            musicqueue.clear();
            while (optionaudioplayeractive) {
                try {
                    // Waits up to timetosleep milliseconds and yields null on timeout.
                    playmusic = musicqueue.poll(timetosleep, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // the longer wait only applies to a single poll
                timetosleep = 1000;

                if (playmusic == null) {
                    // poll timeout
                    if (pausedsince > 0 && musicpausedsincequit > 0 && (System.currentTimeMillis() - pausedsince) > (musicpausedsincequit * 60000L)) {
                        llog.d(TAG, "music player controlquit pausedsince " + musicpausedsincequit);
                        // Android 8 (API 26) and above need startForegroundService to start a
                        // service from the background.
                        Intent startIntent = new Intent("notif9");
                        startIntent.setClass(model.activitycontext, backgroundService.class);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            model.activitycontext.startForegroundService(startIntent);
                        } else {
                            model.activitycontext.startService(startIntent);
                        }
                    }
                } else {
                    // get command
                    llog.d(TAG, "new command received " + playmusic);
                    if (playmusic.equals("controlnext")) {
                        controlnext = true;
                    } else if (playmusic.startsWith("controlsearch")) {
                        controlsearch = true;
                        searchthis = playmusic.substring("controlsearch".length());
                        try {
                            Pattern.compile(searchthis);
                        } catch (PatternSyntaxException e) {
                            // A text that is no regular expression is dropped; the music goes on.
                            llog.d(TAG, "incorrect regular expression " + searchthis);
                            controlsearch = false;
                            searchthis = null;
                        }
                    } else if (playmusic.equals("controlprevious")) {
                        controlprevious = true;
                    } else if (playmusic.equals("controlplaypause")) {
                        controlplaypause = true;
                    } else if (playmusic.equals("controlplay")) {
                        controlplay = true;
                    } else if (playmusic.equals("controlpause")) {
                        controlpause = true;
                    } else if (playmusic.equals("controlvolume")) {
                        int audiovolume = model.preferences.getInt("audiovolume", 100);
                        if (mpvlib != null) {
                            mpvlib.setvolume(audiovolume);
                        } else {
                            llog.d(TAG, "mpvlib null");
                        }
                    } else if (playmusic.equals("controlrandom")) {
                        controlrandom = true;
                    } else if (playmusic.equals("controlrandomforce")) {
                        controlrandomforce = true;
                    } else if (playmusic.equals("controllinearforce")) {
                        controllinearforce = true;
                    } else if (playmusic.equals("controlstop")) {
                        controlstop = true;
                    } else if (playmusic.equals("controlquit")) {
                        llog.d(TAG, "quitting music1 --------------------------------------");
                        controlquit = true;
                    }
                }

                // do command
                if (controlnext) {
                    controlnext = false;
                    needtryplaynext = !playmusicafterloadselection("next", false, false);
                } else if (controlsearch) {
                    controlsearch = false;
                    // Re-read from preferences on each search so a changed setting applies without
                    // restarting the player.
                    model.musicenqueue = model.preferences.getBoolean("musicenqueue", model.musicenqueue);
                    boolean musicenqueue = model.musicenqueue;
                    // In enqueue mode the search is stored and the current track keeps playing;
                    // the search runs when the next track is chosen.
                    if (musicenqueue) {
                        if (searchthis != null) {
                            if (searchqueue == null) {
                                searchqueue = new ArrayList<>();
                            }
                            searchqueue.add(searchthis);
                            searchthis = null;
                        }
                    } else {
                        // The command string is "search", but it is the non-null searchthis that
                        // makes the selection run the search branch.
                        needtryplaynext = !playmusicafterloadselection("search", false, false);
                    }
                } else if (controlprevious) {
                    controlprevious = false;
                    needtryplaynext = !playmusicafterloadselection("previous", false, false);
                } else if (controlplaypause) {
                    controlplaypause = false;

                    // cyclepause toggles the pause state, and ispaused is read right after it to
                    // start or clear the pause timer.
                    if (mpvlib != null) {
                        mpvlib.cyclepause();
                    }
                    if (mpvlib != null && mpvlib.ispaused) {
                        pausedsince = System.currentTimeMillis();
                    } else {
                        pausedsince = 0;
                    }

                } else if (controlplay) {
                    // Handled exactly like controlplaypause: the pause state is toggled and the
                    // timer follows it.
                    controlplay = false;

                    if (mpvlib != null) {
                        mpvlib.cyclepause();
                    }
                    if (mpvlib != null && mpvlib.ispaused) {
                        pausedsince = System.currentTimeMillis();
                    } else {
                        pausedsince = 0;
                    }

                } else if (controlpause) {
                    controlpause = false;
                    if (mpvlib != null) {
                        mpvlib.pause(true);
                    }
                    // The pause timer starts even when no player exists.
                    pausedsince = System.currentTimeMillis();
                } else if (controlrandom) {
                    controlrandom = false;
                    optionaudioplayerrandom = !optionaudioplayerrandom;
                } else if (controlrandomforce) {
                    controlrandomforce = false;
                    optionaudioplayerrandom = true;
                } else if (controllinearforce) {
                    controllinearforce = false;
                    optionaudioplayerrandom = false;
                } else if (controlstop) {
                    // Drops the player but keeps the thread; with mpvlib null the idle branch does
                    // nothing until a next, previous or search command rebuilds it through
                    // playreinit.
                    controlstop = false;
                    if (mpvlib != null) {
                        mpvlib.stop();
                        mpvlib.ispaused = false;
                        pausedsince = 0;
                        mpvlib.streampath = "-";
                        mpvlib.mapmetadata.clear();
                        mpvlib = null;
                    }
                } else if (controlquit) {
                    controlquit = false;
                    // The playmusic preference is saved false before leaving the loop; cleanup
                    // runs after the loop.
                    optionaudioplayeractive = false;
                    model.preferences.edit().putBoolean("playmusic", optionaudioplayeractive).commit();
                    break;
                } else {
                    // Nothing was commanded this pass, so the loop either retries a failed load or
                    // processes mpv events.
                    if (mpvlib != null && !mpvlib.isshutdown) {
                        // With auto quit enabled, a paused player skips event processing
                        // altogether.
                        if (mpvlib.ispaused && pausedsince > 0 && musicpausedsincequit > 0) {
                            // paused, do nothing
                            llog.d(TAG, "music paused don't try to get another one");
                        } else {
                            // not paused
                            if (needtryplaynext) {
                                // A track from an online source is not loaded while offline; the
                                // next poll waits 10 seconds instead of 1.
                                if (isonline != 0 && !Gallery.isConnectedToInternet) {
                                    llog.d(TAG, "no internet wait longer");
                                    timetosleep = 10000;
                                    continue;
                                }
                                needtryplaynext = !playmusicafterloadselection("next", false, false);
                            } else {
                                // Called on each idle pass before the events are fetched into bb.
                                mpvlib.getdemuxercachestate();
                                ArrayList<Integer> events = mpvlib.getEvents(bb);
                                if (events.size() != 0) {
                                    for (int event : events) {
                                        // Checked again for each event because handling an earlier
                                        // event may have loaded another file.
                                        if (mpvlib != null && mpvlib.ispaused == false && !mpvlib.isshutdown) {
                                            if (event == MPVLib.EVENT_LOOK_LAST_PLAYED_POSITION) {
                                                llog.d(TAG, " +++++++ EVENT_LOOK_LAST_PLAYED_POSITION");
                                                // The flag is set only for random picks; a track
                                                // whose duration lies strictly between 1080 and
                                                // 10800 starts at a random sixth, so duration 3600
                                                // with nextInt giving 4 jumps to 2400, and the last
                                                // sixth is never chosen.
                                                if (mpvlib.jumptoposifbigaudiotrack) {
                                                    if (1080 < mpvlib.duration && mpvlib.duration < 60 * 60 * 3) {
                                                        int jumpto = (int) (mpvlib.duration * (Gallery.rand.nextInt(6)) / 6f);
                                                        llog.d(TAG, " been asked to jump to track pos " + jumpto + " / " + mpvlib.duration);
                                                        mpvlib.settimepos(jumpto);
                                                        mpvlib.jumptoposifbigaudiotrack = false;
                                                    }
                                                }
                                            } else if (event == MPVLib.EVENT_END_FILE) {
                                                llog.d(TAG, " +++++++ EVENT_END_FILE");
                                                // A nonzero eventFinishedFailed makes the reload
                                                // repeat lastcommand in retry mode, so a random pick
                                                // stays in the same folder or group; otherwise the
                                                // next track is chosen normally.
                                                if (mpvlib.eventFinishedFailed > 0) {
                                                    mpvlib.eventFinishedFailed = 0;
                                                    llog.d(TAG, " +++++++ EVENT_END_FILE eventFinishedFailed redo " + lastcommand);
                                                    needtryplaynext = !playmusicafterloadselection(lastcommand, false, true);
                                                } else {
                                                    needtryplaynext = !playmusicafterloadselection("next", false, false);
                                                }
                                                // The rest of this event batch is dropped once a new
                                                // file has been requested.
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Cleanup mirrors the quit branch so the player is also shut down when the loop ends
            // because optionaudioplayeractive was cleared elsewhere.
            surveythreadrunning = false;
            llog.d(TAG, "-----------survey thread exited");
            controlstop = false;
            controlquit = false;
            llog.d(TAG, "quitting music2");
            optionaudioplayeractive = false;
            model.preferences.edit().putBoolean("playmusic", optionaudioplayeractive).commit();
            if (mediaSession != null) {
                mediaSession.release();
                mediaSession = null;
            }
            playstop();
            bb.clear();
            musicqueue.clear();
        }
    });

    /**
     * Builds a private Gallery and surf, reads collection settings from preferences, and only when
     * a usable collection exists opens the database and media session and starts the survey
     * thread; otherwise it returns early and the object stays inert.
     */
    public ThreadMusic(Context _activitycontext) {

        model = new Gallery(null);
        mysurf = new Surf();
        mysurf.myid = 0;
        currid = 0;
        model.surf.add(mysurf);
        model.activitycontext = _activitycontext;

        llog.d(TAG, "+++++++++++++++++++++++ ThreadMusic");
        model.preferences = PreferenceManager.getDefaultSharedPreferences(model.activitycontext);

        // With no saved collection the constructor returns before any session or thread is
        // created.
        musiccollectionnamel = model.preferences.getInt("musiccollectionnamel", 0);

        if (musiccollectionnamel <= 0) {
            return;
        }
        // The cache root defaults to "/storage/dummy" when unset; each working folder is that root
        // plus a fixed suffix from Gallery.
        model.dossiercache = model.preferences.getString("dossiercache", "/storage/dummy");

        model.dossierscreenshot = model.dossiercache + Gallery.staticdossierscreenshot;
        model.dossierdessin = model.dossiercache + Gallery.staticdossierdessin;
        model.dossiercollections = model.dossiercache + Gallery.staticdossiercollections;
        model.dossierconfig = model.dossiercache + Gallery.staticdossierconfig;
        model.dossierbitmaptemp = model.dossiercache + Gallery.staticdossierbitmaptemp;
        model.dossierminiature = model.dossiercache + Gallery.staticdossierminiature;

        model.internalStorageDir = model.preferences.getString("internalStorageDir", "/storage/dummy");

        model.videoaudioweightrootmaxprobaref = model.preferences.getFloat("videoaudioweightrootmaxprobaref", model.videoaudioweightrootmaxprobaref);

        musiccollectionnamei = model.preferences.getInt("musiccollectionnamei", 0);
        // Collections are stored under indexed keys, so a count of 2 reads "musiccollectionname0"
        // and "musiccollectionname1"; a missing key adds null.
        for (int i = 0; i < musiccollectionnamel; i++) {
            musiccollectionname.add(model.preferences.getString("musiccollectionname" + i, null));
            musiccollectionaddress.add(model.preferences.getString("musiccollectionaddress" + i, null));
        }

        // An index past the end is clamped to the last collection; a stored negative index stops
        // construction.
        if (musiccollectionnamei >= musiccollectionnamel) {
            musiccollectionnamei = musiccollectionnamel - 1;
        }
        if (musiccollectionnamei < 0) {
            llog.d(TAG, "please create a music collection first");
            return;
        }

        // fallbackToDestructiveMigration makes Room rebuild the tables, losing their rows, when
        // the schema version changes without a migration.
        model.db = Room.databaseBuilder(_activitycontext,
                AppDatabase.class, "database-name").fallbackToDestructiveMigration().build();
        llog.d(TAG,"playing collection " + musiccollectionname.get(musiccollectionnamei) + " " + model.dossiercollections);

        // Must be true before the thread starts, or its loop would exit at once.
        if (!optionaudioplayeractive) {
            optionaudioplayeractive = true;
        }
        // The actions listed in the playback state tell media controllers which buttons to offer;
        // each of them reaches the callback above.
        if (mediaSession == null) {
            mediaSession = new MediaSessionCompat(_activitycontext, model.activitycontext.getPackageName());
            mediaSession.setCallback(mMediaSessionCallback);
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);
            mediaSession.setActive(true);
            PlaybackStateCompat state = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY |
                            PlaybackStateCompat.ACTION_PLAY_PAUSE |
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                            PlaybackStateCompat.ACTION_FAST_FORWARD |
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                            PlaybackStateCompat.ACTION_REWIND |
                            PlaybackStateCompat.ACTION_PAUSE |
                            PlaybackStateCompat.ACTION_STOP |
                            PlaybackStateCompat.ACTION_SET_SHUFFLE_MODE).build();
            mediaSession.setPlaybackState(state);
        }
        // A Thread object can be started only once, so the running flag guards against a second
        // start.
        if (!surveythreadrunning) {
            llog.d(TAG, "starting surveythread");
            surveythread.start();
        } else {
            llog.d(TAG, "surveythread already running");
        }
    }

    /**
     * Reports not paused while no player exists.
     */
    public boolean ispaused() {
        if (mpvlib != null) {
            return mpvlib.ispaused;
        } else {
            return false;
        }
    }

    /**
     * Slashes in the metadata name are replaced with spaces; null is returned when no player
     * exists or the name is empty.
     */
    public String getmetadataToPrettyName() {
        if (mpvlib != null) {
            String metadataToPrettyName = mpvlib.metadataToPrettyName.replace('/', ' ');
            if (metadataToPrettyName.length() > 0) {
                return metadataToPrettyName;
            }
        }
        return null;
    }

    /**
     * Returns the stream path, URL-decoded when Gallery.couldBeOnline accepts it, so "a%20b.mp3"
     * becomes "a b.mp3", followed directly by the metadata name when one exists; after a stop the
     * path is "-".
     */
    public String getname() {

        if (mpvlib != null) {
            String name = mpvlib.streampath;
            if (Gallery.couldBeOnline(name)) {
                try {
                    name = URLDecoder.decode(mpvlib.streampath, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            String metadataToPrettyName = mpvlib.metadataToPrettyName;
            if (metadataToPrettyName.length() > 0) {
                return name + metadataToPrettyName;
            }
            return name;
        }
        return null;
    }

    /**
     * Creates and configures the player only when none exists; every option is set before init()
     * and the property observers are registered after it.
     */
    private void playreinit() {
        if (mpvlib == null) {
            mpvlib = new MPVLib(19);
            mpvlib.setOptionString("ao", "opensles");
            mpvlib.setOptionString("eof", "yes");
            mpvlib.setOptionString("sub", "no");
            mpvlib.setOptionString("video", "no");
            mpvlib.setOptionString("cache", "yes");
            mpvlib.setOptionString("vo", "gpu");
            mpvlib.setOptionString("gpu-context", "android");
            mpvlib.setOptionString("opengl-es", "yes");
            mpvlib.setOptionString("hwdec", "no");
            mpvlib.setOptionString("input-default-bindings", "yes");
            mpvlib.setOptionString("save-position-on-quit", "no");
            mpvlib.setOptionString("force-window","no");
            // The saved volume wins, and the player's own volume field is only the default.
            int audiovolume = model.preferences.getInt("audiovolume", (int) mpvlib.volume);
            mpvlib.setOptionString("volume", String.valueOf(audiovolume));

            mpvlib.init();

            mpvlib.observeProperty("time-pos", MPVLib.mpvFormat.MPV_FORMAT_INT64);
            mpvlib.observeProperty("duration", MPVLib.mpvFormat.MPV_FORMAT_INT64);
            mpvlib.observeProperty("pause", MPVLib.mpvFormat.MPV_FORMAT_FLAG);
            mpvlib.observeProperty("track-list", MPVLib.mpvFormat.MPV_FORMAT_STRING);
            mpvlib.observeProperty("playlist-pos", MPVLib.mpvFormat.MPV_FORMAT_STRING);
            mpvlib.observeProperty("playlist-count", MPVLib.mpvFormat.MPV_FORMAT_STRING);
            mpvlib.observeProperty("volume", MPVLib.mpvFormat.MPV_FORMAT_STRING);
            mpvlib.observeProperty("metadata", MPVLib.mpvFormat.MPV_FORMAT_STRING);
            mpvlib.observeProperty("stream-path", MPVLib.mpvFormat.MPV_FORMAT_STRING);

        }
    }

    /**
     * Same reset as the controlstop branch, used at thread exit.
     */
    private void playstop() {

        if (mpvlib != null) {
            mpvlib.stop();
            mpvlib.ispaused = false;
            pausedsince = 0;
            mpvlib.streampath = "-";
            mpvlib.mapmetadata.clear();
            mpvlib = null;
        }
    }

    /**
     * Chooses the next track for commande ("next", "previous" or "search") and passes it to
     * mpvlib.loadfile with append; returns true once a file is loaded and false when no collection
     * exists, the collection cannot be loaded or no address results. A true eventFinishedFailed
     * marks a retry after a failed open and keeps the retry counters instead of resetting them.
     */
    private boolean playmusicafterloadselection(String commande, boolean append, boolean eventFinishedFailed) {
        if (!eventFinishedFailed) {
            eventfinishedfailedcurr = 0;
            level1ocount = 0;
            level1recount = 0;
        } else {
            eventfinishedfailedcurr++;
        }

        // The first call builds the player; later calls only clear the previous track's state on
        // the existing one.
        if (mpvlib == null) {
            playreinit();
        } else {
            mpvlib.ispaused = false;
            pausedsince = 0;
            mpvlib.streampath = "-";
            mpvlib.mapmetadata.clear();
        }
        boolean playstartedgotsomething = false;

        boolean filedefound = false;
        // With no collection the thread is told to quit and nothing is loaded.
        if (musiccollectionnamel == 0) {
            llog.d(TAG, "pmalc musiccollectionname == null");
            controlquit = true;
            return false;
        }
        if (musiccollectionnamei >= musiccollectionnamel) {
            musiccollectionnamei = 0;
        }
        // The collection is loaded lazily on the first selection; an error result or zero folders
        // also make the thread quit.
        if (model.folderCount <= 0) {
            model.collections.add(new Collection(musiccollectionaddress.get(musiccollectionnamei), musiccollectionname.get(musiccollectionnamei), model));
            int result = model.collectionsToDisplay(musiccollectionaddress.get(musiccollectionnamei), 0);
            if (result < 0 || model.folderCount <= 0) {
                llog.d(TAG, "pmalc collection == null " + musiccollectionaddress.get(musiccollectionnamei) + " i " + musiccollectionnamei);
                controlquit = true;
                return false;
            }
        }

        // Cleared for every selection; only the random-pick paths set it again.
        mpvlib.jumptoposifbigaudiotrack = false;
        // A pending search outranks both the mode and the command; an unmatched search leaves
        // nothing chosen, so the fallback pick below runs.
        if (searchthis != null) {
            llog.d(TAG, "pmalc play search music <" + searchthis + ">");
            Pattern p = Pattern.compile(searchthis, Pattern.CASE_INSENSITIVE);
            int[] found = model.findFolder(p, mysurf.ordnerIndex, mysurf.mediaIndex);
            if (found[0] != -1) {

                // change bigpicture
                model.changeBigPicture(currid, found[0], 0, found[1], 0, true, true);
                // Only a found track is appended to the history.
                addtoplayed(mysurf.ordnerIndex, mysurf.mediaIndex);
                llog.d(TAG, "pmalc found " + mysurf.mediaIndexAddress);
                playstartedgotsomething = true;
            } else {
                llog.d(TAG, "pmalc did not find it");
            }
            searchthis = null;
        } else if (optionaudioplayerrandom) {

            // With 5 entries and the cursor at 4, previous moves to 3 and replays that entry; next
            // then returns to 4, and another next finds no forward entry and picks a new track.
            // Replays do not extend the history.
            int i = optionaudioplayerplayinglist.size();
            // At cursor 0 previous has nothing to step back to, so no track is chosen here and the
            // fallback random pick below runs.
            if (commande.equals("previous") && i > 1) {
                if (optionaudioplayerplayinglisti - 1 < 0 || optionaudioplayerplayinglisti - 1 >= i) {
                    //no
                } else {
                    optionaudioplayerplayinglisti--;
                    int[] idlist = optionaudioplayerplayinglist.get(optionaudioplayerplayinglisti);
                    model.changeBigPicture(currid, idlist[0], 0, idlist[1], 0, true, true);
                    llog.d(TAG, "pmalc play random previous " + mysurf.mediaIndexAddress);
                    playstartedgotsomething = true;
                }
            } else {
                if (i > 1 && optionaudioplayerplayinglisti >= 0 && optionaudioplayerplayinglisti < i - 1) {
                    optionaudioplayerplayinglisti++;
                    int[] idlist = optionaudioplayerplayinglist.get(optionaudioplayerplayinglisti);
                    model.changeBigPicture(currid, idlist[0], 0, idlist[1], 0, true, true);
                    llog.d(TAG, "pmalc play random next " + mysurf.mediaIndexAddress);
                    playstartedgotsomething = true;
                } else {
                    // memory list empty or forward size reached
                    if (searchqueue != null) {
                        if (searchqueue.size() > 0) {
                            searchthis = searchqueue.get(0);
                            llog.d(TAG, "pmalc play search music <" + searchthis + ">");
                            Pattern p = Pattern.compile(searchthis, Pattern.CASE_INSENSITIVE);
                            int[] found = model.findFolder(p, mysurf.ordnerIndex, mysurf.mediaIndex);
                            if (found[0] != -1) {
                                // change bigpicture
                                model.changeBigPicture(currid, found[0], 0, found[1], 0, true, true);
                                addtoplayed(mysurf.ordnerIndex, mysurf.mediaIndex);
                                llog.d(TAG, "pmalc found " + mysurf.mediaIndexAddress);
                                playstartedgotsomething = true;
                            } else {
                                llog.d(TAG, "pmalc did not find it");
                            }
                            searchthis = null;
                            searchqueue.remove(0);
                            if (searchqueue.size() <= 0) {
                                searchqueue = null;
                            }
                        } else {
                            searchqueue = null;
                        }
                    } else {

                        // Weighting settings are re-read on each pick so preference changes apply
                        // to the next track.
                        model.videoaudioweightroot1 = model.preferences.getBoolean("videoaudioweightroot1", model.videoaudioweightroot1);
                        model.videoaudioweightlevel1 = model.preferences.getBoolean("videoaudioweightlevel1", model.videoaudioweightlevel1);
                        model.musicrandminreplay = model.preferences.getInt("musicrandminreplay", model.musicrandminreplay);
                        model.videoaudioweightrootmaxproba = model.preferences.getFloat("videoaudioweightrootmaxproba", model.videoaudioweightrootmaxproba);

                        int ordner = 0, media = -1;
                        int retryloop = 0;
                        int musicrandommaxpickupalreadyplayedretryf;
                        // Ends on the first accepted file, after 200 iterations, or after five
                        // retry rounds.
                        for (musicrandommaxpickupalreadyplayedretryf = 0; musicrandommaxpickupalreadyplayedretryf < musicRandomMaxPickup && !filedefound && retryloop < 5; musicrandommaxpickupalreadyplayedretryf++) {

                            // number of files in the picked folder, -1 until known
                            int mediacount = -1;
                            // Retry mode: reuse the folder of the last pick while the retry count
                            // stays under 1.25 times its file count; media -1 makes the code below
                            // pick a file inside it.
                            if (eventFinishedFailed && eventfinishedfailedcurr<musicRandomFailedFolderMaxX*eventfinishedfailedfoldermax && model.folderCount > 0 && eventfinishedfailedfolder>=0 && eventfinishedfailedfolder<model.folderCount) {
                                // eventFinishedFailed : go back to previous iter (OPENING a music link)
                                ordner = eventfinishedfailedfolder;
                                media = -1; //forces next loop
                                llog.d(TAG, "pmalc eventfinishedfailed try again folder " + ordner + " "+eventfinishedfailedcurr+"<1.25*"+eventfinishedfailedfoldermax);

                            } else if (!model.videoaudioweightroot1 && model.videoaudioweightlevel1 && model.folderCount > 0) {
                                // A new group is chosen unless this is a retry with a known group
                                // and fewer than 200 retries inside it.
                                if ( !eventFinishedFailed || level1recount>=level1recountmax || level1ocount<=0) {
                                    // level1
                                    int rootcount = model.getFolderFileCount(0);
                                    ArrayList<Integer> level1 = model.getOrdnersFirstLevel();
                                    // The list is treated as ascending start indices of groups,
                                    // with entry 0 as the root group, so level1s counts the groups
                                    // below root.
                                    int level1s = level1.size() - 1;
                                    // extracting 0th first level folder out of level1s+1 first levels folder
                                    int rootmaxaudiotosample = rootcount + level1s;
                                    float rootratioactual = ((float) rootcount) / ((float) rootmaxaudiotosample);
                                    // The reference ratio is saved only when it moves by more than
                                    // 0.01, which limits preference writes.
                                    if (rootratioactual < model.videoaudioweightrootmaxprobaref - 0.01f || rootratioactual > model.videoaudioweightrootmaxprobaref + 0.01f) {
                                        model.preferences.edit().putFloat("videoaudioweightrootmaxprobaref", rootratioactual).apply();
                                        model.videoaudioweightrootmaxprobaref = rootratioactual;
                                    }
                                    // Root is capped at videoaudioweightrootmaxproba; with 30 root
                                    // files, 3 groups and a cap of 0.5, target = 60, each group
                                    // weighs (60 − 30) / 3 = 10, the range becomes 60, and root
                                    // keeps half the draws.
                                    if (model.videoaudioweightrootmaxproba > 0 && rootratioactual > model.videoaudioweightrootmaxproba) {
                                        // we got too much root files, let's extract more from first level
                                        float targetcount = ((float) rootcount) / model.videoaudioweightrootmaxproba;
                                        float level1weight = (targetcount - rootcount) / level1s;
                                        rootmaxaudiotosample = (int) (level1s * level1weight) + rootcount;
                                        llog.d(TAG, "pmalc " + rootratioactual + " > " + model.videoaudioweightrootmaxproba + " : " + rootcount + " + " + level1s + " * " + level1weight);
                                    }
                                    media = Gallery.rand.nextInt(rootmaxaudiotosample);
                                    if (media < rootcount) {
                                        // stay in root
                                        level1ocount = 0; //force next level1 pick up
                                        ordner = 0;
                                        mediacount = rootcount;
                                    } else {
                                        // go to first level
                                        int fi = level1.size();
                                        // Groups 1 to level1s are equally likely; a group spans
                                        // from its start index to the next start or folderCount,
                                        // so starts [0, 5, 9] with 12 folders give group 2 the
                                        // folders 9 to 11.
                                        int level1i = Gallery.rand.nextInt(level1s) + 1;
                                        int firstlevel1pos = level1.get(level1i);
                                        int lastlevel1pos;
                                        if (level1i == fi - 1) {
                                            lastlevel1pos = model.folderCount;
                                        } else {
                                            lastlevel1pos = level1.get(level1i + 1);
                                        }

                                        int count = lastlevel1pos - firstlevel1pos;

                                        level1ofirst = firstlevel1pos;
                                        level1ocount = count;

                                        int fp = Gallery.rand.nextInt(count) + firstlevel1pos;
                                        ordner = fp;
                                        // media -1 makes the code below pick a random file in the
                                        // chosen folder.
                                        media = -1; // force to next folder next loop

                                    }
                                } else {
                                    // eventFinishedFailed & level1
                                    ordner = Gallery.rand.nextInt(level1ocount) + level1ofirst;
                                    llog.d(TAG, "pmalc eventfinishedfailed level1recount " + level1recount + " try again folder " + level1ofirst + "<=" + ordner + "<=+" + level1ocount );
                                    level1recount++;
                                    media = -1; //forces next loop


                                }
                            } else if (!model.videoaudioweightroot1 && model.folderCount > 0) {
                                // not level 1 but weight root

                                int rootcount = model.getFolderFileCount(0);
                                // Without groups, each non-root folder weighs one unit; the ratio
                                // and cap work as in the branch above.
                                int level1s = model.folderCount - 1;
                                // extracting 0th first level folder out of level1s+1 first levels folder
                                int rootmaxaudiotosample = rootcount + level1s;
                                float rootratioactual = ((float) rootcount) / ((float) rootmaxaudiotosample);
                                if (rootratioactual < model.videoaudioweightrootmaxprobaref - 0.01f || rootratioactual > model.videoaudioweightrootmaxprobaref + 0.01f) {
                                    model.preferences.edit().putFloat("videoaudioweightrootmaxprobaref", rootratioactual).apply();
                                    model.videoaudioweightrootmaxprobaref = rootratioactual;
                                }
                                if (model.videoaudioweightrootmaxproba > 0 && rootratioactual > model.videoaudioweightrootmaxproba) {
                                    // we got too much root files, let's extract more from first level
                                    float targetcount = ((float) rootcount) / model.videoaudioweightrootmaxproba;
                                    float level1weight = (targetcount - rootcount) / level1s;
                                    rootmaxaudiotosample = (int) (level1s * level1weight) + rootcount;
                                }
                                media = Gallery.rand.nextInt(rootmaxaudiotosample);
                                if (media < rootcount) {
                                    // stay in root
                                    ordner = 0;
                                    mediacount = rootcount;
                                } else {
                                    // go randomly below
                                    ordner = Gallery.rand.nextInt(level1s) + 1;
                                    media = -1;
                                }


                            } else if (model.videoaudioweightlevel1 && model.folderCount > 0) {
                                // weight level1
                                if ( !eventFinishedFailed || level1recount>=level1recountmax || level1ocount<=0) {
                                    // level1
                                    ArrayList<Integer> level1 = model.getOrdnersFirstLevel();
                                    int fi = level1.size();
                                    int level1i = Gallery.rand.nextInt(fi);
                                    int firstlevel1pos = level1.get(level1i);
                                    int lastlevel1pos;
                                    if (level1i == fi - 1) {
                                        lastlevel1pos = model.folderCount;
                                    } else {
                                        lastlevel1pos = level1.get(level1i + 1);
                                    }

                                    int count = lastlevel1pos - firstlevel1pos;

                                    level1ofirst = firstlevel1pos;
                                    level1ocount = count;

                                    int fp = Gallery.rand.nextInt(count) + firstlevel1pos;
                                    ordner = fp;
                                    media = -1;

                                } else {
                                    // eventFinishedFailed & level1
                                    ordner = Gallery.rand.nextInt(level1ocount) + level1ofirst;
                                    llog.d(TAG, "pmalc eventfinishedfailed level1recount "+level1recount+" try again folder "+level1ofirst+"<="+ordner+"<=+"+level1ocount);
                                    level1recount++;
                                    media = -1; //forces next loop

                                }
                            } else {
                                // No weighting: every folder is equally likely.
                                ordner = Gallery.rand.nextInt(model.folderCount);
                                media = -1;
                            }

                            if (ordner != -1) {
                                if (media == -1) {
                                    // A folder with no files leaves media at -1, so this iteration
                                    // picks nothing.
                                    mediacount = model.getFolderFileCount(ordner);
                                    if (mediacount <= 0) {
                                        llog.d(TAG, "pmalc getFolderFileCount 0 for " + ordner);
                                    } else {
                                        media = Gallery.rand.nextInt(mediacount);
                                    }
                                }
                                if (media != -1) {
                                    // Remembered so a failed open can retry inside this folder.
                                    eventfinishedfailedfolder=ordner;
                                    eventfinishedfailedfoldermax=mediacount;
                                    // change bigpicture

                                    model.changeBigPicture(currid, ordner, 0, media, 0, true, true);

                                    boolean allreadysaid = false;
                                    int imax = optionaudioplayerplayinglist.size();
                                    int scan = imax - 1;
                                    // Recent replays are rejected with high probability: the
                                    // newest matching entry among the last musicrandminreplay + 1
                                    // is found and the file is accepted with probability (distance
                                    // / musicrandminreplay)^8, so with 50 a file played 25 picks
                                    // ago passes 0.5^8 ≈ 0.4% of the time and one 45 picks ago
                                    // about 43%.
                                    if (model.musicrandminreplay > 0) {

                                        int scanend = imax - 1 - model.musicrandminreplay;
                                        while (scan >= scanend && scan >= 0 && musicrandommaxpickupalreadyplayedretryf < musicRandomMaxPickupAlreadyPlayedRetry) {
                                            int[] idlist = optionaudioplayerplayinglist.get(scan);
                                            if (idlist[0] == mysurf.ordnerIndex && idlist[1] == mysurf.mediaIndex) {
                                                int in=(imax - scan);
                                                float proba=((float)(in))/model.musicrandminreplay;
                                                proba=proba*proba*proba*proba*proba*proba*proba*proba;
                                                float randl = Gallery.rand.nextFloat();
                                                if (randl< proba) {
                                                    llog.d(TAG, "pmalc " + musicrandommaxpickupalreadyplayedretryf + " already played " + idlist[0] + "," + idlist[1] + " stillaccept " + randl + "/" + proba + " alreadyplayed at pos " + (imax - scan) + " / " + model.musicrandminreplay);
                                                } else {
                                                    allreadysaid = true;

                                                    llog.d(TAG, "pmalc " + musicrandommaxpickupalreadyplayedretryf + " already played " + idlist[0] + "," + idlist[1] + " refused " + randl + "/" + proba + " alreadyplayed at pos " + (imax - scan) + " / " + model.musicrandminreplay);
                                                }
                                                break;
                                            }
                                            scan--;
                                        }
                                    }
                                    // Retry round: after 150 iterations the group is dropped,
                                    // retry mode ends and the counter restarts.
                                    if (musicrandommaxpickupalreadyplayedretryf >= musicRandomMaxPickupAlreadyPlayedRetry) {
                                        retryloop++;
                                        llog.d(TAG, "pmalc " + musicrandommaxpickupalreadyplayedretryf + " too much change level 1 folder ireloop " + retryloop + "/5");
                                        level1ocount = 0; //forces next level1 folder pickup
                                        level1recount=0;
                                        eventFinishedFailed=false;
                                        musicrandommaxpickupalreadyplayedretryf = 0;
                                    } else if (!allreadysaid && Media.typeAcceptedForMusic(mysurf.mediaIndexAddress)) {
                                        addtoplayed(mysurf.ordnerIndex, mysurf.mediaIndex);
                                        mpvlib.jumptoposifbigaudiotrack = true;
                                        llog.d(TAG, "pmalc play random next " + mysurf.mediaIndexAddress);
                                        playstartedgotsomething = true;
                                        filedefound = true;
                                        eventFinishedFailed=false;
                                    } else {
                                        if (!allreadysaid) llog.d(TAG, "pmalc play random next refused typeAcceptedForMusic " + mysurf.mediaIndexAddress);
                                        // A refused or unplayable file switches the following
                                        // iterations to retry mode, so they stay in the same
                                        // folder or group until the limits above are reached.
                                        eventFinishedFailed=true;
                                        eventfinishedfailedcurr++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (commande.equals("previous")) {
            // Linear previous repeats changeBigPicture with a last argument of -1 up to 100 times
            // until mysurf holds a type accepted for music; linear moves do not add to the
            // history.
            int i = 0;
            while (i < 100 && !playstartedgotsomething) {
                model.changeBigPicture(currid, -1, 0, -1, -1, true, true);
                if (Media.typeAcceptedForMusic(mysurf.mediaIndexAddress)) {
                    playstartedgotsomething = true;
                }
                i++;
            }
            llog.d(TAG, "pmalc play linear previous " + mysurf.mediaIndexAddress);
        } else if (searchqueue != null) {
            if (searchqueue.size() > 0) {
                searchthis = searchqueue.get(0);
                llog.d(TAG, "pmalc play search music <" + searchthis + ">");
                Pattern p = Pattern.compile(searchthis, Pattern.CASE_INSENSITIVE);
                int[] found = model.findFolder(p, mysurf.ordnerIndex, mysurf.mediaIndex);
                if (found[0] != -1) {
                    // change bigpicture
                    model.changeBigPicture(currid, found[0], 0, found[1], 0, true, true);
                    addtoplayed(mysurf.ordnerIndex, mysurf.mediaIndex);
                    llog.d(TAG, "pmalc found " + mysurf.mediaIndexAddress);
                    playstartedgotsomething = true;
                } else {
                    llog.d(TAG, "pmalc did not find it");
                }
                searchthis = null;
                searchqueue.remove(0);
                if (searchqueue.size() <= 0) {
                    searchqueue = null;
                }
            } else {
                searchqueue = null;
            }
        } else if (commande.equals("next")) {
            // Linear next works like linear previous with a last argument of 1; a "search" command
            // that reaches linear mode without any search matches no branch and falls through to
            // the fallback pick.
            int i = 0;
            while (i < 100 && !playstartedgotsomething) {
                model.changeBigPicture(currid, -1, 0, -1, 1, true, true);
                if (Media.typeAcceptedForMusic(mysurf.mediaIndexAddress)) {
                    playstartedgotsomething = true;
                }
                i++;
            }
            llog.d(TAG, "pmalc play linear next " + mysurf.mediaIndexAddress);

        }
        // Fallback: up to five random folders, taking a random file from the first non-empty one
        // without type or replay checks, and recording it in the history.
        if (!playstartedgotsomething) {
            int i = 0;
            while (i < 5 && !playstartedgotsomething) {
                llog.d(TAG, "pmalc ERRORSHOULDNTHAPPEN !gotsomething " + i + " error !gotsomething play " + optionaudioplayerplayinglist.size() + " / " + model.folderCount + " " + mysurf.ordnerIndex + " " + mysurf.mediaIndex);
                int ordner = Gallery.rand.nextInt(model.folderCount);
                int auto = model.getFolderFileCount(ordner);
                if (auto <= 0) {
                    llog.d(TAG, "pmalc ERRORSHOULDNTHAPPEN !gotsomething getFolderFileCount 0 for " + ordner);
                } else {
                    eventfinishedfailedfolder=ordner;
                    eventfinishedfailedfoldermax=auto;
                    auto = Gallery.rand.nextInt(auto);
                    // change bigpicture
                    model.changeBigPicture(currid, ordner, 0, auto, 0, true, true);
                    addtoplayed(mysurf.ordnerIndex, mysurf.mediaIndex);
                    playstartedgotsomething = true;
                    mpvlib.jumptoposifbigaudiotrack = true;
                    llog.d(TAG, "pmalc ERRORSHOULDNTHAPPEN !gotsomething play random next " + mysurf.mediaIndexAddress);
                }
                i++;
            }
        }
        // Without an address nothing is loaded; the caller keeps needtryplaynext set and tries
        // again on a later pass.
        if (mysurf.mediaIndexAddress==null) {
            llog.d(TAG, "pmalc ERRORSHOULDNTHAPPEN error null play " + optionaudioplayerplayinglist.size() + " / " + model.folderCount + " " + mysurf.ordnerIndex + " " + mysurf.mediaIndex);
            return false;
        }

        isonline = model.getMediaIsOnline(mysurf.ordnerIndex, mysurf.mediaIndex);
        llog.d(TAG, "pmalc " + mysurf.ordnerIndex + ", " + mysurf.mediaIndex + " : play " + optionaudioplayerplayinglist.size() + " / " + model.folderCount + " " + mysurf.mediaIndexAddress);

        // lastcommand is updated only after a file has been handed to the player.
        mpvlib.loadfile(mysurf.mediaIndexAddress, append);
        lastcommand = commande;

        return true;
    }

    /**
     * Appends the pair to the in-memory history, moves the cursor to it, and keeps the persisted
     * string limited to the last musicrandminreplay entries.
     */
    private void addtoplayed(int ordnerIndex, int mediaIndex) {
        // Set to the index the new entry gets, so history navigation continues from the newest
        // track.
        optionaudioplayerplayinglisti = optionaudioplayerplayinglist.size();
        int[] idlist = new int[2];
        idlist[0] = ordnerIndex;
        idlist[1] = mediaIndex;
        optionaudioplayerplayinglist.add(idlist);

        model.musicrandminreplay = model.preferences.getInt("musicrandminreplay",model.musicrandminreplay);
        // With musicrandminreplay at 3, "#1,1#1,2#1,3" plus "#1,4" holds 4 entries, and the loop
        // cuts up to the second '#' to keep "#1,2#1,3#1,4"; with the setting at 0, a non-empty
        // string is trimmed to "" and then nothing more is appended.
        if (model.musicrandminreplay > 0 || musicalreadyplayedl > model.musicrandminreplay) {
            musicalreadyplayed = musicalreadyplayed + "#" + ordnerIndex + "," + mediaIndex;
            musicalreadyplayedl++;
            int idx = 0;
            while (musicalreadyplayedl > model.musicrandminreplay) {
                idx = musicalreadyplayed.indexOf("#");
                if (idx < 0) {
                    musicalreadyplayed = "";
                    musicalreadyplayedl = 0;
                    break;
                } else {
                    // Searching from position 1 skips the leading '#', so the substring starts at
                    // the second entry.
                    idx = musicalreadyplayed.indexOf("#", 1);
                    if (idx < 0) {
                        musicalreadyplayed = "";
                        musicalreadyplayedl = 0;
                        break;
                    }
                    musicalreadyplayed = musicalreadyplayed.substring(idx);
                    musicalreadyplayedl--;
                }
            }
            model.preferences.edit().putString("musicalreadyplayed",musicalreadyplayed).apply();
        }

        // At debug level 1 or more, the played-count display runs for the current track, and first
        // for every persisted entry while Gallery.oo is null.
        if (Gallery.debugi >= 1) {
            if (Gallery.oo == null) {
                llog.d(TAG, "oo null");
                String musicalreadyplayed = model.preferences.getString("musicalreadyplayed", "");
                final Pattern p = Pattern.compile("#(\\d+),(\\d+)");
                Matcher m = p.matcher(musicalreadyplayed);
                while (m.find()) {
                    int ordner = Integer.parseInt(m.group(1));
                    int media = Integer.parseInt(m.group(2));
                    model.displayPlayedCount(model.dossierminiature, ordner, media, null);
                }
            }
            model.displayPlayedCount(model.dossierminiature, mysurf.ordnerIndex, mysurf.mediaIndex, mysurf.mediaIndexAddress);
        }
    }

}

/*
 * Hosts one panel ("surf") of the shared Gallery view model. It inflates a layout holding a video
 * SurfaceView and a translucent overlay SurfaceView, and places it at the surf's stored position
 * and size. Surface callbacks connect the video surface to the surf's mpvlib and the overlay
 * surface to Libextractor. Touches are turned into String[] commands (fragment id, verb, optional
 * coordinates) and queued on the browser or video command queue, chosen by the surf's type.
 * onCreate must read "myid" from the arguments before onCreateView indexes model.surf with it.
 * onDestroy releases the surfaces and callbacks but leaves mpvlib in place.
 */
package la.daube.photochiotte;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

public class FragmentBrowserNative extends Fragment {

    /**
     * Log tag passed to every llog.d call in this class.
     */
    private static final String TAG = "YYYfbv";

    // we need to keep track of the Id of this fragment, to know with widget of the Gui we should update
    public int myid = -1;

    // The model of this fragment, which contain all the data
    private Gallery model;

    // My Surf, my corresponding Surf in the shared model
    private Surf mysurf = null;


    /**
     * Only "param1" and "param2" are stored here, and nothing in this class reads them. The caller
     * must also put an int "myid" into the arguments, or onCreate keeps -1 and onCreateView
     * returns no view.
     */
    public static FragmentBrowserNative newInstance(String param1, String param2) {
        llog.d(TAG, "newInstance()");
        FragmentBrowserNative fragment = new FragmentBrowserNative();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Nothing is added to the bundle, because the per-panel state lives in the activity-scoped
     * Gallery model, not in the fragment.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        llog.d(TAG, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
    }

    // the main activity of the app will precise the id of the fragment so we know, with the model, where to draw each component of the fragment
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // we need to record the id of this instance of the fragment class
        Bundle parms = this.getArguments();
        if (parms != null) {
            // Falls back to -1 when the key is absent, and -1 later fails the bounds check in
            // onCreateView.
            this.myid = parms.getInt("myid", -1);
        }

        llog.d(TAG, this.myid + " onCreate()");

        // Scoping the provider to the activity gives every fragment of the activity the same
        // Gallery instance, which is how they share the surf list and the command queues.
        model = new ViewModelProvider(requireActivity()).get(Gallery.class);
        // if this is the first surf (surfzappernumber == 0), it becomes the currently selected fragment
        if (model.surfzappernumber == 0) {model.currentselectedfragment = this.myid;}

    }


    @Override
    public void onResume() {
        super.onResume();
        llog.d(TAG, this.myid + " onResume()");
    }


    @Override
    public void onStart() {
        super.onStart();
        llog.d(TAG, this.myid + " onStart()");
    }


    @Override
    public void onPause() {
        super.onPause();
        llog.d(TAG, this.myid + " onPause()");

        //store the info which can change in overlay in shared preferences, in case we restart the app and need to put it again as it was before
        SharedPreferences.Editor editor = model.preferences.edit();
        editor.putInt("thumbsize", model.thumbsize);
        editor.putInt("miniaturevideo", model.miniaturevideo);
        editor.commit();

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        llog.d(TAG, this.myid + " onDestroy()");
        // Each surface is released, its callback is removed, and then its holder field is nulled.
        // Callbacks that are no longer registered are not called for this fragment's surf after it
        // is gone, and the null holders tell other code the views are gone.
        if (mysurf != null) {
            if (mysurf.mpvSurfaceHolder != null) {
                Surface my_surface = mysurf.mpvSurfaceHolder.getSurface();
                if ((my_surface != null) && (my_surface.isValid())) {
                    my_surface.release();
                }
                if (mycallbackmpv != null) {mysurf.mpvSurfaceHolder.removeCallback(mycallbackmpv);}
                mysurf.mpvSurfaceHolder = null;
            }
            if (mysurf.browserSurfaceHolder != null) {
                Surface my_surface = mysurf.browserSurfaceHolder.getSurface();
                if ((my_surface != null) && (my_surface.isValid())) {
                    my_surface.release();
                }
                if (mycallback != null) {mysurf.browserSurfaceHolder.removeCallback(mycallback);}
                mysurf.browserSurfaceHolder = null;
            }
            // do not set mpvlib=null in case we're rotating screen
            llog.d(TAG, this.myid + " onDestroy() do not set mpvlib=null in case we're rotating screen");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        llog.d(TAG, this.myid + " onCreateView()");

        // A missing or out-of-range id yields a null view, so the fragment shows nothing instead
        // of throwing on model.surf.get.
        if (this.myid >= model.surf.size() || this.myid < 0) {
            llog.d(TAG, "error myid " + this.myid + " surfsize " + model.surf.size());
            return null;
        }

        // mysurf is the same object held in the model's list, so every field written through it is
        // seen by any other code holding that surf.
        mysurf = model.surf.get(this.myid);


        mysurf.fragmentView = inflater.inflate(R.layout.fragment_browser, container, false);
        // The panel is placed absolutely at the surf's myx/myy, with width and height from
        // mywidth/myheight. The surfaces inside size themselves from this layout.
        mysurf.fragmentView.setX(model.surf.get(myid).myx);
        mysurf.fragmentView.setY(model.surf.get(myid).myy);
        ViewGroup.LayoutParams lp = mysurf.fragmentView.getLayoutParams();
        lp.width = model.surf.get(myid).mywidth;
        lp.height = model.surf.get(myid).myheight;
        mysurf.fragmentView.setLayoutParams(lp);

        mysurf.mpvSurfaceView = mysurf.fragmentView.findViewById(R.id.mpvSurface);
        mysurf.mpvSurfaceHolder = mysurf.mpvSurfaceView.getHolder();
        // The video surface reports create, change and destroy events to mycallbackmpv, which
        // attaches and detaches mpvlib.
        mysurf.mpvSurfaceHolder.addCallback(mycallbackmpv);

        mysurf.browserSurfaceView = mysurf.fragmentView.findViewById(R.id.browserSurface);
        // setZOrderMediaOverlay places the overlay surface above the video surface. When
        // optionhidesurface is set this call is skipped.
        if (!model.optionhidesurface) {mysurf.browserSurfaceView.setZOrderMediaOverlay(true);}
        mysurf.browserSurfaceHolder = mysurf.browserSurfaceView.getHolder();
        // A translucent format lets the video underneath show through wherever the overlay leaves
        // pixels transparent.
        mysurf.browserSurfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
        mysurf.browserSurfaceHolder.addCallback(mycallback);

        // Touches anywhere on the panel go to ontouchlistener, which records the gesture and
        // queues commands.
        mysurf.fragmentView.setOnTouchListener(ontouchlistener);

        return mysurf.fragmentView;
    }


    /**
     * delay is in milliseconds. With 0 the toggle runs at once on the calling thread. Otherwise it
     * is posted to fragmentView's message queue, so fragmentView must already exist. force is
     * passed on, but showoverlayinfosub2 toggles whatever its value.
     */
    public void showoverlayinfo(final boolean force, final int delay) {
        llog.d(TAG, "showoverlayinfo " + force + " " + delay);
        if (delay == 0) {
            showoverlayinfosub2(force);
        }
        else {
            mysurf.fragmentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showoverlayinfosub2(force);
                }
            }, delay);
        }
    }


    // toggles the overlay surface between visible and gone
    private void showoverlayinfosub2(boolean force) {
        llog.d(TAG, "showoverlayinfosub2");
        // Returns quietly when no view has been created yet, e.g. a delayed post that fires after
        // onDestroy nulled nothing but the view was never built.
        if (mysurf == null || mysurf.browserSurfaceView == null) {return;}

        if (mysurf.browserSurfaceView.getVisibility() == View.GONE) {
            model.message("showoverlayinfosub2 videoShowOverlay GONE -> VISIBLE");
            mysurf.browserSurfaceView.setVisibility(View.VISIBLE);
        }
        else {
            model.message("showoverlayinfosub2 videoShowOverlay VISIBLE -> GONE");
            mysurf.browserSurfaceView.setVisibility(View.GONE);
        }

    }

    /**
     * Video panels with videoShowOverlay: a GONE overlay becomes VISIBLE, and a VISIBLE one is
     * hidden only when force is true. Video panels without it: the overlay is hidden. Any other
     * type: the overlay is only ever made visible.
     */
    private void showoverlayinfosub(boolean force) {
        if (mysurf == null || mysurf.browserSurfaceView == null) {return;}

        if (mysurf.fragmenttype == Surf.FRAGMENT_TYPE_VIDEO) {

            if (mysurf.videoShowOverlay) {
                if (mysurf.browserSurfaceView.getVisibility() == View.GONE) {
                    llog.d(TAG, "showoverlayinfosub FRAGMENT_TYPE_VIDEO videoShowOverlay GONE -> VISIBLE");
                    mysurf.browserSurfaceView.setVisibility(View.VISIBLE);
                    return;
                }
                else {
                    if (force) {
                        llog.d(TAG, "showoverlayinfosub FRAGMENT_TYPE_VIDEO videoShowOverlay VISIBLE -> GONE force");
                        mysurf.browserSurfaceView.setVisibility(View.GONE);
                        return;
                    }
                }
            }
            else {
                if (mysurf.browserSurfaceView.getVisibility() != View.GONE) {
                    llog.d(TAG, "showoverlayinfosub FRAGMENT_TYPE_VIDEO !videoShowOverlay !GONE -> GONE");
                    mysurf.browserSurfaceView.setVisibility(View.GONE);
                    return;
                }
            }

        } else {
            if (mysurf.browserSurfaceView.getVisibility() == View.GONE) {
                llog.d(TAG, "showoverlayinfosub !FRAGMENT_TYPE_VIDEO GONE -> VISIBLE");
                mysurf.browserSurfaceView.setVisibility(View.VISIBLE);
            }
        }
    }


    // fits the video surface to the video aspect and user zoom, centered in the surf, or fills the whole surf if maxout
    public void resizevideoframe(boolean maxout) {

        // Sizes below 4 pixels are treated as not yet laid out, and nothing is changed.
        if (mysurf == null || mysurf.mywidth < 4 || mysurf.myheight < 4) {return;}

        int buffwidth = 0;
        int buffheight = 0;
        int buffx = 0;
        int buffy = 0;

        if (maxout) {
            buffwidth = mysurf.mywidth;
            buffheight = mysurf.myheight;
            buffx = 0;
            buffy = 0;
        }
        else {
            // The fitted size needs mpvlib's aspect and zoom, so it only applies to video panels
            // with a player.
            if (mysurf.fragmenttype != Surf.FRAGMENT_TYPE_VIDEO || mysurf.mpvlib == null) {return;}
            double videoaspect = mysurf.mpvlib.videoaspect;
            double screenaspect = (double)mysurf.mywidth / (double)mysurf.myheight;
            // videozoom is an exponent of two: 0 gives 1x, 1 gives 2x, -1 gives 0.5x.
            double userzoom = Math.pow(2, mysurf.mpvlib.videozoom);

            // A video narrower than the panel is fitted to the height. Example: panel 1000x500
            // (aspect 2.0), video aspect 1.5, zoom 1 gives 750x500, and then x=(1000-750)/2=125,
            // y=0. Otherwise it is fitted to the width: panel 800x800, aspect 16/9 gives 800x450,
            // y=175.
            if (videoaspect < screenaspect) {
                buffwidth = (int)Math.round( ((double)mysurf.myheight) * videoaspect * userzoom);
                buffheight = (int)Math.round( ((double)mysurf.myheight) * userzoom);
                llog.d(TAG, "+++++++++++++++++++++++++++++++++++++++resizevideoframe " + videoaspect + " " + screenaspect + " " + userzoom + " " + buffwidth + "x" + buffheight);
            }
            else {
                buffwidth = (int)Math.round( ((double)mysurf.mywidth) * userzoom);
                buffheight = (int)Math.round( ((((double)mysurf.mywidth) * userzoom) / videoaspect));
                llog.d(TAG, "+++++++++++++++++++++++++++++++++++++++resizevideoframe " + videoaspect + " " + screenaspect + " " + userzoom + " " + buffwidth + "x" + buffheight);
            }

            // Each axis is clamped to the panel on its own and then floored at 4. So with zoom 2
            // in the first example, 1500x1000 becomes 1000x500.
            if (buffwidth > mysurf.mywidth) {buffwidth = mysurf.mywidth;}
            if (buffheight > mysurf.myheight) {buffheight = mysurf.myheight;}
            if (buffwidth < 4) {buffwidth = 4;}
            if (buffheight < 4) {buffheight = 4;}

            // After clamping, the free space is never negative, so x and y are always within the
            // panel.
            buffx = Math.round(((float)(mysurf.mywidth - buffwidth) / 2f));
            buffy = Math.round(((float)(mysurf.myheight - buffheight) / 2f));

        }

        if (mysurf.mpvSurfaceView != null) {

            ViewGroup.LayoutParams lp = mysurf.mpvSurfaceView.getLayoutParams();
            lp.width = buffwidth;
            lp.height = buffheight;
            mysurf.mpvSurfaceView.setLayoutParams(lp);
            mysurf.mpvSurfaceView.setX(buffx);
            mysurf.mpvSurfaceView.setY(buffy);
            // The overlay gets a layout pass too, so it is redrawn over the moved video surface.
            mysurf.mpvSurfaceView.requestLayout();

            if (mysurf.browserSurfaceView != null) {
                mysurf.browserSurfaceView.requestLayout();
                llog.d(TAG, "++++++++++++++++++++++++++++++++++++++++++++++++resizevideoframe success " + maxout + " " + buffx + "," + buffy + " " + buffwidth + "x" + buffheight);
            }
        }
    }


    // computes the sizes of the graph, settings and invisible touch areas from the surf size
    private void setallthepaints() {
        // Graph and settings widths come from the model but are capped at 20% of the panel width,
        // except on watches. Example: mywidth 1000 with GraphWidth 300 gives 200.
        mysurf.GraphWidth = model.GraphWidth;
        if (mysurf.GraphWidth > mysurf.mywidth * 0.2f && ! model.iswatch) {mysurf.GraphWidth = (int)(mysurf.mywidth * 0.2f);}
        mysurf.SettingsWidth = model.SettingsWidth;
        if (mysurf.SettingsWidth > mysurf.mywidth * 0.2f && ! model.iswatch) {mysurf.SettingsWidth = (int)(mysurf.mywidth * 0.2f);}
        // The settings zone spans from mywidth-SettingsWidth to the right edge and from the top to
        // GenericCaseH.
        mysurf.SettingsXmin = mysurf.mywidth - mysurf.SettingsWidth;
        mysurf.SettingsYmax = model.GenericCaseH;
        // The invisible touch zones are squares of side 1.5*GenericCaseH. Example: GenericCaseH
        // 100 gives 150, so "previous" lies below x 150, "next" starts at mywidth-150, both start
        // at myheight-150, and the option zone is the top-left 150x150 square.
        mysurf.CaseInvisibleW = (int) (model.GenericCaseH * 1.5f);
        mysurf.CaseInvisiblePrecXmax = mysurf.CaseInvisibleW;
        mysurf.CaseInvisibleSuivXmin = mysurf.mywidth - mysurf.CaseInvisibleW;
        mysurf.CaseInvisiblePrecSuivYmin = mysurf.myheight - mysurf.CaseInvisibleW;
        mysurf.CaseInvisibleOptionXmax = mysurf.CaseInvisibleW;
        mysurf.CaseInvisibleOptionYmax = mysurf.CaseInvisibleW;
    }


    // Here are all the callbacks concerning the surfaceviews that will be drawn into

    private final SurfaceHolder.Callback mycallbackmpv = new SurfaceHolder.Callback() {
        // Called when the video surface exists. It attaches the surface to mpvlib, if one is
        // present, and turns video, default audio and subtitles back on.
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            llog.d(TAG, myid + " mpv surface surfaceCreated() " + mysurf.mywidth + "x" + mysurf.myheight);
            // The holder is stored again because onDestroy nulls this field.
            mysurf.mpvSurfaceHolder = holder;

            // setSizeFromLayout makes the surface buffer follow the view's layout size instead of
            // a fixed size.
            if (mysurf.mpvSurfaceHolder != null) {mysurf.mpvSurfaceHolder.setSizeFromLayout();}
            mysurf.foldoptions();

            if (mysurf.mpvlib != null) {
                // mpvlib can outlive the fragment, since onDestroy keeps it. A recreated surface
                // is reattached here and playback resumes with track 1 for video and subtitles.
                mysurf.mpvlib.attachSurface(mysurf.mpvSurfaceHolder.getSurface());


                // The frame size is set from the panel before the aspect check, so the check
                // compares the video with the panel size.
                mysurf.mpvlib.framewidth = mysurf.mywidth;
                mysurf.mpvlib.frameheight = mysurf.myheight;
                mysurf.mpvlib.aspectCheckIfVideoOrScreen();

                mysurf.mpvlib.pause(false);
                mysurf.mpvlib.setvid(1);
                // only restore the default audio track if the user did not mute it
                if (! model.videomute) {mysurf.mpvlib.setaiddefault();}
                mysurf.mpvlib.setsid(1);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            llog.d(TAG, myid + " mpv surface surfaceChanged() " + width + "x" + height);
            if (mysurf.mpvlib != null) {
                // The new buffer size is passed to mpv as a "WxH" string, e.g. "1280x720".
                mysurf.mpvlib.setProperty("android-surface-size", width + "x" + height);
                mysurf.mpvlib.framewidth = width;
                mysurf.mpvlib.frameheight = height;
                // A resize command is queued only when the aspect check reports a change, the
                // videoaaspectresize option is on and eventFatalNoVideo is 0.
                boolean changed = mysurf.mpvlib.aspectCheckIfVideoOrScreen();
                if (model.videoaaspectresize && changed) {
                    if (mysurf.mpvlib != null && mysurf.mpvlib.eventFatalNoVideo == 0) {
                        llog.d(TAG, myid + " mpv surface asked videoaaspectresize");
                        sendcommandtothread(new String[]{String.valueOf(myid), "videoaaspectresize"});
                    }
                }
            }

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (mysurf.mpvlib == null) {
                llog.d(TAG, myid + " mpv surface surfaceDestroyed() mysurf.mpvlib=null");
            }
            else {
                llog.d(TAG, myid + " mpv surface surfaceDestroyed() videoaskclose=" + mysurf.mpvlib.videoaskclose);
                // When videoaskclose is set, the player is left as it is here. Otherwise playback
                // is paused and the tracks are cleared before the surface is detached.
                if (!mysurf.mpvlib.videoaskclose) {
                    // not asked to close: just stop playing and release the surface
                    mysurf.mpvlib.pause(true);
                    mysurf.mpvlib.setvid(0);
                    mysurf.mpvlib.setaid(0);
                    mysurf.mpvlib.setsid(0);
                    mysurf.mpvlib.detachSurface();
                }
            }
        }
    };

    // overlay surface, on top of the mpv surface view (its format is set to translucent)
    private final SurfaceHolder.Callback mycallback = new SurfaceHolder.Callback() {
        // The overlay surface is handed to Libextractor, which draws into it. foldoptions runs on
        // each creation, as it does for the video surface.
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            llog.d(TAG, myid + " brw surface surfaceCreated()");
            Libextractor.attachSurface(holder.getSurface());
            mysurf.foldoptions();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            llog.d(TAG, myid + " brw surface surfacechanged() : " + width + "x" + height + " mywidth " + mysurf.mywidth + "x" + mysurf.myheight + " ScreenWidth " + mysurf.ScreenWidth + "x" + mysurf.ScreenHeight + " bigScreenWidth " + model.bigScreenWidth + "x" + model.bigScreenHeight);

            // A buffer size differing from the panel size is only logged, and the buffer is
            // resized to the reported width and height below.
            if (width != mysurf.mywidth || height != mysurf.myheight) {
                llog.d(TAG, myid + " brw surfacechanged() : different sizes need to modify surface !");
            }

            // ScreenWidth/ScreenHeight follow the panel size from here. onTouch ignores events
            // while either is below 4.
            if (mysurf.mywidth != mysurf.ScreenWidth || mysurf.myheight != mysurf.ScreenHeight) {
                llog.d(TAG, myid + " brw surfacechanged() different size from beforee " + width + " " + height);
                mysurf.ScreenWidth = mysurf.mywidth;
                mysurf.ScreenHeight = mysurf.myheight;
            }

            // The order matters: the touch zones are recomputed, the stop and destroyed flags are
            // cleared so drawing may resume, the native buffer is resized, and then a
            // dontmissupdate command is queued for this panel.
            setallthepaints();
            mysurf.mysurfacestopdrawing = false;
            mysurf.mysurfaceisdestroyed = false;

            Libextractor.resizeSurface(width, height);
            sendcommandtothread(new String[]{String.valueOf(myid), "dontmissupdate"});

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            llog.d(TAG, myid + " brw surface surfaceDestroyed()");

            // wait until the current drawing is finished before releasing the surface
            mysurf.mysurfacestopdrawing = true;
            // The loop sleeps in 10 ms steps with no timeout, so this callback does not return
            // until surfaceIsCurrentlyDrawing is cleared. An interrupt is only printed, and the
            // wait continues.
            while (mysurf.surfaceIsCurrentlyDrawing) {
                try {Thread.sleep(10); } catch (InterruptedException e) {e.printStackTrace();}}
            mysurf.mysurfaceisdestroyed = true;

            // Detached only after drawing has stopped, so the native side is not left holding a
            // surface that is being destroyed.
            Libextractor.detachSurface();
        }
    };


    /**
     * The listener's fields keep gesture state between events. Initial positions are taken at the
     * first finger down and the current positions on each move or up, before a command is queued.
     */
    private final View.OnTouchListener ontouchlistener = new View.OnTouchListener() {


        private final long minmovingtime = 250;
        private long timetouchdown = System.currentTimeMillis();
        private long lasttime = System.currentTimeMillis();
        // pointerids holds pointer ids in the order fingers went down, and -99 marks an empty
        // slot. Slot 0 is the first finger and slot 1 the second.
        private final int nbremaxptr = 20; // if you have more ptr than that, we're gonna fail !
                                        // pointerids[0] is the first touch action
                                        // pointerids[1] is the second pointer pressed while the first one is still down
        private final int[] pointerids = new int[nbremaxptr];

        float pos0ix = 0; //position where ptr 0 started touching screen
        float pos0iy = 0;
        float pos0fx = 0; //current position of pointer 0
        float pos0fy = 0;
        float pos1ix = 0;
        float pos1iy = 0;
        float pos1fx = 0;
        float pos1fy = 0;
        float deltagrabsplit;
        float delta10ix = 0;
        float delta10iy = 0;
        float delta10isqr = 0;
        float bpxi = 0; // browser position when the touch started
        float bpyi = 0;
        float bpxmax = 0;
        float bpymax = 0;
        float bscalei = 0;
        float bpany = 0;
        float bpanx = 0;
        float thumbsizei = 0;
        float bscalecx = 0;
        float bscalecy = 0;
        float posmix = 0;
        float posmiy = 0;
        float optionsbase = 0;
        private int maxpointerdown = 0; //how many pointers were down during the gesture

        private boolean thumbsizechanged = false;
        private boolean wemoved = false;
        private boolean wetouchedbigimage = false;
        private boolean westartedtouchingnavigationbars = false; //did we start touching one of the big transparent navigation bars ?
        private boolean wetouchednavigationbars = false;
        private boolean wetouchedmenuascenseur = false;
        private boolean wetouchedresizesurf = false;
        private boolean wepinched = false;


        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Any touch makes this panel the selected one, before the size check below.
            model.currentselectedfragment = myid;

            // Events are dropped until the overlay's surfaceChanged has set a usable
            // ScreenWidth/ScreenHeight.
            if (mysurf.ScreenWidth < 4 || mysurf.ScreenHeight < 4) { return true;}

            int primarypointer;
            // ACTION_MASK strips the pointer-index bits, so POINTER_DOWN/UP match for any finger.
            int action = (event.getAction() & MotionEvent.ACTION_MASK);
            int actionidx = event.getActionIndex(); //which pointer index is going through this action ?
            int pid = event.getPointerId(actionidx);
            int pcount = event.getPointerCount();
            // Tracks the most fingers seen in the gesture. ACTION_DOWN then resets it to 0, so for
            // a one-finger tap the UP event brings it to 1, and a second finger's POINTER_DOWN
            // brings it to 2.
            if (pcount > maxpointerdown) {maxpointerdown = pcount;}

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    // touching the screen during a slideshow delays the next change
                    if (mysurf.fragmenttype == Surf.FRAGMENT_TYPE_BROWSER) {
                        // Touching during an active slideshow restarts its timer, but only when a
                        // change time has already been recorded.
                        if (mysurf.optiondiaporamaactive && mysurf.diaporamalastchange > 0) {
                            mysurf.diaporamalastchange = System.currentTimeMillis();
                        }
                    }

                    // reset index
                    for (int i = 0; i < nbremaxptr; i++) {pointerids[i] = -99;}
                    pointerids[0] = pid;
                    int idxx = event.findPointerIndex(pid);
                    pos0ix = event.getX(idxx); //where is ptr0 touching screen ?
                    pos0iy = event.getY(idxx);
                    // The browser position at touch-down is the baseline for moves.
                    bpxi = mysurf.bpx; // where was the browser position ? We will move related to that position
                    bpyi = mysurf.bpy;

                    // Gesture flags are cleared for every new first touch, so nothing carries over
                    // from the previous gesture.
                    wemoved = false;
                    wepinched = false;
                    maxpointerdown = 0;
                    lasttime = System.currentTimeMillis();
                    timetouchdown = System.currentTimeMillis();
                    return true;

                case MotionEvent.ACTION_POINTER_DOWN:
                    // Only the second finger of a gesture is recorded. A third finger raises
                    // maxpointerdown to 3, so it is never a pinch.
                    if (maxpointerdown == 2 && pointerids[1] == -99) {
                        primarypointer = event.findPointerIndex(pointerids[0]);
                        if (primarypointer != -1) { // means pid0 is still pressed on the screen
                            pointerids[1] = pid;
                            int idx1 = event.findPointerIndex(pid);
                            pos1ix = event.getX(idx1);
                            pos1iy = event.getY(idx1);
                            // On a big browser image, a move command is queued first, with the
                            // first finger's current position as its end.
                            if (mysurf.fragmenttype == Surf.FRAGMENT_TYPE_BROWSER && wetouchedbigimage) {
                                pos0fx = event.getX(primarypointer);
                                pos0fy = event.getY(primarypointer);
                                sendcommandtothread(new String[] {String.valueOf(myid), "move"});
                            }
                            // The first finger's start is re-based to where it is now, so the
                            // pinch measures from the moment both fingers are down.
                            pos0ix = event.getX(primarypointer);
                            pos0iy = event.getY(primarypointer);
                        }
                    }
                    wemoved = false;
                    wepinched = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // PINCH for rescale, at most every 30 ms
                    long currenttime = System.currentTimeMillis();
                    // Moves are handled at most every 30 ms, and not at all while a panel resize
                    // is being touched.
                    if (currenttime - lasttime > 30 && ! wetouchedresizesurf) {
                        primarypointer = event.findPointerIndex(pointerids[0]);
                        if (primarypointer != -1) {
                            pos0fx = event.getX(primarypointer);
                            pos0fy = event.getY(primarypointer);
                            // A rescale is queued only while exactly two fingers are down and no
                            // more than two were ever down in this gesture.
                            if (pcount == 2 && maxpointerdown == 2) {
                                int secondpointer = event.findPointerIndex(pointerids[1]);
                                if (secondpointer != -1) {
                                    pos1fx = event.getX(secondpointer);
                                    pos1fy = event.getY(secondpointer);
                                    wepinched = true;
                                    sendcommandtothread(new String[] {String.valueOf(myid), "rescale"});
                                }
                            }
                            lasttime = currenttime;
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    // A touch held longer than 250 ms counts as moved, even if the finger stayed
                    // still.
                    if (System.currentTimeMillis() - timetouchdown > minmovingtime) {wemoved = true;}

                    // A one-finger gesture ends with a next command carrying the lift position,
                    // e.g. {"0","next","512.0","300.0"}.
                    if (maxpointerdown == 1) {
                        primarypointer = event.findPointerIndex(pointerids[0]); //did the first pointer leave ?
                        if (primarypointer != -1 && pid == pointerids[0]) {
                            pos0fx = event.getX(primarypointer);
                            pos0fy = event.getY(primarypointer);
                            sendcommandtothread(new String[] {String.valueOf(myid), "next", String.valueOf(pos0fx), String.valueOf(pos0fy)});
                        }
                    }
                    break;

                // Lifting one finger changes nothing. pointerids[1] stays set until the next
                // ACTION_DOWN, so a finger put down again in the same gesture is not recorded.
                case MotionEvent.ACTION_POINTER_UP:
                    break;

                default:
                    llog.d(TAG, "on ordonne autre");
                    break;
            }
            // Returning true consumes every event, which keeps the rest of the gesture coming to
            // this listener.
            return true;
        }

    };

    /**
     * Commands go to the browser or the video queue by panel type, with the panel id as element 0.
     * put may block, and if interrupted the command is dropped after the stack trace is printed.
     */
    private void sendcommandtothread(String[] commande) {
        if (mysurf.fragmenttype == Surf.FRAGMENT_TYPE_BROWSER) {
            try {model.commandethreadbrowser.put(commande);} catch (InterruptedException e) {e.printStackTrace();}
        }
        else if (mysurf.fragmenttype == Surf.FRAGMENT_TYPE_VIDEO) {
            try {model.commandethreadvideo.put(commande);} catch (InterruptedException e) {e.printStackTrace();}
        }
        else {
            llog.d(TAG, "error surf is neither browser nor video " + mysurf.fragmenttype);
        }
    }


    public interface OnFragmentInteractionListener {
        Integer onFragmentInteraction(Uri uri);
    }

    public OnFragmentInteractionListener fragmentlistener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // When the activity does not implement the interface, the listener stays null and this is
        // only logged.
        if (context instanceof OnFragmentInteractionListener) {
            fragmentlistener = (OnFragmentInteractionListener) context;
        } else {
            llog.d(TAG, context + " must implement OnFragmentInteractionListener");
        }
    }


}

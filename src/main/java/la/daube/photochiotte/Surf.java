/*
 * Holds the shared state of one screen area as plain public fields. The fragment writes its place,
 * size and surfaces here; ThreadBigPicture loads the current file into bitmapcache with the surf's
 * filter; ThreadDrawing reads the layers, brush limits and menu geometry and writes back the menu
 * totals and gesture modes. Fields that another thread reads are volatile. A drawing thread sets
 * surfaceIsCurrentlyDrawing for as long as it holds the surface canvas.
 */
package la.daube.photochiotte;

import android.graphics.Bitmap;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The state of one fragment's area of the screen: where it is, what it shows, its surfaces and the
 * flags its fragment and worker threads share.
 */
public class Surf {

    /**
     * Shares Gallery's constant so that both classes compare fragmenttype against the same value.
     */
    public static final int FRAGMENT_TYPE_BROWSER = Gallery.FRAGMENT_TYPE_BROWSER;
    public static final int FRAGMENT_TYPE_VIDEO = 3;

    public volatile int fragmenttype = 0;
    public int myid = 0;

    // the current file of the folder model
    public volatile int ordnerIndex = 0;
    public volatile int mediaIndex = 0;
    public volatile String mediaIndexAddress = null;
    /**
     * Set by ThreadBigPicture to the mediaIndex whose picture it last put in bitmapcache; -1 until
     * one has loaded.
     */
    public volatile int bigimagecurrentlydisplayed = -1;

    // the custom filter slots, in parallel; filter joins the active ones with commas
    public final String[] filterprint = {"custom filter 1", "custom filter 2", "custom filter 3", "custom filter 4"};
    public final String[] filterlist = {"", "", "", ""};
    private static final String FILTERINFO = "filters of the video library, comma separated, e.g. hflip,negate";
    public final String[] filterinfo = {FILTERINFO, FILTERINFO, FILTERINFO, FILTERINFO};
    public final boolean[] filteractive = {false, false, false, false};
    public int filterlastselected = 0;
    /**
     * Passed as it stands to Libextractor.filterbitmap each time the big picture is reloaded.
     */
    public volatile String filter = null;

    // pictures by file path; ThreadBigPicture puts them in
    final ConcurrentHashMap<String, Bitmap> bitmapcache = new ConcurrentHashMap<>();

    public float myx = 0;
    public float myy = 0;
    public int mywidth = 0;
    public int myheight = 0;
    public volatile int ScreenWidth = 0;
    public volatile int ScreenHeight = 0;

    public View fragmentView = null;
    public SurfaceView mpvSurfaceView = null;
    public volatile SurfaceHolder mpvSurfaceHolder = null;
    public SurfaceView browserSurfaceView = null;
    public volatile SurfaceHolder browserSurfaceHolder = null;
    public volatile MPVLib mpvlib = null;
    public boolean videoShowOverlay = false;

    public int GraphWidth = 0;
    public int SettingsWidth = 0;
    public int SettingsXmin = 0;
    public volatile float SettingsYmin = 0;
    public volatile float SettingsYmax = 0;
    public int CaseInvisibleW = 0;
    public int CaseInvisiblePrecXmax = 0;
    public int CaseInvisibleSuivXmin = 0;
    public int CaseInvisiblePrecSuivYmin = 0;
    public int CaseInvisibleOptionXmax = 0;
    public int CaseInvisibleOptionYmax = 0;
    public volatile boolean OptionMenuShown = false;

    /**
     * ThreadDrawing.show draws nothing while either of these two flags is set.
     */
    public volatile boolean mysurfacestopdrawing = false;
    public volatile boolean mysurfaceisdestroyed = false;
    /**
     * Set true just before the canvas is locked and cleared in a finally block, so it is false
     * again even when the draw returns early.
     */
    public volatile boolean surfaceIsCurrentlyDrawing = false;

    public volatile boolean putbigpictureinmemory = false;
    public volatile boolean redrawsplitviewbitmap = false;
    public volatile boolean centeronscreen = false;
    public boolean showfoldernamesforce = false;
    public volatile int zoomFitMode = 0;
    public volatile int zoomComicMode = 0;
    public boolean optiondiaporamaactive = false;
    public long diaporamalastchange = 0;
    public float bpx = 0;
    public float bpy = 0;
    // the drawing's grid step
    public volatile float gridalignd = 0;

    // the drawing: its surface, its layers, the gesture modes of its draw menu (top left box) and
    // the brush
    public SurfaceView drawingSurfaceView = null;
    public volatile SurfaceHolder drawingSurfaceHolder = null;
    /**
     * Copy-on-write, so the drawing thread can iterate the layers while another thread adds one.
     */
    public final List<Couche> listecouche = new CopyOnWriteArrayList<>();
    public volatile float drawmenutotalw = 0;
    public volatile float drawmenutotalh = 0;
    public volatile float drawmovemenusizeyi = 0;
    public volatile boolean drawmovezoom = false;
    public volatile boolean drawmoveresize = false;
    public volatile boolean drawmovemenusize = false;
    public volatile boolean drawmenusize = false;
    /**
     * Above 0 while the colour item is picked, and then a touch outside the draw menu takes the
     * pixel under the finger as the brush colour.
     */
    public volatile int pickacolor = 0;
    public volatile int selectedtrace = 0;
    public volatile float selectedtraceresizeratio = 1;
    public volatile boolean styluspalmrejection = false;
    public volatile boolean onlymouseup = false;
    /**
     * A stroke's width is min + (max - min) × pressure, with pressure clamped to 0..1; pressure
     * 0.5 gives 2 + 10 × 0.5 = 7.
     */
    public volatile float drawtracecurrsizemin = 2;
    public volatile float drawtracecurrsizemax = 12;

    // the rows of the bounce hit game's menu that are open
    public boolean gamehitshowfriction = false;
    public boolean gamehitshowtempscalcul = false;
    public boolean gamehitshowbums = false;
    public boolean gamehitshowattir = false;

    public boolean isincache(String file) {
        return file != null && bitmapcache.containsKey(file);
    }

    public Bitmap getcachedbitmap(String file) {
        return file == null ? null : bitmapcache.get(file);
    }

    public void foldoptions() {
        OptionMenuShown = false;
    }
}

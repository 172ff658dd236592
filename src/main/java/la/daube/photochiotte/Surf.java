package la.daube.photochiotte;

import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

/**
 * The state of one fragment's area of the screen: where it is, what it shows, its surfaces and the
 * flags its fragment and worker threads share.
 */
public class Surf {

    public static final int FRAGMENT_TYPE_BROWSER = Gallery.FRAGMENT_TYPE_BROWSER;
    public static final int FRAGMENT_TYPE_VIDEO = 3;

    public volatile int fragmenttype = 0;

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
    public int SettingsYmax = 0;
    public int CaseInvisibleW = 0;
    public int CaseInvisiblePrecXmax = 0;
    public int CaseInvisibleSuivXmin = 0;
    public int CaseInvisiblePrecSuivYmin = 0;
    public int CaseInvisibleOptionXmax = 0;
    public int CaseInvisibleOptionYmax = 0;
    public volatile boolean OptionMenuShown = false;

    public volatile boolean mysurfacestopdrawing = false;
    public volatile boolean mysurfaceisdestroyed = false;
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

    public void foldoptions() {
        OptionMenuShown = false;
    }
}

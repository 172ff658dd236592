/*
 * Runs a live wallpaper that, while visible and about every drawspeed milliseconds, picks a random
 * catalogued image and places it at a random spot over what earlier passes left, so a collage
 * builds up. onCreateEngine loads settings and sizes into fields every engine shares; each
 * engine's drawRunner moves the work to a worker thread that calls drawlockscreen and/or
 * drawwallpaper. Both decode through getthefullbitmap and, when no base exists yet, lay down a
 * blurred base from that image. The wallpaper path paints the surface directly, the lock screen
 * path paints an off-screen bitmap that WallpaperManager installs. Surface and visibility
 * callbacks restart, delay or stop the cycle.
 */
package la.daube.photochiotte;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import androidx.room.Room;

import java.io.IOException;
import java.util.Random;

public class MyWallpaperservice extends WallpaperService {
    private static final String TAG = "YYYwallpaper";
    /**
     * Preference keys are built from these prefixes: the bare prefix is the on/off flag, prefix +
     * "l" the cached image count and prefix + "w"/"h" a stored screen size.
     */
    private static final String wallpaperprefixe = "wallpaperimg";
    private static final String lockscreenprefixe = "lockscreenimg";
    private AppDatabase db;
    private Context context;


    private SharedPreferences sharedpref;
    private WallpaperManager wallpaperManager;
    private int drawspeed; // temp en mS
    private boolean touchenabled;
    private boolean cleareachtime;
    /**
     * Sizes and maxwh belong to the service, so every engine shares them and the latest
     * onSurfaceChanged of any engine sets them; volatile because the main thread writes them while
     * worker threads read them.
     */
    private volatile int lockscreenw = 500;
    private volatile int lockscreenh = 500;
    private volatile int wallpaperw = 500;
    private volatile int wallpaperh = 500;
    private volatile int maxwh = 500;
    /**
     * Starts 1,000,000 ms in the past so, for any drawspeed under 1000 s, the first visibility
     * change already finds the delay spent and posts the first pass at once.
     */
    private volatile long lastupdate = System.currentTimeMillis()-1000000L;
    /**
     * Fractions of the screen box an image may fill; getthefullbitmap draws a random scale between
     * them for each image.
     */
    private float imageratioscreenmin;
    private float imageratioscreenmax;
    private Random random = new Random();

    @Override
    public WallpaperService.Engine onCreateEngine() {
        Log.d(TAG, "onCreateEngine");
        context = getBaseContext();
        sharedpref = PreferenceManager.getDefaultSharedPreferences(context);
        drawspeed = 1000*Integer.parseInt(sharedpref.getString("drawspeed", "5"));
        touchenabled = sharedpref.getBoolean("touchenabled",false);
        cleareachtime = sharedpref.getBoolean("cleareachtime",false);
        // Float.parseFloat accepts the trailing f, so the default "80.0f" parses to 80.0 and is
        // stored as 0.8.
        imageratioscreenmin = Float.parseFloat(sharedpref.getString("imageratioscreenmin","80.0f"))/100.0f;
        imageratioscreenmax = Float.parseFloat(sharedpref.getString("imageratioscreenmax","90.0f"))/100.0f;
        // One catalogue for the service, whichever of its engines (preview, wallpaper) asks for it.
        if (db == null) db = Room.databaseBuilder(context, AppDatabase.class, "database-name").fallbackToDestructiveMigration().build();
        lockscreenw = sharedpref.getInt(lockscreenprefixe + "w",500);
        lockscreenh = sharedpref.getInt(lockscreenprefixe + "h",500);
        wallpaperw = sharedpref.getInt(wallpaperprefixe + "w",500);
        wallpaperh = sharedpref.getInt(wallpaperprefixe + "h",500);
        // maxwh is the longer side, e.g. 1080x2340 gives 2340; the wallpaper base is a maxwh
        // square so it covers the surface whichever side is longer.
        if(wallpaperw>wallpaperh){maxwh=wallpaperw;}else{maxwh=wallpaperh;}
        wallpaperManager = WallpaperManager.getInstance(this);
        return new MyWallpaperEngine();
    }


    private class MyWallpaperEngine extends Engine {
        /**
         * Checked by the worker after each draw, so a pass that ends after the engine is hidden
         * does not requeue drawRunner.
         */
        private volatile boolean mVisible = false;
        private volatile boolean lockscreen = false;
        /**
         * Image count for the lock screen, from preferences or, when that is 0, from the
         * catalogue; drawlockscreen picks an index below it. wallpaperimgl plays the same role for
         * the wallpaper.
         */
        private volatile int lockscreenimgl = 0;
        private volatile boolean wallpaper = false;
        private volatile int wallpaperimgl = 0;
        /**
         * Off-screen lock screen collage kept across passes, so each new image is added to the
         * earlier ones; null makes the next pass build a new blurred base.
         */
        private Bitmap lockscreenbitmap = null;
        private Canvas lockscreencanvas = null;
        /**
         * Blurred base for the wallpaper surface; while it exists each pass redraws only the new
         * image's rectangle, and null makes the next pass repaint the whole frame.
         */
        private Bitmap wallpaperbitmap = null;
        private Canvas wallpapercanvas = null;
        /**
         * Created with the engine, so it runs callbacks on the main thread that builds engines;
         * workers post and remove drawRunner on it too.
         */
        private final Handler handler = new Handler();
        /**
         * Posted on the main-thread handler, but each run starts a worker thread, so the Room
         * queries, the decoding and the wallpaper upload never run on the main thread. While the
         * engine is visible the worker reposts this runner itself, which keeps the cycle going
         * every drawspeed ms; becoming visible again starts it anew.
         */
        private final Runnable drawRunner = new Runnable() {
            @Override
            public void run() {
                // Each pass gets its own thread; the draw methods lock the engine, so a pass that
                // reaches drawing while another is drawing waits for it.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // verif wallpaper et ou lockscreen actif
                        lockscreen = sharedpref.getBoolean(lockscreenprefixe,false);
                        if(lockscreen){
                            lockscreenimgl = sharedpref.getInt(lockscreenprefixe + "l",0);
                            // A stored count of 0 means not counted yet: the catalogue is counted
                            // and the result saved with commit(), which blocks this worker until
                            // written. Once non-zero the saved count is reused without recounting,
                            // while a count still 0 is asked of the catalogue again next pass.
                            if(lockscreenimgl==0){
                                int lockscreencount=db.dbFichier().lockscreenCount();
                                lockscreenimgl=lockscreencount;
                                SharedPreferences.Editor editor = sharedpref.edit();
                                editor.putInt(lockscreenprefixe + "l",lockscreencount);
                                editor.commit();
                            }
                            drawlockscreen();
                            // Removing any queued run before reposting leaves only one timed run
                            // pending; when both targets are on, the wallpaper block below
                            // replaces this one.
                            handler.removeCallbacks(drawRunner);
                            if (mVisible) handler.postDelayed(drawRunner, drawspeed);
                        }
                        wallpaper = sharedpref.getBoolean(wallpaperprefixe,false);
                        if(wallpaper){
                            wallpaperimgl = sharedpref.getInt(wallpaperprefixe + "l",0);
                            if(wallpaperimgl==0){
                                int wallpapercount=db.dbFichier().wallpaperCount();
                                wallpaperimgl=wallpapercount;
                                SharedPreferences.Editor editor = sharedpref.edit();
                                editor.putInt(wallpaperprefixe + "l",wallpapercount);
                                editor.commit();
                            }
                            drawwallpaper();
                            handler.removeCallbacks(drawRunner);
                            if (mVisible) handler.postDelayed(drawRunner, drawspeed);
                        }
                        // Set after every pass, even one with both targets off;
                        // onVisibilityChanged measures the next delay from it.
                        lastupdate = System.currentTimeMillis();
                    }
                });
                thread.start();
            }
        };


        public MyWallpaperEngine() {
            Log.d(TAG, "MyWallpaperEngine +++++++++++++++++++++++ create base bitmap");
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            Log.d(TAG, "onCreate");
            setTouchEventsEnabled(false);
            setOffsetNotificationsEnabled(true);
            super.onCreate(surfaceHolder);
        }

        @Override
        public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
            Log.d(TAG, "onSurfaceRedrawNeeded");
            // Cancels the timed run and starts a pass now; the bases are kept, so unless they were
            // dropped the pass repaints only the new image's rectangle.
            handler.removeCallbacks(drawRunner);
            handler.post(drawRunner);
            super.onSurfaceRedrawNeeded(holder);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            // Offsets are passed on unchanged; drawing ignores them, so the collage does not
            // scroll with home-screen pages.
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            Log.d(TAG, "onSurfaceCreated");
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.d(TAG, "onSurfaceChanged " + width + "x" + height);
            // The size is kept even before the first pass has read which of the two is on.
            lockscreenw = width;
            lockscreenh = height;
            // The size changed, so the base is dropped. The next draw rebuilds it at the new
            // size and repaints the whole frame. A draw under way keeps the engine's lock, so
            // the base goes only once it is done.
            synchronized (this) {
                if(lockscreenbitmap!=null){if(!lockscreenbitmap.isRecycled()){lockscreenbitmap.recycle();}lockscreenbitmap=null;}
                wallpaperw = width;
                wallpaperh = height;
                if(wallpaperw>wallpaperh){maxwh=wallpaperw;}else{maxwh=wallpaperh;}
                if(wallpaperbitmap!=null){if(!wallpaperbitmap.isRecycled()){wallpaperbitmap.recycle();}wallpaperbitmap=null;}
            }
            handler.removeCallbacks(drawRunner);
            handler.post(drawRunner);
            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            Log.d(TAG, "onSurfaceDestroyed");
            // Cleared first so a worker still running does not repost drawRunner once the queued
            // run is removed.
            mVisible = false;
            handler.removeCallbacks(drawRunner);
            // The engine lock makes this wait for a draw in progress before recycling bitmaps it
            // may be using.
            synchronized (this) {
                if(wallpaperbitmap!=null){if(!wallpaperbitmap.isRecycled()){wallpaperbitmap.recycle();}wallpaperbitmap=null;}
                if(lockscreenbitmap!=null){if(!lockscreenbitmap.isRecycled()){lockscreenbitmap.recycle();}lockscreenbitmap=null;}
            }
            // Back to the far past so the next engine's first visible call draws at once; stopSelf
            // then asks the whole service to stop.
            lastupdate = System.currentTimeMillis()-1000000L;
            stopSelf();
            super.onSurfaceDestroyed(holder);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            if (visible) {
                Log.d(TAG, "Visible");
            } else {
                Log.d(TAG, "Hidden");
            }
            mVisible = visible;
            // Any queued run is cancelled on every change, so hiding stops the cycle and showing
            // restarts it with a fresh delay.
            handler.removeCallbacks(drawRunner);
            if (mVisible) {
                // With drawspeed 5000 and the last pass 2000 ms ago, 3000 ms remain but are raised
                // to 10000; with drawspeed 30000 it waits 28000; once drawspeed has fully passed
                // it draws at once. So showing the engine soon after a pass never draws in under
                // 10 s.
                long diffmsec = System.currentTimeMillis() - lastupdate;
                if (diffmsec < drawspeed) {
                    diffmsec = drawspeed - diffmsec;
                    if (diffmsec < 10000) {
                        diffmsec = 10000;
                    }
                    handler.postDelayed(drawRunner, diffmsec);
                } else {
                    handler.post(drawRunner);
                }
            }
            super.onVisibilityChanged(visible);
        }

        /**
         * Synchronized on the engine, the lock onSurfaceChanged and onSurfaceDestroyed take before
         * dropping the bases, so a base is not recycled mid-draw.
         */
        private synchronized void drawwallpaper() {
            int bitmapx,bitmapy,x,y,margex,margey;
            boolean cestdlabase=false;
            // The count must be positive because random.nextInt rejects 0; a surface under 50 px
            // on either side is skipped.
            if(wallpaperimgl>0 && wallpaperw>=50 && wallpaperh>=50) {
                int cetteimage = random.nextInt(wallpaperimgl);
                String leidcette = db.dbFichier().loadThisWallpaper(cetteimage);
                if(leidcette!=null) {
                    Bitmap cebitmap = getthefullbitmap(leidcette,wallpaperw,wallpaperh);
                    if(cebitmap!=null){

                        if(cebitmap.isRecycled()){
                            Log.d(TAG,"getthefullbitmap(cebitmap, wallpaperw, wallpaperh) isRecycled");
                        }else {
                            bitmapx = cebitmap.getWidth();
                            bitmapy = cebitmap.getHeight();
                            // Free space around the image: on a 1080x2340 surface a 918x688 image
                            // leaves margins 162 and 1652, so x falls in 0..161 and y in 0..1651.
                            margex = wallpaperw - bitmapx;
                            margey = wallpaperh - bitmapy;
                            // Both margins must be positive for random.nextInt; otherwise the
                            // image is pinned at the top-left corner.
                            if (margex > 0 && margey > 0) {
                                x = random.nextInt(margex);
                                y = random.nextInt(margey);
                                // parfois on retire la position tant qu'elle tombe au milieu, pour pousser l'image vers un bord
                                if (random.nextInt(100) < 33) {
                                    for (int essai = 0; essai < 3; essai++) {
                                        // The middle band is 20%–80% of the margin: with margex
                                        // 1000 any x strictly between 200 and 800 is redrawn, at
                                        // most three times, and the last redraw is kept even if it
                                        // lands in the band again.
                                        if (!(margex * 0.2f < x && x < margex * 0.8f)) {
                                            break;
                                        }
                                        x = random.nextInt(margex);
                                    }
                                } else if (random.nextInt(100) < 33) {
                                    for (int essai = 0; essai < 3; essai++) {
                                        if (!(margey * 0.2f < y && y < margey * 0.8f)) {
                                            break;
                                        }
                                        y = random.nextInt(margey);
                                    }
                                }
                            } else {
                                x = 0;
                                y = 0;
                            }
                            cestdlabase = false;
                            if (wallpaperbitmap == null) {
                                // fond flou : l'image réduite à 1% puis réagrandie en carré maxwh
                                Bitmap petitbitmap = Bitmap.createScaledBitmap(cebitmap, (int) (maxwh * 0.01f), (int) (maxwh * 0.01f), true);
                                wallpaperbitmap = Bitmap.createScaledBitmap(petitbitmap, maxwh, maxwh, true);
                                petitbitmap.recycle();
                                wallpapercanvas = new Canvas(wallpaperbitmap);
                                cestdlabase = true;
                            }
                            SurfaceHolder monsurfaceholder = getSurfaceHolder();
                            if(monsurfaceholder==null){
                                Log.d(TAG,"getSurfaceHolder() null");
                                return;
                            }
                            if(monsurfaceholder.getSurface().isValid()) {
                                Rect monrectangle = monsurfaceholder.getSurfaceFrame();
                                if (cestdlabase) {
                                    // premier affichage : le fond puis l'image
                                    Canvas surfacecanvas=null;
                                    try {
                                        // lockCanvas can return null, so the draw and the post
                                        // both check it; the finally block posts the canvas even
                                        // if a draw throws.
                                        surfacecanvas = monsurfaceholder.lockCanvas();
                                        if(surfacecanvas!=null){
                                            synchronized (monsurfaceholder) {
                                                surfacecanvas.drawBitmap(wallpaperbitmap, 0, 0, null);
                                                if (!cebitmap.isRecycled()) {
                                                    surfacecanvas.drawBitmap(cebitmap, x, y, null);
                                                }
                                            }
                                        }
                                    } finally {
                                        if (surfacecanvas != null) {
                                            monsurfaceholder.unlockCanvasAndPost(surfacecanvas);
                                        }
                                    }
                                } else {
                                    // ensuite on ne redessine que la zone de la nouvelle image
                                    monrectangle.left = x;
                                    monrectangle.top = y;
                                    monrectangle.right = bitmapx + x;
                                    monrectangle.bottom = bitmapy + y;
                                    Canvas surfacecanvas=null;
                                    try {
                                        // Pixels outside a dirty rectangle are kept by the
                                        // surface, which is how earlier images stay on screen; the
                                        // new image covers the whole rectangle, so every pixel
                                        // inside it is rewritten.
                                        surfacecanvas = monsurfaceholder.lockCanvas(monrectangle);
                                        if(surfacecanvas!=null){
                                            synchronized (monsurfaceholder) {
                                                if (!cebitmap.isRecycled()) {
                                                    surfacecanvas.drawBitmap(cebitmap, x, y, null);
                                                }
                                            }
                                        }
                                    } finally {
                                        if (surfacecanvas != null) {
                                            monsurfaceholder.unlockCanvasAndPost(surfacecanvas);
                                        }
                                    }
                                }
                            }
                            // The per-pass decode is freed here; only the base outlives the pass.
                            if (cebitmap != null && !cebitmap.isRecycled()) {
                                cebitmap.recycle();
                            }
                        }
                    }else{
                        Log.d(TAG,"getthefullbitmap(cebitmap, wallpaperw, wallpaperh) null");
                    }
                }else{
                    Log.d(TAG,"drawwallpaper sharedpref.getString(wallpaperprefixe+cetteimage) = null");
                }
            }else{
                Log.d(TAG,"drawwallpaper wallpaperimgl<=0 || wallpaperw < 50 || wallpaperh < 50");
            }
        }

        /**
         * Same choice, sizing and placement as drawwallpaper, but each image is drawn into
         * lockscreenbitmap, which persists across passes, and the whole collage is installed as
         * the lock screen image instead of painting a surface.
         */
        private synchronized void drawlockscreen() {
            int bitmapx,bitmapy,x,y,margex,margey;
            if(lockscreenimgl>0 && lockscreenw>=50 && lockscreenh>=50) {
                int cetteimage = random.nextInt(lockscreenimgl);
                String leidcette = db.dbFichier().loadThisLockscreen(cetteimage);
                if(leidcette!=null) {
                    Bitmap cebitmap = getthefullbitmap(leidcette,lockscreenw,lockscreenh);
                    if(cebitmap!=null){

                        if(cebitmap.isRecycled()){
                            Log.d(TAG,"getthefullbitmap(cebitmap, lockscreenw, lockscreenh) isRecycled");
                        }else {
                            bitmapx = cebitmap.getWidth();
                            bitmapy = cebitmap.getHeight();
                            margex = lockscreenw - bitmapx;
                            margey = lockscreenh - bitmapy;
                            if (margex > 0 && margey > 0) {
                                x = random.nextInt(margex);
                                y = random.nextInt(margey);
                                // parfois on retire la position tant qu'elle tombe au milieu, pour pousser l'image vers un bord
                                if (random.nextInt(100) < 33) {
                                    for (int essai = 0; essai < 3; essai++) {
                                        if (!(margex * 0.2f < x && x < margex * 0.8f)) {
                                            break;
                                        }
                                        x = random.nextInt(margex);
                                    }
                                } else if (random.nextInt(100) < 33) {
                                    for (int essai = 0; essai < 3; essai++) {
                                        if (!(margey * 0.2f < y && y < margey * 0.8f)) {
                                            break;
                                        }
                                        y = random.nextInt(margey);
                                    }
                                }
                            } else {
                                x = 0;
                                y = 0;
                            }
                            if (lockscreenbitmap == null) {
                                // fond flou : l'image réduite à 1% puis réagrandie à la taille de l'écran
                                Bitmap petitbitmap = Bitmap.createScaledBitmap(cebitmap, (int) (lockscreenw * 0.01f), (int) (lockscreenh * 0.01f), true);
                                lockscreenbitmap = Bitmap.createScaledBitmap(petitbitmap, lockscreenw, lockscreenh, true);
                                petitbitmap.recycle();
                                lockscreencanvas = new Canvas(lockscreenbitmap);
                            }
                            // Drawn off-screen, so the lock screen shows every image added since
                            // the base was last rebuilt.
                            lockscreencanvas.drawBitmap(cebitmap, x, y, null);
                            // The overload with a FLAG_LOCK target exists from API 24; below it
                            // the collage still grows but is never installed.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                if (lockscreenbitmap != null) {
                                    if (!lockscreenbitmap.isRecycled()) {
                                        try {
                                            // A null crop hint uses the whole bitmap and false
                                            // opts out of backup; an IOException is printed and
                                            // the pass carries on.
                                            wallpaperManager.setBitmap(lockscreenbitmap, null, false, WallpaperManager.FLAG_LOCK);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            cebitmap.recycle();
                        }
                    }else{
                        Log.d(TAG,"getthefullbitmap(cebitmap, lockscreenw, lockscreenh) null");
                    }
                }else{
                    Log.d(TAG,"drawlockscreen sharedpref.getString(lockscreenimgl+cetteimage) = null");
                }
            }else{
                Log.d(TAG,"drawlockscreen lockscreenimgl<=0 || lockscreenw < 50 || lockscreenh < 50");
            }
        }


        /**
         * Returns a new bitmap whose larger overflow side fills a random fraction xr of the screen
         * box, or null when the file cannot be read or is under 10 px wide; the caller recycles
         * the result.
         */
        private Bitmap getthefullbitmap(String leidcette,int scrw,int scrh) {
            BitmapFactory.Options infojpg2 = new BitmapFactory.Options();
            infojpg2.inJustDecodeBounds = true;
            // The bounds-only pass reads the size without allocating pixels; outWidth is -1 when
            // the file cannot be decoded, which the under-10 test also rejects.
            BitmapFactory.decodeFile(leidcette, infojpg2);
            int imageWidth = infojpg2.outWidth;
            if (imageWidth < 10) {
                return null;
            }
            int imageHeight = infojpg2.outHeight;
            float xr = imageratioscreenmin + (imageratioscreenmax - imageratioscreenmin) * random.nextFloat();
            // rescale to the size of the screen, en gardant les proportions
            float ratio = (float)imageWidth / (float)scrw;
            float ratioh = (float)imageHeight / (float)scrh;
            if (ratioh > ratio) {
                ratio = ratioh;
            }
            int wf = (int) ((float)imageWidth * xr / ratio);
            int hf = (int) ((float)imageHeight * xr / ratio);
            infojpg2.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Decoded at the largest power-of-two reduction that still covers wf x hf, so a
            // camera photo is never decoded whole.
            infojpg2.inSampleSize = Math.max(1, Integer.highestOneBit((int) (ratio / xr)));
            infojpg2.inJustDecodeBounds = false;
            Bitmap bitmapinitial = BitmapFactory.decodeFile(leidcette, infojpg2);
            // A full decode can still fail after the bounds pass; the null goes back to the
            // caller, which logs it.
            if (bitmapinitial == null) {
                return null;
            }
            // The decode is scaled down without filtering, and the decoded copy is freed at once.
            Bitmap bitmapfinal = Bitmap.createScaledBitmap(bitmapinitial, wf, hf, false);
            bitmapinitial.recycle();
            return bitmapfinal;
        }



    }

}

/*
 * Runs a picture puzzle on a SurfaceView: a cached photo is scaled to fit the surface, cut into a
 * grid of square pieces over a randomly tinted tiled background, shuffled by random swaps, and
 * each piece is given a random quarter-turn rotation. Touches on the UI thread become Bundle
 * messages carrying a "status" code, sent to mChildHandler, a Handler running on the Looper of the
 * TutorialThread game thread, which swaps, drags or rotates pieces and repaints through Panel.
 * Both threads share the volatile touch fields and the mixpose table, where cell i shows piece
 * mixpose[i] and the puzzle is solved when mixpose[i]==i for every cell. onCreateView must build
 * mWood before traitementimage, and the thread creates its Handler only after rotating all pieces,
 * so touches before then are not sent. A win saves the move count as the best score for that grid
 * size and broadcasts a request to return to the browser.
 */
package la.daube.photochiotte;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Random;

/**
 * Holds the board that onCreateView builds on the UI thread and the TutorialThread then plays on;
 * touch points and flags shared between the two threads are volatile.
 */
public class FragmentGamePuzzle extends Fragment {

    private static final String TAG = "YYYfg3";
    private Handler mChildHandler;
    private TutorialThread _thread;
    public OnFragmentInteractionListener fragmentlistener;

    private Gallery model;

    /**
     * Index of this fragment's Surf in model.surf; stays -1 until onCreate reads the "myid"
     * argument.
     */
    public int myid = -1;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * This fragment's entry in model.surf, holding its view, surface holder, picture cache and
     * draw flags.
     */
    private Surf mysurf = null;
    private Bitmap mWood = null; //background
    private Bitmap mamaow = null; //the image to do the puzzle
    private Bitmap[] parterre = null; //the decoupage rotated pieces table
    private Bitmap[] pasterre = null; //the background pieces under each cell
    /**
     * Screen top-left corner of each grid cell, indexed like mixpose and filled in
     * traitementimage.
     */
    private float[][] pose;
    private Paint paint = new Paint(); //the object where we can put-- alpha, color filter, ......
    private Paint nopaint;
    private Paint nopainttext;
    private String cefichier; //the image file name
    /**
     * Random piece number picked in traitementimage; run() finds the cell holding that piece after
     * shuffling and stores it as vide, the cell painted last.
     */
    private int videsauve=0;
    /**
     * When true the handler reacts only to status 2, so every release rotates the touched piece
     * instead of swapping it.
     */
    private volatile boolean rotage=false; //rotate or not
    /**
     * largeur and hauteur are the surface size in pixels, wt and ht the square piece size after
     * traitementimage, parta the piece count supernw*supernh.
     */
    private int largeur,hauteur,wt,ht,parta; //parta=total number of pieces
    /**
     * Screen offset of the grid's top-left corner; every touch is shifted by these before being
     * divided by wt and ht.
     */
    private int decalw=0, decalh=0; //offsets on x and y
    /**
     * Release point of the last drag, copied into triche1 before the swap message.
     */
    private volatile float[] touche={0,0};
    /**
     * Swap counter of the shuffle in traitementimage, capped at 50000.
     */
    private volatile int compteur=0;
    private volatile int vidz=0;
    private volatile boolean tourne=false;
    private volatile boolean isrunning=false;
    /**
     * Finger-down point, cloned into every message so the game thread gets its own copy.
     */
    private volatile float[] triche0={-1,-1};
    /**
     * Current finger point, updated on each move and read live by onDrawMove while a piece is
     * dragged.
     */
    private volatile float[] triche1={-1,-1};
    /**
     * True from finger down until release; the drag loop in activetoi repaints while it stays
     * true, and it must turn false before the release message can be handled.
     */
    private volatile boolean pleasemove=false;
    private final int taille;
    /**
     * When true onDrawFirst writes each piece number on its cell.
     */
    private volatile boolean triche=false;
    /**
     * Cell-to-piece table: cell i, numbered column by column as row + column*supernh, shows
     * parterre[mixpose[i]].
     */
    private volatile int[] mixpose; //the table to mix in a tricky way

    /**
     * Grid columns; supernh below is the row count. Both come from the model and are swapped for
     * landscape pictures.
     */
    private int supernw;
    private int supernh;
    private int prefcouleur;
    /**
     * Lowest move count stored for this grid size, 50000 when none is stored; shown after the
     * slash of the move counter.
     */
    private int maxicola;

    public FragmentGamePuzzle() {
        taille = 25;
    }


    public static FragmentGamePuzzle newInstance(String param1, String param2) {
        FragmentGamePuzzle fragment = new FragmentGamePuzzle();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads this fragment's Surf index and picture file from the arguments and marks the fragment
     * as the selected one in the activity-scoped Gallery model.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            myid = getArguments().getInt("myid",-1);
            cefichier = getArguments().getString("cefichier","");
        }
        model = new ViewModelProvider(requireActivity()).get(Gallery.class);
        model.currentselectedfragment=myid;
        llog.d(TAG, myid+" "+"onCreate() "+myid+" -> "+cefichier);
    }


    @Override
    public void onResume() {
        super.onResume();
        llog.d(TAG, myid+" "+"onResume()");
    }

    @Override
    public void onStart() {
        super.onStart();
        llog.d(TAG, myid+" "+"onStart()");
    }

    @Override
    public void onPause() {
        super.onPause();
        llog.d(TAG, myid+" "+"onPause()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        llog.d(TAG, myid+" "+"onDestroy()");
        // the game thread ends with the game, won or not
        if (mChildHandler != null) mChildHandler.getLooper().quit();
        // without its picture the game made no board
        if (mWood == null) return;
        // libérer la mémoire
        mWood.recycle();
        // parterre and pasterre exist whenever mWood does, since traitementimage fills them right
        // after mWood is built.
        for(int i=0; i<parterre.length; i++) { parterre[i].recycle(); }
        for(int i=0; i<pasterre.length; i++) { pasterre[i].recycle(); }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Position and size of the fragment view are copied from this fragment's Surf entry in the
        // model.
        mysurf = model.surf.get(myid);
        mysurf.fragmenttype = 4;
        mysurf.fragmentView = inflater.inflate(R.layout.fragment_game_puzzle, container, false);
        mysurf.fragmentView.setX(model.surf.get(myid).myx);
        mysurf.fragmentView.setY(model.surf.get(myid).myy);
        ViewGroup.LayoutParams params = mysurf.fragmentView.getLayoutParams();
        params.width = model.surf.get(myid).mywidth;
        params.height = model.surf.get(myid).myheight;
        mysurf.fragmentView.setLayoutParams(params);
        SurfaceView surfaceView = mysurf.fragmentView.findViewById(R.id.imageViewImagePuzzle);

        mysurf.browserSurfaceHolder = surfaceView.getHolder();
        SurfaceHolder.Callback callback = new SurfaceHolder.Callback()
        {
            @Override
            public void surfaceCreated(SurfaceHolder holder)
            {
                llog.d(TAG, myid+" "+"surfaceCreated()");
                // Sizes the surface to its layout before the game thread draws on it.
                mysurf.browserSurfaceHolder.setSizeFromLayout();
                // Turning the thread on also sends status 8 once its Handler exists, so the board
                // is repainted when the surface comes back.
                _thread.setRunning(true);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
            {
                llog.d(TAG, myid+" "+"surfacechanged() : "+width+"x"+height);
                // Only a size change of the Surf updates largeur and hauteur; the board bitmaps
                // built in onCreateView keep their old size.
                if((mysurf.mywidth!=mysurf.ScreenWidth)||(mysurf.myheight!=mysurf.ScreenHeight))
                {
                    llog.d(TAG, myid+" "+"surfacechanged() different size from before");
                    mysurf.ScreenWidth=mysurf.mywidth;
                    mysurf.ScreenHeight=mysurf.myheight;
                    largeur = mysurf.mywidth; hauteur = mysurf.myheight;
                }
                // Clears the flags set by surfaceDestroyed so drawing may resume.
                mysurf.mysurfacestopdrawing=false;
                mysurf.mysurfaceisdestroyed=false;
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder)
            {
                llog.d(TAG, myid+" "+"surfaceDestroyed()");
                // With _run false every draw method of the thread returns without locking the
                // canvas, and a running drag loop ends.
                _thread.setRunning(false);
                mysurf.mysurfacestopdrawing=true;
                // Blocks the UI thread in 10 ms steps until the Surf reports no draw in progress,
                // so the surface is not released in the middle of a frame.
                while(mysurf.surfaceIsCurrentlyDrawing==true)
                {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mysurf.mysurfaceisdestroyed=true;

            }
        };
        mysurf.browserSurfaceHolder.addCallback(callback);



        llog.d(TAG, myid+" "+"onCreateView()");


        supernw = model.preferences.getInt("cut_col2z", 4);
        supernh = model.preferences.getInt("cut_lig2z", 6);


        // The grid used is the model's gamecolumns by gamelines.
        supernw= model.gamecolumns;
        supernh = model.gamelines;
        // Colour of all on-screen text, yellow when unset.
        prefcouleur= model.preferences.getInt("grid_color", Color.YELLOW);



        largeur=model.surf.get(myid).mywidth; hauteur=model.surf.get(myid).myheight;

        // Only a picture already held in the Surf cache is played; nothing here decodes the file.
        if (mysurf.isincache(cefichier))
        { mamaow=mysurf.getcachedbitmap(cefichier); }
        // the picture has left the cache: no game, no view
        else return null;


        // If the image is wider than high, swap the number of rows and columns
        if(mamaow.getWidth()>mamaow.getHeight()) {
            // For a landscape picture columns and rows trade places, so a 4 by 6 setting becomes 6
            // columns by 4 rows.
            int echange = supernh; supernh=supernw; supernw=echange;
        }
        // la clef des masicola est (maximz4378) pour 43 colonnes et 78 lignes, celles du jeu
        String s = "maximz"+supernw+supernh;

        // The key is built after the swap, so a 6 column by 4 row grid reads "maximz64".
        maxicola=model.preferences.getInt(s, 50000);
        Bitmap mWood2; // background of the screen dimension
        // load the source bitmap
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 halves the memory of the screen-sized background, which needs no alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap mWoodz = BitmapFactory.decodeResource(getResources(), R.drawable.pat2,options);
        int mw = mWoodz.getWidth(); int mh = mWoodz.getHeight();
        Bitmap mWoodzz = Bitmap.createBitmap(largeur, hauteur, Bitmap.Config.RGB_565); //screen size !!!!!
        Canvas canvas0=new Canvas(mWoodzz);
        // Make the background by adding (repeating) the mywood .png
        for (int x = 0; x < largeur; x+=mw) {
            // Tiles pat2 from the top-left corner; the last row and column of tiles are clipped by
            // the bitmap edge.
            for (int y = 0; y < hauteur; y+=mh) {
                canvas0.drawBitmap(mWoodz, x, y, new Paint());
            } }
        mWoodz.recycle();


        mWood2 = Bitmap.createBitmap(largeur, hauteur, Bitmap.Config.RGB_565); //screen size !!!!!
        Canvas canvas=new Canvas(mWood2);
        // The random colour matrix tints the whole tiled background once per game.
        ColorMatrix matrix =modifyback();
        ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(matrix);
        paint.setColorFilter(colorMatrixFilter);
        canvas.drawBitmap(mWoodzz, 0, 0, paint);
        mWoodzz.recycle();
        // mWood is the background that traitementimage draws on and cuts from.
        mWood=Bitmap.createScaledBitmap(mWood2,largeur, hauteur,true);
        mWood2.recycle();

        // reset of paint without the color filter
        paint=new Paint();
        // Must run after mWood is built and paint is reset: it copies mWood, paints the photo with
        // paint, and cuts pieces and margins from the result.
        traitementimage(largeur,hauteur);
        mysurf.fragmentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // we point the current selected fragment to be ME
                model.currentselectedfragment = myid;
                // Each event only forwards points to the game thread, which alone changes the
                // board.
                int action = event.getAction();
                //pour démarrer normalement, on recueille les coordonnées de départ du doigt
                if(action == MotionEvent.ACTION_DOWN)
                {
                    // Down starts a drag: triche1 starts at the down point and status 444719 makes
                    // the game thread loop drawing the piece under the finger.
                    triche0[0]=event.getX(); triche0[1]=event.getY();
                    triche1[0]=triche0[0];triche1[1]=triche0[1];
                    pleasemove=true;

                    Message m=new Message();Bundle b=new Bundle();b.putFloatArray("posarray",triche0.clone());b.putInt("status",444719);m.obj=b;if (mChildHandler != null) mChildHandler.sendMessage(m);
                    // Returning true keeps the move and up events coming to this listener.
                    return true;
                }
                //on suit le doigt
                if(action == MotionEvent.ACTION_MOVE)
                {triche1[0]=event.getX();triche1[1]=event.getY();return true;}

                if(action == MotionEvent.ACTION_UP)
                {
                    // A press shorter than 100 ms is a tap: status 2 rotates the piece under the
                    // down point by a quarter turn.
                    long downtime = event.getEventTime() - event.getDownTime();
                    if(downtime<100)
                    {
                        // pleasemove goes false before the message so the drag loop, which holds
                        // the game thread, ends and the queued message can run.
                        pleasemove=false;

                        Message m=new Message();Bundle b=new Bundle();b.putFloatArray("posarray",triche0.clone());b.putInt("status",2);m.obj=b;if (mChildHandler != null) mChildHandler.sendMessage(m);
                        return false;
                    }
                    // In rotation mode any release, long or short, rotates the piece under the
                    // down point.
                    if (rotage) {Message m=new Message();Bundle b=new Bundle();b.putFloatArray("posarray",triche0.clone());b.putInt("status",2);m.obj=b;if (mChildHandler != null) mChildHandler.sendMessage(m);}
                    else {touche[0] = event.getX(); touche[1] = event.getY();
                        pleasemove=false;
                        triche1[0]=touche[0]; triche1[1]=touche[1];
                        // Status 3 carries the down and release points; the game thread swaps the
                        // pieces of those two cells.
                        Message m=new Message();Bundle b=new Bundle();b.putFloatArray("posarray",triche0.clone());b.putFloatArray("posarray2",triche1.clone());b.putInt("status",3);m.obj=b;if (mChildHandler != null) mChildHandler.sendMessage(m);
                    }
                }
                // Other actions, such as cancel, are ignored.
                return false;
            }});

        // isrunning is set before the thread starts, so run() skips its wait; Panel's constructor
        // creates _thread, which is why it must come before start().
        isrunning=true;
        new Panel();
        _thread.start();

        return mysurf.fragmentView;
    }


    // ########################################################
    // actually this is the puzzle game
    // ########################################################
    class Panel
    {
        /**
         * Creates the game thread bound to this fragment's holder and sets up the text paint
         * shared by all screens: grid colour, 25 px monospace, black shadow.
         */
        public Panel() {
            _thread=new TutorialThread(mysurf.browserSurfaceHolder, this);
            nopaint=new Paint();
            nopainttext=new Paint();
            nopainttext.setColor(prefcouleur);
            nopainttext.setTextSize(25);
            nopainttext.setShadowLayer(4, 1, 1, Color.BLACK);
            nopainttext.setTypeface(Typeface.MONOSPACE);
            nopainttext.setAntiAlias(true);
            nopainttext.setTextAlign(Paint.Align.CENTER);
        }

        //trace le fond puis toutes les pièces, la pièce "vide" en dernier
        public void onDrawFirst(Canvas canvas, int vide, int vidz)
        {
            // Paints the background, every cell but vide with its piece at the cell's corner, then
            // vide on top and the move counter as count/best. With triche on, piece numbers are
            // written 25 px below each cell's top edge.
            int i,j;
            canvas.drawBitmap(mWood, 0, 0, null);
            for(i=0;i<parta;i++)
            {
                j=mixpose[i];
                if (i==vide) {
                } else {
                    canvas.drawBitmap(parterre[j], pose[i][0], pose[i][1], nopaint);
                    if (triche)
                    canvas.drawText(""+j, pose[i][0], pose[i][1]+25, nopainttext);
                }
            }
            j=mixpose[vide];
            canvas.drawBitmap(parterre[j], pose[vide][0], pose[vide][1], nopaint);
            canvas.drawText(""+vidz+"/"+maxicola, 100, 25, nopainttext);
        }

        // ########################################################
        // draw when we are moving a piece
        // ########################################################
        public void onDrawMove(Canvas canvas, int vide, float[] ecartement)
        {

            // Same board as onDrawFirst without text, except that the piece of the dragged cell is
            // drawn last at the finger minus the grab offset, so it follows the finger above the
            // others while its own cell shows the background.
            int i,j;
            canvas.drawBitmap(mWood, 0, 0, null);
            for(i=0;i<parta;i++)
            {
                j=mixpose[i];
                // la pièce déplacée avec le doigt est dessinée à la fin, sous le doigt
                if (i==vide) {}
                else {
                    canvas.drawBitmap(parterre[j], pose[i][0], pose[i][1], nopaint);
                }
            }
            j=mixpose[vide];
            canvas.drawBitmap(parterre[j],triche1[0]-ecartement[0], triche1[1]-ecartement[1], nopaint);
        }

        // ########################################################
        // draw when we finished
        // ########################################################
        public void onDrawFinal(Canvas canvas)
        { canvas.drawColor(Color.BLACK); }

        // ########################################################
        // draw when we are doing the decoupage initialization on start
        // ########################################################
        public void onDrawProgress(Canvas canvas, String texte)
        {
            // Loading screen: grey fill, fixed help lines and texte at the centre; tourne adds a
            // hint to turn the screen.
            canvas.drawColor(Color.DKGRAY);
              if (tourne==true) { canvas.drawText("Please turn screen ---->", largeur/2.0f, hauteur/2.0f+25, nopainttext); }
            canvas.drawText("Search : Rotate pieces", largeur/2.0f, 50, nopainttext);
            canvas.drawText("Menu : Cheat", largeur/2.0f, 75, nopainttext);
            canvas.drawText(texte, largeur/2.0f, hauteur/2.0f, nopainttext);
        }

        // ########################################################
        // draw information when another handler is working
        // ########################################################
        public void onDrawInfo(Canvas canvas, int vide, String texte, String texte2, int vidz)
        {
            // Left alignment is used for the board text drawn by onDrawFirst, centred for the two
            // messages, then left again, which is the alignment later debut() calls find.
            nopainttext.setTextAlign(Paint.Align.LEFT);
            onDrawFirst(canvas, vide,vidz);
            nopainttext.setTextAlign(Paint.Align.CENTER);
            if (tourne==true) { canvas.drawText("Please turn screen ---->", largeur/2.0f, hauteur/2.0f+25, nopainttext); }
            canvas.drawText(texte, largeur/2.0f, 50, nopainttext);
            canvas.drawText(texte2, largeur/2.0f, 75, nopainttext);
            nopainttext.setTextAlign(Paint.Align.LEFT);
        }

    }

    // ########################################################
    // le thread qui s'occupe de repeindre si besoin
    // ########################################################
    class TutorialThread extends Thread {
        /**
         * Holder of this fragment's surface; every draw locks its canvas and synchronizes on it.
         */
        private SurfaceHolder _surfaceHolder;
        private Panel _panel;
        /**
         * Set from the surface callbacks; while false no draw method touches the surface.
         */
        private volatile boolean _run = false;
        private Canvas c;
        /**
         * Cell painted last by onDrawFirst, fixed in run() from videsauve.
         */
        private int vide=0;
        /**
         * Moves made this game, raised by each swap in trich and shown on the board.
         */
        private int votrecompteur=0;

        public TutorialThread(SurfaceHolder surfaceHolder, Panel panel) {
            this._surfaceHolder = surfaceHolder;
            this._panel = panel;
        }

        /**
         * While loading, the Handler is still null, so no repaint is asked; the later loading
         * steps draw on their own once _run is true.
         */
        public void setRunning(boolean run) {
            this._run = run;
            if (this._run == true) {
                if (mChildHandler != null) {Message m=new Message();Bundle b=new Bundle();b.putInt("status",8);m.obj=b;mChildHandler.sendMessage(m); }
            }
        }

        /**
         * Repaints the board with two centred messages over it; the draw methods share this lock,
         * draw, unlock-and-post pattern, using a hardware canvas from API 26.
         */
        public void infos(String texte, String texte2)
        {
            if (_run == true)
            {
                c=null;
                try {
                    // try locking the canvas for exclusive pixel editing
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    { c = _surfaceHolder.lockHardwareCanvas();
                      synchronized (_surfaceHolder) { _panel.onDrawInfo(c,vide, texte, texte2, votrecompteur); } }
                    else { /// for API below 26
                        c = _surfaceHolder.lockCanvas();
                        synchronized (_surfaceHolder)
                        { _panel.onDrawInfo(c,vide, texte, texte2, votrecompteur); } }
                }
                finally {  if (c!=null) {_surfaceHolder.unlockCanvasAndPost(c); }}
            }
        }

        /**
         * Shows the loading screen with texte; does nothing while the surface is down.
         */
        public void progres(String texte)
        {
            if (_run == true) {
                c = null;
                try
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    { c = _surfaceHolder.lockHardwareCanvas();
                      synchronized (_surfaceHolder) { _panel.onDrawProgress(c, texte); } }
                    else { /// for API below 26
                        c = _surfaceHolder.lockCanvas();
                        synchronized (_surfaceHolder) { _panel.onDrawProgress(c, texte); } }
                }
                finally { if (c!=null) { _surfaceHolder.unlockCanvasAndPost(c); }
                }
            }
        }

        /**
         * Repaints the board as it stands.
         */
        public void debut()
        {
            if (_run == true) {
                c = null;
                try
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    { c = _surfaceHolder.lockHardwareCanvas();
                      synchronized (_surfaceHolder) { _panel.onDrawFirst(c,vide, votrecompteur);} }
                    else { /// for API below 26
                        c = _surfaceHolder.lockCanvas();
                        synchronized (_surfaceHolder) { _panel.onDrawFirst(c,vide, votrecompteur); } }
                }
                finally { if (c!=null) {_surfaceHolder.unlockCanvasAndPost(c);}
                }
            }
        }

        /**
         * Drag loop: after a 10 ms pause it redraws cell lola under the finger about every 10 ms
         * until release or surface loss. It runs inside the Handler, so every other message waits
         * until it returns.
         */
        public void activetoi(int lola, float[] ecartement)
        {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) { }

            while (_run == true && pleasemove==true)
            {
                c = null;
                try
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    { c = _surfaceHolder.lockHardwareCanvas();
                      synchronized (_surfaceHolder) { _panel.onDrawMove(c,lola, ecartement);}}
                    else { /// for API below 26
                        c = _surfaceHolder.lockCanvas();
                        //this method provides us our canvas for us to render on.
                        synchronized (_surfaceHolder) { _panel.onDrawMove(c,lola, ecartement); } }
                }
                // unlocking the canvas allows us to push our canvas to the
                // screen.  This can be thought of as pressing the "swap buffers"
                // on surface render.
                finally
                { if (c!=null) { _surfaceHolder.unlockCanvasAndPost(c); }}

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) { }
            }
        }

        /**
         * Clears the surface to black once the game is won, on status 0.
         */
        public void fin()
        {
            if (_run == true) {
                c = null;
                try
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    { c = _surfaceHolder.lockHardwareCanvas();
                      synchronized (_surfaceHolder) { _panel.onDrawFinal(c); } }
                    else { /// for API below 26
                        c = _surfaceHolder.lockCanvas();
                        synchronized (_surfaceHolder) { _panel.onDrawFinal(c); } }
                }
                finally { if (c!=null) {_surfaceHolder.unlockCanvasAndPost(c);}
                }
            }
        }

        @Override
        public void run() {

            // on attend que ça ait fini de tout charger
            while(isrunning!=true){ try {
                Thread.sleep(500);
            } catch (InterruptedException e) {}
            }
            Random rando = Gallery.rand;
            int i=0;
            for(i=0;i<parta;i++)
            {
                // Finds the cell holding piece videsauve.
                if(mixpose[i]==videsauve) vide=i;
                // Each piece gets 0, 1, 2 or 3 quarter turns at random; pieces are square, so
                // rotation keeps their size. Example: case 3 applies rotimage3, a clockwise
                // quarter turn.
                switch(rando.nextInt(4)) //random rotation of the parterre
                {
                    case 0: break;
                    case 1:
                        parterre[i] = Bitmap.createBitmap(rotimage1(parterre[i]));
                        break;
                    case 2:
                        parterre[i] = Bitmap.createBitmap(rotimage2(parterre[i]));
                        break;
                    case 3:
                        parterre[i] = Bitmap.createBitmap(rotimage3(parterre[i]));
                        break;
                }
                // Progress after each piece; not drawn while the surface is down.
                progres("Loading "+i+"/"+parta);
            }
            //we inform that we are ready to play
            infos("Menu : Rotate pieces", "");
            System.gc();
            // The Handler is created after Looper.prepare on this thread, so messages sent from
            // the UI thread run here one by one in order.
            Looper.prepare();
            mChildHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Bundle bundle = (Bundle) msg.obj;
                    float[] parray;
                    float[] parray2;
                    // Status codes: 69 and 70 report the rotation and cheat modes, 2 rotates a
                    // tapped piece, 3 swaps, 444719 starts a drag, 8 repaints, 0 paints the end
                    // screen.
                    int velephant = bundle.getInt("status");

                    // ########################################################
                    // case rotage --- par le bouton menu on retourne les morceaux d'image
                    if (velephant == 69) {
                        // Only shows the current rotage state; nothing here changes it.
                        infos((rotage == false) ? "Rotation of pieces disabled" : "Rotation of pieces enabled","");
                        return;
                    }
                    if (velephant == 70) {
                        infos((triche == false) ? "Cheating disabled" : "Cheating enabled","");
                        return;
                    }
                    //case puzzle game : permet de faire libres les composants du puzzle
                    if (rotage == false) {
                        // Turns the touch into a cell: tx2 is the column, ty2 the row, ty3 = ty2 +
                        // tx2*supernh. Example: decalw 0, decalh 599, wt=ht 180, supernh 4, tap at
                        // (400, 800): tx 400, ty 201, column 2, row 1, cell 9.
                        if  (velephant == 2) {
                            parray = (bundle.getFloatArray("posarray"));
                            float tx = (parray[0] - decalw), ty = (parray[1] - decalh);
                            if ((tx >= 0 && tx < (supernw * wt)))
                                if ((ty >= 0 && ty < (supernh * ht))) {
                                    int tx2 = (int) Math.floor(tx / wt);
                                    int ty2 = (int) Math.floor(ty / ht);
                                    int ty3 = ty2 + (tx2 * supernh);
                                    // The piece shown in that cell is replaced by a
                                    // counterclockwise quarter turn of itself, then the board is
                                    // redrawn.
                                    if (ty3 < mixpose.length && mixpose[ty3] < parterre.length)
                                        parterre[mixpose[ty3]] = Bitmap.createBitmap(rotimage(parterre[mixpose[ty3]]));
                                    debut();
                                }
                            return;
                        }
                        if  (velephant ==  0) { fin(); return; }
                        // Reached only after the drag loop has ended, since both run on this
                        // thread.
                        if (velephant == 3) {
                            parray = (bundle.getFloatArray("posarray"));
                            parray2 = (bundle.getFloatArray("posarray2"));
                            trich(parray,parray2);
                            return;
                        }
                        // Starts the drag; the handler stays inside trichz until pleasemove turns
                        // false.
                        if (velephant == 444719) {
                            parray = (bundle.getFloatArray("posarray"));
                            trichz(parray);
                            return;
                        }
                        // Sent by setRunning(true) when the surface is recreated.
                        if  (velephant ==  8) { debut(); return; }
                    } else
                    {
                        // In rotation mode only status 2 acts; drags, swaps and repaints are
                        // ignored.
                        if  (velephant ==  2) {
                            parray = (bundle.getFloatArray("posarray"));
                            float tx = (parray[0] - decalw), ty = (parray[1] - decalh);
                            if ((tx >= 0 && tx < (supernw * wt)))
                                if ((ty >= 0 && ty < (supernh * ht))) {
                                    int tx2 = (int) Math.floor(tx / wt);
                                    int ty2 = (int) Math.floor(ty / ht);
                                    int ty3 = ty2 + (tx2 * supernh);
                                    if (ty3 < mixpose.length && mixpose[ty3] < parterre.length)
                                        parterre[mixpose[ty3]] = Bitmap.createBitmap(rotimage(parterre[mixpose[ty3]]));
                                    debut();
                                }
                            return;
                        }
                    }
                }
            };
            // Runs until terminetout or onDestroy quits the Looper, which ends the thread.
            Looper.loop();

        }

        // ########################################################
        // trich 1 = swapper 2 morceaux du tableau du puzzle
        // ########################################################
        public void trich(float[] p1, float[] p2)
        {
            // Both points become cells the same way as for rotation; if either lies outside the
            // grid nothing happens.
            double tx = ((double) p1[0] - decalw), ty = ((double) p1[1] - decalh);
            double tx1 = ((double) p2[0] - decalw), ty1 = ((double) p2[1] - decalh);
            if ((tx >= 0 && tx < (supernw * wt)))
                if ((ty >= 0 && ty < (supernh * ht)))
                    if ((tx1 >= 0 && tx1 < (supernw * wt)))
                        if ((ty1 >= 0 && ty1 < (supernh * ht))) {
                            int tx2 = (int) Math.floor(tx / wt); int ty2 = (int) Math.floor(ty / ht);
                            int ty3 = ty2 + (tx2 * supernh);
                            int tx12 = (int) Math.floor(tx1 / wt); int ty12 = (int) Math.floor(ty1 / ht);
                            int ty13 = ty12 + (tx12 * supernh);
                            // Swaps the pieces shown in the two cells.
                            int z = mixpose[ty3]; mixpose[ty3]=mixpose[ty13]; mixpose[ty13]=z;
                            // The move is counted, the board redrawn, and the win test needs
                            // mixpose[k]==k for every cell k.
                            if (_run) { //on determine que le utilisateur a gagné
                                votrecompteur++;
                                debut();
                                boolean gagne=true;
                                for(int k=0; k<parta; k++)
                                { if (mixpose[k]!=k) gagne=false; }
                                if (gagne==true) terminetout(true, votrecompteur);
                            }
                        }
        }

        // ########################################################
        // trichz = commencer à déplacer la pièce sous le doigt
        // ########################################################
        public void trichz(float[] p1)
        {
            // Finds the touched cell and the finger's offset from that cell's corner, then runs
            // the drag loop for it. Example: cell corner (360, 779) and finger (400, 800) give the
            // offset (40, 21).
            double tx = ((double) p1[0] - decalw), ty = ((double) p1[1] - decalh);

            if ((tx >= 0 && tx < (supernw * wt)))
                if ((ty >= 0 && ty < (supernh * ht)))  {
                    int tx2 = (int) Math.floor(tx / wt); int ty2 = (int) Math.floor(ty / ht);
                    int ty3 = ty2 + (tx2 * supernh); //position du bout de puzzle touché
                    float[] ty4={p1[0]-pose[ty3][0],p1[1]-pose[ty3][1]};
                    if (_run) {activetoi(ty3, ty4); }
                }

        }
    }

    // ########################################################
    // traitementimage
    // sert à faire le decoupage des images
    // ########################################################
    public void traitementimage(int ww, int wh)
    {
        // Fits the picture into the ww by wh surface keeping its ratio, squares the pieces, cuts
        // the pieces and the background under them, then shuffles the table.
        Bitmap mamaow2;
        int wwz=mamaow.getWidth(), whz=mamaow.getHeight();
        int imw, imh; // dimensions de la photo à l'écran

        // Example: surface 1080x1920 and a 4000x3000 picture: imageRatio 1.33 beats 0.5625, so the
        // picture is fitted to the width, 1080x810.
        double imageRatio =(double) wwz / (double) whz;
        double screenRatio = (double) ww / (double) wh;

        // si l'image est plus large que l'écran, on cale sur la largeur
        if (imageRatio>screenRatio) { imh=(int) Math.floor(ww/imageRatio); imw=ww; }
        // sinon on cale sur la hauteur
        else {imw = (int) Math.floor(wh*imageRatio); imh=wh; }
        // These clamps keep rounding from pushing the picture past the surface.
        if(imh>wh) imh=wh;
        if(imw>ww) imw=ww;
        mamaow2 = Bitmap.createScaledBitmap(mamaow, imw, imh, true);
        // The leftover space is split on both sides; in the example decalh = (1920-810)/2 = 555
        // and decalw = 0.
        decalh = (int) Math.floor(Math.abs((imh-wh)/2.0f)); // le h decalage de la photo
        decalw = (int) Math.floor(Math.abs((imw-ww)/2.0f)); // le w decalage de la photo
        // mamaow3 is a copy of the background with the picture painted on it, while canvas draws
        // back onto mWood itself.
        Bitmap mamaow3=Bitmap.createBitmap(mWood);
        Canvas canvas=new Canvas(mWood);
        Canvas canvas3=new Canvas(mamaow3);
        canvas3.drawBitmap(mamaow2,decalw,decalh,paint);
        // Piece size before squaring: with 6 columns and 4 rows, wt = 1080/6 = 180 and ht =
        // floor(810/4) = 202.
        parta=supernw*supernh;
        wt=(int)Math.floor((float)imw/(float)supernw);
        ht=(int)Math.floor((float)imh/(float)supernh);
        parterre = new Bitmap[parta];
        pasterre = new Bitmap[parta];
        pose = new float[parta][2];

        // on vérifie que ça tombe bien quand ça n'est pas tombé juste
        while((wt*supernw)>imw || (wt*supernw+decalw)>ww){wt--;}
        while((ht*supernh)>imh || (ht*supernh+decalh)>wh){ht--;}
        // decalx et decaly sont les decalages de l'image
        int decalx=0,decaly=0;
        // pièces carrées : on garde le plus petit côté
        if(wt<ht)
        { decaly = (ht-wt)*supernh; ht = wt; } else {decalx = (wt-ht)*supernw; wt = ht; }
        // Example: ht 202 drops to 180, decaly = 22*4 = 88, so decalh = 555+44 = 599.
        decalh = decalh+decaly/2; decalw = decalw+decalx/2; // decalx/y juste sert à centrer
        // The strips of mamaow3 above and below the grid are copied onto mWood, so the parts of
        // the picture left off the grid stay visible around it.
        if (decalh>0)
        {
            int poscut2 = decalh+ht*supernh;
            Bitmap bmp1 = Bitmap.createBitmap(mamaow3, 0, 0, ww , decalh);
            Bitmap bmp2 = Bitmap.createBitmap(mamaow3, 0, poscut2, ww, decalh);
            canvas.drawBitmap(bmp1,0,0,paint);
            canvas.drawBitmap(bmp2,0,poscut2,paint);
            bmp1.recycle(); bmp2.recycle();
        }
        // Same for the strips left and right of the grid.
        if (decalw>0)
        {
            int poscut = decalw+wt*supernw;
            Bitmap bmp1 = Bitmap.createBitmap(mamaow3, 0,0,decalw, wh);
            Bitmap bmp2 = Bitmap.createBitmap(mamaow3, poscut, 0, decalw, wh);
            canvas.drawBitmap(bmp1,0,0,paint);
            canvas.drawBitmap(bmp2,poscut,0,paint);
            bmp1.recycle(); bmp2.recycle();
        }

        int taille=supernw*supernh;
        // mamaow5 starts at the grid corner, so piece offsets inside it are plain multiples of wt
        // and ht.
        Bitmap mamaow5 = Bitmap.createBitmap(mamaow3, decalw, decalh, imw-decalx, imh-decaly);
        mamaow3.recycle();
        int decoup,ii,decou;
        float gardel, gardeh;
        gardel=-1.0f; gardeh=-1.0f;
        // Cells are numbered column by column, index = column*supernh + row, matching the touch
        // formula, and pose records each cell's screen corner.
        for(decoup=0;decoup<supernw;decoup++)
        { for(decou=0;decou<supernh;decou++)
        {  ii=decoup*supernh + decou;
            int b1=decoup*wt,b2=decou*ht; int b1h=b1+decalw,b2h=b2+decalh;
            parterre[ii] = Bitmap.createBitmap(mamaow5, b1, b2, wt, ht);
            // pasterre keeps the background patch under each cell.
            pasterre[ii] = Bitmap.createBitmap(mWood, b1h, b2h, wt, ht);
            gardel=(float)b1h; gardeh=(float)b2h;
            pose[ii][0]=gardel; pose[ii][1]=gardeh;
        } }
        mamaow5.recycle();
        // Starts solved: piece i in cell i.
        mixpose = new int[taille];
        for(int i=0; i<taille; i++) {mixpose[i]=i;}
        Random lercy=Gallery.rand;
        int x, y,z,limitcompteur=300;
        boolean limitcompteurok=false; // la limite a déjà été fixée
        boolean tropfacile=false; // le mélange est encore trop facile
        videsauve=lercy.nextInt(supernw*supernh);
        // Swaps random distinct cells. The first time continuer reports the mix hard enough, the
        // minimum swap count becomes twice the swaps so far; the loop goes on until that minimum
        // is met on a hard-enough mix, stopping anyway at 50000. Example: a first hard mix at swap
        // 180 sets the minimum to 360.
        while(tropfacile==true || compteur<limitcompteur){
            if(compteur>=50000) break;
            compteur++;
            x=lercy.nextInt(taille);
            y=lercy.nextInt(taille);
            while(x==y)
            { x=lercy.nextInt(taille);
                y=lercy.nextInt(taille); }
            z=mixpose[y];
            mixpose[y]=mixpose[x];
            mixpose[x]=z;
            tropfacile = continuer();
            if (tropfacile==false && limitcompteurok==false)
            {limitcompteur=compteur*2; limitcompteurok=true;}
        }
    }

    // ########################################################
    // continuer
    // teste de ne pas avoir le puzzle trop facile !!!
    // ########################################################
    public boolean continuer()
    {
        // Returns true, too easy, as soon as any piece sits in its own cell or two neighbouring
        // cells hold neighbouring pieces in order, and false only when no such case exists.
        int o=0;
        for(o=0; o<parta; o++)
        { if (mixpose[o]==o) return true;}
        for(o=0; o<parta; o++)
        {
            if (o>0) { //si à la suite
                // Vertical pair: cell o holds the piece after the one in the cell above. The p
                // loop ends at 0 only when o is a multiple of supernh, where cell o-1 is the
                // bottom of the previous column and does not count. Example: supernh 4, o 8 gives
                // p 0, o 9 gives p -3.
                if(mixpose[o]==(mixpose[o-1]+1)){ //deux pièces voisines se suivent
                    int p = o; //p vaut 0 si o est en haut d'une colonne
                    while(p>0)
                    { p = p - supernh;}
                    if(p!=0) return true;
                }
            }
            // Horizontal pair: the cell supernh back is the left neighbour, and pieces from the
            // same row in adjacent columns differ by supernh.
            if (o>=supernh) {
                if(mixpose[o]==(mixpose[o-supernh]+supernh)) return true;
            }
        }
        return false;
    }

    // ########################################################
    // OnFragment
    // necessaire pour le fragment interaction initialize
    // ########################################################
    public interface OnFragmentInteractionListener {
        /**
         * Implemented by the host activity, checked in onAttach.
         */
        Integer onFragmentInteraction(Uri uri);
    }

    //Used to modify the bitmap Mywood the background
    public ColorMatrix modifyback(){
        // Starts from an identity colour matrix and replaces the red, green and blue gains with
        // independent random values in [0, 1), so the background is darkened and tinted
        // differently each game while alpha and offsets stay as in the identity.
        float[] localArray=    {
                1, 0, 0, 0, 0, //RED
                0, 1, 0, 0, 0, //Green
                0, 0, 1, 0, 0, //Blue
                0, 0, 0, 1, 0};
        ColorMatrix MatrixAlpha = new ColorMatrix();
        for(int row=0; row<3; row++)
            for(int col=0; col<3; col++)
                if (row==col) localArray[row*5+col]=(float) Math.random();
                else if(row==4) localArray[row*5+col]=(float) (Math.random()*512-256);
        MatrixAlpha.set(localArray);
        return MatrixAlpha;
    }


    /**
     * Reads the size first without decoding pixels, then decodes with a sample factor equal to the
     * larger of ceil(height/1000) and ceil(width/1000). Example: 4000x3000 gives 3 and 4, so
     * inSampleSize 4.
     */
    public  Bitmap ShrinkBitmap(String file  ) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        int h=(int)Math.ceil(height/1000.0);
        int w=(int)Math.ceil(width/1000.0);
        if (h > 1 || w > 1)
        {
            if (h > w)  { inSampleSize = h; }
            else { inSampleSize = w; }
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        options.inPreferQualityOverSpeed = true;
        return BitmapFactory.decodeFile(file, options); }


    // rotation d'image pixel par pixel
    public Bitmap rotimage(Bitmap droitt)
    {int tx=droitt.getWidth();
        // Pixel (x, y) goes to (y, tx-1-x) in a bitmap with width and height swapped: a
        // counterclockwise quarter turn, where the top-right pixel ends at the top-left.
        int ty=droitt.getHeight();
        Bitmap gauche=Bitmap.createBitmap(ty, tx, Bitmap.Config.ARGB_8888); //bitmap -->hauteur, largeur
        for(int y=0; y<ty; y++) //hauteur
        {for (int x=0; x<tx; x++) // largeur
        {gauche.setPixel(y,tx-1-x,droitt.getPixel(x,y));}}
        return(gauche);
    }
    public Bitmap rotimage1(Bitmap droitt)
    {
        int tx=droitt.getWidth();
        int ty=droitt.getHeight();
        // Same mapping as rotimage, used for the random turn of case 1.
        Bitmap gauche=Bitmap.createBitmap(ty, tx, Bitmap.Config.ARGB_8888); //bitmap -->hauteur, largeur
        for(int y=0; y<ty; y++) //hauteur
        {for (int x=0; x<tx; x++) // largeur
        { gauche.setPixel(y, tx-1-x, droitt.getPixel(x,y)); } }
        return(gauche);
    }
    public Bitmap rotimage2(Bitmap droitt)
    { int tx=droitt.getWidth();
        int ty=droitt.getHeight();
        // Pixel (x, y) goes to (tx-1-x, ty-1-y): a half turn that keeps the size.
        Bitmap gauche=Bitmap.createBitmap(tx, ty, Bitmap.Config.ARGB_8888); //bitmap -->largeur x hauteur
        for(int y=0; y<ty; y++) //hauteur
        {for (int x=0; x<tx; x++) // largeur
        {gauche.setPixel(tx-1-x,ty-1-y,droitt.getPixel(x,y));}}
        return(gauche);
    }
    public Bitmap rotimage3(Bitmap droitt)
    {
        int tx=droitt.getWidth();
        int ty=droitt.getHeight();
        // Pixel (x, y) goes to (ty-1-y, x): a clockwise quarter turn, where the top-left pixel
        // ends at the top-right.
        Bitmap gauche=Bitmap.createBitmap(ty, tx, Bitmap.Config.ARGB_8888); //bitmap -->hauteur, largeur
        for(int y=0; y<ty; y++) //hauteur
        {for (int x=0; x<tx; x++) // largeur
        {gauche.setPixel(ty-1-y,x,droitt.getPixel(x,y));}}
        return(gauche);
    }

    //fin des operations pour le puzzle ampoulé
    public void liberelesressources() {
        // Recycles the same bitmaps as onDestroy; mWood and both piece tables must exist.
        mWood.recycle();
        int i;
        for(i=0; i<parterre.length; i++) { parterre[i].recycle(); }
        for(i=0; i<pasterre.length; i++) { pasterre[i].recycle(); }
    }

    //appelé lorsque le joueur a gagné le puzzle dans la méthode trich
    public void terminetout(boolean test, int score)
    {
        // Status 0 asks for the end screen, and quitting the Looper once it is handled ends the
        // game thread.
        if (mChildHandler != null) {Message m=new Message();Bundle b=new Bundle();b.putInt("status",0);m.obj=b;mChildHandler.sendMessage(m); mChildHandler.getLooper().quitSafely();}
        else llog.d(TAG, "error childhandler null+++++++++++++++++++++++++++");
        // Saves this game's move count as the score under the same key form, with a synchronous
        // commit, when it beats the best so far.
        SharedPreferences.Editor editor = model.preferences.edit();
        // la clef des masicola est maximz4378 pour 43 colonnes et 78 lignes
        if (score < maxicola) editor.putInt("maximz"+supernw+supernh, score);
        editor.commit();

        // ask the activity to go back to the browser
        Intent intent = new Intent();
        // Sent through LocalBroadcastManager, so only receivers inside this app's process get it;
        // id names the fragment that finished.
        intent.setAction("la.daube.photochiotte.broadcast");
        intent.putExtra("goal", "startbrowser");
        intent.putExtra("id", myid);
        LocalBroadcastManager.getInstance(model.activitycontext).sendBroadcast(intent);
    }

    // ########################################################
    // methode pour l'interaction: necessaire pour communiquer
    // ########################################################

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The listener is kept only if the host context implements the interface; otherwise only a
        // log line is written.
        if (context instanceof OnFragmentInteractionListener) {
            fragmentlistener = (OnFragmentInteractionListener) context;
        }  else{
            llog.d(TAG, context+" must implement OnFragmentInteractionListener");
        }
    }
}

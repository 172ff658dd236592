/*
 * Runs a sliding-picture puzzle on a SurfaceView inside a Fragment. A cached picture is fitted to
 * the screen and cut into a grid of square pieces numbered column by column. The pieces are
 * scrambled by a random walk of one marked piece, and each one is given a random rotation of 0,
 * 90, 180 or 270 degrees. The UI thread turns touches into Bundle messages carrying a status code,
 * and a game thread (TutorialThread) with its own Looper handles them one at a time. It moves the
 * marked piece along columns and rows, rotates or swaps pieces, and draws every frame through
 * Panel. State is shared through mixpose, where mixpose[cell] is the piece shown at that cell.
 * When every cell holds its own piece, terminetout stores a better move count and broadcasts a
 * request for the browser.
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
 * Holds the board for one game. onCreateView must run before the game thread starts, because that
 * thread reads the pieces, positions and mixpose built there.
 */
public class FragmentGameSwap extends Fragment {


    private static final String TAG = "YYYfg4";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public int myid = -1;
    private Surf mysurf = null;
    /**
     * Tap threshold in pixels: a lift within this distance of the down point on both axes counts
     * as a tap. traitementimage sets it to a quarter of a piece's side, e.g. 60 for 240 px pieces.
     */
    private float wwth = 20;
    private Gallery model;
    private String cefichier;
    private Bitmap mWood = null;
    private Bitmap mamaow = null;
    /**
     * Top-left screen corner of each cell, indexed by cell number (column × rows + row).
     */
    private float[][] pose;
    /**
     * Picture pieces indexed by piece number, which is also the cell each piece belongs in. An
     * entry is replaced whenever that piece is rotated.
     */
    private Bitmap[] parterre = null;
    /**
     * Background patch under each cell, cut from mWood at the same places as pose.
     */
    private Bitmap[] pasterre = null;
    private Paint paint = new Paint();
    private TutorialThread _thread;
    private Paint nopaint;
    private Paint nopainttext;
    /**
     * Number of the marked piece, the one the player moves. It is chosen at random before
     * scrambling.
     */
    private int videsauve = 0;
    /**
     * Columns, rows, number of cells, and the width and height of one piece; the width and height
     * are equal once traitementimage has squared them.
     */
    private int supernw, supernh, parta, wt, ht;
    /**
     * Screen offset of the grid's top-left corner; touch points are made relative to the grid by
     * subtracting it.
     */
    private int decalw, decalh;
    private int largeur, hauteur;
    private volatile boolean rotage = false;
    /**
     * Last lift point, written by the UI thread.
     */
    private volatile float[] touche = {0, 0};
    /**
     * Moves made by the scramble in traitementimage.
     */
    private volatile int compteur = 0;
    private volatile int vidz = 0;
    private int maxicola;
    private volatile boolean tourne = false;
    private volatile boolean isrunning = false;
    /**
     * First point of a cheat swap; -1 in [0] means none has been chosen yet.
     */
    private volatile float[] triche0 = {-1, -1};
    /**
     * Down point of the current touch, also reused as the second point of a cheat swap.
     */
    private volatile float[] triche1 = {-1, -1};
    private volatile boolean pleasemove = false;
    private volatile boolean triche = false;
    /**
     * mixpose[cell] is the piece drawn at that cell; the puzzle is solved when mixpose[i] == i for
     * every i.
     */
    private volatile int[] mixpose;
    private final int taille = 25;
    /**
     * Handler of the game thread's Looper. It stays null until run() has finished loading, so
     * touches made before then are dropped.
     */
    private Handler mChildHandler;
    public OnFragmentInteractionListener fragmentlistener;
    private int prefcouleur;

    public FragmentGameSwap() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FragmentGameSwap.
     */
    // TODO: Rename and change types and number of parameters
    public static FragmentGameSwap newInstance(String param1, String param2) {
        FragmentGameSwap fragment = new FragmentGameSwap();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Only myid and cefichier are read from the arguments: myid indexes model.surf and
            // cefichier names the cached picture.
            myid = getArguments().getInt("myid", -1);
            cefichier = getArguments().getString("cefichier", "");
        }

        // recup model and context
        model = new ViewModelProvider(requireActivity()).get(Gallery.class);
        // Marks this fragment as the selected one in the shared model; each touch does the same.
        model.currentselectedfragment = myid;
        //logging
        llog.d(TAG, myid + " onCreate() " + myid + " -> " + cefichier);
    }

    @Override
    public void onResume() {
        super.onResume();
        //logging
        llog.d(TAG, myid + " onResume()");
    }

    @Override
    public void onStart() {
        super.onStart();
        //logging
        llog.d(TAG, myid + " onStart()");
    }

    @Override
    public void onPause() {
        super.onPause();
        //logging
        llog.d(TAG, myid + " onPause()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //logging
        llog.d(TAG, myid + " onDestroy()");


        // The game thread ends with the game, won or not.
        if (mChildHandler != null) mChildHandler.getLooper().quit();
        // Without its picture the game made no board.
        if (mWood == null) return;
        // Frees the background, every picture piece and every background patch built for the
        // board.
        mWood.recycle();
        for (int i = 0; i < parterre.length; i++) {
            parterre[i].recycle();
        }
        for (int i = 0; i < pasterre.length; i++) {
            pasterre[i].recycle();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // recuperer l'objet
        mysurf = model.surf.get(myid);
        mysurf.fragmenttype = 4;

        // The view is placed and sized from the position and size stored in the Surf, not by the
        // container.
        mysurf.fragmentView = inflater.inflate(R.layout.fragment_game_puzzle, container, false);
        mysurf.fragmentView.setX(model.surf.get(myid).myx);
        mysurf.fragmentView.setY(model.surf.get(myid).myy);
        ViewGroup.LayoutParams params = mysurf.fragmentView.getLayoutParams();
        params.width = model.surf.get(myid).mywidth;
        params.height = model.surf.get(myid).myheight;
        mysurf.fragmentView.setLayoutParams(params);
        SurfaceView surfaceView = mysurf.fragmentView.findViewById(R.id.imageViewImagePuzzle);
        mysurf.browserSurfaceHolder = surfaceView.getHolder();

        // add callback
        SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                //logging
                llog.d(TAG, myid + " surfaceCreated()");
                mysurf.browserSurfaceHolder.setSizeFromLayout();
                // Lets the game thread draw. Once its handler exists, this also posts status 8 so
                // the board is repainted on the new surface. The surface only appears after the
                // returned view is attached, by which time _thread exists.
                _thread.setRunning(true);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                //logging
                llog.d(TAG, myid + " surfacechanged() : " + width + "x" + height);
                // Only the stored sizes are updated; the board was cut for the size read in
                // onCreateView and is not rebuilt here.
                if (mysurf.mywidth != mysurf.ScreenWidth || mysurf.myheight != mysurf.ScreenHeight) {
                    llog.d(TAG, myid + " surfacechanged() different size from before");
                    mysurf.ScreenWidth = mysurf.mywidth;
                    mysurf.ScreenHeight = mysurf.myheight;
                    largeur = mysurf.mywidth;
                    hauteur = mysurf.myheight;
                }
                mysurf.mysurfacestopdrawing = false;
                mysurf.mysurfaceisdestroyed = false;
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                //logging
                llog.d(TAG, myid + " surfaceDestroyed()");
                // Stops the game thread's drawing first. It then blocks the UI thread in 10 ms
                // steps until surfaceIsCurrentlyDrawing clears, so the surface is marked destroyed
                // only once no draw is using it.
                _thread.setRunning(false);
                mysurf.mysurfacestopdrawing = true;
                while (mysurf.surfaceIsCurrentlyDrawing == true) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                mysurf.mysurfaceisdestroyed = true;
            }
        };

        mysurf.browserSurfaceHolder.addCallback(callback);

        //logging
        llog.d(TAG, myid + " onCreateView()");

        supernw = model.preferences.getInt("cut_col2z", 4);
        supernh = model.preferences.getInt("cut_lig2z", 6);
        // The grid size actually used comes from the model and replaces the two preference values
        // read just above.
        supernw = model.gamecolumns;
        supernh = model.gamelines;

        // Colour of the move counter and the labels drawn on the board.
        prefcouleur = model.preferences.getInt("grid_color", Color.YELLOW);

        largeur = model.surf.get(myid).mywidth;
        hauteur = model.surf.get(myid).myheight;

        if (mysurf.isincache(cefichier) == true) {
            mamaow = mysurf.getcachedbitmap(cefichier);
        } else {
            // the picture has left the cache: no game, no view
            return null;
        }

        // The default counts give more rows than columns, so a landscape picture swaps them to
        // keep pieces close to square, e.g. 4 columns × 6 rows become 6 × 4.
        if (mamaow.getWidth() > mamaow.getHeight()) {
            int temporaire = supernh;
            supernh = supernw;
            supernw = temporaire;
        }
        // The key holds columns then rows, so 4×6 and 6×4 grids keep separate best counts.
        String sc = "maximz" + supernw + supernh;
        // Best stored count for the grid played, defaulting to 50000, shown next to the move count.
        maxicola = model.preferences.getInt(sc, 50000);

        BitmapFactory.Options optionsn = new BitmapFactory.Options();
        // The background tile is decoded in RGB_565, which has no alpha channel.
        optionsn.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmaptemp = BitmapFactory.decodeResource(getResources(), R.drawable.pat2, optionsn);
        int bitmaptempw = bitmaptemp.getWidth();
        int bitmaptemph = bitmaptemp.getHeight();

        Bitmap motif = Bitmap.createBitmap(largeur, hauteur, Bitmap.Config.RGB_565);
        Canvas canvasfond = new Canvas(motif);

        // Tiles the pattern from the top-left at its own size; the last row and column of tiles
        // are clipped at the screen edge.
        for (int iix = 0; iix < largeur; iix += bitmaptempw) {
            for (int iiy = 0; iiy < hauteur; iiy += bitmaptemph) {
                canvasfond.drawBitmap(bitmaptemp, iix, iiy, new Paint());
            }
        }

        bitmaptemp.recycle();
        Bitmap finalback = Bitmap.createBitmap(largeur, hauteur, Bitmap.Config.RGB_565);
        Canvas mycanvsfinb = new Canvas(finalback);

        // Draws the tiled pattern through a random colour matrix, so the background is tinted
        // differently in each game.
        ColorMatrix saturationMatrix = modifyback();
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(saturationMatrix);
        paint.setColorFilter(filter);  //avec ajout d'un Paint  et colormatrix

        mycanvsfinb.drawBitmap(motif, 0, 0, paint);
        motif.recycle();
        mWood = Bitmap.createScaledBitmap(finalback, largeur, hauteur, true);
        finalback.recycle();
        // A fresh Paint drops the tint filter, so pieces drawn later with paint keep their own
        // colours.
        paint = new Paint();

        // Cuts and scrambles the board. pose, parterre, mixpose, decalw and decalh must exist
        // before the touch listener or the game thread uses them.
        traitementimage(largeur, hauteur);

        //triche gravitation universelle ou pas
        mysurf.fragmentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                model.currentselectedfragment = myid;
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    triche1[0] = event.getX();
                    triche1[1] = event.getY();
                    // Returning true on the down event keeps the rest of the gesture coming to
                    // this listener; the move is decided on the lift.
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    touche[0] = event.getX();
                    touche[1] = event.getY();
                    // A tap has both axis distances below wwth. Status 22 rotates the piece under
                    // the down point in normal mode; in rotation mode the game thread ignores it.
                    if (Math.abs(triche1[0] - touche[0]) < wwth && Math.abs(triche1[1] - touche[1]) < wwth) {
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putFloatArray("posarray", triche1.clone());
                        bundle.putInt("status", 22);
                        message.obj = bundle;
                        if (mChildHandler != null) mChildHandler.sendMessage(message);
                        return false;
                    }
                    touche[0] = event.getX();
                    touche[1] = event.getY();
                    // Normal swipe: status 2 carries the lift point, which picks the target cell,
                    // and the down point, which decides the order of the legs.
                    if (!triche) {//si il veut pas tricher, c normal
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        // each message its own copy of the points: the next touch writes them
                        // again while this one may still wait
                        bundle.putFloatArray("posarray", touche.clone());
                        bundle.putFloatArray("posarray0", triche1.clone());
                        bundle.putInt("status", 2);
                        message.obj = bundle;
                        if (mChildHandler != null) mChildHandler.sendMessage(message);
                    } else {
                        // Cheat mode needs two lifts. The first is kept in triche0, and the second
                        // sends both points as status 3 to swap those two cells. Each full board
                        // redraw resets triche0, so a pair starts over.
                        if (triche0[0] == -1) {
                            triche0[0] = touche[0];
                            triche0[1] = touche[1];
                        } else {
                            triche1[0] = touche[0];
                            triche1[1] = touche[1];

                            Message message = new Message();
                            Bundle bundle = new Bundle();
                            bundle.putFloatArray("posarray", triche0.clone());
                            bundle.putFloatArray("posarray2", triche1.clone());
                            bundle.putInt("status", 3);
                            message.obj = bundle;
                            if (mChildHandler != null) mChildHandler.sendMessage(message);
                        }
                    }

                }
                return false;
            }
        });

        // isrunning lets run() past its wait. Panel's constructor creates _thread, so it must come
        // before start().
        isrunning = true;
        new Panel();
        _thread.start();

        return mysurf.fragmentView;
    }


    /**
     * Fits the picture inside ww×wh keeping its aspect, centres it, trims the grid to square
     * pieces, cuts the pieces and scrambles mixpose. Example: on a 1080×1920 screen, a 3000×4000
     * picture with a 4×6 grid becomes 1080×1440 at decalh 240. wt 270 and ht 240 give square 240
     * px pieces. The 120 spare pixels of width go half to each side, so decalw becomes 60 and wwth
     * becomes 60.
     */
    public void traitementimage(int ww, int wh) {


        int imageWidth = mamaow.getWidth();
        int imageHeight = mamaow.getHeight();
        int newWidth;
        int newHeight;
        double inRatio;
        double outRatio;
        outRatio = ((double) ww /
                (double) wh);
        inRatio = ((double) imageWidth /
                (double) imageHeight);
        // A picture whose width-to-height ratio is larger than the screen's fills the width;
        // otherwise it fills the height.
        if (inRatio > outRatio) {
            newHeight = (int) Math.floor(ww / inRatio);
            newWidth = ww;
        } else {
            newWidth = (int) Math.floor(wh * inRatio);
            newHeight = wh;
        }

        if (newHeight > wh) {
            newHeight = wh;
        }
        if (newWidth > ww) {
            newWidth = ww;
        }

        Bitmap tmp0 = Bitmap.createScaledBitmap(mamaow, newWidth, newHeight, true);

        // Centring offsets; abs makes the order of the subtraction irrelevant.
        decalh = (int) Math.floor(Math.abs((newHeight - wh) / 2.0f));
        decalw = (int) Math.floor(Math.abs((newWidth - ww) / 2.0f));

        // temp22 is the background with the picture drawn in. mWood stays background only until
        // the margin strips are copied onto it below.
        final Bitmap temp22 = Bitmap.createBitmap(mWood);
        final Canvas canvastemp = new Canvas(mWood);
        final Canvas canvastemp2 = new Canvas(temp22);
        canvastemp2.drawBitmap(tmp0, decalw, decalh, paint);

        parta = supernw * supernh;
        wt = (int) Math.floor((float) newWidth / supernw); // largeur d'un carré (auto ajustable pour prendre en compte les limites de l'ecran)
        ht = (int) Math.floor((float) newHeight / supernh); // hauteur d'un carré

        parterre = new Bitmap[parta];
        pasterre = new Bitmap[parta];
        pose = new float[parta][2];

        // ajustement necessaire au cas ou le restanggle est trop grand (donc retirer des bouts pour avoir des carrés)
        while (supernw * wt > newWidth || decalw + supernw * wt > ww) {
            wt--;
        }
        while (supernh * ht > newHeight || decalh + supernh * ht > wh) {
            ht--;
        }

        int plusdeyaminh = 0;
        int plusdeyaminw = 0;
        // Pieces are made square using the smaller side, so quarter turns keep their size. The
        // spare length times the number of pieces in that direction is split between the two
        // margins, and wwth follows the side.
        if (wt < ht) {
            plusdeyaminh = (ht - wt) * supernh;
            ht = wt;
            wwth = wt / 4.0f;
        } else {
            plusdeyaminw = (wt - ht) * supernw;
            wt = ht;
            wwth = ht / 4.0f;
        }

        // incruster motif au dessous et latéralement pour ensuite prendre toute la zone de l'écran
        decalh += plusdeyaminh / 2;
        decalw += plusdeyaminw / 2;
        // Copies the strips above and below the grid, then beside it, from temp22 onto mWood. Any
        // part of the picture falling outside the square grid therefore stays drawn on the
        // background.
        if (decalh > 0) {
            int troucenter = decalh + ht * supernh;
            final Bitmap paussssez = Bitmap.createBitmap(temp22, 0, 0, ww, decalh);
            final Bitmap paussssez2 = Bitmap.createBitmap(temp22, 0, troucenter, ww, decalh);
            canvastemp.drawBitmap(paussssez, 0, 0, paint);
            canvastemp.drawBitmap(paussssez2, 0, troucenter, paint);
            paussssez.recycle();
            paussssez2.recycle();
        }
        if (decalw > 0) {
            int trou2center = decalw + wt * supernw;
            final Bitmap paussssez = Bitmap.createBitmap(temp22, 0, 0, decalw, wh);
            final Bitmap paussssez2 = Bitmap.createBitmap(temp22, trou2center, 0, decalw, wh);
            canvastemp.drawBitmap(paussssez, 0, 0, paint);
            canvastemp.drawBitmap(paussssez2, trou2center, 0, paint);
            paussssez.recycle();
            paussssez2.recycle();
        }

        // Size of the picture area covered by the grid after the squaring trim.
        int totw = newWidth - plusdeyaminw;
        int toth = newHeight - plusdeyaminh;

        final Bitmap tmp = Bitmap.createBitmap(temp22, decalw, decalh, totw, toth);
        temp22.recycle();

        // Pieces are numbered column by column, index = column × rows + row; e.g. with 6 rows,
        // column 2 and row 3 give 15.
        for (int iw = 0; iw < supernw; iw++) {
            for (int ih = 0; ih < supernh; ih++) {

                parterre[ih + iw * supernh] = Bitmap.createBitmap(tmp, (iw * wt), (ih * ht), wt, ht);

                pasterre[ih + iw * supernh] = Bitmap.createBitmap(mWood, (iw * wt) + decalw, (ih * ht) + decalh, wt, ht);
                pose[ih + iw * supernh][0] = (iw * wt) + decalw;
                pose[ih + iw * supernh][1] = (ih * ht) + decalh;
            }
        }

        tmp.recycle();

        // Starts solved: every cell holds its own piece.
        mixpose = new int[parta];//un tableau pour x
        for (int i = 0; i < parta; i++) //set t[i]=i;
        {
            mixpose[i] = i;
        }

        Random toutou = Gallery.rand;
        // The piece in this random cell becomes the marked piece. The scramble walks it around
        // like the blank of a sliding puzzle, so the mix can be undone with legal moves.
        int videtravaille = toutou.nextInt(supernw * supernh);
        videsauve = videtravaille;
        boolean condition2 = false;
        boolean c = false;
        // Minimum number of scramble moves, raised later in the loop.
        int lacasequiavispool = 25;
        // on continue tant que le melange est trop facile ou que le minimum de coups n'est pas atteint
        while ((c || compteur < lacasequiavispool) && compteur < 50000) {
            compteur++;
            int mavideavispool = -1;
            // Draws random directions until the neighbour lies inside the grid and, for up and
            // down, in the same column. The subtract-rows loops test whether a cell starts a
            // column. With 6 rows, from cell 5 (bottom of column 0) a down move gives 6, a
            // multiple of 6, so it is rejected, while up gives 4.
            do {
                switch (toutou.nextInt(4)) {
                    case 0:
                        mavideavispool = videtravaille + 1;
                        int hgt = mavideavispool;
                        while (hgt > 0) hgt -= supernh;
                        if (hgt == 0) {
                            mavideavispool = -1;
                        }
                        break;
                    case 1:
                        mavideavispool = videtravaille - 1;
                        int hgt3 = videtravaille;
                        while (hgt3 > 0) hgt3 -= supernh;
                        if (hgt3 == 0) mavideavispool = -1;
                        break;
                    case 2:
                        mavideavispool = videtravaille + supernh;
                        break;
                    case 3:
                        mavideavispool = videtravaille - supernh;
                        break;
                }
                if (mavideavispool < 0) {
                    continue;
                }
                if (mavideavispool >= parta) {
                    continue;
                }
                break;
            } while (true);


            // The marked piece swaps places with the chosen neighbour, following the walk.
            int temp2 = mixpose[mavideavispool];//echange les boutes
            mixpose[mavideavispool] = mixpose[videtravaille];
            mixpose[videtravaille] = temp2;


            c = continuer();

            // The first time no piece is home and no pair sits as in the picture, the minimum
            // becomes twice the moves so far, e.g. 300 becomes 600. The walk then stops at the
            // first later move that leaves no such piece or pair, or at 50000 moves.
            if (c == false && condition2 == false) {
                condition2 = true;
                lacasequiavispool = compteur * 2;
            }
            videtravaille = mavideavispool;
        }
    }

    /**
     * Returns true while the mix is still easy. That is, some cell holds its own piece, a cell
     * holds piece n+1 directly below piece n in the same column, or a cell holds piece n+rows one
     * column right of piece n. With 6 rows, cells 6 and 7 are compared, but cell 6 is not compared
     * with cell 5 because 6 starts a column.
     */
    public boolean continuer() {
        for (int i = 0; i < parta; i++)
            if (mixpose[i] == i)
                return true;
        for (int i = 0; i < parta; i++) {

            if (i > 0) {
                int hdg = i;
                while (hdg > 0) hdg -= supernh;
                if ((hdg != 0) && mixpose[i] == (mixpose[i - 1] + 1)) return true;
            }
            if (i >= supernh)
                if (mixpose[i] == (mixpose[i - supernh] + supernh)) return true;
        }
        return false;
    }

    /**
     * Starts from an identity colour matrix and replaces the red, green and blue scale factors on
     * its diagonal with random values in [0, 1). Alpha and the offsets stay as they are, so the
     * background comes out darkened and tinted at random.
     */
    public ColorMatrix modifyback() {
        ColorMatrix saturation = new ColorMatrix();
        float[] diago = {1F, 0F, 0F, 0F, 0F,
                0F, 1F, 0F, 0F, 0F,
                0F, 0F, 1F, 0F, 0F,
                0F, 0F, 0F, 1F, 0F};
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                if (i == j)
                    diago[j * 5 + i] = (float) Math.random();
                else if (i == 4)
                    diago[j * 5 + i] = (float) (512 * Math.random() - 256);
            }
        }
        saturation.set(diago);
        return saturation;
    }

    //Shrink the Bitmap Function
    public Bitmap ShrinkBitmap(String file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);
        double bmpHeight = options.outHeight;
        double bmpWidth = options.outWidth;
        int reqWidth = 1000;
        int reqHeight = 1000;

        if (bmpHeight > reqHeight || bmpWidth > reqWidth) {
            bmpHeight = Math.ceil(bmpHeight / (float) reqHeight);
            bmpWidth = Math.ceil(bmpWidth / (float) reqWidth);

            if (bmpHeight > 1 || bmpWidth > 1) {
                if (bmpHeight > bmpWidth) {
                    options.inSampleSize = (int) bmpHeight;

                } else {
                    options.inSampleSize = (int) bmpWidth;
                }
            }
        }
        options.inJustDecodeBounds = false;
        options.inPreferQualityOverSpeed = true;
        return BitmapFactory.decodeFile(file, options);
    }

    /**
     * Returns a copy turned a quarter turn anticlockwise: source pixel (x, y) lands at (y, width −
     * 1 − x), so the top-right corner becomes the top-left. The output is ARGB_8888, and square
     * pieces keep their size.
     */
    public Bitmap rotimage(Bitmap droitt) {
        int droittw = droitt.getWidth();
        int droitth = droitt.getHeight();
        Bitmap mydroitx = Bitmap.createBitmap(droitth, droittw, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < droitth; i++) {
            for (int j = 0; j < droittw; j++) {
                mydroitx.setPixel(i, droittw - 1 - j, droitt.getPixel(j, i));
            }
        }
        return mydroitx;
    }

    /**
     * Same anticlockwise quarter turn as rotimage.
     */
    public Bitmap rotimage1(Bitmap droitt) {
        int droittw = droitt.getWidth();
        int droitth = droitt.getHeight();
        Bitmap mydroitx = Bitmap.createBitmap(droitth, droittw, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < droitth; i++) {
            for (int j = 0; j < droittw; j++) {
                mydroitx.setPixel(i, droittw - 1 - j, droitt.getPixel(j, i));
            }
        }
        return mydroitx;
    }

    /**
     * Half turn: (x, y) goes to (width − 1 − x, height − 1 − y), with the size unchanged.
     */
    public Bitmap rotimage2(Bitmap droitt) {
        int droittw = droitt.getWidth();
        int droitth = droitt.getHeight();
        Bitmap mydroitx = Bitmap.createBitmap(droittw, droitth, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < droitth; i++) {
            for (int j = 0; j < droittw; j++) {
                mydroitx.setPixel(droittw - 1 - j, droitth - 1 - i, droitt.getPixel(j, i));
            }
        }
        return mydroitx;
    }

    /**
     * Quarter turn clockwise: (x, y) goes to (height − 1 − y, x), so the top-left corner becomes
     * the top-right.
     */
    public Bitmap rotimage3(Bitmap droitt) {
        int droittw = droitt.getWidth();
        int droitth = droitt.getHeight();
        Bitmap mydroitx = Bitmap.createBitmap(droitth, droittw, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < droitth; i++) {
            for (int j = 0; j < droittw; j++) {
                mydroitx.setPixel(droitth - 1 - i, j, droitt.getPixel(j, i));
            }
        }
        return mydroitx;
    }


    /**
     * Not a View: holds the paints and the drawing routines, and its constructor creates the game
     * thread bound to the fragment's SurfaceHolder. Each routine paints a full frame on a canvas
     * the thread has locked.
     */
    class Panel {
        public Panel() {
            _thread = new TutorialThread(mysurf.browserSurfaceHolder, this);
            nopaint = new Paint();
            nopainttext = new Paint();
            nopainttext.setColor(prefcouleur);
            // The text size matches the +25 offsets used to place labels just under a point.
            nopainttext.setTextSize(25);
            nopainttext.setShadowLayer(4.0f, 1, 1, Color.BLACK);
            nopainttext.setTypeface(Typeface.MONOSPACE);
            nopainttext.setAntiAlias(true);
            nopainttext.setTextAlign(Paint.Align.CENTER);
        }

        /**
         * Draws one animation frame of a leg. glisseici is the path of cells from the marked
         * piece's start to its end, and mixpose already holds the result. glisse is the offset so
         * far, growing up to one cell. Pieces on the path are hidden and redrawn moving: the piece
         * now at each earlier path cell slides back from the next one by −glisse.
         */
        public void nDraw(Canvas canvas, float[] glisse, int compteur, int votrecompteur, int[] glisseici) {
            int glisseicit = glisseici.length;
            // fond
            canvas.drawBitmap(mWood, 0, 0, nopaint);
            for (int i = 0; i < parta; i++) {
                boolean dispi = false;
                for (int x = 0; x < glisseicit; x++)
                    if (i == glisseici[x]) dispi = true;
                int toutd = mixpose[i];
                if (!dispi)//on montre pas les cases concernees par le glissement
                {
                    canvas.drawBitmap(parterre[toutd], pose[i][0], pose[i][1], nopaint);
                }
            }

            // The marked piece, which mixpose already puts at the path's end, is drawn leaving the
            // start cell with "moves/best" under its top edge.
            int monvide = glisseici[0];
            int pr = mixpose[glisseici[glisseicit - 1]];
            canvas.drawBitmap(parterre[pr], pose[monvide][0] + glisse[0], pose[monvide][1] + glisse[1], paint);
            canvas.drawText(votrecompteur + "/" + maxicola, pose[monvide][0] + glisse[0], pose[monvide][1] + glisse[1] + 25, nopainttext);
            // On paths of three or more cells the marked piece is also drawn entering the last
            // cell. With two cells that cell is the start cell, which is already drawn.
            if (glisseicit - 2 > 0) {
                monvide = glisseici[glisseicit - 2];

                canvas.drawBitmap(parterre[pr], pose[monvide][0] + glisse[0], pose[monvide][1] + glisse[1], paint);
                canvas.drawText(votrecompteur + "/" + maxicola, pose[monvide][0] + glisse[0], pose[monvide][1] + glisse[1] + 25, nopainttext);
            }

            for (int m = 1; m < glisseicit; m++) {
                monvide = glisseici[m];
                pr = mixpose[glisseici[m - 1]];
                canvas.drawBitmap(parterre[pr], pose[monvide][0] - glisse[0], pose[monvide][1] - glisse[1], nopaint);
            }
        }

        /**
         * Still board: every piece at its cell, with the marked piece drawn last and labelled
         * "Start here"; in cheat mode each piece also shows its number. It resets triche0, so a
         * half-chosen cheat pair is dropped.
         */
        public void onDrawFirst(Canvas canvas, int vide) {
            canvas.drawBitmap(mWood, 0, 0, null);
            for (int i = 0; i < parta; i++) {
                int toutd = mixpose[i];
                if (i != vide) {
                    canvas.drawBitmap(parterre[toutd], pose[i][0], pose[i][1], nopaint);
                    if (triche == true) canvas.drawText("" + toutd, pose[i][0], pose[i][1] + 25, nopainttext);
                }
            }
            int toutd = mixpose[vide];
            canvas.drawBitmap(parterre[toutd], pose[vide][0], pose[vide][1], paint);
            canvas.drawText("Start here", pose[vide][0], pose[vide][1] + 25, nopainttext);
            triche0[0] = -1;
        }


        public void onDrawFinal(Canvas canvas) {
            canvas.drawColor(Color.BLACK);
        }

        /**
         * Loading screen: key hints at the top and the message centred.
         */
        public void onDrawProgress(Canvas canvas, String msg) {
            canvas.drawColor(Color.DKGRAY);
            if (tourne == true) canvas.drawText("Please turn screen ---->", largeur / 2.0f, hauteur / 2.0f + 25, nopainttext);
            canvas.drawText("Search : Rotate pieces", largeur / 2.0f, 50, nopainttext);
            canvas.drawText("Menu : Cheat", largeur / 2.0f, 75, nopainttext);
            canvas.drawText(msg, largeur / 2.0f, hauteur / 2.0f, nopainttext);
        }

        /**
         * Board labels are drawn left-aligned from each piece's corner and the two messages
         * centred; the paint is left in left alignment afterwards.
         */
        public void onDrawInfo(Canvas canvas, int vide, String msg1, String msg2) {
            nopainttext.setTextAlign(Paint.Align.LEFT);
            onDrawFirst(canvas, vide);
            nopainttext.setTextAlign(Paint.Align.CENTER);
            if (tourne == true) canvas.drawText("Please turn screen ---->", largeur / 2.0f, hauteur / 2.0f + 25, nopainttext);
            canvas.drawText(msg1, largeur / 2.0f, 50, nopainttext);
            canvas.drawText(msg2, largeur / 2.0f, 75, nopainttext);
            nopainttext.setTextAlign(Paint.Align.LEFT);
        }
    }

    /**
     * Game thread. It loads first, applying random piece rotations with progress frames. It then
     * runs a Looper whose handler applies every touch message in order, so after loading mixpose,
     * vide and parterre change only here. Its drawing methods do nothing while _run is false, i.e.
     * while no surface is available.
     */
    class TutorialThread extends Thread {

        private SurfaceHolder _surfaceHolder;
        private Panel _panel;
        private volatile boolean _run = false;
        private Canvas currentCanvas;
        /**
         * vide is the cell of the marked piece, votrecompteur the player's moves (one per leg),
         * and sacc the number of frames per cell step minus one.
         */
        private int vide = 0, votrecompteur = 0, sacc = 12;
        /**
         * Pause in ms between animation frames.
         */
        private long pooose = 0;

        public TutorialThread(SurfaceHolder surfaceHolder, Panel panel) {
            _surfaceHolder = surfaceHolder;
            _panel = panel;
        }

        /**
         * Status 8 is posted only once the handler exists; before that, loading draws its own
         * frames.
         */
        public void setRunning(boolean run) {
            _run = run;
            if (_run == true) {
                if (mChildHandler != null) {
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putInt("status", 8);
                    message.obj = bundle;
                    mChildHandler.sendMessage(message);
                }
            }
        }

        /**
         * Each drawing method locks a canvas (hardware-accelerated from API 26), draws while
         * holding the holder's lock, and posts the canvas in finally if one was obtained.
         */
        public void infos(final String msg1, final String msg2) {
            if (_run == true) {
                currentCanvas = null;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        currentCanvas = _surfaceHolder.lockHardwareCanvas();
                    } else {
                        currentCanvas = _surfaceHolder.lockCanvas();
                    }
                    synchronized (_surfaceHolder) {
                        _panel.onDrawInfo(currentCanvas, vide, msg1, msg2);
                    }
                } finally {
                    if (currentCanvas != null) {
                        _surfaceHolder.unlockCanvasAndPost(currentCanvas);
                    }
                }
            }
        }

        public void progres(final String msg) {
            if (_run == true) {
                currentCanvas = null;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        currentCanvas = _surfaceHolder.lockHardwareCanvas();
                    } else {
                        currentCanvas = _surfaceHolder.lockCanvas();
                    }
                    synchronized (_surfaceHolder) {
                        _panel.onDrawProgress(currentCanvas, msg);
                    }
                } finally {
                    if (currentCanvas != null) {
                        _surfaceHolder.unlockCanvasAndPost(currentCanvas);
                    }
                }
            }
        }

        public void debut() {
            if (_run == true) {
                currentCanvas = null;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        currentCanvas = _surfaceHolder.lockHardwareCanvas();
                    } else {
                        currentCanvas = _surfaceHolder.lockCanvas();
                    }
                    synchronized (_surfaceHolder) {
                        _panel.onDrawFirst(currentCanvas, vide);
                    }
                } finally {
                    if (currentCanvas != null) {
                        _surfaceHolder.unlockCanvasAndPost(currentCanvas);
                    }
                }
            }
        }

        public void fin() {
            if (_run == true) {
                currentCanvas = null;
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        currentCanvas = _surfaceHolder.lockHardwareCanvas();
                    } else {
                        currentCanvas = _surfaceHolder.lockCanvas();
                    }
                    synchronized (_surfaceHolder) {
                        _panel.onDrawFinal(currentCanvas);
                    }
                } finally {
                    if (currentCanvas != null) {
                        _surfaceHolder.unlockCanvasAndPost(currentCanvas);
                    }
                }
            }
        }


        @Override
        public void run() {

            // Waits in 500 ms steps until onCreateView has set isrunning.
            while (isrunning == false) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }
            Random toutou = Gallery.rand;
            for (int i = 0; i < parta; i++) {
                // Finds the cell holding the marked piece, which is where the scramble left it.
                if (mixpose[i] == videsauve) vide = i;
                // Each piece, indexed by number, gets 0, 1, 2 or 3 quarter turns at random, and
                // the player turns them back with taps.
                int basedepart = toutou.nextInt(4);
                switch (basedepart) {
                    case 0:
                        break;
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
                // One progress frame per piece; nothing is drawn while the surface is gone.
                progres("Loading " + i + "/" + parta);

            }

            infos("Menu : Rotate pieces", "Search : Cheat");
            System.gc();

            //lancement de la boucle qui gere les clics sur ecran
            Looper.prepare();

            // The no-argument Handler binds to the Looper just prepared on this thread, so
            // handleMessage runs here in posting order.
            mChildHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Bundle bundle = (Bundle) msg.obj;
                    int statusr = bundle.getInt("status");

                    // Statuses 69 and 70 only report the current rotation and cheat flags.
                    if (statusr == 69) {
                        String mag2 = "";
                        if (rotage == true) {
                            mag2 = "Rotation of pieces enabled";
                        } else {
                            mag2 = "Rotation of pieces disabled";
                        }
                        infos(mag2, "");
                    } else if (statusr == 70) {
                        String mag2 = "";
                        if (triche == true) {
                            mag2 = "Cheating enabled";
                        } else {
                            mag2 = "Cheating disabled";
                        }
                        infos(mag2, "");
                    } else if (rotage == false) {
                        if (statusr == 2) {
                            float[] touchez = bundle.getFloatArray("posarray");
                            float[] touchez0 = bundle.getFloatArray("posarray0");
                            // Lift point relative to the grid; points outside the grid are
                            // ignored.
                            double filewposition = touchez[0] - decalw;
                            double fileyposition = touchez[1] - decalh;
                            if (filewposition < 0 || filewposition >= supernw * wt ||
                                    fileyposition < 0 || fileyposition >= supernh * ht) {
                            } else {//on eclate tout
                                int simuliww = (int) Math.floor(filewposition / wt);
                                int simuliwh = (int) Math.floor(fileyposition / ht);
                                int copyvidesauve = vide;
                                int myvidesauve = vide;
                                int diffsauvewpose = -1;
                                // Splits vide into column (diffsauvewpose) and row (myvidesauve)
                                // by repeated subtraction. With 6 rows and vide 14, the values 14,
                                // 8, 2, −4 give column 2, then row −4 + 6 = 2.
                                while (myvidesauve >= 0) {
                                    myvidesauve -= supernh;
                                    diffsauvewpose++;
                                }
                                myvidesauve += supernh;
                                int diffsauvewpose2 = simuliww - diffsauvewpose;
                                int sauveprocheposx = (int) Math.signum(diffsauvewpose2);
                                int unecaseparacts = Math.abs(diffsauvewpose2);
                                int diffsauvewpose3 = simuliwh - myvidesauve;
                                int sauveprocheposy = (int) Math.signum(diffsauvewpose3);
                                int unecaseparacty = Math.abs(diffsauvewpose3);
                                float[] glisse = {0, 0};

                                // The swipe's longer axis picks the order: a mostly horizontal
                                // swipe first moves within the column, then along the row, so the
                                // last leg runs the way the finger went. With 6 rows, the marked
                                // piece at cell 14 and a lift on column 0, row 4 give paths [14,
                                // 15, 16] then [16, 10, 4], counted as two moves.
                                if (Math.abs(touchez[0] - touchez0[0]) > Math.abs(touchez[1] - touchez0[1])) {
                                    if (unecaseparacty > 0) {
                                        int[] glisseici = new int[unecaseparacty + 1];
                                        glisseici[0] = copyvidesauve;
                                        for (int un = 0; un < unecaseparacty; un++) {
                                            myvidesauve += sauveprocheposy;
                                            glisseici[un + 1] = myvidesauve + supernh * diffsauvewpose;
                                            // Each update call moves the marked piece one cell on
                                            // and returns the per-frame step. A leg is straight,
                                            // so the last step's direction holds for the whole
                                            // leg.
                                            glisse = update(diffsauvewpose, myvidesauve);
                                        }
                                        // The second leg starts from the corner cell the first leg
                                        // reached.
                                        copyvidesauve = supernh * diffsauvewpose + myvidesauve;

                                        updatetrace(glisse, glisseici);
                                    }

                                    if (unecaseparacts > 0) {

                                        int[] glisseici = new int[unecaseparacts + 1];
                                        glisseici[0] = copyvidesauve;
                                        for (int un = 0; un < unecaseparacts; un++) {
                                            diffsauvewpose += sauveprocheposx;
                                            glisseici[un + 1] = myvidesauve + supernh * diffsauvewpose;
                                            glisse = update(diffsauvewpose, myvidesauve);
                                        }
                                        updatetrace(glisse, glisseici);


                                    }


                                } else {
                                    if (unecaseparacts > 0) {

                                        int[] glisseici = new int[unecaseparacts + 1];
                                        glisseici[0] = copyvidesauve;

                                        for (int un = 0; un < unecaseparacts; un++) {
                                            diffsauvewpose += sauveprocheposx;
                                            glisseici[un + 1] = myvidesauve + supernh * diffsauvewpose;
                                            glisse = update(diffsauvewpose, myvidesauve);
                                        }

                                        copyvidesauve = supernh * diffsauvewpose + myvidesauve;
                                        updatetrace(glisse, glisseici);
                                    }
                                    if (unecaseparacty > 0) {
                                        int[] glisseici = new int[unecaseparacty + 1];
                                        glisseici[0] = copyvidesauve;
                                        for (int un = 0; un < unecaseparacty; un++) {
                                            myvidesauve += sauveprocheposy;
                                            glisseici[un + 1] = myvidesauve + supernh * diffsauvewpose;
                                            glisse = update(diffsauvewpose, myvidesauve);
                                        }
                                        updatetrace(glisse, glisseici);
                                    }
                                }
                            }
                        } else if (statusr == 0) {
                            fin();
                        } else if (statusr == 3) {
                            float[] touchez1 = bundle.getFloatArray("posarray");
                            float[] touchez2 = bundle.getFloatArray("posarray2");
                            trich(touchez1, touchez2);
                        } else if (statusr == 22) {
                            float[] touchez1 = bundle.getFloatArray("posarray");
                            double filewposition = touchez1[0] - decalw;
                            double fileyposition = touchez1[1] - decalh;
                            if (filewposition < 0 || filewposition >= supernw * wt ||
                                    fileyposition < 0 || fileyposition >= supernh * ht) {
                            } else {//desmafifier un des butes
                                int simuliww = (int) Math.floor(filewposition / wt);
                                int simuliwh = (int) Math.floor(fileyposition / ht);
                                // A tap turns the piece now in that cell a quarter turn
                                // anticlockwise, then redraws the board.
                                int quelle = simuliww * supernh + simuliwh;
                                parterre[mixpose[quelle]] = Bitmap.createBitmap(rotimage(parterre[mixpose[quelle]]));
                                debut();
                            }
                        } else if (statusr == 8) {
                            // Redraw after the surface comes back.
                            debut();
                        }
                    } else {
                        // Rotation mode: a swipe's lift point rotates the piece under it, and
                        // every other status does nothing.
                        if (statusr == 2) {
                            float[] touchez1 = bundle.getFloatArray("posarray");
                            double filewposition = touchez1[0] - decalw;
                            double fileyposition = touchez1[1] - decalh;
                            if (filewposition < 0 || filewposition >= supernw * wt ||
                                    fileyposition < 0 || fileyposition >= supernh * ht) {
                            } else {//desmafifier un des butes
                                int simuliww = (int) Math.floor(filewposition / wt);
                                int simuliwh = (int) Math.floor(fileyposition / ht);
                                int quelle = simuliww * supernh + simuliwh;
                                parterre[mixpose[quelle]] = Bitmap.createBitmap(rotimage(parterre[mixpose[quelle]]));
                                debut();
                            }
                        }
                    }
                }
            };
            Looper.loop();
        }

        /**
         * Moves the marked piece into cell (x, y) when that cell neighbours vide, swapping mixpose
         * and updating vide. It returns the per-frame step toward the new cell, ht/sacc or
         * wt/sacc, e.g. 240/12 = 20 px. A cell that is not a neighbour returns {0, 0} and changes
         * nothing.
         */
        public float[] update(int x, int y) {
            int myvidesauve = x * supernh + y;
            //le movement en lui meme
            float[] bougelaraffe = {0, 0};

            float hh = ht / (float) sacc;
            float ww = wt / (float) sacc;
            // Down and up are accepted only within one column; the subtraction loops reject a step
            // between the bottom of one column and the top of the next.
            if (vide + 1 == myvidesauve) {
                int hgt2 = myvidesauve;
                while (hgt2 > 0) hgt2 -= supernh;
                if (hgt2 != 0) bougelaraffe[1] = hh;//y
            } else if (vide - 1 == myvidesauve) {
                int hgt = vide;
                while (hgt > 0) hgt -= supernh;
                if (hgt != 0) bougelaraffe[1] = -hh;
            } else if (vide + supernh == myvidesauve) {
                bougelaraffe[0] = ww;//x
            } else if (vide - supernh == myvidesauve) {
                bougelaraffe[0] = -ww;
            }

            if (bougelaraffe[0] != 0 || bougelaraffe[1] != 0) {
                int temp2 = mixpose[myvidesauve];
                mixpose[myvidesauve] = mixpose[vide];
                mixpose[vide] = temp2;
                vide = myvidesauve;
            }
            return bougelaraffe;
        }

        /**
         * Animates one leg in sacc + 1 frames, with glisse going 0, step, …, sacc × step, which is
         * one full cell. A leg counts as one move whatever its length. glisse is reset in place
         * because it is the array update returned.
         */
        public void updatetrace(float[] glisse, int[] glisseici) {
            votrecompteur++;
            float valx = glisse[0];
            float valy = glisse[1];
            glisse[0] = 0;
            glisse[1] = 0;
            int zzz = 0;
            while (zzz <= sacc) {

                try {
                    Thread.sleep(pooose);
                } catch (InterruptedException e) {
                }
                currentCanvas = null;

                try {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        currentCanvas = _surfaceHolder.lockHardwareCanvas();
                    } else {
                        currentCanvas = _surfaceHolder.lockCanvas();
                    }

                    synchronized (_surfaceHolder) {
                        _panel.nDraw(currentCanvas, glisse, compteur, votrecompteur, glisseici);
                    }

                } finally {


                    if (currentCanvas != null) {
                        _surfaceHolder.unlockCanvasAndPost(currentCanvas);
                    }
                }
                glisse[0] += valx;
                glisse[1] += valy;
                zzz++;
            }

            //glisse final, on regarde si c'est termine

            boolean fini = true;
            // Completion compares positions only; how a piece is rotated does not enter the test.
            for (int i = 0; i < parta; i++)
                if (mixpose[i] != i) fini = false;

            // terminetout runs on this thread inside handleMessage. Its quitSafely still lets the
            // posted status 0 draw the end screen before the Looper stops.
            if (fini == true) terminetout(true, votrecompteur);
        }


        /**
         * Cheat swap of the pieces in two cells, both of which must lie on the grid. The board is
         * redrawn, and if it is solved the game ends with score 0, so no best count is stored.
         */
        public void trich(float[] touchez1, float[] touchez2) {
            double filewposition = touchez1[0] - decalw;
            double fileyposition = touchez1[1] - decalh;
            double filewposition2 = touchez2[0] - decalw;
            double fileyposition2 = touchez2[1] - decalh;
            if (filewposition < 0 || filewposition >= supernw * wt ||
                    fileyposition < 0 || fileyposition >= supernh * ht ||
                    filewposition2 < 0 || filewposition2 >= supernw * wt ||
                    fileyposition2 < 0 || fileyposition2 >= supernh * ht) {
            } else {//desmafifier un des butes

                int simuliww = (int) Math.floor(filewposition / wt);
                int simuliwh = (int) Math.floor(fileyposition / ht);
                int quelle = simuliww * supernh + simuliwh;

                int simuliww2 = (int) Math.floor(filewposition2 / wt);
                int simuliwh2 = (int) Math.floor(fileyposition2 / ht);
                int quelle2 = simuliww2 * supernh + simuliwh2;
                int tempsk = mixpose[quelle];

                mixpose[quelle] = mixpose[quelle2];
                mixpose[quelle2] = tempsk;

                // Redraws and checks for completion only while a surface exists.
                if (_run == true) {
                    debut();
                    boolean fini = true;
                    for (int i = 0; i < parta; i++)
                        if (mixpose[i] != i) fini = false;

                    if (fini == true) terminetout(true, 0);
                }
            }
        }
    }

    /**
     * Posts status 0 and quits the game thread's looper, so run() returns once that message is
     * handled. A score below the best stored under "maximz" plus columns and rows, e.g.
     * "maximz46", replaces it; a finish by cheating (score 0) stores nothing.
     */
    public void terminetout(final boolean affiche, int score) {
        if (null != mChildHandler) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putInt("status", 0);
            message.obj = bundle;
            mChildHandler.sendMessage(message);
            mChildHandler.getLooper().quitSafely();
        } else {
            //logging
            llog.d(TAG, "error childhandler null+++++++++++++++++++++++++++");
        }
        // commit writes the preferences synchronously on the calling thread.
        SharedPreferences.Editor nEdit = model.preferences.edit();
        String texteinfo = "maximz" + supernw + supernh;
        if (0 < score && score < maxicola) nEdit.putInt(texteinfo, score);
        nEdit.commit();

        // Broadcasts goal "startbrowser" with this fragment's id through the app-local
        // LocalBroadcastManager.
        Intent respond = new Intent();
        respond.setAction("la.daube.photochiotte.broadcast");
        respond.putExtra("goal", "startbrowser");
        respond.putExtra("id", myid);
        LocalBroadcastManager.getInstance(model.activitycontext).sendBroadcast(respond);
    }

/// Fragment interfaces

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // fragmentlistener stays null when the host does not implement the interface; only a log
        // line records it.
        if (context instanceof OnFragmentInteractionListener) {
            fragmentlistener = (OnFragmentInteractionListener) context;
        } else {
            llog.d(TAG, context + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        // TODO: Update argument type and name
        Integer onFragmentInteraction(Uri uri);
    }


}

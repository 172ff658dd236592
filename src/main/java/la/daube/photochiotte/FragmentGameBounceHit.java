/*
 * Runs a bouncing-ball game inside a fragment. Touch shots roll the balls; holes pull them in,
 * electric fields push them, bumpers shake the board, and walls drawn from a random walk make them
 * bounce. In picture mode, each ball resting in a hole uncovers its share of a cached image.
 * onCreateView reads the tuning from preferences, then demarrage and onsizechanged build the board
 * bitmap mWood with holes, bumpers, walls and picture pieces. A SimulationView then starts the
 * ParticleSystem thread, whose ticks move the balls, resolve contacts, apply holes and bumpers and
 * spend shots, while the view redraws from the same shared fields on the UI thread. The phases
 * follow isrunning and isreallyrunning: intro, play, then end through cestfini, which broadcasts a
 * request to go back to the browser.
 */
package la.daube.photochiotte;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Random;

public class FragmentGameBounceHit extends Fragment {
    private static final String TAG="YYYfg2";
    /**
     * Index of this fragment's Surf in model.surf, read from the "myid" argument; it stays -1 when
     * onCreate finds no arguments.
     */
    public int myid=-1;
    private Surf mysurf=null;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private final double pi=Math.PI;
    /**
     * sBallDiameter, aide, field and incertitude are replaced from preferences in onCreateView.
     * The three small distances below are only multiplied there by the common scale factor, and
     * nvocoin is read from preferences too.
     */
    private double sBallDiameter=0.002f,
            aide=1.0,
            field=0.025f,
            incertitude=0.06f,
            cinqdixmillieme=0.0005f,
            quatredixieme=0.0001f,
            troisdixieme=0.001f,
            nvocoin=0.001f;
    /**
     * Tuning values read in onCreateView. mHoriz2 and mVert2 are the board size in pixels set by
     * onsizechanged, and sBallDiameter2 is the squared ball diameter used by the contact and
     * aiming tests.
     */
    private double mHoriz2,
            mVert2,
            mYDpi,
            mXDpi,
            sFriction=0.02f,
            bums,
            bumsh,
            ballibump,
            multiple,
            glurp,
            mulipli,
            decalache,
            completeness,
            limaccel,
            attir,
            sBallDiameter2;
    /**
     * Board counts: supernw by supernh picture pieces, coco by lili wall cells, colonnes by lignes
     * hole and bumper cells (twice as fine on each axis), nombre balls, nombrep bumpers and nbums
     * electric fields. maxicola is the shot count to beat, and tempscalcul is the sleep in
     * milliseconds between physics ticks.
     */
    private int supernw=4,
            supernh=5,
            prefcouleur=Color.YELLOW,
            prefalpha=80,
            maximur=0,
            tempscalcul,
            nombre,
            coco,
            lili,
            nbums,
            maxicola,
            colonnes,
            lignes,
            maxiconvers=0,
            tempsaffiche,
            scorr=0,
            scorr2=0,
            dif1=0,
            nombrep;
    /**
     * Shared by the UI thread, the physics thread and the start thread. They hold the board size
     * in pixels, imageState (above 0 while the picture is in play), scaure (shots spent so far)
     * and cellecila (index of the ball the player controls).
     */
    private volatile int largeur=480,
            hauteur=800,
            imageState=0,
            scaure=0,
            cellecila=0;
    /**
     * Board inclination. ajusteoriente sets it from valeurmemo, and a bumper shake in pieges
     * shifts it by calala and calala2 on each tick.
     */
    private volatile double tiltX=0.2f,tiltY=-0.2f;
    /**
     * isrunning true with isreallyrunning false is the intro, where balls only settle; both true
     * is play; both false tells onDraw to blank the view and release the bitmaps. evenement shows
     * the shake sprite.
     */
    private volatile boolean evenement=false,
            isrunning=false,
            isreallyrunning=false,
            tourne=false;
    /**
     * Press and release points of the last single-pointer gesture. touche2[0] at -1.0 means no
     * shot is waiting; ejection resets it after spending one.
     */
    private volatile double[] touche=new double[]{-1.0,-1.0},touche2=new double[]{-1.0,-1.0};
    /**
     * clickquicknavmenu, with clicktohandlex and clicktohandley, carries a menu tap from the touch
     * listener to drawmenu, which tests it against each button and clears it on the first hit.
     */
    private volatile boolean bloquelikethis=true,clickquicknavmenu=false;
    /**
     * Top-left corner of the shake sprite debutbits[2], moved while a bumper shake lasts.
     */
    private volatile double[] blocktimexy=new double[]{0.0,0.0};
    private volatile double clicktohandlex=0.0,clicktohandley=0.0;
    /**
     * Aim line: [0],[1] is the press point and [2],[3] the end point; [2] at -1.0 hides it. Only
     * the first four entries are read.
     */
    private volatile double[] drawschlang=new double[]{-1.0,-1.0,-1.0,-1.0,-1.0,-1.0,-1.0,-1.0,-1.0,-1.0};
    /**
     * One row per electric field: centre x, centre y and radius in pixels, filled in by
     * traitementimage.
     */
    private volatile double[][] electrique=new double[][]{{-1.0,-1.0,-1.0}};

    private double sensorAccelX=0.0;
    private double sensorAccelY=0.0;
    /**
     * Inclination magnitude that ajusteoriente puts on the active axis; it starts from the
     * "inCLINAIS" preference.
     */
    private double valeurmemo=0.0;
    /**
     * Draws straight onto mWood, so anything drawn through it stays on the board in every later
     * frame.
     */
    private Canvas canv;
    private Paint papaow;
    private String cefichier=null;
    /**
     * mamaow is the cached picture, mBitmap the ball sprite and mWood the persistent board. trou,
     * pafBitmap, pafBitmap2, upBitmap and left are hole, bumper and arrow sprites; demarrage,
     * traitementimage and onsizechanged recycle them once drawn.
     */
    private Bitmap mamaow=null,
        mBitmap=null,
        mWood=null,
        trou=null,pafBitmap=null,pafBitmap2=null,upBitmap=null,left=null;
    /**
     * parterre holds the picture pieces and pasterre the board pieces beneath them, both indexed
     * like pose; debutbits[2] is the shake sprite.
     */
    private Bitmap[] parterre=null,
        pasterre=null,
        debutbits=null;

    /**
     * One Particle per ball; shots act on index cellecila.
     */
    private Particle[] mBalls;
    /**
     * Wall-grid cells not yet used by the random walks, indexed column + row * coco.
     */
    private volatile boolean[] libre;
    /**
     * avatrou gives the fine cell of each hole (one per ball) and avapif that of each bumper.
     * conversion marks each fine cell -1 for empty, 1 for a hole or 2 for a bumper.
     */
    private int[] avatrou,avapif,avamur,conversion;
    /**
     * chemin lists the cells of the appended random walks as {column,row}; decoupage lists, for
     * each ball, the piece indexes it uncovers.
     */
    private int[][] chemin,decoupage;
    /**
     * pose holds the screen corner of each piece. hvmur holds, per wall cell, the in-point, centre
     * and out-point of its wall (5000.0 where absent), and hvmursave their rest positions.
     */
    private double[][] pose=null,hvmur,hvmursave;
    /**
     * Hole centres (pointx, pointy) and bumper centres (murpx, murpy) per fine cell, 5000.0 where
     * the cell holds none.
     */
    private double[] pointx,pointy,murpx,murpy;
    /**
     * Fine cells already given to a hole or a bumper.
     */
    private boolean[][] scatterize;
    /**
     * Per ball, [1] asks onDraw to uncover its pieces and [0] to cover them again; onDraw clears
     * each flag once drawn.
     */
    private volatile boolean[][] evene;
    public OnFragmentInteractionListener fragmentlistener;

    private String wavou;

    private Gallery model;

    private Thread animationThread;

    /**
     * Directions flagged by scan, in coord order; dessinchemin reads them right after each scan
     * call.
     */
    private boolean[] validecoord=new boolean[4];
    private static Uri hurry;
    /**
     * True while a bumper shake lasts; walls are then not deformed and limitercela2 does not cap
     * speeds.
     */
    private volatile boolean areduire=false;

    private volatile long mCpuTimeStamp;
    private volatile long mSensorTimeStamp;
    private volatile double mSensorX;
    private volatile double mSensorY;

    /**
     * Unit steps in the order right, up (row minus one), left, down; scan, nscan and dessinchemin
     * name directions by this index.
     */
    private final int[][] coord = {{1,0},{0,-1},{-1,0},{0,1}};
    private Random random;
    private Paint bitmapPaint;

    public FragmentGameBounceHit() {
    }

    /**
     * Scales gauss of a uniform draw. gauss maps [0,1) onto [0,1), bunched near 0.5, so
     * randum(10.0) lies in [0,10) and is mostly near 5. A draw of 0.9 gives gauss 0.5+4*0.4^3 =
     * 0.756 and randum(10.0) = 7.56.
     */
    public double randum(double xs){
        return xs*gauss(Math.random());
    }

    /**
     * Stores param1 and param2 under their keys; onCreate reads the "myid" and "cefichier"
     * arguments instead.
     */
    public static FragmentGameBounceHit newInstance(String param1, String param2) {
        FragmentGameBounceHit fragment = new FragmentGameBounceHit();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Reads which Surf and which cached picture this fragment uses, then marks it as the selected
     * fragment in the activity-scoped Gallery model.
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
        logg("onCreate() "+myid+" -> " + cefichier);
    }

    @Override
    public void onResume() {
        super.onResume();
        logg("onResume()");
    }

    @Override
    public void onStart() {
        super.onStart();
        logg("onStart()");
    }

    @Override
    public void onPause() {
        super.onPause();
        logg("onPause()");
    }

    /**
     * Clearing both flags ends the play loop of the physics thread, and the next onDraw blanks the
     * view and releases the bitmaps.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        logg("onDestroy()");
        isrunning=false;
        isreallyrunning=false;
        // without its picture the game made no board
        if (mWood != null) mWood.recycle();
    }

    private void logg(String xx){
        llog.d(TAG, myid+" "+xx);
    }

    /**
     * Sizes the view from its Surf and reads every tuning value. It then builds balls and board
     * and adds the SimulationView that starts the physics. When cefichier is not in the Surf
     * cache, nothing is added and null is returned.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mysurf=model.surf.get(myid);
        mysurf.fragmenttype = 4;
        mysurf.fragmentView = inflater.inflate(R.layout.fragment_game_hit, container, false);
        mysurf.OptionMenuShown=false;

        mysurf.fragmentView.setX(model.surf.get(myid).myx);
        mysurf.fragmentView.setY(model.surf.get(myid).myy);
        ViewGroup.LayoutParams layoutParams = mysurf.fragmentView.getLayoutParams();
        layoutParams.width = model.surf.get(myid).mywidth;
        layoutParams.height = model.surf.get(myid).myheight;
        mysurf.fragmentView.setLayoutParams(layoutParams);
        RelativeLayout relativeLayout = mysurf.fragmentView.findViewById(R.id.relativelayoutHit);
        relativeLayout.setLayoutParams(layoutParams);

        logg("onCreateView()");

        prefcouleur=model.preferences.getInt("grid_color",Color.YELLOW);
        prefalpha=model.preferences.getInt("grid_intensity",80);
        supernw=model.preferences.getInt("cut_col",6);
        supernh=model.preferences.getInt("cut_lig",10);
        // The picture is cut along the game grid held in the model.
        supernw=model.gamecolumns;
        supernh=model.gamelines;
        random=Gallery.rand;

        double[] defo = ballz.defaut[4];

        // nbums is drawn uniformly from 0 to floor(param0)-1, so a board may have no electric
        // field at all.
        nbums=random.nextInt((int)Math.floor(model.preferences.getFloat("4param0",(float)defo[0])));
        tempscalcul=(int)Math.floor(model.preferences.getFloat("4param1",(float)defo[1]));
        bumsh=model.preferences.getFloat("4param2",(float)defo[2]);
        decalache=model.preferences.getFloat("4param3",(float)defo[3]);
        // glurp starts as param6 * 10000 and is divided below by tempscalcul+1, which turns it
        // into the tick count of a bumper shake.
        glurp=model.preferences.getFloat("4param6",(float)defo[6])*10000.0f;
        mulipli=model.preferences.getFloat("4param7",(float)defo[7]);
        aide=model.preferences.getFloat("4param8",(float)defo[8]);
        incertitude=model.preferences.getFloat("4param9",(float)defo[9]);
        // Shot strength per pixel of drag, 1/(param11*2000), scaled below like the lengths.
        ballibump=1.0/(model.preferences.getFloat("4param11",(float)defo[11])*2000.0);
        sFriction=model.preferences.getFloat("4param12",(float)defo[12]);
        completeness=model.preferences.getFloat("4param13",(float)defo[13]);
        sBallDiameter=model.preferences.getFloat("4param14",(float)defo[14]);

        attir=model.preferences.getFloat("4param4",(float)defo[4]);
        multiple=model.preferences.getFloat("4param5",(float)defo[5]);
        limaccel=model.preferences.getFloat("4param15",(float)defo[15]);
        field=model.preferences.getFloat("4param16",(float)defo[16]);
        bums=model.preferences.getFloat("4param17",(float)defo[17]);
        nvocoin=model.preferences.getFloat("4param10",(float)defo[10]);


        // All lengths share this scale factor, and the menu divides bums by it again when saving.
        // Hole and bumper radii attir and multiple become multiples of the scaled ball diameter.
        sBallDiameter*=6307.5009765625;
        attir*=sBallDiameter;
        multiple*=sBallDiameter;
        ballibump*=6307.5009765625;
        bums*=6307.5009765625;
        bumsh*=6307.5009765625;
        cinqdixmillieme*=6307.5009765625;
        quatredixieme*=6307.5009765625;
        troisdixieme*=6307.5009765625;
        field*=6307.5009765625;
        sBallDiameter2=sBallDiameter*sBallDiameter;
        // Example: with param6 at 0.05 and a 20 ms tick, glurp = 500/21 ≈ 23.8, so a bumper shake
        // lasts about 23 ticks.
        glurp/=(tempscalcul+1);
        // nombre lies in 1..10 and nombrep in 1..4, through randum.
        nombre=(int)randum(10.0)+1;
        nombrep=1+(int)randum(4.0);

        int ffff=random.nextInt(3);
        coco=ffff+model.preferences.getInt("cut_col6",4);
        lili=ffff+model.preferences.getInt("cut_lig6",7);
        // Wall grid size also comes from the model's game grid.
        coco=model.gamecolumns;
        lili=model.gamelines;


        bitmapPaint=new Paint();
        // One row per field; traitementimage fills them.
        electrique = new double[nbums][3];

        double the=completeness;
        // pisam rounds up the share of wall cells: 6 by 10 cells at completeness 0.5 give 30.
        // Together with nombre and nbums it forms the key of the stored best score.
        int pisam = (int) Math.ceil((coco)*(lili)*the);
        // Default shot count to beat: 8 balls and 3 fields give 8*(3*2+4) = 80. A best score saved
        // earlier under "8bou3nce30" (pisam 30) replaces it.
        maxicola=nombre*(nbums*2+4);
        maxicola=model.preferences.getInt(""+nombre+"bou"+nbums+"nce"+pisam, maxicola);



        mBalls = new Particle[nombre];
        int i=0;
        while ( i < mBalls.length) {
            mBalls[i] = new Particle();
            i++;
        }
        // Ball 0 starts as the controlled ball and is drawn tinted.
        mBalls[cellecila].changecouleur();


        evene=new boolean[nombre][2];
        for (i=0;i<nombre;i++) {
            evene[i][0]=false;
            evene[i][1]=false;
        }
        // The tilt starts on both axes, the y part negated; ajusteoriente later moves it onto one
        // axis.
        tiltX=valeurmemo=model.preferences.getFloat("inCLINAIS",0.0f);
        tiltY=-valeurmemo;

        largeur=model.surf.get(myid).mywidth;
        hauteur=model.surf.get(myid).myheight;

        // imageState 1 puts the picture in play; ShrinkBitmap resets it to 0 when decoding fails,
        // and cestfini resets it at the end.
        imageState=1;

        if (mysurf.isincache(cefichier)) {
            mamaow = mysurf.getcachedbitmap(cefichier);
            if(cefichier==null) return null;

            llog.d(TAG, cefichier+" : "+mamaow.getWidth() + " xxxxx "+mamaow.getHeight());

            // demarrage must run before the SimulationView exists. The view builds its sprites
            // from mBitmap and draws mWood, and its ParticleSystem takes the ball count and radius
            // when constructed.
            demarrage();

            relativeLayout.addView(new SimulationView(getActivity().getApplicationContext()));

            mysurf.fragmentView.setOnTouchListener(new View.OnTouchListener() {
                // one pointer: aim and bump the current ball, or drag and tap the option menu
                // two pointers: show or hide the option menu

                float pos0ix=0.f,pos0iy=0.f,pos0fx=0.f,pos0fy=0.f;
                // A menu drag counts as a move only after a distance beyond model.deltaminmove2 or
                // after 250 ms.
                long minmovingtime=250;
                boolean wemoved=false;
                long timetouchdown=System.currentTimeMillis();
                long lasttime=System.currentTimeMillis();
                // Largest pointer count seen in the gesture; if it is above 1 at release, the
                // gesture toggles the menu instead of shooting.
                int maxpointerdown=0;
                float optionsbase=0.f;
                boolean wetouchedmenuascenseur=false;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    model.currentselectedfragment=myid;
                    int action = event.getAction() & MotionEvent.ACTION_MASK;
                    final int pointerIndex = event.getActionIndex();
                    final int pointerId = event.getPointerId(pointerIndex);
                    int maxp=event.getPointerCount();

                    // Updated before the switch, so ACTION_DOWN resets it to 0 right after; later
                    // events carrying a second finger raise it again.
                    if(maxp>maxpointerdown) maxpointerdown=maxp;


                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            maxpointerdown=0;

                            wetouchedmenuascenseur=false;
                            final int pointerIndex0 = event.findPointerIndex(pointerId);
                            pos0ix = event.getX(pointerIndex0);
                            pos0iy = event.getY(pointerIndex0);

                            // A press inside the shown menu column starts a menu scroll or tap and
                            // does not aim.
                            if(mysurf.OptionMenuShown&&(pos0ix>mysurf.SettingsXmin)&&(mysurf.SettingsYmin<pos0iy)&&(pos0iy<mysurf.SettingsYmax))
                            {
                                if(mysurf.SettingsXmin<pos0ix){
                                    lasttime=System.currentTimeMillis();
                                    timetouchdown=System.currentTimeMillis();
                                    wemoved=false;
                                    optionsbase=mysurf.SettingsYmin;
                                    wetouchedmenuascenseur=true;
                                    return true;
                                }
                            }
                            // Any other press becomes the start of an aim line, and a release
                            // still waiting is dropped.
                            touche[0]= event.getX();
                            touche[1]= event.getY();
                            drawschlang[0]=touche[0];
                            drawschlang[1]=touche[1];
                            touche2[0]=-1.0;
                            break;

                        case MotionEvent.ACTION_MOVE:
                            if(wetouchedmenuascenseur)
                            {

                                final int pointerIndexm = event.findPointerIndex(pointerId);
                                pos0fx = event.getX(pointerIndexm);
                                pos0fy = event.getY(pointerIndexm);

                                float dxx=pos0fx-pos0ix;
                                float dyy=pos0fy-pos0iy;
                                float deltapowermovex2=dxx*dxx+dyy*dyy;
                                long timemove=System.currentTimeMillis();

                                if(!wemoved) {
                                    if ((deltapowermovex2 > model.deltaminmove2) ||
                                            (timemove-timetouchdown)>minmovingtime
                                    ) wemoved = true;
                                }

                                if(wemoved){
                                    // Scrolling speeds up with drag length: fricess =
                                    // sqrt(d²/(8*unit²)), bounded to 1..4. For d² = 32 units² it
                                    // is 2, so a 100 px drag moves the menu 200 px. The move is
                                    // taken from the start offset, not added up per event.
                                    float fricess=(float)Math.sqrt(deltapowermovex2/(model.deltapowermoveunit2*8.0f));
                                    if(fricess<1.f) fricess=1.0f;
                                    if(fricess>4.0f) fricess=4.0f;
                                    mysurf.SettingsYmin=optionsbase+dyy*fricess;
                                }
                            }else{
                                // The aim line runs from the press point through the finger to
                                // three times the drag: press (100,100) and finger (120,100) give
                                // end (160,100).
                                drawschlang[2] = 3 * event.getX() - 2 * touche[0];
                                drawschlang[3] = 3 * event.getY() - 2 * touche[1];
                            }
                            break;

                        case MotionEvent.ACTION_UP:
                            // With more than one finger in the gesture, the release only toggles
                            // the menu.
                            if(maxpointerdown>1){
                                mysurf.OptionMenuShown=!mysurf.OptionMenuShown;

                            }else {
                            // A menu touch without movement becomes a tap for drawmenu; a moved
                            // one only scrolled.
                            if(wetouchedmenuascenseur){
                                if(!wemoved){
                                    clicktohandlex=event.getX();
                                    clicktohandley=event.getY();
                                    clickquicknavmenu=true;
                                }
                            }else{
                                // The release point is left for ejection on the physics thread.
                                touche2[0]= event.getX();
                                touche2[1]= event.getY();
                            }

                            }

                            break;
                    }
                    return true;
                }
            });

            // Lets the physics thread leave its wait loop.
            isrunning=true;

            return mysurf.fragmentView;
        }
        else return null;
    }


    /**
     * Puts the whole inclination on one axis: on tiltX when tourne, on tiltY (negated) otherwise.
     * A call that finds the tilt off that target only snaps it there. A call that finds it on
     * target takes a new magnitude from the sensor value of that axis.
     */
    public void ajusteoriente(){
        boolean change=false;

        if(tourne){
            if((tiltX!=valeurmemo)||(tiltY!=0.0)){
                tiltX=valeurmemo;
                tiltY=0.0;
                change=true;
            }
        }
        if(!tourne){
            if((tiltY!=-valeurmemo)||(tiltX!=0.0)){
                tiltY=-valeurmemo;
                tiltX=0.0;
                change=true;
            }
        }

        if(!change) {
            if (tourne) {
                valeurmemo = Math.abs(sensorAccelX);
                if (valeurmemo < 0) valeurmemo = 0.0;
                tiltX = valeurmemo;
                return;
            }
            valeurmemo = sensorAccelY;
            if (valeurmemo < 0) valeurmemo = 0.0;
            tiltY = -valeurmemo;
        }
    }


    /**
     * Prepares, in animationThread, a task that opens the URI held in hurry with an ACTION_VIEW
     * intent typed image/jpeg.
     */
    public void executecetruc(){
        final Uri hurryup=hurry;
        animationThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Intent intent=new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(hurryup,"image/jpeg");
                startActivity(intent);
            }
        });
    }


    /**
     * Decodes the image with a sample size that keeps both sides around 1000 pixels or less.
     *
     * @param path     full path
     * @return Bitmap of the image or null
     */
    public Bitmap ShrinkBitmap(String path) {
        Bitmap bitmap = null;

        BitmapFactory.Options bfOptions = new BitmapFactory.Options();
        // This first decode only fills outWidth and outHeight, without allocating pixels.
        bfOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bfOptions);

        int h_bmfoptions=bfOptions.outHeight;
        int w_bmfoptions=bfOptions.outWidth;

        // Example: a 3000x2000 image gives ratios 2 and 3, and the larger one, 3, is asked as
        // sample size. Images up to 1000 px on both sides are decoded at full size.
        int heightRatio = (int) Math.ceil(h_bmfoptions / 1000.0);
        int widthRatio = (int) Math.ceil(w_bmfoptions / 1000.0);

        if (heightRatio > 1 || widthRatio > 1) {
            if(heightRatio>widthRatio){
                bfOptions.inSampleSize=heightRatio;
            }else{
                bfOptions.inSampleSize=widthRatio;
            }
        }
        bfOptions.inJustDecodeBounds = false;
        bfOptions.inPreferQualityOverSpeed=true;
        bitmap = BitmapFactory.decodeFile(path, bfOptions);

        // A failed decode leaves picture mode.
        if(bitmap==null) imageState=0;
        return bitmap;
    }

    /**
     * Returns the bitmap turned a quarter turn counter-clockwise. Source pixel (j,i) of a w-wide
     * bitmap lands on (i, w-1-j), so the top-right corner becomes the top-left. It works pixel by
     * pixel and recycles the work bitmap before returning.
     */
    public Bitmap rotimage(Bitmap droitt){
        int w =droitt.getWidth();
        int h =droitt.getHeight();

        Bitmap reduit=Bitmap.createBitmap(h,w, Bitmap.Config.ARGB_8888);
        int setpix=0;


        for(int i = 0; i < h; ++i) {
            for(int j = 0; j < w; ++j){
                setpix=droitt.getPixel(j,i);
                reduit.setPixel(i,w-1-j,setpix);
            }
        }

        Bitmap retour = Bitmap.createBitmap(reduit);

        reduit.recycle();

        return retour;
    }


    /**
     * Loads and scales every sprite and builds the tinted, tiled background mWood with canv
     * drawing on it. It then calls onsizechanged, which places holes, bumpers and walls and
     * recycles several of these sprites.
     */
    public void demarrage(){
        mXDpi = model.mXDpi;
        mYDpi=model.mYDpi;
        // Sprite size is 1/22 of the width, and the height is corrected by the ratio of horizontal
        // to vertical dpi so sprites look square: 480 px wide with equal dpi gives 21 by 21.
        int ecarth=(int)(largeur/22.0);
        int ecartv=(int)(largeur*mXDpi/mYDpi/22.0);
        Bitmap mBitmap2=BitmapFactory.decodeResource(getResources(), R.drawable.ball);
        mBitmap = Bitmap.createScaledBitmap(mBitmap2, (int) sBallDiameter, (int) sBallDiameter, true);

        Bitmap boing=BitmapFactory.decodeResource(getResources(),R.drawable.boing);
        Bitmap boing2=BitmapFactory.decodeResource(getResources(),R.drawable.boing2);
        Bitmap oup=BitmapFactory.decodeResource(getResources(),R.drawable.oup);

        Bitmap zogen=BitmapFactory.decodeResource(getResources(),R.drawable.hole);

        debutbits=new Bitmap[6];
        debutbits[2]=BitmapFactory.decodeResource(getResources(),R.drawable.flup);
        debutbits[3]=BitmapFactory.decodeResource(getResources(),R.drawable.flup2);
        // debutbits[0] and [1] come from flup and flup2, and [2] from xinvert below, each eight
        // sprite sizes wide; the decoded sources are recycled once scaled.
        debutbits[0]=Bitmap.createScaledBitmap(debutbits[2], ecarth*8, ecartv*8, true);
        debutbits[1]=Bitmap.createScaledBitmap(debutbits[3], ecarth*8, ecartv*8, true);
        debutbits[2].recycle();
        debutbits[3].recycle();

        debutbits[4]=BitmapFactory.decodeResource(getResources(), R.drawable.xinvert);
        debutbits[2]=Bitmap.createScaledBitmap(debutbits[4], ecarth*8, ecartv*8, true);
        debutbits[4].recycle();

        trou = Bitmap.createScaledBitmap(zogen, ecarth, ecartv, true);
        pafBitmap2 = Bitmap.createScaledBitmap(boing, ecarth, ecartv, true);
        pafBitmap=Bitmap.createScaledBitmap(boing2, ecarth, ecartv, true);
        upBitmap=Bitmap.createScaledBitmap(oup,ecarth,ecartv,true);
        // left is oup turned a quarter turn by rotimage.
        Bitmap cetait2=rotimage(oup);
        left = Bitmap.createScaledBitmap(cetait2,ecarth,ecartv,true);

        oup.recycle();
        cetait2.recycle();
        boing.recycle();
        boing2.recycle();
        zogen.recycle();

        BitmapFactory.Options bfOptions = new BitmapFactory.Options();
        // The tile is decoded as RGB_565, the same format as the background it is drawn into.
        bfOptions.inPreferredConfig=Bitmap.Config.RGB_565;
        Bitmap petit=BitmapFactory.decodeResource(getResources(), R.drawable.pat2, bfOptions);


        int wwwll2=petit.getWidth();
        int hhhll2=petit.getHeight();

        Bitmap bgreduit=Bitmap.createBitmap(largeur,hauteur,Bitmap.Config.RGB_565);

        // tile the pattern over the whole background
        Canvas cgreduit=new Canvas(bgreduit);
        for(int i=0;i<largeur;i=i+wwwll2){
            for(int j=0;j<hauteur;j=j+hhhll2){
                cgreduit.drawBitmap(petit,i,j,new Paint());
            }
        }

        petit.recycle();
        // The tiled background is redrawn through modifyback's random colour matrix, so each game
        // gets a differently tinted board.
        Bitmap bgreduit2=Bitmap.createBitmap(largeur,hauteur,Bitmap.Config.RGB_565);
        Canvas cgreduit2=new Canvas(bgreduit2);
        Paint bgpaint3=new Paint();
        ColorMatrix cpapapow=modifyback();
        bgpaint3.setColorFilter(new ColorMatrixColorFilter(cpapapow));
        cgreduit2.drawBitmap(bgreduit,0,0,bgpaint3);
        bgreduit.recycle();

        mWood=Bitmap.createScaledBitmap(bgreduit2, largeur, hauteur, true);
        bgreduit2.recycle();


        // canv draws on mWood for the rest of the game: holes, bumpers, fields and revealed pieces
        // all go there.
        canv=new Canvas(mWood);
        new Paint();

        // Uses the full view size as board size.
        onsizechanged(largeur,hauteur);
    }


    /**
     * Lays out picture mode. It draws the orientation arrow and the electric fields onto mWood,
     * fits the picture to the screen and draws holes and bumpers over it. It then cuts the picture
     * and the background into supernw by supernh pieces and shares them among the balls.
     */
    public void traitementimage(int ww, int wh){
        int w=mamaow.getWidth();
        int h=mamaow.getHeight();

        int wefece, hefece;
        // When tourne, the arrow points sideways, the three big sprites are turned with rotimage
        // and the tilt lies on x only; otherwise it lies on y only.
        if(tourne)  {
            tiltY=0.0;
            canv.drawBitmap(left, ww / 2.0f, wh / 2.0f, papaow);
            for(int i=0;i<3;i++) debutbits[i]=rotimage(debutbits[i]);
        }else{
            tiltX=0.0;
            canv.drawBitmap(upBitmap, ww/2.0f, wh/2.0f, papaow);
        }
        // The arrow sprites are recycled here.
        upBitmap.recycle();
        left.recycle();

        double zoun=(double)w/(double)h;
        double zounz=(double) ww/(double) wh;

        // Fitting keeps the aspect ratio: a 1000x500 picture on a 480x800 screen is relatively
        // wider (2 > 0.6), so it becomes 480x240.
        if(zoun>zounz) {
            hefece = (int) Math.floor((double) ww / zoun);
            wefece = ww;
        }else{
            wefece = (int) Math.floor((double) wh * zoun);
            hefece = wh;
        }

        if(hefece>wh) hefece=wh;
        if(wefece>ww) wefece=ww;

        // the picture scaled to fit the screen, kept proportional
        Bitmap bmOverlay = Bitmap.createScaledBitmap(mamaow, wefece, hefece, true);

        // The offsets centre the picture: in that example (800-240)/2 = 280 from the top and 0
        // from the left.
        int touol2=(int)Math.floor(Math.abs((hefece-wh)/2.0));
        int touolr2=(int)Math.floor(Math.abs((wefece-ww)/2.0));

        Bitmap trul = Bitmap.createBitmap(mWood);
        Canvas canre = new Canvas(trul);

        canre.drawBitmap(bmOverlay, touolr2, touol2, papaow);


        Paint paly = new Paint();
        paly.setColor(prefcouleur);
        paly.setAntiAlias(true);
        paly.setAlpha(20);
        paly.setStyle(Paint.Style.STROKE);

        // Each field gets a random centre on screen and a radius between 0.75 and 1.0 times field.
        // It is drawn onto mWood as 11 faint rings whose radii and stroke widths follow entries 1
        // to 11 of ballz.ygauss.
        double[] yyy = ballz.ygauss(12, -1.0);
        Random rando = Gallery.rand;
        double vera = 0;
        for (int i = 0; i < nbums; i++) {
            electrique[i][0] = (double) largeur * rando.nextFloat();
            electrique[i][1] = (double) hauteur * rando.nextFloat();
            electrique[i][2] = 0.75 * field + 0.25 * field * rando.nextFloat();
            for (int j = 1; j < 12; j++) {
                vera = electrique[i][2] * yyy[j];
                paly.setStrokeWidth((float) Math.abs(0.0 - vera));
                canv.drawCircle((float) electrique[i][0], (float) electrique[i][1], (float) vera, paly);
            }

        }

        bitmapPaint.setAntiAlias(true);
        int thh = trou.getWidth() / 2;
        int thv = trou.getHeight() / 2;
        int ppbmh = pafBitmap.getWidth() / 2;
        int ppbmv = pafBitmap.getHeight() / 2;
        int ppbmh2 = pafBitmap2.getWidth() / 2;
        int ppbmv2 = pafBitmap2.getHeight() / 2;

        // Holes and bumpers are drawn over the picture too, so the revealed pieces show them.
        int posii=0,posjj=0;
        for(int i=0;i<nombre;i++){
            posii=(int)pointx[avatrou[i]]-thh;
            posjj=(int)pointy[avatrou[i]]-thv;
            canre.drawBitmap(trou,posii,posjj,bitmapPaint);
        }
        for(int i=0;i<nombrep;i++){
            posii=(int)murpx[avapif[i]]-ppbmh2;
            posjj=(int)murpy[avapif[i]]-ppbmv2;
            canre.drawBitmap(pafBitmap2,posii,posjj,bitmapPaint);
        }



        bmOverlay.recycle();
        // Keeps only the screen area under the picture.
        bmOverlay = Bitmap.createBitmap(trul, touolr2, touol2, wefece, hefece);
        trul.recycle();
        // Piece size rounds down, then shrinks until the grid fits inside both the picture and the
        // screen. Example: 480/6 = 80 and 240/10 = 24 px, giving 60 pieces.
        int cmh=(int)Math.floor((double)wefece/(double)supernw);
        int cmv=(int)Math.floor((double)hefece/(double)supernh);
        while(supernw*cmh>wefece||(supernw*cmh+touolr2>ww)) cmh--;
        while(supernh*cmv>hefece||(supernh*cmv+touol2>wh)) cmv--;
        int aw=0;
        int complet=supernw*supernh;

        parterre=new Bitmap[complet];
        pasterre=new Bitmap[complet];
        pose=new double[complet][2];

        // cut the picture and the background into supernw x supernh pieces
        for(int i=0;i<supernw;i++){
            for(int j=0;j<supernh;j++){
                // Pieces are numbered column by column as i*supernh+j, so with 10 rows piece 13 is
                // column 1, row 3.
                aw=i*supernh+j;
                parterre[aw]=Bitmap.createBitmap(bmOverlay,i*cmh,j*cmv,cmh,cmv);
                pasterre[aw]=Bitmap.createBitmap(mWood,i*cmh+touolr2,j*cmv+touol2,cmh,cmv);
                pose[aw][0]=(double)i*(double)cmh+(double)touolr2;
                pose[aw][1]=(double)j*(double)cmv+(double)touol2;

            }
        }

        bmOverlay.recycle();
        // Each ball gets naoff or naoff+1 pieces. 60 pieces for 8 balls give naoff 7 and a
        // remainder of 4, so balls 0 to 3 get 8, balls 4 to 6 get 7, and the last ball gets the 7
        // left.
        int naoff=(int)Math.floor((double)complet/(double)nombre);

        // share the pieces randomly between the balls
        boolean[] alibre=new boolean[complet];
        for(int i=0;i<complet;i++) alibre[i]=false;
        int xxxx=0;
        int chechp;
        decoupage=new int[nombre][];
        int nebile=complet,resti=complet-naoff*nombre;
        for(int j=0;j<nombre-1;j++){
            chechp=naoff;
            if (resti>0){
                resti--;
                chechp++;
            }
            decoupage[j]=new int[chechp];
            // From a random start, the search walks forward to the next free index, wrapping at
            // complet, and continues from there. A ball's pieces thus form a run of consecutive
            // free indexes, mostly a strip down a column.
            xxxx=(int)Math.floor(Math.random()*(double)complet);
            for(int ww2=0;ww2<chechp;ww2++){
                while(alibre[xxxx]){
                    xxxx++;
                    if (xxxx==complet) xxxx=0;
                }
                alibre[xxxx]=true;
                decoupage[j][ww2]=xxxx;
                nebile--;

            }
        }
        // The last ball takes exactly the pieces still free.
        decoupage[nombre-1]=new int[nebile];
        xxxx=(int)Math.floor(Math.random()*(double)complet);
        for(int ww2=0;ww2<nebile;ww2++){
            while(alibre[xxxx]){
                xxxx++;
                if (xxxx==complet) xxxx=0;
            }
            alibre[xxxx]=true;
            decoupage[nombre-1][ww2]=xxxx;
        }
    }


    /**
     * Returns a colour matrix whose entries 0, 6 and 12, the red, green and blue scales of the 4x5
     * row-major matrix, are each set to a random factor in [0,1). Alpha and the offsets keep their
     * identity values, so the board gets a random, darker tint.
     */
    public ColorMatrix modifyback(){
        ColorMatrix cpapapow=new ColorMatrix();
        float[] momatrice={1.f,0f,0f,0f,0.f,0.f,1.f,0.f,0.f,0.f,0.f,0.f,1.f,0.f,0.f,0.f,0.f,0.f,1.f,00.f};
        int ii=0,jj=0;
        for(ii=0;ii<3;ii++){
            for(jj=0;jj<3;jj++){
                if(ii==jj)
                    momatrice[5*jj+ii]=(float) Math.random();
                else
                if(ii==4) momatrice[5*jj+ii]=(float)(Math.random()*512.0-256.0);
            }
        }
        cpapapow.set(momatrice);
        return cpapapow;
    }

    /**
     * Builds the fine colonnes by lignes grid, twice as fine as the wall grid on each axis. It
     * places nombrep bumpers then nombre holes on free fine cells and draws them with their shadow
     * discs onto mWood. It then builds the walls and lays out the picture when imageState is above
     * 0. Last, it recycles the hole and bumper sprites, so all drawing with them must come first.
     */
    public void onsizechanged(int w, int h){
        mHoriz2=(double)w;
        mVert2=(double)h;

        colonnes=coco*2;
        lignes=lili*2;

        // Every fine cell starts empty (-1).
        conversion=new int[colonnes*lignes];
        maxiconvers=lignes*colonnes;
        for(int i=0;i<maxiconvers;i++) conversion[i]=-1;
        scatterize=new boolean[colonnes][lignes];
        for(int i=0;i<colonnes;i++){
            for(int j=0;j<lignes;j++)
                scatterize[i][j]=false;
        }

        int zai=colonnes*lignes;

        int  hh2=pafBitmap.getWidth()/2;
        int  vv2=pafBitmap.getHeight()/2;
        int  hh2t=trou.getWidth()/2;
        int  vv2t=trou.getHeight()/2;
        murpx=new double[zai];
        murpy=new double[zai];
        avapif=new int[nombrep];
        int  hh2p=pafBitmap2.getWidth()/2;
        int  vv2p=pafBitmap2.getHeight()/2;
        for(int j=0;j<zai;j++){
            // 5000.0 marks a cell without a bumper; pieges skips such cells.
            murpx[j]=5000.0;
            murpy[j]=5000.0;
        }


        Paint pasu=new Paint();
        pasu.setColor(Color.BLACK);
        pasu.setAlpha(80);
        pasu.setAntiAlias(true);

        // Shadow discs have the radius of the zone each item acts in: multiple for bumpers, attir
        // for holes.
        double huteurp=attir;
        double multup=multiple;
        int cac;
        double[] aloz=null;
        for(int ii=0;ii<nombrep;ii++){
            // With tempoapp and minspace at 0, only the central cell is kept out, besides cells
            // already taken.
            aloz=changecoordonnees2(lignes,colonnes,0,0);
            if(aloz!=null){
                // The fraction maps back to the same fine cell: with 12 columns, x = 3.5/12 gives
                // column 3, and the row adds its index times colonnes.
                cac=(int)Math.floor(aloz[0]*colonnes)+(int)Math.floor(aloz[1]*lignes)*colonnes;
                avapif[ii]=cac;
                conversion[cac]=2;
                murpx[cac]=aloz[0]*mHoriz2;
                murpy[cac]=aloz[1]*mVert2;
                canv.drawCircle((int)murpx[cac],(int)murpy[cac],(float)multup,pasu);
                canv.drawBitmap(pafBitmap2, (int) murpx[cac]-hh2p, (int) murpy[cac]-vv2p,papaow);
            }
        }

        pointx=new double[zai];
        pointy=new double[zai];
        for(int j=0;j<zai;j++){
            pointx[j]=5000.0;
            pointy[j]=5000.0;
        }
        avatrou=new int[nombre];
        // One hole per ball. A null from changecoordonnees2 (every cell taken) places no hole for
        // that ball.
        for(int ii=0;ii<nombre;ii++){
            aloz = changecoordonnees2(lignes,colonnes,0,0);
            if(aloz!=null){
                cac=(int)Math.floor(aloz[0]*colonnes)+(int)Math.floor(aloz[1]*lignes)*colonnes;
                avatrou[ii]=cac;
                conversion[cac]=1;
                pointx[cac]=aloz[0]*mHoriz2;
                pointy[cac]=aloz[1]*mVert2;
                canv.drawCircle((int) pointx[cac], (int) pointy[cac], (float) huteurp, pasu);
                canv.drawBitmap(trou, (int) pointx[cac]-hh2t, (int) pointy[cac]-vv2t,papaow);

            }
        }

        // libre covers the coarser wall grid, coco by lili, and is all free before dessain's
        // walks.
        int resai=lili*coco;
        libre=new boolean[resai];

        for(int ii=0 ; ii<resai ; ii++){
            libre[ii]= true;
        }

        // dessain must come before dessingrille2, which turns the walk into wall segments.
        dessain();
        dessingrille2(lili, coco,w,h,mHoriz2,mVert2);


        // Picture mode draws the pieces, fields and arrow; without it, only the x tilt is cleared.
        if(imageState>0) traitementimage(w,h);
        else tiltX=0.0;

        // The sprites are recycled after their last use in this method and in traitementimage.
        pafBitmap.recycle();
        trou.recycle();

        pafBitmap2.recycle();
    }

    /**
     * Picks a random free cell outside the central zone and marks it as taken.
     * @return the cell centre as fractions of the width and height, or null if every cell is taken
     */
    public double[] changecoordonnees2(int nlignes, int ncolonnes, int tempoapp, int minspace) {
            // The xrect bounds come from nlignes and bound row indexes; the yrect bounds come from
            // ncolonnes and bound column indexes. With even counts and minspace 0, floor and ceil
            // agree, so 20 rows and 12 columns block only row 10, column 6.
            double xrect1=(double) nlignes/2.0-(double) minspace;
            double yrect1=(double) ncolonnes/2.0-(double) minspace;
            double xrect2=(double) nlignes/2.0+(double) minspace;
            double yrect2=(double) ncolonnes/2.0+(double) minspace;

            xrect1=Math.floor(xrect1);
            yrect1=Math.floor(yrect1);
            xrect2=Math.ceil(xrect2);
            yrect2=Math.ceil(yrect2);
            int xrect1b = (int) xrect1;
            int xrect2b = (int) xrect2;
            int yrect1b = (int) yrect1;
            int yrect2b = (int) yrect2;

        // libreca starts as a copy of the taken cells, then also blocks the border band of width
        // tempoapp and the central block.
        boolean[][] libreca=new boolean[ncolonnes][nlignes];

        for(int iiii=0 ; iiii<ncolonnes ; iiii++){
            for(int jjjj=0 ; jjjj<nlignes ; jjjj++){
                libreca[iiii][jjjj]=scatterize[iiii][jjjj];
            }
        }


            for(int iiii=0 ; iiii<ncolonnes ; iiii++){
                for(int jjjj=0 ; jjjj<nlignes ; jjjj++){
                    if((jjjj<tempoapp)||(jjjj>(nlignes-1-tempoapp))||(iiii<tempoapp)||(iiii>(ncolonnes-1-tempoapp))){
                        libreca[iiii][jjjj]= true;
                    }else{
                        if((xrect1b<=jjjj)&&(jjjj<=xrect2b)&&(yrect1b<=iiii)&&(iiii<=yrect2b)) libreca[iiii][jjjj]= true;
                    }
                }
            }
            boolean resu=true;
            for(int iiii=0 ; iiii<ncolonnes ; iiii++){
                for(int jjjj=0 ; jjjj<nlignes ; jjjj++){
                    if(!libreca[iiii][jjjj]) resu=false;
                }
            }
            // If those blocks would leave no free cell, they are dropped and only taken cells
            // count.
            if(resu==true){
                for(int iiii=0 ; iiii<ncolonnes ; iiii++){
                    for(int jjjj=0 ; jjjj<nlignes ; jjjj++){
                        libreca[iiii][jjjj]=scatterize[iiii][jjjj];
                    }
                }
            }

            resu=true;
            for(int iiii=0 ; iiii<ncolonnes ; iiii++){
                for(int jjjj=0 ; jjjj<nlignes ; jjjj++){
                    if(!libreca[iiii][jjjj]) resu=false;
                }
            }
            if(resu==true){
                return null;
            }
            // Random retries until a free cell is hit; the all-taken case already returned null,
            // so the loop ends.
            int i = (int)Math.floor(Math.random()*(double)ncolonnes);
            int j = (int)Math.floor(Math.random()*(double)nlignes);
            while(libreca[i][j]) {
                i = (int)Math.floor(Math.random()*(double)ncolonnes);
                j = (int)Math.floor(Math.random()*(double)nlignes);
            }

            scatterize[i][j] = true;
            double[] result = new double[2];
            // Returns the cell centre as a fraction: column 3 of 12 gives 3.5/12 ≈ 0.29.
            result[0] = (1.0/(double)ncolonnes)*((double)i+0.5);
            result[1] = (1.0/(double)nlignes)*((double)j+0.5);

            return result;
        }


    /**
     * Turns consecutive path cells into wall segments. Each joined pair gives a half segment from
     * the first cell's centre to the midpoint, stored as that cell's outgoing part ([2..5]). It
     * also gives one from the midpoint to the second cell's centre, stored as that cell's incoming
     * part ([0..3]). Pairs that touch, diagonals included, join with probability completeness;
     * other pairs, such as a jump between two walks, leave a gap.
     */
    public void dessingrille2(int lign,int colon,int w,int h,double mHoriz2,double mVert2){
        double multilargeur=mHoriz2/(double)colon;
        double multihauteur=mVert2/(double)lign;
        maximur=lign*colon;
        hvmur=new double[maximur][6];//rect1x,rect1y,rect2x,rect2y,rect3x,rect3y
        hvmursave=new double[maximur][6];

        for(int i=0;i<maximur;i++) for(int j=0;j<6;j++) {hvmur[i][j]=5000.0;hvmursave[i][j]=5000.0;}

        int lichemin=chemin.length-1;
        for(int i=0;i<lichemin;){
            int i1=chemin[i][0];
            int j1=chemin[i][1];
            i++;
            int i2=chemin[i][0];
            int j2=chemin[i][1];
            // Example on 480x800 with 6 by 10 cells of 80 px: cells (1,2) then (2,2) have centres
            // (120,200) and (200,200). Cell 13 gets (120,200)-(160,200) and cell 14 gets
            // (160,200)-(200,200).
            double u1x=((double)i1+0.5)*multilargeur;
            double u1y=((double)j1+0.5)*multihauteur;
            double u2x=((double)i2+0.5)*multilargeur;
            double u2y=((double)j2+0.5)*multihauteur;
            int case1=i1+j1*colon;
            int case2=i2+j2*colon;
            boolean moufesch=((Math.abs(i2-i1)<=1)&&(Math.abs(j2-j1)<=1));
            if((moufesch)&&(Math.random() < completeness)) {
                // first half of the segment in case1, second half in case2
                hvmur[case1][2] = u1x;
                hvmur[case1][3] = u1y;
                hvmur[case1][4] = (u1x + u2x) / 2.0;
                hvmur[case1][5] = (u1y + u2y) / 2.0;
                // The rest positions, kept so that verifmurs2 can bound how far walls deform.
                hvmursave[case1][2] = u1x;
                hvmursave[case1][3] = u1y;
                hvmursave[case1][4] = (u1x + u2x) / 2.0;
                hvmursave[case1][5] = (u1y + u2y) / 2.0;
                hvmur[case2][0] = (u1x + u2x) / 2.0;
                hvmur[case2][1] = (u1y + u2y) / 2.0;
                hvmur[case2][2] = u2x;
                hvmur[case2][3] = u2y;
                hvmursave[case2][0] = (u1x + u2x) / 2.0;
                hvmursave[case2][1] = (u1y + u2y) / 2.0;
                hvmursave[case2][2] = u2x;
                hvmursave[case2][3] = u2y;
            }
        }
    }


    int[] avamurUnused;

    /**
     * Random walk through the free cells from the start cell until it gets stuck.
     */
    public int[][] dessinchemin(int lign,int colon,int startx,int starty){
        int pce=lign*colon;
        int[][] vee=new int[pce][2];
        vee[0][0] = startx;
        vee[0][1] = starty;
        // The start cell is taken at once, so scan never offers it back.
        libre[startx + starty*colon] = false;
        int lastwhile=-1;
        int nettat;

        for(int i=0 ; i<(pce-1)&&(lastwhile==-1) ; i++){

            int rocolonne0 = vee[i][0];
            int roligne0 = vee[i][1];

            int roligne=0;

            // scan flags candidate directions in validecoord, and the walk takes the roligne-th
            // flagged one in coord order. Example: with right and left flagged and roligne 1, it
            // steps left.
            nettat = scan(rocolonne0,roligne0,lign,colon);
            int ntmax= nettat;
            if (ntmax>0) roligne = random.nextInt(ntmax);
            else {
                // No free neighbour: the walk stops here and the returned length is i+1.
                lastwhile=i+1;
            }
            int cccptt=-1;
            boolean elbloc=false;

            for(int ii=0;ii<4;ii++){
                if(validecoord[ii]&&(!elbloc)) { cccptt++; }

                if((cccptt==roligne)&&(!elbloc)) {
                    int valuex = rocolonne0+coord[ii][0];
                    int valuey = roligne0+coord[ii][1];
                    vee[i + 1][0] = valuex;
                    vee[i + 1][1] = valuey;
                    libre[valuex + valuey * colon] = false;

                    elbloc = true;
                }
            }

        }

        // A walk that never got stuck covered all pce cells.
        int doting = 0;
        if (lastwhile > 0) doting = lastwhile;
        else doting = pce;
        int[][] vee2 = new int[doting][2];
        for (int j = 0; j < doting; j++) {
            vee2[j][0]=vee[j][0];
            vee2[j][1]=vee[j][1];
        }

        return vee2;
    }

    /**
     * Builds chemin from several walks, each starting on a random free cell and running until
     * stuck. Walks are appended until they cover at least 90% of the coco by lili cells (54 of 60
     * for 6 by 10). Each cell is used once at most, so the total never exceeds the cell count.
     */
    public void dessain(){
        int maxaouverture=coco*lili;
        int[][] vee=new int[maxaouverture*2][2];

        int tropthreshold=maxaouverture*9/10;
        int splitn=1;

        int rocolonne=0;
        int roligne=0;

        int ttt=0;
        while(splitn == 1) {
            boolean okcase = false;
            // Random retries; free cells remain while the total is under the threshold.
            while (!okcase){
                rocolonne = (int) Math.floor(Math.random() * coco);
                roligne = (int) Math.floor(Math.random() * lili);
                okcase = libre[rocolonne + roligne * coco];
            }

            int[][] chezin = dessinchemin(lili, coco, rocolonne,roligne);
            int hh = chezin.length;

            for(int k=0;k<hh;k++){
                if (ttt + k < maxaouverture) {
                    vee[ttt + k][0] = chezin[k][0];
                    vee[ttt + k][1] = chezin[k][1];
                }
            }

            // ttt counts every cell of every walk, in the order later read by dessingrille2.
            ttt+=hh;

            if(ttt>=tropthreshold)   splitn =0;

        }


        chemin=new int[ttt][2];

        for(int k=0;k<ttt;k++){
            chemin[k][0]=vee[k][0];
            chemin[k][1]=vee[k][1];
        }
    }

    /**
     * For each free neighbour, nscan counts that neighbour's own free neighbours. The walk prefers
     * the neighbours with the fewest exits (m), and among them those with two more free cells
     * straight ahead; the choice then widens step by step. Neighbours with no exit at all are
     * flagged directly. Returns how many are flagged, 0 when no neighbour is free.
     */
    public int scan(int x,int y,int nli,int nco){
        int[] compt={0, 0, 0, 0};
        boolean[] cptt={false, false, false, false};
        // validecoord is replaced on each call, and dessinchemin reads it right after.
        validecoord=new boolean[]{false, false, false, false};
        int h=-1;
        int m=5;
        int k=-5;
        for(int i=0;i<4;i++){
            int rocolonne0=x+coord[i][0];
            int roligne0=y+coord[i][1];
            // The current cell is already taken, so a free neighbour has at most three free
            // neighbours of its own.
            if ((rocolonne0>=0)&&(rocolonne0<nco)&&(roligne0>=0)&&(roligne0<nli)&&(libre[rocolonne0+roligne0*nco])){
                h = nscan(rocolonne0,roligne0,nli,nco);
                compt[i]=h;
                if(h==0){
                    validecoord[i]=true;
                }else{
                    if (h<m) m=h;
                    if (h>k) k=h;
                }
            }
            // These are the cells two and three steps away in this direction, tested whether or
            // not the neighbour itself is free.
            int ffff2=rocolonne0+coord[i][0];
            int ffff3=roligne0+coord[i][1];
            int rocolonne3=rocolonne0+2*coord[i][0];
            int roligne3=roligne0+2*coord[i][1];
            if ((ffff2>=0)&&(ffff2<nco)&&(ffff3>=0)&&(ffff3<nli)
                    &&(rocolonne3>=0)&&(rocolonne3<nco)&&(roligne3>=0)&&(roligne3<nli)
                    &&(libre[ffff2+ffff3*nco])
                    &&(libre[rocolonne3+roligne3*nco])){
                // the two cells beyond this neighbour are free too
                cptt[i]=true;
            }
        }

        // h stays -1 only when no neighbour was free.
        if (h<0) return 0;
        int countt=0;
        // Example: right has 2 exits and a clear line, up has 1 exit without one, left has 1 exit
        // with one. m is 1, and this pass flags left alone.
        for(int i=0;i<4;i++){
            if (compt[i]==m){
                if(cptt[i]){ validecoord[i]=true; countt++; } else { validecoord[i]=false; }
            }
        }
        // If no least-exit neighbour has a clear line ahead, all least-exit neighbours are
        // flagged; the next two passes do the same for neighbours with more exits.
        if (countt==0){
            for(int i=0;i<4;i++){
                if (compt[i]==m){ validecoord[i]=true; countt++; }
            }
        }
        if (countt==0){
            for(int i=0;i<4;i++){
                if (compt[i]>m){
                    if(cptt[i]){ validecoord[i]=true; countt++; } else { validecoord[i]=false; }
                }
            }
        }
        if(countt==0){
            for(int i=0;i<4;i++){
                if (compt[i]>m){ validecoord[i]=true; countt++; }
            }
        }
        // Every flagged neighbour counts, those with no exit included, as the walk picks among
        // all the flags.
        countt=0;
        for(int i=0;i<4;i++){ if (validecoord[i]) countt++; }

        return countt;
    }

    /**
     * Counts the orthogonal neighbours of (x,y) that lie in the grid and are still free in libre,
     * from 0 to 4.
     */
    public int nscan(int x,int y,int nli,int nco){
        int h=0;
        for(int i=0;i<4;i++){
            int rocolonne0=x+coord[i][0];
            int roligne0=y+coord[i][1];
            if ((rocolonne0>=0)&&(rocolonne0<nco)&&(roligne0>=0)&&(roligne0<nli)&&(libre[rocolonne0+roligne0*nco])){
                h++;
            }
        }
        return h;
    }

    /**
     * Ends the game. It clears both run flags, so the physics thread leaves its loop and onDraw
     * releases the view, leaves picture mode, and sends the local "startbrowser" broadcast
     * carrying this fragment's id.
     */
    public void cestfini(){
        isrunning=false;
        isreallyrunning=false;
        if(imageState>0) imageState=0;
        imageState=0;
        Intent intent_broadcast = new Intent();
        intent_broadcast.setAction("la.daube.photochiotte.broadcast");
        intent_broadcast.putExtra("goal", "startbrowser");
        intent_broadcast.putExtra("id", myid);
        LocalBroadcastManager.getInstance(model.activitycontext).sendBroadcast(intent_broadcast);
    }

    /**
     * Cubic 0.5 + 4(x-0.5)^3, which maps [0,1) onto [0,1) and is flat around 0.5; 0.75 gives
     * 0.5625.
     */
    public double gauss(double x){
        return 0.5+4.0*(x-0.5)*(x-0.5)*(x-0.5);
    }

    public void choiximage(){

    }


    public interface OnFragmentInteractionListener {
        Integer onFragmentInteraction(Uri uri);
    }


    /**
     * Keeps the host as listener when it implements OnFragmentInteractionListener, and only logs
     * otherwise.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            fragmentlistener = (OnFragmentInteractionListener) context;
        } else {
            llog.d(TAG, context + " must implement OnFragmentInteractionListener");
        }
    }


    /**
     * Physics thread. It waits for isrunning, racks the balls, lets them settle during the intro,
     * then runs the play tick every tempscalcul ms until isreallyrunning drops. The view sets
     * _run, but the loops test the fragment's flags.
     */
    class ParticleSystem extends Thread {
        private boolean _run = false;

        public void setRunning(boolean run) {
            _run = run;
        }

        int cptenbreplaces = 0;
        /**
         * count and demil are captured when the view builds this thread, after onCreateView has
         * set nombre and sBallDiameter.
         */
        final int count = nombre;
        final double demil=sBallDiameter/2.0;

        /**
         * Racks the balls in a triangle: one ball on top, then rows of 2, 3, 4...
         */
        public void placedepart(){
            // The 1% spacing keeps racked balls from touching. With a 20 px ball on a 480 px
            // board, the spacing is 20.2 and ball 0 sits at (240, 60.6). Balls 1 and 2 are at x
            // 229.9 and 250.1, y 78.1.
            double diamboul=sBallDiameter*1.01f;
            double[] depart=new double[2];
            depart[0]=mHoriz2/2.0;
            depart[1]=diamboul*3.0;
            mBalls[0].mPosX = depart[0];
            mBalls[0].mPosY = depart[1];

            int reste=nombre;
            int rang=1;
            while(reste>0){
                reste-=rang;
                rang++;
            }

            // Each row lies sqrt(3)/2 spacings lower and half a spacing further left, packing the
            // balls as in a hexagon grid.
            depart[1]+=Math.sqrt(3.0)*diamboul/2.0;
            depart[0]-=diamboul/2.0;
            int indd=0;
            int rangee=2;
            for(int ww=1;(ww<nombre);ww++){
                mBalls[ww].mPosX=depart[0]+indd*diamboul;
                mBalls[ww].mPosY=depart[1];
                indd++;
                if(indd==rangee){
                    rangee++;
                    depart[1]+=Math.sqrt(3.0)*diamboul/2.0;
                    depart[0]-=diamboul/2.0;
                    indd=0;
                }
            }
        }

        /**
         * Copies each row of aSource into the row of the same index in aDestination, which needs
         * at least as many rows, each at least as long.
         */
        public void multiArrayCopy(double[][] aSource, double[][] aDestination){

            for (int i = 0; i < aSource.length; i++) {
                double[] aMatrix = aSource[i];
                int   aLength = aMatrix.length;
                System.arraycopy(aMatrix, 0, aDestination[i], 0, aLength);
            }
        }

        int cadureunpeu;
        double calala,calala2,ecart,xdd,ydd,increment;
        @Override
        public void run() {
            // Polls every 400 ms until the view has started the game.
            while(!isrunning){
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            placedepart();
            // Intro: balls only collide and are kept inside the borders; they do not move on their
            // own until play.
            while (isrunning&&!isreallyrunning) {
                try {
                    Thread.sleep(tempscalcul);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                update();
            }

            // xdd and ydd make the shake sprite's top-left corner that of a centred sprite.
            // increment moves the sprite by xdd over glurp ticks: xdd 156 and glurp 23.8 give
            // about 6.6 px per tick.
            ecart=debutbits[2].getWidth()*0.5;
            xdd=largeur/2.0f-ecart;
            ydd=hauteur/2.0f-ecart;
            increment=xdd/glurp;
            blocktimexy[0]=xdd;
            blocktimexy[1]=ydd;

            cadureunpeu=0;
            calala=0.0;
            calala2=0.0;
            while(isreallyrunning) {
                try {
                    Thread.sleep(tempscalcul);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Order per tick: move, ball and border contacts, walls, then holes and bumpers,
                // which may snap a ball into a hole after its contacts, and last the pending shot,
                // which starts from the settled state.
                updatepositions();

                update();
                verifmurs2();

                pieges();

                ejection();

            }
            // Once play ends, calls the fragment's onStop from this thread.
            FragmentGameBounceHit.this.onStop();
        }

        private void updatepositions(){
            for(int ww=0;((ww<nombre)&&isreallyrunning);ww++){
                updatePositions(ww);
            }
        }

        /**
         * Holes attract the balls and keep the slow ones; bumpers shake the board.
         */
        private void pieges(){
            int countpiege=nombre;
            double x,y,vx,vy,xx2,yy2;
            double attze;
            for(int ww=0;((ww<nombre)&&isreallyrunning);ww++){
                Particle balle=mBalls[ww];
                x=balle.mPosX;
                y=balle.mPosY;
                vx=balle.mVitX;
                vy=balle.mVitY;
                boolean replacement=false;
                // Index on the fine colonnes by lignes grid, column + row * colonnes.
                int cellul=(int)Math.floor(colonnes*(x)/mHoriz2)+((int)Math.floor(lignes*(y)/mVert2))*colonnes;
                if((cellul>=0)&&(cellul<maxiconvers)){
                    attze=attir;
                    switch(conversion[cellul]){
                        case 1:
                            xx2=pointx[cellul];
                            if(xx2==5000.0) break;
                            yy2=pointy[cellul];
                            double dif0=xx2-x;
                            double dife=yy2-y;
                            double sqrtx=Math.sqrt(dif0*dif0+dife*dife);
                            double oli=balle.mAng;
                            double rr=0.0;
                            // Within attir of the hole, the ball's friction becomes limaccel for
                            // this tick. Farther than quatredixieme from the centre, it is pulled
                            // toward the centre with strength bums*sin of the mean of its previous
                            // and new hole angle from ballz.atanderivgauss.
                            if(sqrtx<attze){
                                balle.moneminus=limaccel;
                                if(sqrtx>quatredixieme){
                                    rr = ballz.atanderivgauss(-1.0,sqrtx,attze);
                                    double dher=bums*Math.sin((rr+oli)/2.0);
                                    balle.mdVitX+=dif0*dher/sqrtx;
                                    balle.mdVitY+=dife*dher/sqrtx;
                                }
                                else if((Math.abs(vx)<troisdixieme)&&(Math.abs(vy)<troisdixieme)){
                                    countpiege--;
                                    // Control passes to the lowest-index ball whose plassee flag
                                    // is false. The caught ball's own flag is only set at the end
                                    // of this iteration, so on its first tick it can still be
                                    // chosen.
                                    mBalls[cellecila].defautcouleur();
                                    for(int ii=0;ii<nombre;ii++){
                                        if(!mBalls[ii].plassee){
                                            cellecila=ii;
                                            mBalls[cellecila].changecouleur();
                                            break;
                                        }
                                    }
                                    // the ball stays in the centre of the hole
                                    x=xx2;
                                    y=yy2;
                                    vx=0.0;
                                    vy=0.0;
                                    replacement=true;
                                }
                            }
                            // mAng feeds the contact distance in update; outside the field rr
                            // stays 0.
                            balle.mOlAng=oli;
                            balle.mAng=rr;
                            break;
                        case 2:
                            attze=multiple;
                            xx2=murpx[cellul];
                            if(xx2==5000.0) break;
                            yy2=murpy[cellul];
                            // Inside the square of half side multiple around a bumper, cadureunpeu
                            // counts up. Only the first count of a shake changes the speed and
                            // picks the drift.
                            if((Math.abs(x-xx2)<attze)&&(Math.abs(y-yy2)<attze)){
                                cadureunpeu++;
                                if(cadureunpeu==1){
                                    // A stopped ball gets a random speed in [0,1) on each axis, so
                                    // doubling it does move it.
                                    if((vx==0)&&(vy==0)){
                                        vx=Math.random();
                                        vy=Math.random();
                                    }
                                    vx*=2.0;
                                    vy*=2.0;
                                    blocktimexy[0]=xdd;
                                    blocktimexy[1]=ydd;

                                    // floor(random*3)/10 - 0.1 gives -0.1, 0 or 0.1, times
                                    // mulipli, spread over glurp ticks.
                                    calala=((Math.floor(Math.random()*3.0)/10.0)-0.1)*mulipli;
                                    calala2=((Math.floor(Math.random()*3.0)/10.0)-0.1)*mulipli;
                                    calala/=glurp;
                                    calala2/=glurp;
                                }
                            }
                            break;

                        default:
                            break;
                    }

                }
                balle.mPosX=x;
                balle.mPosY=y;
                balle.mVitX=vx;
                balle.mVitY=vy;

                // Only a change of resting state raises an event: entering a hole uncovers the
                // ball's pieces, and leaving covers them and adds to scorr.
                if(imageState>0&&(balle.plassee!=replacement)){
                    if(replacement) evene[ww][1]=true;
                    else { evene[ww][0]=true; scorr++; }
                }
                balle.plassee=replacement;
            }
            // The shake lasts while cadureunpeu stays under glurp. During it the tilt drifts, the
            // sprite shows and slides against the drift signs, and areduire freezes wall
            // deformation; then everything resets. A ball still inside a bumper adds to the count
            // each tick, which shortens the shake.
            if(cadureunpeu>0){
                if(cadureunpeu<(int)glurp){
                    tiltX+=calala;
                    tiltY+=calala2;
                    blocktimexy[0]-=increment*Math.signum(calala);
                    blocktimexy[1]+=increment*Math.signum(calala2);

                    evenement=true;
                    cadureunpeu++;
                    areduire=true;
                }else{
                    cadureunpeu=0;
                    evenement=false;
                    areduire=false;
                }
            }else{
                areduire=false;
            }
            // The game ends after 150 consecutive ticks with every ball in a hole; a tick with any
            // free ball restarts the count. Fewer shots than the best so far become the best, under
            // the key the setup read it from.
            if(countpiege==0){
                cptenbreplaces++;
                if(cptenbreplaces==150) {
                    if(scaure<maxicola) model.preferences.edit().putInt(""+nombre+"bou"+nbums+"nce"+(int)Math.ceil((coco)*(lili)*completeness), scaure).commit();
                    cestfini();
                }
            }else{
                cptenbreplaces=0;
            }


        }


        /**
         * Spends a pending release on the physics thread. The drag from press to release, times
         * ballibump, is the shot vector. The shot counts only when the line through the press
         * point along that vector meets the circle of radius sBallDiameter*aide around the
         * controlled ball. The ball then gains the gap between spheresecante's point and that
         * contact point, or the plain shot vector when spheresecante finds none.
         */
        private void ejection(){
            if((touche2[0]!=-1.0)&&(isreallyrunning)){
                drawschlang[0]=touche[0];
                drawschlang[1]=touche[1];
                drawschlang[2]=touche2[0];
                drawschlang[3]=touche2[1];
                double x1=touche[0];
                double y1=touche[1];
                double x2=touche2[0];
                double y2=touche2[1];
                double slopex=(x2-x1)*ballibump;
                double slopey=ballibump*(y2-y1);
                int cellule=cellecila;

                double x0=mBalls[cellule].mPosX;
                double y0=mBalls[cellule].mPosY;


                double[] dudu=secante(x0,y0,x1,y1,slopex,slopey);
                if(dudu!=null){
                    double vvx=0,vvy=0;
                    double[] dida = spheresecante(x0, y0, dudu[0], dudu[1], slopex, slopey);
                    if( (dida!=null)){
                        vvx=(dida[0]-dudu[0]);
                        vvy=(dida[1]-dudu[1]);
                        mBalls[cellule].mVitX+=vvx;
                        mBalls[cellule].mVitY+=vvy;
                        scaure++;
                    }else{
                        mBalls[cellule].mVitX+=slopex;
                        mBalls[cellule].mVitY+=slopey;
                        scaure++;
                    }
                }
                // The release is consumed hit or miss, and the aim line is hidden.
                touche2[0]=-1.0;
                drawschlang[2]=-1.0;
            }
        }

        private void updatePositions(int baballe) {
            // Each ball integrates with its own time step, measured since its own last call.
            mBalls[baballe].computePhysics();
        }

        /**
         * Intersection of the line through (xi,yi) with direction (vxi,vyi) and the circle around (x0,y0);
         * the intersection closest to (xi,yi) is returned.
         */
        private double[] secante(double x0,double y0,double xi,double yi,double vxi,double vyi){
            double besterre,resteterre;
            double a1,b1,c1;
            double polarx,polary;
            double discro;


            // A vertical line fixes x = xi and leaves a quadratic in y. For a ball at (100,100),
            // radius 10, xi = 100 and yi = 200, the roots are 90 and 110, and 110, nearer yi, is
            // kept.
            if (vxi==0) {
                a1=-2.0*y0;
                discro=a1*a1-4.0*(xi*xi+y0*y0+x0*x0-xi*2.0*x0-sBallDiameter2*aide*aide);
                if(discro<0) return null;
                if(discro==0.0) polary=-a1/2.0;
                else {
                    double racine=Math.sqrt(discro);
                    resteterre=(-a1-racine)/2.0;
                    besterre=(-a1+racine)/2.0;
                    if((yi-resteterre)*(yi-resteterre)<(yi-besterre)*(yi-besterre)) polary=resteterre; else polary=besterre;
                }
                polarx=xi;
            }else{
                // Otherwise y = pente*x + realaudessus is put into the circle equation, giving a1
                // x² + b1 x + c1 = 0; of two roots, the one nearer (xi,yi) is kept.
                double pente=vyi/vxi;
                double realaudessus=yi-pente*xi;
                double deuxpente=pente*2.0;
                a1=pente*pente+1.0;
                b1=deuxpente*realaudessus-deuxpente*y0-x0*2.0;
                c1=x0*x0+y0*y0-sBallDiameter2*aide*aide+realaudessus*realaudessus-y0*2.0*realaudessus;
                discro=b1*b1-a1*4.0*c1;
                // A negative discriminant means the line misses the circle.
                if(discro<0) return null;
                if(discro==0){
                    polarx=-b1/(a1*2.0);
                    polary=pente*polarx+realaudessus;
                }else{
                    double racine=Math.sqrt(discro);
                    resteterre=(-b1-racine)/(a1*2.0);
                    besterre=(-b1+racine)/(a1*2.0);
                    double yreste=pente*resteterre+realaudessus;
                    double ybest=pente*besterre+realaudessus;
                    if((xi-resteterre)*(xi-resteterre)+(yi-yreste)*(yi-yreste)<(xi-besterre)*(xi-besterre)+(yi-ybest)*(yi-ybest)) {
                        polarx=resteterre;
                        polary=yreste;
                    } else {
                        polarx=besterre;
                        polary=ybest;
                    }
                }
            }
            double[] dudu=new double[]{polarx,polary};
            // A point with a zero coordinate is also reported as no hit.
            if ((polarx!=0.0)&&(polary!=0.0)) return dudu;
            else return null;
        }

        /**
         * Second intersection of the line from (x0,y0) through (xa,ya) with the circle around (xa+vxi,ya+vyi)
         * passing through (xa,ya).
         */
        private double[] spheresecante(double x0,double y0,double xa,double ya,double vxi,double vyi){
            double realaudessous=xa+vxi,aftizu=ya+vyi;
            double polarx,polary;

            if (xa==x0){
                double a0=-2.0*ya;
                double ecartx=xa-realaudessous;
                double discro=a0*a0-4.0*(ya*ya+ecartx*ecartx-vxi*vxi-vyi*vyi);
                if (discro<0) return null;
                if(discro==0.0){
                    polary=-a0/2.0;
                }else{
                    double racine=Math.sqrt(discro);
                    double racinex=(-a0-racine)/2.0;
                    double racinexp=(-a0+racine)/2.0;
                    // One root must be the contact point itself, within 0.001; the other root is
                    // returned, and null when neither matches.
                    if(Math.abs(racinexp-ya)<0.001f) {
                        polary=racinex;
                    }else{
                        if(Math.abs(racinex-ya)<0.001f){
                            polary=racinexp;
                        }else{
                            return null;
                        }
                    }
                }
                polarx=xa;
            }else{
                // resteterre is the slope and besterre the intercept of the line from the ball
                // centre through the contact point.
                double resteterre=(ya-y0)/(xa-x0);
                double besterre=ya-resteterre*xa;
                double deuxpente=resteterre*2.0;
                double a0=deuxpente*resteterre+2.0;
                double b0=(deuxpente*besterre-resteterre*ya-resteterre*aftizu-xa-realaudessous)*2.0;
                double ecarta=ya-besterre;
                double ecartb=aftizu-besterre;
                double discro=b0*b0-a0*4.0*(ecarta*ecarta+ecartb*ecartb+xa*xa+realaudessous*realaudessous-vxi*vxi-vyi*vyi);
                if (discro<0) return null;
                if(discro==0.0){
                    polarx=-b0/(a0*2.0);
                    polary=resteterre*polarx+besterre;
                }else{
                    double racine=Math.sqrt(discro);
                    double beter=(-b0-racine)/(a0*2.0);
                    double resteter=(-b0+racine)/(a0*2.0);
                    if(Math.abs(resteter-xa)<0.001f) {
                        polarx=beter;
                        polary=resteterre*beter+besterre;
                    }else{
                        if(Math.abs(beter-xa)<0.001f){
                            polarx=resteter;
                            polary=resteterre*resteter+besterre;
                        }else{
                            return null;
                        }
                    }
                }
            }
            return new double[]{polarx,polary};
        }

        /**
         * Tests each pair of balls once. Two balls touch when their distance is under the diameter
         * times the cosine of their mean hole angle, so balls pulled into a hole may overlap;
         * angles of 0 give the full diameter. ballz.collision returns new positions and speeds, or
         * null to keep them. Each ball is kept inside the borders after its own pairs.
         */
        public void update() {
            int nombreballes=nombre;
            int i=0;
            while(i<nombreballes){
                Particle balle=mBalls[i];
                i++;
                for(int j=i;j<nombreballes;j++){
                    Particle autre=mBalls[j];
                    double xa=autre.mPosX;
                    double ya=autre.mPosY;
                    double xb=balle.mPosX;
                    double yb=balle.mPosY;
                    double anga=autre.mAng;
                    double angb=balle.mAng;
                    double cosinus=Math.cos((anga+angb)/2.0);
                    double dx=xa-xb;
                    double dy=ya-yb;
                    if(dx*dx+dy*dy<cosinus*cosinus*sBallDiameter2){
                        double vxa=autre.mVitX;
                        double vya=autre.mVitY;
                        double vxb=balle.mVitX;
                        double vyb=balle.mVitY;
                        double axa=autre.mAccelX;
                        double aya=autre.mAccelY;
                        double axb=balle.mAccelX;
                        double ayb=balle.mAccelY;
                        // Each ball's friction of the last tick, doubled, is passed to the
                        // collision.
                        double frottea=autre.mLastoneminus*2.0;
                        double frotteb=balle.mLastoneminus*2.0;
                        double[] choc=ballz.collision(sBallDiameter,false,anga,frottea,xa,ya,vxa,vya,axa,aya,
                                false,angb,frotteb,xb,yb,vxb,vyb,axb,ayb);
                        if(choc!=null){
                            autre.mPosX=choc[0];
                            autre.mPosY=choc[1];
                            balle.mPosX=choc[2];
                            balle.mPosY=choc[3];
                            autre.mVitX=choc[4];
                            autre.mVitY=choc[5];
                            balle.mVitX=choc[6];
                            balle.mVitY=choc[7];
                        }
                    }
                }
                balle.resolveCollisionWithBounds();
            }
        }

        /**
         * Bounces the balls on the wall segments of their cell; a hit wall is pushed a little.
         */
        public void verifmurs2() {
            for(int ww=0;ww<count;ww++){
                Particle balle=mBalls[ww];
                double x=balle.mPosX;
                double y=balle.mPosY;
                // Cell on the coarser coco by lili wall grid, where hvmur is indexed.
                int cellul=(int)Math.floor(coco*x/mHoriz2)+(int)Math.floor(lili*y/mVert2)*coco;
                if((cellul>=0)&&(cellul<maximur)){
                    double u0x=hvmur[cellul][0];
                    double u0y=hvmur[cellul][1];
                    double u1x=hvmur[cellul][2];
                    double u1y=hvmur[cellul][3];
                    double u2x=hvmur[cellul][4];
                    double u2y=hvmur[cellul][5];
                    double vx=balle.mVitX;
                    double vy=balle.mVitY;
                    double rayon=sBallDiameter/2.0;
                    boolean rebond=false;
                    // Tests, in turn, the incoming half, the outgoing half, then the three points
                    // as round caps; only the first contact of the tick is resolved.
                    if((u0x!=5000.0)&&(u1x!=5000.0)){
                        // When ballz.hifisinrange gives a point proche on the segment,
                        // replassagepousse gives the ball's new position ([0],[1]), its speed
                        // ([4],[5]) and the push on the wall ([6],[7]).
                        double[] proche=ballz.hifisinrange(u0x,u0y,u1x,u1y,x,y,demil);
                        if(proche!=null){
                            double[] pousse=ballz.replassagepousse(demil,false,x,y,vx,vy,true,proche[0],proche[1],0.0,0.0);
                            if(pousse!=null){
                                balle.mPosX=pousse[0];
                                balle.mPosY=pousse[1];
                                balle.mVitX=pousse[4];
                                balle.mVitY=pousse[5];
                                if(!areduire){
                                    double segx=u0x-u1x;
                                    double segy=u0y-u1y;
                                    double ecx=u0x-proche[0];
                                    double ecy=u0y-proche[1];
                                    // The push is shared by squared distance: with proche halfway,
                                    // part is 0.25, so the first end moves by 0.25*nvocoin of the
                                    // push and the centre by 0.75*nvocoin.
                                    double part=(ecx*ecx+ecy*ecy)/(segx*segx+segy*segy);
                                    double part0=part*nvocoin;
                                    double part1=(1.0-part)*nvocoin;
                                    hvmur[cellul][0]+=pousse[6]*part0;
                                    hvmur[cellul][1]+=part0*pousse[7];
                                    hvmur[cellul][2]+=pousse[6]*part1;
                                    hvmur[cellul][3]+=part1*pousse[7];
                                }
                                rebond=true;
                            }
                        }
                    }
                    if((u1x!=5000.0)&&(u2x!=5000.0)&&!rebond){
                        double[] proche=ballz.hifisinrange(u1x,u1y,u2x,u2y,x,y,demil);
                        if(proche!=null){
                            double[] pousse=ballz.replassagepousse(demil,false,x,y,vx,vy,true,proche[0],proche[1],0.0,0.0);
                            if(pousse!=null){
                                balle.mPosX=pousse[0];
                                balle.mPosY=pousse[1];
                                balle.mVitX=pousse[4];
                                balle.mVitY=pousse[5];
                                if(!areduire){
                                    // The outgoing half deforms only while none of its points has
                                    // moved more than a radius from its rest position in
                                    // hvmursave.
                                    boolean tropdeforme=false;
                                    for(int k=2;k<6;k++){
                                        if(Math.abs(hvmur[cellul][k]-hvmursave[cellul][k])>rayon) tropdeforme=true;
                                    }
                                    if(!tropdeforme){
                                        double segx=u1x-u2x;
                                        double segy=u1y-u2y;
                                        double ecx=u1x-proche[0];
                                        double ecy=u1y-proche[1];
                                        double part=(ecx*ecx+ecy*ecy)/(segx*segx+segy*segy);
                                        double part0=part*nvocoin;
                                        double part1=(1.0-part)*nvocoin;
                                        hvmur[cellul][2]+=pousse[6]*part0;
                                        hvmur[cellul][3]+=part0*pousse[7];
                                        hvmur[cellul][4]+=pousse[6]*part1;
                                        hvmur[cellul][5]+=part1*pousse[7];
                                    }
                                }
                                rebond=true;
                            }
                        }
                    }
                    if((u0x!=5000.0)&&!rebond){
                        double dx=x-u0x;
                        double dy=y-u0y;
                        if(dx*dx+dy*dy<=demil*demil){
                            double[] pousse=ballz.replassagepousse(demil,false,x,y,vx,vy,true,u0x,u0y,0.0,0.0);
                            if(pousse!=null){
                                balle.mPosX=pousse[0];
                                balle.mPosY=pousse[1];
                                balle.mVitX=pousse[4];
                                balle.mVitY=pousse[5];
                                if(!areduire){
                                    // On an axis where the point already lies more than a radius
                                    // from rest, only a push back toward rest applies; closer than
                                    // that, any push applies.
                                    for(int k=0;k<2;k++){
                                        double p=pousse[6+k];
                                        double ecart=hvmursave[cellul][k]-hvmur[cellul][k];
                                        if(Math.abs(ecart)>rayon){
                                            if(Math.signum(ecart)==Math.signum(p)) hvmur[cellul][k]+=nvocoin*p;
                                        }else{
                                            hvmur[cellul][k]+=nvocoin*p;
                                        }
                                    }
                                }
                                rebond=true;
                            }
                        }
                    }
                    if((u1x!=5000.0)&&!rebond){
                        double dx=x-u1x;
                        double dy=y-u1y;
                        if(dx*dx+dy*dy<=demil*demil){
                            double[] pousse=ballz.replassagepousse(demil,false,x,y,vx,vy,true,u1x,u1y,0.0,0.0);
                            if(pousse!=null){
                                balle.mPosX=pousse[0];
                                balle.mPosY=pousse[1];
                                balle.mVitX=pousse[4];
                                balle.mVitY=pousse[5];
                                if(!areduire){
                                    for(int k=2;k<4;k++){
                                        double p=pousse[6+k-2];
                                        double ecart=hvmursave[cellul][k]-hvmur[cellul][k];
                                        if(Math.abs(ecart)>rayon){
                                            if(Math.signum(ecart)==Math.signum(p)) hvmur[cellul][k]+=nvocoin*p;
                                        }else{
                                            hvmur[cellul][k]+=nvocoin*p;
                                        }
                                    }
                                }
                                rebond=true;
                            }
                        }
                    }
                    if((u2x!=5000.0)&&!rebond){
                        double dx=x-u2x;
                        double dy=y-u2y;
                        if(dx*dx+dy*dy<=demil*demil){
                            double[] pousse=ballz.replassagepousse(demil,false,x,y,vx,vy,true,u2x,u2y,0.0,0.0);
                            if(pousse!=null){
                                balle.mPosX=pousse[0];
                                balle.mPosY=pousse[1];
                                balle.mVitX=pousse[4];
                                balle.mVitY=pousse[5];
                                if(!areduire){
                                    for(int k=4;k<6;k++){
                                        double p=pousse[6+k-4];
                                        double ecart=hvmursave[cellul][k]-hvmur[cellul][k];
                                        if(Math.abs(ecart)>rayon){
                                            if(Math.signum(ecart)==Math.signum(p)) hvmur[cellul][k]+=nvocoin*p;
                                        }else{
                                            hvmur[cellul][k]+=nvocoin*p;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * View that draws each frame from the shared fields and at once requests the next one.
     * Building it starts the physics thread, plus a short thread that moves the game from intro to
     * play.
     */
    class SimulationView extends View {

        final Bitmap bitmap;
        final Bitmap bitmap1;
        /**
         * sbb offsets the ball sprite to the ball centre. diam is the radius of the aiming ring,
         * the same radius secante tests shots against.
         */
        final double sbb = sBallDiameter/2.0;
        final double xcp = (largeur)/2.0;
        final double ycp = (hauteur)/2.0;
        private Particle courante;
        double x;
        double y;
        private final int taille = 25;
        private final double diam = sBallDiameter*aide;
        private Paint ppp=new Paint();
        private final int jkjkjk = lili*coco;
        private double xxx1,yyy1,xxx2,yyy2,xxx3,yyy3;
        /**
         * Steps applied by the menu's plus and minus buttons to sFriction, tempscalcul, bums and
         * attir.
         */
        private double frictionpower=0.1f;
        private double tempscalculpower=10.0;
        private double bumspower=0.1f;
        private double attirpower=0.1f;
        private ParticleSystem mParticleSystem=new ParticleSystem();

        private Paint nopainttext,nopainttext2,nopainttext3;

        public SimulationView(Context context) {

            super(context);

            bitmap = Bitmap.createBitmap(mBitmap);
            // same ball, tinted, for the ball to play
            bitmap1=Bitmap.createBitmap(mBitmap,0,0,mBitmap.getWidth(),mBitmap.getHeight());

            // Index 14 of the 4x5 row-major matrix is the blue offset, so the tinted copy adds 133
            // to blue.
            ColorMatrix ffd=new ColorMatrix();
            float[] taaaag=ffd.getArray();
            taaaag[14]=133.0f;
            ColorMatrixColorFilter fdf=new ColorMatrixColorFilter(taaaag);
            Paint paf=new Paint();
            paf.setColorFilter(fdf);
            paf.setAntiAlias(true);
            Canvas vbb=new Canvas(bitmap1);
            vbb.drawBitmap(mBitmap, 0, 0, paf);
            mBitmap.recycle();


            nopainttext=new Paint();
            nopainttext.setTextAlign(Paint.Align.CENTER);
            nopainttext.setColor(prefcouleur);
            nopainttext.setTextSize(taille);
            nopainttext.setShadowLayer(4, 1, 1, 0xFF000000);
            nopainttext.setTypeface(Typeface.MONOSPACE);
            nopainttext.setAntiAlias(true);
            nopainttext.setStyle(Paint.Style.STROKE);

            nopainttext2=new Paint();
            nopainttext2.setStrokeWidth(2.0f);
            nopainttext2.setColor(Color.CYAN);
            nopainttext2.setStyle(Paint.Style.STROKE);

            nopainttext3=new Paint();
            nopainttext3.setStrokeWidth(3.0f);
            nopainttext3.setColor(Color.BLUE);
            nopainttext3.setStyle(Paint.Style.STROKE);


            ppp.setAntiAlias(false);
            ppp.setColor(prefcouleur);
            ppp.setAlpha(prefalpha*2);

            isrunning=true;

            // Draws the board onto itself once, then ends the intro by setting isreallyrunning if
            // the game is still running.
            Thread zoup=new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap mungi=Bitmap.createBitmap(mWood);
                    debutbits[0].getWidth();
                    canv.drawBitmap(mungi, 0, 0, null);
                    mungi.recycle();
                    if (isrunning) {
                        isreallyrunning = true;
                    }
                }
            });
            zoup.start();
            // The physics thread starts right after; if the start thread has already set
            // isreallyrunning, the thread skips the intro loop.
            surfaceCreated();
        }


        public void drawblack(Canvas c) {
            c.drawColor(Color.BLACK);
        }

        /**
         * Intro frame: board, racked balls and help texts.
         */
        public void drawinitial(Canvas c) {
            c.drawBitmap(mWood, 0, 0, null);
            for (int i=0; i<nombre; i++) {
                courante = mBalls[i];
                x = (courante.mPosX - sbb);
                y = (courante.mPosY - sbb);
                c.drawBitmap(bitmap, (float) x, (float) y, null);
            }
            if(tourne) c.drawText("Please turn screen ---->", largeur/2.f, 25f, nopainttext);
            c.drawText("Menu : Block balls", largeur/2.f, 50f, nopainttext);
            c.drawText("Search : Set inclination", largeur/2.f, 75f, nopainttext);
            c.drawText("Touch screen to bump ball", largeur/2.f, 100f, nopainttext);
        }

        /**
         * Play frame: the board with revealed pieces, the live walls from hvmur, a ring round the
         * controlled ball, the aim line during a drag, the balls (controlled one tinted), the
         * shake sprite and the shots left.
         */
        public void drawupdate(Canvas c) {
            c.drawBitmap(mWood, 0, 0, null);

            // Each wall cell draws a line from its centre to its in-point and another to its
            // out-point, where present.
            for (int i=0; i< jkjkjk; i++) {
                xxx2 = hvmur[i][2];
                if(xxx2!=5000.0){
                yyy2 = hvmur[i][3];
                if(hvmur[i][0]!=5000.0){
                    xxx1 = hvmur[i][0];
                    yyy1 = hvmur[i][1];
                    c.drawLine((float) xxx2, (float) yyy2, (float)xxx1, (float) yyy1, ppp);
                }
                if(hvmur[i][4]!=5000.0){
                    xxx3 = hvmur[i][4];
                    yyy3 = hvmur[i][5];
                    c.drawLine((float) xxx2, (float) yyy2, (float)xxx3, (float) yyy3, ppp);
                }
                }
            }

            courante = mBalls[cellecila];
            x = courante.mPosX;
            y = courante.mPosY;
            c.drawCircle((float) x, (float) y, (float) diam, nopainttext3);

            // A blue 3 px line under a cyan 2 px line gives an outlined aim, shown only while no
            // release waits.
            if((drawschlang[2]!=-1.0)&&(touche2[0]==-1.0)) {
                c.drawLine((float) drawschlang[0], (float) drawschlang[1], (float) drawschlang[2], (float) drawschlang[3], nopainttext3);
                c.drawLine((float) drawschlang[0], (float) drawschlang[1], (float) drawschlang[2], (float) drawschlang[3], nopainttext2);
            }
            for (int i=0; i<nombre; i++) {
                courante = mBalls[i];
                x = (courante.mPosX - sbb);
                y = (courante.mPosY - sbb);
                if (courante.couleuris==0) c.drawBitmap(bitmap, (float) x, (float) y, null);
                else  c.drawBitmap(bitmap1, (float) x, (float) y, null);
            }
            if(evenement){
                c.drawBitmap(debutbits[2], (float) blocktimexy[0], (float) blocktimexy[1], null);
            }
            // remaining shots before the best score: one star per ten, one o per unit
            String shi="";
            // Example: 23 shots left give "**ooo", and 3 over the best give "+3".
            int reste = maxicola-scaure;
            if(reste<0){
                shi="+"+(-reste);
            }else{
                if(reste>1){
                    int u;
                    u=(int)Math.floor(((double)reste)/10.0);
                    reste-=u*10;
                    for(int i=0;i<u;i++) shi+="*";
                    for(int i=0;i<reste;i++) shi+="o";
                }else{
                    if(reste==1) shi="plus qu'un coup !";
                    else shi="c'est le meilleur score";
                }
            }

            c.drawText(shi, (float)xcp, 30f, nopainttext);
        }

        /**
         * Starts the physics thread; the view's constructor calls this.
         */
        public void surfaceCreated() {
            mParticleSystem.setRunning(true);
            mParticleSystem.start();
        }

        /**
         * Waits, retrying on interrupts, until the physics thread has left its loops, then
         * recycles board, sprites and pieces. It is called from onDraw on the UI thread, which
         * blocks drawing until then.
         */
        public void surfaceDestroyed() {
            mParticleSystem.setRunning(false);
            boolean retry = true;

            while(retry) {
                try {
                    mParticleSystem.join();
                    retry = false;
                } catch (InterruptedException e) {
                }
            }

            bitmap.recycle();
            bitmap1.recycle();
            mWood.recycle();
            debutbits[0].recycle();
            debutbits[1].recycle();
            debutbits[2].recycle();
            if(imageState>0) {
                for (int i = 0; i < parterre.length; i++) {
                    parterre[i].recycle();
                }
                for (int i = 0; i < pasterre.length; i++) {
                    pasterre[i].recycle();
                }
            }

        }


        public void surfaceChanged(SurfaceHolder surfaceholder, int arg1, int width, int height) {
        }



        /**
         * Chooses the frame by phase. In play, piece events are first drawn into mWood through
         * canv, so revealed pieces stay on the board, then the frame is drawn. The invalidate at
         * the end keeps frames coming.
         */
        @Override
        public void onDraw(Canvas c) {
            if((isrunning) &&!(isreallyrunning))    drawinitial(c);
            else
            if((isrunning) &&(isreallyrunning)) {
                if(imageState>0) {
                    // reveal the picture pieces of a ball that fell in a hole, hide them when it leaves
                    for(int iii=0;iii<nombre;iii++) {
                            // decoupage[iii] lists the pieces of ball iii; covering draws the
                            // matching background pieces at the same places.
                            int ieien=decoupage[iii].length;
                            if(evene[iii][1]) {
                                for (int i = 0; i < ieien; i++) {
                                    int ww = decoupage[iii][i];
                                    canv.drawBitmap(parterre[ww], (float) pose[ww][0], (float) pose[ww][1], null);
                                }
                                evene[iii][1]=false;
                            }
                            if(evene[iii][0]) {
                                for (int i = 0; i < ieien; i++) {
                                    int ww = decoupage[iii][i];
                                    canv.drawBitmap(pasterre[ww], (float) pose[ww][0], (float) pose[ww][1], null);
                                }
                                evene[iii][0]=false;
                            }
                    }
                }

                drawupdate(c);
                if (mysurf.OptionMenuShown) {
                    drawmenu(c);
                }
            }else
                if (!(isrunning)&&!(isreallyrunning)){
                // Game over: black frame, then the thread is joined and the bitmaps released.
                drawblack(c);
                surfaceDestroyed();
            }

            invalidate();

        }

        /**
         * Draws the settings column from SettingsYmin downward, one row of height GenericCaseH per
         * button with GenericInterSpace gaps, right-aligned. It handles a pending tap on the way:
         * the first row whose rectangle holds it acts and clears it. Rows are quit, then four
         * tunings, each with a toggle row and, while open, a value row and a plus/minus row.
         * SettingsYmax is left at the bottom for the touch listener.
         */
        private void drawmenu(Canvas c){

                float bastop=mysurf.SettingsYmin;
                float cornerrounding=model.GenericCaseH*0.2f;
                float avelefer=model.GenericCaseH+bastop;

                String textofbutton="quit";
                float lwidth= model.Menu1TextePaint.measureText(textofbutton);
                float cornertop=bastop+(model.GenericCaseH+model.GenericTextH)*0.5f;
                float cornerleft=mysurf.ScreenWidth-model.GenericInterSpace*3-lwidth;
                float cornerright=mysurf.ScreenWidth-model.GenericInterSpace;
                // Toggle and value buttons reach left at least to SettingsXmin, so those rows are
                // at least as wide as the column.
                if(cornerleft>mysurf.SettingsXmin) cornerleft=mysurf.SettingsXmin;

                float cornerlefttext=cornerright-model.GenericInterSpace;
                float bastoplefttext=cornertop;

                if(clickquicknavmenu){
                    llog.d(TAG, "clickquicknavmenu");
                    if((cornerleft<clicktohandlex)&&(clicktohandlex<cornerright)&&(bastop<clicktohandley)&&(clicktohandley<avelefer)) {
                        llog.d(TAG, "clicktohandlex");
                        // The quit button ends the game at once.
                        cestfini();
                        clickquicknavmenu=false;
                    }
                }

                c.drawRoundRect(new RectF(cornerleft,bastop, cornerright, avelefer),cornerrounding, cornerrounding, model.Menu1BgPainta);
                c.drawRoundRect(new RectF(mysurf.SettingsXmin, bastop, cornerright, avelefer),cornerrounding, cornerrounding, model.Menu1BgPainto);
                c.drawText(textofbutton,cornerlefttext,bastoplefttext,model.Menu1TextePaint) ;

                bastop=bastop+(model.GenericCaseH+model.GenericInterSpace);
                float lwidth2;




                avelefer=model.GenericCaseH+bastop;
                textofbutton="friction coefficient";
                lwidth= model.Menu1TextePaint.measureText(textofbutton);
                cornertop=bastop+(model.GenericCaseH+model.GenericTextH)*0.5f;
                cornerleft=mysurf.ScreenWidth-model.GenericInterSpace*3-lwidth;
                cornerright=mysurf.ScreenWidth-model.GenericInterSpace;
                if(cornerleft>mysurf.SettingsXmin) cornerleft=mysurf.SettingsXmin;

                cornerlefttext=cornerright-model.GenericInterSpace;
                bastoplefttext=cornertop;

                if(clickquicknavmenu){
                    if((cornerleft<clicktohandlex)&&(clicktohandlex<cornerright)&&(bastop<clicktohandley)&&(clicktohandley<avelefer)) {
                        mysurf.gamehitshowfriction=!mysurf.gamehitshowfriction;
                        // Closing a tuning saves it; sFriction is stored as is.
                        if(!mysurf.gamehitshowfriction)
                        model.preferences.edit().putFloat("4param12",(float) (sFriction)).commit();
                        clickquicknavmenu=false;
                    }
                }

                c.drawRoundRect(new RectF(cornerleft,bastop, cornerright, avelefer),cornerrounding, cornerrounding, model.Menu1BgPainta);
                c.drawRoundRect(new RectF(mysurf.SettingsXmin, bastop, cornerright, avelefer),cornerrounding, cornerrounding, model.Menu1BgPainto);
                c.drawText(textofbutton,cornerlefttext,bastoplefttext,model.Menu1TextePaint) ;

                bastop=bastop+(model.GenericCaseH+model.GenericInterSpace);
                if(mysurf.gamehitshowfriction){

                    avelefer=model.GenericCaseH+bastop;
                    String textofbutton2=String.format("%.3f +/-%.3f",sFriction,frictionpower);

                    lwidth2= model.Menu1TextePaint.measureText(textofbutton2);

                    float cornerleft2=mysurf.ScreenWidth-model.GenericInterSpace*3-lwidth2;
                    float cornerright2=mysurf.ScreenWidth-model.GenericInterSpace;

                    if(cornerleft2>mysurf.SettingsXmin) cornerleft2=mysurf.SettingsXmin;

                    float cornerlefttext2=cornerright2-model.GenericInterSpace;
                    float bastoplefttext2=bastop+(model.GenericCaseH+model.GenericTextH)*0.5f;
                    if(clickquicknavmenu){
                        if((cornerleft2<clicktohandlex)&&(clicktohandlex<cornerright2)&&(bastop<clicktohandley)&&(clicktohandley<avelefer)) {
                            // Tapping the value divides the step by ten and, once it is under
                            // 0.001, jumps back to 100.
                            frictionpower*=0.1f;
                            if(frictionpower<0.001f) frictionpower=100;
                            clickquicknavmenu=false;
                        }
                    }

                    c.drawRoundRect(new RectF(cornerleft2,bastop, cornerright2, avelefer),cornerrounding, cornerrounding, model.Menu2BgPainta);
                    c.drawRoundRect(new RectF(mysurf.SettingsXmin, bastop, cornerright2, avelefer),cornerrounding, cornerrounding, model.Menu2BgPainto);

                    c.drawText(textofbutton2,cornerlefttext2,bastoplefttext2,model.Menu1TextePaint) ;

                    bastop=bastop+(model.GenericCaseH+model.GenericInterSpace);

                    avelefer=model.GenericCaseH+bastop;
                    float bastoplefttextcollection=bastop+(model.GenericCaseH+model.GenericTextH)*0.5f;

                    lwidth2= model.Menu1TextePaint.measureText("+");
                    // The plus button covers the right part of the space between SettingsXmin and
                    // the screen edge, from half a gap past its middle. Minus lies to its left,
                    // with a tap area starting at SettingsXmin.
                    float cornerleft3=((float)mysurf.ScreenWidth-model.GenericInterSpace+mysurf.SettingsXmin)*0.5f+model.GenericInterSpace*0.5f;

                    float cornerright3=mysurf.ScreenWidth-model.GenericInterSpace;

                    if(clickquicknavmenu){
                        if((cornerleft3<clicktohandlex)&&(clicktohandlex<cornerright3)&&(bastop<clicktohandley)&&(clicktohandley<avelefer)) {
                            sFriction+=frictionpower*1.0;
                            clickquicknavmenu=false;
                        }
                    }

                    c.drawRoundRect(new RectF(cornerleft3, bastop, cornerright3, avelefer),cornerrounding, cornerrounding, model.Menu2BgPainto);
                    c.drawText("+", cornerright3,bastoplefttextcollection,model.Menu1TextePaint);

                    lwidth= model.Menu1TextePaint.measureText("-");
                    cornerright3=cornerleft3-model.GenericInterSpace;
                    cornerleft3=cornerright3-2*model.GenericInterSpace-lwidth;
                    if(cornerleft3>mysurf.SettingsXmin) cornerleft3=mysurf.SettingsXmin;
                    cornerlefttext2=cornerright3-model.GenericInterSpace;

                    if(clickquicknavmenu){
                        if((mysurf.SettingsXmin<clicktohandlex)&&(clicktohandlex<cornerright3)&&(bastop<clicktohandley)&&(clicktohandley<avelefer)) {
                            sFriction-=frictionpower*1.0;
                            clickquicknavmenu=false;
                        }
                    }

                    c.drawRoundRect(new RectF(cornerleft3, bastop, cornerright3, avelefer),cornerrounding, cornerrounding, model.Menu2BgPainta);
                    c.drawRoundRect(new RectF(mysurf.SettingsXmin, bastop, cornerright3, avelefer),cornerrounding, cornerrounding, model.Menu2BgPainto);
                    c.drawText("-", cornerlefttext2,bastoplefttextcollection,model.Menu1TextePaint);

                    bastop=bastop+(model.GenericCaseH+model.GenericInterSpace);

                }
                avelefer=model.GenericCaseH+bastop;
                textofbutton="fps";
                lwidth= model.Menu1TextePaint.measureText(textofbutton);
                cornertop=bastop+(model.GenericCaseH+model.GenericTextH)*0.5f;
                cornerleft=mysurf.ScreenWidth-model.GenericInterSpace*3-lwidth;
                cornerright=mysurf.ScreenWidth-model.GenericInterSpace;
                if(cornerleft>mysurf.SettingsXmin) cornerleft=mysurf.SettingsXmin;

                cornerlefttext=cornerright-model.GenericInterSpace;
                bastoplefttext=cornertop;

                if(clickquicknavmenu){
                    if((cornerleft<clicktohandlex)&&(clicktohandlex<cornerright)&&(bastop<clicktohandley)&&(clicktohandley<avelefer)) {
                        mysurf.gamehitshowtempscalcul=!mysurf.gamehitshowtempscalcul;
                        // The tick length is saved as a float under the key it was read from.
                        if(!mysurf.gamehitshowtempscalcul) model.preferences.edit().putFloat("4param1",(float)(tempscalcul)).commit();
                        clickquicknavmenu=false;
                    }
                }

                c.drawRoundRect(new RectF(cornerleft,bastop, cornerright, avelefer),cornerrounding, cornerrounding, model.Menu1BgPainta);
                c.drawRoundRect(new RectF(mysurf.SettingsXmin, bastop, cornerright, avelefer),cornerrounding, cornerrounding, model.Menu1BgPainto);
                c.drawText(textofbutton,cornerlefttext,bastoplefttext,model.Menu1TextePaint) ;

                bastop=bastop+(model.GenericCaseH+model.GenericInterSpace);
                if(mysurf.gamehitshowtempscalcul){

                    avelefer=model.GenericCaseH+bastop;
                    String textofbutton2=String.format("%d +/-%d",tempscalcul,(int)tempscalculpower);

                    lwidth2= model.Menu1TextePaint.measureText(textofbutton2);

                    float cornerleft2=mysurf.ScreenWidth-model.GenericInterSpace*3-lwidth2;
                    float cornerright2=mysurf.ScreenWidth-model.GenericInterSpace;

                    if(cornerleft2>mysurf.SettingsXmin) cornerleft2=mysurf.SettingsXmin;

                    float cornerlefttext2=cornerright2-model.GenericInterSpace;
                    float bastoplefttext2=bastop+(model.GenericCaseH+model.GenericTextH)*0.5f;
                    if(clickquicknavmenu){
                        if((cornerleft2<clicktohandlex)&&(clicktohandlex<cornerright2)&&(bastop<clicktohandley)&&(clicktohandley<avelefer)) {
                            tempscalculpower*=0.1f;
                            // From 10, the step goes to 1, then back to 1000, 100 and 10.
                            if(tempscalculpower<1.0) tempscalculpower=1000;
                            clickquicknavmenu=false;
                        }
                    }

                    c.drawRoundRect(new RectF(cornerleft2,bastop, cornerright2, avelefer),cornerrounding, cornerrounding, model.Menu2BgPainta);
                    c.drawRoundRect(new RectF(mysurf.SettingsXmin, bastop, cornerright2, avelefer),cornerrounding, cornerrounding, model.Menu2BgPainto);

                    c.drawText(textofbutton2,cornerlefttext2,bastoplefttext2,model.Menu1TextePaint) ;

                    bastop=bastop+(model.GenericCaseH+model.GenericInterSpace);

                    avelefer=model.GenericCaseH+bastop;
                    float bastoplefttextcollection=bastop+(model.GenericCaseH+model.GenericTextH)*0.5f;

                    lwidth2= model.Menu1TextePaint.measureText("+");
                    float cornerleft3=((float)mysurf.ScreenWidth-model.GenericInterSpace+mysurf.SettingsXmin)*0.5f+model.GenericInterSpace*0.5f;

                    float cornerright3=mysurf.ScreenWidth-model.GenericInterSpace;

                    if(clickquicknavmenu){
                        if((cornerleft3<clicktohandlex)&&(clicktohandlex<cornerright3)&&(bastop<clicktohandley)&&(clicktohandley<avelefer)) {
                            tempscalcul+=(int)(tempscalculpower*1.0);
                            clickquicknavmenu=false;
                        }
                    }

                    c.drawRoundRect(new RectF(cornerleft3, bastop, cornerright3, avelefer),cornerrounding, cornerrounding, model.Menu2BgPainto);
                    c.drawText("+", cornerright3,bastoplefttextcollection,model.Menu1TextePaint);

                    lwidth= model.Menu1TextePaint.measureText("-");
                    cornerright3=cornerleft3-model.GenericInterSpace;
                    cornerleft3=cornerright3-2*model.GenericInterSpace-lwidth;
                    if(cornerleft3>mysurf.SettingsXmin) cornerleft3=mysurf.SettingsXmin;
                    cornerlefttext2=cornerright3-model.GenericInterSpace;

                    if(clickquicknavmenu){
                        if((mysurf.SettingsXmin<clicktohandlex)&&(clicktohandlex<cornerright3)&&(bastop<clicktohandley)&&(clicktohandley<avelefer)) {
                            tempscalcul-=(int)(tempscalculpower*1.0);
                            // no tick is shorter than no wait at all
                            if(tempscalcul<0) tempscalcul=0;
                            clickquicknavmenu=false;
                        }
                    }

                    c.drawRoundRect(new RectF(cornerleft3, bastop, cornerright3, avelefer),cornerrounding, cornerrounding, model.Menu2BgPainta);
                    c.drawRoundRect(new RectF(mysurf.SettingsXmin, bastop, cornerright3, avelefer),cornerrounding, cornerrounding, model.Menu2BgPainto);
                    c.drawText("-", cornerlefttext2,bastoplefttextcollection,model.Menu1TextePaint);

                    bastop=bastop+(model.GenericCaseH+model.GenericInterSpace);

                }
                avelefer=model.GenericCaseH+bastop;
                textofbutton="hole gravity";
                lwidth= model.Menu1TextePaint.measureText(textofbutton);
                cornertop=bastop+(model.GenericCaseH+model.GenericTextH)*0.5f;
                cornerleft=mysurf.ScreenWidth-model.GenericInterSpace*3-lwidth;
                cornerright=mysurf.ScreenWidth-model.GenericInterSpace;
                if(cornerleft>mysurf.SettingsXmin) cornerleft=mysurf.SettingsXmin;

                cornerlefttext=cornerright-model.GenericInterSpace;
                bastoplefttext=cornertop;

                if(clickquicknavmenu){
                    if((cornerleft<clicktohandlex)&&(clicktohandlex<cornerright)&&(bastop<clicktohandley)&&(clicktohandley<avelefer)) {
                        mysurf.gamehitshowbums=!mysurf.gamehitshowbums;
                        // bums is divided by the common scale factor before saving, since it was
                        // multiplied by it when read.
                        if(!mysurf.gamehitshowbums) model.preferences.edit().putFloat("4param17",(float) (bums/6307.5009765625)).commit();
                        clickquicknavmenu=false;
                    }
                }

                c.drawRoundRect(new RectF(cornerleft,bastop, cornerright, avelefer),cornerrounding, cornerrounding, model.Menu1BgPainta);
                c.drawRoundRect(new RectF(mysurf.SettingsXmin, bastop, cornerright, avelefer),cornerrounding, cornerrounding, model.Menu1BgPainto);
                c.drawText(textofbutton,cornerlefttext,bastoplefttext,model.Menu1TextePaint) ;

                bastop=bastop+(model.GenericCaseH+model.GenericInterSpace);
                if(mysurf.gamehitshowbums){

                    avelefer=model.GenericCaseH+bastop;
                    String textofbutton2=String.format("%.3f +/-%.3f",bums,bumspower);

                    lwidth2= model.Menu1TextePaint.measureText(textofbutton2);

                    float cornerleft2=mysurf.ScreenWidth-model.GenericInterSpace*3-lwidth2;
                    float cornerright2=mysurf.ScreenWidth-model.GenericInterSpace;

                    if(cornerleft2>mysurf.SettingsXmin) cornerleft2=mysurf.SettingsXmin;

                    float cornerlefttext2=cornerright2-model.GenericInterSpace;
                    float bastoplefttext2=bastop+(model.GenericCaseH+model.GenericTextH)*0.5f;
                    if(clickquicknavmenu){
                        if((cornerleft2<clicktohandlex)&&(clicktohandlex<cornerright2)&&(bastop<clicktohandley)&&(clicktohandley<avelefer)) {
                            bumspower*=0.1f;
                            if(bumspower<0.001f) bumspower=100;
                            clickquicknavmenu=false;
                        }
                    }

                    c.drawRoundRect(new RectF(cornerleft2,bastop, cornerright2, avelefer),cornerrounding, cornerrounding, model.Menu2BgPainta);
                    c.drawRoundRect(new RectF(mysurf.SettingsXmin, bastop, cornerright2, avelefer),cornerrounding, cornerrounding, model.Menu2BgPainto);

                    c.drawText(textofbutton2,cornerlefttext2,bastoplefttext2,model.Menu1TextePaint) ;

                    bastop=bastop+(model.GenericCaseH+model.GenericInterSpace);

                    avelefer=model.GenericCaseH+bastop;
                    float bastoplefttextcollection=bastop+(model.GenericCaseH+model.GenericTextH)*0.5f;

                    lwidth2= model.Menu1TextePaint.measureText("+");
                    float cornerleft3=((float)mysurf.ScreenWidth-model.GenericInterSpace+mysurf.SettingsXmin)*0.5f+model.GenericInterSpace*0.5f;

                    float cornerright3=mysurf.ScreenWidth-model.GenericInterSpace;

                    if(clickquicknavmenu){
                        if((cornerleft3<clicktohandlex)&&(clicktohandlex<cornerright3)&&(bastop<clicktohandley)&&(clicktohandley<avelefer)) {
                            bums+=bumspower*1.0;
                            clickquicknavmenu=false;
                        }
                    }

                    c.drawRoundRect(new RectF(cornerleft3, bastop, cornerright3, avelefer),cornerrounding, cornerrounding, model.Menu2BgPainto);
                    c.drawText("+", cornerright3,bastoplefttextcollection,model.Menu1TextePaint);

                    lwidth= model.Menu1TextePaint.measureText("-");
                    cornerright3=cornerleft3-model.GenericInterSpace;
                    cornerleft3=cornerright3-2*model.GenericInterSpace-lwidth;
                    if(cornerleft3>mysurf.SettingsXmin) cornerleft3=mysurf.SettingsXmin;
                    cornerlefttext2=cornerright3-model.GenericInterSpace;

                    if(clickquicknavmenu){
                        if((mysurf.SettingsXmin<clicktohandlex)&&(clicktohandlex<cornerright3)&&(bastop<clicktohandley)&&(clicktohandley<avelefer)) {
                            bums-=bumspower*1.0;
                            clickquicknavmenu=false;
                        }
                    }

                    c.drawRoundRect(new RectF(cornerleft3, bastop, cornerright3, avelefer),cornerrounding, cornerrounding, model.Menu2BgPainta);
                    c.drawRoundRect(new RectF(mysurf.SettingsXmin, bastop, cornerright3, avelefer),cornerrounding, cornerrounding, model.Menu2BgPainto);
                    c.drawText("-", cornerlefttext2,bastoplefttextcollection,model.Menu1TextePaint);

                    bastop=bastop+(model.GenericCaseH+model.GenericInterSpace);

                }
                avelefer=model.GenericCaseH+bastop;
                textofbutton="hole attraction field size";
                lwidth=model.Menu1TextePaint.measureText(textofbutton);
                cornertop=bastop+(model.GenericCaseH+model.GenericTextH)*0.5f;
                cornerleft=mysurf.ScreenWidth-model.GenericInterSpace*3-lwidth;
                cornerright=mysurf.ScreenWidth-model.GenericInterSpace;
                if(cornerleft>mysurf.SettingsXmin) cornerleft=mysurf.SettingsXmin;

                cornerlefttext=cornerright-model.GenericInterSpace;
                bastoplefttext=cornertop;

                if(clickquicknavmenu){
                    if((cornerleft<clicktohandlex)&&(clicktohandlex<cornerright)&&(bastop<clicktohandley)&&(clicktohandley<avelefer)) {
                        mysurf.gamehitshowattir=!mysurf.gamehitshowattir;
                        if(!mysurf.gamehitshowattir)
                        model.preferences.edit().putFloat("4param4",(float) (attir/sBallDiameter)).commit();
                        clickquicknavmenu=false;
                    }
                }

                c.drawRoundRect(new RectF(cornerleft,bastop, cornerright, avelefer),cornerrounding, cornerrounding, model.Menu1BgPainta);
                c.drawRoundRect(new RectF(mysurf.SettingsXmin, bastop, cornerright, avelefer),cornerrounding, cornerrounding, model.Menu1BgPainto);
                c.drawText(textofbutton,cornerlefttext,bastoplefttext,model.Menu1TextePaint) ;

                bastop=bastop+(model.GenericCaseH+model.GenericInterSpace);
                if(mysurf.gamehitshowattir){

                    avelefer=model.GenericCaseH+bastop;
                    String textofbutton2=String.format("%.3f +/-%.3f",attir,attirpower);

                    lwidth2= model.Menu1TextePaint.measureText(textofbutton2);

                    float cornerleft2=mysurf.ScreenWidth-model.GenericInterSpace*3-lwidth2;
                    float cornerright2=mysurf.ScreenWidth-model.GenericInterSpace;

                    if(cornerleft2>mysurf.SettingsXmin) cornerleft2=mysurf.SettingsXmin;

                    float cornerlefttext2=cornerright2-model.GenericInterSpace;
                    float bastoplefttext2=bastop+(model.GenericCaseH+model.GenericTextH)*0.5f;
                    if(clickquicknavmenu){
                        if((cornerleft2<clicktohandlex)&&(clicktohandlex<cornerright2)&&(bastop<clicktohandley)&&(clicktohandley<avelefer)) {
                            attirpower*=0.1f;
                            if(attirpower<0.001f) attirpower=100;
                            clickquicknavmenu=false;
                        }
                    }

                    c.drawRoundRect(new RectF(cornerleft2,bastop, cornerright2, avelefer),cornerrounding, cornerrounding, model.Menu2BgPainta);
                    c.drawRoundRect(new RectF(mysurf.SettingsXmin, bastop, cornerright2, avelefer),cornerrounding, cornerrounding, model.Menu2BgPainto);

                    c.drawText(textofbutton2,cornerlefttext2,bastoplefttext2,model.Menu1TextePaint) ;

                    bastop=bastop+(model.GenericCaseH+model.GenericInterSpace);

                    avelefer=model.GenericCaseH+bastop;
                    float bastoplefttextcollection=bastop+(model.GenericCaseH+model.GenericTextH)*0.5f;

                    lwidth2= model.Menu1TextePaint.measureText("+");

                    float cornerleft3=((float)mysurf.ScreenWidth-model.GenericInterSpace+mysurf.SettingsXmin)*0.5f+model.GenericInterSpace*0.5f;
                    float cornerright3=mysurf.ScreenWidth-model.GenericInterSpace;

                    if(clickquicknavmenu){
                        if((cornerleft3<clicktohandlex)&&(clicktohandlex<cornerright3)&&(bastop<clicktohandley)&&(clicktohandley<avelefer)) {
                            attir+=attirpower*1.0;
                            clickquicknavmenu=false;
                        }
                    }

                    c.drawRoundRect(new RectF(cornerleft3, bastop, cornerright3, avelefer),cornerrounding, cornerrounding, model.Menu2BgPainto);
                    c.drawText("+", cornerright3,bastoplefttextcollection,model.Menu1TextePaint);

                    lwidth= model.Menu1TextePaint.measureText("-");
                    cornerright3=cornerleft3-model.GenericInterSpace;
                    cornerleft3=cornerright3-2*model.GenericInterSpace-lwidth;
                    if(cornerleft3>mysurf.SettingsXmin) cornerleft3=mysurf.SettingsXmin;
                    cornerlefttext2=cornerright3-model.GenericInterSpace;

                    if(clickquicknavmenu){
                        if((mysurf.SettingsXmin<clicktohandlex)&&(clicktohandlex<cornerright3)&&(bastop<clicktohandley)&&(clicktohandley<avelefer)) {
                            attir-=attirpower*1.0;
                            clickquicknavmenu=false;
                        }
                    }

                    c.drawRoundRect(new RectF(cornerleft3, bastop, cornerright3, avelefer),cornerrounding, cornerrounding, model.Menu2BgPainta);
                    c.drawRoundRect(new RectF(mysurf.SettingsXmin, bastop, cornerright3, avelefer),cornerrounding, cornerrounding, model.Menu2BgPainto);
                    c.drawText("-", cornerlefttext2,bastoplefttextcollection,model.Menu1TextePaint);

                    bastop=bastop+(model.GenericCaseH+model.GenericInterSpace);

                }

                // The listener uses this bottom edge to tell menu touches from shots.
                mysurf.SettingsYmax=bastop;
            }
    }

    /**
     * One ball: position, speed and pending pushes, written by the physics thread and read by the
     * view. mdVitX and mdVitY gather the pushes of one tick, and computePhysics clears them.
     * moneminus is the friction of the current tick, reset to sFriction afterwards.
     */
    class Particle {

        private volatile double mPosX;
        private volatile double mPosY;
        /**
         * Jump threshold in pixels for controledesauts.
         */
        private final double del=8.0;
        private final double del2=del*del;
        private double olang,ang;
        private volatile double mOlAng,mAng;
        private volatile double mLastPosX;
        private volatile double mLastPosY;
        private volatile double mVitX, mVitY,mLastVitX,mLastVitY,mAccelX,mAccelY;
        private volatile double mdVitX, mdVitY;
        private volatile int couleuris;
        private volatile double moneminus,mLastoneminus;
        private volatile boolean plassee;


        private volatile long mLastT;

        /**
         * mLastT starts at construction, so a ball's first computePhysics step spans all the time
         * since then.
         */
        Particle() {
            olang=0.0;
            ang=0.0;
            mOlAng=0.0;
            mAng=0.0;
            mLastPosX=mPosX;
            mLastPosY=mPosY;
            mVitX=0;
            mVitY=0;
            mLastVitX=0;
            mLastVitY=0;
            mAccelX=0;
            mAccelY=0;
            mdVitX=0;
            mdVitY=0;
            couleuris=0;
            moneminus=sFriction;
            mLastoneminus=sFriction;
            plassee=false;
            mLastT = System.nanoTime();
            couleuris=0;
        }


        public void defautcouleur(){
            couleuris=0;
        }

        public void changecouleur(){
            couleuris=1;
        }

        /**
         * Advances one ball by the real time since its last call. Field pulls join the pending
         * push, a friction of size moneminus*200 opposes the speed, then speed and position are
         * integrated.
         */
        public void computePhysics() {
            final long t = System.nanoTime();
            // Elapsed time in seconds.
            double dT = (t - mLastT) * (double) (1.0f / 1000000000.0f);
            mLastT = t;

            // pull of the electric fields
            olang=ang;
            ang=0.0;
            // Each field within its radius, but not at its very centre, pulls the ball toward its
            // centre with bumsh*sin(ang); ang keeps the value of the last field in range.
            for(int i=0;i<nbums;i++){
                double dx=electrique[i][0]-mPosX;
                double dy=electrique[i][1]-mPosY;
                double dis=Math.sqrt(dx*dx+dy*dy);
                if((dis<electrique[i][2])&&(dis>cinqdixmillieme)) {
                    ang = ballz.atanderivgauss(1.0, dis, electrique[i][2]);
                    double force = bumsh * Math.sin(ang);
                    mdVitX += dx * force / dis;
                    mdVitY += dy * force / dis;
                }
            }

            // friction opposed to the speed
            mLastoneminus=moneminus;
            double vitesse2=mVitX*mVitX+mVitY*mVitY;
            double frottx,frotty;
            if(vitesse2>0.0){
                // Friction has a fixed size whatever the speed: sFriction 0.02 removes 4 px/s of
                // speed each second. A speed smaller than one step of friction reverses instead of
                // stopping.
                frottx=moneminus*200.0*mVitX/Math.sqrt(vitesse2);
                frotty=moneminus*200.0*mVitY/Math.sqrt(vitesse2);
            }else{
                frottx=0.0;
                frotty=0.0;
            }

            mAccelX = mdVitX;
            mAccelY = mdVitY;

            mLastVitX = mVitX;
            mLastVitY = mVitY;

            double mde=mVitX+mdVitX*dT;
            double mde2=mVitY+mdVitY*dT;

            mde-=frottx*dT;
            mde2-=frotty*dT;

            mLastPosX = mPosX;
            mLastPosY = mPosY;
            // Example: speed 100, no push, friction 4 and dT 0.02 give a speed of 99.92 and a move
            // of 1.9984 - 0.000016 px.
            mPosX=mPosX+mde*dT+(mde-mLastVitX)*0.5*dT*dT;
            mPosY=mPosY+mde2*dT+(mde2-mLastVitY)*0.5*dT*dT;

            mVitX=mde;
            mVitY=mde2;
            mdVitX=0.0;
            mdVitY=0.0;
            // A hole's limaccel thus lasts a single tick.
            moneminus=sFriction;
        }

        /**
         * Halves the speed when the last move exceeded del, 8 px.
         */
        public void controledesauts() {
            double dix=mLastPosX-mPosX;
            double diy=mLastPosY-mPosY;
            if((dix*dix+diy*diy)>del2){
                mVitX*=0.5;
                mVitY*=0.5;
            }
        }

        /**
         * Caps the speed at 600 on each axis while no shake runs, scaling the other axis by the
         * same ratio to keep the direction: (1200, 300) becomes (600, 150).
         */
        public void limitercela2() {
            if (!areduire) {
                double amax=600.0;
                double mvx=mVitX,mvy=mVitY;
                double mv0;
                if (mvx>amax) {
                    mv0=Math.abs(amax/mvx);
                    mVitX=amax;
                    mVitY=mv0*mvy;
                }else{
                    if(mvx<-amax){
                        mv0=Math.abs(amax/mvx);
                        mVitX=-amax;
                        mVitY=mv0*mvy;
                    }
                }
                if (mvy>amax) {
                    mv0=Math.abs(amax/mvy);
                    mVitY=amax;
                    mVitX=mvx*mv0;
                }else{
                    if(mvy<-amax){
                        mv0=Math.abs(amax/mvy);
                        mVitY=-amax;
                        mVitX=mvx*mv0;
                    }
                }
            }
        }

        /**
         * Puts the ball at pos on one axis, x when quelledirection is true and y otherwise, and
         * reverses its speed on that axis.
         */
        public void correction(boolean quelledirection, double pos) {
            if (quelledirection) {
                mPosX = pos ;
                mVitX=-mVitX;
            }
            else {
                mPosY = pos;
                mVitY=-mVitY;
            }
        }

        /**
         * The centre may go half a diameter beyond each edge: for a 20 px ball on a 480 px board,
         * x 495 is put back at 490 and its x speed reversed.
         */
        public void resolveCollisionWithBounds() {
            final double    aeb=1.00;
            final double del = sBallDiameter*aeb / 2.0;
            final double xmax = mHoriz2+del;
            final double ymax = mVert2+del;
            final double x = mPosX;
            final double y = mPosY;
            if (x > xmax) {
                    correction(true,xmax);
            } else if (x < -del) {
                    correction(true,-del);
            }
            if (y > ymax) {
                    correction(false,ymax);
            } else if (y < -del) {
                    correction(false,-del);
            }
        }
    }

}

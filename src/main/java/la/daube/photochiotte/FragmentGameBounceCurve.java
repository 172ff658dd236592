/*
 * Runs a picture puzzle game in which balls roll over a board of random walls, holes, bumpers and
 * attractors. onCreateView reads the tuning values from preferences and scales them to pixels.
 * demarrage and onsizechanged then paint the board into mWood: they scatter holes and bumpers over
 * a fine grid, turn random walks (dessain, dessinchemin, scan) into wall segments (dessingrille2),
 * and cut the warped picture into tiles that traitementimage shares out among the balls.
 * SimulationView redraws the board every frame, while a ParticleSystem thread moves the Particle
 * balls, handles collisions, hole capture, bumper kicks and touch shots, and calls cestfini once
 * every ball stays in a hole. The UI thread, the touch listener and the physics thread share state
 * through volatile fields such as isrunning, isreallyrunning, touche, touche2, drawschlang and
 * evene.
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

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FragmentGameBounceCurve#newInstance} factory method to
 * create an instance of this fragment.
 */

public class FragmentGameBounceCurve extends Fragment {
    /**
     * Index of this fragment's entry in model.surf, read from the "myid" argument; it stays -1
     * when there are no arguments and is sent back in the end-of-game broadcast.
     */
    public int myid = -1;
    private Surf mysurf = null;
    /**
     * Starts as a fraction and is multiplied by dpisur100 in onCreateView; from then on it is the
     * ball diameter in pixels, used for the ball bitmap, the collision distance and the border
     * margin.
     */
    private double sBallDiameter = 0.002f;
    private double aide = 1.0f;
    private double field = 0.025f;
    private double incertitude = 0.06f;
    /**
     * These three small lengths are also scaled by dpisur100: the first is the minimum distance
     * for an attractor push, the second the radius within which a ball counts as on a hole's
     * centre, and the third the per-axis speed below which a ball is captured.
     */
    private double cinqdixmillieme = 0.0005f;
    private double quatredixieme = 0.0001f;
    private double troisdixieme = 0.001f;
    private final double  pi = Math.PI;
    /**
     * Top-left board position of each picture tile, indexed like parterre and pasterre.
     */
    private double[][] pose =null;
    private String cefichier=null;
    private Bitmap mamaow=null;
    /**
     * parterre holds tiles of the warped picture with the holes and walls drawn on it; pasterre
     * holds the same rectangles cut from the plain board. onDraw paints one set or the other onto
     * mWood when a ball enters or leaves a hole.
     */
    private Bitmap[] parterre=null;
    private Bitmap[] pasterre=null;
    /**
     * Slots 0 and 1 hold scaled copies of two images and slot 2 holds the image shown during a
     * bumper event; slots 3 and 4 are only temporaries and are recycled.
     */
    private Bitmap[] debutbits=null;
    private Bitmap mBitmap=null;
    /**
     * Board bitmap; canv draws into it, and SimulationView copies it to the screen on every frame.
     */
    private Bitmap mWood=null;
    private Canvas canv;
    private volatile int largeur=480;
    /**
     * Nonzero while the picture tiles exist: onCreateView sets it to 1 and cestfini sets it to 0.
     * Tile events and tile recycling are only handled while it is above 0.
     */
    private volatile int nwaow=0;
    private volatile boolean tourne=false;
    private volatile int hauteur=800;
    /**
     * Inclination values: bbx starts from the "inCLINAIS" preference and bby is its negation. A
     * bumper event makes both drift by a small amount on each step.
     */
    private volatile double bbx=0.2f;
    private volatile double bby=-0.2f;
    /**
     * Together these two flags mark three phases: isrunning alone means initial drawing, both true
     * means play, and both false means the game is over and resources are released.
     */
    private volatile boolean isrunning=false;
    private volatile boolean isreallyrunning=false;
    /**
     * touche is the point where the finger went down and touche2 the point where it was lifted; -1
     * in touche2[0] means no shot is waiting for ejection.
     */
    private volatile double touche[]={-1,-1};
    private volatile double touche2[]={-1,-1};
    private volatile boolean bloquelikethis=true;
    private double msx=0;
    private double msy=0;
    private double valeurmemo=0.0f;
    /**
     * Per-cell coordinate arrays over the fine grid of colonnes by lignes, where 5000 marks an
     * empty cell; the int arrays hold the pixel position of each placed bumper or hole in placing
     * order.
     */
    private double[] murpx;
    private int[] murpxi;
    private double[] murpy;
    private int[] murpyi;
    private double[] murx;
    private int[] murxi;
    private double[] mury;
    private int[] muryi;
    private double[] pointx;
    private int[] pointxi;
    private double[] pointy;
    private int[] pointyi;
    private int supernw=4, supernh=5;
    /**
     * Fine-cell index of each bumper; avatrou below does the same for holes.
     */
    private int[] avapif;
    /**
     * Cells of all random walks laid end to end; dessingrille2 turns consecutive adjacent pairs
     * into walls.
     */
    private int[][] chemin;
    private int[] avamur;
    /**
     * For each ball, the indices of the picture tiles it reveals while it rests in a hole.
     */
    private int[][]decoupage;
    /**
     * Number of attractors. It is drawn at random from 0 up to one less than the stored value,
     * because nextInt needs a positive bound.
     */
    private int nbums;
    /**
     * nombre is both the number of balls and the number of holes; nombrep is the number of
     * bumpers.
     */
    private int nombre,  nombrep;
    private int []avatrou;
    private int lignes;
    private int colonnes;
    private double mHoriz2;
    private double mVert2;
    private double sBallDiameter2;
    /**
     * The balls; the physics thread writes their fields and onDraw reads them.
     */
    private Particle [] mBalls;
    private volatile double mSensorX;
    private volatile double mSensorY;
    private volatile  long mSensorTimeStamp;
    private volatile  long mCpuTimeStamp;
    private double mXDpi, mYDpi, completeness,  glurp, attir, multiple;
    private int tempsaffiche, tempscalcul;
    /**
     * limaccel replaces the friction for one step while a ball is inside a hole's pull radius,
     * ballibump scales a drag into a velocity, bums and bumsh set the pull of holes and
     * attractors, and mulipli scales the drift during a bumper event.
     */
    private double limaccel, ballibump, decalache, mulipli, bums, bumsh;
    private int prefalpha=80;
    private int prefcouleur=Color.YELLOW;
    private int coco,lili;
    private double sFriction = 0.02f;
    private Paint ppa;
    private Random random;
    /**
     * Content of each fine cell: 1 for a hole, 2 for a bumper, -1 for nothing; pieges switches on
     * this value.
     */
    private int[] conversion;
    /**
     * Unit steps right, up, left and down in screen coordinates, where y grows downward; scan and
     * dessinchemin index it with the same direction number.
     */
    final private int[][]coord={{1,0},{0,-1},{-1,0},{0,1}};
    /**
     * Six values per coarse cell: [0,1] is the end of the incoming half-wall, [2,3] the cell's own
     * point and [4,5] the midpoint toward the next cell. 5000 means that part is absent.
     */
    private double[][] hvmur;
    /**
     * Fine cells already taken by a hole or a bumper, so that no two items share a cell.
     */
    private boolean[][] scatterize;
    /**
     * Coarse cells that no random walk has visited yet; dessain and scan read it and dessinchemin
     * clears it.
     */
    private volatile boolean []libre;
    /**
     * Speed left to remove: a bumper hit raises it, and limitercela drains it a little on each
     * step.
     */
    private volatile double areduire=0;
    private Bitmap trou=null, paf=null, paf2=null, up=null, left=null;
    private boolean[] validecoord=new boolean[4];
    private int scorr=0, scorr2=0, dif1=0;
    /**
     * maxicola is the stored best shot count, or a default; maximur counts coarse cells and
     * maxiconvers counts fine cells, and each bounds its own cell index.
     */
    private int maxicola, maximur,maxiconvers;
    /**
     * Per ball, [1] asks onDraw to paint that ball's picture tiles and [0] its plain tiles;
     * evenement keeps the bumper image visible.
     */
    private volatile boolean evene[][], evenement=false;
    /**
     * Current drawing position of the bumper event image.
     */
    private volatile double blocktimexy[]={0.0, 0.0};
    /**
     * Shots fired so far; the score shown on screen is maxicola minus this.
     */
    private volatile int scaure=0;
    /**
     * Index of the selected ball, which shots push and which is drawn with the tinted bitmap.
     */
    private volatile   int cellecila=0;
    /**
     * Aiming line: [0,1] is its start and [2,3] its end, and -1 in [2] means there is no line to
     * draw.
     */
    private volatile  double drawschlang[]={-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
    /**
     * One row per attractor: x, y and radius in pixels.
     */
    private volatile  double [][] electrique={{-1,-1,-1}};
    private String wavou;
    private static Uri hurry;

    public FragmentGameBounceCurve() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FragmentGameBounceCurve.
     */
    public static FragmentGameBounceCurve newInstance(String param1, String param2) {
        FragmentGameBounceCurve fragment = new FragmentGameBounceCurve();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the fragment index and the picture file name from the arguments and marks this
     * fragment as the selected one in the shared Gallery model.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            myid = getArguments().getInt("myid", -1);
            cefichier = getArguments().getString("cefichier", "");
        }
        model = new ViewModelProvider(requireActivity()).get(Gallery.class);
        model.currentselectedfragment=myid;
        llog.d(TAG,this.myid+" onCreate() "+this.myid+" -> "+this.cefichier);
    }

    @Override
    public void onResume() {
        super.onResume();
        llog.d(TAG, this.myid + " onResume()");
    }

    @Override
    public void onStart(){
        super.onStart();
        llog.d(TAG,this.myid+" onStart()");
    }

    @Override
    public void onPause() {
        super.onPause();
        llog.d(TAG, this.myid + " onPause()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        llog.d(TAG,this.myid+" onDestroy()");
        this.isrunning = false;
        this.isreallyrunning = false;
        // Both flags are cleared first so the physics loop and onDraw stop using the bitmaps.
        // Without its picture the game made no board.
        if (mWood != null) mWood.recycle();
    }

    private static final String TAG = "YYYfg1";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private Gallery model;
    public OnFragmentInteractionListener fragmentlistener;
    private Paint paint;
    private Thread viewThread;

    /**
     * Maps 0..1 onto 0..1 through a centred cube, so results crowd around 0.5: 0.25 gives 0.4375
     * and 1 gives 1.
     */
    public double gauss(double cen){
    double dep=(cen-0.5);
    return dep*dep*dep*4+0.5;
}

    /**
     * Returns a value in [0, cen) that tends toward cen/2, so (int)randum(10)+1 lies between 1 and
     * 10 and is most often near 6.
     */
    public double randum(double cen){
        return cen*gauss(Math.random());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mysurf=model.surf.get(myid);
        mysurf.fragmenttype=4;
        mysurf.fragmentView=inflater.inflate(R.layout.fragment_game_hit, container, false);
        mysurf.fragmentView.setX(model.surf.get(myid).myx);
        mysurf.fragmentView.setY(model.surf.get(myid).myy);
        ViewGroup.LayoutParams params=mysurf.fragmentView.getLayoutParams();
        params.width=model.surf.get(myid).mywidth;
        params.height=model.surf.get(myid).myheight;
        mysurf.fragmentView.setLayoutParams(params);
        RelativeLayout r=mysurf.fragmentView.findViewById(R.id.relativelayoutHit);
        r.setLayoutParams(params);
        llog.d(TAG, this.myid + " onCreateView()");
        // Colour and alpha used to draw walls, rings and text.
        this.prefcouleur = model.preferences.getInt("grid_color", Color.YELLOW);
        this.prefalpha = model.preferences.getInt("grid_intensity", 80);
        supernw=model.gamecolumns;
        supernh=model.gamelines;
        random = Gallery.rand;

        // Defaults come from row 4 of ballz.defaut, and preference "4paramN" falls back to element
        // N.
        double dd[]=ballz.defaut[4];
        nbums=(int)Math.floor(model.preferences.getFloat("4param0",(float) dd[0]));
        // The stored value must be at least 1, or nextInt throws.
        nbums=random.nextInt(nbums);
        tempscalcul=(int)Math.floor(model.preferences.getFloat("4param1",(float)dd[1]));
        bumsh=model.preferences.getFloat("4param2",(float)dd[2]);
        decalache=model.preferences.getFloat("4param3",(float)dd[3]);
        // glurp is scaled by 10000 here and divided by 1+tempscalcul below; the result is the
        // length of a bumper event in steps and the divisor of its drift.
        glurp=model.preferences.getFloat("4param6",(float)dd[6])*10000f;
        mulipli=model.preferences.getFloat("4param7",(float)dd[7]);
        aide =model.preferences.getFloat("4param8",(float)dd[8]);
        incertitude=model.preferences.getFloat("4param9",(float)dd[9]);
        ballibump=(model.preferences.getFloat("4param11",(float)dd[11]));
        // Inverts the preference: a stored 1 gives 1/2000, which after multiplying by dpisur100
        // becomes about 3.15, the factor from a drag in pixels to added velocity.
        ballibump=1/(ballibump*2000);
        sFriction =(model.preferences.getFloat("4param12",(float)dd[12]));

        completeness =(model.preferences.getFloat("4param13",(float)dd[13]));
        this.sBallDiameter =(model.preferences.getFloat("4param14",(float)dd[14]));
        attir=model.preferences.getFloat("4param4",(float)dd[4]);
        multiple=model.preferences.getFloat("4param5",(float)dd[5]);
        limaccel=(model.preferences.getFloat("4param15",(float)dd[15]));
        field=(model.preferences.getFloat("4param16",(float)dd[16]));
        double diamstyl=(model.preferences.getFloat("4param17",(float)dd[17]));
        // Fixed factor that turns every fractional size preference into pixels; for example a
        // diameter of 0.002 becomes about 12.6 pixels.
        double dpisur100=6307.50097656250000000000000000;

        sBallDiameter*=dpisur100;
        attir*=sBallDiameter;
        multiple*=sBallDiameter;
        ballibump*=dpisur100;
        bums=diamstyl*dpisur100;
        bumsh*=dpisur100;
        cinqdixmillieme*=dpisur100;
        quatredixieme*=dpisur100;
        troisdixieme*=dpisur100;
        field*=dpisur100;
        // Squared diameter, so collision tests can compare squared distances without a square
        // root.
        sBallDiameter2 = sBallDiameter * sBallDiameter;
        glurp/=1+tempscalcul;

        // One ball per hole, 1 to 10 of them, and 1 to 4 bumpers.
        nombre=(int)randum(10)+1;
        nombrep=(int)randum(4)+1;
        int differentiel2=random.nextInt(3);
        coco=model.preferences.getInt ("cut_col6",4)+differentiel2;
        lili=model.preferences.getInt ("cut_lig6",7)+differentiel2;
        coco = model.gamecolumns;
        lili = model.gamelines;

        ppa=new Paint();
        electrique=new double[nbums][3];
        // The best-score key depends on the number of balls, the number of attractors and the
        // expected number of walls. For example, 5 balls, 2 attractors and ceil(4*5*0.8)=16 give
        // "5bou2nce16" with the default 5*(2*2+4)=40; cestfini builds the same key.
        int coco3=(int)Math.ceil((double)coco*(double)lili*completeness);
        String chaine=nombre+"bou"+nbums+"nce"+coco3;
        int valeurf=nombre*(nbums*2+4);
        this. maxicola=model.preferences.getInt(chaine,valeurf);

        // Ball 0 starts out selected, since cellecila is 0.
        mBalls = new Particle[nombre];
        for(int i = 0; i < nombre;i++){
            mBalls[i]=new Particle();
        }
        mBalls[cellecila].changecouleur();

        // No tile repaint is pending at the start.
        evene=new boolean[nombre][2];
        for(int i=0;i<nombre;i++){
            evene[i][0]=false;
            evene[i][1]=false;
        }


        // The stored inclination sets bbx, and bby starts as its negation.
        bbx=model.preferences.getFloat("inCLINAIS",0);
        valeurmemo=bbx;
        bby=-valeurmemo;


        // demarrage and the grid code below rely on these sizes, so they must be set before
        // demarrage runs.
        largeur=model.surf.get(myid).mywidth;
        hauteur=model.surf.get(myid).myheight;
        this.nwaow=1;

        //use the fragment file name for the cache key
        if (this.mysurf.isincache(this.cefichier)) {
            this.mamaow=this.mysurf.getcachedbitmap(this.cefichier);
        }
        // The picture must still be in the cache: this line and traitementimage read its size.
        // Without it there is no game and no view.
        else return null;
        llog.d(TAG,this.cefichier + " : " +this.mamaow.getWidth()+" xxxxx "+this.mamaow.getHeight());

        // Builds the board and the tiles; it needs mamaow, the preferences and the sizes read
        // above.
        demarrage();
        // Creating the view also starts the physics thread.
        SimulationView trucage=new SimulationView(getActivity().getApplicationContext());
        r.addView(trucage);


        // Touch handling records points only; the physics thread turns them into shots.
        mysurf.fragmentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                model.currentselectedfragment = myid;
                // A press only starts an aim during play, and it resets touche2 so that no old
                // release fires.
                if (event.getAction() == MotionEvent.ACTION_DOWN && isreallyrunning) {
                    touche[0] = event.getX();
                    touche[1] = event.getY();
                    drawschlang[0] = touche[0];
                    drawschlang[1] = touche[1];
                    touche2[0] = -1;

                    return true;
                } else if ((event.getAction() == MotionEvent.ACTION_MOVE)) {


                    // Puts the line end at three times the drag from the start: pressing at 100
                    // and moving to 110 gives 110*3-100*2=130.
                    drawschlang[2] = event.getX() * 3f - touche[0] * 2;
                    drawschlang[3] = event.getY() * 3f - touche[1] * 2;

                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The release is left in touche2 and consumed by ejection on the next physics
                    // step.
                    touche2[0] = event.getX();
                    touche2[1] = event.getY();
                }

                return false;
            }

        });
        // Lets ParticleSystem.run leave its wait loop.
        isrunning = true;

        return mysurf.fragmentView;
    }

    /**
     * Keeps only the axis that matches the orientation. If the other axis is not yet zero, it
     * resets both from valeurmemo; otherwise it takes the new magnitude from msx or msy, with
     * negatives of msy clamped to 0.
     */
    public void ajusteoriente(){
        boolean cangementsurfacee=false;
        if (tourne) {
            if (bbx!=valeurmemo ||bby!=0 ) {
                cangementsurfacee=true;
                bbx = valeurmemo;
                bby = 0;
            }
        }
        if (!tourne) {
            if (bby!=-valeurmemo  || bbx!=0) {
                cangementsurfacee=true;
                bby = -valeurmemo;
                bbx = 0;
            }
        }

        if (!cangementsurfacee){
            if (tourne) {
                valeurmemo=Math.abs(msx);
                if (valeurmemo< 0) valeurmemo=0;
                bbx=valeurmemo;
            }
            if (!tourne) {
                valeurmemo=msy;
                if (valeurmemo< 0)  valeurmemo=0;
                bby=-valeurmemo;
            }
        }


    }


    public void executecetruc(){
        final Uri hurryup=hurry;
        viewThread = new Thread(new Runnable() {

            @Override
            public void run() {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(hurryup, "image/jpeg");
                startActivity(intent);
            }

        });
    }

    /**
     * Reads the bounds first, then picks a sample size so each side ends up near 1000 pixels or
     * less; for example 3000x2000 gives factors 3 and 2, uses 3, and decodes about 1000x667. A
     * failed decode sets nwaow to 0.
     */
    public Bitmap ShrinkBitmap(String file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);
        double x = options.outHeight;
        double y = options.outWidth;
        int sampleSizex = (int) Math.ceil(x / 1000);
        int sampleSizey = (int) Math.ceil(y / 1000);
        if (sampleSizex > 1 || sampleSizey > 1) {
            if (sampleSizex > sampleSizey) {
                options.inSampleSize = sampleSizex;
            } else {
                options.inSampleSize = sampleSizey;
            }
        }
        options.inJustDecodeBounds = false;
        options.inPreferQualityOverSpeed = true;
        Bitmap result = BitmapFactory.decodeFile(file, options);
        if (result == null) {
            this.nwaow = 0;
        }
        return result;
    }

    /**
     * Turns the image a quarter turn counter-clockwise: source pixel (column y, row x) goes to
     * column x, row size-1-y, so width and height swap.
     */
    public Bitmap rotimage(Bitmap droitt) {

        int size = droitt.getWidth();
        int size2 = droitt.getHeight();
        Bitmap mutableBitmap = Bitmap.createBitmap(size2, size, Bitmap.Config.ARGB_8888);

        for (int x = 0; x < size2; x++) {
            for (int y = 0; y < size; y++) {
                int c = droitt.getPixel(y,x);
                mutableBitmap.setPixel(x,size-1-y,c);
            }
        }

        // Returns a copy and recycles the working bitmap.
        Bitmap imm= Bitmap.createBitmap(mutableBitmap);
        mutableBitmap.recycle();
        return imm;
    }


    /**
     * Builds every bitmap the game draws, then the board itself, and finishes by placing the items
     * through onsizechanged.
     */
    public void demarrage(){
        mXDpi = model.mXDpi;
        mYDpi = model.mYDpi;

        Bitmap source, boing, boing2, oup, hole;

        // Icons are 1/22 of the width, with the height corrected by the dpi ratio so they look
        // square; a width of 480 gives 21 pixels.
        int dimx = (int)((double)largeur/22);
        double rapport = (double)largeur * mXDpi/ mYDpi;
        int dimy = (int)(rapport / 22);
        source = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.ball);

        // The ball image is scaled to the pixel diameter.
        mBitmap = Bitmap.createScaledBitmap(source , (int)this.sBallDiameter , (int)this.sBallDiameter , true);
        boing = BitmapFactory.decodeResource(this.getResources(), R.drawable.boing);

        boing2 = BitmapFactory.decodeResource(this.getResources(), R.drawable.boing2);
        oup = BitmapFactory.decodeResource(this.getResources(), R.drawable.oup);

        hole = BitmapFactory.decodeResource(this.getResources(), R.drawable.hole);
        this.debutbits = new Bitmap[6];
        this.debutbits[2] = BitmapFactory.decodeResource(this.getResources(),R.drawable.flup);
        this.debutbits[3] = BitmapFactory.decodeResource(this.getResources(),R.drawable.flup2);

        // Slots 2 and 3 first hold the raw images; once the scaled copies are in 0 and 1 they are
        // recycled, and slot 2 is reused for the scaled xinvert image.
        this.debutbits[0] = Bitmap.createScaledBitmap(debutbits[2] ,  dimx * 8 ,  dimy * 8 ,true);
        this.debutbits[1] = Bitmap.createScaledBitmap(debutbits[3] ,  dimx * 8 ,  dimy * 8 , true);
        this.debutbits[2].recycle();
        this.debutbits[3].recycle();
        this.debutbits[4] = BitmapFactory.decodeResource(this.getResources(),R.drawable.xinvert);
        this.debutbits[2] =Bitmap.createScaledBitmap(debutbits[4] ,  dimx * 8 ,  dimy * 8, true);
        this.debutbits[4].recycle();

        trou = Bitmap.createScaledBitmap(hole, dimx , dimy , true);
        paf2 = Bitmap.createScaledBitmap(boing, dimx , dimy , true);
        paf = Bitmap.createScaledBitmap(boing2, dimx , dimy , true);

        up = Bitmap.createScaledBitmap(oup, dimx , dimy , true);

        // The left arrow is the up arrow turned a quarter turn.
        Bitmap trouup = rotimage(oup);
        left = Bitmap.createScaledBitmap(trouup,  dimx , dimy, true);

        oup.recycle();
        trouup.recycle();
        boing.recycle();
        boing2.recycle();
        hole.recycle();

        // The texture is tiled over the whole board in RGB_565, then passed through a random
        // colour filter.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap pherbe = BitmapFactory.decodeResource(getResources(), R.drawable.pat2, options);

        int tx=pherbe.getWidth();
        int ty=pherbe.getHeight();
        Bitmap blackout=Bitmap.createBitmap( largeur, hauteur, Bitmap.Config.RGB_565);
        Canvas canblac=new Canvas(blackout);
        for(int i=0;i<largeur;i+=tx) {
            for (int j = 0; j < hauteur;j+=ty) {
                canblac.drawBitmap(pherbe, i, j, new Paint());
            }
        }
        pherbe.recycle();

        Bitmap airbrush  = Bitmap.createBitmap( largeur, hauteur, Bitmap.Config.RGB_565);
        Canvas airc = new Canvas(airbrush);
        Paint pp=new Paint();
        // Every new board gets its own random tint.
        ColorMatrix mat=modifyback();
        pp.setColorFilter(new ColorMatrixColorFilter(mat));
        airc.drawBitmap(blackout, 0, 0, pp);
        blackout.recycle();
        // canv draws into mWood from now on, and holes, bumpers, walls and tiles all go through
        // it.
        this.mWood= Bitmap.createScaledBitmap(airbrush, largeur, hauteur, true);
        airbrush.recycle();
        canv = new Canvas(this.mWood);
        new Paint();


        // Must come after canv exists, because it draws into it.
        onsizechanged(largeur, hauteur);
    }

    /**
     * Fits the cached picture into the board, warps it around the attractors, draws items and
     * walls on it, and cuts it into supernw by supernh tiles, each of which is then given to a
     * ball.
     */
    public void traitementimage(int w,int h) {
        int lam=this.mamaow.getWidth();
        int lah=this.mamaow.getHeight();
        // When tourne is set, the shared images are turned a quarter turn and only bbx keeps a
        // value.
        if (this.tourne) {
            bby=0;
            canv.drawBitmap(left, w/2f, h/2f, this.paint);
            for(int i=0;i<3;i++) {
                this.debutbits[i] = rotimage(this.debutbits[i]);
            }

        } else {
            bbx=0;
            canv.drawBitmap(up, w/2f, h/2f, this.paint);
        }
        // The arrows are drawn only here and are not needed again.
        up.recycle();
        left.recycle();
        // Scales to fit while keeping the ratio: a 1000x500 picture on a 480x800 board has ratio 2
        // > 0.6, so it becomes 480x240.
        double ratiop = (double)lam/(double)lah;
        int rx,ry;
        if (ratiop>w/(double)h) {
           rx= w;
            ry=(int)Math.floor((double)w/ratiop);
        } else {
            ry= h;
            rx=(int)Math.floor((double)h*ratiop);
        }
        if (ry>h){
            ry=h;
        }

        if (rx>w){
            rx=w;
        }
        Bitmap interm = Bitmap.createScaledBitmap(this.mamaow, rx, ry, true);

        // Centres the picture; for the example above posy=(800-240)/2=280 and posx=0.
        int posy=(int)Math.floor(Math.abs((ry-h)/2));
        int posx=(int)Math.floor(Math.abs((rx-w)/2));
        Paint paroi=new Paint();
        paroi.setColor(this.prefcouleur);
        paroi.setAntiAlias(true);
        paroi.setAlpha(20);
        paroi.setStyle(Paint.Style.STROKE);
        // Each attractor gets a random board position and a radius between 0.75 and 1 times field,
        // drawn as faint rings whose sizes and widths come from ballz.ygauss.
        double gaussores[]=ballz.ygauss(12,-1);
        Random rand = Gallery.rand;
        for(int u=0;u<nbums;u++) {
            double tran1=(double)rand.nextFloat()*largeur;
            double tran2=(double)rand.nextFloat()*hauteur;
            double localelec[]={tran1, tran2 };
            electrique[u][0]=localelec[0];
            electrique[u][1]=localelec[1];
            electrique[u][2]=(double)rand.nextFloat()*field*0.25+field*.75;
            for (int v=1;v<12;v++) {
                double dist = electrique[u][2] * gaussores[v];
                paroi.setStrokeWidth((float)Math.abs(0-dist));
                canv.drawCircle((float)localelec[0],(float)localelec[1],(float)dist,paroi);
            }
        }
        // mB starts as a copy of the board so the tiles show the picture over the board
        // background.
        Bitmap mB=Bitmap.createBitmap(this.mWood);

        Canvas mC=new Canvas(mB);


        // The picture's pixels go through ballz.transformation with the attractor table before
        // being drawn onto mB.
        int[] donneesinterm=new int[rx*ry];
        interm.getPixels(donneesinterm,0, rx, 0,0, rx,ry);
        int[] transformee=ballz.transformation(donneesinterm, rx, ry, electrique, nbums);
        interm.setPixels(transformee, 0, rx, 0, 0, rx, ry);
        mC.drawBitmap(interm, posx, posy, this.paint);
        this.ppa.setAntiAlias(true);
        int cx=(this.trou.getWidth()/2);
        int cy=(this.trou.getHeight()/2);
        int cx2=(this.paf.getWidth()/2);
        int cy2=(this.paf.getHeight()/2);
        int cx3=(int)Math.floor(this.paf2.getWidth()/2);
        int cy3=(int)Math.floor(this.paf2.getHeight()/2);
        // Hole and bumper icons are centred on their pixel positions.
        for(int i=0;i<this.nombre;i++) {
            int poxx=this.pointxi[i]-cx;
            int poxy=this.pointyi[i]-cy;
            mC.drawBitmap(this.trou, poxx, poxy, this.ppa);
        }
        for(int i=0;i<this.nombrep;i++) {
            int poxx=this.murpxi[i]-cx3;
            int poxy=this.murpyi[i]-cy3;
            mC.drawBitmap(this.paf2, poxx, poxy, this.ppa);
        }

        Paint gode=new Paint();
        gode.setColor(this.prefcouleur);
        gode.setAntiAlias(true);
        Paint transval=new Paint();
        transval.setAntiAlias(true);
        transval.setColor(this.prefcouleur);
        transval.setAlpha(this.prefalpha);

        // Each wall is drawn in full colour on the board and with the user's alpha on the picture
        // copy.
        int delim=this.lili*this.coco;
        for(int i=0;i<delim;i++) {
            if (hvmur[i][0]!=5000.0f) {
                canv.drawLine((float)hvmur[i][2], (float)hvmur[i][3], (float)hvmur[i][0], (float)hvmur[i][1], gode);
                mC.drawLine((float)hvmur[i][2], (float)hvmur[i][3], (float)hvmur[i][0], (float)hvmur[i][1], transval);
            }
            if (hvmur[i][4]!=5000.0f) {
                canv.drawLine((float)hvmur[i][2], (float)hvmur[i][3], (float)hvmur[i][4], (float)hvmur[i][5], gode);
                mC.drawLine((float)hvmur[i][2],(float)hvmur[i][3],(float)hvmur[i][4],(float)hvmur[i][5],transval);
            }
        }
        interm.recycle();
        // Keeps only the picture area of mB; tile coordinates in reduit start at the picture's
        // corner.
        Bitmap reduit=Bitmap.createBitmap(mB,posx,posy,rx,ry);
        mB.recycle();
        int delimparterre=this.supernw*this.supernh;
        // Tile size is the picture size divided by the grid, for example 480/4=120, and the loops
        // below shrink it until every tile fits inside both the picture and the board.
        int sousarrayw=(int)Math.floor(rx/(double)this.supernw);
        int sousarrayh=(int)Math.floor(ry/(double)this.supernh);

        this.parterre=new Bitmap[delimparterre];
        this.pasterre=new Bitmap[delimparterre];
        this.pose=new double[delimparterre][2];

        while(sousarrayw*this.supernw>rx || sousarrayw*this.supernw+posx>w) {
            sousarrayw--;
        }

        while(sousarrayh*this.supernh>ry || sousarrayh*this.supernh+posy>h) {
            sousarrayh--;
        }



        // Tiles are stored column by column, at index i*supernh+j; pose keeps board coordinates,
        // which is why the offset is added.
        for(int i=0;i<this.supernw;i++) {
            for(int j=0;j<this.supernh;j++){
                int place=i*this.supernh+j;
                int xrect=i*sousarrayw;
                int yrect=j*sousarrayh;
                this.parterre[place]=Bitmap.createBitmap(reduit,xrect,yrect,sousarrayw,sousarrayh);
                xrect=xrect+posx;
                yrect=yrect+posy;
                this.pasterre[place]=Bitmap.createBitmap(this.mWood,xrect,yrect,sousarrayw,sousarrayh);
                this.pose[place][0]=xrect;
                this.pose[place][1]=yrect;
            }
        }
        reduit.recycle();



        // share the pieces out among the balls
        double dpas=delimparterre;
        // Each ball gets nbecran tiles and the first reste balls get one more: with 20 tiles and 3
        // balls that gives 7, 7 and 6, the last ball taking whatever is left.
        int nbecran=(int)Math.floor(dpas/(double)this.nombre);
        boolean []remplis=new boolean[delimparterre];
        for(int i=0;i<delimparterre;i++) {
            remplis[i]=false;
        }

        int reste=delimparterre-nbecran*this.nombre;
        this.decoupage=new int[this.nombre][];
        int restant=delimparterre;
        for(int i=0;i<this.nombre-1;i++) {
            int imin=nbecran;
            if (reste>0){
                reste--;
                imin++;
            }

            this.decoupage[i]=new int[imin];
            // Starts at a random tile and takes the next free one, wrapping at the end, so every
            // tile goes to exactly one ball.
            int cherche=(int)Math.floor(Math.random()*dpas);
            for (int s=0;s<imin;s++) {
                while (remplis[cherche]){
                    cherche++;
                    if (cherche==delimparterre) cherche=0;
                }
                remplis[cherche]=true;
                this.decoupage[i][s]=cherche;
                restant--;
            }
        }
        // The last ball gets all remaining tiles, using the same probing.
        this.decoupage[this.nombre-1]=new int[restant];

        int cherche=(int)Math.floor(Math.random()*dpas);
        for (int s=0;s<restant;s++) {
            while (remplis[cherche]){
                cherche++;
                if (cherche==delimparterre) cherche=0;
            }
           remplis[cherche]=true;
            this.decoupage[this.nombre-1][s]=cherche;

        }
    }

    /**
     * Starts from the identity colour matrix and replaces the red, green and blue scales on the
     * diagonal with random values in [0,1), so each channel is darkened by its own amount.
     */
    public ColorMatrix modifyback(){
        ColorMatrix grey=new ColorMatrix();
        float[] iden={1,0,0,0,0,0,1,0,0,0,0,0,1,0,0,0,0,0,1,0};
        for(int i=0;i<3;i++) {
            for (int j = 0; j < 3; j++) {
                if (i == j) {
                    iden[i+j*5] = (float) (Math.random());
                } else {
                    if (i == 4) {
                        iden[i + j * 5] = (float) (Math.random() * 256*2 - 256);
                    }
                }
            }
        }
        grey.set(iden);
        return grey;
    }


    /**
     * Builds the fine item grid, places bumpers and holes, draws the walls, and then calls
     * traitementimage while the icon bitmaps still exist.
     */
    public void onsizechanged(int w,int h){
        this.mHoriz2=w;
        this.mVert2=h;
        // The fine grid has twice as many columns and rows as the wall grid, so a 4x5 wall grid
        // gives 8x10 item cells.
        this.colonnes=2*this.coco;
        this.lignes=2*this.lili;
        this.conversion=new int[this.colonnes*this.lignes];
        this.maxiconvers= this.colonnes* this.lignes;
        for(int i=0;i<this.maxiconvers;i++) {
            this.conversion[i]=-1;
        }
        this.scatterize=new boolean[this.colonnes][this.lignes];
        for(int i=0;i<this.colonnes;i++) {
            for(int j=0;j<this.lignes;j++) {
                this.scatterize[i][j]=false;
            }
        }

        int delim=this.colonnes * this.lignes;
        this.murx=new double[delim];
        this.mury=new double[delim];
        int cx2=(int)Math.floor(this.paf.getWidth()/2);
        int cy2=(int)Math.floor(this.paf.getHeight()/2);
        int cx=(int)Math.floor(this.trou.getWidth()/2);
        int cy=(int)Math.floor(this.trou.getHeight()/2);
        int i;
        for (i=0;i<delim;i++) {
            this.murx[i]=5000;
            this.mury[i]=5000;
        }
        this.murpx=new double[delim];
        this.murpy=new double[delim];

        this.murpxi=new int[this.nombrep];
        this.murpyi=new int[this.nombrep];
        avapif=new int[this.nombrep];
        int cx3=(int)Math.floor(this.paf2.getWidth()/2);
        int cy3=(int)Math.floor(this.paf2.getHeight()/2);
        for (i=0;i<delim;i++) {
            this.murpx[i]=5000;
            this.murpy[i]=5000;
        }
        Paint rouge=new Paint();
        rouge.setColor(Color.BLACK);
        rouge.setAlpha(80);
        rouge.setAntiAlias(true);
        // Each bumper gets a free fine cell. Its pixel position is stored both in placing order
        // and by cell, and it is drawn with a shaded circle of radius multiple.
        for(i=0;i<this.nombrep;i++) {
            double[] coord2=this.changecoordonnees2(this.lignes, this.colonnes, 0, 0);
            if (coord2!=null) {
                double x=coord2[0];
                double y2=coord2[1];
                this.murpxi[i]=(int)Math.floor(x*w);
                this.murpyi[i]=(int)Math.floor(y2*h);

                // Turns cell-centre fractions back into a cell index: with 8 columns and 10 rows,
                // (0.5625, 0.25) gives 4+2*8=20.
                int surecel=(int)Math.floor(x*this.colonnes)+(int)Math.floor(y2*this.lignes)*this.colonnes;
                this.avapif[i]=surecel;
                this.conversion[surecel]=2;
                this.murpx[surecel]=x*w;
                this.murpy[surecel]=y2*h;
                canv.drawCircle(this.murpxi[i],this.murpyi[i],(float)this.multiple,rouge);
                canv.drawBitmap(this.paf2,this.murpxi[i]-cx3,this.murpyi[i]-cy3,this.paint);
            }
        }

        this.pointx=new double[delim];
        this.pointy=new double[delim];
        for (i=0;i<delim;i++) {
            this.pointx[i]=5000;
            this.pointy[i]=5000;
        }
        this.pointxi=new int[this.nombre];
        this.pointyi=new int[this.nombre];

        this.avatrou=new int[this.nombre];
        // Holes are placed the same way, with a shaded circle of radius attir showing their pull
        // range.
        for(i=0;i<this.nombre;i++) {
            double[] coord2=this.changecoordonnees2(this.lignes,this.colonnes,0,0);
            if (coord2!=null) {
                double x=coord2[0];
                double y2=coord2[1];
                this.pointxi[i]=(int)Math.floor(x*w);
                this.pointyi[i]=(int)Math.floor(y2*h);

                int surecel=(int)Math.floor(x*this.colonnes)+(int)Math.floor(y2*this.lignes)*this.colonnes;
                this.avatrou[i]=surecel;
                this.conversion[surecel]=1;
                this.pointx[surecel]=x*w;
                this.pointy[surecel]=y2*h;
                canv.drawCircle(this.pointxi[i],this.pointyi[i],(float)this.attir,rouge);
                canv.drawBitmap(this.trou,this.pointxi[i]-cx,this.pointyi[i]-cy,this.paint);
            }
        }
        // Every coarse cell starts free for the walks.
        int mtaboul=this.lili *this.coco;
        this.libre=new boolean[mtaboul];
        for(int i2=0;i2<mtaboul;i2++) {
            libre[i2]=true;
        }

        // dessain must run before dessingrille2, which reads chemin.
        this.dessain();
        this.dessingrille2(this.lili,this.coco,w,h,w,h);

        // traitementimage draws paf, trou and paf2, so they may only be recycled after it returns.
        if (this.nwaow>0) {

            this.traitementimage(w, h);

        } else {
            bbx=0;
        }
        this.paf.recycle();
        this.trou.recycle();
        this.paf2.recycle();

    }

    /**
     * Picks a random fine cell that is not taken, marks it taken and returns its centre as
     * fractions of the board size.
     */
    public double[] changecoordonnees2(int lign, int colon, int limitem,int limitec){

        // With both limits 0, the centre block from floor(n/2) to ceil(n/2) in each direction is
        // excluded: one cell for even counts, two rows or columns for odd ones.
        double mst=Math.floor(lign/2.0)-limitec;
        double malto=Math.floor(colon/2.0)-limitec;
        double med=Math.ceil(lign/2.0)+limitec;
        double malta=Math.ceil(colon/2.0)+limitec;
        int i, j;
        int mis=(int)mst, mid=(int)med, malte=(int)malto, malti=(int)malta;
        boolean [][]occasional=new boolean[colon][lign];
        for (i=0;i<colon;i++) {
            for(j=0;j<lign;j++) {
                occasional[i][j]=this.scatterize[i][j];
            }
        }

        for (i=0;i<colon;i++) {
            for(j=0;j<lign;j++) {
                if(j<limitem || (j>lign-1-limitem) || (i<limitem) || (i> colon-1-limitem)) {
                    occasional[i][j]=true;
                } else {
                    if ((mis<=j) && (j<=mid) && (malte<=i) && (i<=malti)) {
                        occasional[i][j]=true;
                    }
                }
            }
        }

        boolean tout=true;
        for (i=0;i<colon;i++) {
            for(j=0;j<lign;j++) {
                if (!occasional[i][j]) {
                    tout=false;
                }
            }
        }
        // If the exclusions leave nothing, only cells already taken are excluded.
        if (tout==true){
            for (i=0;i<colon;i++) {
                for(j=0;j<lign;j++) {
                    occasional[i][j]=this.scatterize[i][j];
                }
            }
        }

        tout=true;
        for (i=0;i<colon;i++) {
            for(j=0;j<lign;j++) {
                if (!occasional[i][j]) {
                    tout=false;
                }
            }
        }
        // Returns null when every cell is taken; the caller then skips that item.
        if (tout==true){
            return null;
        }


        // Draws cells at random until it hits a free one; the checks above make sure one exists.
        int cx=(int)Math.floor(Math.random()*colon);
        int cy=(int)Math.floor(Math.random()*lign);
        while (occasional[cx][cy]) {
            cx=(int)Math.floor(Math.random()*colon);
            cy=(int)Math.floor(Math.random()*lign);
        }
        this.scatterize[cx][cy]=true;
        // Cell centre as fractions, for example column 4 of 8 gives (4+0.5)/8=0.5625.
        return new double[]{(1.0/colon)*(cx+.5),(1.0/lign)*(cy+.5)};
    }

    /**
     * Turns the walk cells in chemin into wall segments: each kept step joins the two cell points
     * through their shared midpoint, in two halves stored in the two cells.
     */
    public void dessingrille2(int taboullili, int taboulco, int w, int h, double mHoriz, double mVert){

        double delx=(mHoriz)/(double)taboulco;
        double dely=mVert/(double)taboullili;
        this.maximur=taboullili*taboulco;
        this.hvmur=new double[this.maximur][6];
        for(int i=0;i<this.maximur;i++) {
            for(int j=0;j<6;j++) {
                this.hvmur[i][j]=5000;
            }
        }
        // Every pair of consecutive entries is examined, including the seams between separate
        // walks.
        int maxichtemin=this.chemin.length-1;
        Random rand= Gallery.rand;
        for(int i=0;i<maxichtemin;i++) {
            int[] etape=this.chemin[i];
            int hx1=etape[0];
            int hy1=etape[1];
            int[] etapesuivante=this.chemin[i+1];
            int hx2=etapesuivante[0];
            int hy2=etapesuivante[1];


            // Moves the start point at random by up to half of incertitude times the cell size;
            // 0.06 with 120-pixel cells gives at most ±3.6 pixels.
            double decalagex1=(rand.nextFloat()-0.5f)*this.incertitude* delx;
            double decalagey1=(rand.nextFloat()-0.5f)*this.incertitude* dely;

            double dx1=(delx*(hx1+0.5));
            double dy1=(dely*(hy1+0.5));
            double dx2=(delx*(hx2+0.5));
            double dy2=(dely*(hy2+0.5));
            int numero1=hx1+hy1*taboulco;
            int numero2=hx2+hy2*taboulco;

            // Only neighbouring cells are joined, so most seams between walks are skipped, and
            // each joined step is kept with probability completeness.
            if (Math.abs(hx2-hx1)<=1 && Math.abs(hy2-hy1)<=1) {
                double x2=(Math.random());
                if (x2<this.completeness) {

                    // With 120-pixel cells, stepping from column 0 to column 1 puts points at 60
                    // and 180 and the midpoint at 120: the first cell stores 60 to 120 and the
                    // second 120 to 180.
                    this.hvmur[numero1][2]=dx1+decalagex1;
                    this.hvmur[numero1][3]=dy1+decalagey1;
                    this.hvmur[numero1][4]=(dx1+dx2)/2;
                    this.hvmur[numero1][5]=(dy1+dy2)/2;

                    this.hvmur[numero2][0]=(dx1+dx2)/2;
                    this.hvmur[numero2][1]=(dy1+dy2)/2;
                    this.hvmur[numero2][2]=dx2;
                    this.hvmur[numero2][3]=dy2;
                }
            }
        }
    }

    /**
     * Random walk from the start cell that marks each cell it visits as taken; at each step scan
     * lists the allowed directions and one of them is picked at random.
     */
    public int[][] dessinchemin(int taboullili,int taboulco, int startx,int starty){
        int numbblocks=taboullili*taboulco;
        int[][] localechemin = new int[numbblocks][2];
        localechemin[0][0]=startx;
        localechemin[0][1]=starty;
        this.libre[startx+(starty)*taboulco]=false;
        boolean bloqueo=false;
        int maxic=-1;
        // The loop stops once maxic is set; the walk cannot be longer than the grid has cells.
        for(int i=0;i<numbblocks-1 && maxic==-1;i++) {
            int x2=localechemin[i][0];
            int y2=localechemin[i][1];
            int cardinaux=scan(x2,y2,taboullili,taboulco);
            int passix=0;
            if (cardinaux>0) { passix=this.random.nextInt(cardinaux);
            } else {
                maxic=i+2;
            }
            int passi=-1;
            bloqueo=false;
            // passi counts valid directions, so it first equals passix at the chosen valid
            // direction, and bloqueo stops any later direction from matching too.
            for (int u=0;u<4;u++) {
                if (this.validecoord[u])  passi++;
                int newx,newy;
                if (passi==passix && bloqueo==false) {
                    bloqueo=true;
                    newx=x2+coord[u][0];
                    newy=y2+coord[u][1];
                    localechemin[i+1][0]=newx;
                    localechemin[i+1][1]=newy;
                    this.libre[newx+(newy)*taboulco]=false;
                }
            }
            // Stopped with no neighbour to step into: the next slot was never filled.
            if (maxic!=-1 && bloqueo==false) maxic=i+1;
        }
        // Only the first maxic steps are kept, all of them when the walk filled the grid.
        if (maxic==-1) maxic=numbblocks;
        int[][] localechemin2 = new int[maxic][2];
        for(int i=0;i<maxic;i++) {
            localechemin2[i][0]=localechemin[i][0];
            localechemin2[i][1]=localechemin[i][1];
        }
        return localechemin2;
    }


    /**
     * Runs walks from random free cells until they cover at least nine tenths of the wall grid,
     * then copies them end to end into chemin.
     */
    public void dessain() {
        int y=this.lili;
        int x=this.coco;
        int aravail=x*y*2;

        int[][] inter=new int[aravail][2];
        int maxiplouf=0;
        // Coverage target: for 4x5=20 cells it is 18.
        int pt2=(9*x*y)/10;
        boolean boucle=true;

        int caramelle=0;
        int caramelle2=0;
        while (boucle==true) {
            boolean trouve=false;
            // Draws cells at random until it finds one no walk has used.
            while (trouve==false) {
                caramelle=(int)Math.floor(Math.random()*x);
                caramelle2=(int)Math.floor(Math.random()*y);
                trouve=this.libre[caramelle2*x+caramelle];
            }


            int[][] chemin=dessinchemin(y,x,caramelle,caramelle2);
            int fm=chemin.length;
            // Each walk uses cells nobody else has used, so the total never goes past x*y, and the
            // guard keeps inter within bounds.
            for(int n=0;n<fm;n++) {
                if (maxiplouf+n<x*y) {
                    inter[maxiplouf+n][0]=chemin[n][0];
                    inter[maxiplouf+n][1]=chemin[n][1];
                }
            }
            maxiplouf+=fm;
            if (maxiplouf>=pt2) boucle=false;
        }
        this.chemin=new int[maxiplouf][2];
        for(int m=0;m<maxiplouf;m++) {
            this.chemin[m][0]=inter[m][0];
            this.chemin[m][1]=inter[m][1];
        }
    }

    /**
     * Marks in validecoord the directions the walk may take next and returns how many of them the
     * passes below found, 0 when no neighbour is free.
     */
    public int scan(int x2, int y2,int taboullili,int taboulco){
        int[] valscan={0,0,0,0};
        boolean[] limiterintersection={false,false,false,false};
        this.validecoord=new boolean[]{false,false,false,false};
        int vals=-1;
        int mvals=5;
        int mvals2=-5;
        for(int i=0;i<4;i++) {
            int newx=x2+coord[i][0];
            int newy=y2+coord[i][1];
            // A free neighbour is scored by its own number of free neighbours; a neighbour with
            // none is marked valid at once and is not counted in mvals or mvals2.
            if (newx>=0 && newx< taboulco && newy>=0 && newy<taboullili &&this.libre[newx+newy*taboulco]) {
                vals=nscan(newx,newy,taboullili,taboulco);
                valscan[i]=vals;
                if (vals==0) {
                    this.validecoord[i]=true;
                } else {
                    if (vals<mvals) mvals=vals;
                    if (vals>mvals2) mvals2=vals;
                }
            }
            // Marks a direction whose next two cells further along are both inside the grid and
            // free.
            int newx2=newx+coord[i][0];
            int newy2=newy+coord[i][1];
            int newx3=newx+coord[i][0]+coord[i][0];
            int newy3=newy+coord[i][1]+coord[i][1];
            if (newx2>=0 && newx2< taboulco && newy2>=0 && newy2<taboullili &&newx3>=0 && newx3< taboulco && newy3>=0 && newy3<taboullili) {
                if (this.libre[newx2+newy2*taboulco]&&this.libre[newx3+newy3*taboulco]) {
                    limiterintersection[i]=true;
                }
            }
        }

        // Passes in order: neighbours with the lowest score that also have free cells ahead, then
        // any neighbour with the lowest score, then higher scores with cells ahead, then any
        // higher score; the first pass that finds one wins.
        if (vals>=0) {
            int pt2=0;
            for (int q=0;q<4;q++) {
                if (valscan[q]==mvals) {
                    this.validecoord[q]=limiterintersection[q];
                    if (this.validecoord[q]) {
                        pt2++;
                    }
                }
            }

            if (pt2==0) {
                for (int q=0;q<4;q++) {
                    if (valscan[q]==mvals) {
                        this.validecoord[q]=true;
                        pt2++;
                    }
                }
                if (pt2==0) {
                    for (int q=0;q<4;q++) {
                        if (valscan[q]>mvals) {
                            this.validecoord[q]=limiterintersection[q];
                            if (this.validecoord[q]) {
                                pt2++;
                            }
                        }
                    }
                    if (pt2==0) {
                        for (int q = 0; q < 4; q++) {
                            if (valscan[q] > mvals) {
                                this.validecoord[q] = true;
                                pt2++;
                            }
                        }
                    }
                }
            }
            return pt2;
        } else {
            return 0;
        }
    }

    /**
     * Counts the free neighbours of a cell that lie inside the grid.
     */
    public int nscan(int x,int y,int taboullili,int taboulco){
        int retour=0;
        for(int i=0;i<4;i++) {
            int newx=x+coord[i][0];
            int newy=y+coord[i][1];
            if (newx>=0 && newx< taboulco && newy>=0 && newy<taboullili &&this.libre[newx+newy*taboulco]) {
                retour++;
            }
        }
        return retour;
    }

    /**
     * Keeps the activity as the listener when it implements the interface, and otherwise only
     * logs.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener){

            fragmentlistener= (OnFragmentInteractionListener) context;
        } else {
            llog.d(TAG, context
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public Integer onFragmentInteraction(Uri uri);
    }


    public void choiximage() {
    }


    // draws the board, the balls and the score, and frees everything once the game is over
    class SimulationView extends View {
        private Particle courante;
        double x;
        double y;
        /**
         * sbb turns a ball centre into the bitmap's top-left corner, and xcp and ycp are the board
         * centre.
         */
        final double sbb = sBallDiameter / 2.0;
        final double xcp = largeur / 2.0;
        final double ycp = hauteur / 2.0;
        private final int taille;
        private final double diam;
        private ParticleSystem mParticleSystem;
        final Bitmap ballbitmap;
        final Bitmap ballselectbitmap;
        private Paint nopainttext;
        private Paint nopainttext2;
        private Paint nopainttext3;

        /**
         * Makes the plain and tinted ball bitmaps, sets up the paints, runs a short thread that
         * ends the initial phase, and starts the physics.
         */
        public SimulationView(Context context) {
            super(context);
            taille = 25;
            diam = sBallDiameter * aide;
            mParticleSystem = new ParticleSystem();
            ballbitmap = Bitmap.createBitmap(mBitmap);
            ballselectbitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            Paint teinte = new Paint();
            // Index 14 of the 4x5 colour matrix is the blue offset, so the selected ball gets 133
            // added to its blue.
            float[] array = new ColorMatrix().getArray();
            array[14] = 133f;
            teinte.setColorFilter(new ColorMatrixColorFilter(array));
            teinte.setAntiAlias(true);
            new Canvas(ballselectbitmap).drawBitmap(mBitmap, 0, 0, teinte);
            mBitmap.recycle();
            nopainttext = new Paint();
            nopainttext.setTextAlign(Paint.Align.CENTER);
            nopainttext.setColor(prefcouleur);
            nopainttext.setTextSize(25f);
            nopainttext.setShadowLayer(4f, 1f, 1f, Color.BLACK);
            nopainttext.setTypeface(Typeface.MONOSPACE);
            nopainttext.setAntiAlias(true);
            nopainttext.setStyle(Paint.Style.STROKE);
            nopainttext2 = new Paint();
            nopainttext2.setStrokeWidth(2f);
            nopainttext2.setColor(Color.CYAN);
            nopainttext2.setStyle(Paint.Style.STROKE);
            nopainttext3 = new Paint();
            nopainttext3.setStrokeWidth(3f);
            nopainttext3.setColor(Color.BLUE);
            nopainttext3.setStyle(Paint.Style.STROKE);
            isrunning = true;
            // Repaints the board from a copy of itself and then moves to the play phase by setting
            // isreallyrunning, but only if isrunning is still true.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Bitmap copie = Bitmap.createBitmap(mWood);
                    debutbits[0].getWidth();
                    double centrey = ycp;
                    double centrex = xcp;
                    double centrey2 = ycp;
                    canv.drawBitmap(copie, 0, 0, null);
                    copie.recycle();
                    if (isrunning) {
                        isreallyrunning = true;
                    }
                }
            }).start();
            surfaceCreated();
        }

        public void drawblack(Canvas c) {
            c.drawColor(Color.BLACK);
        }

        /**
         * Shown before play starts: the board, the balls and help text.
         */
        public void drawinitial(Canvas c) {
            c.drawBitmap(mWood, 0, 0, null);
            for (int i = 0; i < nombre; i++) {
                courante = mBalls[i];
                x = courante.mPosX - sbb;
                y = courante.mPosY - sbb;
                c.drawBitmap(ballbitmap, (float) x, (float) y, null);
            }
            if (tourne) {
                c.drawText("Please turn screen ---->", largeur / 2f, 25f, nopainttext);
            }
            c.drawText("Menu : Block balls", largeur / 2f, 50f, nopainttext);
            c.drawText("Search : Set inclination", largeur / 2f, 75f, nopainttext);
            c.drawText("Touch screen to bump ball", largeur / 2f, 100f, nopainttext);
        }

        /**
         * Draws the board, the aiming line, the balls, the bumper image and the score.
         */
        public void drawupdate(Canvas c) {
            c.drawBitmap(mWood, 0, 0, null);
            // The line is shown only while dragging, with a wide blue stroke under a thin cyan
            // one, and a circle of radius diam around the selected ball.
            if (drawschlang[2] != -1.0 && touche2[0] == -1.0) {
                c.drawLine((float) drawschlang[0], (float) drawschlang[1],
                        (float) drawschlang[2], (float) drawschlang[3], nopainttext3);
                c.drawLine((float) drawschlang[0], (float) drawschlang[1],
                        (float) drawschlang[2], (float) drawschlang[3], nopainttext2);
                courante = mBalls[cellecila];
                x = courante.mPosX;
                y = courante.mPosY;
                c.drawCircle((float) x, (float) y, (float) diam, nopainttext3);
            }
            for (int i = 0; i < nombre; i++) {
                courante = mBalls[i];
                x = courante.mPosX - sbb;
                y = courante.mPosY - sbb;
                if (courante.couleuris == 0) {
                    c.drawBitmap(ballbitmap, (float) x, (float) y, null);
                } else {
                    c.drawBitmap(ballselectbitmap, (float) x, (float) y, null);
                }
            }
            if (evenement) {
                c.drawBitmap(debutbits[2], (float) blocktimexy[0], (float) blocktimexy[1], null);
            }
            // Shots left as stars for tens and circles for ones, so 23 becomes "**ooo"; past the
            // best the excess is shown as "+4", and 1 or 0 get a message.
            int restecoups = maxicola - scaure;
            String score;
            if (restecoups < 0) {
                score = "+" + -restecoups;
            } else if (restecoups > 1) {
                int dizaines = (int) Math.floor(restecoups / 10.0);
                int unites = restecoups - dizaines * 10;
                score = "";
                for (int i = 0; i < dizaines; i++) {
                    score = score + "*";
                }
                for (int i = 0; i < unites; i++) {
                    score = score + "o";
                }
            } else {
                score = restecoups == 1 ? "plus qu'un coup !" : "c'est le meilleur score";
            }
            c.drawText(score, (float) xcp, 30f, nopainttext);
        }

        public void surfaceCreated() {
            mParticleSystem.setRunning(true);
            mParticleSystem.start();
        }

        /**
         * Stops the physics thread, waiting for it to end even if interrupted, and then recycles
         * the bitmaps; the tiles are recycled only while nwaow is above 0.
         */
        public void surfaceDestroyed() {
            mParticleSystem.setRunning(false);
            boolean retry = true;
            while (retry) {
                try {
                    mParticleSystem.join();
                    retry = false;
                } catch (InterruptedException e) {
                }
            }
            ballbitmap.recycle();
            ballselectbitmap.recycle();
            mWood.recycle();
            debutbits[0].recycle();
            debutbits[1].recycle();
            debutbits[2].recycle();
            if (nwaow > 0) {
                for (int i = 0; i < parterre.length; i++) {
                    parterre[i].recycle();
                }
                for (int i = 0; i < pasterre.length; i++) {
                    pasterre[i].recycle();
                }
            }
        }

        /**
         * Chooses what to draw from the two flags; once both are false it paints black and
         * releases the resources.
         */
        @Override
        public void onDraw(Canvas c) {
            if (isrunning && !isreallyrunning) {
                drawinitial(c);
            } else if (isrunning && isreallyrunning) {
                // Paints the tile events the physics thread has flagged onto the board, then
                // clears each flag so it is painted only once.
                if (nwaow > 0) {
                    for (int i = 0; i < nombre; i++) {
                        int length = decoupage[i].length;
                        if (evene[i][1]) {
                            for (int j = 0; j < length; j++) {
                                int piece = decoupage[i][j];
                                canv.drawBitmap(parterre[piece], (float) pose[piece][0], (float) pose[piece][1], null);
                            }
                            evene[i][1] = false;
                        }
                        if (evene[i][0]) {
                            for (int j = 0; j < length; j++) {
                                int piece = decoupage[i][j];
                                canv.drawBitmap(pasterre[piece], (float) pose[piece][0], (float) pose[piece][1], null);
                            }
                            evene[i][0] = false;
                        }
                    }
                }
                drawupdate(c);
            } else if (!isrunning && !isreallyrunning) {
                drawblack(c);
                surfaceDestroyed();
            }
            // Asks for the next frame right away, so drawing runs continuously.
            invalidate();
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }


    class ParticleSystem extends Thread {

        private boolean _run = false;
        double increment, calala,calala2, xdd, ydd, ecart;
        int  cadureunpeu;

        public void setRunning(boolean run) {
            _run = run;
        }


        /**
         * Puts ball 0 at the top centre, three diameters down, and stacks the rest in hexagonally
         * packed rows of 2, 3, 4 and so on, each row shifted left by half a diameter; 6 balls give
         * rows of 1, 2 and 3.
         */
        public void placedepart(){
            double ballo=sBallDiameter*1.01f;
            double[] depart={mHoriz2/2, ballo*3};
            mBalls[0].mPosX=depart[0];
            mBalls[0].mPosY=depart[1];

            int obliscan=nombre;
            int iter=1;
            while(obliscan>0) {
                obliscan-=iter;
                iter++;
            }
            depart[1]+=Math.sqrt(3)*ballo/2;
            depart[0]-=ballo/2;
            int scanx=0;
            int iter2=1;
            int obliver=2;
            for (int s=1;s<nombre;s++) {
                mBalls[s].mPosX=depart[0]+ballo*scanx;
                mBalls[s].mPosY=depart[1];
                scanx++;
                if (scanx==obliver) {
                    obliver=iter2+2;
                    iter2++;
                    scanx=0;
                    depart[1]+=Math.sqrt(3)*ballo/2;
                    depart[0]-=ballo/2;
                }
            }

        }

        private int cptenbreplaces=0;


        /**
         * Copies row by row; each destination row must be at least as long as its source row.
         */
        public void multiArrayCopy(double[][] arrayToCopy, double[][] arrayTo) {
            for (int i = 0; i < arrayToCopy.length; i++) {
                System.arraycopy(arrayToCopy[i],0,arrayTo[i],0,arrayToCopy[i].length);
            }
        }


        /**
         * Waits for isrunning, places the balls, runs collisions only during the initial phase,
         * then runs the full step until play ends.
         */
        @Override
        public void run() {
            while (! isrunning) {
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            this.placedepart();

            while (isrunning && !isreallyrunning) {
                try {
                    Thread.sleep((long)tempscalcul);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                this.update();
            }

            // The bumper image starts centred on the board, and each event step moves it by
            // increment.
            this.ecart=(float)debutbits[2].getWidth()*.5f;
            this.xdd=((float)largeur*0.5f)-ecart;
            this.ydd=((float)hauteur*0.5f)-ecart;
            increment=xdd/glurp;
            blocktimexy[0]=xdd;
            blocktimexy[1]=ydd;
            cadureunpeu=0;
            calala=0;
            calala2=0;



            // Step order: move, resolve ball and border contacts, walls, holes and bumpers, and
            // finally the pending shot.
            while (isreallyrunning) {
                try {
                    Thread.sleep((long)tempscalcul);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                this.updatepositions();
                this.update();
                this.verifmurs2();
                this.pieges();
                this.ejection();
            }
            onStop();
        }

        private void updatepositions(){
            for(int i=0; i< nombre && isreallyrunning; i++) {
                updatePositions(i);
            }
        }


        /**
         * Handles holes and bumpers for each ball, moves the selection when a ball is captured,
         * and ends the game after 150 steps in a row with every ball in a hole.
         */
        private void pieges() {
            // on the way, retrieves the id of the golden ball
            int nombreinter=nombre;
            for(int i=0; i< nombre && isreallyrunning; i++) {
                Particle currente=mBalls[i];
                double posxcur=currente.mPosX;
                double posycur=currente.mPosY;
                double vitxcur=currente.mVitX;
                double vitycur=currente.mVitY;
                boolean placee=false;
                // Fine cell under the ball's centre; a cell outside the grid is ignored.
                int posauxcol=(int)Math.floor(colonnes * posxcur / mHoriz2 );
                int posauxligne=(int)Math.floor(lignes * posycur / mVert2);
                int posaux=posauxcol+ posauxligne * colonnes;

                if (posaux>= 0 && posaux < maxiconvers ) {
                    double piespeed=attir;
                    switch(conversion[posaux]) {
                        case 1:
                            double newposx=pointx[posaux];
                            double newposy=pointy[posaux];
                            if (newposx!=5000.0f) {
                                newposy=pointy[posaux];
                                if (newposx!=5000.0f ) {
                                    newposy=pointy[posaux];
                                    double dirx=newposx-posxcur;
                                    double diry=newposy-posycur;
                                    double dist=Math.sqrt(dirx*dirx+diry*diry);
                                    double ang=currente.mAng;
                                    double ang2;
                                    // Inside the pull radius the friction switches to limaccel for
                                    // this step. Away from the centre the ball gets an impulse
                                    // toward the hole of bums*sin((ang+ang2)/2), with ang2 from
                                    // ballz.atanderivgauss.
                                    if(dist<piespeed) {
                                        currente.moneminus=limaccel;
                                        if (dist>quatredixieme) {
                                            ang2 = ballz.atanderivgauss(-1,dist,piespeed);
                                            double summ,arcc;
                                            arcc=ang+ang2;
                                            summ=Math.sin(arcc/2);
                                            double impulse=bums*summ;
                                            currente.mdVitX+=dirx*impulse/dist;
                                            currente.mdVitY+=diry*impulse/dist;
                                        } else {
                                            // At the centre and slow on both axes, the ball is
                                            // snapped to the centre, stopped and counted as
                                            // placed.
                                            if (Math.abs(vitxcur)<troisdixieme && Math.abs(vitycur)<troisdixieme){
                                                nombreinter--;
                                                mBalls[cellecila].defautcouleur();
                                                // The selection moves to the first ball that was not
                                                // placed at the end of the previous step.
                                                for (int s=0;s<nombre;s++) {
                                                    if (!mBalls[s].plassee) {
                                                        cellecila=s;
                                                        mBalls[cellecila].changecouleur();
                                                        break;
                                                    }
                                                }
                                                placee=true;
                                                ang2=0;
                                                posxcur=newposx;
                                                posycur=newposy;
                                                vitxcur=0;
                                                vitycur=0;
                                            } else {
                                                ang2=0;
                                            }

                                        }
                                    } else {
                                        ang2=0;
                                    }
                                    currente.mOlAng=ang;
                                    currente.mAng=ang2;
                                }
                            }
                            break;
                        // Entering a bumper's square range starts an event only on the first
                        // count, and cadureunpeu keeps rising while the ball stays there.
                        case 2:
                            double field=multiple;
                            newposx=murpx[posaux];
                            if (newposx!=5000.0f ) {
                                newposy=murpy[posaux];
                                if (Math.abs(posxcur-newposx)<field && Math.abs(posycur-newposy)<field) {
                                    cadureunpeu++;
                                    if (cadureunpeu==1) {
                                        if (vitxcur==0 && vitycur==0 ) {
                                            vitxcur=0.004f;
                                        }
                                        // For example, a speed of (3,-1) adds 8 to areduire and
                                        // becomes (6,-2); limitercela then brakes it over the
                                        // following steps.
                                        areduire+=(Math.abs(vitxcur)+Math.abs(vitycur))*2;
                                        vitxcur*=2;
                                        vitycur*=2;
                                        blocktimexy[0]=xdd;
                                        blocktimexy[1]=ydd;
                                        // Each drift component is -0.1, 0 or 0.1 times mulipli,
                                        // divided by glurp.
                                        calala=(Math.floor(Math.random()*3)/10-.1)*mulipli;
                                        calala2=(Math.floor(Math.random()*3)/10-.1)*mulipli;
                                        calala/=glurp;
                                        calala2/=glurp;
                                    }
                                }
                            }
                            break;
                    }
                }
                currente.mPosX=posxcur;
                currente.mPosY=posycur;
                currente.mVitX=vitxcur;
                currente.mVitY=vitycur;
                // A change in placed state asks onDraw to paint the picture tiles on entry or the
                // plain tiles on exit, and every exit is counted in scorr.
                if (nwaow>0) {
                    if (currente.plassee!=placee){
                        if (placee){
                            evene[i][1]=true;

                        } else {
                            evene[i][0]=true;
                            scorr++;
                        }
                    }
                }
                currente.plassee=placee;
            }

            // The event lasts until the counter reaches glurp: the inclination drifts and the
            // image moves by one increment each step.
            if (cadureunpeu>0){
                if (cadureunpeu<(int)glurp) {
                    bbx= bbx + calala;
                    bby= bby + calala2;
                    blocktimexy[0]-=increment*Math.signum(calala);
                    blocktimexy[1]+=increment*Math.signum(calala2);
                    evenement=true;
                    cadureunpeu++;
                } else {
                    cadureunpeu=0;
                    evenement=false;
                }
            }

            // With a step sleep of tempscalcul milliseconds, the 150 steps last at least 150 such
            // sleeps.
            if (nombreinter==0){
                cptenbreplaces++;
                if (cptenbreplaces == 150) {
                    cestfini();
                }
            }else {
                cptenbreplaces=0;
            }

        }

        /**
         * Turns a finished drag into a push on the selected ball and counts it as a shot; a drag
         * whose line misses the aiming circle is dropped without counting.
         */
        private void ejection(){
            if (touche2[0]!=-1.0){
                if (isreallyrunning){
                    drawschlang[0]=touche[0];
                    drawschlang[1]=touche[1];
                    drawschlang[2]=touche2[0];
                    drawschlang[3]=touche2[1];

                    double ax=touche[0];
                    double ay=touche[1];
                    double bx=touche2[0];
                    double by=touche2[1];
                    // Drag in pixels times ballibump gives the shot vector.
                    double tx=(bx-ax)*ballibump;
                    double ty=(by-ay)*ballibump;
                    int clilaz=cellecila;
                    Particle currente=mBalls[clilaz];
                    double xo=currente.mPosX;
                    double yo=currente.mPosY;

                    // Point where the drag line meets the circle of radius sBallDiameter*aide
                    // around the ball.
                    double[] mm=secante(xo, yo, ax, ay, tx, ty);
                    if (mm!=null){
                        // Keeps only the part of the shot that lies along the line from the ball
                        // centre through the contact point; if that fails, the whole shot vector
                        // is used.
                        double [] mm2=spheresecante(xo,yo,mm[0],mm[1],tx,ty);
                        if (mm2!=null){
                            double[]  vrec=new double[]{mm2[0]-mm[0],mm2[1]-mm[1]};
                            currente.mVitX+=vrec[0];
                            currente.mVitY+=vrec[1];
                            scaure++;
                        } else {
                            currente.mVitX+=tx;
                            currente.mVitY+=ty;
                            scaure++;
                        }
                    }
                    // Clearing touche2 makes each release fire only once.
                    touche2[0]=-1;
                    drawschlang[2]=-1;
                }
            }
        }

        private void updatePositions(int baballe) {
            mBalls[baballe].computePhysics();
        }

        /**
         * Intersects the line through (ax,ay) with direction (tx,ty) and the circle of radius
         * sBallDiameter*aide around (ox,oy), returning the intersection nearer to (ax,ay), or null
         * when there is none.
         */
        private double[] secante(double ox, double oy, double ax, double ay, double tx, double ty){
           double x2;
           double y2;
            // A vertical line x=ax gives y²-2oy·y+(ax-ox)²+oy²-r²=0.
            if (tx==0) {
                double truc=-2*oy;
                double truc2=ax*ax+oy*oy+ox*ox- 2*ax*ox-sBallDiameter2*aide*aide;
                double truc3=truc*truc-4*truc2;
                if (truc3<0) {
                    return null;
                }
                if (truc3==0) {
                    y2=(-truc)/2;
                    x2=ax;
                    // les x2 peuvent concerner une ou deux intersections
                    // l'une étant inférieure à y et l'autre supérieure ...
                    // sauf si c'est égal, auquel cas c'est une interaction encastrée !

                } else {
                    truc3=Math.sqrt(truc3);
                    double sec1=(-truc-truc3)/2;
                    double sec2=(-truc+truc3)/2;
                    double eucarmoins=(ay-sec1)*(ay-sec1);
                    double eucarplus=(ay-sec2)*(ay-sec2);
                    x2=ax;
                    if (eucarmoins<eucarplus) {
                        y2=sec1;
                    } else {
                        y2=sec2;
                    }
                }
            } else {
                // Substituting y=alpha*x+beta gives
                // (1+alpha²)x²+(2·alpha·beta-2·alpha·oy-2ox)x+(ox²+oy²-r²+beta²-2oy·beta)=0.
                double alpha=ty/tx;
                double beta=ay-alpha*ax;

                double truc=alpha*alpha+1;
                double truc2=alpha*2*beta-2*alpha*oy- 2*ox;
                double truc3=ox*ox+oy*oy-sBallDiameter2*aide*aide+beta*beta-oy*2*beta;
                double truc4=truc2*truc2-4*truc*truc3;
                double sec1, sec2;
                if (truc4<0) {
                    return null;
                }
                if (truc4==0) {
                    sec1=-truc2/(2*truc);
                    x2=sec1;
                    y2=alpha*x2+beta;
                } else {
                    truc4=Math.sqrt(truc4);
                    sec1=(-truc2-truc4)/(2*truc);
                    sec2=(-truc2+truc4)/(2*truc);
                    x2=sec1;
                    y2=alpha*sec1+beta;
                    double xa=sec2;
                    double ya=alpha*sec2+beta;
                    double eucarmoins=(ax-sec1)*(ax-sec1)+(ay-y2)*(ay-y2);
                    double eucarplus=(ax-sec2)*(ax-sec2)+(ay-ya)*(ay-ya);
                    if (eucarmoins<eucarplus) {
                    } else {
                        x2=sec2;
                        y2=ya;
                    }
                }
            }
            double []retourx= {x2,y2};
            // A result with a coordinate exactly 0 is treated as a miss.
            if (retourx[0]==0 || retourx[1]==0) {
                return null;
            }
            return retourx;
        }


        /**
         * Finds P on the line through the ball centre and contact point M such that
         * |PM|²+|PN|²=|t|², with N=M+t, which makes P the foot of the perpendicular from N. For
         * example O=(0,0), M=(10,0) and t=(3,4) give roots 10 and 13, so P=(13,0).
         */
        private double[] spheresecante(double ox, double oy,double ax, double ay, double tx, double ty){
            double x2, y2;
            double x22=ax+tx;
            double y22=ay+ty;
            if (ax==ox) {
                double truc=-2*ay;
                double truc2=ax-x22;
                double truc3=ay*ay+truc2*truc2-tx*tx-ty*ty;

                double truc4=truc*truc-4*truc3;
                if (truc4<0) {
                    return null;
                }
                if (truc4==0) {
                    y2=(-truc)/2;
                    x2=ax;
                    // les x2 peuvent concerner une ou deux intersections
                    // l'une étant inférieure à y et l'autre supérieure ...
                    // sauf si c'est égal, auquel cas c'est une interaction encastrée !

                } else {
                    truc4=Math.sqrt(truc4);
                    double sec1=(-truc-truc4)/2;
                    double sec2=(-truc+truc4)/2;
                    // keep the root that is not the starting point
                    if (Math.abs(sec2-ay)<1e-3f) {
                        x2=ax;
                        y2=sec1;
                    } else if (Math.abs(sec1-ay)<1e-3f){
                        x2=ax;
                        y2=sec2;
                    } else {
                        return null;
                    }
                }
            } else {
                // In the general case the line is y=alpha*x+beta through O and M, which leads to a
                // quadratic in x.
                double alpha=(ay-oy)/(ax-ox);
                double beta=ay-alpha*ax;

                double truc=2*alpha*alpha+2;
                double truc2=2*alpha*beta-alpha*ay-alpha*y22-ax-x22;
                truc2*=2;
                double truc3=(ay-beta)*(ay-beta)+(y22-beta)*(y22-beta)+ax*ax+x22*x22-tx*tx-ty*ty;

                double truc4=truc2*truc2-4*truc*truc3;
                double sec1, sec2;
                if (truc4<0) {
                    return null;
                }
                if (truc4==0) {
                    x2=-truc2/(2*truc);
                    y2=alpha*x2+beta;
                } else {
                    truc4=Math.sqrt(truc4);
                    sec1=(-truc2-truc4)/(2*truc);
                    sec2=(-truc2+truc4)/(2*truc);
                    x2=sec1;
                    y2=(alpha)*x2+beta;
                    // keep the root that is not the starting point
                    if (Math.abs(sec2-ax)<1e-3f) {
                        x2=sec1;
                        y2=alpha*x2+beta;
                    } else if (Math.abs(sec1-ax)<1e-3f){
                        x2=sec2;
                        y2=alpha*x2+beta;
                    } else {
                        return null;
                    }
                }
            }
            double []retourx={x2,y2};
            return retourx;
        }



        // How to handle 'collision' between 2 balls
        public void update() {
            // Checks every pair once. The contact distance is the diameter scaled by the cosine of
            // the pair's mean hole angle, so a ball sinking into a hole lets others come closer;
            // each ball is clamped to the borders after its pairs.
            int mNUM_PARTICLES=nombre;
            for(int p = 0; p <mNUM_PARTICLES; ++p) {
                Particle p1 = mBalls[p];

                for(int q = p + 1; q <mNUM_PARTICLES; ++q) {
                    Particle p2 = mBalls[q];
                    double deltax=p2.mPosX-p1.mPosX;
                    double deltay=p2.mPosY-p1.mPosY;
                    double vanfl=(p2.mAng+p1.mAng)/2;
                    double roq=Math.cos(vanfl)*Math.cos(vanfl)*sBallDiameter2;
                    double distance = deltax*deltax+deltay*deltay;

                    if(distance < roq  )  {
                        double [] sceptre={p1.mPosX,p1.mPosY,p2.mPosX,p2.mPosY,p1.mVitX,p1.mVitY,p2.mVitX,p2.mVitY,p1.mAccelX,p1.mAccelY,p2.mAccelX,p2.mAccelY};


                        // Each ball's last friction, doubled, is passed to ballz.collision, whose
                        // non-null result replaces both positions and velocities.
                        double a2=2*p1.mLastoneminus; //facteur perte vitesse
                        double b1=2*p2.mLastoneminus; //facteur perte vitesse
                        double[] sorties=ballz.collision(sBallDiameter,false,p2.mAng,b1,sceptre[2],sceptre[3],sceptre[6],sceptre[7],sceptre[10],sceptre[11],false,p1.mAng,a2,sceptre[0],sceptre[1],sceptre[4],sceptre[5],sceptre[8],sceptre[9]);
                        if (sorties!=null) {
                            p2.mPosX=sorties[0];
                            p2.mPosY=sorties[1];
                            p1.mPosX=sorties[2];
                            p1.mPosY=sorties[3];
                            p2.mVitX=sorties[4];
                            p2.mVitY=sorties[5];
                            p1.mVitX=sorties[6];
                            p1.mVitY=sorties[7];
                        }
                    }
                }
                // Finally, handle collisions with the bounds
                p1.resolveCollisionWithBounds();
            }
        }

        /**
         * For each ball, tests the two half-walls of its coarse cell, then their end points,
         * against the ball radius; the first one that reacts sets flag and the remaining tests are
         * skipped.
         */
        public void verifmurs2() {
            int i=0;
            int imax = nombre;// n balles!!!
            double rayon=sBallDiameter/2;
            int posauxcol, posauxligne, posaux;
            while (i < imax) {
                Particle p11=mBalls[i];
                double posxcur=p11.mPosX;
                double posycur=p11.mPosY;
                boolean flag=false;
                // Coarse cell of the ball's centre; positions outside the grid are ignored.
                posauxcol= (int) Math.floor((double) coco * posxcur / mHoriz2);
                posauxligne= (int) Math.floor((double) lili * posycur / mVert2);
                posaux=posauxcol+ posauxligne * coco;
                if (posaux >= 0 && posaux < maximur){
                    double xa=hvmur[posaux][0];
                    double ya=hvmur[posaux][1];
                    double xb=hvmur[posaux][2];
                    double yb=hvmur[posaux][3];
                    double xc=hvmur[posaux][4];
                    double yc=hvmur[posaux][5];
                    double vitx=p11.mVitX;
                    double vity=p11.mVitY;
                    // A segment counts only if both of its ends exist; ballz.hifisinrange gives
                    // the contact point and ballz.replassage the new position and velocity.
                    if (xa!=5000.0f && xb!=5000.0f) {
                        double []xyetattir=ballz.hifisinrange(xa,ya,xb,yb,posxcur,posycur,rayon);
                        if (xyetattir!=null) {
                            double [] etman=ballz.replassage(rayon, flag, posxcur, posycur, vitx, vity, true, xyetattir[0], xyetattir[1],  0, 0);
                            if (etman !=null) {
                                p11.mPosX=etman[0];
                                p11.mPosY=etman[1];
                                p11.mVitX=etman[4];
                                p11.mVitY=etman[5];
                                flag=true;
                            }
                        }
                    }
                    if (xb!=5000.0f && xc!=5000.0f && flag==false) {
                        double [] xyetattir=ballz.hifisinrange(xb,yb,xc,yc,posxcur,posycur,rayon);
                        if (xyetattir!=null) {
                            double [] etman=ballz.replassage(rayon, flag, posxcur, posycur, vitx, vity, true, xyetattir[0], xyetattir[1],  0, 0);
                            if (etman !=null) {
                                p11.mPosX=etman[0];
                                p11.mPosY=etman[1];
                                p11.mVitX=etman[4];
                                p11.mVitY=etman[5];
                                flag=true;
                            }
                        }
                    }
                    // End points are tested as single points within the radius.
                    if (xa!=5000.0f && flag==false) {
                        double dx=posxcur-xa;
                        double dy=posycur-ya;
                        if (dx*dx+dy*dy <= rayon*rayon){
                            double[] etman=ballz.replassage(rayon, flag, posxcur, posycur, vitx, vity, true,xa,ya, 0, 0);
                            if (etman!=null) {
                                p11.mPosX=etman[0];
                                p11.mPosY=etman[1];
                                p11.mVitX=etman[4];
                                p11.mVitY=etman[5];
                                flag=true;
                            }
                        }
                    }
                    if (xb!=5000.0f && flag==false) {
                        double dx=posxcur-xb;
                        double dy=posycur-yb;
                        if (dx*dx+dy*dy <= rayon*rayon ){
                            double[] etman=ballz.replassage(rayon,flag,posxcur,posycur,vitx,vity,true,xb,yb,0,0);
                            if (etman!=null) {
                                p11.mPosX=etman[0];
                                p11.mPosY=etman[1];
                                p11.mVitX=etman[4];
                                p11.mVitY=etman[5];
                                flag=true;
                            }
                        }
                    }
                    if (xc!=5000.0f && flag==false) {
                        double dx=posxcur-xc;
                        double dy=posycur-yc;
                        if (dx*dx+dy*dy <= rayon*rayon ){
                            double[] etman=ballz.replassage(rayon,flag,posxcur,posycur,vitx,vity,true,xc,yc,0,0);
                            if (etman!=null) {
                                p11.mPosX=etman[0];
                                p11.mPosY=etman[1];
                                p11.mVitX=etman[4];
                                p11.mVitY=etman[5];
                                flag=true;
                            }
                        }
                    }
                }
                i++;
            }
        }


        /**
         * Clearing both flags ends the physics loop and makes onDraw paint black and release the
         * bitmaps; after saving the score, the activity is asked to go back to the browser.
         */
        public void cestfini(){
            isrunning=false;
            isreallyrunning=false;
            if (nwaow>0) {
                nwaow=0;
            }
            nwaow=0;


            int colonnesfin=coco,lignesfin=lili;
            double completenessfin=completeness;
            int nombrefin=nombre;
            int scaurefin=scaure;
            int nbumsfin=nbums;
            // Fewer shots than the best so far become the best, under the key it was read from.
            int coco3fin=(int)Math.ceil((double)colonnesfin*(double)lignesfin*completenessfin);
            if (scaurefin<maxicola) model.preferences.edit().putInt(nombrefin+"bou"+nbumsfin+"nce"+coco3fin, scaurefin).commit();

            // The receiver gets the goal "startbrowser" and this fragment's index.
            Intent intent = new Intent();
            intent.setAction("la.daube.photochiotte.broadcast");
            intent.putExtra("goal","startbrowser");
            intent.putExtra("id",myid);
            LocalBroadcastManager.getInstance(model.activitycontext).sendBroadcast(intent);


        }
    }


    class Particle {

        /**
         * Position, velocity and acceleration are in pixels and seconds; mdVitX and mdVitY collect
         * the impulses of one step.
         */
        private volatile double mPosX;
        private volatile double mPosY;
        private double olang=0;
        private double ang=0;
        private volatile double mOlAng=0;
        /**
         * Angle set by a hole's pull; its cosine slows movement and shortens the collision
         * distance.
         */
        private volatile double mAng=0;
        private volatile double mVitX=0;
        private volatile double mVitY=0;
        private volatile double mAccelX=0;
        private volatile double mAccelY=0;
        private volatile double mdVitX=0;
        private volatile double mdVitY=0;
        private volatile int couleuris=0;
        /**
         * Friction for the next step; pieges may replace it for one step, and mLastoneminus keeps
         * the value last used.
         */
        private volatile double moneminus=sFriction;
        private volatile double mLastoneminus=sFriction;
        private volatile boolean plassee=false;
        /**
         * Time of the last step, so that each step moves by the real time that has passed.
         */
        private volatile long mLastT=System.nanoTime();

        Particle() {
            this.couleuris=0;
        }


        public void defautcouleur(){
            this.couleuris=0;
        }
        public void changecouleur(){
            this.couleuris=1;
        }

        /**
         * One integration step: braking from a bumper, attractor impulses, friction and
         * acceleration on the velocity, then a position move scaled by the angle terms.
         */
        public void computePhysics() {
            this.limitercela();
            final long currentTime = System.nanoTime();
            // Nanoseconds turned into seconds; the float constant is close to 1e-9.
            final double delta = ( (double) 0.000000001f) * (currentTime - mLastT)  ;
            mLastT = currentTime;
            olang=ang;
            ang=0;
            // Each attractor within its radius, and not almost on top of the ball, pushes along
            // the unit direction with bumsh*sin(ang); ang keeps the last attractor's value.
            for(int j=0; j < nbums; j++) {
                double newposx=electrique[j][0];
                double newposy=electrique[j][1];
                double dirx=newposx-mPosX;
                double diry=newposy-mPosY;
                double dist=Math.sqrt(dirx*dirx+diry*diry);
                if(dist<electrique[j][2] && dist>cinqdixmillieme ) {
                    ang = ballz.atanderivgauss(1, dist, electrique[j][2]);
                    double summ;
                    summ=bumsh*Math.sin(ang);
                    double impulse=summ;
                    mdVitX += dirx * impulse / dist;
                    mdVitY += diry * impulse / dist;

                }
            }

            mLastoneminus=moneminus;
            mAccelX=mdVitX;
            mAccelY=mdVitY;
            // Velocity loses 2*friction*delta of itself and gains half of the acceleration times
            // delta: 100 px/s with friction 0.02 and delta 0.01 becomes 99.96, a move of about 1
            // pixel.
            final double ttx=mVitX*2.0f*moneminus*delta;
            final double tty=mVitY*2.0f*moneminus*delta;

            double tx=mVitX-ttx+mAccelX*(0.5f)*delta;
            double ty=mVitY-tty+mAccelY*(0.5f)*delta;

            final double summm=Math.cos(ang)*Math.cos(mAng);
            mPosX += summm * (tx) * delta;
            mPosY += summm * (ty) * delta;

            mVitX=tx;
            mVitY=ty;
            // Impulses apply to one step only, and friction returns to its normal value.
            mdVitX=0;
            mdVitY=0;
            moneminus=sFriction;
        }

        /**
         * While the budget lasts, removes 1/2000 of the velocity on each step and takes the same
         * amount off the budget; (4,0) loses 0.002.
         */
        public void limitercela(){
            if (areduire>0){

                double coeff=2000;
                double tx=mVitX/coeff;
                double ty=mVitY/coeff;
                areduire-=Math.abs(tx)+Math.abs(ty);
                mVitX-=tx;
                mVitY-=ty;
            }
        }

        public void limitercela2(){
            double val1=limaccel*2;
            double val2=limaccel*2;
            double tx=mVitX;
            double ty=mVitY;
            if (areduire>0){
                if (tx>val1){
                    double areduire2=Math.abs(mVitX-val1);
                    mVitX=val1;
                    areduire-=areduire2;
                }else if (tx<-val1){
                    double areduire2=Math.abs(mVitX-val1);
                    mVitX=-val1;
                    areduire-=areduire2;
                }
                if (ty>val2){
                    double areduire2=Math.abs(mVitY-val1);
                    mVitY=val2;
                    areduire-=areduire2;
                }else if (ty<-val2){
                    double areduire2=Math.abs(mVitY-val1);
                    mVitY=-val2;
                    areduire-=areduire2;
                }

            }
        }

        /**
         * Puts the ball on the limit and reverses the velocity along that axis only.
         */
        public void correction(boolean type, double x2){
            if (type){
                this.mPosX= x2;
                this.mVitX=-this.mVitX;
            } else {
                this.mPosY= x2;
                this.mVitY=-this.mVitY;
            }
        }

        /**
         * A centre may go up to half a diameter beyond each edge: a width of 480 with a 12.6-pixel
         * ball allows -6.3 to 486.3.
         */
        public void resolveCollisionWithBounds() {
            double deltarayon=sBallDiameter*1;
            final double xmax = mHoriz2 + deltarayon/2;
            final double ymax = mVert2 + deltarayon/2;
            final double x = mPosX;
            final double y = mPosY;
            if (x > xmax) {
                correction(true, xmax);
            } else if (x < -deltarayon/2) {
                correction(true, -deltarayon/2);
            }
            if (y > ymax) {
                correction(false,ymax);
            } else if (y < -deltarayon/2) {
                correction(false,-deltarayon/2);
            }
        }
    }
}

/*
 * Runs a tilt game over a picture from the Surf cache: balls roll under accelerometer tilt across
 * a randomly tinted board scattered with holes, two kinds of bumpers and jittered wall segments
 * that follow random walks, and a ball resting in a hole uncovers its share of the picture.
 * onCreateView reads the tuning preferences and creates the balls, then demarrage builds every
 * bitmap and calls onsizechanged, which places holes and bumpers on a fine grid, turns walks over
 * a coarse grid into walls and lets traitementimage cut the picture into pieces. SimulationView
 * plays a short intro on one thread while ParticleSystem moves the balls on another; they share
 * the volatile isrunning and isreallyrunning flags, the per-ball evene requests and the mWood
 * canvas. When every ball has stayed in a hole for 500 physics steps, or the fragment is
 * destroyed, both flags drop, the physics thread ends and the view releases its bitmaps; a
 * finished game also broadcasts a request to return to the browser.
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
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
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
 * Fragment arguments supply myid and cefichier; everything else is built in onCreateView and then
 * shared with the intro thread, the physics thread and the view.
 */
public class FragmentGameTilt extends Fragment {
    
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Index of this fragment's entry in model.surf, also sent in the final broadcast; -1 when no
     * argument sets it.
     */
    public int myid=-1;
    private static final String TAG = "YYYfg5";
    /**
     * Serves both as the per-axis speed cap in limitercela and as the range of the random friction
     * each Particle draws.
     */
    private final double sFriction=0.1f;
    /**
     * Ball diameter in metres; onCreateView replaces it with preference 5param10, and attir,
     * multiple, the wall radius and the ball sprite size are all scaled from it.
     */
    private double sBallDiameter = 0.002f;
    /**
     * Squared diameter, set once the diameter is read, so update can compare squared distances
     * without a square root.
     */
    private double sBallDiameter2;private double field=0.025f;
    /**
     * All overwritten in onCreateView: incertitude is the relative jitter of wall points, glurp
     * the length in physics steps of a paf2 tilt, multiple the half width of a bumper's hit box,
     * attir a hole's capture radius, mulipli the size of a paf2 tilt, limaccel the friction used
     * while inside a hole, decalache the base friction and bums the pull toward a hole; msx and
     * msy keep the raw accelerometer reading.
     */
    private double incertitude=0.06f,glurp,multiple,attir,mulipli,limaccel,decalache,
            ballibump,bums,msx=0.,msy=0.;
    /**
     * Field size in metres (pixels divided by pixels per metre) and the pixels-per-metre scales
     * that demarrage derives from the screen dpi.
     */
    private double mHoriz2,mVert2,mMetersToPixelsX,mMetersToPixelsY;
    /**
     * Half the field minus half a ball on each axis; resolveCollisionWithBounds widens it by three
     * quarters of a ball.
     */
    private double mHorizontalBound;
    private double mVerticalBound;
    // picks a random free cell, avoiding the border and the centre of the field
    public double[] changecoordonnees2(final int lign, final int colonn, final int limitem, final int limitec){
        // lign is the row count and colonn the column count; scatterize and its copy are indexed
        // [column][row], so i runs over columns and j over rows.
        final double xs=lign/2.;
        final double ys=colonn/2.;
        // The blocked centre spans limitec cells each side of the middle, rounded outward: for
        // lign 32, colonn 16 and limitec 1 it covers rows 15 to 17 and columns 7 to 9.
        final double x7=Math.floor(xs-limitec);
        final double y7=Math.floor(ys-limitec);
        final double x8=Math.ceil(xs+limitec);
        final double y8=Math.ceil(ys+limitec);
        final int limia=(int)x7;
        final int limiz=(int)x8;
        final int limia2=(int)y7;
        final int limiz2=(int)y8;double xc,yc;
        // Border and centre marks go on a copy, so only the chosen cell is recorded in scatterize
        // and later calls never return a cell already holding a hole or bumper.
        boolean[][] scatterize2=new boolean[colonn][lign];
        for(int i=0;i<colonn;i++){for(int j=0;j<lign;j++){scatterize2[i][j]=scatterize[i][j];}}
        for(int i=0;i<colonn;i++){for(int j=0;j<lign;j++){
            if(j<limitem || j>lign-1-limitem || i<limitem || i>colonn-1-limitem){
                scatterize2[i][j]=true;
            }
            else {
                if(limia<=j && j<=limiz && limia2<=i && i<=limiz2){scatterize2[i][j]=true;}
                }
            }
        }
        // Draws cells until it hits an unmarked one, so it only returns while at least one cell
        // outside the border, the centre and earlier picks is still free.
        xc = Math.floor(Math.random() * colonn); yc = Math.floor(Math.random() * lign);
        while(scatterize2[(int)xc][(int)yc]){
            xc = Math.floor(Math.random() * colonn); yc = Math.floor(Math.random() * lign);
            }
        scatterize[(int)xc][(int)yc]=true;
        // Returns the cell centre as fractions of the field, x from the column and y from the row
        // counted from the top: column 3 of 16 gives (3+.5)/16 = 0.21875.
        return new double[]{(1./colonn)*(xc+.5),(1./lign)*(yc+.5)};
        }
    /**
     * One row per coarse cell, indexed x + y*coco: [0,1] start of the incoming half segment, [2,3]
     * the cell's own point, [4,5] end of the outgoing half segment, all in metres about the field
     * centre with y up; 5000 marks an absent point.
     */
    private double[][] hvmur;
    private int colonnes,lignes;
    /**
     * Coarse grid of the walks and walls, set from model.gamecolumns and model.gamelines; the hole
     * and bumper grid has twice as many cells on each axis.
     */
    private int coco,lili;
    private boolean[][] scatterize;
    /**
     * chemin holds the cells of all walks back to back as {column,row}; random is Gallery.rand and
     * must be assigned before demarrage, because the walks draw from it.
     */
    private int[][] chemin;private Random random;
    /**
     * Counts of balls, paf2 bumpers and paf bumpers, and the coarse cell count that bounds lookups
     * in hvmur.
     */
    private int nombre,nombrep,nombrem,maximur;

    // builds the wall segments along the path, each with a small random offset
    public void dessingrille2(final int li,final int co,final int w, final int h, final double mHoriz, final double mVert){
        // dw and dh are the size of one coarse cell in metres; limz is the column count and limx
        // the row count.
        final double ax=mHoriz/2.;final double ay=mVert/2.;final int limz=co;final int limx=li;
        final double dw=mHoriz/limz;
        final double dh=mVert/limx;
        maximur=limx*limz;hvmur=new double[maximur][6];
        // Every point starts at 5000, so cells the walks never join keep no wall and are skipped
        // when drawing and colliding.
        for(int i=0;i<maximur;i++){for(int j=0;j<6;j++){hvmur[i][j]=5000.;}}
        final int li1=chemin.length-1;
        double x4,y4,x5,x6,y5,y6;
        final Random rand=Gallery.rand;
        for(int i=0;i<li1;i++){
            final int[] c1=chemin[i];
            final int x1=c1[0];final int y1=c1[1];
            final int[] c2=chemin[i+1];
            final int x2=c2[0];final int y2=c2[1];
            // Each coordinate is scaled by a factor in [1-incertitude/2, 1+incertitude/2): with
            // incertitude 0.06 a point ends between 0.97 and 1.03 of its distance from the centre
            // on that axis.
            x4=rand.nextFloat()*incertitude-(incertitude/2.)+1.;
            y4=rand.nextFloat()*incertitude-(incertitude/2.)+1.;
            // Cell centres in metres with the origin at the field centre and y pointing up, so row
            // 0 lies at the top: with 8 columns, column 0 sits at 0.5*dw - mHoriz/2.
            x5=(x1+.5)*dw-ax;y5=-(y1+.5)*dh+ay;
            x6=(x2+.5)*dw-ax;
            // Row-major index of each cell, matching the lookup in verifmurs2.
            final int yy1=y1*limz+x1;
            final int xx2=x2+limz*y2;
            y6=-(y2+.5)*dh+ay;
            // Only touching cells are joined; the step from the end of one walk to the start of
            // the next is skipped unless those two cells happen to touch.
            if(Math.abs(x2-x1)<=1 && Math.abs(y2-y1)<=1){
                // The current cell gets its jittered point and the midpoint toward the next cell,
                // and the next cell starts from that same midpoint, so the half segments meet
                // without a gap; the next cell's point is written unjittered and overwritten when
                // it becomes the current cell, so only the last cell of a walk keeps its exact
                // centre.
                hvmur[yy1][2]=x5*x4;hvmur[yy1][3]=y5*y4;
                hvmur[yy1][4]=(x5+x6)/2.;hvmur[yy1][5]=(y5+y6)/2.;
                hvmur[xx2][0]=hvmur[yy1][4];hvmur[xx2][1]=hvmur[yy1][5];
                hvmur[xx2][2]=x6;hvmur[xx2][3]=y6;
            }
            }
    }
    /**
     * Positions in metres of paf bumpers (murx, mury), paf2 bumpers (murpx, murpy) and holes
     * (pointx, pointy), indexed by fine cell, with 5000 where the cell holds none.
     */
    private double[] murx,mury,murpx,murpy;
    private double[] pointx,pointy;
    /**
     * The arrays ending in i hold the same items' pixel positions; conversion gives each fine
     * cell's content (-1 empty, 0 paf bumper, 1 hole, 2 paf2 bumper), and avamur, avapif and
     * avatrou list each item's fine cell.
     */
    private int[] murxi,muryi,murpxi,murpyi,pointxi,pointyi,conversion,avamur,avapif,avatrou;
    /**
     * libre marks coarse cells not yet entered by a walk, indexed x + y*coco; maxiconvers is the
     * fine cell count that bounds lookups in conversion.
     */
    private volatile boolean[] libre; private int maxiconvers;
    /**
     * dif1 is increased by each Particle built; prefcouleur and prefalpha paint the wall lines.
     */
    private int dif1=0,prefcouleur=Color.YELLOW,prefalpha=80;
    /**
     * supernw by supernh is the grid of picture pieces; scorr counts balls leaving a hole, scorr2
     * paf2 hits, and tempscalcul is the sleep in milliseconds before each physics step.
     */
    private int supernw=4,supernh=5,scorr=0,scorr2=0,tempsaffiche,tempscalcul;
    /**
     * For each ball, the indices of the picture pieces it uncovers while resting in a hole.
     */
    private int[][] decoupage;
    // chains random walks until 90% of the grid is covered
    public void dessain(){
        int[][] con;
        // The buffer has room for twice the grid; ii is the stop threshold, for example 128*9/10 =
        // 115 cells on an 8 by 16 grid.
        int[][] buffer=new int[(coco*lili)*2][2];
        int ii=(coco*lili)*9/10,uu,xc,yc,cc=0,rr;
        xc=0;yc=0;uu=1;
        while(uu==1){
            boolean xcyc=false;
            while(!xcyc){
                xc = (int) Math.floor(Math.random() * (coco)); yc = (int) Math.floor(Math.random() * (lili));
                // Retries until the drawn cell is free; walks stop once they hold 90% of the
                // cells, so free cells remain whenever a new start is needed.
                xcyc=libre[(yc*coco)+xc];
            }
            con=dessinchemin(lili,coco,xc,yc);rr=con.length;
            for(int j2=0;j2<rr;j2++){
                int cur=cc+j2;
                // Entries past the grid size are not copied; no cell is visited twice, so the
                // total stays within it.
                if(cur<(coco*lili)){
                    buffer[cc+j2][0]=con[j2][0];buffer[cc+j2][1]=con[j2][1];
                    }
                }
            cc+=rr;if(cc>=ii){uu=0;}
        }
        // chemin is trimmed to exactly cc entries for dessingrille2.
        chemin=new int[cc][2];
        for(int j2=0;j2<cc;j2++){chemin[j2][0]=buffer[j2][0];chemin[j2][1]=buffer[j2][1];}
    }
    /**
     * validecoord is filled by scan and read by dessinchemin straight after; coord lists the steps
     * +x, -y, -x, +y, the order in which choices are counted.
     */
    private boolean validecoord[]=new boolean[4];private final int[][] coord=new int[][]{{1,0},{0,-1},{-1,0},{0,1}};
    /**
     * Counts the free neighbours of (x,y) that lie inside the grid, cells being indexed x +
     * y*colonns.
     */
    public int nscan(int x,int y,int ligns,int colonns){int nbcoord=0,x1,y1;
        for(int j=0;j<4;j++){
            x1=coord[j][0]+x;y1=coord[j][1]+y;
            if(x1>=0 && x1<colonns && y1>=0 && y1<ligns && libre[x1+(y1*colonns)]){nbcoord++;}
        }return nbcoord;
    }
    // counts the allowed moves from (x,y) and flags them in validecoord
    public int scan(int x,int y,int ligns,int colonns){int nbcoord=-1;int min=5,max=-5;
        // nscanuniq holds each neighbour's onward exits (0 for blocked directions too); upleft
        // marks directions where the cells two and three steps away are inside the grid and free.
        int[] nscanuniq=new int[4];
        boolean[] upleft=new boolean[4];
        validecoord=new boolean[]{false,false,false,false};
        int x1,y1,x2,y2;
        for(int j=0;j<4;j++){
            x1=x+coord[j][0];y1=y+coord[j][1];
            if(x1>=0 && x1<colonns && y1>=0 && y1<ligns && libre[x1+(y1*colonns)]){
                // The current cell is already marked visited, so it never counts as an exit of its
                // neighbour.
                nscanuniq[j]=nbcoord=nscan(x1,y1,ligns,colonns);
                // A free neighbour with no onward exits is flagged at once as a dead end the walk
                // may step into.
                if(nbcoord==0) {validecoord[j]=true;}
                else{
                    // min is taken over neighbours with at least one exit and stays 5 when there
                    // are none.
                    if(nbcoord<min){min=nbcoord;}
                    if(nbcoord>max){max=nbcoord;}
                }
                }
            x2=x1+coord[j][0];y2=y1+coord[j][1];
            if(x2>=0 && x2<colonns && y2>=0 && y2<ligns && x1+coord[j][0]+coord[j][0]>=0 && x1+coord[j][0] +coord[j][0]<colonns && y1+coord[j][1]+coord[j][1]>=0 && y1+coord[j][1]+coord[j][1]<ligns
                    && libre[x2+(y2*colonns)] && libre[x1+coord[j][0] +coord[j][0]+((y1+coord[j][1]+coord[j][1])*colonns)]
                    ){upleft[j]=true;}
            }            
        int compt=0;
        // nbcoord stays -1 only when no neighbour is free; the method then returns 0 with every
        // flag cleared, which ends the walk.
        if(nbcoord>=0){
            compt=0;
            // First choice: neighbours with the fewest onward exits that also have free cells
            // straight beyond; dead-end flags set earlier survive this pass but are not counted in
            // compt.
            for(int j=0;j<4;j++){
                if(nscanuniq[j]==min){
                    if(validecoord[j]=upleft[j]){compt++;}
                    }
                }
            // If none has room ahead, every neighbour with the fewest exits is allowed: free
            // neighbours with 2, 1 and 1 exits and no room ahead give two flags and a return of 2.
            if(compt==0){
                for(int j=0;j<4;j++){if(nscanuniq[j]==min){validecoord[j]=true;compt++;}}
                if(compt==0){
                    for(int j=0;j<4;j++){
                        if(nscanuniq[j]>min){
                            if(validecoord[j]=upleft[j]){compt++;}
                        }
                    }
                    if(compt==0){
                        for(int j=0;j<4;j++){if(nscanuniq[j]>min){validecoord[j]=true;compt++;}}
                        }
                }
            }

            return compt;
        }
        else return 0;
    }
    // random walk through free cells; stops one step after a dead end
    public int[][] dessinchemin(final int ligns,final int colonns,int startx,int starty){
        int x,y,nb,choix;
        // Sized for a walk through every cell; only the filled prefix is returned.
        int[][] cheminint=new int[ligns*colonns][2];
        cheminint[0][0]=startx;cheminint[0][1]=starty;
        // The start is marked in the shared libre, so neither this walk nor a later one enters it
        // again.
        libre[startx+(starty*colonns)]=false;
        int nb2=-1;
        // Stops when the walk could cover the whole grid or once nb2 records its end.
        for(int comt=0;comt<(ligns*colonns)-1 && nb2==-1;comt++){
            x=cheminint[comt][0];y=cheminint[comt][1];
            // scan refreshes validecoord for this cell before a direction is picked.
            nb=scan(x,y,ligns,colonns);
            // choix picks the choix-th set flag in direction order. When nb is 0 the walk ends
            // with nb2 = comt+2, which keeps the current cell and the next slot. Choix 0 still
            // steps into the first flagged zero-exit neighbour if there is one; otherwise the
            // walk ends at comt+1, without the slot that was never filled.
            if(nb>0){choix=random.nextInt(nb);}else{nb2=comt+2;choix=0;}
            int nbrr=-1;boolean yyy=false;
            // nbrr counts flagged directions seen so far, and the step goes to the first direction
            // where it reaches choix.
            for(int rr=0;yyy==false && rr<4;rr++){
                if(validecoord[rr]){nbrr++;}
                if(nbrr==choix && yyy==false){
                    yyy=true;
                    int xn=x+coord[rr][0];
                    int yn=y+coord[rr][1];
                    cheminint[comt+1][0]=xn;
                    cheminint[comt+1][1]=yn;
                    // Marks the new cell visited so later scans and walks skip it.
                    libre[xn+(yn*colonns)]=false;
                }                
            }
            if(nb2!=-1 && yyy==false){nb2=comt+1;}
        }
        // Only the visited prefix of nb2 entries is returned, all of them when the walk filled
        // the grid.
        if(nb2==-1){nb2=ligns*colonns;}
        int[][] checkemminret=new int[nb2][2];
        for(int uu=0;uu<nb2;uu++){
            checkemminret[uu][0]=cheminint[uu][0];checkemminret[uu][1]=cheminint[uu][1];
        }
        return checkemminret;
    }
    private SensorManager mSensorManager;
    /**
     * Tilt with the offsets added, written by the sensor callback and read by the physics thread.
     */
    private volatile double mSensorX,mSensorY;
    private Paint paint,ppa;
    private Canvas canv;
    private Particle[] mBalls;
    public OnFragmentInteractionListener fragmentlistener;
    private Surf mysurf=null;private Gallery model;
    private double mYDpi,mXDpi,mXOrigin,mYOrigin;
    /**
     * Sprites for holes (trou), paf and paf2 bumpers, and the two orientation arrows.
     */
    private Bitmap trou=null,paf=null,paf2=null,up=null,left=null;
    /**
     * pose holds the top-left pixel of each picture piece; cefichier is the key of the picture in
     * the Surf cache.
     */
    private double[][] pose=null;private String cefichier=null;
    private Bitmap mamaow=null;
    /**
     * parterre holds pieces cut from the picture, pasterre the board behind the same places,
     * debutbits the intro frames and the tilt marker.
     */
    private Bitmap[] parterre=null,pasterre=null,debutbits=null;
    /**
     * mBitmap is the ball sprite at physical size; mWood is the board that canv paints into and
     * onDraw shows each frame.
     */
    private Bitmap mBitmap=null,mWood=null;
    /**
     * largeur and hauteur are the view size in pixels; nwaow is 1 while the picture pieces exist
     * and 0 otherwise.
     */
    private volatile int largeur=480,nwaow=0;
    private volatile boolean tourne=false;
    private volatile int hauteur=800;
    /**
     * Offsets added to the accelerometer: set by ajusteoriente and drifted by a paf2 tilt.
     */
    private volatile double bbx=0.,bby=0.;
    /**
     * isrunning covers intro and game, isreallyrunning the game alone; evenement shows the tilt
     * marker.
     */
    private volatile boolean isrunning=false,isreallyrunning=false,evenement=false;
    /**
     * blocktimexy is the top-left pixel of the tilt marker; demardiv multiplies the friction term
     * and is halved at each intro step.
     */
    private volatile double[] touche={-1,-1},blocktimexy={0,0};private volatile double demardiv=64.;
    /**
     * When set, sensor readings no longer change the tilt the balls feel.
     */
    private volatile boolean bloquelikethis=false;
    private String wavou;
    private Thread zzz;
    public static FragmentGameTilt newInstance(final String param1, final String param2) {
        FragmentGameTilt fragment = new FragmentGameTilt();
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
            // myid selects this fragment's entry in model.surf; cefichier keys the picture in the
            // cache.
            myid=getArguments().getInt("myid",-1);
            cefichier=getArguments().getString("cefichier","");
            }
        // The Gallery view model is scoped to the activity, so this fragment shares its surfaces,
        // preferences and random source with the rest of the app.
        model=new ViewModelProvider(requireActivity()).get(Gallery.class);
        model.currentselectedfragment=myid;
        llog.d(TAG,myid+" onCreate() "+myid+" -> "+cefichier);
    }@Override
    public void onResume(){
        super.onResume(); llog.d(TAG,myid+" onResume()");
    }@Override
    public void onStart(){
        super.onStart(); llog.d(TAG,myid+" onStart()");
    }@Override
    public void onPause(){
        super.onPause(); llog.d(TAG,myid+" onPause()");
    }@Override
    public void onDestroy(){
        super.onDestroy();llog.d(TAG,myid+" onDestroy()");
        // Clearing both flags ends the physics loop and makes the view draw black and release its
        // bitmaps. Without its picture the game made no board.
        isrunning=false;isreallyrunning=false;if(mWood!=null){mWood.recycle();}
        }
    /**
     * gauss maps a uniform x in [0,1) to 4(x-.5)^3+.5, still in [0,1) but crowded near .5: x =
     * 0.75 gives 0.5625 and x = 0.1 gives 0.244, so randum(y) returns values in [0,y) that cluster
     * around y/2.
     */
    public double randum(double y){
        double truc=gauss(Math.random());return y*truc;
    }public double gauss(double x){x-=.5;return ((x*x*x)*4.)+.5;}
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment view takes the position and size stored for this surface.
        mysurf=model.surf.get(myid);
        mysurf.fragmenttype=4;
		mysurf.fragmentView=inflater.inflate(R.layout.fragment_game_hit,container,false);
		mysurf.fragmentView.setX(model.surf.get(myid).myx);
		mysurf.fragmentView.setY(model.surf.get(myid).myy);
        ViewGroup.LayoutParams params=mysurf.fragmentView.getLayoutParams();
        params.width=model.surf.get(myid).mywidth;params.height=model.surf.get(myid).myheight;
        mysurf.fragmentView.setLayoutParams(params);
        RelativeLayout rl=mysurf.fragmentView.findViewById(R.id.relativelayoutHit);
        rl.setLayoutParams(params);
        llog.d(TAG,myid+" onCreateView()");
		// restore grid size and color
        prefcouleur= model.preferences.getInt("grid_color", Color.YELLOW);
        prefalpha= model.preferences.getInt("grid_intensity", 80);
        supernw= model.preferences.getInt("cut_col",6);
        supernh= model.preferences.getInt("cut_lig",10);
        // The piece grid follows the model's game size.
        supernw= model.gamecolumns;
        supernh= model.gamelines;
        // Defaults for preferences 5param0 to 5param17 come from row 5 of ballz.defaut.
        final double[] prefinalparams=ballz.defaut[5];
        tempsaffiche = (int)model.preferences.getFloat("5param0",(float)prefinalparams[0]);
        tempscalcul = (int)model.preferences.getFloat("5param1",(float)prefinalparams[1]);
        limaccel = model.preferences.getFloat("5param2", (float)prefinalparams[2]);
        decalache = model.preferences.getFloat("5param3", (float)prefinalparams[3]);
        // glurp ends up as a count of physics steps: preference 0.3 with tempscalcul 9 gives
        // 10000*0.3/10 = 300, and the +1 keeps a zero sleep from dividing by zero.
        glurp =10000f*model.preferences.getFloat("5param6", (float)prefinalparams[6]);
        mulipli =model.preferences.getFloat("5param7", (float)prefinalparams[7]);
        incertitude=model.preferences.getFloat("5param8", (float)prefinalparams[8]);
        sBallDiameter=model.preferences.getFloat("5param10", (float)prefinalparams[10]);
        // attir and multiple are stored as multiples of the ball diameter.
        attir=sBallDiameter*model.preferences.getFloat("5param4", (float)prefinalparams[4]);
        multiple=sBallDiameter*model.preferences.getFloat("5param5", (float)prefinalparams[5]);
        bums=model.preferences.getFloat("5param17", (float)prefinalparams[17]);
        sBallDiameter2 = sBallDiameter*sBallDiameter;
        glurp=glurp/(tempscalcul+1);
        // nombre runs from 1 to 15, nombrem from 4 to 19 and nombrep from 1 to 4, each most often
        // near the middle of its range.
        nombre=(int)randum(15.)+1;
        nombrem=(int)randum(16.)+4;
        nombrep=(int)randum(4.)+1;
        // Must be set before demarrage, since the walks call random.nextInt.
        random=Gallery.rand;
        coco=8+random.nextInt(4);
        lili=coco*2;
        // The walk grid takes the same size as the piece grid.
        coco=model.gamecolumns;
        lili=model.gamelines;
        ppa = new Paint();
        // Balls exist before demarrage: traitementimage splits the pieces among nombre balls, and
        // each Particle reads decalache in its constructor.
        mBalls=new Particle[nombre];
        for(int i=0;i<nombre;i++){mBalls[i]=new Particle();}
        // Per ball, two pending drawing requests, both clear at the start.
        evene=new boolean[nombre][2];
        for(int ii=0;ii<nombre;ii++){evene[ii][0]=false;evene[ii][1]=false;}
        valeurmemo=model.preferences.getFloat("inCLINAIS",0f);
        bloquelikethis=model.preferences.getBoolean("blokoupas",false);
        // Starts with the stored inclination on both axes; traitementimage then clears the axis
        // that does not match the orientation.
        bbx=valeurmemo;bby=-valeurmemo;
        // ParticleSystem looks up the accelerometer in a field initializer, so the sensor manager
        // must be set before SimulationView is built.
        mSensorManager = (SensorManager) getActivity().getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        largeur=model.surf.get(myid).mywidth;
        hauteur=model.surf.get(myid).myheight;
		// Set before demarrage so that onsizechanged goes on to traitementimage.
		nwaow=1;
		// without its picture, which has left the cache, there is no game and no view
		if(mysurf.isincache(cefichier)){mamaow=mysurf.getcachedbitmap(cefichier);}else{return null;}
        llog.d(TAG,cefichier+" : "+mamaow.getWidth()+" xxxxx "+mamaow.getHeight());
        // demarrage builds the board and places every item; SimulationView reads mBitmap, mWood
        // and the origins it leaves, so it has to come first.
        demarrage();
        rl.addView(new SimulationView(getActivity().getApplicationContext()));
        // Returns false so the touch is not consumed; each touch selects this fragment and
        // restores or re-levels the tilt offset.
        mysurf.fragmentView.setOnTouchListener(new View.OnTouchListener(){
            	@Override public boolean onTouch(View v, MotionEvent event){
            	model.currentselectedfragment=myid;
            	ajusteoriente();
                return false;
                }});
        return mysurf.fragmentView;
    }
    private double valeurmemo=0.;
    /**
     * If the offset differs from the stored inclination, for example after a paf2 tilt, it is
     * restored; if it already matches, the current reading becomes the new level. In portrait with
     * msy 3.2 the offset becomes bby = -3.2, so mSensorY reads about 0 at that tilt.
     */
    public void ajusteoriente(){
        int nn=0;
        if(tourne){if(bbx!=valeurmemo || bby!=0.){bbx=valeurmemo;bby=0.;nn=1;}}
        if(!tourne){if(bby!=-valeurmemo || bbx!=0.){bby=-valeurmemo;bbx=0.;nn=1;}}
        if(nn==0){
            // A negative reading clamps to 0, so the level offset never points the other way.
            if(tourne){valeurmemo= Math.abs(msx);if(valeurmemo<0f){valeurmemo=0f;}bbx=valeurmemo;}
            else {valeurmemo= msy;if(valeurmemo<0f){valeurmemo=0f;}bby=-valeurmemo;}
            }
    }
    public void executecetruc(){
        final Uri hurryup=hurry;
		zzz=new Thread(new Runnable(){@Override public void run(){
            Intent i=new Intent();
            i.setAction(android.content.Intent.ACTION_VIEW);
            i.setDataAndType(hurryup, "image/jpeg");
            startActivity(i);
            }});
    }
    private static Uri hurry;
    /**
     * Reads only the bounds first, then decodes with a sample size equal to the larger
     * ceil(side/1000): a 4000 by 3000 file decodes at 1000 by 750; a failed decode clears nwaow.
     */
    public Bitmap ShrinkBitmap(final String file) {
        BitmapFactory.Options bmopt=new BitmapFactory.Options();
        bmopt.inJustDecodeBounds=true;
        BitmapFactory.decodeFile(file,bmopt);
        double ho=bmopt.outHeight;double wo=bmopt.outWidth;
        final int feh = (int)Math.ceil(ho/(double)1000);
        final int few = (int)Math.ceil(wo/(double)1000);
        if(feh>1 || few>1){if(feh>few){bmopt.inSampleSize=feh;}else{bmopt.inSampleSize=few;}}
        bmopt.inJustDecodeBounds=false;
        bmopt.inPreferQualityOverSpeed=true;
        Bitmap droitt =BitmapFactory.decodeFile(file,bmopt);
        if(droitt==null){nwaow=0;}
        return droitt;
    }
    /**
     * Quarter turn counter-clockwise: source pixel (x,y) lands at (y, width-1-x), so the top edge
     * becomes the left edge; the temporary is copied and released, while the source is left to the
     * caller.
     */
    public Bitmap rotimage(final Bitmap droitt){
        final int ww=droitt.getWidth();final int wh=droitt.getHeight();
        Bitmap bmp=Bitmap.createBitmap(wh,ww,Bitmap.Config.ARGB_8888);
        int xx=0,yy=0,yyy=0;
        for(int i=0;i<wh;i++){
            xx=i;
            for(int j=0;j<ww;j++){
                yy=j;yyy=ww-1-yy;
                bmp.setPixel(xx,yyy,droitt.getPixel(yy,xx));
            }
        }
        Bitmap fitwood=Bitmap.createBitmap(bmp);
        bmp.recycle();
        return fitwood;
    }
    public void demarrage() {
        // Pixels per metre from dpi with 0.0254 m per inch: at 320 dpi about 12598, so a 0.002 m
        // ball is 25 px wide.
        mXDpi = model.mXDpi;mYDpi = model.mYDpi;
        mMetersToPixelsX = mXDpi/.0254f;mMetersToPixelsY = mYDpi/.0254f;
        // Sprites are a 22nd of the width, with the height scaled by the dpi ratio so they are
        // square in physical size: 480 px wide gives 21 px.
        final int ww=(int)((largeur)/22.f);final int wh=(int)(largeur*mXDpi/mYDpi/22.f);
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ball);
        int w =  (int)( mMetersToPixelsX*sBallDiameter);
        int h =  (int)( mMetersToPixelsY*sBallDiameter);
        // The intro frames and the tilt marker are eight sprites wide.
        int ww2=ww*8,wh2=wh*8;
        mBitmap =  Bitmap.createScaledBitmap(bmp,w,h,true);
        Bitmap spart = BitmapFactory.decodeResource(getResources(), R.drawable.boing);
        Bitmap spartx8 = BitmapFactory.decodeResource(getResources(), R.drawable.boing2);
        Bitmap spartb = BitmapFactory.decodeResource(getResources(), R.drawable.oup);
        Bitmap spartc = BitmapFactory.decodeResource(getResources(), R.drawable.hole);
        debutbits=new Bitmap[6];
        // debutbits[0] and [1] become the two intro frames and debutbits[2] the tilt marker; slots
        // 3 and 4 only carry unscaled decodes that are released straight away.
        debutbits[2]=BitmapFactory.decodeResource(getResources(), R.drawable.flup);
        debutbits[3]=BitmapFactory.decodeResource(getResources(), R.drawable.flup2);
        debutbits[0]=Bitmap.createScaledBitmap(debutbits[2],ww2,wh2,true);
        debutbits[1]=Bitmap.createScaledBitmap(debutbits[3],ww2,wh2,true);
        debutbits[2].recycle();debutbits[3].recycle();
        debutbits[4] = BitmapFactory.decodeResource(getResources(), R.drawable.xinvert);
        debutbits[2]=Bitmap.createScaledBitmap(debutbits[4],ww2,wh2,true);
        debutbits[4].recycle();
        trou =  Bitmap.createScaledBitmap(spartc,ww,wh,true);
        paf2 =  Bitmap.createScaledBitmap(spart,ww,wh,true);
        paf =  Bitmap.createScaledBitmap(spartx8,ww,wh,true);
        // left is the up arrow turned a quarter, and both are scaled from the same decode before
        // it is released.
        up=Bitmap.createScaledBitmap(spartb,ww,wh,true);Bitmap rotated=rotimage(spartb);
        left=Bitmap.createScaledBitmap(rotated,ww,wh,true);
        spartb.recycle();
        rotated.recycle();
        spart.recycle();
        spartx8.recycle();
        spartc.recycle();
        BitmapFactory.Options wtf=new BitmapFactory.Options();
        // The board needs no alpha, so RGB_565 halves its memory.
        wtf.inPreferredConfig=Bitmap.Config.RGB_565;
        Bitmap daube= BitmapFactory.decodeResource(
                getResources(),R.drawable.pat2,wtf);
        final int daube5=daube.getWidth();
        final int daube6=daube.getHeight();
        Bitmap twood=Bitmap.createBitmap(largeur,hauteur,Bitmap.Config.RGB_565);
        Canvas cb=new Canvas(twood);
        // tile the background pattern
        for(int i=0;i<largeur;i+=daube5){
            for(int j=0;j<hauteur;j+=daube6){
                cb.drawBitmap(daube,i,j,new Paint());
            }
        }daube.recycle();
        Bitmap taube= Bitmap.createBitmap(largeur,hauteur,Bitmap.Config.RGB_565);
        cb=new Canvas(taube);
        Paint stilos=new Paint();
        // The tiled board is drawn once through the random tint of modifyback; each intermediate
        // bitmap is released after use.
        stilos.setColorFilter(new ColorMatrixColorFilter(modifyback()));
        cb.drawBitmap(twood,0,0,stilos);
        twood.recycle();
        mWood=Bitmap.createScaledBitmap(taube,largeur,hauteur,true);
        taube.recycle();
        // canv paints straight into mWood, so the holes, bumpers and walls drawn through it stay
        // on the board.
        canv=new Canvas(mWood);
        stilos = new Paint();
        // Runs last: it draws through canv with the sprites and releases paf, trou and paf2 when
        // done.
        onsizechanged(largeur, hauteur);

    }
    // random tint of the background
    public ColorMatrix modifyback(){
        // Starts from the identity 4 by 5 matrix and replaces the red, green and blue diagonal
        // gains with independent random values in [0,1), so each channel is darkened by its own
        // factor while alpha is kept.
        ColorMatrix matrix=new ColorMatrix();
        final float con[]={1,0,0,0,0,0,1,0,0,0,0,0,1,0,0,0,0,0,1,0};
        for(int i=0;i<3;i++){
            for(int j=0;j<3;j++){
                if(i==j){con[i+(j*5)]=(float)(Math.random());}
                else if(i==4){con[i+(j*5)]=(float)((Math.random()*256*2)-256);}
                }
            }
        matrix.set(con);
        return matrix;
        }
    // fits the picture on screen, draws the grid on it and splits it into pieces shared among the balls
    public void traitementimage(final int ww,final int wh){
        final int imgwww=mamaow.getWidth(),imgwwh=mamaow.getHeight();
        double xz,yz;int finalheight,finalwidth,finalX,finalY;
        // Only one arrow is painted onto the board and the offset on the other axis is cleared.
        if(tourne){
            bby=0.;canv.drawBitmap(left,ww/2.f,wh/2.f, paint);
            for(int ii=0;ii<3;ii++){debutbits[ii]=rotimage(debutbits[ii]);}
        }else{
            bbx=0.;
            canv.drawBitmap(up, ww/2.f,wh/2.f,paint);
        }
        // The arrow sprites are not drawn again, so they are released here.
        up.recycle();
        left.recycle();
        xz = ww;
        yz = wh;
        // Fits the picture inside the view keeping its aspect: a 4000 by 3000 picture on a 480 by
        // 800 view has 1.333 > 0.6, so it becomes 480 by floor(480/1.333) = 360.
        double zoo=(double)imgwww/(double)imgwwh;
        double zooz=xz/yz;
        if(zoo>zooz){
            finalheight=(int)Math.floor((xz/zoo));finalwidth=ww;
        } else {
            finalheight=wh;finalwidth=(int)Math.floor((yz*zoo));
        }
        if(finalheight>yz){finalheight=wh;}
        if(finalwidth>xz){finalwidth=ww;}
        final Bitmap zoomim=Bitmap.createScaledBitmap(mamaow,finalwidth,finalheight, true);
        // Centring offsets: with the example above finalY = (800-360)/2 = 220 and finalX = 0.
        finalY=(int)Math.floor(Math.abs(((double)finalheight-(double)wh)/2));
        finalX=(int)Math.floor(Math.abs(((double)finalwidth-(double)ww)/2));
        // The copy already carries the sprites painted on mWood, but the picture drawn over it
        // hides them, so they are painted again on top.
        final Bitmap imaoz=Bitmap.createBitmap(mWood);
        final Canvas cz=new Canvas(imaoz);
        cz.drawBitmap(zoomim,finalX,finalY,paint);
        
        ppa.setAntiAlias(true);
        final int anwz=trou.getWidth()/2;final int anhz=trou.getHeight()/2;
        final int awz=paf.getWidth()/2;final int ahz=paf.getHeight()/2;
        final int awz2=paf2.getWidth()/2;final int ahz2=paf2.getHeight()/2;
        int ax,ay;
        for(int i=0;i<nombre;i++){ax=pointxi[i]-anwz;ay=pointyi[i]-anhz;
            cz.drawBitmap(trou,ax,ay,ppa);}
        for(int i=0;i<nombrem;i++){ax=murxi[i]-awz;ay=muryi[i]-ahz;
            cz.drawBitmap(paf,ax,ay,ppa);}
        for(int i=0;i<nombrep;i++){ax=murpxi[i]-awz2;ay=murpyi[i]-ahz2;
            cz.drawBitmap(paf2,ax,ay,ppa);}

        final Paint wauwaou = new Paint();
        wauwaou.setColor(prefcouleur);
        wauwaou.setAntiAlias(true);
        final Paint wauwaoutrans = new Paint();
        wauwaoutrans.setAntiAlias(true);
        wauwaoutrans.setColor(prefcouleur);
        wauwaoutrans.setAlpha(prefalpha);
        // Walls go twice: solid on the board around the view centre and translucent on the picture
        // around its own centre, converting metres to pixels and turning y downward.
        final double xs=mMetersToPixelsX,ys=mMetersToPixelsY;
        final double doux=wh/2.f;final double doux2=ww/2.f;
        final double doy=finalheight/2.+finalY;final double dox=finalwidth/2.+finalX;
        final int mX=lili*coco;
        for(int i=0;i<mX;i++){
            // A cell draws its incoming half segment from [2,3] to [0,1] and its outgoing one to
            // [4,5], only when that end is set.
            if(hvmur[i][0]!=5000.){
                canv.drawLine((float)(doux2+hvmur[i][2]*xs),
                        (float)(doux-hvmur[i][3]*ys),
                        (float)(doux2+hvmur[i][0]*xs),
                        (float)(doux-hvmur[i][1]*ys),wauwaou);
                cz.drawLine((float)(dox+hvmur[i][2]*xs),
                        (float)(doy-hvmur[i][3]*ys),
                        (float)(dox+hvmur[i][0]*xs),
                        (float)(doy-hvmur[i][1]*ys),wauwaoutrans);
            }
            if(hvmur[i][4]!=5000.){
                canv.drawLine((float)(doux2+hvmur[i][2]*xs),
                        (float)(doux-hvmur[i][3]*ys),
                        (float)(doux2+hvmur[i][4]*xs),
                        (float)(doux-hvmur[i][5]*ys),wauwaou);
                cz.drawLine((float)(dox+hvmur[i][2]*xs),
                        (float)(doy-hvmur[i][3]*ys),
                        (float)(dox+hvmur[i][4]*xs),
                        (float)(doy-hvmur[i][5]*ys),wauwaoutrans);
            }
        }
        // Keeps just the picture area, walls and sprites included, for cutting.
        final Bitmap colombibobb=Bitmap.createBitmap(imaoz,finalX,finalY,finalwidth,finalheight);
        imaoz.recycle();
        final int nbmorcx=supernw*supernh;
        // Piece size: 480 by 360 split into 6 by 10 gives 80 by 36 px and 60 pieces.
        int x7=(int)Math.floor((double)finalwidth/supernw),x8=(int)Math.floor((double)finalheight/supernh);
        parterre=new  Bitmap[nbmorcx];
        pasterre=new  Bitmap[nbmorcx];
        pose=new double[nbmorcx][2];
        // shrink the pieces until the grid fits inside the picture and the screen
        while(x7*supernw>finalwidth || x7*supernw+finalX>ww){x7-=1;}
        while(x8*supernh>finalheight || x8*supernh+finalY>wh){x8-=1;}
        int duo;for(int i=0;i<supernw;i++){
            for(int j=0;j<supernh;j++){
                // Pieces are numbered column by column; pose keeps each piece's screen position,
                // the picture offset included.
                duo=(i*supernh)+j;
                parterre[duo]=Bitmap.createBitmap(colombibobb,(i*x7), (j*x8),x7,x8);
                // The board behind the same spot, used to cover a piece again when its ball leaves
                // a hole.
                pasterre[duo]=Bitmap.createBitmap(mWood,(i*x7)+finalX, (j*x8)+finalY,x7,x8);
                pose[duo][0]=(i*x7)+finalX;pose[duo][1]=(j*x8)+finalY;
                }
            }
        colombibobb.recycle();
        
        // Each ball gets anw pieces and the first rr balls one more: 60 pieces for 8 balls gives
        // anw 7 and rr 4, so balls 0 to 3 take 8, balls 4 to 6 take 7 and the last takes the 7
        // left.
        final int anw=(int)Math.floor((double)nbmorcx/nombre);
        final boolean tsicalcule[]=new boolean[nbmorcx];
        for(int i=0;i<nbmorcx;i++){tsicalcule[i]=false;}
        
        int rr=nombre*anw;rr=nbmorcx-rr;
        decoupage=new int[nombre][];
        int ii,diso;
        int reste=nbmorcx;
        for(int j1=0;j1<nombre-1;j1++){
            if(rr>0){rr-=1;diso=anw+1;}else{diso=anw;}
            decoupage[j1]=new int[diso];
            // Starts at a random piece and moves forward, wrapping to 0, to the next one not yet
            // handed out, so no piece goes to two balls.
            ii=(int)Math.floor(Math.random()*nbmorcx);
            for(int j=0;j<diso;j++){
                while(tsicalcule[ii]){
                    ii+=1;
                    if(ii==nbmorcx){ii=0;}
                    }
                tsicalcule[ii]=true;
                decoupage[j1][j]=ii;
                reste-=1;
                }
            }
        // the last ball takes all remaining pieces
        decoupage[nombre-1]=new int[reste];
        ii=(int)Math.floor(Math.random()*nbmorcx);
        for(int j=0;j<reste;j++){
            while(tsicalcule[ii]){
                ii+=1;
                if(ii==nbmorcx){ii=0;}
                }
            tsicalcule[ii]=true;
            decoupage[nombre-1][j]=ii;}
        }
    public void onsizechanged(final int w, final int h) {
        // Pixel offset that draws a ball at position (0,0) centred in the view.
        mXOrigin = (w - mBitmap.getWidth()) * .5f;
        mYOrigin = (h - mBitmap.getHeight()) * .5f;
        final double mHoriz = w;
        final double mVert = h;
        mHoriz2 = mHoriz / mMetersToPixelsX;
        mVert2 = mVert  / mMetersToPixelsY;
        mHorizontalBound = ((mHoriz2 - sBallDiameter)) * .5f;
        mVerticalBound = ((mVert2 - sBallDiameter)) * .5f;
        // Holes and bumpers use a grid twice as fine on each axis as the walks.
        colonnes=coco*2;
        lignes=lili*2;
        conversion=new int[colonnes*lignes];maxiconvers=colonnes*lignes;
        // -1 marks an empty fine cell in conversion.
        for(int i=0;i<maxiconvers;i++){conversion[i]=-1;}
        scatterize=new boolean[colonnes][lignes];
        // Cleared so the placements below start from an empty grid.
        for(int i=0;i<colonnes;i++){for(int j=0;j<lignes;j++){scatterize[i][j]=false;}}
        int ii=colonnes*lignes;murx=new double[ii];mury=new double[ii];
        murxi=new int[nombrem];muryi=new int[nombrem];avamur=new int[nombrem];
        final int awz=paf.getWidth()/2;final int ahz=paf.getHeight()/2;
        final int anwz=trou.getWidth()/2;final int anhz=trou.getHeight()/2;
        int convert;
        for(int j=0;j<ii;j++){murx[j]=5000f;}for(int j=0;j<ii;j++){mury[j]=5000f;}
        // paf bumpers are placed first, then paf2 bumpers, then holes, each away from the border
        // row and from the cells around the centre where placedepart puts the first ball.
        for(int i=0;i<nombrem;i++){
            double[] virmur=changecoordonnees2(lignes,colonnes,1,1);
            double zzx,zzy;zzx=virmur[0];zzy=virmur[1];
            murxi[i]=(int)Math.floor(zzx*w);muryi[i]=(int)Math.floor(zzy*h);
            // Fine cell index counted from the top row: on 16 by 32, x fraction 0.21875 and y
            // fraction 0.171875 give 3 + 5*16 = 83, the same cell pieges finds for a ball at that
            // point.
            convert=(int)(Math.floor(colonnes*zzx)+(Math.floor(lignes*zzy)*colonnes));
            avamur[i]=convert;
            conversion[convert]=0;
            // Position in metres about the field centre, with y flipped to point up.
            murx[convert]=(zzx-.5)*mHoriz2;
            mury[convert]=-(zzy-.5)*mVert2;
            // Painted into mWood through canv, so the sprite stays on the board.
            canv.drawBitmap(paf,murxi[i]-awz,muryi[i]-ahz, paint);
        }
        murpx=new double[ii];murpy=new double[ii];
        murpxi=new int[nombrep];murpyi=new int[nombrep];
        avapif=new int[nombrep];
        final int awz2=paf2.getWidth()/2;final int ahz2=paf2.getHeight()/2;
        for(int j=0;j<ii;j++){murpx[j]=5000f;}for(int j=0;j<ii;j++){murpy[j]=5000f;}
        for(int i=0;i<nombrep;i++){
            double[] virmur=changecoordonnees2(lignes,colonnes,1,1);
            double zzx,zzy;zzx=virmur[0];zzy=virmur[1];
            murpxi[i]=(int)Math.floor(zzx*w);murpyi[i]=(int)Math.floor(zzy*h);
            convert=(int)(Math.floor(colonnes*zzx)+(Math.floor(lignes*zzy)*colonnes));
            avapif[i]=convert;
            // Marks the cell as holding a paf2 bumper.
            conversion[convert]=2;
            murpx[convert]=(zzx-.5)*mHoriz2;
            murpy[convert]=-(zzy-.5)*mVert2;
            canv.drawBitmap(paf2,murpxi[i]-awz2,murpyi[i]-ahz2, paint);
            }
        pointx=new double[ii];pointy=new double[ii];
        for(int j=0;j<ii;j++){pointx[j]=5000f;}for(int j=0;j<ii;j++){pointy[j]=5000f;}
        pointxi=new int[nombre];pointyi=new int[nombre];avatrou=new int[nombre];
        for(int i=0;i<nombre;i++){
            double[] virmur=changecoordonnees2(lignes,colonnes,1,1);
            double zzx,zzy;zzx=virmur[0];zzy=virmur[1];
            pointxi[i]=(int)Math.floor(zzx*w);
            pointyi[i]=(int)Math.floor(zzy*h);
            convert=(int)(Math.floor(colonnes*zzx)+(Math.floor(lignes*zzy)*colonnes));
            avatrou[i]=convert;
            // Marks the cell as a hole.
            conversion[convert]=1;
            pointx[convert]=(zzx-.5)*mHoriz2;
            pointy[convert]=-(zzy-.5)*mVert2;
            canv.drawBitmap(trou,pointxi[i]-anwz,pointyi[i]-anhz, paint);
        }
        // all cells of the path grid start free
        libre=new boolean[lili*coco];
        for(int ia=0;ia<lili*coco;ia++){libre[ia]=true;}
        // Walks first, then walls: dessingrille2 reads chemin.
        dessain();
        dessingrille2(lili,coco,w,h,mHoriz2,mVert2);
        // Without a picture no pieces are made and the x offset is cleared.
        if(nwaow>0){traitementimage(w,h);}
        else{bbx=0.;}
        // Released only now, since traitementimage still reads their sizes.
        paf.recycle();trou.recycle();paf2.recycle();
        }
    public void choiximage(){
        }
    class SimulationView extends android.view.View{
        private Particle courante;
        double x,y;
        /**
         * Field initializers copy the view centre, origin and scales, so demarrage must have set
         * them before the view is built.
         */
        final double xcp=largeur/2.,ycp=hauteur/2.;
        final double xc=mXOrigin,yc=mYOrigin;
        final double xs=mMetersToPixelsX,ys=mMetersToPixelsY;
        final private int taille=25;
        private ParticleSystem mParticleSystem=new ParticleSystem();
        /**
         * bitmap holds one tinted sprite per ball; nopainttext draws the help text.
         */
        final Bitmap[] bitmap;private Paint nopainttext;
        public SimulationView(android.content.Context context) {
            super(context);
            final int ahz=mBitmap.getWidth(),ww=mBitmap.getHeight();
			 bitmap=new Bitmap[nombre];
            for(int i=0; i<nombre; i++){
                final Particle ball = mBalls[i];
                bitmap[i]=Bitmap.createBitmap(ahz,ww,Bitmap.Config.ARGB_8888);
                final Canvas cv2=new Canvas(bitmap[i]);
                // Drawn through the ball's own colour filter, so each sprite carries its friction
                // tint.
                cv2.drawBitmap(mBitmap,0,0,ball.couleuvre);
                }
            // The shared sprite is no longer needed once every ball has its own copy.
            mBitmap.recycle();
            nopainttext = new Paint(); nopainttext.setTextAlign(Paint.Align.CENTER);nopainttext.setColor(prefcouleur);
            nopainttext.setTextSize(taille);nopainttext.setShadowLayer(4, (float)1., (float)1., Color.BLACK);
            nopainttext.setTypeface(Typeface.MONOSPACE);
            nopainttext.setAntiAlias(true);
			// Set before the physics thread starts, so run leaves its wait loop at once.
			isrunning=true;
			// intro animation, then the real game starts
			new Thread(new Runnable() {@Override public void run(){
				double yy,mionz,xd,yd;
                Bitmap rebonbit=Bitmap.createBitmap(mWood);
				// Intro frames are centred horizontally, drawn a quarter of the height above, at
				// or below the middle.
				mionz=debutbits[0].getWidth()*.5;yy=(ycp/2.);xd=xcp-mionz;yd=ycp-mionz;
				// Six steps 600 ms apart, ending early if the fragment goes away.
				for(int i=0;i<6 && isrunning;i++){
					try{Thread.sleep(600);}catch(final InterruptedException e){e.printStackTrace();}
					switch(i){
						case 0:
							canv.drawBitmap(debutbits[0],(float)xd,(float)(yd+yy),null);
							break;
						case 1:canv.drawBitmap(debutbits[1],(float)xd,(float)(yd+yy),null);break;
						case 2:
						    canv.drawBitmap(debutbits[0],(float)xd,(float)yd,null);break;
						case 3:
						    canv.drawBitmap(debutbits[0],(float)xd,(float)(yd+yy),null);
						    canv.drawBitmap(debutbits[1],(float)xd,(float)yd,null);
						    break;
						case 4:
						    canv.drawBitmap(debutbits[0],(float)xd,(float)(yd-yy),null);
						    break;
						case 5:
						    canv.drawBitmap(debutbits[0],(float)xd,(float)yd,null);
						    canv.drawBitmap(debutbits[1],(float)xd,(float)(yd-yy),null);
						    break;}
					// demardiv falls from 64 to 1 over the six steps, so friction is strong while
					// the balls settle during the intro.
					demardiv=demardiv/2.;
				}
				// The snapshot taken before the intro restores the board and erases the frames.
				canv.drawBitmap(rebonbit,0,0,null);rebonbit.recycle();
				// The game starts only if nothing stopped it during the intro.
				if(isrunning){isreallyrunning=true;}
				}}).start();
            
            // Starts the physics thread.
            surfaceCreated();
            }
            public void drawblack(Canvas c){
            	c.drawColor(Color.BLACK);
            	}
            public void drawinitial(Canvas c){
				c.drawBitmap(mWood, 0,0, null);
	           for(int i=0; i<nombre; i++){
	                final Particle ball = mBalls[i];
	                courante=ball;
	                // Converts metres to pixels from the ball origin, with y turned downward.
	                x = xc+ ball.mPosX*xs;
	                y = yc- ball.mPosY*ys;
			        c.drawBitmap(bitmap[i],(float)x,(float)y, null);
	                }
	                // Help text on the first lines, one text size apart.
	                if(tourne){c.drawText("Please turn screen ---->",largeur/2.f,taille/1.f,nopainttext);}
	                c.drawText("Menu : Block balls",largeur/2.f,taille*2f,nopainttext);
	                c.drawText("Search : Set inclination",largeur/2.f,taille*3.f,nopainttext);
	                c.drawText("Touch screen to bump ball",largeur/2.f,taille*4.f,nopainttext);
            }
			public void drawupdate(Canvas c){
				c.drawBitmap(mWood, 0,0, null);
	           for(int i=0; i<nombre; i++){
	                final Particle ball = mBalls[i];
	                courante=ball;
	                x = xc+ ball.mPosX*xs;
	                y = yc- ball.mPosY*ys;
			        c.drawBitmap(bitmap[i],(float)x,(float)y, null);
			        }
		        if(evenement){
		        	// The tilt marker moves with blocktimexy while a paf2 tilt lasts.
		        	c.drawBitmap(debutbits[2],(float)blocktimexy[0],(float)blocktimexy[1],null);
		        	}
			}
            @Override
            public void onDraw(final Canvas c) {
				// Intro state shows the help text, game state applies pending piece requests
				// first, and the stopped state goes black and releases everything.
				if(isrunning && !isreallyrunning){drawinitial(c);}
				else if(isrunning && isreallyrunning){
					if(nwaow>0){
						int boing,ww2;
                        for(int i7=0;i7<nombre;i7++){
                            ww2=decoupage[i7].length;
                            // uncover or cover again the pieces of this ball
                            if (evene[i7][1]){
                                for(int j=0;j<ww2;j++){boing=decoupage[i7][j];
                                    canv.drawBitmap(parterre[boing],
                                        (float)pose[boing][0], (float) pose[boing][1],
                                        null);
                                    }
                                evene[i7][1]=false;
                            }
                            // Uncover runs before cover, so if both are pending the board ends up
                            // painted over the pieces.
                            if (evene[i7][0]){
                                for(int j=0;j<ww2;j++){
                                    boing=decoupage[i7][j];
                                    canv.drawBitmap(pasterre[boing],
                                        (float)pose[boing][0], (float)pose[boing][1],
                                        null);
                                    }
                                evene[i7][0]=false;
                            }
                        }
                        }
					drawupdate(c);
                    }
				else if(!isrunning && !isreallyrunning){
					drawblack(c);
					surfaceDestroyed();
					}
                // Requests the next frame at once, so drawing runs continuously.
                invalidate();
            }
            public void surfaceCreated(){
                // Called once, from the constructor.
                mParticleSystem.setRunning(true);
                mParticleSystem.start();
            }
            public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) { }
            public void surfaceDestroyed(){
                boolean retry = true;mParticleSystem.setRunning(false);
                // Retries the join when interrupted, so the bitmaps are released only after the
                // physics thread has ended.
                while(retry){try{mParticleSystem.join();retry=false;}catch (final InterruptedException e){}}
                int wa;for (wa=0; wa<bitmap.length; wa++){bitmap[wa].recycle();}
                mWood.recycle();
                debutbits[0].recycle();debutbits[1].recycle();debutbits[2].recycle();
                // Pieces only exist while the picture is in play.
                if(nwaow>0){
                    for(wa=0;wa<parterre.length;wa++){parterre[wa].recycle();}
                    for(wa=0;wa<pasterre.length;wa++){pasterre[wa].recycle();}}
                }
        }
    /**
     * [i][1] asks the view to paint ball i's picture pieces and [i][0] to paint the board back
     * over them; pieges sets them and onDraw clears them after painting.
     */
    private volatile boolean[][] evene;
    class ParticleSystem extends Thread implements SensorEventListener{
        /**
         * cadureunpeu counts the steps of the current paf2 tilt and is 0 when none runs; calala
         * and calala2 are its offsets per step, xdd and ydd the marker's start and increment its
         * step.
         */
        int cadureunpeu;
        double calala,calala2,ecart,increment,xc,xdd,xs,yc,ydd,ys;
        private boolean _run = false;
        /**
         * Consecutive steps during which every ball rested in a hole.
         */
        int ctdwn=0;
        /**
         * Looked up when the thread object is built, which is why mSensorManager must already be
         * set.
         */
        private Sensor mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        public ParticleSystem(){
            llog.d(TAG,"ParticleSystem getDefaultSensor");
        }
        public void startSimulation(){
            // SENSOR_DELAY_UI sets the callback rate.
            mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
            llog.d(TAG,"startSimulation registerListener");
        }
        public void stopSimulation(){
            mSensorManager.unregisterListener(this);
            llog.d(TAG,"stopSimulation unregisterListener");
        }
        public void setRunning(final boolean run){
            _run = run;
        }
        // stacks the balls in a triangle, one more ball on each row
        public void placedepart(){
            // Spacing of 1.01 diameters keeps neighbouring balls from starting in contact.
            double sph3=sBallDiameter*1.01f;
            Particle ball=mBalls[0];ball.mPosX=0.;ball.mPosY=0.;
            double[] pxpy={0,0};int r=nombre;
            int u23=1;int u=0;int ww=2,mn=1;
            while(r>0){r=r-u23;u23+=1;}
            // Each row sits sqrt(3)/2 spacings above the previous one and starts half a spacing
            // further left, giving a hexagonal stack: ball 0 at the origin, balls 1 and 2 on row
            // one, balls 3 to 5 on row two.
            pxpy[1]+=Math.sqrt(3.)*sph3/2.;pxpy[0]-=sph3/2.;
            for(int i=1;i<nombre;i++){
                ball=mBalls[i];
                ball.mPosX=pxpy[0]+(u*sph3);ball.mPosY=pxpy[1];
                u+=1;
                if(u==ww){
                    mn+=1;ww=mn+1;u=0;
                    pxpy[1]+=Math.sqrt(3.)*sph3/2.;pxpy[0]-=sph3/2.;
                }
            }
        }
        public void multiArrayCopy(double[][] source,double[][] destination){
            for(int i=0;i<source.length;i++){
                double[] aMatrix = source[i];int aLength = aMatrix.length;
                System.arraycopy(aMatrix,0,destination[i],0,aLength);
            }
        }
        @Override
        public void run(){
            // Waits for the view to mark the intro as started.
            while(isrunning==false){try{Thread.sleep(400);}catch(final InterruptedException e){e.printStackTrace();}}
            startSimulation();
            placedepart();
            // Intro phase: balls move and collide with each other and the bounds only; it ends as
            // soon as the game starts.
            while(isrunning){
                if(isreallyrunning)break;
                try{Thread.sleep(tempscalcul);}catch(final InterruptedException e){e.printStackTrace();}
                updatePositions2();
                update();
            }
            // The marker starts centred on the ball origin.
            xc=mXOrigin;yc=mYOrigin;xs=mMetersToPixelsX;ys=mMetersToPixelsY;
            ecart=debutbits[2].getWidth()*.5;xdd=mXOrigin-ecart;ydd=mYOrigin-ecart;
            // The marker moves by increment each step, so a full tilt of glurp steps moves it by
            // xdd.
            increment=xdd/glurp;
            blocktimexy[0]=xdd;blocktimexy[1]=ydd;
			cadureunpeu=0;calala=0.;calala2=0.;
            // Each game step moves the balls, resolves ball contacts and bounds, then walls, then
            // holes and bumpers.
            while(isreallyrunning){
                try{Thread.sleep(tempscalcul);}catch(final InterruptedException e){e.printStackTrace();}
                updatePositions2();
                update();
                verifmurs2();
                pieges();
            }
            // Sensor updates stop once both flags drop.
            stopSimulation();
            onStop();
        }
        @Override
        public void onSensorChanged(final SensorEvent event){
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
                // Raw values are kept even when blocked, for ajusteoriente.
                msx=event.values[0];
                msy=event.values[1];
                if(!bloquelikethis){
                    // While blocked, mSensorX and mSensorY keep their last value, so the balls
                    // keep feeling the same tilt.
                    mSensorX=msx+bbx;mSensorY=msy+bby;
                    }
            }
        }
        @Override
        public void onAccuracyChanged(final Sensor sensor, final int accuracy){
        }
        private static final double EPSILON=.000000001f;
        private void updatePositions2(){
            for(int i=0;i<nombre;i++){
                // Re-read for each ball, since the sensor callback may change the values between
                // them.
                final double xx=mSensorX,yy=mSensorY;
                mBalls[i].computePhysics2(xx,yy);
            }
        }
        // holes attract and keep balls, walls and bumpers send them to another wall
        private void pieges(){
            // Starts at the ball count and drops by one for each ball inside a hole's radius.
            int nbbalpiece=nombre;
            boolean balleetat;int usus;double doo,moo,noo,oni,mooz,fpx,fpy;
            for(int i=0;i<nombre && isreallyrunning;i++){
                final Particle mBall=mBalls[i];
                doo=mBall.mPosX;moo=mBall.mPosY;
                noo=mBall.mAccelX;oni=mBall.mAccelY;
                fpx=mBall.mVitX;fpy=mBall.mVitY;
                // Fine cell of the ball, the row flipped to count from the top as in
                // onsizechanged; a ball outside the field gives an index out of range and is
                // skipped.
                final int xelem=(int)Math.floor(((mHoriz2*.5)+doo)*(colonnes)/mHoriz2);
                final double zeladon= (((mVert2*.5)+moo)*(lignes)/mVert2);
                final int w=xelem+((lignes-1-(int)Math.floor(zeladon))*colonnes);
                balleetat=false;
                if(w>=0 && w<maxiconvers){
                    mooz=attir;
                    usus=conversion[w];
                    double dxx,dyy,dxx2,dyy2,yol;
                    if(usus==1){
                        dxx=pointx[w];
                        if(dxx!=5000f){
                            dyy=pointy[w];                            
                            dxx-=doo;dyy-=moo;
                            yol=Math.sqrt(dxx*dxx+dyy*dyy);
                            final double ang1=mBall.mAng;
                            double ang2=0.;
                            // Inside the capture radius the ball gets the hole's friction for the
                            // next step and is counted as resting.
                            if(yol<mooz){
                                mBall.moneminus=limaccel;
                                // Skips the pull right at the centre, where the unit vector would
                                // divide by almost zero.
                                if(yol>.0001f){
                                    ang2=ballz.atanderivgauss(-1.,yol,mooz);
                                    final double vivi=bums*Math.sin((ang2+ang1)/2.);
                                    // The pull follows the unit vector toward the hole and is
                                    // applied once by computePhysics2.
                                    mBall.mdVitX+=(dxx*vivi)/(yol);
                                    mBall.mdVitY+=(dyy*vivi)/(yol);
                                    }
                                nbbalpiece-=1;
                                balleetat=true;
                                }
                            // Outside the radius the angle returns to 0, so the ball moves and
                            // collides normally again.
                            mBall.mOlAng=ang1;
                            mBall.mAng=ang2;
                            }
                        }
                    else if(usus==0){
                        final double pox=multiple;
                        dxx2=murx[w];
                        if(dxx2!=5000f){
                            dyy2=mury[w];
                            // Inside a paf bumper's box the ball jumps to a random paf bumper,
                            // possibly the same one.
                            if(Math.abs(doo-dxx2)<pox && Math.abs(moo-dyy2)<pox){
                                double s11=Math.signum(fpx);double s2=Math.signum(fpy);
                                int buhwee=(int)Math.floor(Math.random()*nombrem);
                                final int dislotof=avamur[buhwee];
                                // Offset by exactly pox in the direction of its velocity signs, so
                                // the strict < test does not fire again; a zero velocity component
                                // leaves it on that bumper's axis.
                                doo=murx[dislotof]+s11*pox;
                                moo=mury[dislotof]+s2*pox;
                                }
                            }
                        }
                    else if(usus==2){
                        final double pox=multiple;
                        dxx2=murpx[w];
                        if(dxx2!=5000f){
                            dyy2=murpy[w];
                            // The counter is only advanced when the box is hit: at 0 this starts a
                            // tilt, while one runs it only brings the tilt's end closer.
                            if(Math.abs(doo-dxx2)<pox && Math.abs(moo-dyy2)<pox && ++cadureunpeu==1){
                                blocktimexy[0]=xdd;blocktimexy[1]=ydd;
                                // random tilt applied for a while
                                calala=(Math.floor(Math.random() * 3)/10-.1)*mulipli;calala2=(Math.floor(Math.random() * 3)/10-.1)*mulipli;	
                                // Spread over glurp steps, so the whole tilt adds at most
                                // 0.1*mulipli to each offset.
                                calala/=glurp;calala2/=glurp;
                                double s11=Math.signum(fpx);double s2=Math.signum(fpy);
                                int buhwee=(int)Math.floor(Math.random()*nombrem);
                                final int dislotof=avamur[buhwee];
                                // Like a paf hit, the ball lands beside a random paf bumper, not a
                                // paf2 one.
                                doo=murx[dislotof]+s11*pox;
                                moo=mury[dislotof]+s2*pox;
                                scorr2+=1;
                                }
                            }
                        }
                    }
                // Position may have changed; velocity is written back unchanged.
                mBall.mPosX=doo;mBall.mPosY=moo;
                mBall.mVitX=fpx;mBall.mVitY=fpy;
                
                // Only a change of state posts a request: entering a hole uncovers the pieces,
                // leaving one covers them again and counts in scorr.
                if(nwaow>0 && mBall.plassee!=balleetat){
                    if(balleetat){
                        evene[i][1]=true;
                        }
                    else {
                        evene[i][0]=true;
                        scorr+=1;
                        }
                    }
                mBall.plassee=balleetat;
                // Any ball outside a hole restarts the countdown.
                if(!balleetat){ctdwn=0;}
                }
            if(cadureunpeu>0){
                // A tilt lasts glurp steps, for example 300, after which the counter and the
                // marker are cleared.
                if(cadureunpeu<(int)glurp){
                    bbx+=calala;bby+=calala2;
                    // The marker moves left for a positive x step and down for a positive y step.
                    blocktimexy[0]-=increment*Math.signum(calala);blocktimexy[1]+=increment*Math.signum(calala2);
                    evenement=true;
                    cadureunpeu+=1;
                    }
                else{cadureunpeu=0;evenement=false;}
                }
            // game ends once every ball stayed in a hole long enough
            if(nbbalpiece==0){
                ctdwn+=1;
                // At 500 steps, about five seconds with a 10 ms sleep, the game ends.
                if(ctdwn==500){ctdwn=0;cestfini();}
                }
        }
        private void ejection(){
            if(touche[0]>=0. && isreallyrunning){
                Particle pieuvre=null;
                double dlibr[]=new double[]{999,-1};
                double decal;
                double dxx,dyy;double dxxmove,dyymove;
                for(int i=0;i<nombre && isreallyrunning;i++){
                    final Particle ball=mBalls[i];
                    if(!(ball.plassee)){
                        dxx=ball.mPosX;dyy=ball.mPosY;
                        dxxmove=(touche[0]-xc)/xs-dxx;
                        dyymove=(yc-touche[1])/ys-dyy;
                        decal=dxxmove*dxxmove+dyymove*dyymove;
                        if(decal<dlibr[0]){dlibr[0]=decal;dlibr[1]=i;}
                        }
                    }
                pieuvre=mBalls[(int)dlibr[1]];
                touche[0]=-1;touche[1]=-1;
                pieuvre.mAccelX*=10;
                pieuvre.mAccelY*=10;
                }
        }
        public void update(){
            Particle ball,other;int i;
            // Local copy of the ball count for the pair loops.
            final int nombre=FragmentGameTilt.this.nombre;
            for(i=0;i<nombre;i++){
                ball=mBalls[i];int check=i+1;
                for(int j=check;j<nombre;j++){
                    other=mBalls[j];
                    final double balln=other.mPosX,ballo=other.mPosY;
                    final double ball1=ball.mPosX,ball2=ball.mPosY;
                    final double ang1=other.mAng,ang2=ball.mAng;
                    // Balls pulled by a hole carry an angle, and the cosine of the mean angle
                    // shrinks their contact distance.
                    double cx = Math.cos((ang1+ang2)/2.);
                    double dx=balln-ball1,dy=ballo-ball2;
                    final double distance2=dx*dx+dy*dy;
                    // Contact when the squared distance is below the squared, scaled diameter.
                    if(distance2 < cx*cx*sBallDiameter2){
                        final double spda1x=other.mVitX;
                        final double spda1y=other.mVitY;
                        final double spda2x=ball.mVitX;
                        final double spda2y=ball.mVitY;
                        final double ati1x=other.mAccelX;
                        final double ati1y=other.mAccelY;
                        final double ati2x=ball.mAccelX;
                        final double ati2y=ball.mAccelY;
                        // Each ball's last friction goes in, multiplied like the damping term in
                        // computePhysics2.
                        final double lx=other.mLastoneminus*10*demardiv;
                        final double ly=ball.mLastoneminus*10*demardiv;
                        double[] impact ;
                        // A null result leaves both balls as they were.
                        impact= ballz.collision(sBallDiameter,false,ang1,lx,balln,ballo,spda1x,spda1y,ati1x,ati1y,false,ang2,ly,ball1,ball2,spda2x,spda2y,ati2x,ati2y);
                        if(impact!=null){
                            other.mPosX=impact[0];other.mPosY=impact[1];
                            ball.mPosX=impact[2];ball.mPosY=impact[3];
                            other.mVitX=impact[4];other.mVitY=impact[5];
                            ball.mVitX=impact[6];ball.mVitY=impact[7];
                            }
                        }
                    }
                // Bounds are resolved after ball i has been checked against every later ball.
                ball.resolveCollisionWithBounds();
                }
            }
        // pushes two overlapping points apart
        public double[] ecartement(double x1,double y1,double x2,double y2,boolean moitie){
            double pseudoball=moitie?sBallDiameter/2.:sBallDiameter;
            double d2=x1-x2,d1=y1-y2,d4,d3;
            d3=pseudoball-Math.sqrt(d2*d2+d1*d1);
            if(Math.abs(d2)<EPSILON){d4=0.;}
            else{
                final double d9=(d1/d2);
                d4=Math.sqrt((d3*d3)/((d9*d9)+1));d3=Math.abs(d9*d4);d4=d4+EPSILON*2;
                }
            final double demix=d4/2.,demiy=d3/2.+EPSILON;
            double[] ecarteli=new double[4];
            if(x1>x2){ecarteli[0]=x1+demix;ecarteli[2]=x2-demix;}
            else{ecarteli[0]=x1-demix;ecarteli[2]=x2+demix;}
            if(y1>y2){ecarteli[1]=y1+demiy;ecarteli[3]=y2-demiy;}
            else{ecarteli[1]=y1-demiy;ecarteli[3]=y2+demiy;}
            return ecarteli;
            }
        // moves two balls back along their velocities to the time they touched
        public double[] replassage(double x1,double y1,double x2,double y2,double v1x,double v1y,double v2x,double v2y){
            double d9=x1-x2,d1=y1-y2;
            final double d52=d9*d9,d4=d1*d1;
            double d8=v1x-v2x,d2=v1y-v2y;
            double xda2yda2=d8*d8+d2*d2;
            if(xda2yda2<EPS2){
                return ecartement(x1,y1,x2,y2,false);
            }
            double x = (d8*d9+d2*d1)*2.;
            double bbr = x * x - 4 * xda2yda2 * (d52+d4-(sBallDiameter2+truck));
            double z1,z2,zroot=0.;
            if(bbr == 0){z1 = z2 = (-x/(xda2yda2*2.));}
            else if(bbr>0){
                z1 = (-x -Math.sqrt(bbr))/(xda2yda2*2.);
                z2 = (-x +Math.sqrt(bbr))/(xda2yda2*2.);
                }
            else{z1=0.;z2=0.;}
            if(z1<0.){zroot=z1;}
            else if(z2<0){zroot=z2;}
            return new double[]{x1+v1x*zroot,y1+v1y*zroot,x2+v2x*zroot,y2+v2y*zroot};
            }
        private final double EPS2=.0001f;
        private final double truck = 0.00000001f;
        // velocities after an elastic collision of two equal balls
        public double[] collision(final double x1,final double y1,final double x2,final double y2,final double vx1,final double vy1,final double vx2,final double vy2){
            double pente;
            double dx=x2-x1,dy=y2-y1;
            double vitrx=vx2-vx1;double vitry=vy2-vy1;
            if(Math.abs(dx)< truck){
                if(dx>=0){dx= truck;}
                else{dx=-truck;}
                }
            pente=dy/dx;
            final double impulse=-((vitrx)+(vitry*pente))/((pente*pente)+1);
            final double impulsey=pente*impulse;
            final double res[]={vx1-impulse,vy1-impulsey,vx2+impulse,vy2+impulsey};
            return res;
            }
        public void verifmurs2(){
            double xx,yy,dx,dy;
            int nbbalpiece=nombre;
            Particle ball;
            // Walls are tested against a radius of half a diameter.
            final double littleEPS=sBallDiameter/2.;
            double aX,aX1,aX2,aY,aY1,aY2;
            double vx,vy;
            double[] vala;double[] valb;
            double zerox=0.,zeroy=0.;
            for(int j=0;j<nbbalpiece;j++){
                ball=mBalls[j];
                xx=ball.mPosX;yy=ball.mPosY;
				// Coarse cell of the ball, the row flipped to count from the top as in
				// dessingrille2.
				final int xelem=(int)Math.floor(((mHoriz2*.5)+xx)*(coco)/mHoriz2);
	            final double zeladon= (((mVert2*.5)+yy)*(lili)/mVert2);
	            final int w=xelem+((lili-1-(int)Math.floor(zeladon))*coco);
                if(w>=0 && w<maximur){
                    aX=hvmur[w][0];aY=hvmur[w][1];
                    aX1=hvmur[w][2];aY1=hvmur[w][3];
                    aX2=hvmur[w][4];aY2=hvmur[w][5];
                    vx=ball.mVitX;vy=ball.mVitY;
                    // nool stops further tests once one contact has moved the ball, so a ball
                    // takes at most one wall response per step.
                    boolean nool=false;
                    // collision with the first wall segment
                    if(aX!=5000f && aX1!=5000f){
                        // When hifisinrange returns a point it serves as the fixed obstacle for
                        // ballz.replassage; results [0,1] give the new position and [4,5] the new
                        // velocity.
                        vala=ballz.hifisinrange(aX,aY,aX1,aY1,xx,yy,littleEPS);
                        if(vala!=null){
                            valb=ballz.replassage(littleEPS,false,xx,yy,vx,vy,true,vala[0],vala[1],zerox,zeroy);
							if(valb!=null){
								nool=true;
	                            ball.mPosX=valb[0];ball.mPosY=valb[1];
								ball.mVitX=valb[4];ball.mVitY=valb[5];
							}
	                        }
                        }
                    // collision with the second wall segment
                    if(aX1!=5000f && aX2!=5000f && nool==false){
                        vala=ballz.hifisinrange(aX1,aY1,aX2,aY2,xx,yy,littleEPS);
                        if(vala!=null){
                            valb=ballz.replassage(littleEPS,false,xx,yy,vx,vy,true,vala[0],vala[1],zerox,zeroy);
							if(valb!=null){
								nool=true;
	                            ball.mPosX=valb[0];ball.mPosY=valb[1];
								ball.mVitX=valb[4];ball.mVitY=valb[5];
							}
	                        }
                        }
                    // collisions with the wall ends
                    if(aX!=5000f && nool==false){
                        dx=xx-aX;dy=yy-aY;
                        // Wall ends are tested as points within the ball's radius.
                        if((dx*dx+dy*dy)<=(littleEPS*littleEPS)){
                            valb=ballz.replassage(littleEPS,false,xx,yy,vx,vy,true,aX,aY,zerox,zeroy);
                            if(valb!=null){
                            	nool=true;
                            	ball.mPosX=valb[0];ball.mPosY=valb[1];
								ball.mVitX=valb[4];ball.mVitY=valb[5];
                            	}
                            }
                        }
                    if(aX1!=5000f && nool==false){
                        dx=xx-aX1;dy=yy-aY1;
                        if((dx*dx+dy*dy)<=(littleEPS*littleEPS)){
                            valb=ballz.replassage(littleEPS,false,xx,yy,vx,vy,true,aX1,aY1,zerox,zeroy);
                            if(valb!=null){
                                nool=true;
                                ball.mPosX=valb[0];ball.mPosY=valb[1];
    							ball.mVitX=valb[4];ball.mVitY=valb[5];
    						}
    						}
                        }
                    if(aX2!=5000f && nool==false){
                        dx=xx-aX2;dy=yy-aY2;
                        if((dx*dx+dy*dy)<=(littleEPS*littleEPS)){
                            valb=ballz.replassage(littleEPS,false,xx,yy,vx,vy,true,aX2,aY2,zerox,zeroy);
                            if(valb!=null){
                                // As the last test, it needs no nool update.
                                ball.mPosX=valb[0];ball.mPosY=valb[1];
    							ball.mVitX=valb[4];ball.mVitY=valb[5];
    						}
    						}
                        }
                    }
                }
        }
        // moves a ball forward along its velocity until it touches the corner
        public double[] replassagecoinapres(double x1,double y1,double x2,double y2,double v1x,double v1y){
            double d9=x1-x2,d1=y1-y2;
            final double d52=d9*d9,d4=d1*d1;
            double vit2=v1x*v1x+v1y*v1y;
            if(vit2<EPS2){
                return ecartement(x1,y1,x2,y2,true);
            }
            double x=(d9*v1x+d1*v1y)*2.;
            double bbr=x*x-4*vit2*(d52+d4-(sBallDiameter2/4.+truck));
            double z1,z2;
            if(vit2!=0.){
                if(bbr==0){z1=z2=(-x/(vit2*2.));}
                else if(bbr>0){
                    z1=(-x-Math.sqrt(bbr))/(vit2*2.);
                    z2=(-x+Math.sqrt(bbr))/(vit2*2.);
                    }
                else{z1=0.;z2=0.;}
                }
            else{z1=0.;z2=0.;}
            if(!(z1>0.)){
                if(z2>0.){z1=z2;}
                else{z1=0.;}
                }
            if(z1!=0.){
                x1+=v1x*z1;
                y1+=z1*v1y;
                }
            return new double[]{x1,y1};
            }
        // moves a ball back along its velocity until it touches the corner
        public double[] replassagecoin(double x1,double y1,double x2,double y2,double v1x,double v1y){
            double d9=x1-x2,d1=y1-y2;
            final double d52=d9*d9,d4=d1*d1;
            double vit2=v1x*v1x+v1y*v1y;
            if(vit2<EPS2){
                return ecartement(x1,y1,x2,y2,true);
            }
            double x=(d9*v1x+d1*v1y)*2.;
            double bbr=x*x-4*vit2*(d52+d4-(sBallDiameter2/4.+truck));
            double z1,z2;
            if(vit2!=0.){
                if(bbr==0){z1=z2=(-x/(vit2*2.));}
                else if(bbr>0){
                    z1=(-x-Math.sqrt(bbr))/(vit2*2.);
                    z2=(-x+Math.sqrt(bbr))/(vit2*2.);
                    }
                else{z1=0.;z2=0.;}
                }
            else{z1=0.;z2=0.;}
            if(!(z1<0.)){
                if(z2<0.){z1=z2;}
                else{z1=0.;}
                }
            if(z1!=0.){
                x1+=v1x*z1;
                y1+=z1*v1y;
                }
            return new double[]{x1,y1};
            }
        // velocity of a ball bouncing on a fixed corner
        public double[] collisioncoin(double x1,double y1,double x2,double y2,double vx1,double vy1){
            double dx=x2-x1,dy=y2-y1;
            double vitrx=-vx1;double vitry=-vy1;
            if(Math.abs(dx)< truck){
                if(dx>=0){dx= truck;}
                else{dx=-truck;}
                }
            final double pente=dy/dx;
            final double impulse=-((vitrx)+(vitry*pente))/((pente*pente)+1);
            return new double[]{vx1-impulse*2.,vy1-pente*2.*impulse};
            }
        public void cestfini(){
            // Clearing both flags ends the physics loop and sends the view into its black,
            // releasing state.
            isrunning=false;
            isreallyrunning=false;
            if(nwaow>0){nwaow=0;}nwaow=0;
            final int debo=nombre,dt=coco,dttt=nombrep,dttd=dif1,dtts=scorr,dtts2=scorr2;
            Intent btc = new Intent();
			// Asks the activity, through a local broadcast, to return to the browser for this
			// fragment's id.
			btc.setAction("la.daube.photochiotte.broadcast");
			btc.putExtra("goal","startbrowser");
			btc.putExtra("id",myid);
    		LocalBroadcastManager.getInstance(model.activitycontext).sendBroadcast(btc);
        }
    }
    class Particle{
        /**
         * Time of the last step in nanoseconds; the first step spans the time since construction.
         */
        private volatile long dT = 1;
        /**
         * mAng is the angle set near a hole, mdVitX and mdVitY a pull applied on the next step,
         * moneminus the friction for that step and mLastoneminus the one just used.
         */
        private volatile double mOlAng=0,mAng=0,mPosX=0,mPosY=0,mVitX=0,mVitY=0,mdVitX=0,mdVitY=0,mAccelX=0,mAccelY=0,moneminus=0,mLastoneminus=0;
        /**
         * True when the ball was inside a hole's radius at the last pieges.
         */
        private volatile boolean plassee = false;
        private final double mOneMinusFriction;
        private final Paint couleuvre;
        Particle(){
            // Friction is decalache - 0.01 plus a random part in [0, 0.1): with decalache 0.5 and
            // a draw of 0.05 it is 0.54.
            final double initspd=randum(sFriction);
            mOneMinusFriction = decalache-.01f+initspd;
            moneminus=mOneMinusFriction;
            // Lower draws add more: a draw under .005 adds 6+17+27 = 50 to dif1.
            if(initspd<.042f){dif1+=6;}
            if(initspd<.02f){dif1+=17;}
            if(initspd<.005f){dif1+=27;}
            couleuvre=new Paint();
            final ColorMatrix matrixB=new ColorMatrix();
            float mat[]=matrixB.getArray();
            int facteur=10;
            // shifts the blue channel with the friction of the ball
            mat[14]=(float)initspd*facteur*256f-123f;
            couleuvre.setColorFilter(new ColorMatrixColorFilter(mat));
            couleuvre.setAntiAlias(true);
            dT = System.nanoTime();
        }
        public void computePhysics2(final double sx,final double sy){
            limitercela();
            final long nz=System.nanoTime();
            // Elapsed time in seconds since the last step.
            final double smoothing=(double)(nz-dT)*0.000000001f;
            mLastoneminus=moneminus;
            // The sensor reading is subtracted, so the ball rolls toward the low side, plus any
            // pending hole pull.
            mAccelX = mdVitX-sx;mAccelY = mdVitY-sy;
            final double yyz0=Math.cos(mAng);
            // Damping is proportional to speed: v 0.05, friction 0.5, step 0.02 s and demardiv 1
            // remove 0.05*10*0.5*0.02 = 0.005, a tenth of the speed.
            final double yyxo=mVitX*10*moneminus*smoothing*demardiv;
            final double yyyo=mVitY*10*moneminus*smoothing*demardiv;
            final double avecucSF=mVitX-(yyxo)+(0.5f*mAccelX*smoothing);
            final double avecucSFY=mVitY-(yyyo)+(0.5f*mAccelY*smoothing);
            // Movement is scaled by the cosine of mAng, so a ball near a hole moves less for the
            // same speed.
            mPosX += (yyz0*avecucSF * smoothing);mPosY += (yyz0*avecucSFY * smoothing);
            mVitX = avecucSF;mVitY = avecucSFY;
            // The hole pull and its friction last one step; pieges sets them again while the ball
            // stays inside.
            mdVitX=0.;mdVitY=0.;
            moneminus=mOneMinusFriction;
            dT=nz;
        }
        public void limitercela(){
            double d1=mVitX,d2=mVitY;
            // Each axis is clamped to plus or minus sFriction before the step.
            if(d1>sFriction){mVitX=sFriction;}
            else if(d1<-sFriction){mVitX=-sFriction;}
            if(d2>sFriction){mVitY=sFriction;}
            else if(d2<-sFriction){mVitY=-sFriction;}
        }
        public void correction(final boolean vertical,final double z0){
            // Puts the ball on the limit and reverses that velocity component without loss.
            if(vertical){mPosX=z0;mVitX=-mVitX;}
            else{mPosY=z0;mVitY=-mVitY;}
        }
        public void resolveCollisionWithBounds(){
            // The limit is half the field plus a quarter diameter, so a ball's centre may pass the
            // field edge by a quarter of its width.
            final double botr = mHorizontalBound+sBallDiameter*3/4;
            final double topcardh =  mVerticalBound+sBallDiameter*3/4;
			final double x = mPosX;final double y = mPosY;
            if(x>botr){correction(true,botr);}
            else if(x<-botr){correction(true,-botr);}
            if(y>topcardh){correction(false,topcardh);}
            else if(y<-topcardh){correction(false,-topcardh);}
        }
    }
    public interface OnFragmentInteractionListener {
        Integer onFragmentInteraction(Uri uri);
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is kept only when the host activity implements it; otherwise the field
        // stays null.
        if (context instanceof OnFragmentInteractionListener) {
            fragmentlistener = (OnFragmentInteractionListener) context;
        } else {
            llog.d(TAG, context + " must implement OnFragmentInteractionListener");
        }
    }
}

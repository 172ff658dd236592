/*
 * Hosts one drawing pane. The fragment finds its per-pane state object in model.surf by myid,
 * which comes from its arguments. It sizes and places its inflated view from that object. It turns
 * surface lifecycle and touch input into String[] commands put on model.commandethreaddrawing, and
 * every command begins with myid so the queue's consumer can tell panes apart. State is shared
 * through mysurf and the activity-scoped Gallery model, as flags (mysurfacestopdrawing,
 * mysurfaceisdestroyed, surfaceIsCurrentlyDrawing) and as geometry (settings strip bounds, layer
 * positions). onCreate gets the model before onCreateView reads it, and onCreateView must bind
 * mysurf before any surface callback or touch event arrives, because both dereference it.
 */
package la.daube.photochiotte;

import android.content.Context;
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

import java.util.ArrayList;

/**
 * One instance per pane index. Several instances can run at once, each with its own myid, and they
 * all share one Gallery instance.
 */
public class FragmentDrawing extends Fragment {
    /**
     * Keys written only by newInstance. onCreate reads the keys "myid" and "cefichier" instead.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = "YYYfd";

    private String cefichier="";

    /**
     * Index of this pane in model.surf and first element of every queued command. It stays -1 when
     * the arguments carry no "myid", and onCreateView then returns null without building a view.
     */
    public int myid =-1;

    /**
     * Set in onAttach only when the host implements the interface, otherwise it stays null.
     */
    public OnFragmentInteractionListener fragmentlistener;
    // interface listener
    private Surf mysurf;

    /**
     * Obtained with the activity as owner, so every fragment of the same activity gets the same
     * object, with its pane list, size settings, preferences and command queue.
     */
    private Gallery model;


    /**
     * The bundle it builds has only the param1/param2 keys, so a caller that needs a working pane
     * must also put "myid" into the arguments before onCreate runs.
     */
    public static FragmentDrawing newInstance(String param1, String param2) {
        FragmentDrawing fragment = new FragmentDrawing();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Runs before onCreateView, which relies on model and myid being set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing bundle leaves myid at -1 and cefichier empty.
        if (getArguments() != null) {
            myid = getArguments().getInt("myid", -1);
            cefichier = getArguments().getString("cefichier", "");
        }

        llog.d(TAG,myid+" onCreate()");


        // Because the owner is requireActivity(), this returns the existing Gallery if another
        // fragment already created it. This is what makes mysurf shared state rather than a
        // private copy.
        model =  new ViewModelProvider(requireActivity()).get(Gallery.class);
        // Creating a pane makes it the selected one. onTouch sets this again on every event, so
        // the pane touched last wins.
        model.currentselectedfragment=myid;


    }


    /**
     * These lifecycle overrides only log. Drawing starts and stops through the surface callbacks,
     * not through resume or pause.
     */
    @Override
    public void onResume(){
        super.onResume();
        llog.d(TAG,myid+" onResume()");
    }


    @Override
    public void onStart(){
        super.onStart();
        llog.d(TAG,myid+" onStart()");
    }

    @Override
    public void onPause(){
        super.onPause();
        llog.d(TAG,myid+" onPause()");
    }

    /**
     * Tears down the surface binding: it releases a still-valid Surface, detaches the callback,
     * and drops the holder reference. After that a late callback cannot write into mysurf for this
     * fragment, and other code sees a null holder.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        llog.d(TAG,myid+" onDestroy()");

        if(mysurf!=null) {
            if (mysurf.drawingSurfaceHolder != null) {
                Surface s = mysurf.drawingSurfaceHolder.getSurface();
                // isValid is checked first so release only runs on a live surface. A null surface
                // skips it.
                if (s != null && s.isValid())
                    s.release();
                // The callback is removed while the holder is still referenced. Clearing the
                // holder first would leave no object to call removeCallback on.
                if(mycallback!=null)
                    mysurf.drawingSurfaceHolder.removeCallback(mycallback);

                // onCreateView or surfaceCreated set this again when a new view is built for the
                // same pane.
                mysurf.drawingSurfaceHolder = null;


            }

        }


    }




    /**
     * Derives hit-test bounds from the pane size and the model's sizes. Example: mywidth 1080,
     * model.GraphWidth 300, not a watch: the limit is 1080*0.2=216, so GraphWidth becomes 216.
     * With SettingsWidth also clamped to 216, SettingsXmin=864. With GenericCaseH 100 the edge
     * zone width is 150, so the previous zone is x<150, the next zone x>=930, their lower band
     * y>=myheight-150, and the option zone the 150x150 top-left square. Must run after
     * mywidth/myheight are final, which is why surfaceChanged calls it.
     */
    private void setallthepaints(){
        // paramètres graphiques les différentes peintures, tailles

        mysurf.GraphWidth = model.GraphWidth;
        // On a watch the model width is kept as is, however wide. The int cast truncates, so
        // 1081*0.2=216.2 gives 216.
        if (mysurf.GraphWidth > mysurf.mywidth * 0.2f && !model.iswatch) {
            mysurf.GraphWidth = (int) (mysurf.mywidth * 0.2f);
        }

        mysurf.SettingsWidth = model.SettingsWidth;
        if (mysurf.SettingsWidth > mysurf.mywidth * 0.2f && !model.iswatch) {
            mysurf.SettingsWidth = (int) (mysurf.mywidth * 0.2f);
        }




        // Left edge of the settings strip, flush with the pane's right border. onTouch tests x >
        // SettingsXmin.
        mysurf.SettingsXmin = mysurf.mywidth - mysurf.SettingsWidth;

        // The strip's lower limit is one generic cell height. A DOWN counts as inside only for
        // SettingsYmin < y < SettingsYmax, and SettingsYmin is moved by the strip-drag code in
        // onTouch.
        mysurf.SettingsYmax = model.GenericCaseH;



        // 1.5 cells wide, e.g. 100 gives 150 px.
        mysurf.CaseInvisibleW = (int) (model.GenericCaseH * 1.5f);
        // la largeur de la zone cliquable quasi invisible correspondant au bord de l'écran

        mysurf.CaseInvisiblePrecXmax = mysurf.CaseInvisibleW;
        // These bounds use mywidth/myheight, the pane's layout size, not the size the surface
        // callback reported.
        mysurf.CaseInvisibleSuivXmin = mysurf.mywidth - mysurf.CaseInvisibleW;

        mysurf.CaseInvisiblePrecSuivYmin = mysurf.myheight - mysurf.CaseInvisibleW;
        mysurf.CaseInvisibleOptionXmax = mysurf.CaseInvisibleW;
        mysurf.CaseInvisibleOptionYmax = mysurf.CaseInvisibleW;



    }



    /**
     * Returns null, so no view, when myid does not index model.surf. Otherwise it binds mysurf,
     * inflates the layout, positions and sizes the view from the pane's myx, myy, mywidth and
     * myheight, and wires the surface callback and touch listener. The view is also stored on
     * mysurf.fragmentView, so the shared state keeps a reference to it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        llog.d(TAG, myid+" onCreateView()");

        // model.surf must already hold an entry for this index when the view is built; this
        // fragment never adds one.
        if(myid >=model.surf.size() || myid <0){
            llog.d(TAG,"error myid "+myid+" surfsize "+model.surf.size());
            return null;
        }


        // From here on, the callbacks and the touch listener use this object; they never look it
        // up again.
        mysurf=model.surf.get(myid);

        mysurf.fragmenttype=2;


        // Inflating against container without attaching gives the root view layout params of
        // container's type, which the following lines resize. This relies on container being
        // non-null, since otherwise getLayoutParams has nothing to return.
        mysurf.fragmentView=inflater.inflate(R.layout.fragment_drawing,container,false);

        // Absolute placement inside the parent, so several panes can sit side by side at the
        // offsets stored on each pane.
        mysurf.fragmentView.setX(model.surf.get(myid).myx);
        mysurf.fragmentView.setY(model.surf.get(myid).myy);

        ViewGroup.LayoutParams params =  mysurf.fragmentView.getLayoutParams();
        params.width=model.surf.get(myid).mywidth;
        params.height=model.surf.get(myid).myheight;

        mysurf.fragmentView.setLayoutParams(params);


        // The SurfaceView that surface commands refer to. Its holder is what the callbacks below
        // receive.
        mysurf.drawingSurfaceView = mysurf.fragmentView.findViewById(R.id.imageViewImageDrawing);

        mysurf.drawingSurfaceHolder=mysurf.drawingSurfaceView.getHolder(); //SurfaceHolder it's where you have to draw in on the surfaceview
        // Registered before the view is returned, so the first surfaceCreated/surfaceChanged pair,
        // which Android delivers after the view is attached, reaches mycallback.
        mysurf.drawingSurfaceHolder.addCallback(mycallback);


        // The listener sits on the root view rather than on the SurfaceView, and all input
        // handling goes through the single listener object below.
        mysurf.fragmentView.setOnTouchListener(ontouchlistener);


        return mysurf.fragmentView;
    }





    /**
     * A host that does not implement the interface is only logged. fragmentlistener then stays
     * null.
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
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        Integer onFragmentInteraction(Uri uri);
    }



    /**
     * Bridges the surface lifecycle to the command queue. Android calls surfaceCreated, then
     * surfaceChanged at least once, and finally surfaceDestroyed, all on the UI thread.
     */
    private final SurfaceHolder.Callback mycallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            llog.d(TAG,myid+" surfaceCreated()");
            // Keeps the holder the system passes, which replaces the one stored in onCreateView.
            mysurf.drawingSurfaceHolder = holder;

            // setSizeFromLayout makes the surface buffer follow the view's layout size, which
            // onCreateView set to mywidth x myheight.
            if (mysurf.drawingSurfaceHolder != null)
                mysurf.drawingSurfaceHolder.setSizeFromLayout();

            // Runs on every (re)creation, before the following surfaceChanged.
            mysurf.foldoptions();

        }

        // Recomputes the pane geometry, re-enables drawing and queues "surfacechanged". The width
        // and height the system passes are only logged; every size used comes from
        // mysurf.mywidth/myheight.
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            llog.d(TAG,myid+" surface surfacechanged() : "+width+"x"+height+" mywidth "+mysurf.mywidth+"x"+mysurf.myheight+" ScreenWidth "+mysurf.ScreenWidth+"x"+mysurf.ScreenHeight+" bigScreenWidth "+model.bigScreenWidth+"x"+model.bigScreenHeight);

            // A mismatch is logged only. Geometry keeps following mywidth/myheight.
            if ((width != mysurf.mywidth) || (height != mysurf.myheight))
                llog.d(TAG,myid+" surfacechanged() : different sizes need to modify surface !");


            // ScreenWidth/ScreenHeight take the layout size. onTouch ignores every event while
            // either is below 4, so input is accepted only once this has stored a real size.
            if ((mysurf.mywidth != mysurf.ScreenWidth) || (mysurf.myheight != mysurf.ScreenHeight)) {
                llog.d(TAG,myid+" surfacechanged() different size from beforee " + width + " " + height);

                mysurf.ScreenWidth = mysurf.mywidth;
                mysurf.ScreenHeight = mysurf.myheight;

            }

            // Must come after the sizes above, since the strip and edge bounds depend on
            // mywidth/myheight.
            setallthepaints();


            // Both flags are cleared before the command is queued, so when the consumer takes
            // "surfacechanged" the flags already say the surface is usable.
            mysurf.mysurfacestopdrawing=false;
            mysurf.mysurfaceisdestroyed=false;


            // put can block and can throw InterruptedException. On interruption this command is
            // lost and only a stack trace is printed.
            try {
                model.commandethreaddrawing.put(new String[]{String.valueOf(myid),"surfacechanged"});

            } catch (InterruptedException e) {
                e.printStackTrace();
            }


        }


        // Runs on the UI thread and returns only once mysurf.surfaceIsCurrentlyDrawing is false.
        // Android expects that nothing touches the surface after this callback returns, and the
        // wait is what provides that here. While waiting the UI thread is blocked, and an
        // interrupt does not end the loop, because the catch only prints.
        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

            llog.d(TAG,myid+" surfaceDestroyed()");



            // Both flags are raised on every destruction, before the wait.
            mysurf.putbigpictureinmemory=true;
            mysurf.centeronscreen=true;

            // Raised before the wait, so a drawing loop that checks it can stop starting new
            // frames while this thread polls every 10 ms.
            mysurf.mysurfacestopdrawing=true;

            // on attend que le dessin en cours se termine
            while (mysurf.surfaceIsCurrentlyDrawing)
            {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }


            // Set only after the wait, so the flag means no frame is in progress.
            mysurf.mysurfaceisdestroyed=true;

        }


    };






    /**
     * Holds the state of one gesture, from ACTION_DOWN to ACTION_UP, in fields that persist across
     * events. The DOWN decides who owns the gesture: the settings strip, the drawing menu, a
     * move/resize mode, or freehand drawing. Later events follow that choice through the flags
     * wetouchedmenuascenseur and onacliquemenudessiner and through the mode flags on mysurf.
     * Fields ending in i hold values captured when the gesture or pinch began; those ending in f
     * hold the latest position.
     */
    private final View.OnTouchListener ontouchlistener = new View.OnTouchListener() {

        // Size of pointerids. Only slots 0 and 1 are ever assigned, but all 20 are reset on each
        // DOWN.
        final int nbremaxptr = 20; //pas beaucoup de doigts supportés forcément
        // -99 marks an empty slot. Slot 0 holds the pointer that draws or drags. Slot 1 holds the
        // second finger of a pinch, or the eraser tool when palm rejection is on.
        int[] pointerids = new int[nbremaxptr];

        float pos0ix = 0f;
        float pos0iy = 0f;
        // Pressure, tilt and distance of the slot-0 pointer at its DOWN, sent with the first trace
        // point.
        float pos0ip = 0f; //pressure
        float pos0it = 0f;
        float pos0id = 0f;

        float pos0fx = 0f;
        float pos0fy = 0f;
        float pos1ix = 0f;
        float pos1iy = 0f;
        float pos1fx = 0f;
        float pos1fy = 0f;

        // Vector from pointer 0 to pointer 1 when the second pointer landed, and its length. A
        // pinch's scale is the current distance divided by delta10isqr.
        float delta10ix = 0f;
        float delta10iy = 0f;
        float delta10isqr = 0f;

        // Baselines copied at DOWN: bpyi from drawmovemenusizeyi, bscalei from DessinCaseH, and
        // sizemin, sizemax and selectedtraceresizeratio from mysurf. Each MOVE applies the whole
        // change since the gesture began to these copies, so repeated MOVEs do not compound.
        float bpxi = 0f;
        float bpyi = 0f;
        float bscalei = 0f;
        float sizemin = 0f;
        float sizemax = 0f;
        float selectedtraceresizeratio=1f;
        float thumbsizei = 0f;

        float bscalecx = 0f;
        float bscalecy = 0f;
        // Midpoint of the two pinch pointers at pinch start (posmi*) and now (posmf*). Its shift
        // is the translation applied during a pinch.
        float posmix = 0f;
        float posmiy = 0f;
        float posmfx = 0f;
        float posmfy = 0f;
        // timetouchdown is the gesture start. lasttime is when a command was last sent, and is
        // used to throttle sends to one per 30, 60 or 100 ms.
        long timetouchdown = System.currentTimeMillis();
        long lasttime = System.currentTimeMillis();

        // True when the gesture belongs to the drawing menu, or began while pickacolor or
        // selectedtrace was set. MOVE then sends "menudessiner move" instead of trace points, and
        // POINTER_UP sends no stroke end.
        boolean onacliquemenudessiner=false;
        boolean stylushasbeenpressed=false;
        // Set once a MOVE has sent an intermediate trace point. It blocks the multi-finger tap
        // toggle on UP.
        boolean weweredrawing=false;


        // One {x, y, scale} per layer, in listecouche order. drawrefposzooml is its length, and
        // the MOVE loops use that count with listecouche.get(i), so the layer list must not shrink
        // during a gesture.
        ArrayList<float[]> drawrefposzoom =new ArrayList<>(); //l'état des couches au moment où on clique sur l'écran et qui sert de référence
        int drawrefposzooml=0;


        // Largest pointer count seen in this gesture. Once it reaches 2, lifting a finger does not
        // bring back one-finger dragging, since that needs it to equal 1. It also selects the 2-
        // and 3-finger taps on UP.
        int maxpointerdown = 0;
        boolean wemoved = false;//true si on a bougé le truc
        // Set on the strip and move paths once the squared travel exceeds model.deltaminmove2 or
        // the gesture lasts longer than minmovingtime. The drawing path sets it on any MOVE. A
        // strip tap only acts while it is false.
        boolean wetouchedbigimage = false;
        boolean wetouchednavigationbars = false;
        boolean wetouchedmenuascenseur = false;
        boolean wepinched = false;

        // In ms. Any gesture held longer counts as moved even without motion, so taps must end
        // within 250 ms.
        long minmovingtime = 250;
        // SettingsYmin at DOWN. Strip drags offset from this value, so the strip does not jump to
        // the finger.
        float optionsbase = 0f;


        // Returns true for DOWN, POINTER_DOWN, POINTER_UP, MOVE and UP, and false for any other
        // code. Every command goes through model.commandethreaddrawing, and this method never
        // draws itself.
        @Override
        public boolean onTouch(View v, MotionEvent ev) {

            // Any touch, even one ignored below, selects this pane.
            model.currentselectedfragment=myid;


            // Until surfaceChanged has stored a size of at least 4x4, events are consumed and
            // ignored, so bounds that setallthepaints has not yet computed are never tested.
            if(mysurf.ScreenWidth<4 || mysurf.ScreenHeight<4)
                return true;

            final int action = ev.getAction();
            // Masking drops the pointer-index bits, so POINTER_DOWN and POINTER_UP match whichever
            // finger moved. mptrid is the id of that finger; in MOVE the action index is 0.
            final int actionCode = action & MotionEvent.ACTION_MASK;
            final int actionIndex = ev.getActionIndex();
            final int mptrid = ev.getPointerId(actionIndex);
            final int currentnb = ev.getPointerCount(); //nb de pointers sur l'écran
            if (currentnb > maxpointerdown) maxpointerdown=currentnb;


            // Start of a gesture. All per-gesture state is reset and the layer positions are
            // snapshotted. The first matching region then owns the gesture: the shown settings
            // strip, then the drawing menu rectangle, then move/resize modes, and otherwise
            // drawing.
            if (actionCode == MotionEvent.ACTION_DOWN) {



                for (int i = 0; i < nbremaxptr; i++) pointerids[i]=-99; //virer les précédent id  on est forcément en mode mono-toucher


                // Baselines for a later pinch of the menu cell size and for a one-finger menu
                // offset drag.
                bscalei=model.DessinCaseH;

                bpyi = mysurf.drawmovemenusizeyi;


                // Snapshot of every layer, active or not, taken before any MOVE changes them.
                drawrefposzoom.clear();


                drawrefposzooml = mysurf.listecouche.size();

                for(int i=0;i< drawrefposzooml;i++) {
                    Couche couche=mysurf.listecouche.get(i);
                    drawrefposzoom .add(new float[] {couche.x,couche.y,couche.scale});
                }


                // The strip drag offsets from this value.
                optionsbase = mysurf.SettingsYmin;

                wemoved=false;
                wepinched=false;
                wetouchedmenuascenseur=false;
                wetouchednavigationbars=false;
                wetouchedbigimage=false;
                maxpointerdown=0;



                // Resets the count the line above the block raised, so a DOWN starts again at 1.
                if(currentnb>0) maxpointerdown=currentnb;

                lasttime = System.currentTimeMillis();
                timetouchdown=System.currentTimeMillis();

                onacliquemenudessiner=false;



                // Baselines for pinching the trace size range and the selected-trace ratio.
                sizemin=mysurf.drawtracecurrsizemin;
                sizemax=mysurf.drawtracecurrsizemax;
                selectedtraceresizeratio=mysurf.selectedtraceresizeratio;


                // Overwritten with the real midpoint when a second pointer lands in POINTER_DOWN.
                posmix = pos0ix;
                posmiy = pos0iy;
                posmfx = posmix;
                posmfy = posmiy;


                stylushasbeenpressed=false;

                weweredrawing=false;


                // The index of the pointer that just went down; its position decides which region
                // owns the gesture.
                final int tindexi = ev.findPointerIndex(mptrid);

                pos0ix = ev.getX(tindexi);
                pos0iy = ev.getY(tindexi);


                // clic dans le menu ascenseur des options
                if ((mysurf.OptionMenuShown) && (pos0ix > mysurf.SettingsXmin) && (mysurf.SettingsYmin < pos0iy) && (pos0iy < mysurf.SettingsYmax)) {

                    // Inside the strip: x right of SettingsXmin and y between SettingsYmin and
                    // SettingsYmax, tested only while OptionMenuShown. Nothing is sent yet; MOVE
                    // scrolls the strip and UP may open an entry.
                    wetouchedmenuascenseur=true;
                    pointerids[0]=mptrid;



                    final int indexi = ev.findPointerIndex(mptrid);
                    pos0ix = ev.getX(indexi);
                    pos0iy = ev.getY(indexi);

                    lasttime = System.currentTimeMillis();



                    return true;

                }



                //menudessiner  ##########################
                if ((pos0ix <mysurf.drawmenutotalw) && (pos0iy<mysurf.drawmenutotalh)) {

                    // Inside the top-left drawing-menu rectangle, drawmenutotalw by
                    // drawmenutotalh. The menu handler gets "init" with the touch point at once.
                    onacliquemenudessiner=true;
                    pointerids[0]=mptrid;



                    final int indexi = ev.findPointerIndex(mptrid);
                    pos0ix = ev.getX(indexi);
                    pos0iy = ev.getY(indexi);

                    lasttime = System.currentTimeMillis();




                    try {
                        model.commandethreaddrawing.put(new String[]{String.valueOf(myid), "menudessiner","init", String.valueOf(pos0ix),String.valueOf(pos0iy)});
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }




                    return true;
                }


                //  ###################################################drawmovemenusize+
                if ((mysurf.drawmovezoom) || (mysurf.drawmoveresize) || (mysurf.drawmovemenusize) || (mysurf.drawmenusize) || (mysurf.selectedtrace==14)) {


                    // In these modes the DOWN only records slot 0 and its position. Drags and
                    // pinches are computed in MOVE from the snapshots taken above.
                    pointerids[0]=mptrid;

                    final int indexi = ev.findPointerIndex(mptrid);
                    pos0ix = ev.getX(indexi);
                    pos0iy = ev.getY(indexi);

                    lasttime = System.currentTimeMillis();

                    return true;



                } else {
                    //  on est dans le cadre de l'image et on est tout seul on vérifie qu'aucun pointeur n'est enregistré comme étant le premier
                    if (mysurf.styluspalmrejection) {
                        // With palm rejection on, only a stylus takes slot 0, so only a stylus
                        // draws. An eraser takes slot 1. A finger gets no slot, the test below
                        // fails, and nothing is sent.
                        int tooltype = ev.getToolType(actionIndex);
                        if (tooltype == MotionEvent.TOOL_TYPE_STYLUS) {
                            pointerids[0]=mptrid;
                            stylushasbeenpressed = true;
                        } else if (tooltype == MotionEvent.TOOL_TYPE_ERASER) {
                            pointerids[1]=mptrid;
                        }
                    }

                    else {
                        // Without palm rejection the first pointer always takes slot 0, since the
                        // loop above emptied every slot.
                        if (pointerids[0] == -99) {
                            pointerids[0] = mptrid;
                        }
                        else if (pointerids[1] == -99) { // on condidère que le tableau a été vidé auparavant, ne validera que si aucun pointeur spécifié
                            pointerids[1] = mptrid; //même s'il y a plus de point, on ne spécifiera que les deux premiers. assez suffisant pour savoir s'il y a MultiTouch
                        }
                    }


                    // True only when the pointer that just went down owns slot 0.
                    if ((pointerids[0] != -99) && (mptrid==pointerids[0])) {

                        final int ptrindex = ev.findPointerIndex(pointerids[0]);

                        pos0ix = ev.getX(ptrindex);
                        pos0iy = ev.getY(ptrindex);

                        // While a colour is being picked or a trace is selected, the touch goes to
                        // the menu handler as "init" instead of starting a stroke.
                        if ((mysurf.pickacolor>0)||(mysurf.selectedtrace>0))  {

                            onacliquemenudessiner=true;
                            try {
                                model.commandethreaddrawing.put(new String[]{String.valueOf(myid), "menudessiner","init", String.valueOf(pos0ix),String.valueOf(pos0iy)});
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }


                        }
                        else {  //ca dessine une toute toute petite marque

                            // Opens a stroke. The array is id, "trace", phase, x, y, pressure,
                            // tilt, distance. Phase "i" starts a stroke, "n" adds a point and "f"
                            // ends it.
                            pos0ip = ev.getPressure(ptrindex);
                            pos0it = ev.getAxisValue(MotionEvent.AXIS_TILT,ptrindex);
                            pos0id = ev.getAxisValue(MotionEvent.AXIS_DISTANCE,ptrindex);


                            try {
                                model.commandethreaddrawing.put(new String[]{String.valueOf(myid),
                                        "trace", "i", String.valueOf(pos0ix), String.valueOf(pos0iy),
                                        String.valueOf(pos0ip),String.valueOf(pos0it) ,String.valueOf(pos0id)});

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }

                        lasttime = System.currentTimeMillis();

                    }

                    return true;

                }



            }



            /** ACTION_POINTER_DOWN : un pointeur non primaire se pose */

            else if (actionCode == MotionEvent.ACTION_POINTER_DOWN) {

                // Extra pointers are ignored when the gesture belongs to the strip or the drawing
                // menu.
                if (!wetouchedmenuascenseur && !onacliquemenudessiner) {
                    if ((mysurf.drawmovezoom) || (mysurf.drawmoveresize) || (mysurf.drawmovemenusize) || (mysurf.drawmenusize) || (mysurf.selectedtrace==14)) {

                        // A pinch is set up only for the second pointer. A third makes
                        // maxpointerdown 3, and MOVE requires exactly 2, so the pinch stops
                        // updating.
                        if (maxpointerdown == 2) {
                            if (pointerids[1] == -99) {
                                pointerids[1] = mptrid;
                                final int tindex1 = ev.findPointerIndex(mptrid);
                                pos1ix = ev.getX(tindex1);
                                pos1iy = ev.getY(tindex1);

                                final int tindex0 = ev.findPointerIndex(pointerids[0]);
                                if (tindex0 != -1) { //parfois il est à -1 et ca fait crasher
                                    pos0ix = ev.getX(tindex0);
                                    pos0iy = ev.getY(tindex0);
                                }
                                // Example: pointer 0 at (100,200) and pointer 1 at (400,600) give
                                // a delta of (300,400), a length of 500 and a midpoint of
                                // (250,400).
                                delta10ix = pos1ix - pos0ix;
                                delta10iy = pos1iy - pos0iy;
                                delta10isqr = (float) Math.sqrt(delta10ix * delta10ix + delta10iy * delta10iy);


                                posmix = (pos0ix + pos1ix) / 2f;
                                posmiy = (pos0iy + pos1iy) / 2f;


                                posmfx = posmix;
                                posmfy = posmiy;


                                // The pinch start itself does not count as movement.
                                wemoved=false;
                                wepinched=false;


                            }
                        }

                    }

                    else if (pointerids[0] == -99) { // le premier index est vierge, on va l'affribuer


                        // Outside the move modes, a later pointer can start drawing only while
                        // slot 0 is empty, for instance after palm rejection skipped a finger or
                        // after POINTER_UP freed the slot. The same stylus/eraser rules as on DOWN
                        // apply.
                        if (mysurf.styluspalmrejection) {
                            int tooltype = ev.getToolType(actionIndex);
                            if (tooltype == MotionEvent.TOOL_TYPE_STYLUS) {
                                pointerids[0]=mptrid;
                                stylushasbeenpressed = true;
                            } else if (tooltype == MotionEvent.TOOL_TYPE_ERASER) {
                                pointerids[1]=mptrid;
                            }
                        }
                        else if (pointerids[0] == -99) { //la première fois
                            pointerids[0] = mptrid;
                        }
                        else   if (pointerids[1] == -99) {
                            pointerids[1] = mptrid; //même s'il y a plus de point, on ne spécifiera que les deux premiers. assez suffisant pour savoir s'il y a MultiTouch
                        }



                        if ((pointerids[0] != -99) && (mptrid==pointerids[0])) {

                            final int ptrindex = ev.findPointerIndex(pointerids[0]); //findPointerIndex->trouve l'index auquel ce Pointer a donné un ID

                            if (ptrindex != -1) {

                                pos0ix = ev.getX(ptrindex);
                                pos0iy = ev.getY(ptrindex);

                                // Same split as on DOWN: the menu handler gets "init" while
                                // picking a colour or with a selected trace; otherwise a stroke
                                // opens with phase "i".
                                if ((mysurf.pickacolor>0)||(mysurf.selectedtrace>0))  {

                                    onacliquemenudessiner=true;
                                    try {
                                        model.commandethreaddrawing.put(new String[]{String.valueOf(myid), "menudessiner","init", String.valueOf(pos0ix),String.valueOf(pos0iy)});
                                    } catch (InterruptedException e1) {
                                        e1.printStackTrace();
                                    }


                                }
                                else {
                                    pos0ip = ev.getPressure(ptrindex);
                                    pos0it = ev.getAxisValue(MotionEvent.AXIS_TILT,ptrindex);
                                    pos0id = ev.getAxisValue(MotionEvent.AXIS_DISTANCE,ptrindex);

                                    try {
                                        model.commandethreaddrawing.put(new String[]{String.valueOf(myid),
                                                "trace", "i", String.valueOf(pos0ix), String.valueOf(pos0iy),
                                                String.valueOf(pos0ip),String.valueOf(pos0it) ,String.valueOf(pos0id)});

                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }



                                }
                                lasttime = System.currentTimeMillis();

                            }

                        }


                    }



                }


            }


            /** ACTION_POINTER_UP : un pointeur se relève, les autres restent ; si c'est celui qui dessine, son trait finit ici */

            else if (actionCode == MotionEvent.ACTION_POINTER_UP) {

                // Ends the stroke with phase "f" when the lifting finger owns slot 0 and the
                // gesture is plain drawing.
                if (!wetouchedmenuascenseur && !onacliquemenudessiner && (mptrid == pointerids[0])
                        && !((mysurf.drawmovezoom) || (mysurf.drawmoveresize) || (mysurf.drawmovemenusize) || (mysurf.drawmenusize) || (mysurf.selectedtrace==14))) {
                    try {
                        // Read at actionIndex, the lifting pointer's own index, which is slot 0's
                        // pointer here.
                        model.commandethreaddrawing.put(new String[]{String.valueOf(myid), "trace", "f", String.valueOf(ev.getX(actionIndex)), String.valueOf(ev.getY(actionIndex)),
                                String.valueOf(ev.getPressure(actionIndex)),String.valueOf(ev.getAxisValue(MotionEvent.AXIS_TILT,actionIndex)),String.valueOf(ev.getAxisValue(MotionEvent.AXIS_DISTANCE,actionIndex))});
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // the slot is free again: a pointer that lands later starts a new stroke
                    pointerids[0] = -99;
                }

            }


            /**with  actionCode == MotionEvent.ACTION_MOVE),*/

            else if (actionCode == MotionEvent.ACTION_MOVE) { //ACTION_MOVE occur when pointers move while down.



                // Strip drag. It moves SettingsYmin at most once per 30 ms.
                if (wetouchedmenuascenseur) {

                    /** le mode "tablette" de gestion popup menu*/
                    long timenow = System.currentTimeMillis();
                    if (timenow - lasttime > 30) {


                        final int tindex = ev.findPointerIndex(pointerids[0]); //findPointerIndex->trouve l'index auquel ce Pointer a donné un ID
                        if (tindex != -1) { //parfois il est à -1
                            pos0fx = ev.getX(tindex);
                            pos0fy = ev.getY(tindex);

                            float deltax = pos0fx - pos0ix;
                            float deltay = pos0fy - pos0iy;

                            float sqrdisttouch = deltax * deltax + deltay * deltay;

                            // Once true it stays true for the rest of the gesture.
                            if (!wemoved)
                                if ((sqrdisttouch > model.deltaminmove2) || (timenow - timetouchdown > minmovingtime)) wemoved = true;

                            // Speeds up long drags. Example with deltapowermoveunit2=100: a drag
                            // of 80 px gives 6400*0.125/100=8 and a factor of about 2.83, so
                            // SettingsYmin moves 2.83 times deltay. Drags under about 28 px keep
                            // the factor 1. Sideways travel raises the factor too, since
                            // sqrdisttouch includes x.
                            float deltarap = (float) Math.sqrt((sqrdisttouch * 0.125f )/ model.deltapowermoveunit2);
                            if (deltarap < 1f) deltarap = 1f;


                            /* en pixel: SettingsYmin va etre de 0 à hauteur totale, le fait d'être placé en optionbase permet de s'assurer qu'on commence depuis le point ou était le menu et pas une sauterie au moment du clic*/
                            mysurf.SettingsYmin = optionsbase + deltarap * deltay; //déjà on multiplie par la distance en y, et de plus par le rapetissage


                            try {
                                // The strip only redraws through "update". An interruption here is
                                // dropped silently.
                                model.commandethreaddrawing.put(new String[]{String.valueOf(myid), "update"});
                            } catch (InterruptedException ignored) {}



                            lasttime = timenow;
                        }

                    }

                }


                else if (onacliquemenudessiner) {

                    // Every branch compares against the same lasttime, so the real send intervals
                    // are over 100 ms inside the menu rectangle, over 60 ms while picking a colour
                    // and over 30 ms with a selected trace. At 50 ms since the last send, only the
                    // selected-trace case sends.
                    long timenow = System.currentTimeMillis();
                    if (timenow - lasttime > 30) {

                        final int tindex = ev.findPointerIndex(pointerids[0]); //findPointerIndex->trouve l'index auquel ce Pointer a donné un ID
                        if (tindex != -1) { //parfois il est à -1


                            pos0fx = ev.getX(tindex);
                            pos0fy = ev.getY(tindex);


                            // The finger is still inside the menu rectangle, wherever the gesture
                            // began.
                            if ((pos0fx <mysurf.drawmenutotalw) && (pos0fy<mysurf.drawmenutotalh))
                            {

                                if (timenow - lasttime > 100)  { //sensibilité du slidemenu
                                    try {
                                        model.commandethreaddrawing.put(new String[]{String.valueOf(myid), "menudessiner","move", String.valueOf(pos0fx),String.valueOf(pos0fy)});
                                    } catch (InterruptedException e1) {
                                        e1.printStackTrace();
                                    }


                                    lasttime=timenow;
                                }


                            }

                            else if (mysurf.pickacolor>0) {

                                if (timenow - lasttime > 60)  {
                                    try {
                                        model.commandethreaddrawing.put(new String[]{String.valueOf(myid), "menudessiner","move", String.valueOf(pos0fx),String.valueOf(pos0fy)});
                                    } catch (InterruptedException e1) {
                                        e1.printStackTrace();
                                    }


                                    lasttime=timenow;


                                }


                            }

                            else if (mysurf.selectedtrace>0) {


                                if (timenow - lasttime > 30)  {
                                    try {
                                        model.commandethreaddrawing.put(new String[]{String.valueOf(myid), "menudessiner","move", String.valueOf(pos0fx),String.valueOf(pos0fy)});
                                    } catch (InterruptedException e1) {
                                        e1.printStackTrace();
                                    }


                                    lasttime=timenow;
                                }



                            }


                        }
                    }

                }








                else {



                    // déplacement ou pinch des couches / du menu par rapport à l'état enregistré au DOWN
                    if ((mysurf.drawmovezoom) || (mysurf.drawmoveresize) || (mysurf.drawmovemenusize) || (mysurf.drawmenusize) || (mysurf.selectedtrace==14)) {
                        // Move/resize modes: one finger drags and two fingers pinch, both relative
                        // to the DOWN snapshots.
                        long timenow = System.currentTimeMillis();

                        if (timenow - lasttime > 30) {

                            final int tindex0i = ev.findPointerIndex(pointerids[0]);


                            if (tindex0i != -1) {

                                pos0fx = ev.getX(tindex0i);
                                pos0fy = ev.getY(tindex0i);

                                float scaledelta=0;
                                float deltax = pos0fx - pos0ix;
                                float deltay = pos0fy - pos0iy;
                                float sqrdisttouch = deltax * deltax + deltay * deltay;

                                if (!wemoved)
                                    if ((sqrdisttouch >model.deltaminmove2) || (timenow - timetouchdown > minmovingtime)) wemoved = true;


                                // Exactly one pointer for the whole gesture, so lifting one finger
                                // of a pinch never turns into a drag.
                                if ((currentnb == 1) && (maxpointerdown == 1)) {

                                    //ajouter pour éviter que ça aille trop vite quand on fait de grands déplacements
                                    scaledelta=(float) Math.sqrt((sqrdisttouch / model.deltapowermoveunit2));
                                    if (scaledelta < 1f) scaledelta = 1f;
                                    if (scaledelta > 2f) scaledelta = 2f; //pour éviter du gros flick très rapide


                                      // Only active layers move. Each is placed at its snapshot
                                      // plus the scaled offset, not at its current position.
                                      if (mysurf.drawmovezoom) {

                                        for (int i = 0; i < drawrefposzooml; i++) {
                                            Couche couche=mysurf.listecouche.get(i);
                                            if(couche.active) {

                                                couche.x = drawrefposzoom.get(i)[0] + scaledelta *deltax;
                                                couche.y = drawrefposzoom.get(i)[1] + scaledelta *deltay;


                                            }
                                        }



                                    }       else if (mysurf.drawmoveresize) {

                                          // One-finger drag in this mode moves active layers
                                          // exactly as drawmovezoom does.
                                          for (int i = 0; i < drawrefposzooml; i++) {
                                              Couche couche=mysurf.listecouche.get(i);
                                              if(couche.active) {

                                                  couche.x = drawrefposzoom.get(i)[0] + scaledelta *deltax;
                                                  couche.y = drawrefposzoom.get(i)[1] + scaledelta *deltay;

                                              }
                                          }


                                      }



                                    else if (mysurf.drawmovemenusize)
                                    {
                                        // Shifts the menu offset by the raw vertical travel from
                                        // its DOWN baseline, with no speed-up factor.
                                        mysurf.drawmovemenusizeyi = bpyi + deltay;



                                    }

                                    // Sent for every one-finger mode, even when no branch above
                                    // changed anything.
                                    try {
                                        model.commandethreaddrawing.put(new String[]{String.valueOf(myid), "update"});

                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                }

                                else if ((currentnb == 2) && (maxpointerdown == 2)) {


                                    // Exactly two pointers now and never more during the gesture.
                                    final int tindex1i = ev.findPointerIndex(pointerids[1]);
                                    if (tindex1i != -1) {

                                        pos1fx = ev.getX(tindex1i);
                                        pos1fy = ev.getY(tindex1i);


                                        posmfx = (pos0fx + pos1fx) / 2f;
                                        posmfy = (pos0fy + pos1fy) / 2f;

                                        float delta10fx = pos1fx - pos0fx;
                                        float delta10fy = pos1fy - pos0fy;
                                        float delta10fsqr = (float) Math.sqrt(delta10fx * delta10fx + delta10fy * delta10fy);
                                        // Example: fingers 500 px apart at pinch start and 750 px
                                        // now give a scale of 1.5.
                                        float scale = (delta10fsqr / delta10isqr);

                                        // Scales each active layer about the pinch's initial
                                        // midpoint, then shifts it by the midpoint's travel.
                                        // Example: rx=100, midpoint x 250, scale 1.5, dx 0 gives
                                        // 100-150*0.5=25, which equals 250+(100-250)*1.5. The
                                        // layer scale becomes its snapshot scale times 1.5.
                                        if (mysurf.drawmovezoom) {
                                            float dx = posmfx - posmix;
                                            float dy = posmfy - posmiy;
                                            for (int i = 0; i < drawrefposzooml; i++) {

                                                Couche couche=mysurf.listecouche.get(i);

                                                if(couche.active) {

                                                    float rx = drawrefposzoom.get(i)[0];
                                                    float ry = drawrefposzoom.get(i)[1];
                                                    float rs = drawrefposzoom.get(i)[2];

                                                    float drx = posmix - rx;
                                                    drx = drawrefposzoom.get(i)[0] - (drx * (scale - 1)) + dx;
                                                    couche.x = drx;

                                                    float dry = posmiy - ry;
                                                    dry = drawrefposzoom.get(i)[1] - (dry * (scale - 1)) + dy;
                                                    couche.y = dry;

                                                    couche.scale = rs * scale;

                                                }
                                            }






                                        }       else if (mysurf.drawmoveresize) {

                                          // Same midpoint-anchored scale and shift as
                                          // drawmovezoom, applied to the same active layers.
                                          float dx = posmfx - posmix;
                                          float dy = posmfy - posmiy;
                                          for (int i = 0; i < drawrefposzooml; i++) {

                                              Couche couche=mysurf.listecouche.get(i);

                                              if(couche.active) {

                                                  float rx = drawrefposzoom.get(i)[0];
                                                  float ry = drawrefposzoom.get(i)[1];
                                                  float rs = drawrefposzoom.get(i)[2];

                                                  float drx = posmix - rx;
                                                  drx = drawrefposzoom.get(i)[0] - (drx * (scale - 1)) + dx;
                                                  couche.x = drx;

                                                  float dry = posmiy - ry;
                                                  dry = drawrefposzoom.get(i)[1] - (dry * (scale - 1)) + dy;
                                                  couche.y = dry;

                                                  couche.scale = rs * scale;

                                              }
                                          }


                                      }

                                        else
                                        {
                                            if (mysurf.drawmovemenusize) {


                                                // Menu cell size scales from its DOWN value.
                                                // Example: bscalei 80 and scale 1.5 give 120, text
                                                // 60 and spacing 18. A result under 10 falls back to
                                                // GenericCaseH.
                                                model.DessinCaseH =  bscalei * scale;

                                                if (model.DessinCaseH < 10) model.DessinCaseH = model.GenericCaseH;
                                                model.DessinCaseTextWantedH=model.DessinCaseH*0.5f;
                                                model.DessinCaseTextH=model.DessinCaseTextWantedH;
                                                model.DessinInterSpace= model.DessinCaseH*0.15f;

                                                model.DessinTextPaint.setTextSize(model.DessinCaseTextH);

                                                // commit writes the preference synchronously on the
                                                // UI thread, once for each throttled MOVE of the
                                                // pinch.
                                                model.preferences.edit().putFloat("DessinCaseH",model.DessinCaseH).commit();



                                            }


                                            else {

                                                if (mysurf.drawmenusize) {

                                                    // Both ends of the trace size range scale from their
                                                    // DOWN values, so the ratio between them is kept.
                                                    mysurf.drawtracecurrsizemin =sizemin * scale;
                                                    mysurf.drawtracecurrsizemax =sizemax * scale;


                                                }
                                                else
                                                {
                                                    if (mysurf.selectedtrace==14)
                                                    {
                                                        mysurf.selectedtraceresizeratio=selectedtraceresizeratio*scale;

                                                    }
                                                }

                                            }
                                        }


                                        // Stops a selectedtrace 14 gesture from counting as a tap
                                        // on UP.
                                        wepinched=true;

                                        try {
                                            // Pinches send "updateredrawicons" rather than
                                            // "update", since the menu size and trace sizes can
                                            // change.
                                            model.commandethreaddrawing.put(new String[]{String.valueOf(myid), "updateredrawicons"});

                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }


                                        // Throttles pinch updates to one per 30 ms.
                                        lasttime = timenow;

                                    }
                                }



                            }
                        }



                    } //pinch








                    else
                    {




                        // The slot-0 pointer draws wherever it stands in the event, a palm that
                        // touched first included.
                        if (pointerids[0] != -99) {


                            // Sends the latest sample of each MOVE only, with no throttle;
                            // historical samples batched into the event are not read. With
                            // onlymouseup set no intermediate points are sent, but wemoved still
                            // becomes true.
                            final int newindex = ev.findPointerIndex(pointerids[0]);

                            if (newindex != -1) { //parfois il est à -1

                                wemoved = true;

                                pos0fx = ev.getX(newindex);
                                pos0fy = ev.getY(newindex);


                                if (!mysurf.onlymouseup) {

                                    weweredrawing=true;

                                    float api_pressure = ev.getPressure(newindex);
                                    float api_tilt = ev.getAxisValue(MotionEvent.AXIS_TILT,newindex);
                                    float api_distance = ev.getAxisValue(MotionEvent.AXIS_DISTANCE,newindex);

                                    try {
                                        model.commandethreaddrawing.put(new String[]{String.valueOf(myid), "trace", "n", String.valueOf(pos0fx), String.valueOf(pos0fy),
                                                String.valueOf(api_pressure),String.valueOf(api_tilt),String.valueOf(api_distance)});

                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                }

                            }


                        }

                    }




                }

            }





            /** ACTION_UP : le toucher est terminé */

            else if (actionCode == MotionEvent.ACTION_UP) { //ACTION_UP occur when the touch is completed,



            // A gesture held longer than minmovingtime counts as moved, so a slow press on the
            // strip opens nothing.
            if ((System.currentTimeMillis() - timetouchdown) > minmovingtime ) wemoved=true;


                // A strip tap that did not move sends "menu" at the lift point. A drag has already
                // been applied in MOVE.
                if (wetouchedmenuascenseur) { //le mode tablette

                    if (!wemoved) {
                        final int tindex0i = ev.findPointerIndex(pointerids[0]);

                        if (tindex0i != -1) {

                            pos0fx = ev.getX(tindex0i);
                            pos0fy = ev.getY(tindex0i);

                            try {
                                model.commandethreaddrawing.put(new String[]{String.valueOf(myid), "menudessiner","menu", String.valueOf(pos0fx),String.valueOf(pos0fy)});
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }




                        }

                    }

                }


                else if (onacliquemenudessiner) {

                    /* rien à faire si on a cliqué dans le menu dessiner */

                }






                else {

                    // In move modes, UP sends something only for selectedtrace 14.
                    if ((mysurf.drawmovezoom) || (mysurf.drawmoveresize) || (mysurf.drawmovemenusize) || (mysurf.drawmenusize) || (mysurf.selectedtrace==14)) {

                        final int tindex0i = ev.findPointerIndex(pointerids[0]);

                        if (tindex0i != -1) { //parfois il est à -1

                            pos0fx = ev.getX(tindex0i);
                            pos0fy = ev.getY(tindex0i);


                            if ((System.currentTimeMillis() - timetouchdown) > minmovingtime ) wemoved=true;



                            // A tap with selectedtrace 14 and no pinch sends "init" at the lift
                            // point. After a pinch resize it does not.
                            if ((!wepinched) && (mysurf.selectedtrace==14)){




                                try {
                                    model.commandethreaddrawing.put(new String[]{String.valueOf(myid), "menudessiner","init", String.valueOf(pos0fx),String.valueOf(pos0fy)});
                                } catch (InterruptedException e1) {
                                    e1.printStackTrace();
                                }


                            }




                        }




                    }


                    else {


                        // Two-finger tap on a watch, or three-finger tap anywhere, toggles the
                        // options strip, but only if nothing moved, the gesture took at most
                        // minmovingtime and no intermediate trace point was sent.
                        if ((maxpointerdown == 2) && (!wemoved) && (!weweredrawing) && (model.iswatch)) {


                            mysurf.OptionMenuShown = !mysurf.OptionMenuShown;


                            try {
                                model.commandethreaddrawing.put(new String[]{String.valueOf(myid), "update"});

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }


                        else if ((maxpointerdown == 3) && (!wemoved)&&(!weweredrawing)) {

                            mysurf.OptionMenuShown = !mysurf.OptionMenuShown;

                            try {
                                model.commandethreaddrawing.put(new String[]{String.valueOf(myid), "update"});

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                        }


                        else {


                            // Slot 0 is empty at lift, for instance after a palm-rejected finger
                            // or a POINTER_UP that freed it. A lift inside the menu rectangle
                            // still reaches the menu handler.
                            if ( pointerids[0]==-99 ) {

                                if (currentnb >= 1) {
                                    llog.d(TAG, "aucun pointer enregistré");


                                    // getX() without an index reads pointer index 0, the only
                                    // pointer left at ACTION_UP.
                                    pos0fx = ev.getX();
                                    pos0fy = ev.getY();


                                    //menudessiner  ##########################
                                    if ((pos0fx <mysurf.drawmenutotalw) && (pos0fy<mysurf.drawmenutotalh)) {


                                        // Only affects this gesture's state, since the next DOWN
                                        // resets it.
                                        onacliquemenudessiner=true;


                                        try {
                                            model.commandethreaddrawing.put(new String[]{String.valueOf(myid), "menudessiner","init", String.valueOf(pos0fx),String.valueOf(pos0fy)});
                                        } catch (InterruptedException e1) {
                                            e1.printStackTrace();
                                        }


                                    }


                                }
                            }

                            else {


                                // Normal end of a drawing stroke: phase "f" at the lift point,
                                // with its pressure, tilt and distance.
                                final int tindex0i = ev.findPointerIndex(pointerids[0]);

                                if (tindex0i != -1) { //parfois il est à -1

                                    pos0fx = ev.getX(tindex0i);
                                    pos0fy = ev.getY(tindex0i);

                                    float api_pressure = ev.getPressure(tindex0i);
                                    float api_tilt = ev.getAxisValue(MotionEvent.AXIS_TILT,tindex0i);
                                    float api_distance = ev.getAxisValue(MotionEvent.AXIS_DISTANCE,tindex0i);


                                    String[] index = {String.valueOf(myid), "trace", "f", String.valueOf(pos0fx), String.valueOf(pos0fy), String.valueOf(api_pressure),String.valueOf(api_tilt),String.valueOf(api_distance)};



                                    try {
                                        model.commandethreaddrawing.put(index);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                }

                            }

                        }
                    }



                }

            } // actioncode ==MotionEvent.ACTION_UP


            else {
                // Any other code, ACTION_CANCEL among them, is logged and returns false. No "f" is
                // sent in that case, so a stroke opened on DOWN gets no end command from here.
                llog.d(TAG, "motionevent non traité");
                return false;
            }



            return true;

        } //touch



    };





}

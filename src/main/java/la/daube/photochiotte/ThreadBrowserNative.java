/*
 * Runs a command loop for the browser surfaces, fed by String pairs of surf id and command from
 * model.commandethreadbrowser. It first waits until the gallery is ready, then loads the music
 * collection and message speed from preferences and starts background helpers. Each pass reads
 * messages until one needs handling on another surf, needs an update, or the queue runs dry. When
 * a poll times out it rotates to the next browser-type surf. After reading, it skips surfs that
 * are not browsers, that are under 4 pixels wide or tall, or that have no surface holder. When
 * model.browserdelaymin is positive, it also throttles timed-out polls.
 */
package la.daube.photochiotte;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class ThreadBrowserNative implements Runnable {


	private Gallery model;
	private static final String TAG = "YYYtb";
	/**
	 * Indexes model.surf and stays in range, because every assignment either takes a modulo of the
	 * list size or is checked against it.
	 */
	private int currid = -1;//current surf id active in surf
	private Surf mysurf;
	private boolean clickquicknavmenu = false;
	private float clicktohandlex = 0, clicktohandley = 0;

	/**
	 * Longest wait on the command queue before a synthetic "poll" command is made and the thread
	 * moves to the next browser surf.
	 */
	private volatile long POLL_TIMEOUT = 750;
	private float bpx = 0, bpy = 0, bscale = 0;
	/**
	 * Last command read, always two elements long, holding a surf id string and a command name;
	 * null only between a timed-out poll and its replacement.
	 */
	private String[] nworder = null;

	//music collection
	private int musiccollectionnamel = 0;
	/**
	 * Filled in parallel with musiccollectionaddress, so index u in both lists describes the same
	 * entry.
	 */
	private ArrayList<String> musiccollectionname = new ArrayList<String>();//name
	private ArrayList<String> musiccollectionaddress = new ArrayList<String>();//address
	private float messspeed = 0.1f;


	/**
	 * Time of the last pass that got through the browserdelaymin throttle. It is compared against
	 * timed-out polls only.
	 */
	private volatile long lastdrawn = 0;

	protected ThreadBrowserNative(Gallery mmodel) {
		model = mmodel;
	}

	/**
	 * make somes verifications before starting the loop
	 */
	boolean checkready() {
		// Polls up to 1000 times with a 10 ms sleep, so it gives up after roughly ten seconds. It
		// logs every 50th attempt.
		int loops = 1000;
		int waitms = 10;
		int debugloop = 50;
		for(int i = 0; i<loops;i++){
			// Both the thumbnail folder and at least one surf must exist, because run() goes
			// straight to model.surf.get(0).
			if(model.dossierminiature != null && model.surf.size() > 0){
				return true;
			}else{
				try {
					Thread.sleep(waitms);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(i%debugloop == 0){
					llog.d(TAG ,"error checkready() "+i);
				}
			}
		}
		return false;
	}

	@Override
	public void run(){
		// Set before the readiness wait, so a "quit" that arrives during startup already sees the
		// thread as running. It is cleared on each exit path.
		model.threadbrowserrunning = true;
		// When true and the queue is empty, the next read makes an "update" command instead of
		// blocking on the queue.
		boolean update = false;
		llog.d(TAG ,currid+" ++++++++++++++++++++ ThreadBrowser");
		//wait until ready
		if(!checkready()){
			llog.d(TAG ,"error checkready bail out");
			model.threadbrowserrunning = false;
			return;
		}

		//music collection
		musiccollectionnamel = model.preferences.getInt("musiccollectionnamel", 0);
		// The count is stored separately, so entries 0 to count minus 1 are read. A missing key
		// gives a null entry rather than a shorter list.
		for(int u = 0; u < musiccollectionnamel;u++){
			musiccollectionname.add(model.preferences.getString("musiccollectionname"+u, null));
			musiccollectionaddress.add(model.preferences.getString("musiccollectionaddress"+u, null));
		}

		messspeed = model.preferences.getFloat("messspeed", messspeed);

		long now = System.currentTimeMillis();
		// Rounds the current time down to a multiple of the animation period: with now 12345 and a
		// period of 1000, the reference becomes 12000.
		model.filmstripreftime = now - (now % model.filmstripanimatetime);

		currid = 0;
		mysurf = model.surf.get(currid);
		mysurf.putbigpictureinmemory = true;

		Gallery.isMyServiceRunning(backgroundService.class, model.activitycontext);

		Libextractor.startall();

		while(true){
			//stays true while messages keep being read without needing a draw
			boolean readmessages = true;
			while(readmessages){
				// Blocks on the queue whenever messages are waiting or no update is pending. It
				// only makes an update when the queue is empty and update is true.
				if(!model.commandethreadbrowser.isEmpty() || !update){
					try {
						nworder = model.commandethreadbrowser.poll(POLL_TIMEOUT, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Stamped after every real poll, including timeouts, so the gallery can tell
					// the loop is still alive.
					model.threadbrowserrunninglastpoll = System.currentTimeMillis();
				}else{
					update = false;
					nworder = new String[]{"-1" , "update"};
				}

				// A timeout leaves nworder null. It is replaced by "poll" with id -1, so the rest
				// of the loop needs no null checks.
				if (nworder == null) {
					nworder = new String[]{"-1" , "poll"};

					//no message: move on to the next browser surf
					int t = model.surf.size();

					// Walks at most once around the list, starting after the current surf. With 3
					// surfs and currid 2, it tries 0, then 1, then 2, and stops at the first
					// browser. If none is a browser, currid ends back where it started.
					for(int rr = 0 ; rr < t ; rr++) {
						currid = (currid + 1) % t;
						mysurf = model.surf.get(currid);
						if (mysurf.fragmenttype == Gallery.FRAGMENT_TYPE_BROWSER) {
							break;
						}
					}
				}

				// Throws NumberFormatException if the first element is not an integer. Every
				// sender in this file uses String.valueOf or "-1".
				int newid = Integer.parseInt(nworder[0]);

				// Ids outside model.surf are ignored and the current surf is kept. Switching to a
				// different id ends message reading, so the new surf is handled before more
				// commands are read.
				if(newid != -1 && newid < model.surf.size()){//id mentionned
					if(newid != currid){
						readmessages = false;
					}
					currid = newid;
					mysurf = model.surf.get(currid);
				}

				if(nworder[1].equals("quit")){
					// A quit is honoured only once model.threadbrowseron is false. Otherwise it is
					// logged and dropped, and the thread keeps running.
					if(!model.threadbrowseron){
						if(model.tempBitmap != null && !model.tempBitmap.isRecycled()){
							model.tempBitmap.recycle();
						}
						model.tempBitmap = null;
						model.threadbrowserrunning = false;
						llog.d(TAG , currid+" ---------------------- thread browser" );
						return;
					}else{
						llog.d(TAG , currid+" ////////////////////// thread browser keep running" );
					}
					update = false;
				}else if(!model.threadbrowserrunning){
					// While the running flag is cleared, every command except quit is swallowed
					// without an update.
					update = false;

				}else if(nworder[1].equals("surfacechanged")){

					// Marks the split view for redrawing. On TV mode it also resets the big
					// picture and recentres.
					mysurf.redrawsplitviewbitmap = true;
					if(model.isandroidtv || model.forceatvmode ) {
						llog.d(TAG , "surfacechanged CENTERONSCREEN "+model.isandroidtv+" "+model.forceatvmode+" "+mysurf.showfoldernamesforce);
						mysurf.putbigpictureinmemory = true;//for reset
						mysurf.centeronscreen = true;
					}
					try {
						// Puts a placeholder on the database thread's queue so that thread handles
						// the new surface too.
						model.commandethreaddatabase.put(new String[]{"dummy"});
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					update = true;
					readmessages = false;

				}else if(nworder[1].equals("start")){

					llog.d(TAG, currid + " : start fragmenttype FRAGMENT_TYPE_BROWSER");
					// Marks the surf as a browser so timed-out polls can rotate to it. It loads
					// the zoom modes, keeping the current values when the preferences are unset.
					mysurf.fragmenttype = Gallery.FRAGMENT_TYPE_BROWSER;
					mysurf.zoomFitMode = model.preferences.getInt("zoomFitMode",mysurf.zoomFitMode);
					mysurf.zoomComicMode = model.preferences.getInt("zoomComicMode",mysurf.zoomComicMode);

					update = true;
					readmessages = false;
				}else if(nworder[1].equals("next") || nworder[1].equals("nextmoved")  ){
					// Ends reading without an update, which leaves the following read to block on
					// the queue.
					update = false;
					readmessages = false;

				}else if(nworder[1].equals("dontmissupdate") ){

					// Queues one "dontmissupdate2" per surf, ids 0 to size minus 1, so every surf
					// later gets its own update pass.
					for(int u = 0, t = model.surf.size(); u < t; u++) {
						try {
							model.commandethreadbrowser.put(new String[]{ String.valueOf(u) , "dontmissupdate2"});
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					try {
						model.commandethreaddatabase.put(new String[]{"dummy"});
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					update = true;
					readmessages = false;

				}else if(nworder[1].equals("dontmissupdate2") ){
					try {
						model.commandethreaddatabase.put(new String[]{"dummy"});
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					update = true;
					readmessages = false;

				}else{

					// An unknown command keeps reading while more messages are queued. This lets a
					// burst of commands collapse into one pass.
					update = false;
					if(model.commandethreadbrowser.isEmpty()){
						readmessages = false;
					}
				}


			}//end of while get messages

			// Type 0 is let through alongside browser surfs; any other fragment type skips
			// straight to the next pass.
			if(mysurf.fragmenttype != Gallery.FRAGMENT_TYPE_BROWSER && mysurf.fragmenttype != 0){
				llog.d(TAG ,currid+" fragmenttype "+mysurf.fragmenttype);
				continue;
			}



			if(  mysurf.ScreenWidth < 4
					|| mysurf.ScreenHeight < 4
					|| mysurf.browserSurfaceHolder == null
			){
				llog.d(TAG ,currid+" Screen too small "+mysurf.ScreenWidth+"x"+mysurf.ScreenHeight+" or mysurf.browserSurfaceHolder == null ");
				continue;
			}


			if(model.browserdelaymin > 0){
				long currenttime = System.currentTimeMillis();
				// Real commands always pass and reset the timer. A timed-out poll passes only
				// after browserdelaymin ms: with a 100 ms delay, a poll 60 ms after the last pass
				// is skipped.
				if( !nworder[1].equals("poll") || currenttime - lastdrawn >= model.browserdelaymin ) {
					lastdrawn = currenttime;
				}else{
					continue;
				}
			}

		}//end of while loop



	}//end of run()

	private boolean drawallnative() {

		// Raised for the length of the call, so other code reading surfaceIsCurrentlyDrawing sees
		// the surf as busy. It is lowered on both return paths.
		mysurf.surfaceIsCurrentlyDrawing = true;

		// Returns false when the surf was asked to stop drawing, and true otherwise.
		if(mysurf.mysurfacestopdrawing ){
			mysurf.surfaceIsCurrentlyDrawing = false;
			return false;//aborted
		}else{
			mysurf.surfaceIsCurrentlyDrawing = false;
			return true;
		}

	}



}

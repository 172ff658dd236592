/*
 * Starts a native "discover" server on its own thread and keeps a survey thread that polls a
 * shared static command queue each second. Whenever the poll times out, or a "refreshstats"
 * command arrives, the survey thread copies a binary stats block from native code into the public
 * key and status fields. A "search" command with at least three elements is passed to the native
 * search. The survey loop ends when the server thread returns, and then it empties the queue. The
 * class also holds small port probes and an HTTP GET helper that goes through the local SOCKS
 * port.
 */
package la.daube.photochiotte;

import android.content.Context;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ThreadDiscover {

    public  static final String TAG = "YYYtor";
	private Context context = null;
    /**
     * Written by the survey thread before the server thread starts. On API N and later it ends
     * with a slash; on the older path it does not.
     */
    private volatile String basedir = "";

    /**
     * Hex text of the first six stats bytes, or "-" until the first complete stats read.
     */
    public String PUBKEY = "-";

    /**
     * The server port and the client port are each passed twice to LaunchServer, once for each
     * pair of its port parameters.
     */
    private static final int TORSERVERPORT = 8003;
    private static final int TORSOCKSPORT = 9053;
    private static final int TORCLIENTPORT = 8083;

    /**
     * Updated only by the survey thread, from the stats buffer in the order declared here. They
     * are not volatile, so readers on other threads may see stale values.
     */
    public int STATUS_GET_PEERS_FAILED = 0;
    public int STATUS_GET_PEERS_SUCCESS = 0;
    public int STATUS_FIND_OUR_POSITION_FAILED = 0;
    public int STATUS_FIND_OUR_POSITION_SUCCESS = 0;
    public int STATUS_ANNOUNCE_PEER_FAILED = 0;
    public int STATUS_ANNOUNCE_PEER_SUCCESS = 0;
    public int STATUS_DOWNLOAD_FAILED = 0;
    public int STATUS_DOWNLOAD_SUCCESS = 0;
    public int STATUS_SEARCH_KEYWORDS = 0;
    public int STATUS_CLIENTSL = 0;
    public int STATUS_RANGESL = 0;
    public int STATUS_HASHESL = 0;
    /**
     * True from the start of the survey thread until the server thread returns. Clearing it stops
     * the survey loop within about one poll timeout.
     */
    public volatile boolean surveythreadrunning = false;
    /**
     * Static, so every instance shares one queue. Each command is a String array with the command
     * name first.
     */
    public static final LinkedBlockingQueue<String[]> torqueue;

    static {
        // Loads the native library before the queue exists, so the native methods below can be
        // called once any instance is made.
        System.loadLibrary("discover");
        torqueue = new LinkedBlockingQueue<>();
    }


    /**
     * Reads context once it runs, so it must not start before the constructor assigns context.
     */
    private final Thread surveythread = new Thread(new Runnable() {

        @Override
        public void run() {
            // Set inside the thread, so just after start() the flag may still read false.
            surveythreadrunning = true;

            llog.d(TAG ,"+++++survey thread starts");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                basedir = context.getDataDir().getAbsolutePath()+"/";
            }else{
                File askforstorage = ContextCompat.getDataDir(context);
                if(askforstorage != null){
                    basedir = askforstorage.getAbsolutePath();

                }
            }
            llog.d(TAG ,"Discover basedir : "+basedir);


            // LaunchServer blocks for the life of the server. Running it on its own thread keeps
            // the survey loop free, and its return is what ends that loop.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    llog.d(TAG ,"+++++++++++++++++++++server starting... ");
                    // Passes the data directory and the name "bootstraps", the SOCKS port, the
                    // server port for both server parameters, and the client port for both client
                    // parameters.
                    String result =  String.valueOf(LaunchServer(basedir,
                            "bootstraps",
                            TORSOCKSPORT,
                            TORSERVERPORT,
                            TORSERVERPORT,
                            TORCLIENTPORT,
                            TORCLIENTPORT
                                    )
                    );
                    llog.d(TAG ,"---------------------...server exited "+result);

                    surveythreadrunning = false;

                }
            }).start();



            // Fixed at 54 bytes: six key bytes and twelve status values. At four bytes each, that
            // is 6 + 48 = 54.
            ByteBuffer stats = ByteBuffer.allocateDirect (54);
            String[] poll = null;
            while(surveythreadrunning){

                try {
                    // Waits at most one second. On timeout, poll is null, which triggers a stats
                    // refresh, so stats refresh about once a second while the queue is idle.
                    poll = torqueue.poll(1000, TimeUnit.MILLISECONDS);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // "refreshstats" is turned into a timeout so it shares the refresh path below.
                if(poll != null && poll[0].equals("refreshstats")   ){
                    poll = null;//we want to force an update here
                }

                if(poll == null){//update when nothing was sent
                    int returned = GetDiscoverStats(stats);
                    // A short return leaves every field at its previous value rather than reading
                    // part of a block.
                    if(returned >= 54){
                        stats.rewind();
                        // The position is moved back to zero first, so the six gets read bytes 0
                        // to 5 in order. Each byte becomes two lowercase hex digits, giving 12
                        // characters.
                        PUBKEY = String.format("%02x%02x%02x%02x%02x%02x",
                                stats.get(), stats.get(), stats.get(), stats.get(), stats.get(), stats.get());//6
                        // Each call goes on from the current buffer position. The assignment order
                        // must match the native layout, or every later field gets the wrong value.
                        STATUS_GET_PEERS_FAILED = Collection.toInt(stats);//4
                        STATUS_GET_PEERS_SUCCESS = Collection.toInt(stats);
                        STATUS_FIND_OUR_POSITION_FAILED = Collection.toInt(stats);
                        STATUS_FIND_OUR_POSITION_SUCCESS = Collection.toInt(stats);
                        STATUS_ANNOUNCE_PEER_FAILED = Collection.toInt(stats);
                        STATUS_ANNOUNCE_PEER_SUCCESS = Collection.toInt(stats);
                        STATUS_DOWNLOAD_FAILED = Collection.toInt(stats);
                        STATUS_DOWNLOAD_SUCCESS = Collection.toInt(stats);
                        STATUS_SEARCH_KEYWORDS = Collection.toInt(stats);
                        STATUS_CLIENTSL = Collection.toInt(stats);
                        STATUS_RANGESL = Collection.toInt(stats);
                        STATUS_HASHESL = Collection.toInt(stats);
                    }

                }else{
                    llog.d(TAG ,"new command received "+poll[0]);

                    // Commands with fewer than three elements are logged and ignored. Only
                    // "search" is acted on, with the keywords and the hit count, both as strings.
                    if(poll.length >= 3 ){


                        if (poll[0].equals("search")) {
                            SearchDiscover(poll[1], poll[2]);
                        }

                    }

                }//poll command

            }//thread loop

            stats.clear();
            llog.d(TAG ,"-----------survey thread exited");
            // Drops any commands still queued, so the shared static queue does not carry them over
            // to a later instance.
            torqueue.clear();

        }//end of thread survey
    });


	/**
	 * Assigns the context before starting the survey thread, because that thread reads it first.
	 */
	public ThreadDiscover(Context _context){
		context = _context;
        llog.d(TAG ,"+++++++++++++++++++++++ onCreate ThreadDiscover");

        surveythread.start();

	}


    public void onDestroy() {

        llog.d(TAG ,"--------------------------------onDestroy ThreadDiscover------------------------------------");
        // Asks native code to stop the server. When LaunchServer then returns, the server thread
        // clears surveythreadrunning and the survey loop exits.
        StopServer();
        llog.d(TAG ,"onDestroy STATUS_OFF");

	}


    /**
     * Calls the native retrieval, then queues "refreshstats" so the counters update at once
     * instead of after the next one-second timeout.
     */
    public void retrieveSearchResults(){
        RetrievedSearchResults();
        try {
            torqueue.put(new String[]{"refreshstats"});
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks until the server stops. Its int result is only logged.
     */
    private native static  int LaunchServer(String workingdir, String boostrapsfilename,
                                 int socksPort,
                                 int jlibtorrentListenInterfaces,
                                 int torrentserverport,
                                 int torrentclientport,
                                 int torrentclientportcontrol);

    private native static  int StopServer();

    private native static int RetrievedSearchResults();

    //user actions
    private native static  int SearchDiscover(String keywords, String nhits);

    /**
     * Fills the given direct buffer and returns a count. Callers treat 54 or more as a complete
     * block.
     */
    private native static  int GetDiscoverStats(ByteBuffer stats);


    /**
     * Binding and closing a ServerSocket shows whether the port is free right now. Another process
     * may take it before it is used.
     */
    private boolean isPortAvailable(int port){

        try {
            ServerSocket s = new ServerSocket(port);
            s.close();
            return true;
        } catch (IOException ignore) {
            return false;
        }
    }

	/**
	 * Tries a TCP connect with a 120 ms timeout. Any IOException, including a timeout, counts as
	 * unreachable.
	 */
	private boolean canConnectToSocket(String proxysocks, int port){

        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(proxysocks, port), 120);
            s.close();
            return true;
        } catch (IOException ignore) {
            return false;
        }
    }

    /**
     * The inverse of isPortAvailable: true when binding the port throws.
     */
    private boolean isServerSocketInUse(int port){
        //return true if is already occupied
        llog.d(TAG , "isServerSocketInUse: "+port);
        try {
            new ServerSocket(port).close();
            return false;
        } catch (IOException ignore) {
            return true;
        }
    }

	
	private String retrievethroughtor(String sincontent) {

        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        try{

            // null is returned on any IOException.
            Proxy proxysocks = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", TORSOCKSPORT));
            // A malformed URL throws MalformedURLException, an IOException, so it also ends with
            // null.
            urlConnection = (HttpURLConnection)new URL(sincontent).openConnection(proxysocks);
            llog.d(TAG ," created connection "+sincontent);
            urlConnection.setRequestMethod("GET");
            // getInputStream throws on HTTP error statuses, so a failing response returns null
            // before the code is logged.
            inputStream = new BufferedInputStream(urlConnection.getInputStream());

            String contentterm =urlConnection.getContentEncoding();
            llog.d(TAG ," encoding "+contentterm );
            urlConnection.getHeaderFields();

            llog.d(TAG ," responsecode "+urlConnection.getResponseCode());
            llog.d(TAG ," message "+urlConnection.getResponseMessage());


            // the bytes read, up to the end of the stream, as UTF-8 text
            ByteArrayOutputStream readfilestring = new ByteArrayOutputStream();

            int l;
            int size = 0;
            // Reads in 128-byte chunks until the end of the stream. The total is only logged.
            byte[] tempbuffer = new byte[128];
            while ((l = inputStream.read(tempbuffer)) != -1) {
                readfilestring.write(tempbuffer, 0, l);
                size += l;
            }
            llog.d(TAG ," inputstream size "+size);

            return readfilestring.toString("UTF-8");

        }catch(UnsupportedEncodingException ex){
            llog.d(TAG ,"UnsupportedEncodingException "+ex);
        }catch(IOException ex){
            llog.d(TAG ,"IOException "+ex);
        }finally{
            try {
                if (inputStream != null) inputStream.close();
            } catch (IOException ex) {
                llog.d(TAG ,"IOException "+ex);
            }
            if (urlConnection != null) urlConnection.disconnect();
        }
        // Reached only after a caught exception; the finally block has already closed the stream
        // and disconnected.
        return null;
    }

}

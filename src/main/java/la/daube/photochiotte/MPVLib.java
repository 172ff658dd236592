/*
 * Wraps one native media player instance, picked by an integer index that every static native call
 * receives, behind instance methods that set and read player properties, send commands and decode
 * batched events. The constructor creates the native instance, init() registers property observers
 * and runs native init once, and stop() detaches output, stops playback and puts the cached fields
 * back to their defaults. Callers poll getEvents() with a byte buffer that the native side fills.
 * Each poll updates cached fields such as timepos, duration, volume, the track maps and the log,
 * and returns app-level EVENT_ codes. Property values such as track-list, metadata, video-params
 * and demuxer-cache-state arrive as JSON-like text, which two regular expressions split into
 * string maps.
 */
package la.daube.photochiotte;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Most fields are volatile, so a write is visible to other threads, but volatile does not make a
 * counter increment or a map or list edit atomic.
 */
public class MPVLib {

    // values returned by getEvents() to the caller
    public static final int EVENT_DISPLAY_SUB = 7;
    /**
     * Reported once per getEvents() call that sees a logged failure, or once when every started
     * file has ended and the end count has moved past lastendfile.
     */
    public static final int EVENT_END_FILE = 5;
    /**
     * Added when a string video-params change is parsed while videoformatautonomanualoverride is
     * still true.
     */
    public static final int EVENT_GOT_VIDEO_FORMAT_CAN_CORRECT = 3;
    /**
     * Added when time-pos reaches second 1 or 5, and on every int64 duration change and every
     * stream-path change.
     */
    public static final int EVENT_LOOK_LAST_PLAYED_POSITION = 2;
    /**
     * Added once for every start-file event in the batch.
     */
    public static final int EVENT_START_FILE_APPEND_NEXT_SEQUENCE = 6;

    private static final String TAG = "YYYvlib";

    /**
     * Upper bound on the bytes read for one zero-terminated log prefix, log text or property name.
     * The loops stop earlier at the first zero byte.
     */
    final static int maxlen = 1_000_000;

    /**
     * These are the values aspectCheckIfVideoOrScreen() stores in videoaspecttype: 1 when the
     * reported aspect matches the frame, 2 when it matches width/height, both added to 3, and 0
     * when neither matches.
     */
    public final static int videoaspectboth = 3;
    public final static int videoaspectother = 0;
    public final static int videoaspectscreen = 1;
    public final static int videoaspectvideo = 2;

    static {
        // Loads the JNI library behind every static native method below. It runs when the class is
        // first initialized, before the constructor can call create().
        System.loadLibrary("player");
    }

    /**
     * Indexed by the seek mode passed to seek(). For example, mode 4 seeks by 20. A mode outside
     * 0..5 throws ArrayIndexOutOfBoundsException.
     */
    public final static int[] modeseek = {0, 1, 2, 5, 20 , 60};

    /**
     * Matches from an opening brace to the nearest closing brace, so each match is one flat object
     * taken from the track-list array.
     */
    private static final Pattern patterndictfromlist = Pattern.compile("(\\{.*?\\})" );

    /**
     * Group 1 is the key. Group 3 is the text of a quoted value without its quotes. For an
     * unquoted value such as 1 or true, group 3 is null and group 2 holds the bare text. An empty
     * quoted value does not match, so its key is skipped. Example: "lang":"eng" gives eng from
     * group 3, and "id":2 gives 2 from group 2.
     */
    private static final Pattern patternkeyvalue = Pattern.compile("\"([^\"]+)\":(\"([^\"]+)\"|([^\",\\[\\]{}]+))" );

    /**
     * The native instance index, set once in the constructor and passed as classIndex to every
     * native call.
     */
    public volatile int id = -1;
    /**
     * Makes native init run only once per object, even across stop()/init() cycles, because
     * resetvars() does not clear it.
     */
    public volatile boolean isinitialized = false;
    /**
     * The last reply id that observeProperty() handed out. resetvars() sets it back to 0, so ids
     * restart at 1 after stop().
     */
    public volatile int propertyi = 0;
    /**
     * Log lines gathered by getEvents(), with leading spaces trimmed and direct repeats dropped.
     * It stops growing at 600 entries.
     */
    public volatile ArrayList<String> log = new ArrayList<>();
    public volatile List<String[]> playlistdetail = new ArrayList<>();
    /**
     * Video tracks keyed by the player's track id. Key 0 is the "no video" placeholder that
     * parsetracklist() adds, so a size above 1 means at least one real track.
     */
    public volatile Map <Integer,Map<String, String>> vida = new HashMap<>();
    /**
     * Audio tracks keyed by track id, with the "no audio" placeholder at key 0.
     */
    public volatile Map <Integer,Map<String, String>> aida = new HashMap<>();
    /**
     * Subtitle tracks keyed by track id, with the "no subtitle" placeholder at key 0.
     */
    public volatile Map <Integer,Map<String, String>> sida = new HashMap<>();
    /**
     * Metadata keys, lowercased, from every parse. parsemetadata() adds to this map or overwrites
     * entries but never clears it.
     */
    public volatile Map <String,String> mapmetadata = new HashMap<>();
    /**
     * Key/value pairs from demuxer-cache-state. Seekable ranges are stored as start0/end0,
     * start1/end1, and so on.
     */
    public volatile Map <String,String> mapdemuxercachestate = new HashMap<>();
    /**
     * Key/value pairs from the latest video-params. The map is cleared at the start of each parse.
     */
    public volatile Map <String,String> mapvideoparam = new HashMap<>();
    /**
     * Maps each observed property name to the reply id used to unobserve it.
     */
    public volatile Map <String,Integer> propertysi = new HashMap<>();
    /**
     * Subtitle file paths picked by index in addsubtitle().
     */
    public volatile String[] subtitles = new String[0];
    public volatile String[] subtitlespprint = new String[0];
    public volatile int statsluamode = 1;
    /**
     * True while the decoder currently in use, as reported by the player, is anything other than
     * "no".
     */
    public volatile boolean hwdec = false;
    public volatile float audiodelay = 0;
    public volatile float subtitledelay = 0;
    public volatile int subfontsize = 55;

    /**
     * Selected track ids, where 0 means none, matching the placeholder key 0 in vida, aida and
     * sida.
     */
    public volatile int vid = 0;
    public volatile int aid = 0;
    public volatile int sid = 0;

    /**
     * The last real volume read from the player. Fake mute sets the player to 0 but leaves this
     * value alone, so unmuting can restore it.
     */
    public volatile double volume = 100;
    public volatile double speed = 1;

    /**
     * In setabloop(), 0 clears both loop points and any other value sends one ab-loop command.
     */
    public volatile int abloop = 0;
    public volatile boolean loop = false;
    public volatile boolean maxout = false;

    public volatile double videozoom = 0;
    public volatile double videopanx = 0;
    public volatile double videopany = 0;
    public volatile double videorotate = 0;

    /**
     * Time in milliseconds of the last demuxer-cache-state query. getdemuxercachestate() queries
     * at most once every 1000 ms.
     */
    public volatile long lastdemuxercachestate = System.currentTimeMillis();
    /**
     * raw-input-rate from the cache state divided by 1000, or 0 when that key is missing or the
     * cache reports idle.
     */
    public volatile float rawinputrate = 0;
    /**
     * Set when two polls in a row see the same input rate, or when the cache reports idle:true.
     * Only idle:false clears it.
     */
    public volatile boolean idle = false;
    public volatile boolean underrun = false;

    /**
     * 1x1 is the "no video-params yet" state that aspectCheckIfVideoOrScreen() waits on.
     */
    public volatile int videowidth = 1;
    public volatile int videoheight = 1;
    /**
     * One of the videoaspect constants above.
     */
    public volatile int videoaspecttype = 0;
    /**
     * The aspect value last read from video-params.
     */
    public volatile double videoaspect = 1;

    public volatile String streampath = "-";

    public volatile int lastplayedposition = 0;
    public volatile int extsubtitle = 0;
    public volatile String lastfileadded = null;
    public volatile String lastfolderadded = null;
    public volatile boolean playInSequence = false;
    public volatile int trackposition = 0;
    /**
     * Frame size used as the screen reference in the aspect checks. Its height is divided into its
     * width only when it is above 0.
     */
    public volatile int framewidth = 1;
    public volatile int frameheight = 1;
    /**
     * The largest demux-w and demux-h seen across video tracks. They only ever grow, and
     * resetvars() leaves them unchanged.
     */
    public volatile int demuxwidth = 1;
    public volatile int demuxheight = 1;
    /**
     * stop() sets this to false at its start and to true once the reset is done.
     */
    public volatile boolean isshutdown = false;
    /**
     * -1 means not known yet. Both values are set from whole seconds taken from int64 property
     * changes.
     */
    public volatile float timepos = -1;
    public volatile float duration = -1;
    public volatile String subtext = "";
    /**
     * Kept in step by pause(), cyclepause() and the observed pause flag.
     */
    public volatile boolean ispaused = true;
    /**
     * True while muted by sending volume 0. While it is set, both getvolume() and the volume
     * observer leave volume untouched.
     */
    public volatile boolean ismutedfakevolume = false;
    public volatile String mediatitle = "-";
    public volatile boolean videoaskclose = false;
    public volatile int playlistnext = 0;
    /**
     * Counts of start-file and end-file events since the last reset. lastendfile holds the endfile
     * value at the last EVENT_END_FILE report, so each finished batch is reported once.
     */
    public volatile int startfile = 0;
    public volatile int endfile = 0;
    public volatile int lastendfile = 0;
    /**
     * Counts failure messages seen in the log. getEvents() never lowers it, so after a failure
     * every poll with data reports EVENT_END_FILE until resetvars() runs.
     */
    public volatile int eventFinishedFailed = 0;
    public volatile int eventFatalNoVideo = 0;
    /**
     * While true, parsed video-params changes are passed on as EVENT_GOT_VIDEO_FORMAT_CAN_CORRECT.
     * It is set back to true whenever EVENT_END_FILE is reported.
     */
    public volatile boolean videoformatautonomanualoverride = true;
    public volatile boolean jumptoposifbigaudiotrack = false;
    /**
     * The last argument given to setfilter(), which is null after the filter is cleared.
     */
    public String currfilter = null;
    /**
     * A slash-joined label that parsemetadata() builds from the file name, artist and title.
     */
    public volatile String metadataToPrettyName = "";
    /**
     * Updated only by getplaylist(). A playlistpos of -1 means the position has not been read yet.
     */
    public int playlistcount = 0;
    public int playlistpos = -1;

    /**
     * Creates the native instance for this index straight away. init() still has to run to
     * register observers and run native init.
     */
    public MPVLib(int mclassindex){
        id = mclassindex;
        create(id);
    }

    /**
     * Restores cached playback state after stop(). It leaves these alone: id, isinitialized,
     * isshutdown, videoaskclose, the demux size, the playlist counters, currfilter and
     * metadataToPrettyName.
     */
    public void resetvars(){
        propertyi = 0;
        log.clear();
        playlistdetail.clear();
        vida.clear();
        aida.clear();
        sida.clear();
        mapmetadata.clear();
        mapdemuxercachestate.clear();
        mapvideoparam.clear();
        propertysi.clear();
        subtitles = new String[0];
        subtitlespprint = new String[0];
        statsluamode = 1;
        hwdec = false;
        audiodelay = 0;
        subtitledelay = 0;
        subfontsize = 55;
        vid = 0;
        aid = 0;
        sid = 0;
        volume = 100;
        speed = 1;
        abloop = 0;
        loop = false;
        maxout = false;
        videozoom = 0;
        videopanx = 0;
        videopany = 0;
        videorotate = 0;
        lastdemuxercachestate = System.currentTimeMillis();
        rawinputrate = 0;
        idle = false;
        underrun = false;
        videowidth = 1;
        videoheight = 1;
        videoaspecttype = 0;
        videoaspect = 1;
        streampath = "-";
        lastplayedposition = 0;
        extsubtitle = 0;
        jumptoposifbigaudiotrack = false;
        lastfileadded = null;
        lastfolderadded = null;
        playInSequence = false;
        trackposition = 0;
        framewidth = 1;
        frameheight = 1;
        timepos = -1;
        duration = -1;
        subtext = "";
        ispaused = true;
        ismutedfakevolume = false;
        mediatitle = "-";
        playlistnext = 0;
        startfile = 0;
        endfile = 0;
        lastendfile = 0;
        eventFinishedFailed = 0;
        eventFatalNoVideo = 0;
        videoformatautonomanualoverride = true;
    }

    /**
     * Registers observers on every call but runs native init only on the first. After stop(),
     * propertysi and propertyi have been cleared, so the observers are added again with reply ids
     * starting at 1.
     */
    public int init(){
        isshutdown = false;
        videoaskclose = false;
        observeproperties();
        if (!isinitialized) {
            // Calls the static native init(int), not this method.
            init(id);
            isinitialized = true;
        }
        return 0;
    }

    /**
     * Clears the track selection while the track maps are still filled. setaid(0) and setvid(0)
     * always send "no" because index 0 fails the index > 0 check.
     */
    public int stop(){
        isshutdown = false;
        videoaskclose = true;
        setaid(0);
        setvid(0);
        // Has to run before resetvars(), which clears propertysi and with it the reply ids needed
        // here.
        unobserveProperties();
        // Also releases the Surface that wraps an attached SurfaceTexture.
        detachSurface();
        command(new String[]{"stop"}, id);
        resetvars();
        isshutdown = true;
        videoaskclose = true;
        return 0;
    }

    /**
     * Frees the native instance. The object should not be used for native calls afterwards.
     */
    public int destroy(){
        return destroy(id);
    }

    /**
     * Flips the cached flag at once. The observed pause flag in getEvents() later sets it to the
     * player's actual state.
     */
    public void cyclepause() {
        ispaused = !ispaused;
        command(new String[]{"cycle", "pause"});
    }

    /**
     * Sets the property and the cached flag together, so ispaused is right before the observer
     * reports back.
     */
    public void pause(boolean value) {
        if (value) {
            setProperty("pause", "yes");
            ispaused = true;
        } else {
            setProperty("pause", "no");
            ispaused = false;
        }
    }

    // mode 0 steps frame by frame, other modes seek by modeseek seconds
    public boolean seek(int modeselic, boolean forward) {

        // Returns true only when a backward seek is turned into a jump to the first playlist
        // entry. Every other path returns false.
        if (modeselic == 0){
            if (ispaused == false){
                // Goes through pause(true) so that the cached ispaused flag changes along with the
                // player.
                pause(true);
            }
            if (forward){
                command(new String[]{"frame-step"});
            }else{
                command(new String[]{"frame-back-step"});
            }

        }else{

            if (forward){
                // Example: mode 3 sends "seek +5", a relative seek of 5 seconds.
                command(new String[]{"seek", String.format("+%d", modeseek[modeselic])});
            }else{
                // near the start of a file played in sequence, go back to the first playlist entry
                if (playInSequence && (playlistcount > 1) && (playlistpos > 0)
                        && (timepos >= 0) && (duration > 0)
                        && (timepos - modeseek[modeselic] < 4 ) && (timepos < 4)){
                    // Example: in a 3-entry playlist at entry 2, timepos 3 and mode 2 (2 s) give 3
                    // - 2 = 1 < 4 and 3 < 4, so playlist-pos is set to 0 instead of seeking.
                    llog.d(TAG, "load playlist file at pos 0");
                    setProperty("playlist-pos", "0");
                    return true;
                }
                // Example: mode 5 sends "seek -60".
                command(new String[]{"seek", String.format("-%d", modeseek[modeselic])});
            }
        }
        return false;
    }

    /**
     * Can only set hwdec to true. A null reply or "no" leaves the previous value as it was.
     */
    public void gethwdec(){
        final String mystring = getProperty("hwdec-current");
        if (mystring != null && !mystring.equals("no")) {
            hwdec = true;
        }
    }

    public void sethwdec(boolean value)
    {
        if (value) {
            setProperty("hwdec", "mediacodec-copy");
        } else {
            setProperty("hwdec", "no");
        }
    }

    public void setaudiodelay(float rawSeconds)
    {
        // Sent with three decimals. For example, 0.25f is sent as 0.250.
        setProperty("audio-delay", String.format("%.3f", rawSeconds));
    }

    public void setsubtitledelay(float rawSeconds)
    {
        // Same three-decimal format as setaudiodelay().
        setProperty("sub-delay", String.format("%.3f", rawSeconds));
    }

    public void setsubfontsize(int size)
    {
        setProperty("sub-font-size", String.format("%d", size));
    }

    /**
     * Fills the track maps from track-list text. First the placeholders go in at key 0, then each
     * flat {...} object becomes a property map with an added "pprint" label, stored under its id
     * in vida, aida or sida by type. The maps are not cleared here, so entries from an earlier
     * list stay unless the same id overwrites them; resetvars() is what empties them.
     */
    public void parsetracklist(String mystring){

            String ldetail;

            Map<String, String> novideo = new HashMap<String, String>();
            novideo.put("pprint", "no video");
            vida.put(0, novideo);
            Map<String, String> noaudio = new HashMap<String, String>();
            noaudio.put("pprint", "no audio");
            aida.put(0, noaudio);
            Map<String, String> nosubtitle = new HashMap<String, String>();
            nosubtitle.put("pprint", "no subtitle");
            sida.put(0, nosubtitle);

            Matcher matcher=patterndictfromlist.matcher(mystring);
            while (matcher.find()){

                ldetail = matcher.group(0);
                Matcher matcherkeyvalue = patternkeyvalue.matcher(ldetail);
                Map<String, String> lprops = new HashMap<String, String>();

                while (matcherkeyvalue.find()){

                    // A null group 3 means the value was unquoted, and group 2 holds it.
                    if (matcherkeyvalue.group(3) == null){
                        lprops.put(matcherkeyvalue.group(1), matcherkeyvalue.group(2));
                    }else{
                        lprops.put(matcherkeyvalue.group(1), matcherkeyvalue.group(3));
                    }
                }

                // Objects without an id or a type are skipped. A non-numeric id throws
                // NumberFormatException out of this method.
                if (lprops.containsKey("id") && lprops.containsKey("type")){

                    int i_id = Integer.parseInt(lprops.get("id"));
                    String str_type = lprops.get("type");

                    if (str_type.equals("video")){

                        String ppprint = "";
                        // Example: demux-w 1920, demux-h 1080, demux-fps 23.976 and codec h264
                        // give the label " 1920x1080:23 h264".
                        if (lprops.containsKey("demux-w")){
                            int lw = Integer.parseInt(lprops.get("demux-w"));
                            if (lw > demuxwidth){
                                demuxwidth = lw;
                            }
                            ppprint += (" " + lw);
                        }
                        if (lprops.containsKey("demux-h")){
                            int lh = Integer.parseInt(lprops.get("demux-h"));
                            if (lh > demuxheight){
                                demuxheight = lh;
                            }
                            ppprint += "x" + lh;
                        }
                        if (lprops.containsKey("demux-fps")){
                            String fps = lprops.get("demux-fps");
                            // The fps value is cut at the decimal point, not rounded, so 29.97
                            // shows as 29.
                            int p = fps.indexOf(".");
                            if (p != -1){
                                ppprint += (":" + fps.substring(0,p));
                            }else{
                                ppprint += (":" + fps);
                            }
                        }
                        if (lprops.containsKey("codec")){
                            ppprint += (" " + lprops.get("codec"));
                        }

                        lprops.put("pprint", ppprint);

                        vida.put(i_id, lprops);

                    }else if (str_type.equals("audio")){

                        // Example: lang eng, codec aac, demux-samplerate 48000 and
                        // hearing-impaired true give " eng aac 48000 h/".
                        String ppprint = "";
                        if (lprops.containsKey("lang")){
                            ppprint += (" " + lprops.get("lang"));
                        }
                        if (lprops.containsKey("codec")){
                            ppprint += (" " + lprops.get("codec"));
                        }
                        if (lprops.containsKey("demux-samplerate")){
                            ppprint += (" " + lprops.get("demux-samplerate"));
                        }
                        // The accessibility flags go last so that setaiddefault() can spot them by
                        // suffix. When both are true, the label ends in " v/".
                        if (lprops.containsKey("hearing-impaired")){
                            if (lprops.get("hearing-impaired").equals("true")){
                                ppprint += (" " + "h/");
                            }
                        }
                        if (lprops.containsKey("visual-impaired")){
                            if (lprops.get("visual-impaired").equals("true")){
                                ppprint += (" " + "v/");
                            }
                        }

                        lprops.put("pprint", ppprint);
                        aida.put(i_id, lprops);

                    }else if (str_type.equals("sub")){

                        // The label is only the language, and it stays empty when the track has no
                        // lang key.
                        String ppprint = "";
                        if (lprops.containsKey("lang")){
                            ppprint += (" " + lprops.get("lang"));
                        }
                        lprops.put("pprint", ppprint);
                        sida.put(i_id, lprops);

                    }else{
                        // Tracks of any other type are logged and not stored.
                        llog.d(TAG, "unknown type " + matcher.group(0));
                    }
                }
            }
    }

    /**
     * Maps the player's vid reply to a cached index. "no" gives 0; "auto" gives 1 when a real
     * track is known, otherwise 0; a number is used as it is. A null reply or unparsable text
     * leaves vid unchanged.
     */
    public void getvid(){
        final String trackstring = getProperty("vid");
        if (trackstring != null) {
            if (trackstring.equals("no")){
                vid = 0;
            }else if (trackstring.equals("auto")){
                if (vida.size() > 1){
                    vid = 1;
                }else{
                    vid = 0;
                }
            }else{
                try {
                    vid = Integer.parseInt(trackstring);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only indexes from 1 to size - 1 are sent as numbers, and anything else, including 0, turns
     * video off. The index is checked against the map size, not against the keys it holds. The
     * player's actual choice is then read back into vid.
     */
    public void setvid(int index){

        int lvidi_size = vida.size();
        if (index > 0 && index < lvidi_size) {
            setProperty("vid", String.valueOf(index));
        }else{
            setProperty("vid", "no");
        }
        getvid();
    }

    /**
     * Same mapping as getvid(), applied to the audio selection.
     */
    public void getaid(){
        final String trackstring = getProperty("aid");
        if (trackstring != null) {
            if (trackstring.equals("no")){
                aid = 0;
            }else if (trackstring.equals("auto")){
                if (aida.size() > 1){
                    aid = 1;
                }else{
                    aid = 0;
                }
            }else{
                try {
                    aid = Integer.parseInt(trackstring);
                } catch (Exception e) {
                    llog.d(TAG, "aid not parsed " + trackstring);
                }
            }
        }
    }

    // picks the first audio track that is not flagged for hearing or visual impaired
    public void setaiddefault(){

        // Track 1 is the fallback when every audio track carries an accessibility flag.
        int i = 1;
        // Does something only when track 1 is selected or playback runs in sequence. Otherwise the
        // current selection is left as it is.
        if (aid != 1 && !playInSequence){
            return;
        }
        int laidi_size = aida.size();
        // Expects audio track ids to run from 1 to size - 1 without gaps, so that each aida.get(j)
        // finds an entry.
        for (int j = 1; j < laidi_size; j++){
            String pprint = aida.get(j).get("pprint");
            if (!pprint.endsWith(" v/") && !pprint.endsWith(" h/")){
                i = j;
                break;
            }
        }
        setaid(i);
    }

    /**
     * Same index rule as setvid(), then reads the actual selection back into aid.
     */
    public void setaid(int index){

        int laidi_size = aida.size();
        if (index > 0 && index < laidi_size) {
            setProperty("aid", String.valueOf(index));
        }else{
            setProperty("aid", "no");
        }
        getaid();
    }

    /**
     * Same mapping as getvid(), applied to the subtitle selection.
     */
    public void getsid(){
        final String trackstring = getProperty("sid");
        if (trackstring != null) {
            if (trackstring.equals("no")){
                sid = 0;
            }else if (trackstring.equals("auto")){
                if (sida.size() > 1){
                    sid = 1;
                }else{
                    sid = 0;
                }
            }else{
                try {
                    sid = Integer.parseInt(trackstring);
                } catch (Exception e) {
                    llog.d(TAG, "sid not parsed " + trackstring);
                }
            }
        }
    }

    /**
     * Same index rule as setvid(), then reads the actual selection back into sid.
     */
    public void setsid(int index){

        int lsidi_size = sida.size();
        if (index > 0 && index < lsidi_size) {
            setProperty("sid", String.valueOf(index));
        }else{
            setProperty("sid", "no");
        }
        getsid();
    }


    /**
     * Skipped while fake-muted, because the player then reports 0 and that would overwrite the
     * saved level.
     */
    public void getvolume(){
        if (ismutedfakevolume == false) {
            final String mystring = getProperty("volume");
            if (mystring != null) {
                try {
                    volume = Double.parseDouble(mystring);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void setvolume(double myknob){

        // Cut to a whole number before sending. For example, 57.9 is sent as "57".
        setProperty("volume", String.format("%d",(int)myknob));
    }

    /**
     * Mutes by turning the audio track off. Unmuting always selects track 1, and the cached aid is
     * not updated here.
     */
    public void setmutereal(boolean mute){

        if (mute == true) {
            setProperty("aid", "no");
        }else{
            setProperty("aid", "1");
        }
    }

    /**
     * Keeps the volume field as it is, so unmuting sends the saved level back, cut to an int.
     */
    public void setmutefakevolume(boolean mute){

        if (mute == true) {
            ismutedfakevolume = true;
            setProperty("volume", "0");
        }else{
            ismutedfakevolume = false;
            setProperty("volume", String.format("%d",(int)volume));
        }
    }

    /**
     * A null reply or unparsable text leaves speed unchanged.
     */
    public void getspeed(){
        final String mystring = getProperty("speed");
        if (mystring != null) {
            try{
                speed = Double.parseDouble(mystring);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setspeed(double myknob){
        setProperty("speed", String.valueOf(myknob));
    }


    /**
     * The abloop value is read, not changed, here.
     */
    public void setabloop(){

        if (abloop == 0){
            setProperty("ab-loop-a", "no");
            setProperty("ab-loop-b", "no");
        }else{
            command(new String[]{"ab-loop"});
        }
    }

    /**
     * Turning looping off resets only loop-file. The eof property stays as it was last set.
     */
    public void setloop(boolean value){
        if (value == true){
            setProperty("loop-file", "inf" );
            setProperty("eof", "yes");
        }else{
            setProperty("loop-file", "no" );
        }
    }


    /**
     * getzoom(), getpanx(), getpany() and getrotate() each copy one property into its field, and
     * leave the field unchanged on a null reply or on text that does not parse.
     */
    public void getzoom(){
        final String mystring = getProperty("video-zoom");
        if (mystring != null) {
            try {
                videozoom = Double.parseDouble(mystring);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setzoom(double myknob){
        setProperty("video-zoom", String.valueOf(myknob));
    }



    public void getpanx(){
        final String mystring = getProperty("video-pan-x");
        if (mystring != null) {
            try {
                videopanx = Double.parseDouble(mystring);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setvideopanx(double myknob){
        setProperty("video-pan-x", String.valueOf(myknob));
    }



    public void getpany(){
        final String mystring = getProperty("video-pan-y");
        if (mystring != null) {
            try {
                videopany = Double.parseDouble(mystring);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setvideopany(double myknob){
        setProperty("video-pan-y", String.valueOf(myknob));
    }


    public void getrotate(){
        final String mystring = getProperty("video-rotate");
        if (mystring != null) {
            try {
                videorotate = Double.parseDouble(mystring);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setrotate(double myknob){

        // Rotation is cut to whole degrees. For example, 90.7 is sent as "90".
        setProperty("video-rotate", String.valueOf((int)myknob));
    }

    /**
     * A null filter is sent as an empty vf string, which clears the video filter chain.
     */
    public void setfilter(String myvf){
        if (myvf == null){
            setProperty("vf", "");
        }else {
            setProperty("vf", myvf);
        }
        currfilter = myvf;
    }

    /**
     * A null reply leaves mapmetadata and metadataToPrettyName as they were.
     */
    public void getmetadata(){
        final String mystring = getProperty("metadata");

        if (mystring == null){
            return;
        }

        parsemetadata(mystring);
    }

    /**
     * Starts the label again but keeps adding entries to mapmetadata. For each key containing
     * name, artist or title, the last matching value wins.
     */
    public void parsemetadata(String mystring){
            String filename = "";
            String myartist = "";
            String mytitle = "";
            Matcher matcherkeyvalue;

            metadataToPrettyName = "";

            matcherkeyvalue = patternkeyvalue.matcher(mystring);
            while (matcherkeyvalue.find()) {

                String lkey = matcherkeyvalue.group(1).toLowerCase();
                String lvalue = null;
                if (matcherkeyvalue.group(3) == null) {
                    lvalue = matcherkeyvalue.group(2);
                } else {
                    lvalue = matcherkeyvalue.group(3);
                }

                // A substring test, so a key such as filename counts here. One key can set more
                // than one of the three variables.
                if (lkey.contains("name")) {
                    filename = lvalue;
                }
                if (lkey.contains("artist")) {
                    myartist = lvalue;
                }

                if (lkey.contains("title")) {
                    mytitle = lvalue;
                }

                llog.d(TAG, (lkey + " : " + lvalue));
                mapmetadata.put(lkey, lvalue);
            }
            // Avoids writing a value twice when one contains the other. Example: filename "Band -
            // Song", artist "Band" and title "Song" give "/Band - Song/Song". An empty artist is
            // contained in any filename, so this branch takes that case.
            if (filename.contains(myartist)) {
                if (filename.length() > 0) {
                    metadataToPrettyName += "/" + filename;
                }
            } else if (myartist.contains(filename)) {
                if (myartist.length() > 0){
                    metadataToPrettyName  +=  ( "/" + myartist);
                }
            } else {
                if (filename.length() > 0) {
                    metadataToPrettyName +=  ( "/" + filename);
                }
                if (myartist.length() > 0) {
                    metadataToPrettyName +=  ( "/" + myartist);
                }
            }

            if (mytitle.length() > 0){
                metadataToPrettyName += "/" + mytitle;
            }
    }


    /**
     * Polls at most once per second and updates the cache map, rawinputrate, idle and underrun.
     * When a second has not yet passed, nothing changes.
     */
    public void getdemuxercachestate() {

        if ((System.currentTimeMillis() - lastdemuxercachestate) >= 1_000) {
            lastdemuxercachestate = System.currentTimeMillis();
            String mystring = getProperty("demuxer-cache-state");

            int found = 0;
            if (mystring != null) {
                Matcher matcher = patternkeyvalue.matcher(mystring);
                while (matcher.find()) {
                    // Range bounds come as unquoted numbers, so they only show up in this branch.
                    if (matcher.group(3) == null) {
                        // seekable ranges come as start/end pairs, numbered in order
                        if (matcher.group(1).equals("start")) {
                            mapdemuxercachestate.put("start" + found, matcher.group(2));
                        } else if (matcher.group(1).equals("end")) {
                            mapdemuxercachestate.put("end" + found, matcher.group(2));
                            // Each end closes a range. Two ranges give the keys start0, end0,
                            // start1 and end1.
                            found++;
                        } else
                            mapdemuxercachestate.put(matcher.group(1), matcher.group(2));
                    } else {
                        mapdemuxercachestate.put(matcher.group(1), matcher.group(3));
                    }
                }

                if (mapdemuxercachestate.containsKey("raw-input-rate")) {
                    // Example: a raw-input-rate of 250000 is stored as 250.0. A value that does
                    // not parse throws NumberFormatException.
                    float leftrawinputrate = Float.parseFloat(mapdemuxercachestate.get("raw-input-rate")) / 1_000f;
                    // An unchanged rate a second later counts as idle. Only an explicit idle:false
                    // below clears the flag.
                    if (leftrawinputrate == rawinputrate){
                        idle = true;
                    }
                    rawinputrate = leftrawinputrate;
                } else {
                    rawinputrate = 0;
                }

                // An explicit idle flag overrides the rate test and also forces the rate to 0.
                if (mapdemuxercachestate.containsKey("idle")) {
                    if (mapdemuxercachestate.get("idle").equals("true")) {
                        idle = true;
                        rawinputrate = 0;
                    }else{
                        idle = false;
                    }
                }

                if (mapdemuxercachestate.containsKey("underrun")) {
                    if (mapdemuxercachestate.get("underrun").equals("true")) {
                        underrun = true;
                    }else{
                        underrun = false;
                    }
                }

            }
        }

    }


    /**
     * A null reply leaves the cached video parameters unchanged.
     */
    public void getvideoparams() {

        final String mystring = getProperty("video-params");

        if (mystring == null){
            return;
        }

        parsevideoparam(mystring);
    }

    /**
     * Always returns true. Malformed numbers throw NumberFormatException instead. Example: aspect
     * 1.777778, w 1920 and h 1080 set videoaspect, videowidth and videoheight.
     */
    public boolean parsevideoparam(String params){

        mapvideoparam.clear();

        Matcher matcherkeyvalue;

        matcherkeyvalue = patternkeyvalue.matcher(params);
        while (matcherkeyvalue.find()) {
            if (matcherkeyvalue.group(3) == null){
                mapvideoparam.put(matcherkeyvalue.group(1), matcherkeyvalue.group(2));
            }else {
                mapvideoparam.put(matcherkeyvalue.group(1), matcherkeyvalue.group(3));
            }
        }

        if (mapvideoparam.containsKey("aspect")){
            videoaspect = Double.parseDouble(mapvideoparam.get("aspect"));
        }

        if (mapvideoparam.containsKey("w")){
            videowidth = Integer.parseInt(mapvideoparam.get("w"));
        }
        if (mapvideoparam.containsKey("h")){
            videoheight = Integer.parseInt(mapvideoparam.get("h"));
        }

        return true;
    }

    /**
     * Returns false while the size is still 1x1. Otherwise it compares the reported aspect, within
     * 0.01, with the frame's aspect (adding 1) and with width/height (adding 2). Example: a
     * 720x576 stream reporting 1.7778 on a 1920x1080 frame matches only the frame, so the type is
     * 1.
     */
    public boolean aspectCheckIfVideoOrScreen(){
        int  type = 0;

        if ((videowidth == 1) && (videoheight == 1)){
            llog.d("TAG", "calculatevideoaspect wait for video-params/aspect");
            return false;
        }

        if (frameheight > 0) {
            // The cast to float keeps the division from truncating to an integer.
            final double aspect = ((float) framewidth / frameheight);
            if (Math.abs(videoaspect - aspect) < 0.01f) {
                type += 1;
                videoaspecttype = 1;
            }
        }

        if (videoheight > 0) {
            final double aspect = ((float) videowidth / videoheight);
            if (Math.abs(videoaspect - aspect) < 0.01f) {
                type += 2;
                videoaspecttype = 2;
            }
        }

        // When only one side matched, the value set inside its branch above stays in place.
        if (type == 3){
            videoaspecttype = 3;

        }else if (type == 0){
            videoaspecttype = 0;
        }
        return true;
    }

    public void setvideoaspect(double value){
        setProperty("video-aspect-override",String.valueOf(value));
    }

    /**
     * Always returns false. It sends the frame aspect even when it equals the current one, and in
     * that case also logs it.
     */
    public boolean  setvideoaspectscreen(){
        if (frameheight > 0){
            double lvideoaspect = ((double) framewidth / frameheight);
            if (Math.abs(videoaspect - lvideoaspect) < 0.01f){
                llog.d(TAG, " ------------ setvideoaspectscreen but video aspect remains the same " + lvideoaspect);
            }
            setvideoaspect(lvideoaspect);
        }
        return false;
    }

    /**
     * Always returns false. It sends width/height as the aspect even when it matches the current
     * one.
     */
    public boolean  setvideoaspectvideo(){
        if (videoheight > 0){
            double lvideoaspect = ((double) videowidth / videoheight);
            if (Math.abs(videoaspect - lvideoaspect) < 0.01f){
                llog.d(TAG, " ------------ setvideoaspectvideo but video aspect remains the same " + lvideoaspect);
            }
            setvideoaspect(lvideoaspect);
        }
        return false;
    }

    /**
     * "-" stands for no stream path.
     */
    public void getstreampath(){
        final String mystring = getProperty("stream-path");
        if (mystring != null) {
            streampath = mystring;
        }else{
            streampath =  "-";
        }

    }

    /**
     * Returns "pos/count", for example "2/5". If a reply is null or does not parse, the earlier
     * value is kept. A failure on the count still leaves the newly parsed position in place.
     */
    public String getplaylist(){
        try{
            playlistpos = Integer.parseInt(getProperty("playlist-pos"));
            playlistcount = Integer.parseInt(getProperty("playlist-count"));
        }catch (Exception e){
            llog.d(TAG, "could not parse");
        }
        return (playlistpos) + "/" + (playlistcount);
    }

    /**
     * A null or unparsable reply leaves duration unchanged.
     */
    public void getduration(){
        final String mystring = getProperty("duration");

        llog.d(TAG, "get duration ==================== " + mystring);

        try {
            duration = Float.parseFloat(mystring);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the current external subtitle before adding the next one. The index has to be within
     * the subtitles array.
     */
    public void addsubtitle(int subtitlenumber) {
        command(new String[]{"sub-remove"});
        command(new String[]{"sub-add", subtitles[subtitlenumber]});
    }

    public void clearplaylist(){
        command(new String[]{"playlist-clear"});
    }

    /**
     * Inserts the file at playlist index 0 instead of replacing the current file or appending.
     */
    public void loadfilesetat0(String filepath){
        command(new String[]{"loadfile", filepath, "insert-at", "0"});
    }

    // by default loadfile = replace
    public void loadfile(String filepath, boolean append){
        if (append == false) {
            command(new String[]{"loadfile", filepath, "replace"});
        }else{
            command(new String[]{"loadfile", filepath, "append"});
        }
    }

    /**
     * Whole seconds only, sent as an absolute position.
     */
    public void settimepos(int timepos){
        setProperty("time-pos", String.valueOf(timepos));
    }

    /**
     * Instance wrappers like this one pass this object's id to the static native method with the
     * same name.
     */
    public int setOptionString(String name, String value) {
        return setOptionString(name, value, id);
    }

    public String getProperty(String property) {
        return getProperty(property, id);
    }

    public int setProperty(String property, String value) {
        return setProperty(property, value, id);
    }

    // each observed property gets its own reply id, kept to unobserve it later
    public int observeProperty(String property, int format) {
        // Increments first, so the first reply id is 1. Observing the same name again replaces its
        // stored id.
        propertyi++;
        propertysi.put(property, propertyi);
        return observeProperty(property, propertyi, format, id);
    }

    /**
     * Goes through every recorded name. The map itself is emptied only by resetvars().
     */
    public int unobserveProperties(){
        for (String property : propertysi.keySet()) {
            if (propertysi.containsKey(property)) {
                unobserveProperty(propertysi.get(property), id);
            } else {
                llog.d(TAG, "unobserveProperty property not found : " + property);
            }
        }
        return 0;
    }

    /**
     * Returns -2 for a name that was never observed, and otherwise the native result.
     */
    public int unobserveProperty(String property){
        if (propertysi.containsKey(property)) {
            return unobserveProperty(propertysi.get(property), id);
        }
        llog.d(TAG, "unobserveProperty property not found : " + property);
        return -2;
    }

    /**
     * The formats chosen here decide which branch of getEvents() decodes each value. time-pos and
     * duration arrive as int64 whole seconds, pause arrives as a flag, and the rest arrive as
     * strings for the parsers.
     */
    public void observeproperties(){
        observeProperty("time-pos", mpvFormat.MPV_FORMAT_INT64);
        observeProperty("duration", mpvFormat.MPV_FORMAT_INT64);
        observeProperty("pause", mpvFormat.MPV_FORMAT_FLAG);
        observeProperty("track-list", mpvFormat.MPV_FORMAT_STRING);
        observeProperty("video-params", mpvFormat.MPV_FORMAT_STRING);
        observeProperty("video-format", mpvFormat.MPV_FORMAT_STRING);
        observeProperty("playlist-pos", mpvFormat.MPV_FORMAT_STRING);
        observeProperty("playlist-count", mpvFormat.MPV_FORMAT_STRING);
        observeProperty("hwdec-current", mpvFormat.MPV_FORMAT_STRING);
        observeProperty("volume", mpvFormat.MPV_FORMAT_STRING);
        observeProperty("metadata", mpvFormat.MPV_FORMAT_STRING);
        observeProperty("stream-path", mpvFormat.MPV_FORMAT_STRING);
        observeProperty("sub-text", mpvFormat.MPV_FORMAT_STRING);
    }

    /**
     * Unobserves the same names that observeproperties() registers, one at a time by name.
     */
    public void unobserverproperties(){
        unobserveProperty("time-pos");
        unobserveProperty("duration");
        unobserveProperty("pause");
        unobserveProperty("track-list");
        unobserveProperty("video-params");
        unobserveProperty("video-format");
        unobserveProperty("playlist-pos");
        unobserveProperty("playlist-count");
        unobserveProperty("hwdec-current");
        unobserveProperty("volume");
        unobserveProperty("metadata");
        unobserveProperty("stream-path");
        unobserveProperty("sub-text");
    }

    // the Surface that wraps an attached texture, released once the player lets go of it
    private Surface texturesurface = null;

    /**
     * Keeps the wrapping Surface so that detachSurface() can release it after the native side lets
     * go.
     */
    public int attachSurface(SurfaceTexture surface) {
        texturesurface = new Surface(surface);
        return attachSurface(texturesurface, id);
    }

    public int attachSurface(Surface surface) {
        return attachSurface(surface, id);
    }

    /**
     * Detaches on the native side first, then releases the wrapper. A Surface passed in directly
     * is not released.
     */
    public int detachSurface() {
        int detached = detachSurface(id);
        if (texturesurface != null) {
            texturesurface.release();
            texturesurface = null;
        }
        return detached;
    }

    public int command(String[] cmd) {
        return command(cmd, id);
    }

    public int streamcbAddRo(String protocol, ByteBuffer data) {
        return streamcbAddRo(protocol, data, id);
    }

    public int sendBufferRegion(int end) {
        return sendBufferRegion(end, id);
    }

    // the native side fills the buffer: one leading byte, then for each event its id byte followed by its payload
    public ArrayList<Integer> getEvents(ByteBuffer buffer) {
        ArrayList<Integer> list = new ArrayList<>();
        // The native return value is the byte position where decoding stops. Below 1, the list
        // comes back empty and no counters change.
        int events = getEvents(id, buffer);
        if (events >= 1) {
            ((Buffer) buffer).rewind();
            // The leading byte appears only in log text.
            byte header = buffer.get();
            // Each case has to read exactly the payload of its event. Otherwise every later event
            // id is read from the wrong byte.
            while (buffer.position() < events) {
                byte eventid = buffer.get();
                switch (eventid) {
                    case mpvEventId.MPV_EVENT_NONE:
                        break;
                    case mpvEventId.MPV_EVENT_SHUTDOWN:
                        llog.d(TAG, header + " ===============================       MPV_EVENT_SHUTDOWN");
                        break;
                    // The payload is a level byte followed by two zero-terminated strings, the
                    // prefix and then the text. Bytes other than printable ASCII and newline are
                    // dropped, so non-ASCII text loses characters.
                    case mpvEventId.MPV_EVENT_LOG_MESSAGE: {
                        byte level = buffer.get();
                        StringBuilder prefixbuilder = new StringBuilder();
                        for (int i = 0; i < maxlen; i++) {
                            byte c = buffer.get();
                            if ((32 <= c && c <= 126) || c == 10) {
                                prefixbuilder.append((char) c);
                            } else if (c == 0) {
                                break;
                            }
                        }
                        String prefix = prefixbuilder.toString();
                        StringBuilder textbuilder = new StringBuilder();
                        for (int i = 0; i < maxlen; i++) {
                            byte c = buffer.get();
                            if ((32 <= c && c <= 126) || c == 10) {
                                textbuilder.append((char) c);
                            } else if (c == 0) {
                                break;
                            }
                        }
                        String text = textbuilder.toString();
                        llog.d(TAG, level + " : " + prefix + " : " + text);
                        // A fatal message about the video chain or video output counts both as no
                        // video and as a failed file.
                        if (level == mpvLogLevel.MPV_LOG_LEVEL_FATAL) {
                            if (text.equals("Could not initialize video chain.\n")
                                    || text.equals("Error opening/initializing the selected video_out (--vo) device.\n")) {
                                eventFatalNoVideo++;
                                eventFinishedFailed++;
                            }
                        }
                        if (text.equals("EOF reached.\n")) {
                            llog.d(TAG, header + "                               eof reached");
                        }
                        // Once 600 lines are stored, the trimming and the duplicate check are
                        // skipped and no further lines are added.
                        int size = log.size();
                        if (size < 600) {
                            int length = text.length();
                            int i = 0;
                            // Leading spaces are stripped, and the trimmed text is what the
                            // failure check below reads.
                            while (i < length && text.charAt(i) == ' ') {
                                i++;
                            }
                            if (i > 0) {
                                text = text.substring(i);
                            }
                            if (!text.isEmpty()) {
                                // skip a message identical to the previous one
                                if (size > 0) {
                                    if (!text.equals(log.get(size - 1))) {
                                        log.add(text);
                                    }
                                } else {
                                    log.add(text);
                                }
                            }
                        }
                        // Any of these three end-of-playback reasons marks the file as failed.
                        if (text.contains("finished playback, loading failed (reason ")
                                || text.contains("finished playback, unrecognized file format (reason ")
                                || text.contains("finished playback, no audio or video data played (reason ")) {
                            eventFinishedFailed++;
                            llog.d(TAG, text);
                        }
                        break;
                    }
                    case mpvEventId.MPV_EVENT_START_FILE:
                        // Every start counts toward the startfile/endfile balance checked after
                        // the loop.
                        startfile++;
                        llog.d(TAG, header + " ===============================       MPV_EVENT_START_FILE lastendfile "
                                + lastendfile + " endfile " + endfile + " startfile " + startfile
                                + " eventFinishedFailed " + eventFinishedFailed);
                        list.add(EVENT_START_FILE_APPEND_NEXT_SEQUENCE);
                        break;
                    case mpvEventId.MPV_EVENT_END_FILE:
                        // Only counted here. Whether to report the end is decided after the whole
                        // batch has been decoded.
                        endfile++;
                        llog.d(TAG, header + " ===============================       MPV_EVENT_END_FILE lastendfile "
                                + lastendfile + " endfile " + endfile + " startfile " + startfile);
                        break;
                    case mpvEventId.MPV_EVENT_FILE_LOADED:
                        llog.d(TAG, header + " ===============================       MPV_EVENT_FILE_LOADED");
                        break;
                    case mpvEventId.MPV_EVENT_VIDEO_RECONFIG:
                        llog.d(TAG, header + " ===============================       MPV_EVENT_VIDEO_RECONFIG");
                        break;
                    case mpvEventId.MPV_EVENT_AUDIO_RECONFIG:
                        llog.d(TAG, header + " ===============================       MPV_EVENT_AUDIO_RECONFIG");
                        break;
                    case mpvEventId.MPV_EVENT_SEEK:
                        llog.d(TAG, header + " ===============================       MPV_EVENT_SEEK");
                        break;
                    case mpvEventId.MPV_EVENT_PLAYBACK_RESTART:
                        // After a restart the player may have changed tracks, so the cached ids
                        // are read again.
                        getvid();
                        getaid();
                        getsid();
                        llog.d(TAG, header + " ===============================       MPV_EVENT_PLAYBACK_RESTART");
                        break;
                    case mpvEventId.MPV_EVENT_PROPERTY_CHANGE: {
                        // The payload is a format byte, a zero-terminated name, and then a value
                        // whose layout depends on that format.
                        byte format = buffer.get();
                        StringBuilder namebuilder = new StringBuilder();
                        for (int i = 0; i < maxlen; i++) {
                            byte c = buffer.get();
                            if (32 <= c && c <= 126) {
                                namebuilder.append((char) c);
                            } else if (c == 0) {
                                break;
                            }
                        }
                        String name = namebuilder.toString();
                        String value;
                        if (format == mpvFormat.MPV_FORMAT_NONE) {
                            value = null;
                        } else if (format == mpvFormat.MPV_FORMAT_STRING || format == mpvFormat.MPV_FORMAT_OSD_STRING) {
                            // A string value of up to 65536 bytes is decoded as UTF-8, unlike
                            // names and log text, which keep only ASCII. A fresh direct buffer is
                            // allocated for each string value.
                            ByteBuffer valuebuffer = ByteBuffer.allocateDirect(65536);
                            for (int i = 0; i < 65536; i++) {
                                byte c = buffer.get();
                                // The same test as c == 0: a zero byte ends the value.
                                if ((char) (c & 0xff) == '\0') {
                                    break;
                                }
                                valuebuffer.put(c);
                            }
                            ((Buffer) valuebuffer).flip();
                            value = StandardCharsets.UTF_8.decode(valuebuffer).toString();
                            ((Buffer) valuebuffer).clear();
                        } else if (format == mpvFormat.MPV_FORMAT_FLAG) {
                            // Flags are read as a 4-byte int and int64 values as an 8-byte long,
                            // in the buffer's byte order.
                            value = String.valueOf(buffer.getInt());
                        } else if (format == mpvFormat.MPV_FORMAT_INT64) {
                            value = String.valueOf(buffer.getLong());
                        } else if (format == mpvFormat.MPV_FORMAT_DOUBLE) {
                            value = String.valueOf(buffer.getDouble());
                        } else {
                            llog.d(TAG, "========================= NEW FORMAT TO HANDLE");
                            value = null;
                        }
                        if (value != null) {
                            // Each name is acted on only in the format observeproperties() asks
                            // for. Any other format is ignored apart from logging.
                            switch (name) {
                                case "sub-text":
                                    if (format == mpvFormat.MPV_FORMAT_STRING) {
                                        subtext = value;
                                        list.add(EVENT_DISPLAY_SUB);
                                    }
                                    break;
                                case "time-pos":
                                    if (format == mpvFormat.MPV_FORMAT_INT64) {
                                        // Example: playback starting at 0 triggers the
                                        // last-position check at second 1 and again at second 5.
                                        timepos = (int) Long.parseLong(value);
                                        if (timepos == 1.0F || timepos == 5.0F) {
                                            list.add(EVENT_LOOK_LAST_PLAYED_POSITION);
                                        }
                                    }
                                    break;
                                case "duration":
                                    llog.d(TAG, "    <" + name + ":" + value + ">" + format);
                                    if (format == mpvFormat.MPV_FORMAT_INT64) {
                                        // Every duration change also triggers the last-position
                                        // check.
                                        duration = (int) Long.parseLong(value);
                                        list.add(EVENT_LOOK_LAST_PLAYED_POSITION);
                                    }
                                    break;
                                case "video-params":
                                    llog.d(TAG, "    <" + name + ":" + value + ">" + format
                                            + "  videoformatautonomanualoverride " + videoformatautonomanualoverride);
                                    // parsevideoparam() always returns true, so only the format
                                    // and the override flag decide whether the event is added.
                                    if (format == mpvFormat.MPV_FORMAT_STRING && parsevideoparam(value)
                                            && videoformatautonomanualoverride) {
                                        list.add(EVENT_GOT_VIDEO_FORMAT_CAN_CORRECT);
                                    }
                                    break;
                                case "volume":
                                    llog.d(TAG, "    <" + name + ":" + value + ">" + format);
                                    // Ignored while fake-muted, so the saved level survives the
                                    // reported 0.
                                    if (!ismutedfakevolume && format == mpvFormat.MPV_FORMAT_STRING) {
                                        try {
                                            volume = Double.parseDouble(value);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    break;
                                case "hwdec-current":
                                    llog.d(TAG, "    <" + name + ":" + value + ">" + format);
                                    if (format == mpvFormat.MPV_FORMAT_STRING) {
                                        if (value.equals("no")) {
                                            hwdec = false;
                                        } else {
                                            hwdec = true;
                                        }
                                    }
                                    break;
                                case "metadata":
                                    llog.d(TAG, "    <" + name + ":" + value + ">" + format);
                                    if (format == mpvFormat.MPV_FORMAT_STRING) {
                                        parsemetadata(value);
                                    }
                                    break;
                                case "pause":
                                    llog.d(TAG, "    <" + name + ":" + value + ">" + format);
                                    if (format == mpvFormat.MPV_FORMAT_FLAG) {
                                        // Values other than "0" and "1" leave ispaused unchanged.
                                        if (value.equals("0")) {
                                            ispaused = false;
                                        } else if (value.equals("1")) {
                                            ispaused = true;
                                        }
                                    }
                                    break;
                                case "track-list":
                                    llog.d(TAG, "    <" + name + ":" + value + ">" + format);
                                    if (format == mpvFormat.MPV_FORMAT_STRING) {
                                        // The track maps are parsed first, because getvid(),
                                        // getaid() and getsid() look at their sizes when the reply
                                        // is "auto".
                                        parsetracklist(value);
                                        getvid();
                                        getaid();
                                        getsid();
                                    }
                                    break;
                                case "stream-path":
                                    llog.d(TAG, "    <" + name + ":" + value + ">" + format);
                                    if (format == mpvFormat.MPV_FORMAT_STRING) {
                                        streampath = value;
                                        list.add(EVENT_LOOK_LAST_PLAYED_POSITION);
                                    }
                                    break;
                                default:
                                    llog.d(TAG, "    <" + name + ":" + value + ">" + format);
                                    break;
                            }
                        }
                        break;
                    }
                    default:
                        llog.d(TAG, header + " ===============================       OTHER_EVENT " + eventid);
                        break;
                }
            }
            // A logged failure takes priority. Otherwise the end is reported only when every
            // started file has ended and the end count has gone up. Example: startfile 3, endfile
            // 3, lastendfile 2 reports once and sets lastendfile to 3. With startfile 4 and
            // endfile 3, nothing is reported.
            if (eventFinishedFailed > 0) {
                llog.d(TAG, header + " eventFinishedFailed lastendfile " + lastendfile + " endfile " + endfile
                        + " startfile " + startfile);
                list.add(EVENT_END_FILE);
                lastendfile = endfile;
                videoformatautonomanualoverride = true;
            } else if (endfile == startfile && endfile > lastendfile) {
                llog.d(TAG, header + " endfile == startfile lastendfile " + lastendfile + " endfile " + endfile
                        + " startfile " + startfile);
                list.add(EVENT_END_FILE);
                lastendfile = endfile;
                videoformatautonomanualoverride = true;
            }
        }
        return list;
    }

    /**
     * Static JNI entry points. Each takes the native instance index as classIndex.
     */
    public static native int attachSurface(Surface surface, int classIndex);

    public static native int command(String[] cmd, int classIndex);

    public static native int create(int classIndex);

    public static native int destroy(int classIndex);

    public static native int detachSurface(int classIndex);

    /**
     * Fills the buffer with the event stream decoded by getEvents(ByteBuffer) and returns the
     * position where that data ends.
     */
    public static native int getEvents(int classIndex, ByteBuffer events);

    public static native String getProperty(String property, int classIndex);

    public static native int init(int classIndex);

    /**
     * lreplyid is the id that is later passed to unobserveProperty(int, int).
     */
    public static native int observeProperty(String property, int lreplyid, int format, int classIndex);

    public static native int sendBufferRegion(int end, int classIndex);

    public static native int setOptionString(String name, String value, int classIndex);

    public static native int setProperty(String property, String value, int classIndex);

    public static native int streamcbAddRo(String protocol, ByteBuffer data, int classIndex);

    public static native int unobserveProperty(int lreplyid, int classIndex);

    public int grabThumbnail(ByteBuffer data) {
        return -1;
    }

    /**
     * Format codes passed to observeProperty() and compared with the format byte of
     * property-change events.
     */
    public static class mpvFormat {
        public static final int MPV_FORMAT_BYTE_ARRAY = 9;
        public static final int MPV_FORMAT_DOUBLE = 5;
        public static final int MPV_FORMAT_FLAG = 3;
        public static final int MPV_FORMAT_INT64 = 4;
        public static final int MPV_FORMAT_NODE = 6;
        public static final int MPV_FORMAT_NODE_ARRAY = 7;
        public static final int MPV_FORMAT_NODE_MAP = 8;
        public static final int MPV_FORMAT_NONE = 0;
        public static final int MPV_FORMAT_OSD_STRING = 2;
        public static final int MPV_FORMAT_STRING = 1;
    }

    /**
     * Compared with the level byte of log events. Only MPV_LOG_LEVEL_FATAL leads to any action in
     * getEvents().
     */
    public static class mpvLogLevel {
        public static final int MPV_LOG_LEVEL_DEBUG = 60;
        public static final int MPV_LOG_LEVEL_ERROR = 20;
        public static final int MPV_LOG_LEVEL_FATAL = 10;
        public static final int MPV_LOG_LEVEL_INFO = 40;
        public static final int MPV_LOG_LEVEL_NONE = 0;
        public static final int MPV_LOG_LEVEL_TRACE = 70;
        public static final int MPV_LOG_LEVEL_V = 50;
        public static final int MPV_LOG_LEVEL_WARN = 30;
    }

    /**
     * Compared with each event id byte in getEvents(). Ids without a case there are logged as
     * OTHER_EVENT and read no payload.
     */
    public static class mpvEventId {
        public static final int MPV_EVENT_AUDIO_RECONFIG = 18;
        @Deprecated
        public static final int MPV_EVENT_CHAPTER_CHANGE = 23;
        public static final int MPV_EVENT_CLIENT_MESSAGE = 16;
        public static final int MPV_EVENT_COMMAND_REPLY = 5;
        public static final int MPV_EVENT_END_FILE = 7;
        public static final int MPV_EVENT_FILE_LOADED = 8;
        public static final int MPV_EVENT_GET_PROPERTY_REPLY = 3;
        public static final int MPV_EVENT_HOOK = 25;
        @Deprecated
        public static final int MPV_EVENT_IDLE = 11;
        public static final int MPV_EVENT_LOG_MESSAGE = 2;
        @Deprecated
        public static final int MPV_EVENT_METADATA_UPDATE = 19;
        public static final int MPV_EVENT_NONE = 0;
        @Deprecated
        public static final int MPV_EVENT_PAUSE = 12;
        public static final int MPV_EVENT_PLAYBACK_RESTART = 21;
        public static final int MPV_EVENT_PROPERTY_CHANGE = 22;
        public static final int MPV_EVENT_QUEUE_OVERFLOW = 24;
        @Deprecated
        public static final int MPV_EVENT_SCRIPT_INPUT_DISPATCH = 15;
        public static final int MPV_EVENT_SEEK = 20;
        public static final int MPV_EVENT_SET_PROPERTY_REPLY = 4;
        public static final int MPV_EVENT_SHUTDOWN = 1;
        public static final int MPV_EVENT_START_FILE = 6;
        public static final int MPV_EVENT_TICK = 14;
        @Deprecated
        public static final int MPV_EVENT_TRACKS_CHANGED = 9;
        @Deprecated
        public static final int MPV_EVENT_TRACK_SWITCHED = 10;
        @Deprecated
        public static final int MPV_EVENT_UNPAUSE = 13;
        public static final int MPV_EVENT_VIDEO_RECONFIG = 17;
    }
}

/*
 * Runs shell commands through su and turns their output into app state. executethread runs a
 * command list on a worker thread while another thread posts an elapsed-time message every half
 * second. When no command is left running, that thread calls getrunningservices, which runs three
 * su queries (packages with paths, running services, disabled packages), refreshes
 * model.allappinfo and queues an "update" for the browser thread. Every path goes through execute,
 * which returns the exit code, stdout and stderr as strings. Of the is* status values, this class
 * sets isENABLED, isDISABLED and isUNINSTALLED.
 */
package la.daube.photochiotte;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShellExecuter {

    private static final String TAG = "YYYsh";
    /**
     * May be null: execute then posts no messages and executethread starts no progress thread.
     */
    public Gallery model;

    public static final int isUNKNOWN = 0 ;
    public static final int isENABLED = 1 ;
    public static final int isMAGISKMODDED = 2 ;
    public static final int isDISABLED = 3 ;
    public static final int isMAGISKUNINSTALLED = 4 ;
    public static final int isUNINSTALLED = 5 ;
    public static final int isSD = 6 ;

    public static final String magiskfolder = "/data/adb/modules" ;
    public static final String magiskmodule = "/data/adb/modules/photochiotte" ;

    /**
     * How many commands of executethread still run; a progress thread leaves its loop once all
     * have ended, so one that ends first does not cut another's short.
     */
    private final AtomicInteger travaille = new AtomicInteger() ;

    public ShellExecuter ( Gallery mmodel )
    {
        model = mmodel ;
    }

    public void executethread (final List<String> command, final String displaywhilewaiting){
        // Incremented before either thread starts, so the progress loop cannot see zero and leave
        // before this command has run.
        travaille.incrementAndGet() ;
        if ( model != null ) {
            new Thread (new Runnable () {
                public void run (){
                    long startTime = System.currentTimeMillis () ;
                    // Example: after 1.5 s the message reads displaywhilewaiting + " - Please wait
                    // (1.5s)", timed from this thread's start.
                    while ( travaille.get() > 0 ) {
                        model.message (displaywhilewaiting + String.format (" - Please wait (%.1fs)", (System.currentTimeMillis () - startTime) / 1000.0f));
                        try {
                            Thread.sleep (500) ;
                        } catch ( InterruptedException e ) {
                            e.printStackTrace () ;
                        }
                    }
                    // The refresh runs once, after the loop, so the app list reflects the state
                    // left by the finished commands.
                    getrunningservices () ;
                }
            }).start () ;
        }

        new Thread (new Runnable () {
            public void run (){

                // showresults true posts the commands, exit code and output to the model when su
                // ends.
                execute (command, true, false) ;

                travaille.decrementAndGet() ;
            }
        }).start () ;
    }

    /**
     * Runs on the calling thread and blocks until su exits; displaywhilewaiting is not shown and
     * no refresh follows.
     */
    public String[] executethreadresults (final List<String> command, final String displaywhilewaiting){
        return execute(command, true, false) ;
    }
    /**
     * Needs a non-null model; executethread calls it only from the progress thread, which exists
     * only when model is set.
     */
    public void getrunningservices ()
    {
        llog.d(TAG, "getrunningservices");
        String[] lines = null ;
        List<String> command = new ArrayList<> ();
        command.clear();
        command.add("pm list packages -f");
        // Output comes back prefixed, so each line looks like " >
        // package:/path/base.apk=com.example" (3 + 8 = 11 characters before the path).
        String[] apkfile = execute(command, false, false);
        if ( apkfile != null )
        {
            lines = apkfile[1].split("\n");

            int thisappl = model.allappinfo.size();
            // Every known app starts as uninstalled; those still listed are set back to enabled
            // below, so the rest keep isUNINSTALLED.
            for ( int i = 0 ; i < thisappl ; ++i ) {
                model.allappinfo.get(i).statuscurrent = ShellExecuter.isUNINSTALLED ;
            }

            for ( int i = 0 ; i < lines.length ; ++i ) {
                // Skips lines too short to hold more than the prefix, such as an empty last line.
                if (lines[i].length() > 11) {
                    lines[i] = lines[i].substring(11);

                    // Splits at the last '=', so an '=' inside the path stays in sourcedir.
                    // Example: "/data/app/x/base.apk=com.example" gives sourcedir
                    // "/data/app/x/base.apk" and package "com.example".
                    int pos = lines[i].lastIndexOf("=") ;
                    final String sourcedir = lines[i].substring(0,pos);

                    lines[i] = lines[i].substring(pos+1);

                    boolean found = false ;
                    // Only entries that existed before this pass are searched, so packages
                    // appended here are never matched again.
                    for ( int j = 0 ; j < thisappl ; ++j ) {
                        if ( model.allappinfo.get(j).packagename.equals(lines[i]) ) {
                            model.allappinfo.get(j).sourcedir = sourcedir ;
                            model.allappinfo.get(j).statuscurrent = ShellExecuter.isENABLED ;
                            found = true ;
                            break ;
                        }
                    }
                    // A package missing from allappinfo gets a new entry whose app name is the
                    // package name itself.
                    if ( found == false ) {
                        llog.d(TAG, "package not found by packagemanager " + lines[i]) ;
                        AppInfo appInfo = new AppInfo();
                        appInfo.appname = lines[i];
                        appInfo.packagename = lines[i];
                        appInfo.sourcedir = sourcedir;
                        appInfo.statuscurrent = isENABLED ;
                        model.allappinfo.add(appInfo) ;
                    }
                }
            }

            // Logging only; these entries keep isUNINSTALLED.
            for ( int j = 0 ; j < thisappl ; ++j ) {
                if ( model.allappinfo.get(j).statuscurrent == ShellExecuter.isUNINSTALLED ) {
                    llog.d(TAG, "package uninstalled " + model.allappinfo.get(j).packagename) ;
                }
            }
        }

        command.clear();
        command.add("dumpsys activity services | grep ServiceRecord");
        apkfile = execute(command, false, false);
        if ( apkfile != null )
        {
            lines = apkfile[1].split("\n");

            int thisappl = model.allappinfo.size();
            for ( int j = 0 ; j < thisappl ; ++j ) {
                // Running counts restart at zero and are rebuilt from this dump;
                // servicestatuscurrent is only ever set here, never reset.
                model.allappinfo.get(j).servicerunningl = 0 ;
            }

            // Tried in order. The first pattern takes lines ending in a " c:" field after
            // pkg/service, and the second takes lines ending right after pkg/service. In both, the
            // final '.' consumes the last character, such as a closing brace. Example: "
            // com.example/.Sync}" gives package "com.example" and service ".Sync".
            Pattern[] patterns = {
              Pattern.compile(" ([^ ]+)/([^ ]+) c:([^ ]+).$"),
              Pattern.compile(" ([^ ]+)/([^ ]+).$")
            };

            for ( int i = 0 ; i < lines.length ; ++i ) {
                String[] finds = null ;

                for ( final Pattern pattern : patterns ) {
                    final Matcher matcher = pattern.matcher(lines[i]);
                    if (matcher.find())
                    {
                        finds = new String[matcher.groupCount()] ;
                        for ( int j = 0 ; j < matcher.groupCount() ; ++j ) {
                            finds[j] = matcher.group(j + 1);
                        }
                        break ;
                    }
                }

                if ( finds != null ) {
                    boolean found = false;
                    boolean servicefound = false ;
                    // unknown services may have been appended by earlier lines
                    thisappl = model.allappinfo.size();
                    for (int j = 0; j < thisappl; ++j) {
                        if (model.allappinfo.get(j).packagename.equals(finds[0])) {
                            found = true;
                            for (int k = 0; k < model.allappinfo.get(j).servicel; ++k) {
                                // endsWith lets a short name such as ".Sync" match the full class
                                // name "com.example.Sync"; the first match wins.
                                if (model.allappinfo.get(j).servicename[k].endsWith(finds[1])) {
                                    servicefound = true;
                                    model.allappinfo.get(j).servicestatuscurrent[k] = ShellExecuter.isENABLED;
                                    model.allappinfo.get(j).servicerunningl += 1;
                                    break;
                                }
                            }
                            if (servicefound == false) {
                                llog.d(TAG, "service not found for package : " + lines[i]);
                            }
                            // Stops at the first entry with this package name, so a later entry
                            // with the same package is never examined.
                            break;
                        }
                    }
                    // The whole dumpsys line becomes the name of a placeholder entry, kept under
                    // its package so that later lines and refreshes find it.
                    if (found == false) {
                        AppInfo appInfo = new AppInfo();
                        appInfo.appname = lines[i];
                        appInfo.packagename = finds[0];
                        appInfo.sourcedir = "unknown service";
                        model.allappinfo.add(appInfo) ;
                        llog.d(TAG, "package not found for service : " + lines[i]);
                    }
                } else {
                    llog.d(TAG, "pattern not found for service : " + lines[i]);
                }
            }
        }

        command = new ArrayList<> ();
        // This pass runs last, so for the same package isDISABLED overrides the isENABLED set by
        // the first pass.
        command.add("pm list packages -d");
        apkfile = execute(command, false, false);
        if ( apkfile != null )
        {
            lines = apkfile[1].split("\n");

            // Taken after both earlier passes, so entries they appended are searched too.
            int thisappl = model.allappinfo.size();
            for ( int i = 0 ; i < lines.length ; ++i ) {
                if (lines[i].length() > 11) {
                    // Strips the same 11-character " > package:" prefix; these lines carry no
                    // path.
                    lines[i] = lines[i].substring(11);
                    for ( int j = 0 ; j < thisappl ; ++j ) {
                        if ( model.allappinfo.get(j).packagename.equals(lines[i]) ) {
                            model.allappinfo.get(j).statuscurrent = ShellExecuter.isDISABLED ;
                            break ;
                        }
                    }
                }
            }
        }
        try {
            // put may block until the browser thread's queue accepts {"0", "update"}.
            model.commandethreadbrowser.put(new String[]{String.valueOf(0), "update"});
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the commands to su's stdin, reads all of stdout before stderr, then waits for su to
     * exit. Returns null only when su could not be started. With onlystdout it returns the raw
     * stdout lines; otherwise {exit code, stdout lines prefixed " > ", stderr lines prefixed "E>
     * "}.
     */
    public String[] execute (final List<String> command, boolean showresults, boolean onlystdout){

        Process proc = null ;
        Runtime rt = Runtime.getRuntime() ;

        String input = "" ;
        String error = "" ;

        int size = command.size();
        // This copy, with " ;\n" after each command, is only for the message and log; su itself
        // gets the commands joined by " ;" on one line.
        StringBuilder builder = new StringBuilder();
        for (int i=0; i <size; i++)
        {
            builder.append(command.get(i)).append( " ;\n" );
        }

        ArrayList<String> outputlist = new ArrayList<>() ;

        OutputStreamWriter write = null;
        try {
            // Commands go to su's stdin rather than its arguments; closing the writer ends that
            // input, so the shell exits once it has run them.
            proc = rt.exec("su");
            write = new OutputStreamWriter(proc.getOutputStream());
            for (int i=0; i <size; i++) {
                write.write(command.get(i) + " ;");
            }
            write.flush();
            write.close();
        }
        catch( IOException e ) { e.printStackTrace(); }
        finally {
            if ( write != null )
                try { write.close(); } catch ( IOException e ) { e.printStackTrace(); }
        }

        // exec throws when su is missing or cannot start, which leaves proc null.
        if ( proc == null ) {
            llog.d(TAG, "proc null") ;
            if ( model != null && showresults == true ) model.message("Error could not execute command.");
            return null ;
        }

        BufferedReader reader;

        try {
            InputStreamReader inputstreamreader = new InputStreamReader( proc.getInputStream() ) ;
            reader = new BufferedReader(inputstreamreader);
            StringBuilder inputbuffer = new StringBuilder();
            String currentLine;

            try {
                while ((currentLine = reader.readLine()) != null) {
                    // With onlystdout the lines are kept raw for the array return and input stays
                    // empty, so the message shows only stderr.
                    if ( onlystdout == true ) {
                        outputlist.add(currentLine);
                    } else {
                        inputbuffer.append(" > " + currentLine + "\n");
                    }
                }
            } catch (IOException e1) { e1.printStackTrace(); }
            input = inputbuffer.toString();

            inputstreamreader.close();
        } catch (IOException e) { e.printStackTrace(); }
        try {
            InputStreamReader errorstreamreader = new InputStreamReader(proc.getErrorStream());
            reader = new BufferedReader(errorstreamreader);
            StringBuilder errorbuffer = new StringBuilder();
            String currentLine;

            try {
                while ((currentLine = reader.readLine()) != null) {
                    errorbuffer.append("E> " + currentLine + "\n");
                }
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            error = errorbuffer.toString();

            errorstreamreader.close();
        } catch (IOException e) { e.printStackTrace(); }

        // Waited for only once its output is read: su blocks while the pipe it writes to is full.
        try {
            proc.waitFor() ;
        } catch ( InterruptedException e ) {
            Log.d(TAG, "InterruptedException e") ;
            e.printStackTrace(); }
        int result = proc.exitValue() ;

        // Posted whatever the exit code, so callers must check element 0 themselves.
        if ( model != null && showresults == true ) model.message(builder + "Return code = " + result + "\n" + input + "\n" + error );

        llog.d(TAG, builder + "Return code = " + result + "\n" + input + "\n" + error);

        if ( onlystdout == true )
        {
            return outputlist.toArray(new String[0]);
        }
        else
        {
            // Element 1 holds the " > " prefixed lines that getrunningservices strips with its
            // 11-character offset.
            return new String[]{String.valueOf(result), input, error};
        }
    }
}

/*
 * Runs the video surfs' background loop while model.threadbrowseron holds. Each pass waits up to
 * 100 ms for an order from model.commandethreadvideo, then drains the player events of every video
 * surf into one shared buffer, whether or not an order came. An order is a string array of a surf
 * index and a command, with extra fields for some commands. Commands act on that surf's MPVLib
 * directly from this thread, and fragment work is handed to the UI thread through onfragment.
 */
package la.daube.photochiotte;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

/**
 * Serves the video surfs: takes the orders of commandethreadvideo and reads their players' events.
 */
public class ThreadVideo implements Runnable {

    private static final String TAG = "YYYtv";
    private final Gallery model;
    /**
     * One direct buffer, allocated off the Java heap, reused for every surf's getEvents; only this
     * thread's run uses it.
     */
    private final ByteBuffer events = ByteBuffer.allocateDirect(55 * 1024);

    protected ThreadVideo(Gallery mmodel) {
        model = mmodel;
    }

    @Override
    public void run() {
        // The flag is checked here and again after the poll, because the poll can wait 100 ms
        // while the flag turns false.
        while (model.threadbrowseron) {
            String[] order;
            try {
                // Null on timeout; the timeout keeps events drained about every 100 ms when no
                // orders arrive.
                order = model.commandethreadvideo.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return;
            }
            if (!model.threadbrowseron) {
                return;
            }
            // Events are read before the order is judged, so players are served even on a null or
            // rejected order.
            for (Surf surf : model.surf) {
                MPVLib mpvlib = surf.mpvlib;
                if (surf.fragmenttype == Surf.FRAGMENT_TYPE_VIDEO && mpvlib != null) {
                    mpvlib.getEvents(events);
                }
            }
            if (order == null || order.length < 2) {
                continue;
            }
            int id = Integer.parseInt(order[0]);
            // An index outside the list, e.g. 3 with two surfs, or a surf without a player, drops
            // the order.
            if (id < 0 || id >= model.surf.size() || model.surf.get(id).mpvlib == null) {
                continue;
            }
            Surf surf = model.surf.get(id);
            llog.d(TAG, id + " " + order[1]);
            if (order[1].equals("videoaaspectresize")) {
                onfragment(id, fragment -> fragment.resizevideoframe(false));
            } else if (order[1].equals("next")) {
                // a tap in the options corner shows the overlay, elsewhere it pauses or plays
                float x = Float.parseFloat(order[2]);
                // The tap position comes in order[2] and order[3].
                float y = Float.parseFloat(order[3]);
                if (x < surf.CaseInvisibleOptionXmax && y < surf.CaseInvisibleOptionYmax) {
                    onfragment(id, fragment -> fragment.showoverlayinfo(true, 0));
                } else {
                    surf.mpvlib.cyclepause();
                }
            } else if (order[1].equals("rescale")) {
                // each step of a pinch zooms in a little, past four times back to the fitted size
                surf.mpvlib.getzoom();
                // getzoom before reads the current zoom into videozoom, e.g. 1.95 steps to 2.0 and
                // the next step from 2 goes to 0; getzoom after refreshes the value just set.
                surf.mpvlib.setzoom(surf.mpvlib.videozoom >= 2 ? 0 : surf.mpvlib.videozoom + 0.05);
                surf.mpvlib.getzoom();
                onfragment(id, fragment -> fragment.resizevideoframe(false));
            } else if (order[1].equals("dontmissupdate")) {
                // Refreshes the stream path and duration held by the player wrapper.
                surf.mpvlib.getstreampath();
                surf.mpvlib.getduration();
            }
        }
    }

    /**
     * The work to run on the surf's fragment once on the UI thread.
     */
    private interface Call {
        void on(FragmentBrowserNative fragment);
    }

    /**
     * Runs call on the UI thread with the browser fragment of surf id.
     */
    private void onfragment(int id, Call call) {
        // Without a FragmentActivity context, including a null one, nothing is posted.
        if (!(model.activitycontext instanceof FragmentActivity)) {
            return;
        }
        FragmentActivity activity = (FragmentActivity) model.activitycontext;
        activity.runOnUiThread(() -> {
            // The lookup happens inside the UI runnable, so it finds whatever fragment has tag
            // "surf"+id when it runs; if none or another type, the call is dropped.
            Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("surf" + id);
            if (fragment instanceof FragmentBrowserNative) {
                call.on((FragmentBrowserNative) fragment);
            }
        });
    }
}

package la.daube.photochiotte;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's background service.
 */
public class backgroundService extends Service {

    private static final String TAG = "YYYbs";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Hands a music search to ThreadMusic.
     */
    public void musicsearch(String text) {
        try {
            ThreadMusic.musicqueue.put("controlsearch" + text);
        } catch (InterruptedException e) {
            llog.d(TAG, "musicsearch interrupted");
        }
    }
}

package la.daube.photochiotte;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's background service.
 */
public class backgroundService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

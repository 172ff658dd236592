/*
 * Forwards to Android Log only when Gallery.debugi is high enough: debug needs at least 1, verbose
 * and warn need at least 2.
 */
package la.daube.photochiotte;

import android.util.Log;

public class llog {

	public static void v(final String TAG, final String arguments) {
		if (Gallery.debugi >= 2) {
			Log.v(TAG, arguments );
		}
	}

	public static void w(final String TAG, final String arguments) {
		if (Gallery.debugi >= 2) {
			Log.w(TAG, arguments );
		}
	}

	public static void d(final String TAG, final String arguments) {
		if (Gallery.debugi >= 1) {
		Log.d(TAG, arguments );
		}
	}


	
}

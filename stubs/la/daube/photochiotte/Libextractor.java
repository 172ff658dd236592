/*
 * Every method here is an empty body, except filterbitmap, which ignores its filter and returns
 * the bitmap it was given.
 */
package la.daube.photochiotte;

import android.graphics.Bitmap;
import android.view.Surface;

/**
 * Stand-in for the native renderer of the browser overlay, which cannot be had here: it takes the
 * calls of the browser and draws nothing.
 */
public class Libextractor {

    public static void startall() {
    }

    public static void attachSurface(Surface surface) {
    }

    public static void resizeSurface(int width, int height) {
    }

    public static void detachSurface() {
    }

    /**
     * The renderer draws the picture through the filters; the stand-in gives it back as it is.
     */
    public static Bitmap filterbitmap(Bitmap bitmap, String filter) {
        return bitmap;
    }
}

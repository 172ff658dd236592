/*
 * Holds one layer's drawing state as public mutable fields: position, original size, current and
 * saved scale, filter name, grid spacing, background color, an active flag, and the bitmap with
 * the canvas that draws onto it. Nothing here computes; each field starts at zero, false or null
 * until other code sets it.
 */
package la.daube.photochiotte;

import android.graphics.Bitmap;
import android.graphics.Canvas;

class Couche {
    // Keys of the elements in the layer sequence
    public static final int istype = 0;
    public static final int isaphotok = 1;
    public static final int xywhsk = 2;
    public static final int whk = 3;
    public static final int filterk = 4;
    public static final int gridk = 5;
    public static final int backgroundcolork = 6;
    public static final int keycount = 8;
    public float x = 0;
    public float y = 0;
    public float originalw = 0;
    public float originalh = 0;
    public float scale = 0;
    public String filter = null;
    public float gridx = 0;
    public float gridy = 0;
    public int backgroundcolor = 0;
    public float backupscale = 0;
    public boolean active = false;
    public Bitmap currentbitmap = null;
    public Canvas canvas = null;

    public static final int istypeend = 0;
    public static final int istypeendk = -1;
    public static final int istypek = 0;
}

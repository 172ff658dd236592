/*
 * Plain mutable record describing one media file and its folder, with no methods, so callers read
 * and write its public fields directly. Index and uid fields start at -1 and strings at null until
 * set, sizes and offsets at zero, and boolean flags plus an optional Bitmap carry its load,
 * display and selection state.
 */
package la.daube.photochiotte;

import android.graphics.Bitmap;

class Fichinfo {
    /**
     * -1 marks each of these int fields, and fichiernomminiature, as not yet assigned, so a test
     * for unset must compare with -1, not 0.
     */
    public int ifichier = -1;
    public int idossier = -1;
    public int uidfichier = -1;
    public int uiddossier = -1;
    public int fichiernomminiature = -1;
    public String key = null;
    public String fichier = null;
    public String fichierprettyprint = null;
    public String dossier = null;
    public String dossierprettyprint = null;
    public String miniaturenom = null;
    public int width = 0;
    public int height = 0;
    public float decalx = 0; // decalage horizontal
    public float decaly = 0; // decalage vertical
    public boolean ispicture = false;
    public boolean isvideo = false;
    public boolean isonline = false;
    public int isonlinelevel = 0;
    public boolean isonlinelinktonextpage = false;
    public int isonlinelinktonextpagei = 1;
    public int isonlinelinktonextpagetot = 1;
    public String isonlineparentlink = null;

    public int bigimagedisplayed = -1;
    public boolean bigimageloading = false; // true tant que le chargement est en cours
    public int thumbnaildisplayed = -1;
    public boolean thumbnailloading = false;
    public boolean isarchived = false;
    public boolean bitmapondisk = false; // au moins une fois mis sur disque
    public boolean bitmapinmemory = false; // chargé un jour
    public boolean bitmapdeleted = false;

    public boolean bitmapselected = false;
    public boolean wallpaperselected = false;
    public boolean lockscreenselected = false;

    public Bitmap bitmap = null;
}

package la.daube.photochiotte;

/**
 * A file of the catalogue (table Fichier): its path, the path of its folder, and whether it is in
 * the live wallpaper's selection and in the lock screen's.
 */
public class Fichier {
    public int uid;
    public String fichier;
    public String dossier;
    public boolean wallpaperselected;
    public boolean lockscreenselected;
}

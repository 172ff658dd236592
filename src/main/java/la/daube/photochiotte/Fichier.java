/*
 * One catalogue file row: its path and its folder's path.
 */
package la.daube.photochiotte;

/**
 * A file of the catalogue (table Fichier): its path and the path of its folder.
 */
public class Fichier {
    public int uid;
    public String fichier;
    public String dossier;
}

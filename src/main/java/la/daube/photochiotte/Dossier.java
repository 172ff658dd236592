/*
 * One catalogue folder row: its path and its default file index.
 */
package la.daube.photochiotte;

/**
 * A folder of the catalogue (table Dossier) and the index of the file it shows first.
 */
public class Dossier {
    public long uid;
    public String dossier;
    public int fichierpardefaut;
}

package la.daube.photochiotte;

import java.util.List;

/**
 * File queries by name or folder. All text matching uses LIKE, which ignores ASCII case and treats
 * % and _ as wildcards.
 */
public interface DBFichier {
    List<Fichier> getAll(String dossier);

    String fichierDejaDansDB(String fichier);

    List<Fichier> fichierNomDejaDansDB(String fichier);

    int fichierGetUID(String fichier);

    List<Fichier> loadAllByIds(int[] userIds);

    void insertAll(List<Fichier> fichier);

    void insert(Fichier fichier);

    void delete(Fichier fichier);

    void update(Fichier fichier);

    void deleteFichierByName(String fichier);
    
    void deleteFolderOrZip(String dos);
    
    void deleteFolderOrZipStartswith(String dos);

    // the live wallpaper's and the lock screen's selections: their size, and the path of their
    // n-th file (from 0; null past the end)
    int wallpaperCount();

    int lockscreenCount();

    String loadThisWallpaper(int n);

    String loadThisLockscreen(int n);
}

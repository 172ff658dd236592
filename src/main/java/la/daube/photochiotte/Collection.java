package la.daube.photochiotte;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A collection: a folder tree, recorded in the catalogue (model.db) when it is made. A local tree
 * records each folder that holds media in it or below it, with its files; an online address
 * records its root folder.
 */
public class Collection {

    private static final String TAG = "YYYco";

    public final String address;
    public final String name;

    public Collection(String address, String name, Gallery model) {
        this.address = Gallery.withoutTrailingSlash(address);
        this.name = name;
        if (model.db == null || this.address == null) {
            llog.d(TAG, "no catalogue or no address for " + name);
            return;
        }
        List<Dossier> dossiers = new ArrayList<>();
        List<Fichier> fichiers = new ArrayList<>();
        if (Gallery.couldBeOnline(this.address)) {
            dossiers.add(newdossier(this.address));
        } else {
            scan(new File(this.address), dossiers, fichiers);
        }
        // the tree is recorded anew: its old folders and files go first
        model.db.dbDossier().deleteFolderOrZip(this.address);
        model.db.dbDossier().deleteFolderOrZipStartswith(this.address + "/");
        model.db.dbFichier().deleteFolderOrZip(this.address);
        model.db.dbFichier().deleteFolderOrZipStartswith(this.address + "/");
        model.db.dbDossier().insertAll(dossiers);
        model.db.dbFichier().insertAll(fichiers);
        llog.d(TAG, name + " " + this.address + " : " + dossiers.size() + " folders " + fichiers.size() + " files");
    }

    private static Dossier newdossier(String path) {
        Dossier dossier = new Dossier();
        dossier.dossier = path;
        dossier.fichierpardefaut = 0;
        return dossier;
    }

    /**
     * Records folder and what is below it; true when it holds media there or below.
     */
    private static boolean scan(File folder, List<Dossier> dossiers, List<Fichier> fichiers) {
        File[] content = folder.listFiles();
        if (content == null) {
            return false;
        }
        Arrays.sort(content);
        boolean hasmedia = false;
        for (File file : content) {
            if (file.isFile() && Media.typeAccepted(file.getName())) {
                Fichier fichier = new Fichier();
                fichier.fichier = file.getPath();
                fichier.dossier = folder.getPath();
                fichiers.add(fichier);
                hasmedia = true;
            }
        }
        List<Dossier> below = new ArrayList<>();
        for (File file : content) {
            if (file.isDirectory() && !file.isHidden() && scan(file, below, fichiers)) {
                hasmedia = true;
            }
        }
        if (hasmedia) {
            dossiers.add(newdossier(folder.getPath()));
            dossiers.addAll(below);
        }
        return hasmedia;
    }
}

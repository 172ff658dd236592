/*
 * Builds the catalogue record of one collection and writes it. The constructor lists an online
 * address through fetch and links, or a local folder through the recursive scan, into lists of
 * Dossier and Fichier rows. It then replaces the collection's old rows under its root with those
 * lists. The listing is done before any row is deleted, and the lists are written as whole
 * batches. Each folder comes before its sub-folders, and local folders holding no media at any
 * depth are left out.
 */
package la.daube.photochiotte;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A collection: a folder tree, recorded in the catalogue (model.db) when it is made. A local tree
 * records each folder that holds media in it or below it, with its files; an online address
 * records the folders and files its server lists.
 */
public class Collection {

    private static final String TAG = "YYYco";

    public final String address;
    public final String name;

    public Collection(String address, String name, Gallery model) {
        // The trailing slash is dropped so that the root matches the folder paths that scan and
        // listonline record.
        this.address = Gallery.withoutTrailingSlash(address);
        this.name = name;
        // Without a catalogue or an address, only name and address are set; nothing is listed or
        // written.
        if (model.db == null || this.address == null) {
            llog.d(TAG, "no catalogue or no address for " + name);
            return;
        }
        List<Dossier> dossiers = new ArrayList<>();
        List<Fichier> fichiers = new ArrayList<>();
        if (Gallery.couldBeOnline(this.address)) {
            listonline(this.address, dossiers, fichiers);
        } else {
            scan(new File(this.address), dossiers, fichiers);
        }
        // the tree is recorded anew: its old folders and files go first
        String root = Gallery.collectionroot(this.address);
        // The root and the paths starting with the root plus a slash both go; the slash keeps a
        // sibling such as /p/ab when the root is /p/a.
        model.db.dbDossier().deleteFolderOrZip(root);
        model.db.dbDossier().deleteFolderOrZipStartswith(root + "/");
        model.db.dbFichier().deleteFolderOrZip(root);
        model.db.dbFichier().deleteFolderOrZipStartswith(root + "/");
        model.db.dbDossier().insertAll(dossiers);
        model.db.dbFichier().insertAll(fichiers);
        llog.d(TAG, name + " " + this.address + " : " + dossiers.size() + " folders " + fichiers.size() + " files");
    }

    /**
     * The next four bytes of buffer as an int, big-endian as the native libraries write them.
     */
    public static int toInt(ByteBuffer buffer) {
        // Reads in the buffer's own byte order, which is big-endian unless it was changed, and
        // moves its position on by four.
        return buffer.getInt();
    }

    private static Dossier newdossier(String path) {
        Dossier dossier = new Dossier();
        dossier.dossier = path;
        // Index 0: a new folder shows its first file.
        dossier.fichierpardefaut = 0;
        return dossier;
    }

    /**
     * Records what a server gives: the folders that the lines of a .txt list name, or the base
     * directory and the folders its index page links to; each with the media its index page links to.
     */
    private static void listonline(String address, List<Dossier> dossiers, List<Fichier> fichiers) {
        List<String> folders = new ArrayList<>();
        try {
            if (address.toLowerCase(Locale.ROOT).endsWith(".txt")) {
                URL list = new URL(address);
                for (String line : fetch(address).split("\n")) {
                    if (!line.trim().isEmpty()) {
                        folders.add(new URL(list, line.trim()).toString());
                    }
                }
            } else {
                folders.add(address);
                // Only links ending in a slash count as folders, one level below the address;
                // their own sub-folders are not followed.
                for (String link : links(address + "/")) {
                    if (link.endsWith("/")) {
                        folders.add(link);
                    }
                }
            }
        } catch (IOException e) {
            // A failed listing keeps the folders found so far, and they are still read below.
            llog.d(TAG, "cannot list " + address + " : " + e);
        }
        for (String folder : folders) {
            String path = Gallery.withoutTrailingSlash(folder);
            // Every listed folder is recorded, even when its page cannot be read or links to no
            // media.
            dossiers.add(newdossier(path));
            try {
                for (String link : links(path + "/")) {
                    if (Media.typeAccepted(link)) {
                        Fichier fichier = new Fichier();
                        fichier.fichier = link;
                        fichier.dossier = path;
                        fichiers.add(fichier);
                    }
                }
            } catch (IOException e) {
                llog.d(TAG, "cannot list " + folder + " : " + e);
            }
        }
    }

    /**
     * The addresses below folder that its index page links to.
     */
    private static List<String> links(String folder) throws IOException {
        List<String> links = new ArrayList<>();
        URL base = new URL(folder);
        // Links holding a query or a fragment are not matched.
        Matcher href = Pattern.compile("href=\"([^\"?#]+)\"", Pattern.CASE_INSENSITIVE).matcher(fetch(folder));
        while (href.find()) {
            String link = new URL(base, href.group(1)).toString();
            if (link.startsWith(folder) && link.length() > folder.length() && !links.contains(link)) {
                links.add(link);
            }
        }
        return links;
    }

    private static String fetch(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        // An HTTP error status makes getInputStream throw, which the callers log as an unreadable
        // listing.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // The page is taken as UTF-8 whatever the server declares.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Records folder and what is below it; true when it holds media there or below.
     */
    private static boolean scan(File folder, List<Dossier> dossiers, List<Fichier> fichiers) {
        File[] content = folder.listFiles();
        // null when the path is not a directory or cannot be read; nothing is recorded for it.
        if (content == null) {
            return false;
        }
        // Sorted by path, so files and sub-folders are recorded in name order.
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
        // Sub-folders are gathered in their own list first, so that this folder, added once its
        // media is known, comes before them.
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

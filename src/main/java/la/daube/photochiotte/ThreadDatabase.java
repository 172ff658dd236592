/*
 * Opens the Room catalogue once, then on its first run registers the internal storage folder as a
 * collection and the online sites marked for autoload. If the folder model has files it points
 * surf 0 at one and asks ThreadBigPicture to load it. After that it blocks on
 * commandethreaddatabase for searches and for adding or deleting numbered slots in the
 * preferences. Those slots form runs prefix0, prefix1 and so on with no gaps, which addslot and
 * deleteslot both keep.
 */
package la.daube.photochiotte;

import android.content.SharedPreferences;

import androidx.room.Room;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Opens the catalogue, loads internalStorageDir into the folder model with surf 0 on its first
 * file, then takes the orders of commandethreaddatabase.
 */
public class ThreadDatabase implements Runnable {

    private static final String TAG = "YYYtdb";
    private final Gallery model;

    protected ThreadDatabase(Gallery mmodel) {
        model = mmodel;
    }

    @Override
    public void run() {
        if (model.db == null) {
            // The database is built only when the model has none, so a restarted thread reuses it.
            model.db = Room.databaseBuilder(model.activitycontext, AppDatabase.class, "database-name").fallbackToDestructiveMigration().build();
        }
        // Collections are added only while the folder model is empty, so running this thread again
        // does not register them twice.
        if (model.internalStorageDir != null && model.folderCount <= 0) {
            model.collections.add(new Collection(model.internalStorageDir, "internal storage", model));
            if (model.collectionsToDisplay(model.internalStorageDir, model.collections.size() - 1) > 0) {
                model.changeBigPicture(0, 0, 0, 0, 0, true, true);
                // If the first move left surf 0 with no address, a second move with other
                // arguments is tried before the picture is requested.
                if (model.surf.get(0).mediaIndexAddress == null) {
                    model.changeBigPicture(0, -1, 0, -1, 1, true, true);
                }
                showbigpicture(0);
            }
            // the online sites loaded at start
            for (int n = 0; model.preferences.getString("mediaonline" + n, null) != null; n++) {
                if (model.preferences.getBoolean("mediaonlineautoload" + n, false)) {
                    model.collections.add(new Collection(model.preferences.getString("mediaonline" + n, null), "online " + n, model));
                }
            }
        }
        while (true) {
            String[] order;
            try {
                order = model.commandethreaddatabase.take();
            } catch (InterruptedException e) {
                return;
            }
            if (order[0].equals("search")) {
                search(order[1], Integer.parseInt(order[2]), Integer.parseInt(order[3]), Integer.parseInt(order[4]));
            } else if (order[0].equals("adddestinationsaved")) {
                addslot("destinationsaved", order[1]);
                model.odestinationfolder = "dfgrrdfg";
            } else if (order[0].equals("deletedestinationsaved")) {
                deleteslot("destinationsaved", Integer.parseInt(order[1]));
                model.odestinationfolder = "dfgrrdfg";
            } else if (order[0].equals("addonline") && order[1] != null) {
                int n = addslot("mediaonline", order[1]);
                // Order shape: addonline, address, then "autoload" to load the site at start or
                // any other word not to; the flag takes the slot number addslot returned.
                model.preferences.edit().putBoolean("mediaonlineautoload" + n, order[2].equals("autoload")).commit();
            } else if (order[0].equals("deleteonline")) {
                deleteslot("mediaonline", Integer.parseInt(order[1]));
            } else if (!order[0].equals("dummy")) {
                llog.d(TAG, "unknown order " + order[0]);
            }
        }
    }

    /**
     * Moves surf id to the next file after ordner, media that matches the regular expression.
     */
    private void search(String text, int id, int ordner, int media) {
        if (id < 0 || id >= model.surf.size()) {
            return;
        }
        Pattern pattern;
        try {
            // CASE_INSENSITIVE makes "Beach" match "beach.jpg"; text that does not compile only
            // shows a message.
            pattern = Pattern.compile(text, Pattern.CASE_INSENSITIVE);
        } catch (PatternSyntaxException e) {
            model.message("incorrect regular expression " + text);
            return;
        }
        int[] found = model.findFolder(pattern, ordner, media);
        // findFolder reports no match with -1 as its first element; otherwise the two elements are
        // the folder and file indices used below.
        if (found[0] == -1) {
            model.message("nothing found for " + text);
            return;
        }
        model.changeBigPicture(id, found[0], 0, found[1], 0, true, true);
        showbigpicture(id);
    }

    /**
     * Puts value into the first free slot prefix0, prefix1, ... unless a slot holds it already;
     * gives its slot.
     */
    private int addslot(String prefix, String value) {
        int n = 0;
        // Stops at the first slot that is empty or already equal to value. With slots 0="a" and
        // 1="b", adding "b" rewrites slot 1 and returns 1, while adding "c" fills slot 2.
        for (String v; (v = model.preferences.getString(prefix + n, null)) != null && !v.equals(value); n++) ;
        model.preferences.edit().putString(prefix + n, value).commit();
        return n;
    }

    /**
     * Removes slot m of prefix (and its autoload choice); the later slots move down one.
     */
    private void deleteslot(String prefix, int m) {
        SharedPreferences.Editor editor = model.preferences.edit();
        int n = m;
        // Reads go to the saved preferences, not to the editor, so each step sees the old value.
        // Deleting slot 0 of 0,1,2 copies 1 to 0 and 2 to 1, then removes slot 2.
        for (; model.preferences.getString(prefix + (n + 1), null) != null; n++) {
            editor.putString(prefix + n, model.preferences.getString(prefix + (n + 1), null));
            // only the online sites' slots have an autoload choice
            if (model.preferences.contains(prefix + "autoload" + (n + 1))) {
                editor.putBoolean(prefix + "autoload" + n, model.preferences.getBoolean(prefix + "autoload" + (n + 1), false));
            }
        }
        editor.remove(prefix + n).remove(prefix + "autoload" + n).commit();
    }

    private void showbigpicture(int id) {
        Surf surf = model.surf.get(id);
        // ThreadBigPicture reads only the first two fields of this order.
        model.commandebigimagethreadqueue.add(new String[]{"updatebigpicture", "" + id, "" + surf.ordnerIndex, "" + surf.mediaIndex, "" + surf.bigimagecurrentlydisplayed, "" + false, "0"});
    }
}

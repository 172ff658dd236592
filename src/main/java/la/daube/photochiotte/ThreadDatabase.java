package la.daube.photochiotte;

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
            model.db = Room.databaseBuilder(model.activitycontext, AppDatabase.class, "database-name").fallbackToDestructiveMigration().build();
        }
        if (model.internalStorageDir != null && model.folderCount <= 0) {
            model.collections.add(new Collection(model.internalStorageDir, "internal storage", model));
            if (model.collectionsToDisplay(model.internalStorageDir, model.collections.size() - 1) > 0) {
                model.changeBigPicture(0, 0, 0, 0, 0, true, true);
                if (model.surf.get(0).mediaIndexAddress == null) {
                    model.changeBigPicture(0, -1, 0, -1, 1, true, true);
                }
                showbigpicture(0);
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
            pattern = Pattern.compile(text, Pattern.CASE_INSENSITIVE);
        } catch (PatternSyntaxException e) {
            model.message("incorrect regular expression " + text);
            return;
        }
        int[] found = model.findFolder(pattern, ordner, media);
        if (found[0] == -1) {
            model.message("nothing found for " + text);
            return;
        }
        model.changeBigPicture(id, found[0], 0, found[1], 0, true, true);
        showbigpicture(id);
    }

    private void showbigpicture(int id) {
        Surf surf = model.surf.get(id);
        model.commandebigimagethreadqueue.add(new String[]{"updatebigpicture", "" + id, "" + surf.ordnerIndex, "" + surf.mediaIndex, "" + surf.bigimagecurrentlydisplayed, "" + false, "0"});
    }
}

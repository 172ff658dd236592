/*
 * Runs a loop that blocks on commandebigimagethreadqueue and acts only on "updatebigpicture"
 * orders, reading just the surf id. For that surf it decodes the current file at a reduced sample
 * size, passes it through the surf's filter and makes it the only entry of the surf's bitmap
 * cache. It then records which media index is on show.
 */
package la.daube.photochiotte;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Takes {"updatebigpicture", surf id, ...} from commandebigimagethreadqueue and (re)loads that
 * surf's current picture, through the renderer with the surf's filter, into the surf's bitmap
 * cache.
 */
public class ThreadBigPicture implements Runnable {

    private static final String TAG = "YYYtbp";
    private final Gallery model;

    protected ThreadBigPicture(Gallery mmodel) {
        model = mmodel;
    }

    @Override
    public void run() {
        while (true) {
            String[] order;
            try {
                order = model.commandebigimagethreadqueue.take();
            } catch (InterruptedException e) {
                // An interrupt is the only way out of this loop.
                return;
            }
            if (order[0].equals("updatebigpicture")) {
                updatebigpicture(Integer.parseInt(order[1]));
            } else {
                llog.d(TAG, "unknown order " + order[0]);
            }
        }
    }

    private void updatebigpicture(int id) {
        // An id from an order may name no surf, and is then ignored.
        if (id < 0 || id >= model.surf.size()) {
            return;
        }
        Surf surf = model.surf.get(id);
        // The address and index are copied into locals so that the cache key and the recorded
        // index come from this one pass, even if the fragment moves on meanwhile.
        final String file = surf.mediaIndexAddress;
        final int media = surf.mediaIndex;
        if (file == null) {
            return;
        }
        // the largest power of two that keeps the picture at least as big as the surf
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);
        options.inSampleSize = 1;
        // Example: a 4000×3000 file on a 1000×700 surf passes at sample 2 (2000≥1000, 1500≥700)
        // and at 4 (1000≥1000, 750≥700), then fails at 8 (500<1000), giving a 1000×750 decode;
        // Math.max keeps a surf of size 0 from counting as 0.
        while (options.outWidth / (options.inSampleSize * 2) >= Math.max(1, surf.mywidth)
                && options.outHeight / (options.inSampleSize * 2) >= Math.max(1, surf.myheight)) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file, options);
        if (bitmap == null) {
            llog.d(TAG, "not a picture " + file);
            return;
        }
        bitmap = Libextractor.filterbitmap(bitmap, surf.filter);
        // the cache keeps the current picture only
        surf.bitmapcache.keySet().removeIf(key -> !key.equals(file));
        surf.bitmapcache.put(file, bitmap);
        surf.bigimagecurrentlydisplayed = media;
        llog.d(TAG, id + " big picture " + file + " filter " + surf.filter);
    }
}

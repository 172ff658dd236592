/*
 * Runs one loop that serves every drawing surf. It takes "id, verb, ..." orders from
 * commandethreaddrawing, changes that surf's layers, brush or gesture modes, and then redraws the
 * surf's surface after every order. The first layer is made on "surfacechanged" once the surf has
 * a size; "trace" draws strokes into the active layers; "menudessiner" hit-tests the draw menu,
 * the options column or the picture. Brushes live in a map keyed by surf id and are used only by
 * this thread. show also records the draw menu's size in the surf, and the next menudessiner order
 * uses that size for its hit tests.
 */
package la.daube.photochiotte;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.SurfaceHolder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * Serves the drawing surfs: takes the orders of commandethreaddrawing, draws the strokes into the
 * layers (Couche) and shows the layers, the draw menu and the options column on the surf's surface.
 */
public class ThreadDrawing implements Runnable {

    private static final String TAG = "YYYtd";
    // the draw menu's items, in rows of COLUMNS
    private static final String[] MENU = {"draw", "move", "resize", "menu", "size", "colour", "stylus", "release", "select"};
    private static final int COLUMNS = 3;
    // the options column's items, top down
    private static final String[] OPTIONS = {"back", "save"};
    private final Gallery model;

    /**
     * The brush of one surf: its colour, the last point of the stroke and the last item picked.
     */
    private static class Brush {
        int color = Color.WHITE;
        float[] last = null;
        int item = -1;
    }

    /**
     * Created on a surf's first order and kept for the thread's life; only run's thread uses this
     * map.
     */
    private final HashMap<Integer, Brush> brushes = new HashMap<>();

    protected ThreadDrawing(Gallery mmodel) {
        model = mmodel;
    }

    @Override
    public void run() {
        while (model.threadbrowseron) {
            String[] order;
            try {
                // The timed poll lets the loop see threadbrowseron turn false within 200 ms even
                // when no order comes.
                order = model.commandethreaddrawing.poll(200, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                return;
            }
            // Orders with fewer than two fields carry no verb and are skipped without a redraw.
            if (order == null || order.length < 2) {
                continue;
            }
            int id = Integer.parseInt(order[0]);
            if (id < 0 || id >= model.surf.size()) {
                continue;
            }
            Surf surf = model.surf.get(id);
            Brush brush = brushes.computeIfAbsent(id, k -> new Brush());
            llog.d(TAG, id + " " + order[1]);
            switch (order[1]) {
                case "surfacechanged":
                    // The layer is made only once the surf has a width and height, and only if it
                    // has no layer yet, so later size changes keep the layers it already has.
                    if (surf.listecouche.isEmpty() && surf.mywidth > 0 && surf.myheight > 0) {
                        surf.listecouche.add(newlayer(surf));
                    }
                    break;
                case "trace":
                    trace(surf, brush, order);
                    break;
                case "menudessiner":
                    menudessiner(id, surf, brush, order[2], Float.parseFloat(order[3]), Float.parseFloat(order[4]));
                    break;
                case "updatefilter":
                    for (Couche couche : surf.listecouche) {
                        if (couche.active) {
                            // Only the active layers take the filter; an order with no third field
                            // clears it.
                            couche.filter = order.length > 2 ? order[2] : null;
                        }
                    }
                    break;
                case "recreategrid":
                    for (Couche couche : surf.listecouche) {
                        // Layers take the surf's grid step, and a step above 0 snaps the strokes
                        // drawn from then on.
                        couche.gridx = surf.gridalignd;
                        couche.gridy = surf.gridalignd;
                    }
                    break;
                default:
                    break;
            }
            // Every valid order is followed by a full redraw, even for a verb this switch ignores.
            show(surf, brush);
        }
    }

    /**
     * A layer of the surf's size holding its current picture, else its background colour.
     */
    private static Couche newlayer(Surf surf) {
        Couche couche = new Couche();
        couche.originalw = surf.mywidth;
        couche.originalh = surf.myheight;
        couche.scale = 1;
        couche.active = true;
        couche.backgroundcolor = Color.BLACK;
        couche.gridx = surf.gridalignd;
        couche.gridy = surf.gridalignd;
        // The caller has already checked that width and height are above 0, which createBitmap
        // needs.
        couche.currentbitmap = Bitmap.createBitmap(surf.mywidth, surf.myheight, Bitmap.Config.ARGB_8888);
        couche.canvas = new Canvas(couche.currentbitmap);
        couche.canvas.drawColor(couche.backgroundcolor);
        Bitmap picture = surf.getcachedbitmap(surf.mediaIndexAddress);
        if (picture != null) {
            // the picture fits the layer, centred
            float scale = Math.min((float) surf.mywidth / picture.getWidth(), (float) surf.myheight / picture.getHeight());
            float w = picture.getWidth() * scale;
            float h = picture.getHeight() * scale;
            RectF at = new RectF((surf.mywidth - w) / 2, (surf.myheight - h) / 2, (surf.mywidth + w) / 2, (surf.myheight + h) / 2);
            couche.canvas.drawBitmap(picture, null, at, new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        return couche;
    }

    /**
     * trace i|n|f x y pressure tilt distance: a stroke on the active layers in the brush's colour,
     * its width between drawtracecurrsizemin and drawtracecurrsizemax by pressure.
     */
    private static void trace(Surf surf, Brush brush, String[] order) {
        float x = Float.parseFloat(order[3]);
        float y = Float.parseFloat(order[4]);
        // Pressure is clamped to 0..1, so the width stays between the surf's minimum and maximum.
        float pressure = Math.max(0, Math.min(1, Float.parseFloat(order[5])));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(brush.color);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        float width = surf.drawtracecurrsizemin + (surf.drawtracecurrsizemax - surf.drawtracecurrsizemin) * pressure;
        // An "i" order starts a new stroke at its own point, with no line from the previous
        // stroke's end; a null last point does the same.
        float[] from = order[2].equals("i") || brush.last == null ? new float[]{x, y} : brush.last;
        for (Couche couche : surf.listecouche) {
            if (!couche.active || couche.canvas == null || couche.scale <= 0) {
                continue;
            }
            // Dividing by the layer's scale keeps the on-screen width the same on a layer that is
            // zoomed.
            paint.setStrokeWidth(width / couche.scale);
            couche.canvas.drawLine(onlayer(from[0], couche.x, couche.scale, couche.gridx), onlayer(from[1], couche.y, couche.scale, couche.gridy),
                    onlayer(x, couche.x, couche.scale, couche.gridx), onlayer(y, couche.y, couche.scale, couche.gridy), paint);
        }
        // An "f" order ends the stroke, so the next point cannot join it.
        brush.last = order[2].equals("f") ? null : new float[]{x, y};
    }

    /**
     * A point of the surf on a layer at position, scale; on its grid when it has one.
     */
    private static float onlayer(float point, float position, float scale, float grid) {
        // Undoes drawlayers' translate-then-scale. Point 250 on a layer at 50 with scale 2 gives
        // 100; with grid 30 this becomes round(3.33) × 30 = 90.
        float at = (point - position) / scale;
        return grid > 0 ? Math.round(at / grid) * grid : at;
    }

    private void menudessiner(int id, Surf surf, Brush brush, String what, float x, float y) {
        if (what.equals("menu")) {
            // Items are GenericCaseH tall from SettingsYmin down; the hit counts only while the
            // column is shown and x is right of SettingsXmin.
            int item = (int) Math.floor((y - surf.SettingsYmin) / model.GenericCaseH);
            if (!surf.OptionMenuShown || x < surf.SettingsXmin || item < 0 || item >= OPTIONS.length) {
                return;
            }
            if (OPTIONS[item].equals("back")) {
                surf.foldoptions();
                // The broadcast tells the activity to bring back the browser on this surf id.
                LocalBroadcastManager.getInstance(model.activitycontext).sendBroadcast(
                        new Intent(MainActivity.BROADCAST).putExtra("goal", "startbrowser").putExtra("id", id));
            } else {
                save(surf);
            }
        } else if (x < surf.drawmenutotalw && y < surf.drawmenutotalh) {
            // init picks the item under the finger, move follows the finger
            int item = (int) (x / model.DessinCaseH) + COLUMNS * (int) Math.floor((y - surf.drawmovemenusizeyi) / model.DessinCaseH);
            // An init always picks, but a move picks only when the finger enters a different item,
            // so a held finger does not flip the toggles again and again.
            if (y >= surf.drawmovemenusizeyi && item >= 0 && item < MENU.length && (what.equals("init") || item != brush.item)) {
                pick(surf, MENU[item]);
                brush.item = item;
            }
        } else if (surf.pickacolor > 0) {
            // The colour comes from the flattened, filtered layers, so it matches what is shown,
            // not the raw layer pixels.
            Bitmap flat = flatten(surf);
            if (x >= 0 && y >= 0 && x < flat.getWidth() && y < flat.getHeight()) {
                brush.color = flat.getPixel((int) x, (int) y);
            }
        }
    }

    private static void pick(Surf surf, String item) {
        // The stylus, release and select settings are read before the others are reset, because
        // picking one of them toggles it.
        boolean stylus = surf.styluspalmrejection;
        boolean release = surf.onlymouseup;
        int selected = surf.selectedtrace;
        surf.drawmovezoom = item.equals("move");
        surf.drawmoveresize = item.equals("resize");
        surf.drawmovemenusize = item.equals("menu");
        surf.drawmenusize = item.equals("size");
        surf.pickacolor = item.equals("colour") ? 1 : 0;
        // Picking "select" switches between 14 and 0; any other item sets it to 0.
        surf.selectedtrace = item.equals("select") && selected == 0 ? 14 : 0;
        // Picking "stylus" flips it; any other item leaves its old value.
        surf.styluspalmrejection = item.equals("stylus") != stylus;
        surf.onlymouseup = item.equals("release") != release;
    }

    /**
     * The layers at their place and scale, through their filters, at the surf's size.
     */
    private static Bitmap flatten(Surf surf) {
        // Math.max keeps createBitmap from getting a size of 0 before the surf has been measured.
        Bitmap flat = Bitmap.createBitmap(Math.max(1, surf.mywidth), Math.max(1, surf.myheight), Bitmap.Config.ARGB_8888);
        drawlayers(surf, new Canvas(flat));
        return flat;
    }

    private static void drawlayers(Surf surf, Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        for (Couche couche : surf.listecouche) {
            if (couche.currentbitmap == null) {
                continue;
            }
            canvas.save();
            // The order translate-then-scale puts layer pixel p at x + p × scale, which is the
            // inverse of onlayer.
            canvas.translate(couche.x, couche.y);
            canvas.scale(couche.scale, couche.scale);
            canvas.drawBitmap(Libextractor.filterbitmap(couche.currentbitmap, couche.filter), 0, 0, paint);
            canvas.restore();
        }
    }

    private void save(Surf surf) {
        File folder = new File(model.dossierdessin);
        // The current time in milliseconds goes into the name, so each save writes a new file.
        File file = new File(folder, "drawing" + System.currentTimeMillis() + ".png");
        // The folder is created before the stream opens; an IOException shows a message instead of
        // failing.
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            flatten(surf).compress(Bitmap.CompressFormat.PNG, 100, out);
            model.message("saved " + file.getPath());
        } catch (IOException e) {
            model.message("could not save " + file.getPath());
        }
    }

    /**
     * The layers, the draw menu and, when shown, the options column, on the surf's surface.
     */
    private void show(Surf surf, Brush brush) {
        float h = model.DessinCaseH;
        surf.drawmenutotalw = COLUMNS * h;
        // Integer division gives the number of full rows, 9 / 3 = 3, which menudessiner uses with
        // drawmenutotalw to tell menu touches from picture touches.
        surf.drawmenutotalh = surf.drawmovemenusizeyi + (MENU.length / COLUMNS) * h;
        if (surf.OptionMenuShown) {
            // The options column's bottom is recorded only while the column is shown.
            surf.SettingsYmax = surf.SettingsYmin + OPTIONS.length * model.GenericCaseH;
        }
        SurfaceHolder holder = surf.drawingSurfaceHolder;
        // the fragment waits for the end of a drawing before its surface goes
        surf.surfaceIsCurrentlyDrawing = true;
        try {
            if (holder == null || surf.mysurfacestopdrawing || surf.mysurfaceisdestroyed) {
                return;
            }
            // lockCanvas can give null while the surface is not ready, and the frame is then
            // skipped.
            Canvas canvas = holder.lockCanvas();
            if (canvas == null) {
                return;
            }
            drawlayers(surf, canvas);
            Paint background = new Paint();
            for (int i = 0; i < MENU.length; i++) {
                float left = (i % COLUMNS) * h;
                float top = surf.drawmovemenusizeyi + (i / COLUMNS) * h;
                // The last item picked by this surf's brush is drawn in a different colour from
                // the rest.
                background.setColor(i == brush.item ? 0xFF3F51B5 : Gallery.CouleurTresSombre);
                canvas.drawRect(left, top, left + h - model.DessinInterSpace, top + h - model.DessinInterSpace, background);
                canvas.drawText(MENU[i], left + model.DessinInterSpace, top + h * 0.6f, model.DessinTextPaint);
            }
            if (surf.OptionMenuShown) {
                background.setColor(Gallery.CouleurTresSombre);
                for (int i = 0; i < OPTIONS.length; i++) {
                    float top = surf.SettingsYmin + i * model.GenericCaseH;
                    canvas.drawRect(surf.SettingsXmin, top, surf.mywidth, top + model.GenericCaseH - model.GenericInterSpace, background);
                    canvas.drawText(OPTIONS[i], surf.SettingsXmin + model.GenericInterSpace, top + model.GenericCaseH * 0.6f, model.DessinTextPaint);
                }
            }
            holder.unlockCanvasAndPost(canvas);
        } finally {
            surf.surfaceIsCurrentlyDrawing = false;
        }
    }
}

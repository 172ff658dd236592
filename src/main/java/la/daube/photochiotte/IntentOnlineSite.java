/*
 * Shows a full-width text field for a file-server URL and acts on the text when the user confirms
 * it. When the intent carries a non-negative "memory" index, the field is pre-filled from the
 * preference "mediaonline"+memory. On confirm, a new entry is queued as an "addonline" command, an
 * existing entry is rewritten in preferences, and a too-short text deletes an existing entry.
 * askautoload draws two tappable rows into bitmaps and queues "addonline" with "noautoload" or
 * "autoload" for the stored siteaddress, so the editor action must have set that field first.
 * model.deactivateactivitykeydown is raised while either UI is up and cleared when it closes.
 */
package la.daube.photochiotte;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class IntentOnlineSite {

    private static final String TAG = "YYYfww";
    /**
     * Set only by the editor action in the constructor, and read by both of askautoload's click
     * handlers, so it is still null there until a confirm has happened.
     */
    private String siteaddress = null;
    /**
     * Running y offset for askautoload's rows, reset to 0 at the start and advanced by one row
     * height plus GenericInterSpace after each row; e.g. with GenericCaseH 100 and spacing 10, row
     * 0 sits at y 0 and row 1 at y 110.
     */
    private float mabase = 0;
    
    public IntentOnlineSite(Context context, Intent intent,final Gallery model,final RelativeLayout mainlayout,final EditText input,Button inputvalidate) {

        // Stays raised for as long as the field is shown, and the DONE branch of the editor
        // listener clears it again.
        model.deactivateactivitykeydown = true;

        // -1 means no stored entry is being edited, which later picks the add path instead of the
        // preference rewrite or delete path.
        int memory = intent.getIntExtra("memory",-1);
        String current = null;
        // Only a non-negative index is looked up, and if the preference is absent current stays
        // null, so the hint is shown instead of text.
        if( memory >= 0 ) current = model.preferences.getString("mediaonline"+memory,null);

        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
        input.setX(0);
        input.setY(100);
        input.setBackgroundColor(Gallery.CouleurTresSombre);
        if( current == null ) input.setHint("http://192.168.1.1/pictures/ ... http://192.168.1.1/pictures/folderlist.txt ...");
        else input.setText(current);
        input.setHintTextColor(Gallery.CouleurClaire);
        input.setTextColor(Gallery.CouleurTresClaire);
        input.setFocusableInTouchMode(true);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The field is added before its layout params are read because the parent supplies default
        // params on addView when the view has none; widening to bigScreenWidth afterwards makes it
        // span the screen.
        mainlayout.addView(input);
        ViewGroup.LayoutParams params = input.getLayoutParams();
        params.width  = model.bigScreenWidth;
        input.setLayoutParams(params);
        mainlayout.requestLayout();

        model.message("url to your file server\n"+
        "to get a dynamic browsable view type in\n"+
        "   your base directory\n"+
        "   e.g. http://192.168.1.25/public/comics/\n"+
        "to get an expanded view (preferred) set it\n"+
        "   to a .txt file containing a list of your folders\n"+
        "   e.g. http://192.168.1.25/public/comics/folderlist.txt"
        ,0,100,"left");
        
        // Keeps the soft keyboard in step with focus: requestFocus at the end of the constructor
        // opens it, and clearFocus on confirm closes it.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (hasFocus ) inputManager.showSoftInput(input, 0);
                else inputManager.hideSoftInputFromWindow(input.getWindowToken(),0);
            }
        });

        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL is the id reported for a hardware Enter key, so it is treated exactly
                // like the DONE button.
                if ((actionId == EditorInfo.IME_ACTION_DONE)||(actionId == EditorInfo.IME_NULL)) {
                    llog.d(TAG,"actionId : "+actionId+
                                   " : "+input.getText().toString());
					
                    siteaddress = input.getText().toString();
                    
                    // A text of four or more characters counts as an address, while "abc" falls to
                    // the else branch. A new entry (memory -1) is queued for the database thread
                    // without autoload, and an existing one is overwritten synchronously with
                    // commit.
                    if( siteaddress.length() > 3 ){
                        if( memory == -1 ) {
							try { model.commandethreaddatabase.put(new String[]{"addonline",siteaddress,"noautoload"}); } catch (InterruptedException e) { e.printStackTrace(); }
						}
                        else model.preferences.edit().putString("mediaonline"+memory,siteaddress).commit();
                    } else  {
						// A short text on an existing entry queues its removal by index, e.g.
						// memory 2 sends {"deleteonline","2"}. A short text with memory -1 just
						// closes the field.
						if( memory >= 0 ) {
							// put can block and can throw InterruptedException, which is caught
							// and printed so the field still closes below.
							try { model.commandethreaddatabase.put(new String[]{"deleteonline",String.valueOf(memory)}); } catch (InterruptedException e) { e.printStackTrace(); }
						}
					}

                    // Focus is cleared first so the focus listener hides the keyboard while the
                    // field still has its window token; then the field is removed and key handling
                    // is given back.
                    input.clearFocus();
                    mainlayout.removeView(input);
                    mainlayout.requestLayout();
                    model.deactivateactivitykeydown = false;
                    // Returning true consumes the action. Other action ids fall through, are
                    // logged and return false, so the editor's default handling runs.
                    return true;
                }
                llog.d(TAG,"actionId "+actionId);
                return false;
            }
        });

        input.requestFocus();
    }
    
    
    /**
     * Lays out two stacked full-width rows, each an ImageView showing a bitmap drawn here, and
     * waits for a click on one. Either click removes both rows and sends siteaddress to the
     * database thread.
     */
    public void askautoload(Context context, Intent intent,final Gallery model,final RelativeLayout mainlayout){
        
        // Sizes scale with the row height: with GenericCaseH 100 the selection rectangle is inset
        // 12 on each side and its corners use radius 20.
        float espace = model.GenericCaseH*0.12f;
        float roundedrationbg = model.GenericCaseH*0.2f;
        Rect tbounds = new Rect();
        mabase = 0;
        
        // 0-1 2 options
        final int ecritspos = 2;
        // bg1 fills a whole row bitmap, while isel is the inset outline drawn on top only when a
        // row has focus on a TV.
        RectF bg1 = new RectF(0,0,model.bigScreenWidth,model.GenericCaseH);
        final RectF isel = new RectF(espace,espace,model.bigScreenWidth-espace,model.GenericCaseH-espace);
        // Parallel arrays indexed by row (0 or 1), declared final so the anonymous listeners can
        // reach and redraw the same bitmaps.
        final Bitmap [] bitmap = new Bitmap [ecritspos];
        final String [] ecritoption = new String[ecritspos];
        final float [] ecritx = new float[ecritspos];
        final float [] ecrity = new float[ecritspos];
        final ImageView [] status = new ImageView[ecritspos];
        for( int i=0;i<ecritspos;i++ ) status[i] = new ImageView(context);
        final Canvas [] canv = new Canvas[ecritspos];
        // Fixed view ids, needed so the TV focus links at the end can name each row.
        final int [] recid = new int[ecritspos];
        recid[0] = 26516;
        recid[1] = 516848;
        
        ecritoption[0] = "click it in the menu to load it";
        float pos = mabase;
        float posy = model.GenericCaseH;
        float ecx = model.GenericInterSpace*2;
        float ecxmax = model.bigScreenWidth-model.GenericInterSpace*2;
        status[0].setX(ecx);
        status[0].setY(pos);
        status[0].setFocusableInTouchMode(true);
        status[0].setId(recid[0]);
        mainlayout.addView(status[0]);

        ViewGroup.LayoutParams params = status[0].getLayoutParams();
        params.width  = model.bigScreenWidth;
        params.height = model.GenericCaseH;
        status[0].setLayoutParams(params);
        
        bitmap[0] = Bitmap.createBitmap(model.bigScreenWidth, model.GenericCaseH, Bitmap.Config.ARGB_8888);
        canv[0] = new Canvas(bitmap[0]);
        model.Menu1TextePaint.getTextBounds(ecritoption[0], 0, ecritoption[0].length(), tbounds); 
        // The x anchor sits GenericInterSpace in from ecxmax, so where the text lines up against
        // it depends on Menu1TextePaint's alignment.
        ecritx[0] = ecxmax-model.GenericInterSpace;
        // Centres the text vertically in the row: with GenericCaseH 100 and text bounds top -30,
        // bottom 8 (height 38), y = 50 + 19 - 8 = 61, so the glyphs span 31 to 69 around the
        // middle, 50.
        ecrity[0] = posy*0.5f+tbounds.height()*0.5f-tbounds.bottom;

        // Opaque black is painted first so the rounded corners of bg1 sit on a filled background
        // rather than transparent pixels.
        canv[0].drawColor(Color.argb(255,0,0,0));
        canv[0].drawRoundRect(bg1,roundedrationbg,roundedrationbg,model.Menu1BgPainto);
        canv[0].drawText(ecritoption[0], ecritx[0], ecrity[0], model.Menu1TextePaint);
        
        status[0].setImageBitmap(bitmap[0]);
        // Focus highlighting is wired only on Android TV, where the rows are reached with the
        // D-pad. The listener redraws the whole bitmap and adds isel with SettingsSelPaint when
        // the row is focused.
        if( model.isandroidtv ) status[0].setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View view, boolean hasFocus){
                llog.d(TAG,"1 onFocusChange "+hasFocus);
                if( hasFocus && model.isandroidtv )  {
                    canv[0].drawColor(Color.argb(255,0,0,0));
                    canv[0].drawRoundRect(bg1,roundedrationbg,roundedrationbg,model.Menu1BgPainto);
                    canv[0].drawRoundRect(bg1,roundedrationbg,roundedrationbg,model.Menu1BgPainto);
                    canv[0].drawRoundRect(isel,roundedrationbg,roundedrationbg,model.SettingsSelPaint); 
                    canv[0].drawText(ecritoption[0], ecritx[0], ecrity[0], model.Menu1TextePaint);
                } else {
                    canv[0].drawColor(Color.argb(255,0,0,0));
                    canv[0].drawRoundRect(bg1,roundedrationbg,roundedrationbg,model.Menu1BgPainto);
                    canv[0].drawRoundRect(bg1,roundedrationbg,roundedrationbg,model.Menu1BgPainto);
                    canv[0].drawText(ecritoption[0], ecritx[0], ecrity[0], model.Menu1TextePaint);
                }
            }
        });
        // A click on either row tears down both rows and queues the stored address, with
        // "noautoload" here and "autoload" for the second row, then clears the key-handling flag.
        status[0].setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                llog.d(TAG,"1 onClick ");
                mainlayout.removeView(status[0]);
                mainlayout.removeView(status[1]);
                mainlayout.requestLayout();
				try { model.commandethreaddatabase.put(new String[]{"addonline",siteaddress,"noautoload"}); } catch (InterruptedException e) { e.printStackTrace(); }
				model.deactivateactivitykeydown = false;
            }
        });

        // Moves the second row one row height plus spacing below the first.
        mabase += model.GenericCaseH + model.GenericInterSpace;
        ecritoption[1] = "automatic load at startup, if available";
        pos = mabase;
        posy = model.GenericCaseH;
        // The second row starts at GenericInterSpace, whereas the first starts at twice that.
        ecx = model.GenericInterSpace;
        ecxmax = model.bigScreenWidth-model.GenericInterSpace;
        status[1].setX(ecx);
        status[1].setY(pos);
        status[1].setFocusableInTouchMode(true);
        status[1].setId(recid[1]);
        mainlayout.addView(status[1]);

        params = status[1].getLayoutParams();
        params.width  = model.bigScreenWidth;
        params.height = model.GenericCaseH;
        status[1].setLayoutParams(params);
        
        bitmap[1] = Bitmap.createBitmap(model.bigScreenWidth, model.GenericCaseH, Bitmap.Config.ARGB_8888);
        canv[1] = new Canvas(bitmap[1]);
        model.Menu1TextePaint.getTextBounds(ecritoption[1], 0, ecritoption[1].length(), tbounds); 
        ecritx[1] = ecxmax-model.GenericInterSpace;
        ecrity[1] = posy*0.5f+tbounds.height()*0.5f-tbounds.bottom;

        canv[1].drawColor(Color.argb(255,0,0,0));
        canv[1].drawRoundRect(bg1,roundedrationbg,roundedrationbg,model.Menu1BgPainto);
        canv[1].drawText(ecritoption[1], ecritx[1], ecrity[1], model.Menu1TextePaint);
        
        status[1].setImageBitmap(bitmap[1]);
        if( model.isandroidtv ) status[1].setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View view, boolean hasFocus){
                llog.d(TAG,"2 onFocusChange "+hasFocus);
                if( hasFocus && model.isandroidtv ) {
                    canv[1].drawColor(Color.argb(255,0,0,0));
                    canv[1].drawRoundRect(bg1,roundedrationbg,roundedrationbg,model.Menu1BgPainto);
                    canv[1].drawRoundRect(bg1,roundedrationbg,roundedrationbg,model.Menu1BgPainto);
                    canv[1].drawRoundRect(isel,roundedrationbg,roundedrationbg,model.SettingsSelPaint); 
                    canv[1].drawText(ecritoption[1], ecritx[1], ecrity[1], model.Menu1TextePaint);
                } else {
                    canv[1].drawColor(Color.argb(255,0,0,0));
                    canv[1].drawRoundRect(bg1,roundedrationbg,roundedrationbg,model.Menu1BgPainto);
                    canv[1].drawRoundRect(bg1,roundedrationbg,roundedrationbg,model.Menu1BgPainto);
                    canv[1].drawText(ecritoption[1], ecritx[1], ecrity[1], model.Menu1TextePaint);
                }
            }
        });
        status[1].setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                llog.d(TAG,"2 onClick ");
                mainlayout.removeView(status[0]);
                mainlayout.removeView(status[1]);
                mainlayout.requestLayout();
				try { model.commandethreaddatabase.put(new String[]{"addonline",siteaddress,"autoload"}); } catch (InterruptedException e) { e.printStackTrace(); }
				model.deactivateactivitykeydown = false;
            }
        });

        // After both rows are placed, mabase ends two row heights plus two spacings down.
        mabase += model.GenericCaseH + model.GenericInterSpace;

        // Each row's forward, down and up focus targets all point to the other row, so any D-pad
        // move toggles between the two.
        if( model.isandroidtv ){
            final View maview0 = status[0];
            final View maview1 = status[1];
            maview0.setNextFocusForwardId(recid[1]);
            maview0.setNextFocusDownId(recid[1]);
            maview0.setNextFocusUpId(recid[1]);
            maview1.setNextFocusForwardId(recid[0]);
            maview1.setNextFocusDownId(recid[0]);
            maview1.setNextFocusUpId(recid[0]);
        }

        mainlayout.requestLayout();
        // Starting focus on the first row makes the non-autoload choice the one highlighted first
        // on TV.
        if( model.isandroidtv ) status[0].requestFocus();
        return;
    }
    
    
}

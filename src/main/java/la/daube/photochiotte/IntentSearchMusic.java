/*
 * Overlays a regular-expression search field for music and, on confirm, passes non-empty text to
 * the background service's musicsearch, keeping no history. Unlike the music mode of IntentSearch,
 * the search runs even when the request came from the widget with enqueueing on.
 * model.deactivateactivitykeydown stays true from construction until the listener removes the
 * field.
 */
package la.daube.photochiotte;

import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

public class IntentSearchMusic {

    private static final String TAG = "YYYis" ;

    public IntentSearchMusic(final Context context, Intent intent, final Gallery model, final RelativeLayout mainlayout, final EditText input, Button inputvalidate)
    {
        model.deactivateactivitykeydown = true ;

        // Defaults to -1, which fails the id >= 0 check below, so without an "id" extra no search
        // is made.
        final int id = intent.getIntExtra( "id", -1 );
        final int ordnerIndex = intent.getIntExtra( "ordnerIndex", 0 );
        final int mediaIndex = intent.getIntExtra( "mediaIndex", 0 );

        input.setInputType ( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT ) ;
        input.setX(0);
        input.setY(100);
        input.setBackgroundColor(Gallery.CouleurTresSombre);
        input.setHint("regular expressions, case insensitive (e.g. this.*named == ThisFolderIsNamed)");
        input.setHintTextColor(Gallery.CouleurClaire);
        input.setTextColor(Gallery.CouleurTresClaire);
        input.setFocusableInTouchMode(true);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mainlayout.addView(input);
        ViewGroup.LayoutParams layoutParams = input.getLayoutParams();
        layoutParams.width = model.bigScreenWidth ;
        input.setLayoutParams(layoutParams);
        mainlayout.requestLayout();
        model.message("regular expressions, case insensitive\n.    any character\n.*   any character as long as possible\n.*?  any character as short as possible\nfold.*name == _This_ Folder Is Named,..ordner...", 0, 100, "left" ) ;

        // Focus drives the soft keyboard: requestFocus at the end shows it and clearFocus on
        // confirm hides it.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if(hasFocus)
                    imm.showSoftInput(input, 0);
                else
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        });

        PreferenceManager.getDefaultSharedPreferences(context);

        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL covers a hardware Enter key; other actions return false and are left to
                // the framework.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL)
                {
                    llog.d(TAG, "actionId " + actionId);

                    final String text = input.getText().toString();
                    if (text.length() > 0) {
                        // The search needs both a valid surf index and a non-null background
                        // service; otherwise the text is dropped and the field just closes.
                        if ( model.surf.size() > id && id >= 0 && model.backgroundservice != null)
                        {
                            model.backgroundservice.musicsearch(text);
                            // A widget request also queues a database search, with 0 in place of
                            // id; put may block until the queue accepts it.
                            if ( model.searchMusicAskedFromWidget == true ) {
                                model.searchthis = text;
                                try {
                                    model.commandethreaddatabase.put(new String[]{"search", text, String.valueOf(0),String.valueOf(ordnerIndex),String.valueOf(mediaIndex)});
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                        }
                    }
                    // Runs for empty text too, so confirming an empty field just closes it and
                    // gives key handling back to the activity.
                    input.clearFocus();
                    mainlayout.removeView(input);
                    mainlayout.requestLayout();
                    model.deactivateactivitykeydown = false ;
                    return true;
                }
                llog.d(TAG, "unused actionId " + actionId);
                return false;
            }
        });

        input.requestFocus();
    }
}

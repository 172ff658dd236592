/*
 * Overlays a text field for a regular-expression search and, on confirm, keeps a history of up to
 * 30 past queries in SharedPreferences and passes the query on. The intent picks the mode. Type 0
 * queues a database search, and any other type asks the background service for a music search. A
 * negative searchstore starts a new query, while 0 or more edits or deletes a saved one.
 * model.deactivateactivitykeydown is true while the field is shown, and only the editor-action
 * listener sets it back to false after removing the field, so the two stay paired.
 */
package la.daube.photochiotte;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

public class IntentSearch {

    private static final String TAG = "YYYis" ;

    public IntentSearch(final Context context, Intent intent, final Gallery model, final RelativeLayout mainlayout, final EditText input, Button inputvalidate)
    {
        model.deactivateactivitykeydown = true ;

        final int id = intent.getIntExtra( "id", -1 );
        final int ordnerIndex = intent.getIntExtra( "ordnerIndex", 0 );
        final int mediaIndex = intent.getIntExtra( "mediaIndex", 0 );
        // -1 means a new query; 0 or more names a saved history slot, so keys read and written
        // look like store + index, e.g. "searchstore2".
        final int searchstore = intent.getIntExtra( "searchstore", -1 );
        final int type = intent.getIntExtra( "type", 0 );

        // The two modes keep separate histories and separate length keys (store + "l"), so music
        // queries never appear in the picture-search list.
        final String store = ( type == 0 ) ? "searchstore" : "searchstoremusic" ;

        input.setInputType ( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT ) ;
        input.setX(0);
        input.setY(100);
        input.setBackgroundColor(Gallery.CouleurTresSombre);
        if ( searchstore >= 0 )
        {
            // The field starts with the saved text so the slot can be edited; clearing it and
            // confirming deletes the slot below.
            input.setText(model.preferences.getString(store + searchstore, ""));
        }
        else
        {
            input.setHint("regular expressions, case insensitive (e.g. this.*named == ThisFolderIsNamed)");
        }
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

        // Ties the soft keyboard to focus: requestFocus at the end opens it, and clearFocus on
        // confirm closes it before the field is removed.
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

        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL covers a hardware Enter key; any other action returns false below and
                // is left to the framework.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL)
                {
                    llog.d(TAG, "actionId " + actionId);

                    final String text = input.getText().toString();
                    if (text.length() > 0) {

                        if ( searchstore < 0 )
                        {
                            // Inserts the text at slot 0 and pushes older entries up one. Reads go
                            // to model.preferences, which the pending editor leaves unchanged
                            // until apply, so each slot copies the old value of the one below
                            // whatever the loop order. Example with 3 entries: 3←2, 2←1, 1←0,
                            // 0←text, length 4. With 30 entries, slot 30 is skipped by i < 30, so
                            // the old slot 29 is overwritten and the length stays 30.
                            int searchstorel = model.preferences.getInt(store+"l", 0) ;
                            SharedPreferences.Editor editor = model.preferences.edit();
                            if ( searchstorel > 0 ) {
                                for (int i = searchstorel ; i > 0 ; --i) {
                                    if (i < 30) {
                                        editor.putString(store + i, model.preferences.getString(store + (i-1), "null"));
                                    }
                                }
                                // Drops slots at 30 or above, which exist only when the stored
                                // length already exceeds 30.
                                for (int i = 30 ; i < searchstorel ; ++i) {
                                    editor.remove(store+i);
                                }
                            }
                            editor.putString(store+"0", text);
                            if ( searchstorel < 30 ) {
                                editor.putInt(store + "l", searchstorel+1) ;
                            }
                            editor.apply();
                        }
                        else
                        {
                            // Editing a saved slot replaces it in place; the order and length stay
                            // as they were.
                            model.preferences.edit().putString(store+searchstore, text).apply();
                        }

                        if ( type == 0 )
                        {
                            // searchthis is set only when id indexes an existing surf entry, but
                            // the database search is queued either way with the given id.
                            if (model.surf.size() > id && id >= 0) {
                                model.searchthis = text;
                            }
                            try {
                                // put may block until the queue takes the command; the array is
                                // {"search", text, id, ordnerIndex, mediaIndex}.
                                model.commandethreaddatabase.put(new String[]{"search", text, String.valueOf(id), String.valueOf(ordnerIndex), String.valueOf(mediaIndex)});
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        else
                        {
                            if (model.surf.size() > id && id >= 0 && model.backgroundservice != null)
                            {
                                // Equivalent to not (asked from widget and musicenqueue): the
                                // music search is skipped only for a widget request while
                                // enqueueing is on.
                                if ( ( model.searchMusicAskedFromWidget == true && model.musicenqueue == false ) || model.searchMusicAskedFromWidget == false ) {
                                    model.backgroundservice.musicsearch(text);
                                }
                                if ( model.searchMusicAskedFromWidget == true ) {
                                    model.searchthis = text;
                                    try {
                                        // A widget request also searches the database, with 0 in
                                        // place of id.
                                        model.commandethreaddatabase.put(new String[]{"search", text, String.valueOf(0),String.valueOf(ordnerIndex),String.valueOf(mediaIndex)});
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                    else if ( searchstore >= 0 )
                    {
                        // Empty text on a saved slot deletes it: later slots shift down one and
                        // the last is removed. Example with 4 entries and searchstore 1: 1←2, 2←3,
                        // length 3, slot 3 removed.
                        int searchstorel = model.preferences.getInt(store+"l", 0) ;
                        SharedPreferences.Editor editor = model.preferences.edit();
                        for (int i = 0 ; i < searchstorel-1 ; ++i) {
                            if ( i >= searchstore ) {
                                editor.putString(store + i, model.preferences.getString(store + (i+1), "null"));
                            }
                        }
                        editor.putInt(store+"l", searchstorel-1) ;
                        editor.remove(store + (searchstorel-1) );
                        editor.apply();
                    }
                    // Empty text on a new query comes straight here, so nothing is saved or
                    // searched and the field just closes.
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

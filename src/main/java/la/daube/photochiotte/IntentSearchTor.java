/*
 * Overlays a text field for a collection search through the tor network. On confirm it stores the
 * text in model.searchtor and calls the background service's torsearch if that service is running.
 * The previous query, when the intent carries one, is shown only as the hint, so confirming an
 * empty field repeats nothing. The activity's key handling stays off from construction until the
 * field is removed.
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

public class IntentSearchTor {

    private static final String TAG = "YYYis" ;

    public IntentSearchTor(final Context context, Intent intent, final Gallery model, final RelativeLayout mainlayout, final EditText input, Button inputvalidate)
    {
        model.deactivateactivitykeydown = true ;

        final int id = intent.getIntExtra( "id", -1 );
        final String lastsearch = intent.getStringExtra( "lastsearch" );

        input.setInputType ( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT ) ;
        input.setX(0);
        input.setY(100);
        input.setBackgroundColor(Gallery.CouleurTresSombre);
        input.setHintTextColor(Gallery.CouleurClaire);
        input.setTextColor(Gallery.CouleurTresClaire);
        input.setFocusableInTouchMode(true);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);

        // A hint rather than text: the field starts empty, so the old query must be retyped to be
        // sent again.
        if ( lastsearch != null ) {
            input.setHint(lastsearch);
        }

        mainlayout.addView(input);
        ViewGroup.LayoutParams layoutParams = input.getLayoutParams();
        layoutParams.width = model.bigScreenWidth ;
        input.setLayoutParams(layoutParams);
        mainlayout.requestLayout();
        model.message("search for collections\nthrough the tor network\nwith the discover service", 0, 100, "left");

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
                // IME_NULL covers a hardware Enter key; other actions return false.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL)
                {
                    llog.d(TAG, "actionId " + actionId);

                    final String text = input.getText().toString();
                    if (text.length() >= 1 ) {

                        // Without an "id" extra, id is -1 and nothing is stored or searched.
                        if ( model.surf.size() > id && id >= 0 )
                        {
                            model.searchtor = text;
                            // model.searchtor is set even when the service is not running; only
                            // the torsearch call depends on it.
                            if ( Gallery.isMyServiceRunning(
                                la.daube.photochiotte.backgroundService.class, model.activitycontext )
                            )
                            {
                                model.backgroundservice.torsearch(text);
                            }
                        }
                    }
                    // Reached for empty text as well, which just closes the field.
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

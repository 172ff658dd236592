/*
 * Shows a full-width text field, pre-filled from the intent's "default" extra when present, whose
 * confirmed value becomes model.runcmddownloadurl and is saved under the preference key
 * "runcmddownloadurl". Confirming with DONE or Enter stores the text only when it is non-empty and
 * the intent's "id" extra indexes into model.surf. In both cases the field is removed and
 * model.deactivateactivitykeydown is cleared. The focus listener opens and closes the soft
 * keyboard around the edit.
 */
package la.daube.photochiotte;

import android.app.Activity;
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

public class IntentRootInstall {

    private static final String TAG = "YYYis";
    
    public IntentRootInstall(Context context, Intent intent,final Gallery model,final RelativeLayout mainlayout,final EditText input, Button inputvalidate) {

        model.deactivateactivitykeydown = true;
        // Defaults to -1 when absent, which fails the range check below, so the confirmed text is
        // then discarded.
        int id = intent.getIntExtra("id",-1);
        String defaultvalue = intent.getStringExtra("default");
        
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
        input.setX(0);
        input.setY(100);
        input.setBackgroundColor(Gallery.CouleurTresSombre);
        input.setHintTextColor(Gallery.CouleurClaire);
        input.setTextColor(Gallery.CouleurTresClaire);
        input.setFocusableInTouchMode(true);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The text is written only when a default is present; otherwise the field keeps whatever
        // text it already holds.
        if( defaultvalue != null ) input.setText(defaultvalue);

        // The field is added before its layout params are read, because the parent fills them in
        // on addView; then it is widened to bigScreenWidth.
        mainlayout.addView(input);
        ViewGroup.LayoutParams params = input.getLayoutParams();
        params.width  = model.bigScreenWidth;
        input.setLayoutParams(params);
        mainlayout.requestLayout();

        model.message(
        "su && curl && pm install"
        ,0,100,"left");
        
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
                // IME_NULL (Enter) is accepted the same as DONE.
                if ((actionId == EditorInfo.IME_ACTION_DONE)||(actionId == EditorInfo.IME_NULL)) {
                    llog.d(TAG,"actionId "+actionId);
					
                    String runcmddownloadurlconfirm = input.getText().toString();
                    // An empty text closes the field and leaves both the model value and the
                    // stored preference unchanged.
                    if( runcmddownloadurlconfirm.length() < 1 ) {
                        input.clearFocus();
                        mainlayout.removeView(input);
                        mainlayout.requestLayout();
                        model.deactivateactivitykeydown = false;
                        return true;
                    }
                        
					// Requires 0 <= id < surf.size(); e.g. with 5 entries, id 5 drops the text.
					// The model field is updated at once, and apply writes the preference
					// asynchronously.
					if( model.surf.size() > id && id >= 0 ) {
                        model.runcmddownloadurl = runcmddownloadurlconfirm;
                        model.preferences.edit().putString("runcmddownloadurl",model.runcmddownloadurl).apply();
					}

                    // Focus is cleared before removal so the focus listener hides the keyboard
                    // while the field is still attached.
                    input.clearFocus();
                    mainlayout.removeView(input);
                    mainlayout.requestLayout();
                    model.deactivateactivitykeydown = false;
                    return true;
                }
				
                // Returning false for other actions leaves them to the editor's default handling.
                llog.d(TAG,"unused actionId "+actionId);
                return false;
            }
        });

        input.requestFocus();
    }
}

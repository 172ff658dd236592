/*
 * One-line prompt whose effect is chosen by the "type" extra, prefilled from "defaultvalue" and
 * with an optional help "message". On validation with non-empty text and a valid surface id,
 * "gridalignd" parses the text as a float into the surface and asks the drawing thread to recreate
 * the grid. "mess" instead stores the text in preferences under "mess". Any other or null type
 * applies nothing but still closes the field. Parse failures are caught and shown with the
 * rejected text.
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

/**
 * Asks for generic user input, saved in preferences or applied to the surface
 */
public class IntentInputSurfGeneric
{
	private static final String TAG = "YYYis";

	public IntentInputSurfGeneric(final Context context, final Intent intent, final Gallery model, final RelativeLayout mainlayout, final EditText input, final Button inputvalidate)
	{
		// deactivate activity key down while the input is shown
		model.deactivateactivitykeydown = true;

		// get intent
		final int id = intent.getIntExtra("id", -1);
		// type may be null; every comparison below checks for null before calling equals.
		final String type = intent.getStringExtra("type");
		String defaultvalue = intent.getStringExtra("defaultvalue");
		final String message = intent.getStringExtra("message");

		input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
		input.setX(0);
		input.setY(100);
		input.setBackgroundColor(Gallery.CouleurTresSombre);
		input.setHintTextColor(Gallery.CouleurClaire);
		input.setTextColor(Gallery.CouleurTresClaire);
		input.setFocusableInTouchMode(true);
		input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		if (defaultvalue != null)
		{
			input.setText(defaultvalue);
		}
		mainlayout.addView(input);

		// weird but used to set correct width
		ViewGroup.LayoutParams params = input.getLayoutParams();
		// Set after addView, which gives the field its layout params; a new view can have none
		// before that.
		params.width = model.bigScreenWidth;
		input.setLayoutParams(params);

		mainlayout.requestLayout();


		// message
		if (message != null)
		{
			model.message(message, 0, 100,"left");
		}


        // focus
        input.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
				InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (hasFocus)
				{
					imm.showSoftInput(input, 0);
				}
				else
				{
					imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
				}
            }
        });

        // validate input
        input.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // IME_NULL covers Enter on a hardware keyboard; other actions return false and are
                // left to the default handling.
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_NULL))
                {
					llog.d(TAG, "actionId " + actionId);


					// get the text
					String text = input.getText().toString();

					// apply value
					if (text.length() >= 1)
					{
						// The "mess" branch also requires a valid surface id even though it does
						// not use the surface.
						if ((model.surf.size() > id) && (id >= 0))
						{
							Surf surf = model.surf.get(id);
							try
							{
								// grid align
								if ((type != null) && type.equals("gridalignd"))
								{
									// Float.parseFloat trims surrounding spaces, so " 2.5 " gives
									// 2.5; "abc" throws NumberFormatException, leaving gridalignd
									// unchanged and queuing no grid rebuild.
									surf.gridalignd = Float.parseFloat(text);
									try
									{
										model.commandethreaddrawing.put(new String[] {"" + id, "recreategrid"});
									}
									catch (InterruptedException e)
									{
										e.printStackTrace();
									}
								}
								// mess text
								else if ((type != null) && type.equals("mess"))
								{
									// apply saves asynchronously, unlike the synchronous commit
									// used by the other prompts.
									model.preferences.edit().putString("mess", text).apply();
								}
							}
							catch (Exception e)
							{
								llog.d(TAG, "incorrect input");
								// Example: typing "abc" for gridalignd shows "Incorrect input"
								// then "<abc>" on the next line.
								model.message("Incorrect input" + "\n"
										+ "<" + text + ">");
							}
						}
					}


					// clean
					input.clearFocus();
					// The field is removed even after an error, so a new try opens the prompt
					// again.
					mainlayout.removeView(input);
                    mainlayout.requestLayout();
					model.deactivateactivitykeydown = false;

					return true;
                }
				else
				{
					llog.d(TAG, "unused actionId " + actionId);
				}

                return false;
            }
        });


		// take focus
		input.requestFocus();
	}
}

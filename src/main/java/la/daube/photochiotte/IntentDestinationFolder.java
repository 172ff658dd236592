/*
 * Prompts for a destination path for copy/move, prefilled from the URL-decoded "default" extra. A
 * non-empty entry gets a trailing slash and is URL-encoded when Gallery.couldBeOnline accepts it.
 * It is then queued to the database thread as a new saved destination when memory is -1, or
 * written to the preferences key "destinationsaved" plus the slot number. An empty entry with a
 * slot of 0 or more instead queues deletion of that slot. A Done or Enter action removes the field
 * and turns activity key handling back on.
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
 * Asks for destination folder
 */
public class IntentDestinationFolder
{
	private static final String TAG = "YYYis";

	public IntentDestinationFolder(final Context context, final Intent intent, final Gallery model, final RelativeLayout mainlayout, final EditText input, final Button inputvalidate)
	{
		// deactivate activity key down while the input is shown
		model.deactivateactivitykeydown = true;

		// get intent
		final int id = intent.getIntExtra("id", -1);
		// A missing extra gives -1, which picks the database save path rather than a numbered
		// preference slot.
		final int memory = intent.getIntExtra("memory", -1);
		final String default_ = intent.getStringExtra("default");

		input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
		input.setX(0);
		input.setY(100);
		input.setBackgroundColor(Gallery.CouleurTresSombre);
		input.setHintTextColor(Gallery.CouleurClaire);
		input.setTextColor(Gallery.CouleurTresClaire);
		input.setFocusableInTouchMode(true);
		input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		if (default_ != null)
		{
			// Decoded so the user edits readable text; the path is encoded again at validation if
			// it looks online.
			input.setText(Gallery.ifUrlDecode(default_));
		}
		mainlayout.addView(input);

		// weird but used to set correct width
		ViewGroup.LayoutParams params = input.getLayoutParams();
		params.width = model.bigScreenWidth;
		input.setLayoutParams(params);

		mainlayout.requestLayout();


		// message
		model.message("Destination path used by copy/move to." + "\n"
				+ "Leave empty to remove saved slot.", 0, 100, "left");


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
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_NULL))
                {
					llog.d(TAG, "actionId " + actionId);


					// get entered path
					String path = input.getText().toString();
					int length = path.length();
					if (length >= 1)
					{
						// Saving needs a valid surface id even though id is not otherwise used
						// here; deletion does not check it.
						if ((model.surf.size() > id) && (id >= 0))
						{
							// path should end with slash
							if (path.charAt(length - 1) != '/')
							{
								// Example: "/sdcard/pics" becomes "/sdcard/pics/"; a path already
								// ending in '/' is left as is.
								path = path + '/';
							}
							// special encode in case url
							if (Gallery.couldBeOnline(path))
							{
								path = Gallery.urlEncode(path);
							}

							if (memory == -1)
							{
								// save in database
								try
								{
									model.commandethreaddatabase.put(new String[] {"adddestinationsaved", path});
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}
							}
							else
							{
								// save in memory slot
								model.preferences.edit().putString("destinationsaved" + memory, path).commit();

								// activate update of destination slots
								model.odestinationfolder = "dfgrrdfg";
							}
						}
					}
					// delete existing path
					else
					{
						// An empty entry with memory -1 deletes nothing and only closes the field.
						if (memory >= 0)
						{
							try
							{
								// The slot number is sent as a string, as the queue carries String
								// arrays.
								model.commandethreaddatabase.put(new String[] {"deletedestinationsaved", "" + memory});
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}
					}


					// clean
					input.clearFocus();
					// Detaching the field lets the shared EditText be added again by the next
					// prompt.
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

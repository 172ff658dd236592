/*
 * Shows a text field prefilled with the filter string in one surface's selected slot, and on
 * validation turns the edited slot into a comma-joined list of active filters. The constructor
 * does all the setup: it blocks the activity's own key handling, adds the shared EditText to the
 * main layout, shows the filter's help text and attaches focus and editor-action listeners. The
 * joined list goes to the drawing thread's queue for drawings, to the surface's mpv handle for
 * videos, and otherwise to the big-image queue as a picture refresh. A Done or Enter action always
 * removes the field and turns key handling back on, even when nothing is saved.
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

public class IntentCustomFilter
{
	private static final String TAG = "YYYis";

	/**
	 * Expects input to have no parent yet, because ViewGroup.addView throws IllegalStateException
	 * for a view that is already attached somewhere.
	 */
	public IntentCustomFilter(final Context context, final Intent intent, final Gallery model, final RelativeLayout mainlayout, final EditText input, final Button inputvalidate)
	{
		// deactivate activity key down while the input is shown
		model.deactivateactivitykeydown = true;

		// get passed intent inputs
		final int id = intent.getIntExtra("id", -1);
		// Both flags default to false, so an intent without them ends on the big-image refresh
		// path.
		final boolean isvideo = intent.getBooleanExtra("video", false);
		final boolean isdrawing = intent.getBooleanExtra("drawing", false);


		input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
		input.setX(0);
		input.setY(100);
		input.setBackgroundColor(Gallery.CouleurTresSombre);
		// The bounds check guards model.surf.get; a missing id extra gives -1, and the field then
		// starts empty.
		if ((id >= 0) && (id < model.surf.size()))
		{
			Surf surf = model.surf.get(id);
			// filterlastselected indexes the parallel arrays filterlist, filterprint, filterinfo
			// and filteractive, so it must be valid for all of them.
			input.setText(surf.filterlist[surf.filterlastselected]);
		}
		input.setTextColor(Gallery.CouleurTresClaire);
		input.setFocusableInTouchMode(true);
		input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mainlayout.addView(input);

		// weird but used to set correct width
		ViewGroup.LayoutParams params = input.getLayoutParams();
		// The width is set after addView because the layout attaches default params there; a new
		// view can have null params before it is added.
		params.width = model.bigScreenWidth;
		input.setLayoutParams(params);

		mainlayout.requestLayout();


		// message display filter doc
		if ((id >= 0) && (id < model.surf.size()))
		{
			Surf surf = model.surf.get(id);
			// Uses the same slot index as the prefill, so the name, current text and info shown
			// all describe the filter being edited.
			model.message(surf.filterprint[surf.filterlastselected] + "\n" + surf.filterlist[surf.filterlastselected] + "\n" + surf.filterinfo[surf.filterlastselected], 0, 100, "left");
		}


        // focus
        input.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
				// Showing the keyboard on focus gain and hiding it on loss means the clearFocus
				// call at validation also closes the keyboard.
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
                // IME_NULL is the action id sent for Enter on a hardware keyboard; any other
                // action returns false and keeps default handling.
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_NULL))
                {
					llog.d(TAG, "actionId " + actionId);


					// validated text
					String text = input.getText().toString();
					// Empty text keeps the stored filter unchanged but still closes the field
					// below.
					if (text.length() > 0)
					{
						if ((model.surf.size() > id) && (id >= 0))
						{
							// add filter code in list of string to send to video library
							Surf surf = model.surf.get(id);
							surf.filterlist[surf.filterlastselected] = text;
							// Validating always activates the edited slot, so activefilters below is never
							// null.
							surf.filteractive[surf.filterlastselected] = true;

							// make comma separated string of activ filters
							String activefilters = null;
							// Example: filterlist {"a","b","c"} with filteractive
							// {true,false,true} joins to "a,c"; filteractive must be at least as
							// long as filterlist.
							for (int iii = 0; iii < surf.filterlist.length; iii++)
							{
								if (surf.filteractive[iii])
								{
									if (activefilters == null)
									{
										activefilters = surf.filterlist[iii];
									}
									else
									{
										activefilters += "," + surf.filterlist[iii];
									}
								}
							}


							if (isdrawing)
							{
								try
								{
									// Drawing message layout is {id, "updatefilter", joined
									// filters}; surf.filter is not updated on this path.
									model.commandethreaddrawing.put(new String[] {"" + id, "updatefilter", activefilters});
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}

							}
							else
							{
								surf.filter = activefilters;

								if (isvideo)
								{
									// apply new string to mpv
									if (surf.mpvlib != null)
									{
										// With no mpv handle the new list is only kept in
										// surf.filter set above.
										surf.mpvlib.setfilter(activefilters);
									}
								}
								else
								{
									try
									{
										// Values in order: command, surface id, ordnerIndex,
										// mediaIndex, bigimagecurrentlydisplayed, "false" and "0",
										// all sent as strings.
										model.commandebigimagethreadqueue.put(new String[] {"updatebigpicture", "" + id, "" + surf.ordnerIndex, "" + surf.mediaIndex, "" + surf.bigimagecurrentlydisplayed, "" + false, "0"});
									}
									catch (InterruptedException e)
									{
										e.printStackTrace();
									}
								}
							}
						}
					}


					// clean
					input.clearFocus();
					// Removing the field lets the next prompt add the same EditText again without
					// an existing-parent error.
					mainlayout.removeView(input);
                    mainlayout.requestLayout();
					model.deactivateactivitykeydown = false;

					// Returning true consumes the action so the editor does not handle it again.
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

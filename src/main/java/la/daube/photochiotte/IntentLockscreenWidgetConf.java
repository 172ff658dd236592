/*
 * Edits the settings text of one widget kind picked by the int "type" extra: 0 for the lockscreen
 * calendar, 1 for the lockscreen countdown, 2 for the lockscreen monitor and 3 for the screen
 * monitor. The field is prefilled from that kind's preference key, or from an example string when
 * nothing is saved yet. A help message shows the long and short forms of the format. On validation
 * non-empty text is stored as typed under the same key with a synchronous commit; this class does
 * not parse it. As in the other prompts, activity key handling is off while the field is shown and
 * back on after Done or Enter.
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

public class IntentLockscreenWidgetConf
{
	private static final String TAG = "YYYis";

	public IntentLockscreenWidgetConf(final Context context, final Intent intent, final Gallery model, final RelativeLayout mainlayout, final EditText input, final Button inputvalidate)
	{
		// deactivate activity key down while the input is shown
		model.deactivateactivitykeydown = true;

		// get inputs
		final int id = intent.getIntExtra("id", -1);
		// A missing extra gives 0, so the calendar settings are edited by default.
		final int type = intent.getIntExtra("type", 0);

		// set edittext property
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
		input.setX(0);
		input.setY(100);
		input.setBackgroundColor(Gallery.CouleurTresSombre);

		// calendar, current saved settings
		if (type == 0)
		{
			// The fallback is the long example format, so a first edit starts from a working
			// sample rather than empty text.
			input.setText(model.preferences.getString("lockscreencalendarwidgetset", "x=5% y=5% w=12% h=60%    3 months"));
		}
		// countdown, current saved settings
		else if (type == 1)
		{
			input.setText(model.preferences.getString("lockscreencountdownwidgetset", "x=85% y=5% w=10% h=10%    18/04/2025   spiral/grid/bar   name ends with slash/"));
		}
		// monitor, current saved settings
		else if (type == 2)
		{
			input.setText(model.preferences.getString("lockscreenmonitorwidgetset", "x=15% y=5% w=15% h=90%   0 maxtime"));
		}
		// monitor, current saved settings
		else if (type == 3)
		{
			// Type 3 reads a different key from type 2 but uses the same default and help text.
			input.setText(model.preferences.getString("screenmonitorwidgetset", "x=15% y=5% w=15% h=90%   0 maxtime"));
		}
		else
		{
			// Any unknown type shows an empty field; validation then saves nothing for it.
			input.setText("");
		}

		input.setHintTextColor(Gallery.CouleurClaire);
		input.setTextColor(Gallery.CouleurTresClaire);
		input.setFocusableInTouchMode(true);
		input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mainlayout.addView(input);

		// weird but used to set correct width
		ViewGroup.LayoutParams params = input.getLayoutParams();
		// Width is set after addView, since adding the field is what gives it layout params.
		params.width = model.bigScreenWidth;
		input.setLayoutParams(params);

		mainlayout.requestLayout();


		// The help starts empty and only types 0 to 3 add an example, so an unknown type's help
		// opens with a blank line.
		String help = "";


		// example text, calendar
		if (type == 0)
		{
			help += "x=5% y=5% w=12% h=60%    3 months" + "\n"
					+ "or    5 5 12 60   3";
		}
		// example text, countdown
		else if (type == 1)
		{
			// The second line shows the short form: four plain numbers for x, y, w and h, then the
			// remaining fields.
			help += "x=85% y=5% w=10% h=10%    18/04/2025   spiral/grid/bar   name ends with slash/" + "\n"
					+ "or    85 5 10 10    18 m 2025  s   release";
		}
		// example text, monitor
		else if ((type == 2) || (type == 3))
		{
			help += "x=15% y=5% w=15% h=90%   0 maxtime" + "\n"
					+ "or    15 5 15 90   0";
		}
		// Appended for every type after any example, noting that each entry adds one more widget
		// of the same kind.
		help += "\n" + "Please fill in wanted values,"
				+ "\n" + "repeat sequence to add other similar widgets.";

		// message
		model.message(help, 0, 100,"left");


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
                // IME_NULL is sent for Enter on a hardware keyboard; other actions return false.
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_NULL))
                {
					llog.d(TAG, "actionId " + actionId);


					// get the text
					String text = input.getText().toString();
					// Empty text leaves the saved setting unchanged, so this prompt cannot clear a
					// key back to its default.
					if (text.length() > 0)
					{
						// calendar
						if (type == 0)
						{
							// Each type writes the same key it was prefilled from, so the next
							// edit shows the text just saved.
							model.preferences.edit().putString("lockscreencalendarwidgetset", text).commit();
						}
						// countdown
						else if (type == 1)
						{
							model.preferences.edit().putString("lockscreencountdownwidgetset", text).commit();
						}
						// monitor
						else if (type == 2)
						{
							model.preferences.edit().putString("lockscreenmonitorwidgetset", text).commit();
						}
						// monitor
						else if (type == 3)
						{
							model.preferences.edit().putString("screenmonitorwidgetset", text).commit();
						}
					}


					// clean
					input.clearFocus();
					// Detaching the field lets the shared EditText be reused by the next prompt
					// without an existing-parent error.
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

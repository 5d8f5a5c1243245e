/*
 * Turns an Enter key press in a view into the same action as choosing the activity's secMenuItem.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;

import com.lanterex.commerce.LinesEntryActivity;

public class EnterKeyListener2 implements View.OnKeyListener {
	public final LinesEntryActivity activity;

	public EnterKeyListener2(LinesEntryActivity linesEntryActivity) {
		this.activity = linesEntryActivity;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only the key-down of keycode 66 (Enter) is consumed. Key-up and other keys return false,
		// so the view still handles them.
		if (event.getAction() == 0 && keyCode == 66) {
			activity.onOptionsItemSelected(activity.secMenuItem);
			return true;
		}
		return false;
	}
}

/*
 * Turns an Enter or D-pad centre key press on the watched view into a click on the stored button;
 * the activity argument is not kept.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.lanterex.commerce.OrderEnterActivity;

public class ButtonEnterKeyListener implements View.OnKeyListener {
    public final Button button;

    public ButtonEnterKeyListener(OrderEnterActivity activity, Button button) {
        this.button = button;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only key-down fires, so one press gives one click; key-up and other keys return false
        // and go on to normal handling.
        if (event.getAction() != KeyEvent.ACTION_DOWN)
            return false;
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) {
            return false;
        }

        button.performClick();
        return true;
    }
}

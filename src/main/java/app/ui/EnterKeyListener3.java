package app.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.lanterex.commerce.LinesEntryActivity;

public class EnterKeyListener3 implements View.OnKeyListener {
   public final Button button;

   public EnterKeyListener3(LinesEntryActivity activity, Button button) {
      this.button = button;
   }

   // Clicks the button on key down of the D-pad center or Enter key.
   @Override
   public boolean onKey(View view, int keyCode, KeyEvent event) {
      // Action 0 is ACTION_DOWN; 23 and 66 are KEYCODE_DPAD_CENTER and KEYCODE_ENTER. Returning
      // true consumes the press, so key up never clicks again.
      if(event.getAction() == 0 && (keyCode == 23 || keyCode == 66)) {
         this.button.performClick();
         return true;
      } else {
         return false;
      }
   }
}

/*
 * Key listener that reports a key as handled only when its action code is 0 and its key code is
 * 66. It keeps no state.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;

import com.lanterex.commerce.LinesEntryActivity;

public class EnterKeyListener implements View.OnKeyListener
{
  public EnterKeyListener(LinesEntryActivity paramLinesEntryActivity) {}

  public boolean onKey(View paramView, int paramInt, KeyEvent paramKeyEvent)
  {
    return (paramKeyEvent.getAction() == 0) && (paramInt == 66);
  }
}

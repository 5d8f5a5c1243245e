/*
 * Turns gaining focus into a click, so a view reacts to focus the same way as to a tap; losing
 * focus does nothing.
 */
package app.ui;

import android.view.View;

import com.lanterex.commerce.Sorgulama;

public class FocusClickListener implements View.OnFocusChangeListener {
    public FocusClickListener(Sorgulama sorgulama) {
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            view.performClick();
        }
    }
}

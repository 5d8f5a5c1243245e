/*
 * Click handler bound to a Sorgulama screen that opens the print activity for the screen's current
 * resultType. When resultType is 0, a click does nothing.
 */
package app.ui;

import android.view.View;

import app.common.PrintHelper;

import com.lanterex.commerce.Sorgulama;

public class SorgulamaClickListener implements View.OnClickListener {

    public final Sorgulama screen;

    public SorgulamaClickListener(Sorgulama view){
        this.screen = view;
    }
    @Override
    public void onClick(View view) {
        if (this.screen.resultType != 0) {
            PrintHelper.openPrintActivity(screen, null,  0, 0, this.screen.resultType, null);
        }
    }
}

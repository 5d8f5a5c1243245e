/*
 * When an animation ends, reads the reveal info from the held view, sets its c field to
 * Float.MAX_VALUE and passes it back through setRevealInfo.
 */
package app.material.components.widget.transformation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import c.c.a.b.f.d_2;

import com.google.android.material.transformation.FabTransformationBehavior;

/**
 * Callback for end reveal animation.
 */
public class RevealEndListener extends AnimatorListenerAdapter {

    public final d_2 revealView;

    public RevealEndListener(
        FabTransformationBehavior behavior,
        d_2 revealView
    ) {
        this.revealView = revealView;
    }

    @Override
    public void onAnimationEnd( Animator animation ) {
        d_2.e_2 revealInfo = revealView.getRevealInfo();
        revealInfo.c = Float.MAX_VALUE;
        // The edited info is handed back explicitly, so the view receives the change through its
        // own setter.
        revealView.setRevealInfo( revealInfo );
    }
}

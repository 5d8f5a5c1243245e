/*
 * Keeps an overlay drawable on a reveal view for the length of one animation. On start it passes
 * the held drawable to setCircularRevealOverlayDrawable, and on end it passes null. Both fields
 * are fixed at construction, so each listener serves one view and one drawable.
 */
package app.material.components.widget.transformation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.Drawable;

import c.c.a.b.f.d_2;

import com.google.android.material.transformation.FabTransformationBehavior;

/**
 * Callback for overlay reveal listener
 */
public class RevealOverlayListener extends AnimatorListenerAdapter {

    public final d_2 revealView;
    public final Drawable overlay;

    public RevealOverlayListener(
        FabTransformationBehavior behavior,
        d_2 revealView, Drawable overlay
    ) {
        this.revealView = revealView;
        this.overlay = overlay;
    }

    /**
     * sets the drawable overlay on the reveal view
     */
    @Override
    public void onAnimationStart( Animator animation ) {
        revealView.setCircularRevealOverlayDrawable( overlay );
    }

    /**
     * removes the drawable reveal overlay
     */
    @Override
    public void onAnimationEnd( Animator animation ) {
        // Android calls onAnimationEnd after a cancel as well, so a cancelled animation also
        // clears the overlay.
        revealView.setCircularRevealOverlayDrawable( null );
    }
}

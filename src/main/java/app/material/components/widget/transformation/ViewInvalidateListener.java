/*
 * Redraws one view on every frame of any ValueAnimator it is registered with, by calling
 * invalidate on each update callback.
 */
package app.material.components.widget.transformation;

import android.animation.ValueAnimator;
import android.view.View;

import com.google.android.material.transformation.FabTransformationBehavior;

/**
 * Callback for view invalidation listener
 */
public class ViewInvalidateListener implements ValueAnimator.AnimatorUpdateListener {

    public final View view;

    public ViewInvalidateListener(
        FabTransformationBehavior behavior,
        View view
    ) {
        this.view = view;
    }

    /**
     * initializes a {@link View#invalidate()} on the view
     */
    @Override
    public void onAnimationUpdate( ValueAnimator animator ) {
        // Without this the view keeps showing its last drawn frame while the animated values
        // change.
        view.invalidate();
    }
}

/*
 * Makes the view it is attached to in a CoordinatorLayout move upward while a Snackbar is showing,
 * by following the Snackbar's height and translation. When the Snackbar is removed, the view
 * animates back to its resting position.
 */
package co.evbedex.alaska.oobe;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

public class MoveUpwardBehavior extends CoordinatorLayout.Behavior<View> {
    /**
     * On API levels below HONEYCOMB no Snackbar is treated as a dependency, so the view never
     * moves.
     */
    private static final boolean SNACKBAR_BEHAVIOR_ENABLED = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

    public MoveUpwardBehavior() {
        super();
    }

    public MoveUpwardBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return SNACKBAR_BEHAVIOR_ENABLED && dependency instanceof Snackbar.SnackbarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // The view rises by the part of the Snackbar that is on screen. With a height of 144 and a
        // translation of 60 it moves to -84, and when the Snackbar is fully in at translation 0 it
        // moves to -144. min keeps the view from being pushed below its resting position.
        float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(translationY);
        // Returning true tells CoordinatorLayout that the child's position changed.
        return true;
    }

    @Override
    public void onDependentViewRemoved(CoordinatorLayout parent, View child, View dependency) {
        super.onDependentViewRemoved(parent, child, dependency);
        child.animate()
                .translationY(0f);
    }
}

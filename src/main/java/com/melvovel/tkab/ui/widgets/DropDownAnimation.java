/*
 * An Animation that resizes its view rather than transforming it. Each frame sets the layout
 * height from the interpolated time and requests a new layout, and willChangeBounds reports that
 * the bounds change.
 */
package com.melvovel.tkab.ui.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Grows a view's height from 0 to fullHeight (drop down) or shrinks it from fullHeight to 0 (roll
 * up) by changing its layout params. A view that has rolled up is set to GONE.
 */
public class DropDownAnimation extends Animation {

    private final View view;
    private final int fullHeight;
    private final boolean dropDown;

    public DropDownAnimation(View view, int fullHeight, boolean dropDown) {
        this.view = view;
        this.fullHeight = fullHeight;
        this.dropDown = dropDown;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            // A view without layout params is left untouched for that frame.
            return;
        }
        float fraction = dropDown ? interpolatedTime : 1f - interpolatedTime;
        // The height is truncated to whole pixels: with fullHeight 200 and a fraction of 0.25, the
        // view is 50 pixels tall.
        params.height = (int) (fullHeight * fraction);
        view.requestLayout();

        // The view is hidden only on the roll-up's last frame; a drop-down never changes
        // visibility.
        if (!dropDown && interpolatedTime >= 1f) {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}

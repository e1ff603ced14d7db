/*
 * Collapsible bar view that inflates the offline_bar layout into itself and takes its full height,
 * border colour and animation duration from styled attributes. It can be shown or hidden at once,
 * or grown from one pixel to full height and closed again with a decelerating drop-down animation.
 */
package com.melvovel.tkab.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.dmatics.kompis.R;

public class OfflineDisclaimerBar extends RelativeLayout {

    private static final String TAG = OfflineDisclaimerBar.class.getSimpleName();

    private int animationSpeed;
    private int fullHeight;

    public OfflineDisclaimerBar(Context context) {
        super(context);
    }

    public OfflineDisclaimerBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public OfflineDisclaimerBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.offline_bar, this);

        final TypedArray arr = context.getTheme().obtainStyledAttributes(
                attrs, com.melvovel.appeardev.R.styleable.OfflineDisclaimerBar, 0, 0);

        try {
            // Attribute indices: 0 = full height, 1 = border color, 2 = animation speed
            this.fullHeight = arr.getDimensionPixelSize(0, 50);

            final int borderColor = arr.getColor(1, 0);
            //noinspection ResourceType
            layout.findViewById(R.id.offline_bar_border).setBackgroundColor(borderColor);

            // Used as the animation duration in milliseconds, 500 when not set.
            this.animationSpeed = arr.getInt(2, 500);
        } finally {
            // Recycled in finally so the typed array is released even if reading an attribute
            // throws.
            arr.recycle();
        }
    }

    public void show() {
        getLayoutParams().height = this.fullHeight;
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void dropDown() {
        // Starts at one pixel tall so the bar does not appear at full height before the animation
        // grows it.
        getLayoutParams().height = 1;
        setVisibility(View.VISIBLE);

        final Animation dropDown = getDropDownAnimation(true);
        startAnimation(dropDown);
    }

    public void rollUp() {
        final Animation rollUp = getDropDownAnimation(false);
        startAnimation(rollUp);
    }

    private DropDownAnimation getDropDownAnimation(boolean dropDown) {
        final DropDownAnimation dda = new DropDownAnimation(this, this.fullHeight, dropDown);
        dda.setInterpolator(new DecelerateInterpolator());
        dda.setDuration(this.animationSpeed);
        return dda;
    }
}

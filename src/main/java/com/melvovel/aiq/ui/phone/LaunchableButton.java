/*
 * Image button that dims its image while pressed and restores full opacity on release or cancel;
 * click handling stays with ImageButton.
 */
package com.melvovel.aiq.ui.phone;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

/**
 * Button showing the application image in the default look.
 * 
 */
public final class LaunchableButton extends ImageButton {
    private static final String TAG = LaunchableButton.class.getSimpleName();

    public LaunchableButton(Context context) {
        super(context);
    }

    public LaunchableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LaunchableButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Dim the button when pressed
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled button skips the dimming and goes straight to the default handling.
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            // Before Jelly Bean the int setAlpha is used, and setImageAlpha after. Both take 0 to
            // 255, so 70 is about 27 percent opacity and 255 is fully opaque.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                setAlpha(70);
            } else {
                setImageAlpha(70);
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                setAlpha(255);
            } else {
                setImageAlpha(255);
            }
        }
        // The base class still receives every event, so clicks and the pressed state work as
        // usual.
        return super.onTouchEvent(event);
    }
}

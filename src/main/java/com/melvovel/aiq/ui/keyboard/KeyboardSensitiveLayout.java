package com.melvovel.aiq.ui.keyboard;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.LinearLayout;

/**
 * A LinearLayout which in addition to the standard functionality tries to detect whether a software keyboard is on screen or not.
 */
public final class KeyboardSensitiveLayout extends LinearLayout implements KeyboardDetector {
    private final static String TAG = KeyboardSensitiveLayout.class.getSimpleName();

    /**
     * Pixel gap between the expected height and the laid-out height above which the keyboard
     * counts as shown.
     */
    private static final int KEYBOARD_HEIGHT = 100;
    private static final int DEFAULT_ACTION_BAR_HEIGHT = 112;
    private static final int DEFAULT_DISPLAY_HEIGHT = 1000;

    /**
     * Screen height minus action bar height, fixed at construction. Rotation after creation is not
     * reflected.
     */
    private final int displayHeight;
    private boolean keyboardVisible = false;
    KeyboardDetector.KeyboardVisibilityChangedListener listener;

    /**
     * Creates an instance of KeyBoardSensitiveLayout for use with XML layouts.
     * 
     * @param context
     *            Current context
     * @param attrs
     *            The attributes of the XML tag that is inflating the view.
     */
    public KeyboardSensitiveLayout(final Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            Point size = new Point();
            int actionBarHeight = 0;
            TypedValue tv = new TypedValue();

            // Uses the theme's action bar size in pixels. If the attribute cannot be resolved, it
            // falls back to 112 px.
            if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            } else {
                actionBarHeight = DEFAULT_ACTION_BAR_HEIGHT;
            }

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            // Display.getSize exists only from API 13 (HONEYCOMB_MR2). Older devices use the
            // deprecated getHeight.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
                displayHeight = display.getHeight() - actionBarHeight;
            } else {
                display.getSize(size);
                displayHeight = size.y - actionBarHeight;
            }
        } else { // Fixed height for the layout preview
            // The layout editor preview has no real display, so a fixed 1000 px is used.
            displayHeight = DEFAULT_DISPLAY_HEIGHT;
        }
    }

    /**
     * Creates an instance of KeyBoardSensitiveLayout for use with Java code.
     * 
     * @param context
     *            Current context
     */
    public KeyboardSensitiveLayout(final Context context) {
        this(context, null);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        boolean visibleBefore = keyboardVisible;
        int layoutHeight = bottom - top;
        // Example: a 1920 px display with a 168 px action bar gives 1752. A 1000 px layout leaves
        // a gap of 752, which is over 100, so the keyboard counts as visible.
        keyboardVisible = (displayHeight - layoutHeight) > KEYBOARD_HEIGHT;

        // The listener fires only on a transition, not on every layout pass.
        if (visibleBefore != keyboardVisible) {
            if (listener != null) {
                listener.onVisibilityChanged(keyboardVisible);
            }
        }
    }

    @Override
    public boolean isKeyboardVisible() {
        return keyboardVisible;
    }

    @Override
    public void setKeyboardVisibilityChangedListener(KeyboardVisibilityChangedListener listener) {
        this.listener = listener;
    }
}

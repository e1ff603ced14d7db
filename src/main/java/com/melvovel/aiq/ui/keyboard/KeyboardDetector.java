package com.melvovel.aiq.ui.keyboard;

/**
 * This interface is used to detect if a software keyboard is shown on screen.
 */
public interface KeyboardDetector {
    /**
     * Method to see if the keyboard is visible.
     * 
     * @return True if keyboard is in view, false if not.
     */
    public boolean isKeyboardVisible();

    /**
     * Sets a listener to any keyboard events. Only one listener can be set, newer ones will overwrite any previous listeners.
     * 
     * @param listener
     *            Listener to be notified.
     */
    public void setKeyboardVisibilityChangedListener(KeyboardVisibilityChangedListener listener);

    /**
     * Listener for keyboard visibility changes.
     */
    public interface KeyboardVisibilityChangedListener {
        /**
         * Gets called if keyboard visibility changes. Only called if the visibility actually changes.
         * 
         * @param isVisible
         *            New visibility status.
         */
        void onVisibilityChanged(boolean isVisible);
    }
}

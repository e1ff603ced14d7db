package com.melvovel.aiq.ui.launchable;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * View-side surface driven by LaunchableUpdater: image, enabled state, click handling, title and a
 * download progress bar whose values come from 0 to 100.
 */
public interface LaunchableItem {
    /**
     * Set the enabled state of this item.
     *
     * @param enabled True if this item is enabled, false otherwise.
     */
    void setEnabled(boolean enabled);

    /**
     * Sets an image drawable to this item.
     *
     * @param drawable Image (as a Drawable) to be set.
     */
    void setImageDrawable(Drawable drawable);

    /**
     * Sets a drawable resource as the image of this item.
     *
     * @param resourceId The resource identifier of the drawable.
     */
    void setImageResource(int resourceId);

    /**
     * Register a callback to be invoked when this item is clicked.
     *
     * @param l The callback that will run
     */
    void setOnClickListener(View.OnClickListener l);

    /**
     * Sets the current progress to the specified value.
     *
     * @param progress The new progress
     */
    void setProgress(int progress);

    /**
     * Set the visibility state of the progress bar.
     *
     * @param visible Whether to set progress visible or not.
     */
    void setProgressVisible(boolean visible);

    /**
     * Set the title (name) of a launchable item
     *
     * @param title Item's title
     */
    void setTitle(String title);

}

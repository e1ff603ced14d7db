package com.melvovel.aiq.ui.launchable;

/**
 * Supplies drawable resource ids for launchables: per content type, and while downloading.
 */
public interface DefaultIconsProvider {
    /**
     * Provides a resource that describes the default icon for a given content type.
     *
     * @param contentType The content type provided by a Launchable.
     * @return The resource id for the resource to display.
     */
    int getDefaultIconResource(String contentType);

    /**
     * Provides a resource ID for the icon to use while file is being downloaded.
     *
     * @return The resource id for the resource to display.
     */
    int getLoadingIconResource();

}

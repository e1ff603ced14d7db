/*
 * A mutable holder for one launchable's row values, filled by LaunchableMetaDataFactory and turned
 * into cursor rows or Launchable objects.
 */
package com.melvovel.aiq.providers.launchables;

public final class LaunchableMetaData
{
    public long id;
    public String launchableId;
    public String name;
    public String contentType;
    public String contentPath;
    public String iconPath;
    public String message;
    public String solution;
    public boolean downloadStatus;
    public double downloadProgress;
    public boolean mockMode;

    public int sortOrder;
}

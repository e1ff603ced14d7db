/*
 * A ContentObserver that keeps one launchable's list item in step with its row in the launchables
 * provider. On each change, it queries that row by authority, id and solution. While
 * downloadStatus is not 1, it shows the loading icon and progress; once it is 1, it loads the icon
 * and installs a click handler. The isLoading and isFinished flags make each state's one-time UI
 * setup run at most once per updater. The decoded icon and the click listener are kept so that a
 * replacement item can receive them.
 */
package com.melvovel.aiq.ui.launchable;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.melvovel.aiq.providers.ProviderContracts;
import com.melvovel.aiq.utils.BitmapUtils;

import java.io.File;
import java.util.Map;

public final class LaunchableUpdater extends ContentObserver {
    private final static String TAG = LaunchableUpdater.class.getSimpleName();

    /**
     * Passed to BitmapUtils.decodeFile as both the width and the height bound.
     */
    private static final int IMAGE_MAX_SIZE = 120;

    private final Handler handler;
    private final String contentAuthority;
    private final Context context;
    private final DefaultIconsProvider defaultIconsProvider;
    private final boolean mockMode;

    private final String id;
    private final String name;
    private LaunchableItem item;
    private View.OnClickListener onClickListener;
    private boolean isFinished;
    private boolean isLoading;
    private BitmapDrawable icon;

    private final String solution;

    public LaunchableUpdater(Context context, Handler handler, DefaultIconsProvider defaultIconsProvider, String contentAuthority, String id, String name, boolean mockMode, LaunchableItem item, final String solution) {
        // With a non-null handler, ContentObserver delivers onChange on that handler's thread.
        super(handler);
        this.context = context;
        this.handler = handler;
        this.contentAuthority = contentAuthority;
        this.defaultIconsProvider = defaultIconsProvider;
        this.id = id;
        this.name = name;
        this.item = item;
        this.mockMode = mockMode;
        this.solution = solution;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Cursor cursor = null;
        try {
            // Only the first row is used; an empty result leaves the item unchanged.
            cursor = context.getContentResolver().query(ProviderContracts.Launchables.buildLaunchableUri(contentAuthority, id, solution), null, null, null, null);
            if (cursor != null && cursor.moveToNext()) {
                updateFromCursor(cursor);
            }
        } catch (Exception e) {
            // Missing columns (getColumnIndexOrThrow) and provider failures both end here, so the
            // item simply keeps its previous state.
            Log.e(TAG, "Exception while querying launchables. The provider may be unavailable", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Replays only a decoded bitmap icon and the stored listener; default icons, progress and
     * enabled state are not reapplied to the new item.
     */
    public void setLaunchableItem(LaunchableItem item) {
        this.item = item;
        if (icon != null) {
            item.setImageDrawable(icon);
        }
        if (onClickListener != null) {
            item.setOnClickListener(onClickListener);
        }
    }

    public void updateFromCursor(Cursor cursor) {
        // Only a status of exactly 1 counts as finished; any other value is treated as still
        // downloading.
        boolean isFinished = cursor.getInt(cursor.getColumnIndexOrThrow("downloadStatus")) == 1;
        if (isFinished) {
            setFinishedState(cursor);
        } else {
            setLoadingState();
            updateProgress(cursor);
        }
    }

    private void setLoadingState() {
        if (!isLoading) {
            isLoading = true;
            item.setImageResource(defaultIconsProvider.getLoadingIconResource());
            item.setEnabled(false);
            item.setProgressVisible(true);
        }
    }

    private void setFinishedState(Cursor cursor) {
        // A later change notification after completion does not decode the icon or rebuild the
        // listener again.
        if (!isFinished) {
            isFinished = true;
            String iconImagePath = cursor.getString(cursor.getColumnIndexOrThrow("icon"));
            String contentType = cursor.getString(cursor.getColumnIndexOrThrow("type"));
            String contentPath = cursor.getString(cursor.getColumnIndexOrThrow("url"));
            // This local value shadows the field, so the click handler uses the solution read from
            // the row.
            String solution = cursor.getString(cursor.getColumnIndexOrThrow("solution"));

            setImage(iconImagePath, contentType);
            setOnClickListener(contentType, contentPath, iconImagePath, solution);
            item.setProgressVisible(false);
        }
    }

    private void setImage(String imagePath, String contentType) {
        if (imagePath != null) {
            Bitmap bitmap = BitmapUtils.decodeFile(imagePath, IMAGE_MAX_SIZE, IMAGE_MAX_SIZE);
            if (bitmap != null) {
                icon = new BitmapDrawable(context.getResources(), bitmap);
                item.setImageDrawable(icon);
                // Only a decoded bitmap enables the item here; the default-icon path is enabled by
                // setOnClickListener, which runs next.
                item.setEnabled(true);
            } else {
                setDefaultImage(contentType);
            }
        } else {
            setDefaultImage(contentType);
        }
    }

    private void setDefaultImage(String contentType) {
        item.setImageResource(defaultIconsProvider.getDefaultIconResource(contentType));
    }

	/**
	 * Delegates with null arguments, so the content URI gets no query parameters.
	 */
	public void setOnClickListener(final String contentType, final String contentPath, final String iconImagePath, final String solution) {
        setOnClickListener(contentType, contentPath, iconImagePath, null, solution);
    }

    public void setOnClickListener(final String contentType, final String contentPath, final String iconImagePath, final Map<String, String> arguments, final String solution) {
        // contentType must not be null, because equals is called on it. Only the webapp and PDF
        // types get a new listener.
        if (contentType.equals("application/vnd.appear.webapp")) {
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The executor is built at click time from the captured values, and any
                        // exception it throws is shown in a dialog instead of propagating.
                        LaunchableExecutor executor = new LaunchableExecutor(context, id, name, contentType, contentPath, iconImagePath, mockMode, arguments, solution);
						executor.execute();
					} catch (Exception exception) {
						Log.e(TAG, "Caught an exception while starting launchable [id, url]: [" + id + ", "+ contentPath +"]", exception);
                        showDialog("Failed to start " + id + ".");
                    }
                }
            };
        } else if (contentType.equals("application/pdf")) {
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Opens the downloaded file through ACTION_VIEW with any app that handles PDF.
                    intent.setDataAndType(Uri.fromFile(new File(contentPath)), "application/pdf");
                    context.startActivity(intent);
                }
            };
        }

        // For any other content type, onClickListener keeps its earlier value, which is null on a
        // fresh updater, yet the item is still enabled.
        item.setOnClickListener(onClickListener);
        item.setEnabled(true);
    }

    private void showDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog cannot be dismissed by back or outside touch; only the OK button cancels it.
        builder.setMessage(message)
                .setCancelable(false)
                .setNeutralButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void updateProgress(final Cursor cursor) {
        // Progress is a fraction; for example, 0.437 × 100 = 43.7 rounds to 44. A value of 0 or
        // below leaves the bar unchanged.
        final double downloadProgress = cursor.getDouble(cursor.getColumnIndexOrThrow("progress"));
        if (downloadProgress > 0) {
            // The update is posted to the handler's thread, where the item's UI can be changed.
            handler.post(new Runnable() {
                public void run() {
                    item.setProgress((int) Math.round(downloadProgress * 100));
                }
            });
        }
    }
}

/*
 * Binds the rows of one page cursor to launchable button views inflated from
 * default_launchable_button. For each row, bindView reads id, name, message, mock and solution and
 * wraps the row's views in a LaunchableItemImpl. It then asks the shared LaunchableUpdaterCache
 * for that id's updater, which is handed the new item, and finally sets the title and notification
 * badge. The adapter starts with no cursor, and LaunchableListAdapter supplies one per page
 * through swapCursor.
 */
package com.melvovel.aiq.ui.phone;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvovel.aiq.R;
import com.melvovel.aiq.ui.launchable.LaunchableItem;
import com.melvovel.aiq.ui.launchable.LaunchableUpdater;
import com.melvovel.aiq.utils.StringUtils;

public final class LaunchableCursorAdapter extends ResourceCursorAdapter {
    /**
     * One cache is shared by the adapter of every page, so each id keeps a single updater across
     * pages and rebinds.
     */
    private final LaunchableUpdaterCache updaterCache;
    private static final String TAG = LaunchableCursorAdapter.class.getSimpleName();

    public LaunchableCursorAdapter(final Context context, final LaunchableUpdaterCache updaterCache) {
        // Starts with a null cursor. FLAG_REGISTER_CONTENT_OBSERVER makes the adapter observe
        // whichever cursor it is given later.
        super(context, R.layout.default_launchable_button, null, FLAG_REGISTER_CONTENT_OBSERVER);
        this.updaterCache = updaterCache;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        final String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
        final String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        final String message = cursor.getString(cursor.getColumnIndexOrThrow("message"));
        // mock is stored as a number, and any non-zero value means true.
        final boolean mock = cursor.getShort(cursor.getColumnIndexOrThrow("mock")) != 0;
        final String solution = cursor.getString(cursor.getColumnIndexOrThrow("solution"));

        // A new item wraps the recycled view on every bind. For an id already cached, the cache
        // reuses the updater and points it at this item, so the updater always drives the view
        // currently showing that row.
        final LaunchableItemImpl item = new LaunchableItemImpl(view);
        final LaunchableUpdater updater = updaterCache.create(id, name, mock, item, solution);
        updater.updateFromCursor(cursor);

        item.setTitle(name);
        item.setNotificationText(getNotification(message));
    }

    private String getNotification(String message) {
        // "0" becomes an empty string, which hides the badge, and counts above 99 become "..". For
        // example, "150" becomes "..", while "42" stays "42".
        if ("0".equals(message)) {
            // Maps to an empty message
            message = "";
        } else if (!StringUtils.isEmpty(message)) {
            int messageValue = Integer.valueOf(message);
            if (messageValue > 99) {
                message = "..";
            }
        }
        return message;
    }

    /**
     * Looks up its child views once from the row layout and forwards each LaunchableItem call to
     * the matching view.
     */
    private final class LaunchableItemImpl implements LaunchableItem {
        private LaunchableButton button;
        private ProgressBar progress;
        private TextView nameView;
        private TextView notificationView;
        private View notificationContainer;

        public LaunchableItemImpl(final View buttonParent) {
            button = (LaunchableButton) buttonParent.findViewById(R.id.launchable_button);
            progress = (ProgressBar) buttonParent.findViewById(R.id.launchable_progress);
            nameView = (TextView) buttonParent.findViewById(R.id.launchable_text);
            notificationView = (TextView) buttonParent.findViewById(R.id.launchable_notification_text);
            notificationContainer = buttonParent.findViewById(R.id.launchable_notification_container);
        }

        @Override
        public void setEnabled(final boolean enabled) {
            button.setEnabled(enabled);
        }

        @Override
        public void setImageDrawable(final Drawable drawable) {
            button.setImageDrawable(drawable);
        }

        @Override
        public void setImageResource(final int imageResource) {
            button.setImageResource(imageResource);
        }

        @Override
        public void setOnClickListener(final View.OnClickListener listener) {
            button.setOnClickListener(listener);
        }

        @Override
        public void setProgress(final int percent) {
            this.progress.setProgress(percent);
        }

        @Override
        public void setProgressVisible(final boolean visible) {
            // GONE rather than INVISIBLE, so a hidden bar takes no space.
            this.progress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        @Override
        public void setTitle(final String name) {
            // toUpperCase uses the default locale.
            this.nameView.setText(name.toUpperCase());
        }

        public void setNotificationText(final String message) {
            notificationView.setText(message);
            // The container is hidden whenever the text is empty, so a message of "0" shows no
            // badge.
            notificationContainer.setVisibility(StringUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        }
    }
}

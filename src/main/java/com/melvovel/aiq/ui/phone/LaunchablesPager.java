package com.melvovel.aiq.ui.phone;

import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.BaseColumns;
import android.util.DisplayMetrics;

import com.melvovel.aiq.providers.launchables.LaunchableCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps a {@link Cursor} from the content provider to one fragment per displayed
 * page. Launchables will continue to be ordered and the number of items on
 * each page depends on the screen density and orientation.
 *
 * The internal fragments are cursors holding copies of the launchables of one page.
 *
 */
public final class LaunchablesPager {
	private final int size;
	private final List<Cursor> fragments = new ArrayList<Cursor>();
	private final List<ItemsChangedListener> itemsChangedListeners = new ArrayList<ItemsChangedListener>();
	private static final String TAG = LaunchablesPager.class.getSimpleName();

	public static interface ItemsChangedListener {
		public void onItemsChanged(List<Cursor> pagerItems);
	}

	/**
	 * Page size by density: low, medium and high give 10 in landscape and 9 in portrait, xhigh and
	 * xxhigh give 12, 560 and xxxhigh give 20, and any other density gives 10 in landscape and 12
	 * in portrait.
	 */
	public LaunchablesPager(final int orientation, final int densityDpi) {

		switch (densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
		case DisplayMetrics.DENSITY_MEDIUM:
		case DisplayMetrics.DENSITY_HIGH:
			this.size = orientation == Configuration.ORIENTATION_LANDSCAPE ? 10 : 9;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
		case DisplayMetrics.DENSITY_XXHIGH:
			this.size = 12;
			break;
		case DisplayMetrics.DENSITY_560:
		case DisplayMetrics.DENSITY_XXXHIGH:
			this.size = 20;
			break;
		default:
			this.size = orientation == Configuration.ORIENTATION_LANDSCAPE ? 10 : 12;
		}
	}

	/**
	 * Update the pager using the current cursor.
	 *
	 */
	public void refreshFromCursor(final Cursor cursor) {

		// Closes the old page cursors and notifies listeners with an empty list before any
		// rebuild.
		clear();

		// A null cursor leaves the pager empty; listeners already heard that from clear().
		if (cursor != null) {
			final int count = cursor.getCount();

			// Rounds up: 25 rows at size 12 give 2 + 1 = 3 pages, and 24 rows give exactly 2.
			final int numberOfFragments = (count / size) + (count % size == 0 ? 0 : 1);

			final List<MatrixCursor> newFragments = new ArrayList<MatrixCursor>();
			for (int index = 0; index < numberOfFragments; index++) {
				newFragments.add(newCursor());
			}

			int cursorIndex = 0;
			int fragmentIndex = 0;
			while (cursorIndex < count) {
				// Assumes the cursor starts before its first row; rows already passed are skipped.
				cursor.moveToNext();
				// A new page starts every size rows: with size 9, rows 0–8 go to page 0 and rows
				// 9–17 to page 1.
				if (cursorIndex != 0 && cursorIndex % size == 0) {
					fragmentIndex++;
				}

				copyCursorValue(cursor, newFragments.get(fragmentIndex));
				cursorIndex++;
			}

			for (final MatrixCursor newFragment : newFragments) {
				fragments.add(newFragment);
			}

			invokeItemsChanged();
		}
	}

	/**
	 * Removes all registered fragments.
	 *
	 */
	public void clear() {
		for (final Cursor fragment : fragments) {
			fragment.close();
		}
		fragments.clear();
		invokeItemsChanged();
	}

	/**
	 * Adds a listener to be notified when the items change.
	 *
	 */
	public void addItemsChangedHandler(final ItemsChangedListener itemsChangedListener) {
		itemsChangedListeners.add(itemsChangedListener);
	}

	/**
	 * Invoke when the items change.
	 *
	 */
	private void invokeItemsChanged() {
		for (final ItemsChangedListener listener : itemsChangedListeners) {
			// Listeners get the live list, not a copy. Its cursors are closed and the list emptied
			// on the next clear().
			listener.onItemsChanged(fragments);
		}
	}

	private MatrixCursor newCursor() {
		return new LaunchableCursor();
	}

	private void copyCursorValue(final Cursor cursor, final MatrixCursor matrixCursor) {
		// The values are positional and must follow LaunchableCursor's column order.
		matrixCursor.addRow(new Object[] { cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)),
				cursor.getString(cursor.getColumnIndexOrThrow("id")),
				cursor.getString(cursor.getColumnIndexOrThrow("name")),
				cursor.getString(cursor.getColumnIndexOrThrow("type")),
				cursor.getString(cursor.getColumnIndexOrThrow("url")),
				cursor.getString(cursor.getColumnIndexOrThrow("icon")),
				cursor.getString(cursor.getColumnIndexOrThrow("message")),
				cursor.getInt(cursor.getColumnIndexOrThrow("downloadStatus")),
				cursor.getDouble(cursor.getColumnIndexOrThrow("progress")),
				cursor.getShort(cursor.getColumnIndexOrThrow("mock")),
				cursor.getString(cursor.getColumnIndexOrThrow("solution")) });
	}

}

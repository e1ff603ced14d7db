/*
 * Keeps the navigation bar's buttons in a sparse array keyed by button id and allows at most three
 * of them to be visible at once. addButton, deleteButton, updateButton and clean each change
 * numberOfVisibleButtons together with the array, so the counter matches the stored visible
 * buttons. Each successful change notifies the listener on the UI thread. Updates come from a JSON
 * object, and any key it lacks keeps the button's current value.
 */
package com.melvovel.aiq.ui.navbar;

import android.app.Activity;
import android.support.v4.util.SparseArrayCompat;
import android.util.Log;

import com.melvovel.aiq.utils.StringUtils;

import org.json.JSONObject;

/**
 * Manages the navigation bar buttons state
 * 
 */
public class NavigationBar {

	/**
	 * Called after any change to the button set. The listener must also be an Activity, because
	 * the notification is posted through runOnUiThread.
	 */
	public interface OnNavigationBarButtonsListener {
		public void navigationBarButtonsUpdated();
	}

	private static final String TAG = NavigationBar.class.getSimpleName();
	/**
	 * Limit on visible buttons; hidden buttons never count toward it.
	 */
	private final int MAX_VISIBLE_BUTTONS = 3;
	/**
	 * Number of stored buttons whose isVisible is true; every mutating method keeps it in step.
	 */
	private int numberOfVisibleButtons;
	private SparseArrayCompat<NavigationBarButton> buttons;
	private OnNavigationBarButtonsListener listener;

	public NavigationBar(OnNavigationBarButtonsListener listener) {
		buttons = new SparseArrayCompat<NavigationBarButton>();
		this.listener = listener;
	}

	public NavigationBarButton addButton(NavigationBarButton button) {
		// A hidden button is always accepted, and a visible one only while fewer than three
		// visible buttons are stored. For example, with 3 visible stored, adding a visible button
		// returns null, while adding a hidden one succeeds.
		if (!button.isVisible() || numberOfVisibleButtons < MAX_VISIBLE_BUTTONS) {
			Log.d(TAG, "Adding button [button]: [" + button + "]");
			buttons.append(button.getId(), button);

			if (button.isVisible()) {
				numberOfVisibleButtons++;
			}

			invokeOnNavigationBarButtonsListener();
		} else {
			Log.w(TAG, "Maximum number of visible buttons already reached");
			button = null; // Buttons are not added if the maximum number of visible buttons is reached
		}
		return button;
	}

	public boolean deleteButton(int buttonId) {
		NavigationBarButton button = buttons.get(buttonId);

		boolean deleted = false;

		// An unknown id returns false and sends no notification.
		if (button != null) {
			buttons.remove(buttonId);
			deleted = true;

			// Visibility is read from the removed button, so the counter drops only if that button
			// was counted.
			if (button.isVisible()) {
				numberOfVisibleButtons--;
			}
			
			invokeOnNavigationBarButtonsListener();
		}

		return deleted;
	}

	/**
	 * Returns the updated button, or null when the id is unknown or updateButtonProperties
	 * rejected the change; the listener fires only on success.
	 */
	public NavigationBarButton updateButton(int buttonId, JSONObject properties) {
		NavigationBarButton button = null;

		if (updateButtonProperties(buttons.get(buttonId), properties)) {
			invokeOnNavigationBarButtonsListener();
			button = buttons.get(buttonId);
		}

		return button;
	}

	public NavigationBarButton getButton(int buttonId) {
		return buttons.get(buttonId);
	}

	/**
	 * @return the buttons of the navigation bar, keyed by button id
	 */
	public SparseArrayCompat<NavigationBarButton> getButtons() {
		// Returns the live internal array. Because clean swaps in a new array, a reference taken
		// earlier keeps the old contents.
		return buttons;
	}

	public void clean() {
		buttons = new SparseArrayCompat<NavigationBarButton>();
		numberOfVisibleButtons = 0;
		invokeOnNavigationBarButtonsListener();
	}

	/**
	 * Applies all five fields and returns true, or changes nothing and returns false. Each optX
	 * call falls back to the button's current value, so a key absent from properties leaves that
	 * field unchanged.
	 */
	private boolean updateButtonProperties(NavigationBarButton button, JSONObject properties) {
		boolean updated = false;

		if (button != null) {
			boolean visible = properties.optBoolean(NavigationBarButton.FIELD_VISIBLE, button.isVisible());
			String imagePath = properties.optString(NavigationBarButton.FIELD_IMAGE, button.getImagePath());
			String absoluteImagePath = properties.optString(
					NavigationBarButton.FIELD_ABSOLUTE_IMAGE_PATH, button.getAbsoluteImagePath());
			String label = properties.optString(NavigationBarButton.FIELD_LABEL, button.getLabel());
			boolean active = properties.optBoolean(NavigationBarButton.FIELD_ACTIVE, button.isActive());

			// The counter is adjusted before the image check so the visibility limit is tested
			// first. For example, with count 3, a hidden button sent visible:true logs a warning
			// and returns false with nothing changed.
			if (button.isVisible()) {
				if (!visible) {
					numberOfVisibleButtons--;
				}
			} else if (visible) {
				if (numberOfVisibleButtons < MAX_VISIBLE_BUTTONS) {
					numberOfVisibleButtons++;
				} else {
					Log.w(TAG, "Maximum number of visible buttons already reached");
					return updated;
				}
			}

			if (StringUtils.isEmpty(imagePath)) {
				Log.w(TAG, "Trying to set the image path to empty string");
				// The button keeps its visibility, so the count changed above goes back.
				if (visible != button.isVisible()) {
					numberOfVisibleButtons += visible ? -1 : 1;
				}
			} else {
				button.setVisible(visible);
				button.setImagePath(imagePath);
				button.setAbsoluteImagePath(absoluteImagePath);
				button.setLabel(label);
				button.setActive(active);

				updated = true;
			}
		}

		return updated;
	}

	/**
	 * A listener that is not an Activity throws ClassCastException here. The callback runs on the
	 * UI thread, so a caller on another thread can return before the listener runs.
	 */
	private void invokeOnNavigationBarButtonsListener() {
		if (listener != null) {
			((Activity) listener).runOnUiThread(new Runnable() {

				@Override
				public void run() {
					listener.navigationBarButtonsUpdated();
				}
			});
		}
	}
}

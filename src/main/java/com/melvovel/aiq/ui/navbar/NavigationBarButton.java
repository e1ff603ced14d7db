/*
 * Holds the state of one navigation bar button: its id, two image paths, label, enabled and
 * visible flags, and an onClick string. A button is built from a JSON object and turned back into
 * one by getButtonAsJson. The FIELD_ constants are the JSON keys used here and by NavigationBar
 * when it applies updates. The id comes from the JSON or, when absent, from a process-wide
 * counter, and equality compares ids only.
 */
package com.melvovel.aiq.ui.navbar;

import android.util.Log;

import com.melvovel.aiq.utils.StringUtils;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represent the state of a single navigation bar button
 * 
 */
public class NavigationBarButton {

	public static final String FIELD_LABEL = "label";
	public static final String FIELD_VISIBLE = "visible";
	/**
	 * The active flag is read and written under the JSON key "enabled".
	 */
	public static final String FIELD_ACTIVE = "enabled";
	public static final String FIELD_IMAGE = "image";
	public static final String FIELD_ABSOLUTE_IMAGE_PATH = "absoluteImagePath";
	public static final String FIELD_ID = "id";
	public static final String FIELD_ONCLICK = "onClick";
	private static final String TAG = NavigationBarButton.class.getSimpleName();
	/**
	 * Shared by all instances. addAndGet makes the first generated id 1 and gives each thread a
	 * distinct value.
	 */
	private static AtomicInteger idGenerator = new AtomicInteger();
	private static final int DELTA = 1;
	private int id;
	private String imagePath;
	private String absoluteImagePath;
	private String label;
	private boolean active;
	private boolean visible;
	private String onClick;

	public NavigationBarButton(JSONObject buttonData) {
		// An id present in the JSON is used as given; only buttons without one draw from the
		// counter.
		if (buttonData.has(NavigationBarButton.FIELD_ID)) {
			try {
				id = buttonData.getInt(FIELD_ID);
			} catch (JSONException e) {
				// We know it has id, because we just checked
			}
		} else {
			id = idGenerator.addAndGet(DELTA);
		}

		// Both image keys are required. If either is missing the constructor returns here, leaving
		// label null and active and visible false.
		try {
			imagePath = buttonData.getString(FIELD_IMAGE);
			absoluteImagePath = buttonData.getString(FIELD_ABSOLUTE_IMAGE_PATH);
		} catch (JSONException e) {
			Log.w(TAG, "Trying to create button without an image [message]: [" + e.getMessage() + "]");
			return;
		}

		// Optional keys default to an empty label and an enabled, visible button.
		label = buttonData.optString(FIELD_LABEL, "");
		active = buttonData.optBoolean(FIELD_ACTIVE, true);
		visible = buttonData.optBoolean(FIELD_VISIBLE, true);
	}

	public int getId() {
		return id;
	}
	
	public void setAbsoluteImagePath(String absoluteImagePath) {
		this.absoluteImagePath = absoluteImagePath;
	}

	public String getAbsoluteImagePath() {
		return absoluteImagePath;
	}

	public String getImagePath() {
		return imagePath;
	}

	/**
	 * A value that StringUtils.isEmpty accepts is ignored, so the path keeps its last value.
	 */
	public void setImagePath(String imagePath) {
		if (!StringUtils.isEmpty(imagePath)) {
			this.imagePath = imagePath;
		}
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public String getOnClick() {
		return onClick;
	}

	public void setOnClick(String onClick) {
		this.onClick = onClick;
	}

	/**
	 * Writes id, image, enabled, visible, and label only when it is non-empty; absoluteImagePath
	 * and onClick are not included. On a JSONException it returns the object with whatever keys
	 * were put before the failure.
	 */
	public JSONObject getButtonAsJson() {
		JSONObject buttonAsJson = new JSONObject();

		try {
			buttonAsJson.put(FIELD_ID, id);
			buttonAsJson.put(FIELD_IMAGE, imagePath);

			if (!StringUtils.isEmpty(label)) {
				buttonAsJson.put(FIELD_LABEL, label);
			}

			buttonAsJson.put(FIELD_ACTIVE, active);
			buttonAsJson.put(FIELD_VISIBLE, visible);
		} catch (JSONException e) {
			Log.w(TAG, "Could not create JSONObject from button [exception]: [" + e + "]");
			return buttonAsJson;
		}

		return buttonAsJson;
	}

	@Override
	public boolean equals(Object o) {
		// Any other type yields false. The overload below compares ids only, so two buttons with
		// the same id but different labels are equal.
		return o instanceof NavigationBarButton && equals((NavigationBarButton) o);
	}

	public boolean equals(NavigationBarButton button) {
		return id == button.id;
	}

	@Override
	public String toString() {
		return "[ID: " + id + ", Image: " + imagePath + ", Label: " + label + ", Visible: " + visible + ", Enabled: "
				+ active + ", OnClick index: " + onClick;
	}
}

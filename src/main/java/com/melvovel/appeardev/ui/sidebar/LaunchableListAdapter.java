package com.melvovel.appeardev.ui.sidebar;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvovel.aiq.ui.launchable.LaunchableUpdater;
import com.melvovel.aiq.ui.launchable.LaunchableUpdaterFactory;
import com.melvovel.aiq.utils.StringUtils;
import com.dmatics.kompis.R;

import java.util.HashMap;

/** This class defines the list adapter for the launchables in the List view in sidebar */
public final class LaunchableListAdapter extends ResourceCursorAdapter {

  /**
   * Keyed by launchable id. Each rebind of a row replaces that id's listener.
   */
  private final HashMap<String, View.OnClickListener> clickListeners = new HashMap<>();
  private final LaunchableUpdaterFactory updaterFactory;
  private String currentAppId;

  /**
   * Class that keeps track of all click listeners that are associated with all lists item. They are
   * identified using their launchable id.
   */
  public final class ItemOnClickRegistrar {
    private final String id;

    /**
     * Creates a new instance of the class.
     *
     * @param id is the unique identifying value of the launchable item
     */
    private ItemOnClickRegistrar(String id) {
      this.id = id;
    }

    /**
     * Registers a click listener for a list item.
     *
     * @param listener - the instance to the click listener
     */
    public void register(View.OnClickListener listener) {
      clickListeners.put(id, listener);
    }
  }

  public LaunchableListAdapter(
      Context context,
      LaunchableUpdaterFactory updaterFactory) {
    // Starts with no cursor and flags 0. The loader callbacks supply and swap cursors, so no
    // auto-requery or observer is registered here.
    super(context, R.layout.launchable_list_item, null, 0);
    this.updaterFactory = updaterFactory;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    // get all data from the cursor
    String id = cursor.getString(cursor.getColumnIndexOrThrow("id"));
    String title = cursor.getString(cursor.getColumnIndexOrThrow("name"));
    String notifications = cursor.getString(cursor.getColumnIndexOrThrow("message"));
    // Any non-zero mock value marks a mockup.
    boolean isMockup = cursor.getShort(cursor.getColumnIndexOrThrow("mock")) != 0;
    String solution = cursor.getString(cursor.getColumnIndexOrThrow("solution"));

    TextView titleText = view.findViewById(R.id.launchable_text);
    titleText.setText(title.toUpperCase());

    // update the views in the ui

    ProgressBar mainProgressBar = view.findViewById(R.id.launchable_progress);
    ImageView arrowImage = view.findViewById(R.id.launchable_arrow);
    ImageView iconImage = view.findViewById(R.id.launchable_icon);
    // onItemClicked reads this tag to find the row's listener, so it must match the registrar id.
    iconImage.setTag(id); /* tags the location as a specific launchable. Using id */

    // A new updater and item are built on every bind, since list rows are recycled between
    // launchables.
    LaunchableUpdater updater =
        updaterFactory.create(
            id,
            title,
            isMockup,
            new LaunchableItemImpl(
                iconImage,
                arrowImage,
                mainProgressBar,
                new ItemOnClickRegistrar(id)),
            solution);
    updater.updateFromCursor(cursor);

    notifications = getNotification(notifications);
    TextView notificationView = view.findViewById(R.id.launchable_notification_text);
    notificationView.setText(notifications);
    View notificationArea = view.findViewById(R.id.launchable_notification_container);
    notificationArea.setVisibility(
        StringUtils.isEmpty(notifications) ? View.GONE : View.VISIBLE);

    // Highlights the row of the current app. A null currentAppId highlights none.
    if (currentAppId != null && currentAppId.equals(id)) {
      view.setBackgroundResource(R.drawable.sidebar_button_selected);
    } else {
      view.setBackgroundResource(R.drawable.sidebar_button_background);
    }
  }

  public void onItemClicked(View clickedView) {
    View iconView = clickedView.findViewById(R.id.launchable_icon);
    if (iconView != null) {
      String appId = String.valueOf(iconView.getTag());
      View.OnClickListener listener = clickListeners.get(appId);
      if (listener != null) {
        // Marked as current before the listener runs, and only for rows with a registered
        // listener.
        setCurrentApplication(appId);

        listener.onClick(clickedView);
      }
    }
  }

  public void setCurrentApplication(String currentApp) {
    this.currentAppId = currentApp;
    // Rebinds all rows so the highlight moves. Passing null clears it.
    notifyDataSetChanged();
  }

  private String getNotification(String message) {
    /** If no messages are available, notificaitons are turned of */
    if (message.equals("0")){
      return "";
    }
    /** If the number of messages goes over 99, use instead .., if messages are empty leave empty */
    else if (!StringUtils.isEmpty(message)) {
      // Counts above 99 show as "..": "120" gives "..", while "5" stays "5". "0" becomes empty,
      // which hides the notification area.
      if (Integer.valueOf(message) > 99) return "..";
    }

    return message;
  }
}

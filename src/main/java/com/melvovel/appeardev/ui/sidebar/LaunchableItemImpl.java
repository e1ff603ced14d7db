package com.melvovel.appeardev.ui.sidebar;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.melvovel.aiq.ui.launchable.LaunchableItem;

/** This class defines the methods that an updater should be able to control */
public final class LaunchableItemImpl implements LaunchableItem {

  private final ProgressBar progress;
  private final ImageView iconImage;
  private final ImageView arrowImage;

  private final LaunchableListAdapter.ItemOnClickRegistrar onClickRegistrar;

  /**
   * Initializes a new instance of the launchable item.
   *
   * @param iconImage - the instance to the icon image
   * @param arrowImage - the instance to arrow, used to indicate if the sidebar item is clickable.
   * @param progress - the instance to the main progression bar
   * @param onClickRegistrar - the instance to the click listener.
   */
  public LaunchableItemImpl(
      ImageView iconImage,
      ImageView arrowImage,
      ProgressBar progress,
      LaunchableListAdapter.ItemOnClickRegistrar onClickRegistrar) {
    this.arrowImage = arrowImage;
    this.iconImage = iconImage;
    this.progress = progress;
    this.onClickRegistrar = onClickRegistrar;
  }

  /**
   * The adapter sets the title text itself in bindView, so the updater's title is ignored.
   */
  @Override
  public void setTitle(String title) {
    /* nothing to do */
  }

  @Override
  public void setImageResource(int resource) {
    iconImage.setImageResource(resource);
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    iconImage.setImageDrawable(drawable);
  }

  @Override
  public void setEnabled(boolean arrowFlag) {
    // The flag only toggles the arrow. INVISIBLE keeps its space, so the row layout does not
    // shift.
    arrowImage.setVisibility(arrowFlag ? View.VISIBLE : View.INVISIBLE);
  }

  @Override
  public void setProgress(int progressValue) {
    progress.setProgress(progressValue);
  }

  @Override
  public void setProgressVisible(boolean progressVisible) {
    // GONE frees the bar's space when hidden.
    progress.setVisibility(progressVisible ? View.VISIBLE : View.GONE);
  }

  @Override
  public void setOnClickListener(View.OnClickListener onClickListener) {
    // The listener is not set on a view. It is stored under the launchable id and run by the
    // adapter when that row is clicked.
    onClickRegistrar.register(onClickListener);
  }
}

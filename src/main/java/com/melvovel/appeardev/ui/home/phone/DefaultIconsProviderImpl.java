/*
 * Gives launchable tiles their drawables: a loading icon, a PDF icon for "application/pdf" and a
 * generic icon for any other or null MIME type.
 */
package com.melvovel.appeardev.ui.home.phone;

import com.melvovel.aiq.ui.launchable.DefaultIconsProvider;
import com.dmatics.kompis.R;

public final class DefaultIconsProviderImpl implements DefaultIconsProvider {

  @Override
  public int getLoadingIconResource() {
    return R.drawable.icon_app_loading;
  }

  @Override
  public int getDefaultIconResource(String mimeType) {
    return "application/pdf".equals(mimeType) ? R.drawable.icon_document_pdf : R.drawable.icon_app_default;
  }

}

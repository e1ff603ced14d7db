package com.melvovel.appeardev.ui.sidebar;

import com.melvovel.aiq.ui.launchable.DefaultIconsProvider;
import com.dmatics.kompis.R;

/** Implementation of a default icon provider. Returns the default icons used by the kompis app */
public final class DefaultIconsProviderImpl implements DefaultIconsProvider {

    @Override
    public int getLoadingIconResource() {
        return R.drawable.icon_app_loading;
    }

    @Override
    public int getDefaultIconResource(String type) {

        // Default icon used. The kompis app doesn't display any differences between different types,
        // except PDFs.
        switch (type) {
            // type must not be null, since a switch on a null String throws NullPointerException.
            // Web apps and any unknown type share the default icon; only PDFs differ.
            case "application/vnd.appear.webapp":
            default:
                return R.drawable.icon_app_default;

            case "application/pdf":
                return R.drawable.icon_document_pdf;
        }
    }
}

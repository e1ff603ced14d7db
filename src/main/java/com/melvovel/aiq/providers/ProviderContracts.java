package com.melvovel.aiq.providers;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import com.melvovel.aiq.utils.StringUtils;

/**
 * Contracts for AIQ content providers.
 */
public final class ProviderContracts {

    /**
     * Column names related to JSON documents.
     */
    public interface DocumentColumns extends BaseColumns {
        /**
         * Column name for document id.
         */
        String ID = "id";

        /**
         * Column name for document data.
         */
        String DATA = "data";

        /**
         * Column name for document revision.
         */
        String REVISION = "rev";

        /**
         * Column name for document type.
         */
        String CONTENT_TYPE = "type";

        /**
         * Column name for document identifier of its {@link com.melvovel.aiq.protocol.Launchable
         * Launchable}.
         */
        String LAUNCHABLE = "launchable";

        /**
         * Column name for document solution.
         */
        String SOLUTION = "solution";
    }

    public static final class Documents {
        public static final String PATH = "documents";

        /**
         * The directory and item types share one subtype and differ only in the dir/item base
         * type.
         */
        public static final String CONTENT_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.appear.document";

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.appear.document";

        public static Uri getContentUri(String authority) {
            return ProviderContracts.buildContentUri(authority, PATH);
        }

        public static Uri buildDocumentUri(String authority, String id, String solution) {
            return getContentUri(authority).buildUpon().appendPath(solution).appendPath(id).build();
        }
    }

    /**
     * Column names related to context data.
     */
    public interface ContextColumns extends BaseColumns {
        /**
         * Column name for context entry name.
         */
        String NAME = "name";

        /**
         * Column name for context entry value.
         */
        String VALUE = "value";
    }

    /**
     * Column names related to launchable data.
     */
    public interface LaunchableColumns extends BaseColumns {
        /**
         * Column name for launchable identifier.
         */
        String ID = "id";

        /**
         * Column name for launchable name.
         */
        String NAME = "name";

        /**
         * Column name for launchable type.
         */
        String CONTENT_TYPE = "type";

        /**
         * Column name for launchable solution.
         */
        String SOLUTION = "solution";

        /**
         * Column name for launchable content URL.
         */
        String CONTENT_PATH = "url";

        /**
         * Column name for launchable icon URL.
         */
        String ICON_PATH = "icon";

        /**
         * Column name for launchable notification text.
         */
        String NOTIFICATION_MESSAGE = "message";

        /**
         * Column name for launchable download status.
         */
        String DOWNLOAD_STATUS = "downloadStatus";

        /**
         * Column name for launchable download progress.
         */
        String DOWNLOAD_PROGRESS = "progress";

        /**
         * Column name for launchable mock mode.
         */
        String MOCK_MODE = "mock";
    }

    public static final class Launchables {
        public static final String CONTENT_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.appear.launchable";

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.appear.launchable";

        public static final String PATH = "launchables";

        public static final String PROGRESS_PATH = "progress";

        /**
         * Adds the ".launchables" suffix. getContentUri and the other builders use the authority
         * exactly as they are given it.
         */
        public static String getContentAuthority(String authority) {
            return authority + ".launchables";
        }

        public static Uri getContentUri(String authority) {
            return ProviderContracts.buildContentUri(authority, PATH);
        }

        public static Uri buildLaunchableUri(String authority, String launchableId, String solution) {
            return getContentUri(authority).buildUpon().appendPath(solution)
                    .appendPath(launchableId).build();
        }

        public static Uri buildBaseProgressUri(String authority) {
            return ProviderContracts.buildBaseContentUri(authority).buildUpon().appendPath(PATH)
                    .appendPath(PROGRESS_PATH).build();
        }

        public static Uri buildProgressUri(String authority, String id, String solution) {
            return buildBaseProgressUri(authority).buildUpon().appendPath(solution).appendPath(id)
                    .build();
        }
    }

    public static final class Context {
        public static final String CONTENT_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.appear.context";

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.appear.context";

        /**
         * The ".context" suffix matches the authority ContextContentProvider registers its
         * patterns under.
         */
        public static String getContentAuthority(String authority) {
            return authority + ".context";
        }

        public static Uri getLocalContextUri(String authority) {
            return getLocalContextUri(authority, null);
        }

        public static Uri getLocalContextUri(String authority, String contextEntryName) {
            Uri result = ProviderContracts.buildContentUri(authority, "local");
            if (!StringUtils.isEmpty(contextEntryName)) {
                result = result.buildUpon().appendPath(contextEntryName).build();
            }
            return result;
        }

        public static Uri getGlobalContextUri(String authority) {
            return getGlobalContextUri(authority, null);
        }

        /**
         * Built the same way under the "global" path, which is the URI the context provider's sync
         * listener notifies.
         */
        public static Uri getGlobalContextUri(String authority, String contextEntryName) {
            Uri result = ProviderContracts.buildContentUri(authority, "global");
            if (!StringUtils.isEmpty(contextEntryName)) {
                result = result.buildUpon().appendPath(contextEntryName).build();
            }
            return result;
        }
    }

    /**
     * The private constructor prevents instances; all members are static.
     */
    private ProviderContracts() {}

    public static Uri buildBaseContentUri(String authority) {
        // Only scheme and authority are present; the builders below append path segments to this
        // base.
        return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + authority);
    }

    /**
     * The path is appended as a single encoded segment.
     */
    public static Uri buildContentUri(String authority, String path) {
        return buildBaseContentUri(authority).buildUpon().appendPath(path).build();
    }
}

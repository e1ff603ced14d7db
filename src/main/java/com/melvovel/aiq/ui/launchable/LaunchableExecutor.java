package com.melvovel.aiq.ui.launchable;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.melvovel.aiq.notifications.AiqNotificationManager;
import com.melvovel.aiq.protocol.Launchable;

import java.io.File;
import java.util.Map;

/**
 * This class is used to initialize and execute launchables, i.e. to start the activity viewing the launchable's content.
 */
public class LaunchableExecutor {

    private final static String TAG = LaunchableExecutor.class.getSimpleName();

    private Context context;
    private String id;
    private String name;
    private String contentPath;
    private String iconImagePath;
    private String contentType;
    private boolean mockMode;
    private String solution;
    private Map<String, String> arguments;


    /**
     * Constructor.
     *
     * @param context       Context (i.e. reference to some activity).
     * @param id            Launchable's id.
     * @param name          Launchable's human readable name.
     * @param contentType   Type of the content being launched.
     * @param contentPath   Path to the content (file that is being opened).
     * @param iconImagePath Path to the icons' image (might be null)
     * @param mockMode      If the client is in mock mode or not.
     */
    public LaunchableExecutor(Context context, String id, String name, String contentType, String contentPath, String iconImagePath, boolean mockMode, String solution) {
        this.context = context;
        this.id = id;
        this.name = name;
        this.contentType = contentType;
        this.contentPath = contentPath;
        this.iconImagePath = iconImagePath;
        this.mockMode = mockMode;
        this.solution = solution;
    }

    /**
     * Constructor.
     *
     * @param context       Context (i.e. reference to some activity).
     * @param id            Launchable's id.
     * @param name          Launchable's human readable name.
     * @param contentType   Type of the content being launched.
     * @param contentPath   Path to the content (file that is being opened).
     * @param iconImagePath Path to the icons' image (might be null)
     * @param mockMode      If the client is in mock mode or not.
     * @param arguments     Query parameters added to the content URI.
     */
    public LaunchableExecutor(Context context, String id, String name, String contentType, String contentPath, String iconImagePath, boolean mockMode, Map<String, String> arguments, String solution) {
        // The arguments are set after chaining, so they are the only difference from the shorter
        // constructor.
        this(context, id, name, contentType, contentPath, iconImagePath, mockMode, solution);

        this.arguments = arguments;
    }

    /**
     * Constructor.
     *
     * @param context       Context (i.e. reference to some activity).
     * @param launchable    Launchable to be launched.
     * @param arguments     Query parameters added to the content URI.
     */
    public LaunchableExecutor(Context context, Launchable launchable, Map<String, String> arguments) {
        // This constructor does not chain; every field is copied from the launchable here. A new
        // field must be added to both paths.
        this.arguments = arguments;

        this.context = context;
        this.id = launchable.getId();
        this.name = launchable.getName();
        this.contentType = launchable.getContentType();
        this.contentPath = launchable.getContentPath();
        this.iconImagePath = launchable.getIconPath();
        this.mockMode = launchable.isMockMode();
        this.solution = launchable.getSolution();
    }

    /**
     * The notification for this launchable id is cancelled only after startActivity returns. If
     * the start throws, the notification stays.
     */
    public void execute() throws Exception {
        Log.d(TAG, "Starting launchable [name]: [" + name + "]");

        context.startActivity(getIntent());
        AiqNotificationManager.getInstance().cancelById(id);
    }

    public Intent getIntent() {
        final Intent intent;
        // With no content path, the result is a bare intent with no action, data or extras.
        if (contentPath == null) {
            intent = new Intent();
        } else {
            Uri path = Uri.fromFile(new File(contentPath));

            if (arguments != null) {
                // Add launch parameters
                for (Map.Entry<String, String> parameter : arguments.entrySet()) {
                    Uri.Builder builder = path.buildUpon();
                    builder.appendQueryParameter(parameter.getKey(), parameter.getValue());
                    path = builder.build();
                }
            }


            // The action is this package's CONTENT_AUTHORITY string plus ".VIEW", resolved by name
            // at call time. A missing resource throws Resources.NotFoundException.
            intent = new Intent(context.getString(context.getResources().getIdentifier(
                    "CONTENT_AUTHORITY", "string", context.getPackageName())) + ".VIEW");
            // setDataAndType sets the URI and MIME type together. Setting them separately would
            // clear the other value.
            intent.setDataAndType(path, contentType);

            // Add extra attributes
            intent.putExtra("applicationId", id);
            intent.putExtra("icon", iconImagePath);
            intent.putExtra("title", name);
            intent.putExtra("mock", mockMode);
            intent.putExtra("solution", solution);
        }
        return intent;

    }
}

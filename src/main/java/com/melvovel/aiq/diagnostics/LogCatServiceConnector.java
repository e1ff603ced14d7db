/*
 * Process-wide singleton that starts and stops LogCatService and builds error reports from its
 * output. `start` stores the context and starts the service; `stop` and both `sendEmail` overloads
 * do nothing until `start` has run, and all of them share the stored context and the `isStarted`
 * flag. A report is sent asynchronously: `sendEmail` binds to the running service, and the
 * connection callback gets the log file, writes the context documents to JSON, copies the active
 * account's database, mails all three with device details and then unbinds.
 */
package com.melvovel.aiq.diagnostics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.melvovel.aiq.authentication.AiqAccountManager;
import com.melvovel.aiq.context.BackendContextDocument;
import com.melvovel.aiq.context.ClientContextDocument;
import com.melvovel.aiq.protocol.AiqAccount;
import com.melvovel.aiq.store.DocumentStore;
import com.melvovel.aiq.store.DocumentStoreManager;
import com.melvovel.aiq.store.StoreException;
import com.melvovel.aiq.utils.DateTimeUtils;
import com.melvovel.aiq.utils.IOUtils;
import com.melvovel.aiq.utils.Mail;
import com.melvovel.aiq.utils.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to control the diagnostics functionality.
 */
public final class LogCatServiceConnector {

    /**
     * Names of files inside the private diagnostics directory; each report rewrites both, and
     * `stop` deletes both.
     */
    public static final String CONTEXT_FILE = "context.json";
    public static final String DB_FILE = "account.db";
    private static final String TAG = LogCatServiceConnector.class.getSimpleName();

    /**
     * Created eagerly in the static initializer, so `getInstance` never returns null.
     */
    private static LogCatServiceConnector instance;

    static {
        instance = new LogCatServiceConnector();
    }

    /**
     * Get the singleton instance of this class.
     * 
     * @return The instance
     */
    public static LogCatServiceConnector getInstance() {
        return instance;
    }

    /**
     * Set only by `start` and cleared only by `stop`; it guards against starting the service twice
     * and gates every other public method.
     */
    private boolean isStarted;
    private Context context;

    /**
     * Start the {@link LogCatService} with given <code>context</code>.
     */
    public void start(Context context) {
        // The context is replaced on every call, even when the service is already running, so
        // later binds and file paths use the most recent context.
        this.context = context;
        if (!isStarted) {
            final Intent intent = new Intent(context, LogCatService.class);
            // `startService` returns null when the service cannot be found; the flag is still set,
            // so a later `stop` will still try to stop it.
            if (context.startService(intent) == null) {
                Log.e(TAG, "Failed to start logcat service.");
            }
            isStarted = true;
        }
    }

    /**
     * Stop the {@link LogCatService} and remove all the diagnostics files from the storage.
     */
    public void stop() {
        // Calling `stop` before `start` is a no-op, so `context` is never read while still null.
        if (isStarted) {
            final Intent intent = new Intent(context, LogCatService.class);
            if (!context.stopService(intent)) {
                Log.e(TAG, "Failed to stop logcat service.");
            }
            isStarted = false;
            // The log file is not removed here, since the service deletes it on its next start.
            File contextFile = new File(this.context.getDir(LogCatService.DIAGNOSTICS_DIRECTORY, Context.MODE_PRIVATE), CONTEXT_FILE);
            contextFile.delete();
            
            File db = new File(this.context.getDir(LogCatService.DIAGNOSTICS_DIRECTORY, Context.MODE_PRIVATE), DB_FILE);
            db.delete();
        }
    }

    /**
     * Send an email to the defined <code>recipient</code>. The email's body will contain user's description of the error.
     * The email will have attachments:
     * <ul>
     * <li> Current log messages
     * <li> Current context document
     * <li> Current database file
     * </ul>
     * 
     * @param recipient
     *            Email address where email is sent to.
     * @param message
     *            User's description of the error.
     */
    public void sendEmail(String recipient, String message) {
        // Flags of 0 omit auto-create, so the bind only connects to the service that `start`
        // already launched. The mail is sent later, in `onServiceConnected`.
        if (isStarted) {
            SendEmailServiceConnection serviceConnection = new SendEmailServiceConnection(recipient, message);
            Intent intent = new Intent(context, LogCatService.class);
            if (!context.bindService(intent, serviceConnection, 0)) {
                Log.e(TAG, "Failed to bind to logcat service. Can't send e-mail");
            }
        }
    }

    /**
     * Send an email to the defined <code>recipient</code>. The email will have attachments:
     * <ul>
     * <li> Current log messages
     * <li> Current context document
     * <li> Current database file
     * </ul>
     * 
     * @param recipient
     *            Email address where email is sent to.
     */
    public void sendEmail(String recipient) {
        if (isStarted) {
            // Same flow as the two-argument overload, with an empty description passed in its
            // place.
            SendEmailServiceConnection serviceConnection = new SendEmailServiceConnection(recipient, "");
            Intent intent = new Intent(context, LogCatService.class);
            if (!context.bindService(intent, serviceConnection, 0)) {
                Log.e(TAG, "Failed to bind to logcat service. Can't send e-mail.");
            }
        }
    }

    /**
     * Single-use connection holding one report's recipient and description; it unbinds itself once
     * the report has been handled.
     */
    private final class SendEmailServiceConnection implements ServiceConnection {

        private String recipient;
        private String message;

        public SendEmailServiceConnection(String recipient, String message) {
            this.recipient = recipient;
            this.message = message;
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The cast holds because `LogCatService.onBind` always returns its `InternalBinder`,
            // and the binding is in the same process.
            final LogCatService logCatService = ((LogCatService.InternalBinder) service).getLogCatService();
            sendEmail(logCatService.getLogFile(), recipient, message);
            // Runs after `sendEmail` returns, so the binding is released once per report whether
            // sending succeeded or not.
            context.unbindService(this);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
        }

        /**
         * The body is built in this order: fixed header, optional user description, device and
         * package details, then a generation timestamp.
         */
        private void sendEmail(File logFile, String recipient, String message) {
            StringBuilder body = new StringBuilder();
            body.append("This is a generated error report with logs and the user's context information\n\n");
            if (!StringUtils.isEmpty(message)) {
                body.append("User's description of error:\n");
                body.append(message);
                body.append("\n\n");
            }
            body.append(getDeviceAndPackageInformation());
            body.append("This email was generated on ").append(DateTimeUtils.now().toString()).append(".\n");
            Mail mail = new Mail(context, "support@mail.example", "YOUR_MAIL_PASSWORD");
            mail.setTo(new String[] { recipient });
            mail.setFrom("support@mail.example");
            mail.setSubject(getApplicationName() + " error report");
            mail.setBody(body.toString());
            // Each attachment file is regenerated at this moment. Any exception while attaching or
            // sending is logged and the report is dropped.
            try {
                mail.addAttachment(getContextAsFile().getPath());
                mail.addAttachment(logFile.getPath());
                mail.addAttachment(getDatabaseFile().getPath());
                mail.send();
            } catch (Exception e) {
                Log.e(TAG, "Could not send email", e);
            }
        }

        /**
         * Looks up this application's own label and uses it in the mail subject.
         */
        private String getApplicationName() {
            final PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = null;
            try {
                applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            } catch (final PackageManager.NameNotFoundException e) {
                Log.w(TAG, "Can't get the package name");
            }
            return packageManager.getApplicationLabel(applicationInfo).toString();
        }

        /**
         * Rebuilds the context file as a JSON array holding up to two objects, backend context
         * first and then client context, skipping either one when it is null. When an error is
         * caught, the path is still returned, so the file may be missing or partly written.
         */
        private File getContextAsFile() {
            File contextFile = new File(context.getDir(LogCatService.DIAGNOSTICS_DIRECTORY, Context.MODE_PRIVATE), CONTEXT_FILE);
            JSONArray jsonArray = new JSONArray();

            if (contextFile.exists()) {
                contextFile.delete();
            }

            try {
                FileOutputStream fos = new FileOutputStream(contextFile);
                DocumentStore documentStore = DocumentStoreManager.getInstance().getSharedDocumentStore(context);
                BackendContextDocument backendContextDocument = new BackendContextDocument(documentStore);
                JSONObject backendContext = backendContextDocument.getRawDocument();
                if (backendContext != null) {
                    jsonArray.put(backendContext);
                }
                ClientContextDocument clientContextDocument = new ClientContextDocument(documentStore);
                JSONObject clientContext = clientContextDocument.getRawDocument();
                if (clientContext != null) {
                    jsonArray.put(clientContext);
                }
                // `toString(4)` indents with four spaces. `getBytes()` uses the platform default
                // charset.
                fos.write(jsonArray.toString(4).getBytes());
                fos.close();
            } catch (FileNotFoundException e) {
                Log.w(TAG, "Could not create the context file");
            } catch (StoreException e) {
                Log.w(TAG, "Can't get the context documents");
            } catch (JSONException e) {
                Log.w(TAG, "Could not create String from context documents");
            } catch (IOException e) {
                Log.w(TAG, "Could not write to context file");
            }

            return contextFile;
        }

        /**
         * The account database is named "AIQ_" followed by the active account's hash code. It is
         * copied into the diagnostics directory so the attachment is a snapshot. The copy's path
         * is returned even when copying fails.
         */
        private File getDatabaseFile() {
            File accountDatabaseFile = null;
            AiqAccount activeAccount = AiqAccountManager.getInstance().getAccount();
            if (activeAccount != null) {
                accountDatabaseFile = context.getDatabasePath("AIQ_" + activeAccount.getHashCode());
            }
            File diagnosticsDatabaseFile = new File(
                    context.getDir(LogCatService.DIAGNOSTICS_DIRECTORY, Context.MODE_PRIVATE), DB_FILE);
            if (diagnosticsDatabaseFile.exists()) {
                diagnosticsDatabaseFile.delete();
            }
            try {
                IOUtils.copy(accountDatabaseFile, diagnosticsDatabaseFile);
            } catch (IOException e) {
                Log.w(TAG, "Could not copy the database file");
            }
            return diagnosticsDatabaseFile;
        }

        /**
         * The version line ends with a blank line. If the package lookup fails, that line and the
         * blank line are both left out, and the timestamp line follows directly.
         */
        private String getDeviceAndPackageInformation() {
            final StringBuilder buffer = new StringBuilder();
            buffer.append("Device: ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append("\n");
            buffer.append("Package name: ").append(context.getPackageName()).append("\n");
            try {
                final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                buffer.append("Version code: ").append(packageInfo.versionCode).append("\n\n");
            } catch (final PackageManager.NameNotFoundException e) {
                Log.w(TAG, "Could not get the versionCode from the package manager");
            }
            return buffer.toString();
        }
    }
}

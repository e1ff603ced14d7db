/*
 * Turns server messages into Android notifications after each completed synchronization.
 * initialize binds to AiqSyncService; onSyncCompleted starts a background task that reads
 * unnotified messages from the shared store, keeps those with a notification object and groups
 * them by launchable id. Each group goes to sendNotification unless a running launchable or the
 * home-screen settings suppress it, and then every message is marked as notified. sendNotification
 * posts either a silent notification with only sound, vibration and light defaults, or a visual
 * one with title, inbox lines, large icon and click intent. The chainable setters and the static
 * home-screen flag steer these choices.
 */
package com.melvovel.aiq.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.melvovel.aiq.protocol.Launchable;
import com.melvovel.aiq.protocol.ServerMessage;
import com.melvovel.aiq.protocol.ServerMessageMetaData;
import com.melvovel.aiq.store.MessageStoreManager;
import com.melvovel.aiq.store.ServerMessageStore;
import com.melvovel.aiq.store.StoreException;
import com.melvovel.aiq.synchronization.AiqSyncService;
import com.melvovel.aiq.synchronization.AiqSyncServiceConnection;
import com.melvovel.aiq.ui.launchable.LaunchableExecutor;
import com.melvovel.aiq.ui.web.WebViewController;
import com.melvovel.aiq.utils.LaunchableUtils;
import com.melvovel.aiq.utils.StringUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notification manager for android notifications associated with incoming new messages.
 * <p/>
 * After every completed synchronization, the unnotified messages are grouped by launchable and
 * one notification is sent per launchable. When no visual alert is wanted, only the sound,
 * vibration and light signals are used.
 */
public final class AiqNotificationManager {
    private static final String TAG = AiqNotificationManager.class.getSimpleName();
    /**
     * Static; written through setHomeScreenIsVisible and read by the background task, both when
     * groups are filtered and when a silent notification is chosen.
     */
    private static boolean homeScreenIsVisible;

    private static final String MESSAGE_KEY = "message";
    private static final String NOTIFICATION_KEY = "notification";

    private static AiqNotificationManager instance = new AiqNotificationManager();

    // Parameters that can be changed from outside the sdk
    private boolean shouldOnlyIgnoreMessagesWithoutLaunchable = false;
    private boolean shouldAlwaysUseAppIcon = false;
    private boolean shouldNotifyWithoutVisualAlertOnHomeScreen = false;
    private boolean shouldAlwaysSendNotification = false;

    private Context context;
    private NotificationManager notificationManager;
    private Class homeActivity;
    /**
     * Null when binding failed or after destroy; destroy only unbinds when it is non-null.
     */
    private SyncServiceConnection syncServiceConnection;
    /**
     * Written by setLaunchableInfo for the group being sent and read back in sendNotification;
     * left unchanged when a group has no launchable id or solution.
     */
    private Launchable launchable;
    /**
     * Localized fragments loaded once in initialize and joined by sendNotification and getTitle
     * into titles made of a count, a new or updated word and a message noun.
     */
    String singleMessageText;
    String multipleMessagesText;
    String newSingle;
    String newMultiple;
    String updatedSingle;
    String updatedMultiple;

    /**
     * Singleton class.
     */
    private AiqNotificationManager() {
    }

    public static AiqNotificationManager getInstance() {
        return instance;
    }

    /**
     * Binds to the sync service and loads the notification texts.
     *
     * @param context application context.
     * @param homeActivity activity opened when a notification is clicked.
     */
    public AiqNotificationManager initialize(Context context, Class homeActivity) {
        Log.i(TAG, "Initializing...");
        this.context = context;
        this.homeActivity = homeActivity;

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // BIND_AUTO_CREATE creates the sync service if needed and keeps this binding until destroy
        // unbinds it.
        this.bindToSyncService();

        // getIdentifier looks each string up by name in the app's package at run time and returns
        // 0 when it is absent, in which case getString throws, so the host app must define all six
        // names.
        singleMessageText = context.getString(context.getResources().getIdentifier("notification_title_message_single", "string", context.getPackageName()));
        multipleMessagesText = context.getString(context.getResources().getIdentifier("notification_title_message_multiple", "string", context.getPackageName()));
        newSingle = context.getString(context.getResources().getIdentifier("notification_title_new_single", "string", context.getPackageName()));
        newMultiple = context.getString(context.getResources().getIdentifier("notification_title_new_multiple", "string", context.getPackageName()));
        updatedSingle = context.getString(context.getResources().getIdentifier("notification_title_updated_single", "string", context.getPackageName()));
        updatedMultiple = context.getString(context.getResources().getIdentifier("notification_title_updated_multiple", "string", context.getPackageName()));

        Log.i(TAG, "...initialized");
        return instance;
    }

    /**
     * Destroy this class as it is not needed anymore.
     */
    public void destroy() {
        Log.i(TAG, "Destroying");
        // Cancels every notification this app has posted, not only those created here.
        notificationManager.cancelAll();
        if (syncServiceConnection != null) {
            syncServiceConnection.unbindService(context);
            syncServiceConnection = null;
        }
    }

    public void cancelById(String id) {
        if (notificationManager != null) {
            // notify uses the hash code of the launchable id as the notification id, so passing a
            // launchable id removes that group's notification; id must not be null.
            notificationManager.cancel(id.hashCode());
        }
    }

    private void bindToSyncService() {
        syncServiceConnection = new SyncServiceConnection();
        Intent bindIntent = new Intent(context, AiqSyncService.class);
        // The connection is dropped on failure so destroy does not try to unbind it.
        if (!context.bindService(bindIntent, syncServiceConnection, Context.BIND_AUTO_CREATE)) {
            Log.e(TAG, "Failed to bind to sync service.");
            syncServiceConnection = null;
        }
    }

    /**
     * When the home screen is visible, only messages without a launchable are left without
     * a notification.
     */
    public AiqNotificationManager shouldOnlyIgnoreMessagesWithoutLaunchable(boolean shouldOnlyIgnoreMessagesWithoutLaunchable) {
        this.shouldOnlyIgnoreMessagesWithoutLaunchable = shouldOnlyIgnoreMessagesWithoutLaunchable;
        return instance;
    }

    /**
     * Use the app's icon instead of the launchable's icon as the large notification icon.
     */
    public AiqNotificationManager shouldAlwaysUseAppIcon(boolean shouldAlwaysUseAppIcon) {
        this.shouldAlwaysUseAppIcon = shouldAlwaysUseAppIcon;
        return instance;
    }

    /**
     * If the home screen is visible or the message's launchable is running, we don't want the
     * visual notifications when new messages arrive. Only the sound, vibration and light work.
     */
    public AiqNotificationManager shouldNotifyWithoutVisualAlertOnHomeScreen(boolean shouldOnlyNotifyWithoutVisualAlertOnHomeScreen) {
        this.shouldNotifyWithoutVisualAlertOnHomeScreen = shouldOnlyNotifyWithoutVisualAlertOnHomeScreen;
        return instance;
    }

    /**
     * Send notifications even for messages of the currently running launchable.
     */
    public AiqNotificationManager shouldAlwaysSendNotification(boolean shouldSendNotificationEvenWhenRunning) {
        this.shouldAlwaysSendNotification = shouldSendNotificationEvenWhenRunning;
        return instance;
    }

    /**
     * Tells whether the home screen is currently visible, which changes how notifications are sent.
     *
     * @param homeScreenVisible whether the home screen is visible.
     */
    public void setHomeScreenIsVisible(boolean homeScreenVisible) {
        homeScreenIsVisible = homeScreenVisible;
    }

    private void sendNotification(Collection<NotificationData> messages) {
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
        // Stays empty in the silent branch and for groups without a launchable, so all those
        // notifications share one id and replace one another.
        String notificationId = "";

        // The caller passes only non-empty groups whose messages share one grouping key, so the
        // first message decides silence, title and intent for the whole group.
        NotificationData firstMessage = messages.iterator().next();

        // Set the small icon; the platform rejects a notification without one.
        mBuilder.setSmallIcon(context.getResources().getIdentifier("icon_contact_email", "drawable", context.getPackageName()));

        // The silent branch leaves out large icon, title and click intent; only the small icon,
        // the defaults and auto-cancel are applied.
        if (shouldNotifyWithoutVisualAlertOnHomeScreen &&
                (homeScreenIsVisible ||
                 (StringUtils.equals(firstMessage.getLaunchable(), WebViewController.getCurrentApplicationId()) &&
                  WebViewController.isRunning()))) {
            // Reached only with shouldNotifyWithoutVisualAlertOnHomeScreen set and either the home
            // screen visible or this group's launchable running in the web view; the notification
            // is still posted, under the empty id.
            Log.d(TAG, "Sending notification without visual alert.");
        } else {
            // Visual alert has to be used.
            Log.d(TAG, "Sending a visual notification for new messages.");

            // Create the inbox style notification.
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

            int newMessageCount = 0;
            int updatedMessageCount = 0;

            for (NotificationData message : messages) {
                try {
                    JSONObject notificationSettings = message.getNotificationSettings();

                    // Add messages to the Inbox Style notification.
                    String messageText = notificationSettings.getString(MESSAGE_KEY);
                    inboxStyle.addLine(messageText);
                    // Each pass overwrites the content text, so a group ends with the text of the
                    // last message iterated; the single-message case clears it again below.
                    mBuilder.setContentText(messageText);

                    // Set on every pass to the group size, so the number shown is messages.size()
                    // however many lines parsed.
                    mBuilder.setNumber(messages.size());
                } catch (JSONException e) {
                    // A message without a message string adds no inbox line but is still counted
                    // as new or updated below.
                    Log.w(TAG, "Could not get the message details.");
                }

                // Revision 1 counts as new; any other revision, for example 3, counts as an
                // update.
                if (message.getRevision() == 1) {
                    newMessageCount++;
                } else {
                    updatedMessageCount++;
                }
            }

            HashMap<String, String> messageToDisplay = null;
            String title = "";
            String launchableId = firstMessage.getLaunchable();
            // Loaded before the title, which names this group's launchable.
            setLaunchableInfo(launchableId, firstMessage.solution);

            if (1 == messages.size()) {
                // If there is only one message show it instead of the inbox.
                if (!StringUtils.isEmpty(launchableId)) {
                    // Only a message with a launchable can be opened directly, so only then is its
                    // id handed to LaunchableExecutor.
                    messageToDisplay = new HashMap<String, String>(1);
                    messageToDisplay.put("messageId", firstMessage.getId());
                }

                try {
                    if (firstMessage.getRevision() > 1) {
                        // Example: a single message at revision 2 with text Hello gets the updated
                        // word in capitals, a colon and Hello; at revision 1 the title is just
                        // Hello.
                        title = updatedSingle.toUpperCase() + ": ";
                    }

                    title += firstMessage.getNotificationSettings().getString(MESSAGE_KEY);
                } catch (JSONException e) {
                    String messageText = firstMessage.getRevision() == 1 ? newSingle : updatedSingle;
                    // Without a message string the title falls back to counted text: 1, the new or
                    // updated word and the message noun.
                    title = "1 " + messageText + " " + singleMessageText;
                }

                // The title already shows the message, so the content text left by the loop is
                // cleared.
                mBuilder.setContentText("");
            } else {
                // There are more than one messages so show the messages in an inbox.
                mBuilder.setStyle(inboxStyle);
                // The launchable name prefix needs a store hit with a name, so an unknown
                // launchable gets only the counts.
                if (!StringUtils.isEmpty(launchableId) && launchable != null && !StringUtils.isEmpty(launchable.getName())) {
                    title = launchable.getName() + ": ";
                }

                title += getTitle(newMessageCount, updatedMessageCount);
            }

            // Add the same icon that is used in the real launcher.
            int appIcon = context.getResources().getIdentifier("app_icon", "mipmap", context.getPackageName());
            // getIdentifier returns 0 when the name is not found, so a mipmap app_icon is
            // preferred and a drawable with the same name is the fallback.
            if (appIcon == 0)
                appIcon = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
            Bitmap largeIcon;
            // An intent for the notification click action.
            Intent intent;

            if (StringUtils.isEmpty(launchableId)) {
                largeIcon = BitmapFactory.decodeResource(context.getResources(), appIcon);
                intent = new Intent(context, homeActivity);
            } else {
                // Use either the app's icon or the launchable's custom icon as the large icon.
                // Notifications are identified by their launchable.
                notificationId = launchableId;

                // shouldAlwaysUseAppIcon picks the bundled app icon over the launchable's icon
                // file.
                // A launchable missing from the store is replaced by the home activity.
                boolean missing = launchable == null || launchable.getId() == null;
                // decodeFile reads the launchable's icon from its file path; the bundled app icon
                // is used instead when shouldAlwaysUseAppIcon is set or the store had no such
                // launchable.
                largeIcon = shouldAlwaysUseAppIcon || missing ?
                        BitmapFactory.decodeResource(context.getResources(), appIcon) :
                        BitmapFactory.decodeFile(launchable.getIconPath());

                // messageToDisplay is non-null only in the one-message case, so a multi-message
                // group opens the launchable without a specific message.
                intent = missing ? new Intent(context, homeActivity) : new LaunchableExecutor(context, launchable, messageToDisplay).getIntent();
            }

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // Back stack is the home activity's parents, then the home activity, then the target,
            // so back from the target returns to the home screen.
            stackBuilder.addParentStack(homeActivity);
            stackBuilder.addNextIntent(new Intent(context, homeActivity));
            stackBuilder.addNextIntent(intent);
            // Request code 0 with FLAG_UPDATE_CURRENT makes a later notification with matching
            // intents update the extras of the existing pending intent instead of creating a new
            // one.
            PendingIntent pendingIntent =
                    stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            mBuilder.setContentTitle(title);
            // The inbox style is only attached in the multi-message case, but its big title is
            // kept equal to the normal title.
            inboxStyle.setBigContentTitle(title);
            mBuilder.setLargeIcon(largeIcon);
            mBuilder.setContentIntent(pendingIntent);
        }

        // Applied on both branches, so a silent notification still sounds, vibrates or lights as
        // the group asks.
        mBuilder.setDefaults(getNotificationSettings(messages));
        mBuilder.setAutoCancel(true);

        // Posting under an existing id replaces that notification, so a later sync for the same
        // launchable updates it instead of adding another.
        notificationManager.notify(notificationId.hashCode(), mBuilder.build());
    }

    /**
     * Example with new words N and NM, updated words U and UM, nouns S and P: counts 2 and 1 give
     * 2 NM, the and word, then 1 U S; counts 0 and 3 give 3 UM P. The plural noun is only appended
     * to the updated part, and both counts 0 give an empty title.
     */
    private String getTitle(int newMessageCount, int updatedMessageCount) {
        String title = "";
        String newMessageString = "";
        String updatedMessageString = "";

        if (newMessageCount == 1) {
            newMessageString = newMessageCount + " " + newSingle + " " + singleMessageText;
        } else if (newMessageCount > 1) {
            newMessageString = newMessageCount + " " + newMultiple;
        }

        if (updatedMessageCount == 1) {
            updatedMessageString = updatedMessageCount + " " + updatedSingle + " " + singleMessageText;
        } else if (updatedMessageCount > 1) {
            updatedMessageString = updatedMessageCount + " " + updatedMultiple + " " + multipleMessagesText;
        }

        if (newMessageCount > 0 && updatedMessageCount > 0) {
            title = newMessageString + " "
                    + context.getString(context.getResources().getIdentifier("notification_title_and", "string", context.getPackageName()))
                    + " " + updatedMessageString;
        } else if (newMessageCount > 0) {
            title = newMessageString;
        } else {
            title = updatedMessageString;
        }

        return title;
    }

    /**
     * ORs the defaults over the whole group, so one message asking for sound makes the
     * notification play sound; optBoolean gives false for a missing key, so a group setting no
     * flag yields 0.
     */
    private int getNotificationSettings(Collection<NotificationData> messages) {
        int notificationSettings = 0;

        for (NotificationData message : messages) {
            JSONObject messageNotificationSettings = message.getNotificationSettings();

            if (messageNotificationSettings.optBoolean("sound")) {
                notificationSettings |= Notification.DEFAULT_SOUND;
            }

            if (messageNotificationSettings.optBoolean("vibration")) {
                notificationSettings |= Notification.DEFAULT_VIBRATE;
            }

            if (messageNotificationSettings.optBoolean("light")) {
                notificationSettings |= Notification.DEFAULT_LIGHTS;
            }
        }

        return notificationSettings;
    }

    private void setLaunchableInfo(String launchableId, String solution) {
        // The store lookup needs both an id and a solution; otherwise launchable keeps its
        // previous value.
        if (!StringUtils.isEmpty(launchableId) && !StringUtils.isEmpty(solution)) {
            // Receive all the application information.
            launchable = LaunchableUtils.getLaunchable(launchableId, context, solution);

            // A null result or one without an id counts as not found, and sendNotification then
            // falls back to the app icon and home activity.
            if (launchable == null || launchable.getId() == null) {
                Log.w(TAG, "No matching launchable found in store [id]: [" + launchableId + "]");
            }
        } else {
            Log.d(TAG, "The message has no associated launchable");
        }
    }

    private class SyncServiceConnection extends AiqSyncServiceConnection {

        @Override
        public void onSyncServiceConnected(boolean isSynchronizing) {
        }

        @Override
        public void onSyncStarted() {
        }

        @Override
        public void onSyncCompleted() {
            Log.d(TAG, "onSyncCompleted");
            // The store is read off the main thread in an AsyncTask; the callback itself returns
            // at once.
            new GetMessagesAndSendNotificationsAsyncTask().execute();
        }

        private void fetchMessagesAndSendNotifications() throws StoreException {
            ServerMessageStore store = MessageStoreManager.getInstance().getSharedMessageStore(AiqNotificationManager.this.context);

            // These messages are all marked notified at the end of a pass that finishes without a
            // StoreException.
            List<ServerMessageMetaData> messagesMetaData = store.getAllRelevantUnnotifiedMessages();

            if (messagesMetaData.size() != 0) {
                Map<String, Map<String, NotificationData>> messages = new HashMap<String, Map<String, NotificationData>>();

                for (ServerMessageMetaData messageMetaData : messagesMetaData) {
                    // Looked up by id and solution; a null result or one without notification
                    // settings is skipped below.
                    ServerMessage message = store.getActiveMessageByIdAndSolution(messageMetaData.getId(), messageMetaData.getSolution());

                    NotificationData messageNotificationData = NotificationData.parseMessage(message);
                    if (messageNotificationData == null) {
                        Log.d(TAG, "Skipping message without notification settings");
                        continue;
                    }

                    // Null and empty launchables share the empty key, which sendNotification
                    // treats as no launchable.
                    String notificationId = messageNotificationData.getLaunchable();
                    if (StringUtils.isEmpty(notificationId)) {
                        notificationId = "";
                    }

                    String messageId = messageNotificationData.getId();

                    // Inner maps are keyed by message id, so a message id seen twice in one group
                    // keeps only its last entry.
                    if (!messages.containsKey(notificationId)) {
                        Map<String, NotificationData> notificationMessages = new HashMap<String, NotificationData>();
                        notificationMessages.put(messageId, messageNotificationData);
                        messages.put(notificationId, notificationMessages);
                    } else {
                        messages.get(notificationId).put(messageId, messageNotificationData);
                    }
                }

                for (Map.Entry<String, Map<String, NotificationData>> entry : messages.entrySet()) {
                    // Don't send Android notification if the launchable is currently running.
                    if (!shouldAlwaysSendNotification &&
                            entry.getKey().equals(WebViewController.getCurrentApplicationId()) &&
                            WebViewController.isRunning()) {

                        Log.d(TAG, "Not sending notifications for currently running launchable");
                        continue;
                    }

                    // With the home screen visible only groups without a launchable can be
                    // suppressed, and only when shouldOnlyIgnoreMessagesWithoutLaunchable is set.
                    if (homeScreenIsVisible) {
                        if (shouldOnlyIgnoreMessagesWithoutLaunchable && StringUtils.isEmpty(entry.getKey())) {
                            Log.d(TAG, "Not sending notifications for messages without launchable when home screen is visible");
                        } else {
                            sendNotification(entry.getValue().values());
                        }
                    } else {
                        sendNotification(entry.getValue().values());
                    }
                }

                // Runs after the loop, so skipped groups are marked notified too.
                store.markAllMessagesAsNotified();
            }
        }

        private final class GetMessagesAndSendNotificationsAsyncTask extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // A StoreException ends the pass before markAllMessagesAsNotified, leaving
                    // those messages unmarked.
                    fetchMessagesAndSendNotifications();
                } catch (StoreException e) {
                    Log.w(TAG, "Could not access message store.", e);
                }
                return null;
            }
        }
    }

    /**
     * Snapshot of the ServerMessage fields that a notification needs, all final.
     */
    static class NotificationData {
        final String id;
        final long revision;
        final String launchable;
        final JSONObject notificationSettings;
        final String solution;

        NotificationData(String id, long revision, String launchable, JSONObject notificationSettings, String solution) {
            this.id = id;
            this.revision = revision;
            this.launchable = launchable;
            this.notificationSettings = notificationSettings;
            this.solution = solution;
        }

        public static NotificationData parseMessage(ServerMessage message) {
            NotificationData data = null;
            if (message != null && message.getData() != null) {
                // A message without a notification object in its data yields null, which the fetch
                // loop skips, so every NotificationData built here has non-null settings.
                JSONObject notificationSettings = message.getData().optJSONObject(NOTIFICATION_KEY);
                if (notificationSettings != null) {
                    data = new NotificationData(message.getId(), message.getRevision(), message.getLaunchable(), notificationSettings, message.getSolution());
                }
            }
            return data;
        }

        public String getId() {
            return id;
        }

        public long getRevision() {
            return revision;
        }

        public String getLaunchable() {
            return launchable;
        }

        public JSONObject getNotificationSettings() {
            return notificationSettings;
        }
    }
}

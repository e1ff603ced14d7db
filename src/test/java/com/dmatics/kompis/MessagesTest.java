/*
 * Tests messaging end to end: documents written into the server's data folder reach the app by
 * sync and are then checked in three places. Those places are the web app's Messaging and Core
 * bridges through Page, the home screen's list, and Android notifications. setUp starts the
 * platform, logs in and lets the first sync settle, so every test begins with a home activity and
 * the server's example messages, such as traffic-e4-stockholm, already stored. publish builds a
 * message document. messages and state call a bridge with fresh callback ids and decode the reply,
 * and contains scans a result array by _id.
 */
package com.dmatics.kompis;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovel.aiq.authentication.AiqAccountManager;
import com.melvovel.aiq.jsapi.CoreBridge;
import com.melvovel.aiq.jsapi.MessagingBridge;
import com.melvovel.aiq.messaging.MessageState;
import com.melvovel.aiq.messaging.MessagesUpdatedListener;
import com.melvovel.aiq.messaging.MessagingService;
import com.melvovel.aiq.notifications.AiqNotificationManager;
import com.melvovel.aiq.protocol.AiqAccount;
import com.melvovel.aiq.protocol.Document;
import com.melvovel.aiq.store.MessageStoreManager;
import com.melvovel.aiq.store.StoreException;
import com.melvovel.tkab.utils.TrafficMessagesLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(KompisTestRunner.class)
public class MessagesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Syncs syncs;
    private Activity home;

    @Before
    public void setUp() throws Exception {
        Platform.start();
        syncs = Syncs.watch();
        home = LoginTest.loginToHome();
        syncs.settle();
    }

    /** A traffic message the server publishes now. */
    private static void publish(String id, String heading, int timeToLive, String extra) throws Exception {
        // created and activeFrom both take the current time, so the message is active as soon as
        // it is synced. heading is pasted into the JSON unescaped, so it must not contain quotes.
        // extra is spliced in raw before the closing brace, so it is either empty or starts with a
        // comma.
        long now = System.currentTimeMillis();
        Platform.putDocument("tkab", "_backendmessage", id, "{\"_launchable\":\"trafficinfo\",\"type\":\"TKAB.TrafficInfo\","
                + "\"payload\":{\"heading\":\"" + heading + "\"},\"created\":" + now + ",\"activeFrom\":" + now
                + ",\"timeToLive\":" + timeToLive + extra + "}");
    }

    /**
     * The first fresh id serves both as the success callback and as the data key. page.script
     * waits until that callback reaches the page, and only then does Core.fetchData return the
     * JSON array stored under the key. The other two ids belong to callbacks this helper never
     * waits for.
     */
    private static JSONArray messages(Page page) throws Exception {
        String ok = page.id();
        ((MessagingBridge) page.bridge("Messaging")).getMessages("TKAB.TrafficInfo", true, "", ok, page.id(), page.id());
        page.script(ok);
        return new JSONArray(((CoreBridge) page.bridge("Core")).fetchData(ok));
    }

    /**
     * A plain linear scan; an entry without _id makes getString throw rather than being skipped.
     */
    private static boolean contains(JSONArray messages, String id) throws Exception {
        for (int i = 0; i < messages.length(); i++) {
            if (id.equals(messages.getJSONObject(i).getString("_id"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void serverMessagesArriveExpireAreReadAndDeleted() throws Exception {
        // short-lived has a timeToLive of 1 so it expires while the test waits. to-delete has
        // 86400 so it is still present when the test deletes it.
        publish("short-lived", "Closed for one second", 1, "");
        publish("to-delete", "Detour via Solna", 86400, "");
        syncs.syncNow();
        Page page = new Page(WebAppTest.open(home));
        // traffic-e4-stockholm comes from the server's example data synced at login.
        assertTrue(contains(messages(page), "traffic-e4-stockholm"));
        // messages re-queries the bridge on every poll, so the wait ends as soon as the expired
        // message drops out of the list.
        Platform.await(() -> !contains(messages(page), "short-lived"));

        MessagingBridge messaging = page.bridge("Messaging");
        String read = page.id();
        messaging.markMessageAsRead("traffic-e4-stockholm", read, page.id(), page.id());
        page.script(read);
        // Marking the message read creates a local _backendmessagestatus document. This sync sends
        // it, and the wait ends once at least one such document is SYNCED.
        syncs.syncNow();
        Platform.await(() -> !Syncs.store().getAllDocumentsByTypeWithStatus("_backendmessagestatus",
                new com.melvovel.aiq.protocol.SyncStatus[]{com.melvovel.aiq.protocol.SyncStatus.SYNCED}, null).isEmpty());

        String deleted = page.id();
        messaging.deleteMessage("to-delete", deleted, page.id(), page.id());
        page.script(deleted);
        // Deleting acts on the local store, so the test polls the store until the document is gone
        // and only then checks the bridge's list.
        Platform.await(() -> Syncs.document("to-delete", "tkab") == null);
        assertTrue(!contains(messages(page), "to-delete"));
    }

    @Test
    public void homeListsActiveTrafficMessagesAndATapOpensTrafficInfo() throws Exception {
        ListView list = home.findViewById(R.id.home_trafficmessages_list);
        // Position 0 of the list is never treated as a message here, because the search below
        // starts at 1. So more than one entry means at least one message has loaded.
        Platform.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        publish("newest", "Roadworks on Essingeleden", 86400, "");
        syncs.syncNow();
        Platform.await(() -> LaunchablesTest.shown(home, R.id.trafficmessage_row_text).stream()
                .anyMatch(v -> "Roadworks on Essingeleden".equals(((TextView) v).getText().toString())));

        // Finds the adapter position of newest. The shown time views start at position 1, so
        // position 3's time is the shown view at index 2.
        int row = 1;
        while (!"newest".equals(((com.melvovel.aiq.protocol.ServerMessage) list.getAdapter().getItem(row)).getId())) {
            row++;
        }
        TextView time = (TextView) LaunchablesTest.shown(home, R.id.trafficmessage_row_time).get(row - 1);
        // The row's time has two-digit hours and minutes, e.g. 09:05.
        assertTrue(time.getText().toString().matches("\\d\\d:\\d\\d"));
        // A tap must start the app's VIEW action with the message id in the data URI's messageId
        // query parameter.
        list.performItemClick(list.getChildAt(row), row, row);
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals("com.dmatics.kompis.VIEW", open.getAction());
        assertEquals("newest", open.getData().getQueryParameter("messageId"));
    }

    @Test
    public void clientMessagesAreSentAnsweredRejectedAndSentAgainAfterANetworkFailure() throws Exception {
        Page page = new Page(WebAppTest.open(home));
        MessagingBridge messaging = page.bridge("Messaging");
        // The replacement account copies every field except the last one, the client-message URL,
        // so the first send goes to an endpoint where it fails. After the send is queued and a
        // second has passed, the real account is restored so a retry can reach the server.
        AiqAccount account = AiqAccountManager.getInstance().getAccount();
        // The network is down for the first send.
        AiqAccountManager.getInstance().setAccountForTesting(AiqAccount.forTesting(account.getToken(), account.getUsername(),
                account.getFullName(), account.getEmail(), account.getOrgName(), account.getDeviceUrl(), account.getProfile().toString(),
                new JSONArray(Arrays.asList(account.getRoles())).toString(), new JSONArray(Arrays.asList(account.getGroups())).toString(),
                new JSONArray(Arrays.asList(account.getPermissions())).toString(), account.getId(), account.getProtocolVersion(),
                String.valueOf(account.getSyncInterval()), account.getStartDataSyncUrl(), account.getLogoutUrl(),
                account.getDirectUrl(), "https://platform.example:9/api/tkab/comessage"));
        String sent = page.id();
        messaging.sendMessage("{\"destination\":\"dispatch\",\"urgent\":true,\"payload\":{\"text\":\"Bus 7101 late\"}}",
                "[{\"name\":\"note\",\"contentType\":\"text/plain\",\"resourceUrl\":\"aiq/aiq.js\"}]", sent, page.id(), page.id());
        // sendMessage answers with the stored message; its _id is used later for the status
        // queries.
        String messageId = new JSONObject(page.value(sent)).getString("_id");
        Thread.sleep(1000);
        AiqAccountManager.getInstance().setAccountForTesting(account);

        File video = new File(app.getCacheDir(), "video.mp4");
        // 1536 * 1024 = 1,572,864 zero bytes. The test expects a message carrying this attachment
        // to end up rejected.
        Files.write(video.toPath(), new byte[1536 * 1024]);
        String tooLarge = page.id();
        messaging.sendMessage("{\"destination\":\"dispatch\",\"urgent\":true,\"payload\":{}}",
                "[{\"name\":\"video\",\"contentType\":\"video/mp4\",\"resourceUrl\":\"" + video + "\"}]", tooLarge, page.id(), page.id());
        String rejectedId = new JSONObject(page.value(tooLarge)).getString("_id");

        // Both conditions must hold together: the server logged a 202 for the comessage request,
        // and the first message, resent after the account was restored, reports accepted. It only
        // becomes delivered after a further sync.
        Platform.await(() -> Platform.log().contains("comessage?_solution=tkab&_destination=dispatch -> 202")
                && state(page, messageId).equals("accepted"));
        Platform.await(() -> state(page, rejectedId).equals("rejected"));
        syncs.syncNow();
        Platform.await(() -> state(page, messageId).equals("delivered"));
    }

    /**
     * Asks the bridge for the status and decodes the Base64 value of the success callback. The
     * tests compare state with accepted, rejected and delivered.
     */
    private static String state(Page page, String messageId) throws Exception {
        String ok = page.id();
        ((MessagingBridge) page.bridge("Messaging")).getMessageStatus(messageId, ok, page.id(), page.id());
        return new JSONObject(page.value(ok)).getString("state");
    }

    @Test
    public void aMessageWithANotificationPostsOneThatOpensItsLaunchable() throws Exception {
        // Two messages that notify: one for the trafficinfo launchable, and an orphan whose
        // launchable does not exist. The wait expects both to post a notification.
        publish("notified", "Bridge closed", 86400, ",\"notification\":{\"message\":\"Lidingo bridge closed\",\"condition\":{}}");
        Platform.putDocument("tkab", "_backendmessage", "orphan", "{\"_launchable\":\"no-such-app\",\"type\":\"TKAB.TrafficInfo\","
                + "\"payload\":{\"heading\":\"x\"},\"created\":0,\"activeFrom\":0,\"timeToLive\":4102444800,"
                + "\"notification\":{\"message\":\"Without its app\",\"condition\":{}}}");
        syncs.syncNow();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Platform.await(() -> shadowOf(notifications).getAllNotifications().size() >= 2);
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        Notification forTrafficInfo = null;
        // Picks the notification whose title is the message text; if several match, the last one
        // wins.
        for (Notification n : all) {
            if ("Lidingo bridge closed".equals(String.valueOf(shadowOf(n).getContentTitle()))) {
                forTrafficInfo = n;
            }
        }
        // The content intent holds at least two saved intents. The one at index 1 is expected to
        // open the launchable, with the VIEW action and applicationId trafficinfo.
        Intent open = shadowOf(forTrafficInfo.contentIntent).getSavedIntents()[1];
        assertEquals("com.dmatics.kompis.VIEW", open.getAction());
        assertEquals("trafficinfo", open.getStringExtra("applicationId"));
    }

    @Test
    public void aClosedHomesLoaderNoLongerListensForMessages() throws Exception {
        // Runs the home through the end of its lifecycle. The always-true await then idles the
        // main looper once, so cleanup posted by destroy runs before the log is cleared.
        AppHost.controller(home).pause().stop().destroy();
        Platform.await(() -> true);
        ShadowLog.clear();
        publish("after-close", "Roadworks on Essingeleden", 86400, "");
        syncs.syncNow();
        // Any log from TrafficMessagesLoader after the new message is synced counts as a loader
        // that is still listening.
        assertTrue(ShadowLog.getLogsForTag("TrafficMessagesLoader").isEmpty());
    }

    @Test
    public void aMessageWithoutItsDocumentIsNotFoundAndWithNoAccountNoMessagesLoad() throws Exception {
        Page page = new Page(WebAppTest.open(home));
        // Deletes the example message's document straight from the store. The bridge's list then
        // drops it, and getMessage fails with IdNotFoundError. In this call the failure id is the
        // third argument.
        assertTrue(Syncs.store().delete("traffic-e4-stockholm", "tkab"));
        assertTrue(!contains(messages(page), "traffic-e4-stockholm"));
        String missing = page.id();
        ((MessagingBridge) page.bridge("Messaging")).getMessage("traffic-e4-stockholm", page.id(), missing, page.id());
        assertEquals("IdNotFoundError", page.error(missing));

        // With the message store destroyed and no account, the loader returns an empty list and a
        // direct query to the shared store throws StoreException.
        MessageStoreManager.getInstance().destroy();
        AiqAccountManager.getInstance().setAccountForTesting(null);
        assertTrue(new TrafficMessagesLoader(app).loadInBackground().isEmpty());
        assertThrows(StoreException.class, () -> MessageStoreManager.getInstance().getSharedMessageStore(app)
                .getActiveMessagesMetaDataByTypeAndSolution("TKAB.TrafficInfo", "tkab"));
    }

    @Test
    public void aMessageDeletedOrSyncedAgainExpiresOnce() throws Exception {
        // Binds to MessagingService in the test's hosted context and records its expiry and update
        // events. The lists are synchronized because the events may arrive on other threads.
        MessagingService service = ((MessagingService.InternalBinder) HostedContextImpl.service(
                new ComponentName(app, MessagingService.class)).onBind(new Intent())).getMessagingService();
        List<String> expired = Collections.synchronizedList(new ArrayList<String>());
        List<String> updated = Collections.synchronizedList(new ArrayList<String>());
        service.addListener(new MessagesUpdatedListener() {
            @Override
            public void onMessageUpdatedEvent(MessageState state, String type, String id, String launchable, String solution) {
                if (state == MessageState.EXPIRED) {
                    expired.add(id);
                } else if (state == MessageState.UPDATED) {
                    updated.add(id);
                }
            }
        });
        // Both messages have a timeToLive of 10. synced-again is synced a second time after its
        // first update. removed has its server file deleted, so the next sync drops it.
        publish("synced-again", "Closed for a while", 10, "");
        publish("removed", "Detour for a while", 10, "");
        syncs.syncNow();
        service.beginSynchronize();
        Platform.await(() -> updated.contains("synced-again"));
        Files.delete(Platform.DATA.resolve("tkab/docs/tkab/_backendmessage/removed.json"));
        syncs.syncNow();
        Platform.await(() -> expired.contains("removed"));
        Platform.await(() -> expired.contains("synced-again"));
        // The half-second pause lets a duplicate expiry event arrive before the counts are
        // checked; each id must have expired exactly once.
        Thread.sleep(500);
        assertEquals(1, Collections.frequency(expired, "removed"));
        assertEquals(1, Collections.frequency(expired, "synced-again"));
    }

    @Test
    public void aGroupNotificationNamesItsLaunchableAndASilentOneHasAnIcon() throws Exception {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are looked up by the hashCode of a launchable id, so the trafficinfo group
        // is found under this number.
        int trafficInfo = "trafficinfo".hashCode();
        Platform.putDocument("tkab", "_backendmessage", "orphan-group", "{\"_launchable\":\"no-such-app\",\"type\":\"TKAB.TrafficInfo\","
                + "\"payload\":{\"heading\":\"x\"},\"created\":0,\"activeFrom\":0,\"timeToLive\":4102444800,"
                + "\"notification\":{\"message\":\"Without its app\",\"condition\":{}}}");
        syncs.syncNow();
        // The orphan's notification is waited for and then everything is cancelled, so the checks
        // below see only the notifications that follow.
        Platform.await(() -> shadowOf(notifications).getNotification("no-such-app".hashCode()) != null);
        notifications.cancelAll();
        publish("first", "Bridge closed", 86400, ",\"notification\":{\"message\":\"Bridge closed\",\"condition\":{}}");
        publish("second", "Tunnel closed", 86400, ",\"notification\":{\"message\":\"Tunnel closed\",\"condition\":{}}");
        syncs.syncNow();
        // Two messages for one launchable form a group whose title starts with the launchable's
        // name.
        Platform.await(() -> shadowOf(notifications).getNotification(trafficInfo) != null);
        assertTrue(String.valueOf(shadowOf(shadowOf(notifications).getNotification(trafficInfo)).getContentTitle()).startsWith("Traffic Info: "));

        // The setting is held by a shared instance, so it is switched on only for the silent
        // message and switched off again right after the wait.
        AiqNotificationManager.getInstance().shouldNotifyWithoutVisualAlertOnHomeScreen(true);
        notifications.cancelAll();
        publish("silent", "Ramp closed", 86400, ",\"notification\":{\"message\":\"Ramp closed\",\"condition\":{}}");
        syncs.syncNow();
        // A silent notification has no launchable id of its own.
        Platform.await(() -> shadowOf(notifications).getNotification("".hashCode()) != null);
        AiqNotificationManager.getInstance().shouldNotifyWithoutVisualAlertOnHomeScreen(false);
        // The silent notification has no title but must still carry a small icon.
        Notification silent = shadowOf(notifications).getNotification("".hashCode());
        assertNull(shadowOf(silent).getContentTitle());
        assertTrue(silent.getSmallIcon() != null);
    }
}

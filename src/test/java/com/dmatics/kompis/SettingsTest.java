/*
 * Covers the settings screen reached from the home after login. It checks the about information,
 * log handling by file and mail, sync, logout and clearing data, and how the buttons react to a
 * running sync. settings logs in, follows the home intent and opens the screen. click, enabled and
 * text act on the icon buttons and labels. confirm answers yes to the latest dialog and drains the
 * main looper. Each test starts the platform first.
 */
package com.dmatics.kompis;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.melvovel.aiq.authentication.AiqAccountManager;
import com.melvovel.aiq.protocol.Document;
import com.melvovel.aiq.synchronization.AiqSyncService;
import com.melvovel.aiq.synchronization.SyncAdapter;
import com.melvovel.aiq.synchronization.SyncServiceConnector;
import com.melvovel.aiq.synchronization.notifications.SyncEventListener;
import com.melvovel.aiq.utils.LogConfiguration;
import com.melvovel.appeardev.ui.settings.SettingsActivity;
import com.melvovel.appeardev.utils.IntentUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(KompisTestRunner.class)
public class SettingsTest {

    private Activity settings;

    @Before
    public void setUp() throws Exception {
        Platform.start();
    }

    /**
     * Logs in, opens the appeardev home as the developer login does (IntentUtils) once the login
     * sync is done, and taps its settings item.
     */
    static Activity settings(String user, String password) throws Exception {
        // Syncs is watched before login so settle can wait for the login's sync to finish before
        // the menu is used.
        Syncs syncs = Syncs.watch();
        Activity home = AppHost.follow(IntentUtils.getHomeActivityIntent(LoginTest.loginToHome(user, password)));
        syncs.settle();
        shadowOf(home).clickMenuItem(R.id.action_settings);
        return AppHost.follow(shadowOf(home).getNextStartedActivity());
    }

    static void click(Activity activity, int id) {
        // Each settings entry is a container; the click goes to its inner icon_button, which is
        // also the view whose enabled state enabled reads.
        activity.findViewById(id).findViewById(R.id.icon_button).performClick();
    }

    static boolean enabled(Activity activity, int id) {
        return activity.findViewById(id).findViewById(R.id.icon_button).isEnabled();
    }

    /** Answers the dialog's question with yes. */
    static void confirm() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The condition holds at once, so this idles the main looper exactly once and runs what
        // the click posted.
        Platform.await(() -> true);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsVersionServerAndOrganization() throws Exception {
        settings = settings("driver1", "secret1");
        assertEquals("2.2.1", text(settings, R.id.settings_version_number));
        assertEquals("https://platform.example/", text(settings, R.id.settings_server_information));
        assertEquals("tkab", text(settings, R.id.settings_organization_name));
    }

    @Test
    public void theLogcatToolWritesTheAppsLogToTheLogFile() throws Exception {
        settings = settings("driver1", "secret1");
        // The log file is written in the background, so the test waits until the account-created
        // line appears in it.
        Platform.await(() -> LogConfiguration.LOG_FILE.exists() && new String(Files.readAllBytes(LogConfiguration.LOG_FILE.toPath()),
                StandardCharsets.UTF_8).contains("I/AiqAccountManager: The account was created [name]: [driver1]"));
    }

    @Test
    public void sendLogsMailsTheReportWithItsAttachments() throws Exception {
        settings = settings("driver1", "secret1");
        // The SMTP stand-in listens where the hosts file puts smtp.platform.example.
        GreenMail smtp = new GreenMail(new ServerSetup(25, InetAddress.getByName("smtp.platform.example").getHostAddress(), "smtp"))
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        // Started before the send and stopped in finally, so the SMTP port is freed even when an
        // assertion fails.
        smtp.start();
        try {
            ((EditText) settings.findViewById(R.id.settings_logs_recipient)).setText("support@tkab.example");
            click(settings, R.id.settings_send_logs_button);
            Platform.await(() -> smtp.getReceivedMessages().length > 0);

            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertEquals("support@tkab.example", mail.getAllRecipients()[0].toString());
            assertEquals("Kompis error report", mail.getSubject());
            Multipart parts = (Multipart) mail.getContent();
            // Four parts: the body at index 0, then the context, the client log and the account
            // database. A successful send also closes the screen.
            assertEquals(4, parts.getCount());
            assertEquals("context.json", parts.getBodyPart(1).getFileName());
            assertEquals("aiq-android-client.log", parts.getBodyPart(2).getFileName());
            assertEquals("account.db", parts.getBodyPart(3).getFileName());
            assertTrue(settings.isFinishing());
        } finally {
            smtp.stop();
        }
    }

    @Test
    public void aBadRecipientShowsItsMessageAndTheScreenStays() throws Exception {
        settings = settings("driver1", "secret1");
        ((EditText) settings.findViewById(R.id.settings_logs_recipient)).setText("support.tkab.example");
        // A recipient without an @ gets a dialog with the invalid-recipient message, and the
        // screen stays open.
        click(settings, R.id.settings_send_logs_button);

        assertEquals(settings.getString(R.string.settings_logs_invalid_recipient_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void syncNowSyncsAndClosesTheScreen() throws Exception {
        settings = settings("driver1", "secret1");
        Syncs syncs = Syncs.watch();
        View sync = settings.findViewById(R.id.settings_sync_button);
        // Compares z order so that the label is drawn at or above its button.
        assertTrue("the label shows on its button", sync.findViewById(R.id.icon_button_text).getZ() >= sync.findViewById(R.id.icon_button).getZ());
        click(settings, R.id.settings_sync_button);

        // The screen closes at once, while the sync result arrives later and must include a
        // success.
        assertTrue(settings.isFinishing());
        Platform.await(() -> syncs.results.contains(SyncAdapter.RESULT_SUCCESS));
    }

    @Test
    public void logoutEndsTheSessionAndClosesTheScreen() throws Exception {
        settings = settings("driver1", "secret1");
        int logouts = Platform.count("POST /api/tkab/logout -> 204");
        click(settings, R.id.settings_logout_button);

        // The button is disabled right after the tap, and the screen then finishes asynchronously.
        // The logout request is counted against the baseline taken before the click.
        assertFalse(enabled(settings, R.id.settings_logout_button));
        Platform.await(settings::isFinishing);
        assertFalse(AiqAccountManager.getInstance().hasAccount());
        Platform.await(() -> Platform.count("POST /api/tkab/logout -> 204") > logouts);
    }

    @Test
    public void clearDataWipesDatabaseFilesAndCacheThenSyncs() throws Exception {
        settings = settings("driver1", "secret1");
        Document report = new Document("{\"text\":\"Broken mirror\"}", "TKAB.VehicleDefectReport", "tkab");
        // A local-only report, a cached file and the account's external files folder, which is not
        // empty after login, give clear data something to remove in each place.
        Syncs.store().insert(report);
        File cached = new File(settings.getCacheDir(), "page.html");
        Files.write(cached.toPath(), new byte[]{1});
        File files = new File(settings.getExternalFilesDir(null), AiqAccountManager.getInstance().getAccount().getHashCode());
        assertTrue(files.list().length > 0);

        Syncs syncs = Syncs.watch();
        click(settings, R.id.settings_clear_data_button);
        confirm();

        assertTrue(settings.isFinishing());
        assertEquals(0, files.list().length);
        assertFalse(cached.exists());
        // The report is gone, and after the follow-up sync the server's trafficinfo document is
        // back, which shows that a sync ran after the wipe.
        assertNull(Syncs.document(report.getId(), "tkab"));
        syncs.settle();
        assertNotNull(Syncs.document("trafficinfo", "tkab"));
    }

    @Test
    public void logoutAndClearWaitWhileASyncRuns() throws Exception {
        settings = settings("driver1", "secret1");
        // The sync is held at its start until the screen has been looked at.
        CountDownLatch held = new CountDownLatch(1);
        ((AiqSyncService.InternalBinder) HostedContextImpl.service(new ComponentName(settings, AiqSyncService.class))
                .onBind(new Intent())).getSyncEventsNotifier().addListener(new SyncEventListener() {
            @Override
            public void onSyncStarted() {
                try {
                    // Blocks the sync thread for up to 30 seconds so the screen can be checked
                    // while the sync runs. An interrupt restores the flag and lets the sync go on.
                    held.await(30, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        SyncServiceConnector.getInstance().requestSync();
        // While the sync is held, both buttons are disabled; after countDown the sync continues
        // and both become enabled again.
        Platform.await(() -> !enabled(settings, R.id.settings_logout_button) && !enabled(settings, R.id.settings_clear_data_button));

        held.countDown();
        Platform.await(() -> enabled(settings, R.id.settings_logout_button) && enabled(settings, R.id.settings_clear_data_button));
    }

    @Test
    public void leavingAndComingBackKeepsOneSettingsScreen() throws Exception {
        settings = settings("driver1", "secret1");
        // A full pause, stop, restart and resume cycle must not add a second settings fragment.
        AppHost.controller(settings).pause().stop().restart().resume();
        assertEquals(1, ((FragmentActivity) settings).getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void withNoAccountClearDataClearsTheCacheAndCloses() throws Exception {
        // The screen is opened straight from an intent with no login, so there is no account.
        settings = AppHost.follow(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        File cached = new File(settings.getCacheDir(), "page.html");
        Files.write(cached.toPath(), new byte[]{1});
        click(settings, R.id.settings_clear_data_button);
        confirm();

        assertTrue(settings.isFinishing());
        assertFalse(cached.exists());
    }

    @Test
    public void aDeviceWithoutWifiShowsDeveloperModeUnavailable() throws Exception {
        // Removing the Wi-Fi network info before login must leave the developer server button
        // disabled.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        settings = settings("driver2", "secret2");
        assertFalse(enabled(settings, R.id.settings_start_debug_server_button));
    }
}

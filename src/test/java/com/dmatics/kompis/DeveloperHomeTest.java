/*
 * Drives the developer screens end to end under Robolectric. login() fills the developer login
 * form, follows the home it starts and settles the first sync; each test then works on the phone
 * home or, under the sw720dp qualifier, the tablet home. Tests steer syncs by adding listeners to
 * the sync binder's event notifier, either blocking the sync thread in onSyncStarted or throwing
 * from onSyncEvent. The Syncs watcher made in setUp is shared by login() and the tests, which read
 * its results list or call syncNow for a result code. Logouts are checked by counting Platform's
 * logout request lines before and after the action, so an earlier logout never satisfies a wait.
 */
package com.dmatics.kompis;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovel.aiq.authentication.AiqAccountManager;
import com.melvovel.aiq.synchronization.AiqSyncAdapter;
import com.melvovel.aiq.synchronization.SyncAdapter;
import com.melvovel.aiq.synchronization.SyncServiceConnector;
import com.melvovel.aiq.synchronization.notifications.SyncEventListener;
import com.melvovel.aiq.synchronization.notifications.SyncEventType;
import com.melvovel.appeardev.ui.home.phone.PhoneHomeActivity;
import com.melvovel.appeardev.ui.home.tablet.TabletHomeActivity;
import com.melvovel.appeardev.ui.login.DeveloperLoginActivity;
import com.melvovel.appeardev.ui.settings.SettingsActivity;
import com.melvovel.appeardev.utils.IntentUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The appeardev screens: developer login, the phone and tablet homes, inactivity timeout, sync-failed dialog. */
@RunWith(KompisTestRunner.class)
public class DeveloperHomeTest {

    /**
     * Taken when the test instance is built; KompisTestRunner gives every test its own sandbox, so
     * this is a fresh application each time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Syncs syncs;

    @Before
    public void setUp() throws Exception {
        Platform.start();
        // Watches the syncs of this test only; login() settles it, and the tests either clear and
        // read its results or ask syncNow for a result code.
        syncs = Syncs.watch();
    }

    /** Logs in as driver1 on the developer login screen (its built-in organization) and answers the home that opens. */
    private Activity login() throws Exception {
        Activity login = AppHost.follow(new Intent(app, DeveloperLoginActivity.class));
        // Unlike the login form in LoginTest, the organization field stays hidden here.
        assertTrue(!login.findViewById(R.id.login_org_name).isShown());
        ((EditText) login.findViewById(R.id.login_username)).setText("driver1");
        ((EditText) login.findViewById(R.id.login_password)).setText("secret1");
        // Username and password alone enable Login here, whereas LoginTest shows the Kompis form
        // stays disabled until a trip number is also typed.
        assertTrue(login.findViewById(R.id.login_button).isEnabled());
        login.findViewById(R.id.login_button).performClick();
        // The click starts the home asynchronously, so the wait only peeks; the queued intent
        // stays in place for getNextStartedActivity on the next line.
        Platform.await(() -> shadowOf(login).peekNextStartedActivity() != null);
        Activity home = AppHost.follow(shadowOf(login).getNextStartedActivity());
        // Lets the sync that login kicks off finish first, so anything the tests later see in the
        // results comes from syncs they caused.
        syncs.settle();
        return home;
    }

    private static boolean screenNameSent(String name) {
        // Matches any GoogleAnalytics log line containing "&cd=" plus the name, so the check is a
        // substring test: "PhoneHome" would also match a line sent for "PhoneHomeActivity".
        return ShadowLog.getLogsForTag("GoogleAnalytics").stream().anyMatch(l -> l.msg.contains("&cd=" + name));
    }

    /** Every sync event from now on runs out of memory, as a feed too large for the device would. */
    private static void failSyncsWithOutOfMemory() {
        // The listener stays on the notifier for the rest of the test, so every later sync fails
        // too; the tests expect such a sync to end with RESULT_FAILURE_TEMPORARY.
        Syncs.binder().getSyncEventsNotifier().addListener(new SyncEventListener() {
            @Override
            public void onSyncEvent(SyncEventType eventType) {
                throw new OutOfMemoryError("no room for the feed");
            }
        });
    }

    /** The sidebar's row of the launchable with this title, as laid out. */
    private static View row(Activity home, String title) {
        // shown() measures and lays out the window first, so the list has child rows; only rows
        // laid out in the 480 by 800 window are searched.
        ListView list = (ListView) LaunchablesTest.shown(home, R.id.sidebar_launchables_list).get(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.launchable_text)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // Null means no laid-out row has that title yet, which the waits in the tablet test treat
        // as "not listed".
        return null;
    }

    @Test
    public void developerLoginOnAPhoneOpensItsHomeWithPagerSettingsAndScreenName() throws Exception {
        Activity home = login();

        assertEquals(PhoneHomeActivity.class, home.getClass());
        Platform.await(() -> LaunchablesTest.shown(home, R.id.launchable_text).size() > 0);
        // Titles are shown in upper case: the launchable named "Traffic Info" appears as "TRAFFIC
        // INFO".
        assertEquals("TRAFFIC INFO", ((TextView) LaunchablesTest.shown(home, R.id.launchable_text).get(0)).getText().toString());
        assertTrue(screenNameSent("DeveloperLoginActivity"));
        assertTrue(screenNameSent("PhoneHomeActivity"));

        shadowOf(home).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class, AppHost.follow(shadowOf(home).getNextStartedActivity()).getClass());
    }

    @Test
    @Config(qualifiers = "sw720dp")
    public void tabletHomeSidebarListsSynchronizesAndLogsOutCancellingTheSync() throws Exception {
        Activity home = login();
        assertEquals(TabletHomeActivity.class, home.getClass());

        // A second launchable whose content is still being written stays in progress.
        Path news = Platform.DATA.resolve("tkab/docs/tkab/_launchable/news");
        Files.createDirectories(news.resolve("content"));
        Files.write(news.resolve("content.tmp"), new byte[0]);
        try {
            Platform.putDocument("tkab", "_launchable", "news", "{\"name\":\"News\"}");
            Platform.putDocument("tkab", "_notification", "trafficinfo-badge", "{\"_launchable\":\"trafficinfo\",\"message\":\"2\"}");
            // The sidebar option is a container, and the clickable button sits inside it under its
            // own id.
            home.findViewById(R.id.sidebar_button_synchronize).findViewById(R.id.sidebar_option_button).performClick();
            // Waits both for the new row and for a recorded sync result, so the badge checks below
            // run after a finished sync.
            Platform.await(() -> row(home, "NEWS") != null && !syncs.results.isEmpty());
            Platform.await(() -> "2".equals(((TextView) row(home, "TRAFFIC INFO").findViewById(R.id.launchable_notification_text)).getText().toString()));
            assertEquals(View.VISIBLE, row(home, "TRAFFIC INFO").findViewById(R.id.launchable_notification_container).getVisibility());
            assertEquals(View.GONE, row(home, "TRAFFIC INFO").findViewById(R.id.launchable_progress).getVisibility());
            assertEquals(View.VISIBLE, row(home, "NEWS").findViewById(R.id.launchable_progress).getVisibility());
        } finally {
            // Removes only the news document, so the launchable is not listed by later syncs; the
            // content folder and its .tmp file stay on disk.
            Files.deleteIfExists(news.getParent().resolve("news.json"));
        }

        home.findViewById(R.id.sidebar_button_logout).findViewById(R.id.sidebar_option_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.logout_text), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A timed sync starts while the dialog shows; it runs until the logout cancels it.
        AtomicBoolean running = new AtomicBoolean();
        // Blocks the sync thread inside onSyncStarted, polling every 20 ms (20,000,000 ns), until
        // AiqSyncAdapter reports a cancel, so the sync is still running when the logout is
        // confirmed.
        Syncs.binder().getSyncEventsNotifier().addListener(new SyncEventListener() {
            @Override
            public void onSyncStarted() {
                running.set(true);
                while (!AiqSyncAdapter.isCancelled()) {
                    LockSupport.parkNanos(20_000_000);
                }
            }
        });
        // Cleared so that results.get(0) below is the result of this timed sync alone.
        syncs.results.clear();
        SyncServiceConnector.getInstance().requestSync();
        Platform.await(running::get);
        // The count before confirming; the wait below needs a count above it, so only a logout
        // caused by this click passes.
        int logouts = Platform.count("POST /api/exampleorg/logout -> 204");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Platform.await(() -> !AiqAccountManager.getInstance().hasAccount() && Platform.count("POST /api/exampleorg/logout -> 204") > logouts);
        // The blocked sync ended by cancellation, not by finishing, which shows the logout
        // cancelled it.
        assertEquals(SyncAdapter.RESULT_CANCELLED, (int) syncs.results.get(0));
        assertEquals(0, android.accounts.AccountManager.get(app).getAccountsByType("com.dmatics.kompis").length);
        // No scheduled alarms remain, so the logout also removed the inactivity timer.
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }

    @Test
    @Config(qualifiers = "sw720dp")
    public void inactivityOnTheTabletHomeLogsOutAndInteractionPutsItOff() throws Exception {
        Activity home = login();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The inactivity alarm scheduled at login; its trigger time is the baseline for the touch
        // below.
        long started = alarms.peekNextScheduledAlarm().triggerAtTime;

        // With the clock 10 minutes on, a touch must move the timeout later. If the first alarm
        // was due at T, the one left after the touch is due no earlier than T + 600,000 ms, and
        // there is still exactly one, so it was replaced, not added to.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        home.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime >= started + 600_000);

        int logouts = Platform.count("POST /api/exampleorg/logout -> 204");
        // Fires the alarm's pending intent as if the timeout had passed; it starts the tablet home
        // again, and following that start is what performs the logout.
        alarm.operation.send();
        Intent timeout = shadowOf(app).getNextStartedActivity();
        assertEquals(TabletHomeActivity.class.getName(), timeout.getComponent().getClassName());
        AppHost.follow(timeout);
        Platform.await(() -> !AiqAccountManager.getInstance().hasAccount() && Platform.count("POST /api/exampleorg/logout -> 204") > logouts);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void runningOutOfMemoryInASyncShowsTheSyncFailedDialog() throws Exception {
        FragmentActivity home = (FragmentActivity) login();
        failSyncsWithOutOfMemory();

        // syncNow answers the result code of the sync, which the throwing listener turns into a
        // temporary failure.
        assertEquals(SyncAdapter.RESULT_FAILURE_TEMPORARY, syncs.syncNow());
        // The dialog fragment is added asynchronously, so it is looked up by its tag only after
        // the wait.
        Platform.await(() -> home.getSupportFragmentManager().findFragmentByTag("syncfailedinfo") != null);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("syncfailedinfo")).getDialog();
        assertEquals(app.getString(R.string.sync_failed_dialog_title),
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(app.getString(R.string.sync_failed_dialog_oom), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    @Config(qualifiers = "sw720dp")
    public void tabletLogoutWaitsForARunningSyncWithoutHoldingTheScreen() throws Exception {
        // Kompis's own organization: the other tablet tests log out of the developer one.
        Activity home = AppHost.follow(IntentUtils.getHomeActivityIntent(LoginTest.loginToHome()));
        syncs.settle();
        // The logout dialog is opened before the sync starts; it is confirmed only once the sync
        // is running.
        home.findViewById(R.id.sidebar_button_logout).findViewById(R.id.sidebar_option_button).performClick();
        // The sync is held until the test lets it go.
        CountDownLatch held = new CountDownLatch(1);
        AtomicBoolean running = new AtomicBoolean();
        AtomicBoolean ended = new AtomicBoolean();
        Syncs.binder().getSyncEventsNotifier().addListener(new SyncEventListener() {
            @Override
            public void onSyncStarted() {
                running.set(true);
                try {
                    held.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                ended.set(true);
            }
        });
        SyncServiceConnector.getInstance().requestSync();
        Platform.await(running::get);
        int logouts = Platform.count("POST /api/tkab/logout -> 204");
        // Confirming returns while the sync is still held, which shows the screen does not wait
        // for it.
        SettingsTest.confirm();

        // Right after confirming, the sync has not ended and the account is still there: the
        // logout waits for the running sync.
        assertFalse(ended.get());
        assertTrue(AiqAccountManager.getInstance().hasAccount());
        // Releasing the sync lets the deferred logout finish, which the wait below checks by the
        // account and a new logout request.
        held.countDown();
        Platform.await(() -> !AiqAccountManager.getInstance().hasAccount() && Platform.count("POST /api/tkab/logout -> 204") > logouts);
    }

    @Test
    public void aSyncFailingWhileTheHomeIsInTheBackgroundShowsItsDialogOnReturn() throws Exception {
        FragmentActivity home = (FragmentActivity) LoginTest.loginToHome();
        syncs.settle();
        // Moves the home to the background before any sync fails.
        AppHost.controller(home).pause().stop();
        failSyncsWithOutOfMemory();

        assertEquals(SyncAdapter.RESULT_FAILURE_TEMPORARY, syncs.syncNow());
        // Kept to show when the home comes back.
        Platform.await(() -> home.getSupportFragmentManager().findFragmentByTag("syncfailedinfo") != null);
    }

    @Test
    public void theHomeListsItsLaunchablesAgainWhenItComesBack() throws Exception {
        Activity home = login();
        // A full stop-and-return cycle; the launchables must be listed again afterwards.
        AppHost.controller(home).pause().stop().restart().resume();
        Platform.await(() -> LaunchablesTest.shown(home, R.id.launchable_text).size() > 0);
    }
}

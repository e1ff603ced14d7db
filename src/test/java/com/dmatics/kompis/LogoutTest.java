/*
 * Drives logout from the home screen's menu against the running platform server, with every test
 * first logging in and then opening the confirmation dialog. Each test then checks either the
 * dialog's text or what confirming it does. openLogoutDialog and message are shared helpers, and
 * PushTest also calls openLogoutDialog. setUp runs Platform.start first because every test needs
 * the server. The logout request is detected by counting lines in the server's request log, not by
 * reading a reply.
 */
package com.dmatics.kompis;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.melvovel.aiq.authentication.AiqAccountManager;
import com.melvovel.aiq.protocol.Document;
import com.melvovel.aiq.protocol.SyncStatus;
import com.melvovel.aiq.store.DocumentStoreImpl;
import com.melvovel.tkab.ui.login.KompisLoginActivity;
import com.melvovel.tkab.utils.KompisUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(KompisTestRunner.class)
public class LogoutTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Platform.start();
    }

    /**
     * Clicks the logout menu item and takes the newest dialog Robolectric recorded, so the click
     * must show the confirmation dialog before returning; any later dialog would be picked
     * instead.
     */
    static AlertDialog openLogoutDialog(Activity home) {
        shadowOf(home).clickMenuItem(R.id.action_logout);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void logoutRemovesTheAccountTellsTheServerAndShowsLoginAgain() throws Exception {
        Syncs syncs = Syncs.watch();
        Activity home = LoginTest.loginToHome();
        // What the first sync posts to the main thread is handled before the user logs out.
        syncs.settle();
        AlertDialog dialog = openLogoutDialog(home);
        assertEquals(app.getString(R.string.logout_message), message(dialog));

        // The server log lives for the whole JVM and earlier tests may already have logged out, so
        // a baseline is taken before the click. Waiting for the count to pass it, e.g. 3 becoming
        // 4, shows that this click sent the request.
        int logouts = Platform.count("POST /api/tkab/logout -> 204");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Platform.await(() -> Platform.count("POST /api/tkab/logout -> 204") > logouts);

        // The account must be gone both from the app's own manager and from Android's
        // AccountManager. The home pager must have no pages left, and the next started activity
        // must resolve to the login screen.
        assertFalse(AiqAccountManager.getInstance().hasAccount());
        assertEquals(0, android.accounts.AccountManager.get(app).getAccountsByType("com.dmatics.kompis").length);
        assertEquals(0, ((ViewPager) home.findViewById(R.id.home_launchable_pager)).getAdapter().getCount());
        assertEquals(KompisLoginActivity.class, AppHost.follow(shadowOf(app).getNextStartedActivity()).getClass());
    }

    @Test
    public void logoutWarnsAboutUnsentDefectReports() throws Exception {
        Activity home = LoginTest.loginToHome();
        // The reports count in the session's solution, known once the first sync brought it.
        Platform.await(() -> "tkab".equals(KompisUtils.getSolution(app)));
        // A report with status CREATED counts as not yet sent. It is inserted only after the
        // session's solution is known, so the dialog can switch to the unsynced-reports message.
        Document report = new Document("{\"text\":\"Broken mirror\"}", "TKAB.VehicleDefectReport", "tkab");
        report.setSyncStatus(SyncStatus.CREATED);
        DocumentStoreImpl.withSwitching(app).insert(report);

        assertEquals(app.getString(R.string.logout_unsynced_reports_message), message(openLogoutDialog(home)));
    }
}

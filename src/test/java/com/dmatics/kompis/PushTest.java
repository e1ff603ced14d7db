/*
 * Checks the push life cycle from login to logout. After login, the first sync registers with GCM
 * and reports the token to the server. A broadcast shaped like a GCM message then makes the app
 * sync, and logging out through LogoutTest's dialog unregisters. syncs is watched before login, so
 * it collects sync results and the pushed sync can be seen.
 */
package com.dmatics.kompis;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.melvovel.aiq.synchronization.SyncAdapter;
import com.melvovel.aiq.synchronization.SyncServiceConnector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(KompisTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Platform.start();
    }

    @Test
    public void theFirstSyncRegistersForPushAPushSyncsAndLogoutUnregisters() throws Exception {
        Syncs syncs = Syncs.watch();
        Activity home = LoginTest.loginToHome();
        syncs.settle();

        String registrationId = GCMRegistrar.getRegistrationId(app);
        assertFalse(registrationId.isEmpty());
        Platform.await(() -> SyncServiceConnector.getInstance().isPushAvailable());
        // Finding the token in the server's request log proves that the registration reached the
        // server.
        assertTrue(Platform.log().contains("push gcm token=" + registrationId));

        // GCM delivers a push to the app's receiver.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("sync", "true"));
        Platform.await(() -> !syncs.results.isEmpty());
        // The first result recorded after the broadcast must be a success.
        assertEquals(SyncAdapter.RESULT_SUCCESS, (int) syncs.results.get(0));

        LogoutTest.openLogoutDialog(home).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both must hold: the stored registration id is cleared and push is no longer available.
        Platform.await(() -> GCMRegistrar.getRegistrationId(app).isEmpty() && !SyncServiceConnector.getInstance().isPushAvailable());
    }
}

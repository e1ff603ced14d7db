/*
 * Robolectric tests of the account side as the system and other apps see it. Each test binds a
 * service by intent and talks to it through its binder or a Messenger. It then checks the Bundles
 * sent back, the account AiqAccountManager holds, or the accounts left in the AccountManager.
 * Platform.start runs before every test, and asynchronous answers are waited for with
 * Platform.await and a condition.
 */
package com.dmatics.kompis;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.melvovel.aiq.authentication.AiqAccountManager;
import com.melvovel.aiq.authentication.AiqAuthenticationService;
import com.melvovel.tkab.authentication.AccountAuthenticatorService;
import com.melvovel.tkab.ui.login.KompisLoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(KompisTestRunner.class)
public class AccountTest {

    /**
     * The application Robolectric created for the run; every service is bound and every account is
     * stored through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Platform.start();
    }

    /** Binds a service as a client in another app would and answers its binder. */
    private IBinder bind(Intent intent) throws Exception {
        // A one-element array lets the anonymous connection hand the binder back to this method.
        final IBinder[] binder = new IBinder[1];
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        Platform.await(() -> binder[0] != null);
        return binder[0];
    }

    @Test
    public void systemAuthenticatorAnswersTheLoginScreenAndTheStoredToken() throws Exception {
        // The account manager, which holds this permission, is the caller.
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        // Binding with ACTION_AUTHENTICATOR_INTENT and wrapping the binder with asInterface is the
        // route the system uses, so the calls below take the same binder path.
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(bind(
                new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setClass(app, AccountAuthenticatorService.class)));
        // One list gathers every onResult Bundle in order: index 0 answers addAccount and index 1
        // answers getAuthToken.
        final List<Bundle> results = new ArrayList<>();
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                results.add(value);
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        };

        // The account type is passed as the token type as well, the same way tokens are stored
        // below.
        authenticator.addAccount(response, "com.dmatics.kompis", "com.dmatics.kompis", null, null);
        Intent login = results.get(0).getParcelable(AccountManager.KEY_INTENT);
        // The Intent's component shows which login screen the subclassed authenticator chose.
        assertEquals(KompisLoginActivity.class.getName(), login.getComponent().getClassName());

        Account account = new Account("driver1", "com.dmatics.kompis");
        // With a token cached for the account, getAuthToken answers from that cache instead of
        // with the login Intent.
        AccountManager.get(app).addAccountExplicitly(account, null, null);
        AccountManager.get(app).setAuthToken(account, "com.dmatics.kompis", "token-1");
        authenticator.getAuthToken(response, account, "com.dmatics.kompis", null);
        assertEquals("token-1", results.get(1).getString(AccountManager.KEY_AUTHTOKEN));
    }

    @Test
    public void loginServiceForOtherAppsLogsInAndReplies() throws Exception {
        Messenger service = new Messenger(bind(new Intent(app, AiqAuthenticationService.class)));
        final List<Bundle> replies = new ArrayList<>();
        // Only replies of the single kind checked below are collected; any other message is
        // ignored.
        Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 30) {
                    replies.add(msg.getData());
                }
            }
        });
        // The message carries credentials, organisation, API root and a nested extras Bundle, and
        // sets replyTo so the service can answer.
        Message login = Message.obtain(null, 10);
        Bundle data = new Bundle();
        data.putString("username", "driver2");
        data.putString("password", "secret2");
        data.putString("orgName", "tkab");
        data.putString("apiRootUrl", "https://platform.example/api/");
        Bundle extras = new Bundle();
        extras.putString("tripNumber", "17");
        data.putBundle("extras", extras);
        login.setData(data);
        login.replyTo = replyTo;
        service.send(login);

        Platform.await(() -> !replies.isEmpty());
        assertTrue(replies.get(0).getBoolean("loginSuccessful"));
        assertEquals("driver2", replies.get(0).getString("username"));
        assertEquals("driver2", AiqAccountManager.getInstance().getAccount().getUsername());
        // The extras reach the log with an x- prefix on each key, which is what this check
        // matches.
        assertTrue(Platform.log().contains("login extras={x-tripNumber=17}"));
    }

    @Test
    public void loginServiceTakesMessagesWithoutAReplyAddress() throws Exception {
        Messenger service = new Messenger(bind(new Intent(app, AiqAuthenticationService.class)));
        Bundle data = new Bundle();
        data.putString("username", "driver2");
        Message incomplete = Message.obtain(null, 10);
        // A copy is sent so that the password and the other fields added afterwards do not reach
        // this first, incomplete message.
        incomplete.setData(new Bundle(data));
        service.send(incomplete);
        data.putString("password", "secret2");
        data.putString("orgName", "tkab");
        data.putString("apiRootUrl", "https://platform.example/api/");
        Message login = Message.obtain(null, 10);
        login.setData(data);
        // Neither this message nor the one after it sets replyTo, which is the case this test
        // covers.
        service.send(login);
        // The login's answer is handled once its analytics event is logged.
        Platform.await(() -> !ShadowLog.getLogsForTag("Answers").isEmpty());
        Message again = Message.obtain(null, 10);
        again.setData(data);
        service.send(again);
        // Awaiting an always-true condition serves only as a pause point before the stored
        // username is checked.
        Platform.await(() -> true);
        assertEquals("driver2", AiqAccountManager.getInstance().getAccount().getUsername());
    }

    @Test
    public void anInvalidStoredAccountIsRemovedAtStart() throws Exception {
        Account stale = new Account("driver3", "com.dmatics.kompis");
        AccountManager.get(app).addAccountExplicitly(stale, null, null);
        AccountManager.get(app).setAuthToken(stale, "com.dmatics.kompis", "token-3");
        // Initialising the manager with this account already stored is the start-up case; the test
        // then waits until no account of the type is left.
        AiqAccountManager.getInstance().initialize(app);
        Platform.await(() -> AccountManager.get(app).getAccountsByType("com.dmatics.kompis").length == 0);
    }
}

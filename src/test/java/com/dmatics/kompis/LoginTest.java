/*
 * Tests the Kompis login screen the app starts with: the stored account, server errors, the
 * enabled state of the button, cancelling, and a start that already has an account. login() fills
 * and submits the form. loginToHome() also waits for the home start and follows it, and
 * LaunchablesTest and DeveloperHomeTest use it to reach a logged-in home.
 */
package com.dmatics.kompis;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovel.aiq.authentication.AiqAccountManager;
import com.melvovel.tkab.ui.home.phone.PhoneHomeActivity;
import com.melvovel.tkab.ui.login.KompisLoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(KompisTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() throws Exception {
        Platform.start();
    }

    /** Types the three fields on the login screen the app starts with and presses Login. */
    static Activity login(String user, String password, String trip) throws Exception {
        // Starts whatever the launcher opens; with no account yet, that is the login screen.
        Activity login = AppHost.launch();
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        ((EditText) login.findViewById(R.id.login_tripnr)).setText(trip);
        login.findViewById(R.id.login_button).performClick();
        // Returns right after the click, before the login request has an answer.
        return login;
    }

    /** Logs in as driver1 and answers the home screen that opens. */
    static Activity loginToHome() throws Exception {
        return loginToHome("driver1", "secret1");
    }

    static Activity loginToHome(String user, String password) throws Exception {
        // Every home login uses the same trip number; the first test finds it in the log as the
        // x-tripNumber extra.
        final Activity login = login(user, password, "4711");
        // Waits until a start is queued, then takes it and follows it to the running home.
        Platform.await(() -> shadowOf(login).peekNextStartedActivity() != null);
        return AppHost.follow(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void loginKeepsTheAccountAndOpensHomeWithTheFullName() throws Exception {
        Activity home = loginToHome();

        assertEquals(PhoneHomeActivity.class, home.getClass());
        assertEquals("Anna Andersson", ((AppCompatActivity) home).getSupportActionBar().getTitle());
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // After a single login, exactly one account of this type is expected.
        Account account = accounts.getAccountsByType("com.dmatics.kompis")[0];
        assertEquals("driver1", account.name);
        assertEquals("driver1", accounts.getUserData(account, AiqAccountManager.USER_ID_KEY));
        assertEquals("tkab", accounts.getUserData(account, AiqAccountManager.ORGANIZATION_NAME_KEY));
        assertNotNull(accounts.peekAuthToken(account, "com.dmatics.kompis"));
        assertEquals("driver1", AiqAccountManager.getInstance().getAccount().getId());
        assertTrue(Platform.log().contains("login extras={x-tripNumber=4711}"));
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndTheFormComesBack() throws Exception {
        final Activity login = login("driver1", "wrong", "4711");
        // The error shows asynchronously as a dialog, so its message is read only once one exists.
        Platform.await(() -> ShadowDialog.getLatestDialog() != null);

        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Invalid username or password", message.getText().toString());
        assertTrue(login.findViewById(R.id.login_button).isShown());
        assertTrue(login.findViewById(R.id.login_username).isEnabled());
        assertTrue(login.findViewById(R.id.login_tripnr).isEnabled());
        assertFalse(AiqAccountManager.getInstance().hasAccount());
    }

    @Test
    public void loginStaysDisabledWhileAFieldIsEmpty() throws Exception {
        Activity login = AppHost.launch();
        ((EditText) login.findViewById(R.id.login_username)).setText("driver1");
        ((EditText) login.findViewById(R.id.login_password)).setText("secret1");
        // With the trip number empty, Login stays disabled even though both other fields are
        // filled.
        assertFalse(login.findViewById(R.id.login_button).isEnabled());

        ((EditText) login.findViewById(R.id.login_tripnr)).setText("4711");
        assertTrue(login.findViewById(R.id.login_button).isEnabled());
    }

    @Test
    public void cancelDuringLoginStopsItAndTheFormComesBack() throws Exception {
        Activity login = login("driver1", "secret1", "4711");
        // The cancel control is a container, and the clickable icon button is inside it.
        login.findViewById(R.id.cancel_button).findViewById(R.id.icon_button).performClick();
        // Gives the cancelled login time to come back before the checks that no home was started.
        Thread.sleep(1000);
        Platform.await(() -> true);

        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(login.findViewById(R.id.login_button).isShown());
        assertTrue(login.findViewById(R.id.login_tripnr).isEnabled());
    }

    @Test
    public void startWithAnAccountOpensHome() throws Exception {
        loginToHome();
        // A second launch with the account already stored goes straight to the home.
        assertEquals(PhoneHomeActivity.class, AppHost.launch().getClass());
    }
}

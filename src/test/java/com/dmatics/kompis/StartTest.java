/*
 * Launches the app through AppHost and checks that it lands on KompisLoginActivity with the
 * username, password and trip-number fields shown and the login button visible.
 */
package com.dmatics.kompis;

import android.app.Activity;
import android.view.View;

import com.melvovel.tkab.ui.login.KompisLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(KompisTestRunner.class)
public class StartTest {

    @Test
    public void launcherWithoutAccountShowsKompisLogin() throws Exception {
        Activity screen = AppHost.launch();

        assertEquals(KompisLoginActivity.class, screen.getClass());
        assertTrue(screen.findViewById(R.id.login_username).isShown());
        assertTrue(screen.findViewById(R.id.login_password).isShown());
        assertTrue(screen.findViewById(R.id.login_tripnr).isShown());
        // Only the button's own visibility is checked here, unlike the fields' isShown, so a
        // hidden ancestor would not fail this line.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.login_button).getVisibility());
    }
}

/*
 * Routes the launch to the home screen when an account exists, or to login when none does. It then
 * closes itself so that it never stays on the back stack.
 */
package com.melvovel.tkab.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.melvovel.aiq.authentication.AiqAccountManager;
import com.melvovel.tkab.ui.home.phone.PhoneHomeActivity;
import com.melvovel.tkab.ui.login.KompisLoginActivity;

/**
 * Activity that starts PhoneHomeActivity when an account exists,
 * otherwise KompisLoginActivity.
 */
public class KompisStartupActivity extends AppCompatActivity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startHomeActivity();
    }

	private void startHomeActivity() {
		// The launching intent is reused and only its target class changes, so its action, data
		// and extras are passed on to the chosen activity.
		Intent startIntent = getIntent();
		if (AiqAccountManager.getInstance().hasAccount()) {
			startIntent.setClass(this, PhoneHomeActivity.class);
		}
		else {
			startIntent.setClass(this, KompisLoginActivity.class);
		}

        // CLEAR_TOP clears activities above an existing instance of the target, and NEW_TASK
        // allows the start to come from a new task.
        startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(startIntent);
		// Finishing here means pressing Back from the target does not return to this empty routing
		// screen.
		finish();
	}


}

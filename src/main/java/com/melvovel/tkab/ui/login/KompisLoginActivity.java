package com.melvovel.tkab.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.melvovel.aiq.protocol.AuthResult;
import com.melvovel.appeardev.ui.login.BaseLoginActivity;
import com.melvovel.tkab.ui.home.phone.PhoneHomeActivity;
import com.dmatics.kompis.R;

import java.util.HashMap;

/**
 * Login activity
 */
public class KompisLoginActivity extends BaseLoginActivity {

    /**
     * Guards onCancelLogin so cancelLogin reaches the service at most once per login attempt.
     * onLogin resets it.
     */
    private boolean loginCancelled;
    private EditText tripField;
    private ImageButton tripFieldClearButton;

    /*--------------------------------------------------------------------------
     * Lifecycle events
     *------------------------------------------------------------------------*/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initializeEvents and the two calls below, which all use tripField and
        // would fail while it is still null.
        initializeLayout();
        initializeEvents();

        // Enable login button on input and mark as required input
        addRequiredInputForLogin(this.tripField);
        enableLoginOnInput(this.tripField);
    }

    /**
     * Returns the ID of the layout resource that should be the content view.
     *
     * @return layout resource ID
     */
    @Override
    protected int getLayoutResourceId() {
        return R.layout.activity_login;
    }

    /*--------------------------------------------------------------------------
     * Initialization
     *------------------------------------------------------------------------*/

    private void initializeLayout() {
        this.tripField = (EditText) this.findViewById(R.id.login_tripnr);
        this.tripFieldClearButton = (ImageButton) this.findViewById(R.id.login_clear_tripnr);
    }

    private void initializeEvents() {
        this.tripField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                refreshClearButtonState(tripField, tripFieldClearButton);
            }
        });

        this.tripField.addTextChangedListener(new BaseLoginActivity.TextChangedListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);
                refreshClearButtonState(tripField, tripFieldClearButton);
            }
        });

        this.tripFieldClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText fires the text watcher above, so the clear button's state is refreshed
                // as well.
                tripField.setText("");
            }
        });
    }

    /*--------------------------------------------------------------------------
     * Business logic
     *------------------------------------------------------------------------*/

    /**
     * Called when a login is requested. Starts the login with the trip number as an extra.
     *
     * @param userName the user name input
     * @param password the password input
     * @param url the URL input
     */
    @Override
    protected void onLogin(String userName, String password, String url) {
        // Reset so that a cancel for this new attempt is passed on to loginService.
        this.loginCancelled = false;

        // The field stays disabled while the login runs. Only the first cancel or onError enables
        // it again. On success it is left disabled.
        this.tripField.setEnabled(false);
        hideSoftInputFromField(this.tripField);
        this.tripFieldClearButton.setVisibility(View.INVISIBLE);

        String organization = "tkab";
        // Trimmed, so input of only spaces is sent as an empty trip number.
        String tripNr = this.tripField.getText().toString().trim();

        HashMap<String, String> extras = new HashMap<String, String>();
        extras.put("x-tripNumber", tripNr);
        this.loginService.startLogin(userName, password, url, organization, extras);
    }

    /**
     * Called when a login is cancelled.
     */
    @Override
    protected void onCancelLogin() {
        // Repeated cancels are ignored until the next onLogin.
        if (!this.loginCancelled) {
            this.loginService.cancelLogin();
            this.loginCancelled = true;
            this.tripField.setEnabled(true);
        }
    }

    /*--------------------------------------------------------------------------
     * Login events
     *------------------------------------------------------------------------*/

    /**
     * Called when a login encounters an error.
     *
     * @param userName the user name entered
     * @param message the error message
     */
    @Override
    public void onError(String userName, String message) {
        super.onError(userName, message);
        this.tripField.setEnabled(true);
    }

    /**
     * Called when a login succeeds.
     *
     * @param result the authorization result
     */
    @Override
    public void onSuccess(AuthResult result) {
        // This activity is not finished here.
        Intent intent = new Intent(this, PhoneHomeActivity.class);
        startActivity(intent);
    }
}

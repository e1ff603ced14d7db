/*
 * Developer login screen built on the base login flow, adding an organization name that is either
 * typed in or taken from a built-in value. The base onCreate sets the content view and login
 * service before this class wires its own organization views, so the order in onCreate matters. A
 * login attempt disables the organization input, picks the organization and hands everything to
 * the login service. A cancel is forwarded to the service once per attempt, errors re-enable the
 * organization input, and success opens the home screen. The organization text is saved in its own
 * preferences file on pause and restored on resume.
 */
package com.melvovel.appeardev.ui.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.melvovel.aiq.protocol.AuthResult;
import com.melvovel.aiq.ui.keyboard.KeyboardSensitiveLayout;
import com.melvovel.appeardev.utils.AnalyticsHelper;
import com.melvovel.appeardev.utils.IntentUtils;
import com.dmatics.kompis.R;

/**
 * A developer version of the {@link BaseLoginActivity}.
 *
 * <p>The developer login also asks for an organization name, unless a default organization is built in.
 */
public class DeveloperLoginActivity extends BaseLoginActivity {

    private static final String TAG = DeveloperLoginActivity.class.getSimpleName();

    /**
     * The text input used for organization name.
     */
    private EditText orgNameField;
    /**
     * The button used to clear the organization name text input.
     */
    private ImageButton orgNameClearButton;
    /**
     * Signifies if a manual login cancel has been done or not, so that an ongoing login is cancelled only once.
     */
    private boolean loginCancelled;

    private AnalyticsHelper analyticsHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate because findViewById needs the content view, and topLayout and
        // passwordField are only set by the base setup.
        initializeLayout();
        initializeEvents();

        analyticsHelper = new AnalyticsHelper(this);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.login_screen;
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences prefs = getSharedPreferences("PREF_DEVELOPER_LOGIN", Context.MODE_PRIVATE);
        // The built-in organization is the fallback only when no organization has been saved yet.
        String defaultOrg = "exampleorg".isEmpty() ? "" : "exampleorg";
        orgNameField.setText(prefs.getString("organization", defaultOrg));

        analyticsHelper.sendScreenName(TAG);
    }

    @Override
    protected void onPause() {
        super.onPause();

        SharedPreferences prefs = getSharedPreferences("PREF_DEVELOPER_LOGIN", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("organization", orgNameField.getText().toString());
        editor.apply();
    }

    @Override
    protected void onLogin(String userName, String password, String serverUrl) {
        // Reset for each attempt so that a cancel during this attempt reaches the login service.
        loginCancelled = false;
        orgNameField.setEnabled(false);
        orgNameClearButton.setVisibility(View.INVISIBLE);

        hideSoftInputFromField(orgNameField);

        // Use the default organization if defined, otherwise use the login field
        String organization = !"exampleorg".isEmpty() ? "exampleorg" : orgNameField.getText().toString().trim();

        loginService.startLogin(userName, password, serverUrl, organization);
    }

    @Override
    protected void onCancelLogin() {
        // The cancel button first restores the base UI, then calls this; the flag keeps repeated
        // calls from cancelling the service again until the next onLogin.
        if (!loginCancelled) {
            loginService.cancelLogin();
            loginCancelled = true;
            orgNameField.setEnabled(true);
        }
    }

    @Override
    public void onError(String username, String errorMessage) {
        // The base restores the username, password and buttons and shows the error dialog, but it
        // has no knowledge of the organization field, so that one is enabled here.
        super.onError(username, errorMessage);
        Log.d(TAG, "Login error");
        orgNameField.setEnabled(true);
    }

    @Override
    public void onSuccess(AuthResult authResult) {
        Log.d(TAG, "Login successful");
        // The home activity intent comes from IntentUtils.
        Intent intent = IntentUtils.getHomeActivityIntent(this);
        startActivity(intent);
    }

    private void initializeLayout() {
        orgNameClearButton = (ImageButton) findViewById(R.id.login_clear_org_name);
        orgNameField = (EditText) findViewById(R.id.login_org_name);

        // Hide the organization input if a default organization is defined
        if (!"exampleorg".isEmpty()) {
            // Hide the organization entry form
            FrameLayout orgFrame = (FrameLayout) findViewById(R.id.login_org_name_frame);
            orgFrame.setVisibility(View.GONE);

            // With the organization input hidden, the Done key on the password field starts a
            // login once username and password are non-empty.
            enableLoginOnInput(passwordField);

            KeyboardSensitiveLayout keyboardSensitiveLayout = (KeyboardSensitiveLayout) findViewById(R.id.login_root);
            // A weight sum of 2 with weight 1 on topLayout gives the top part half the root
            // layout's height.
            keyboardSensitiveLayout.setWeightSum(2f);
            LinearLayout.LayoutParams defaultParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            topLayout.setLayoutParams(defaultParams);

            ImageView brandImage = (ImageView) findViewById(R.id.login_top_brand);
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // Converts 240 dp to pixels, for example 480 pixels at a density of 2.0.
            final int brandImageSizePixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, displayMetrics);
            RelativeLayout.LayoutParams brandLayoutParams =
                    new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, brandImageSizePixels);
            brandImage.setLayoutParams(brandLayoutParams);
            // Reads back the params just set so the centering rule applies to the brand image.
            RelativeLayout.LayoutParams centerLayoutParam = (RelativeLayout.LayoutParams) brandImage.getLayoutParams();
            centerLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        } else {
            // Here the organization is required, so both the login button and the Done action wait
            // until it has text.
            addRequiredInputForLogin(orgNameField);
            enableLoginOnInput(orgNameField);

            // Set the organization field to the default organization value if there is one
            if (!"exampleorg".isEmpty()) {
                orgNameField.setText("exampleorg");
            }
        }
    }

    private void initializeEvents() {
        // The clear button shows only while the field has focus and text; the text listener's
        // super call also updates whether the login button is enabled.
        orgNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                refreshClearButtonState(orgNameField, orgNameClearButton);
            }
        });
        orgNameField.addTextChangedListener(new TextChangedListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);
                refreshClearButtonState(orgNameField, orgNameClearButton);
            }
        });
        orgNameClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                orgNameField.setText("");
            }
        });
    }
}

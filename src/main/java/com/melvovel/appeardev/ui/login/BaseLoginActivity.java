package com.melvovel.appeardev.ui.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovel.aiq.authentication.AiqAccountManager;
import com.melvovel.aiq.authentication.LoginService;
import com.melvovel.aiq.ui.keyboard.KeyboardDetector;
import com.melvovel.aiq.ui.widgets.IconButton;
import com.melvovel.appeardev.BuildConfig;
import com.melvovel.appeardev.ui.widgets.AiqReselectSpinner;
import com.melvovel.appeardev.ui.widgets.AiqServerSpinnerAdapter;
import com.dmatics.kompis.R;

import java.util.ArrayList;

/**
 * Base login screen. Subclasses provide the layout, start the real login in onLogin and stop it in
 * onCancelLogin. The UI is put in a busy state before onLogin and returned to idle by cancel or
 * onError.
 */
public abstract class BaseLoginActivity extends AppCompatActivity implements LoginService.LoginResultListener {

    /**
     * The text input used for user name.
     */
    protected EditText usernameField;
    /**
     * The text input used for password.
     */
    protected EditText passwordField;
    /**
     * The button used to clear the user name text input.
     */
    protected ImageButton usernameClearButton;
    /**
     * The button used to clear the password text input.
     */
    protected ImageButton passwordClearButton;
    /**
     * The button used to activate the login procedure.
     */
    protected Button loginButton;
    /**
     * The button used during an ongoing login procedure to cancel it.
     */
    protected IconButton cancelButton;
    /**
     * The top part of the login screen.
     */
    protected RelativeLayout topLayout;

    /**
     * The handler used for logging in.
     */
    protected LoginService loginService;

    /**
     * The keyboard detector, used to detect when the keyboard has been opened so that UI elements above the keyboard
     * can be hidden.
     */
    private KeyboardDetector keyboardDetector;
    /**
     * Obtained in onCreate before the layout and events are set up, and used by every
     * hideSoftInputFromField call.
     */
    private InputMethodManager inputMethodManager;


    /**
     * The current server url to attempt to login to.
     */
    private String serverUrl;
    /**
     * The current server port to attempt to login to. If !> 0, port not used.
     */
    private int serverPort;
    /**
     * Whether to use https or not when logging in.
     */
    private boolean serverIsHttps;

    /**
     * The spinner for selecting the server.
     */
    private AiqReselectSpinner serverSpinner;
    /**
     * The adapter for the spinner for selecting the server.
     */
    private AiqServerSpinnerAdapter serverSpinnerAdapter;
    
    /**
     * A boolean to indicate whether to show or not the serve spinner.
     */
    private boolean showServerSpinner;

    /**
     * The dialog to configure a custom server.
     */
    private AlertDialog serverPickerDialog;
    /**
     * The text field used to set a custom server url.
     */
    private EditText serverPickerDialogCustomUrl;
    /**
     * The text field used to set a custom server port.
     */
    private EditText serverPickerDialogCustomPort;
    /**
     * Whether to use https or not for a custom server.
     */
    private CheckBox serverPickerDialogCustomHTTPS;

    /**
     * Fields that must be non-empty before the login button is enabled or the keyboard's done
     * action logs in. The list exists only between onCreate and onDestroy, so add to it only in
     * that span.
     */
    private ArrayList<EditText> requiredFields;


    /**
     * Order matters: the content view must be set before initializeLayout looks up views, and
     * those views must exist before initializeEvents attaches listeners to them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AiqAccountManager.getInstance().hasAccount()) {
            // an account already exists, so just exit
            finish();
        }

        // finish() above only requests closing, so the setup below still runs and every view field
        // is assigned.
        setContentView(getLayoutResourceId());

        loginService = new LoginService(this);
        loginService.setLoginResultListener(this);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        initializeLayout();
        initializeEvents();

        // Subclasses can add more required fields after this super call returns, because the list
        // is already created here.
        requiredFields = new ArrayList<>();
        addRequiredInputForLogin(usernameField);
        addRequiredInputForLogin(passwordField);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // These keys must match the ones written in onPause. A stored port of 0, the default,
        // means buildApiUrl adds no port.
        SharedPreferences prefs = getSharedPreferences("PREF_BASE_LOGIN", Context.MODE_PRIVATE);

        usernameField.setText(prefs.getString("userName", ""));
        serverUrl = prefs.getString("serverUrl", "login-server.example");
        serverPort = prefs.getInt("serverPorti", 0);
        serverIsHttps = prefs.getBoolean("serverHttps", false);
        int spinnerPosition = prefs.getInt("spinner", 0);
        // Position 0 is left as the adapter's initial selection. The spinner is touched only when
        // it was set up.
        if(showServerSpinner && spinnerPosition > 0) {
            serverSpinner.setSelectionWithoutEvent(spinnerPosition);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        SharedPreferences prefs = getSharedPreferences("PREF_BASE_LOGIN", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // serverSpinner stays null when setupServerSpinner never ran.
        if(serverSpinner != null) {
            editor.putInt("spinner", serverSpinner.getSelectedItemPosition());
        }
        editor.putString("userName", usernameField.getText().toString());
        editor.putString("serverUrl", serverUrl);
        editor.putInt("serverPorti", serverPort);
        editor.putBoolean("serverHttps", serverIsHttps);
        // apply() writes asynchronously, so pausing does not wait on disk.
        editor.apply();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        requiredFields.clear();
        requiredFields = null;
    }

    /**
     * Gets the layout id for this activity.
     *
     * @return the layout id for this activity
     */
    abstract protected int getLayoutResourceId();

    /**
     * Restores the idle UI before showing the message. The dialog cannot be cancelled, so only OK
     * closes it.
     */
    @Override
    public void onError(String username, String errorMessage) {
        prepareCancelLogin();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errorMessage)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    protected void addRequiredInputForLogin(EditText input) {
        requiredFields.add(input);
    }

    /**
     * Makes the keyboard's done key start a login, but only when every required field is
     * non-empty. Otherwise it returns false and the default done handling runs. The username is
     * trimmed and the password is not.
     */
    protected void enableLoginOnInput(EditText input) {
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (EditorInfo.IME_ACTION_DONE == actionId && allRequiredFieldsFilled()) {
                    prepareLogin();
                    String username = usernameField.getText().toString().trim();
                    String password = passwordField.getText().toString();

                    onLogin(username, password, buildApiUrl());
                    handled = true;
                }
                return handled;
            }
        });
    }

    protected void hideSoftInputFromField(EditText editText) {
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * The clear button shows only while its field has focus and holds text. INVISIBLE keeps its
     * space in the layout so nothing shifts.
     */
    protected void refreshClearButtonState(EditText view, View button) {
        boolean visible = view.hasFocus() && view.length() > 0;
        button.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void initializeLayout() {
        keyboardDetector = (KeyboardDetector) findViewById(R.id.login_root);
        topLayout = (RelativeLayout) findViewById(R.id.login_top);
        usernameClearButton = (ImageButton) findViewById(R.id.login_clear_username);
        usernameField = (EditText) findViewById(R.id.login_username);
        passwordClearButton = (ImageButton) findViewById(R.id.login_clear_password);
        passwordField = (EditText) findViewById(R.id.login_password);
        // Password input types switch to a monospace typeface by default. This keeps it in line
        // with the username field.
        passwordField.setTypeface(Typeface.DEFAULT);
        cancelButton = (IconButton) findViewById(R.id.cancel_button);
        loginButton = (Button) findViewById(R.id.login_button);

        // show the server spinner in non-release builds or in the appeariq flavor
        showServerSpinner = !"release".equalsIgnoreCase("release") || "kompis2".equalsIgnoreCase("appeariq");
    }

    private void initializeEvents() {
        keyboardDetector.setKeyboardVisibilityChangedListener(new KeyboardDetector.KeyboardVisibilityChangedListener() {
            @Override
            public void onVisibilityChanged(boolean visible) {
                // Posting runs the visibility change after the current callback returns rather
                // than inside it.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        topLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
                    }
                });
            }
        });

        // Without the spinner, serverSpinner and the picker dialog stay null, and prepareLogin
        // supplies the built-in server instead.
        if(showServerSpinner) {
            setupServerSpinner();
        }

        usernameField.addTextChangedListener(new TextChangedListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);
                refreshClearButtonState(usernameField, usernameClearButton);
            }
        });
        usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                refreshClearButtonState(usernameField, usernameClearButton);
            }
        });
        usernameClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                usernameField.setText("");
            }
        });

        passwordField.addTextChangedListener(new TextChangedListener() {
            @Override
            public void afterTextChanged(Editable editable) {
                super.afterTextChanged(editable);
                refreshClearButtonState(passwordField, passwordClearButton);
            }
        });
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                refreshClearButtonState(passwordField, passwordClearButton);
            }
        });
        passwordClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordField.setText("");
            }
        });

        // The click does not check required fields itself. The button's enabled state, kept by
        // TextChangedListener, guards it.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prepareLogin();
                String username = usernameField.getText().toString().trim();
                String password = passwordField.getText().toString();
                onLogin(username, password, buildApiUrl());
            }
        });

        // Resets the base UI first, then lets the subclass stop its login.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                prepareCancelLogin();
                onCancelLogin();
            }
        });
    }

    private void setupServerSpinner() {
        View customPicker = View.inflate(this, R.layout.login_server_picker, null);
        serverPickerDialogCustomUrl = (EditText) customPicker.findViewById(R.id.login_server_picker_url);
        serverPickerDialogCustomPort = (EditText) customPicker.findViewById(R.id.login_server_picker_port);
        serverPickerDialogCustomHTTPS = (CheckBox) customPicker.findViewById(R.id.login_server_picker_https);

        // Ticking HTTPS overwrites any typed port with 443, and unticking it writes 8080.
        serverPickerDialogCustomPort.setText("8080");

        serverPickerDialogCustomHTTPS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // tip for the common use case of https having to use port 443
                serverPickerDialogCustomPort.setText(serverPickerDialogCustomHTTPS.isChecked() ? "443" : "8080");
            }
        });

        // On confirm, the typed values replace the current server. An empty port, or one that is no
        // number, falls back to the protocol default, for example HTTPS gives 443.
        serverPickerDialog =
                new AlertDialog.Builder(this)
                        .setTitle(R.string.login_server_title)
                        .setView(customPicker)
                        .setPositiveButton(R.string.login_server_selected, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                serverUrl = serverPickerDialogCustomUrl.getText().toString();
                                serverIsHttps = serverPickerDialogCustomHTTPS.isChecked();

                                String portText = serverPickerDialogCustomPort.getText().toString().trim();
                                if(TextUtils.isEmpty(portText)) {
                                    // if empty, use the default port for the chosen protocol
                                    serverPort = serverIsHttps ? 443 : 8080;
                                } else {
                                    try {
                                        serverPort = Integer.parseInt(portText);
                                    } catch (NumberFormatException e) {
                                        // no number, so the default port as for an empty one
                                        serverPort = serverIsHttps ? 443 : 8080;
                                    }
                                }
                            }
                        })
                        .setNeutralButton(android.R.string.cancel, null)
                        .create();

        serverSpinner = (AiqReselectSpinner) findViewById(R.id.server_spinner);
        serverSpinner.setVisibility(View.VISIBLE);
        serverSpinnerAdapter = new AiqServerSpinnerAdapter(this, android.R.layout.simple_list_item_1);
        serverSpinner.setAdapter(serverSpinnerAdapter);
        serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Choosing the custom entry pre-fills the dialog with the current server, so a
                // stored port of 0 shows as "0". Other entries apply their values directly.
                AiqServerSpinnerAdapter.Server server = serverSpinnerAdapter.getItem(position);
                if(server.isCustom()) {
                    serverPickerDialogCustomUrl.setText(serverUrl);
                    serverPickerDialogCustomPort.setText(Integer.toString(serverPort));
                    serverPickerDialogCustomHTTPS.setChecked(serverIsHttps);
                    serverPickerDialog.show();
                } else {
                    serverUrl = server.getUrl();
                    serverPort = server.getPort();
                    serverIsHttps = server.isSecure();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // no selection has been made
            }
        });
    }

    /**
     * With no required fields this returns true.
     */
    private boolean allRequiredFieldsFilled() {
        boolean allFieldsFilled = true;
        for (EditText field : requiredFields) {
            if (field.length() == 0) {
                allFieldsFilled = false;
                break;
            }
        }
        return allFieldsFilled;
    }

    /**
     * Without the spinner, the built-in server overwrites the current settings on every attempt,
     * and onPause then persists them.
     */
    private void prepareLogin() {
        if(!showServerSpinner) {
            // without a server spinner, always use the default server
            serverUrl = "platform.example";
            serverIsHttps = BuildConfig.DEFAULT_HTTPS;
            serverPort = BuildConfig.DEFAULT_PORT;
        }

        hideSoftInput();

        usernameField.setEnabled(false);
        usernameClearButton.setVisibility(View.INVISIBLE);
        passwordField.setEnabled(false);
        passwordClearButton.setVisibility(View.INVISIBLE);
        loginButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.startAnimation();
    }

    private void prepareCancelLogin() {
        usernameField.setEnabled(true);
        passwordField.setEnabled(true);
        cancelButton.stopAnimation();
        cancelButton.setVisibility(View.GONE);
        loginButton.setVisibility(View.VISIBLE);
    }

    private void hideSoftInput() {
        hideSoftInputFromField(usernameField);
        hideSoftInputFromField(passwordField);
    }

    private String buildApiUrl() {
        StringBuilder buffer = new StringBuilder();
        buffer.append(serverIsHttps ? "https" : "http");
        buffer.append("://");
        buffer.append(serverUrl);
        if(serverPort > 0) {
            buffer.append(":");
            buffer.append(serverPort);
        }
        buffer.append("/api/");
        return buffer.toString();
    }


    /**
     * Handles the login.
     *
     * <p>When this is called, the UI has been set to busy, till {@link #onCancelLogin()} is called.
     *
     * @param userName the user name entered
     * @param password the password entered
     * @param serverUrl the server url to log in to, with format 'http(s)://{server url}:{port}/api/'
     */
    protected abstract void onLogin(String userName, String password, String serverUrl);

    /**
     * Handles if a login was cancelled.
     */
    protected abstract void onCancelLogin();

    /**
     * Basic text watcher that updates {@link #loginButton} in {@link #afterTextChanged(Editable)}.
     */
    protected class TextChangedListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) { }

        /**
         * Overrides in this class and its subclasses call super first. Skipping it would leave the
         * login button out of step with the required fields.
         */
        @Override
        public void afterTextChanged(Editable editable) {
            loginButton.setEnabled(allRequiredFieldsFilled());
        }
    }

}

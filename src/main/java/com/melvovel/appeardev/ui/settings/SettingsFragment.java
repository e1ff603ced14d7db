/*
 * Builds the settings screen. It shows account details, keeps a log-recipient address in shared
 * preferences, and offers buttons for syncing, logging out, clearing data and toggling the debug
 * server. The views, click listeners, logout receiver and sync-service binding are all set up in
 * onResume and released in onPause, so each resume builds them again. While the service is bound,
 * its callbacks turn the logout and clear-data buttons off during a sync and back on after it.
 * Closing actions go through the base class listeners, and the host activity then finishes.
 */
package com.melvovel.appeardev.ui.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvovel.aiq.authentication.AiqAccountManager;
import com.melvovel.aiq.diagnostics.LogCatServiceConnector;
import com.melvovel.aiq.protocol.AiqAccount;
import com.melvovel.aiq.synchronization.AiqSyncService;
import com.melvovel.aiq.synchronization.AiqSyncServiceConnection;
import com.melvovel.aiq.synchronization.SyncServiceConnector;
import com.melvovel.aiq.ui.widgets.IconButton;
import com.melvovel.aiq.utils.StringUtils;
import com.dmatics.kompis.R;

public class SettingsFragment extends SettingsFragmentBase {

  private static final String TAG = SettingsFragment.class.getSimpleName();

  /**
   * This is set from the Activity passed to onAttach, and the cast throws if the host is not an
   * AppCompatActivity. The debug callbacks use it to find views through the activity window
   * instead of the fragment view.
   */
  private AppCompatActivity homeActivity;

  private BroadcastReceiver logoutReceiver;

  /**
   * The Handler is bound to the looper of the thread that creates the fragment. The receiver and
   * sync callbacks post their UI changes through it.
   */
  private final Handler handler = new Handler();
  
  private AiqAccountManager accountManager;

  /**
   * It is assigned in initializeLoggingSection during onResume, and onPause reads it, so onPause
   * depends on onResume having run.
   */
  private EditText recipientField;

  /**
   * It is null whenever no binding is held, and onPause checks for that before unbinding.
   */
  private SyncServiceConnection syncServiceConnection;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.homeActivity = (AppCompatActivity) activity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    accountManager = AiqAccountManager.getInstance();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.settings_screen, container, false);
  }

  @Override
  public void onResume() {
    super.onResume();
    // If creating the account fails, the error is logged and setup continues. The about section
    // then skips the account fields when getAccount returns null.
    try {
      accountManager.createAccountIfNotExists(getActivity());
    } catch (Exception e) {
      //no account, or error getting it.
      Log.e(TAG, "Could not get or create the user account", e);
    }
    // Every resume replaces the click listeners and creates a new receiver and connection. onPause
    // removes that receiver and connection, which keeps the two calls paired.
    View view = getView();
    initializeActionBar();
    initializeAboutSection(view);
    initializeLoggingSection(view);
    initializeButtons(view);
    initializeLogoutReceiver();
    bindToSyncService();
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saving here keeps edits to the address even when no logs are sent.
    saveLogRecipient(recipientField.getText().toString());
    if (syncServiceConnection != null) {
      syncServiceConnection.unbindService(getActivity());
      syncServiceConnection = null;
    }
    // This unregisters the receiver that initializeLogoutReceiver registered during onResume.
    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(logoutReceiver);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * toggleDebugFeature calls this after the server starts. It enables the button and then redraws
   * the views from the server's actual alive state.
   */
  @Override
  protected void onDebugEnabled() {
    homeActivity.findViewById(R.id.settings_start_debug_server_button).setEnabled(true);
    IconButton toggleDebugServerButton = (IconButton) homeActivity.findViewById(R.id.settings_start_debug_server_button);
    TextView debugServerAddressView = (TextView) homeActivity.findViewById(R.id.settings_debug_server_address_view);
    setDebugServerViews(isDebugServerAlive(), toggleDebugServerButton, debugServerAddressView);
  }

  /**
   * This disables the button first. If the server is no longer alive, setDebugServerViews then
   * sets it back to the Wi-Fi state, so after Wi-Fi is lost the button ends up disabled.
   */
  @Override
  protected void onDebugDisabled() {
    homeActivity.findViewById(R.id.settings_start_debug_server_button).setEnabled(false);
    IconButton toggleDebugServerButton = (IconButton) homeActivity.findViewById(R.id.settings_start_debug_server_button);
    TextView debugServerAddressView = (TextView) homeActivity.findViewById(R.id.settings_debug_server_address_view);
    setDebugServerViews(isDebugServerAlive(), toggleDebugServerButton, debugServerAddressView);
  }

  private void bindToSyncService() {
    syncServiceConnection = new SyncServiceConnection(getView());
    Intent bindIntent = new Intent(getActivity(), AiqSyncService.class);
    // bindService returns false when the service cannot be bound. The connection is then set to
    // null so that onPause does not try to unbind it.
    boolean connected = getActivity().bindService(bindIntent, syncServiceConnection, Context.BIND_AUTO_CREATE);
    if (!connected) {
      Log.e(TAG, "Failed to bind to sync service.");
      syncServiceConnection = null;
    }
  }

  public void initializeActionBar() {
    ActionBar actionBar = homeActivity.getSupportActionBar();
    // An activity without an action bar gets no title or logo.
    if (actionBar != null) {
      actionBar.setTitle(R.string.settings_title);
      actionBar.setLogo(R.drawable.icon_settings_gray);
    }
  }

  private void initializeAboutSection(View view) {
    TextView version = (TextView) view.findViewById(R.id.settings_version_number);
    version.setText("2.2.1");
    TextView serverView = (TextView) view.findViewById(R.id.settings_server_information);
    AiqAccount account = accountManager.getAccount();
    if (account != null) {
      String serverURL = account.getDeviceUrl().split("api")[0];
      serverView.setText(serverURL);
      TextView orgView = (TextView) view.findViewById(R.id.settings_organization_name);
      orgView.setText(account.getOrgName());
      // The organization title is moved below the server line only when there is an account to
      // show.
      TextView orgTitle = (TextView) view.findViewById(R.id.settings_organization_title);
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) orgTitle.getLayoutParams();
      params.addRule(RelativeLayout.BELOW, R.id.settings_server_information);
      orgTitle.setLayoutParams(params);
    }
    // The static server is created in the base class's onAttach, which runs before onResume. This
    // branch is skipped only if that creation left it null.
    if (isDebugServerThere()) {
      IconButton toggleDebugServerButton = (IconButton) view.findViewById(R.id.settings_start_debug_server_button);
      TextView debugServerAddressView = (TextView) view.findViewById(R.id.settings_debug_server_address_view);
      setDebugServerViews(isDebugServerAlive(), toggleDebugServerButton, debugServerAddressView);
    }
  }

  private void initializeLoggingSection(final View rootView) {
    recipientField = (EditText) rootView.findViewById(R.id.settings_logs_recipient);
    SharedPreferences preferences = getActivity().getSharedPreferences("PREF_SETTINGS", Activity.MODE_PRIVATE);
    // The preference defaults to an empty string, so the field starts empty until an address has
    // been saved.
    String recipient = preferences.getString("LOG_RECIPIENT", "");
    recipientField.setText(recipient);
    IconButton sendLogFilesButton = (IconButton) rootView.findViewById(R.id.settings_send_logs_button);
    sendLogFilesButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        EditText recipientField = (EditText) rootView.findViewById(R.id.settings_logs_recipient);
        String recipient = recipientField.getText().toString();
        // An empty or malformed address shows a dialog and sends nothing. A valid one starts the
        // email and then closes settings.
        if (StringUtils.isEmpty(recipient) || !Patterns.EMAIL_ADDRESS.matcher(recipient).matches()) {
          showOkDialog(R.string.settings_logs_invalid_recipient_message);
        } else {
          Log.d(TAG, "Sending log files to [recipient]: [" + recipient + "]");
          LogCatServiceConnector.getInstance().sendEmail(recipient);
          invokeOnSettingsClosedListeners();
        }
      }
    });
  }

  private void initializeButtons(View view) {
    // It is final so the logout listener can disable it along with the logout button.
    final IconButton syncButton = (IconButton) view.findViewById(R.id.settings_sync_button);
    syncButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        SyncServiceConnector.getInstance().requestSync();
        invokeOnSettingsClosedListeners();
      }
    });
    final IconButton logoutButton = (IconButton) view.findViewById(R.id.settings_logout_button);
    logoutButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Context.getDrawable(int) exists only from API 21, so older devices load the drawable
        // through Resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          logoutButton.setIconDrawable(getActivity().getDrawable(R.drawable.spinner_animation));
        } else {
          logoutButton.setIconDrawable(getResources().getDrawable(R.drawable.spinner_animation));
        }
        logoutButton.startAnimation();
        logoutButton.setEnabled(false);
        syncButton.setEnabled(false);
        // Nothing here turns the buttons back on or closes the screen. Closing is left to the
        // logout broadcast receiver set up in initializeLogoutReceiver.
        accountManager.removeAccount();
      }
    });
    IconButton clearDataButton = (IconButton) view.findViewById(R.id.settings_clear_data_button);
    clearDataButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        new AlertDialog.Builder(getActivity())
            .setTitle(R.string.settings_clear_data_dialog_title)
            .setMessage(R.string.settings_clear_data_dialog_message)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
              // The database and web-app folders are keyed by the account's hash code, so they are
              // cleared only when an account exists. The cache is cleared every time, and a sync
              // is then requested before the host is told to finish.
              public void onClick(DialogInterface dialog, int whichButton) {
                // With no account there is no user database or web apps to clear.
                AiqAccount account = accountManager.getAccount();
                if (account != null) {
                  clearDatabases(account.getHashCode());
                  deleteWebApps(account.getHashCode());
                }
                clearApplicationCache();
                SyncServiceConnector.getInstance().requestSync();
                invokeOnAppDataClearedListeners();
              }
            })
            .setNegativeButton(android.R.string.no, null).show();
      }
    });

    final IconButton toggleDebugServerButton = (IconButton) view.findViewById(R.id.settings_start_debug_server_button);
    final TextView debugServerAddressView = (TextView) view.findViewById(R.id.settings_debug_server_address_view);
    toggleDebugServerButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Stopping happens at once. Starting first asks for confirmation, and toggleDebugFeature
        // then calls onDebugEnabled to update the views.
        if (isDebugServerAlive()) {
          toggleDebugFeature(false);
          setDebugServerViews(false, toggleDebugServerButton, debugServerAddressView);
        } else {
          new AlertDialog.Builder(getActivity())
              .setTitle(R.string.settings_devmode_warning_title)
              .setMessage(R.string.settings_devmode_warning_text)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                  toggleDebugFeature(true);
                }
              })
              .setNegativeButton(android.R.string.cancel, null).show();

        }
      }
    });
    // This reflects the Wi-Fi state at resume time. Later changes reach the button through
    // onDebugDisabled.
    toggleDebugServerButton.setEnabled(wifiReceiver.isOnWifi());

    // The button is hidden only when an account exists and lacks the "_troubleshoot" permission.
    // With no account it stays visible.
    if (AiqAccountManager.getInstance().hasAccount() && !AiqAccountManager.getInstance().getAccount().hasPermission("_troubleshoot")) {
      toggleDebugServerButton.setVisibility(View.GONE);
    }
  }

  /**
   * Only the "off" branch sets the button's enabled state, to whether the device is on Wi-Fi. The
   * "on" branch leaves it unchanged. The host text can be null if there is no server.
   */
  private void setDebugServerViews(boolean serverIsAlive, IconButton button, TextView textView) {
    if (serverIsAlive) {
      button.setSelected(true);
      button.setText(getString(R.string.settings_devmode_button_on));
      textView.setText(getServerHost());
      textView.setVisibility(View.VISIBLE);
    } else {
      button.setSelected(false);
      button.setEnabled(wifiReceiver.isOnWifi());
      button.setText(getString(R.string.settings_devmode_button_off));
      textView.setVisibility(View.GONE);
    }
  }

  private void initializeLogoutReceiver() {
    logoutReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Logout broadcast received");
        // The close is posted to the handler, so the listener runs on the handler's looper instead
        // of inside onReceive.
        handler.post(new Runnable() {
          @Override
          public void run() {
            invokeOnSettingsClosedListeners();
          }
        });
      }
    };
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(logoutReceiver, new IntentFilter("com.melvovel.intent.action.LOGOUT"));
  }

  private void showOkDialog(int message) {
    new AlertDialog.Builder(getActivity()).setMessage(message)
        .setPositiveButton(
            android.R.string.ok,
            new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            }).show();
  }

  public void saveLogRecipient(String recipient) {
    SharedPreferences preferences = getActivity().getSharedPreferences("PREF_SETTINGS", Activity.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString("LOG_RECIPIENT", recipient);
    // apply writes to disk in the background and returns at once, so onPause is not blocked.
    editor.apply();
  }

  /**
   * It keeps the root view it was given at bind time. Each callback posts to the fragment's
   * handler so that the buttons change on its looper.
   */
  private class SyncServiceConnection extends AiqSyncServiceConnection {

    private View view;

    public SyncServiceConnection(View view) {
      this.view = view;
    }

    @Override
    public void onSyncServiceConnected(boolean isSynchronizing) {
      // Buttons are turned off at connection time only if a sync is already running. Otherwise
      // they keep the state set during resume.
      if (isSynchronizing) {
        handler.post(new Runnable() {
          @Override
          public void run() {
            view.findViewById(R.id.settings_logout_button).setEnabled(false);
            view.findViewById(R.id.settings_clear_data_button).setEnabled(false);
          }
        });
      }
    }

    @Override
    public void onSyncStarted() {
      handler.post(new Runnable() {
        @Override
        public void run() {
          view.findViewById(R.id.settings_logout_button).setEnabled(false);
          view.findViewById(R.id.settings_clear_data_button).setEnabled(false);
        }
      });
    }

    @Override
    public void onSyncCompleted() {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // Buttons are turned back on only after a sync completes. If the connection drops
          // mid-sync, they stay off until the next resume.
          view.findViewById(R.id.settings_logout_button).setEnabled(true);
          view.findViewById(R.id.settings_clear_data_button).setEnabled(true);
        }
      });
    }

  }
}

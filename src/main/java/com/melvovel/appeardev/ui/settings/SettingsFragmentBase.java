/*
 * Shared base for settings fragments. It keeps one static debug web server, a per-instance
 * receiver that stops that server when Wi-Fi drops, and helpers that delete the account's
 * databases, web-app folders and the cache. toggleDebugFeature starts or stops the server and
 * calls the subclass's onDebugEnabled or onDebugDisabled. Close and clear events are forwarded to
 * the host only if it implements OnSettingsListener.
 */
package com.melvovel.appeardev.ui.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.melvovel.aiq.authentication.AiqAccountChangedListener;
import com.melvovel.aiq.authentication.AiqAccountManager;
import com.melvovel.aiq.store.StoreOpenHelper;
import com.melvovel.appeardev.diagnostics.DebugWebServer;

import java.io.File;

public abstract class SettingsFragmentBase extends Fragment {
  private static final String TAG = SettingsFragmentBase.class.getSimpleName();
  /**
   * This is static, so one server is shared by all instances. It is built with the context of the
   * first fragment attached. Its running flag is static with it, so any instance can stop it.
   */
  private static DebugWebServer server;
  private Context context;
  protected WifiReceiver wifiReceiver;
  /**
   * Only toggleDebugFeature changes this flag. isDebugServerAlive asks the server itself instead.
   */
  private static boolean isServerRunning;
  protected OnSettingsListener settingsListener;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;
    // The context must be assigned first, because the receiver's constructor registers itself with
    // it. Each attach creates and registers a new receiver.
    this.wifiReceiver = new WifiReceiver();

    if (server == null) {
      server = new DebugWebServer(context);
      // This is registered once, together with the server, and it reads the shared isServerRunning,
      // whichever fragment started the server.
      AiqAccountManager.getInstance().addAccountChangedListener(new AiqAccountChangedListener() {
        @Override
        public void onAccountRemoved() {
          if (isServerRunning) {
            toggleDebugFeature(false);
          }
        }
      });
    }
    if (context instanceof OnSettingsListener) {
      this.settingsListener = (OnSettingsListener) context;
    } else {
      Log.w(TAG, "Containing context can not receive input from fragment [context]: ["
          + context.getClass().getSimpleName() + "]");
    }
  }

  @Override
  public void onDestroy() {
    // This unregisters the receiver that onAttach registered, so each attach is matched by one
    // destroy.
    wifiReceiver.destroy();
    super.onDestroy();
  }

  protected class WifiReceiver extends BroadcastReceiver {
    /**
     * This holds the last Wi-Fi state seen, so that only real changes are acted on.
     */
    private boolean state;

    WifiReceiver() {
      state = isOnWifi();
      context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    void destroy() {
      context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      boolean newState = isOnWifi();
      if (newState != state) {
        state = newState;
        // Losing Wi-Fi stops the server, while regaining it starts nothing.
        if (!state) {
          toggleDebugFeature(false);
        }
      }
    }

    boolean isOnWifi() {
      // A device without Wi-Fi has no network info for it.
      NetworkInfo wifi = ((ConnectivityManager) context
          .getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      return wifi != null && wifi.isConnected();
    }
  }

  /**
   * Repeated calls do nothing: the server starts only when not flagged running and stops only when
   * flagged running. If start throws, the flag stays false and the error is only logged, so a
   * later call can try again.
   */
  public void toggleDebugFeature(boolean shouldStart) {
    try {
      if (shouldStart && !isServerRunning) {
        server.start();
        isServerRunning = true;
        Log.d(TAG, "Debug server started");
        onDebugEnabled();
      } else if (!shouldStart && isServerRunning) {
        server.stop();
        isServerRunning = false;
        Log.d(TAG, "Debug server stopped");
        onDebugDisabled();
      }
    } catch (Exception e) {
      Log.d(TAG, "Error when starting/stopping debug server", e);
    }
  }

  protected void clearDatabases(String hashCode) {
    Log.i(TAG, "Clearing database");
    StoreOpenHelper storeOpenHelper = StoreOpenHelper.getInstance(getActivity(), hashCode);
    // The writable database of the account's store helper is handed to nuclearOption.
    storeOpenHelper.nuclearOption(storeOpenHelper.getWritableDatabase());
  }

  protected void deleteWebApps(String hashCode) {
    // Each entry under the external files folder for this hash code is deleted, but the hash-code
    // folder itself is kept. If that folder is missing, nothing happens.
    File appDir = new File(getActivity().getExternalFilesDir(null), hashCode);
    if (appDir.exists()) {
      String[] webApps = appDir.list();
      for (String webApp : webApps) {
        boolean success = deleteDir(new File(appDir, webApp));
        Log.i(TAG, "Deleting directory [appDir, webApp, success]: [" + appDir + ", " + webApp + ", " + success + "]");
      }
    }
  }

  protected void clearApplicationCache() {
    File cacheDir = getActivity().getCacheDir();
    if (cacheDir.exists()) {
      // Unlike deleteWebApps, this also removes the cache directory itself, not just its contents.
      deleteDir(cacheDir);
      Log.i(TAG, "Deleting application cache");
    }
  }

  /**
   * Deletes a file, or a directory with everything in it. A null returns false, and the first false
   * stops the parent's deletion.
   */
  private boolean deleteDir(File dir) {
    if (dir != null && dir.isDirectory()) {
      String[] children = dir.list();
      // A failed child stops the loop, so siblings deleted before it stay deleted and the rest
      // remain.
      for (String child : children) {
        boolean success = deleteDir(new File(dir, child));
        if (!success) {
          return false;
        }
      }
      return dir.delete();
    } else {
      return dir != null && dir.delete();
    }
  }

  protected boolean isDebugServerThere() {
    // This is true once any instance has attached and built the shared server.
    return (server != null);
  }

  protected boolean isDebugServerAlive() {
    return (server != null) && server.isAlive();
  }

  protected String getServerHost() {
    String host = null;
    if (server != null) {
      host = server.getBaseUri().getHost();
    } else {
      Log.d(TAG, "Cannot get server host: server is null");
    }
    return host;
  }

  protected abstract void onDebugEnabled();
  protected abstract void onDebugDisabled();

  public interface OnSettingsListener {
    void onSettingsClosed();
    void onAppDataCleared();
  }

  protected void invokeOnSettingsClosedListeners() {
    // The listener is null when the host did not implement OnSettingsListener, and the event is
    // then dropped.
    if (settingsListener != null) {
      settingsListener.onSettingsClosed();
    }
  }

  protected void invokeOnAppDataClearedListeners() {
    if (settingsListener != null) {
      settingsListener.onAppDataCleared();
    }
  }
}

package com.melvovel.aiq.synchronization;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.IBinder;
import android.util.Log;

import com.melvovel.aiq.authentication.AiqAccountChangedListener;
import com.melvovel.aiq.authentication.AiqAccountManager;
import com.melvovel.aiq.protocol.AiqAccount;
import com.melvovel.aiq.push.PushRegistrationService;
import com.melvovel.aiq.utils.ConnectionMonitor;
import com.melvovel.aiq.utils.StringUtils;
import com.google.android.gcm.GCMRegistrar;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Provides a means of requesting a data synchronization
 */
public final class SyncServiceConnector {

  /**
   * A single shared connector coordinates the periodic timer, the retry timer and the queued-sync
   * flag for the process. getInstance is not synchronized, so the first call is expected on one
   * thread.
   */
  private static final String TAG = SyncServiceConnector.class.getSimpleName();
  /** Name of the shared preference file containing the push available flag */
  private static final String PREF_PUSH_AVAILABLE = "PREF_PUSH_AVAILABLE";
  /** Static single instance */
  private static SyncServiceConnector instance;
  private Context context;
  private AiqAccountManager accountManager;
  private boolean canRegisterWithGCM = true;
  private boolean isRegisteredWithGCM;
  private long shortPollFrequency;
  private long longPollFrequency;
  private Timer timer;
  private int retryCount = 0;
  private int retryMaxAttempts;
  private int retryMultiplier;
  private long retryShortDelay;
  private long retryLongDelay;
  private Timer retryTimer;
  /**
   * Guards timer, retryTimer and retryCount, which are touched from the caller's thread, from
   * Timer threads and from the executor thread.
   */
  private final Object syncRoot = new Object();
  private final ConnectionStatusChangedListener connectionStatusChangedListener = new ConnectionStatusChangedListener();
  /**
   * A single thread means at most one performSync started by this connector runs at a time. Later
   * submissions wait in order.
   */
  private final ExecutorService executorService = Executors.newSingleThreadExecutor();
  private int syncResult;
  /**
   * Set when a sync is requested while another one is running. Once the running sync is done, a single new sync is requested no matter how many requests
   * were queued in the meantime.
   */
  private transient boolean queuedSync;

  private SyncServiceConnector() {
  }

  /**
   * Gets the current instance.
   * 
   * @return the current instance.
   */
  public static SyncServiceConnector getInstance() {
    if (instance == null) {
      instance = new SyncServiceConnector();
    }
    return instance;
  }

  /**
   * Cancels any pending scheduled sync. If no sync is scheduled, then nothing happens.
   */
  public void cancelPendingSync() {
    synchronized (syncRoot) {
      if (timer != null) {
        timer.cancel();
        timer = null;
      }
    }
  }

  /**
   * Determines whether we are ready for the sync service
   * 
   * @return true if we can sync
   */
  private boolean canSync() {
    return accountManager.hasAccount();
  }

  /**
   * Forcefully resets the next sync
   */
  public void forceResetSync() {
    ResetSyncServiceConnection serviceConnection = new ResetSyncServiceConnection();
    Intent bindIntent = new Intent(context, AiqSyncService.class);
    if (!context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
      Log.e(TAG, "Failed to bind to sync service. Unable to reset sync session");
    }
  }

  /**
   * Initializes this connector with a context
   * 
   * @param context A context
   */
  public void initialize(Context context) {
    this.context = context;
    accountManager = AiqAccountManager.getInstance();
    accountManager.addAccountChangedListener(new AiqAccountChangedListener() {
      @Override
      public void onAccountChanged() {
        Log.d(TAG, "Triggering a synchronization because the account changed");
        requestSync();
      }

      @Override
      public void onAccountRemoved() {
        resetGCMRegistration();
      }
    });
    Resources resources = context.getResources();
    // Resources are looked up by name in the host app's package. Seconds become milliseconds
    // through a long multiply, so large values do not overflow int. For example, 900 becomes
    // 900000 ms.
    shortPollFrequency = resources.getInteger(resources.getIdentifier("SHORT_POLL_FREQUENCY_SEC", "integer", context.getPackageName())) * 1000L;
    longPollFrequency = resources.getInteger(resources.getIdentifier("LONG_POLL_FREQUENCY_SEC", "integer", context.getPackageName())) * 1000L;
    // Attempt count and multiplier are plain counts and are not scaled.
    retryMaxAttempts = resources.getInteger(resources.getIdentifier("SYNC_RETRY_MAX_ATTEMPTS", "integer", context.getPackageName()));
    retryLongDelay = resources.getInteger(resources.getIdentifier("SYNC_RETRY_LONG_SEC", "integer", context.getPackageName())) * 1000L;
    retryMultiplier = resources.getInteger(resources.getIdentifier("SYNC_RETRY_MULTIPLIER", "integer", context.getPackageName()));
    retryShortDelay = resources.getInteger(resources.getIdentifier("SYNC_RETRY_SHORT_SEC", "integer", context.getPackageName())) * 1000L;
    ConnectionMonitor connectionMonitor = new ConnectionMonitor(context);
    connectionMonitor.addListener(connectionStatusChangedListener);
    // An account kept from an earlier start gives no account change, so its sync and poll timer
    // start here.
    if (canSync()) {
      requestSync();
    }
  }

  /**
   * Determines whether push is available
   * 
   * @return true if push is available
   */
  public boolean isPushAvailable() {
    SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_PUSH_AVAILABLE, Context.MODE_PRIVATE);
    return sharedPreferences.getBoolean(PREF_PUSH_AVAILABLE, false);
  }

  /**
   * Requests an immediate data synchronization. If another sync is already ongoing, the request is queued until the current sync is done.
   */
  public void requestSync() {
    if (accountManager == null) {
      Log.e(TAG, "Not initialized, can't request synchronization.");
      return;
    }
    Log.i(TAG, "Synchronization requested.");
    synchronized (syncRoot) {
      // Resets the backoff counter. An explicit request supersedes a pending retry.
      cancelRetry(true);
      doSync();
      // Restarting the timer means the next periodic sync comes one full interval after this
      // request, not on the old schedule.
      resetSyncTimer();
    }
  }

  /**
   * Sets the push available flag.
   * 
   * @param value true if push is available
   */
  public void setPushAvailable(boolean value) {
    SharedPreferences sharedPreferences = context.getSharedPreferences(PREF_PUSH_AVAILABLE, Context.MODE_PRIVATE);
    sharedPreferences.edit().putBoolean(PREF_PUSH_AVAILABLE, value).apply();
    // Reschedules right away so the switch between long and short polling takes effect without
    // waiting for the old period.
    resetSyncTimer();
  }

  private void cancelRetry(boolean resetRetryCount) {
    synchronized (syncRoot) {
      if (retryTimer != null) {
        retryTimer.cancel();
        retryTimer = null;
      }
      // The counter is cleared also when the retry has already fired, so a retried sync that
      // succeeds starts the next failure from the base delay.
      if (resetRetryCount) {
        retryCount = 0;
      }
    }
  }

  private TimerTask createSyncTimerTask() {
    return new TimerTask() {
      @Override
      public void run() {
        doSync();
      }
    };
  }

  private void doSync() {
    AiqAccount account = accountManager.getAccount();
    // With no account, nothing is bound and no sync happens. Each call binds with a new connection
    // that unbinds itself once handled.
    if (account != null) {
      PerformSyncServiceConnection serviceConnection = new PerformSyncServiceConnection(account.getUsername());
      Intent bindIntent = new Intent(context, AiqSyncService.class);
      if (!context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
        Log.e(TAG, "Failed to bind to sync service. Unable to request sync");
      }
    }
  }

  private void registerWithGCM() {
    try {
      GCMRegistrar.checkDevice(context);
      GCMRegistrar.checkManifest(context);
    } catch (Exception e) {
      Log.i(TAG, "GCM is not supported on this device. Will fall back to periodic sync", e);
      setPushAvailable(false);
      // Stops any further registration attempts for the life of this instance. Syncing continues
      // on the periodic timer.
      canRegisterWithGCM = false;
      return;
    }
    String registrationId = GCMRegistrar.getRegistrationId(context);
    if (StringUtils.isEmpty(registrationId)) {
      // Not registered yet, so register with the configured sender ids
      int senderIdsResourceId = context.getResources().getIdentifier("GCM_SENDER_IDS", "array", context.getPackageName());
      String[] senderIds = context.getResources().getStringArray(senderIdsResourceId);
      GCMRegistrar.register(context, senderIds);
    } else {
      Log.d(TAG, "Already registered with GCM [registrationId]: [" + registrationId + "]");
      PushRegistrationService.runIntentInService(context, new Intent());
    }
    // Set once the request is issued, not when registration completes. resetGCMRegistration is the
    // only thing that clears it.
    isRegisteredWithGCM = true;
  }

  private void resetGCMRegistration() {
    Log.d(TAG, "Resetting the GCM registration flag, to force a re-registration");
    isRegisteredWithGCM = false;
  }

  /**
   * Resets the sync timer with the appropriate poll frequency, which is the long poll timer if push is available and the short poll timer otherwise.
   */
  private void resetSyncTimer() {
    synchronized (syncRoot) {
      cancelPendingSync();
      if (canSync()) {
        timer = new Timer();
        // Without push, the short interval is used. The account's positive syncInterval overrides
        // both, for example 300 seconds becomes 300000 ms. The first run is one interval from now,
        // and the period must be above zero or scheduleAtFixedRate throws.
        long pollTimeout = isPushAvailable() ? longPollFrequency : shortPollFrequency;
        AiqAccount account = AiqAccountManager.getInstance().getAccount();
        if (account != null) {
          int syncInterval = account.getSyncInterval();
          if (syncInterval > 0) {
            Log.d(TAG, "Using session syncInterval of " + syncInterval + " seconds");
            pollTimeout = 1000L * syncInterval;
          }
        }
        timer.scheduleAtFixedRate(createSyncTimerTask(), pollTimeout, pollTimeout);
      }
    }
  }

  /**
   * Schedules a single retry to take place after a specific period of time. If another retry is currently scheduled, the request is ignored.
   * 
   * @param retryDelay The delay in milliseconds before the retry is run.
   */
  private void scheduleRetry(long retryDelay) {
    synchronized (syncRoot) {
      // Only one retry can be pending, so overlapping failures do not stack timers.
      if (retryTimer != null) {
        Log.i(TAG, "Retry sync requested when retry already scheduled. Ignored");
        return;
      }
      // After the limit, no retry is scheduled and the counter restarts, so a later failure begins
      // again from the base delay.
      if (retryCount >= retryMaxAttempts) {
        Log.w(TAG, "Maximum number of retries exceeded [retryCount]: [" + retryCount + "]");
        retryCount = 0;
        return;
      }
      long realDelay = retryDelay;
      // The delay grows geometrically with retries already made. For example, a base of 10000 ms,
      // multiplier 2 and retryCount 2 gives 40000 ms.
      for (int i = 0; i < retryCount; i++) {
        realDelay *= retryMultiplier;
      }
      retryCount++;
      Log.i(TAG, "Retrying synchronization [delay, retryCount]: [" + realDelay + ", " + retryCount + "]");
      retryTimer = new Timer();
      retryTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          doSync();
          // doSync only starts a bind, so clearing retryTimer here lets the sync result schedule
          // the next retry. The count is kept so the backoff keeps growing.
          cancelRetry(false);
        }
      }, realDelay);
    }
  }

  /**
   * An intent service connection used for resetting sync.
   */
  private final class ResetSyncServiceConnection implements ServiceConnection {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // Order matters. The adapter is flagged and GCM is marked unregistered before the new sync,
      // so a successful sync registers again.
      SyncAdapter syncAdapter = ((AiqSyncService.InternalBinder) service).getSyncAdapter();
      syncAdapter.forceResetOnNextSync();
      resetGCMRegistration();
      context.unbindService(this);
      requestSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Ignore. Nothing we can do if it's disconnected.
    }
  }

  /**
   * A monitor that listens for connection events.
   */
  private class ConnectionStatusChangedListener implements ConnectionMonitor.ConnectionStatusChangedListener {
    @Override
    public void onConnectionStatusChanged(boolean isConnected) {
      if (isConnected) {
        Log.d(TAG, "Network connection restored, requesting sync");
        // Only retries when the last stored result is nonzero. Before any sync has run, the field
        // is 0 and reconnecting does nothing.
        if (syncResult != SyncAdapter.RESULT_SUCCESS) {
          // We have connectivity again, and we should retry synchronization
          requestSync();
        }
      }
    }
  }

  /**
   * An intent service connection used for synchronization.
   */
  private final class PerformSyncServiceConnection implements ServiceConnection {
    private final String username;

    /**
     * Instantiates a new perform sync service connection.
     */
    public PerformSyncServiceConnection(String username) {
      this.username = username;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      final SyncAdapter syncAdapter = ((AiqSyncService.InternalBinder) service).getSyncAdapter();
      // A second request during a running sync is remembered once in queuedSync rather than run
      // concurrently.
      if (syncAdapter.isSynchronizing()) {
        queuedSync = true;
        Log.i(TAG, "Sync requested when another sync is already in progress. Ignored");
        context.unbindService(this);
        return;
      }
      Log.d(TAG, "Starting synchronization for [account]: [" + username + "]");
      executorService.submit(new Runnable() {
        @Override
        public void run() {
          syncAdapter.performSync();
          syncResult = syncAdapter.getLastSyncResult();
          // On results 1, 2, 3 or 4, any queued request is dropped. Only the remaining results
          // honour it, and only they attempt GCM registration.
          if (SyncAdapter.RESULT_FAILURE_TEMPORARY == syncResult || SyncAdapter.RESULT_CANCELLED == syncResult) {
            scheduleRetry(retryShortDelay);
            queuedSync = false;
          } else if (SyncAdapter.RESULT_FAILURE_PERMANENT == syncResult) {
            scheduleRetry(retryLongDelay);
            queuedSync = false;
          } else if (SyncAdapter.RESULT_FAILURE_IGNORED == syncResult) {
            cancelRetry(true);
            queuedSync = false;
          } else {
            cancelRetry(true);
            if (!isRegisteredWithGCM && canRegisterWithGCM) {
              registerWithGCM();
            }
          }
          // Unbinding before requestSync lets the follow-up request make its own fresh binding.
          context.unbindService(PerformSyncServiceConnection.this);
          if (queuedSync) {
            Log.d(TAG, "Requesting synchronization again because a sync request was queued");
            queuedSync = false;
            requestSync();
          }
        }
      });
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Ignore. Nothing we can do if it's disconnected.
    }
  }
}

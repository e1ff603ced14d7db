/*
 * Keeps one shared manager that mirrors the first platform account of the app's account type as a
 * cached AiqAccount, and tells registered listeners when that account changes or goes away.
 * initialize must run before anything else, because it stores the application context, the
 * platform AccountManager and the account type read from the ACCOUNT_TYPE string resource. refresh
 * re-reads the stored account and token and passes the result to switchAccount, which alone
 * updates the cache and fires the callbacks. A platform account-update listener calls refresh
 * again once it is registered after a token fetch. Accounts come either from the platform
 * add-account flow or straight from a Bundle of server values, and removal ends by starting
 * LogoutService with the stored logout URL and token.
 */
package com.melvovel.aiq.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AccountsException;
import android.accounts.OnAccountsUpdateListener;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.melvovel.aiq.protocol.AiqAccount;
import com.melvovel.aiq.store.SyncStatusStore;
import com.melvovel.aiq.store.SyncStatusStoreImpl;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

/**
 * <p>
 * The account manager in charge of AIQ account-related functionality.
 * </p>
 * <p>
 * This {@link AiqAccountManager} is used to abstract functionality provided by
 * the {@link android.accounts.AccountManager} to one single, easier to use,
 * implementation to use with AIQ.
 * </p>
 * <p>
 * To create an {@link AiqAccount}, call
 * {@link AiqAccountManager#createAccountIfNotExists(android.app.Activity)}.
 * </p>
 */
public final class AiqAccountManager {

    private static final String TAG = AiqAccountManager.class.getSimpleName();

    /**
     * These keys are used both in the Bundle given to createAiqAccount(Bundle) and as user-data
     * keys on the platform account, so renaming one leaves data stored under the old key
     * unreadable.
     */
    public static final String TOKEN_KEY = "authToken";
    public static final String PROTOCOL_VERSION_KEY = "protocolVersion";
    public static final String SYNC_INTERVAL_KEY = "syncInterval";
    public static final String USER_ID_KEY = "id";
    public static final String START_DATA_SYNC_URL_KEY = "startdatasync";
    public static final String LOGOUT_URL_KEY = "logout";
    public static final String DIRECT_URL_KEY = "direct";
    public static final String CO_MESSAGE_URL_KEY = "comessage";
    public static final String USERNAME_KEY = "username";
    public static final String PROFILE_KEY = "profile";
    public static final String ROLES_KEY = "roles";
    public static final String GROUPS_KEY = "groups";
    public static final String PERMISSIONS_KEY = "permissions";
    public static final String FULL_NAME_KEY = "fullName";
    public static final String EMAIL_KEY = "email";
    public static final String ORGANIZATION_NAME_KEY = "orgName";
    public static final String DEVICE_URL_KEY = "deviceUrl";
    /**
     * Names a string list in the input Bundle; each entry is a further key whose value is copied
     * into user data as it is.
     */
    public static final String EXTRA_KEYS = "extraKeys";

    /**
     * Created on the first getInstance call and shared by every caller in the process.
     */
    private static AiqAccountManager instance;
    /**
     * Listeners are notified in the order they were added, and a listener added twice is called
     * twice; remove drops only its first occurrence.
     */
    private final ArrayList<AiqAccountChangedListener> accountChangedListeners = new ArrayList<>();
    private AccountManager accountManager;
    private String accountType;
    private Context context;
    /**
     * The cached current account; null means there is no usable account. After initialization,
     * only switchAccount and setAccountForTesting write it.
     */
    private AiqAccount aiqAccount;
    /**
     * Records whether onAccountsUpdateListener is registered, so it is added at most once and can
     * be taken off before removeAccount's own platform update.
     */
    private boolean isAccountsUpdateListenerAdded;

    /**
     * Any platform account change brings the cached account back in line through refresh.
     */
    private OnAccountsUpdateListener onAccountsUpdateListener = new OnAccountsUpdateListener() {
        @Override
        public void onAccountsUpdated(Account[] accounts) {
            refresh();
        }
    };

    private AiqAccountManager() {

    }

    /**
     * Builds the singleton on the first call; every later call returns that same object.
     */
    public static AiqAccountManager getInstance() {
        if (instance == null) {
            instance = new AiqAccountManager();
        }
        return instance;
    }

    /**
     * This method is intended for test purposes and should not be used in a
     * production environment. The function does not add the account in the
     * AccountManager, it only sets the account/session that will be used in
     * subsequent requests
     */
    public void setAccountForTesting(AiqAccount account) {
        aiqAccount = account;
    }

    /**
     * Adds an {@link AiqAccountChangedListener} which listens to changes
     * relating to accounts.
     */
    public void addAccountChangedListener(AiqAccountChangedListener listener) {
        accountChangedListeners.add(listener);
    }

    /**
     * Creates a new Account if not previously present, using authentication
     * provided by Android
     */
    public void createAccountIfNotExists(Activity activity) {
        // Looks only at the first account of the configured type. With none, it starts the
        // platform add-account flow; otherwise it fetches a token for the existing account.
        Account account = getAccountFromManager();
        if (account == null) {
            createAiqAccount(activity);
        } else {
            getAiqAccount(account, activity);
        }
    }

    public void initialize(Context ctx) {
        // The application context is stored because it lives as long as the app, and the singleton
        // keeps it.
        context = ctx.getApplicationContext();
        accountManager = AccountManager.get(ctx);
        Resources resources = ctx.getResources();
        String defPackage = ctx.getPackageName();
        // ACCOUNT_TYPE is looked up by name in the host app's resources; if it is missing,
        // getIdentifier returns 0 and getString throws Resources.NotFoundException.
        int id = resources.getIdentifier("ACCOUNT_TYPE", "string", defPackage);
        accountType = ctx.getString(id);

        // Loads any existing account straight away, so getAccount can return it without a call to
        // createAccountIfNotExists.
        refresh();
    }

    /**
     * Get the current {@link AiqAccount} instance.
     */
    public AiqAccount getAccount() {
        return aiqAccount;
    }

    public Account getAccountFromManager() {
        // Needs initialize to have run first; when there are several accounts of this type, the
        // first one returned is used.
        Account[] accounts = accountManager.getAccountsByType(accountType);
        if (accounts.length == 0) {
            return null;
        }
        return accounts[0];
    }

    /**
     * Reflects only the cache, not the platform; the two can differ until refresh runs.
     */
    public boolean hasAccount() {
        return aiqAccount != null;
    }

    public void removeAccount() {
        // Stops here only when there is neither a cached nor a platform account; with a cached
        // account alone, the code still goes on to the platform lookup below.
        if (!hasAccount() && getAccountFromManager() == null) {
            Log.w(TAG, "Can't remove account - not found");
        } else {
            Account account = getAccountFromManager();
            if (account == null) {
                Log.w(TAG, "Can't remove account - not found");
            } else {
                // The token and logout URL are read before removal, because the callback runs
                // after the account and its data are gone.
                final String token = accountManager.peekAuthToken(account, accountType);
                final String logoutUrl;
                if (aiqAccount != null) {
                    // The logout URL comes from the cached account's sync status store, and the
                    // store is closed even if the read throws.
                    SyncStatusStore statusStore = new SyncStatusStoreImpl(context, aiqAccount);
                    try {
                        logoutUrl = statusStore.getLogoutUrl();
                    } finally {
                        statusStore.close();
                    }
                } else {
                    logoutUrl = null;
                }

                // Remove listener in order to ignore account updates triggered
                // by
                // accountManager#removeAccount
                if (isAccountsUpdateListenerAdded) {
                    accountManager.removeOnAccountsUpdatedListener(onAccountsUpdateListener);
                    // Cleared so that the next successful token fetch in getAiqAccount registers
                    // the listener again.
                    isAccountsUpdateListenerAdded = false;
                }
                // Platform removal runs asynchronously. The callback clears the cache with
                // cancelLogoutHandled set to true, so switchAccount does not start LogoutService
                // itself; this callback starts it instead with the logout URL and token. The
                // future's result is not read, so this step runs whatever removal returned.
                accountManager.removeAccount(account, new AccountManagerCallback<Boolean>() {
                    @Override
                    public void run(AccountManagerFuture<Boolean> booleanAccountManagerFuture) {
                        try {
                            switchAccount(null, true);
                            Intent i = new Intent();
                            i.putExtra("logoutUrl", logoutUrl);
                            i.putExtra("token", token);
                            i.setClassName(context, LogoutService.class.getName());
                            context.startService(i);
                        } catch (Exception e) {
                            Log.e(TAG, "Exception when removing account:", e);
                        }
                    }
                }, null);
            }
        }
    }

    /**
     * Removes an {@link AiqAccountChangedListener} which listens to changes
     * relating to accounts.
     */
    public void removeAccountChangedListener(AiqAccountChangedListener listener) {
        accountChangedListeners.remove(listener);
    }

    /**
     * Starts the platform add-account flow for this type and passes the activity, so the
     * authenticator can show its own screens. The Bundle it returns is stored by
     * createAiqAccount(Bundle).
     */
    private void createAiqAccount(Activity activity) {
        AccountManagerCallback<Bundle> callback = new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> bundleAccountManagerFuture) {
                try {
                    try {
                        Bundle result = bundleAccountManagerFuture.getResult();
                        createAiqAccount(result);
                    } catch (AccountsException ae) {
                        // AccountsException covers cancellation and authenticator errors; anything
                        // else, including a failure inside createAiqAccount(Bundle), is caught by
                        // the outer catch.
                        Log.w(TAG, "Account creation failed with exception:", ae);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Unexpected exception when creating account:", e);
                }
            }
        };
        // accountType is passed as both the account type and the auth-token type, matching the
        // token type used by setAuthToken and peekAuthToken.
        accountManager.addAccount(accountType, accountType, null, null, activity, callback, null);
    }

    /**
     * Clients SDK method for creating aiq Account, to be used when the client
     * uses their own authentication mechanism to retrieve aiq parameters.
     * <p/>
     * On the mobile device you need to use an authentication service.
     * <p/>
     * <p/>
     * You need to get the various security credentials, and other
     * AIQ-distributed variables, create a Bundle object and call this method.
     * The bundle object should be filled with the following values:
     * <p/>
     * <ol>
     * <li>{@link android.accounts.AccountManager#KEY_ACCOUNT_NAME}</li>
     * <li>{@link android.accounts.AccountManager#KEY_ACCOUNT_TYPE}</li>
     * <li>{@link #TOKEN_KEY}</li>
     * <li>{@link #PROTOCOL_VERSION_KEY}</li>
     * <li>{@link #SYNC_INTERVAL_KEY}</li>
     * <li>{@link #USER_ID_KEY}</li>
     * <li>{@link #START_DATA_SYNC_URL_KEY}</li>
     * <li>{@link #LOGOUT_URL_KEY}</li>
     * <li>{@link #DIRECT_URL_KEY}</li>
     * <li>{@link #CO_MESSAGE_URL_KEY}</li>
     * <li>{@link #ORGANIZATION_NAME_KEY}</li>
     * <li>{@link #DEVICE_URL_KEY}</li>
     * <li>{@link #PROFILE_KEY}</li>
     * <li>{@link #ROLES_KEY}</li>
     * <li>{@link #GROUPS_KEY}</li>
     * <li>{@link #PERMISSIONS_KEY}</li>
     * <li>{@link #FULL_NAME_KEY}</li>
     * <li>{@link #EMAIL_KEY}</li>
     * </ol>
     * <p/>
     * The client's authentication service can append additional values if needed
     * by using:
     * <p/>
     * <ol>
     * <li>{@link #EXTRA_KEYS} - containing an ArrayList of Strings with the
     * extra keys.</li>
     * </ol>
     * <p/>
     * Accordingly with those keys, add values the Bundle.
     *
     * @param bundle all relevant information regarding the AIQ Account
     */
    public void createAiqAccount(Bundle bundle) {
        String username = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);

        // Get the token
        String token = bundle.getString(TOKEN_KEY);

        // Get the rest of the items
        Log.i(TAG, "The account was created [name]: [" + username + "]");
        // Every later lookup uses the configured accountType, so the bundle's KEY_ACCOUNT_TYPE
        // must equal it for refresh and getAccountFromManager to find this account.
        Account account = new Account(username, bundle.getString(AccountManager.KEY_ACCOUNT_TYPE));
        // No password is stored. If an account with this name already exists, addAccountExplicitly
        // returns false and the steps below still overwrite its token and user data.
        accountManager.addAccountExplicitly(account, null, null);
        accountManager.setAuthToken(account, accountType, token);
        // Each value is copied as a string; a key missing from the bundle stores null.
        accountManager.setUserData(account, PROTOCOL_VERSION_KEY,
                bundle.getString(PROTOCOL_VERSION_KEY));
        accountManager.setUserData(account, SYNC_INTERVAL_KEY, bundle.getString(SYNC_INTERVAL_KEY));
        accountManager.setUserData(account, USER_ID_KEY, bundle.getString(USER_ID_KEY));
        accountManager.setUserData(account, ORGANIZATION_NAME_KEY, bundle.getString(ORGANIZATION_NAME_KEY));
        accountManager.setUserData(account, FULL_NAME_KEY, bundle.getString(FULL_NAME_KEY));
        accountManager.setUserData(account, EMAIL_KEY, bundle.getString(EMAIL_KEY));
        accountManager.setUserData(account, DEVICE_URL_KEY, bundle.getString(DEVICE_URL_KEY));
        accountManager.setUserData(account, PROFILE_KEY, bundle.getString(PROFILE_KEY));
        accountManager.setUserData(account, ROLES_KEY, bundle.getString(ROLES_KEY));
        accountManager.setUserData(account, GROUPS_KEY, bundle.getString(GROUPS_KEY));
        accountManager.setUserData(account, PERMISSIONS_KEY, bundle.getString(PERMISSIONS_KEY));
        accountManager.setUserData(account, START_DATA_SYNC_URL_KEY,
                bundle.getString(START_DATA_SYNC_URL_KEY));
        accountManager.setUserData(account, LOGOUT_URL_KEY, bundle.getString(LOGOUT_URL_KEY));
        accountManager.setUserData(account, DIRECT_URL_KEY, bundle.getString(DIRECT_URL_KEY));
        accountManager.setUserData(account, CO_MESSAGE_URL_KEY,
                bundle.getString(CO_MESSAGE_URL_KEY));

        // any extra? This enables the client authentication services to append
        // values
        ArrayList<String> extraKeys = bundle.getStringArrayList(EXTRA_KEYS);
        // Extra keys are optional. Because they are written after the built-in keys, an extra key
        // with the same name as a built-in one overwrites it.
        if (extraKeys != null) {
            for (String key : extraKeys) {
                accountManager.setUserData(account, key, bundle.getString(key));
            }
        }

        // prepare crashlytics data
        if (Fabric.isInitialized()) {
            // Crash reports get user details only when the Fabric SDK has already been
            // initialized.
            CrashlyticsCore crashlyticsCore = CrashlyticsCore.getInstance();
            crashlyticsCore.setUserIdentifier(username);
            crashlyticsCore.setUserName(bundle.getString(FULL_NAME_KEY));
            crashlyticsCore.setUserEmail(bundle.getString(EMAIL_KEY));
            String baseUrl = "";
            String deviceUrl = bundle.getString(DEVICE_URL_KEY);
            if (deviceUrl != null) {
                // The base URL is everything before the first "api" in the device URL; for
                // example, X/api/device/1 gives X/. If "api" does not appear, split returns the
                // whole URL as element 0.
                String[] split = deviceUrl.split("api");
                baseUrl = split[0];
            } else {
                Log.e(TAG, "Couldn't create base url for Crashlytics, deviceUrl is null!");
            }
            crashlyticsCore.setString("BASE URL", baseUrl);
            crashlyticsCore.setString("ORGANIZATION", bundle.getString(ORGANIZATION_NAME_KEY));
            crashlyticsCore.setString("PROTOCOL VERSION", bundle.getString(PROTOCOL_VERSION_KEY));
        }

        // update the AiqAccountManager with the changes
        refresh();

        // Enable automatic sync for the new account
        Resources resources = context.getResources();
        // refresh has already cached the new account and notified listeners, or removed it again
        // if its stored values are invalid, before sync is switched on here.
        String defPackage = context.getPackageName();
        // CONTENT_AUTHORITY is resolved by name from the host app's resources, the same way
        // ACCOUNT_TYPE is.
        int id = resources.getIdentifier("CONTENT_AUTHORITY", "string", defPackage);
        ContentResolver.setSyncAutomatically(account, context.getString(id), true);
    }

    /**
     * Based on current account (assuming the authenticator was fired last time
     * the user opened the applications), obtain the AiqAccount, which is
     * basically the Account and exact authentication info on top of it.
     */
    private void getAiqAccount(final Account account, Activity activity) {

        // getAuthToken may show screens through the activity. Once a token arrives, the AiqAccount
        // is rebuilt from stored user data, the update listener is registered once, and the cache
        // is switched to the new account.
        final AccountManagerCallback<Bundle> callback = new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> bundleAccountManagerFuture) {
                try {
                    Bundle result = bundleAccountManagerFuture.getResult();
                    String authToken = result.getString(AccountManager.KEY_AUTHTOKEN);

                    AiqAccount newAccount = AiqAccount.fromAccountManager(accountManager, account, authToken);
                    if (!isAccountsUpdateListenerAdded) {
                        // Registered only after a successful token fetch; false means the listener
                        // is not called at once with the current accounts.
                        accountManager.addOnAccountsUpdatedListener(onAccountsUpdateListener, null, false);
                        isAccountsUpdateListenerAdded = true;
                    }
                    switchAccount(newAccount);
                } catch (Exception e) {
                    Log.e(TAG, "Exception when getting account:", e);
                }
            }
        };
        // accountType is used as the token type here too, to match the token stored by
        // setAuthToken.
        accountManager.getAuthToken(account, accountType, null, activity, callback, null);
    }

    /**
     * Walks a copy of the list, so a listener can add or remove listeners during its callback
     * without a ConcurrentModificationException.
     */
    private void invokeAccountChanged() {
        AiqAccountChangedListener[] listeners =
                new AiqAccountChangedListener[accountChangedListeners.size()];
        accountChangedListeners.toArray(listeners);

        for (AiqAccountChangedListener listener : listeners) {
            listener.onAccountChanged();
        }
    }

    /**
     * Uses the same copied-list approach as invokeAccountChanged.
     */
    private void invokeAccountRemoved() {
        AiqAccountChangedListener[] listeners =
                new AiqAccountChangedListener[accountChangedListeners.size()];
        accountChangedListeners.toArray(listeners);

        for (AiqAccountChangedListener listener : listeners) {
            listener.onAccountRemoved();
        }
    }

    /**
     * Brings the cache in line with the platform. If there is no platform account, the cache is
     * cleared; an invalid account is removed; otherwise the freshly built account replaces the
     * cached one only when switchAccount sees a different account or session.
     */
    private void refresh() {
        Account account = getAccountFromManager();
        if (account == null) {
            if (aiqAccount != null) {
                switchAccount(null);
            }
        } else {
            // peekAuthToken reads the stored token without asking the user, so refresh never shows
            // screens; the token may be null.
            String authToken = accountManager.peekAuthToken(account, accountType);
            AiqAccount updatedAccount =
                    AiqAccount.fromAccountManager(accountManager, account, authToken);
            if (!updatedAccount.isValid()) {
                Log.e(TAG, "The current account is invalid and will be removed.");
                // removeAccount clears the cache later, from its asynchronous callback, not before
                // this call returns.
                removeAccount();
            } else {
                switchAccount(updatedAccount);
            }
        }
    }

    /**
     * The default path: a removal seen here also starts LogoutService, with no logout URL or
     * token.
     */
    private void switchAccount(AiqAccount updatedAccount) {
        switchAccount(updatedAccount, false);
    }

    /**
     * Listener callbacks fire only on real transitions. Removal fires once when a cached account
     * becomes null; a change fires only when the account or session differs from the cached one.
     */
    private void switchAccount(AiqAccount updatedAccount, boolean cancelLogoutHandled) {

        if (updatedAccount == null) {
            if (aiqAccount != null) {
                Log.i(TAG, "The account has been removed [name, hashCode]: ["
                        + aiqAccount.getUsername() + ", " + aiqAccount.getHashCode() + "]");
                aiqAccount = null;
                invokeAccountRemoved();
                // removeAccount passes true because it starts LogoutService itself with the logout
                // URL and token; removals found by refresh start the service without them.
                if (!cancelLogoutHandled) {
                    Intent intent = new Intent();
                    intent.setClassName(context, LogoutService.class.getName());
                    context.startService(intent);
                }

            }
        } else {
            // The comparison is made against the cached account, which may be null at this point.
            if (!updatedAccount.isSameAccountAndSession(aiqAccount)) {
                Log.i(TAG, "The current account has changed [name, hashCode]: ["
                        + updatedAccount.getUsername() + ", " + updatedAccount.getHashCode() + "]");
                aiqAccount = updatedAccount;
                invokeAccountChanged();
            }
        }
    }
}

/*
 * Phone home screen that adds a traffic-message list and a logout menu to the base home screen. A
 * loader supplies the messages; only the first five relevant ones are shown, while the header
 * counts relevant and total messages over the full result. Tapping a row reads the Traffic Info
 * app ID from the shared context document and launches that app with the tapped message's ID.
 * Three pieces of state are paired across the lifecycle: the account listener and the sync-events
 * binding live from onCreate to onDestroy, and the offline disclaimer controller lives from
 * onResume to onPause. Destroying the loader, whether on logout, account removal or destroy,
 * clears the list through onLoaderReset.
 */
package com.melvovel.tkab.ui.home.phone;

import android.app.LoaderManager;
import android.content.DialogInterface;
import android.content.Loader;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovel.aiq.authentication.AiqAccountChangedListener;
import com.melvovel.aiq.context.BackendContextDocument;
import com.melvovel.aiq.protocol.Launchable;
import com.melvovel.aiq.protocol.ServerMessage;
import com.melvovel.aiq.store.DocumentStoreManager;
import com.melvovel.aiq.store.StoreException;
import com.melvovel.aiq.synchronization.SyncEventsConnection;
import com.melvovel.aiq.synchronization.SyncServiceConnector;
import com.melvovel.aiq.ui.launchable.LaunchableExecutor;
import com.melvovel.aiq.ui.phone.EmptyListController;
import com.melvovel.aiq.ui.phone.LaunchableListAdapter;
import com.melvovel.aiq.ui.phone.LaunchableUpdaterCache;
import com.melvovel.aiq.ui.phone.PageSwitcherView;
import com.melvovel.aiq.utils.LaunchableUtils;
import com.melvovel.aiq.utils.StringUtils;
import com.melvovel.appeardev.ui.home.phone.DefaultIconsProviderImpl;
import com.melvovel.appeardev.ui.home.phone.HomeActivityBase;
import com.melvovel.appeardev.utils.SyncFailedEventListener;
import com.melvovel.tkab.ui.widgets.OfflineDisclaimerBar;
import com.melvovel.tkab.ui.widgets.OfflineDisclaimerBarController;
import com.melvovel.tkab.ui.widgets.TrafficMessagesAdapter;
import com.melvovel.tkab.utils.KompisUtils;
import com.melvovel.tkab.utils.TrafficMessagesLoader;
import com.dmatics.kompis.R;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements methods and events specific to Phone home view of the app.
 */

public class PhoneHomeActivity extends HomeActivityBase implements LoaderManager.LoaderCallbacks<List<ServerMessage>> {
    private static final String TAG = PhoneHomeActivity.class.getSimpleName();

    /**
     * This one ID is used to look up, create and destroy the single traffic-message loader, so
     * every call must pass the same value.
     */
    private static final int ID_TRAFFIC_MESSAGES_LOADER = 200;

    /**
     * A single instance is kept so that the listener registered in onCreate is the same object
     * removed in onDestroy.
     */
    private final AiqAccountChangedListener accountChangedListener = new TkabAccountChangedListener();

    private OfflineDisclaimerBar offlineDisclaimerBar;
    private SyncEventsConnection syncEventsConnection;
    /**
     * This field is non-null only between onResume and onPause, because it is rebuilt on each
     * resume and cleared on each pause.
     */
    private OfflineDisclaimerBarController offlineDisclaimerController;
    private TextView messagesHeaderAllMessages;
    private TextView messagesHeaderRelevantMessages;
    private TrafficMessagesAdapter messagesAdapter;
    private ListView messagesView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        getAccountManager().addAccountChangedListener(accountChangedListener);
        syncEventsConnection = new SyncEventsConnection(this, new SyncFailedEventListener(getSupportFragmentManager(), this));
        // The binding is released in onDestroy.
        syncEventsConnection.bindService();
        initializeLayout();
        // This must run after initializeLayout, because it sets a listener on messagesView, which
        // is assigned there.
        initializeEvents();
	}

    private void initializeLayout() {
        offlineDisclaimerBar = (OfflineDisclaimerBar) findViewById(R.id.home_offline_disclaimer);

        // Initialize traffic messages list
        messagesView = (ListView) findViewById(R.id.home_trafficmessages_list);

        // Set custom header to list view
        View header = getLayoutInflater().inflate(R.layout.trafficmessages_header, null);
        // The header shows the relevant-message count.
        messagesHeaderRelevantMessages = (TextView) header.findViewById(R.id.trafficmessages_header_relevant);
        messagesHeaderAllMessages = (TextView) header.findViewById(R.id.trafficmessages_header_all);
        // The header is added before setAdapter, which older platform versions require. It also
        // shifts list positions by one.
        messagesView.addHeaderView(header);

        // Create the adapter and assign it to the view
        messagesAdapter = new TrafficMessagesAdapter(PhoneHomeActivity.this);
        messagesView.setAdapter(messagesAdapter);
    }

    private void initializeEvents() {
        messagesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Check that we have the app info
                ServerMessage message = (ServerMessage) parent.getItemAtPosition(position);
                // The ID is read from the store on every tap. It is null when the session entry or
                // key is missing, or when the store fails.
                String appId = getTrafficInfoAppId();
                if (StringUtils.isEmpty(appId)) {
                    Log.w(TAG, "Cannot open Traffic Info, app info not synced");
                    return;
                }

                // Store context for the app
                HashMap<String, String> context = null;
                // When the header is tapped, the context stays null and the app opens without a
                // message ID.
                if (message != null) {
                    context = new HashMap<String, String>();
                    context.put("messageId", message.getId());
                }

                // Open app
                if (trafficInfoAppIsDownloaded(appId)) {
                    openTrafficMessagesApp(appId, context);
                }
                else {
                    Log.w(TAG, "Cannot open Traffic Info, app not downloaded");
                }
            }
        });
    }

	@Override
	public void onResume() {
		super.onResume();
        // Messages are loaded only when an account exists, so a logged-out screen never starts the
        // loader.
        if (getAccountManager().hasAccount()) {
            startTrafficMessagesLoader();
        }
        // A new controller is created on every resume, and onPause destroys it.
        offlineDisclaimerController = new OfflineDisclaimerBarController(this, offlineDisclaimerBar);
	}

    @Override
    protected void onPause() {
        super.onPause();
        // This assumes onResume ran first and created the controller.
        offlineDisclaimerController.destroy();
        offlineDisclaimerController = null;
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
        if (syncEventsConnection != null) {
            syncEventsConnection.unbindService();
            syncEventsConnection = null;
        }
        // Destroying the loader triggers onLoaderReset, which clears the adapter.
        getLoaderManager().destroyLoader(ID_TRAFFIC_MESSAGES_LOADER);
        getAccountManager().removeAccountChangedListener(accountChangedListener);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // On logout, a confirmation dialog is shown. Choosing cancel requests a sync instead
            // of doing nothing.
            case R.id.action_logout:
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SyncServiceConnector.getInstance().requestSync();
                            }
                        })
                        .setPositiveButton(R.string.logout_title, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clear overview data
                                getLoaderManager().destroyLoader(ID_TRAFFIC_MESSAGES_LOADER);

                                // Remove account
                                getAccountManager().removeAccount();
                            }
                        });

                // The title and message switch to the unsynced-reports text when unsynced
                // documents exist.
                if (KompisUtils.unsyncedDocumentsExist(this))
                    dialogBuilder.setTitle(R.string.logout_unsynced_reports_title).setMessage(R.string.logout_unsynced_reports_message);
                else
                    dialogBuilder.setTitle(R.string.logout_title).setMessage(R.string.logout_message);

                dialogBuilder.show();

                // Returning true marks the item as handled, so the base class never sees the
                // logout action.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
	protected int getContentView() {
		// The base class inflates this layout, so the views looked up in this class must exist in
		// it.
		return R.layout.activity_phonehome;
	}

	@Override
	protected EmptyListController initializeEmptyListController() {
		// The loading animation is taken from the view's background, which must be an
		// AnimationDrawable or the cast fails.
		EmptyListController controller = new EmptyListController(this, getHandler(), findViewById(R.id.home_loading_view), findViewById(R.id.home_no_apps_view), (AnimationDrawable) findViewById(R.id.home_loading_animation).getBackground());
		controller.init();
		return controller;
	}

	@Override
	protected LaunchableListAdapter initializeLaunchableListAdapter() {
		LaunchableUpdaterCache iconsCache = new LaunchableUpdaterCache(this, getHandler(), new DefaultIconsProviderImpl());
		// The pager and page-switcher views from the layout are passed to the adapter, which uses
		// the icon cache built above.
		LaunchableListAdapter adapter = new LaunchableListAdapter(iconsCache, (ViewPager) findViewById(R.id.home_launchable_pager), (PageSwitcherView) findViewById(R.id.home_page_switcher));
		adapter.init();
		return adapter;
	}

    private void startTrafficMessagesLoader() {
        // The loader is created only when none with this ID exists, so repeated resumes keep the
        // existing loader.
        if (getLoaderManager().getLoader(ID_TRAFFIC_MESSAGES_LOADER) == null) {
            getLoaderManager().initLoader(ID_TRAFFIC_MESSAGES_LOADER, null, this);
        }
    }

    private void updateTrafficMessagesHeader(List<ServerMessage> messages) {
        // The counts cover every loaded message. For example, 7 messages with 3 relevant make the
        // header show "3" and "(7)".
        int numOfAllMessages = messages.size();
        int numOfRelevantMessages = 0;
        for (ServerMessage m : messages) {
            if (m.isRelevant()) {
                numOfRelevantMessages++;
            }
        }

        messagesHeaderAllMessages.setText("(" + numOfAllMessages + ")");
        messagesHeaderRelevantMessages.setText("" + numOfRelevantMessages);
    }

    /**
     * This returns null when no session entry exists, or when a JSON or store error is caught and
     * logged.
     */
    private String getTrafficInfoAppId() {
        String appId = null;
        try {
            BackendContextDocument contextDocument = new BackendContextDocument(DocumentStoreManager.getInstance().getSharedDocumentStore(getApplicationContext()));
            JSONObject json = contextDocument.get("com.melvovel.tkab.session");
            if (json != null) {
                // If the key is absent, getString throws JSONException, which is caught below and
                // leaves appId null.
                appId = json.getString("trafficInfoLaunchableId");
            }
        } catch (JSONException | StoreException ex) {
            Log.w(TAG, "Couldn't get Traffic Info app ID: " + ex.getMessage());
        }
        return appId;
    }

    private boolean trafficInfoAppIsDownloaded(String trafficInfoAppId) {
        // The launchable is looked up within the current solution, and the method reports whether
        // its download has finished.
        Launchable launchable = LaunchableUtils.getLaunchable(trafficInfoAppId, getApplicationContext(), KompisUtils.getSolution(this));
        return launchable.isFinishedDownloading();
    }

    private void openTrafficMessagesApp(String launchableId, HashMap<String, String> context) {
        Launchable launchable = LaunchableUtils.getLaunchable(launchableId, getApplicationContext(), KompisUtils.getSolution(this));
        try {
            // Any exception from building or running the executor is only logged, so a failed
            // launch leaves the user on this screen.
            LaunchableExecutor executor = new LaunchableExecutor(this, launchable, context);
            executor.execute();
        } catch (Exception e) {
            Log.e(TAG, "Could not execute launchable: " + e.getMessage());
        }
    }

	/*
	 * Inner classes
	 */

    private class TkabAccountChangedListener extends AiqAccountChangedListener {

        @Override
        public void onAccountChanged() {
            // Any account change redraws the navigation bar.
            refreshNavigationBar();
        }

        @Override
        public void onAccountRemoved() {
            // Destroying the loader clears the message list through onLoaderReset.
            getLoaderManager().destroyLoader(ID_TRAFFIC_MESSAGES_LOADER);
        }
    }

    @Override
    public Loader<List<ServerMessage>> onCreateLoader(int id, Bundle args) {
        // The ID and args are ignored, and a new TrafficMessagesLoader is created.
        return new TrafficMessagesLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<ServerMessage>> loader, List<ServerMessage> data) {
        // Clear the adapter
        messagesAdapter.clear();

        // Add max 5 relevant messages
        if (data.size() > 0) {
            // Messages are scanned in loaded order, and the loop stops after the fifth relevant
            // message or at the end of the list. For example, with 8 messages where indices 1, 2,
            // 4, 5, 6 and 7 are relevant, the list shows indices 1, 2, 4, 5 and 6.
            ListIterator<ServerMessage> iter = data.listIterator();
            int numOfMessages = 0;
            while (iter.hasNext() && numOfMessages < 5) {
                ServerMessage m = iter.next();
                if (m.isRelevant()) {
                    messagesAdapter.add(m);
                    numOfMessages++;
                }
            }
        }
        // Update traffic messages adapter and header
        messagesAdapter.notifyDataSetChanged();
        // The header counts are taken over the full data, not only the messages shown.
        updateTrafficMessagesHeader(data);
    }

    @Override
    public void onLoaderReset(Loader<List<ServerMessage>> loader) {
        // Clear traffic messages adapter data
        messagesAdapter.clear();
        // The adapter is notified so that the cleared list is redrawn as empty.
        messagesAdapter.notifyDataSetChanged();
    }
}

/*
 * Loads the active traffic-info messages of the current solution from the shared message store on
 * a background thread, and keeps them current while the loader lives. The constructor registers
 * two listeners. A change of account posts an empty list to the main thread, and an update event
 * for a traffic-info message in this solution posts a fresh forced load there. Each start also
 * forces a load, so results never come from a cache.
 */
package com.melvovel.tkab.utils;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.melvovel.aiq.authentication.AiqAccountChangedListener;
import com.melvovel.aiq.authentication.AiqAccountManager;
import com.melvovel.aiq.messaging.MessageState;
import com.melvovel.aiq.messaging.MessagesUpdatedListener;
import com.melvovel.aiq.messaging.MessagingServiceConnector;
import com.melvovel.aiq.protocol.ServerMessage;
import com.melvovel.aiq.store.MessageStoreManager;
import com.melvovel.aiq.store.ServerMessageStore;
import com.melvovel.aiq.store.StoreException;

import java.util.ArrayList;
import java.util.List;

public class TrafficMessagesLoader extends AsyncTaskLoader<List<ServerMessage>> {

    private static final String TAG = TrafficMessagesLoader.class.getSimpleName();

    private final Context context;
    private final AiqAccountChangedListener accountChangedListener;
    private final ServerMessageStore messageStore;
    private final TrafficMessagesUpdateListener messagesUpdateListener;

    public TrafficMessagesLoader(Context context) {
        super(context);
        this.context = context;
        this.accountChangedListener = new AccountChangedListener();
        // Both listeners are removed in onAbandon and in onReset, which destroyLoader calls.
        AiqAccountManager.getInstance().addAccountChangedListener(accountChangedListener);

        messageStore = MessageStoreManager.getInstance().getSharedMessageStore(context);
        messagesUpdateListener = new TrafficMessagesUpdateListener();
        MessagingServiceConnector.getInstance().addListener(messagesUpdateListener);
    }

    @Override
    public List<ServerMessage> loadInBackground() {
        // The list starts empty so that a StoreException gives an empty result rather than null.
        List<ServerMessage> messages = new ArrayList<>();
        try {
            // The solution is worked out again on every load, so a change of account or session is
            // picked up by the next load.
            messages = messageStore.getActiveMessagesByTypeAndSolution("TKAB.TrafficInfo", KompisUtils.getSolution(context));
        } catch (StoreException e) {
            Log.w(TAG, "Could not load messages from message store");
        }
        return messages;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    protected void onAbandon() {
        super.onAbandon();
        // Unlike onReset, abandoning also closes the message store.
        messageStore.close();
        MessagingServiceConnector.getInstance().removeListener(messagesUpdateListener);
        AiqAccountManager.getInstance().removeAccountChangedListener(accountChangedListener);
    }

    @Override
    protected void onReset() {
        super.onReset();
        // The message store is the shared one, which stays open for its other users.
        MessagingServiceConnector.getInstance().removeListener(messagesUpdateListener);
        AiqAccountManager.getInstance().removeAccountChangedListener(accountChangedListener);
    }

    private void deliverEmptyResults() {
        // Posting to the main looper keeps deliverResult on the main thread, where the loader is
        // driven, whatever thread the account callback came from.
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                deliverResult(new ArrayList<ServerMessage>());
            }
        });
    }

    private final class AccountChangedListener extends AiqAccountChangedListener {
        @Override
        public void onAccountChanged() {
            // Clears the shown messages instead of reloading them; new data arrives with the next
            // start or the next matching message event.
            deliverEmptyResults();
        }
    }

    private class TrafficMessagesUpdateListener extends MessagesUpdatedListener {
        @Override
        public void onMessageUpdatedEvent(MessageState eventType, String messageType, String id, String launchable, String solution) {
            // The solution is compared ignoring case but the message type must match exactly. An
            // event for solution "_GLOBAL" matches "_global", while a type of "tkab.trafficinfo"
            // is ignored, and a null solution never matches.
            String ourSolution = KompisUtils.getSolution(context);

            if(ourSolution.equalsIgnoreCase(solution)) {
                if(messageType.equals("TKAB.TrafficInfo")) {
                Log.d(TAG, "Got new messages notification, loading");
                // Events come on the sync and expiry threads; the loader is only driven on the main thread.
                new Handler(context.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        forceLoad();
                    }
                });
                }
            }
        }
    }
}

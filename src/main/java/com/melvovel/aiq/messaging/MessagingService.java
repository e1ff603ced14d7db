package com.melvovel.aiq.messaging;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.melvovel.aiq.context.CompositeContextDocument;
import com.melvovel.aiq.protocol.ClientMessage;
import com.melvovel.aiq.protocol.Document;
import com.melvovel.aiq.protocol.ServerMessage;
import com.melvovel.aiq.protocol.ServerMessageMetaData;
import com.melvovel.aiq.protocol.SyncStatus;
import com.melvovel.aiq.store.ClientMessageStore;
import com.melvovel.aiq.store.ClientMessageStoreImpl;
import com.melvovel.aiq.store.DocumentStore;
import com.melvovel.aiq.store.DocumentStoreImpl;
import com.melvovel.aiq.store.ServerMessageStore;
import com.melvovel.aiq.store.ServerMessageStoreImpl;
import com.melvovel.aiq.store.StoreException;
import com.melvovel.aiq.synchronization.SyncEventsConnection;
import com.melvovel.aiq.synchronization.SyncServiceConnector;
import com.melvovel.aiq.synchronization.notifications.SyncEventListener;
import com.melvovel.aiq.synchronization.notifications.SyncEventType;
import com.melvovel.aiq.utils.CollectionUtils;
import com.melvovel.aiq.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service that is the main interaction point for client message processing.
 * It keeps the server messages in sync with the document store, notifies listeners and sends read receipts.
 * @see ClientMessage
 */
public class MessagingService extends Service {

	public static final String DOCUMENT_TYPE = "_backendmessage";
	public static final String MESSAGE_STATUS_TYPE = "_backendmessagestatus";
	/**
	 * The read broadcast must carry the extras "messageId" and "messageSolution".
	 */
	public static final String INTENT_MESSAGE_READ = "com.melvovel.readMessage";
	/**
	 * The delete broadcast must carry the same extras, "messageId" and "messageSolution".
	 */
	public static final String INTENT_MESSAGE_DELETED = "com.melvovel.deletedMessage";

	private static final String TAG = MessagingService.class.getSimpleName();

	// Common properties
	private final List<MessagesUpdatedListener> messagesChangedListeners = Collections.synchronizedList(new ArrayList<MessagesUpdatedListener>());
	private ClientMessageStore clientMessageStore;
	private DocumentStore documentStore;
	private ServerMessageStore serverMessageStore;
	private CompositeContextDocument contextDocument;
	private SyncEventsConnection syncEventsConnection;
	private BroadcastReceiver messageReadBroadcastReceiver;
	private BroadcastReceiver messageDeletedBroadcastReceiver;
	private Timer deleteRejectedMessagesTimer;

	// Multithreading. Messages expire at a scheduled time; an executor runs the expiry task for each
	// message at its expiry time.
	private ScheduledExecutorService messageExpiryExecutor;
	private Map<String, ScheduledFuture> expiredMessagesFutures = Collections.synchronizedMap(new HashMap<String, ScheduledFuture>());

	// Flag to see if we are already synchronizing, not very expensive to lock
	// the whole function so it is synchronized
	private boolean isSyncing = false;

	private SyncEventListener syncEventListener = new DataSyncEventListener();

	@Override
	public IBinder onBind(Intent intent) {
		return new InternalBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "The messaging service was created.");
		initializeServices();
		// A single thread, so expiry tasks run one at a time in order of their due times.
		messageExpiryExecutor = Executors.newScheduledThreadPool(1);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "The messaging service is being destroyed.");
		releaseConnections();
	}

	/**
	 * Add listener to listen for message events
	 * @param listener The listener to add
	 */
	public void addListener(MessagesUpdatedListener listener) {
		// The contains check keeps a listener from being registered, and notified, twice.
		if(!messagesChangedListeners.contains(listener)) {
			messagesChangedListeners.add(listener);
		}
	}

	/**
	 * Remove listener
	 * @param listener The listener to remove
	 */
	public void removeListener(MessagesUpdatedListener listener) {
		messagesChangedListeners.remove(listener);
	}

	/**
	 * Begin synchronizing with the document store.
	 */
	public void beginSynchronize() {
		SynchronizeAsyncTask synchronizeAsyncTask = new SynchronizeAsyncTask();
		// Runs off the main thread. Overlapping requests are serialized by
		// synchronizeWithDocumentStore.
		synchronizeAsyncTask.execute(null, null, null);
	}

	/**
	 * Do clean up work
	 */
	private void releaseConnections() {
		if(syncEventsConnection != null) {
			syncEventsConnection.unbindService();
			syncEventsConnection = null;
		}
		if(clientMessageStore != null) {
			documentStore = null;
		}
		if(documentStore != null) {
			documentStore = null;
		}
		if(serverMessageStore != null) {
			serverMessageStore = null;
		}

		// Pending expiry tasks are cancelled before the executor is shut down.
		synchronized(expiredMessagesFutures) {
			for(ScheduledFuture future : expiredMessagesFutures.values()) {
				future.cancel(true);
			}
			expiredMessagesFutures.clear();
		}
		messageExpiryExecutor.shutdown();

		if(deleteRejectedMessagesTimer != null) {
			deleteRejectedMessagesTimer.cancel();
		}

		LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(messageReadBroadcastReceiver);
		LocalBroadcastManager.getInstance(this.getApplicationContext()).unregisterReceiver(messageDeletedBroadcastReceiver);
	}

	/**
	 * Initialize used services
	 */
	protected void initializeServices() {
		// Add listeners for data synchronization
		syncEventsConnection = new SyncEventsConnection(this.getApplicationContext(), syncEventListener);
		syncEventsConnection.bindService();

		clientMessageStore = ClientMessageStoreImpl.withSwitching(this.getApplicationContext());
		documentStore = DocumentStoreImpl.withSwitching(this.getApplicationContext());
		serverMessageStore = ServerMessageStoreImpl.withSwitching(this.getApplicationContext());
		contextDocument = new CompositeContextDocument(documentStore);

		messageReadBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String messageId = intent.getStringExtra("messageId");
				String solution = intent.getStringExtra("messageSolution");
				sendReadReceipt(messageId, solution);
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(messageReadBroadcastReceiver, new IntentFilter(INTENT_MESSAGE_READ));

		messageDeletedBroadcastReceiver = new MessageDeletedBroadcastReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(messageDeletedBroadcastReceiver, new IntentFilter(INTENT_MESSAGE_DELETED));

		deleteRejectedMessagesTimer = new Timer();
		Resources res = this.getResources();
		// The resource is read by name from the app package in seconds and converted to
		// milliseconds; for example 60 gives 60 000. Each run comes one interval after the
		// previous, the first one interval after creation. If the resource is absent,
		// getIdentifier returns 0 and getInteger throws.
		int interval = res.getInteger(res.getIdentifier("DELETE_REJECTED_MESSAGES_INTERVAL", "integer", this.getPackageName())) * 1000;
		deleteRejectedMessagesTimer.schedule(new DeleteRejectedMessagesTask(), interval, interval);
	}

	/**
	 * Synchronizes MessageService with the document store. The method replaces all messages in
	 * {@link ServerMessageStore} with the ones in {@link DocumentStore}.
	 */
	synchronized protected void synchronizeWithDocumentStore() {
		// The document store is null before initialization and after destroy; there is nothing to
		// sync then.
		if(documentStore == null) {
			return;
		}
		
		// The method is synchronized, so calls from other threads wait their turn. This flag only
		// stops a re-entrant call on the same thread, for example from a listener.
		if(isSyncing) {
			Log.i(TAG, "Synchronization requested when already in progress; ignored.");
			return;
		}
		isSyncing = true;

		Log.v(TAG, "Synchronizing with the document store.");

		try {
			// Check for consistency
			if(documentStore == null) {
				Log.e(TAG, "No document store to use");
				return;
			}

			// Get all existing messages from the server message store
			Map<String, ServerMessageMetaData> messagesNotFoundInDocuments = CollectionUtils.listAsMap(serverMessageStore.getAllMessages(), new CollectionUtils.ListToMapConverter<String, ServerMessageMetaData>() {
				@Override
				public String getKey(ServerMessageMetaData item) {
					return item.getId();
				}
			});

			// Handle active messages
			List<String> backendMessagesAsString = documentStore.getAllDocumentsByTypeWithStatusAsString(DOCUMENT_TYPE, SyncStatus.NOT_DELETED, null);
			for(String documentString : backendMessagesAsString) {
				try {
					Document document = new Document(new JSONObject(documentString));
					ServerMessage receivedMessage = new ServerMessage(document.getDocumentContent());
					ServerMessageMetaData storedMessageMetaData = messagesNotFoundInDocuments.get(document.getId());

					// Item not found, insert the message
					if(storedMessageMetaData == null) {
						setMessageRelevance(receivedMessage);
						serverMessageStore.insert(receivedMessage);
						invokeMessageUpdatedListeners(MessageState.RECEIVED, receivedMessage.getId(), receivedMessage.getType(), receivedMessage.getLaunchable(), receivedMessage.getSolution());
						scheduleExpiryNotification(receivedMessage);

						Log.d(TAG, "A message was inserted [id, type]: [" + receivedMessage.getId() + ", " + receivedMessage.getType() + "]");
					} else {
						// Item found, update the message
						// Don't overwrite the message read state and notification state if revision stays the same
						if(storedMessageMetaData.getRevision() == receivedMessage.getRevision()) {
							receivedMessage.setRead(storedMessageMetaData.isRead());
							receivedMessage.setNotificationHasBeenSent(storedMessageMetaData.notificationHasBeenSent());
						}
						setMessageRelevance(receivedMessage);
						serverMessageStore.update(receivedMessage);
						Log.d(TAG, "A message was updated [id, type]: [" + receivedMessage.getId() + ", " + receivedMessage.getType() + "]");

						// We found the message, no need to delete it later
						messagesNotFoundInDocuments.remove(document.getId());

						invokeMessageUpdatedListeners(MessageState.UPDATED, receivedMessage.getId(), receivedMessage.getType(), receivedMessage.getLaunchable(), receivedMessage.getSolution());
						scheduleExpiryNotification(receivedMessage);
					}
				} catch(StoreException e) {
					Log.e(TAG, "Exception while updating a message", e);
				} catch(JSONException e) {
					Log.e(TAG, "Exception while creating new message", e);
				}
			}

			// Handle deleted messages
			for(ServerMessageMetaData message : messagesNotFoundInDocuments.values()) {
				try {
					invokeMessageUpdatedListeners(MessageState.EXPIRED, message.getId(), message.getType(), message.getLaunchable(), message.getSolution());
					boolean deleted = serverMessageStore.delete(message.getId(), message.getSolution());
					cancelExpiryTask(message.getId());
					Log.d(TAG, "A message was deleted [id, solution, successfully]: [" + message.getId() + ", " + message.getSolution() + ", " + deleted + "]");
				} catch(StoreException e) {
					Log.e(TAG, "Exception while deleting a message [id]: [" + message.getId() + "]", e);
				}
			}

			Log.v(TAG, "Finished synchronizing with the document store.");
		} catch(Exception e) {
			Log.e(TAG, "Exception while synchronizing with document store", e);
		} finally {
			// Cleared in finally so an early return or an exception does not block every later
			// sync.
			isSyncing = false;
		}
	}

	/**
	 * Update the message status when a documented inserted, updated or removed method call received
	 * @param documentId Document id
	 * @param eventType  Sync event type
	 * @param solution The message  solution
	 */
	private void updateMessageFromDocumentStore(String documentId, SyncEventType eventType, String solution) {
		try {
			Document document = documentStore.getDocument(documentId, solution);
			// A missing document and one flagged deleted are both handled as a deletion.
			if(document != null && !document.isDeleted()) {
				// Handle added or updated messages
				ServerMessage receivedMessage = new ServerMessage(document.getDocumentContent());
				setMessageRelevance(receivedMessage);

				MessageState messageState = null;
				ServerMessageMetaData existingMessage = serverMessageStore.getActiveMessageMetaDataByIdAndSolution(documentId, solution);
				// Created events always insert. Only an update event for a message that already
				// exists takes the update path.
				if(existingMessage == null || SyncEventType.DocumentUpdated != eventType) { // Insert a new message if the received message is an update to non-existent message
					serverMessageStore.insert(receivedMessage);
					messageState = MessageState.RECEIVED;
				
					Log.i(TAG, "A message was inserted [id, type]: [" + documentId + ", " + receivedMessage.getType() + "]");
				} else {
					// Don't change the message read state and notification state if revision stays the same
					if(existingMessage.getRevision() == receivedMessage.getRevision()) {
						receivedMessage.setRead(existingMessage.isRead());
						receivedMessage.setNotificationHasBeenSent(existingMessage.notificationHasBeenSent());
					} else {
						receivedMessage.setRead(false);
						receivedMessage.setNotificationHasBeenSent(false);
						messageState = MessageState.UPDATED;
					}
					
					// Remove possibly existing future expiry task for this message
					ScheduledFuture future = expiredMessagesFutures.get(documentId);
					if(future != null) {
						future.cancel(true);
					}

					serverMessageStore.update(receivedMessage);
					Log.i(TAG, "A message was updated [id, type]: [" + documentId + ", " + receivedMessage.getType() + "]");					
				}
				
				invokeMessageUpdatedListeners(messageState, documentId, receivedMessage.getType(), receivedMessage.getLaunchable(), receivedMessage.getSolution());
				scheduleExpiryNotification(receivedMessage);
			} else {
				// Handle deleted messages
				ServerMessageMetaData activeMessageMetaData = serverMessageStore.getActiveMessageMetaDataByIdAndSolution(documentId, solution);
				if(activeMessageMetaData != null) {
					serverMessageStore.delete(documentId, solution);
					Log.i(TAG, "A message was deleted [id]: [" + documentId + "]");
					invokeMessageUpdatedListeners(MessageState.EXPIRED, activeMessageMetaData.getId(), activeMessageMetaData.getType(), activeMessageMetaData.getLaunchable(), activeMessageMetaData.getSolution());

					// Remove and cancel possibly existing future expiry task for this message
					cancelExpiryTask(activeMessageMetaData.getId());
				} else {
					Log.w(TAG, "A message was deleted that does not exist [id]: [" + documentId + "]");
				}
			}
		} catch(JSONException | StoreException | IllegalStateException e) {
			Log.e(TAG, "Exception while updating a message [id]: [" + documentId + "]", e);
		}
	}

	/**
	 * Set the message relevance based on the context data
	 * @param message The message
	 */
	private void setMessageRelevance(ServerMessage message) {
		try {
			// General public message - no conditions
			// Just send the receivedMessage forward
			if(contextDocument == null){
				Log.w(TAG, "No context document for client context found.");
			} else {
				JSONObject notification = message.getData().optJSONObject("notification");
				// If there is no notification then we just send the message directly to the client
				// without checking context data
				if(notification != null) {
					// getJSONObject throws when "condition" is missing or not an object. The catch
					// below then leaves the message's relevance as it was.
					JSONObject messageConditions = notification.getJSONObject("condition");
					// When the object is not null, the context provider key should not be empty
					if(messageConditions.keys().hasNext()) {
						// Only the first key the iterator yields is used as the provider key; any
						// further keys in the condition are ignored.
						String providerKey = messageConditions.keys().next();
						JSONObject clientContextInformation = contextDocument.get(providerKey);
						// Check whether a client is included in the recipients of this message
						if(clientContextInformation != null) {
							Map<String, String> setConditions = getSetConditions(messageConditions.getJSONObject(providerKey));
							boolean relevant = true;

							// Go through conditions and match them against the client context
							// Mark as irrelevant once no matches are found between context and the message
							for(Map.Entry<String, String> entry : setConditions.entrySet()) {
								String providedContext = clientContextInformation.optString(entry.getKey());

								// Only a present context value that differs from the condition
								// makes the message irrelevant. An empty or missing value
								// (optString gives "") or the text "null" counts as a match.
								// Example: condition region=north fails for context region=south
								// but passes when the context has no region.
								if(!StringUtils.isEmpty(providedContext) && !providedContext.equals("null") && !providedContext.equals(entry.getValue())) {
									relevant = false;
									break;
								}
							}
							message.setRelevant(relevant);
						} else {
							// This client did not even include the given client context provider
							message.setRelevant(false);
							Log.w(TAG, "No context information in the context document");
						}
					} else {
						message.setRelevant(true);
						Log.d(TAG, "No conditions set for the message. The message is relevant to everyone");
					}
				} else {
					message.setRelevant(true);
					Log.d(TAG, "No notification for the message. The message is relevant to everyone");
				}
			}
			Log.v(TAG, "ServerMessage was [relevant]: [" + message.isRelevant() + "]");
		} catch(JSONException e) {
			Log.w(TAG, "Could not get context data");
		} catch(StoreException e) {
			Log.w(TAG, "Could not get context document from document store");
		}
	}

	/**
	 * Help to get the conditions from the conditions object
	 * @param messageConditions json map of key value conditions pairs
	 * @return The conditions as a map of keys to values
	 */
	private Map<String, String> getSetConditions(JSONObject messageConditions) {
		Map<String, String> elements = new HashMap<String, String>();
		Iterator<String> keys = messageConditions.keys();
		while(keys.hasNext()) {
			String key = keys.next();
			try {
				// Values are compared as strings. A key whose value cannot be read is left out, so
				// it can never make the message irrelevant.
				elements.put(key, messageConditions.getString(key));
			} catch(JSONException e) {
				Log.w(TAG, "Could not get the object with key [key]: [" + key + "]");
			}
		}
		return elements;
	}

	/**
	 * Schedules an onMessageExpiry event at the time of the message expiry.
	 * @param message The message to expire
	 */
	private void scheduleExpiryNotification(ServerMessage message) {

		// Inform listeners when the message expires. When this event is triggered, the message store
		// should be already updated.
		Date expiryTime = message.getExpiryTimeAsDate();
		Log.d(TAG, "Scheduled an expiry notification [id, expiryTime]: [" + message.getId() + ", " + expiryTime + "]");
		// The delay is the expiry time minus now, in milliseconds. For example, expiry at 10 000
		// and now at 4 000 gives a 6 000 ms delay. An expiry already in the past gives a negative
		// delay, which the executor runs at once.
		ScheduledFuture future = messageExpiryExecutor.schedule(new MessageExpiredTask(message), expiryTime.getTime() - new Date().getTime(), TimeUnit.MILLISECONDS);

		// Cache the future; an earlier expiry task for the same message is cancelled.
		ScheduledFuture previous = expiredMessagesFutures.put(message.getId(), future);
		if(previous != null) {
			previous.cancel(true);
		}
	}

	/**
	 * Trigger message updated event for listeners
	 * @param eventType   Event type, one of {@link MessageState#EXPIRED} for expired messages, {@link MessageState#RECEIVED} for
	 *                    new received messages or {@link MessageState#UPDATED} when a message is updated
	 * @param messageType Message type
	 * @param messageId   Message id
	 * @param launchable  Activity name where message should be received
	 * @param solution The message solution
	 */
	private void invokeMessageUpdatedListeners(MessageState eventType, String messageId, String messageType, String launchable, String solution) {
		Log.d(TAG, "Sending a message notification [id, eventType]: [" + messageId + ", " + eventType + "]");
		
		// The listeners are copied to an array so a listener may add or remove listeners during
		// its callback. An exception in one listener does not stop the others.
		MessagesUpdatedListener[] listeners = messagesChangedListeners.toArray(new MessagesUpdatedListener[messagesChangedListeners.size()]);
		for(MessagesUpdatedListener listener : listeners) {
			try {
				listener.onMessageUpdatedEvent(eventType, messageType, messageId, launchable, solution);
			} catch(Exception e) {
				Log.e(TAG, "Exception when invoking context updated listener.", e);
			}
		}
	}

	/**
	 * Method used by the activity to send read receipts to the document store
	 *
	 * @param messageId ServerMessage id
	 */
	private void sendReadReceipt(String messageId, String solution) {
		JSONObject messageStatus = new JSONObject();
		try {
			Log.d(TAG, "Marking message as read [messageId]: [" + messageId + "]");
			ServerMessageMetaData message = serverMessageStore.getActiveMessageMetaDataByIdAndSolution(messageId, solution);
			// Each call gets a fresh random id, so marking the same message read twice stores two
			// receipt documents.
			messageStatus.put("_id", UUID.randomUUID().toString());
			messageStatus.put("_type", MESSAGE_STATUS_TYPE);
			messageStatus.put("_solution", solution);
			messageStatus.put("messageId", messageId);
			messageStatus.put("readTimestamp", System.currentTimeMillis());
			Document readReceiptDocument = new Document(messageStatus);


			// Marked as locally created before insertion, so the receipt goes out with a later
			// sync.
			readReceiptDocument.setSyncStatus(SyncStatus.CREATED);
			documentStore.insert(readReceiptDocument);

			// For urgent messages, request sync to send the read receipt immediately.
			if (message != null && message.isUrgent()) {
				SyncServiceConnector.getInstance().requestSync();
			}
		} catch(StoreException | JSONException e) {
			Log.w(TAG, "Can't send the read receipt document", e);
		}
	}

	protected void setDocumentStore(DocumentStore value) {
		this.documentStore = value;
	}

	protected void setServerMessageStore(ServerMessageStore value) {
		this.serverMessageStore = value;
	}

	protected SyncEventListener getSyncEventListener() {
		return syncEventListener;
	}


	/**
	 * Binder to return the MessagingService instance.
	 */
	public final class InternalBinder extends Binder {

		/**
		 * Get the MessagingService.
		 *
		 * @return Bound MessagingService
		 */
		public MessagingService getMessagingService() {
			return MessagingService.this;
		}
	}

	/**
	 * Asynchronously synchronize with the document store.
	 */
	private final class SynchronizeAsyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... nothing) {
			synchronizeWithDocumentStore();
			return null;
		}
	}

	private final class MessageExpiredTask implements Runnable {
		private final String TAG = MessageExpiredTask.class.getSimpleName();
		private final String id;
		private final String type;
		private final String launchable;
		private final String clientMessageId;
		private final String solution;

		public MessageExpiredTask(ServerMessage message) {
			// Values are captured at scheduling time, so the task never rereads the message.
			this.id = message.getId();
			this.type = message.getType();
			this.launchable = message.getLaunchable();
			this.clientMessageId = extractClientMessageId(message);
			this.solution = message.getSolution();
		}
		
		private String extractClientMessageId(ServerMessage message) {
			String payloadId = null;
			try {
				// A missing payload or messageId leaves the id null.
				payloadId = message.getData().getJSONObject("payload").getString("messageId");
			} catch(JSONException e) {
				// The payload has no messageId
			}
			return payloadId;
		}

		@Override
		public void run() {
			// The task drops its own future first, so the map only holds expiries still pending.
			expiredMessagesFutures.remove(id);
			// The store is null after destroy, so a late task only logs.
			if(serverMessageStore != null) {
				try {
					serverMessageStore.delete(id, solution);
					// The client message named in the payload is removed along with the server
					// message. Without a payload id, only the server message is deleted.
					if (clientMessageId != null)
						clientMessageStore.delete(clientMessageId, solution);

					invokeMessageUpdatedListeners(MessageState.EXPIRED, id, type, launchable, solution);
				} catch(StoreException e) {
					Log.w(TAG, "Could not delete message [exception]: [" + e.getMessage() + "]");
				}
			} else {
				Log.w(TAG, "ServerMessageStore is unavailable when trying to expire message [messageId]: [" + id + "]");
			}
		}
	}

	/**
	 * Sync event listener to listen data sync events. Update data when backend
	 * inserts, updates or deletes messages to the document store
	 */
	private final class DataSyncEventListener extends SyncEventListener {

		/*
		 * (non-Javadoc)
		 * @see com.melvovel.aiq.synchronization.notifications.SyncEventListener#
		 * onDocumentSyncEvent(com.melvovel.aiq.synchronization.notifications.SyncEventType, java.lang.String, java.lang.String, java.lang.String)
		 */
		@Override
		public void onDocumentSyncEvent(SyncEventType eventType, String documentId, String type, String solution) {
			// Only created, updated and deleted events for message documents update single
			// messages.
			if(DOCUMENT_TYPE.equals(type) && (SyncEventType.DocumentCreated == eventType || SyncEventType.DocumentUpdated == eventType || SyncEventType.DocumentDeleted == eventType)) {
				updateMessageFromDocumentStore(documentId, eventType, solution);
			} else if("_backendcontext".equals(type) && (eventType == SyncEventType.DocumentCreated || eventType == SyncEventType.DocumentUpdated)) {
				beginSynchronize();
			}
		}
	}
	
	private final class MessageDeletedBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String documentId = intent.getStringExtra("messageId");
			String solution = intent.getStringExtra("messageSolution");
			Log.i(TAG, "Message deleted, deleting associated document and attachments [id]: [" + documentId + "]");
			// Attachments go first. A failed document deletion is only logged, and the expiry is
			// still cancelled.
			documentStore.getAttachmentFileStore().deleteByDocumentAndSolution(documentId, solution);
			try {
				documentStore.delete(documentId, solution);
			} catch(StoreException e) {
				Log.w(TAG, "Could not delete document after deleting message", e);
			}
			// Remove possibly existing future expiry task for this document.
			cancelExpiryTask(documentId);
		}
	}

	/**
	 * Removes and cancels the message's pending expiry task, if it has one.
	 */
	private void cancelExpiryTask(String messageId) {
		ScheduledFuture future = expiredMessagesFutures.remove(messageId);
		if(future != null) {
			future.cancel(true);
		}
	}

	/**
	 * Delete client messages that have been rejected
	 */
	private final class DeleteRejectedMessagesTask extends TimerTask {

		/*
		 * (non-Javadoc)
		 * @see java.util.TimerTask#run()
		 */
		@Override
		public void run() {
			try {
				// The current time is passed in; which messages count as rejected at that moment
				// is decided by the store.
				List<ClientMessage> messagesToDelete = clientMessageStore.getRejectedMessages(System.currentTimeMillis());
				for(ClientMessage message : messagesToDelete) {
					clientMessageStore.delete(message.getId(), message.getSolution());
				}
			} catch(StoreException e) {
				Log.w(TAG, "Unable to fetch messages", e);
			}
		}
	};
}

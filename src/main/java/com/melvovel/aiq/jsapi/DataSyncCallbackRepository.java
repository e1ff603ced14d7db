/*
 * Keeps a registry of JavaScript callback IDs, each tied to one sync event type and optionally to
 * a document type or ID, or to a document ID plus an attachment name. Register methods store
 * entries in one concurrent map keyed by callback ID. Lookup methods scan every entry and return
 * the matching IDs for the caller to invoke. Remove methods delete entries by event type, callback
 * ID or document key, and removeCallbackByEventAndSettings reads a JSON settings object and routes
 * to one of four of them. Registering an ID that already exists replaces the earlier entry,
 * whatever its kind.
 */
package com.melvovel.aiq.jsapi;

import com.melvovel.aiq.synchronization.notifications.SyncEventType;
import com.melvovel.aiq.utils.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages data sync callbacks.
 */
public final class DataSyncCallbackRepository {
    /**
     * Keyed by callback ID, so each ID holds at most one registration. The concurrent map lets the
     * scans below iterate and remove entries while other threads register, with iteration seeing a
     * weakly consistent view.
     */
    private final Map<String, Callback> callbacks = new ConcurrentHashMap<>();
    /**
     * These keys are read from the settings object passed to removeCallbackByEventAndSettings.
     */
    public static final String FIELD_ID = "_id";
    public static final String FIELD_CALLBACK = "callback";
    public static final String FIELD_TYPE = "_type";

    /**
     * Adds a sync callback (that will receive data sync events without
     * further filtering)
     *
     * @param eventType  the event type
     * @param callbackId the callback ID
     */
    public void registerSyncCallback(SyncEventType eventType, String callbackId) {
        // The document key is null, so no document query can match this entry, because equals and
        // equalsIgnoreCase against null return false.
        Callback callback = new Callback(callbackId, null, eventType);
        callbacks.put(callbackId, callback);
    }

    /**
     * Adds a document callback (that will filter the sync events with respect
     * to document type / document ID)
     *
     * @param eventType    the event type
     * @param typeOrId     the document type or document ID
     * @param callbackId   the callback ID
     */
    public void registerDocumentCallback(SyncEventType eventType, String typeOrId,
                                         String callbackId) {
        Callback callback = new Callback(callbackId, typeOrId, eventType);
        callbacks.put(callbackId, callback);
    }

    /**
     * Adds an attachment callback (that will filter the sync events with
     * respect to document document ID and attachment name)
     *
     * @param eventType      the event type
     * @param docId          the document ID
     * @param attachmentName the attachment name
     * @param callbackId     the callback ID
     */
    public void registerAttachmentCallback(SyncEventType eventType, String docId,
                                           String attachmentName, String callbackId) {
        // The inherited document key stays null and the document ID goes in its own field. This
        // entry is therefore never returned by getDocumentCallbacks and never removed by document
        // key, only by event type or callback ID.
        AttachmentCallback callback = new AttachmentCallback(callbackId, null, eventType, attachmentName, docId);
        callbacks.put(callbackId, callback);
    }

    /**
     * Fetches the callback IDs of all sync callbacks for the given event type.
     *
     * @param eventType the event type
     * @return the list of callback IDs.
     */
    public List<String> getSyncCallbacks(SyncEventType eventType) {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, Callback> stringCallbackEntry : callbacks.entrySet()) {
            Callback callback = stringCallbackEntry.getValue();
            // Only the event type is compared, so document and attachment callbacks of the same
            // event type are returned here too.
            if (callback.eventType == eventType) {
                result.add(callback.callbackId);
            }
        }
        return result;
    }

    /**
     * Fetches the callback IDs of all document callbacks for the given event type and document ID / type.
     *
     * @param eventType the event type
     * @param type      the document type
     * @param id        the document ID
     * @return the list of callback IDs
     */
    public List<String> getDocumentCallbacks(SyncEventType eventType, String type, String id) {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, Callback> stringCallbackEntry : callbacks.entrySet()) {
            Callback callback = stringCallbackEntry.getValue();
            if (callback.eventType == eventType) {
                // Type matches ignore case while ID matches are exact. For a document of type
                // "Order" with ID "42", entries keyed "order" or "42" match, but "ORDER" as an ID
                // key or a null key does not.
                if (type.equalsIgnoreCase(callback.documentIdOrType) || id.equals(callback.documentIdOrType)) {
                    result.add(callback.callbackId);
                }
            }
        }
        return result;
    }

    /**
     * Fetches the callback IDs of all attachment callbacks for the given event type,
     * document ID and attachment name.
     *
     * @param eventType      the event type
     * @param docId          the document ID
     * @param attachmentName the attachment name
     * @return the list of callback IDs
     */
    public List<String> getAttachmentCallbacks(SyncEventType eventType, String docId, String attachmentName) {
        List<String> result = new ArrayList<>();
        for (Map.Entry<String, Callback> stringCallbackEntry : callbacks.entrySet()) {
            Callback cb = stringCallbackEntry.getValue();
            // The instanceof test keeps plain sync and document callbacks out, even when their
            // event type matches.
            if (cb instanceof AttachmentCallback && cb.eventType == eventType) {
                AttachmentCallback callback = (AttachmentCallback) cb;
                // Document IDs are compared ignoring case. An entry registered with a null
                // attachment name matches every attachment of that document, and an entry for
                // "a.png" also matches a query for "A.PNG".
                if (docId.equalsIgnoreCase(callback.documentId)
                        && (callback.attachmentName == null || attachmentName.equalsIgnoreCase(callback.attachmentName))) {
                    result.add(callback.callbackId);
                }
            }
        }
        return result;
    }

    /**
     * Removes the callbacks registered for the given event type.
     *
     * @param eventType the event type
     * @return true if any callbacks were removed, false otherwise
     */
    public boolean removeCallbackByEvent(SyncEventType eventType) {
        int nrOfRemovedCallbacks = 0;
        // Removing through the iterator deletes the current entry from the map during the scan.
        for (final Iterator<Map.Entry<String, Callback>> iterator = callbacks.entrySet().iterator(); iterator.hasNext(); ) {
            final Callback callback = iterator.next().getValue();
            if (callback.eventType == eventType) {
                iterator.remove();
                nrOfRemovedCallbacks++;
            }
        }
        return nrOfRemovedCallbacks > 0;
    }

    /**
     * Removes callbacks registered for the given event type and event settings.
     *
     * @param eventType the event type
     * @param settings  the event settings
     * @return true if any callbacks were removed, false otherwise
     */
    public boolean removeCallbackByEventAndSettings(SyncEventType eventType, JSONObject settings) throws JSONException {
        JSONArray callbacks = null;
        String idOrType = null;
        // An empty callback array counts as absent, so settings {"callback": []} fall through to
        // removal by key or by event alone rather than removing nothing.
        if (settings.has(FIELD_CALLBACK)) {
            callbacks = settings.getJSONArray(FIELD_CALLBACK);
            if (callbacks.length() == 0) {
                callbacks = null;
            }
        }
        if (settings.has(FIELD_TYPE)) {
            String type = settings.getString(FIELD_TYPE);
            if (!StringUtils.isEmpty(type)) {
                idOrType = type;
            }
        }
        // _id is read after _type and overwrites it, so {"_type":"order","_id":"42"} narrows by
        // "42" only. An empty value leaves the previous one in place.
        if (settings.has(FIELD_ID)) {
            String id = settings.getString(FIELD_ID);
            if (!StringUtils.isEmpty(id)) {
                idOrType = id;
            }
        }

        // There are four routes: callback IDs with a key, callback IDs alone, a key alone, or the
        // whole event type when the settings name neither.
        if (callbacks != null) {
            return idOrType != null
                    ? removeCallbackByEventAndIdOrTypeAndCallbackId(eventType, idOrType, callbacks)
                    : removeCallbackByEventAndCallbackId(eventType, callbacks);
        }
        return idOrType != null
                ? removeCallbackByEventAndIdOrType(eventType, idOrType)
                : removeCallbackByEvent(eventType);
    }

    /**
     * Removes callbacks registered for the given event type and callback IDs.
     *
     * @param eventType the event type
     * @param callbacks the callback IDs
     * @return true if any callbacks were removed, false otherwise
     */
    public boolean removeCallbackByEventAndCallbackId(SyncEventType eventType, JSONArray callbacks) throws JSONException {
        List<Callback> toRemove = new ArrayList<>(callbacks.length());
        for (int i = 0; i < callbacks.length(); i++) {
            // A listed ID is removed only when its entry has the requested event type; IDs not in
            // the map or registered for another event are skipped. A repeated ID is counted once,
            // because the second lookup finds nothing.
            Callback callback = this.callbacks.get(callbacks.getString(i));
            if (callback != null && callback.eventType.equals(eventType)) {
                toRemove.add(this.callbacks.remove(callbacks.getString(i)));
            }
        }
        return toRemove.size() > 0;
    }

    /**
     * Removes callbacks registered for the given event type and document ID / type.
     *
     * @param eventType the event type
     * @param idOrType  the document ID or type.
     * @return true if any callbacks were removed, false otherwise
     */
    public boolean removeCallbackByEventAndIdOrType(SyncEventType eventType, String idOrType) {
        int nrOfRemovedCallbacks = 0;
        for (final Iterator<Map.Entry<String, Callback>> iterator = callbacks.entrySet().iterator(); iterator.hasNext(); ) {
            final Callback callback = iterator.next().getValue();
            // The stored key must match exactly, case included, so sync and attachment entries,
            // whose key is null, are never removed here.
            if (callback.eventType == eventType && idOrType.equals(callback.documentIdOrType)) {
                iterator.remove();
                nrOfRemovedCallbacks++;
            }
        }
        return nrOfRemovedCallbacks > 0;
    }

    /**
     * Removes callbacks registered for the given event type, document ID / type
     * and callback IDs.
     *
     * @param eventType the event type
     * @param idOrType  the document ID or type
     * @param callbacks the callback IDs
     * @return true if any callbacks were removed, false otherwise
     */
    public boolean removeCallbackByEventAndIdOrTypeAndCallbackId(SyncEventType eventType, String idOrType, JSONArray callbacks) throws JSONException {
        List<Callback> toRemove = new ArrayList<>(callbacks.length());
        for (int i = 0; i < callbacks.length(); i++) {
            Callback callback = this.callbacks.get(callbacks.getString(i));
            // All three conditions must hold, so an entry named in the array but stored under a
            // different key stays registered.
            if (callback != null && callback.eventType.equals(eventType) && idOrType.equals(callback.documentIdOrType)) {
                toRemove.add(this.callbacks.remove(callbacks.getString(i)));
            }
        }
        return toRemove.size() > 0;
    }

    /**
     * Removes each listed ID whatever its event type or key. An empty array returns false without
     * touching the map.
     */
    @Deprecated
    public boolean removeCallbackByCallbackId(JSONArray callbacks) throws JSONException {
        boolean removed = false;
        if (callbacks.length() == 0) {
            return false;
        }
        for (int i = 0; i < callbacks.length(); i++) {
            if (this.callbacks.remove(callbacks.getString(i)) != null) {
                removed = true;
            }
        }
        return removed;
    }

    /**
     * One registration: the ID handed back to JavaScript, the event it listens for, and an
     * optional document type or ID that getDocumentCallbacks compares against.
     */
    private class Callback {
        public String callbackId;
        public String documentIdOrType;
        public SyncEventType eventType;

        public Callback(String callbackId, String id, SyncEventType eventType) {
            this.callbackId = callbackId;
            this.documentIdOrType = id;
            this.eventType = eventType;
        }
    }

    /**
     * Adds the document ID and attachment name that getAttachmentCallbacks filters on; a null
     * attachment name matches any attachment.
     */
    private class AttachmentCallback extends Callback {
        public String attachmentName;
        public String documentId;

        public AttachmentCallback(String callbackId, String id, SyncEventType eventType,
                                  String attachmentName, String documentId) {
            super(callbackId, id, eventType);
            this.attachmentName = attachmentName;
            this.documentId = documentId;
        }
    }

}

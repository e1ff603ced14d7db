/*
 * Builds LaunchableMetaData from launchable documents in the document store, joining in
 * per-launchable message counts from notification documents and download progress collected from
 * sync events. Queries read the store on each call. Progress lives in a map that only the inner
 * listener writes, so it holds values only after getSyncEventListener's result has been registered
 * with a notifier. When progress changes, the listener notifies a per-document progress URI so
 * that observers can requery.
 */
package com.melvovel.aiq.providers.launchables;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.melvovel.aiq.protocol.Attachment;
import com.melvovel.aiq.protocol.Document;
import com.melvovel.aiq.protocol.DownloadStatus;
import com.melvovel.aiq.protocol.SyncStatus;
import com.melvovel.aiq.providers.ProviderContracts;
import com.melvovel.aiq.store.DocumentStore;
import com.melvovel.aiq.store.StoreException;
import com.melvovel.aiq.synchronization.notifications.SyncEventListener;
import com.melvovel.aiq.synchronization.notifications.SyncEventType;
import com.melvovel.aiq.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class LaunchableMetaDataFactory
{
    /**
     * Document type that marks a document as a launchable; the listener also uses it to filter
     * sync events.
     */
    public static final String LAUNCHABLE_DOC_TYPE = "_launchable";
    private static final String NOTIFICATION_TYPE = "_notification";
    private static final String NAME_DOC_ATTR = "name";
    private static final String MESSAGE_ATTR = "message";
    private static final String CONFIG_OBJECT_ATTR = "config";
    private static final String MOCK_FLAG_ATTR = "mock";

    public static final String CONTENT_ATTACHMENT_NAME = "content";
    public static final String ICON_ATTACHMENT_NAME = "icon";

    private static final String TAG = LaunchableMetaDataFactory.class.getSimpleName();

    /**
     * Latest aggregate progress keyed by document id. The listener writes it, and
     * tryGetDownloadProgress reads it while rows are built.
     */
    private final Map<String, Double> downloadProgress = new HashMap<>();

    private final ContentResolver contentResolver;
    private final DocumentStore documentStore;
	private final LaunchableDownloadProgressListener progressListener;
	private final String contentAuthority;
    
    public LaunchableMetaDataFactory(Context context, DocumentStore store)
    {
	    // Looks up the string resource named CONTENT_AUTHORITY in the host app's package.
	    // LaunchableProvider derives its authority the same way, so both build URIs under the same
	    // authority.
	    final int resourceId = context.getResources().getIdentifier("CONTENT_AUTHORITY", "string", context.getPackageName());
	    contentAuthority = ProviderContracts.Launchables.getContentAuthority(context.getString(resourceId));
        documentStore = store;
        contentResolver = context.getContentResolver();
        progressListener = new LaunchableDownloadProgressListener();
    }

    public List<LaunchableMetaData> getLaunchablesWithMetaData() throws StoreException
    {
	    // Only documents whose sync status is NOT_DELETED are listed.
	    List<Document> launchableDocs = documentStore.getAllDocumentsByTypeWithStatus(LAUNCHABLE_DOC_TYPE, SyncStatus.NOT_DELETED, null);
        return getMetaDataFromDocuments(launchableDocs, getNotifications());
    }

    public LaunchableMetaData getLaunchableWithMetaData(String documentId, String solution) throws StoreException
    {
        LaunchableMetaData data = null;
        Document document = documentStore.getDocument(documentId, solution);

        if (document != null)
        {
            // A single lookup always gets row id 1, because there is no list position to number it
            // by.
            data = getMetaDataByDocument(document, getNotifications(), 1);
        }

        return data;
    }

    public SyncEventListener getSyncEventListener()
    {
        return progressListener;
    }

    /**
     * Maps each launchable id to its notification's "message" count. optInt gives 0 when the
     * attribute is missing or not numeric. If two notifications name the same launchable, the
     * later one in the list overwrites the earlier.
     */
    private Map<String, Integer> getNotifications() throws StoreException
    {
        Map<String, Integer> data = new HashMap<>();
        List<Document> notificationDocs = documentStore.getAllDocumentsByTypeWithStatus(NOTIFICATION_TYPE, SyncStatus.NOT_DELETED, null);

        for (Document notificationDoc : notificationDocs)
        {
            JSONObject documentContent = notificationDoc.getDocumentContent();
            String launchableId = notificationDoc.getLaunchable();

            int numMessages = documentContent.optInt(MESSAGE_ATTR);


            // Notifications that are not tied to a launchable are dropped.
            if (!StringUtils.isEmpty(launchableId))
            {
                data.put(launchableId, numMessages);
            }
        }

        return data;
    }
    
    private List<LaunchableMetaData> getMetaDataFromDocuments(List<Document> launchableDocuments, Map<String, Integer> notificationData) throws StoreException
    {
        List<LaunchableMetaData> result = new ArrayList<>();
        // Row ids run from 1 and count only documents with attachments. For documents A (with
        // attachments), B (none) and C (with attachments), A gets 1 and C gets 2. An id therefore
        // depends on list order and is not stable across queries.
        long id = 0;
        
        for (Document doc : launchableDocuments)
        {
            if (doc.hasAttachments())
            {
                id++;
                result.add(getMetaDataByDocument(doc, notificationData, id));
            }
        }
        
        return result;
    }
    
    private LaunchableMetaData getMetaDataByDocument(Document doc, Map<String, Integer> notificationData, long id)
    {
        LaunchableMetaData result = new LaunchableMetaData();
        
        // The final status is true only if the content attachment exists and is FINISHED, and the
        // icon, when present, is FINISHED too. A missing icon does not make it false.
        boolean downloaded = true;
        
        Attachment iconAttachment = getAttachmentByName(doc, ICON_ATTACHMENT_NAME);
        
        if (iconAttachment != null)
        {
            result.iconPath = iconAttachment.getLocalPath();
            if (iconAttachment.getDownloadStatus() != DownloadStatus.FINISHED)
            {
                downloaded = false;
            }
        }
        
        Attachment contentAttachment = getAttachmentByName(doc, CONTENT_ATTACHMENT_NAME);
        
        if (contentAttachment != null)
        {
            result.contentPath = contentAttachment.getLocalPath();
            result.contentType = contentAttachment.getContentType();
            if (contentAttachment.getDownloadStatus() != DownloadStatus.FINISHED)
            {
                downloaded = false;
            }
        }
        else
        {
            // Without a content attachment, nothing can be launched, so the row always counts as
            // not downloaded.
            downloaded = false;
        }
        
        result.downloadStatus = downloaded;
        // optString returns "" when the name is missing, so name is never null. LaunchableStore's
        // comparator depends on that.
        result.name = doc.getDocumentContent().optString(NAME_DOC_ATTR);
        result.launchableId = doc.getId();
        result.id = id;
        result.solution = doc.getSolution();
        // Progress comes from the listener's map, so it is 0.0 for a document the listener has not
        // seen or has already removed.
        result.downloadProgress = tryGetDownloadProgress(doc.getId());
        result.mockMode = tryGetMockFlag(doc);

        Integer num = notificationData.get(doc.getId());
        // The count is rendered as text, for example 3 becomes "3". A launchable with no
        // notification gets an empty string.
        result.message = num != null ? num.toString() : "";

        return result;
    }

    /**
     * Returns the tracked value, or 0.0 when this document has no entry.
     */
    private Double tryGetDownloadProgress(String documentId)
    {
        if (downloadProgress.containsKey(documentId))
        {
            return downloadProgress.get(documentId);
        }
        
        return 0.0;
    }

    private boolean tryGetMockFlag(Document doc)
    {
        // optJSONObject yields null when "config" is absent or not an object. In that case mock
        // mode is false, as it is when "mock" is absent.
        JSONObject config = doc.getDocumentContent().optJSONObject(CONFIG_OBJECT_ATTR);

        if(config != null)
        {
            return config.optBoolean(MOCK_FLAG_ATTR, false);
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Returns the first attachment whose name matches exactly, or null when none does.
     */
    private Attachment getAttachmentByName(Document doc, String name)
    {
        Attachment result = null;
        
        for (Attachment att : doc.getAttachments())
        {
            if (att.getName().equals(name))
            {
                result = att;
                break;
            }
        }
        
        return result;
    }

	/**
	 * Receives sync callbacks once registered with a SyncEventNotifier. It updates the shared
	 * progress map and notifies the document's progress URI, passing a null observer and false for
	 * syncToNetwork.
	 */
	private final class LaunchableDownloadProgressListener extends SyncEventListener
	{
		@Override
        public void onDownloadProgress(double aggregateProgress, String documentId, String documentType, String attachmentType, String solution)
        {
            // Progress is recorded only for launchable documents whose attachment type is the
            // web-app MIME type. Progress for icons and other attachments is ignored.
            if (isLaunchable(documentType) && isWebApp(attachmentType))
            {
                downloadProgress.put(documentId, aggregateProgress);
				contentResolver.notifyChange(ProviderContracts.Launchables.buildProgressUri(contentAuthority, documentId, solution), null, false);
            }
        }
        
        @Override
        public void onAttachmentSyncEvent(SyncEventType eventType, String documentId, String attachmentName, String documentType, String solution)
        {
            // The condition uses OR, so every attachment event on a launchable passes, and so does
            // a "content" attachment event on a document of any other type.
            if (isLaunchable(documentType) || attachmentName.equals(CONTENT_ATTACHMENT_NAME))
            {
                Log.d(TAG, "Download status [eventType, id, type]: [" + eventType + ", " + documentId + ", " + documentType + "]");
                
                // AttachmentAvailable drops the entry, so progress reads 0.0 again while the row
                // reports it through downloadStatus. AttachmentFound resets the entry to 0.0.
                // Other event types are only logged.
                if (eventType == SyncEventType.AttachmentAvailable)
                {
                    downloadProgress.remove(documentId);
					contentResolver.notifyChange(ProviderContracts.Launchables.buildProgressUri(contentAuthority, documentId, solution), null, false);
                }
                else if (eventType == SyncEventType.AttachmentFound)
                {
                    downloadProgress.put(documentId, 0.0);
					contentResolver.notifyChange(ProviderContracts.Launchables.buildProgressUri(contentAuthority, documentId, solution), null, false);
                }
            }
        }
        
        private boolean isLaunchable(String documentType)
        {
            return LAUNCHABLE_DOC_TYPE.equals(documentType);
        }
        
        private boolean isWebApp(String contentType)
        {
            return "application/vnd.appear.webapp".equals(contentType);
        }
	}
}

/*
 * Lets the web app's JavaScript get an image from the camera or the system image picker, and
 * either attach it to a stored document or return it as a temporary file. getImage checks the
 * document, starts a capture activity through the controller and files an ImagingCallback under
 * the request id that the controller returned. handleActivityResult later removes that entry and,
 * on success, hands the result to FinishGetImageRunnable on the executor service. The runnable
 * copies the image to a temporary folder, fixes its rotation and size, then attaches it or reports
 * its path and content type. Pending callbacks survive activity recreation through
 * saveInstanceState and restoreInstanceState.
 */
package com.melvovel.aiq.jsapi;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;

import com.melvovel.aiq.protocol.Attachment;
import com.melvovel.aiq.protocol.Document;
import com.melvovel.aiq.store.DocumentStore;
import com.melvovel.aiq.store.StoreException;
import com.melvovel.aiq.ui.web.WebViewController;
import com.melvovel.aiq.utils.BitmapUtils;
import com.melvovel.aiq.utils.IOUtils;
import com.melvovel.aiq.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript bridge whose pending capture requests live in callbacks between the launch of an
 * external activity and the delivery of its result.
 */
public final class ImagingBridge extends Bridge {

    private static final String TAG = ImagingBridge.class.getSimpleName();

    public static final String JS_NAMESPACE = "Imaging";

    /**
     * Passed with JPEG_QUALITY to BitmapUtils.correctImageRotationAndSize for every captured
     * image, whether it is attached to a document or returned as a temporary file.
     */
    private static final int MAX_SIZE = 1600;
    private static final int JPEG_QUALITY = 90;

    private static final String CAPTURE_SOURCE_LIBRARY = "library";
    private static final String CAPTURE_SOURCE_CAMERA = "camera";
    private static final String RESULT_CANCEL = "cancel";

    /**
     * Only used as the MediaStore title of the row created for the camera to write into, not as a
     * path on disk.
     */
    private static final String TEMPORARY_FILE_NAME = "aiq-capture.jpg";
    public static final String TEMPORARY_FOLDER = "imaging";
    private static final String IMAGE_CONTENT_TYPE_MASK = "image/*";
    /**
     * Fallback attachment name built from a counter and the source extension; for example, index 3
     * with extension "jpg" gives "image-3.jpg".
     */
    private static final String ATTACHMENT_DEFAULT_NAME = "image-%d.%s";

    /**
     * Bundle key under which the pending callbacks are parceled.
     */
    private static final String SAVED_CALLBACKS = "callbacks";

    /**
     * Pending requests keyed by the request code from startActivityForResult; an entry is added
     * when capture starts and removed when its result arrives.
     */
    private final Map<Integer, ImagingCallback> callbacks;

    private final DocumentStore documentStore;
    private final ContentResolver contentResolver;
    /**
     * Read once at construction, so the camera-or-library choice in getImage never queries the
     * package manager again.
     */
    private final boolean isCameraAvailable;

    public ImagingBridge(WebViewController controller, DocumentStore documentStore) {
        super(controller);

        this.callbacks = new TreeMap<Integer, ImagingCallback>();
        this.contentResolver = controller.getContext().getContentResolver();
        this.documentStore = documentStore;
        this.isCameraAvailable = controller.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Retrieves an image from the camera or the image library.
     * 
     * @param documentId
     *            a String containing a document id. If provided, the image retrieved by this
     *            request will be attached to this document. If not provided, a path to a
     *            temporary file will be returned to the web app in onSuccess() upon success
     * @param captureSource
     *            an optional String "camera" (default) or "library" containing the suggested
     *            source for the image. This will not be used as a hard limit.
     * @param onSuccess
     *            callback method to invoke upon success. The result describes the created
     *            attachment if the documentId field was provided, otherwise an object with the
     *            following fields {@code contentType} {@code resourceUrl} will be passed to the
     *            callback
     * @param onFailure
     *            callback method to invoke upon failure
     * @param onError 
     *            callback method to invoke upon error
     */
    @JavascriptInterface
    public void getImage(final String documentId, final String captureSource, final String onSuccess, final String onFailure, final String onError) {
        Log.d(TAG, "getImage called [id, source, success, failure, error]: [" + documentId + ", " + captureSource + ", " + onSuccess + ", " + onFailure + ", " + onError + "]");

        // The check and the activity launch run through beginAsync; onError is handed to
        // SimpleRunnable together with the operation name.
        beginAsync(new SimpleRunnable("getImage", onError) {
            @Override
            protected void tryExecute() throws Exception {
                // if a document is supplied, fail the call if the document does not exist
                if (!StringUtils.isEmpty(documentId)) {
                    if (documentStore.getDocument(documentId, WebViewController.getSolutionForApplication()) == null) {
                        Log.w(TAG, "getImage failed (document does not exist) [id]: [" + documentId + "]");
                        invokeCallback(onFailure, "Document does not exist");
                        return;
                    }
                }

                // Only the exact string "library" picks the library; null, "camera" and any other
                // value take the camera branch.
                if (CAPTURE_SOURCE_LIBRARY.equals(captureSource)) {
                    startLibraryCapture(documentId, onSuccess, onFailure, onError);
                } else {
                    // Unknown sources are only logged and then treated as "camera", which matches
                    // the documented default.
                    if (!CAPTURE_SOURCE_CAMERA.equals(captureSource)) {
                        Log.w(TAG, "getImage called with invalid parameter [source]: [" + captureSource + "]");
                    }

                    // Without a camera feature the request quietly becomes a library request, so
                    // the JavaScript callbacks stay the same either way.
                    if (!isCameraAvailable) {
                        Log.w(TAG, "getImage called for camera, but not available on this device, reverting to gallery.");
                        startLibraryCapture(documentId, onSuccess, onFailure, onError);
                    } else {
                        startCameraCapture(documentId, onSuccess, onFailure, onError);
                    }
                }
            }
        });
    }

    @Override
    public void cleanup() {
        super.cleanup();
    }

    /**
     * Creates a bundle that will be saved during an activity restart. This bundle will be passed
     * to {@code restoreInstanceState} method after the activity is created.
     * 
     * @return bundle containing serialized data
     */
    @Override
    public Bundle saveInstanceState() {
        Bundle bundle;
        // A bundle of its own is built only while requests are pending; otherwise the base class
        // decides what to save.
        if (!callbacks.isEmpty()) {
            bundle = new Bundle();
            bundle.putParcelableArrayList(SAVED_CALLBACKS, new ArrayList<ImagingCallback>(callbacks.values()));
        } else {
            bundle = super.saveInstanceState();
        }
        return bundle;
    }

    /**
     * Restores state from a bundle. This bundle is created by {@code saveInstanceState}
     * 
     * @param savedInstanceState
     *            bundle of objects that were saved
     */
    @Override
    public void restoreInstanceState(Bundle savedInstanceState) {
        // The list is absent when the bundle came from the base class, so null means nothing to
        // restore. Entries are added to any already in the map, keyed by their saved request id.
        ArrayList<ImagingCallback> savedCallbacks = savedInstanceState.getParcelableArrayList(SAVED_CALLBACKS);
        if (savedCallbacks != null) {
            for (ImagingCallback callback : savedCallbacks) {
                this.callbacks.put(callback.requestId, callback);
            }
        }
    }

    /**
     * Performs any additional work required when an activity for result has finished.
     * 
     * @param requestCode
     *            request code as provided in {@code startActivityForResult}
     * @param resultCode
     *            result code as provided in {@code onActivityResult}
     * @param data
     *            intent as provided in {@code onActivityResult}
     * @return {@code true} if the result pertains to this bridge and is recognized, {@code false}
     *         if {@code onActivityResult} has no meaning to this class
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        boolean result;
        // Request codes not in the map are left to other handlers by returning false.
        if (callbacks.containsKey(requestCode)) {
            result = true;

            // Removed before processing, so each request's callbacks are invoked for only one
            // result.
            ImagingCallback callback = callbacks.remove(requestCode);
            // Any code other than RESULT_OK, including a user cancel, reaches onFailure as the
            // JSON {"cancel":true}.
            if (resultCode != Activity.RESULT_OK) {
                try {
                    Log.d(TAG, "getImage was canceled.");
                    JSONObject json = new JSONObject();
                    json.put("cancel", true);

                    invokeCallback(callback.failureCallback, json.toString());
                    return result;
                } catch (Exception e) {
                    Log.e(TAG, "Exception while processing result of getImage:", e);
                    invokeCallback(callback.errorCallback, convertExceptionToJsonString(e));
                }
            }
            else {
                try {
                    // Copying, rotating and attaching the image happen on the executor rather than
                    // on the thread that delivered the activity result.
                    executorService.submit(new FinishGetImageRunnable(callback, data));
                } catch (Exception e) {
                    Log.e(TAG, "Exception while processing result of getImage:", e);
                    invokeCallback(callback.errorCallback, convertExceptionToJsonString(e));
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Inserts an empty MediaStore image row and passes its URI as EXTRA_OUTPUT so the camera
     * writes the full picture there. That URI is kept in the callback because the result intent is
     * not used for camera requests.
     */
    private void startCameraCapture(String documentId, String onSuccess, String onFailure, String onError) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, TEMPORARY_FILE_NAME);
        Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        // The returned id becomes the map key that handleActivityResult later matches against
        // requestCode.
        int requestId = getController().startActivityForResult(intent);

        callbacks.put(requestId, new ImagingCallback(requestId, documentId, uri.toString(), onSuccess, onFailure, onError));
    }

    private void startLibraryCapture(String documentId, String onSuccess, String onFailure, String onError) {
        Intent intent = new Intent();
        intent.setType(IMAGE_CONTENT_TYPE_MASK);
        intent.setAction(Intent.ACTION_GET_CONTENT);

        int resId = getController().getContext().getResources().getIdentifier("webapp_select_image", "string", getController().getContext().getPackageName());

        int requestId = controller.startActivityForResult(Intent.createChooser(intent, getController().getContext().getString(resId)));

        callbacks.put(requestId, new ImagingCallback(requestId, documentId, null, onSuccess, onFailure, onError));
    }

    /**
     * Immutable record of one pending request: its id, target document, camera output URI and the
     * names of the three JavaScript callbacks. It is Parcelable so it can be stored in the saved
     * Bundle.
     */
    private static class ImagingCallback implements Parcelable {
        private final int requestId;
        private final String documentId;
        private final String imageUri;
        private final String successCallback;
        private final String failureCallback;
        private final String errorCallback;

        public ImagingCallback(int requestId, String documentId, String imageUri, String successCallback, String failureCallback, String errorCallback) {
            this.requestId = requestId;
            this.documentId = documentId;
            this.imageUri = imageUri;
            this.successCallback = successCallback;
            this.failureCallback = failureCallback;
            this.errorCallback = errorCallback;
        }

        public int describeContents() {
            return 0;
        }

        /**
         * The write order must match the read order in createFromParcel, or the fields come back
         * shifted after a restore.
         */
        public void writeToParcel(Parcel out, int flags) {
            out.writeInt(requestId);
            out.writeString(documentId);
            out.writeString(imageUri);
            out.writeString(successCallback);
            out.writeString(failureCallback);
            out.writeString(errorCallback);
        }

        /**
         * Static CREATOR field that Android needs to rebuild these records from the Bundle.
         */
        public static final Parcelable.Creator<ImagingCallback> CREATOR = new Parcelable.Creator<ImagingCallback>() {
            public ImagingCallback createFromParcel(Parcel in) {
                int requestId = in.readInt();
                String documentId = in.readString();
                String imageUri = in.readString();
                String successCallback = in.readString();
                String failureCallback = in.readString();
                String errorCallback = in.readString();
                return new ImagingCallback(requestId, documentId, imageUri, successCallback, failureCallback, errorCallback);
            }

            public ImagingCallback[] newArray(int size) {
                return new ImagingCallback[size];
            }
        };
    }

    /**
     * Processes the image returned by the capture activity on a background thread and reports
     * the result to the web application.
     */
    private class FinishGetImageRunnable implements Runnable {
        private final ImagingCallback callback;
        private final Intent data;

        public FinishGetImageRunnable(ImagingCallback callback, Intent data) {
            this.callback = callback;
            this.data = data;
        }

        /**
         * Picks the image URI, works out its content type, copies it to a temporary file, corrects
         * it, then attaches or reports it, sending each failure to onError.
         */
        public void run() {
            Uri uri;
            // Camera requests carry the MediaStore URI they created. Library requests read the URI
            // from the picker's result intent.
            if (callback.imageUri != null) {
                uri = Uri.parse(callback.imageUri);
            } else {
                uri = data.getData();
            }

            if (uri == null) {
                Log.e(TAG, "No URI received from result of image capture activity. Possibly using a broken camera/gallery app.");
                invokeCallback(callback.errorCallback,
                        convertStringToJsonString("No URI received from result of image capture activity. Possibly using a broken camera/gallery app."));
                return;
            }

            Cursor cursor = contentResolver.query(uri, null, null, null, null);

            // Stays empty if the query returns no cursor or no rows, and that empty type is then
            // passed on to the document store or the callback.
            String contentType = "";

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // From KitKat on, the MIME type is read from the provider's column. Older
                    // releases guess it from the file extension instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        contentType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.MIME_TYPE));
                    }else{
                        String temporaryPath;
                        // For content URIs the file path comes from the DATA column; for other
                        // schemes, such as file URIs, it is the URI path itself.
                        if (uri.getScheme().equals("content")) {
                            temporaryPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
                        } else {
                            temporaryPath = uri.getPath();
                        }
                        contentType = getMimeType(temporaryPath);
                    }
                }
                cursor.close();
            }

            InputStream inputStream = null;
            String resourceUrl = "";
            try {
                inputStream = getResolver().openInputStream(uri);
                // The image is always copied first, so later steps work on a private file and
                // never change the gallery or camera original.
                resourceUrl = storeTemporaryResource(inputStream);
            } catch (IOException e) {
                Log.e(TAG, "Exception in thread while processing result of getImage:", e);
                invokeCallback(callback.errorCallback, convertExceptionToJsonString(e));
                return;
            }

            File file = new File(resourceUrl);

            // Corrected in place before branching, so both the attachment and the returned
            // resourceUrl point to the rotated, size-limited image.
            correctImageRotation(file);

            // A non-empty documentId means attach; otherwise the web app gets the temporary file's
            // path and content type.
            if (!StringUtils.isEmpty(callback.documentId)) {
                try {
                    attachImageToDocAndInvokeCallback(callback.documentId, file, contentType);
                } catch (StoreException e) {
                    Log.e(TAG, "Exception in thread while processing result of getImage:", e);
                    invokeCallback(callback.errorCallback, convertExceptionToJsonString(e));
                } catch (IOException e) {
                    Log.e(TAG, "Exception in thread while processing result of getImage:", e);
                    invokeCallback(callback.errorCallback, convertExceptionToJsonString(e));
                } catch (JSONException e) {
                    Log.e(TAG, "Exception in thread while processing result of getImage:", e);
                    invokeCallback(callback.errorCallback, convertExceptionToJsonString(e));
                }
            } else {
                // Result for the no-document case: {"contentType": ..., "resourceUrl": absolute
                // temporary path}.
                JSONObject json = new JSONObject();
                try {
                    json.put("contentType", contentType);
                    json.put("resourceUrl", resourceUrl);
                } catch (JSONException e) {
                    Log.e(TAG, "Exception in thread while processing result of getImage:", e);
                    invokeCallback(callback.errorCallback, convertExceptionToJsonString(e));
                }
                invokeCallback(callback.successCallback, json.toString());
            }
        }

        /**
         * Writes the stream to <temporary folder>/imaging/<random UUID> and returns its absolute
         * path. The name has no extension, and null is returned if the folder can neither be found
         * nor created.
         */
        private String storeTemporaryResource(InputStream inputStream) throws IOException {
            File dir = new File(getController().getTemporaryFolder(), TEMPORARY_FOLDER);
            if (dir.exists() || dir.mkdirs()) {
                File file = new File(dir, UUID.randomUUID().toString());
                IOUtils.copy(inputStream, file);
                return file.getAbsolutePath();
            } else {
                return null;
            }
        }

        /**
         * Reads the document again, since it may have been removed while the capture activity was
         * open; a missing document goes to onFailure and not to onError.
         */
        private void attachImageToDocAndInvokeCallback(String documentId, File sourceFile, String contentType) throws StoreException, IOException, JSONException {
            Log.i(TAG, "Attaching image to document [id]: [" + documentId + "]");

            Document doc = documentStore.getDocument(documentId, WebViewController.getSolutionForApplication());

            if (doc == null) {
                Log.w(TAG, "getImage failed (document does not exist) [id]: [" + documentId + "]");
                invokeCallback(callback.failureCallback, convertStringToJsonString("Document does not exist"));
            } else {

                // The document's current attachments are passed in so the chosen name cannot clash
                // with an existing one.
                String name = attachImageToDocument(documentId, doc.getAttachments(), sourceFile, contentType);
                Log.i(TAG, "getImage succeeded [id, attachmentName]: [" + documentId + ", " + name + "]");

                // The document is read once more after the insert, so the result describes the
                // attachment as the store now holds it.
                JSONObject json = DataSyncBridge.createAttachmentResult(documentStore.getDocument(documentId,
                        WebViewController.getSolutionForApplication()).getAttachmentByName(name), true);

                invokeCallback(callback.successCallback, json.toString());
            }
        }

        private String attachImageToDocument(String documentId, List<Attachment> attachments, File source, String contentType) throws IOException, StoreException {
            String attachmentsPath = documentStore.getAttachmentsPathForDocument(documentId, WebViewController.getSolutionForApplication());
            // The temporary file's UUID name is kept unless it clashes with a file in the
            // attachments folder or with an attachment already listed.
            String name = getAttachmentName(attachmentsPath, source.getName(), attachments);

            Log.d(TAG, "Copying image [attachmentPath, attachmentName]: [" + attachmentsPath + ", " + name + "]");

            InputStream inputStream = null;
            try {
                inputStream = new FileInputStream(source);
                Log.d(TAG, "Adding attachment [attachmentName, docId, path]: [" + name + ", " + documentId + ", " + source.getAbsolutePath() + "]");
                documentStore.insertAttachment(documentId, name, inputStream, contentType, WebViewController.getSolutionForApplication());
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }

            return name;
        }


        /**
         * Any failure is only logged, so an image that cannot be rotated or resized is still
         * delivered unchanged.
         */
        private void correctImageRotation(File file) {
            try {
                BitmapUtils.correctImageRotationAndSize(file.getPath(), MAX_SIZE, JPEG_QUALITY);
            } catch (Exception e) {
                Log.e(TAG, "Exception while correcting for image rotation:", e);
            }
        }
    }

    /**
     * Returns desiredName if nothing clashes with it; otherwise it tries the fallback pattern,
     * counting up from the number of existing attachments. For example, with two attachments and a
     * clash on "a.jpg", it tries "image-2.jpg", then "image-3.jpg", and so on until one is free
     * both on disk and in the list.
     */
    private static String getAttachmentName(String attachmentsPath, String desiredName, List<Attachment> attachments) {
        String sourceFileExtension = IOUtils.getFileExtension(desiredName);

        String attachmentName = desiredName;
        int index = attachments.size();
        while (new File(attachmentsPath, attachmentName).exists() || attachmentAlreadyExists(attachments, attachmentName)) {
            Log.d(TAG, "Rejected attachment name (already exists) [name]: [" + attachmentName + "]");
            attachmentName = String.format(ATTACHMENT_DEFAULT_NAME, index++, sourceFileExtension);
        }
        return attachmentName;
    }

    /**
     * Compares names without regard to case, so "IMAGE-2.JPG" counts as taken when "image-2.jpg"
     * exists.
     */
    private static boolean attachmentAlreadyExists(List<Attachment> attachments, String name) {
        boolean result = false;
        for (Attachment attachment : attachments) {
            if (name.equalsIgnoreCase(attachment.getName())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Maps the lowercased file extension to a MIME type with the platform's MimeTypeMap; an
     * extension it does not know yields null.
     */
    private static String getMimeType(String path){
        String extension = IOUtils.getFileExtension(path);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }
}

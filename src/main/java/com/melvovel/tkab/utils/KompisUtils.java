/*
 * Works out the solution name for the signed-in account and uses it to check whether any vehicle
 * defect reports are still waiting to sync. The solution is read from the session entry of the
 * backend context document in the shared document store. It falls back to "_global" when there is
 * no account, when the protocol version is below 1, or when there is no such entry.
 */
package com.melvovel.tkab.utils;

import android.content.Context;
import android.util.Log;

import com.melvovel.aiq.authentication.AiqAccountManager;
import com.melvovel.aiq.context.BackendContextDocument;
import com.melvovel.aiq.protocol.AiqAccount;
import com.melvovel.aiq.protocol.Document;
import com.melvovel.aiq.protocol.SyncStatus;
import com.melvovel.aiq.store.DocumentStore;
import com.melvovel.aiq.store.DocumentStoreManager;
import com.melvovel.aiq.store.StoreException;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class KompisUtils {

    private static final String TAG = KompisUtils.class.getSimpleName();

    /**
     * Returns the current solution.
     *
     * @return the current solution.
     */
    public static String getSolution(Context context) {

        AiqAccount account = AiqAccountManager.getInstance().getAccount();
        String protocolVersion = null;

        if(account != null) {
            protocolVersion = account.getProtocolVersion();
        }

        String solution = "_global";

        // For version "0" the store is never opened and "_global" is returned, while for "1" with
        // a session entry of {"solution":"x"} the result is "x". A version that is not a number
        // makes parseInt throw NumberFormatException, which this method does not catch.
        if(protocolVersion != null && Integer.parseInt(protocolVersion) >= 1) {
            DocumentStore store = DocumentStoreManager.getInstance().getSharedDocumentStore(context);

            BackendContextDocument document = new BackendContextDocument(store);
            try {

                JSONObject contextData = document.get("com.melvovel.tkab.session");

                if(contextData != null && contextData.getString("solution") != null) {
                    solution = contextData.getString("solution");
                }
            } catch (JSONException | StoreException e) {
                Log.w(TAG, "Unable to parse solution from backendcontext, probably not present (" + e.getMessage() + ")");
            }
        }

        return solution;
    }

    public static boolean unsyncedDocumentsExist(Context context) {

        boolean result = false;

        DocumentStore store = DocumentStoreManager.getInstance().getSharedDocumentStore(context);

        try {
            // Only PENDING reports in the current solution count. A StoreException is logged and
            // reported as false, the same as having none.
            List<Document> docs = store.getAllDocumentsByTypeWithStatus("TKAB.VehicleDefectReport", SyncStatus.PENDING, KompisUtils.getSolution(context));

            if(docs.size() > 0) {
                result = true;
            }
        } catch (StoreException e) {
            Log.d(TAG, "Failed to get unsynced documents from the store", e);
        }

        return result;
    }
}

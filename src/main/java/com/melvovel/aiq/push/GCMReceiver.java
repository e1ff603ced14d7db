package com.melvovel.aiq.push;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * Receives GCM broadcasts and hands them to {@link GCMService}.
 */
public final class GCMReceiver extends GCMBroadcastReceiver {

    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        // The base receiver forwards each GCM intent to the service named here.
        return GCMService.class.getName();
    }
}

package com.melvovel.appeardev.utils;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.melvovel.aiq.synchronization.notifications.SyncEventListener;
import com.melvovel.aiq.ui.dialog.OkDialogFragment;
import com.dmatics.kompis.R;

/**
 * A listener for synchronization failed events, displaying a 'Synchronization
 * failed' notification to the user.
 * 
 */
public class SyncFailedEventListener extends SyncEventListener {

	private final FragmentManager fragmentManager;
	private final Context context;

	/**
	 * Create a new sync failed listener, using the provided fragment manager to
	 * display the dialog.
	 */
	public SyncFailedEventListener(FragmentManager fragmentManager, Context context) {
		this.fragmentManager = fragmentManager;
		this.context = context;
	}

	@Override
	public void onSyncFailed(SyncFailureReason reason) {
		// Removes a dialog still showing under the same tag, so repeated failures leave one
		// dialog. Both transactions allow state loss: a sync may fail while the screen is in the
		// background with its state saved, and the dialog then shows when it returns.
		Fragment previous = this.fragmentManager.findFragmentByTag("syncfailedinfo");
		if (previous != null) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.remove(previous);
			transaction.commitAllowingStateLoss();
		}

		String title = context.getString(R.string.sync_failed_dialog_title);
		// Only OutOfMemoryError gets a body. Every other reason shows the title over an empty
		// body.
		String body = "";

		switch (reason) {
		case OutOfMemoryError:
			body = context.getString(R.string.sync_failed_dialog_oom);
			break;
		default:
			break;
		}

		OkDialogFragment dialog = OkDialogFragment.newInstance(title, body);
		// The tag must match the one looked up above, or old dialogs stack up.
		fragmentManager.beginTransaction().add(dialog, "syncfailedinfo").commitAllowingStateLoss();
	}
}

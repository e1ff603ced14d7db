package com.melvovel.aiq.ui.web;

import android.util.Log;

import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

/**
 * Handles the pause/resume state switching of the webviewactivity.
 */
public final class PauseResumeController {
	private static final String TAG = PauseResumeController.class.getSimpleName();
	private boolean isResuming;
	private boolean hasFinishedStartup;
	private boolean hasInitializedApi;
	/**
	 * Two parties meet here: the thread in beginPause and the thread in finishPause. Each waits at
	 * most TIMEOUT ms.
	 */
	private CyclicBarrier barrier = new CyclicBarrier(2);
	private final WebViewController webViewController;
	private boolean hasSavedState;

	/**
	 * Milliseconds.
	 */
	private static final int TIMEOUT = 3000;

	public PauseResumeController(WebViewController webViewController) {
		this.webViewController = webViewController;
	}

	public boolean hasFinishedStartup() {
		return hasFinishedStartup;
	}

	public void setHasInitializedApi(boolean hasInitializedApi) {
		this.hasInitializedApi = hasInitializedApi;
	}

	/**
	 * Sets whether the activity is resuming.
	 */
	public void setResuming(boolean isResuming) {
		this.isResuming = isResuming;
	}

	/**
	 * Invoke resume in the webpage with the given saved state.
	 *
	 * @param savedState : the saved state passed to the page, or null for none.
	 */
	public void beginResume(final String savedState) {
		if (isResuming && hasInitializedApi) {
			// A null state is passed to the page as an empty string.
			final String resumeJS = "javascript:aiq._internal.resume('" + (savedState == null ? "" : savedState) + "');";
			webViewController.invokeLoadUrl(resumeJS);
		} else if (!isResuming) {
			Log.d(TAG, "Won't beginResume - app is not resuming.");
			// When not resuming, startup counts as finished right away. When resuming,
			// finishResume sets this flag.
			hasFinishedStartup = true;
		} else {
			Log.d(TAG, "Won't beginResume - app is not using platform API.");
		}
	}

	public void finishResume() {
		if (isResuming && hasInitializedApi) {
			hasFinishedStartup = true;
			webViewController.invokePendingActivityResult();
		} else if (!isResuming) {
			Log.d(TAG, "Won't finishResume - app is not resuming.");
		} else {
			Log.d(TAG, "Won't finishResume - app is not using platform API.");
		}
	}

	public boolean beginPause() {
		boolean result;
		if (hasInitializedApi) {
			// A second caller arriving while one is already waiting is rejected.
			if (barrier.getNumberWaiting() > 0) {
				throw new UnsupportedOperationException("beginPause called more than once.");
			}
			// Clears a barrier broken by an earlier timeout so this pause can wait again.
			barrier.reset();
			webViewController.loadUrl("javascript:aiq._internal.pause();");

			Log.d(TAG, "Waiting for application to pause ...");
			try {
				// On a timeout or interrupt the page saved nothing for this pause, so the state of an
				// earlier pause is not reported as saved.
				barrier.await(TIMEOUT, TimeUnit.MILLISECONDS);
			} catch (final Exception e) {
				hasSavedState = false;
			}
			// finishPause writes this before its await, so the value is visible here once the
			// barrier trips.
			result = hasSavedState;
		} else {
			Log.d(TAG, "Won't beginPause - app is not using platform API.");
			result = false;
		}
		return result;
	}

	/**
	 * Called from the page's side to release beginPause. Without the API it returns at once and
	 * never waits.
	 */
	public void finishPause(final boolean hasSavedState) {
		if (!hasInitializedApi) {
			Log.d(TAG, "Won't finishPause - app is not using platform API.");
			return;
		}
		this.hasSavedState = hasSavedState;
		try {
			barrier.await(TIMEOUT, TimeUnit.MILLISECONDS);
		} catch (final Exception e) {
		}
	}
}

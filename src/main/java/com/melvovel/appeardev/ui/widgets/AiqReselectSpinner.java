/*
 * Makes selecting the already selected position notify the item-selected listener again, and lets
 * callers change the selection without notifying it. setSelection compares the requested position
 * with both the spinner's current selection and the position requested on the previous call, and
 * calls the listener itself when all three match, since the base call alone does not report an
 * unchanged selection. setSelectionWithoutEvent detaches the listener, applies the selection on a
 * posted task, then reattaches the listener on a second posted task.
 */
package com.melvovel.appeardev.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

/**
 * A custom spinner that fires onItemSelected events again when the same
 * position is selected a second time.
 * 
 */
public class AiqReselectSpinner extends Spinner {

	private static final String TAG = AiqReselectSpinner.class.getSimpleName();

	/**
	 * Last position passed to setSelection, starting at -1, so the first call can never fire the
	 * manual callback.
	 */
	private int prevPos = -1;
	private AiqServerSpinnerAdapter adapter;

	public AiqReselectSpinner(Context context) {
		super(context);
	}

	public AiqReselectSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AiqReselectSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setAdapter(SpinnerAdapter adapter) {
		try {
			super.setAdapter(adapter);
			// super.setAdapter runs before the cast, so an adapter of another type is still
			// displayed; only this field is left as it was and the error is logged.
			this.adapter = (AiqServerSpinnerAdapter) adapter;
		} catch (ClassCastException e) {
			Log.e(TAG, "This Spinner can only use AiqServerSpinnerAdapter adapters");
		}
	}

	@Override
	public void setSelection(int position) {
		super.setSelection(position);

		// Example: setSelection(3) twice; on the second call the selection is 3 and prevPos is 3,
		// so the listener gets onItemSelected(null, null, 3, 0) and must accept a null parent and
		// view.
		if (position == getSelectedItemPosition() && prevPos == position) {
			OnItemSelectedListener selectionListener = getOnItemSelectedListener();
			if (selectionListener != null) {
				selectionListener.onItemSelected(null, null, position, 0);
			}
		}

		prevPos = position;
	}

	public void setSelectionWithoutEvent(final int position) {
		final OnItemSelectedListener previousSelectionListener = getOnItemSelectedListener();

		setOnItemSelectedListener(null);
		post(new Runnable() {
			@Override
			public void run() {
				setSelection(position);

				// The reattach is posted rather than run directly, so it runs only after the
				// messages already queued behind the selection change.
				post(new Runnable() {
					@Override
					public void run() {
						setOnItemSelectedListener(previousSelectionListener);

					}
				});
			}
		});
	}
}

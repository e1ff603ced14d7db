/*
 * Shows a one-button alert. newInstance stores the title and message in the fragment's arguments,
 * and onCreateDialog reads them back each time the framework builds the dialog, including after
 * the fragment is recreated.
 */
package com.melvovel.aiq.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * A dialog with a title, a message and an OK button that dismisses it. The texts are kept in the
 * arguments, so the dialog survives being recreated.
 */
public class OkDialogFragment extends DialogFragment {

    private static final String TITLE_KEY = "title";
    private static final String MESSAGE_KEY = "message";

    public static OkDialogFragment newInstance(String title, String message) {
        OkDialogFragment fragment = new OkDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString(TITLE_KEY, title);
        arguments.putString(MESSAGE_KEY, message);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // Null arguments give null texts instead of a NullPointerException; that happens only for
        // a fragment made with the bare constructor rather than newInstance.
        String title = arguments != null ? arguments.getString(TITLE_KEY) : null;
        String message = arguments != null ? arguments.getString(MESSAGE_KEY) : null;

        // The OK button has no listener; AlertDialog dismisses itself on any button.
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}

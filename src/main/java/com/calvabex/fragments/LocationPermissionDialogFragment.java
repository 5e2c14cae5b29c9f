/*
 * Builds an AlertDialog with a title, a message and two buttons. Each button tap goes to the
 * listener the host set. The host then decides what follows, such as asking the system for the
 * permission.
 */
package com.calvabex.fragments;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.calvabex.mflib_common.R;

/**
 * Explains why the app asks for location before the system prompt; the host acts on the answer.
 */
public class LocationPermissionDialogFragment extends DialogFragment {

    public interface LocationPermissionEventListener {
        void onPositiveButtonClicked();

        void onNegativeButtonClicked();
    }

    /**
     * A plain field, not restored when the dialog is recreated. Until the host sets it again, both
     * buttons only close the dialog.
     */
    private LocationPermissionEventListener listener;

    public void setLocationPermissionDialogEventListener(LocationPermissionEventListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The message string is formatted with the app's launcher label as its argument.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.location_dialog_title)
                .setMessage(getString(R.string.location_dialog_message, getString(R.string.launcher_app_label)))
                .setPositiveButton(R.string.location_dialog_positive, (d, w) -> {
                    if (listener != null)
                        listener.onPositiveButtonClicked();
                })
                .setNegativeButton(R.string.location_dialog_negative, (d, w) -> {
                    if (listener != null)
                        listener.onNegativeButtonClicked();
                })
                .create();
    }
}

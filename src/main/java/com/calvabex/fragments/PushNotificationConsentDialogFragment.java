/*
 * Asks, with the app's name in the title, whether to allow push notifications. The chosen button
 * stores the answer through FCMTopicManager and WhizFCMInterface. Any dismissal calls the close
 * listener once.
 */
package com.calvabex.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.mflib_common.R;
import com.calvabex.pushnotification.WhizFCMInterface;

/**
 * Before Android 13: asks whether to receive push notifications and stores the answer.
 */
public class PushNotificationConsentDialogFragment extends DialogFragment {

    public interface OnDialogClosedListener {
        void onDialogClosed();
    }

    private OnDialogClosedListener onDialogClosedListener;

    public void setOnDialogClosedListener(OnDialogClosedListener listener) {
        onDialogClosedListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String appName = getString(R.string.launcher_app_label);
        // Only the two buttons call setPush. Closing the dialog any other way stores no answer,
        // but the close listener still runs.
        return new AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.push_consent_title, appName))
                .setMessage(R.string.push_consent_message)
                .setPositiveButton(R.string.push_consent_allow, (d, w) -> setPush(true))
                .setNegativeButton(R.string.push_consent_deny, (d, w) -> setPush(false))
                .create();
    }

    private void setPush(boolean enabled) {
        Context context = requireContext().getApplicationContext();
        // Allowing sets up the topics, while denying turns push off through the topic manager.
        if (enabled)
            FCMTopicManager.initTopics();
        else
            FCMTopicManager.enablePush(false);
        WhizFCMInterface.setPushEnabled(context, enabled);
        // Sound and vibration are switched on for either answer.
        WhizFCMInterface.setSoundEnabled(context, true);
        WhizFCMInterface.setVibrationEnabled(context, true);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDialogClosedListener != null) {
            // The listener is cleared before it is called, so it fires at most once even if
            // onDismiss runs again.
            OnDialogClosedListener listener = onDialogClosedListener;
            onDialogClosedListener = null;
            listener.onDialogClosed();
        }
    }
}

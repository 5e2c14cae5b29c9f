/*
 * Shows the consent HTML from the app config in a bottom sheet with Accept and Decline. Accept
 * stores the consent in UserPrefs, and the sheet then dismisses itself and reports the answer to
 * the listener the host set.
 */
package com.calvabex.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;

import org.json.JSONObject;

/**
 * Shows the user consent HTML of the app config ("user_consent_html"). Accept stores the consent;
 * the listener hears the answer (the host finishes the app on decline).
 */
public class UserConsentBottomSheetDialogFragment extends BottomSheetDialogFragment {

    public interface UserConsentDialogEventListener {
        void onUserConsentResult(boolean accepted);
    }

    /**
     * Not saved with the fragment, so a recreated sheet reports to no one until the host sets it
     * again.
     */
    private UserConsentDialogEventListener listener;

    public void setUserConsentDialogEventListener(UserConsentDialogEventListener listener) {
        this.listener = listener;
    }

    /**
     * Returns an empty string when the config is missing, unparseable or lacks the key.
     * VideoChatFragment reads an empty string as no consent needed.
     */
    public static String getConsentHtml() {
        try {
            String json = AppConfig.getUserConsentScreen();
            if (!TextUtils.isEmpty(json))
                return new JSONObject(json).optString("user_consent_html");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_consent, container, false);
        TextView text = view.findViewById(R.id.consentText);
        text.setText(HtmlCompat.fromHtml(getConsentHtml(), HtmlCompat.FROM_HTML_MODE_COMPACT));
        // Lets links in the HTML respond to taps.
        text.setMovementMethod(LinkMovementMethod.getInstance());
        view.findViewById(R.id.consentAccept).setOnClickListener(v -> close(true));
        view.findViewById(R.id.consentDecline).setOnClickListener(v -> close(false));
        return view;
    }

    private void close(boolean accepted) {
        // Decline stores nothing, so the stored flag is only ever set to true here.
        if (accepted)
            UserPrefs.setUserConsentAccepted(true);
        // Dismisses even after state is saved; the listener is called after the dismiss.
        dismissAllowingStateLoss();
        if (listener != null)
            listener.onUserConsentResult(accepted);
    }
}

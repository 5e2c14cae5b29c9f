/*
 * A bottom sheet that opens the system "open by default" settings page for this package. It comes
 * with a static check the host can call to decide whether to show the sheet. Both buttons dismiss
 * the sheet. onDismiss then calls the closed listener once.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.verify.domain.DomainVerificationManager;
import android.content.pm.verify.domain.DomainVerificationUserState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.calvabex.mflib_common.R;

import java.util.Map;

/**
 * Android 12+: asks the user to let the app open its own web links when the link domains are not
 * verified or selected for it.
 */
public class DomainVerificationPromptBottomSheetDialogFragment extends BottomSheetDialogFragment {

    public interface OnDialogClosedListener {
        void onDialogClosed();
    }

    private OnDialogClosedListener onDialogClosedListener;

    public void setOnDialogClosedListener(OnDialogClosedListener listener) {
        onDialogClosedListener = listener;
    }

    /** True when some link domain of the app is neither verified nor selected by the user. */
    public static boolean isDomainVerificationNeeded(Context context) {
        // DomainVerificationManager exists only from API 31 (S), so older devices report that
        // nothing is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            return false;
        try {
            DomainVerificationManager manager = context.getSystemService(DomainVerificationManager.class);
            if (manager == null)
                return false;
            DomainVerificationUserState state = manager.getDomainVerificationUserState(context.getPackageName());
            if (state == null)
                return false;
            for (Map.Entry<String, Integer> entry : state.getHostToStateMap().entrySet()) {
                // Returns true at the first host whose state is DOMAIN_STATE_NONE. For example,
                // hosts {a: VERIFIED, b: NONE} give true. A map where every host is verified or
                // selected gives false, and so does an empty map.
                if (entry.getValue() == DomainVerificationUserState.DOMAIN_STATE_NONE)
                    return true;
            }
        } catch (Exception e) {
            // Any failure while reading the state is logged and counts as "not needed", so the
            // caller gets false instead of an exception.
            Log.w("DomainVerification", "state unavailable", e);
        }
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_domain_verification_prompt, container, false);
        view.findViewById(R.id.dvOpenSettings).setOnClickListener(v -> {
            openLinkSettings();
            // The sheet is dismissed right after settings is launched, so coming back from
            // settings does not find it still open.
            dismissAllowingStateLoss();
        });
        view.findViewById(R.id.dvNotNow).setOnClickListener(v -> dismissAllowingStateLoss());
        return view;
    }

    private void openLinkSettings() {
        // The prompt is shown only from Android 12 on, where this settings page exists.
        startActivity(new Intent(Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS,
                Uri.parse("package:" + requireContext().getPackageName())));
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDialogClosedListener != null) {
            // The listener is cleared before it is called, so a second onDismiss cannot call it
            // again.
            OnDialogClosedListener listener = onDialogClosedListener;
            onDialogClosedListener = null;
            listener.onDialogClosed();
        }
    }
}

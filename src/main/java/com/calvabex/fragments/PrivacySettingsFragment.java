/*
 * The CCPA do-not-sell page. A switch mirrors the stored preference and writes each change
 * straight back. A link opens the configured page in WebkitActivity. The close button and back
 * both call close, which removes the fragment from its manager and notifies the listener.
 */
package com.calvabex.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.calvabex.activity.WebkitActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;

/**
 * The CCPA "Do Not Sell My Personal Information" page. Closing it (button or back) removes it and
 * tells the close listener.
 */
public class PrivacySettingsFragment extends Fragment {

    public interface DnsClosedListener {
        void onDnsClosed();
    }

    /**
     * Set by whoever shows the page. If left null, closing only removes the fragment.
     */
    private DnsClosedListener dnsClosedListener;

    public void setDnsClosedListener(DnsClosedListener listener) {
        dnsClosedListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_privacy_settings, container, false);

        SwitchCompat dnsSwitch = view.findViewById(R.id.dnsSwitch);
        // The switch starts from the stored value, and each toggle is saved at once. No confirm
        // step exists.
        dnsSwitch.setChecked(UserPrefs.isCCPADoNotSell());
        dnsSwitch.setOnCheckedChangeListener((b, checked) -> UserPrefs.setCCPADoNotSell(checked));

        TextView policy = view.findViewById(R.id.dnsPrivacyPolicy);
        String dnsUrl = AppConfig.getValue("ccpa_do_not_sell_url");
        // The do-not-sell URL from AppConfig comes first. When it is empty, the general privacy
        // policy URL is used. When both are empty, the link is hidden.
        String policyUrl = TextUtils.isEmpty(dnsUrl) ? AppConfig.getPrivacyPolicyUrl() : dnsUrl;
        if (TextUtils.isEmpty(policyUrl)) {
            policy.setVisibility(View.GONE);
        } else {
            // The link's own text becomes the page title.
            policy.setOnClickListener(v -> startActivity(new Intent(requireContext(), WebkitActivity.class)
                    .putExtra("WebKitUrl", policyUrl)
                    .putExtra("Title", policy.getText().toString())));
        }

        view.findViewById(R.id.dnsClose).setOnClickListener(v -> close());
        // Tied to the view lifecycle, so this callback is dropped when the view is destroyed.
        // While the view exists, it takes back presses before the activity does.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                close();
            }
        });
        return view;
    }

    private void close() {
        // Removes the fragment only while it is added. The listener is told either way.
        if (isAdded())
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        if (dnsClosedListener != null)
            dnsClosedListener.onDnsClosed();
    }
}

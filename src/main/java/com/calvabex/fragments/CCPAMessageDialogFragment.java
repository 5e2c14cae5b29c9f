/*
 * Inflates the notice layout and swaps in the config HTML only when it is non-empty. Accept and
 * "click here" taps go to a listener set by the host. The fragment does nothing itself beyond
 * calling that listener.
 */
package com.calvabex.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;

/**
 * The CCPA notice (the config's "ccpa_message_html" when set) shown as an overlay at the bottom of the section front. The host removes it and
 * stores the acceptance from the listener.
 */
public class CCPAMessageDialogFragment extends Fragment {

    public interface OnClickListener {
        void onCCPAActionAccepted();

        void onCCPAClickHereClicked();
    }

    /**
     * The host sets it through setOnClickListener. While it is null, both taps do nothing. As a
     * plain field, it is not restored when the fragment is recreated.
     */
    private OnClickListener onClickListener;

    public void setOnClickListener(OnClickListener listener) {
        onClickListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ccpa_message, container, false);
        String html = AppConfig.getValue("ccpa_message_html");
        // With an empty value, the layout's own message text stays as it is.
        if (!TextUtils.isEmpty(html))
            ((TextView) view.findViewById(R.id.ccpaMessage)).setText(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT));
        view.findViewById(R.id.ccpaAccept).setOnClickListener(v -> {
            if (onClickListener != null)
                onClickListener.onCCPAActionAccepted();
        });
        view.findViewById(R.id.ccpaClickHere).setOnClickListener(v -> {
            if (onClickListener != null)
                onClickListener.onCCPAClickHereClicked();
        });
        return view;
    }
}

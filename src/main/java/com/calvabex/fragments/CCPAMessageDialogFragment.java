package com.calvabex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calvabex.mflib_common.R;

/**
 * The CCPA notice shown as an overlay at the bottom of the section front. The host removes it and
 * stores the acceptance from the listener.
 */
public class CCPAMessageDialogFragment extends Fragment {

    public interface OnClickListener {
        void onCCPAActionAccepted();

        void onCCPAClickHereClicked();
    }

    private OnClickListener onClickListener;

    public void setOnClickListener(OnClickListener listener) {
        onClickListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ccpa_message, container, false);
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

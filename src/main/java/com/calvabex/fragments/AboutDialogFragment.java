/*
 * Shows the About layout inside a dialog. AboutFragment.bindAboutView fills it, so the dialog and
 * the phone screen show the same content.
 */
package com.calvabex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.calvabex.mflib_common.R;

/**
 * The About page as a dialog (tablets).
 */
public class AboutDialogFragment extends DialogFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A tap on the close button dismisses the dialog with dismissAllowingStateLoss, so the tap
        // still works after the host has saved its state.
        return AboutFragment.bindAboutView(inflater.inflate(R.layout.fragment_about, container, false), this::dismissAllowingStateLoss);
    }
}

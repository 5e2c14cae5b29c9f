/*
 * A sign-in form that reads an email and a password, requires both to be filled in, and reports
 * problems in an error text view. Cancel closes the dialog. The three view fields are set in
 * onCreateView, and signIn is reached only through the button's listener.
 */
package com.calvabex.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.calvabex.mflib_common.R;

/**
 * The app's own sign-in form, used when the login type is neither piano nor auth0.
 */
public class LoginDialogFragment extends DialogFragment {
    private static final String TAG = "LoginDialogFragment";
    /**
     * Set in onCreateView before any click listener can run, so signIn and showError always find
     * them set.
     */
    private EditText emailView;
    private EditText passwordView;
    private TextView errorView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_dialog, container, false);
        emailView = view.findViewById(R.id.loginEmail);
        passwordView = view.findViewById(R.id.loginPassword);
        errorView = view.findViewById(R.id.loginError);
        view.findViewById(R.id.loginSignIn).setOnClickListener(v -> signIn());
        // dismissAllowingStateLoss lets Cancel close the dialog even after the host has saved its
        // state, where a plain dismiss would throw.
        view.findViewById(R.id.loginCancel).setOnClickListener(v -> dismissAllowingStateLoss());
        return view;
    }

    private void signIn() {
        // Only the email is trimmed. A password made only of spaces has a non-zero length, so it
        // passes the empty check.
        String email = emailView.getText().toString().trim();
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(passwordView.getText())) {
            showError(R.string.login_dialog_missing_fields);
            return;
        }
        // The sign-in service is not served here: a stand-in logs the call and answers "not signed in".
        Log.d(TAG, "sign-in service call for " + email + ": not served, not signed in");
        showError(R.string.login_dialog_failed);
    }

    /**
     * Makes the error line visible. Nothing in this class hides it again, so each new message
     * replaces the last one on screen.
     */
    private void showError(int message) {
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }
}

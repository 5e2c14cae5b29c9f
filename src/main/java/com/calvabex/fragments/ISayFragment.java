/*
 * A form whose section comes in as a serializable argument from newInstance. submit checks name
 * and message, builds a JSON body (section id, name, email, message) and POSTs it on a worker
 * thread through HttpText. The result is posted to the main looper. There onSubmitted re-enables
 * the button, shows a toast, and closes the screen on success. Closing removes the fragment from
 * its parent manager. System back does the same through a view-lifecycle callback.
 */
package com.calvabex.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.HttpText;
import com.calvabex.utils.SectionHandler;

import org.json.JSONObject;

/**
 * The iSay (type 5) section: a submission form POSTed as JSON to the section's URL (its source URI), or
 * to the config's "isay_url" when the section has none.
 */
public class ISayFragment extends Fragment {

    private static final String TAG = "ISayFragment";
    private static final String ARG_SECTION = "section";

    private SectionHandler.NewsSection section;

    public static ISayFragment newInstance(SectionHandler.NewsSection section) {
        ISayFragment fragment = new ISayFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SECTION, section);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Without an arguments bundle, section stays null and the title keeps the layout's text.
        if (getArguments() != null)
            section = (SectionHandler.NewsSection) getArguments().getSerializable(ARG_SECTION);
        View view = inflater.inflate(R.layout.fragment_isay, container, false);
        if (section != null && !TextUtils.isEmpty(section.mLabel))
            ((TextView) view.findViewById(R.id.isayTitle)).setText(section.mLabel);
        view.findViewById(R.id.isaySubmit).setOnClickListener(v -> submit(view));
        view.findViewById(R.id.isayClose).setOnClickListener(v -> close());
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                close();
            }
        });
        return view;
    }

    private String getSubmitUrl() {
        // The address is chosen in this order: the section's own URL, then the stored source URI
        // for its id, then the config's "isay_url". For example, no mUrl and an empty source URI
        // falls through to the config. A null section skips the table lookup.
        if (section != null && !TextUtils.isEmpty(section.mUrl))
            return section.mUrl;
        // SectionHandler keeps no URL for type 5 sections: the stored source URI is the form's address
        String url = section == null ? null : SectionTable.getInstance().getSourceUri(section.mSectionId);
        return TextUtils.isEmpty(url) ? AppConfig.getValue("isay_url") : url;
    }

    private void submit(View view) {
        String name = ((EditText) view.findViewById(R.id.isayName)).getText().toString().trim();
        String email = ((EditText) view.findViewById(R.id.isayEmail)).getText().toString().trim();
        String message = ((EditText) view.findViewById(R.id.isayMessage)).getText().toString().trim();
        final String url = getSubmitUrl();
        // Only name and message are required, and both are checked after trimming, so a message of
        // spaces counts as empty. Email may be blank.
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(message)) {
            Toast.makeText(requireContext(), R.string.isay_missing_fields, Toast.LENGTH_SHORT).show();
            return;
        }
        // When no source gives an address, the failure toast shows and no request is made.
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(requireContext(), R.string.isay_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        final String body;
        try {
            // Without a section, the section_id sent is 0.
            body = new JSONObject()
                    .put("section_id", section != null ? section.mSectionId : 0)
                    .put("name", name)
                    .put("email", email)
                    .put("message", message)
                    .toString();
        } catch (Exception e) {
            return;
        }
        // The button is disabled while the request runs, so a double tap sends only once.
        // onSubmitted enables it again.
        view.findViewById(R.id.isaySubmit).setEnabled(false);
        new Thread(() -> {
            boolean sent;
            try {
                HttpText.post(url, "application/json", body);
                sent = true;
            } catch (Exception e) {
                Log.w(TAG, "submission failed: " + e.getMessage());
                sent = false;
            }
            final boolean ok = sent;
            // The result goes to the main thread, because toasts and views must be touched there.
            new Handler(Looper.getMainLooper()).post(() -> onSubmitted(view, ok));
        }, "ISaySubmit").start();
    }

    private void onSubmitted(View view, boolean ok) {
        // The fragment may have been closed while the request ran. In that case the result is
        // dropped.
        if (!isAdded())
            return;
        view.findViewById(R.id.isaySubmit).setEnabled(true);
        Toast.makeText(requireContext(), ok ? R.string.isay_sent : R.string.isay_failed, Toast.LENGTH_SHORT).show();
        if (ok)
            close();
    }

    private void close() {
        if (isAdded())
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}

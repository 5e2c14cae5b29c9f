/*
 * Builds the About screen from the config's HTML text and the installed package's version name.
 * One static binder does this, and the dialog variant calls it as well. The full-screen variant
 * takes itself out of its parent FragmentManager on the close button or on system back. Its back
 * callback is tied to the view lifecycle, so it stops catching back once the view is gone.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;

/**
 * The About page (phones): the config's about text ("about_text", HTML) and the app version.
 */
public class AboutFragment extends Fragment {

    /** Fills the about layout; close runs when its close button is tapped. */
    static View bindAboutView(View view, Runnable close) {
        Context context = view.getContext();
        TextView text = view.findViewById(R.id.aboutText);
        String about = AppConfig.getValue("about_text");
        // A missing or empty config value becomes "", so the TextView is cleared instead of
        // fromHtml getting null. LinkMovementMethod makes the anchors in the HTML tappable.
        text.setText(HtmlCompat.fromHtml(TextUtils.isEmpty(about) ? "" : about, HtmlCompat.FROM_HTML_MODE_COMPACT));
        text.setMovementMethod(LinkMovementMethod.getInstance());

        // If the package lookup throws or versionName is null, the version stays empty and the
        // label still shows, with a blank version.
        String version = "";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.versionName != null)
                version = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((TextView) view.findViewById(R.id.aboutVersion)).setText(context.getString(R.string.about_version, version));
        view.findViewById(R.id.aboutClose).setOnClickListener(v -> close.run());
        return view;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = bindAboutView(inflater.inflate(R.layout.fragment_about, container, false), this::close);
        // Because the callback is registered with the view lifecycle owner, it is dropped when the
        // view is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                close();
            }
        });
        return view;
    }

    /**
     * isAdded stops a second close (say back right after the button) from removing twice.
     * commitAllowingStateLoss avoids the exception a plain commit throws after state has been
     * saved.
     */
    private void close() {
        if (isAdded())
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }
}

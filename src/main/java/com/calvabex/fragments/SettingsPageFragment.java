/*
 * Shows a menu page that holds the section selector as a child fragment, plus the about and
 * Do-Not-Sell entries. The page leaves through its close button, back, a tap on an entry or a
 * section choice. Each of these, and removal by other code through onDestroyView, ends in
 * notifyClosed(). The closeNotified flag lets the host's callback fire once even when several of
 * these paths run for one dismissal. The back callback is bound to the view lifecycle, so it stops
 * catching back once the view is gone.
 */
package com.calvabex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

/**
 * The menu page over the section list: the sections (SectionSelectorFragment) and the about and
 * Do-Not-Sell entries. The host hears onSettingsMenuClosed once, however the page goes away.
 * Argument "openSettings": open on the settings entries only.
 */
public class SettingsPageFragment extends Fragment {

    /**
     * Implemented by the host activity; notifyClosed finds it by casting getActivity(), so no
     * registration call is needed.
     */
    public interface OnSettingsMenuClosedListener {
        void onSettingsMenuClosed();
    }

    /**
     * closeSettingsPageFragment finds the page by this tag, so it only reaches a page that was
     * added under it.
     */
    private static final String TAG = "SETTINGS_PAGE_FRAGMENT";
    /**
     * Set once the host has been told and never reset, so a second close(), or onDestroyView after
     * close(), stays silent.
     */
    private boolean closeNotified = false;

    /**
     * Enabled from the start. onSectionSelected disables it so that back goes to the newly loaded
     * screen while this page is only hidden.
     */
    private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            close();
        }
    };

    public SettingsPageFragment() {
    }

    /**
     * Does nothing when no fragment has the tag or the tagged fragment is of another type.
     */
    public static void closeSettingsPageFragment(SectionFrontActivity activity) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(TAG);
        if (fragment instanceof SettingsPageFragment)
            ((SettingsPageFragment) fragment).close();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_page, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Missing arguments count as false, which gives the full page with the section selector.
        boolean openSettings = getArguments() != null && getArguments().getBoolean("openSettings", false);
        if (openSettings) {
            view.findViewById(R.id.sectionSelectorContainer).setVisibility(View.GONE);
        } else if (getChildFragmentManager().findFragmentById(R.id.sectionSelectorContainer) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.sectionSelectorContainer, new SectionSelectorFragment()).commitNow();
        }

        view.findViewById(R.id.btnCloseSettings).setOnClickListener(v -> close());

        // Null when the host is another activity; the entries then only close the page.
        SectionFrontActivity activity = getActivity() instanceof SectionFrontActivity ? (SectionFrontActivity) getActivity() : null;
        View about = view.findViewById(R.id.settingsAbout);
        // The about entry is hidden unless the host is a SectionFrontActivity that has about text.
        about.setVisibility(activity != null && Utils.isAboutTextAvailable(activity) ? View.VISIBLE : View.GONE);
        about.setOnClickListener(v -> {
            // The page is removed first, then the activity shows the about screen.
            close();
            if (activity != null)
                activity.showAboutFragment();
        });
        view.findViewById(R.id.settingsDoNotSell).setOnClickListener(v -> {
            close();
            if (activity != null)
                activity.showDNSFragment();
        });

        // Bound to the view lifecycle owner, so the callback is dropped when the view is destroyed
        // and added again for a new view.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backPressedCallback);
    }

    /**
     * List screens (types 2 and 11) replace this page when their content arrives, so it is only
     * hidden meanwhile (an empty list container would send the activity back home). Other
     * sections are opened and the page closed.
     */
    void onSectionSelected(SectionHandler.NewsSection section) {
        // Hiding, disabling back and notifying come before loading, so the host sees the menu as
        // closed even for list screens, where the fragment stays attached until it is replaced.
        if (getView() != null)
            getView().setVisibility(View.GONE);
        backPressedCallback.setEnabled(false);
        notifyClosed();

        SectionSelectorFragment.loadSection(section, requireActivity());

        if (section.mSectionType != 2 && section.mSectionType != 11)
            close();
    }

    public void close() {
        // close() can run after removal, for example from a second tap. The guard then skips the
        // transaction but still reaches notifyClosed. Removal is synchronous, allowed after state
        // is saved, and slides out to the left.
        if (isAdded()) {
            getParentFragmentManager().beginTransaction()
                    .setCustomAnimations(0, R.anim.slide_middle_to_left)
                    .remove(this).commitNowAllowingStateLoss();
        }
        notifyClosed();
    }

    private void notifyClosed() {
        if (closeNotified)
            return;
        closeNotified = true;
        // The flag is set even when the activity is not a listener, so no later call notifies
        // either.
        if (getActivity() instanceof OnSettingsMenuClosedListener)
            ((OnSettingsMenuClosedListener) getActivity()).onSettingsMenuClosed();
    }

    @Override
    public void onDestroyView() {
        // removed by another screen (e.g. the section front clearing its fragments)
        if (isRemoving())
            notifyClosed();
        super.onDestroyView();
    }
}

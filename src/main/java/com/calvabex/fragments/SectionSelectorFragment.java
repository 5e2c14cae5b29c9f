/*
 * Lists every section followed by its sub-sections, indents the sub-sections and makes the current
 * one bold. A tap hands the section to the parent SettingsPageFragment. The static loadSection
 * picks the action from the section's type: overlays into sfListFragmentContainer, web pages,
 * weather, app links, or SectionHandler.loadSection for every other type.
 */
package com.calvabex.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.WebkitActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Weather;

import java.util.ArrayList;

/**
 * The sections with their sub-sections (inside the settings page), and the one place a chosen
 * section is opened: section front screens go through SectionHandler to the activity's
 * onSectionChanged, other sections open their own page.
 */
public class SectionSelectorFragment extends Fragment {

    /**
     * Returns without acting if either argument is null.
     */
    public static void loadSection(SectionHandler.NewsSection section, Activity activity) {
        if (section == null || activity == null)
            return;
        switch (section.mSectionType) {
            case 5:
                // This overlay is not put on the back stack, so back does not remove it.
                showOverlay(activity, ISayFragment.newInstance(section), "ISayFragment", false);
                break;
            case 6:
            case 12:
                // Types 6 and 12 do nothing when the URL is empty.
                if (!TextUtils.isEmpty(section.mUrl))
                    openWebSection(section, activity);
                break;
            case 10:
            case 13:
                Weather.onWeatherClicked(activity);
                break;
            case 14:
                showOverlay(activity, new DiscoverStationsFragment(), "DiscoverStationsFragment", true);
                break;
            case 20:
                // an app link names an installed app's package, else a link to open
                if (section.mExtraInfo == null)
                    break;
                // The launch intent for a package with this name is used when that app is
                // installed. Otherwise the text is opened as a VIEW link. Failures, such as no
                // activity handling the link, are caught and printed.
                String link = section.mExtraInfo.toString();
                Intent intent = activity.getPackageManager().getLaunchIntentForPackage(link);
                try {
                    activity.startActivity(intent != null ? intent : new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                // Every type not matched above goes to SectionHandler.
                SectionHandler.loadSection(section, true);
                break;
        }
    }

    /** A page over the section list, like the about page; closed by itself or (backStack) by back. */
    private static void showOverlay(Activity activity, Fragment fragment, String tag, boolean backStack) {
        // The activity must be a FragmentActivity, or the cast throws.
        FragmentTransaction transaction = ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_middle_to_right)
                .add(R.id.sfListFragmentContainer, fragment, tag);
        // Without the back stack, back does not remove the page, so it has to close itself.
        if (backStack)
            transaction.addToBackStack(tag);
        transaction.commitAllowingStateLoss();
    }

    private static void openWebSection(SectionHandler.NewsSection section, Activity activity) {
        // The custom-tab path is taken only when the remote flag is on, the activity is an
        // MFFragmentActivity, and launchWebContent returns true. Otherwise the section opens in
        // WebkitActivity.
        if (RemoteConfig.getBoolean("UseCustomTabs") && activity instanceof MFFragmentActivity
                && ((MFFragmentActivity) activity).launchWebContent(section.mUrl, section.mLabel, section.mIconUrl))
            return;
        Intent intent = new Intent(activity, WebkitActivity.class);
        intent.putExtra("WebKitUrl", section.mUrl);
        intent.putExtra("Title", section.mLabel);
        // The label goes in both as the title and as the section name.
        intent.putExtra("Section", section.mLabel);
        activity.startActivity(intent);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final ArrayList<SectionHandler.NewsSection> sections = new ArrayList<>();
        if (SectionHandler.getSectionList() != null) {
            // Flattens the tree in order, each section followed by its own sub-sections. For
            // example, A with A1 and A2, then B, gives [A, A1, A2, B].
            for (SectionHandler.NewsSection main : SectionHandler.getSectionList()) {
                sections.add(main);
                if (main.mSubSectionList != null)
                    sections.addAll(main.mSubSectionList);
            }
        }
        // Read once when the view is built, so the bold row does not follow later section changes.
        final SectionHandler.NewsSection current = SectionHandler.getCurrentSection();
        final float density = getResources().getDisplayMetrics().density;
        ListView listView = new ListView(requireContext());
        listView.setAdapter(new ArrayAdapter<SectionHandler.NewsSection>(requireContext(), R.layout.row_section_selector, sections) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                // The row layout's root must be a TextView, or this cast fails. The label then
                // replaces the text the adapter set.
                TextView row = (TextView) super.getView(position, convertView, parent);
                SectionHandler.NewsSection section = sections.get(position);
                row.setText(section.mLabel);
                // sub-sections are indented under their parent; the current section is bold
                row.setPaddingRelative((int) ((section.mParentLabel == null ? 16 : 40) * density),
                        row.getPaddingTop(), row.getPaddingEnd(), row.getPaddingBottom());
                row.setTypeface(null, section.equals(current) ? Typeface.BOLD : Typeface.NORMAL);
                return row;
            }
        });
        // The parent must be a SettingsPageFragment, or this cast fails.
        listView.setOnItemClickListener((parent, view, position, id) ->
                ((SettingsPageFragment) getParentFragment()).onSectionSelected(sections.get(position)));
        return listView;
    }
}

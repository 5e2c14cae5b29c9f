package com.calvabex.alertbar;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvabex.activity.StoryViewActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;

import org.json.JSONObject;

/**
 * The breaking-news bar: the current "breaking_news" alert ({"id", "title", "url" of the story,
 * "section_url" of the breaking-news feed}) and its section (id BREAKING_NEWS_SECTION_ID, which
 * SectionHandler resolves here). A tap opens the story in that section.
 */
public class BreakingNewsAlertBar {

    private static SectionHandler.NewsSection sSection;
    private static String sAlertId;
    private static String sStoryUrl;
    private static String sTitle;

    public static SectionHandler.NewsSection getSection() {
        return sSection;
    }

    static String getAlertId() {
        return sAlertId;
    }

    /** Takes the alert (null: none) from the alerts document. */
    static void setAlert(JSONObject alert) {
        if (alert == null || TextUtils.isEmpty(alert.optString("title"))) {
            sSection = null;
            sAlertId = null;
            sStoryUrl = null;
            return;
        }
        SectionHandler.NewsSection section = new SectionHandler.NewsSection();
        section.mSectionId = SectionHandler.NewsSection.BREAKING_NEWS_SECTION_ID;
        section.mSectionType = 2;
        section.mLabel = alert.optString("label", "Breaking News");
        section.mUrl = alert.optString("section_url");
        sSection = section;
        sStoryUrl = alert.optString("url");
        sAlertId = alert.optString("id", alert.optString("title"));
        sTitle = alert.optString("title");
    }

    /** Shows the alert in the bar layout, or hides the bar when there is none or it was closed. */
    static void bind(final Activity activity, ViewGroup bar, boolean dismissed) {
        final SectionHandler.NewsSection section = sSection;
        final String storyUrl = sStoryUrl;
        if (section == null || dismissed) {
            bar.setVisibility(View.GONE);
            return;
        }
        TextView text = bar.findViewById(R.id.newsAlertText);
        text.setText(sTitle);
        text.setSelected(true);
        text.setOnClickListener(TextUtils.isEmpty(storyUrl) ? null : v -> activity.startActivity(
                new Intent(activity, StoryViewActivity.class)
                        .putExtra("SECTION-ID", section.mSectionId)
                        .putExtra("STORY-URL", storyUrl)));
        bar.setVisibility(View.VISIBLE);
    }
}

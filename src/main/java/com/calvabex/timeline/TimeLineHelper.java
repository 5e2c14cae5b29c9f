/*
 * Builds a timeline section from a label in the app config and keeps the user's picked list
 * sections as a comma-joined id string. It merges those sections' stored stories into one list.
 * getTimelineContent refreshes sections through NetworkHelper, which writes into ContentTable,
 * then reads everything back through getTimelineContentFromCache. The returned list therefore
 * always comes from storage, not straight from the downloads.
 */
package com.calvabex.timeline;

import android.content.Context;
import android.text.TextUtils;

import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The timeline (type 11): the stories of the list sections the user picked (ids in UserPrefs),
 * newest first, from the network or each section's stored content.
 */
public class TimeLineHelper {

    public static final int TIMELINE_SECTION_ID = -95;

    /** Present when the app config names it ("timeline_label"). */
    public static SectionHandler.NewsSection getTimelineSection(Context context) {
        String label = AppConfig.getValue("timeline_label");
        if (TextUtils.isEmpty(label))
            return null;
        SectionHandler.NewsSection section = new SectionHandler.NewsSection();
        // Built fresh on each call with this fixed id. The empty sub-section list lets code that
        // walks sub-sections skip a null check.
        section.mSectionId = TIMELINE_SECTION_ID;
        section.mSectionType = 11;
        section.mLabel = label;
        section.mSubSectionList = new ArrayList<>();
        return section;
    }

    /** Every list section, mains before their sub-sections. */
    public static ArrayList<SectionHandler.NewsSection> getSelectableSections() {
        ArrayList<SectionHandler.NewsSection> sections = new ArrayList<>();
        if (SectionHandler.getSectionList() == null)
            return sections;
        for (SectionHandler.NewsSection main : SectionHandler.getSectionList()) {
            if (main.mSectionType == 2)
                sections.add(main);
            if (main.mSubSectionList != null)
                for (SectionHandler.NewsSection sub : main.mSubSectionList)
                    if (sub.mSectionType == 2)
                        sections.add(sub);
        }
        return sections;
    }

    public static ArrayList<SectionHandler.NewsSection> getTimelineSections(Context context) {
        ArrayList<SectionHandler.NewsSection> sections = new ArrayList<>();
        // Commas on both ends make the match by whole id. With "3,14" stored, ",3,14," contains
        // ",14," but not ",1,".
        String ids = "," + UserPrefs.getTimelineSectionIds() + ",";
        // The result follows the section list's order, not the saved order. Saved ids whose
        // sections are gone are dropped silently.
        for (SectionHandler.NewsSection section : getSelectableSections())
            if (ids.contains("," + section.mSectionId + ","))
                sections.add(section);
        return sections;
    }

    public static void setTimelineSections(List<SectionHandler.NewsSection> sections) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (SectionHandler.NewsSection section : sections)
            ids.add(section.mSectionId);
        UserPrefs.setTimelineSectionIds(TextUtils.join(",", ids));
    }

    public static boolean canLoadTimeline(Context context) {
        return !getTimelineSections(context).isEmpty();
    }

    /**
     * Worker thread. Downloads the picked sections (without refresh, only the stale ones). Null
     * when nothing was downloaded: the caller then reads the cache and keeps the old time.
     */
    public static ArrayList<ContentTable.ContentItem> getTimelineContent(Context context, boolean refresh) {
        boolean downloaded = false;
        for (SectionHandler.NewsSection section : getTimelineSections(context)) {
            // Without refresh, a section is downloaded only when Utils.isUpdateNeeded judges its
            // last-update time stale.
            if (refresh || Utils.isUpdateNeeded(SectionTable.getInstance().getLastUpdated(section.mSectionId))) {
                List<ContentTable.ContentItem> list = NetworkHelper.getSectionContents(context, section, false);
                // A section counts only if it brought items. A failed or empty download leaves
                // that section's stored content and time unchanged.
                downloaded |= list != null && !list.isEmpty();
            }
        }
        if (!downloaded)
            return null;
        // The timeline time advances only when at least one section returned new items.
        UserPrefs.setTimelineLastUpdated(System.currentTimeMillis());
        return getTimelineContentFromCache(context);
    }

    /** The picked sections' stored stories, newest first. */
    public static ArrayList<ContentTable.ContentItem> getTimelineContentFromCache(Context context) {
        ArrayList<ContentTable.ContentItem> merged = new ArrayList<>();
        for (SectionHandler.NewsSection section : getTimelineSections(context)) {
            List<ContentTable.ContentItem> list = ContentTable.getInstance().getAllContentList(section.mSectionId, false);
            if (list != null)
                merged.addAll(list);
        }
        // Compares b to a for newest first, so a story dated 200 sorts above one dated 100.
        // Long.compare avoids the overflow a subtraction could cause.
        Collections.sort(merged, (a, b) -> Long.compare(b.getPubDate(), a.getPubDate()));
        return merged;
    }
}

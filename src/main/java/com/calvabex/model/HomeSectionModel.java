package com.calvabex.model;

import android.os.Looper;
import android.text.TextUtils;

import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.utils.SectionHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The home page (the type 18 "menu" section): its sub-sections with their stories, and the live
 * TV section whose content is the live TV feed.
 */
public class HomeSectionModel extends SectionStoriesModel {

    private static HomeSectionModel instance = null;
    private final int homeSectionId;

    private HomeSectionModel(int homeSectionId) {
        this.homeSectionId = homeSectionId;
    }

    /** Null when there is no home page section. */
    public static synchronized HomeSectionModel getInstance() {
        SectionHandler.NewsSection homeSection = SectionHandler.findSectionByType(18);
        if (homeSection == null)
            instance = null;
        else if (instance == null || instance.homeSectionId != homeSection.mSectionId)
            instance = new HomeSectionModel(homeSection.mSectionId);
        return instance;
    }

    /** The menu's sub-sections, or every top-level section that is not itself a home screen. */
    @Override
    public List<SectionHandler.NewsSection> getSections() {
        ArrayList<SectionHandler.NewsSection> sections = new ArrayList<>();
        SectionHandler.NewsSection homeSection = SectionHandler.getSection(homeSectionId);
        if (homeSection != null && homeSection.mSubSectionList != null && !homeSection.mSubSectionList.isEmpty()) {
            sections.addAll(homeSection.mSubSectionList);
        } else if (SectionHandler.getSectionList() != null) {
            for (SectionHandler.NewsSection section : SectionHandler.getSectionList()) {
                if (section.mSectionType != 18 && section.mSectionType != 17 && section.mSectionType != 11)
                    sections.add(section);
            }
        }
        return sections;
    }

    /** The home page section carrying live TV info (the same rule SectionHandler uses). */
    public SectionHandler.NewsSection getLiveTvSection() {
        for (SectionHandler.NewsSection section : getSections()) {
            if (!TextUtils.isEmpty(section.mInfo) && !section.mInfo.equalsIgnoreCase("null"))
                return section;
        }
        return null;
    }

    /**
     * Loads the live TV feed and keeps its streams as the live TV section's stories (also stored
     * as that section's content). On the main thread the download moves to a worker and the
     * stories held so far are returned.
     */
    public ArrayList<ContentTable.ContentItem> downloadLiveTVSectionFeed() {
        SectionHandler.NewsSection tvSection = getLiveTvSection();
        if (tvSection == null)
            return null;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(this::downloadLiveTVSectionFeed, "LiveTVSectionFeed").start();
            return getStories(tvSection);
        }

        LiveTVSection liveTV = LiveTVSection.getInstance();
        if (liveTV.isDownloading()) {
            // the section front's own feed load is running: use its result
            try {
                for (int i = 0; i < 150 && liveTV.isDownloading(); i++)
                    Thread.sleep(100);
            } catch (InterruptedException e) {
                return null;
            }
        } else {
            liveTV.setDownloading(true);
            try {
                liveTV.initLiveTVFeed(tvSection);
            } finally {
                liveTV.setDownloading(false);
            }
        }
        ArrayList<ContentTable.ContentItem> list = new ArrayList<>();
        for (LiveTVSection.LiveStream stream : liveTV.getContentList()) {
            try {
                // each stream becomes a video item (type 5) of the live TV section
                JSONObject json = new JSONObject().put("type", 5).put("title", stream.title)
                        .put("url", stream.url).put("image", stream.thumbnail);
                list.add(ContentTable.ContentItem.fromJson(json, tvSection.mSectionId));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (list.isEmpty())
            return null;
        ContentTable.getInstance().setSectionContent(tvSection.mSectionId, list);
        SectionTable.getInstance().setLastUpdated(tvSection.mSectionId, System.currentTimeMillis());
        putStories(tvSection, list);
        return list;
    }

    @Override
    protected ArrayList<ContentTable.ContentItem> loadStories(SectionHandler.NewsSection section) {
        if (section.equals(getLiveTvSection()))
            return downloadLiveTVSectionFeed();
        return super.loadStories(section);
    }
}

package com.calvabex.model;

import com.calvabex.database.ContentTable;
import com.calvabex.utils.SectionHandler;

import java.util.ArrayList;

/**
 * The section on screen and its content. Set from worker threads and read on the UI thread, so
 * every member is synchronized. destroy() empties it; the instance stays usable.
 */
public class SectionContentModel {
    private static final SectionContentModel instance = new SectionContentModel();

    private SectionHandler.NewsSection section = null;
    private ArrayList<ContentTable.ContentItem> contentList = null;
    private long lastUpdated = 0;

    private SectionContentModel() {
    }

    public static SectionContentModel getInstance() {
        return instance;
    }

    public synchronized void setData(SectionHandler.NewsSection section, ArrayList<ContentTable.ContentItem> contentList, long lastUpdated) {
        this.section = section;
        this.contentList = contentList;
        this.lastUpdated = lastUpdated;
    }

    public synchronized SectionHandler.NewsSection getSection() {
        return section;
    }

    public synchronized ArrayList<ContentTable.ContentItem> getContentList() {
        return contentList;
    }

    public synchronized long getLastUpdated() {
        return lastUpdated;
    }

    public synchronized void destroy() {
        section = null;
        contentList = null;
        lastUpdated = 0;
    }
}

/*
 * Subclasses supply the sections; getContentListAsync walks them on one background thread, calls
 * the overridable loadStories for each and stores the non-null lists in a map keyed by section id.
 * The loading flag stops a second load from starting while one runs, and lastLoaded feeds
 * isUpdateNeeded. A finished load, and every putStories call, posts the change listener to the
 * main thread, where the UI reads the results through getStories.
 */
package com.calvabex.model;

import android.os.Handler;
import android.os.Looper;

import com.calvabex.database.ContentTable;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A set of sections shown together with their stories (the home page and My Home). Stories are
 * downloaded off the main thread, with the stored content as the fallback.
 */
public abstract class SectionStoriesModel {

    /**
     * Concurrent because the worker writes while the main thread reads; a section keeps its last
     * list when a later load returns null for it.
     */
    private final Map<Integer, ArrayList<ContentTable.ContentItem>> stories = new ConcurrentHashMap<>();
    private Runnable contentChangedListener;
    /**
     * Volatile so the main thread sees the worker's final write in the finally block.
     */
    private volatile boolean loading = false;
    private volatile long lastLoaded = 0;

    public abstract List<SectionHandler.NewsSection> getSections();

    public ArrayList<ContentTable.ContentItem> getStories(SectionHandler.NewsSection section) {
        return section == null ? null : stories.get(section.mSectionId);
    }

    /** Called on the main thread whenever the stories change; null removes it. */
    public void setOnContentChangedListener(Runnable listener) {
        contentChangedListener = listener;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isUpdateNeeded() {
        return !loading && Utils.isUpdateNeeded(lastLoaded);
    }

    public void getContentListAsync() {
        // A call made while a load runs is dropped, not queued; its caller hears of the result
        // through the change listener.
        if (loading)
            return;
        loading = true;
        // Taken on the calling thread before the worker starts, so sections changed during a load
        // count only from the next call.
        final List<SectionHandler.NewsSection> sections = getSections();
        new Thread(() -> {
            try {
                for (SectionHandler.NewsSection section : sections) {
                    ArrayList<ContentTable.ContentItem> list = loadStories(section);
                    if (list != null)
                        stories.put(section.mSectionId, list);
                }
                // Set only when every section was tried without an exception; a failed load leaves
                // lastLoaded as it was.
                lastLoaded = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Cleared before notifying, so the listener already sees isLoading false and may
                // start another load.
                loading = false;
                notifyContentChanged();
            }
        }, "SectionStoriesModel").start();
    }

    /** Worker thread. Only list sections have stories. */
    protected ArrayList<ContentTable.ContentItem> loadStories(SectionHandler.NewsSection section) {
        // HomeSectionModel overrides this to route its live TV section to the live TV feed; every
        // other non-list type yields null.
        if (section.mSectionType != 2)
            return null;
        List<ContentTable.ContentItem> list = NetworkHelper.getSectionContents(MFApp.getContext(), section, false);
        // A failed or empty download falls back to the section's stored content.
        if (list == null || list.isEmpty())
            list = ContentTable.getInstance().getAllContentList(section.mSectionId, false);
        // Copied into an ArrayList because the map holds that type.
        return list == null ? null : new ArrayList<>(list);
    }

    protected void putStories(SectionHandler.NewsSection section, ArrayList<ContentTable.ContentItem> list) {
        stories.put(section.mSectionId, list);
        notifyContentChanged();
    }

    protected void clearStories() {
        stories.clear();
        lastLoaded = 0;
    }

    /**
     * The listener is read when the posted message runs, not when it is posted, so one removed in
     * between is not called.
     */
    protected void notifyContentChanged() {
        new Handler(Looper.getMainLooper()).post(() -> {
            Runnable listener = contentChangedListener;
            if (listener != null)
                listener.run();
        });
    }
}

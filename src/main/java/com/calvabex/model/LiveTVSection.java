package com.calvabex.model;

import android.text.TextUtils;
import android.util.Log;

import com.calvabex.utils.HttpText;
import com.calvabex.utils.SectionHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The live TV feed named by a section's info (its URL): {"items": [{"title", "url", "thumbnail"}]}.
 * initLiveTVFeed downloads it on the caller's thread and then tells the feed-loaded listener,
 * which adds the mini video strip.
 */
public class LiveTVSection {
    private static final String TAG = "LiveTVSection";
    private static LiveTVSection instance;

    public interface OnLiveTVFeedLoadedListener {
        void onLiveTVFeedLoaded();
    }

    /** One live stream of the feed. */
    public static class LiveStream {
        public final String title, url, thumbnail;

        LiveStream(String title, String url, String thumbnail) {
            this.title = title;
            this.url = url;
            this.thumbnail = thumbnail;
        }
    }

    private SectionHandler.NewsSection tvSection;
    private ArrayList<LiveStream> contentList = new ArrayList<>();
    private volatile boolean initialized, downloading;
    private boolean homeButtonPressed;
    private OnLiveTVFeedLoadedListener feedLoadedListener;

    public static synchronized LiveTVSection getInstance() {
        if (instance == null)
            instance = new LiveTVSection();
        return instance;
    }

    public static synchronized void destroy() {
        instance = null;
    }

    public void setLiveTVFeedLoadedListener(OnLiveTVFeedLoadedListener listener) {
        feedLoadedListener = listener;
    }

    /**
     * Blocks while the feed downloads. A null section reloads the feed of the section given
     * before (the strip is rebuilt after it was closed).
     */
    public void initLiveTVFeed(SectionHandler.NewsSection section) {
        if (section != null)
            tvSection = section;
        if (tvSection == null || TextUtils.isEmpty(tvSection.mInfo))
            return;
        try {
            JSONObject feed = new JSONObject(HttpText.get(tvSection.mInfo));
            ArrayList<LiveStream> streams = new ArrayList<>();
            JSONArray items = feed.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null && !TextUtils.isEmpty(item.optString("url")))
                    streams.add(new LiveStream(item.optString("title"), item.optString("url"), item.optString("thumbnail")));
            }
            if (streams.isEmpty())
                return;
            contentList = streams;
            initialized = true;
        } catch (Exception e) {
            Log.e(TAG, "live TV feed " + tvSection.mInfo, e);
            return;
        }
        OnLiveTVFeedLoadedListener listener = feedLoadedListener;
        if (listener != null)
            listener.onLiveTVFeedLoaded();
    }

    public ArrayList<LiveStream> getContentList() {
        return contentList;
    }

    public SectionHandler.NewsSection getTvSection() {
        return tvSection;
    }

    public boolean isLiveTVSectionInitialized() {
        return initialized;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    /** Whether the app was left (home pressed) before the latest resume; the strip then stays paused. */
    public boolean isHomeButtonPressed() {
        return homeButtonPressed;
    }

    public void setHomeButtonPressed(boolean homeButtonPressed) {
        this.homeButtonPressed = homeButtonPressed;
    }
}

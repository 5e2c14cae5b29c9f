package com.calvabex.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.calvabex.database.ContentTable;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.HttpText;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Downloads from the publisher's server: the app config, the sections and the sections' content. Call off the
 * main thread.
 */
public class NetworkHelper {
    private static final String TAG = "NetworkHelper";

    /** The body of a GET answered with 200, else null. */
    public static String downloadString(String url) {
        if (TextUtils.isEmpty(url))
            return null;
        try {
            return HttpText.get(url);
        } catch (Exception e) {
            Log.w(TAG, "GET " + url + ": " + e);
            return null;
        }
    }

    /**
     * Downloads the app config (R.string.appConfigUrl) into AppConfig, then the sections list it names into
     * SectionTable. With initSections the section list in memory is rebuilt from them. False when offline or a
     * download fails; what was stored before stays.
     */
    public static boolean getSections(Context context, boolean initSections) {
        if (!isNetworkConnected(context, false))
            return false;
        String config = downloadString(context.getString(R.string.appConfigUrl));
        if (config == null || !AppConfig.setConfig(config))
            return false;
        String json = downloadString(AppConfig.getSectionsUrl());
        if (json == null)
            return false;
        try {
            List<SectionTable.Section> sections = SectionTable.parseSections(json);
            SectionTable.getInstance().setSections(sections);
            if (initSections)
                SectionHandler.initSections(context, sections);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "bad sections list: " + e);
            return false;
        }
    }

    /**
     * The section's content from the server ({"items":[...]}), stored in ContentTable with the section's download
     * time. Null when it cannot be had.
     */
    public static ArrayList<ContentTable.ContentItem> getSectionContents(Context context, SectionHandler.NewsSection section,
                                                                          boolean useCache) {
        if (section == null)
            return null;
        if (!isNetworkConnected(context, false))
            return null;
        String url = section.mUrl;
        if (TextUtils.isEmpty(url))
            url = SectionTable.getInstance().getSourceUri(section.mSectionId);
        String json = downloadString(url);
        if (json == null)
            return null;
        try {
            JSONArray array = new JSONObject(json).getJSONArray("items");
            ArrayList<ContentTable.ContentItem> items = new ArrayList<>();
            for (int i = 0; i < array.length(); i++)
                items.add(ContentTable.ContentItem.fromJson(array.getJSONObject(i), section.mSectionId));
            if (!items.isEmpty()) {
                ContentTable.getInstance().setSectionContent(section.mSectionId, items);
                SectionTable.getInstance().setLastUpdated(section.mSectionId, System.currentTimeMillis());
            }
            return items;
        } catch (Exception e) {
            Log.w(TAG, "bad content of " + url + ": " + e);
            return null;
        }
    }

    /** One story from the section's URL (a story object, or a content file whose first item is taken); null on failure. */
    public static ContentTable.ContentItem getSingleStoryPushContent(Context context, SectionHandler.NewsSection section) {
        if (section == null || !isNetworkConnected(context, false))
            return null;
        String json = downloadString(section.mUrl);
        if (json == null)
            return null;
        try {
            JSONObject object = new JSONObject(json);
            JSONArray items = object.optJSONArray("items");
            JSONObject story = items != null ? items.optJSONObject(0) : object;
            return story == null ? null : ContentTable.ContentItem.fromJson(story, section.mSectionId);
        } catch (Exception e) {
            Log.w(TAG, "bad story " + section.mUrl + ": " + e);
            return null;
        }
    }

    /** An icon for a list section that has none: the first image of its content (stored, else downloaded). */
    public static String getSectionImage(Context context, SectionHandler.NewsSection section, boolean refresh) {
        if (section == null || section.mSectionType != 2)
            return null;
        ArrayList<ContentTable.ContentItem> items = ContentTable.getInstance().getAllContentList(section.mSectionId, false);
        if (items == null)
            items = getSectionContents(context, section, false);
        if (items != null)
            for (ContentTable.ContentItem item : items)
                if (!TextUtils.isEmpty(item.getIconPath()))
                    return item.getIconPath();
        return null;
    }

    /** Whether a network is connected; if not and showToast, the offline toast is shown. */
    public static boolean isNetworkConnected(Context context, boolean showToast) {
        boolean connected = MFApp.isOnline();
        if (!connected && showToast) {
            Context app = context.getApplicationContext();
            Runnable toast = () -> Toast.makeText(app, "Device seems to be offline! Please connect to internet.", Toast.LENGTH_SHORT).show();
            if (Looper.myLooper() == Looper.getMainLooper())
                toast.run();
            else
                new Handler(Looper.getMainLooper()).post(toast);
        }
        return connected;
    }
}

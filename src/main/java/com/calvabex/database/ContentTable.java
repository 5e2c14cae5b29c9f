/*
 * Stores downloaded section content items in SQLite, and reads them back, as one table of rows
 * that each carry a list position and a saved flag. ContentItem is built either from a server JSON
 * object (fromJson) or from a cursor row (fromCursor), and it turns itself back into column values
 * with toValues. setSectionContent swaps a section's unsaved rows for a new list inside one
 * transaction. The readers all go through query, which sorts by position, so rows come back in the
 * order they were written. Every call uses the shared writable database from Database.db().
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Content items of the sections (stories, galleries, videos, audio) as last downloaded; rows with saved = 1 are
 * the user's saved items (none are written yet; deleteAllSavedContent clears them).
 */
public class ContentTable {
    static final String TABLE = "content";
    /**
     * row_id is the only key, so the same asset_id may appear in several sections, or as both a
     * saved and an unsaved row; position holds the item's index within its section list.
     */
    static final String CREATE_SQL = "CREATE TABLE " + TABLE + " (row_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "saved INTEGER DEFAULT 0, position INTEGER, section_id INTEGER, asset_id TEXT, type INTEGER, title TEXT, "
            + "author TEXT, pub_date INTEGER, modified_date INTEGER, use_offset INTEGER, summary TEXT, body TEXT, "
            + "image TEXT, thumbnail TEXT, url TEXT, share_url TEXT, media TEXT, media_count INTEGER)";

    /**
     * Eager singleton with no fields of its own; all state lives in the database.
     */
    private static final ContentTable instance = new ContentTable();

    public static ContentTable getInstance() {
        return instance;
    }

    /**
     * One item. Types: 0 story, 1 photo, 2 photo gallery, 3 audio, 5 video. The media list is a JSON array of
     * {"media": url, "caption": text, "thumbnail": url}.
     */
    public static class ContentItem implements Serializable {
        private static final long serialVersionUID = 1L;
        private int sectionId, type, mediaCount;
        private String assetId, title, author, summary, body, imageUrl, thumbnailUrl, uri, shareUrl, mediaList;
        private long pubDate, modifiedPubDate;
        private boolean useOffset;

        public ContentItem() {
        }

        /** An item of a content file ({"items":[...]}); section_id, when absent, is the given section's id. */
        public static ContentItem fromJson(JSONObject json, int sectionId) {
            // Missing keys take optX defaults: "" for strings, 0 for numbers, false for
            // use_offset.
            ContentItem item = new ContentItem();
            item.sectionId = json.optInt("section_id", sectionId);
            item.assetId = json.optString("id");
            item.type = json.optInt("type");
            item.title = json.optString("title");
            item.author = json.optString("author");
            item.pubDate = json.optLong("pub_date");
            // With no modified_date the publish date is used, so an item with pub_date 1000 and no
            // modified_date gets 1000 for both.
            item.modifiedPubDate = json.optLong("modified_date", item.pubDate);
            item.useOffset = json.optBoolean("use_offset");
            item.summary = json.optString("summary");
            item.body = json.optString("body");
            item.imageUrl = json.optString("image");
            item.thumbnailUrl = json.optString("thumbnail");
            item.uri = json.optString("url");
            // share_url falls back to url, so getShareUrl is empty only when both keys are
            // missing.
            item.shareUrl = json.optString("share_url", item.uri);
            JSONArray media = json.optJSONArray("media");
            // The media array is kept as its JSON text; when it is absent the text is "" and the
            // count 0, and a three-element array gives a count of 3.
            item.mediaList = media == null ? "" : media.toString();
            item.mediaCount = media == null ? 0 : media.length();
            return item;
        }

        /**
         * Columns are looked up by name, so the order of columns in the query does not matter;
         * NULL text columns come back as null, and use_offset is true for any non-zero value.
         */
        static ContentItem fromCursor(Cursor c) {
            ContentItem item = new ContentItem();
            item.sectionId = c.getInt(c.getColumnIndexOrThrow("section_id"));
            item.assetId = c.getString(c.getColumnIndexOrThrow("asset_id"));
            item.type = c.getInt(c.getColumnIndexOrThrow("type"));
            item.title = c.getString(c.getColumnIndexOrThrow("title"));
            item.author = c.getString(c.getColumnIndexOrThrow("author"));
            item.pubDate = c.getLong(c.getColumnIndexOrThrow("pub_date"));
            item.modifiedPubDate = c.getLong(c.getColumnIndexOrThrow("modified_date"));
            item.useOffset = c.getInt(c.getColumnIndexOrThrow("use_offset")) != 0;
            item.summary = c.getString(c.getColumnIndexOrThrow("summary"));
            item.body = c.getString(c.getColumnIndexOrThrow("body"));
            item.imageUrl = c.getString(c.getColumnIndexOrThrow("image"));
            item.thumbnailUrl = c.getString(c.getColumnIndexOrThrow("thumbnail"));
            item.uri = c.getString(c.getColumnIndexOrThrow("url"));
            item.shareUrl = c.getString(c.getColumnIndexOrThrow("share_url"));
            item.mediaList = c.getString(c.getColumnIndexOrThrow("media"));
            item.mediaCount = c.getInt(c.getColumnIndexOrThrow("media_count"));
            return item;
        }

        /**
         * position and saved describe the row, not the item, so the caller passes them in;
         * setSectionContent passes the list index and false.
         */
        ContentValues toValues(int position, boolean saved) {
            ContentValues v = new ContentValues();
            v.put("saved", saved ? 1 : 0);
            v.put("position", position);
            v.put("section_id", sectionId);
            v.put("asset_id", assetId);
            v.put("type", type);
            v.put("title", title);
            v.put("author", author);
            v.put("pub_date", pubDate);
            v.put("modified_date", modifiedPubDate);
            v.put("use_offset", useOffset ? 1 : 0);
            v.put("summary", summary);
            v.put("body", body);
            v.put("image", imageUrl);
            v.put("thumbnail", thumbnailUrl);
            v.put("url", uri);
            v.put("share_url", shareUrl);
            v.put("media", mediaList);
            v.put("media_count", mediaCount);
            return v;
        }

        public int getSectionID() { return sectionId; }
        public String getAssetId() { return assetId; }
        public int getType() { return type; }
        public String getTitle() { return title; }
        public String getAuthor() { return author; }
        /** ms epoch */
        public long getPubDate() { return pubDate; }
        public long getModifiedPubDate() { return modifiedPubDate; }
        public boolean getUseOffset() { return useOffset; }
        /** HTML body of a story. */
        public String getDescription() { return body; }
        public String getImageUrl() { return imageUrl; }
        /** Thumbnail URL, the image when the item has no thumbnail. */
        public String getIconPath() { return thumbnailUrl == null || thumbnailUrl.isEmpty() ? imageUrl : thumbnailUrl; }
        /** The item's URL: story page, or the audio/video media URL. */
        public String getUri() { return uri; }
        public String getShareUrl() { return shareUrl; }
        public String getMediaList() { return mediaList; }
        public int getMediaCount() { return mediaCount; }
    }

    /** Replaces the stored (not saved) content of a section, keeping the given order. */
    public void setSectionContent(int sectionId, List<ContentItem> items) {
        SQLiteDatabase db = Database.db();
        db.beginTransaction();
        try {
            // Only the section's unsaved rows are removed, so its saved rows survive a refresh;
            // the transaction makes the delete and the inserts land together, and an exception
            // rolls back to the old content.
            db.delete(TABLE, "section_id = ? AND saved = 0", new String[]{String.valueOf(sectionId)});
            // The loop index becomes the row's position, so the items at indexes 0, 1 and 2 are
            // stored with positions 0, 1 and 2 and read back in that order.
            for (int i = 0; i < items.size(); i++)
                db.insert(TABLE, null, items.get(i).toValues(i, false));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The stored items of a section (saved = the user's saved items of it instead); null when there are none. */
    public ArrayList<ContentItem> getAllContentList(int sectionId, boolean saved) {
        // Callers get null rather than an empty list and must check for it.
        ArrayList<ContentItem> list = query("section_id = ? AND saved = ?",
                new String[]{String.valueOf(sectionId), saved ? "1" : "0"});
        return list.isEmpty() ? null : list;
    }

    /** A stored item with this URL, in the given section (any section when sectionId <= 0); null when not stored. */
    public ContentItem findStoryContentByUrl(String url, int sectionId) {
        // A null URL returns null without running a query.
        if (url == null)
            return null;
        // When sectionId is 0 or less, the URL is matched in any section, saved rows included; if
        // several rows match, the one with the lowest position wins.
        ArrayList<ContentItem> list = sectionId > 0
                ? query("url = ? AND section_id = ?", new String[]{url, String.valueOf(sectionId)})
                : query("url = ?", new String[]{url});
        return list.isEmpty() ? null : list.get(0);
    }

    public void deleteAllContent() {
        // Leaves the saved rows in place.
        Database.db().delete(TABLE, "saved = 0", null);
    }

    public void deleteAllSavedContent() {
        Database.db().delete(TABLE, "saved = 1", null);
    }

    private ArrayList<ContentItem> query(String selection, String[] args) {
        ArrayList<ContentItem> list = new ArrayList<>();
        // Every read is ordered by position, and try-with-resources closes the cursor even when
        // fromCursor throws on a missing column.
        try (Cursor c = Database.db().query(TABLE, null, selection, args, null, null, "position")) {
            while (c.moveToNext())
                list.add(ContentItem.fromCursor(c));
        }
        return list;
    }
}

/*
 * Maps podcast download rows between SQLite and AudioDownloadItem through one shared instance.
 * toValues writes every column on insert, fromCursor reads every column back, and the private
 * query helper runs each lookup in rowid order and closes its cursor. Because audio_url is the
 * primary key, addDownload both inserts new rows and rewrites existing ones. The lookups by URL or
 * by DownloadManager id return the first matching row or null.
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Downloaded (or downloading) podcast episodes, one row per audio URL.
 */
public class AudioDownloadsTable {
    static final String TABLE = "audio_downloads";
    /**
     * download_timestamp defaults to 0, which marks a download as not complete; toValues always
     * writes it explicitly.
     */
    static final String CREATE_SQL = "CREATE TABLE " + TABLE + " (audio_url TEXT PRIMARY KEY, section_id INTEGER, "
            + "title TEXT, description TEXT, asset_id TEXT, author TEXT, pub_date INTEGER, modified_date INTEGER, "
            + "thumbnail_url TEXT, use_date_offset INTEGER, download_id INTEGER, local_file_path TEXT, "
            + "download_timestamp INTEGER DEFAULT 0)";

    /**
     * Created eagerly at class load, so getInstance needs no locking.
     */
    private static final AudioDownloadsTable instance = new AudioDownloadsTable();

    public static AudioDownloadsTable getInstance() {
        return instance;
    }

    /**
     * Plain holder for one row; its fields mirror the columns, with use_date_offset stored as 0 or
     * 1.
     */
    public static class AudioDownloadItem {
        private int sectionId;
        private String title, audioUrl, description, assetId, author, thumbnailUrl, localFilePath;
        private long pubDate, modifiedDate, downloadId, downloadTimestamp;
        private boolean useDateOffset;

        public AudioDownloadItem() {
        }

        public int getSectionId() { return sectionId; }
        public void setSectionId(int sectionId) { this.sectionId = sectionId; }
        public String getTitle() { return title; }
        public void setTitle(String title) { this.title = title; }
        public String getAudioUrl() { return audioUrl; }
        public void setAudioUrl(String audioUrl) { this.audioUrl = audioUrl; }
        /** The media caption. */
        public String getDescription() { return description; }
        public void setDescription(String description) { this.description = description; }
        public String getAssetId() { return assetId; }
        public void setAssetId(String assetId) { this.assetId = assetId; }
        public String getAuthor() { return author; }
        public void setAuthor(String author) { this.author = author; }
        public long getPubDate() { return pubDate; }
        public void setPubDate(long pubDate) { this.pubDate = pubDate; }
        public void setModifiedDate(long modifiedDate) { this.modifiedDate = modifiedDate; }
        public void setThumbnailUrl(String thumbnailUrl) { this.thumbnailUrl = thumbnailUrl; }
        public void setUseDateOffset(boolean useDateOffset) { this.useDateOffset = useDateOffset; }
        /** DownloadManager id of the request. */
        public long getDownloadId() { return downloadId; }
        public void setDownloadId(long downloadId) { this.downloadId = downloadId; }
        /** File name, relative to the app's files dir once the download is complete. */
        public String getLocalFilePath() { return localFilePath; }
        public void setLocalFilePath(String localFilePath) { this.localFilePath = localFilePath; }
        /** ms epoch when the download completed; 0 while not complete. */
        public long getDownloadTimestamp() { return downloadTimestamp; }
        public void setDownloadTimestamp(long downloadTimestamp) { this.downloadTimestamp = downloadTimestamp; }

        /**
         * Expects a cursor positioned on a row that has every column of the table, because
         * getColumnIndexOrThrow throws IllegalArgumentException for a missing one. A SQL NULL in a
         * numeric column reads as 0, e.g. an unset download_timestamp.
         */
        static AudioDownloadItem fromCursor(Cursor c) {
            AudioDownloadItem item = new AudioDownloadItem();
            item.audioUrl = c.getString(c.getColumnIndexOrThrow("audio_url"));
            item.sectionId = c.getInt(c.getColumnIndexOrThrow("section_id"));
            item.title = c.getString(c.getColumnIndexOrThrow("title"));
            item.description = c.getString(c.getColumnIndexOrThrow("description"));
            item.assetId = c.getString(c.getColumnIndexOrThrow("asset_id"));
            item.author = c.getString(c.getColumnIndexOrThrow("author"));
            item.pubDate = c.getLong(c.getColumnIndexOrThrow("pub_date"));
            item.modifiedDate = c.getLong(c.getColumnIndexOrThrow("modified_date"));
            item.thumbnailUrl = c.getString(c.getColumnIndexOrThrow("thumbnail_url"));
            // Any nonzero integer reads as true.
            item.useDateOffset = c.getInt(c.getColumnIndexOrThrow("use_date_offset")) != 0;
            item.downloadId = c.getLong(c.getColumnIndexOrThrow("download_id"));
            item.localFilePath = c.getString(c.getColumnIndexOrThrow("local_file_path"));
            item.downloadTimestamp = c.getLong(c.getColumnIndexOrThrow("download_timestamp"));
            return item;
        }

        /**
         * Covers every column, so a replace writes the whole row from this item.
         */
        ContentValues toValues() {
            ContentValues v = new ContentValues();
            v.put("audio_url", audioUrl);
            v.put("section_id", sectionId);
            v.put("title", title);
            v.put("description", description);
            v.put("asset_id", assetId);
            v.put("author", author);
            v.put("pub_date", pubDate);
            v.put("modified_date", modifiedDate);
            v.put("thumbnail_url", thumbnailUrl);
            v.put("use_date_offset", useDateOffset ? 1 : 0);
            v.put("download_id", downloadId);
            v.put("local_file_path", localFilePath);
            v.put("download_timestamp", downloadTimestamp);
            return v;
        }
    }

    /** Inserts the item, or replaces the stored one with the same audio URL (also used to update a row). */
    public void addDownload(AudioDownloadItem item) {
        // CONFLICT_REPLACE deletes the row with the same audio_url and inserts a new one, so an
        // updated row gets a new rowid and moves to the end of getAllDownloads' order.
        Database.db().insertWithOnConflict(TABLE, null, item.toValues(), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** null when not stored */
    public AudioDownloadItem getDownload(String audioUrl) {
        // Null is bound as an empty string because SQLite bind arguments may not be null.
        ArrayList<AudioDownloadItem> list = query("audio_url = ?", new String[]{audioUrl == null ? "" : audioUrl});
        return list.isEmpty() ? null : list.get(0);
    }

    /** null when no row has this DownloadManager id */
    public AudioDownloadItem getDownloadById(long downloadId) {
        // download_id is not unique in the schema; if several rows share one, the earliest by
        // rowid is returned.
        ArrayList<AudioDownloadItem> list = query("download_id = ?", new String[]{String.valueOf(downloadId)});
        return list.isEmpty() ? null : list.get(0);
    }

    public ArrayList<AudioDownloadItem> getAllDownloads() {
        // A null selection and null args return every row, oldest rowid first.
        return query(null, null);
    }

    public void deleteDownload(String audioUrl) {
        // Deleting a URL with no row does nothing; null is bound as an empty string, as in
        // getDownload.
        Database.db().delete(TABLE, "audio_url = ?", new String[]{audioUrl == null ? "" : audioUrl});
    }

    private ArrayList<AudioDownloadItem> query(String selection, String[] args) {
        ArrayList<AudioDownloadItem> list = new ArrayList<>();
        // Null columns selects all of them, as fromCursor needs, and try-with-resources closes the
        // cursor even if reading a row throws.
        try (Cursor c = Database.db().query(TABLE, null, selection, args, null, null, "rowid")) {
            while (c.moveToNext())
                list.add(AudioDownloadItem.fromCursor(c));
        }
        return list;
    }
}

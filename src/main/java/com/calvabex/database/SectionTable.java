/*
 * Parses the server's section list from JSON and keeps it in an SQLite table of one row per
 * section. Section holds a few numeric fields plus a map of text settings whose keys are the names
 * in TEXT_COLUMNS. That one array drives the table's CREATE statement, JSON parsing, cursor
 * reading and the values written back. setSections replaces the whole table but carries each
 * surviving id's last_updated time across the rebuild. saveSections upserts rows by id, and
 * getLastUpdated and setLastUpdated track per-section download times. All access goes through the
 * shared database from Database.db().
 */
package com.calvabex.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The sections the publisher's server lists (sections.json), one row per section.
 */
public class SectionTable {
    static final String TABLE = "sections";
    /** Text columns; the JSON keys of a section in sections.json have the same names. */
    static final String[] TEXT_COLUMNS = {"label", "type", "source_uri", "icon_url", "info", "extra_info",
            "parser_type", "product_code", "banner_ads", "interstitial_ads", "dfp_banner_ad",
            "dfp_full_page_ad_portrait", "dfp_full_page_ad_landscape", "native_ads", "preroll_ad_url", "device"};
    /**
     * Assigned in the static block below, because it is built from TEXT_COLUMNS.
     */
    static final String CREATE_SQL;

    static {
        // "order" is quoted because ORDER is an SQL keyword; last_updated defaults to 0, which
        // means never updated.
        StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, parent_id INTEGER, "
                + "\"order\" INTEGER, inline_ad_frequency INTEGER, use_feature_story INTEGER, last_updated INTEGER DEFAULT 0");
        // Each name in TEXT_COLUMNS becomes a TEXT column. A database that already exists gains a
        // new column only through Database.onUpgrade, which drops and recreates all tables.
        for (String column : TEXT_COLUMNS)
            sql.append(", ").append(column).append(" TEXT");
        CREATE_SQL = sql.append(")").toString();
    }

    private static final SectionTable instance = new SectionTable();

    public static SectionTable getInstance() {
        return instance;
    }

    public static class Section {
        private int sectionId, parentId, order, inlineAdFrequency;
        private boolean useFeatureStory;
        /**
         * Text settings keyed by column name; fromJson and fromCursor store one entry for every
         * name in TEXT_COLUMNS.
         */
        private final Map<String, String> text = new HashMap<>();

        public Section() {
        }

        public static Section fromJson(JSONObject json) {
            Section section = new Section();
            // Numeric fields missing from the JSON default to 0, and use_feature_story defaults to
            // false.
            section.sectionId = json.optInt("id");
            section.parentId = json.optInt("parent_id");
            section.order = json.optInt("order");
            section.inlineAdFrequency = json.optInt("inline_ad_frequency");
            section.useFeatureStory = json.optBoolean("use_feature_story");
            for (String column : TEXT_COLUMNS) {
                // opt returns null for a missing key and JSONObject.NULL for an explicit JSON
                // null; both are stored as "".
                Object value = json.opt(column);
                // ad settings may come as JSON objects/arrays: kept as their JSON text
                section.text.put(column, value == null || value == JSONObject.NULL ? "" : value.toString());
            }
            return section;
        }

        static Section fromCursor(Cursor c) {
            Section section = new Section();
            // The cursor names the column order without quotes, so the plain name is used when
            // reading.
            section.sectionId = c.getInt(c.getColumnIndexOrThrow("id"));
            section.parentId = c.getInt(c.getColumnIndexOrThrow("parent_id"));
            section.order = c.getInt(c.getColumnIndexOrThrow("order"));
            section.inlineAdFrequency = c.getInt(c.getColumnIndexOrThrow("inline_ad_frequency"));
            section.useFeatureStory = c.getInt(c.getColumnIndexOrThrow("use_feature_story")) != 0;
            for (String column : TEXT_COLUMNS) {
                String value = c.getString(c.getColumnIndexOrThrow(column));
                // NULL columns become "", so the text getters never return null for a row read
                // from the database.
                section.text.put(column, value == null ? "" : value);
            }
            return section;
        }

        ContentValues toValues() {
            ContentValues values = new ContentValues();
            values.put("id", sectionId);
            values.put("parent_id", parentId);
            // The key is quoted because it becomes the column name in the generated INSERT or
            // UPDATE.
            values.put("\"order\"", order);
            values.put("inline_ad_frequency", inlineAdFrequency);
            values.put("use_feature_story", useFeatureStory ? 1 : 0);
            for (String column : TEXT_COLUMNS)
                values.put(column, get(column));
            return values;
        }

        private String get(String column) {
            String value = text.get(column);
            // setIconUrl may have put null into the map; that, like a missing key, reads as "".
            return value == null ? "" : value;
        }

        /** The row's "device" setting: empty or "all" = everywhere, "phone" or "tablet" = only there. */
        public boolean canInclude(boolean isTablet) {
            // For example, "Tablet" on a tablet matches because case is ignored, while "phone" on
            // a tablet returns false.
            String device = get("device");
            return TextUtils.isEmpty(device) || device.equalsIgnoreCase("all")
                    || device.equalsIgnoreCase(isTablet ? "tablet" : "phone");
        }

        public int getSectionId() { return sectionId; }
        public int getParentId() { return parentId; }
        public int getInlineAdFrequency() { return inlineAdFrequency; }
        public boolean getUseFeatureStory() { return useFeatureStory; }
        public String getSectionLabel() { return get("label"); }
        public String getSectionType() { return get("type"); }
        public String getSourceUri() { return get("source_uri"); }
        public String getIconUrl() { return get("icon_url"); }
        /**
         * Changes only this object; the row changes once the section is written with setSections
         * or saveSections.
         */
        public void setIconUrl(String iconUrl) { text.put("icon_url", iconUrl); }
        public String getInfo() { return get("info"); }
        public String getExtraInfo() { return get("extra_info"); }
        public String getParserType() { return get("parser_type"); }
        public String getProductCode() { return get("product_code"); }
        public String getBannerAds() { return get("banner_ads"); }
        public String getInterstitialAds() { return get("interstitial_ads"); }
        public String getDfpBannerAd() { return get("dfp_banner_ad"); }
        public String getDfpFullPageAdPortrait() { return get("dfp_full_page_ad_portrait"); }
        public String getDfpFullPageAdLandscape() { return get("dfp_full_page_ad_landscape"); }
        public String getNativeAds() { return get("native_ads"); }
        public String getPrerollAdUrl() { return get("preroll_ad_url"); }
    }

    /** Parses the server's sections document: {"sections":[{...}, ...]}. */
    public static List<Section> parseSections(String json) throws org.json.JSONException {
        // getJSONArray and getJSONObject throw when "sections" is missing or an element is not an
        // object, so one bad element fails the whole parse.
        JSONArray array = new JSONObject(json).getJSONArray("sections");
        List<Section> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            list.add(Section.fromJson(array.getJSONObject(i)));
        return list;
    }

    /**
     * Rows with the given parent (-1 = all rows) sorted by the given column (a column name, e.g. "\"order\"").
     * Null when nothing is stored.
     */
    public List<Section> getSectionList(int parentId, String orderBy) {
        List<Section> list = new ArrayList<>();
        // A parentId of -1 applies no filter; orderBy goes straight into the ORDER BY clause, so
        // it must be a valid column expression.
        try (Cursor c = Database.db().query(TABLE, null, parentId == -1 ? null : "parent_id = ?",
                parentId == -1 ? null : new String[]{String.valueOf(parentId)}, null, null, orderBy)) {
            while (c.moveToNext())
                list.add(Section.fromCursor(c));
        }
        // An empty result comes back as null.
        return list.isEmpty() ? null : list;
    }

    /** Replaces the stored sections with the downloaded ones; a kept section keeps its last-updated time. */
    public void setSections(List<Section> sections) {
        SQLiteDatabase db = Database.db();
        db.beginTransaction();
        try {
            // Read inside the transaction before the delete below, because the delete would
            // otherwise lose these times.
            Map<Integer, Long> updated = new HashMap<>();
            try (Cursor c = db.query(TABLE, new String[]{"id", "last_updated"}, null, null, null, null, null)) {
                while (c.moveToNext())
                    updated.put(c.getInt(0), c.getLong(1));
            }
            // Every section missing from the new list disappears, together with its last_updated
            // time.
            db.delete(TABLE, null, null);
            for (Section section : sections) {
                ContentValues values = section.toValues();
                Long lastUpdated = updated.get(section.getSectionId());
                // If id 7 was stored with last_updated 1000 and is in the new list, it is
                // rewritten with 1000; a new id 9 gets 0.
                values.put("last_updated", lastUpdated == null ? 0 : lastUpdated);
                // If two sections share an id, the later one replaces the earlier.
                db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Inserts or updates the given rows by section id. */
    public void saveSections(List<Section> sections) {
        SQLiteDatabase db = Database.db();
        db.beginTransaction();
        try {
            for (Section section : sections) {
                ContentValues values = section.toValues();
                String[] id = {String.valueOf(section.getSectionId())};
                // update returns the number of rows changed, and 0 means no row has this id, so it
                // is inserted. toValues leaves out last_updated, so an update keeps the stored
                // time and an insert gets the default 0.
                if (db.update(TABLE, values, "id = ?", id) == 0)
                    db.insert(TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The stored source URI of a section, null when the section is not stored. */
    public String getSourceUri(int sectionId) {
        try (Cursor c = Database.db().query(TABLE, new String[]{"source_uri"}, "id = ?",
                new String[]{String.valueOf(sectionId)}, null, null, null)) {
            // Returns null when no row has this id, and "" when the row's source_uri is empty.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** ms epoch of the section's last successful content download, 0 when never. */
    public long getLastUpdated(int sectionId) {
        try (Cursor c = Database.db().query(TABLE, new String[]{"last_updated"}, "id = ?",
                new String[]{String.valueOf(sectionId)}, null, null, null)) {
            // Returns 0 both for a section that was never updated and for an id that is not
            // stored.
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    public void setLastUpdated(int sectionId, long time) {
        ContentValues values = new ContentValues();
        values.put("last_updated", time);
        // An id with no row changes nothing; no row is created.
        Database.db().update(TABLE, values, "id = ?", new String[]{String.valueOf(sectionId)});
    }
}

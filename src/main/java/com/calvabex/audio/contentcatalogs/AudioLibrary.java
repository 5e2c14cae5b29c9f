/*
 * Holds one shared catalog of playable media built from news sections, stories and radio stations,
 * each turned into MediaMetadataCompat by the media builder with the same base keys. The add
 * methods fill mMedia under the instance lock. getMediaItems exposes the entries in insertion
 * order as playable MediaItems, and getMetadata resolves an id, following mFirstParts when a
 * multi-part story is asked for by its own URI. addSectionAudioItems clears the catalog before
 * filling it.
 */
package com.calvabex.audio.contentcatalogs;

import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import com.calvabex.database.ContentTable;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;
import com.calvabex.utils.SectionHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/** The playable media, keyed by media id (= audio or stream URL), in insertion order. Thread-safe. */
public class AudioLibrary {

    private static AudioLibrary sInstance;

    /**
     * Re-adding an existing id replaces its metadata but keeps its original position, since
     * LinkedHashMap order ignores re-insertion.
     */
    private final LinkedHashMap<String, MediaMetadataCompat> mMedia = new LinkedHashMap<>();
    /** A multi-part story's own URI, which callers play by, to the id of its first part. */
    private final HashMap<String, String> mFirstParts = new HashMap<>();

    public static synchronized AudioLibrary getInstance() {
        if (sInstance == null) sInstance = new AudioLibrary();
        return sInstance;
    }

    public synchronized void clear() {
        mMedia.clear();
        mFirstParts.clear();
    }

    public synchronized void addAudioItem(MediaMetadataCompat metadata) {
        // Null metadata, or a missing or empty media id, is dropped without notice.
        String id = metadata != null ? metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) : null;
        if (!TextUtils.isEmpty(id)) mMedia.put(id, metadata);
    }

    /** The story's audio: each entry of its media list (its own URI then plays the first), or else the story's own URI. */
    public synchronized void addAudioItem(SectionHandler.NewsSection section, ContentTable.ContentItem item) {
        if (item == null) return;
        String album = section != null ? section.mLabel : "";
        long sectionId = section != null ? section.mSectionId : item.getSectionID();
        // Art falls back from the story's icon to the section's icon, and then to null.
        String art = !TextUtils.isEmpty(item.getIconPath()) ? item.getIconPath() : section != null ? section.mIconUrl : null;
        // A story with no media entries becomes one item under its own URI.
        if (item.getMediaCount() > 0) {
            try {
                JSONArray list = new JSONArray(item.getMediaList());
                for (int i = 0; i < list.length(); i++) {
                    JSONObject media = list.optJSONObject(i);
                    if (media == null) continue;
                    // Only the first non-null entry is recorded: for story URI U with entries A
                    // then B, U maps to A.
                    if (!mFirstParts.containsKey(item.getUri())) mFirstParts.put(item.getUri(), media.optString("media"));
                    String thumb = media.optString("thumbnail");
                    // Each entry's caption defaults to the story title, and an empty thumbnail
                    // falls back to the story art.
                    addAudioItem(media(media.optString("media"), media.optString("caption", item.getTitle()), album, sectionId,
                            !TextUtils.isEmpty(thumb) ? thumb : art, false).putString(MediaMetadataCompat.METADATA_KEY_ARTIST, item.getAuthor()).build());
                }
                // No item is added under the story's own URI here, so that URI resolves only
                // through mFirstParts; a count above zero with an empty list adds nothing.
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        addAudioItem(media(item.getUri(), item.getTitle(), album, sectionId, art, false)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, item.getAuthor()).build());
    }

    /** A station's stream with its Triton keys; noPreroll puts NO_PREROLL 1, which turns the preroll off. */
    public synchronized void addAudioItem(Station station, boolean noPreroll) {
        if (station == null) return;
        StationsModel model = StationsModel.getInstance();
        Station.Triton triton = station.getTriton();
        // The stream URL is the media id; the section id comes from StationsModel's section or is
        // 0, and a station without Triton data gets empty Triton strings.
        addAudioItem(media(station.getStreamUrlAndroid(), station.getDisplayName(), station.getDescription(),
                model != null && model.getSection() != null ? model.getSection().mSectionId : 0, station.getIconUrl(), true)
                .putString("BROADCASTER", triton != null ? triton.getBroadcasterId() : "")
                .putString("MOUNT", triton != null ? triton.getMount() : "")
                .putString("STATION", triton != null ? triton.getStationId() : "")
                .putLong("STATION_WHIZ_ID", station.getWhizId())
                .putLong("NO_PREROLL", noPreroll ? 1 : 0)
                .build());
    }

    /** A live audio section (type 3), whose URL is the stream. */
    public synchronized void addLiveAudioSection(SectionHandler.NewsSection section) {
        if (section != null) addAudioItem(media(section.mUrl, section.mLabel, "", section.mSectionId, section.mIconUrl, true).build());
    }

    /** Replaces the library with the audio of a section's list, in list order. */
    public synchronized void addSectionAudioItems(SectionHandler.NewsSection section, ArrayList<ContentTable.ContentItem> items) {
        // Clearing also drops mFirstParts, so story URIs from an earlier section stop resolving.
        clear();
        if (items != null) for (ContentTable.ContentItem item : items) addAudioItem(section, item);
    }

    public synchronized List<MediaBrowserCompat.MediaItem> getMediaItems() {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        for (MediaMetadataCompat metadata : mMedia.values()) {
            items.add(new MediaBrowserCompat.MediaItem(metadata.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        return items;
    }

    public synchronized MediaMetadataCompat getMetadata(String mediaId) {
        if (mediaId == null) return null;
        // A direct id wins; otherwise a story URI is mapped to its first part, e.g. U to A and
        // then to A's metadata. The result is null when neither map knows the id.
        return mMedia.containsKey(mediaId) ? mMedia.get(mediaId) : mMedia.get(mFirstParts.get(mediaId));
    }

    /** The keys every media carries: the URL is media id and URI, IS_LIVE is the string "true"/"false". */
    private static MediaMetadataCompat.Builder media(String url, String title, String subtitle, long sectionId, String art, boolean live) {
        // Live media get an empty album, and every media item gets a zero duration.
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, url)
                .putLong("SECTION_ID", sectionId)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, subtitle)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, live ? "" : subtitle)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, url)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, art)
                .putString("IS_LIVE", String.valueOf(live));
    }
}

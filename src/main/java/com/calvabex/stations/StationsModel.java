package com.calvabex.stations;

import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.Log;

import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.utils.HttpText;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The stations of the stations section (type 14), downloaded from that section's URL, and the
 * user's favourite stations. getInstance() is null when the app has no stations section.
 */
public class StationsModel {
    private static final String TAG = "StationsModel";

    private static StationsModel sInstance;

    private SectionHandler.NewsSection mSection;
    private final ArrayList<Station> mStations = new ArrayList<>();
    private long mAppStationId;
    private volatile boolean mLoaded;

    public static synchronized StationsModel getInstance() {
        SectionHandler.NewsSection section = SectionHandler.findSectionByType(14);
        if (section == null) return null;
        if (sInstance == null || !TextUtils.equals(sInstance.mSection.mUrl, section.mUrl)) {
            sInstance = new StationsModel();
        }
        sInstance.mSection = section;
        return sInstance;
    }

    /** The stations section. */
    public SectionHandler.NewsSection getSection() {
        return mSection;
    }

    public void getStationsListAsync() {
        new Thread(this::downloadStations, "StationsDownload").start();
    }

    /**
     * The model with the stations known now. Off the main thread a list not yet loaded is
     * downloaded first; on the main thread nothing waits for the network.
     */
    public StationsModel getStationsListImmediate() {
        if (!mLoaded && Looper.myLooper() != Looper.getMainLooper()) {
            downloadStations();
        }
        return this;
    }

    public synchronized ArrayList<Station> getStationsList() {
        return new ArrayList<>(mStations);
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    /** The favourites in the order the user chose them. */
    public synchronized ArrayList<Station> getFavoriteStationsList() {
        ArrayList<Station> favorites = new ArrayList<>();
        for (String id : favoriteIds()) {
            Station station = getStation(id);
            if (station != null) favorites.add(station);
        }
        return favorites;
    }

    public synchronized boolean isFavorite(Station station) {
        return favoriteIds().contains(String.valueOf(station.getWhizId()));
    }

    public synchronized void setFavorite(Station station, boolean favorite) {
        ArrayList<String> ids = favoriteIds();
        String id = String.valueOf(station.getWhizId());
        ids.remove(id);
        if (favorite) ids.add(id);
        UserPrefs.setFavoriteStationIds(TextUtils.join(",", ids));
    }

    /** The station the stations document names as this app's own ("app_station_id"), or null. */
    public synchronized Station getStationForThisApp() {
        return mAppStationId > 0 ? getStation(mAppStationId) : null;
    }

    /** By whiz id ("101") or handle ("kcvx"); null when unknown. */
    public synchronized Station getStation(String stationId) {
        if (TextUtils.isEmpty(stationId)) return null;
        for (Station station : mStations) {
            if (stationId.equals(String.valueOf(station.getWhizId())) || stationId.equalsIgnoreCase(station.getHandleId())) {
                return station;
            }
        }
        return null;
    }

    public synchronized Station getStation(long whizId) {
        for (Station station : mStations) {
            if (station.getWhizId() == whizId) return station;
        }
        return null;
    }

    /** True when the media now in the player view model is a Triton station. */
    public boolean canUseTritonPlayer() {
        return isTritonStation(AudioPlayerViewModel.getInstance().getCurrentMediaMetadata());
    }

    /** Triton stations carry a MOUNT and a BROADCASTER in their metadata. */
    public boolean isTritonStation(MediaMetadataCompat metadata) {
        return metadata != null && !TextUtils.isEmpty(metadata.getString("MOUNT"))
                && !TextUtils.isEmpty(metadata.getString("BROADCASTER"));
    }

    private ArrayList<String> favoriteIds() {
        ArrayList<String> ids = new ArrayList<>();
        String saved = UserPrefs.getFavoriteStationIds();
        if (!TextUtils.isEmpty(saved)) {
            for (String id : saved.split(",")) {
                if (id.trim().length() > 0) ids.add(id.trim());
            }
        }
        return ids;
    }

    private void downloadStations() {
        String url = mSection != null ? mSection.mUrl : null;
        if (TextUtils.isEmpty(url)) return;
        try {
            parse(new JSONObject(HttpText.get(url)));
        } catch (Exception e) {
            Log.d(TAG, "stations download failed: " + e);
        }
    }

    private synchronized void parse(JSONObject json) {
        JSONArray list = json.optJSONArray("stations");
        mStations.clear();
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.optJSONObject(i);
                if (item != null) mStations.add(Station.fromJson(item));
            }
        }
        mAppStationId = json.optLong("app_station_id");
        mLoaded = true;
    }
}

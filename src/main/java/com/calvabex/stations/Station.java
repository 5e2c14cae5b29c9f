package com.calvabex.stations;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;

/** A radio station of the stations section (type 14), as the server's stations document gives it. */
public class Station implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Triton streaming data of a station: broadcaster, mount and Triton station id. */
    public static class Triton implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String mBroadcasterId;
        private final String mMount;
        private final String mStationId;

        Triton(String broadcasterId, String mount, String stationId) {
            mBroadcasterId = broadcasterId;
            mMount = mount;
            mStationId = stationId;
        }

        public String getBroadcasterId() {
            return mBroadcasterId;
        }

        public String getMount() {
            return mMount;
        }

        public String getStationId() {
            return mStationId;
        }
    }

    private long mWhizId;
    private String mHandleId;
    private String mDisplayName;
    private String mDescription;
    private String mCallLettersCurrent;
    private String mLocation;
    private String mGenres;
    private String mIconUrl;
    private String mStreamUrlAndroid;
    private Triton mTriton;

    /** Reads one entry of the "stations" array; fields missing from it read as "" (or 0, null). */
    static Station fromJson(JSONObject json) {
        Station s = new Station();
        s.mWhizId = json.optLong("id");
        s.mHandleId = json.optString("handle");
        s.mDisplayName = json.optString("name");
        s.mDescription = json.optString("description");
        s.mCallLettersCurrent = json.optString("call_letters");
        s.mLocation = json.optString("location");
        JSONArray genres = json.optJSONArray("genres");
        s.mGenres = genres != null ? genres.toString() : "[]";
        s.mIconUrl = json.optString("icon");
        s.mStreamUrlAndroid = json.optString("stream_url_android");
        JSONObject triton = json.optJSONObject("triton");
        if (triton != null && triton.optString("mount").length() > 0) {
            s.mTriton = new Triton(triton.optString("broadcaster"), triton.optString("mount"), triton.optString("station"));
        }
        return s;
    }

    public long getWhizId() {
        return mWhizId;
    }

    public String getHandleId() {
        return mHandleId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getCallLettersCurrent() {
        return mCallLettersCurrent;
    }

    public String getLocation() {
        return mLocation;
    }

    /** The genres as a JSON array string, e.g. ["News","Talk"]. */
    public String getGenresListAsString() {
        return mGenres;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public String getStreamUrlAndroid() {
        return mStreamUrlAndroid;
    }

    /** Null for a station that is a plain stream. */
    public Triton getTriton() {
        return mTriton;
    }
}

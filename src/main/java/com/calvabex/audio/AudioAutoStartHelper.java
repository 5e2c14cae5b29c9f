/*
 * Decides whether live radio should start by itself when the app opens, and builds the media
 * metadata for that playback. isAutoPlayEnabled checks a resource switch, then a stored user
 * choice, which it seeds from a resource default on the first call. getAudioMetaData uses the
 * first favourite station when the stations model has one, otherwise the live audio section. It
 * returns null when neither source is available.
 */
package com.calvabex.audio;

import android.support.v4.media.MediaMetadataCompat;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import java.util.ArrayList;

public class AudioAutoStartHelper {

    /**
     * Returns false whenever the app resource turns the feature off, and stored preferences are
     * left untouched in that case.
     */
    public static boolean isAutoPlayEnabled(final MFFragmentActivity activity) {

        // check if its set to be auto-played or not
        if (activity.getResources().getBoolean(R.bool.enableAutoPlayRadioOnAppStart) == false) {
            return false;
        }

        // check if we have shown auto play popup to the user or not
        boolean shouldAutoPlay = false;
        // On the first call past the switch, the resource default is saved as the user's choice
        // and the prompt is marked as shown. Later calls then read that saved value; with a
        // default of true, the first and later calls return true until the preference changes.
        if (UserPrefs.isLiveAudioAutoPlayDailogShown() == false) {
            // set default value
            shouldAutoPlay = activity.getResources().getBoolean(R.bool.autoPlayRadioDefault);

            UserPrefs.setLiveAudioAutoPlayDailogShown(true);
            UserPrefs.setLiveAudioAutoPlayEnabled(shouldAutoPlay);
        } else {
            // get the value from UserPrefs that whether radio should be auto-played or not.
            shouldAutoPlay = UserPrefs.isLiveAudioAutoPlayEnabled();
        }

        return shouldAutoPlay;
    }

    /**
     * The favourite-station path also fills the BROADCASTER, MOUNT, STATION and STATION_WHIZ_ID
     * keys. The section paths set only SECTION_ID and IS_LIVE beyond the standard keys, and both
     * section paths build the same metadata.
     */
    public static MediaMetadataCompat getAudioMetaData() {
        if (StationsModel.getInstance() != null) {
            ArrayList<Station> favoriteStations = StationsModel.getInstance().getStationsListImmediate().getFavoriteStationsList();

            // if user has favorite stations then use his favorite station otherwise default one
            if (favoriteStations != null && favoriteStations.size() > 0) {

                // use first favorite station as live audio in auto-play mode
                Station autoPlayLiveStation = favoriteStations.get(0);

                // These stay empty strings when the station has no Triton data, so the three keys
                // are set in every favourite-station result.
                String broadcastID = "";
                String mount = "";
                String stationID = "";
                if (autoPlayLiveStation.getTriton() != null) {
                    broadcastID = autoPlayLiveStation.getTriton().getBroadcasterId();
                    mount = autoPlayLiveStation.getTriton().getMount();
                    stationID = autoPlayLiveStation.getTriton().getStationId();
                }

                // SECTION_ID here comes from the stations model's section, not from the chosen
                // station.
                SectionHandler.NewsSection section = StationsModel.getInstance().getSection();
                return new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, autoPlayLiveStation.getStreamUrlAndroid())
                        .putLong("SECTION_ID", section.mSectionId)
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, autoPlayLiveStation.getDisplayName())
                        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, autoPlayLiveStation.getDescription())
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "")
                        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, autoPlayLiveStation.getStreamUrlAndroid())
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, autoPlayLiveStation.getIconUrl())
                        .putString("IS_LIVE", String.valueOf(true))
                        .putString("BROADCASTER", broadcastID)
                        .putString("MOUNT", mount)
                        .putString("STATION", stationID)
                        .putLong("STATION_WHIZ_ID", autoPlayLiveStation.getWhizId())
                        .build();
            } else {
                // use default live audio
                SectionHandler.NewsSection section = SectionHandler.getLiveAudioSection();

                // Without a live audio section there is nothing to describe, so the caller
                // receives null.
                if (section == null) {
                    return null;
                }

                return new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, section.mUrl)
                        .putLong("SECTION_ID", section.mSectionId)
                        .putString(MediaMetadataCompat.METADATA_KEY_TITLE, section.mLabel)
                        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "")
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "")
                        .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, section.mUrl)
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, section.mIconUrl)
                        .putString("IS_LIVE", String.valueOf(true))
                        .build();
            }

        } else {
            // get default live audio station
            SectionHandler.NewsSection section = SectionHandler.getLiveAudioSection();

            // The same null result applies when no stations model exists and no live audio section
            // is available.
            if (section == null) {
                return null;
            }

            return new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, section.mUrl)
                    .putLong("SECTION_ID", section.mSectionId)
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, section.mLabel)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "")
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "")
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, section.mUrl)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, section.mIconUrl)
                    .putString("IS_LIVE", String.valueOf(true))
                    .build();
        }
    }

}

package com.calvabex.presenter;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;

/** What AudioAdsPlayerManager asks of the player that hosts the IMA preroll. */
public interface ImaAdListener {

    void playAudioAd(AdMediaInfo adMediaInfo);

    void playVideoAd(AdMediaInfo adMediaInfo, String clickThroughUrl);

    /** The ad request or the ad failed; the content takes over. */
    void onAdError(AdErrorEvent adErrorEvent);

    /** IMA ended the ad break; finished true lets the content play. */
    void stopAd(boolean finished);
}

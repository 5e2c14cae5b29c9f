/*
 * Holds the attributes of one media session in a single shared object. createSession overwrites
 * every stored field and marks the session valid and playing, setPaused flips the pause flag while
 * it runs, and destroy resets each field to null, false or 0, so isValid reads false until the
 * next createSession.
 */
package com.calvabex.mParticleLib;

import com.mparticle.media.MediaSession;

/**
 * The attributes of the current mParticle media session, kept between play, pause, resume and
 * end. Touched only from MParticleCallbackInjector's single-thread executor.
 */
public class AudioSessionInfo {
    /**
     * Created when the class loads, so getInstance needs no lock and always returns this same
     * object.
     */
    private static final AudioSessionInfo instance = new AudioSessionInfo();

    /**
     * True only between createSession and destroy; after destroy the getters return null, false or
     * 0, and only this flag tells that apart from a live session that lacks those values.
     */
    private boolean valid;
    private boolean paused;
    private boolean loggedIn;
    private boolean liveStream;
    private String contentTitle;
    private String showName;
    private String callLettersCurrent;
    private String callLettersStream;
    private String stationLocation;
    private String stationGenres;
    private String beasleyEventId;
    private String contentId;
    /**
     * Kept in whatever unit the caller passes; destroy sets it to 0.
     */
    private long totalDuration;

    private AudioSessionInfo() {
    }

    public static AudioSessionInfo getInstance() {
        return instance;
    }

    public void createSession(boolean isLoggedIn, boolean isLiveStream, String contentTitle, String showName, String callLettersCurrent,
                              String callLettersStream, String channel, String stationLocation, String stationGenres, String beasleyEventId,
                              String contentId, long totalDuration, MediaSession session) {
        this.loggedIn = isLoggedIn;
        this.liveStream = isLiveStream;
        this.contentTitle = contentTitle;
        this.showName = showName;
        this.callLettersCurrent = callLettersCurrent;
        this.callLettersStream = callLettersStream;
        this.stationLocation = stationLocation;
        this.stationGenres = stationGenres;
        this.beasleyEventId = beasleyEventId;
        this.contentId = contentId;
        this.totalDuration = totalDuration;
        // A new session always starts unpaused, even if the one before it was left paused and
        // never destroyed.
        this.paused = false;
        this.valid = true;
    }

    public void destroy() {
        valid = false;
        paused = false;
        loggedIn = false;
        liveStream = false;
        // Chained assignment sets each of these four String fields to null.
        contentTitle = showName = callLettersCurrent = callLettersStream = null;
        stationLocation = stationGenres = beasleyEventId = contentId = null;
        totalDuration = 0;
    }

    public boolean isValid() {
        return valid;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public boolean isLiveStream() {
        return liveStream;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public String getShowName() {
        return showName;
    }

    public String getCallLettersCurrent() {
        return callLettersCurrent;
    }

    public String getCallLettersStream() {
        return callLettersStream;
    }

    public String getStationLocation() {
        return stationLocation;
    }

    public String getStationGenres() {
        return stationGenres;
    }

    public String getBeasleyEventId() {
        return beasleyEventId;
    }

    public String getContentId() {
        return contentId;
    }

    public long getTotalDuration() {
        return totalDuration;
    }
}

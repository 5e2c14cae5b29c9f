/*
 * Holds one process-wide mParticle event sink: a subclass assigns the static field, getInstance()
 * hands it out, and callers use the abstract methods for page views, podcast downloads, the media
 * play, pause, resume and session-end calls, a bare event and binding a WebView to the web SDK.
 */
package com.calvabex.analytics;

import android.webkit.WebView;

/**
 * The app's mParticle events. The instance is set by MParticleCallbackInjector.initialize() once
 * mParticle is started; until then getInstance() is null and callers skip their events.
 */
public abstract class LibMParticleCallback {
    /**
     * Protected so a subclass can assign itself; nothing here clears it, so it keeps the last
     * instance set.
     */
    protected static LibMParticleCallback mParticleCallback = null;

    /**
     * Only subclasses can create instances.
     */
    protected LibMParticleCallback() {
    }

    /**
     * May be null, so each caller checks before logging.
     */
    public static LibMParticleCallback getInstance() {
        return mParticleCallback;
    }

    public abstract void logPageView(boolean isLoggedIn, String call, String channel, String location, String genres);

    public abstract void logPodcastDownload(boolean isLoggedIn, String call, String podcastName, String location, String genres, String channel);

    public abstract void logMediaPlayEvent(boolean isLoggedIn, boolean isLiveStream, String contentTitle, long newPosition, long totalDuration,
                                           String showName, String callLettersCurrent, String callLettersStream, String channel,
                                           String stationLocation, String stationGenres);

    public abstract void logMediaPauseEvent(long newPosition, long totalDuration);

    public abstract void logMediaResumeEvent(long newPosition);

    public abstract void logMediaSessionEndEvent(long totalDuration);

    public abstract void logEvent();

    public abstract void bindWebSdk(WebView webView);
}

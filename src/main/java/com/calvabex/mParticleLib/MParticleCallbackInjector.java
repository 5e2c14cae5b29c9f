/*
 * Sends analytics events to the mParticle SDK: page views, podcast downloads, and audio play,
 * pause, resume and end as mParticle media sessions. Every method returns early when the SDK has
 * no instance, and otherwise queues its work on one single-threaded executor, so tasks run one at
 * a time in the order they were submitted. Play stores its session details in the AudioSessionInfo
 * singleton. Pause, resume and end read them back from there, and they share sessionStartTimestamp
 * and sessionDuration to add up live-stream listening time. A pause ends the mParticle session but
 * keeps the stored info, and a later end then only discards it.
 */
package com.calvabex.mParticleLib;

import android.util.Log;
import android.webkit.WebView;

import com.mparticle.MPEvent;
import com.mparticle.MParticle;
import com.mparticle.media.MediaSession;
import com.mparticle.media.events.Options;
import com.calvabex.analytics.LibMParticleCallback;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.RandomStringUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class MParticleCallbackInjector extends LibMParticleCallback {
    /**
     * One background thread runs every task in order, so the two timing fields below are only ever
     * read and written from that thread.
     */
    private final ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Wall-clock time in milliseconds when live listening last started or resumed, or 0 after a
     * pause.
     */
    private long sessionStartTimestamp;
    /**
     * Listening time in milliseconds: added up across resumes for live streams, and the caller's
     * total duration for on-demand content.
     */
    private long sessionDuration;

    /**
     * Private; the single instance is made by initialize() and stored in the inherited
     * mParticleCallback field.
     */
    private MParticleCallbackInjector() {
        Log.e("MFDEBUG", "MParticleCallbackInjector() initialized...");
    }

    @Override
    public void logPageView(boolean isLoggedIn, String call, String channel, String location, String genres) {
        // Checked before queueing so that no task is submitted when the SDK is not running. The
        // task looks the instance up again when it runs.
        if (MParticle.getInstance() == null) {
            return;
        }
        executorService.execute(() -> {
            String genresRemapped = convertGenresToCommaSeparatedString(genres);

            Map<String, String> customAttributeMap = new HashMap<>();
            customAttributeMap.put("is_logged_in", String.valueOf(isLoggedIn));
            customAttributeMap.put("call_letters_current", call);
            customAttributeMap.put("view_type", "primary");
            customAttributeMap.put("platform", "android");
            customAttributeMap.put("is_app", String.valueOf(true));
            // Each event gets a fresh random 16-character alphanumeric id.
            customAttributeMap.put("beasley_event_id", RandomStringUtils.randomAlphanumeric(16));
            customAttributeMap.put("information_section", channel);
            customAttributeMap.put("station_location", location);
            customAttributeMap.put("station_formats", genresRemapped);

            MPEvent.Builder builder = new MPEvent.Builder("Pageview_App", MParticle.EventType.Other)
                    .customAttributes(customAttributeMap)
                    .endTime();

            MPEvent event = builder.build();
            MParticle.getInstance().logEvent(event);

            Log.e("MFDEBUG", "MParticleCallbackInjector.logPageView()");
        });
    }

    @Override
    public void logPodcastDownload(boolean isLoggedIn, String call, String podcastName, String location, String genres, String channel) {
        if (MParticle.getInstance() == null) {
            return;
        }
        executorService.execute(() -> {
            String genresRemapped = convertGenresToCommaSeparatedString(genres);

            Map<String, String> customAttributeMap = new HashMap<>();
            customAttributeMap.put("is_logged_in", String.valueOf(isLoggedIn));
            customAttributeMap.put("is_app", String.valueOf(true));
            customAttributeMap.put("platform", "android");
            customAttributeMap.put("call_letters_current", call);
            customAttributeMap.put("podcast_name", podcastName);
            customAttributeMap.put("station_location", location);
            customAttributeMap.put("station_formats", genresRemapped);
            customAttributeMap.put("information_section", channel);
            customAttributeMap.put("beasley_event_id", RandomStringUtils.randomAlphanumeric(16));

            MPEvent.Builder builder = new MPEvent.Builder("Download_Podcast_App", MParticle.EventType.Other)
                    .customAttributes(customAttributeMap);

            MPEvent event = builder.build();
            MParticle.getInstance().logEvent(event);

            Log.e("MFDEBUG", "MParticleCallbackInjector.logPodcastDownload()");
        });
    }

    @Override
    public void logMediaPlayEvent(boolean isLoggedIn, boolean isLiveStream, String contentTitle, long newPosition, long totalDuration, String showName, String callLettersCurrent,
                                  String callLettersStream, String channel, String stationLocation, String stationGenres) {
        if (MParticle.getInstance() == null) {
            return;
        }
        executorService.execute(() -> {
            // prepare event info

            String eventId = RandomStringUtils.randomAlphanumeric(16);
            // A new content id for each play. It is stored in AudioSessionInfo so that resume and
            // end events report the same id.
            String mediaContentId = UUID.randomUUID().toString();
            sessionDuration = 0;
            // Play starts a new timing run, dropping any time added up by an earlier session.
            sessionStartTimestamp = System.currentTimeMillis();
            String genresRemapped = convertGenresToCommaSeparatedString(stationGenres);

            Map<String, String> customAttributeMap = new HashMap<>();
            customAttributeMap.put("platform", "android");
            customAttributeMap.put("is_logged_in", String.valueOf(isLoggedIn));
            customAttributeMap.put("call_letters_current", callLettersCurrent);
            customAttributeMap.put("station_location", stationLocation);
            customAttributeMap.put("station_formats", genresRemapped);
            customAttributeMap.put("is_app", String.valueOf(true));
            customAttributeMap.put("stream_call_letters", callLettersStream);
            customAttributeMap.put("content_type", "Audio");
            customAttributeMap.put("stream_type ", isLiveStream ? "LiveStream" : "OnDemand");
            customAttributeMap.put("content_title", contentTitle);
            customAttributeMap.put("beasley_event_id", eventId);
            customAttributeMap.put("content_id", mediaContentId);
            customAttributeMap.put("pageEventToggle", String.valueOf(true));
            customAttributeMap.put("mediaEventToggle", String.valueOf(true));
            customAttributeMap.put("show_name", showName);

            // The session gets its own copy of the attributes, while the original map goes into
            // the play Options.
            MediaSession.Builder sessionBuilder = MediaSession.builder(MParticle.getInstance())
                    .logMediaEvents(true)
                    .logMPEvents(true)
                    .mediaSessionAttributes(new HashMap<>(customAttributeMap))
                    .title(contentTitle)
                    .mediaContentId(mediaContentId)
                    .streamType(isLiveStream ? "LiveStream" : "OnDemand")
                    .contentType("Audio");

            // Only on-demand content has a known length; live streams are built without a
            // duration.
            if (!isLiveStream) {
                sessionBuilder.duration(totalDuration);
            }

            MediaSession session = sessionBuilder.build();
            // The play is reported at the player's current position newPosition.
            Options options = new Options(newPosition, customAttributeMap);
            session.logPlay(options);

            // Saves what pause, resume and end need, including the session object and event id, in
            // the shared AudioSessionInfo.
            AudioSessionInfo.getInstance().createSession(isLoggedIn, isLiveStream, contentTitle, showName, callLettersCurrent, callLettersStream, channel, stationLocation, genresRemapped,
                    eventId, mediaContentId, totalDuration, session);
            Log.e("MFDEBUG", "MParticleCallbackInjector.logMediaPlayEvent()");
            logAudioSessionInfo("logMediaPlayEvent()");
        });
    }

    @Override
    public void logMediaPauseEvent(long newPosition, long totalDuration) {
        if (MParticle.getInstance() == null) {
            return;
        }
        executorService.execute(() -> {
            AudioSessionInfo audioSessionInfo = AudioSessionInfo.getInstance();
            logAudioSessionInfo("logMediaPauseEvent()");

            // Pause does nothing without a valid stored session. For live, it adds the elapsed
            // time: a start at 10000 and a pause at 25000 add 15000. For on-demand, it takes the
            // total duration.
            if (audioSessionInfo.isValid()) {
                if (audioSessionInfo.isLiveStream()) {
                    sessionDuration += (System.currentTimeMillis() - sessionStartTimestamp);
                } else {
                    sessionDuration = totalDuration;
                }
                // Zeroing the start marks the live clock as stopped. The end task queued next is
                // told this is a pause, so it does not add elapsed time a second time.
                sessionStartTimestamp = 0;

                // end the session as a pause, keeping the session info...
                logMediaSessionEndEvent(sessionDuration, true);
                Log.e("MFDEBUG", "MParticleCallbackInjector.logMediaPauseEvent()");
            }
        });
    }

    @Override
    public void logMediaResumeEvent(long newPosition) {
        if (MParticle.getInstance() == null) {
            return;
        }
        executorService.execute(() -> {
            AudioSessionInfo audioSessionInfo = AudioSessionInfo.getInstance();
            logAudioSessionInfo("logMediaResumeEvent()");

            if (audioSessionInfo.isValid()) {
                // Restarts the live clock. sessionDuration keeps the time added up before the
                // pause.
                sessionStartTimestamp = System.currentTimeMillis();

                Map<String, String> customAttributeMap = new HashMap<>();
                customAttributeMap.put("platform", "android");
                customAttributeMap.put("is_logged_in", String.valueOf(audioSessionInfo.isLoggedIn()));
                customAttributeMap.put("call_letters_current", audioSessionInfo.getCallLettersCurrent());
                customAttributeMap.put("station_location", audioSessionInfo.getStationLocation());
                customAttributeMap.put("station_formats", audioSessionInfo.getStationGenres());
                customAttributeMap.put("is_app", String.valueOf(true));
                customAttributeMap.put("stream_call_letters", audioSessionInfo.getCallLettersStream());
                customAttributeMap.put("content_type", "Audio");
                customAttributeMap.put("stream_type ", audioSessionInfo.isLiveStream() ? "LiveStream" : "OnDemand");
                customAttributeMap.put("content_title", audioSessionInfo.getContentTitle());
                customAttributeMap.put("beasley_event_id", audioSessionInfo.getBeasleyEventId());
                customAttributeMap.put("content_id", audioSessionInfo.getContentId());
                customAttributeMap.put("pageEventToggle", String.valueOf(true));
                customAttributeMap.put("mediaEventToggle", String.valueOf(true));
                customAttributeMap.put("show_name", audioSessionInfo.getShowName());

                MediaSession.Builder sessionBuilder = MediaSession.builder(MParticle.getInstance())
                        .logMediaEvents(true)
                        .logMPEvents(true)
                        .mediaSessionAttributes(new HashMap<>(customAttributeMap))
                        .title(audioSessionInfo.getContentTitle())
                        .mediaContentId(audioSessionInfo.getContentId())
                        .streamType(audioSessionInfo.isLiveStream() ? "LiveStream" : "OnDemand")
                        .contentType("Audio");

                if (!audioSessionInfo.isLiveStream()) {
                    sessionBuilder.duration(audioSessionInfo.getTotalDuration());
                }
                // Clears the paused flag so that a later end reports a real session end instead of
                // only discarding the info.
                audioSessionInfo.setPaused(false);
                MediaSession session = sessionBuilder.build();
                // The resumed play reports the added-up listening time as its position, not the
                // newPosition argument.
                Options options = new Options(sessionDuration, customAttributeMap);
                session.logPlay(options);
                Log.e("MFDEBUG", "MParticleCallbackInjector.logMediaResumeEvent()");
            }
        });
    }

    @Override
    public void logMediaSessionEndEvent(long totalDuration) {
        // A public end call is always a true end: it discards the stored session and resets the
        // added-up time.
        logMediaSessionEndEvent(totalDuration, false);
    }

    /**
     * Called with pause=true by logMediaPauseEvent. That queues a second task, which runs after
     * the pause task because the executor has one thread.
     */
    private void logMediaSessionEndEvent(long totalDuration, boolean pause) {
        if (MParticle.getInstance() == null) {
            return;
        }
        executorService.execute(() -> {
            AudioSessionInfo audioSessionInfo = AudioSessionInfo.getInstance();
            logAudioSessionInfo("logMediaSessionEndEvent():: PAUSE=" + pause);

            if (audioSessionInfo.isValid()) {
                // A session already ended by a pause is not ended again. Its info is simply
                // discarded, and sessionDuration is left as it was.
                if (audioSessionInfo.isPaused()) {
                    // the session was already ended at the last pause, so don't do the "END" - just destroy()...
                    audioSessionInfo.destroy();
                    return;
                }

                // prepare event info

                if (audioSessionInfo.isLiveStream()) {
                    // A pause has already added its time and zeroed the start.
                    if (!pause)
                        sessionDuration += (System.currentTimeMillis() - sessionStartTimestamp);
                } else {
                    // On-demand content reports the given total. For example, a true end after a
                    // live pause at 15000, a resume at 40000 and an end at 50000 reports 15000 +
                    // 10000 = 25000.
                    sessionDuration = totalDuration;
                }

                Map<String, String> customAttributeMap = new HashMap<>();
                customAttributeMap.put("platform", "android");
                customAttributeMap.put("is_logged_in", String.valueOf(audioSessionInfo.isLoggedIn()));
                customAttributeMap.put("call_letters_current", audioSessionInfo.getCallLettersCurrent());
                customAttributeMap.put("station_location", audioSessionInfo.getStationLocation());
                customAttributeMap.put("station_formats", audioSessionInfo.getStationGenres());
                customAttributeMap.put("is_app", String.valueOf(true));
                customAttributeMap.put("stream_call_letters", audioSessionInfo.getCallLettersStream());
                customAttributeMap.put("content_type", "Audio");
                customAttributeMap.put("stream_type ", audioSessionInfo.isLiveStream() ? "LiveStream" : "OnDemand");
                customAttributeMap.put("content_title", audioSessionInfo.getContentTitle());
                // The listening time computed above, in milliseconds, sent as a string.
                customAttributeMap.put("media_time_spent", String.valueOf(sessionDuration));
                customAttributeMap.put("beasley_event_id", RandomStringUtils.randomAlphanumeric(16));
                customAttributeMap.put("content_id", audioSessionInfo.getContentId());
                customAttributeMap.put("pageEventToggle", String.valueOf(true));
                customAttributeMap.put("mediaEventToggle", String.valueOf(true));
                customAttributeMap.put("show_name", audioSessionInfo.getShowName());

                MediaSession.Builder sessionBuilder = MediaSession.builder(MParticle.getInstance())
                        .logMediaEvents(true)
                        .logMPEvents(true)
                        .mediaSessionAttributes(new HashMap<>(customAttributeMap))
                        .title(audioSessionInfo.getContentTitle())
                        .mediaContentId(audioSessionInfo.getContentId())
                        .streamType(audioSessionInfo.isLiveStream() ? "LiveStream" : "OnDemand")
                        .mediaSessionAttributes(Collections.unmodifiableMap(customAttributeMap))
                        .contentType("Audio");

                if (!audioSessionInfo.isLiveStream()) {
                    sessionBuilder.duration(audioSessionInfo.getTotalDuration());
                }

                MediaSession session = sessionBuilder.build();
                Options options = new Options(sessionDuration, customAttributeMap);
                session.logMediaSessionEnd(options);

                // A pause keeps the stored info and marks it paused so that resume can rebuild the
                // session. A true end discards it and resets the time to zero.
                if (pause) {
                    Log.d("MFDEBUG", getClass().getSimpleName() + "::logMediaSessionEndEvent: PAUSE");
                    audioSessionInfo.setPaused(true);
                    // don't destroy the session info because this is a pause, not end of stream
                } else {
                    Log.d("MFDEBUG", getClass().getSimpleName() + "::logMediaSessionEndEvent: END");
                    audioSessionInfo.destroy();
                    sessionDuration = 0;
                }
                Log.e("MFDEBUG", "MParticleCallbackInjector.logMediaSessionEndEvent()");
            }
        });
    }


    /**
     * Creates the instance only once; later calls leave the existing callback in place.
     */
    protected static void initialize() {
        if (mParticleCallback == null) {
            mParticleCallback = new MParticleCallbackInjector();
        }
    }

    /**
     * Logs one fixed event with two constant attributes, through the same null check and executor
     * as the other events.
     */
    public void logTestEvent() {
        if (MParticle.getInstance() == null)
            return;
        executorService.execute(() -> {
            Map<String, String> customAttributeMap = new HashMap<>();
            customAttributeMap.put("WhizTestAttr-01", "This is a test attribute value 001");
            customAttributeMap.put("WhizTestAttr-02", "This is a test attribute value 002");
            MPEvent.Builder builder = new MPEvent.Builder("Whiz-TestEvent", MParticle.EventType.Other)
                    .customAttributes(customAttributeMap);
            MPEvent event = builder.build();
            MParticle.getInstance().logEvent(event);
        });
    }

    @Override
    public void logEvent() {
        logTestEvent();
    }

    @Override
    public void bindWebSdk(WebView webView) {
        // Registers the WebView with the SDK only when an instance exists; otherwise the call does
        // nothing.
        if (MParticle.getInstance() != null) {
            MParticle.getInstance().registerWebView(webView);
        }
    }

    /**
     * takes incoming string of form [\"stringA\", \"stringB\",... \"stringN\"]
     * and converts it to "stringA, stringB,... stringN"
     */
    private String convertGenresToCommaSeparatedString(String genres) {
        // A null input gives an empty string, as does input that does not parse (see the catch
        // below).
        if (genres == null) {
            return "";
        }
        try {
            StringBuilder stringBuilder = new StringBuilder();
            // The input must be a JSON array. For example, ["Rock","Pop"] gives "Rock, Pop", and
            // [] gives "".
            JSONArray jsonArray = new JSONArray(genres);
            int numElements = jsonArray.length();
            for (int i = 0; i < numElements; ++i) {
                stringBuilder.append(jsonArray.getString(i));
                // The separator goes between elements only, never after the last one.
                if (i < numElements - 1) {
                    stringBuilder.append(", ");
                }
            }
            return stringBuilder.toString();
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
            // Malformed JSON is printed and yields "", so the event is still logged with an empty
            // formats value.
            return "";
        }
    }

    private void logAudioSessionInfo(String note) {
        // Logs the stored content title, or a marker when no valid session is stored.
        if (AudioSessionInfo.getInstance().isValid()) {
            Log.e("MFDEBUG", note + "::logAudioSessionInfo():: " + AudioSessionInfo.getInstance().getContentTitle());
        } else {
            Log.e("MFDEBUG", note + "::logAudioSessionInfo()::INVALID AudioSessionInfo object");
        }
    }
}

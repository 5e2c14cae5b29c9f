// Stand-in for mParticle's media module (com.mparticle:android-media, not served): not the real SDK.
// Each media event is handed on to the real MParticle.logEvent as an MPEvent.
package com.mparticle.media;

import com.mparticle.MPEvent;
import com.mparticle.MParticle;
import com.mparticle.media.events.Options;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MediaSession {
    public static final String EVENT_PLAY = "Play";
    public static final String EVENT_SESSION_END = "Media Session End";

    private final MParticle mParticle;
    private final boolean logMediaEvents;
    private final boolean logMPEvents;
    private final Map<String, String> sessionAttributes;
    private final String title;
    private final String mediaContentId;
    private final String streamType;
    private final String contentType;
    private final Long duration;
    private final String mediaSessionId = UUID.randomUUID().toString();
    private long currentPlayheadPosition = 0;

    private MediaSession(Builder b) {
        mParticle = b.mParticle;
        logMediaEvents = b.logMediaEvents;
        logMPEvents = b.logMPEvents;
        sessionAttributes = b.sessionAttributes;
        title = b.title;
        mediaContentId = b.mediaContentId;
        streamType = b.streamType;
        contentType = b.contentType;
        duration = b.duration;
    }

    public static Builder builder(MParticle mParticle) {
        return new Builder(mParticle);
    }

    public void logPlay(Options options) {
        logMediaEvent(EVENT_PLAY, options);
    }

    public void logMediaSessionEnd(Options options) {
        logMediaEvent(EVENT_SESSION_END, options);
    }

    private void logMediaEvent(String name, Options options) {
        if (options != null && options.getCurrentPlayheadPosition() != null)
            currentPlayheadPosition = options.getCurrentPlayheadPosition();
        // Either flag here leads to the same MPEvent of type Other. In the mParticle media SDK,
        // logMediaEvents logs a dedicated media event, and logMPEvents adds a separate MPEvent.
        if ((!logMediaEvents && !logMPEvents) || mParticle == null)
            return;
        Map<String, String> attributes = new HashMap<>(sessionAttributes);
        if (options != null)
            attributes.putAll(options.getCustomAttributes());
        attributes.put("media_session_id", mediaSessionId);
        attributes.put("media_content_id", String.valueOf(mediaContentId));
        attributes.put("media_content_title", String.valueOf(title));
        attributes.put("stream_type", String.valueOf(streamType));
        attributes.put("content_type", String.valueOf(contentType));
        attributes.put("playhead_position", String.valueOf(currentPlayheadPosition));
        if (duration != null)
            attributes.put("content_duration", String.valueOf(duration));
        mParticle.logEvent(new MPEvent.Builder(name, MParticle.EventType.Other).customAttributes(attributes).build());
    }

    public static class Builder {
        private final MParticle mParticle;
        private boolean logMediaEvents = true;
        private boolean logMPEvents = false;
        private Map<String, String> sessionAttributes = new HashMap<>();
        private String title;
        private String mediaContentId;
        private String streamType;
        private String contentType;
        private Long duration;

        Builder(MParticle mParticle) {
            this.mParticle = mParticle;
        }

        public Builder logMediaEvents(boolean log) {
            logMediaEvents = log;
            return this;
        }

        public Builder logMPEvents(boolean log) {
            logMPEvents = log;
            return this;
        }

        public Builder mediaSessionAttributes(Map<String, String> attributes) {
            sessionAttributes = attributes == null ? new HashMap<>() : new HashMap<>(attributes);
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder mediaContentId(String mediaContentId) {
            this.mediaContentId = mediaContentId;
            return this;
        }

        public Builder streamType(String streamType) {
            this.streamType = streamType;
            return this;
        }

        public Builder contentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder duration(long duration) {
            this.duration = duration;
            return this;
        }

        public MediaSession build() {
            return new MediaSession(this);
        }
    }
}

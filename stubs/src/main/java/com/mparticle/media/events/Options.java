// Stand-in for mParticle's media module (com.mparticle:android-media, not served): not the real SDK.
package com.mparticle.media.events;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-event options: the playhead position and the event's custom attributes.
 */
public class Options {
    private final Long currentPlayheadPosition;
    private final Map<String, String> customAttributes;

    public Options(Long currentPlayheadPosition, Map<String, String> customAttributes) {
        this.currentPlayheadPosition = currentPlayheadPosition;
        this.customAttributes = customAttributes == null ? new HashMap<>() : new HashMap<>(customAttributes);
    }

    public Long getCurrentPlayheadPosition() {
        return currentPlayheadPosition;
    }

    public Map<String, String> getCustomAttributes() {
        return customAttributes;
    }
}

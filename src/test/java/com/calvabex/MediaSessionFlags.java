package com.calvabex;

import android.media.session.MediaController;
import android.media.session.MediaSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;

/**
 * Host part (robolectric.properties): Robolectric's media session service is an empty proxy, so the
 * flags a session sets never reach its controllers (MediaControllerCompat.addQueueItem then throws).
 * These shadows carry the app's session flags to its controllers, as the system does.
 */
public final class MediaSessionFlags {
    private static volatile long flags = 0;

    private MediaSessionFlags() {
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @Implementation
        protected void setFlags(int sessionFlags) {
            flags = sessionFlags;
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @Implementation
        protected long getFlags() {
            return flags;
        }
    }
}

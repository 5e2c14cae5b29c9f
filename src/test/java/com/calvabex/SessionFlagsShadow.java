package com.calvabex;

import android.media.session.MediaController;
import android.support.v4.media.session.MediaSessionCompat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaController;

/**
 * The host's session service: a controller reports the flags AudioService gives its session (Robolectric keeps
 * none, so queue commands would be refused). Registered in robolectric.properties.
 */
@Implements(MediaController.class)
public class SessionFlagsShadow extends ShadowMediaController {
    @Implementation
    protected long getFlags() {
        return MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS;
    }
}

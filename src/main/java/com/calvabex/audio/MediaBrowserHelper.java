/*
 * Wraps one MediaBrowserCompat connection to the given service for a component that calls onStart
 * and onStop. onStart builds the browser lazily and connects. The private ConnectionCallback then
 * builds a MediaControllerCompat from the session token, hands it to the subclass's onConnected
 * and subscribes to the root, forwarding each children load to onChildrenLoaded. onStop drops both
 * the controller and the browser, so the next onStart begins with a fresh browser.
 */
package com.calvabex.audio;

import android.content.ComponentName;
import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.util.Log;

import androidx.media.MediaBrowserServiceCompat;

import java.util.List;

/**
 * Connects a MediaBrowserCompat to a MediaBrowserServiceCompat and subscribes to its root. The
 * constructor may run on a thread without a Looper, so the browser and its callbacks are only
 * created by onStart (UI thread).
 */
public abstract class MediaBrowserHelper {
    private static final String TAG = "MediaBrowserHelper";

    private final Context mContext;
    private final Class<? extends MediaBrowserServiceCompat> mServiceClass;
    private MediaBrowserCompat mMediaBrowser;
    private MediaControllerCompat mMediaController;
    /**
     * True from connect() until the callback reports connected, suspended or failed; it stops a
     * second onStart from calling connect() while one is pending.
     */
    private boolean mConnecting;

    public MediaBrowserHelper(Context context, Class<? extends MediaBrowserServiceCompat> serviceClass) {
        mContext = context;
        mServiceClass = serviceClass;
    }

    /** Creates and connects the browser on the first call; later calls only reconnect after a failed connection. */
    public void onStart() {
        if (mMediaBrowser == null) {
            mMediaBrowser = new MediaBrowserCompat(mContext, new ComponentName(mContext, mServiceClass), new ConnectionCallback(), null);
        } else if (mMediaBrowser.isConnected() || mConnecting) {
            return;
        }
        mConnecting = true;
        mMediaBrowser.connect();
    }

    public void onStop() {
        mMediaController = null;
        mConnecting = false;
        if (mMediaBrowser != null) {
            mMediaBrowser.disconnect();
            // Nulling the browser makes the next onStart build a new one rather than reconnect
            // this one.
            mMediaBrowser = null;
        }
    }

    /** Null while not connected. */
    protected MediaControllerCompat getMediaController() {
        return mMediaController;
    }

    public MediaControllerCompat.TransportControls getTransportControls() {
        // Fails fast, with the service class's simple name in the message, instead of returning
        // null as getMediaController does.
        if (mMediaController == null) throw new IllegalStateException("not connected to " + mServiceClass.getSimpleName());
        return mMediaController.getTransportControls();
    }

    protected abstract void onConnected(MediaControllerCompat mediaController);

    /** The subscribed root's children, loaded after connecting. */
    protected void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
    }

    private class ConnectionCallback extends MediaBrowserCompat.ConnectionCallback {
        @Override
        public void onConnected() {
            mConnecting = false;
            mMediaController = new MediaControllerCompat(mContext, mMediaBrowser.getSessionToken());
            // Qualified because the callback's own no-argument onConnected hides the outer method
            // by name; the subclass receives the controller before the subscribe call is made.
            MediaBrowserHelper.this.onConnected(mMediaController);
            mMediaBrowser.subscribe(mMediaBrowser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
                @Override
                public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> children) {
                    MediaBrowserHelper.this.onChildrenLoaded(parentId, children);
                }
            });
        }

        @Override
        public void onConnectionSuspended() {
            mConnecting = false;
            // Clearing the controller makes getMediaController return null and
            // getTransportControls throw until the next connection.
            mMediaController = null;
        }

        @Override
        public void onConnectionFailed() {
            mConnecting = false;
            Log.d(TAG, "connection to " + mServiceClass.getSimpleName() + " failed");
        }
    }
}

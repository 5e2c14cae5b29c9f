package com.calvabex.presenter;

import android.view.View;

/**
 * Implemented by the activity hosting a video player: hides its header (and, in landscape, the
 * status bar) for a full-screen player and shows them again.
 */
public interface FullPageStateChangeListener {
    void enterFullScreen(View v);

    /** Returns the view given to enterFullScreen. */
    View exitFullScreen();
}

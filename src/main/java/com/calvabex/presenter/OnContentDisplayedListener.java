package com.calvabex.presenter;

/** Told by a section fragment once its content was shown (or failed to load). */
public interface OnContentDisplayedListener {
    void onSectionContentDisplayed(boolean success);
}

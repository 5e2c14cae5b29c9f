/*
 * Builds a plain-text send chooser for one piece of content and starts it. The setters chain, and
 * null values are stored as empty text. share logs an analytics event and then starts the chooser
 * from buildIntent; it does nothing when both the title and the URL are empty.
 */
package com.calvabex.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.calvabex.analytics.Analytics;

/**
 * Builds and starts a send chooser carrying the content's title and share URL.
 */
public class SharingHelper {
    private final Activity activity;
    /**
     * Empty defaults mean the intent extras are never null.
     */
    private String title = "";
    private String contentUrl = "";
    private String sectionName = "";
    private String contentType = "Photo";

    public SharingHelper(Activity activity) {
        this.activity = activity;
    }

    public SharingHelper setTitle(String title) {
        this.title = title == null ? "" : title;
        return this;
    }

    public SharingHelper setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl == null ? "" : contentUrl;
        return this;
    }

    public SharingHelper setSectionName(String sectionName) {
        this.sectionName = sectionName == null ? "" : sectionName;
        return this;
    }

    public SharingHelper setContentType(String contentType) {
        // Empty or null values keep the previous type, which is "Photo" at first.
        if (!TextUtils.isEmpty(contentType))
            this.contentType = contentType;
        return this;
    }

    public Intent buildIntent() {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        // For title "Storm" and URL u the text is "Storm\nu"; without a URL it is only the title,
        // and without a title only the URL.
        String text = TextUtils.isEmpty(contentUrl) ? title
                : (TextUtils.isEmpty(title) ? contentUrl : title + "\n" + contentUrl);
        send.putExtra(Intent.EXTRA_TEXT, text);
        return Intent.createChooser(send, "Share " + contentType);
    }

    public void share() {
        // Nothing to share, so no event is logged and no chooser opens.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(contentUrl))
            return;
        // For section "News" and title "Storm" the event label is "News - Storm"; without a
        // section it is the title alone.
        Analytics.logEvent("Share", contentType, TextUtils.isEmpty(sectionName) ? title : sectionName + " - " + title);
        activity.startActivity(buildIntent());
    }
}

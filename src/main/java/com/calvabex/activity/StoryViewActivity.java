/*
 * Displays one story and, when it was opened from a notification, shows the section front on
 * finish. onCreate picks the story source from the extras: an index into SectionContentModel's
 * content list, a serialized item, or URLs. URLs are resolved by loadPushStory on a worker thread,
 * which hands the result to onPushStoryLoaded on the UI thread. showStory is the single place that
 * fills the views, stores the story for share() and logs the page view; a null story there shows a
 * toast and closes the screen. finish() and onPushStoryLoaded share the fromPush flag, and
 * onPushStoryLoaded clears it when it hands over to the web page.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.text.HtmlCompat;

import com.bumptech.glide.Glide;
import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.model.SectionContentModel;
import com.calvabex.network.NetworkHelper;
import com.calvabex.pushnotification.PushMessageHandler;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SharingHelper;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * One story: title, author, date, HTML body and image, with a share button. Opened from a story
 * row (section + index into the current content list) or from a push: a feature story
 * (SECTION / whizStoryXmlUrl / StoryFromPush) or an external story (SECTION-ID / STORY-URL).
 */
public class StoryViewActivity extends MFFragmentActivity {
    public static final String EXTRA_SECTION = "SECTION";
    public static final String EXTRA_INDEX = "INDEX";

    /**
     * May be null; the label view then shows "" and analytics and sharing fall back. In the push
     * path this field is assigned on the loader thread.
     */
    private SectionHandler.NewsSection section;
    /**
     * Only showStory sets this, so share() does nothing while it is null, for example while a push
     * story is still loading.
     */
    private ContentTable.ContentItem story;
    /**
     * Set from the "PushNotification" extra. When true, finish() opens the section front before
     * closing.
     */
    private boolean fromPush;

    /**
     * Builds a section that stands for a single pushed story: the fixed push-story id, the
     * localized push label, and the story XML URL as its feed URL.
     * NetworkHelper.getSingleStoryPushContent then receives this section.
     */
    public static SectionHandler.NewsSection createSingleStoryPushSection(Context context, String url) {
        SectionHandler.NewsSection pushSection = new SectionHandler.NewsSection();
        pushSection.mSectionId = SectionHandler.NewsSection.PUSH_STORY_SECTION_ID;
        pushSection.mSectionType = 2;
        pushSection.mLabel = context.getString(R.string.story_push_section);
        pushSection.mUrl = url;
        return pushSection;
    }

    /**
     * Opens a story by its position in the content list SectionContentModel currently holds, so
     * the caller must set that list first.
     */
    public static void launchActivityForResult(Activity activity, SectionHandler.NewsSection section, int index, int requestCode) {
        Intent intent = new Intent(activity, StoryViewActivity.class);
        intent.putExtra(EXTRA_SECTION, section);
        intent.putExtra(EXTRA_INDEX, index);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPortraitOnlyOnPhone();
        setContentView(R.layout.activity_story_view);
        findViewById(R.id.storyClose).setOnClickListener(v -> finish());
        findViewById(R.id.storyShare).setOnClickListener(v -> share());

        Intent intent = getIntent();
        fromPush = intent.getBooleanExtra("PushNotification", false);
        if (fromPush)
            PushMessageHandler.logPushOpenedEvent(this, intent);
        section = (SectionHandler.NewsSection) intent.getSerializableExtra(EXTRA_SECTION);

        // The index branch takes priority over the push extras. An index outside the list, or no
        // list at all, gives null, and showStory then shows a toast and finishes.
        if (intent.hasExtra(EXTRA_INDEX)) {
            List<ContentTable.ContentItem> list = SectionContentModel.getInstance().getContentList();
            int index = intent.getIntExtra(EXTRA_INDEX, -1);
            showStory(list != null && index >= 0 && index < list.size() ? list.get(index) : null);
        } else if (intent.getSerializableExtra("StoryFromPush") != null) {
            showStory((ContentTable.ContentItem) intent.getSerializableExtra("StoryFromPush"));
        } else {
            loadPushStory(intent.getStringExtra("whizStoryXmlUrl"), intent.getStringExtra("STORY-URL"),
                    intent.getIntExtra("SECTION-ID", 0));
        }
    }

    /**
     * Resolves a push story off the UI thread. A feature story (storyXmlUrl) is fetched through a
     * push-only section, and it wins when both URLs are given. Otherwise the external story is
     * looked up by URL in the stored content of sectionId. Any exception is caught and leaves the
     * item null, so onPushStoryLoaded always runs.
     */
    private void loadPushStory(String storyXmlUrl, String storyUrl, int sectionId) {
        findViewById(R.id.storyProgress).setVisibility(View.VISIBLE);
        Context appContext = getApplicationContext();
        new Thread(() -> {
            ContentTable.ContentItem item = null;
            try {
                if (!TextUtils.isEmpty(storyXmlUrl)) {
                    // An incoming SECTION extra is kept; a push section is built only when it is
                    // absent.
                    if (section == null)
                        section = createSingleStoryPushSection(appContext, storyXmlUrl);
                    item = NetworkHelper.getSingleStoryPushContent(appContext, section);
                } else if (!TextUtils.isEmpty(storyUrl)) {
                    // The push handler stored the section's content before showing the notification;
                    // a section not stored yet (the breaking-news feed) is loaded first.
                    item = ContentTable.getInstance().findStoryContentByUrl(storyUrl, sectionId);
                    if (section == null)
                        section = SectionHandler.getSection(sectionId);
                    // The second lookup happens only after the section's contents were downloaded
                    // without a null result, and reads the table again.
                    if (item == null && NetworkHelper.getSectionContents(appContext, section, false) != null)
                        item = ContentTable.getInstance().findStoryContentByUrl(storyUrl, sectionId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            final ContentTable.ContentItem found = item;
            // The item is copied into a final local because the lambda can only capture
            // effectively final values. View work must run on the main thread.
            runOnUiThread(() -> onPushStoryLoaded(found, storyUrl));
        }, "StoryViewLoader").start();
    }

    /** url: the external story's web address (null for a feature story). */
    private void onPushStoryLoaded(ContentTable.ContentItem item, String url) {
        // The loader can finish after the screen was closed, and views must not be touched on a
        // finishing or destroyed activity.
        if (isFinishing() || isDestroyed())
            return;
        findViewById(R.id.storyProgress).setVisibility(View.GONE);
        if (item == null && !TextUtils.isEmpty(url)) {
            // The story could not be found as content: the web page shows it instead, and the web
            // page opens the section front when it closes (a push only).
            Intent web = new Intent(this, WebkitActivity.class);
            web.putExtra("WebKitUrl", url);
            web.putExtra("PushNotification", fromPush);
            web.putExtra("PushTitle", getIntent().getStringExtra("PushTitle"));
            startActivity(web);
            // The flag is cleared before finish() so this activity does not open the section front
            // as well; the web page receives the PushNotification extra in its place.
            fromPush = false;
            finish();
            return;
        }
        // A feature story that failed to load (item null, no URL) ends in showStory's toast and
        // finish.
        showStory(item);
    }

    private void showStory(ContentTable.ContentItem item) {
        if (item == null) {
            Toast.makeText(this, R.string.story_not_available, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        story = item;
        String title = item.getTitle() == null ? "" : item.getTitle();
        setTitle(title);
        ((TextView) findViewById(R.id.storySection)).setText(section != null && section.mLabel != null ? section.mLabel : "");
        ((TextView) findViewById(R.id.storyTitle)).setText(HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY));
        setOptionalText(R.id.storyAuthor, item.getAuthor());
        setOptionalText(R.id.storyDate, formatDate(item.getPubDate()));

        TextView body = findViewById(R.id.storyBody);
        String html = item.getDescription();
        body.setText(TextUtils.isEmpty(html) ? "" : HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY));
        // Makes links in the parsed HTML body clickable.
        body.setMovementMethod(LinkMovementMethod.getInstance());

        ImageView image = findViewById(R.id.storyImage);
        // The full image URL is preferred and the icon path is the fallback. With neither, the
        // image view is hidden.
        String imageUrl = TextUtils.isEmpty(item.getImageUrl()) ? item.getIconPath() : item.getImageUrl();
        if (TextUtils.isEmpty(imageUrl)) {
            image.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.VISIBLE);
            Glide.with(this).load(imageUrl).into(image);
        }
        // The share button appears only once a story is bound, which matches share()'s null check.
        findViewById(R.id.storyShare).setVisibility(View.VISIBLE);

        AnalyticsManager.logPageView(this, title, item.getUri(), section != null ? section.mLabel : title, item.getAuthor());
    }

    /**
     * Hides the view when the text is null or empty, so a missing author or date leaves no gap.
     */
    private void setOptionalText(int viewId, String text) {
        TextView view = findViewById(viewId);
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /** The publication time (epoch ms); "" when unknown. */
    static String formatDate(long millis) {
        if (millis <= 0)
            return "";
        // Uses a medium date and a short time in the device's default locale and time zone.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(millis));
    }

    private void share() {
        if (story == null)
            return;
        // Uses the dedicated share URL when present, and the story's URI otherwise.
        String url = TextUtils.isEmpty(story.getShareUrl()) ? story.getUri() : story.getShareUrl();
        new SharingHelper(this).setTitle(story.getTitle())
                .setContentUrl(url)
                .setSectionName(section != null ? section.mLabel : "")
                .setContentType("Story")
                .share();
    }

    @Override
    public void finish() {
        // Every close path passes through here: the close button, a missing story, or a loaded
        // story. A push-opened story therefore leads to the section front unless onPushStoryLoaded
        // cleared the flag first.
        if (fromPush)
            UIUtils.launchSectionFront(this);
        super.finish();
    }
}

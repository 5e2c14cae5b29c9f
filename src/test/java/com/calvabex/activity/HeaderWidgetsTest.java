/*
 * Checks the section front's header after a full start: weather, alert bars, alert table, news
 * ticker, the iSay form and the cast button. Every value asserted comes from the publisher stub
 * behind AppRun, and the server's request log confirms fetches and posts. Taps go through tap,
 * which returns only the activity that tap itself started; the started activities are then
 * launched with AppRun.launch where their content matters.
 */
package com.calvabex.activity;

import static com.calvabex.AppRun.BASE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvabex.AppRun;
import com.calvabex.AppSteps;
import com.calvabex.alertbar.AlertBar;
import com.calvabex.alertbar.BreakingNewsAlertBar;
import com.calvabex.alerttable.AlertTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import stubserver.PublisherServer;

/** The section front's header widgets, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class HeaderWidgetsTest {
    /** Taps the view and returns the activity it starts. */
    private static Intent tap(SectionFrontActivity sfa, View v) {
        while (shadowOf(sfa).getNextStartedActivity() != null) ;
        // The loop above empties the started-activity queue, so the intent read next is the one
        // this click started, or null.
        v.performClick();
        return shadowOf(sfa).getNextStartedActivity();
    }

    @Test
    public void weatherShowsAndOpensItsPage() throws Exception {
        SectionFrontActivity sfa = AppRun.start();
        // The temperature and condition strings come from the stub's weather feed.
        assertEquals("68°F", ((TextView) sfa.findViewById(R.id.weatherTemp)).getText().toString());
        assertEquals("Partly Cloudy", ((TextView) sfa.findViewById(R.id.weatherCondition)).getText().toString());
        assertEquals(View.VISIBLE, sfa.findViewById(R.id.weatherIcon).getVisibility());
        // The weather page opens in WebkitActivity with its URL and title in extras.
        Intent page = tap(sfa, sfa.findViewById(R.id.weatherLayout));
        assertEquals(WebkitActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(BASE + "/web/weather.html", page.getStringExtra("WebKitUrl"));
        assertEquals("Weather", page.getStringExtra("Title"));
    }

    @Test
    public void alertBarsAndTableOpenAndStayClosed() throws Exception {
        SectionFrontActivity sfa = AppRun.start();
        View news = sfa.findViewById(R.id.breakingNewsLayout), tv = sfa.findViewById(R.id.liveTVLayout),
                table = sfa.findViewById(R.id.alertTableListLayout);
        assertTrue(news.isShown() && tv.isShown() && table.isShown());
        // The breaking-news bar shows the very section object found by its type.
        assertSame(BreakingNewsAlertBar.getSection(), SectionHandler.findSectionByType(SectionHandler.NewsSection.BREAKING_NEWS_SECTION_ID));
        Intent story = tap(sfa, sfa.findViewById(R.id.newsAlertText));
        assertEquals(StoryViewActivity.class.getName(), story.getComponent().getClassName());
        assertEquals(BASE + "/stories/401.html", story.getStringExtra("STORY-URL"));
        assertEquals(SectionHandler.NewsSection.BREAKING_NEWS_SECTION_ID, story.getIntExtra("SECTION-ID", 0));
        // The story view is launched before the breaking-news feed is stored, so it must fetch the
        // story itself; hence the wait.
        StoryViewActivity storyView = AppRun.launch(StoryViewActivity.class, story).get(); // its feed not stored yet
        assertTrue(AppRun.waitUntil(() -> AppRun.text(storyView, R.id.storyBody).startsWith("Police closed Highway 9"), 5000));
        assertEquals("Highway 9 closed after crash", AppRun.text(storyView, R.id.storyTitle));
        Intent video = tap(sfa, sfa.findViewById(R.id.tvAlertText));
        assertEquals(BASE + "/video/council_live.m3u8", video.getStringExtra(VideoPlayerActivity.VIDEO_URL));
        // Child 1 of the table's rows is the entry that opens the web story.
        Intent web = tap(sfa, ((ViewGroup) sfa.findViewById(R.id.alertTableRows)).getChildAt(1));
        assertEquals(BASE + "/stories/402.html", web.getStringExtra("WebKitUrl"));

        // Closing all three first; the fresh data below must not bring them back.
        sfa.findViewById(R.id.closeNewsAlertBar).performClick();
        sfa.findViewById(R.id.closeTVAlertBar).performClick();
        sfa.findViewById(R.id.closeAlertTable).performClick();
        PublisherServer server = AppRun.server();
        // Counts requests made so far, so only those from the updates below are examined.
        int asked = server.requests().size();
        AlertBar.update();
        AlertTable.update();
        // Two new requests for the alerts feed, one from AlertBar.update and one from
        // AlertTable.update.
        assertTrue(AppRun.waitUntil(() -> server.requests().subList(asked, server.requests().size())
                .stream().filter("GET /alerts.json"::equals).count() == 2, 5000));
        // Idles so the responses are applied before checking that the closed widgets stayed
        // hidden.
        AppRun.idle(500);
        assertFalse(news.isShown() || tv.isShown() || table.isShown());
    }

    @Test
    public void tickerScrollsItemsAboveTheMiniPlayer() throws Exception {
        SectionFrontActivity sfa = AppRun.start();
        TextView ticker = sfa.findViewById(R.id.tickerText);
        String first = ticker.getText().toString();
        assertFalse(first.isEmpty());
        // Nine seconds of main-looper time is enough for the ticker to move on to another item.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertNotEquals(first, ticker.getText().toString());
        Intent web = tap(sfa, ticker);
        assertEquals(ticker.getText().toString(), web.getStringExtra("Title"));
        // The tapped item opens its story page in the web view, titled with the ticker's current
        // text.
        assertTrue(web.getStringExtra("WebKitUrl").startsWith(BASE + "/stories/10"));

        // Creating the mini audio player pushes the list's bottom margin up by the player's height
        // plus 30 dp scaled to pixels.
        sfa.createAudioPlayerUI();
        AppRun.idle(300);
        assertEquals(sfa.getResources().getDimensionPixelOffset(R.dimen.miniAudioPlayerHeight) + Utils.scalePixels(sfa, 30),
                ((RelativeLayout.LayoutParams) sfa.findViewById(R.id.sfListFragmentContainer).getLayoutParams()).bottomMargin);
    }

    @Test
    public void iSayButtonOpensTheFormThatPosts() throws Exception {
        SectionFrontActivity sfa = AppRun.start();
        TextView button = sfa.findViewById(R.id.btnSubmit);
        assertEquals("iSay", button.getText().toString());
        button.performClick();
        AppRun.idle(500);
        View form = sfa.getSupportFragmentManager().findFragmentByTag("ISayFragment").requireView();
        form.findViewById(R.id.isaySubmit).performClick();
        // Submitting an empty form posts nothing and shows the missing-fields toast.
        assertEquals(sfa.getString(R.string.isay_missing_fields), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.isayName)).setText("Ann");
        ((EditText) form.findViewById(R.id.isayMessage)).setText("Fix the road");
        form.findViewById(R.id.isaySubmit).performClick();
        // The form removes itself once the post succeeds.
        assertTrue(AppRun.waitUntil(() -> sfa.getSupportFragmentManager().findFragmentByTag("ISayFragment") == null, 5000));
        assertEquals(sfa.getString(R.string.isay_sent), ShadowToast.getTextOfLatestToast());
        // The posted body carries the current section's id, the entered name and message, and an
        // empty email.
        assertTrue(AppRun.server().requests().contains(
                "POST /isay/submit {\"section_id\":11,\"name\":\"Ann\",\"email\":\"\",\"message\":\"Fix the road\"}"));
    }

    @Test
    public void castButtonFollowsTheConfig() throws Exception {
        SectionFrontActivity sfa = AppRun.start();
        // With no cast id in the app config, the cast button is hidden.
        assertEquals(View.GONE, sfa.findViewById(R.id.media_route_button).getVisibility());
        AppSteps.setConfig("chromecast_app_id", "CC1AD845");
        // The config is read when the activity is created, so a new section front is needed to see
        // the change.
        SectionFrontActivity cast = AppRun.launch(SectionFrontActivity.class, new Intent(sfa, SectionFrontActivity.class)).get();
        assertEquals(View.VISIBLE, cast.findViewById(R.id.media_route_button).getVisibility());
    }
}

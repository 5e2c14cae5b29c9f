/*
 * Starts the app through the splash screen and checks the section front's list, title and feed
 * request, then the offline paths: a toast when nothing is stored and the stored stories after one
 * online start. Connectivity is switched through the shadow ConnectivityManager before each
 * launch.
 */
package com.calvabex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.AppRun;
import com.calvabex.mflib_common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    /**
     * A story from the stub's top stories feed, used to tell when the list has loaded.
     */
    private static final String STORY = "City council approves new riverside park";

    @Test
    public void startOpensTheSectionFrontWithTheDefaultSectionsStories() throws Exception {
        SectionFrontActivity sfa = AppRun.start();
        ListView list = sfa.findViewById(R.id.sfListView);
        assertTrue(AppRun.waitUntil(() -> AppRun.visibleText(sfa).contains(STORY), 10000));
        // At least five rows, whether headers or stories.
        assertTrue(list.getAdapter().getCount() >= 5);
        assertEquals("Top Stories", ((TextView) sfa.findViewById(R.id.sectionName)).getText().toString());
        assertTrue(AppRun.server().requests().stream().anyMatch(r -> r.startsWith("GET /content/top_stories.json")));
    }

    @Test
    public void offlineShowsTheStoredStoriesAndWithNothingStoredTheToast() throws Exception {
        setOnline(false);
        SectionFrontActivity empty = launchFromSplash();
        // Offline with no stored content, the splash's handoff leaves an empty list and this
        // toast.
        assertEquals("Something went wrong. Cannot load news. Please try again later", ShadowToast.getTextOfLatestToast());
        empty.finish();

        setOnline(true);
        // One online start stores the feed, which the next offline launch then shows.
        AppRun.start().finish();
        setOnline(false);
        SectionFrontActivity cached = launchFromSplash();
        assertTrue(AppRun.waitUntil(() -> AppRun.visibleText(cached).contains(STORY), 10000));
    }

    private static SectionFrontActivity launchFromSplash() throws Exception {
        // Makes sure the stub server is running before the splash asks for data.
        AppRun.server();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Robolectric only records the splash's start request, so the section front is launched
        // from the recorded intent.
        SectionFrontActivity sfa = AppRun.launch(SectionFrontActivity.class, AppRun.waitForStarted(SectionFrontActivity.class)).get();
        AppRun.idle(1500);
        return sfa;
    }

    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi network that is connected and available when online, disconnected and
        // unavailable otherwise.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, online));
    }
}

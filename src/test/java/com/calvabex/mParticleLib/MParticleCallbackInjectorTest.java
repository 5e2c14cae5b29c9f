/*
 * Starts mParticle from config keys and records the events it reports, to check the page view and
 * media session attributes the app's callback sends. A listener collects each reported MPEvent
 * once. Helpers pick events by name and wait for them, because reports arrive on mParticle's own
 * thread. The media part plays, pauses, resumes, pauses and ends a live stream, then checks the
 * count of session ends, the ids kept across the resume and the time spent adding up. After each
 * test, the mParticle instance and the callback singleton are cleared.
 */
package com.calvabex.mParticleLib;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.calvabex.AppRun;
import com.calvabex.AppSteps;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.analytics.LibMParticleCallback;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.utils.*;
import com.mparticle.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MParticleCallbackInjectorTest {
    /**
     * A copy-on-write list is used because mParticle's thread adds to it while the test thread
     * reads it.
     */
    private final List<MPEvent> events = new CopyOnWriteArrayList<>();
    /** Held here: mParticle keeps its listeners only weakly. */
    private final SdkListener listener = new SdkListener() {
        @Override
        public void onApiCalled(String api, List<Object> objects, boolean external) {
            // Since each call is reported twice, an event is added only if this exact object is
            // not already in the list.
            for (Object o : objects) if (o instanceof MPEvent && events.stream().noneMatch(e -> e == o)) events.add((MPEvent) o);
        }
    };

    /**
     * Returns the custom attributes of every recorded event with this name, in the order they were
     * reported.
     */
    private List<Map<String, String>> named(String name) {
        List<Map<String, String>> out = new ArrayList<>();
        for (MPEvent e : events) if (e.getEventName().equals(name)) out.add(e.getCustomAttributes());
        return out;
    }

    private void await(String name, int count) {
        assertTrue(AppRun.waitUntil(() -> named(name).size() >= count, 15000)); // mParticle reports calls on its own thread
    }

    @After
    public void stopMParticle() {
        MParticle.setInstance(null);
        ReflectionHelpers.setStaticField(LibMParticleCallback.class, "mParticleCallback", null);
    }

    @Test
    public void startedFromConfigLogsPageViewsAndMediaSessions() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SectionFrontActivity a = AppRun.start();
        // A config with mParticle credentials, started as MFApp does once the config is loaded.
        AppSteps.setConfig("mparticle_key", "key");
        AppSteps.setConfig("mparticle_secret", "secret");
        // Run after the keys are set, since the start reads them from the config.
        MFApp.getInstance().startMParticle();
        // mParticle reports its API calls to listeners in debuggable apps (each call twice).
        ctx.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        MParticle.addListener(ctx, listener);
        LibMParticleCallback cb = LibMParticleCallback.getInstance();

        SectionSelectorFragment.loadSection(SectionHandler.getSection(4), a);
        await("Pageview_App", 1);
        // Loading section 4 reports a page view named by its section and carries the station
        // formats joined by a comma.
        assertEquals("News", named("Pageview_App").get(0).get("information_section"));
        assertEquals("News, Talk", named("Pageview_App").get(0).get("station_formats"));
        // The analytics manager also logs the section it was given.
        assertTrue(ShadowLog.getLogsForTag("AnalyticsManager").stream().anyMatch(l -> l.msg.equals("setSections News")));

        // Live stream: play, 150 ms, pause, resume, 150 ms, pause, end.
        cb.logMediaPlayEvent(false, true, "Live", 0, 0, "Morning", "KCVX", "KCVX", "Listen Live", "90210", "[\"News\",\"Talk\"]");
        await("Play", 1);
        Thread.sleep(150);
        cb.logMediaPauseEvent(0, 0);
        await("Media Session End", 1);
        cb.logMediaResumeEvent(0);
        await("Play", 2);
        Thread.sleep(150);
        cb.logMediaPauseEvent(0, 0);
        await("Media Session End", 2);
        // This end comes after a pause, so it must not add a third session end.
        cb.logMediaSessionEndEvent(0);
        AppRun.idle(500);
        // The end after a pause logs no second end; the resume keeps the play's ids; the time adds up.
        List<Map<String, String>> plays = named("Play"), ends = named("Media Session End");
        assertEquals(2, ends.size());
        assertEquals(plays.get(0).get("content_id"), plays.get(1).get("content_id"));
        assertEquals(plays.get(0).get("beasley_event_id"), plays.get(1).get("beasley_event_id"));
        assertEquals("News, Talk", plays.get(1).get("station_formats"));
        long first = Long.parseLong(ends.get(0).get("media_time_spent"));
        long total = Long.parseLong(ends.get(1).get("media_time_spent"));
        // The 150 ms sleep before each pause sets the minimum: the first session is at least 150
        // ms, and the second report, which is cumulative, is at least 150 ms more, within a loose
        // upper bound.
        assertTrue(first >= 150 && total >= first + 150 && total < 60000);
    }
}

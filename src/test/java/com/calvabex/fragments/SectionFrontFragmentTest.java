/*
 * Drives one section front through its label, list, refresh and offline paths in a single
 * activity, so each step inherits the state the previous one left. It first checks the
 * last-updated label against the timestamp stored for section 1. Then it counts adapter redraws,
 * scrolls the list and brings it back to the top. It fires a pull refresh, makes the stored time
 * stale so a pause and resume reload it, and cuts connectivity so a section with nothing stored
 * shows the retry control instead of the label.
 */
package com.calvabex.fragments;

import static com.calvabex.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvabex.AppRun;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class SectionFrontFragmentTest {
    @Test
    public void updatedTimeScrollToTopPullStaleOnResumeAndRetry() throws Exception {
        // The controller is kept, not just its activity, because the stale check later pauses and
        // resumes this same activity.
        var c = start(null);
        var a = c.get();
        var updated = a.findViewById(R.id.lastUpdated);
        assertTrue(AppRun.waitUntil(updated::isShown, 5000));
        // The expected text is rebuilt from the stored time for section 1 with the same pattern,
        // so it matches whatever time the load wrote.
        assertEquals("Updated: " + new SimpleDateFormat("MM/dd/yy h:mm a").format(SectionTable.getInstance().getLastUpdated(1)),
                text(a, R.id.lastUpdated));

        android.widget.ListView list = a.findViewById(R.id.sfListView);
        // A one-element array lets the anonymous observer below count calls from inside its
        // method.
        int[] redrawn = {0};
        list.getAdapter().registerDataSetObserver(new android.database.DataSetObserver() {
            public void onChanged() { redrawn[0]++; }
        });
        ((SectionFrontFragment) a.getSupportFragmentManager().findFragmentByTag("SectionFrontFragment")).refreshAdapters();
        assertEquals(1, redrawn[0]); // the rows' adapter, behind the list's header space
        list.setSelection(4);
        AppRun.idle(300);
        // Moving the selection to row 4 puts the first visible row past 0, so the return to 0
        // later proves the click scrolled.
        assertTrue(list.getFirstVisiblePosition() > 0);
        a.findViewById(R.id.sectionName).performClick(); // the section name scrolls the list to its top
        assertTrue(AppRun.waitUntil(() -> list.getFirstVisiblePosition() == 0, 3000));

        var server = AppRun.server();
        // Only requests after this count are looked at, so an earlier load of the same feed cannot
        // satisfy the wait.
        int asked = server.requests().size();
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(a.findViewById(R.id.swipeRefreshLayout), "mListener")).onRefresh();
        assertTrue(AppRun.waitUntil(() -> server.requests().lastIndexOf("GET /content/top_stories.json") >= asked, 5000));

        // After a time this old, the resume is expected to reload section 1 and store a later
        // time.
        SectionTable.getInstance().setLastUpdated(1, 1000); // stale
        c.pause().resume();
        assertTrue(AppRun.waitUntil(() -> SectionTable.getInstance().getLastUpdated(1) > 1000, 5000));

        var cm = a.getSystemService(ConnectivityManager.class);
        // The current network is saved so it can be put back before the retry.
        var network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        SectionHandler.loadSection(SectionHandler.getSection(41), true); // Local, nothing stored
        var retry = a.findViewById(R.id.refresh);
        assertTrue(AppRun.waitUntil(retry::isShown, 5000));
        // The retry control takes the place of the updated label while the load has failed.
        assertFalse(updated.isShown());
        shadowOf(cm).setActiveNetworkInfo(network);
        retry.performClick();
        // With the network restored, the retry reloads the Local section and its story appears.
        assertTrue(shows(a, "Library extends weekend hours"));
    }
}

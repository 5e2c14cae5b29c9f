package com.calvabex.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvabex.AppRun;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.SplashScreenActivity;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;

import stubserver.PublisherServer;

@RunWith(RobolectricTestRunner.class)
public class SectionFrontFragmentTest {
    @Test
    public void updatedTimePullStaleOnResumeAndRetry() throws Exception {
        new SettingsPageFragmentTest().reset();
        PublisherServer server = AppRun.server();
        AppRun.bindAudioService();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        ActivityController<SectionFrontActivity> c = AppRun.launch(SectionFrontActivity.class, AppRun.waitForStarted(SectionFrontActivity.class));
        SectionFrontActivity a = c.get();
        TextView updated = a.findViewById(R.id.lastUpdated);
        assertTrue(AppRun.waitUntil(updated::isShown, 5000));
        assertEquals("Updated: " + new SimpleDateFormat("MM/dd/yy h:mm a").format(new Date(SectionTable.getInstance().getLastUpdated(1))),
                updated.getText().toString());

        long loads = server.requests().size();
        SwipeRefreshLayout pull = a.findViewById(R.id.swipeRefreshLayout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        assertTrue(AppRun.waitUntil(() -> server.requests().subList((int) loads, server.requests().size()).contains("GET /content/top_stories.json"), 5000));

        SectionTable.getInstance().setLastUpdated(1, 1000); // stale
        c.pause().resume();
        assertTrue(AppRun.waitUntil(() -> SectionTable.getInstance().getLastUpdated(1) > 1000, 5000));

        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        SectionHandler.loadSection(SectionHandler.getSection(41), true); // Local, nothing stored
        View retry = a.findViewById(R.id.refresh);
        assertTrue(AppRun.waitUntil(retry::isShown, 5000));
        assertFalse(updated.isShown());
        shadowOf(cm).setActiveNetworkInfo(network);
        retry.performClick();
        assertTrue(AppRun.waitUntil(() -> AppRun.visibleText(a).contains("Library extends weekend hours"), 5000));
    }
}

/*
 * Shows the current section's content from the shared SectionContentModel in a pull-to-refresh
 * list, or an empty-state message with a refresh button or a timeline-sections button.
 * onCreateView wires the views, hands scroll and refresh events to the host activity, and starts
 * the spinner. updateSection then chooses between a TimelineAdapter (timeline sections and photo
 * galleries) and a SectionFrontAdapter, and stops the spinner on every path, including failure.
 * setLoading can be called from any thread, since it re-posts itself onto the UI thread.
 */
package com.calvabex.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.adapter.SectionFrontAdapter;
import com.calvabex.adapter.TimelineAdapter;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.model.SectionContentModel;
import com.calvabex.timeline.TimeLineHelper;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.ArrayList;

public class SectionFrontFragment extends MFFragment {

    private ListView mListView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View rootView = null;
    /**
     * Whichever adapter was last attached is kept in one of these two fields, so the other may
     * still hold an older, detached instance.
     */
    private TimelineAdapter timelineAdapter = null;
    private SectionFrontAdapter sectionFrontAdapter = null;
    private View refreshButton;
    private TextView tvEmptyMsg;
    private ImageView btnSelectTimelineSections;


    /*
     * set the refresh indicator
     */
    public void setLoading(boolean loading) {
        Log.d("MF", "SectionFrontFragment::setLoading() " + loading);
        if (swipeRefreshLayout == null)
            return;
        // SwipeRefreshLayout may only be touched on the main thread, so calls from elsewhere
        // re-post this same call with the same value through the view's message queue and return.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            swipeRefreshLayout.post(() -> {
                setLoading(loading);
            });
            return;
        }
        swipeRefreshLayout.setRefreshing(loading);

        // Hides the empty-state controls only when loading starts; stopping leaves them as
        // updateSection or the empty-view helpers set them.
        if (loading) {
            tvEmptyMsg.setVisibility(View.GONE);
            refreshButton.setVisibility(View.GONE);
            btnSelectTimelineSections.setVisibility(View.GONE);
        }
    }

    public boolean isLoading() {
        return swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing();
    }

    public void scrollToTop() {
        ArrayList<ContentTable.ContentItem> contentItems = SectionContentModel.getInstance().getContentList();
        // Skips the scroll when the model holds no items or the view has been destroyed, because
        // the list is then hidden or null.
        if (contentItems != null && contentItems.size() > 0 && mListView != null)
            mListView.smoothScrollToPositionFromTop(0, 0);
    }

    public void updateSection() {
        Log.d("MF", "SectionFrontFragment.updateSection()");
        SectionHandler.NewsSection section = SectionContentModel.getInstance().getSection();
        ArrayList<ContentTable.ContentItem> contentItems = SectionContentModel.getInstance().getContentList();
        // The empty case still turns the spinner off, since onCreateView left it running.
        if (contentItems == null || contentItems.size() == 0) {
            // A timeline section (type 11) that cannot load its timeline gets the select-sections
            // button instead of the plain "no content" message and refresh button.
            if (section.mSectionType == 11 && !TimeLineHelper.canLoadTimeline(getActivity()))
                setNoTimelineSectionsView();
            else
                setEmptyListView(true);
            setLoading(false);
            return;
        }

        setEmptyListView(false);

        try {
            // section type 11 is the timeline
            if (section.mSectionType == 11) {
                // Each call builds a new adapter from the current model list instead of updating
                // the old one.
                timelineAdapter = new TimelineAdapter(getActivity(), section, contentItems, mListView);
                mListView.setAdapter(timelineAdapter);
                setLoading(false);
            } else {
                // photo gallery items (item type = 2 or 5) are loaded through loadGalleryContent()...
                int contentType = contentItems.get(0).getType();
                // The type of the first item decides the layout for the whole list. Types 2 and 5
                // go the gallery route, and type 5 also skips the photo-interaction events.
                if (contentType == 2 ||
                        contentType == 5)
                    loadGalleryContent(section, contentItems,
                            contentType == 5);
                else {
                    sectionFrontAdapter = new SectionFrontAdapter(getActivity(), section, contentItems, mListView);
                    mListView.setAdapter(sectionFrontAdapter);
                    setLoading(false);
                }
            }
        } catch (Exception e) {
            // Any failure while building an adapter still stops the spinner, so the screen is
            // never left refreshing forever.
            e.printStackTrace();
            setLoading(false);
        }
    }

    private void setNoTimelineSectionsView() {
        Log.d("MF", "SectionFrontFragment.setNoTimelineSectionsView()");
        // Hides the list, shows the no-timeline text, and swaps the refresh button for the button
        // that picks timeline sections.
        mListView.setVisibility(View.GONE);
        tvEmptyMsg.setText(R.string.noTimelineSections);
        tvEmptyMsg.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.GONE);
        btnSelectTimelineSections.setVisibility(View.VISIBLE);
    }

    private void setEmptyListView(boolean isEmpty) {
        Log.d("MF", "SectionFrontFragment.setEmptyListView(" + isEmpty + ")");
        if (isEmpty) {
            mListView.setVisibility(View.GONE);
            tvEmptyMsg.setVisibility(View.VISIBLE);
            tvEmptyMsg.setText(R.string.noContent);
            refreshButton.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.GONE);
            tvEmptyMsg.setVisibility(View.GONE);
        }
        // Neither the empty nor the non-empty state uses the timeline-sections button; only
        // setNoTimelineSectionsView shows it.
        btnSelectTimelineSections.setVisibility(View.GONE);
    }

    private void loadGalleryContent(SectionHandler.NewsSection section, ArrayList<ContentTable.ContentItem> contentItems, boolean isNoComments) {
        // The label may contain HTML, so it is stripped before being used as both the screen name
        // and the screen title.
        String pageTitle = Utils.stripHTMLTags(section.mLabel);
        WhizGoogleAnalytics.logScreenView(pageTitle, pageTitle, null, null);

        // isNoComments is true only for type-5 galleries, so only type-2 galleries log the two
        // photo-interaction events.
        if (!isNoComments) {
            Analytics.logEvent("Photo Interactions", "Selection", pageTitle);
            WhizGoogleAnalytics.logEvent("Photo Interactions", "Gallery Opened", pageTitle, pageTitle, null, null);
        }

        /* load slideshow content...
         */
        timelineAdapter = new TimelineAdapter(getActivity(), section, contentItems, mListView);
        mListView.setAdapter(timelineAdapter);

        setLoading(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.section_front_fragment, container, false);
        /*
         * absorb clicks on the root view...
         */
        rootView.setOnClickListener((v) -> {
        });
        mListView = rootView.findViewById(R.id.sfListView);
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        refreshButton = rootView.findViewById(R.id.refresh);
        btnSelectTimelineSections = rootView.findViewById(R.id.selectTimelineSections);
        tvEmptyMsg = rootView.findViewById(R.id.emptyMsg);

        mListView.setOnItemClickListener(null);

        // The host activity must implement both AbsListView.OnScrollListener and
        // SwipeRefreshLayout.OnRefreshListener, and must be a SectionFrontActivity (see below);
        // otherwise these casts throw ClassCastException.
        mListView.setOnScrollListener((AbsListView.OnScrollListener) getActivity());

        swipeRefreshLayout.setOnRefreshListener((SwipeRefreshLayout.OnRefreshListener) getActivity());

        refreshButton.setOnClickListener((view) -> {
            // Taps are ignored while a refresh is running, so the button cannot start a second
            // refresh on top of a swipe.
            if (!swipeRefreshLayout.isRefreshing())
                ((SwipeRefreshLayout.OnRefreshListener) getActivity()).onRefresh();
        });

        boolean useBackgroundImage = getResources().getBoolean(R.bool.use_section_front_background_image);

        if (!useBackgroundImage)
            mListView.setBackgroundColor(Color.WHITE);

        // add header space if necessary...  should only be 1 header and it should be a space
        if (mListView.getHeaderViewsCount() == 0) {
            Space headerSpace = new Space(getContext());
            int headerHeight = (int) getResources().getDimension(R.dimen.headerOffset);
            headerSpace.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));
            mListView.addHeaderView(headerSpace);
        }

        UIUtils.setAppColor(refreshButton);
        UIUtils.setAppColor(btnSelectTimelineSections);
        int headerHeightPx = getResources().getDimensionPixelOffset(R.dimen.headerHeight);
        // The spinner starts at the header height and comes to rest at twice that. For example, a
        // header of 56 px starts it at 56 px and rests it at 112 px.
        swipeRefreshLayout.setProgressViewOffset(true, headerHeightPx, headerHeightPx * 2);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.white, android.R.color.holo_blue_bright, android.R.color.holo_orange_light, android.R.color.holo_red_light);
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(AppConfig.getAppColorScheme());
        if (useBackgroundImage)
            swipeRefreshLayout.setBackgroundResource(R.drawable.section_front_background);
        // The spinner starts on and stays on until updateSection sets the adapter or reports an
        // empty list.
        setLoading(true);

        SectionFrontActivity activity = (SectionFrontActivity) getActivity();
        // Tells the activity that the view exists but no content is shown yet (false).
        if (activity != null)
            activity.onSectionContentDisplayed(false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Only the list reference is cleared here. refreshAdapters and updateSection use mListView
        // and must not run after onDestroy.
        mListView = null;
        Log.d("", getClass().getSimpleName() + "::onDestroy: ");
        super.onDestroy();
    }

    public void refreshAdapters() {
        // Does nothing while the fragment is hidden. The new adapter built by the next
        // updateSection reads the model afresh anyway.
        if (isVisible()) {
            // Notifies only the adapter currently attached, which the list wraps with its header
            // space. The other adapter field may hold an older instance.
            Adapter adapter = mListView.getAdapter() instanceof HeaderViewListAdapter
                    ? ((HeaderViewListAdapter) mListView.getAdapter()).getWrappedAdapter() : mListView.getAdapter();
            if (adapter instanceof TimelineAdapter)
                timelineAdapter.notifyDataSetChanged();
            else if (adapter instanceof SectionFrontAdapter)
                sectionFrontAdapter.notifyDataSetChanged();
        }
    }
}

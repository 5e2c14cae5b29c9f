/*
 * Lists home sections in a RecyclerView through HomeSectionsAdapter, fed by the
 * SectionStoriesModel that getModel returns. Subclasses can override getModel and getLayoutId. The
 * model's content-changed listener points at update while the view exists, and onDestroyView
 * clears it. update hands the model to the adapter and mirrors its loading flag on the swipe
 * indicator.
 */
package com.calvabex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.adapter.HomeSectionsAdapter;
import com.calvabex.mflib_common.R;
import com.calvabex.model.HomeSectionModel;
import com.calvabex.model.SectionStoriesModel;
import com.calvabex.presenter.OnContentDisplayedListener;

/**
 * The home page (type 18): the menu's sections with their first stories (HomeSectionModel).
 * Pull to refresh goes through the activity, which reloads the model.
 */
public class HomePageFragment extends Fragment {

    protected RecyclerView recyclerView;
    protected SwipeRefreshLayout swipeRefreshLayout;
    private HomeSectionsAdapter adapter;

    public HomePageFragment() {
    }

    /**
     * Every caller checks the result for null, so an override may return null.
     */
    protected SectionStoriesModel getModel() {
        return HomeSectionModel.getInstance();
    }

    protected int getLayoutId() {
        return R.layout.fragment_home_page;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.recyclerView);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        adapter = new HomeSectionsAdapter(requireActivity());
        adapter.attach(recyclerView);
        swipeRefreshLayout.setOnRefreshListener(this::onPullToRefresh);

        // the top padding stands in for the live TV strip while that is not shown
        View topPadding = view.findViewById(R.id.topPadding);
        // Layouts without a topPadding view skip this step.
        if (topPadding != null)
            topPadding.setVisibility(isVideoStripVisible() ? View.GONE : View.VISIBLE);

        if (getModel() != null)
            getModel().setOnContentChangedListener(this::update);
        update();

        // Tells the host, with true, that content is on screen once the first update has run.
        if (getActivity() instanceof OnContentDisplayedListener)
            ((OnContentDisplayedListener) getActivity()).onSectionContentDisplayed(true);
    }

    protected boolean isVideoStripVisible() {
        return getActivity() instanceof SectionFrontActivity
                && ((SectionFrontActivity) getActivity()).isVideoPlayerStripVisible();
    }

    protected void onPullToRefresh() {
        // The activity starts the reload when it implements OnRefreshListener. update then sets
        // the spinner from the model's loading flag, so the spinner stops at once if nothing is
        // loading.
        if (getActivity() instanceof SwipeRefreshLayout.OnRefreshListener)
            ((SwipeRefreshLayout.OnRefreshListener) getActivity()).onRefresh();
        update();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on return only when the model reports it needs an update and the view still
        // exists.
        if (getModel() != null && getModel().isUpdateNeeded() && getView() != null)
            refresh();
    }

    protected void refresh() {
        if (getModel() != null)
            getModel().getContentListAsync();
        update();
    }

    protected void update() {
        if (getView() == null)
            return;
        SectionStoriesModel model = getModel();
        // The spinner follows model.isLoading, so it also stops when a load ends and the model's
        // listener calls update.
        swipeRefreshLayout.setRefreshing(model != null && model.isLoading());
        adapter.setData(model);
    }

    public void scrollToTop() {
        if (recyclerView != null)
            recyclerView.smoothScrollToPosition(0);
    }

    @Override
    public void onDestroyView() {
        // Detaching the listener stops the model calling update for a view that is gone. The
        // getView check in update covers calls already under way.
        if (getModel() != null)
            getModel().setOnContentChangedListener(null);
        recyclerView = null;
        swipeRefreshLayout = null;
        super.onDestroyView();
    }
}

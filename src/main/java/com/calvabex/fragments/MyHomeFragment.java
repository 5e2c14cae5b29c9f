package com.calvabex.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.alerttable.AlertTable;
import com.calvabex.mflib_common.R;
import com.calvabex.model.SectionStoriesModel;
import com.calvabex.myhome_section.MyHomeSectionModel;

/**
 * My Home (type 17): the sections the user chose with their first stories, an edit button
 * (MyHomeEditPageFragment), and the alert table when My Home shows the alerts.
 */
public class MyHomeFragment extends HomePageFragment {

    public MyHomeFragment() {
    }

    @Override
    protected SectionStoriesModel getModel() {
        return MyHomeSectionModel.getInstance();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_my_home;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // room for the header above the first row, unless the live TV strip takes that place
        final int headerOffset = getResources().getDimensionPixelOffset(R.dimen.headerOffset);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View child, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                outRect.top = parent.getChildAdapterPosition(child) == 0 && !isVideoStripVisible() ? headerOffset : 0;
            }
        });
        view.findViewById(R.id.btnEditMyHome).setOnClickListener(v -> {
            if (getModel() != null)
                new MyHomeEditPageFragment().show(getChildFragmentManager(), "MyHomeEditPageFragment");
        });
        if (isShowAlerts())
            AlertTable.getInstance(requireActivity(), R.id.myHomeAlertsLayout);
    }

    private boolean isShowAlerts() {
        return MyHomeSectionModel.getInstance() != null && MyHomeSectionModel.getInstance().isShowAlerts();
    }

    @Override
    protected void onPullToRefresh() {
        refresh();
        super.onPullToRefresh();
    }

    /** Also called directly by the activity when an overlay uncovers My Home. */
    @Override
    public void onResume() {
        super.onResume();
        if (isShowAlerts())
            AlertTable.update();
    }

    /** Also called directly by the activity when an overlay covers My Home. */
    @Override
    public void onPause() {
        super.onPause();
        if (isShowAlerts())
            AlertTable.pause();
    }

    /** The edit page saved a new choice of sections. */
    public void onMyHomeSectionsChanged() {
        refresh();
        scrollToTop();
    }

    @Override
    protected void update() {
        super.update();
        if (getView() != null)
            getView().findViewById(R.id.myHomeEmptyMsg).setVisibility(
                    getModel() == null || ((MyHomeSectionModel) getModel()).getSectionList().isEmpty() ? View.VISIBLE : View.GONE);
    }

    public void setRefreshing(boolean refreshing) {
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(refreshing);
    }
}

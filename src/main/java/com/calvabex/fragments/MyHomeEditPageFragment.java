/*
 * A full-screen dialog for choosing and ordering My Home sections. The RecyclerView adapter
 * receives this fragment as its drag listener, and an ItemTouchHelper built on
 * SectionReorderCallback performs the moves. Done writes the adapter's selection to
 * MyHomeSectionModel, tells the parent MyHomeFragment, and dismisses. Cancel dismisses without
 * touching the model.
 */
package com.calvabex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.adapter.MyHomeEditPageAdapter;
import com.calvabex.mflib_common.R;
import com.calvabex.myhome_section.MyHomeSectionModel;
import com.calvabex.myhome_section.OnStartDragListener;
import com.calvabex.myhome_section.SectionReorderCallback;

/**
 * Full-screen My Home editor over MyHomeEditPageAdapter: add, remove and reorder sections; Done
 * saves the choice and My Home shows it, Cancel or back leaves it unchanged.
 */
public class MyHomeEditPageFragment extends DialogFragment implements OnStartDragListener {

    /**
     * Built in onCreateView. onStartDrag relies on it, so drags can start only after the view
     * exists.
     */
    private ItemTouchHelper itemTouchHelper;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar, and the app theme instead of a dialog theme, so the editor covers the
        // screen.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_home_edit_page, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        // The adapter calls back into onStartDrag, which hands the row holder to itemTouchHelper
        // to start a drag.
        MyHomeEditPageAdapter adapter = new MyHomeEditPageAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setAdapter(adapter);
        itemTouchHelper = new ItemTouchHelper(new SectionReorderCallback(adapter));
        itemTouchHelper.attachToRecyclerView(recyclerView);

        view.findViewById(R.id.btnEditCancel).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.btnEditDone).setOnClickListener(v -> {
            MyHomeSectionModel model = MyHomeSectionModel.getInstance();
            // With no model, nothing is saved, but the parent is still notified and the dialog
            // still closes.
            if (model != null)
                model.setSectionList(adapter.getSelectedSections());
            // The parent is notified only when the dialog was shown from MyHomeFragment's child
            // fragment manager.
            if (getParentFragment() instanceof MyHomeFragment)
                ((MyHomeFragment) getParentFragment()).onMyHomeSectionsChanged();
            dismiss();
        });
        return view;
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }
}

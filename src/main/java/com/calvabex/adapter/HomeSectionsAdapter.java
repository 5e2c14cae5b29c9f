/*
 * Builds a flat list for the home screens in which each section contributes a header row and up to
 * MAX_STORIES story rows. setData rebuilds the rows from a SectionStoriesModel and refreshes the
 * whole list; attach wires the adapter to a RecyclerView with a vertical linear layout. Header
 * taps open the section through SectionSelectorFragment. Story taps and scrolling reach the
 * hosting activity only when it implements View.OnClickListener or View.OnScrollChangeListener.
 */
package com.calvabex.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.database.ContentTable;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.model.SectionContentModel;
import com.calvabex.model.SectionStoriesModel;
import com.calvabex.utils.SectionHandler;

import java.util.ArrayList;

/**
 * Home page and My Home list: for each section a header row (opens the section) followed by its
 * first stories. A story tap makes that section's stories the shown content list and hands the
 * row, tagged with its index, to the activity's click handling.
 */
public class HomeSectionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int MAX_STORIES = 4;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_STORY = 1;

    private final Activity activity;
    /**
     * Holds NewsSection objects for headers and StoryRow objects for stories, in display order.
     * getItemViewType and onBindViewHolder tell them apart by type.
     */
    private final ArrayList<Object> rows = new ArrayList<>();

    private static class StoryRow {
        final SectionHandler.NewsSection section;
        final ArrayList<ContentTable.ContentItem> stories;
        /**
         * stories is the section's full list, shared by all of its rows; index picks this row's
         * story.
         */
        final int index;

        StoryRow(SectionHandler.NewsSection section, ArrayList<ContentTable.ContentItem> stories, int index) {
            this.section = section;
            this.stories = stories;
            this.index = index;
        }
    }

    public HomeSectionsAdapter(Activity activity) {
        this.activity = activity;
    }

    /** Sets the adapter on the list and lets the activity hide / show its header while scrolling. */
    public void attach(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                // Only the vertical delta is passed and the other arguments are zero, so the
                // activity can only rely on dy.
                if (activity instanceof View.OnScrollChangeListener)
                    ((View.OnScrollChangeListener) activity).onScrollChange(rv, 0, dy, 0, 0);
            }
        });
    }

    public void setData(SectionStoriesModel model) {
        rows.clear();
        // A null model clears the list.
        if (model != null) {
            for (SectionHandler.NewsSection section : model.getSections()) {
                rows.add(section);
                ArrayList<ContentTable.ContentItem> stories = model.getStories(section);
                // Example: a section with ten stories gives a header and four story rows, one with
                // two stories gives a header and two, and a null list gives only the header.
                if (stories != null)
                    for (int i = 0; i < stories.size() && i < MAX_STORIES; i++)
                        rows.add(new StoryRow(section, stories, i));
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position) instanceof StoryRow ? TYPE_STORY : TYPE_HEADER;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                viewType == TYPE_STORY ? R.layout.row_timeline : R.layout.row_home_section_header, parent, false);
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass is created; views
        // are looked up at bind time.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object row = rows.get(position);
        if (row instanceof StoryRow) {
            StoryRow story = (StoryRow) row;
            TimelineAdapter.bindStory(holder.itemView, story.stories.get(story.index), null);
            // The tag carries the story's index within the section's full list, which becomes the
            // content list just before the activity's handler runs.
            holder.itemView.setTag(story.index);
            holder.itemView.setOnClickListener(v -> {
                // The whole list becomes the content list, not just the shown stories, so the
                // tagged index is valid in it; for example, index 3 points at the fourth story.
                SectionContentModel.getInstance().setData(story.section, story.stories, 0);
                if (activity instanceof View.OnClickListener)
                    ((View.OnClickListener) activity).onClick(v);
            });
        } else {
            SectionHandler.NewsSection section = (SectionHandler.NewsSection) row;
            ((TextView) holder.itemView.findViewById(R.id.tvHomeSectionName)).setText(section.mLabel);
            holder.itemView.setOnClickListener(v -> SectionSelectorFragment.loadSection(section, activity));
        }
    }
}

/*
 * Backs an editable, reorderable list of home sections. One flat list holds a top header, the
 * chosen sections, a second header, and then the remaining sections in SectionHandler's order,
 * with subsections after their parent. The second header's index, kept in
 * lastSelectedSectionIndex, divides chosen rows from unchosen ones, so every move, add or remove
 * must keep it in step with the list. Button taps and swipes toggle a row between the two blocks,
 * and handle drags arrive through onRowMoved. Each of these ends in swapItems, and
 * getSelectedSections reads the chosen block back out.
 */
package com.calvabex.adapter;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.mflib_common.R;
import com.calvabex.myhome_section.MyHomeSectionModel;
import com.calvabex.myhome_section.OnStartDragListener;
import com.calvabex.myhome_section.SectionReorderCallback;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SectionHandler.NewsSection;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;

public class MyHomeEditPageAdapter extends RecyclerView.Adapter implements SectionReorderCallback.OnSectionDragDropListener {

    /**
     * The two header types are stored in the list as these Integer values themselves, so a header
     * row is told apart from a section by its element type.
     */
    private final int LIST_HEADER = 1;
    private final int MORE_TOPICS_HEADER = 2;
    private final int NEWS_SECTION = 3;

    /**
     * Index 0 holds LIST_HEADER, indexes 1 to lastSelectedSectionIndex - 1 hold chosen sections,
     * lastSelectedSectionIndex holds MORE_TOPICS_HEADER, and the rest hold unchosen sections.
     */
    private final ArrayList<Object> allSectionsList = new ArrayList<>(); // list contains mix of Integer, NewsSection
    private final OnStartDragListener onStartDragListener;
    /**
     * Index of the MORE_TOPICS_HEADER entry, which is also one more than the number of chosen
     * sections; a value of 1 means none are chosen.
     */
    private int lastSelectedSectionIndex;

    public MyHomeEditPageAdapter(OnStartDragListener onStartDragListener) {
        this.onStartDragListener = onStartDragListener;

        // add ListHeader
        allSectionsList.add(LIST_HEADER);

        // add my sections
        ArrayList<NewsSection> myHomeSectionList = MyHomeSectionModel.getInstance().getSectionList();
        if (myHomeSectionList != null && myHomeSectionList.size() > 0) {
            allSectionsList.addAll(myHomeSectionList);
        }

        // Taken before the second header is appended, so it equals that header's index; with two
        // saved sections it is 3.
        lastSelectedSectionIndex = allSectionsList.size(); // we will increase this value when anything is added to myHomeSectionList

        // add MoreTopicsHeader
        allSectionsList.add(MORE_TOPICS_HEADER);

        // add non selected sections
        for (SectionHandler.NewsSection section : SectionHandler.getSectionList()) {
            // Sections of type 17 are left out here and are also skipped in getDefaultPosition, so
            // both walks over SectionHandler's list count the same rows.
            if(section.mSectionType == 17){
                continue;
            }

            // The contains checks drop sections already placed in the chosen block, as judged by
            // NewsSection equality, so a saved section is not listed twice.
            if (section.mSubSectionList == null || section.mSubSectionList.size() == 0) {
                // add main section
                if (!allSectionsList.contains(section)) {
                    allSectionsList.add(section);
                }
            } else {
                // add main section
                if (!allSectionsList.contains(section)) {
                    allSectionsList.add(section);
                }

                // Subsections go right after their parent, the order getDefaultPosition relies on
                // when it puts a removed section back.
                for (SectionHandler.NewsSection subSection : section.mSubSectionList) {
                    // add subsection
                    if (!allSectionsList.contains(subSection)) {
                        allSectionsList.add(subSection);
                    }
                }
            }
        }
    }

    /**
     * Copies positions 1 to lastSelectedSectionIndex - 1; for example, [header, A, B, header, C]
     * with index 3 gives [A, B]. Returns null rather than an empty list when nothing is chosen.
     */
    public ArrayList<NewsSection> getSelectedSections() {
        if (lastSelectedSectionIndex > 1) {
            ArrayList<NewsSection> selectedSectionList = new ArrayList<>();
            for (int i = 1; i < lastSelectedSectionIndex; i++) {
                selectedSectionList.add((NewsSection) allSectionsList.get(i));
            }
            return selectedSectionList;
        }

        return null;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == LIST_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.myhome_edit_list_header, parent, false);
            return new ListHeaderViewHolder(view);
        } else if (viewType == MORE_TOPICS_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.myhome_edit_list_more_topics_header, parent, false);
            return new MoreTopicsHeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.myhome_edit_list_item, parent, false);
            return new SectionViewHolder(view);
        }
    }

    /**
     * Header rows carry no data, so only section rows are bound; the flag tells the row whether it
     * sits above the second header.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == NEWS_SECTION) {
            ((SectionViewHolder) holder).bindViewHolder(position, position < lastSelectedSectionIndex);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only index 0 is the top header; any other Integer in the list is the second header,
        // wherever moves have left it.
        if (position == 0) {
            return LIST_HEADER;
        } else if (allSectionsList.get(position) instanceof Integer) {
            return MORE_TOPICS_HEADER;
        } else {
            return NEWS_SECTION;
        }
    }

    @Override
    public int getItemCount() {
        return allSectionsList.size();
    }

    /**
     * Drops onto a header row are refused. When a row crosses the second header, the header shifts
     * one place the other way, so the index follows it: [header, A, B, header, C] with index 3,
     * after moving A from 1 to 4, becomes [header, B, header, C, A] with index 2.
     */
    @Override
    public boolean onRowMoved(int fromPosition, int toPosition) {
        if (getItemViewType(toPosition) == NEWS_SECTION) {
            if (fromPosition < lastSelectedSectionIndex && toPosition > lastSelectedSectionIndex) {
                lastSelectedSectionIndex = lastSelectedSectionIndex - 1;
            } else if (toPosition < lastSelectedSectionIndex && fromPosition > lastSelectedSectionIndex) {
                lastSelectedSectionIndex = lastSelectedSectionIndex + 1;
            }
            swapItems(fromPosition, toPosition);
            return true;
        }
        return false;
    }

    @Override
    public boolean isRowSelected(int position) {
        return position < lastSelectedSectionIndex;
    }

    @Override
    public void onRowSwiped(int position) {
        // swiping will toggle the selection
        onSelectionChanged(position);
    }

    @Override
    public void onRowSelected(RecyclerView.ViewHolder myViewHolder) {
        ((SectionViewHolder) myViewHolder).onRowSelected();
    }

    @Override
    public void onRowCleard(RecyclerView.ViewHolder myViewHolder) {
        ((SectionViewHolder) myViewHolder).onRowCleared();
    }

    /**
     * Rows above the second header leave the chosen block; every other row joins it.
     */
    private void onSelectionChanged(int position) {
        if (position < lastSelectedSectionIndex) {
            removeMySection(position);
        } else {
            addMySection(position);
        }
    }

    /**
     * The full refresh after the move lets every row redraw its button, drag handle and child
     * spacing, which all depend on the new index.
     */
    private void removeMySection(int selectedPosition) {
        int desiredPosition = getDefaultPosition(selectedPosition);
        swapItems(selectedPosition, desiredPosition);
        lastSelectedSectionIndex--;
        notifyDataSetChanged();
    }

    /**
     * Finds where a chosen section belongs in the unchosen block, following SectionHandler's
     * order. It starts at the first slot after the second header and adds one for each earlier
     * section that is neither chosen nor the target.
     */
    private int getDefaultPosition(int selectedPosition){
        int selectedSectionId = ((NewsSection) allSectionsList.get(selectedPosition)).mSectionId;

        // fetch ids of selected sections
        ArrayList<Integer> selectedIdsList = new ArrayList<>();
        for(int i=1; i< lastSelectedSectionIndex; i++){
            if(allSectionsList.get(i) instanceof NewsSection) {
                if (((NewsSection) allSectionsList.get(i)).mSectionId != selectedSectionId) {
                    selectedIdsList.add(((NewsSection) allSectionsList.get(i)).mSectionId);
                }
            }
        }

        // With n sections chosen, after removal the other n - 1 fill positions 1 to n - 1 and the
        // header moves to n, so the first unchosen slot is n + 1, which equals 2 plus the size of
        // this list.
        int position = 2 + selectedIdsList.size();
        for (SectionHandler.NewsSection section : SectionHandler.getSectionList()) {
            if(section.mSectionType == 17){
                continue;
            }

            if (section.mSectionId == selectedSectionId) {
                return position;
            }

            // Chosen sections sit above the header and take no slot in the unchosen block, so only
            // the others advance the position. Example: with order X, Y, Z and Y, Z chosen,
            // removing Z starts at 3; X makes it 4, Y is skipped, and Z returns 4, giving [header,
            // Y, header, X, Z].
            if(!selectedIdsList.contains(section.mSectionId)){
                position++;
            }

            if (section.mSubSectionList != null && section.mSubSectionList.size() != 0) {
                //check subsection
                for (SectionHandler.NewsSection subSection : section.mSubSectionList) {
                    if (subSection.mSectionId == selectedSectionId) {
                        return position;
                    }

                    if(!selectedIdsList.contains(subSection.mSectionId)){
                        position++;
                    }
                }
            }
        }

        // If the id is not found in SectionHandler's list, the row's own position comes back, so
        // swapItems leaves it in place.
        return selectedPosition;
    }

    /**
     * Moving the row onto the second header's index pushes the header down one place, so the row
     * becomes the last chosen section with the header right after it.
     */
    private void addMySection(int notSelectedPosition) {
        int desiredPosition = lastSelectedSectionIndex;
        swapItems(notSelectedPosition, desiredPosition);
        lastSelectedSectionIndex++;
        notifyDataSetChanged(); // to redraw child space
    }

    /**
     * Moves one row by adjacent swaps and notifies each step so RecyclerView can animate the
     * shift; the rows in between move one place toward the start, and equal positions change
     * nothing.
     */
    private void swapItems(int fromPosition, int toPosition) {
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(allSectionsList, i, i + 1);
                notifyItemMoved(i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(allSectionsList, i, i - 1);
                notifyItemMoved(i, i - 1);
            }
        }
    }

    public class SectionViewHolder extends RecyclerView.ViewHolder {

        private final Space childSpace;
        private final AppCompatImageView ivDragHandle;
        private final AppCompatTextView tvSectionName;
        private final AppCompatTextView tvParentSectionName;
        private final ImageView ivAddRemoveButton;

        public SectionViewHolder(@NonNull View itemView) {
            super(itemView);
            ivAddRemoveButton = itemView.findViewById(R.id.ivAddRemoveButton);
            childSpace = itemView.findViewById(R.id.childSpace);
            tvSectionName = itemView.findViewById(R.id.tvSectionName);
            tvParentSectionName = itemView.findViewById(R.id.tvParentSectionName);
            ivDragHandle = itemView.findViewById(R.id.ivDragHandle);
        }

        /**
         * Reads the section straight from the adapter's list by position, so the position must
         * hold a NewsSection.
         */
        public void bindViewHolder(int position, boolean isSelected) {
            NewsSection section = (NewsSection) allSectionsList.get(position);
            if (section != null){
                tvSectionName.setText(section.mLabel);

                if (TextUtils.isEmpty(section.mParentLabel)) {
                    tvParentSectionName.setVisibility(View.GONE);
                    tvSectionName.setGravity(Gravity.CENTER_VERTICAL);
                } else {
                    Log.d(getClass().getSimpleName(), "bindViewHolder: section/parent: " + section.mLabel +" == "+ section.mParentLabel +" - "+ section.mParentId);
                    tvSectionName.setGravity(Gravity.BOTTOM);
                    tvParentSectionName.setVisibility(View.VISIBLE);
                    tvParentSectionName.setText(section.mParentLabel);
                }

                // set space under child
                if (isSelected == false && section.mParentId > 0) {
                    // An unchosen subsection is indented under its parent only while that parent
                    // is also unchosen; finding the parent in the chosen block hides the space.
                    boolean isParentAddedBefore = false;
                    for (int i = 1; i < allSectionsList.size(); i++) {
                        Object obj = allSectionsList.get(i);
                        // The scan covers only the selected block.
                        if (obj instanceof Integer && (int) obj == MORE_TOPICS_HEADER) {
                            // we reached to more section section
                            break;
                        }
                        if (obj instanceof NewsSection && ((NewsSection)obj).mSectionId == section.mParentId) {
                            isParentAddedBefore = true;
                            break;
                        }
                    }
                    childSpace.setVisibility(isParentAddedBefore ? View.GONE : View.VISIBLE);
                } else {
                    childSpace.setVisibility(View.GONE);
                }
            }


            // set button src
            if (isSelected) {
                ivAddRemoveButton.setImageResource(R.drawable.ic_remove_circle);
                // The drag handle shows only when at least two sections are chosen, which is when
                // the index is above 2, since a single row has nothing to reorder against.
                ivDragHandle.setVisibility(lastSelectedSectionIndex > 2 ? View.VISIBLE : View.GONE);
            } else {
                ivAddRemoveButton.setImageResource(R.drawable.ic_add_circle);
                ivDragHandle.setVisibility(View.GONE);
            }

            ivAddRemoveButton.setOnClickListener(view -> {
                        // The position is read at click time, because moves shift rows without
                        // rebinding them. A full refresh leaves it unknown until the next layout.
                        int clickedPosition = getBindingAdapterPosition();
                        if (clickedPosition == RecyclerView.NO_POSITION)
                            return;
                        onSelectionChanged(clickedPosition);

                        // The vibration follows the toggle as tactile feedback on every handled
                        // tap.
                        Utils.vibrate(ivAddRemoveButton.getContext());
                    }
            );

            // Pressing the handle starts a drag through the listener; returning false leaves the
            // touch event unconsumed.
            ivDragHandle.setOnTouchListener((view, event) -> {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    onStartDragListener.onStartDrag(SectionViewHolder.this);
                }
                return false;
            });
        }

        public void onRowSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        /**
         * The icon is reset from the row's position when a drag ends, because the row may have
         * crossed the second header without being rebound.
         */
        public void onRowCleared() {
            int position = getBindingAdapterPosition();
            ivAddRemoveButton.setImageResource(position < lastSelectedSectionIndex ? R.drawable.ic_remove_circle : R.drawable.ic_add_circle);
            itemView.setBackgroundColor(Color.WHITE);
        }
    }

    public class ListHeaderViewHolder extends RecyclerView.ViewHolder {
        public ListHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public class MoreTopicsHeaderViewHolder extends RecyclerView.ViewHolder {
        public MoreTopicsHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}

/*
 * Lets the user tick which sections feed the timeline, in a multiple-choice list shown in a dialog
 * window placed below the header. The sections field keeps the selectable sections in adapter
 * order, so list positions map back to NewsSection objects. The current timeline sections start
 * checked. Done stores the checked ones through TimeLineHelper and reports whether they differ
 * from the starting choice. Cancel dismisses without saving. onStart sizes and positions the
 * window from the values given to newInstance.
 */
package com.calvabex.fragments;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.calvabex.mflib_common.R;
import com.calvabex.timeline.TimeLineHelper;
import com.calvabex.utils.SectionHandler;

import java.util.ArrayList;

/**
 * Picks the sections the timeline shows. Laid over the section list, below the header; Done
 * saves the choice and tells the host (OnTimelineSettingsChangedListener), which reloads.
 */
public class TimelineSettingsFragment extends DialogFragment {

    /**
     * timelineChanged compares the saved and starting lists as ordered lists, using
     * NewsSection.equals.
     */
    public interface OnTimelineSettingsChangedListener {
        void onTimelineSettingsChanged(boolean timelineChanged);
    }

    private final ArrayList<SectionHandler.NewsSection> sections = new ArrayList<>();

    /**
     * height and width give the area to cover, and headerBottom the y at which the window starts;
     * onStart reads all three.
     */
    public static TimelineSettingsFragment newInstance(int height, int width, int headerBottom) {
        Bundle args = new Bundle();
        args.putInt("height", height);
        args.putInt("width", width);
        args.putInt("headerBottom", headerBottom);
        TimelineSettingsFragment fragment = new TimelineSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar, so the layout fills the whole window.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timeline_settings, container, false);
        ListView listView = view.findViewById(R.id.timelineSectionsList);

        // Cleared first because onCreateView runs again for each new view, and indices must match
        // adapter positions.
        sections.clear();
        sections.addAll(TimeLineHelper.getSelectableSections());
        ArrayList<String> labels = new ArrayList<>();
        // List labels come from NewsSection.toString().
        for (SectionHandler.NewsSection section : sections)
            labels.add(section.toString());
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_multiple_choice, labels));

        final ArrayList<SectionHandler.NewsSection> chosen = TimeLineHelper.getTimelineSections(requireContext());
        // contains relies on NewsSection.equals to match stored sections to selectable ones.
        for (int i = 0; i < sections.size(); i++)
            listView.setItemChecked(i, chosen.contains(sections.get(i)));

        view.findViewById(R.id.btnTimelineCancel).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.btnTimelineDone).setOnClickListener(v -> {
            // Picked sections follow list order. An empty choice is saved as well.
            ArrayList<SectionHandler.NewsSection> picked = new ArrayList<>();
            for (int i = 0; i < sections.size(); i++)
                if (listView.isItemChecked(i))
                    picked.add(sections.get(i));
            TimeLineHelper.setTimelineSections(picked);
            dismiss();
            // The host is notified after dismiss, only if the activity implements the listener.
            if (getActivity() instanceof OnTimelineSettingsChangedListener)
                ((OnTimelineSettingsChangedListener) getActivity()).onTimelineSettingsChanged(!picked.equals(chosen));
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog() == null ? null : getDialog().getWindow();
        if (window == null)
            return;
        Bundle args = requireArguments();
        int top = args.getInt("headerBottom");
        // The window gets the space below the header: height 1600 with headerBottom 200 gives a
        // 1400-pixel window placed at y 200.
        int height = args.getInt("height") - top;
        int width = args.getInt("width");
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.TOP;
        params.y = top;
        // Non-positive sizes fall back: width to match parent, height to wrap content, as when
        // headerBottom is at least the height.
        params.width = width > 0 ? width : WindowManager.LayoutParams.MATCH_PARENT;
        params.height = height > 0 ? height : WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);
    }
}

/*
 * Binds a list of content items to section_front_row views for a ListView. Each row shows the
 * title with HTML tags stripped, a relative publication date that is hidden when unknown, and the
 * item's icon through TimelineAdapter.showImage. The row and its share button both carry the row
 * position as their tag and use the same activity listener, so the activity has to tell the two
 * views apart. The adapter keeps the caller's list itself, so it shows whatever that list holds
 * when the rows are next drawn.
 */
package com.calvabex.adapter;

import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.ArrayList;

/**
 * The rows of a list section: title, date and image. A row carries its index into the content
 * list as its tag and the activity as its click listener (SectionFrontActivity.onClick opens it);
 * the share button shares the row's item.
 */
public class SectionFrontAdapter extends BaseAdapter {
    private final FragmentActivity activity;
    /**
     * The caller's list, held by reference; it gives the row order and the indices used as tags.
     */
    private final ArrayList<ContentTable.ContentItem> items;
    private final LayoutInflater inflater;

    public SectionFrontAdapter(FragmentActivity activity, SectionHandler.NewsSection section, ArrayList<ContentTable.ContentItem> items, ListView listView) {
        this.activity = activity;
        this.items = items;
        this.inflater = LayoutInflater.from(listView.getContext());
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView shows no rows.
        return items == null ? 0 : items.size();
    }

    @Override
    public ContentTable.ContentItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows keep the previous item's text, visibility and listeners, so every field
        // below is set on each call, not only on inflation.
        View row = convertView != null ? convertView : inflater.inflate(R.layout.section_front_row, parent, false);
        ContentTable.ContentItem item = items.get(position);

        ((TextView) row.findViewById(R.id.rowTitle)).setText(Utils.stripHTMLTags(item.getTitle()));
        TextView date = row.findViewById(R.id.rowDate);
        String dateText = formatDate(item.getPubDate());
        date.setText(dateText);
        // Visibility is set both ways because a recycled row may have hidden the date for an
        // earlier item.
        date.setVisibility(TextUtils.isEmpty(dateText) ? View.GONE : View.VISIBLE);

        TimelineAdapter.showImage(row.findViewById(R.id.rowImage), item.getIconPath());

        // This is null when the activity does not implement OnClickListener; setting null also
        // clears a listener left on a recycled row.
        View.OnClickListener listener = activity instanceof View.OnClickListener ? (View.OnClickListener) activity : null;
        // The tag is the position, not the item, so the listener must look the item up in the same
        // list by index.
        row.setTag(position);
        row.setOnClickListener(listener);

        View share = row.findViewById(R.id.share);
        share.setTag(position);
        // The share button shows only for items with a share URL, e.g. an empty URL gives GONE.
        share.setVisibility(TextUtils.isEmpty(item.getShareUrl()) ? View.GONE : View.VISIBLE);
        share.setOnClickListener(listener);
        return row;
    }

    /**
     * The publication time (epoch ms) as relative time, e.g. "5 minutes ago"; "" when unknown.
     */
    static String formatDate(long time) {
        // Zero or negative times count as unknown, so the caller gets "" and hides the date view.
        if (time <= 0)
            return "";
        // Minute resolution means the smallest unit shown is minutes, so a story published seconds
        // ago is not shown in seconds.
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }
}

package com.calvabex.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;

import java.util.ArrayList;

/**
 * Rows of the timeline (each story with the name of its own section) and of photo / video
 * galleries. A row's tag is its index in the shown content list and the activity handles its
 * click.
 */
public class TimelineAdapter extends BaseAdapter {

    private final Activity activity;
    private final SectionHandler.NewsSection section;
    private final ArrayList<ContentTable.ContentItem> contentItems;

    public TimelineAdapter(Activity activity, SectionHandler.NewsSection section,
                           ArrayList<ContentTable.ContentItem> contentItems, ListView listView) {
        this.activity = activity;
        this.section = section;
        this.contentItems = contentItems;
    }

    @Override
    public int getCount() {
        return contentItems == null ? 0 : contentItems.size();
    }

    @Override
    public Object getItem(int position) {
        return contentItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.row_timeline, parent, false);
        ContentTable.ContentItem item = contentItems.get(position);
        String subtitle = null;
        if (section != null && section.mSectionType == 11) {
            SectionHandler.NewsSection itemSection = SectionHandler.getSection(item.getSectionID());
            if (itemSection != null)
                subtitle = itemSection.mLabel;
        }
        bindStory(row, item, subtitle);
        row.setTag(position);
        if (activity instanceof View.OnClickListener)
            row.setOnClickListener((View.OnClickListener) activity);
        return row;
    }

    /** Fills a row_timeline view: title, optional subtitle and the story's image. */
    public static void bindStory(View row, ContentTable.ContentItem item, String subtitle) {
        ((TextView) row.findViewById(R.id.tvStoryTitle)).setText(item.getTitle());
        TextView tvSubtitle = row.findViewById(R.id.tvStorySubtitle);
        tvSubtitle.setText(subtitle);
        tvSubtitle.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        showImage(row.findViewById(R.id.ivStoryImage), item.getIconPath());
    }

    /** The story's image, cropped to the view; the view is hidden when there is none. */
    public static void showImage(ImageView image, String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            Glide.with(image).clear(image);
            image.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.VISIBLE);
            Glide.with(image).load(imageUrl).centerCrop().into(image);
        }
    }
}

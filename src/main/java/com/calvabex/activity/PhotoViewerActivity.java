/*
 * Shows a gallery item's photos as a horizontal, snapping pager, with a caption per page and an "n
 * / total" counter. openPhotoGallery puts the section id and the serializable item into the
 * intent, and onCreate reads them back. onCreate then fills the photos list through readPhotos;
 * when nothing is found it shows a toast and finishes before any view is wired. PhotoAdapter reads
 * the same list, so the list must be filled before the adapter is set. A scroll listener refreshes
 * the counter each time the pager comes to rest.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A photo gallery item's photos (its media list of {media, caption, thumbnail}), one per page.
 */
public class PhotoViewerActivity extends MFFragmentActivity {
    private static final String EXTRA_SECTION_ID = "SECTION_ID";
    private static final String EXTRA_ITEM = "GALLERY_ITEM";

    /**
     * Each entry is {image URL, caption}, and the caption may be empty. The list is filled once in
     * onCreate and only read after that.
     */
    private final List<String[]> photos = new ArrayList<>();
    private ContentTable.ContentItem item;
    /**
     * Stays "" when the section or its label is missing, and analytics then uses the title in its
     * place.
     */
    private String sectionLabel = "";
    private TextView counterView;

    public static void openPhotoGallery(Activity activity, int sectionId, ContentTable.ContentItem item) {
        Intent intent = new Intent(activity, PhotoViewerActivity.class);
        intent.putExtra(EXTRA_SECTION_ID, sectionId);
        intent.putExtra(EXTRA_ITEM, item);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_viewer);
        item = (ContentTable.ContentItem) getIntent().getSerializableExtra(EXTRA_ITEM);
        // When the extra is absent the id defaults to 0; a null section leaves sectionLabel empty.
        SectionHandler.NewsSection section = SectionHandler.getSection(getIntent().getIntExtra(EXTRA_SECTION_ID, 0));
        if (section != null && section.mLabel != null)
            sectionLabel = section.mLabel;
        if (item != null)
            readPhotos(item);
        // This also covers a missing item: readPhotos runs only for a non-null item, so a
        // non-empty list here means item is non-null for the code below.
        if (photos.isEmpty()) {
            Toast.makeText(this, R.string.gallery_empty, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        String title = item.getTitle() == null ? "" : item.getTitle();
        setTitle(title);
        ((TextView) findViewById(R.id.photoTitle)).setText(title);
        counterView = findViewById(R.id.photoCounter);
        findViewById(R.id.photoClose).setOnClickListener(v -> finish());

        RecyclerView pager = findViewById(R.id.photoPager);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        pager.setLayoutManager(layoutManager);
        pager.setAdapter(new PhotoAdapter());
        // After each fling the snap helper settles the pager on one whole page, so once scrolling
        // goes idle the first completely visible position is the page on screen.
        new PagerSnapHelper().attachToRecyclerView(pager);
        pager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE)
                    showCounter(layoutManager.findFirstCompletelyVisibleItemPosition());
            }
        });
        // The pager opens at position 0, so the counter starts at "1 / n" before any scroll has
        // ended.
        showCounter(0);
        AnalyticsManager.logPageView(this, title, item.getUri(), TextUtils.isEmpty(sectionLabel) ? title : sectionLabel, item.getAuthor());
    }

    /**
     * Parses the item's media list JSON into photos and keeps only entries with a non-empty
     * "media" URL. A parse error is printed and stops the loop, but photos added before it stay.
     * If nothing was collected, the item's icon path, with its title as caption, becomes the
     * single photo. With no icon either, the list stays empty and onCreate closes the screen.
     */
    private void readPhotos(ContentTable.ContentItem galleryItem) {
        try {
            if (galleryItem.getMediaCount() > 0 && !TextUtils.isEmpty(galleryItem.getMediaList())) {
                JSONArray media = new JSONArray(galleryItem.getMediaList());
                for (int i = 0; i < media.length(); i++) {
                    JSONObject photo = media.optJSONObject(i);
                    if (photo != null && !TextUtils.isEmpty(photo.optString("media")))
                        photos.add(new String[]{photo.optString("media"), photo.optString("caption")});
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (photos.isEmpty() && !TextUtils.isEmpty(galleryItem.getIconPath()))
            photos.add(new String[]{galleryItem.getIconPath(), galleryItem.getTitle()});
    }

    private void showCounter(int position) {
        // findFirstCompletelyVisibleItemPosition returns -1 when no page is fully visible, and the
        // old text is kept in that case. For example, position 2 of 5 photos shows "3 / 5".
        if (position >= 0)
            counterView.setText((position + 1) + " / " + photos.size());
    }

    private class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoHolder> {
        class PhotoHolder extends RecyclerView.ViewHolder {
            final ImageView image;
            final TextView caption;

            PhotoHolder(View view) {
                super(view);
                image = view.findViewById(R.id.photoImage);
                caption = view.findViewById(R.id.photoCaption);
            }
        }

        @NonNull
        @Override
        public PhotoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new PhotoHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_photo_viewer, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull PhotoHolder holder, int position) {
            String[] photo = photos.get(position);
            // Glide ties the load to the activity's lifecycle, and a recycled holder's image is
            // replaced by the new load.
            Glide.with(PhotoViewerActivity.this).load(photo[0]).into(holder.image);
            holder.caption.setText(photo[1]);
            // Pages with an empty caption hide the caption view, so no blank strip shows.
            holder.caption.setVisibility(TextUtils.isEmpty(photo[1]) ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            return photos.size();
        }
    }
}

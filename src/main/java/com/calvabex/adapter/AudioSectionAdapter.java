/*
 * Flattens the current section's content items into RecyclerView rows: one per item, plus one per
 * media entry of each expanded item. The constructor copies the items from SectionContentModel
 * once, builds the rows and registers with AudioPlayerViewModel. onBindViewHolder and getItemCount
 * read only rows, so buildRows must be rerun whenever the expanded set changes. Binding reads
 * playback state from AudioPlayerViewModel and download state from AudioDownloadsModel, and every
 * user action is passed to AdapterCallback. Playback notifications carrying a Boolean trigger a
 * full rebind on the main thread.
 */
package com.calvabex.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audiodownloads.AudioDownloadsModel;
import com.calvabex.database.AudioDownloadsTable;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.model.SectionContentModel;
import com.calvabex.utils.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Episodes of the audio section on screen: one row per item (title, date, duration, play and
 * download buttons) and, once expanded, one row per entry of its media list. Follows the player
 * through AudioPlayerViewModel (it notifies a Boolean when playback starts or stops).
 */
public class AudioSectionAdapter extends RecyclerView.Adapter<AudioSectionAdapter.ViewHolder> implements java.util.Observer {

    /**
     * Actions the adapter hands to its host. mediaSeqNumber selects an entry of the item's media
     * list.
     */
    public interface AdapterCallback {
        void playAudio(ContentTable.ContentItem contentItem, int mediaSeqNumber);

        /** mediaSeqNumber -1: the item's own audio. */
        void downloadAudio(ContentTable.ContentItem contentItem, int mediaSeqNumber);

        void deleteDownloadedAudio(String audioId);

        void cancelAudioDownload(String audioId);

        RecyclerView getRecyclerView();
    }

    /** An item row (mediaIndex -1) or a media-list entry row. */
    private static class Row {
        final ContentTable.ContentItem item;
        final int mediaIndex;
        /**
         * Entry mediaIndex of the media list, or entry 0 for an item row. It is null when the item
         * has no media list or the entry is not a JSON object.
         */
        final JSONObject media;

        Row(ContentTable.ContentItem item, int mediaIndex, JSONObject media) {
            this.item = item;
            this.mediaIndex = mediaIndex;
            this.media = media;
        }
    }

    private final Context context;
    private final AdapterCallback callback;
    /**
     * A snapshot taken in the constructor; later changes to SectionContentModel do not reach it.
     */
    private final ArrayList<ContentTable.ContentItem> items = new ArrayList<>();
    /**
     * Membership relies on ContentItem's equals and hashCode.
     */
    private final Set<ContentTable.ContentItem> expanded = new HashSet<>();
    private final ArrayList<Row> rows = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AudioSectionAdapter(Context context, AdapterCallback callback) {
        this.context = context;
        this.callback = callback;
        ArrayList<ContentTable.ContentItem> list = SectionContentModel.getInstance().getContentList();
        if (list != null)
            items.addAll(list);
        buildRows();
        AudioPlayerViewModel.getInstance().addObserver(this);
    }

    /**
     * A zero media count or any parse error gives an empty array, so callers never receive an
     * exception or null.
     */
    private static JSONArray mediaList(ContentTable.ContentItem item) {
        try {
            return item.getMediaCount() > 0 ? new JSONArray(item.getMediaList()) : new JSONArray();
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Example: an item with three media entries gives one row when collapsed, and four when
     * expanded (the item row plus entries 0, 1 and 2). An item with a single entry never gets
     * entry rows, because its item row already stands for entry 0.
     */
    private void buildRows() {
        rows.clear();
        for (ContentTable.ContentItem item : items) {
            JSONArray media = mediaList(item);
            rows.add(new Row(item, -1, media.optJSONObject(0)));
            if (media.length() > 1 && expanded.contains(item)) {
                for (int i = 0; i < media.length(); i++)
                    rows.add(new Row(item, i, media.optJSONObject(i)));
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.row_audio_episode, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder h, int position) {
        Row row = rows.get(position);
        boolean isEntry = row.mediaIndex >= 0;
        // An item row stands for media entry 0, or for the item's own audio when it has no media list.
        int seq = isEntry ? row.mediaIndex : (row.media != null ? 0 : -1);
        // This URL identifies the audio for playback state and downloads; for an item without a
        // media list it is the item's URI.
        String audioUrl = row.media != null ? row.media.optString("media") : row.item.getUri();

        View v0 = h.itemView;
        // padStart is the layout's original start padding, captured once per holder, so recycling
        // never stacks the indent. With padStart 16, entry rows get 64 and item rows keep 16.
        v0.setPaddingRelative(h.padStart + (isEntry ? h.padStart * 3 : 0), v0.getPaddingTop(), v0.getPaddingEnd(), v0.getPaddingBottom());
        String caption = row.media != null ? row.media.optString("caption") : "";
        h.title.setText(isEntry && !caption.isEmpty() ? caption : row.item.getTitle());
        h.date.setVisibility(isEntry || row.item.getPubDate() <= 0 ? View.GONE : View.VISIBLE);
        // The date text is set only when the date is known. Otherwise the view is hidden, so stale
        // text from a recycled row stays out of sight.
        if (row.item.getPubDate() > 0)
            h.date.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(row.item.getPubDate())));
        String duration = formatDuration(row.media == null ? null : row.media.optString("duration"));
        h.duration.setText(duration);
        h.duration.setVisibility(duration.isEmpty() ? View.GONE : View.VISIBLE);

        AudioPlayerViewModel player = AudioPlayerViewModel.getInstance();
        // A row counts as playing only when its URL is the player's current URL and the player is
        // playing. A paused current track shows the play icon.
        boolean playing = !TextUtils.isEmpty(audioUrl) && audioUrl.equals(player.getNowPlayingAudioUrl()) && player.isPlaying();
        h.play.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        h.play.setColorFilter(AppConfig.getAppColorScheme());
        h.play.setContentDescription(playing ? "Pause" : "Play");
        // Play never receives -1, because an item without a media list plays as sequence 0.
        // Download still receives -1 for the item's own audio.
        View.OnClickListener play = v -> callback.playAudio(row.item, Math.max(seq, 0));
        h.play.setOnClickListener(play);
        h.itemView.setOnClickListener(play);

        // No record means not downloaded. A record without a positive timestamp means the download
        // is in progress, and a positive timestamp means it finished. Cancel and delete are keyed
        // by the audio URL.
        AudioDownloadsTable.AudioDownloadItem download = AudioDownloadsModel.getInstance().getDownloadInfo(audioUrl);
        if (download == null) {
            h.downloadState.setVisibility(View.GONE);
            h.download.setImageResource(android.R.drawable.stat_sys_download);
            h.download.setContentDescription("Download");
            h.download.setOnClickListener(v -> callback.downloadAudio(row.item, seq));
        } else if (download.getDownloadTimestamp() <= 0) {
            h.downloadState.setVisibility(View.VISIBLE);
            h.downloadState.setText("Downloading…");
            h.download.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
            h.download.setContentDescription("Cancel download");
            h.download.setOnClickListener(v -> callback.cancelAudioDownload(audioUrl));
        } else {
            h.downloadState.setVisibility(View.VISIBLE);
            h.downloadState.setText("Downloaded");
            h.download.setImageResource(android.R.drawable.ic_menu_delete);
            h.download.setContentDescription("Delete download");
            h.download.setOnClickListener(v -> callback.deleteDownloadedAudio(audioUrl));
        }
        // Rows with no audio URL hide the download button, whatever state was bound above.
        h.download.setVisibility(TextUtils.isEmpty(audioUrl) ? View.GONE : View.VISIBLE);

        boolean expandable = !isEntry && row.item.getMediaCount() > 1;
        h.expand.setVisibility(expandable ? View.VISIBLE : View.GONE);
        if (expandable) {
            boolean open = expanded.contains(row.item);
            h.expand.setImageResource(open ? android.R.drawable.arrow_up_float : android.R.drawable.arrow_down_float);
            h.expand.setOnClickListener(v -> {
                // remove returns false when the item was not expanded, so one click collapses an
                // open item and expands a closed one.
                if (!expanded.remove(row.item))
                    expanded.add(row.item);
                buildRows();
                notifyDataSetChanged();
            });
        }
    }

    /** Seconds ("754") as m:ss / h:mm:ss; any other text as given. */
    private static String formatDuration(String duration) {
        if (TextUtils.isEmpty(duration))
            return "";
        // Example: "754" becomes "12:34" and "3725" becomes "1:02:05". Text with a colon, such as
        // "12:34", is not digits only and is returned unchanged.
        return TextUtils.isDigitsOnly(duration) ? DateUtils.formatElapsedTime(Long.parseLong(duration)) : duration;
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public void update(java.util.Observable o, Object arg) {
        // Only Boolean notifications cause a rebind. The rebind is posted to the main looper, so
        // it runs on the UI thread whichever thread notifies.
        if (arg instanceof Boolean)
            mainHandler.post(this::notifyDataSetChanged);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title, date, duration, downloadState;
        final ImageView play, download, expand;
        final int padStart;

        ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.tvEpisodeTitle);
            date = v.findViewById(R.id.tvEpisodeDate);
            duration = v.findViewById(R.id.tvEpisodeDuration);
            downloadState = v.findViewById(R.id.tvEpisodeDownloadState);
            play = v.findViewById(R.id.ivEpisodePlay);
            download = v.findViewById(R.id.ivEpisodeDownload);
            expand = v.findViewById(R.id.ivEpisodeExpand);
            // The start padding from the inflated layout, used as the base for the entry-row
            // indent in onBindViewHolder.
            padStart = v.getPaddingStart();
        }
    }
}

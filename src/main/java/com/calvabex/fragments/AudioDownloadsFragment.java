/*
 * A full-screen dialog listing AudioDownloadsModel's download list through an inner RecyclerView
 * adapter. A delete takes the item out of the local list, removes it through the model, and also
 * cancels it in DownloadManager while it is unfinished. It then notifies the adapter and updates
 * the empty label. On dismiss, the hosting activity is told when it implements
 * DownloadFragmentClosedListener.
 */
package com.calvabex.fragments;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.audiodownloads.AudioDownloadsModel;
import com.calvabex.database.AudioDownloadsTable.AudioDownloadItem;
import com.calvabex.mflib_common.R;

import java.util.ArrayList;

/**
 * Manage Downloads: lists the stored episodes (complete or running) with a delete button; a
 * running download is also removed from DownloadManager. Closing tells the host.
 */
public class AudioDownloadsFragment extends DialogFragment {

    /**
     * Implemented by the hosting activity. It is called from onDismiss, so it runs however the
     * dialog was closed.
     */
    public interface DownloadFragmentClosedListener {
        void onDownloadFragmentClosed();
    }

    /**
     * The adapter binds from this list and removes from it on delete, so its size is always the
     * adapter's item count.
     */
    private ArrayList<AudioDownloadItem> downloads;
    private TextView emptyView;

    public AudioDownloadsFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_audio_downloads, container, false);
        downloads = AudioDownloadsModel.getInstance().getDownloadsList();
        emptyView = root.findViewById(R.id.tvDownloadsEmpty);
        RecyclerView list = root.findViewById(R.id.rvDownloads);
        list.setLayoutManager(new LinearLayoutManager(root.getContext()));
        list.setAdapter(new DownloadsAdapter());
        root.findViewById(R.id.btnDownloadsClose).setOnClickListener(v -> dismiss());
        updateEmptyView();
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Makes the window match the parent in both directions. The null checks cover a fragment
        // that is shown without a dialog or window.
        if (getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() instanceof DownloadFragmentClosedListener)
            ((DownloadFragmentClosedListener) getActivity()).onDownloadFragmentClosed();
    }

    private void updateEmptyView() {
        emptyView.setVisibility(downloads.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void delete(AudioDownloadItem item) {
        // A timestamp of zero or less marks a download still running, the same rule that shows
        // "Downloading…". Such a download is also removed from DownloadManager by its id. A
        // finished one is only deleted through the model, by audio URL.
        if (item.getDownloadTimestamp() <= 0) {
            DownloadManager dm = (DownloadManager) requireContext().getSystemService(Context.DOWNLOAD_SERVICE);
            dm.remove(item.getDownloadId());
        }
        AudioDownloadsModel.getInstance().deleteDownloadItem(item.getAudioUrl());
    }

    private class DownloadsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Rows keep no fields, so an anonymous ViewHolder wraps the inflated row and the views
            // are looked up on each bind.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_audio_download, parent, false)) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            AudioDownloadItem item = downloads.get(position);
            View v = holder.itemView;
            ((TextView) v.findViewById(R.id.tvDownloadTitle)).setText(item.getTitle());
            ((TextView) v.findViewById(R.id.tvDownloadDescription)).setText(item.getDescription());
            ((TextView) v.findViewById(R.id.tvDownloadStatus)).setText(item.getDownloadTimestamp() > 0 ? "Downloaded" : "Downloading…");
            v.findViewById(R.id.ivDownloadDelete).setOnClickListener(b -> {
                // The position is read at tap time, because earlier deletes shift the rows after
                // their bind. NO_POSITION means the row is already being removed, so the tap is
                // ignored.
                int pos = holder.getBindingAdapterPosition();
                if (pos == RecyclerView.NO_POSITION)
                    return;
                // The entry leaves the list before notifyItemRemoved, so getItemCount already
                // gives the new size. For example, deleting position 2 of 5 leaves 4 items, and
                // the last two rows move up one place.
                delete(downloads.remove(pos));
                notifyItemRemoved(pos);
                updateEmptyView();
            });
        }

        @Override
        public int getItemCount() {
            return downloads.size();
        }
    }
}

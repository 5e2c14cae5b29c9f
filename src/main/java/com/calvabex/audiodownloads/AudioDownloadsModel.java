package com.calvabex.audiodownloads;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.database.AudioDownloadsTable;
import com.calvabex.database.AudioDownloadsTable.AudioDownloadItem;
import com.calvabex.utils.MFApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Podcast downloads, keyed by audio URL, over AudioDownloadsTable. A row is added when the
 * DownloadManager request is queued (timestamp 0). When DownloadManager reports it finished, the
 * file is moved from the external Downloads dir to getFilesDir() (where the player reads it), the
 * row gets its timestamp and the section front is told; a failed download is dropped.
 */
public class AudioDownloadsModel {
    private static final String TAG = "AudioDownloadsModel";
    private static AudioDownloadsModel instance;
    private volatile Map<String, AudioDownloadItem> downloads = new ConcurrentHashMap<>();

    public static synchronized AudioDownloadsModel getInstance() {
        if (instance == null)
            instance = new AudioDownloadsModel();
        return instance;
    }

    private AudioDownloadsModel() {
        Context context = MFApp.getContext();
        ContextCompat.registerReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                new Thread(() -> onDownloadFinished(id), "audioDownloadComplete").start();
            }
        }, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
        getDownloadsList();
    }

    /** Reloads the rows; downloads still marked running are checked against DownloadManager. */
    public ArrayList<AudioDownloadItem> getDownloadsList() {
        ArrayList<AudioDownloadItem> list = AudioDownloadsTable.getInstance().getAllDownloads();
        Map<String, AudioDownloadItem> map = new ConcurrentHashMap<>();
        ArrayList<Long> pending = new ArrayList<>();
        for (AudioDownloadItem item : list) {
            if (item.getAudioUrl() != null)
                map.put(item.getAudioUrl(), item);
            if (item.getDownloadTimestamp() <= 0)
                pending.add(item.getDownloadId());
        }
        downloads = map;
        if (!pending.isEmpty()) {
            new Thread(() -> {
                for (long id : pending)
                    onDownloadFinished(id);
            }, "audioDownloadCheck").start();
        }
        return list;
    }

    public void addDownload(AudioDownloadItem item) {
        AudioDownloadsTable.getInstance().addDownload(item);
        downloads.put(item.getAudioUrl(), item);
    }

    public AudioDownloadItem getDownloadInfo(String audioUrl) {
        return audioUrl == null ? null : downloads.get(audioUrl);
    }

    public boolean isDownloaded(String audioUrl) {
        AudioDownloadItem item = getDownloadInfo(audioUrl);
        return item != null && item.getDownloadTimestamp() > 0;
    }

    /** Removes the row and its file (wherever it is); DownloadManager jobs are the caller's. */
    public void deleteDownloadItem(String audioUrl) {
        AudioDownloadItem item = audioUrl == null ? null : downloads.remove(audioUrl);
        if (item == null)
            item = AudioDownloadsTable.getInstance().getDownload(audioUrl);
        AudioDownloadsTable.getInstance().deleteDownload(audioUrl);
        if (item != null && !TextUtils.isEmpty(item.getLocalFilePath())) {
            Context context = MFApp.getContext();
            new File(context.getFilesDir(), item.getLocalFilePath()).delete();
            File external = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (external != null)
                new File(external, item.getLocalFilePath()).delete();
        }
    }

    /** Off the main thread. Ignores ids of no stored row, finished rows and downloads still running. */
    private synchronized void onDownloadFinished(long downloadId) {
        AudioDownloadItem item = AudioDownloadsTable.getInstance().getDownloadById(downloadId);
        if (item == null || item.getDownloadTimestamp() > 0)
            return;
        int status = getStatus(downloadId);
        if (status == DownloadManager.STATUS_SUCCESSFUL && moveToFilesDir(item)) {
            item.setDownloadTimestamp(System.currentTimeMillis());
            addDownload(item);
            notifySectionFront("Download Complete");
        } else if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED || status == -1) {
            Log.e(TAG, "download failed (status " + status + "): " + item.getAudioUrl());
            deleteDownloadItem(item.getAudioUrl());
            // An empty message makes the section front show its download-cancelled text.
            notifySectionFront("");
        }
    }

    /** DownloadManager status of the job, -1 when it no longer exists. */
    private int getStatus(long downloadId) {
        DownloadManager dm = (DownloadManager) MFApp.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor c = dm.query(new DownloadManager.Query().setFilterById(downloadId))) {
            return c != null && c.moveToFirst() ? c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) : -1;
        } catch (Exception e) {
            Log.e(TAG, "status of " + downloadId, e);
            return -1;
        }
    }

    /** The request stored the file under the external Downloads dir; the player reads getFilesDir(). */
    private boolean moveToFilesDir(AudioDownloadItem item) {
        Context context = MFApp.getContext();
        File target = new File(context.getFilesDir(), item.getLocalFilePath());
        File external = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File source = external == null ? null : new File(external, item.getLocalFilePath());
        if (source == null || !source.exists())
            return target.exists();
        if (source.renameTo(target))
            return true;
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
        } catch (IOException e) {
            Log.e(TAG, "moving " + source, e);
            target.delete();
            return false;
        }
        source.delete();
        return true;
    }

    /**
     * Sends the completion broadcast the resumed section front hears. Unless a section front is
     * known to be resumed, a completed download also sets the flag it replays on its next resume.
     */
    private void notifySectionFront(String toastMsg) {
        if (!toastMsg.isEmpty() && !MFApp.isDefaultActivityResumed())
            SectionFrontActivity.refreshAudioDownloadStatus = true;
        Context context = MFApp.getContext();
        Intent intent = new Intent(SectionFrontActivity.NOTIFY_DOWNLOAD_COMPLETE);
        intent.putExtra("toastMsg", toastMsg);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}

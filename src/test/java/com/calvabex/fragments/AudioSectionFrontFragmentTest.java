/*
 * Tests the podcast episode list reached by picking Podcasts from the menu: playing and pausing
 * episodes, an empty list, and episode downloads through the shadow DownloadManager, including
 * completion, offline play from the stored file, cancelling, the manage-downloads screen, low
 * space and offline warnings. open() sets the free space the download check will see before
 * starting the app, and the helpers read rows by child index.
 */
package com.calvabex.fragments;

import static com.calvabex.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.*;
import android.content.*;
import android.net.*;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audiodownloads.AudioDownloadsModel;
import com.calvabex.database.AudioDownloadsTable.AudioDownloadItem;
import com.calvabex.mflib_common.R;
import com.calvabex.model.SectionContentModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AudioSectionFrontFragmentTest {
    /**
     * Context used for system services, broadcasts and the app's files directory.
     */
    final Context app = RuntimeEnvironment.getApplication();
    /**
     * The shared player model that nowPlaying() and the empty-list test read.
     */
    final AudioPlayerViewModel vm = AudioPlayerViewModel.getInstance();
    SectionFrontActivity sfa;
    AudioSectionFrontFragment front;

    /**
     * Registers the free, total and available blocks for the data directory before the app starts,
     * so downloads see that much space. Tests that do not download pass 0. Waits until the
     * fragment exists and its list shows three rows.
     */
    void open(int freeBlocks) throws Exception {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), freeBlocks, freeBlocks, freeBlocks);
        sfa = start();
        DiscoverStationsFragmentTest.pick(sfa, "Podcasts");
        assertTrue(waitUntil(() -> (front = (AudioSectionFrontFragment) sfa.getSupportFragmentManager()
                .findFragmentByTag("AudioSectionFrontFragment")) != null && front.getRecyclerView().getChildCount() == 3, 5000));
    }

    /**
     * Rows are found by child index, which is their order on screen.
     */
    View row(int i, int id) {
        return front.getRecyclerView().getChildAt(i).findViewById(id);
    }

    /** The row's download state: "", "Downloading…" or "Downloaded". */
    String download(int i) {
        // Idles first so that a state change can be rebound before the label is read; a hidden
        // label counts as "".
        idle(200);
        TextView state = (TextView) row(i, R.id.tvEpisodeDownloadState);
        return state.getVisibility() == View.VISIBLE ? state.getText().toString() : "";
    }

    /**
     * The URL while playing, else "", so a pause reads as empty.
     */
    static String nowPlaying() {
        return AudioPlayerViewModel.getInstance().isPlaying() ? AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl() : "";
    }

    @Test
    public void episodesPlayFromTheListAndTheOnePlayingPauses() throws Exception {
        open(0);
        assertEquals("The Morning Brief: June 10", ((TextView) row(0, R.id.tvEpisodeTitle)).getText().toString());
        front.requireView().findViewById(R.id.tvPlayLatest).performClick();
        assertTrue(waitUntil(() -> nowPlaying().endsWith("/episode_503_1.mp3"), 5000));
        idle(200);
        // The playing row's play button turns into a Pause button.
        assertEquals("Pause", row(0, R.id.ivEpisodePlay).getContentDescription());
        // Expanding the first row shows more rows, so the third child is now the "Weather and
        // traffic" episode.
        row(0, R.id.ivEpisodeExpand).performClick();
        idle(200);
        assertEquals("Weather and traffic", ((TextView) row(2, R.id.tvEpisodeTitle)).getText().toString());
        row(2, R.id.ivEpisodePlay).performClick();
        assertTrue(waitUntil(() -> nowPlaying().endsWith("/episode_503_2.mp3"), 5000));
        // A second click on the row that is playing pauses it.
        row(2, R.id.ivEpisodePlay).performClick();
        assertTrue(waitUntil(() -> nowPlaying().isEmpty(), 3000));
    }

    @Test
    public void anEmptySectionTakesPlayerUpdatesAndPlayLatestPlaysNothing() throws Exception {
        open(0);
        SectionContentModel model = SectionContentModel.getInstance();
        // Empties the model's list for the current section; detaching and attaching the fragment
        // then rebuilds its view from the empty data.
        model.setData(model.getSection(), new ArrayList<>(), 0);
        sfa.getSupportFragmentManager().beginTransaction().detach(front).commitNow();
        sfa.getSupportFragmentManager().beginTransaction().attach(front).commitNow();
        sfa.findViewById(R.id.miniPlayerPlayPause).performClick(); // the radio that started with the app
        assertTrue(waitUntil(() -> !vm.isPlaying(), 3000));
        front.requireView().findViewById(R.id.tvPlayLatest).performClick();
        // With no episodes, Play latest starts nothing, and the empty message shows.
        idle(300);
        assertEquals("", nowPlaying());
        assertEquals(View.VISIBLE, front.requireView().findViewById(R.id.emptyMsg).getVisibility());
    }

    @Test
    public void aCompletedDownloadPlaysOfflineFromItsFileUntilDeleted() throws Exception {
        // Enough free blocks for the space check to allow a download.
        open(100000);
        row(1, R.id.ivEpisodeDownload).performClick();
        assertTrue(waitUntil(() -> download(1).equals("Downloading…"), 3000));
        AudioDownloadItem item = AudioDownloadsModel.getInstance().getDownloadsList().get(0);
        assertTrue(item.getAudioUrl().endsWith("/episode_502_1.mp3"));
        // Looks up the shadow request by the item's download ID to reach its destination and
        // status.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE))
                .getRequest(item.getDownloadId()));
        File downloaded = new File(request.getDestination().getPath());
        // Creates the file the download manager would have written, then marks the request
        // successful and broadcasts completion for that ID.
        assertTrue(downloaded.createNewFile());
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, item.getDownloadId()));
        assertTrue(waitUntil(() -> "Download Complete".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals("Downloaded", download(1));
        File stored = new File(app.getFilesDir(), item.getLocalFilePath());
        // On completion the file is moved into the app's files directory at the item's local path,
        // and the original no longer exists.
        assertTrue(stored.exists() && !downloaded.exists());

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        row(1, R.id.ivEpisodePlay).performClick();
        assertTrue(waitUntil(() -> nowPlaying().equals(item.getAudioUrl()), 5000));
        Object player = getField(getField(audioService, "mMediaPlayerAdapter"), "mMediaPlayer");
        // Offline, the episode plays from the stored file: the media player's data source is that
        // path, not the URL.
        assertEquals(DataSource.toDataSource(app, Uri.parse(stored.getPath())), shadowOf((android.media.MediaPlayer) player).getDataSource());

        // The download button on a downloaded row deletes the stored file and clears its state.
        row(1, R.id.ivEpisodeDownload).performClick();
        assertEquals("", download(1));
        assertFalse(stored.exists());
    }

    @Test
    public void downloadsCanBeCancelledAndManaged_lowMemoryAndOfflineAreTold() throws Exception {
        open(100000);
        row(2, R.id.ivEpisodeDownload).performClick();
        assertTrue(waitUntil(() -> download(2).equals("Downloading…"), 3000));
        // A second click while downloading cancels the download and removes its request.
        row(2, R.id.ivEpisodeDownload).performClick();
        assertEquals("", download(2));
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(dm).getRequestCount());

        row(0, R.id.ivEpisodeDownload).performClick();
        assertTrue(waitUntil(() -> download(0).equals("Downloading…"), 3000));
        // The manage-downloads screen lists the pending download; deleting it there also clears
        // the row's state and the request once the screen is closed.
        front.requireView().findViewById(R.id.tvManageDownloads).performClick();
        idle(300);
        AudioDownloadsFragment manage = (AudioDownloadsFragment) sfa.getSupportFragmentManager()
                .findFragmentByTag(AudioDownloadsFragment.class.getName());
        RecyclerView list = manage.requireView().findViewById(R.id.rvDownloads);
        assertEquals("The Morning Brief: June 10", ((TextView) list.getChildAt(0).findViewById(R.id.tvDownloadTitle)).getText().toString());
        list.getChildAt(0).findViewById(R.id.ivDownloadDelete).performClick();
        manage.requireView().findViewById(R.id.btnDownloadsClose).performClick();
        assertEquals("", download(0));
        assertEquals(0, shadowOf(dm).getRequestCount());

        // Ten free blocks out of 100 trips the low-space check, which shows a dialog instead of
        // downloading.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 10, 10);
        row(0, R.id.ivEpisodeDownload).performClick();
        assertEquals(app.getString(R.string.low_memory_text), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Offline, the download button shows an offline message instead.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        row(0, R.id.ivEpisodeDownload).performClick();
        idle(300);
        assertTrue(visibleText(sfa).contains("Device offline!"));
    }
}

/*
 * Shows the current section's audio items in a RecyclerView through AudioSectionAdapter and
 * handles the adapter's play, download, delete and cancel callbacks. loadSectionContent reads
 * SectionContentModel's content list and either shows the empty view or installs a fresh adapter,
 * then clears the loading indicator. Swipes and the refresh button go to the host activity, which
 * onAttach requires to implement SwipeRefreshLayout.OnRefreshListener. Between onStart and onStop
 * the fragment observes AudioPlayerViewModel and redraws the list on Boolean updates. Playback
 * passes a subscription check before reaching the mini player, and downloads are queued with the
 * system DownloadManager on a background thread and recorded in AudioDownloadsModel.
 */
package com.calvabex.fragments;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.adapter.AudioSectionAdapter;
import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.LibMParticleCallback;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.contentcatalogs.AudioLibrary;
import com.calvabex.audiodownloads.AudioDownloadsModel;
import com.calvabex.database.AudioDownloadsTable;
import com.calvabex.database.ContentTable;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.loginmanager.SubscriptionManager;
import com.calvabex.mflib_common.R;
import com.calvabex.model.SectionContentModel;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioSectionFrontFragment extends MFFragment
        implements AudioSectionAdapter.AdapterCallback, Observer {

    private View rootView;
    private RecyclerView recyclerView;
    /**
     * Stays null until onCreateView runs, so setLoading does nothing if it is called before the
     * view exists.
     */
    private SwipeRefreshLayout swipeRefreshLayout = null;
    private View refreshButton;
    private TextView tvEmptyMsg;

    /**
     * Replaced on every non-empty load. The old instance is first removed from
     * AudioPlayerViewModel's observers, both here and in onDetach, so the singleton does not keep
     * stale adapters.
     */
    private AudioSectionAdapter audioSectionAdapter = null;

    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay.
     */
    public AudioSectionFrontFragment() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume. Its return value is not used here.
        AudioDownloadsModel.getInstance().getDownloadsList();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with the removal in onStop, so update() only runs while the
        // fragment is started.
        AudioPlayerViewModel.getInstance().addObserver(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        AudioPlayerViewModel.getInstance().deleteObserver(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the adapter from the singleton's observer list once the fragment leaves its
        // activity.
        if(audioSectionAdapter != null) {
            AudioPlayerViewModel.getInstance().deleteObserver(audioSectionAdapter);
            audioSectionAdapter = null;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.audio_section_front_fragment, container, false);
        recyclerView = rootView.findViewById(R.id.sfListView);
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        refreshButton = rootView.findViewById(R.id.refresh);
        tvEmptyMsg = rootView.findViewById(R.id.emptyMsg);

        AppCompatTextView tvManageDownloads = rootView.findViewById(R.id.tvManageDownloads);
        // Opens the downloads screen through the parent fragment manager, tagged with its class
        // name. Any exception thrown by show() is only printed.
        tvManageDownloads.setOnClickListener((v) -> {
            try {
                new AudioDownloadsFragment().
                        show(getParentFragmentManager(), AudioDownloadsFragment.class.getName());
            }catch (Exception e) { e.printStackTrace(); }
        });

        SectionHandler.NewsSection section = SectionContentModel.getInstance().getSection();

        AppCompatImageView ivPreviewImage =  rootView.findViewById(R.id.ivPreviewImage);

        // Falls back to the app icon when there is no section or its icon URL is null or empty.
        if(section==null || (section.mIconUrl == null) || (section.mIconUrl.length() == 0)) {
            ivPreviewImage.setImageResource(R.drawable.app_icon);
        } else {
            // Glide is given the application context, so the load follows the application's
            // lifecycle, not this fragment's.
            Glide.with(MFApp.getContext()).load(section.mIconUrl).into(ivPreviewImage);
        }

        // onAttach has already enforced that the activity implements the listener, so this cast
        // holds and swipes reach the activity directly.
        swipeRefreshLayout.setOnRefreshListener((SwipeRefreshLayout.OnRefreshListener)getActivity());
        refreshButton.setOnClickListener((v) -> {
            // Taps are ignored while a refresh is already running, so a second refresh is not
            // started on top of it.
            if(!swipeRefreshLayout.isRefreshing())
                ((SwipeRefreshLayout.OnRefreshListener) getActivity()).onRefresh();
        });

        tvManageDownloads.setTextColor(AppConfig.getAppColorScheme());
        TextViewCompat.setCompoundDrawableTintList(tvManageDownloads, ColorStateList.valueOf(AppConfig.getAppColorScheme()));

        AppCompatTextView tvPlayLatest = rootView.findViewById(R.id.tvPlayLatest);
        tvPlayLatest.setOnClickListener((v) -> {
            // Plays media index 0 of the first item in the section, when it has one.
            ArrayList<ContentTable.ContentItem> contentItems = SectionContentModel.getInstance().getContentList();
            if (contentItems != null && contentItems.size() > 0)
                playAudio(contentItems.get(0), 0);
        });
        tvPlayLatest.setTextColor(AppConfig.getAppColorScheme());
        TextViewCompat.setCompoundDrawableTintList(tvPlayLatest, ColorStateList.valueOf(AppConfig.getAppColorScheme()));

        boolean showBGImage = getResources().getBoolean(R.bool.use_section_front_background_image);
        // Without the background image the list gets a plain white background. With it, the
        // drawable is set on swipeRefreshLayout further down.
        if(!showBGImage)
            recyclerView.setBackgroundColor(Color.WHITE);

        UIUtils.setAppColor(refreshButton);

        // Start the swipe to refresh indicator below the section header
        int offsetEnd = getResources().getDimensionPixelOffset(R.dimen.adapterHeaderOffset);
        // Scales the spinner in as it moves, travelling from the top down to the header offset.
        swipeRefreshLayout.setProgressViewOffset(true, 0, offsetEnd);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.white,
                android.R.color.holo_blue_bright,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(AppConfig.getAppColorScheme());
        if(showBGImage)
            swipeRefreshLayout.setBackgroundResource(R.drawable.section_front_background);

        // The layout manager is set before loadSectionContent may attach an adapter.
        setupRecyclerView();
        loadSectionContent();

        return rootView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A wrong host fails here, at attach time, rather than with a ClassCastException at the
        // first refresh.
        if (!(context instanceof SwipeRefreshLayout.OnRefreshListener)) {
            throw new RuntimeException(context + " must implement SwipeRefreshLayout.OnRefreshListener");
        }
    }

    private void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
    }

    /**
     * Hides the empty message and refresh button only when loading starts. When loading stops
     * their visibility is left to setEmptyListView.
     */
    public void setLoading(boolean isLoading) {
        if(swipeRefreshLayout!=null) {
            // make sure we set this from the UI thread
            if(Looper.myLooper() == Looper.getMainLooper()) {
                swipeRefreshLayout.setRefreshing(isLoading);
                if(isLoading) {
                    tvEmptyMsg.setVisibility(View.GONE);
                    refreshButton.setVisibility(View.GONE);
                }
            } else {
                // From a background thread the call re-posts itself to the view's queue. The
                // repeated call then runs on the main thread and takes the first branch.
                swipeRefreshLayout.post(() -> setLoading(isLoading));
            }
        }
    }

    public void loadSectionContent() {
        // Does nothing when the fragment is not attached, since the adapter needs a context.
        if(getContext() == null)
            return;

        ArrayList<ContentTable.ContentItem> contentItems = SectionContentModel.getInstance().getContentList();
        if(contentItems == null || (contentItems.size() == 0 )) {
            // A null or empty list shows the empty message and refresh button instead of the list.
            setEmptyListView(true);
        } else {
            setEmptyListView(false);
            if(audioSectionAdapter != null) {
                AudioPlayerViewModel.getInstance().deleteObserver(audioSectionAdapter);
                audioSectionAdapter = null;
            }
            // A new adapter is built on every load rather than notifying the old one. The list
            // then jumps back to the first row.
            audioSectionAdapter = new AudioSectionAdapter(getContext(), this);
            recyclerView.setAdapter(audioSectionAdapter);
            recyclerView.scrollToPosition(0);
        }

        // Runs on both paths, so the refresh spinner stops even when the section is empty.
        setLoading(false);
    }

    @Override
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void playAudio(ContentTable.ContentItem contentItem, int mediaSeqNumber) {
        //To add audio playlist items to the main audio player
        addAudioItemsToAudioLibrary();

        String audioPath = null, audioTitle = null;
        // An item with media entries uses the one at mediaSeqNumber. Otherwise the item's own URI
        // and title are used. For example, with a two-entry list and mediaSeqNumber 3, the length
        // check fails and audioPath stays null.
        if (contentItem.getMediaCount() > 0) {
            try {
                JSONArray jsonArray = new JSONArray(contentItem.getMediaList());
                if (jsonArray.length() > mediaSeqNumber) {
                    if (!jsonArray.isNull(mediaSeqNumber)) {
                        JSONObject itemObj = jsonArray.getJSONObject(mediaSeqNumber);
                        // optString returns an empty string when the key is absent, so a missing
                        // media or caption gives "" rather than null.
                        audioPath = itemObj.optString("media");
                        audioTitle = itemObj.optString("caption");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            audioPath = contentItem.getUri();
            audioTitle = contentItem.getTitle();
        }

        String nowPlayingAudioUrl = AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl();
        // Choosing the audio that is already loaded toggles play/pause in the mini player instead
        // of restarting it. A null path never matches.
        if((audioPath != null) && (audioPath.equals(nowPlayingAudioUrl))) {
            // Expects the mini player fragment to be in common_audio_player_fragment_container of
            // the host activity.
            MiniAudioPlayerFragment audioPlayerFragment = (MiniAudioPlayerFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.common_audio_player_fragment_container);
            audioPlayerFragment.togglePlayPause();
            return;
        }

        // Validate the subscription before starting playback
        String url_path = audioPath;
        // audioPath and audioTitle are assigned more than once, so they are not effectively final.
        // These copies let the observer lambda capture them.
        String url_title = audioTitle;
        SubscriptionManager.getInstance()
                .validateSubscription(getActivity(), contentItem)
                .addObserver((currentObject, status) -> {
                    // Playback starts only when the check reports true and the fragment is still
                    // attached. Any other status does nothing here.
                    if ((Boolean) status && (getActivity() != null)) {
                        // Casts the host to SectionFrontActivity. A true result means the player
                        // UI was just created.
                        if(((SectionFrontActivity)getActivity()).createAudioPlayerUI()) {
                            // the player UI was just created, so wait a moment before sending the request
                            rootView.postDelayed(() -> sendPlaybackRequest(contentItem, url_path, url_title), 500);
                        } else {
                            sendPlaybackRequest(contentItem, url_path, url_title);
                        }
                    }
                });
    }

    /**
     * A mediaSeqNumber of -1 means the item itself is the audio, not an entry of its media list.
     * Only STATUS_SUBSCRIBED allows the download; any other status opens the login page.
     * The list is refreshed on every path.
     */
    @Override
    public void downloadAudio(ContentTable.ContentItem contentItem, int mediaSeqNumber) {
        // When offline, only the snackbar is shown and nothing is requested.
        if(MFApp.isOnline()) {
            if(Subscription.getStatus(getContext(), contentItem) == Subscription.STATUS_SUBSCRIBED) {
                JSONObject jsonObject = null;
                // The empty defaults matter: an out-of-range or null media entry leaves audioUrl
                // as "", which leads to the invalid-format toast. For example, mediaSeqNumber 2
                // against a two-entry list fails the length check.
                String audioUrl = "", title = "", thumbnailUrl = "";
                if (mediaSeqNumber != -1) {
                    try {
                        JSONArray jsonArray = new JSONArray(contentItem.getMediaList());
                        if (jsonArray.length() > mediaSeqNumber) {
                            if (!jsonArray.isNull(mediaSeqNumber)) {
                                jsonObject = jsonArray.getJSONObject(mediaSeqNumber);
                                audioUrl = jsonObject.optString("media");
                                title = jsonObject.optString("caption");
                                thumbnailUrl = jsonObject.optString("thumbnail");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    title = contentItem.getTitle();
                    audioUrl = contentItem.getUri();
                    thumbnailUrl = contentItem.getIconPath();
                }

                if (!TextUtils.isEmpty(audioUrl)) {
                    AudioDownloadsTable.AudioDownloadItem downloadItem = new AudioDownloadsTable.AudioDownloadItem();
                    // The section id comes from the section currently loaded in
                    // SectionContentModel, not from the item.
                    downloadItem.setSectionId(SectionContentModel.getInstance().getSection().mSectionId);
                    downloadItem.setTitle(contentItem.getTitle());
                    downloadItem.setAudioUrl(audioUrl);
                    // The item title is stored as the title. The media caption, or the item title
                    // when mediaSeqNumber is -1, is stored as the description;
                    // requestAudioDownload joins both into the notification title.
                    downloadItem.setDescription(title);
                    downloadItem.setAssetId(contentItem.getAssetId());
                    downloadItem.setAuthor(contentItem.getAuthor());
                    downloadItem.setPubDate(contentItem.getPubDate());
                    downloadItem.setModifiedDate(contentItem.getModifiedPubDate());
                    downloadItem.setThumbnailUrl(thumbnailUrl);
                    downloadItem.setUseDateOffset(contentItem.getUseOffset());
                    // Returns at once because the enqueue happens on a worker thread. The
                    // analytics below are logged right after this call, including when the
                    // low-storage dialog is shown instead.
                    requestAudioDownload(downloadItem);

                    SectionHandler.NewsSection section = SectionContentModel.getInstance().getSection();
                    FBAnalytics.EventBuilder builder = new FBAnalytics.EventBuilder();
                    builder.setEventName("AudioAction");
                    builder.add(FBAnalytics.Param.CONTENT_URL, audioUrl).
                                    add(FBAnalytics.Param.SECTION_NAME, section.mLabel).
                                    add(FBAnalytics.Param.VIDEO_TITLE, contentItem.getTitle()).
                                    add("method", "Download");
                    FBAnalytics.logEvent(builder.build());

                    // The mParticle event is sent only when its callback exists. The station
                    // fields stay empty strings when there is no stations model or no station for
                    // this app.
                    if(LibMParticleCallback.getInstance() != null) {
                        String callLetters, location, genre;
                        callLetters = location = genre = "";
                        StationsModel stationsModel = StationsModel.getInstance();
                        Station station;
                        if((stationsModel != null) && ((station = stationsModel.getStationForThisApp()) != null)) {
                            callLetters = station.getCallLettersCurrent();
                            location = station.getLocation();
                            genre = station.getGenresListAsString();
                        }
                        LibMParticleCallback.getInstance().logPodcastDownload(
                                LoginManager.isLoggedIn(), callLetters,
                                contentItem.getTitle(), location,
                                genre, section.mLabel);
                    }
                } else {
                    Toast.makeText(getContext(), R.string.invalid_file_format, Toast.LENGTH_SHORT).show();
                }
            } else {
                LoginManager.showLoginPage(getActivity(), false);
            }
        } else {
            UIUtils.showSnackbarWithDismissAction(rootView, "Device offline!");
        }

        refreshRecyclerView();
    }

    @Override
    public void deleteDownloadedAudio(String audioId) {
        // An unknown id skips the analytics and deletion, and only the list is redrawn.
        AudioDownloadsTable.AudioDownloadItem downloadItem = AudioDownloadsModel.getInstance().getDownloadInfo(audioId);
        if(downloadItem != null) {
            // The section label comes from the section id saved with the download, which can
            // differ from the section now on screen.
            SectionHandler.NewsSection section = SectionHandler.getSection(downloadItem.getSectionId());
            FBAnalytics.EventBuilder builder = new FBAnalytics.EventBuilder();
            builder.setEventName("AudioAction");
            builder.add(FBAnalytics.Param.CONTENT_URL, downloadItem.getAudioUrl()).
                    add(FBAnalytics.Param.SECTION_NAME, section.mLabel).
                    add(FBAnalytics.Param.VIDEO_TITLE, downloadItem.getTitle()).
                    add("method", "Delete Download");
            FBAnalytics.logEvent(builder.build());

            AudioDownloadsModel.getInstance().deleteDownloadItem(audioId);
            UIUtils.showSnackbarWithAutoDismiss(rootView, "Download deleted");
        }
        refreshRecyclerView();
    }

    @Override
    public void cancelAudioDownload(String audioId) {
        AudioDownloadsTable.AudioDownloadItem downloadItem = AudioDownloadsModel.getInstance().getDownloadInfo(audioId);
        if(downloadItem != null) {
            // The stored record is removed first, then the system download is removed using the id
            // saved when it was enqueued.
            AudioDownloadsModel.getInstance().deleteDownloadItem(audioId);
            DownloadManager downloadManager = (DownloadManager)MFApp.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.remove(downloadItem.getDownloadId());
            UIUtils.showSnackbarWithAutoDismiss(rootView, "Download cancelled");
        }
        refreshRecyclerView();
    }

    public void scrollToTop() {
        ArrayList<ContentTable.ContentItem> contentItems = SectionContentModel.getInstance().getContentList();
        // Scrolls only when there is content and the view has been created.
        if((contentItems!=null) && (contentItems.size() > 0) && (recyclerView != null))
            recyclerView.smoothScrollToPosition(0);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only Boolean arguments from AudioPlayerViewModel trigger a redraw. Any other
        // notification is ignored.
        if((o instanceof AudioPlayerViewModel) && (arg instanceof Boolean)) {
            refreshRecyclerView();
        }
    }

    private void setEmptyListView(boolean emptyDataset) {
        Log.d("MF", "SectionFrontFragment.setEmptyListView(" + emptyDataset + ")");
        // The refresh button is visible only in the empty state, giving the user a way to retry.
        if(emptyDataset) {
            recyclerView.setVisibility(View.GONE);
            tvEmptyMsg.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.GONE);
            tvEmptyMsg.setVisibility(View.GONE);
        }
    }

    private void addAudioItemsToAudioLibrary() {
        ArrayList<ContentTable.ContentItem> contentItems = SectionContentModel.getInstance().getContentList();
        SectionHandler.NewsSection section = SectionContentModel.getInstance().getSection();
        // Hands the whole section's items to AudioLibrary, then asks the host to queue them.
        // requireActivity throws IllegalStateException when the fragment is detached.
        AudioLibrary.getInstance().addSectionAudioItems(section, contentItems);
        ((SectionFrontActivity)requireActivity()).addAudioLibraryItemsToPlayQueue();
    }

    private void sendPlaybackRequest(ContentTable.ContentItem contentItem, String audioPath, String audioTitle) {
        Log.d(getClass().getName(), "sendPlaybackRequestToPlayer()");
        // A downloaded file can play offline, so the download check comes before the online check.
        if ((AudioDownloadsModel.getInstance().isDownloaded(audioPath)) || MFApp.isOnline()) {
            try {
                // Exceptions from the player lookup, playback or the analytics event are only
                // printed. The page view below is still logged afterwards.
                MiniAudioPlayerFragment audioPlayerFragment = (MiniAudioPlayerFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.common_audio_player_fragment_container);
                audioPlayerFragment.playAudio(audioPath, false);

                // The label here comes from the item's own section id, while the page view uses
                // the section loaded in SectionContentModel.
                SectionHandler.NewsSection section = SectionHandler.getSection(contentItem.getSectionID());
                FBAnalytics.EventBuilder builder = new FBAnalytics.EventBuilder();
                builder.setEventName("AudioPlayed");
                builder.add(FBAnalytics.Param.CONTENT_URL, audioPath).
                        add(FBAnalytics.Param.SECTION_NAME, section.mLabel).
                        add(FBAnalytics.Param.VIDEO_TITLE, contentItem.getTitle()).
                        add("method", "SectionFront");
                FBAnalytics.logEvent(builder.build());
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Log the page view
            AnalyticsManager.setUserSubscriberStatus(Subscription.getStatusForAnalytics(contentItem));
            // audioTitle is used only for this page view. The player receives just the path.
            AnalyticsManager.logPageView(getContext(), audioTitle,
                    audioPath, SectionContentModel.getInstance().getSection().mLabel,
                    contentItem.getAuthor());
            refreshRecyclerView();
        } else {
            UIUtils.showSnackbarWithDismissAction(rootView, "Device offline!");
        }
    }

    /**
     * Download threads call this, so off the main thread the redraw is posted to the view. An
     * empty section has no adapter to redraw.
     */
    private void refreshRecyclerView() {
        if (recyclerView.getAdapter() == null)
            return;
        if(Looper.myLooper() != Looper.getMainLooper()) {
            // Download threads end up here, so the redraw is posted to the view's main-thread
            // queue.
            rootView.post(() -> recyclerView.getAdapter().notifyDataSetChanged());
        } else {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    private void requestAudioDownload(AudioDownloadsTable.AudioDownloadItem audioDownloadItem) {
        // A request needs Utils.getAvailableInternalMemorySize to return more than 200. Otherwise
        // the low-memory dialog is shown and nothing is queued.
        if (Utils.getAvailableInternalMemorySize() > 200) {
            // Building and enqueuing the request runs on its own thread. Any exception inside it
            // is only printed, and no record is saved.
            new Thread("requestAudioDownload()") {
                @Override
                public void run() {
                    try {
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(audioDownloadItem.getAudioUrl()));
                        // Allows either Wi-Fi or mobile data.
                        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                        request.setDescription(getContext().getString(R.string.launcher_app_label));
                        request.setTitle(audioDownloadItem.getTitle() + " - " +
                                audioDownloadItem.getDescription());
                        // A random UUID is the file name, so downloads that share a title do not
                        // overwrite one another. The record keeps only this name, not a full path.
                        String uuid = String.valueOf(UUID.randomUUID());
                        audioDownloadItem.setLocalFilePath(uuid);
                        // Saves into the Downloads folder of the app's external files directory.
                        request.setDestinationInExternalFilesDir(getContext(), Environment.DIRECTORY_DOWNLOADS, uuid);
                        Log.d("FilePath", Environment.DIRECTORY_DOWNLOADS);
                        request.setVisibleInDownloadsUi(true);
                        DownloadManager downloadManager = (DownloadManager) MFApp.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                        long downloadId = downloadManager.enqueue(request);
                        // The enqueue id is stored so cancelAudioDownload can later remove the
                        // system download.
                        audioDownloadItem.setDownloadId(downloadId);
                        // The record is added only after enqueue succeeds, so every saved item
                        // carries a download id.
                        AudioDownloadsModel.getInstance().addDownload(audioDownloadItem);
                        refreshRecyclerView();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
            // Shown as soon as the thread starts, before the enqueue has finished or failed.
            UIUtils.showSnackbarWithAutoDismiss(rootView, "Starting download...");
        } else {
            // The context is cast to Activity for the dialog, and the message and button text come
            // from string resources.
            Utils.showDialog((Activity) getContext(), getContext().getString(R.string.low_memory_title),
                    getContext().getString(R.string.low_memory_text),
                    null, getContext().getString(android.R.string.ok),
                    null, null);
        }
    }
}

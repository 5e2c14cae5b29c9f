/*
 * Runs the app's main news screen. It has a header, a list container whose fragments switch
 * between section fronts, home pages, video chat and overlays, plus a mini audio player and a live
 * video strip. SectionHandler reports section changes through onSectionChanged, which picks a
 * screen by section type; list sections load content on a worker thread into the shared
 * SectionContentModel and then swap fragments on the UI thread. Audio goes through one
 * MediaBrowserHelper bound to AudioService, whose controller rebuilds the play queue from
 * AudioLibrary. onCreate chains the consent, push, privacy and update prompts after a delay;
 * onResume either rebuilds everything through initActivity or refreshes the current section.
 */
package com.calvabex.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.ActivityResult;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.calvabex.ads.ForegroundAd;
import com.calvabex.ads.nativo.NativoAdManager;
import com.calvabex.alertbar.AlertBar;
import com.calvabex.alerttable.AlertTable;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.analytics.Blueconic;
import com.calvabex.analytics.BlueconicManager;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.LibMParticleCallback;
import com.calvabex.analytics.Parsely;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.audio.AudioAutoStartHelper;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.AudioService;
import com.calvabex.audio.MediaBrowserHelper;
import com.calvabex.audio.contentcatalogs.AudioLibrary;
import com.calvabex.castutils.ChromeCastUtils;
import com.calvabex.database.ContentTable;
import com.calvabex.database.ProductsTable;
import com.calvabex.database.SectionTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.fcm.FCMTopicManager;
import com.calvabex.fragments.AboutDialogFragment;
import com.calvabex.fragments.AboutFragment;
import com.calvabex.fragments.AlarmBottomDialog;
import com.calvabex.fragments.AudioDownloadsFragment;
import com.calvabex.fragments.AudioSectionFrontFragment;
import com.calvabex.fragments.CCPAMessageDialogFragment;
import com.calvabex.fragments.DiscoverStationsFragment;
import com.calvabex.fragments.DomainVerificationPromptBottomSheetDialogFragment;
import com.calvabex.fragments.HomePageFragment;
import com.calvabex.fragments.ISayFragment;
import com.calvabex.fragments.LocationPermissionDialogFragment;
import com.calvabex.fragments.LoginDialogFragment;
import com.calvabex.fragments.MiniAudioPlayerFragment;
import com.calvabex.fragments.MyHomeFragment;
import com.calvabex.fragments.PayMeterDialogFragment;
import com.calvabex.fragments.PrivacySettingsFragment;
import com.calvabex.fragments.PushNotificationConsentDialogFragment;
import com.calvabex.fragments.SectionFrontFragment;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.fragments.SettingsPageFragment;
import com.calvabex.fragments.TickerFragment;
import com.calvabex.fragments.TimelineSettingsFragment;
import com.calvabex.fragments.UserConsentBottomSheetDialogFragment;
import com.calvabex.fragments.VideoChatFragment;
import com.calvabex.fragments.VideoPlayerStripFragment;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.loginmanager.SubscriptionManager;
import com.calvabex.mflib_common.R;
import com.calvabex.model.HomeSectionModel;
import com.calvabex.model.LiveTVSection;
import com.calvabex.model.PaymeterModel;
import com.calvabex.model.SectionContentModel;
import com.calvabex.myhome_section.MyHomeSectionModel;
import com.calvabex.network.NetworkHelper;
import com.calvabex.presenter.Auth0LoginListener;
import com.calvabex.presenter.BrowserLoginListener;
import com.calvabex.presenter.DefaultAuth0LoginListener;
import com.calvabex.presenter.FullPageStateChangeListener;
import com.calvabex.presenter.OnContentDisplayedListener;
import com.calvabex.pushnotification.PushMessageHandler;
import com.calvabex.pushnotification.WhizFCMInterface;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;
import com.calvabex.timeline.TimeLineHelper;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.AppUpdateHelper;
import com.calvabex.utils.InAppReviewManager;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SharingHelper;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;
import com.calvabex.utils.Weather;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for header views wired in setupUI and as the section-change listener
 * registered in initActivity. The two scroll callbacks drive header hiding, the install-state
 * callback offers to finish a downloaded update, and the settings, timeline, download and
 * content-displayed callbacks come back from fragments this activity opens.
 */
public class SectionFrontActivity extends MFFragmentActivity implements View.OnClickListener,
        SectionHandler.OnSectionChangeListener, SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener, View.OnScrollChangeListener,
        SettingsPageFragment.OnSettingsMenuClosedListener, TimelineSettingsFragment.OnTimelineSettingsChangedListener
        , InstallStateUpdatedListener, AudioDownloadsFragment.DownloadFragmentClosedListener, OnContentDisplayedListener,
        FullPageStateChangeListener{

    /**
     * Actions for the alarm receiver. NOTIFY_ALARM_PLAY and NOTIFY_ALARM_STOP go into one filter
     * in onResume. NOTIFY_DOWNLOAD_COMPLETE is heard by audioDownloadBroadcastReceiver, and
     * onResume also sends it itself when refreshAudioDownloadStatus is set.
     */
    public static final String NOTIFY_ALARM_PLAY = "ALARM_FOREGROUND_PLAY";
    public static final String NOTIFY_ALARM_STOP = "ALARM_FOREGROUND_STOP";
    public static final String NOTIFY_DOWNLOAD_COMPLETE = "DOWNLOAD_COMPLETE";

    /**
     * Header layout found in setupUI. Many methods use it without a null check (enterFullScreen,
     * showSettingsFragment, hideHeader, showTimelineSettingsFragment), so they rely on setupUI
     * having run first.
     */
    private View header = null;
    /**
     * View handed to enterFullScreen and returned unchanged by exitFullScreen, so the caller gets
     * back the same player view it passed in.
     */
    private View playerView = null;
    private FragmentContainerView sfListFragmentContainer;
    private SectionFrontFragment sectionFrontFragment;
    private AudioSectionFrontFragment audioSectionFrontFragment;
    private HomePageFragment homePageFragment;
    private MyHomeFragment myHomeSectionFragment;
    /**
     * Live video strip hosted in playerFragmentContainer. It is created by createMiniVideoPlayer
     * and set back to null by the strip's own close callback and in onDestroy. Many layout
     * decisions check it for null, for example hideHeader only hides when it is null.
     */
    public VideoPlayerStripFragment videoPlayerStripFragment;
    private VideoChatFragment videoChatFragment;
    /**
     * First visible list index seen by the previous onScroll call. Comparing it with the new index
     * tells the scroll direction.
     */
    private int prevFirstVisibleItem = 0;
    /**
     * Number of times showHomePageToolTip has run in this activity instance. The tooltip is shown
     * only on the first two calls.
     */
    private int toolTipCount = 0;
    private FragmentContainerView playerFragmentContainer;
    /**
     * Set when initActivity starts audio from a push notification. autoStartLiveRadioPlayer checks
     * it so the auto-start station does not replace the audio the push asked for.
     */
    private boolean launchedFromAudioPushNotification = false;
    /**
     * Tracks whether enterFullScreen is in effect. onConfigurationChanged uses it to re-hide or
     * re-show the status bar on rotation, and loadVideoChatSection uses it to keep the header
     * hidden.
     */
    private boolean isFullScreen = false;

    private final int REQUEST_CODE_NOTIFICATION = 100;

    private AppUpdateHelper mAppUpdater = null;
    /**
     * Static flag shared across instances. When onResume finds it true, it broadcasts a
     * completed-download intent to this activity and clears it. The receiver also clears it when
     * the audio section front is showing.
     */
    public static boolean refreshAudioDownloadStatus;
    private MediaBrowserHelper mMediaBrowserHelper = null;
    /**
     * Controller handed over by MediaBrowserHelper.onConnected. It stays null until the service
     * connects, and while it is null addAudioLibraryItemsToPlayQueue prepares the browser instead
     * of editing the queue.
     */
    private MediaControllerCompat mMediaController = null;
    private AlarmBroadcastReceiver alarmBroadcastReceiver = null;

    /**
     * Registered in onResume and unregistered in onPause, so it only reacts while the activity is
     * in the foreground. An intent without extras refreshes the list but shows no toast.
     */
    private final BroadcastReceiver audioDownloadBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                // Reads the shared content list at receive time. A first item of type 3 is the
                // audio list that the download status affects.
                ArrayList<ContentTable.ContentItem> contentList = SectionContentModel.getInstance().getContentList();
                if(NOTIFY_DOWNLOAD_COMPLETE.equals(intent.getAction())){
                    //refresh the audio section front if it is currently shown
                    if(contentList != null && contentList.size() != 0 && contentList.get(0).getType() == 3){
                        if(audioSectionFrontFragment != null)
                            audioSectionFrontFragment.loadSectionContent();

                        // The pending-refresh flag is cleared only when the audio front was
                        // reloaded here. Otherwise it stays set for the next onResume.
                        refreshAudioDownloadStatus = false;
                    }

                    // A non-empty toastMsg extra is shown as is. An extras bundle without one
                    // shows the download-cancel string instead.
                    if(intent.getExtras() != null){
                        String toastMsg = intent.getExtras().getString("toastMsg");
                        if(toastMsg != null && toastMsg.length() > 0)
                            Toast.makeText(SectionFrontActivity.this, toastMsg, Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(SectionFrontActivity.this, R.string.download_cancel_text, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Returns without logging when no about text exists. Phones stack a full-page fragment over
     * the list container, which fires onChildViewAdded and pauses the screens below it. Tablets
     * show a dialog instead.
     */
    public void showAboutFragment(){
        if(!Utils.isAboutTextAvailable(this))
            return;

        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                .add(FBAnalytics.Param.SETTINGS_ITEM, "About App").build());
        WhizGoogleAnalytics.logEvent("Settings", "Selection", "About App");

        if(MFApp.isPhone()) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.sfListFragmentContainer, new AboutFragment(), "ABOUT_PAGE_FRAGMENT").commit();
        }
        else {
            new AboutDialogFragment().show(getSupportFragmentManager(), "ABOUT_DIALOG_FRAGMENT");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Runs before super.onCreate. The live-TV listener is set first so a feed that finishes
        // loading early still creates the video strip. The ad check is only posted to the main
        // looper here, so its body runs after onCreate returns.
        initLiveTVFeedHandler();
        showAppStartAd();
        super.onCreate(savedInstanceState);
        Log.d("", "SectionFrontActivity::onCreate()");
        // Calls setPortraitOnlyOnPhone right after the base onCreate and before the layout is set.
        setPortraitOnlyOnPhone();
        // The updater is created here because the delayed prompt chain below and several dialog
        // listeners call mAppUpdater.checkForUpdate. onResume recreates it if it is missing.
        mAppUpdater = new AppUpdateHelper();
        setContentView(R.layout.section_front);
        // The container must be found before createPlaceHolderForMiniVideoPlayer, because that
        // method's tablet branch uses the field without looking it up.
        playerFragmentContainer = findViewById(R.id.playerFragmentContainer);
        createPlaceHolderForMiniVideoPlayer();

        overridePendingTransition(R.anim.slide_right_to_middle, R.anim.fade_out);

        // After one second, at most one of the consent, push or privacy prompts is started. Each
        // is tried only when the one before it put nothing up. The domain check, update check and
        // geofence setup follow only when none of the three was shown. Dialogs started here
        // continue the chain from their own close listeners.
        new Handler().postDelayed(() -> {
                    if(!showUserConsentDialog()) {
                        if (!showPushConfirmationDialog()) {
                            if(!showCCPAMessageDialog()) { //check if ccpa dialog can be launched
                                if (!showDomainVerificationDialog())
                                    mAppUpdater.checkForUpdate(SectionFrontActivity.this);

                                initGeofenceIfNeeded();
                            }
                        }
                    }
                },
                1000);

        // Tells MFApp that the main activity has been created. onResume, onPause and onDestroy
        // send the matching lifecycle calls.
        MFApp.onCreateDefaultActivity();
        // Analytics start on their own thread, so the screen can appear before tracking is ready.
        startAnalytics();

        // Chromecast initializing
        if(ChromeCastUtils.isChromeCastConfigured(SectionFrontActivity.this)){
            // The cast button is shown only when casting is configured. onResume checks the same
            // setting again and hides it if the setting has changed.
            findViewById(R.id.media_route_button).setVisibility(View.VISIBLE);
            ChromeCastUtils.setUpChromecastButton(SectionFrontActivity.this, true);
        }
        else
            findViewById(R.id.media_route_button).setVisibility(View.GONE);

        // Startup of the application-level SDK is wrapped so that any exception it throws is
        // printed and onCreate continues.
        try{
            ((MFApp) getApplication()).baronSdkBeginStartup(this);
        }
        catch(Exception e){
            e.printStackTrace();
        }

        initChromeTabs();
        // Sets up the ad manager before any section content loads, since content loads only start
        // from onResume.
        NativoAdManager.init();

        //Validate the user
        validateAuth0User();
        // Inflates the ticker stub only when the config holds a ticker. The video strip is created
        // 500 ms later so the layout can settle first.
        createTickerView();

        //create video player
        findViewById(R.id.section_front_container).postDelayed(this::createMiniVideoPlayer, 500);
    }

    /**
     * Called from onSectionContentDisplayed while no mini audio player exists yet. The work runs
     * on a background thread. createAudioPlayerUI and prepareMediaBrowser move their UI steps onto
     * the main thread themselves.
     */
    private void autoStartLiveRadioPlayer(){
        if(launchedFromAudioPushNotification)
            return;

        new Thread("autoStartLiveRadioPlayer"){
            @Override
            public void run() {
                // Check if the startup type is audio player
                if (getIntent().getBooleanExtra("AudioPlayer", false)) {
                    // A launch from the audio player notification only reconnects to the service
                    // with no auto-play URL, so whatever the service already holds keeps playing.
                    prepareMediaBrowser(null);
                } else {
                    //check if the radio alarm has been triggered.
                    if (getIntent().getBooleanExtra("RadioAlarm", false)) {
                        Log.d(getClass().getSimpleName(), "Radio Alarm Triggered!");
                    }

                    //load the live radio
                    MediaMetadataCompat autoStartLiveRadioMeta = AudioAutoStartHelper.getAudioMetaData();
                    // Null metadata means no station is set to auto-start, and the thread ends
                    // without touching the player.
                    if (autoStartLiveRadioMeta != null) {
                        //autostart live radio path
                        createAudioPlayerUI();

                        // The library is replaced by this single station, so the queue built in
                        // onChildrenLoaded holds only that station.
                        AudioLibrary.getInstance().clear();
                        AudioLibrary.getInstance().addAudioItem(autoStartLiveRadioMeta);

                        String stationUrl = autoStartLiveRadioMeta.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
                        // The station URL becomes the auto-play target. Playback starts later in
                        // onChildrenLoaded, once the subscription check succeeds.
                        prepareMediaBrowser(stationUrl);

                        // SECTION_ID is stored in the metadata as a long. It is used here only to
                        // find the section name for analytics.
                        long sectionId = autoStartLiveRadioMeta.getLong("SECTION_ID");
                        String stationName = autoStartLiveRadioMeta.getString(MediaMetadataCompat.METADATA_KEY_TITLE);

                        SectionHandler.NewsSection newsSection = SectionHandler.getSection(sectionId);
                        // With no matching section the station still plays, but no AudioPlayed
                        // event is logged.
                        if (newsSection != null) {
                            //radio sections are logged with the handle of the first favorite station
                            String sectionName = newsSection.mSectionType == 14 && StationsModel.getInstance() != null
                                    ? StationsModel.getInstance().getFavoriteStationsList().get(0).getHandleId()
                                    : newsSection.mLabel;

                            // Logged as an autoplay event with the stream URL, the section name or
                            // station handle, and the station title.
                            FBAnalytics.EventBuilder evtBuilder = new FBAnalytics.EventBuilder();
                            evtBuilder.setEventName("AudioPlayed");
                            evtBuilder.add(FBAnalytics.Param.CONTENT_URL, stationUrl)
                                    .add(FBAnalytics.Param.SECTION_NAME, sectionName)
                                    .add(FBAnalytics.Param.VIDEO_TITLE, stationName)
                                    .add("method", "Autoplay");
                            FBAnalytics.logEvent(evtBuilder.build());
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Uses section id 0, so onChildrenLoaded follows the auto-play setting branch rather than the
     * per-section subscription branch.
     */
    private void prepareMediaBrowser(String autoPlayUrl){
        prepareMediaBrowser(autoPlayUrl, 0);
    }

    /**
     * Builds the helper only once. Later calls only call onStart again. The anonymous subclass
     * keeps the autoPlayUrl and sectionId of the call that created it, so onChildrenLoaded always
     * acts on those first values. Any exception while building or starting the helper is printed
     * and swallowed.
     */
    private void prepareMediaBrowser(String autoPlayUrl, int sectionId) {
        try {
            if (mMediaBrowserHelper == null) {
                mMediaBrowserHelper =
                        new MediaBrowserHelper(SectionFrontActivity.this, AudioService.class) {
                            @Override
                            protected void onConnected(MediaControllerCompat mediaController) {
                                // Stores the controller so the queue methods and onSectionChanged
                                // can use it after the service connects.
                                Log.d("MFApp", "onConnected(MFApp) " + SectionFrontActivity.this);
                                SectionFrontActivity.this.mMediaController = mediaController;
                            }

                            @Override
                            protected void onChildrenLoaded(String parentId,
                                                            List<MediaBrowserCompat.MediaItem> children) {
                                // The base callback runs first, then this one queues the library
                                // and may start playback.
                                super.onChildrenLoaded(parentId, children);

                                final MediaControllerCompat mediaController = getMediaController();

                                // Without a controller there is nothing to queue or play, so the
                                // children are ignored.
                                if(mediaController == null)
                                    return;

                                // Queue up all media items of the audio library.
                                for (final MediaBrowserCompat.MediaItem mediaItem : AudioLibrary.getInstance().getMediaItems()) {
                                    // Every AudioLibrary item is appended without clearing the
                                    // queue first. addAudioLibraryItemsToPlayQueue is the path
                                    // that clears it.
                                    mediaController.addQueueItem(mediaItem.getDescription());
                                }

                                if(autoPlayUrl != null) {
                                    // Playback is requested when there is no playback state yet,
                                    // when a section id was given, or when the state is neither
                                    // playing nor paused. Example: a paused stream with section id
                                    // 0 fails all three tests and is left alone. A paused stream
                                    // opened from a push with section id 42 is restarted.
                                    if ((mediaController.getPlaybackState() == null || sectionId > 0)  ||
                                            (mediaController.getPlaybackState().getState() != PlaybackStateCompat.STATE_PLAYING &&
                                                    mediaController.getPlaybackState().getState() != PlaybackStateCompat.STATE_PAUSED)) {
                                        // The player model gets the target's metadata and is
                                        // marked as not yet validated before the subscription
                                        // check runs. The player can show the item before playback
                                        // is allowed.
                                        AudioPlayerViewModel.getInstance().setMediaMetadata(
                                                AudioLibrary.getInstance().getMetadata(autoPlayUrl));
                                        AudioPlayerViewModel.getInstance().setSubscriptionValidated(false);

                                        //check subscription before starting player
                                        if(sectionId > 0){
                                            // The section from the push decides which object the
                                            // subscription is checked against. Every branch plays
                                            // the URL only when the observer receives true. A
                                            // false result does nothing.
                                            SectionHandler.NewsSection radioSection =
                                                    SectionHandler.getSection(sectionId);
                                            if(radioSection != null) {
                                                // Type 14 sections are checked through the
                                                // StationsModel section. Nothing happens when there
                                                // is no StationsModel instance.
                                                if (radioSection.mSectionType == 14) {
                                                    if (StationsModel.getInstance() != null) {
                                                        SubscriptionManager.getInstance().validateSubscription(SectionFrontActivity.this,
                                                                StationsModel.getInstance().getSection())
                                                                .addObserver((observable, valid) -> {
                                                                    if ((boolean) valid) {
                                                                        mediaController.getTransportControls().playFromMediaId(autoPlayUrl, null);
                                                                    }
                                                                });
                                                    }
                                                } else if(radioSection.mSectionType == 3){
                                                    // Type 3 sections are checked against the section
                                                    // itself.
                                                    SubscriptionManager.getInstance().validateSubscription(SectionFrontActivity.this,
                                                            radioSection)
                                                            .addObserver((observable, valid) -> {
                                                                if ((boolean) valid) {
                                                                    mediaController.getTransportControls().playFromMediaId(autoPlayUrl, null);
                                                                }
                                                            });
                                                } else if(radioSection.mSectionType == 2) {
                                                    // Type 2 sections check the matching story when it
                                                    // is found in ContentTable, and the section
                                                    // otherwise.
                                                    ContentTable.ContentItem contentItem = ContentTable.getInstance().findStoryContentByUrl(autoPlayUrl, sectionId);
                                                    if(contentItem != null) {
                                                        SubscriptionManager.getInstance().validateSubscription(SectionFrontActivity.this,
                                                                contentItem)
                                                                .addObserver((observable, valid) -> {
                                                                    if ((boolean) valid) {
                                                                        mediaController.getTransportControls().playFromMediaId(autoPlayUrl, null);
                                                                    }
                                                                });
                                                    }
                                                    else{
                                                        SubscriptionManager.getInstance().validateSubscription(SectionFrontActivity.this,
                                                                radioSection)
                                                                .addObserver((observable, valid) -> {
                                                                    if ((boolean) valid) {
                                                                        mediaController.getTransportControls().playFromMediaId(autoPlayUrl, null);
                                                                    }
                                                                });
                                                    }
                                                }
                                            }
                                        }
                                        else if (AudioAutoStartHelper.isAutoPlayEnabled(SectionFrontActivity.this)) {
                                            // With no section id, playback depends on the
                                            // auto-play setting. With StationsModel the check uses
                                            // its section. Without it, the check uses the section
                                            // of the media currently held by the player model.
                                            if (StationsModel.getInstance() != null) {
                                                SubscriptionManager.getInstance().validateSubscription(SectionFrontActivity.this,
                                                        StationsModel.getInstance().getSection())
                                                        .addObserver((observable, valid) -> {
                                                            if ((boolean) valid) {
                                                                mediaController.getTransportControls().playFromMediaId(autoPlayUrl, null);
                                                            }
                                                        });
                                            } else {

                                                SectionHandler.NewsSection radioSection =
                                                       SectionHandler.getSection(AudioPlayerViewModel.getInstance().getCurrentMediaSectionId());

                                                SubscriptionManager.getInstance().validateSubscription(SectionFrontActivity.this,
                                                        radioSection)
                                                        .addObserver((observable, valid) -> {
                                                            if ((boolean) valid) {
                                                                mediaController.getTransportControls().playFromMediaId(autoPlayUrl, null);
                                                            }
                                                        });
                                            }
                                        }
                                    }
                                }
                            }
                        };
            }

            // onStart runs on the UI thread because this method is also called from the
            // autoStartLiveRadioPlayer worker thread.
            runOnUiThread(() -> mMediaBrowserHelper.onStart());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the mini player view was absent and inflation was posted, and false when
     * the view already exists. Inflation happens later on the UI thread, so true means only that
     * it is scheduled. sendPlaybackRequest relies on this and retries after a delay. If the stub
     * is already gone, the posted block does nothing.
     */
    public boolean createAudioPlayerUI(){
        if(findViewById(R.id.miniAudioPlayer) == null) {
            runOnUiThread(() -> {
                if(findViewById(R.id.miniAudioPlayerViewStub) == null)
                    return;

                ((ViewStub) findViewById(R.id.miniAudioPlayerViewStub)).inflate();
                // The list container's bottom margin is set to the mini player height so the
                // player does not cover the last rows.
                View sfListFragmentContainer = findViewById(R.id.sfListFragmentContainer);
                //find the mini player height
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) sfListFragmentContainer.getLayoutParams();
                params.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.miniAudioPlayerHeight);
                sfListFragmentContainer.setLayoutParams(params);

                //set the ticker above audio player
                if(findViewById(R.id.tickerLayout) != null){
                    // The ticker is lifted by the same player height so it sits directly above the
                    // player.
                    View ticker = findViewById(R.id.tickerLayout);
                    RelativeLayout.LayoutParams tickerLayoutParams = (RelativeLayout.LayoutParams)
                            ticker.getLayoutParams();
                    tickerLayoutParams.bottomMargin = getResources()
                            .getDimensionPixelOffset(R.dimen.miniAudioPlayerHeight);
                    ticker.setLayoutParams(tickerLayoutParams);

                    // When the ticker config gives a height, the list margin grows by that height
                    // scaled to pixels. Example: player height P and ticker height 40 give P +
                    // scalePixels(40). A missing height key reads as 0 and adds nothing. Bad JSON
                    // leaves the margin at P.
                    String tickerJsonString = AppConfig.getTicker();
                    if(tickerJsonString != null && tickerJsonString.length() > 0){
                        try {
                            JSONObject json = new JSONObject(tickerJsonString);
                            int tickerHeight = json.optInt("height");
                            params.bottomMargin += Utils.scalePixels(this, tickerHeight);
                            sfListFragmentContainer.setLayoutParams(params);
                        }
                        catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                }
            });

            return true;
        }

        return false;
    }

    /**
     * Any non-null ticker config inflates the stub, and a second call is skipped because
     * tickerLayout then exists. createAudioPlayerUI later moves the ticker above the audio player.
     */
    private void createTickerView() {
        String ticker = AppConfig.getTicker();
        if(ticker != null){
            if(findViewById(R.id.tickerLayout) == null){
                ViewStub tickerStub = findViewById(R.id.tickerViewStub);
                if(tickerStub != null)
                    tickerStub.inflate();
            }
        }
    }

    private void startAnalytics(){
        //Start analytics in a separate thread
        new Thread("startAnalytics"){
            @Override
            public void run() {
                // Runs off the main thread. Status 1 is sent when any of the three login flags is
                // set, and 0 otherwise.
                Parsely.startTracking(getApplicationContext());
                AnalyticsManager.initAnalytics(SectionFrontActivity.this);

                //Set user status for logged-in crowd
                int value = 0;
                if(UserPrefs.isLoggedIn() || UserPrefs.getAuthorisation() || UserPrefs.isAuth0LoggedIn())
                    value = 1;
                AnalyticsManager.setUserSubscriberStatus(value);
            }
        }.start();
    }

    @Override
    public void onResume(){
        //remember whether the settings page was open before resuming
        isSettingsPageOpen = isSettingsPageOpen();
        super.onResume();

        SectionHandler.NewsSection currentSection = SectionContentModel.getInstance().getSection();
        // A cold path runs when nothing is loaded (no section, no home pages, no video chat) or
        // when setupUI has never set the list container. Otherwise the section already shown is
        // only checked for updates.
        if ((currentSection == null && myHomeSectionFragment == null && homePageFragment == null && videoChatFragment == null) || sfListFragmentContainer == null) {
            try{
                // If sections cannot be initialized, onResume returns here. The rest of the resume
                // work, including both receiver registrations, is then skipped.
                if(!SectionHandler.initSections(SectionFrontActivity.this, null)){
                    showToast("Something went wrong. Cannot load news. Please try again later");
                    return;
                }
            }
            catch(Exception e){
                e.printStackTrace();
                showToast("Something went wrong. Cannot load news. Please try again later");
                return;
            }

            // Creates the breaking-news and live-TV alert bars in their layouts before
            // initActivity picks a section.
            AlertBar.createAlerBars(this, R.id.breakingNewsLayout, R.id.liveTVLayout);

            // The alert table is used only when there is no My Home model or when that model does
            // not show alerts itself. Every AlertTable call below uses the same test.
            if (MyHomeSectionModel.getInstance() == null || !MyHomeSectionModel.getInstance().isShowAlerts()) {
                AlertTable.getInstance(SectionFrontActivity.this, R.id.alertTableListLayout);
            }

            // Clears the shared content model, then initActivity chooses the section to open from
            // the launch intent and saved state.
            SectionContentModel.getInstance().destroy();
            initActivity();
        }
        else{
            //refresh the app config on a warm start
            new Thread("RefreshAppConfig-WarmStart"){
                @Override
                public void run() {
                    // On a warm start the section config is fetched again on a worker thread, so
                    // network work stays off the UI thread.
                    NetworkHelper.getSections(SectionFrontActivity.this, false);
                }
            }.start();

            //See if the Settings menu is open. If so, we should not reload content
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT");
            // No update check while the settings page is visible. A reload would otherwise swap
            // content under the open menu.
            if((fragment == null || !fragment.isVisible()) && currentSection != null) {
                //check if any updates to the current section are available
                try {
                    long lastUpdated;
                    // Type 11 keeps its timestamp in UserPrefs and the other types keep it in
                    // SectionTable. Utils.isUpdateNeeded compares it and
                    // reloadCurrentSection(true) forces a fresh load.
                    if(currentSection.mSectionType == 11){
                        lastUpdated = UserPrefs.getTimelineLastUpdated();
                    }
                    else{
                        lastUpdated = SectionTable.getInstance().getLastUpdated(currentSection.mSectionId);
                    }

                    if (Utils.isUpdateNeeded(lastUpdated)) {
                        SectionHandler.reloadCurrentSection(true);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Refreshes weather and alert views on every resume, whether it is a cold or warm start.
        Weather.setWeather(SectionFrontActivity.this, R.id.weatherLayout, false);
        AlertBar.update();

        if(MyHomeSectionModel.getInstance() == null || !MyHomeSectionModel.getInstance().isShowAlerts())
            AlertTable.update();

        //check if ChromeCast is configured to be shown
        if(ChromeCastUtils.isChromeCastConfigured(SectionFrontActivity.this)){
            ChromeCastUtils.setUpChromecastButton(SectionFrontActivity.this, true);
        }
        else
            findViewById(R.id.media_route_button).setVisibility(View.GONE);

        // Registered on each resume. onPause unregisters it, so each registration has a matching
        // release.
        MFApp.onResumeDefaultActivity();
        IntentFilter audioDownloadIntentFilter = new IntentFilter(NOTIFY_DOWNLOAD_COMPLETE);
        registerReceiver(audioDownloadBroadcastReceiver, audioDownloadIntentFilter);

        // Registered only once per instance because of the null check, and released in onDestroy.
        // Alarm broadcasts therefore still arrive while the activity is paused or stopped.
        if(getResources().getBoolean(R.bool.enableAlarm) && alarmBroadcastReceiver == null){
            alarmBroadcastReceiver = new AlarmBroadcastReceiver();
            IntentFilter alarmIntentFilter = new IntentFilter(NOTIFY_ALARM_PLAY);
            alarmIntentFilter.addAction(NOTIFY_ALARM_STOP);
            registerReceiver(alarmBroadcastReceiver, alarmIntentFilter);
        }

        // The receiver registered just above handles this self-sent intent, which shows the
        // download-complete toast and refreshes the audio list if it is showing. The flag is
        // cleared right away so it fires only once.
        if(refreshAudioDownloadStatus){
            Intent intent = new Intent();
            intent.putExtra("toastMsg", "Download Complete");
            intent.setAction(NOTIFY_DOWNLOAD_COMPLETE);
            MFApp.getContext().sendBroadcast(intent);
            refreshAudioDownloadStatus = false;
        }

        //check if an app update is available
        if(mAppUpdater == null)
            mAppUpdater = new AppUpdateHelper();

        // Looks for an update that has been downloaded or is still in progress, using the root
        // container as the place to show UI.
        mAppUpdater.checkIfAppUpdateIsPending(this, findViewById(R.id.section_front_container));

    }

    @Override
    public void onPause(){
        // Alerts are paused and the download receiver is released before super.onPause.
        // unregisterReceiver throws for a receiver that was never registered, for example after
        // onResume returned early, and that exception is caught.
        Log.d("", "SectionFrontActivity::onPause()");
        AlertBar.pause();

        if(MyHomeSectionModel.getInstance() == null || !MyHomeSectionModel.getInstance().isShowAlerts())
            AlertTable.pause();

        MFApp.onPauseDefaultActivity();

        try{
            if(audioDownloadBroadcastReceiver != null)
                unregisterReceiver(audioDownloadBroadcastReceiver);
        }
        catch(Exception e){
            e.printStackTrace();
        }

        super.onPause();
    }

    @Override
    protected void onStop() {
        // Tells the video strip that the coming pause comes from a fragment transaction before the
        // base onStop runs.
        if(videoPlayerStripFragment != null)
            videoPlayerStripFragment.setPauseDueToChildFragmentTransaction(true);

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The alarm receiver field is set to null in the finally block, so the field is cleared
        // even if unregistering throws. The media browser is stopped and dropped, the strip
        // reference is cleared, and the live-TV section is destroyed before the base onDestroy.
        Log.e("MFDEBUG", "SectionFrontActivity::onDestroy()");
        Parsely.stopTracking(this);
        MFApp.onDestroyDefaultActivity();

        if(getResources().getBoolean(R.bool.enableAlarm) && alarmBroadcastReceiver != null){
            try {
                unregisterReceiver(alarmBroadcastReceiver);
            }
            catch (Exception e){
                e.printStackTrace();
            }
            finally{
                alarmBroadcastReceiver = null;
            }
        }

        if(mMediaBrowserHelper != null) {
            mMediaBrowserHelper.onStop();
            mMediaBrowserHelper = null;
        }

        //detach the video player
        videoPlayerStripFragment = null;
        LiveTVSection.destroy();

        super.onDestroy();
    }

    @Override
    public void finish(){
        Log.e("MFDEBUG", "SectionFrontActivity::finish()");
        // Tells listeners to leave picture-in-picture, stops the audio service, and tears down the
        // alerts. It also clears the fragment references and the content model, so a new instance
        // starts with no section loaded.
        Intent intent = new Intent("STOP_PIP_MODE");
        sendBroadcast(intent);

        stopService(new Intent(this, AudioService.class));
        AlertBar.destroy();

        if(MyHomeSectionModel.getInstance() == null || !MyHomeSectionModel.getInstance().isShowAlerts())
            AlertTable.destroy();

        homePageFragment = null;
        sectionFrontFragment = null;
        videoChatFragment = null;
        SectionContentModel.getInstance().destroy();
        super.finish();
    }

    /**
     * Called on the cold path of onResume and from onNewIntent. It sets up the UI and then opens
     * one screen. The choice, in order, is a radio alarm, a push with a known section, audio that
     * is already playing, or the default home page or section.
     */
    private void initActivity(){
        Log.d("", "SectionFrontActivity::initActivity()");

        try{
            //Pass the push token to Blueconic
            String pushToken = UserPrefs.getPushToken();
            if((!TextUtils.isEmpty(pushToken)) && BlueconicManager.getInstance() != null){
                Blueconic.setProperty(SectionFrontActivity.this, "braze_android_token", pushToken);

                //Send an event here to add the alias to Braze
                Intent aliasIntent = new Intent(MFApp.getContext().getPackageName() + ".ADD_ALIAS_BC_ID");
                aliasIntent.setPackage(MFApp.getContext().getPackageName());
                MFApp.getContext().sendBroadcast(aliasIntent);
            }
        }
        catch (Exception e){
            e.printStackTrace();
            return;
        }

        int lastOpenSectionId = 0;
        try {
            try {
                // The saved section id is read once and then reset to 0, so only this launch goes
                // back to it.
                lastOpenSectionId = UserPrefs.getLastOpenSectionId();
                if(lastOpenSectionId > 0){
                    UserPrefs.setLastOpenSectionId(0);

                    // Sections are initialized again only when a saved section exists. A failure
                    // shows a toast and stops initActivity.
                    if(!SectionHandler.initSections(SectionFrontActivity.this, null)){
                        showToast("Something went wrong. Cannot load news. Please try again later");
                        return;
                    }

                    // When custom tabs are enabled in remote config, every webkit section URL and
                    // the help, login, password, privacy and terms pages are passed to
                    // addFutureUrls and addFutureUrl.
                    if(RemoteConfig.getBoolean("UseCustomTabs")) {
                        addFutureUrls(SectionHandler.getAllWebkitUrls());
                        addFutureUrl(AppConfig.getFaqUrl());
                        addFutureUrl(AppConfig.getLoginHelpUrl());
                        addFutureUrl(AppConfig.getForgotPasswordUrl());
                        addFutureUrl(AppConfig.getPrivacyPolicyUrl());
                        addFutureUrl(AppConfig.getTermsConditionsUrl());
                    }
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }

            // setupUI must run first because later branches use sfListFragmentContainer and
            // header. Registering the listener afterwards means the loads below already report to
            // this activity.
            setupUI();

            SectionHandler.setOnSectionChangeListener(SectionFrontActivity.this);

            minimizeAudioPlayer();
            Intent intent = getIntent();
            // A push type of 0 and a section id of 0 mean the extra is missing, and getSection(0)
            // then yields no section for the push branch.
            int pushNotificationType = intent.getIntExtra("PushType", 0);
            boolean isAudioPushNotification = intent.getBooleanExtra("AudioPlayer", false);
            boolean audioRadioAlarm = intent.getBooleanExtra("RadioAlarm", false);
            int sectionId = intent.getIntExtra("SectionId", 0);
            SectionHandler.NewsSection newsSection = SectionHandler.getSection(sectionId);
            boolean startedFromPush = (isAudioPushNotification || intent.getBooleanExtra("PushNotification", false));
            // The push-opened event is logged from the raw intent before any branch runs and
            // before clearLaunchIntent empties it.
            PushMessageHandler.logPushOpenedEvent(this, intent);

            //autoplay the alarm if set
            if(audioRadioAlarm){
                // A radio alarm shows the alarm sheet, clears the content model, and then goes
                // back to the saved section or loads the default one.
                AlarmBottomDialog dialog = new AlarmBottomDialog();
                dialog.show(getSupportFragmentManager(), "bottomSheet");
                SectionContentModel.getInstance().destroy();

                //load the previous open section or the 1st section in the list
                if(lastOpenSectionId > 0)
                    SectionHandler.setCurrentSection(lastOpenSectionId);
                else{
                    // The default section is looked up only to log the SectionViewed event. It is
                    // loaded only when one exists.
                    SectionHandler.NewsSection nSection = SectionHandler.getDefaultSection(true);
                    if(nSection != null) {
                        FBAnalytics.EventBuilder evtBuilder = new FBAnalytics.EventBuilder("SectionViewed");
                        evtBuilder.add(FBAnalytics.Param.SECTION_NAME, nSection.mLabel).add("method", "Open");
                        FBAnalytics.logEvent(evtBuilder.build());

                        SectionHandler.loadDefaultSection(false);
                    }
                }
            }
            else if(startedFromPush && sectionId > 0 && newsSection != null){
                // A push with a known section first clears the content model. Type 5 sections then
                // put a home page or default section behind the content.
                SectionContentModel.getInstance().destroy();

                //set the default section/home page first before playing audio
                if(newsSection.mSectionType == 5){
                    // The home page is preferred. Otherwise the saved section, or failing that the
                    // default section, is loaded with a SectionViewed event.
                    if(SectionHandler.canShowHomePage()){
                        showHomePage();
                    }
                    else {
                        //load the previous open section or the 1st section in the list
                        if (lastOpenSectionId > 0)
                            SectionHandler.setCurrentSection(lastOpenSectionId);
                        else {
                            SectionHandler.loadDefaultSection(false);
                            SectionHandler.NewsSection nSection = SectionHandler.getDefaultSection(true);
                            if (nSection != null) {
                                FBAnalytics.EventBuilder evtBuilder = new FBAnalytics.EventBuilder("SectionViewed");
                                evtBuilder.add(FBAnalytics.Param.SECTION_NAME, nSection.mLabel).add("method", "Open");
                                FBAnalytics.logEvent(evtBuilder.build());
                            }
                        }
                    }
                }

                //play audio if it is audio push
                if(isAudioPushNotification){
                    // An audio-player push for a type 14 or type 3 section loads the default
                    // section behind the player. The player UI is then built and the browser
                    // connected without an auto-play URL.
                    if(newsSection.mSectionType == 14 || newsSection.mSectionType == 3){
                        SectionHandler.loadDefaultSection(false);
                    }
                    createAudioPlayerUI();
                    prepareMediaBrowser(null);
                }
                else if(pushNotificationType == 6){
                    // Type 6 plays a story's audio. The library is replaced by that story. A fresh
                    // helper plays it from onChildrenLoaded after the subscription check. An
                    // existing helper requeues and requests playback with autoPlay true.
                    String audioUrl = intent.getStringExtra("AudioUrl");
                    if(!TextUtils.isEmpty(audioUrl)){
                        ContentTable.ContentItem contentItem = ContentTable.getInstance().findStoryContentByUrl(audioUrl, sectionId);
                        if(contentItem != null){
                            contentItem.getMediaCount();
                            AudioLibrary.getInstance().clear();
                            AudioLibrary.getInstance().addAudioItem(newsSection, contentItem);
                            createAudioPlayerUI();

                            //if the app is opened from an audio push notification, register the viewer and autoplay it
                            if(mMediaBrowserHelper == null)
                                prepareMediaBrowser(audioUrl, sectionId);
                            else{
                                addAudioLibraryItemsToPlayQueue();
                                sendPlaybackRequest(audioUrl, true);
                            }

                            // Marks the launch so autoStartLiveRadioPlayer will not replace this
                            // audio later.
                            launchedFromAudioPushNotification = true;
                        }

                        // This event is logged whenever the URL is non-empty, even when no stored
                        // story matched it.
                        String title = intent.getStringExtra("PushTitle");
                        FBAnalytics.EventBuilder evtBuilder = new FBAnalytics.EventBuilder("AudioPlayed");
                        evtBuilder.add(FBAnalytics.Param.CONTENT_URL, audioUrl)
                            .add(FBAnalytics.Param.VIDEO_TITLE, title)
                            .add(FBAnalytics.Param.SECTION_NAME, newsSection.mLabel)
                            .add("method", "Push");

                        FBAnalytics.logEvent(evtBuilder.build());

                        SectionContentModel.getInstance().destroy();
                    }
                }
                else if(pushNotificationType == 5 && newsSection.mSectionType == 3){
                    // Type 5 for a type 3 section plays the section's own URL as a live stream. An
                    // existing helper requeues and sends the request with autoPlay false.
                    String audioUrl = newsSection.mUrl;
                    if(!TextUtils.isEmpty(audioUrl)){
                        AudioLibrary.getInstance().clear();
                        AudioLibrary.getInstance().addLiveAudioSection(newsSection);
                        createAudioPlayerUI();

                        //if the app is opened from an audio push notification, register the viewer and autoplay it
                        if(mMediaBrowserHelper == null)
                            prepareMediaBrowser(audioUrl, sectionId);
                        else{
                            addAudioLibraryItemsToPlayQueue();
                            sendPlaybackRequest(audioUrl, false, false);
                        }

                        launchedFromAudioPushNotification = true;

                        String title = intent.getStringExtra("PushTitle");
                        FBAnalytics.EventBuilder evtBuilder = new FBAnalytics.EventBuilder("AudioPlayed");
                        evtBuilder.add(FBAnalytics.Param.CONTENT_URL, audioUrl)
                                .add(FBAnalytics.Param.VIDEO_TITLE, title)
                                .add(FBAnalytics.Param.SECTION_NAME, newsSection.mLabel)
                                .add("method", "Push");

                        FBAnalytics.logEvent(evtBuilder.build());
                        SectionContentModel.getInstance().destroy();
                    }
                }
                else if(pushNotificationType == 7){
                        //launch the radio directly from the notification
                    String audioUrl = intent.getStringExtra("AudioUrl");
                    // Type 7 plays a station by id. Playback and logging happen only when
                    // StationsModel exists and knows the station. The content model is cleared
                    // whenever the URL is non-empty.
                    if(!TextUtils.isEmpty(audioUrl)){
                        String stationId = intent.getStringExtra("StationId");
                        // The NoPreroll extra is passed to the library along with the station.
                        boolean noPreroll = intent.getBooleanExtra("NoPreroll", false);
                        if(StationsModel.getInstance() != null){
                            Station station = StationsModel.getInstance().getStation(stationId);
                            if(station != null) {
                                AudioLibrary.getInstance().clear();
                                AudioLibrary.getInstance().addAudioItem(station, noPreroll);

                                createAudioPlayerUI();

                                //if the app is opened from an audio push notification, register the viewer and autoplay it
                                if(mMediaBrowserHelper == null)
                                    prepareMediaBrowser(audioUrl, sectionId);
                                else{
                                    addAudioLibraryItemsToPlayQueue();
                                    sendPlaybackRequest(audioUrl, false, false);
                                }

                                launchedFromAudioPushNotification = true;

                                String title = intent.getStringExtra("PushTitle");
                                FBAnalytics.EventBuilder evtBuilder = new FBAnalytics.EventBuilder("AudioPlayed");
                                evtBuilder.add(FBAnalytics.Param.CONTENT_URL, station.getStreamUrlAndroid())
                                        .add(FBAnalytics.Param.VIDEO_TITLE, title)
                                        .add(FBAnalytics.Param.SECTION_NAME, StationsModel.getInstance().getSection().mLabel)
                                        .add("method", "Push");

                                FBAnalytics.logEvent(evtBuilder.build());
                            }
                        }

                        SectionContentModel.getInstance().destroy();
                    }
                }

                // After any audio handling, picks the screen behind the player. Example: a type 6
                // push for a type 2 section reaches loadSection. A type 5 push for a type 3
                // section loads the default section. A type 7 push, or any type 14 section, loads
                // the default section too.
                if(pushNotificationType != 7 &&
                        newsSection.mSectionType != 14) {
                    // Type 19 sections first load the default section, and the section is then
                    // still passed to SectionSelectorFragment.loadSection.
                    if (newsSection.mSectionType == 19) {
                        SectionHandler.loadDefaultSection(false);
                    }

                    if (pushNotificationType == 5 && newsSection.mSectionType == 3) {
                        SectionHandler.loadDefaultSection(false);
                    } else
                        SectionSelectorFragment.loadSection(newsSection, this);
                }
                else{
                    //switch home for radio content
                    SectionHandler.loadDefaultSection(false);
                }
            }
            else if(AudioPlayerViewModel.getInstance().getCurrentMediaMetadata() != null){
                //start the audio player if not done already and stay on the section front
                createAudioPlayerUI();
                // Reconnects to the service with the URL already playing. With a paused or playing
                // state and no section id, onChildrenLoaded leaves playback as it is.
                prepareMediaBrowser(AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl());

                //load the previous open section or the 1st section in the list
                if(lastOpenSectionId > 0)
                    SectionHandler.setCurrentSection(lastOpenSectionId);
                else{
                    SectionHandler.NewsSection nSection = SectionHandler.getDefaultSection(true);
                    if(nSection != null){
                        FBAnalytics.EventBuilder evtBuilder = new FBAnalytics.EventBuilder("SectionViewed");
                        evtBuilder.add(FBAnalytics.Param.SECTION_NAME, nSection.mLabel).add("method", "Open");
                        FBAnalytics.logEvent(evtBuilder.build());
                    }

                    SectionHandler.loadDefaultSection(false);
                }
            }
            else {
                // The default launch path shows the home page when allowed. Otherwise it opens the
                // saved or default section and schedules the video strip on the UI thread.
                if (SectionHandler.canShowHomePage()) {
                    showHomePage();
                } else {
                    //load the previous open section or the 1st section in the list
                    if (lastOpenSectionId > 0)
                        SectionHandler.setCurrentSection(lastOpenSectionId);
                    else {
                        SectionHandler.NewsSection nSection = SectionHandler.getDefaultSection(true);
                        if (nSection != null) {
                            FBAnalytics.EventBuilder evtBuilder = new FBAnalytics.EventBuilder("SectionViewed");
                            evtBuilder.add(FBAnalytics.Param.SECTION_NAME, nSection.mLabel).add("method", "Open");
                            FBAnalytics.logEvent(evtBuilder.build());
                        }

                        SectionHandler.loadDefaultSection(false);

                        //create video player strip for default section
                        runOnUiThread(()->createMiniVideoPlayer());
                    }
                }
            }

            // The extras are cleared so that a later initActivity or onNewIntent on this same
            // intent does not repeat the push or alarm handling.
            clearLaunchIntent(intent);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Handles a notification tap that arrives while the activity already exists. It does not touch
     * playback. It collapses the player and picks the screen to show under it.
     */
    private void initActivityForNewIntentPlayerNotification(){
        Log.d("", getClass().getSimpleName() + "::initActivityForNewIntentPlayerNotification()");

        Intent intent = getIntent();
        int sectionId = intent.getIntExtra("SectionId", 0);
        SectionHandler.NewsSection newsSection = SectionHandler.getSection(sectionId);
        if(newsSection != null) {
            minimizeAudioPlayer();

            // Radio-type sections go to My Home when its model exists, and to the home page when
            // that can be shown. Otherwise the screen is left as it is.
            if (newsSection.mSectionType == 14 ||
                    newsSection.mSectionType == 3) {
                if (MyHomeSectionModel.getInstance() != null) {
                    showMyHomeFragment();
                } else if (SectionHandler.canShowHomePage())
                    showHomePage();
            } else {
                SectionHandler.NewsSection currentSection = SectionContentModel.getInstance().getSection();
                // The section is not loaded again when it is already current. Other sections are
                // loaded with reload set.
                if (currentSection != null && currentSection.equals(newsSection)) {
                    return;
                }

                SectionHandler.loadSection(newsSection, true);
            }
        }
    }

    /**
     * Collapses the mini audio player only when it exists and is expanded. Otherwise it does
     * nothing.
     */
    private void minimizeAudioPlayer(){
        MiniAudioPlayerFragment miniPlayerFragment = (MiniAudioPlayerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.common_audio_player_fragment_container);
        if(miniPlayerFragment != null){
            if(miniPlayerFragment.isExpanded()){
                miniPlayerFragment.collapse();
            }
        }
    }

    /**
     * Removes every extra key, so later getIntent reads see default values, such as 0 for
     * SectionId.
     */
    private void clearLaunchIntent(Intent intent){
        if(intent.getExtras() != null) {
            Set<String> keys = intent.getExtras().keySet();
            for (String key : keys)
                intent.removeExtra(key);
        }
    }

    /**
     * Does nothing when no type 18 section exists. The fragment is created once and committed with
     * commitNow, so it is attached before the method returns. Later calls reuse it and only update
     * the header and the current section.
     */
    private void showHomePage(){
        SectionHandler.NewsSection hpSection = SectionHandler.findSectionByType(18);
        if(hpSection != null) {
            // Non-persistent fragments are removed first. Removing list fragments can fire
            // onChildViewRemoved, which may call this method again after its 200 ms delay.
            clearSectionFrontFragments();
            SectionHandler.setCurrentSection(hpSection.mSectionId);
            SectionContentModel.getInstance().destroy();
            TextView sectionName = findViewById(R.id.sectionName);
            sectionName.setText(SectionHandler.getHomePageTitle());
            findViewById(R.id.lastUpdated).setVisibility(View.GONE);
            findViewById(R.id.timeline_settings_layout).setVisibility(View.GONE);

            try {
                if(header != null)
                    header.setVisibility(View.VISIBLE);
            }
            catch (Exception e){
                e.printStackTrace();
            }

            if (homePageFragment == null) {
                homePageFragment = new HomePageFragment();
                getSupportFragmentManager().beginTransaction().
                        setCustomAnimations(R.anim.slide_in_left, R.anim.slide_middle_to_right).
                        replace(R.id.sfHomePageFragmentContainer, homePageFragment).commitNow();
            }
        }
    }

    /**
     * Mirrors showHomePage for the type 17 section: it clears the overlays, makes that section
     * current, creates MyHomeFragment once, and labels the header. Nothing happens without a type
     * 17 section.
     */
    private void showMyHomeFragment(){
        SectionHandler.NewsSection myHomeSection = SectionHandler.findSectionByType(17);
        if(myHomeSection != null) {
            clearSectionFrontFragments();
            SectionHandler.setCurrentSection(myHomeSection.mSectionId);
            SectionContentModel.getInstance().destroy();

            if (myHomeSectionFragment == null) {
                myHomeSectionFragment = new MyHomeFragment();
                getSupportFragmentManager().beginTransaction().
                        setCustomAnimations(R.anim.slide_in_left, R.anim.slide_middle_to_right).
                        replace(R.id.sfHomePageFragmentContainer, myHomeSectionFragment).commitNow();
            }

            findViewById(R.id.timeline_settings_layout).setVisibility(View.GONE);
            TextView sectionName = findViewById(R.id.sectionName);
            sectionName.setText(myHomeSection.mLabel);

            try {
                if(header != null)
                    header.setVisibility(View.VISIBLE);
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void setupUI(){
        try {
            // Any exception in this method is caught at the end and skips the remaining wiring
            // steps, including the floating submit button.
            header = findViewById(R.id.headerLayout);

            sfListFragmentContainer = findViewById(R.id.sfListFragmentContainer);

            // Overlays and section fronts are children of the list container. This listener pauses
            // the screens below when one is added, and picks the next screen when the container
            // becomes empty.
            sfListFragmentContainer.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    // When a child is added, My Home, the video strip and video chat are paused so
                    // they do not play behind the new page.
                    Log.d("MF", "SectionFrontActivity::onChildViewAdded() ");
                    if(myHomeSectionFragment != null) {
                        myHomeSectionFragment.onPause();
                    }

                    if(videoPlayerStripFragment != null) {
                        videoPlayerStripFragment.pauseVideo();
                    }

                    if(videoChatFragment != null)
                        videoChatFragment.onPause();
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                    Log.d("MF", "SectionFrontActivity::onChildViewRemoved() ");
                    // The count is checked 200 ms after a removal, so a fragment added in the
                    // meantime keeps the container non-empty and nothing changes.
                    sfListFragmentContainer.postDelayed(()-> {
                        if ((sfListFragmentContainer.getChildCount() == 0)) {
                            // When the container is empty, the first screen that can be shown
                            // wins: home page, then my home, then video chat. When none can be
                            // shown, the activity finishes. shouldFinishAppOnBackPress mirrors
                            // this order. An opened video chat (its load clears the list) stays.
                            SectionHandler.NewsSection current = SectionHandler.getCurrentSection();
                            boolean chatOpen = videoChatFragment != null && current != null && current.mSectionType == 16;
                            if (!chatOpen && (homePageFragment != null || SectionHandler.canShowHomePage())) {
                                showHomePage();
                            } else if (!chatOpen && (myHomeSectionFragment != null || MyHomeSectionModel.getInstance() != null)) {
                                showMyHomeFragment();
                                // onResume is called directly because showMyHomeFragment reuses an
                                // existing fragment without committing a new transaction.
                                myHomeSectionFragment.onResume();

                            } else if (videoChatFragment != null) {
                                //resume the video chat if the fragment is in focus
                                if (videoChatFragment.isResumed()) {
                                    // A video chat that is in focus is reloaded, and put back in
                                    // full screen if it was full screen. Otherwise it is kept
                                    // paused.
                                    loadVideoChatSection(null);

                                    if (videoChatFragment.isFullScreen()) {
                                        enterFullScreen(null);
                                    }
                                } else {
                                    videoChatFragment.onPause();
                                }

                            } else {
                                // With no screen left to show, the activity finishes. The return
                                // skips the video restore below.
                                finish();
                                return;
                            }

                            //restore the video player
                            if (videoPlayerStripFragment != null)
                                videoPlayerStripFragment.resumeVideo(false);
                            else{
                                // Without a strip, a new live-TV feed load is started, and that
                                // load rebuilds the strip.
                                recreateMiniVideoPLayer();
                            }
                        }
                    }, 200);
                }
            });

            // The background image or plain white is chosen by a resource flag.
            if(getResources().getBoolean(R.bool.use_section_front_background_image))
                findViewById(R.id.section_front_container).setBackgroundResource(R.drawable.section_front_background);
            else
                findViewById(R.id.section_front_container).setBackgroundColor(Color.WHITE);

            findViewById(R.id.weatherLayout).setOnClickListener(this);

            ImageView appIconView = findViewById(R.id.appIcon);
            appIconView.setOnClickListener(this);
            // A round app icon loses its background. A custom layout uses another image with a
            // fixed height and drops the icon's bottom constraint, so its remaining constraints
            // place it.
            if (getResources().getBoolean(R.bool.roundAppIcon))
                appIconView.setBackground(null);
            else if (getResources().getBoolean(R.bool.useCustomSFLayout)) {
                appIconView.setImageResource(R.drawable.app_icon_sf);

                //Change the layout parameter for app icon height
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) appIconView.getLayoutParams();
                layoutParams.height = getResources().getDimensionPixelSize(R.dimen.sfAppIconHeight);

                ConstraintLayout leftLayout = findViewById(R.id.leftLayout);

                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(leftLayout);
                constraintSet.clear(R.id.appIcon, ConstraintSet.BOTTOM);
                constraintSet.applyTo(leftLayout);
            }

            // The listen-live button is shown only when a radio section exists and the flag
            // enables it.
            if (SectionHandler.hasRadioSection() && getResources().getBoolean(R.bool.showListenLiveButton)) {
                findViewById(R.id.radioSection).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.radioSection).setVisibility(View.GONE);
            }

            findViewById(R.id.sectionName).setOnClickListener(this);

            // The menu button is optional in the layout. When present it gets the ripple
            // background and routes clicks to onClick.
            View button = findViewById(R.id.sectionSelector_button);
            if (button != null) {
                if(!getResources().getBoolean(R.bool.showMenuIconBorder))
                    button.setPadding(0, 0, 0, 0);

                button.setClickable(true);
                button.setOnClickListener(SectionFrontActivity.this);

                Drawable ripple = UIUtils.getSelectorDrawable(this);
                button.setBackground(ripple);
            }

            ImageView timelineSettingsButton = findViewById(R.id.timeline_settings);
            UIUtils.setAppColor(timelineSettingsButton);
            // The timeline button's background must be a GradientDrawable. Any other drawable
            // makes the cast throw, which skips the rest of setupUI.
            GradientDrawable gradientDrawable = (GradientDrawable) timelineSettingsButton.getBackground();
            gradientDrawable.setStroke(2, AppConfig.getAppColorScheme());

            UIUtils.setAppColor(this.findViewById(android.R.id.progress));

            // The floating submit button is added at the end, so it is built only if every earlier
            // step succeeded.
            createFloatingSubmitButton();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true before setupUI has run. With more than one child, an overlay sits on a section
     * front, so back only removes it. With one or no child, the app finishes only when no home
     * page, My Home or video chat could take over, the same order onChildViewRemoved uses.
     */
    public boolean shouldFinishAppOnBackPress(){
        if(sfListFragmentContainer == null)
            return true;

        boolean containsFragments = (homePageFragment != null || SectionHandler.canShowHomePage())
                || (myHomeSectionFragment != null || MyHomeSectionModel.getInstance() != null)
                || videoChatFragment != null;

        if(sfListFragmentContainer.getChildCount() > 1){
            return false;
        }

        return !containsFragments;
    }

    /**
     * True when any fragment view is in the list container. enterFullScreen uses this to refuse
     * while a section front or overlay is present.
     */
    public boolean isSectionFrontLoaded (){
        if(sfListFragmentContainer != null){
            return sfListFragmentContainer.getChildCount() > 0;
        }
        else
            return false;
    }

    /**
     * Displays the notification permission request or consent dialog
     * if push has not been configured yet.
     * @return true if a prompt or dialog was put up for unconfigured push, else false.
     */
    private boolean showPushConfirmationDialog(){
        try {
            // Nothing happens and false is returned unless a push system name is configured in
            // resources.
            if(getString(R.string.pushSystem).length() > 0) {
                int whizPushEnable = UserPrefs.getWhizPushEnabled();
                int pushReqWasShown = UserPrefs.getWhizPushEnabledFirstTime();
                // This branch runs only while push is still in the not-configured state given by
                // the resource integer.
                if(whizPushEnable == getResources().getInteger(R.integer.pushNotConfigured)){
                    // From Android 13 on, a missing notification permission is requested. The rest
                    // of the prompt chain and the update and geofence checks run immediately,
                    // without waiting. The grant or denial is handled later in
                    // onRequestPermissionsResult.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if(checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE_NOTIFICATION);

                            UserPrefs.setWhizPushEnabledFirstTime(1);
                            if(!showCCPAMessageDialog()){ //check if ccpa dialog can be launched
                                showDomainVerificationDialog();
                            }

                            mAppUpdater.checkForUpdate(this);
                            initGeofenceIfNeeded();
                        } else {
                            // Already granted: push is configured as on a grant, and the chain
                            // goes on with no prompt.
                            UserPrefs.setWhizPushEnabledFirstTime(1);
                            // An existing grant goes through the same result handler with a built
                            // grant, so push is configured the same way. Returning false lets the
                            // onCreate chain go on to the next prompt.
                            onRequestPermissionsResult(REQUEST_CODE_NOTIFICATION, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                                    new int[]{PackageManager.PERMISSION_GRANTED});
                            return false;
                        }
                        } else {
                        // Before Android 13 an in-app consent dialog is used. It cannot be
                        // cancelled and continues the chain when it closes. Geofence setup starts
                        // as soon as the dialog is shown.
                        PushNotificationConsentDialogFragment dialog = new PushNotificationConsentDialogFragment();
                            dialog.setOnDialogClosedListener(() -> {
                                UserPrefs.setWhizPushEnabledFirstTime(1);
                                if(!showCCPAMessageDialog()) { //check if ccpa dialog can be launched
                                    showDomainVerificationDialog();
                                }

                                mAppUpdater.checkForUpdate(SectionFrontActivity.this);
                            });

                            initGeofenceIfNeeded();
                            dialog.setCancelable(false);
                            dialog.show(getSupportFragmentManager(), dialog.getClass().getName());
                        }
                    // Returns true when a prompt or dialog was put up for unconfigured push.
                    return true;
                }
                else if(pushReqWasShown == 0){
                    // Runs when push is already configured but the first-time flag is still 0. It
                    // turns on push topics, sound and vibration.
                    FCMTopicManager.initTopics(); //configure push topics
                    WhizFCMInterface.setPushEnabled(this, true);
                    WhizFCMInterface.setSoundEnabled(getApplicationContext(), true);
                    WhizFCMInterface.setVibrationEnabled(getApplicationContext(), true);

                    Log.w("Push Test", "push got configured.");
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Displays CCPA message dialog fragment as an overlay for
     * users based in California and not yet accepted.
     * @return true if CCPA dialog was shown else false.
     */
    private boolean showCCPAMessageDialog() {
        // Offline devices never get the overlay, and false lets the caller continue its chain.
        if(!NetworkHelper.isNetworkConnected(this, false))
            return false;

        try {
            // Shown only to devices flagged as in California that have not accepted yet.
            if(!UserPrefs.isCCPAAccpeted() && UserPrefs.isCCPADeviceInCA()) {

                FBAnalytics.EventBuilder builder = new FBAnalytics.EventBuilder("CCPA");
                builder.add(FBAnalytics.Param.CCPA_ITEM, "Overlay Display");
                FBAnalytics.logEvent(builder.build());

                WhizGoogleAnalytics.logEvent("CCPA", "Selection", "Overlay Display");

                CCPAMessageDialogFragment ccpaDialogFragment = new CCPAMessageDialogFragment();
                ccpaDialogFragment.setOnClickListener(new CCPAMessageDialogFragment.OnClickListener() {
                    @Override
                    public void onCCPAActionAccepted() {
                        // Accepting removes the overlay and stores the acceptance, so it is not
                        // shown again.
                        getSupportFragmentManager().beginTransaction().remove(ccpaDialogFragment).commit();
                        UserPrefs.setIsCCPAAccpeted(true);

                        FBAnalytics.EventBuilder builder = new FBAnalytics.EventBuilder("CCPA");
                        builder.add(FBAnalytics.Param.CCPA_ITEM, "Overlay Accept");
                        FBAnalytics.logEvent(builder.build());

                        WhizGoogleAnalytics.logEvent("CCPA", "Selection", "Overlay Accept");
                    }

                    @Override
                    public void onCCPAClickHereClicked() {
                        // The click-here choice also counts as acceptance, then opens the
                        // do-not-sell privacy page and logs both the accept and DNS events.
                        getSupportFragmentManager().beginTransaction().remove(ccpaDialogFragment).commit();
                        UserPrefs.setIsCCPAAccpeted(true);

                        //show the DNS screen
                        showDNSFragment();

                        FBAnalytics.EventBuilder builder = new FBAnalytics.EventBuilder("CCPA");
                        builder.add(FBAnalytics.Param.CCPA_ITEM, "Overlay Accept");
                        FBAnalytics.logEvent(builder.build());
                        WhizGoogleAnalytics.logEvent("CCPA", "Selection", "Overlay Accept");

                        FBAnalytics.EventBuilder dnsBuilder = new FBAnalytics.EventBuilder("CCPA");
                        dnsBuilder.add(FBAnalytics.Param.CCPA_ITEM, "Overlay DNS");
                        FBAnalytics.logEvent(dnsBuilder.build());
                        WhizGoogleAnalytics.logEvent("CCPA", "Selection", "Overlay DNS");
                    }
                });

                // Added as a full fragment over the root container instead of as a dialog.
                // commitNowAllowingStateLoss avoids the exception a normal commit throws when this
                // delayed call arrives after the state was saved.
                getSupportFragmentManager().beginTransaction().
                        setCustomAnimations(R.anim.slide_up_show, R.anim.slide_down_hide).
                        add(R.id.section_front_container, ccpaDialogFragment).commitNowAllowingStateLoss();

                return true;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    private boolean showDomainVerificationDialog(){
        // Shown only on Android 12 and later, when it was never shown before and the helper
        // reports that verification is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !UserPrefs.isDomainVerificationDialogShown() &&
                DomainVerificationPromptBottomSheetDialogFragment.isDomainVerificationNeeded(SectionFrontActivity.this)) {
            DomainVerificationPromptBottomSheetDialogFragment dialog = new DomainVerificationPromptBottomSheetDialogFragment();
            // The close listener continues the chain with the privacy overlay and an update check,
            // and marks the push first-time step as done.
            dialog.setOnDialogClosedListener(() -> {
                UserPrefs.setWhizPushEnabledFirstTime(1);
                showCCPAMessageDialog(); //check if ccpa dialog can be launched
                mAppUpdater.checkForUpdate(SectionFrontActivity.this);
            });

            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), dialog.getClass().getName());

            // Marked as shown as soon as the sheet appears, so it appears at most once even if it
            // is never closed.
            UserPrefs.setDomainVerificationDialogShown();
        }

        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d("", "SectionFrontActivity::onRestoreInstanceState()");
    }

    /*
     * Handlers for Full screen handling of media player
     * */

    @Override
    public void enterFullScreen(View v){
        // Refused while the list container holds any fragment, so full screen is entered only from
        // the home pages or video chat with no overlay.
        if(isSectionFrontLoaded())
            return;

        Log.d("", getClass().getSimpleName() + "::enterFullScreen()");
        playerView = v;

        header.setVisibility(View.GONE);
        // The status bar is hidden only in landscape, using insets on Android 11 and later and the
        // window flag on older versions. In portrait only the header is hidden.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    getWindow().getInsetsController().hide(WindowInsets.Type.statusBars());
                else
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        isFullScreen = true;
    }

    @Override
    public View exitFullScreen(){
        // The status bar is always restored and the header shown again, whatever the orientation.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                getWindow().getInsetsController().show(WindowInsets.Type.statusBars());
            else
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e) {
            e.printStackTrace();
        }

        header.setVisibility(View.VISIBLE);

        isFullScreen = false;
        return playerView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d("MFApp", "SectionFrontActivity::onActivityResult()");

        switch (requestCode) {
            // 102 is the code used by showStory. Returning from a story plays the reverse slide
            // and may ask for an in-app review.
            case 102:
                //User returned to the app after viewing a story
                overridePendingTransition(R.anim.slide_left_middle, R.anim.slide_middle_to_right);
                InAppReviewManager.requestReview(this);
                break;
            case 104:
                // 104 with OK and a stored publication id wipes cached and saved content, resets
                // publication preferences, and restarts the process.
                if ((resultCode == Activity.RESULT_OK) && (UserPrefs.getCurrentPubId() != -1)) {
                    //clear the stored content
                    ContentTable.getInstance().deleteAllContent();
                    ContentTable.getInstance().deleteAllSavedContent();

                    //reset the publication
                    UserPrefs.resetPubPrefs();
                    restartApp();
                }
                break;
            case AppUpdateHelper.REQUEST_CODE_FLEXIBLE:
                // For a flexible update, a cancel stores the current time as the last check date,
                // while success and failure store 0.
                if (resultCode == Activity.RESULT_OK) {
                    Utils.log("App updated successfully");
                    UserPrefs.setAppUpdateCheckedDate(0);
                }
                else if (resultCode == Activity.RESULT_CANCELED) {
                    Utils.log("App update cancelled by user");
                    UserPrefs.setAppUpdateCheckedDate(new Date().getTime());
                }
                else if (resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
                    Utils.log("App update failed");
                    UserPrefs.setAppUpdateCheckedDate(0);
                }
                break;
            case AppUpdateHelper.REQUEST_CODE_IMMEDIATE:
                // For an immediate update, the check date is always reset. A cancel offers to resume
                // the update or exit the app, and a failure restarts the check at once.
                UserPrefs.setAppUpdateCheckedDate(0);
                if (resultCode == Activity.RESULT_OK) {
                    Utils.log("App updated successfully");
                }
                else if (resultCode == Activity.RESULT_CANCELED) {
                    Utils.log("App update cancelled by user");

                    // Resume builds a new helper and checks again. Exit finishes the whole task,
                    // because an immediate update is required.
                    Runnable retryRunnable = () -> {
                        AppUpdateHelper helper = new AppUpdateHelper();
                        helper.checkForUpdate(SectionFrontActivity.this);
                    };

                    Runnable cancelRunnable = this::finishAndRemoveTask;

                    Utils.showDialog(this, "App Update Available", getString(R.string.appUpdateMandatory),
                            "RESUME UPDATE", "EXIT APP", retryRunnable, cancelRunnable);

                }
                else if (resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
                    Utils.log("App update failed");

                    // A failed immediate update starts the check again at once, with no dialog.
                    AppUpdateHelper helper = new AppUpdateHelper();
                    helper.checkForUpdate(SectionFrontActivity.this);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    private void restartApp(){
        try{
            // After finishing and starting the launch intent, System.exit ends this process, so
            // the app starts again without the static state held in memory.
            finish();

            Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage( getBaseContext().getPackageName() );
            getBaseContext().startActivity(i);
            System.exit(0);
        }
        catch(Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("", "SectionFrontActivity::onConfigurationChanged()");

        // Checks the orientation of the screen
        if(isFullScreen) {
            // While full screen, portrait brings the status bar back. Landscape hides it again
            // only if the current resources also report landscape.
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                        getWindow().getInsetsController().show(WindowInsets.Type.statusBars());
                    else
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                            getWindow().getInsetsController().hide(WindowInsets.Type.statusBars());
                        else
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        SectionHandler.NewsSection currentSection = SectionContentModel.getInstance().getSection();
        ArrayList<ContentTable.ContentItem> contentList = SectionContentModel.getInstance().getContentList();

        // Only tablets rebuild content on rotation. Visible video chat toggles full screen. List
        // sections reload the audio front or refresh the normal front. Home page types show the
        // header after 200 ms.
        if(currentSection != null && !MFApp.isPhone()) {
            if(currentSection.mSectionType == 16 && videoChatFragment != null && videoChatFragment.isVisible()){
                videoChatFragment.toggleFullScreen();
            }
            else if (contentList != null && (currentSection.mSectionType == 2 || currentSection.mSectionType == 11)) {
                try {
                    showHeader();
                    // A first item of type 3 marks an audio list, which needs its own fragment
                    // rebuilt for the new size.
                    boolean isAudioSection = contentList.size() > 0 && contentList.get(0).getType() == 3;
                    if (isAudioSection) {
                        loadAudioSectionFrontFragment();
                    } else if (sectionFrontFragment != null && sectionFrontFragment.isVisible()) {
                        sectionFrontFragment.updateSection();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if(currentSection.mSectionType == 18 || currentSection.mSectionType == 17){
                //allow some lag to ensure that the homepage layout is loaded before refreshing the header
                new Handler().postDelayed(()->showHeader(), 200);
            }
        }

        // The strip placeholder height is recomputed because on phones it depends on the display
        // height, which changes with orientation.
        createPlaceHolderForMiniVideoPlayer();

        // On tablets an open settings page is closed on rotation.
        if (!MFApp.isPhone() && isSettingsPageOpen()) {
            SettingsPageFragment.closeSettingsPageFragment(this);
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        Log.w("", "onLowMemory()");
        super.onLowMemory();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("", "SectionFrontActivity::onNewIntent()");
        // setIntent makes later getIntent calls in initActivity and in the player-notification
        // handler see the new extras.
        setIntent(intent);

        // Audio-player notifications only pick the screen. Every other intent runs the full
        // initActivity again.
        if(intent.getBooleanExtra("AudioPlayer", false))
            initActivityForNewIntentPlayerNotification();
        else {
            initActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // 109 restarts tracking when it is configured, whatever the result was.
        if(requestCode == 109){
            if(Parsely.isParselyConfigured(this))
                Parsely.startTracking(getApplicationContext());

            return;
        }

        // A grant turns on push topics, sound and vibration, and non-fcm systems also get the
        // enabled broadcast. A denial or cancelled request with empty results turns push off but
        // still leaves sound and vibration enabled.
        if(requestCode == REQUEST_CODE_NOTIFICATION){
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //enable push notifications
                if(!getString(R.string.pushSystem).equals("fcm"))
                    Utils.sendPushEnabledBroadcast(true);

                FCMTopicManager.initTopics(); //configure push topics
                WhizFCMInterface.setPushEnabled(SectionFrontActivity.this, true);
                WhizFCMInterface.setSoundEnabled(SectionFrontActivity.this, true);
                WhizFCMInterface.setVibrationEnabled(SectionFrontActivity.this, true);
            } else {
                //disable push notifications
                WhizFCMInterface.setPushEnabled(MFApp.getContext(), false);
                FCMTopicManager.enablePush(false);
                WhizFCMInterface.setSoundEnabled(MFApp.getContext(), true);
                WhizFCMInterface.setVibrationEnabled(MFApp.getContext(), true);
            }

            return;
        }
        else if(requestCode == 110){
            // 110 shows an offline-download note on a grant and then passes the result to super.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Snackbar.make(sfListFragmentContainer, "You can now download your favorite shows for offline listening!", Snackbar.LENGTH_LONG).show();
            }

            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if(requestCode == 111){
            // 111 warns with a toast only on an explicit denial.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                showToast(getString(R.string.read_storage_permission_denied));
            }
        } else if(requestCode == 112){
            // 112 comes from the fine-location request and also from the background request.
            // Example on Android 10+: a first fine grant asks for background location with code
            // 112. When that is granted, this branch runs again, finds background granted, and
            // starts the geofence.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    //request the background location permission
                    if(checkBGLocationPermissionsV29(false)) {
                        String geofenceUrlPrefix = AppConfig.getGeofenceUrl();
                        if(geofenceUrlPrefix != null && !TextUtils.isEmpty(geofenceUrlPrefix))
                            ((MFApp) getApplicationContext()).initGeofence(geofenceUrlPrefix + Utils.getCurrentPubId() + "/");

                        FBAnalytics.EventBuilder evtBuilder = new FBAnalytics.EventBuilder("LocationAccess");
                        evtBuilder.add(FBAnalytics.Param.GEOFENCE_LOCATION_PERMISSION_TYPE, "WHILE USING");
                        FBAnalytics.logEvent(evtBuilder.build());
                    }
                }
                else{
                    // Before Android 10 a fine grant is enough to start the geofence right away.
                    String geofenceUrlPrefix = AppConfig.getGeofenceUrl();
                    if(geofenceUrlPrefix != null && !TextUtils.isEmpty(geofenceUrlPrefix))
                        ((MFApp) getApplicationContext()).initGeofence(geofenceUrlPrefix + Utils.getCurrentPubId() + "/");

                    FBAnalytics.EventBuilder evtBuilder = new FBAnalytics.EventBuilder("LocationAccess");
                    evtBuilder.add(FBAnalytics.Param.GEOFENCE_LOCATION_PERMISSION_TYPE, "WHILE USING");
                    FBAnalytics.logEvent(evtBuilder.build());
                }
            }
            else{
                // A denial, or a cancelled request with empty results, is only logged.
                Log.d("MF", "Fine location permission denied!");
                FBAnalytics.EventBuilder evtBuilder = new FBAnalytics.EventBuilder("LocationAccess");
                evtBuilder.add(FBAnalytics.Param.GEOFENCE_LOCATION_PERMISSION_TYPE, "DENIED");
                FBAnalytics.logEvent(evtBuilder.build());
            }

            return;
        }
        else if(requestCode == 113){
            // 113 re-runs geofence setup on a grant, which now finds the permission and starts it.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initGeofenceIfNeeded();

                FBAnalytics.EventBuilder evtBuilder = new FBAnalytics.EventBuilder("LocationAccess");
                evtBuilder.add(FBAnalytics.Param.GEOFENCE_LOCATION_PERMISSION_TYPE, "ALWAYS");
                FBAnalytics.logEvent(evtBuilder.build());
            }
            else{
                Log.d("MF", "Background location permission denied!");
                FBAnalytics.EventBuilder evtBuilder = new FBAnalytics.EventBuilder("LocationAccess");
                evtBuilder.add(FBAnalytics.Param.GEOFENCE_LOCATION_PERMISSION_TYPE, "DENIED");
                FBAnalytics.logEvent(evtBuilder.build());
            }
        } else {
            // Any other request code is passed to the application only when the first permission
            // is fine or background location. checkFineLocationPermissions(false) requests with
            // code 0 and lists coarse location first, so that result only reaches super. An
            // interrupted request has empty arrays and reaches only super too.
            if(permissions.length > 0 && (permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION) ||
                    permissions[0].equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION)))
               ((MFApp) getApplication()).baronSdkOnRequestPermissionsResult(requestCode, permissions, grantResults);

            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
    }

    @Override
    public void onClick(View v) {

        // An integer tag of 0 or more marks a content item and goes to handleClick, except on the
        // row's share button. A non-integer tag throws, is caught, and falls through to the view-id
        // dispatch below.
        if(v == null)
            return;

        // -1 means no usable tag, so the view-id dispatch below handles the click.
        int clickIndex = -1;
        try{
            if(v.getTag() != null)
                clickIndex = (int) v.getTag();
        }
        catch(Exception e){
            e.printStackTrace();
        }

        if(clickIndex >= 0 && v.getId() != R.id.share){
            handleClick(clickIndex);
            return;
        }

        // The mini player, current section and content list are looked up once for all the view
        // branches below.
        MiniAudioPlayerFragment miniPlayerFragment = (MiniAudioPlayerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.common_audio_player_fragment_container);

        SectionHandler.NewsSection currentSection = SectionContentModel.getInstance().getSection();
        ArrayList<ContentTable.ContentItem> contentList = SectionContentModel.getInstance().getContentList();
        int viewId = v.getId();
        // The app icon goes to My Home first, then the home page. Otherwise it reloads the default
        // section unless the current section is type 11, in which case the tap does nothing.
        if (viewId == R.id.appIcon) {
            if(myHomeSectionFragment != null){
                showMyHomeFragment();
            }
            else if (SectionHandler.canShowHomePage()) {
                if(miniPlayerFragment != null){
                    miniPlayerFragment.collapse();
                }
                //set the current section id to homepage id
                showHomePage();
            }
            else if(currentSection != null && currentSection.mSectionType != 11){
                if(miniPlayerFragment != null){
                    miniPlayerFragment.collapse();
                }
                // This path logs a logo-tap SectionViewed event, then reloads the default section
                // with no refresh.
                FBAnalytics.EventBuilder builder = new FBAnalytics.EventBuilder("SectionViewed");
                builder.add(FBAnalytics.Param.SECTION_NAME, currentSection.mLabel).
                        add("method", "Logo");
                FBAnalytics.logEvent(builder.build());

                Analytics.logEvent("Section Navigation", "Logo Tap", null);
                WhizGoogleAnalytics.logEvent("Section Navigation", "Logo Tap", "");

                //just reload the section without any refresh
                SectionHandler.loadDefaultSection(false);
            }
        }
        else if (viewId == R.id.sectionName) {
            // Tapping the section name scrolls to the top of whichever front is visible. The
            // section front does so only for type 2 and type 11, and the audio front only for type
            // 2.
            Log.d("SectionFrontActivity", "onClick() sectionName");
            if(homePageFragment != null && homePageFragment.isVisible()){
                //Instead of sending the scroll request RecyclerView, we can directly scroll to the top
                homePageFragment.scrollToTop();
            }
            else if(myHomeSectionFragment != null && myHomeSectionFragment.isVisible()){
                //Instead of sending the scroll request RecyclerView, we can directly scroll to the top
                myHomeSectionFragment.scrollToTop();
            }
            else if(sectionFrontFragment != null && sectionFrontFragment.isVisible()){
                if(currentSection.mSectionType == 2 || currentSection.mSectionType == 11)
                    sectionFrontFragment.scrollToTop();
            }
            else if((audioSectionFrontFragment != null && audioSectionFrontFragment.isVisible()) &&
                    currentSection.mSectionType == 2){
                audioSectionFrontFragment.scrollToTop();
            }
        }
        else if (viewId == R.id.sectionSelector_button) {
            // hide the keypad if it is currently visible on screen
            InputMethodManager imm =
                    (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            // The keyboard is hidden only when video chat is visible, since that screen may have
            // it open.
            if(imm.isAcceptingText()) {
                if (videoChatFragment != null && videoChatFragment.isVisible())
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }

            View tooltip_container = findViewById(R.id.toolTip_container);
            try {
                // showHomePageToolTip stores its pending hide runnable in the tag. Cancelling it
                // before hiding stops a later fade from running on a tooltip that is already gone.
                Runnable runnable = (Runnable) tooltip_container.getTag();
                tooltip_container.removeCallbacks(runnable);
            }
            catch (Exception e){
                e.printStackTrace();
            }

            tooltip_container.setVisibility(View.GONE);

            // The mini player is collapsed, then the settings page opens without the slide option.
            if(miniPlayerFragment != null){
                miniPlayerFragment.collapse();
            }

            showSettingsFragment(false);
        }
        else if (viewId == R.id.radioSection) {
            //expand the mini player fragment for better UX
            if(miniPlayerFragment != null){
                // The mini player is expanded before the radio section loads, so the player is in
                // view when playback starts.
                miniPlayerFragment.expand();
            }

            SectionHandler.loadRadioSection();
        }
        else if (viewId == R.id.weatherLayout) {
            // The video strip is paused before the weather screen opens on top.
            if(videoPlayerStripFragment != null)
                videoPlayerStripFragment.pauseVideo();

            try {

                FBAnalytics.logEvent("WeatherWidgetTapped");
                Analytics.logEvent("Weather", "Selection", null);
                WhizGoogleAnalytics.logScreenView("Weather", "Weather", null, null);

                Weather.onWeatherClicked(SectionFrontActivity.this);
                overridePendingTransition(R.anim.slide_right_to_middle, R.anim.slide_middle_to_left);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (viewId == R.id.closeNewsAlertBar) {
            AlertBar.closeNewsAlertBar();
        }
        else if (viewId == R.id.closeTVAlertBar) {
            AlertBar.closeTVAlertBar();
        }
        else if (viewId == R.id.closeAlertTable) {
            AlertTable.closeAlertTable();
        }
        else if (viewId == R.id.timeline_settings || viewId == R.id.selectTimelineSections) {
            showTimelineSettingsFragment();
        }
        else if (viewId == R.id.share) {
            try {
                // The share tag holds the row index. Type 5 is labelled Video, type 3 Audio, and
                // every other type Photo. Example: type 2 is shared as Photo. A missing content
                // list throws and is caught.
                int share_clickIndex = (int) v.getTag();
                if(share_clickIndex >= 0){
                    ContentTable.ContentItem item = contentList.get(share_clickIndex);
                    String contentType = "Photo";
                    if(item.getType() != 1){
                        if(item.getType() == 5)
                            contentType = "Video";
                        else if(item.getType() == 3)
                            contentType = "Audio";
                    }

                    new SharingHelper(this).setTitle(item.getTitle())
                            .setContentUrl(item.getShareUrl())
                            .setSectionName(currentSection.mLabel)
                            .setContentType(contentType)
                            .share();
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void showTimelineSettingsFragment(){
        // The timeline sheet gets the list container's size and the header's bottom edge for its
        // layout.
        TimelineSettingsFragment.newInstance(sfListFragmentContainer.getHeight(), sfListFragmentContainer.getWidth(),
                header.getBottom()).show(getSupportFragmentManager(), "TimelineSettingsFragment");
    }

    /**
     * Stacks the settings page over the list container under the tag that isSettingsPageOpen looks
     * for. Phones hide the header and tablets push it behind with z -1. The submit button is
     * hidden here and comes back in onSettingsMenuClosed.
     */
    public void showSettingsFragment (boolean slideEnabled) {

        Analytics.logEvent("Section Navigation", "Menu", null);
        WhizGoogleAnalytics.logEvent("Section Navigation", "Menu", "");

        //Show the settings Fragment
        Bundle args = new Bundle();
        args.putBoolean("openSettings", slideEnabled);
        SettingsPageFragment settingsPageFragment = new SettingsPageFragment();
        settingsPageFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().
                setCustomAnimations(R.anim.slide_in_left, R.anim.do_not_slide, 0, R.anim.slide_middle_to_left).
                add(R.id.sfListFragmentContainer, settingsPageFragment, "SETTINGS_PAGE_FRAGMENT").commit();

        if(MFApp.isPhone())
            header.setVisibility(View.GONE);
        else
            header.setZ(-1);

        //hide the floating button
        hideFloatingSubmitButton();
    }

    /**
     * Picks the handler by content type. Types 2, 5 and 3 go through the subscription check in
     * launchContent, and 5 and 3 also need a network connection first. Every other type opens the
     * story viewer. Any exception, such as an out-of-range index, is caught.
     */
    private void handleClick(int index){
        try{
            ArrayList<ContentTable.ContentItem> contentList = SectionContentModel.getInstance().getContentList();
            int contentType = contentList.get(index).getType();
            switch (contentType){
                case 2:
                    launchContent(index);
                    break;
                case 5:
                case 3:
                    //check if the network is available before playing the audio/video
                    if(NetworkHelper.isNetworkConnected(this, false))
                        launchContent(index);
                    else
                        showToast("Device seems to be offline! Please connect to internet.");
                    break;
                default:
                    showStory(index);
                    break;
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A timeline (type 11) mixes items from many sections, so the item's own section is used.
     * Other sections return themselves.
     */
    private SectionHandler.NewsSection findSection(int index){
        SectionHandler.NewsSection section = SectionContentModel.getInstance().getSection();
        if(section.mSectionType == 11){
            ArrayList<ContentTable.ContentItem> contentList = SectionContentModel.getInstance().getContentList();
            ContentTable.ContentItem item = contentList.get(index);
            section = SectionHandler.getSection(item.getSectionID());
        }

        return section;
    }

    /**
     * Type 2 opens the photo gallery with the item's section id for timelines and the current
     * section id otherwise. Types 5 and 3 open the video player with the section from findSection.
     * Other types open nothing.
     */
    private void showContent(int index){
        ArrayList<ContentTable.ContentItem> contentList = SectionContentModel.getInstance().getContentList();
        ContentTable.ContentItem contentItem = contentList.get(index);

        if(contentItem.getType() == 2){
            SectionHandler.NewsSection newsSection = SectionContentModel.getInstance().getSection();
            int sectionId;
            if(newsSection.mSectionType == 11)
                sectionId = contentItem.getSectionID();
            else
                sectionId = newsSection.mSectionId;

            PhotoViewerActivity.openPhotoGallery(this, sectionId, contentItem);
        }
        else if(contentItem.getType() == 5 || contentItem.getType() == 3){
            SectionHandler.NewsSection section = findSection(index);
            VideoPlayerActivity.startActivity(this, 0, contentList.get(index), section);
        }
    }

    /**
     * Subscribers see the content directly. Example: not subscribed, paymeter usable, free content
     * left and no paymeter due, so one free use is counted and the content opens. With free
     * content used up and the paymeter due, only the dialog appears. With neither free content nor
     * a due paymeter, nothing happens. Without a usable paymeter the login page opens.
     */
    private void launchContent(int index){
        ArrayList<ContentTable.ContentItem> contentList = SectionContentModel.getInstance().getContentList();
        ContentTable.ContentItem contentItem = contentList.get(index);
        int subscriptionStatus = Subscription.getStatus(SectionFrontActivity.this, contentItem);

        // A subscribed status opens the content directly. Otherwise the paymeter or the login
        // decides.
        if (subscriptionStatus == Subscription.STATUS_SUBSCRIBED) {
            showContent(index);
        }
        else{
            if(PaymeterModel.getInstance().canUsePaymeter()){
                if(PaymeterModel.getInstance().canUseFreeContent()){
                    if(PaymeterModel.getInstance().shallShowPaymeter()){
                        // Dismissing this paymeter still opens the content, because free use was
                        // available. Its login button opens the login page without the preferences
                        // option.
                        PayMeterDialogFragment paymeterDialog = new PayMeterDialogFragment().setEventListener(new PayMeterDialogFragment.OnPaymeterDialogEventListener(){
                            @Override
                            public void onLoginButtonClicked() {
                                showLoginPage(false);
                            }

                            @Override
                            public void onPaymeterDismissed() {
                                showContent(index);
                            }
                        });

                        paymeterDialog.showNow(getSupportFragmentManager(), PayMeterDialogFragment.TAG);
                    }
                    else{
                        //paymeter is not shown but the user can still get free articles. Share one of them
                        PaymeterModel.getInstance().incrementFreeContentUsedCount();
                        showContent(index);
                    }
                }
                else if (PaymeterModel.getInstance().shallShowPaymeter()) {
                    PayMeterDialogFragment paymeterDialog = new PayMeterDialogFragment().setEventListener(new PayMeterDialogFragment.OnPaymeterDialogEventListener(){
                        @Override
                        public void onLoginButtonClicked() {
                            showLoginPage(false);
                        }

                        @Override
                        public void onPaymeterDismissed() {
                            //no need to launch stories here
                        }
                    });

                    paymeterDialog.showNow(getSupportFragmentManager(), PayMeterDialogFragment.TAG);
                }
            }
            else{
                showLoginPage(false);
            }
        }
    }

    private void showStory(int index){
        // Started with request code 102, which onActivityResult handles with the return slide and
        // a review prompt.
        StoryViewActivity.launchActivityForResult(this, SectionContentModel.getInstance().getSection(), index, 102);

        overridePendingTransition(R.anim.slide_right_to_middle, R.anim.slide_middle_to_left);
    }

    /**
     * Returns true on every path. The first configured login type uses doBrowserLogin and the
     * second doAuth0Login. Both return early when offline, and both set leaveCalled before
     * starting. Any other type shows the login dialog.
     */
    private boolean showLoginPage(boolean showMFPreferences){

        //login listener class
        if(!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")){
            if(!NetworkHelper.isNetworkConnected(SectionFrontActivity.this, true))
                return true;

            leaveCalled = true;
            ((MFApp) getApplication()).doBrowserLogin(SectionFrontActivity.this, null, new BrowserLoginListener() {
                @Override
                public void onLoginSuccess() {
                    //Push login details for blueconic
                    Blueconic.onLoginSuccess(SectionFrontActivity.this);
                }

                @Override
                public void onLoginFailure() {

                }
            });
        }
        else if(!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0")){
            if(!NetworkHelper.isNetworkConnected(SectionFrontActivity.this, true))
                return true;

            leaveCalled = true;
            ((MFApp) getApplication()).doAuth0Login(SectionFrontActivity.this, new DefaultAuth0LoginListener(), UserPrefs.isAuth0LoggedIn());
        } else {
            LoginDialogFragment dialogFragment = new LoginDialogFragment();
            dialogFragment.show(getSupportFragmentManager(), "LOGIN_DIALOG_FRAGMENT");
        }
        return true;
    }

    /**
     * Removes every fragment except the listed persistent types, each in its own synchronous
     * commit that allows state loss. Overlays not on the list, such as the settings and privacy
     * pages, are removed too. Removing a list child fires onChildViewRemoved.
     */
    private void clearSectionFrontFragments(){
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for(Fragment f : fragments){
            //keep the home, player, dialog and other persistent fragments

            if(f instanceof MyHomeFragment || f instanceof TickerFragment ||
                    f instanceof DiscoverStationsFragment || f instanceof LoginDialogFragment ||
                    f instanceof ISayFragment || f instanceof VideoChatFragment || f instanceof HomePageFragment ||
                    f instanceof VideoPlayerStripFragment  || f instanceof AlarmBottomDialog
                    || f instanceof MiniAudioPlayerFragment)
                continue;

            try {
                getSupportFragmentManager().beginTransaction().remove(f).commitNowAllowingStateLoss();
            }
            catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onLiveAudioSectionSelected(SectionHandler.NewsSection newsSection) {

        // Without a mini player, only the player UI is built. With a connected controller, the
        // queue is rebuilt from getAudioMetaData and playback of the section URL is requested.
        MiniAudioPlayerFragment miniPlayerFragment = (MiniAudioPlayerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.common_audio_player_fragment_container);

        if(miniPlayerFragment == null){
            createAudioPlayerUI();
        }
        else{
            //if the section is already playing, play/pause the content
            if(mMediaController != null){
                AudioLibrary.getInstance().clear();
                mMediaController.removeQueueItem(null);

                ArrayList<MediaMetadataCompat> metaList = getAudioMetaData();
                if(metaList != null){
                    for(MediaMetadataCompat mediaMeta: metaList){
                        AudioLibrary.getInstance().addAudioItem(mediaMeta);
                        //update active queue for MediaController
                        mMediaController.addQueueItem(mediaMeta.getDescription());
                    }
                }

                sendPlaybackRequest(newsSection.mUrl, false);
            }
        }

        // The section is added to the library in every case. prepareMediaBrowser then either
        // creates the helper or only restarts an existing one.
        AudioLibrary.getInstance().addLiveAudioSection(newsSection);

        //now prepare to host and retrieve the media browser
        prepareMediaBrowser(newsSection.mUrl);
    }

    /**
     * A null argument means the type 16 section is looked up and made current. If none exists,
     * only the fragment clearing has run.
     */
    private void loadVideoChatSection(SectionHandler.NewsSection videoChatSection){
        clearSectionFrontFragments();

        //find the video chat section first
        if(videoChatSection == null) {
            videoChatSection = SectionHandler.findSectionByType(16);
            SectionHandler.setCurrentSection(videoChatSection);
        }

        if(videoChatSection != null) {
            SectionContentModel.getInstance().destroy();
            TextView sectionName = findViewById(R.id.sectionName);
            sectionName.setText(videoChatSection.mLabel);
            findViewById(R.id.lastUpdated).setVisibility(View.GONE);
            findViewById(R.id.timeline_settings_layout).setVisibility(View.GONE);

            try{
                if(header != null && !isFullScreen)
                    header.setVisibility(View.VISIBLE);
            }
            catch (Exception e){
                e.printStackTrace();
            }

            // The fragment is created once and committed without commitNow, so it attaches later.
            // A second call only calls onResume on it.
            if (videoChatFragment == null) {
                videoChatFragment = VideoChatFragment.newInstance(videoChatSection);
                getSupportFragmentManager().beginTransaction().
                        setCustomAnimations(R.anim.slide_in_left, R.anim.slide_middle_to_right).
                        replace(R.id.sfHomePageFragmentContainer, videoChatFragment).commit();

            } else {
                videoChatFragment.onResume();
            }

            // The live video strip is hidden while video chat is shown.
            if(videoPlayerStripFragment != null && playerFragmentContainer != null){
                //hide the mini video player for the video chat section
                setMiniPlayerVisibility(View.GONE, 0);
            }
        }
    }

    @Override
    public void onSectionChanged(final SectionHandler.NewsSection newsSection, boolean reload) {
        // The header is shown on every section change, even when the change returns early below.
        Log.d("", getClass().getSimpleName() + "::onSectionChanged: " + newsSection.mLabel);
        showHeader();

        //This section is being re-loaded. There is no need to reload this section unless there is no content.
        SectionHandler.NewsSection currentSection = SectionContentModel.getInstance().getSection();

        // Same-id changes are skipped for types other than 11, 18, 17 and 2, and for those four
        // unless reload is true. Example: the same type 2 section with reload true is processed,
        // while the same type 3 section is always skipped.
        if (currentSection != null && currentSection.mSectionId == newsSection.mSectionId &&
                ((currentSection.mSectionType != 11 &&
                        currentSection.mSectionType != 18 &&
                        currentSection.mSectionType != 17 &&
                        currentSection.mSectionType != 2) || reload == false)) {
            //Do nothing
            return;
        }

        //close the video chat fragment if the section is changed
        if(videoChatFragment != null && videoChatFragment.isVisible())
            videoChatFragment.onPause();

        //Update the weather
        Weather.setWeather(SectionFrontActivity.this, R.id.weatherLayout, false);

        //Log the section data in a thread
        new Thread(() -> {
            // Page-view and section logging runs on a separate thread so the section switch does
            // not wait on analytics. Station details stay empty strings when no station is known.
            if(LibMParticleCallback.getInstance() != null) {
                String callLetter = "";
                String location = "";
                String genre = "";

                //get the station details of the station for this app
                StationsModel stationsModel = StationsModel.getInstance();
                if (stationsModel != null) {
                    Station station = stationsModel.getStationForThisApp();
                    if (station != null) {
                        callLetter = station.getCallLettersCurrent();
                        location = station.getLocation();
                        genre = station.getGenresListAsString();
                    }
                }

                LibMParticleCallback.getInstance().logPageView(LoginManager.isLoggedIn(), callLetter,
                        newsSection.mLabel, location, genre);
            }

            AnalyticsManager.setSection(newsSection.mLabel);
            WhizGoogleAnalytics.logScreenView(newsSection.mLabel, newsSection.mLabel, null, null);

            FirebaseCrashlytics.getInstance().setCustomKey("SECTION_NAME", newsSection.mLabel);

            if(BlueconicManager.getInstance() != null)
                Blueconic.LogCustomEvent("screen_view", "SectionName=" + newsSection.mLabel);

        }).start();

        // Every type except 19 and 3 becomes the current section right away, with no content and a
        // 0 timestamp. Type 19 opens a separate player, and type 3 keeps the list already shown.
        if (newsSection.mSectionType != 19 && newsSection.mSectionType != 3) {
            SectionContentModel.getInstance().setData(newsSection, null, 0);
        }

        // Live audio (type 3) with no section loaded yet also loads the first list section, so
        // something appears behind the player.
        if(newsSection.mSectionType == 3){
            //load the first list section when no section has been loaded yet
            if(currentSection == null){
                SectionHandler.NewsSection firstNewsSection = SectionHandler.getFirstListSection();
                if(firstNewsSection != null){
                    SectionHandler.loadSection(firstNewsSection, true);
                }
            }

            findViewById(R.id.timeline_settings_layout).setVisibility(View.GONE);
            findViewById(R.id.lastUpdated).setVisibility(View.GONE);
            MiniAudioPlayerFragment miniPlayerFragment = (MiniAudioPlayerFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.common_audio_player_fragment_container);

            // If the tapped stream is already playing, the player toggles play and pause.
            // Otherwise, with a connected controller, the queue is rebuilt and the new URL is
            // requested.
            if(miniPlayerFragment == null){
                createAudioPlayerUI();
            }
            else{
                //if the section is already playing, play/pause the content
                if(AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl().equals(newsSection.mUrl)){
                    miniPlayerFragment.togglePlayPause();
                }
                else if(mMediaController != null){
                    AudioLibrary.getInstance().clear();
                    mMediaController.removeQueueItem(null);

                    ArrayList<MediaMetadataCompat> metaList = getAudioMetaData();
                    if(metaList != null){
                        for(MediaMetadataCompat mediaMeta: metaList){
                            AudioLibrary.getInstance().addAudioItem(mediaMeta);
                            //update active queue for MediaController
                            mMediaController.addQueueItem(mediaMeta.getDescription());
                        }
                    }

                    sendPlaybackRequest(newsSection.mUrl, false);
                }
            }

            AudioLibrary.getInstance().addLiveAudioSection(newsSection);
            //now prepare to host and retrieve the media browser
            prepareMediaBrowser(newsSection.mUrl);
        }
        else if(newsSection.mSectionType == 16){
            // Video chat hides the timeline settings and timestamp and labels the header before
            // the chat screen loads.
            findViewById(R.id.timeline_settings_layout).setVisibility(View.GONE);
            findViewById(R.id.lastUpdated).setVisibility(View.GONE);
            TextView sectionName = findViewById(R.id.sectionName);
            sectionName.setText(newsSection.mLabel);
            loadVideoChatSection(newsSection);
        }
        else if (newsSection.mSectionType == 11 || newsSection.mSectionType == 2) {
            // List sections show the spinner and maybe the tooltip. Timeline settings are visible
            // only for type 11, then content loads.
            showProgressSpinner(true);
            showHomePageToolTip();
            findViewById(R.id.timeline_settings_layout).setVisibility(newsSection.mSectionType == 11? View.VISIBLE : View.GONE);

            //get the section content
            loadSectionContent(reload);
        } else if (newsSection.mSectionType == 18) {
            // Type 18 shows the home page, 17 My Home, and 19 opens the video player with the
            // section URL.
            showHomePage();
        } else if (newsSection.mSectionType == 17) {
            showMyHomeFragment();
        } else if (newsSection.mSectionType == 19) {
            VideoPlayerActivity.startActivity(this, 0, newsSection.mLabel, newsSection.mUrl, null);
        }
    }

    /**
     * Favorite stations are used when StationsModel has any, each tagged with the station
     * section's id. Otherwise the live audio sections are used. Returns null when that list is
     * null. Example: three favorites give three live entries, and an empty favorites list falls
     * back to the live audio sections.
     */
    private ArrayList<MediaMetadataCompat> getAudioMetaData(){
        ArrayList<MediaMetadataCompat>  metaList = new ArrayList<>();

        if(StationsModel.getInstance() != null){
            ArrayList<Station> favoriteStations = StationsModel.getInstance().getStationsListImmediate().getFavoriteStationsList();
            if(favoriteStations != null && favoriteStations.size() > 0){
                for(Station station : favoriteStations){
                    MediaMetadataCompat media = new MediaMetadataCompat.Builder()
                            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, station.getStreamUrlAndroid())
                            .putLong("SECTION_ID", StationsModel.getInstance().getSection().mSectionId)
                            .putString(MediaMetadataCompat.METADATA_KEY_TITLE,
                                    station.getDisplayName())
                            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
                                    station.getDescription())
                            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "")
                            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
                            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, station.getStreamUrlAndroid())
                            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, station.getIconUrl())
                            .putString("IS_LIVE", String.valueOf(true))
                            .build();

                    metaList.add(media);
                }

                return metaList;
            }
        }

        ArrayList<SectionHandler.NewsSection> liveAudioSections = SectionHandler.getLiveAudioSections();
        if(liveAudioSections == null)
            return null;

        for(SectionHandler.NewsSection newsSection : liveAudioSections){
            MediaMetadataCompat media = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, newsSection.mUrl)
                    .putLong("SECTION_ID", newsSection.mSectionId)
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, newsSection.mLabel)
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, "")
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "")
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 0)
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI,
                            newsSection.mUrl)
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, newsSection.mIconUrl)
                    .putString("IS_LIVE", String.valueOf(true))
                    .build();

            metaList.add(media);
        }

        return metaList;
    }

    /**
     * Reuses one audio fragment. The replace is skipped when the fragment manager is destroyed or
     * the activity is finishing, but the content load is still called.
     */
    private void loadAudioSectionFrontFragment(){
        try{
            if(audioSectionFrontFragment == null) {
                audioSectionFrontFragment = new AudioSectionFrontFragment();
            }

            //replace the section front fragment container with audio section front fragment
            FragmentManager fragmentManager = getSupportFragmentManager();
            if(!fragmentManager.isDestroyed() && !isFinishing()) {
                fragmentManager.beginTransaction().
                        setCustomAnimations(R.anim.slide_in_left, R.anim.slide_middle_to_right).
                        replace(R.id.sfListFragmentContainer, audioSectionFrontFragment, "AudioSectionFrontFragment").commitNow();
            }

            audioSectionFrontFragment.loadSectionContent();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs on a worker thread. The network is used only when a refresh is forced or the stored
     * timestamp is stale, and only when online. An empty or failed download falls back to the
     * cache and keeps the old timestamp. Example: a forced refresh that returns nothing loads the
     * database rows with the earlier time.
     */
    private void loadSectionContent(boolean refreshNeeded){
        new Thread(()-> {
            final SectionHandler.NewsSection section = SectionContentModel.getInstance().getSection();
            if(section == null){
                Log.e("loadSectionContent", "loadSectionContent() section object is null");
                return;
            }

            long lastUpdated;

            if(section.mSectionType == 11){
                lastUpdated = UserPrefs.getTimelineLastUpdated();
            }
            else{
                lastUpdated = SectionTable.getInstance().getLastUpdated(section.mSectionId);
            }

            ArrayList<ContentTable.ContentItem> contentItemList = null;
            if ((refreshNeeded || Utils.isUpdateNeeded(lastUpdated)) && MFApp.isOnline()) {
                showProgressSpinner(true);

                if(section != null && section.mSectionType == 11)
                    contentItemList = TimeLineHelper.getTimelineContent(SectionFrontActivity.this, refreshNeeded);
                else {
                    // The home model's live-TV section has its own feed download.
                    if(HomeSectionModel.getInstance() != null && HomeSectionModel.getInstance().getLiveTvSection() != null
                            && HomeSectionModel.getInstance().getLiveTvSection().mSectionId == section.mSectionId){
                        contentItemList = HomeSectionModel.getInstance().downloadLiveTVSectionFeed();
                    }
                    else {
                        contentItemList = NetworkHelper.getSectionContents(SectionFrontActivity.this, section, false);
                    }
                }

                //check whether the refresh from web was successful
                if(contentItemList != null && contentItemList.size() > 0)
                    lastUpdated = new Date().getTime();
            }

            // With no fresh items, type 11 reads the timeline cache and other types read every
            // stored row for the section.
            if (section != null && (contentItemList == null || contentItemList.size() == 0)) { //No new stories downloaded, so load from the database
                if(section.mSectionType == 11)
                    contentItemList = TimeLineHelper.getTimelineContentFromCache(SectionFrontActivity.this);
                else
                    contentItemList = ContentTable.getInstance().getAllContentList(section.mSectionId, false);
            }

            // The model is updated before any UI work, so fragments that read it on the UI thread
            // see the new list.
            SectionContentModel.getInstance().setData(section, contentItemList, lastUpdated);

            final ArrayList<ContentTable.ContentItem> contentItemListForUI = contentItemList;

            //section front fragment
            runOnUiThread(()->{
                // The header name comes from the model at run time, which may already differ from
                // the section this thread loaded.
                if(SectionContentModel.getInstance().getSection() != null)
                    ((TextView)findViewById(R.id.sectionName)).setText(SectionContentModel.getInstance().getSection().mLabel);

                // A first item of type 3 selects the audio front and hides the timestamp.
                // Otherwise the shared section front replaces the container's contents.
                boolean isAudioSection = contentItemListForUI != null && !contentItemListForUI.isEmpty()
                        && (contentItemListForUI.get(0).getType() == 3);
                if(isAudioSection){
                    findViewById(R.id.lastUpdated).setVisibility(View.GONE);
                    loadAudioSectionFrontFragment();
                }
                else {
                    if(sectionFrontFragment == null)
                        sectionFrontFragment = new SectionFrontFragment();

                    FragmentManager sfFragmentManager = getSupportFragmentManager();
                    if(!sfFragmentManager.isDestroyed() && !isFinishing()) {
                        sfFragmentManager.beginTransaction().
                                setCustomAnimations(R.anim.slide_in_left, R.anim.slide_middle_to_right).
                                replace(R.id.sfListFragmentContainer, sectionFrontFragment, "SectionFrontFragment").commitNowAllowingStateLoss();
                    }

                    try {
                        //re-show the header on tablets in landscape after re-creation of the fragment
                        if(!MFApp.isPhone() && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                            // On tablets in landscape the header is shown again after the fragment
                            // is recreated.
                            header.setVisibility(View.VISIBLE);
                        }

                        sectionFrontFragment.updateSection();
                        // -1 tells the timestamp code to take the time from the stored preferences
                        // rather than from this thread's value.
                        updateSectionTimestamp(sectionFrontFragment, -1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                //hide the spinner after populating data
                showProgressSpinner(false);
            });
        }).start();
    }

    /**
     * -1 means the time is read from storage: the timeline preference for type 11, where 0 hides
     * the label, and SectionTable otherwise. An empty list with -1 hides the label. The system
     * 12/24 setting picks the format: 24 gives 15:05, and any other value, including an unset one
     * read as 0, gives 3:05 PM.
     */
    private void updateSectionTimestamp(long lastUpdated){
        TextView lastUpdatedView = findViewById(R.id.lastUpdated);
        SectionHandler.NewsSection section = SectionContentModel.getInstance().getSection();
        ArrayList<ContentTable.ContentItem> contentList = SectionContentModel.getInstance().getContentList();

        if(section == null)
            lastUpdatedView.setVisibility(View.GONE);
        else{
            try {
                Date update = null;
                if (lastUpdated != -1)
                    update = new Date(lastUpdated);
                else if(contentList == null || contentList.size() == 0)
                    lastUpdatedView.setVisibility(View.GONE);
                else{

                    if(section.mSectionType == 11){
                        long timelineLastUpdated = UserPrefs.getTimelineLastUpdated();
                        if(timelineLastUpdated > 0)
                            update = new Date(timelineLastUpdated);
                    }
                    else{
                        long sectionLastUpdated = SectionTable.getInstance().getLastUpdated(section.mSectionId);
                        update = new Date(sectionLastUpdated);
                    }
                }

                if (update != null) {

                    int format;
                    try {
                        format = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.TIME_12_24);
                    } catch (android.provider.Settings.SettingNotFoundException e) {
                        Log.w("MF", "updateSectionTimestamp(): could not get system default time format");
                        format = 0;
                    }

                    // Get the device locale so this always matches the time on the device
                    String pattern;
                    if(format == 24)
                        pattern = "MM/dd/yy H:mm";
                    else
                        pattern = "MM/dd/yy h:mm a";

                    SimpleDateFormat timestampSdf = new SimpleDateFormat(pattern, Locale.getDefault());
                    String formattedTimestamp = "Updated: " + timestampSdf.format(update);
                    lastUpdatedView.setVisibility(View.VISIBLE);
                    lastUpdatedView.setText(formattedTimestamp);
                } else {
                    lastUpdatedView.setVisibility(View.GONE);
                }
            }
            catch (Exception e){
                e.printStackTrace();
                lastUpdatedView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the settings fragment exists and is visible. A detached or hidden one counts
     * as closed.
     */
    public boolean isSettingsPageOpen (){
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT");
        return (fragment != null && fragment.isVisible());
    }

    /**
     * The interval is in minutes. A missing, empty or unparsable frequency falls back to the
     * configured foreground limit. Example: a frequency of 30 means 30 × 60 × 1000 = 1,800,000 ms.
     * The ad shows when the start flag is set, the ad has never been shown or that time has
     * passed, and push is already configured. The time is then stored and the flag cleared.
     */
    public void showAppStartAd() {

        (new Handler(getMainLooper())).postDelayed(() -> {
            String adInfo = AppConfig.getInterstitialAds();
            int foregroundInterval;
            try {
                JSONObject obj = new JSONObject(adInfo);
                String frequency = obj.optString("app_foreground_freq");
                if(!TextUtils.isEmpty(frequency))
                    foregroundInterval = Integer.parseInt(frequency);
                else
                    foregroundInterval = AppConfig.getForegroundTimeLimit();
            } catch (Exception e) {
                foregroundInterval = AppConfig.getForegroundTimeLimit();
             }

            int enablePushFromSplash = UserPrefs.getWhizPushEnabled();
            long timeOfLastAd = UserPrefs.getAppStartAdTime();
            long ellapsedTime = System.currentTimeMillis() - timeOfLastAd;

            if(MFApp.getAppStartAdFlag() &&
                    (timeOfLastAd == 0 || ellapsedTime > foregroundInterval * 60 * 1000L)) {
                //defer the ad until the push location dialog appears
                if(enablePushFromSplash != getResources().getInteger(R.integer.pushNotConfigured)){
                    ForegroundAd.getInstance(this).showForegroundAd(this, true);
                    UserPrefs.setAppStartAdTime(System.currentTimeMillis());
                    MFApp.setAppStartAdFlag(false);
                }
            }
        }, 0);
    }

    @Override
    public void onRefresh() {
        SectionHandler.NewsSection currentSection = SectionContentModel.getInstance().getSection();
        if (currentSection != null) {
            SectionHandler.reloadCurrentSection(true);
        }

        if(HomeSectionModel.getInstance() != null)
            HomeSectionModel.getInstance().getContentListAsync();

        //reload the breaking alert bar
        AlertBar.createAlerBars(this, R.id.breakingNewsLayout, R.id.liveTVLayout);
        AlertBar.update();

        if(MyHomeSectionModel.getInstance() == null || !MyHomeSectionModel.getInstance().isShowAlerts()) {
            AlertTable.getInstance(this, R.id.alertTableListLayout);
            AlertTable.update();
        }
    }

    /**
     * Only resumed fragments are updated. The My Home call goes through runOnUiThread because
     * loadSectionContent calls this from its worker thread.
     */
    public void showProgressSpinner(boolean shouldOn) {
        if (audioSectionFrontFragment != null && audioSectionFrontFragment.isResumed())
            audioSectionFrontFragment.setLoading(shouldOn);

        if(sectionFrontFragment != null && sectionFrontFragment.isResumed())
            sectionFrontFragment.setLoading(shouldOn);

        if(myHomeSectionFragment != null && myHomeSectionFragment.isResumed())
            runOnUiThread(()-> myHomeSectionFragment.setRefreshing(shouldOn));
    }

    /*
     *  Hide / show the header while scrolling
     */
    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
    }

    /**
     * Works only with a section front present. Example: moving from 4 to 6 hides a visible header
     * and shrinks the button, moving from 6 to 3 shows it and extends the button, and equal values
     * change nothing.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        if(sectionFrontFragment == null)
            return;

        if (prevFirstVisibleItem < firstVisibleItem) {
            if(header.getVisibility() != View.GONE) {
                hideHeader();
                expandFloatingSubmitButton(false);
            }
        } else if (firstVisibleItem < prevFirstVisibleItem) {

            if(header.getVisibility() != View.VISIBLE) {
                showHeader();
                expandFloatingSubmitButton(true);
            }
        }

        prevFirstVisibleItem = firstVisibleItem;
    }

    /**
     * Passes the time to the private overload that formats the label.
     */
    public void updateSectionTimestamp(Fragment fragment, long lastUpdated) {
        updateSectionTimestamp(lastUpdated);
    }

    /**
     * The header stays in place while the video strip exists.
     */
    public void hideHeader (){
        if(videoPlayerStripFragment == null)
            hideHeader(true);
    }

    /**
     * Phones remove the header. Tablets with an expanded audio player push it behind with z -1
     * instead, and otherwise remove it.
     */
    public void hideHeader (boolean useAnimation){
        if(header.getVisibility() != View.GONE){
            if(useAnimation) {
                Animation a = AnimationUtils.loadAnimation(SectionFrontActivity.this, R.anim.slide_up_hide);
                header.startAnimation(a);
            }

            if(MFApp.isPhone())
                header.setVisibility(View.GONE);
            else{
                MiniAudioPlayerFragment miniPlayerFragment = (MiniAudioPlayerFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.common_audio_player_fragment_container);

                if(miniPlayerFragment != null && miniPlayerFragment.isExpanded()){
                    //set -ve z-index for the header if audio player is shown in expanded mode
                    header.setZ(-1);
                }
                else
                    header.setVisibility(View.GONE);
            }
        }
    }

    public void showHeader () {
        showHeader(true);
    }

    /**
     * On tablets the header is raised to z 1 unless settings are open or the player is expanded.
     * The visibility change is posted, so it runs after pending layout. A visible header is only
     * brought to front, and a hidden one stays hidden while settings are open.
     */
    public void showHeader (boolean useAnimation){

        MiniAudioPlayerFragment miniPlayerFragment = (MiniAudioPlayerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.common_audio_player_fragment_container);

        if(!MFApp.isPhone() && !isSettingsPageOpen()) {
            if(miniPlayerFragment == null || (!miniPlayerFragment.isExpanded())){
                //bring the header above the content unless the audio player is expanded
                header.setZ(1);
            }
        }

        header.post(()->{
            if(header.getVisibility() == View.VISIBLE)
                header.bringToFront();
            else if (!isSettingsPageOpen()){
                if(useAnimation) {
                    Animation a = AnimationUtils.loadAnimation(SectionFrontActivity.this, R.anim.slide_down_show);
                    header.startAnimation(a);
                }

                header.setVisibility(View.VISIBLE);
                header.bringToFront();
            }
        });
    }

    @Override
    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // Moves of up to 10 pixels are ignored. Example: going from 100 to 85 shows the header,
        // from 100 to 115 hides it, and from 100 to 105 does nothing.
        int threshold = 10;
        if((oldScrollY - scrollY) > threshold){
            showHeader();
        }
        else if((scrollY - oldScrollY) > threshold){
            hideHeader();
        }
    }

    @Override
    public void onTimelineSettingsChanged(boolean timelineChanged) {
        // Any timeline settings change reloads the current section, whatever the flag says.
        SectionHandler.NewsSection currentSection = SectionContentModel.getInstance().getSection();
        if (currentSection != null) {
            SectionHandler.reloadCurrentSection(true);
        }
    }

    /**
     * Only apps with a home page or a type 17 section show the tooltip. The counter is increased
     * before the check, so the third and later calls return. The hide runnable is stored in the
     * tag so the menu button can cancel it, and it fades the tooltip after 2 seconds.
     */
    private void showHomePageToolTip() {
        if (!SectionHandler.canShowHomePage() && SectionHandler.findSectionByType(17) == null)
            return;

        toolTipCount++;
        View tooltip_container = findViewById(R.id.toolTip_container);
        if (toolTipCount > 2)
            return;

        runOnUiThread(() -> tooltip_container.setVisibility(View.VISIBLE));

        Runnable r = () -> {
            tooltip_container.setVisibility(View.GONE);
            //fade out the tool tip
            Animation fo = AnimationUtils.loadAnimation(this, R.anim.fade_out_tooltip);
            tooltip_container.startAnimation(fo);
        };

        tooltip_container.setTag(r);
        tooltip_container.postDelayed(r, 2000);
    }

    @Override
    public void onStateUpdate(InstallState state) {
        // Only a finished download prompts the user. The snackbar offers to complete the install.
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            AppUpdateHelper helper = new AppUpdateHelper();
            helper.popupSnackbarForCompleteUpdate(this, findViewById(R.id.section_front_container));
        }
    }

    @Override
    public void onSettingsMenuClosed() {
        //show the header after the settings menu is closed.
        showHeader(false);
        showFloatingSubmitButton();
    }

    @Override
    public void onDownloadFragmentClosed() {
        //A download fragment was closed. The UI might need to show downloaded items immediately
        //refresh section front fragments
        ArrayList<ContentTable.ContentItem> contentList = SectionContentModel.getInstance().getContentList();
        // Only an audio list shown by the audio front is redrawn, so download states show at once.
        // Without an adapter nothing happens.
        if(contentList != null && !contentList.isEmpty() && contentList.get(0).getType() == 3) {
            if (audioSectionFrontFragment != null && audioSectionFrontFragment.getRecyclerView().getAdapter() != null){
                try {
                    audioSectionFrontFragment.getRecyclerView().getAdapter().notifyDataSetChanged();
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The privacy page stacks over the list container and hides the header. Its close listener
     * shows the header again.
     */
    public void showDNSFragment (){
        PrivacySettingsFragment privacySettingsFragment = new PrivacySettingsFragment();

        privacySettingsFragment.setDnsClosedListener(() -> header.setVisibility(View.VISIBLE));

        getSupportFragmentManager().beginTransaction().
                setCustomAnimations(R.anim.slide_in_left, R.anim.slide_middle_to_right, 0, R.anim.slide_middle_to_left).
                add(R.id.sfListFragmentContainer, privacySettingsFragment, "PRIVACY_SETTINGS_FRAGMENT").commit();

        header.setVisibility(View.GONE);
    }

    /**
     * Adds an observer and then starts a check: stations use the station section and content items
     * use the item. Any other media type starts no check. On true, a station replaces the library,
     * a content item is appended, and the URL overload plays it. On false, a login-failed toast
     * shows on the UI thread.
     */
    public void sendPlaybackRequest(final Object media, final boolean autoPlay){
        Log.d("TEST", "SectionFrontActivity::sendPlaybackRequest()");
        SubscriptionManager.getInstance().addObserver((subObservable, subObject) -> {
            Log.d("TEST", "SectionFrontActivity::sendPlaybackRequest().validateSubscription()-" + subObject);
            boolean valid = (boolean) subObject;
            if(valid) {
                FBAnalytics.EventBuilder evtBuilder = new FBAnalytics.EventBuilder();
                evtBuilder.setEventName("AudioPlayed");
                if(media instanceof Station){
                    Station station = ((Station) media);
                    evtBuilder.add(FBAnalytics.Param.CONTENT_URL, station.getStreamUrlAndroid())
                            .add(FBAnalytics.Param.SECTION_NAME, station.getHandleId())
                            .add(FBAnalytics.Param.VIDEO_TITLE, station.getDisplayName())
                            .add("method", "SectionFront");

                    updateAudioLibrary(station, autoPlay);
                    sendPlaybackRequest(station.getStreamUrlAndroid(), autoPlay);
                }
                else if(media instanceof ContentTable.ContentItem){
                    ContentTable.ContentItem contentItem = ((ContentTable.ContentItem) media);

                    SectionHandler.NewsSection section = SectionHandler.getSection(contentItem.getSectionID());
                    if(section != null) {
                        evtBuilder.add(FBAnalytics.Param.CONTENT_URL, contentItem.getUri())
                                .add(FBAnalytics.Param.SECTION_NAME, section.mLabel)
                                .add(FBAnalytics.Param.VIDEO_TITLE, contentItem.getTitle())
                                .add("method", "SectionFront");
                    }

                    updateAudioLibrary(contentItem);
                    sendPlaybackRequest(contentItem.getUri(), autoPlay);
                }

                FBAnalytics.logEvent(evtBuilder.build());
            }
            else{
                runOnUiThread(()->Toast.makeText(SectionFrontActivity.this, "Login failed!",
                        Toast.LENGTH_LONG).show());
            }
        });

        if(media instanceof Station){
            if(StationsModel.getInstance() != null)
                SubscriptionManager.getInstance().validateSubscription(SectionFrontActivity.this,
                        StationsModel.getInstance().getSection());
        }
        else if(media instanceof ContentTable.ContentItem){
            SubscriptionManager.getInstance().validateSubscription(SectionFrontActivity.this,
                    (ContentTable.ContentItem) media);
        }
    }

    /**
     * Passes true for the UI flag and forwards to the three-argument form.
     */
    private void sendPlaybackRequest(String url, boolean autoPlay){
        sendPlaybackRequest(url, autoPlay, true);
    }

    /**
     * If the player UI was only just scheduled, the same request is sent again after 800 ms. By
     * then the view exists, createAudioPlayerUI returns false, and the mini player plays the URL.
     * Without a mini player fragment nothing plays.
     */
    private void sendPlaybackRequest(String url, boolean autoPlay, boolean createAudioUI){
        if(createAudioPlayerUI()) {
            //post a delayed handler to ensure that the UI is adjusted for audio player before starting playback
            sfListFragmentContainer.postDelayed(() -> {
                sendPlaybackRequest(url, autoPlay);
            }, 800);
        }
        else {
            MiniAudioPlayerFragment miniPlayerFragment = (MiniAudioPlayerFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.common_audio_player_fragment_container);
            if (miniPlayerFragment != null) {
                AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl();
                miniPlayerFragment.playAudio(url, autoPlay);
            }
        }
    }

    /**
     * The play action replaces the library with the auto-start station, requeues it and requests
     * playback without autoPlay. The stop action pauses through the helper when one exists.
     */
    public class AlarmBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                String action = intent.getAction();
                if(NOTIFY_ALARM_PLAY.equals(action)){
                    MediaMetadataCompat autoStartLiveRadioMeta = AudioAutoStartHelper.getAudioMetaData();
                    if(autoStartLiveRadioMeta != null){
                        AudioLibrary.getInstance().clear();
                        AudioLibrary.getInstance().addAudioItem(autoStartLiveRadioMeta);
                        addAudioLibraryItemsToPlayQueue();

                        String audioUrl = autoStartLiveRadioMeta.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);

                        //autoplay the audio
                        sendPlaybackRequest(audioUrl, false);
                    }
                }
                else if(NOTIFY_ALARM_STOP.equals(action)){
                    //the alarm was turned off
                    if(mMediaBrowserHelper != null)
                        mMediaBrowserHelper.getTransportControls().pause();
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * The item is added only when its section is found. The library is not cleared, so earlier
     * items stay in the queue.
     */
    private void updateAudioLibrary(ContentTable.ContentItem contentItem){
        SectionHandler.NewsSection section = SectionHandler.getSection(contentItem.getSectionID());
        if(section != null) {
            AudioLibrary.getInstance().addAudioItem(section, contentItem);
            addAudioLibraryItemsToPlayQueue();
        }
    }

    /**
     * A station replaces the whole library before the queue is rebuilt.
     */
    private void updateAudioLibrary(Station station, boolean autoPlay){
        AudioLibrary.getInstance().clear();
        AudioLibrary.getInstance().addAudioItem(station, autoPlay);
        addAudioLibraryItemsToPlayQueue();
    }

    /**
     * Without a helper or controller, it prepares the browser and returns. onChildrenLoaded then
     * queues the library. A failure while clearing is printed and the items are still appended.
     */
    public void addAudioLibraryItemsToPlayQueue(){
        if(mMediaBrowserHelper == null || mMediaController == null) {
            prepareMediaBrowser(null);
            return;
        }

        try {
            //clear the current queue
            mMediaController.removeQueueItem(null);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        for (final MediaBrowserCompat.MediaItem mediaItem : AudioLibrary.getInstance().getMediaItems()) {
            //update active queue for MediaController
            mMediaController.addQueueItem(mediaItem.getDescription());
        }
    }

    /**
     * Returns true only when fine location is granted. Otherwise it asks for coarse and fine
     * location through the required dialog, using code 112 when auto-accept is set and 0
     * otherwise. Code 0 reaches the fallback branch of onRequestPermissionsResult.
     */
    public boolean checkFineLocationPermissions(boolean autoAcceptPermission){
        // Check fine location permission
        if (ActivityCompat.checkSelfPermission(MFApp.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            // request the location permissions
            int perReqCode = 0;
            if(autoAcceptPermission)
                perReqCode = 112;

            showLocationPermissionDialog(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                    perReqCode, true);
            return false;
        }

        return true;
    }

    /**
     * Returns true only when background location is granted. Otherwise it asks with code 112, and
     * isMandatory decides whether the dialog comes first.
     */
    public boolean checkBGLocationPermissionsV29(boolean isMandatory){
        // Check background location permission
        if (ActivityCompat.checkSelfPermission(MFApp.getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {
            // request the background location permission
            showLocationPermissionDialog(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                    112, isMandatory);
            return false;
        }

        return true;
    }

    /**
     * A request that is not mandatory goes straight to the system prompt. A mandatory one shows
     * this app's dialog first. On Android 10+, once that dialog has been shown, the rationale
     * check decides: when the platform reports no rationale, the positive button opens the app's
     * settings page instead of requesting again.
     */
    private void showLocationPermissionDialog(String[] permissions, int requestCode, boolean isMandatory){
        boolean showLocationPermissionDialog = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //request directly when the dialog is not mandatory
            if (!isMandatory) {
                ActivityCompat.requestPermissions(this, permissions, requestCode);
                return;
            } else if (UserPrefs.isLocationPermissionDialogShown()) {
                showLocationPermissionDialog = shouldShowRequestPermissionRationale(permissions[0]);
            }
        }
        else if(!isMandatory){
            ActivityCompat.requestPermissions(this, permissions, requestCode);
            return;
        }

        LocationPermissionDialogFragment dialog = new LocationPermissionDialogFragment();
        boolean finalShowLocationPermissionDialog = showLocationPermissionDialog;
        dialog.setLocationPermissionDialogEventListener(new LocationPermissionDialogFragment.LocationPermissionEventListener(){
            @Override
            public void onPositiveButtonClicked() {
                UserPrefs.setLocationPermissionDialogShown();

                if(finalShowLocationPermissionDialog)
                    ActivityCompat.requestPermissions(SectionFrontActivity.this, permissions, requestCode);
                else{
                    //open app settings
                    Intent settingsIntent = new Intent();
                    settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    settingsIntent.setData(uri);
                    startActivity(settingsIntent);
                }
            }

            @Override
            public void onNegativeButtonClicked() {
                // Declining marks the dialog as shown and continues with the update check.
                UserPrefs.setLocationPermissionDialogShown();
                mAppUpdater.checkForUpdate(SectionFrontActivity.this);
            }
        });

        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), dialog.getClass().getName());
    }

    /**
     * Added only when remote config enables it and a type 5 section exists. Ripple lightness moves
     * by 0.3 toward the middle: 0.2 becomes 0.5, 0.8 becomes 0.5, and exactly 0.5 becomes 0.8.
     * Text and icon are white on dark colors and black otherwise. A tap loads that section.
     */
    private void createFloatingSubmitButton() {

        if(!RemoteConfig.useCustomISay())
            return;

        SectionHandler.NewsSection iSaySection = SectionHandler.findSectionByType(5);
        if(iSaySection == null)
            return;

        int color = AppConfig.getAppColorScheme();
        boolean isDarkBg = UIUtils.isColorDark(color);

        RelativeLayout rootView = findViewById(R.id.section_front_container);

        ExtendedFloatingActionButton floatingButton =
                (ExtendedFloatingActionButton) LayoutInflater.from(this).inflate(R.layout.floating_submit_button, rootView, false);

        floatingButton.setBackgroundTintList(ColorStateList.valueOf(color));

        float[] hsl = new float[3];
        ColorUtils.colorToHSL(color, hsl);

        if(hsl[2] < 0.5){
            //If the color is dark, then lighten the ripple color
            hsl[2] += 0.3;
        }
        else if(hsl[2] > 0.5){
            //if the color is light, then darken the ripple color
            hsl[2] -= 0.3;
        }
        else{
            //if the luminosity is at 0.5, then lighten the ripple color
            hsl[2] += 0.3;
        }

        floatingButton.setRippleColor(ColorStateList.valueOf(ColorUtils.HSLToColor(hsl)));

        floatingButton.setText(iSaySection.mLabel);
        floatingButton.setTextColor(isDarkBg? Color.WHITE: Color.BLACK);

        floatingButton.setIconTint(ColorStateList.valueOf(isDarkBg? Color.WHITE: Color.BLACK));

        floatingButton.setOnClickListener(v-> {
            SectionSelectorFragment.loadSection(iSaySection, this);
        });

        rootView.addView(floatingButton);
    }

    /**
     * The hide, show and expand helpers find the button by id and do nothing when it was never
     * added.
     */
    private void hideFloatingSubmitButton(){
        RelativeLayout rootView = findViewById(R.id.section_front_container);
        ExtendedFloatingActionButton floatingButton = rootView.findViewById(R.id.btnSubmit);
        if(floatingButton != null)
            floatingButton.hide();
    }

    private void showFloatingSubmitButton(){
        RelativeLayout rootView = findViewById(R.id.section_front_container);
        ExtendedFloatingActionButton floatingButton = rootView.findViewById(R.id.btnSubmit);
        if(floatingButton != null)
            floatingButton.show();
    }

    private void expandFloatingSubmitButton(boolean expand){
        RelativeLayout rootView = findViewById(R.id.section_front_container);
        ExtendedFloatingActionButton floatingButton = rootView.findViewById(R.id.btnSubmit);
        if(floatingButton != null) {
            if(expand) {
                if (!floatingButton.isExtended())
                    floatingButton.extend();
            }
            else {
                if(floatingButton.isExtended())
                    floatingButton.shrink();
            }
        }
    }

    /**
     * Runs only online and only for a stored login. A failed validation clears every stored login
     * field and deletes all product rows.
     */
    private void validateAuth0User(){
        if(!NetworkHelper.isNetworkConnected(SectionFrontActivity.this, true))
            return;

        if(UserPrefs.isAuth0LoggedIn()){
            ((MFApp) getApplicationContext()).validateAuth0Credentials(SectionFrontActivity.this, new Auth0LoginListener() {
                @Override
                public void onLoginFailure() {
                    //User needs to logout
                    UserPrefs.setAuth0LoggedInStatus(false);
                    UserPrefs.setAuth0AccessToken("");
                    UserPrefs.setAuth0UserEmailID("");
                    UserPrefs.setAuth0UserName("");
                    UserPrefs.setAuth0UserID("");
                    UserPrefs.setExpiryDate("");
                    UserPrefs.setProductCode("");

                    ProductsTable table = new ProductsTable();
                    table.deleteAll();
                }
            }, false);
        }
    }

    /**
     * Returns true when the consent sheet is put up. Accepting starts the push prompt and resumes
     * video chat playback if it is current. Declining finishes the activity. After state is saved,
     * show would throw, so the sheet is added with commitAllowingStateLoss. Bad JSON or empty HTML
     * returns false.
     */
    private boolean showUserConsentDialog(){
        //Check if the user consent dialog has already been accepted
        boolean userConsentAccepted = UserPrefs.isUserConsentAccepted();
        if(!userConsentAccepted){
            String userConsentJson = AppConfig.getUserConsentScreen();
            if (!TextUtils.isEmpty(userConsentJson)){
                try{
                    JSONObject obj = new JSONObject(userConsentJson);
                    String userConsentHtml = obj.optString("user_consent_html");
                    if(!TextUtils.isEmpty(userConsentHtml)) {
                        UserConsentBottomSheetDialogFragment userConsentDialog = new UserConsentBottomSheetDialogFragment();
                        userConsentDialog.setUserConsentDialogEventListener(accepted -> {
                            if(accepted){
                                //is push permission dialog accepted to be shown
                                showPushConfirmationDialog();

                                SectionHandler.NewsSection currentSection = SectionHandler.getCurrentSection();
                                if(currentSection != null) {
                                    if (currentSection.mSectionType == 16) {
                                        if (videoChatFragment != null) {
                                            videoChatFragment.playVideo();
                                        }
                                    }
                                }
                            }
                            else{ //close the app if the consent is declined
                                finish();
                            }
                        });

                        userConsentDialog.setCancelable(false);
                        if(getSupportFragmentManager().isStateSaved()){
                            getSupportFragmentManager().beginTransaction()
                                    .add(userConsentDialog, "UserConsentBottomSheetDialogFragment")
                                    .commitAllowingStateLoss();
                        }
                        else{
                            userConsentDialog.show(getSupportFragmentManager(), "UserConsentBottomSheetDialogFragment");
                        }

                        return true;
                    }
                }
                catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    @Override
    public void onSectionContentDisplayed(boolean success) {
        // Auto-start radio is tried only while no mini audio player has been inflated.
        if(findViewById(R.id.miniAudioPlayer) == null)
            autoStartLiveRadioPlayer();
    }

    /**
     * An empty URL prefix starts the geofence with an empty URL. Before the dialog has been shown,
     * fine location is requested with code 112. After that, it starts only with background
     * location, or with fine location before Android 10. Example: prefix P and publication 12 give
     * P12/.
     */
    private void initGeofenceIfNeeded() {
        String geofenceUrlPrefix = AppConfig.getGeofenceUrl();
        if(!TextUtils.isEmpty(geofenceUrlPrefix)){
            if(!UserPrefs.isLocationPermissionDialogShown()){
                //request the location if it has not happened already
                if(checkFineLocationPermissions(true))
                    ((MFApp) getApplicationContext()).initGeofence(geofenceUrlPrefix + Utils.getCurrentPubId() + "/");
            }
            else if(ActivityCompat.checkSelfPermission(MFApp.getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED ||
                    (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q &&
                            ActivityCompat.checkSelfPermission(MFApp.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                                    PackageManager.PERMISSION_GRANTED)){
                //the permission is already granted, so do not show the dialog again
                ((MFApp) getApplicationContext()).initGeofence(geofenceUrlPrefix + Utils.getCurrentPubId() + "/");
            }
        }
        else
            ((MFApp) getApplicationContext()).initGeofence("");
    }

    /**
     * Hides the strip when live TV is not ready. An added player is shown again only while a home
     * page is resumed. Otherwise a new strip is created. Its close callback removes it, restores
     * the home padding and clears the field.
     */
    private void createMiniVideoPlayer(){
        try{
            LiveTVSection liveTVSection =  LiveTVSection.getInstance();
            if(liveTVSection == null || !liveTVSection.isLiveTVSectionInitialized()) {
                setMiniPlayerVisibility(View.GONE, 0);
                return;
            }

            if(videoPlayerStripFragment != null && videoPlayerStripFragment.isPlayerAdded()) {
                //show the existing player only when a home page is resumed
                if((myHomeSectionFragment != null && myHomeSectionFragment.isResumed()) ||
                        (homePageFragment != null && homePageFragment.isResumed()))
                    setMiniPlayerVisibility(View.VISIBLE, 0);

                return;
            }

            //Showing the mini video player
            videoPlayerStripFragment = new VideoPlayerStripFragment(
                    LiveTVSection.getInstance().getContentList(),
                    LiveTVSection.getInstance().getTvSection(),
                    ()->{
                        getSupportFragmentManager().beginTransaction().remove(videoPlayerStripFragment).commit();

                        if(homePageFragment != null && homePageFragment.getView() != null){
                            homePageFragment.getView().findViewById(R.id.topPadding).setVisibility(View.VISIBLE);
                        }

                        if(myHomeSectionFragment != null && myHomeSectionFragment.getView() != null) {
                            RecyclerView myHomeFragmentRecyclerView = myHomeSectionFragment.getView().findViewById(R.id.recyclerView);
                            myHomeFragmentRecyclerView.invalidateItemDecorations();
                        }

                        videoPlayerStripFragment = null;
                    });

            // The strip is committed asynchronously with reordering allowed, while the home page
            // padding and My Home decorations are adjusted at once for the new height.
            getSupportFragmentManager().beginTransaction()
                    .setReorderingAllowed(true)
                    .add(R.id.playerFragmentContainer, videoPlayerStripFragment, "VideoPlayerStripFragment")
                    .commit();

            if (myHomeSectionFragment != null && myHomeSectionFragment.getView() != null) {
                RecyclerView myHomeFragmentRecyclerView = myHomeSectionFragment.getView().findViewById(R.id.recyclerView);
                myHomeFragmentRecyclerView.invalidateItemDecorations();
            }

            //hide topPadding
            if(homePageFragment != null && homePageFragment.getView() != null){
                    homePageFragment.getView().findViewById(R.id.topPadding).setVisibility(View.GONE);
                }

            findViewById(R.id.playerFragmentContainer).setBackgroundColor(getColor(R.color.video_home_page_fragment));
            // The strip is marked as added and shown right away, with no delay.
            videoPlayerStripFragment.setPlayerAdded(true);
            setMiniPlayerVisibility(View.VISIBLE, 0);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * True only when the strip exists and its container is currently visible.
     */
    public boolean isVideoPlayerStripVisible(){
        return videoPlayerStripFragment != null && playerFragmentContainer != null && playerFragmentContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * The feed callback posts to the main looper, so createMiniVideoPlayer runs on the UI thread
     * whichever thread calls the listener.
     */
    private void initLiveTVFeedHandler(){
        try{
            LiveTVSection.getInstance().setLiveTVFeedLoadedListener(()->{
                new Handler(getMainLooper()).post(this::createMiniVideoPlayer);
            });
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Runs only online and when no strip exists. The single-thread executor sets the listener and
     * starts the feed load. shutdown lets the submitted task finish and then ends the thread.
     */
    private void recreateMiniVideoPLayer(){
        //Create the mini video player if it is not already added
        if(MFApp.isOnline() && videoPlayerStripFragment == null) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Handler handler = new Handler(Looper.getMainLooper());
            executor.execute(() -> {
                LiveTVSection.getInstance().setLiveTVFeedLoadedListener(() -> {
                    handler.post(this::createMiniVideoPlayer);
                });

                LiveTVSection.getInstance().initLiveTVFeed(null);
            });
            executor.shutdown();
        }
    }

    public VideoPlayerStripFragment getVideoPlayerStripFragment() {
        return videoPlayerStripFragment;
    }

    /**
     * Phones with the placeholder flag use 17.7 percent of the display height. Example: 2000 px
     * gives 354 px. Tablets with the flag use a fixed dimension, and without the flag nothing
     * changes.
     */
    private void createPlaceHolderForMiniVideoPlayer(){
        try{
            //dynamically adjust the player height
            if(MFApp.isPhone() && getResources().getBoolean(R.bool.miniVideoPlayerPlaceHolder)) {
                playerFragmentContainer = findViewById(R.id.playerFragmentContainer);
                int displayHeight = getResources().getDisplayMetrics().heightPixels;
                int playerHeight = (int) (displayHeight * (0.177));
                playerFragmentContainer.getLayoutParams().height = playerHeight;
            }
            else if(getResources().getBoolean(R.bool.miniVideoPlayerPlaceHolder)){
                playerFragmentContainer.getLayoutParams().height = getResources()
                        .getDimensionPixelSize(R.dimen.VideoPlayerStripHeight);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onUserLeaveHint() {
        try{
            // The strip is minimized only when no overlay or section front fills the list
            // container.
            if((videoPlayerStripFragment != null) && (sfListFragmentContainer.getChildCount() == 0)){
                videoPlayerStripFragment.minimizeVideoPlayer();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        super.onUserLeaveHint();
    }

    /**
     * The change is posted with the given delay and skipped while the strip runs in
     * picture-in-picture. Home top padding is shown exactly when the strip is hidden. Hiding after
     * the PiP button was hit marks PiP as running, and showing the strip clears that mark.
     */
    public void setMiniPlayerVisibility(int visibility, int delay) {
        if(playerFragmentContainer != null) {
            playerFragmentContainer.postDelayed(() -> {

                if((videoPlayerStripFragment != null) && videoPlayerStripFragment.isRunningInPiPMode())
                    return;

                playerFragmentContainer.setVisibility(visibility);

                if (myHomeSectionFragment != null && myHomeSectionFragment.getView() != null) {
                    RecyclerView myHomeFragmentRecyclerView = myHomeSectionFragment.getView().findViewById(R.id.recyclerView);
                    myHomeFragmentRecyclerView.invalidateItemDecorations();
                }

                if (homePageFragment != null && homePageFragment.getView() != null) {
                    homePageFragment.getView().findViewById(R.id.topPadding)
                            .setVisibility((visibility == View.GONE)? View.VISIBLE: View.GONE);
                }

                //check if Video Player Strip is running in PiP mode
                if(visibility == View.GONE && videoPlayerStripFragment != null && videoPlayerStripFragment.isPiPButtonHit())
                    videoPlayerStripFragment.setRunningInPiPMode(true);
                else if(visibility == View.VISIBLE && videoPlayerStripFragment != null){
                    videoPlayerStripFragment.setRunningInPiPMode(false);
                }
            }, delay);
        }
    }

    /**
     * True only while the section front fragment exists and is resumed.
     */
    public boolean isSectionFrontFragmentVisible (){
        return sectionFrontFragment != null && sectionFrontFragment.isResumed();
    }
}

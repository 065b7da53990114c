/*
 * Runs the main section-front screen: it loads the app's sections, swaps a content fragment into
 * sfListFragmentContainer for whichever section SectionHandler reports as current, and layers
 * consent, push, CCPA, location and app-update prompts on top. Control enters through onCreate and
 * onResume. The first resume calls initActivity, which picks the starting section from the launch
 * intent, the saved last-open section or the default; SectionHandler then calls back into
 * onSectionChanged. Section content is shared through the SectionContentModel singleton, which
 * section changes, worker-thread loads and click handlers all read. Audio goes through
 * AudioLibrary, a MediaBrowserHelper connection and a mini player fragment that is inflated on
 * demand.
 */
package com.calvabex.activity;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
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
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentContainerView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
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
import com.calvabex.analytics.FBAnalytics;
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
import com.calvabex.fragments.AudioDownloadsFragment;
import com.calvabex.fragments.AudioSectionFrontFragment;
import com.calvabex.fragments.CCPAMessageDialogFragment;
import com.calvabex.fragments.HomePageFragment;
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
import com.calvabex.fragments.TimelineSettingsFragment;
import com.calvabex.fragments.UserConsentBottomSheetDialogFragment;
import com.calvabex.fragments.VideoChatFragment;
import com.calvabex.iap.IABConfig;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.loginmanager.SubscriptionManager;
import com.calvabex.mflib_common.R;
import com.calvabex.model.PaymeterModel;
import com.calvabex.model.SectionContentModel;
import com.calvabex.myhome_section.MyHomeSectionModel;
import com.calvabex.network.NetworkHelper;
import com.calvabex.presenter.Auth0LoginListener;
import com.calvabex.presenter.DefaultAuth0LoginListener;
import com.calvabex.presenter.DefaultBrowserLoginListener;
import com.calvabex.presenter.OnContentDisplayedListener;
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
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity behind the section front. It acts as click, scroll, refresh and section-change listener
 * for its own views and fragments, so most callbacks below read the shared SectionContentModel
 * rather than taking data through parameters. Every content fragment it shows is placed in
 * R.id.sfListFragmentContainer. Plain section swaps use replace; settings, about and privacy pages
 * use add plus a back-stack entry, so onBackPressed can pop them and reveal the section
 * underneath.
 */
public class SectionFrontActivity extends MFFragmentActivity implements View.OnClickListener,
        SectionHandler.OnSectionChangeListener, SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener, View.OnScrollChangeListener,
        SettingsPageFragment.OnSettingsMenuClosedListener,
        TimelineSettingsFragment.OnTimelineSettingsChangedListener,
        VideoChatFragment.VideoChatEventListener, InstallStateUpdatedListener, AudioDownloadsFragment.DownloadFragmentClosedListener,
        OnContentDisplayedListener {

    /**
     * Fragments are cached in these fields so later clicks, scroll events and configuration
     * changes can reach the instance currently shown. finish() nulls several of them.
     */
    private HomePageFragment homePageFragment;
    private MyHomeFragment myHomeSectionFragment;
    private SectionFrontFragment sectionFrontFragment;
    private AudioSectionFrontFragment audioSectionFrontFragment;
    private VideoChatFragment videoChatFragment;
    /**
     * Header bar found in setupUI. Scroll handlers, full-screen mode and the settings and privacy
     * pages hide and show it.
     */
    private View header = null;
    /**
     * First visible list position from the previous onScroll call, used to tell scrolling down
     * from scrolling up.
     */
    private int prevFirstVisibleItem = 0;

    /**
     * Counts how many times showHomePageToolTip has run for this activity instance; the tooltip is
     * shown only on the first two.
     */
    private int toolTipCount = 0;
    /**
     * Set once initActivity has started audio from a push of type 5 or 6, so
     * autoStartLiveRadioPlayer does not replace that audio with auto-start audio.
     */
    private boolean launchedFromAudioPushNotification = false;

    /**
     * Back-press handlers registered by pushed fragments. Only the top of the stack is asked, and
     * only while the fragment back stack is non-empty.
     */
    private final Stack<OnBackPressedListener> onBackPressedListeners =  new Stack<>();
    /**
     * Created in onCreate and again in onResume if still null. It is used both for the first
     * update check and for the pending-update check on every resume.
     */
    private AppUpdateHelper mAppUpdater = null;
    /**
     * Built lazily by prepareMediaBrowser and stopped in onDestroy. mMediaController stays null
     * until the browser reports onConnected.
     */
    private MediaBrowserHelper mMediaBrowserHelper = null;
    private MediaControllerCompat mMediaController = null;

    /**
     * Broadcast action used by onResume and by download code to report a finished audio download
     * to audioDownloadBroadcastReceiver.
     */
    public static final String NOTIFY_DOWNLOAD_COMPLETE = "DOWNLOAD_COMPLETE";
    /**
     * Static flag that onResume checks. When set, onResume broadcasts a "Download Complete"
     * message to itself and then clears the flag.
     */
    public static boolean refreshAudioDownloadStatus = false;
    /**
     * Assigned only in setupUI. onResume uses a null value here to detect that initActivity has
     * not yet run for this instance.
     */
    private FragmentContainerView sfListFragmentContainer;

    /**
     * Registered in onResume and unregistered in onPause, so it only hears
     * NOTIFY_DOWNLOAD_COMPLETE while the screen is in the foreground. When the section on screen
     * holds audio items, it reloads the audio list and then shows a toast.
     */
    private final BroadcastReceiver audioDownloadBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                ArrayList<ContentTable.ContentItem> contentList = SectionContentModel.getInstance().getContentList();
                // The audio check uses the first item only: the list counts as audio when item 0
                // has type 3. An empty or null list skips the reload but still allows the toast.
                if (NOTIFY_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                    // Refresh the audio section front if it is being displayed
                    if (contentList != null && contentList.size() != 0 && contentList.get(0).getType() == 3) {
                        if (audioSectionFrontFragment != null) {
                            audioSectionFrontFragment.loadSectionContent();
                        }
                        refreshAudioDownloadStatus = false;
                    }

                    // The toast only appears when the intent carries extras. Example: onResume's
                    // broadcast carries toastMsg "Download Complete" and shows that text. Extras
                    // with a missing or empty toastMsg show the download-cancel string instead.
                    if (intent.getExtras() != null) {
                        String toastMsg = intent.getExtras().getString("toastMsg");
                        if (toastMsg != null && toastMsg.length() > 0) {
                            Toast.makeText(SectionFrontActivity.this, toastMsg, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(SectionFrontActivity.this, R.string.download_cancel_text, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Returns true when the listener handled the back press itself. Returning false lets
     * onBackPressed pop the fragment back stack.
     */
    public interface OnBackPressedListener {
        public boolean onBackPressed();
    }

    /**
     * Logs the selection, then shows the about content. On phones it is added over the section
     * list with a back-stack entry, so back returns to the list. Otherwise it is shown as a
     * dialog. Nothing happens when Utils reports no about text.
     */
    public void showAboutFragment() {
        if (!Utils.isAboutTextAvailable(this)) {
            return;
        }

        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("Settings")
                .add(FBAnalytics.Param.SETTINGS_ITEM, "About App")
                .build());

        WhizGoogleAnalytics.logEvent("Settings","Selection","About App");

        if (MFApp.isPhone()) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.addToBackStack("ABOUT_PAGE_FRAGMENT");
            ft.add(R.id.sfListFragmentContainer, new AboutFragment(), "ABOUT_PAGE_FRAGMENT");
            ft.commit();
        } else {
            AboutDialogFragment about = new AboutDialogFragment();

            FragmentManager fm = getSupportFragmentManager();
            about.show(fm, "ABOUT_DIALOG_FRAGMENT");
        }
    }

    /**
     * Returns true only when it has put the consent sheet on screen. onCreate's delayed chain uses
     * that result to defer the push, CCPA and update prompts. The method returns false when
     * consent was already accepted, when the configured screen is empty or has no
     * user_consent_html, or when the configuration is not valid JSON.
     */
    private boolean showUserConsentDialog() {
        if (UserPrefs.isUserConsentAccepted())
            return false;

        String userConsentScreen = AppConfig.getUserConsentScreen();
        if (TextUtils.isEmpty(userConsentScreen))
            return false;

        try {
            JSONObject userConsentJSONObject = new JSONObject(userConsentScreen);
            if (!TextUtils.isEmpty(userConsentJSONObject.optString("user_consent_html"))) {
                UserConsentBottomSheetDialogFragment userConsentBottomSheetDialogFragment = new UserConsentBottomSheetDialogFragment();
                // The sheet can't be cancelled, so this callback is the only way out. Accepting
                // moves on to the push prompt. Declining finishes the activity.
                userConsentBottomSheetDialogFragment.setUserConsentDialogEventListener(accepted -> {
                    if (accepted) {
                        showPushConfirmationDialog();

                        SectionHandler.NewsSection section = SectionContentModel.getInstance().getSection();
                        // For a section of type 16 already on screen, video is started only after
                        // consent has been given.
                        if (section != null && section.mSectionType == 16) {
                            if (videoChatFragment != null) {
                                videoChatFragment.playVideo();
                            }
                        }
                    } else {
                        finish();
                    }
                });

                userConsentBottomSheetDialogFragment.setCancelable(false);
                // show() can't commit once the fragment manager has saved its state, so in that
                // case the sheet is added with commitAllowingStateLoss.
                if (getSupportFragmentManager().isStateSaved()) {
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.add(userConsentBottomSheetDialogFragment,
                            UserConsentBottomSheetDialogFragment.class.getSimpleName());
                    transaction.commitAllowingStateLoss();
                } else {
                    userConsentBottomSheetDialogFragment.show(getSupportFragmentManager(),
                            UserConsentBottomSheetDialogFragment.class.getSimpleName());
                }
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate. It only posts work to the main looper, so the ad logic
        // runs after onCreate has returned.
        showAppStartAd();

        super.onCreate(savedInstanceState);

        Log.d("", "SectionFrontActivity::onCreate()");

        setPortraitOnlyOnPhone();
        mAppUpdater = new AppUpdateHelper();

        setContentView(R.layout.section_front);
        overridePendingTransition(R.anim.slide_right_to_middle, R.anim.fade_out);

        //Post the user consent dialog(Privacy dialog) on top of rest of the dialogs
        new Handler().postDelayed(() -> {
            // Short-circuit chain, posted one second after creation. Each show method returns true
            // when it puts a prompt on screen, and the first one that does stops the chain. The
            // update check runs here only when none of them showed anything; otherwise the
            // prompts' own close handlers trigger it later.
            if (!showUserConsentDialog() && !showPushConfirmationDialog() && !showCCPAMessageDialog()) {
                mAppUpdater.checkForUpdate(this);
            }
        }, 1000L);

        MFApp.onCreateDefaultActivity();
        startAnaltytics();

        // The cast button's visibility is set here and again in onResume, so the result of the
        // cast check can change between resumes.
        if (ChromeCastUtils.isChromeCastConfigured(this)) {
            findViewById(R.id.media_route_button).setVisibility(View.VISIBLE);
            ChromeCastUtils.setUpChromecastButton(this, true);
        } else {
            findViewById(R.id.media_route_button).setVisibility(View.GONE);
        }

        // Start up the BARON SDK
        try {
            ((MFApp) getApplication()).baronSdkBeginStartup(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        initChromeTabs();
        NativoAdManager.init(this);
        // Checks stored Auth0 credentials in the background of startup. If the server rejects
        // them, the local login state is wiped.
        validateAuth0User();
    }

    /**
     * Called from onSectionContentDisplayed when no mini player exists yet. It starts audio either
     * because the launch intent asked for it or because AudioAutoStartHelper returns saved
     * metadata. A launch from an audio push returns early so the pushed audio is kept.
     */
    private void autoStartLiveRadioPlayer() {
        if (launchedFromAudioPushNotification) {
            return;
        }

        // Runs on a worker thread. createAudioPlayerUI and prepareMediaBrowser both hand their
        // view and browser work to the UI thread themselves.
        new Thread("autoStartLiveRadioPlayer") {
            @Override
            public void run() {
                boolean autoPlay = getIntent().getBooleanExtra("AudioPlayer", false);
                MediaMetadataCompat metaData = AudioAutoStartHelper.getAudioMetaData(SectionFrontActivity.this);
                // The intent extra takes priority. With "AudioPlayer" set, the browser connects
                // with no URL and only queues what AudioLibrary already holds. With saved metadata
                // only, the library is reset to that single item and its URL is passed on for
                // playback.
                if (autoPlay || metaData != null) {
                    if (autoPlay) {
                        createAudioPlayerUI();
                        prepareMediaBrowser(null, false);
                    } else {
                        createAudioPlayerUI();
                        AudioLibrary.getInstance().clear();
                        AudioLibrary.getInstance().addAudioItem(metaData);

                        String audioUrl = metaData.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
                        prepareMediaBrowser(audioUrl, false);

                        // The section id is read from the METADATA_KEY_DISC_NUMBER field of the
                        // saved metadata, and the analytics section name is resolved from it.
                        long sectionId = metaData.getLong(MediaMetadataCompat.METADATA_KEY_DISC_NUMBER);
                        String title = metaData.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
                        SectionHandler.NewsSection section = SectionHandler.getSection(sectionId);
                        String sectionName = section.mLabel;
                        // For a section of type 14, the handle id of the first favorite station is
                        // logged instead of the section label; this assumes the favorites list is
                        // not empty.
                        if (section.mSectionType == 14) {
                            List<Station> favorites = StationsModel.getInstance().getFavoriteStationsList();
                            sectionName = favorites.get(0).getHandleId();
                        }

                        FBAnalytics.EventBuilder builder = new FBAnalytics.EventBuilder();
                        builder.setEventName("AudioPlayed");
                        builder.add(FBAnalytics.Param.CONTENT_URL, audioUrl)
                                .add(FBAnalytics.Param.SECTION_NAME, sectionName)
                                .add(FBAnalytics.Param.VIDEO_TITLE, title)
                                .add("method", "Autoplay");
                        FBAnalytics.logEvent(builder.build());
                    }
                }
            }
        }.start(); // launch in a worker thread
    }

    /**
     * Connects to AudioService and loads the AudioLibrary queue into the media controller. When
     * audioUrl is non-null, it may also start that URL. The helper is built only once, so its
     * callbacks keep the audioUrl and interruptPlayingAudio of the call that created it. Later
     * calls only run onStart again.
     */
    private void prepareMediaBrowser(final String audioUrl, final boolean interruptPlayingAudio) {
        try {
            if (mMediaBrowserHelper == null) {
                mMediaBrowserHelper = new MediaBrowserHelper(this, AudioService.class) {
                    @Override
                    protected void onConnected(MediaControllerCompat mediaController) {
                        Log.d("MFApp", "onConnected(MFApp) " + SectionFrontActivity.this);
                        // Stored so addAudioLibraryItemsToPlayQueue can re-queue items without
                        // waiting for another connection.
                        SectionFrontActivity.this.mMediaController = mediaController;
                    }

                    @Override
                    protected void onChildrenLoaded(@NonNull String parentId, @NonNull List<MediaBrowserCompat.MediaItem> children) {
                        super.onChildrenLoaded(parentId, children);

                        MediaControllerCompat mediaController = getMediaController();
                        if (mediaController == null) {
                            //Ideally this should not happen.
                            return;
                        }

                        // Every item currently in AudioLibrary is appended to the controller's
                        // queue each time children load.
                        List<MediaBrowserCompat.MediaItem> mediaItems = AudioLibrary.getInstance().getMediaItems();
                        for (MediaBrowserCompat.MediaItem item : mediaItems) {
                            mediaController.addQueueItem(item.getDescription());
                        }

                        if (audioUrl != null) {
                            // Playback is set up when there is no playback state, when
                            // interruption was requested, or when the player is neither playing
                            // nor paused. Example: a paused stream with interruptPlayingAudio
                            // false is left alone. The same stream with interruptPlayingAudio true
                            // gets the new metadata.
                            if (mediaController.getPlaybackState() == null
                                    || interruptPlayingAudio
                                    || (mediaController.getPlaybackState().getState() != PlaybackStateCompat.STATE_PLAYING
                                        && mediaController.getPlaybackState().getState() != PlaybackStateCompat.STATE_PAUSED)) {
                                AudioPlayerViewModel.getInstance().setMediaMetadata(AudioLibrary.getInstance().getMetadata(audioUrl));
                                AudioPlayerViewModel.getInstance().setSubscriptionValidated(false);

                                // Passing empty extension to avoid previous value from being passed
                                if (interruptPlayingAudio || AudioAutoStartHelper.isAutoPlayEnabled(SectionFrontActivity.this)) {
                                    SectionHandler.NewsSection section = StationsModel.getInstance().getSection();
                                    SubscriptionManager.getInstance().validateSubscription(SectionFrontActivity.this, section)
                                            .addObserver((o, arg) -> {
                                                if ((boolean)arg){
                                                    mediaController.getTransportControls().playFromMediaId(audioUrl, null);
                                                }
                                            });
                                }
                            }
                        }
                    }
                };
            }

            // onStart is posted to the UI thread because this method is also called from worker
            // threads such as autoStartLiveRadioPlayer.
            runOnUiThread(() -> mMediaBrowserHelper.onStart());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the mini player view did not exist yet and inflation has been posted.
     * Because inflation runs later on the UI thread, the view may still be missing right after a
     * true result; sendPlaybackRequest(String, boolean) waits for that. Returns false when the
     * player already exists.
     */
    public boolean createAudioPlayerUI() {
        if (findViewById(R.id.miniAudioPlayer) == null) {
            runOnUiThread(() -> {
                // The ViewStub disappears from the hierarchy once inflated, so this check stops a
                // second posted inflation from running.
                if (findViewById(R.id.miniAudioPlayerViewStub) != null) {
                    ViewStub audioPlayerViewStub = findViewById(R.id.miniAudioPlayerViewStub);
                    audioPlayerViewStub.inflate();

                    View listFragContainer = findViewById(R.id.sfListFragmentContainer);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) listFragContainer.getLayoutParams();
                    // The list container gets a bottom margin equal to the mini player's height,
                    // so the player does not cover the last list items.
                    params.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.miniAudioPlayerHeight);
                    listFragContainer.setLayoutParams(params);
                }
            });
            return true;
        }

        return false;
    }

    /**
     * Runs on a worker thread. The subscriber status is 1 when any of the three login flags in
     * UserPrefs is set, otherwise 0.
     */
    private void startAnaltytics() {
        new Thread("startAnaltytics") {
            public void run() {
                Parsely.startTracking(getApplicationContext());

                AnalyticsManager.initAnalytics(SectionFrontActivity.this);
                boolean isSignedIn = UserPrefs.isLoggedIn() || UserPrefs.getAuthorisation() || UserPrefs.isAuth0LoggedIn();
                AnalyticsManager.setUserSubscriberStatus(isSignedIn ? 1 : 0);
            }
        }.start(); //launch in a worker thread
    }

    /**
     * Chooses between a warm and a cold path. sfListFragmentContainer is set only by setupUI
     * inside initActivity, so the first resume of an instance always takes the cold path. That
     * path initialises sections, alert bars and the starting section. Later resumes refresh
     * sections in the background and reload the current section when it is stale.
     */
    @Override
    public void onResume() {
        // Records whether the settings page is visible before super.onResume runs.
        isSettingsPageOpen = setIsSettingsFragmentOpen();
        super.onResume();

        SectionHandler.NewsSection section = SectionContentModel.getInstance().getSection();
        // Warm path. Sections are re-fetched off the UI thread, and the current section's content
        // is reloaded only when its last-update time is old enough for Utils.isUpdateNeeded.
        if (section != null && sfListFragmentContainer != null) {
            new Thread("RefreshAppConfig-WarmStart") {
                @Override
                public void run() {
                    NetworkHelper.getSections(SectionFrontActivity.this, false);
                }
            }.start();

            // While the settings page is visible, no reload is started, so the content behind it
            // is not replaced.
            Fragment settingsFragment = getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT");
            if (settingsFragment != null && settingsFragment.isVisible()) {
                //We are on the settings page so stop here
            } else if (section != null) {
                try {
                    long lastUpdated;
                    // Sections of type 11 keep their update time in UserPrefs; all other types
                    // read it from SectionTable by section id.
                    if (section.mSectionType == 11)
                        lastUpdated = UserPrefs.getTimelineLastUpdated();
                    else
                        lastUpdated = new SectionTable().getLastUpdated(section.mSectionId);

                    if (Utils.isUpdateNeeded(lastUpdated)) {
                        SectionHandler.reloadCurrentSection(true);
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                // Cold path. If section initialisation fails, the method returns after a toast,
                // before the receiver registration and update check below.
                if (!SectionHandler.initSections(this, null)) {
                    showToast("Something went wrong. Cannot load news. Please try again later");
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                showToast("Something went wrong. Cannot load news. Please try again later");
                return;
            }

            AlertBar.createAlerBars(this, R.id.breakingNewsLayout, R.id.liveTVLayout);
            // The alert table is created only when MyHomeSectionModel is absent or does not show
            // alerts; the same condition guards its update, pause and destroy calls.
            if (MyHomeSectionModel.getInstance() == null || !MyHomeSectionModel.getInstance().isShowAlerts()) {
                AlertTable.getInstance(this, R.id.alertTableListLayout);
            }

            initActivity();
        }

        Weather.setWeather(this, R.id.weatherLayout, false);

        AlertBar.update();
        if (MyHomeSectionModel.getInstance() == null || !MyHomeSectionModel.getInstance().isShowAlerts()) {
            AlertTable.update();
        }

        if (ChromeCastUtils.isChromeCastConfigured(this)) {
            ChromeCastUtils.setUpChromecastButton(this, true);
        } else {
            findViewById(R.id.media_route_button).setVisibility(View.GONE);
        }

        MFApp.onResumeDefaultActivity();

        IntentFilter intentFilter = new IntentFilter(NOTIFY_DOWNLOAD_COMPLETE);
        // Registered on every resume and unregistered in onPause, so the receiver is active only
        // in the foreground.
        registerReceiver(audioDownloadBroadcastReceiver,intentFilter);

        // Registration comes first so that this self-sent broadcast can reach the receiver. The
        // flag is cleared so the message is sent once.
        if (refreshAudioDownloadStatus) {
            Intent intent = new Intent();
            intent.putExtra("toastMsg", "Download Complete");
            intent.setAction(NOTIFY_DOWNLOAD_COMPLETE);
            MFApp.getContext().sendBroadcast(intent);
            refreshAudioDownloadStatus = false;
        }

        if (mAppUpdater == null) {
            mAppUpdater = new AppUpdateHelper();
        }

        // Runs on every resume. The section front container is passed in as the view for any
        // update prompt.
        mAppUpdater.checkIfAppUpdateIsPending(this, findViewById(R.id.section_front_container));
    }

    @Override
    public void onPause() {
        Log.d("", "SectionFrontActivity::onPause()");

        // Pauses the alert bar and, under the same MyHomeSectionModel condition as onResume, the
        // alert table.
        AlertBar.pause();
        if (MyHomeSectionModel.getInstance() == null || !MyHomeSectionModel.getInstance().isShowAlerts()) {
            AlertTable.pause();
        }

        MFApp.onPauseDefaultActivity();
        try {
            // unregisterReceiver throws if the receiver is not registered. That happens when
            // onResume returned early on a failed section load, and the catch absorbs it.
            if (audioDownloadBroadcastReceiver != null) {
                unregisterReceiver(audioDownloadBroadcastReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    /**
     * Back handling, in order: a visible video chat fragment of a type 16 section may consume the
     * press. Next, a non-empty back stack is popped unless the top listener consumes it. With an
     * empty stack, the press returns to a home section or collapses an expanded mini player, and
     * only when neither applies does the activity close.
     */
    @Override
    public void onBackPressed() {
        Log.d("", "SectionFrontActivity::onBackPressed()");

        try {
            SectionHandler.NewsSection section = SectionContentModel.getInstance().getSection();
            if (section != null && section.mSectionType == 16) {
                if (videoChatFragment != null && videoChatFragment.isVisible()) {
                    boolean consumed = videoChatFragment.onBackPressed();
                    if (consumed) {
                        return;
                    }
                }
            }

            // Only the top listener is consulted; it can keep the press, for example to close an
            // inner view, without the page being popped.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                if (!onBackPressedListeners.isEmpty()) {
                    boolean consumed = onBackPressedListeners.peek().onBackPressed();
                    if (!consumed) {
                        //If not consumed by listener, pop the back stack.
                        getSupportFragmentManager().popBackStackImmediate();
                    }
                } else {
                    getSupportFragmentManager().popBackStackImmediate();
                }
            } else {
                // Example: a type 17 section exists and MyHome is not visible, so the press shows
                // MyHome and the app stays open. A second press with MyHome visible checks type 18
                // only in the else branch, so it does not go to HomePage.
                boolean go_home = true;

                SectionHandler.NewsSection homeSection = SectionHandler.findSectionByType(17);
                if (homeSection != null && (myHomeSectionFragment == null || !myHomeSectionFragment.isVisible())) {
                    //If MyHomeSection exists, show home section on back press.
                    Log.d("MF", "onBackPressed => calling showMyHomeFragment()");
                    showMyHomeFragment();
                    go_home = false;
                } else {
                    homeSection = SectionHandler.findSectionByType(18);
                    if (homeSection != null && (homePageFragment == null || !homePageFragment.isVisible())) {
                        //If HomePageSection exists, show home section on back press.
                        Log.d("MF", "onBackPressed => calling showHomePage()");
                        showHomePage();
                        go_home = false;
                    }
                }

                // An expanded mini player is collapsed as well, even when the same press also
                // switched to a home section.
                MiniAudioPlayerFragment fragment = (MiniAudioPlayerFragment) getSupportFragmentManager().findFragmentById(R.id.common_audio_player_fragment_container);

                if (fragment != null && fragment.isExpanded()) {
                    fragment.collapse();
                    go_home = false;
                }

                // The saved last-open section is cleared before leaving, so initActivity on the
                // next launch does not reopen it.
                if (go_home) {
                    UserPrefs.setLastOpenSectionId(0);

                    super.onBackPressed();
                }
            }
        } catch (Exception e) {
            // Any failure above still lets the default back behaviour close the screen.
            e.printStackTrace();
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("", "SectionFrontActivity::onDestroy()");

        Parsely.stopTracking(this);
        MFApp.onDestroyDefaultActivity();

        if (mMediaBrowserHelper != null) {
            // Releases the media browser connection that prepareMediaBrowser started with onStart.
            mMediaBrowserHelper.onStop();
        }
        // The update check registered this activity for install states.
        if (mAppUpdater != null) {
            mAppUpdater.unregisterListener(this);
        }

        super.onDestroy();
    }

    /**
     * Tears down alerts and cached fragments and clears SectionContentModel. With no current
     * section, the next activity instance takes onResume's cold path.
     */
    @Override
    public void finish() {
        Log.d("", "SectionFrontActivity::finish()");

        AlertBar.destroy();
        if (MyHomeSectionModel.getInstance() == null || !MyHomeSectionModel.getInstance().isShowAlerts()) {
            AlertTable.destroy();
        }

        homePageFragment = null;
        sectionFrontFragment = null;
        videoChatFragment = null;

        SectionContentModel.getInstance().destroy();

        super.finish();
    }

    /**
     * Runs on the cold path of onResume. It reads and clears the saved last-open section id,
     * builds the UI, registers for section changes, and then picks the first section. A push or
     * audio intent with a valid SectionId wins; otherwise home page, saved section or default
     * section is used, in that order. Current audio metadata skips the home page.
     */
    private void initActivity() {
        Log.d("", "SectionFrontActivity::initActivity()");

        int navigateToSectionId = 0;
        try {
            // The id is cleared as soon as it is read, so it is used for only one launch. A
            // positive id also re-runs section initialisation and, when remote config enables
            // custom tabs, pre-registers known web URLs.
            navigateToSectionId = UserPrefs.getLastOpenSectionId();
            if (navigateToSectionId > 0) {
                UserPrefs.setLastOpenSectionId(0);

                if (!SectionHandler.initSections(this, null)) {
                    showToast("Something went wrong. Cannot load news. Please try again later");
                    return;
                }

                if (RemoteConfig.getBoolean("UseCustomTabs")) {
                    //Add possible web traffic urls to Chrome Tabs cache
                    addFutureUrls(SectionHandler.getAllWebkitUrls());
                    addFutureUrl(AppConfig.getFaqUrl());
                    addFutureUrl(AppConfig.getLoginHelpUrl());
                    addFutureUrl(AppConfig.getForgotPasswordUrl());
                    addFutureUrl(AppConfig.getPrivacyPolicyUrl());
                    addFutureUrl(AppConfig.getTermsConditionsUrl());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Setup UI and open the requested section
        try {
            setupUI();

            // The listener must be registered before any setCurrentSection or loadDefaultSection
            // call below, or onSectionChanged would not run for the first section.
            SectionHandler.setOnSectionChangeListener(this);

            Intent intent = getIntent();
            int pushType = intent.getIntExtra("PushType", 0);

            boolean playAudio = intent.getBooleanExtra("AudioPlayer", false);

            int newSectionId = intent.getIntExtra("SectionId", 0);
            SectionHandler.NewsSection section = SectionHandler.getSection(newSectionId);

            // A target section is only used when the intent came from audio or a push, carries a
            // positive SectionId, and that id resolves. Example: a push with SectionId 0 falls
            // through to the normal start.
            boolean switchedToTargetSection = (playAudio || intent.getBooleanExtra("PushNotification", false))
                                                && newSectionId > 0 && section != null;

            if (switchedToTargetSection) {
                // Clearing the model makes onSectionChanged treat the target as new even if it
                // matches the previous section.
                SectionContentModel.getInstance().destroy(); // to force display new content

                // A target of type 5 is not opened directly here; the home page, saved section or
                // default section is shown first, and SectionSelectorFragment.loadSection below
                // still loads the target.
                if (section.mSectionType == 5) {
                    if (SectionHandler.canShowHomePage()) {
                        showHomePage();
                    } else if (navigateToSectionId > 0) {
                        SectionHandler.setCurrentSection(navigateToSectionId);
                    } else {
                        SectionHandler.loadDefaultSection(false);

                        SectionHandler.NewsSection defaultSection = SectionHandler.getDefaultSection(true);
                        FBAnalytics.logEvent(new FBAnalytics.EventBuilder("SectionViewed")
                                .add(FBAnalytics.Param.SECTION_NAME, defaultSection.mLabel)
                                .add("method", "Open")
                                .build());
                    }
                }

                // Defaults to -1 with no tag when the extras are missing. The notification is
                // cancelled for non-audio launches only.
                int notificationId = intent.getIntExtra("NotificationId", -1);
                String notificationTag = intent.getStringExtra("NotificationTag");
                if (!playAudio) {
                    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    manager.cancel(notificationTag, notificationId);
                }

                // Audio launches reuse whatever AudioLibrary holds. A type 14 section switches the
                // visible section to the default before the player is set up.
                if (playAudio) {
                    if (section.mSectionType == 14) {
                        SectionHandler.loadDefaultSection(false);
                    }

                    createAudioPlayerUI();
                    prepareMediaBrowser(null, false);
                } else {
                    // Push type 5 plays a story's audio. The URL must match content stored for
                    // that section; otherwise no player is created.
                    if (pushType == 5) {
                        String audioUrl = intent.getStringExtra("AudioUrl");

                        if (!TextUtils.isEmpty(audioUrl)) {
                            ContentTable.ContentItem item = new ContentTable().findStoryContentByUrl(audioUrl, newSectionId);
                            if (item != null) {
                                AudioLibrary.getInstance().clear();
                                AudioLibrary.getInstance().addAudioItem(section, item);
                                createAudioPlayerUI();
                                prepareMediaBrowser(audioUrl, true);
                                launchedFromAudioPushNotification = true;
                            }
                        }
                    } else if (pushType == 6) {
                        // Push type 6 plays a station looked up by StationId. NoPreroll is passed
                        // into the library item. An unknown station starts nothing.
                        String audioUrl = intent.getStringExtra("AudioUrl");
                        if (!TextUtils.isEmpty(audioUrl)) {
                            String stationId = intent.getStringExtra("StationId");
                            boolean noPreroll = intent.getBooleanExtra("NoPreroll", false);

                            Station station = (Station) StationsModel.getInstance().getStation(stationId);
                            if (station != null) {
                                AudioLibrary.getInstance().clear();
                                AudioLibrary.getInstance().addAudioItem(station, noPreroll);
                                createAudioPlayerUI();
                                prepareMediaBrowser(audioUrl, true);

                                // Both audio pushes use interruptPlayingAudio true, so they
                                // replace any audio already playing.
                                launchedFromAudioPushNotification = true;
                            }
                        }
                    }
                }

                // For push type 6 or a type 14 section, the default section is shown instead of
                // the target; every other target is opened through SectionSelectorFragment.
                if (pushType == 6 ||
                        section.mSectionType == 14) {
                    SectionHandler.loadDefaultSection(false);
                } else {
                    SectionSelectorFragment.loadSection(section, this);
                }
            } else {
                // When audio metadata is still held, the player UI is rebuilt and reconnected to
                // the now-playing URL. The home page is skipped here, and the saved or default
                // section is opened.
                if (AudioPlayerViewModel.getInstance().getCurrentMediaMetadata() != null) {
                    createAudioPlayerUI();

                    String nowPlaying = AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl();
                    prepareMediaBrowser(nowPlaying, false);

                    if (navigateToSectionId > 0) {
                        SectionHandler.setCurrentSection(navigateToSectionId);
                    } else {
                        SectionHandler.NewsSection defaultSection = SectionHandler.getDefaultSection(true);
                        FBAnalytics.logEvent(
                                new FBAnalytics.EventBuilder("SectionViewed")
                                        .add(FBAnalytics.Param.SECTION_NAME, defaultSection.mLabel)
                                        .add("method", "Open")
                                        .build());

                        SectionHandler.loadDefaultSection(false);
                    }
                } else {
                    // Normal start without audio: home page if SectionHandler allows it, else the
                    // saved section, else the default section with a "SectionViewed" event.
                    if (SectionHandler.canShowHomePage()) {
                        showHomePage();
                    } else if (navigateToSectionId > 0) {
                        SectionHandler.setCurrentSection(navigateToSectionId);
                    } else {
                        SectionHandler.NewsSection defaultSection = SectionHandler.getDefaultSection(true);
                        FBAnalytics.logEvent(
                                new FBAnalytics.EventBuilder("SectionViewed")
                                        .add(FBAnalytics.Param.SECTION_NAME, defaultSection.mLabel)
                                        .add("method", "Open")
                                        .build());

                        SectionHandler.loadDefaultSection(false);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires a section of type 18. Makes it current, clears the content model, hides the
     * last-updated and timeline settings views, and replaces the container synchronously with the
     * cached HomePageFragment.
     */
    private void showHomePage() {
        int id = SectionHandler.findSectionByType(18).mSectionId;
        SectionHandler.setCurrentSection(id);
        SectionContentModel.getInstance().destroy(); // to force display new content

        ((TextView) findViewById(R.id.sectionName)).setText(SectionHandler.getHomePageTitle());
        findViewById(R.id.lastUpdated).setVisibility(View.GONE);
        findViewById(R.id.timeline_settings_layout).setVisibility(View.GONE);

        try {
            if (header != null) {
                header.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (homePageFragment == null) {
            homePageFragment = new HomePageFragment();
        }
        // commitNow completes the replace before returning, so isVisible checks made right after
        // (as in onBackPressed and onClick) see the new fragment.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_middle_to_right)
                .replace(R.id.sfListFragmentContainer, homePageFragment)
                .commitNow();
    }

    /**
     * Counterpart of showHomePage for the type 17 section: it makes that section current, clears
     * the model, swaps in the cached MyHomeFragment and shows its label as the section name.
     */
    private void showMyHomeFragment() {
        if (myHomeSectionFragment == null) {
            myHomeSectionFragment = new MyHomeFragment();

        }

        SectionHandler.NewsSection section = SectionHandler.findSectionByType(17);
        SectionHandler.setCurrentSection(section.mSectionId);
        SectionContentModel.getInstance().destroy();
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_middle_to_right)
                .replace(R.id.sfListFragmentContainer, myHomeSectionFragment)
                .commitNow();

        findViewById(R.id.timeline_settings_layout).setVisibility(View.GONE);

        ((TextView)findViewById(R.id.sectionName)).setText((section != null ? section.mLabel : ""));

        try {
            if (header != null) {
                header.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Binds the header, the list container, click listeners and app colours, then adds the
     * floating submit button. Any failure is logged, so missing views leave the screen partly set
     * up rather than crashing.
     */
    private void setupUI() {
        try {
            header = findViewById(R.id.headerLayout);
			sfListFragmentContainer = findViewById(R.id.sfListFragmentContainer);

            // The boolean resource decides between the drawable background with a transparent
            // header and a plain white container.
            int showSectionFrontBackGround = getResources().getBoolean(R.bool.use_section_front_background_image) ? View.VISIBLE : View.GONE;
            if (showSectionFrontBackGround == View.VISIBLE) {
                header.setBackgroundColor(Color.TRANSPARENT);
                findViewById(R.id.section_front_container).setBackgroundResource(R.drawable.section_front_background);
            } else {
                findViewById(R.id.section_front_container).setBackgroundColor(Color.WHITE);
            }

            findViewById(R.id.weatherLayout).setOnClickListener(this);

            ImageView appIconView = (ImageView) findViewById(R.id.appIcon);
            appIconView.setOnClickListener(this);

            // Round icons just lose their background. With the custom layout, the section selector
            // button is re-centred vertically on the app icon by cloning and re-applying the
            // ConstraintLayout's constraints.
            if (getResources().getBoolean(R.bool.roundAppIcon)) {
                appIconView.setBackground(null);
            } else if (getResources().getBoolean(R.bool.useCustomSFLayout)) {
                appIconView.setImageResource(R.drawable.app_icon_sf);

                ConstraintLayout leftSFButtonsLayout = (ConstraintLayout) findViewById(R.id.leftLayout);
                ConstraintSet set = new ConstraintSet();
                set.clone(leftSFButtonsLayout);

                set.centerVertically(R.id.sectionSelector_button, R.id.appIcon);
                set.applyTo(leftSFButtonsLayout);
            }

            // The listen-live button appears only when a radio section exists and the resource
            // flag enables it.
            if (SectionHandler.hasRadioSection() && getResources().getBoolean(R.bool.showListenLiveButton)) {
                findViewById(R.id.radioSection).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.radioSection).setVisibility(View.GONE);
            }

            findViewById(R.id.sectionName).setOnClickListener(this);

            View sectionSelectorButton = findViewById(R.id.sectionSelector_button);
            if (sectionSelectorButton != null) {
                if (!getResources().getBoolean(R.bool.showMenuIconBorder)) {
                    sectionSelectorButton.setPadding(0, 0, 0, 0);
                }

                sectionSelectorButton.setClickable(true);
                sectionSelectorButton.setOnClickListener(this);
                sectionSelectorButton.setBackground(UIUtils.getSelectorDrawable(this));
            }

            ImageView settingsImageView = findViewById(R.id.timeline_settings);
            UIUtils.setAppColor(settingsImageView);
            // Assumes the timeline settings icon's background is a GradientDrawable. Its border is
            // set to 2px in the app colour.
            GradientDrawable bgShape = (GradientDrawable) settingsImageView.getBackground();
            bgShape.setStroke(2, AppConfig.getAppColorScheme());

            UIUtils.setAppColor(findViewById(android.R.id.progress));

            createFloatingSubmitButton();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when it shows the push consent dialog. With no push system configured it
     * does nothing and returns false.
     */
    private boolean showPushConfirmationDialog() {
        try {
            //Bring up the push ux only if a push system is configured
            String pushSystem = getString(R.string.pushSystem) ;
            if (pushSystem != null && pushSystem.length() > 0) {
                int pushSetting = UserPrefs.getWhizPushEnabled();
                int whizPushEnabledFirstTime = UserPrefs.getWhizPushEnabledFirstTime();

                // The push consent dialog can't be cancelled. Closing it records the first-time
                // flag and continues the prompt chain with CCPA and the update check.
                if (pushSetting == getResources().getInteger(R.integer.pushNotConfigured)) {
                    final PushNotificationConsentDialogFragment pushNotificationConsentDialogFragment = new PushNotificationConsentDialogFragment();
                    pushNotificationConsentDialogFragment.setOnDialogClosedListener(() -> {
                        UserPrefs.setWhizPushEnabledFirstTime(1);

                        showCCPAMessageDialog();
                        mAppUpdater.checkForUpdate(SectionFrontActivity.this);
                    });

                    pushNotificationConsentDialogFragment.setCancelable(false);
                    pushNotificationConsentDialogFragment.show(getSupportFragmentManager(),
                            pushNotificationConsentDialogFragment.getClass().getName());

                    return true;
                } else if (whizPushEnabledFirstTime == 0) {
                    FCMTopicManager.initTopics();
                    WhizFCMInterface.setPushEnabled(this, true);
                    WhizFCMInterface.setSoundEnabled(getApplicationContext(), true);
                    WhizFCMInterface.setVibrationEnabled(getApplicationContext(), true);
                    Log.w("Push Test", "push got configured.");
                    UserPrefs.setWhizPushEnabledFirstTime(1);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Shows the CCPA overlay and returns true only when a network is available, CCPA has not been
     * accepted and UserPrefs reports the device in CA. The listener is attached before that check,
     * so both buttons are wired whenever the overlay appears.
     */
    private boolean showCCPAMessageDialog() {
        if (!NetworkHelper.isNetworkConnected(this, false)) {
            return false;
        }

        CCPAMessageDialogFragment ccpaDialogFragment = new CCPAMessageDialogFragment();
        //Handle the accept and "click here" actions of the CCPA overlay
        ccpaDialogFragment.setOnClickListener(new CCPAMessageDialogFragment.OnClickListener() {
            @Override
            public void onCCPAActionAccepted() {
                // Both actions remove the overlay and mark CCPA accepted. "Click here" also opens
                // the privacy settings page and logs both the accept and the DNS events.
                getSupportFragmentManager().
                        beginTransaction().
                        remove(ccpaDialogFragment).
                        commit();
                UserPrefs.setIsCCPAAccpeted(true);
                FBAnalytics.logEvent(new FBAnalytics.EventBuilder("CCPA")
                        .add(FBAnalytics.Param.CCPA_ITEM, "Overlay Accept")
                        .build());
                WhizGoogleAnalytics.logEvent("CCPA","Selection","Overlay Accept");
            }

            @Override
            public void onCCPAClickHereClicked() {
                getSupportFragmentManager().
                        beginTransaction().
                        remove(ccpaDialogFragment).
                        commit();
                UserPrefs.setIsCCPAAccpeted(true);
                showDNSFragment();
                FBAnalytics.logEvent(new FBAnalytics.EventBuilder("CCPA")
                        .add(FBAnalytics.Param.CCPA_ITEM, "Overlay Accept")
                        .build());
                WhizGoogleAnalytics.logEvent("CCPA", "Selection", "Overlay Accept");

                FBAnalytics.logEvent(new FBAnalytics.EventBuilder("CCPA")
                        .add(FBAnalytics.Param.CCPA_ITEM, "Overlay DNS")
                        .build());
                WhizGoogleAnalytics.logEvent("CCPA", "Selection", "Overlay DNS");
            }
        });
        FragmentTransaction
                transaction =
                getSupportFragmentManager().
                        beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_up_show, R.anim.slide_down_hide);
        try {
            if (!UserPrefs.isCCPAAccpeted() && UserPrefs.isCCPADeviceInCA())  {
                FBAnalytics.logEvent(new FBAnalytics.EventBuilder("CCPA")
                        .add(FBAnalytics.Param.CCPA_ITEM, "Overlay Display")
                        .build());
                WhizGoogleAnalytics.logEvent("CCPA", "Selection", "Overlay Display");
                // Added as a plain fragment inside the section front container, not shown as a
                // dialog, and committed synchronously even after state has been saved.
                transaction.add(R.id.section_front_container, ccpaDialogFragment).commitNowAllowingStateLoss();
                return true;
            }
        } catch (Exception e) {
			e.printStackTrace();
		}
		return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        Log.d("", "SectionFrontActivity::onRestoreInstanceState()");
    }

    /**
     * Full-screen mode only hides or shows the header, with no animation.
     */
    @Override
    public void enterFullScreen() {
        header.setVisibility(View.GONE);
    }

    @Override
    public void exitFullScreen() {
        header.setVisibility(View.VISIBLE);
    }

    /**
     * Handles results for the request codes this screen uses; any other code goes to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("MFApp", "SectionFrontActivity::onActivityResult()");

        switch (requestCode) {
            // Request 102 is the code showStory launches StoryViewActivity with. Coming back from
            // a story triggers an in-app review request.
            case 102:
                overridePendingTransition(R.anim.slide_left_middle, R.anim.slide_middle_to_right);
                InAppReviewManager.requestReview(this);

                break;

            case 104:
                if (resultCode == Activity.RESULT_OK) {
                    // On an OK result with a publication id other than -1, stored and saved
                    // content plus publication preferences are wiped, and the app restarts so
                    // everything reloads.
                    if (UserPrefs.getCurrentPubId() != -1) {
                        //Clear database
                        ContentTable contentTable = new ContentTable();
                        contentTable.deleteAllContent();
                        contentTable.deleteAllSavedContent();

                        //Clear all preferences
                        UserPrefs.resetPubPrefs();

                        restartApp();
                    }
                }
                break;

            case 105:
                if (resultCode == Activity.RESULT_OK) {
                    Utils.log("App updated successfully");
                    // Request 105: success or failure clears the last update-check date so the
                    // next check is not delayed. A user cancel stores the current time instead.
                    UserPrefs.setAppUpdateCheckedDate(0);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Utils.log("App update cancelled by user");
                    UserPrefs.setAppUpdateCheckedDate(new Date().getTime());
                } else if (resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
                    Utils.log("App update failed");
                    UserPrefs.setAppUpdateCheckedDate(0);
                }
                break;

            case 106:
                // Request 106 always clears the check date. A cancel shows a dialog whose only
                // choices are resuming the update or closing the task. A failure starts a new
                // update check right away.
                UserPrefs.setAppUpdateCheckedDate(0);
                if (resultCode == Activity.RESULT_OK) {
                    Utils.log("App updated successfully");
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Utils.log("App update cancelled by user");
                    Runnable positiveAction = () -> new AppUpdateHelper().checkForUpdate(SectionFrontActivity.this);
                    Runnable negativeAction = () -> finishAndRemoveTask();
                    Utils.showDialog(this, "App Update Available",
                            getString(R.string.appUpdateMandatory),
                            "RESUME UPDATE", "EXIT APP", positiveAction, negativeAction);
                } else if (resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
                    Utils.log("App update failed");
                    new AppUpdateHelper().checkForUpdate(SectionFrontActivity.this);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Finishes this activity, starts the package's launch activity from the base context, then
     * ends the process with System.exit so no in-memory state survives.
     */
    private void restartApp() {
        try {
            SectionFrontActivity.this.finish();

            Intent i = getBaseContext()
                    .getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());

            getBaseContext().startActivity(i);
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("", "SectionFrontActivity::onConfigurationChanged()");

        SectionHandler.NewsSection section = SectionContentModel.getInstance().getSection();
        ArrayList<ContentTable.ContentItem> contentList = SectionContentModel.getInstance().getContentList();

        // Only runs when MFApp.isPhone() is false. A type 16 section toggles full screen on its
        // video fragment. Types 2 and 11 re-show the header and redraw their list, or reload the
        // audio fragment when the first item has type 3. Types 17 and 18 re-show the header after
        // 200 ms.
        if (section != null && !MFApp.isPhone()) {
            if (section.mSectionType == 16) {
                if (videoChatFragment != null && videoChatFragment.isVisible()) {
                    videoChatFragment.toggleFullScreen();
                }
            } else {
                if (contentList != null && (section.mSectionType == 2
                                                || section.mSectionType == 11)) {
                    try {
                        showHeader();

                        ContentTable.ContentItem item = contentList.size() > 0 ? contentList.get(0) : null;
                        boolean displayingAudioSectionContent = item != null && item.getType() == 3;

                        if (displayingAudioSectionContent) {
                            loadAudioSectionFrontFragment();
                        } else {
                            if (sectionFrontFragment != null && sectionFrontFragment.isVisible()) {
                                sectionFrontFragment.updateSection();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (section.mSectionType == 18
                        || section.mSectionType == 17) {
                    new Handler().postDelayed(this::showHeader, 200);
                }
            }
        }

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        Log.w("", "onLowMemory()");

        super.onLowMemory();
    }

    @Override
    protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        Log.d("", "SectionFrontActivity::onNewIntent()");
    }

    /**
     * Handles the results of the permission requests made from this screen. Location results
     * with other request codes are passed on to the BARON SDK.
     *
     * @param requestCode the requestcode to be handled.
     * @param permissions the permission.
     * @param grantResults result to be handled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // Request 109 starts Parsely tracking once permission returns, but only when Parsely
            // is configured.
            case 109:
                if (Parsely.isParselyConfigured(this)) {
                    Parsely.startTracking(getApplicationContext());
                }
                break;

            // Request 110 confirms offline downloads with a snackbar when the first permission was
            // granted.
            case 110:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Snackbar.make(sfListFragmentContainer, "You can now download your favorite shows for offline listening!", Snackbar.LENGTH_LONG).show();
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            case 111:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    showToast(getString(R.string.read_storage_permission_denied));
                }

                break;
            // Both fine and background location requests use 112. A granted fine result checks
            // background location on Android Q and later. A granted background result comes back
            // here too; that check then finds permission granted and asks for nothing.
            case 112:
                if (grantResults.length > 0
                        && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        checkBGLocationPermissionsV29(false);
                    }
                } else {
                    Log.d("MF", "Fine location permission denied!");
                }
                break;
            case 113:
                if (grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Log.d("MF", "Background location permission denied!");
                }
                break;
            // Location results under other codes go to the BARON SDK. Example:
            // checkFineLocationPermissions(false) requests with code 0, which has no case here, so
            // its result is forwarded.
            default:
                if (permissions.length > 0 && (permissions[0].equals(ACCESS_FINE_LOCATION)
                        || permissions[0].equals(ACCESS_BACKGROUND_LOCATION))) {
                    ((MFApp)getApplication()).baronSdkonRequestPermissionsResult(requestCode,
                            permissions, grantResults);
                }
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Views whose tag is a non-negative Integer are list rows and go to handleClick. Share buttons
     * carry a row position too but are handled below, and everything else is dispatched by view
     * id.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int position = -1;
        try {
            // A missing tag or a non-Integer tag throws and leaves position at -1, so header and
            // toolbar buttons fall through to the id checks.
            position = (Integer) v.getTag();
        } catch (Exception e) {}

        if (position >= 0 && v.getId() != R.id.share) {
            handleClick(v, position);
            return;
        }

        MiniAudioPlayerFragment fragment = (MiniAudioPlayerFragment) getSupportFragmentManager().findFragmentById(R.id.common_audio_player_fragment_container);
        SectionHandler.NewsSection section = SectionContentModel.getInstance().getSection();
        ArrayList<ContentTable.ContentItem> contentList = SectionContentModel.getInstance().getContentList();
        int id = v.getId();
        // The app icon opens the home page when allowed. Otherwise it reloads the default section,
        // except while the current section has type 11, where it does nothing.
        if (id == R.id.appIcon) {
            if (SectionHandler.canShowHomePage()) {
                if (fragment != null) {
                    fragment.collapse();
                }

                showHomePage();
            } else if (section != null && section.mSectionType != 11) {
                if (fragment != null) {
                    fragment.collapse();
                }

                FBAnalytics.logEvent(
                        new FBAnalytics.EventBuilder("SectionViewed")
                                .add(FBAnalytics.Param.SECTION_NAME, section.mLabel)
                                .add("method", "Logo")
                                .build());
                Analytics.logEvent("Section Navigation", "Logo Tap", null);
                WhizGoogleAnalytics.logEvent("Section Navigation", "Logo Tap","");

                SectionHandler.loadDefaultSection(false);
            }
        } else if (id == R.id.sectionName) {
            Log.d("SectionFrontActivity", "onClick() sectionName");

            // Tapping the section name scrolls whichever visible fragment it finds first back to
            // the top. The list fragment scrolls only for section types 2 and 11, and the audio
            // fragment only for type 2.
            if (homePageFragment != null && homePageFragment.isVisible()) {
                homePageFragment.scrollToTop();
            } else if (myHomeSectionFragment != null && myHomeSectionFragment.isVisible()) {
                myHomeSectionFragment.scrollToTop();
            } else if (sectionFrontFragment != null && sectionFrontFragment.isVisible()) {
                if (section.mSectionType == 2
                        || section.mSectionType == 11) {
                    sectionFrontFragment.scrollToTop();
                }
            } else if (audioSectionFrontFragment != null && audioSectionFrontFragment.isVisible()) {

                if(section.mSectionType == 2 )
                    audioSectionFrontFragment.scrollToTop();

            }
        } else if (id == R.id.sectionSelector_button) {
            if (fragment != null) {
                fragment.collapse();
            }

            showSettingsFragment(false);
        } else if (id == R.id.radioSection) {
            if (fragment != null) {
                fragment.expand();
            }

            SectionHandler.loadRadioSection();
        } else if (id == R.id.weatherLayout) {
            try {
                FBAnalytics.logEvent("WeatherWidgetTapped");
                Analytics.logEvent("Weather", "Selection", null);
                WhizGoogleAnalytics.logScreenView("Weather", "Weather", null, null);

                Weather.onWeatherClicked(this);
                overridePendingTransition(R.anim.slide_right_to_middle, R.anim.slide_middle_to_left);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (id == R.id.closeNewsAlertBar) {
            AlertBar.closeNewsAlertBar();
        } else if (id == R.id.closeTVAlertBar) {
            AlertBar.closeTVAlertBar();
        } else if (id == R.id.closeAlertTable) {
            AlertTable.closeAlertTable();
        } else if (id == R.id.timeline_settings || id == R.id.selectTimelineSections) {
            showTimelineSettingsFragment();
        } else if (id == R.id.share) {
            // The share button's tag is the row position in the current content list. The content
            // type defaults to "Photo". Example: item type 5 becomes "Video", type 3 becomes
            // "Audio", and any other type stays "Photo".
            try {
                position = (Integer) v.getTag();
                if (position >= 0) {
                    ContentTable.ContentItem item = contentList.get(position);

                    String contentType = "Photo";
                    if (item.getType() != 1) {
                        if (item.getType() == 5) {
                            contentType = "Video";
                        } else if (item.getType() == 3) {
                            contentType = "Audio";
                        }
                    }

                    new SharingHelper(this)
                            .setTitle(item.getTitle())
                            .setContentUrl(item.getShareUrl())
                            .setSectionName(section.mLabel)
                            .setContentType(contentType)
                            .share();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The timeline settings dialog receives the list container's size and the header's bottom
     * edge, so it can fit over the content area.
     */
    private void showTimelineSettingsFragment() {
        TimelineSettingsFragment.newInstance(
                sfListFragmentContainer.getHeight(),
                sfListFragmentContainer.getWidth(),
                header.getBottom()
        ).show(getSupportFragmentManager(), TimelineSettingsFragment.class.getSimpleName());
    }

    /**
     * Pushes the settings page over the list under the tag that onResume and
     * setIsSettingsFragmentOpen look for. The header and floating button are hidden;
     * onSettingsMenuClosed restores them.
     */
    public void showSettingsFragment( boolean isOpenSettings) {
        Analytics.logEvent("Section Navigation", "Menu", null);
        WhizGoogleAnalytics.logEvent("Section Navigation", "Menu","");

        Bundle bundle = new Bundle();
        bundle.putBoolean("openSettings", isOpenSettings);
        SettingsPageFragment fragment = new SettingsPageFragment();
        fragment.setArguments(bundle);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.addToBackStack("SETTINGS_PAGE_FRAGMENT");
        ft.setCustomAnimations(R.anim.slide_in_left, R.anim.do_not_slide, 0, R.anim.slide_middle_to_left);
        ft.add(R.id.sfListFragmentContainer, fragment, "SETTINGS_PAGE_FRAGMENT");
        ft.commit();

        header.setVisibility(View.GONE);
        hideFloatingSubmitButton();
    }

    /**
     * Items of type 2 go straight to the access check. Types 5 and 3 need a network connection
     * first. Every other type opens in the story viewer.
     */
    private void handleClick(View view, int position) {
        try {
            ArrayList<ContentTable.ContentItem> contentList = SectionContentModel.getInstance().getContentList();

            ContentTable.ContentItem item = contentList.get(position);
            int contentType = item.getType();
            switch(contentType) {
                case 2:
                    launchContent(position);
                    break;
                case 5:
                case 3:
                    if (NetworkHelper.isNetworkConnected(this, false)) {
                        launchContent(position);
                    } else {
                        showToast("Device seems to be offline! Please connect to internet.");
                    }
                    break;
                default:
                    showStory(position);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In a type 11 section each item can belong to a different section, so the item's own section
     * id is resolved; otherwise the current section is returned.
     */
    private SectionHandler.NewsSection findSection(int position) {
        SectionHandler.NewsSection contentSection = SectionContentModel.getInstance().getSection();
        if (contentSection.mSectionType == 11) {
            contentSection = SectionHandler.getSection(SectionContentModel.getInstance().getContentList().get(position).getSectionID());
        }
        return contentSection;
    }

    /**
     * Type 2 opens the photo gallery with the item's own section id for type 11 sections. Types 5
     * and 3 open the video player activity. Other types do nothing here.
     */
    private void showContent(int position) {
        ArrayList<ContentTable.ContentItem> contentList = SectionContentModel.getInstance().getContentList();

        ContentTable.ContentItem item = contentList.get(position);
        if (item.getType() == 2) {
            SectionHandler.NewsSection section = SectionContentModel.getInstance().getSection();

            PhotoViewerActivity.openPhotoGallery(this, section.mSectionType == 11 ? item.getSectionID() : section.mSectionId, item);
        } else if (item.getType() == 5 || item.getType() == 3) {
            SectionHandler.NewsSection section = findSection(position);
            VideoPlayerActivity.startActivity(this, 0, contentList.get(position), section);
        }
    }

    /**
     * Runs the content access check before showContent. Without the required subscription status,
     * the paymeter decides: free views left either show the paymeter dialog, which opens the
     * content when dismissed, or count one free view. With free views used up, the dialog only
     * offers login. Without a paymeter, the login flow starts.
     */
    private void launchContent(int position) {

        ArrayList<ContentTable.ContentItem> contentList = SectionContentModel.getInstance().getContentList();
        ContentTable.ContentItem item = contentList.get(position);

        // check the content access: FREE or PAID required
        if (Subscription.getStatus(this, item) == 2) {
            // User has valid subscription to access the content
            showContent(position);
        } else {
            // User does not have an active subscription, use the paymeter if available
            if (PaymeterModel.getInstance().canUsePaymeter()) {

                if (PaymeterModel.getInstance().canUseFreeContent()) {
                    if (PaymeterModel.getInstance().shallShowPaymeter()) {
                        new PayMeterDialogFragment().setEventListener(new PayMeterDialogFragment.OnPaymeterDialogEventListener() {
                            @Override
                            public void onPaymeterDismissed() {
                                // content can be visible now
                                showContent(position);
                            }

                            @Override
                            public void onLoginButtonClicked() {
                                showLoginPage(false);
                            }
                        }).showNow(getSupportFragmentManager(), PayMeterDialogFragment.TAG);
                    } else {
                        // free use
                        PaymeterModel.getInstance().incrementFreeContentUsedCount();
                        showContent(position);
                    }
                } else {
                    // used the free content use already
                    if (PaymeterModel.getInstance().shallShowPaymeter()) {
                        // Here dismissing the paymeter does nothing, so the content stays closed
                        // unless the user logs in.
                        new PayMeterDialogFragment().setEventListener(new PayMeterDialogFragment.OnPaymeterDialogEventListener() {
                            @Override
                            public void onPaymeterDismissed() {
                                // content should not be visible
                            }

                            @Override
                            public void onLoginButtonClicked() {
                                showLoginPage(false);
                            }
                        }).showNow(getSupportFragmentManager(), PayMeterDialogFragment.TAG);
                    }
                }

            } else {
                // paymeter cannot be used
                showLoginPage(false);
            }
        }
    }

    /**
     * Launches the story viewer for the row with request code 102; the result returns to
     * onActivityResult case 102.
     */
    private void showStory(int position) {
        SectionHandler.NewsSection section = SectionContentModel.getInstance().getSection();

        StoryViewActivity.launchActivityForResult(this, section, position, 102);
        overridePendingTransition(R.anim.slide_right_to_middle, R.anim.slide_middle_to_left);
    }

    /**
     * Picks the login route. In-app purchase goes to SubscriptionActivity unless ignoreIAP is set.
     * Otherwise the configured login type selects browser login for "piano", Auth0 for "auth0"
     * (only when online) or the login dialog. It returns true on every path.
     */
    private boolean showLoginPage(boolean ignoreIAP) {
        final boolean useIAP = IABConfig.useIAP(this);

        if (!ignoreIAP && useIAP) {
            Intent intent = new Intent(this, SubscriptionActivity.class);
            intent.putExtra("CallerActivity", SectionFrontActivity.class);
            startActivity(intent);
        } else {

            if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")) {
                leaveCalled = true;
                ((MFApp) getApplication()).doBrowserLogin(this, new DefaultBrowserLoginListener() );

            } else if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
                // With no network the Auth0 login is skipped.
                if (!NetworkHelper.isNetworkConnected(this, true)) {
                    return true;
                }
                leaveCalled = true;
                ((MFApp) getApplication()).doAuth0Login(this, new DefaultAuth0LoginListener(),UserPrefs.isAuth0LoggedIn());
            } else {
                new LoginDialogFragment().show(getSupportFragmentManager(), "LOGIN_DIALOG_FRAGMENT");
            }
        }

        return true;
    }

    /**
     * Called by SectionHandler whenever the current section changes or is reloaded. The new
     * section is written into SectionContentModel first, then the matching screen is built for its
     * type: live audio 3, video chat 16, lists 2 and 11, home page 18, MyHome 17.
     */
    @Override
    public void onSectionChanged(SectionHandler.NewsSection newSection, final boolean forceRefresh) {
        Utils.log("onSectionChanged()");

        showHeader();

        SectionHandler.NewsSection section = SectionContentModel.getInstance().getSection();
        // Repeat calls for the section already shown are ignored unless it has type 11, 18, 17 or
        // 2 and forceRefresh is true. Example: reselecting a type 2 section without force returns
        // here; reloadCurrentSection(true) passes and refreshes it.
        if (section != null && section.mSectionId == newSection.mSectionId &&
                ((section.mSectionType != 11
                        && section.mSectionType != 18
                        && section.mSectionType != 17
                        && section.mSectionType != 2)
                        || !forceRefresh)) {
            return;
        }

        Weather.setWeather(this, R.id.weatherLayout, false);

        AnalyticsManager.setSection(newSection.mLabel);
        WhizGoogleAnalytics.logScreenView(newSection.mLabel, newSection.mLabel, null,null);

        FirebaseCrashlytics.getInstance().setCustomKey("SECTION_NAME", newSection.mLabel);

        // The model holds the new section with an empty list from here on, so loadSectionContent
        // and the click handlers read the new section while content loads.
        SectionContentModel.getInstance().setData(newSection, null, 0);

        if (newSection.mSectionType == 3) {
            // A live audio section with no earlier section first loads the default section, so
            // there is a list behind the player.
            if (section == null) {
                SectionHandler.loadDefaultSection(true);
            }

            findViewById(R.id.timeline_settings_layout).setVisibility(View.GONE);
            findViewById(R.id.lastUpdated).setVisibility(View.GONE);

            MiniAudioPlayerFragment fragment = (MiniAudioPlayerFragment) getSupportFragmentManager().findFragmentById(R.id.common_audio_player_fragment_container);
            if (fragment == null) {
                createAudioPlayerUI();
            }

            // The live section is added to AudioLibrary and its URL handed to the media browser;
            // playback then depends on prepareMediaBrowser's rules.
            AudioLibrary.getInstance().addLiveAudioSection(newSection);
            prepareMediaBrowser(newSection.mUrl, false);
        } else if (newSection.mSectionType == 16) {
            findViewById(R.id.timeline_settings_layout).setVisibility(View.GONE);
            findViewById(R.id.lastUpdated).setVisibility(View.GONE);

            ((TextView)findViewById(R.id.sectionName)).setText(newSection.mLabel);

            // A fresh video chat fragment is created for each switch to a type 16 section and
            // replaces the container immediately.
            videoChatFragment = VideoChatFragment.newInstance(newSection);
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_middle_to_right)
                    .replace(R.id.sfListFragmentContainer, videoChatFragment)
                    .commitNow();
        } else if (newSection.mSectionType == 11
                    || newSection.mSectionType == 2) {
            showHomePageToolTip();

            // A forced refresh keeps the existing list fragment and only reloads its data. This
            // relies on sectionFrontFragment already holding the fragment from an earlier call.
            if (!forceRefresh) {
                sectionFrontFragment = new SectionFrontFragment();
                getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_middle_to_right)
                        .replace(R.id.sfListFragmentContainer, sectionFrontFragment)
                        .commitNow();
            }

            sectionFrontFragment.setLoading(true);

            // The timeline settings control is visible only for type 11 sections.
            findViewById(R.id.timeline_settings_layout).setVisibility((newSection.mSectionType == 11) ?
                    View.VISIBLE : View.GONE);

            ((TextView)findViewById(R.id.sectionName)).setText(newSection.mLabel);

            loadSectionContent(forceRefresh);
        } else if (newSection.mSectionType == 18) {
            showHomePage();
        } else if (newSection.mSectionType == 17) {
            showMyHomeFragment();
        }
    }

    /**
     * Replaces the container with the cached audio section fragment, then asks it to load its
     * list. The commit is synchronous so the fragment is attached before loadSectionContent is
     * called.
     */
    private void loadAudioSectionFrontFragment() {
        if(audioSectionFrontFragment == null ) {
            audioSectionFrontFragment = new AudioSectionFrontFragment();
        }
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_middle_to_right)
                .replace(R.id.sfListFragmentContainer, audioSectionFrontFragment)
                .commitNow();

        audioSectionFrontFragment.loadSectionContent();
    }

    /**
     * Loads the current section's content on a worker thread. Fresh data is fetched when forced or
     * stale and online; otherwise, or when the fetch returns nothing, stored content is used. The
     * result is put into SectionContentModel and then shown on the UI thread, as an audio fragment
     * or as a list refresh.
     */
    private void loadSectionContent(final boolean forceRefresh) {
        new Thread() {
            @Override
            public void run() {
                ArrayList<ContentTable.ContentItem> list = null;
                long timeStamp = 0;
                boolean isContenUpdated = false;

                SectionHandler.NewsSection section = SectionContentModel.getInstance().getSection();
                if (section == null) {
                    return;
                }

                if (section.mSectionType == 11)
                    timeStamp = UserPrefs.getTimelineLastUpdated();
                else {
                    timeStamp = new SectionTable().getLastUpdated(section.mSectionId);
                }

                // Example: forceRefresh false, a recent timestamp and a connection present means
                // no network call, and the list comes from cache. A successful fetch of at least
                // one item moves the timestamp to now.
                if ((forceRefresh || Utils.isUpdateNeeded(timeStamp)) && NetworkHelper.isNetworkConnected(SectionFrontActivity.this, false)) {
                    if (section != null && section.mSectionType == 11) {
                        list = TimeLineHelper.getTimelineContent(SectionFrontActivity.this, forceRefresh);
                    } else {
                        list = NetworkHelper.getSectionContents(SectionFrontActivity.this, section, false);
                    }

                    isContenUpdated = list != null && list.size() > 0;

                    if (isContenUpdated) {
                        timeStamp = new Date().getTime();
                    }
                }

                // An empty or null fetch falls back to stored content. The timestamp keeps the
                // stored value, so the section still counts as stale for the next check.
                if (section != null && (list == null || list.size() == 0)) {
                    if (section.mSectionType == 11) {
                        list = TimeLineHelper.getTimelineContentFromCache(SectionFrontActivity.this);
                    } else {
                        list = new ContentTable().getAllContentList(section.mSectionId, false);
                    }
                }

                // The section read at the start of the run is stored, not the current one; a
                // switch made during the fetch can be overwritten with this section's data.
                SectionContentModel.getInstance().setData(section, list, timeStamp);

                ArrayList<ContentTable.ContentItem> finalList = list;
                // View work happens on the UI thread. A first item of type 3 makes the screen an
                // audio section and hides the last-updated label.
                runOnUiThread(() -> {
                    ContentTable.ContentItem item = finalList != null && finalList.size() > 0 ? finalList.get(0) : null;
                    boolean displayingAudioSectionContent = item != null && item.getType() == 3;

                    if (!displayingAudioSectionContent) {
                        if(sectionFrontFragment != null)
                            sectionFrontFragment.updateSection();
                    } else {
                        findViewById(R.id.lastUpdated).setVisibility(View.GONE);
                        loadAudioSectionFrontFragment();
                    }
                });
            }
        }.start();
    }

    public void updateSectionTimestamp(Fragment f, final long timeStamp) {

    }

    private void updateSectionTimestamp( final long timeStamp) {
        TextView lastUpdatedTextView = (TextView) findViewById(R.id.lastUpdated);

        SectionHandler.NewsSection section = SectionContentModel.getInstance().getSection();
        ArrayList<ContentTable.ContentItem> contentList = SectionContentModel.getInstance().getContentList();
        if (section == null) {
            lastUpdatedTextView.setVisibility(View.GONE);
        } else {
            Date date = null;

            try {
                if (timeStamp == -1) {
                    if (contentList == null || contentList.size() == 0) {
                        lastUpdatedTextView.setVisibility(View.GONE);
                    } else {
                        if (section.mSectionType == 11) {
                            long lastUpdated = UserPrefs.getTimelineLastUpdated();

                            if (lastUpdated > 0) {
                                date = new Date(lastUpdated);
                            }
                        } else {
                            date = new Date(new SectionTable().getLastUpdated(section.mSectionId));
                        }
                    }
                } else {
                    date = new Date(timeStamp);
                }

                if (date != null) {
                    int sysFormatType = 0;

                    try {
                        sysFormatType = android.provider.Settings.System.getInt(
                                getContentResolver(), "time_12_24");
                    } catch (android.provider.Settings.SettingNotFoundException e) {
                        Log.w("MF",
                                "updateSectionTimestamp(): could not get system default time format");
                    }

                    String format = (sysFormatType == 24) ? "MM/dd/yy H:mm" : "MM/dd/yy h:mm a";
                    String lastUpdated = "Updated: " +
                            new SimpleDateFormat(format, Locale.getDefault())
                                .format(date);

                    lastUpdatedTextView.setVisibility(View.VISIBLE);
                    lastUpdatedTextView.setText(lastUpdated);
                } else {
                    lastUpdatedTextView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();

                lastUpdatedTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true only when the fragment tagged "SETTINGS_PAGE_FRAGMENT" exists and is visible;
     * onResume stores the result.
     */
    public boolean setIsSettingsFragmentOpen() {

        Fragment settingsFragment = getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT");
        boolean isFragmentOpen = false;
        if (settingsFragment != null && settingsFragment.isVisible()) {
            isFragmentOpen = true;
        }
        return isFragmentOpen;
    }

    /**
     * Shows a foreground ad at app start when MFApp's start flag is set and enough time has passed
     * since the last one. The interval comes from app_foreground_freq in the interstitial ads
     * JSON, falling back to AppConfig's limit when that field is empty or the JSON fails to parse.
     */
    public void showAppStartAd() {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            final String interstitialAds = AppConfig.getInterstitialAds();
            int freqMinutes;

            try {
                JSONObject adObject = new JSONObject(interstitialAds);
                String freq = adObject.optString("app_foreground_freq");
                freqMinutes = TextUtils.isEmpty(freq) ? AppConfig.getForegroundTimeLimit() : Integer.parseInt(freq);
            } catch (Exception e) {
                freqMinutes = AppConfig.getForegroundTimeLimit();
            }

            //Non Push User flow
            int pushSetting = UserPrefs.getWhizPushEnabled();

            boolean showAds = false;
            long appAdtime = UserPrefs.getAppStartAdTime();
            long currentTime =  System.currentTimeMillis();
            long difftime = currentTime - appAdtime;
            if(MFApp.getAppStartAdFlag()) {
                // Example: freqMinutes 30 gives a 1,800,000 ms gap, so an ad last shown 20 minutes
                // ago is skipped. A stored time of 0 means no ad has been recorded, and it shows
                // at once.
                if (appAdtime == 0 || difftime > (freqMinutes * 60 * 1000L)) {
                    showAds = true;
                }
            }

            // No ad while push is still unconfigured, since the push consent prompt is due. After
            // an ad, the time is saved and the start flag cleared so it appears once per start.
            if(showAds && (pushSetting != getResources().getInteger(R.integer.pushNotConfigured))) {
                ForegroundAd.getInstance(this).showForegroundAd(this,true);
                UserPrefs.setAppStartAdTime(System.currentTimeMillis());
                MFApp.setAppStartAdFlag(false);
            }
        }, 0);
    }

    /**
     * Pull-to-refresh reloads the current section, if any, and recreates and updates the alert
     * bars and, under the MyHome condition, the alert table.
     */
    @Override
    public void onRefresh() {
        if (SectionContentModel.getInstance().getSection() != null) {
            SectionHandler.reloadCurrentSection(true);
        }

        AlertBar.createAlerBars(this, R.id.breakingNewsLayout, R.id.liveTVLayout);
        AlertBar.update();
        if (MyHomeSectionModel.getInstance() == null || !MyHomeSectionModel.getInstance().isShowAlerts()) {
            AlertTable.getInstance(this, R.id.alertTableListLayout);
            AlertTable.update();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Hides the header and shrinks the submit button while the first visible row index grows, and
     * reverses both when it shrinks. Equal indexes change nothing. Nothing happens before a list
     * fragment exists.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (sectionFrontFragment == null) {
            return;
        }

        if (prevFirstVisibleItem < firstVisibleItem) {
            // Scrolling down
            if (header.getVisibility() != View.GONE) {
                hideHeader();
                expandFloatingSubmitButton(false);
            }
        } else if (firstVisibleItem < prevFirstVisibleItem) {
            // Scrolling up
            if (header.getVisibility() != View.VISIBLE) {
                showHeader();
                expandFloatingSubmitButton(true);
            }
        }

        prevFirstVisibleItem = firstVisibleItem;
    }

    /**
     * The slide-up animation starts before the header is set to GONE. The visibility check
     * prevents the animation from replaying while the header is already hidden.
     */
    public void hideHeader() {
        if (header.getVisibility() != View.GONE) {
            Animation animHeaderUp = AnimationUtils.loadAnimation(this, R.anim.slide_up_hide);
            header.startAnimation(animHeaderUp);
            header.setVisibility(View.GONE);
        }
    }

    public void showHeader() {
        showHeader(true);
    }

    /**
     * Does nothing if the header is already visible. The animation is optional, but the header is
     * made visible either way.
     */
    public void showHeader(boolean animate) {
        if (header.getVisibility() != View.VISIBLE) {
            if (animate) {
                Animation animHeaderDown = AnimationUtils.loadAnimation(this, R.anim.slide_down_show);
                header.startAnimation(animHeaderDown);
            }
            header.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any timeline settings change reloads the current section with force, whether or not
     * didSettingsChange is true.
     */
    @Override
    public void onTimelineSettingsChanged(boolean didSettingsChange) {
        if (SectionContentModel.getInstance().getSection() != null) {
            SectionHandler.reloadCurrentSection(true);
        }
    }

    /**
     * Flashes the home-page tooltip for two seconds and then fades it out. This happens only when
     * a home page or a type 17 section exists, and only on the first two calls.
     */
    private void showHomePageToolTip() {
        if (!SectionHandler.canShowHomePage()
                && SectionHandler.findSectionByType(17) == null
                ) {
            return;
        }

        // The counter goes up before the limit check. Example: the third call makes it 3 and
        // returns, and so does every later call.
        toolTipCount++;

        View toolTipLayout = findViewById(R.id.toolTip_container);

        if (toolTipCount > 2) {
            return;
        }
        runOnUiThread(() -> toolTipLayout.setVisibility(View.VISIBLE));
        toolTipLayout.postDelayed(() -> {
            toolTipLayout.setVisibility(View.GONE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out_tooltip);

            toolTipLayout.startAnimation(animation);
        }, 2000);
    }

    /**
     * Pushed fragments add a listener when they open and call removeOnBackPressedListener when
     * they close; removal always drops the most recent one.
     */
    public void addOnBackPressedListener(OnBackPressedListener listener) {
        onBackPressedListeners.add(listener);
    }

    public void removeOnBackPressedListener() {
        if (!onBackPressedListeners.isEmpty()) {
            onBackPressedListeners.pop();
        }
    }

    /**
     * Once a flexible update has finished downloading, a snackbar asks the user to restart and
     * complete the install.
     */
    @Override
    public void onStateUpdate(@NonNull InstallState state) {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            // After the update is downloaded, show a notification
            // and request user confirmation to restart the app.
            AppUpdateHelper updateHelper = new AppUpdateHelper();
            updateHelper.popupSnackbarForCompleteUpdate(this, findViewById(R.id.section_front_container));
        }
    }

    /**
     * Reverses showSettingsFragment's hiding of the header and floating button.
     */
    @Override
    public void onSettingsMenuClosed() {
        header.setVisibility(View.VISIBLE);
        showFloatingSubmitButton();
    }

    /**
     * When the current list holds audio items, its adapter is redrawn so download states are shown
     * again after the downloads page closes.
     */
    @Override
    public void onDownloadFragmentClosed() {
        ArrayList<ContentTable.ContentItem> contentList = SectionContentModel.getInstance().getContentList();
        if(contentList != null && contentList.size() > 0 && contentList.get(0).getType() == 3) {
            if (audioSectionFrontFragment != null) {
                try {
                    audioSectionFrontFragment.getRecyclerView().getAdapter().notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Pushes the privacy settings page over the list with a back-stack entry and hides the header.
     * The page's closed listener shows the header again.
     */
    public void showDNSFragment(){
        PrivacySettingsFragment privacySettingsFragment = new PrivacySettingsFragment();
        privacySettingsFragment.setDnsClosedListener(() -> {
            header.setVisibility(View.VISIBLE);
        });
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.addToBackStack("PRIVACY_SETTINGS_FRAGMENT");
        ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_middle_to_right, 0, R.anim.slide_middle_to_left);
        ft.add(R.id.sfListFragmentContainer, privacySettingsFragment, "PRIVACY_SETTINGS_FRAGMENT");
        ft.commit();
        header.setVisibility(View.GONE);
    }

    /**
     * Public entry for playing a station or stored audio item. Playback, the library update and
     * the "AudioPlayed" event happen only after subscription validation reports true. A false
     * result shows a toast on the UI thread.
     */
    public void sendPlaybackRequest(Object audioObject, boolean noPreroll) {
        Log.d("TEST", "SectionFrontActivity::sendPlaybackRequest()");
        SectionHandler.NewsSection section = StationsModel.getInstance().getSection();
        SubscriptionManager.getInstance().validateSubscription(this, section)
                .addObserver((o, arg) -> {
            Log.d("TEST", "SectionFrontActivity::sendPlaybackRequest().validateSubscription()-" + arg);
            if ((boolean) arg){
                FBAnalytics.EventBuilder builder = new FBAnalytics.EventBuilder();
                builder.setEventName("AudioPlayed");

                // A station replaces the whole AudioLibrary. A content item is added to what the
                // library already holds. Any other object type logs an event with no content
                // fields and plays nothing.
                if (audioObject instanceof Station) {
                    Station station = (Station) audioObject;
                    builder
                            .add(FBAnalytics.Param.CONTENT_URL, station.getStreamUrlAndroid())
                            .add(FBAnalytics.Param.SECTION_NAME, station.getHandleId())
                            .add(FBAnalytics.Param.VIDEO_TITLE, station.getDisplayName())
                            .add("method", "SectionFront");

                    updateAudioLibrary(station, noPreroll);
                    sendPlaybackRequest(station.getStreamUrlAndroid(), noPreroll);
                } else if (audioObject instanceof ContentTable.ContentItem) {
                    ContentTable.ContentItem item = (ContentTable.ContentItem) audioObject;
                    SectionHandler.NewsSection sectionItem = SectionHandler.getSection(item.getSectionID());

                    builder
                            .add(FBAnalytics.Param.CONTENT_URL, item.getUri())
                            .add(FBAnalytics.Param.SECTION_NAME, sectionItem.mLabel)
                            .add(FBAnalytics.Param.VIDEO_TITLE, item.getTitle())
                            .add("method", "SectionFront");

                    updateAudioLibrary(item);
                    sendPlaybackRequest(item.getUri(), noPreroll);
                }
                FBAnalytics.logEvent(builder.build());
            } else {
                runOnUiThread(() -> Toast
                        .makeText(this, "Login failed!", Toast.LENGTH_LONG)
                        .show());
            }
        });
    }

    /**
     * Plays audioUrl on the mini player, toggling play and pause when it is already the
     * now-playing URL. If the player had to be created, the same call is retried after 800 ms; by
     * then inflation is done, createAudioPlayerUI returns false and the request is carried out.
     */
    private void sendPlaybackRequest(String audioUrl, boolean noPreroll) {
        if (createAudioPlayerUI()) {
            sfListFragmentContainer.postDelayed(() -> {
                sendPlaybackRequest(audioUrl, noPreroll);
            }, 800);
        } else {
            MiniAudioPlayerFragment fragment = (MiniAudioPlayerFragment)
                    getSupportFragmentManager().findFragmentById(R.id.common_audio_player_fragment_container);
            if (audioUrl.equals(AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl())) {
                fragment.togglePlayPause();
            } else {
                fragment.playAudio(audioUrl, noPreroll);
            }
        }
    }

    /**
     * Adds the item under its own section, then re-queues the library on the media controller.
     */
    private void updateAudioLibrary(ContentTable.ContentItem audioItem) {
        SectionHandler.NewsSection section = SectionHandler.getSection(audioItem.getSectionID());

        AudioLibrary.getInstance().addAudioItem(section, audioItem);
        addAudioLibraryItemsToPlayQueue();
    }

    /**
     * Resets the library to this single station before re-queueing.
     */
    private void updateAudioLibrary(Station station, boolean noPreroll) {
        AudioLibrary.getInstance().clear();
        AudioLibrary.getInstance().addAudioItem(station, noPreroll);
        addAudioLibraryItemsToPlayQueue();
    }

    /**
     * Without a connected controller, the browser is started instead; its onChildrenLoaded queues
     * the library once connected.
     */
    public void addAudioLibraryItemsToPlayQueue() {
        if (mMediaBrowserHelper == null || mMediaController == null) {
            prepareMediaBrowser(null, false);
            return;
        }

        try {
            // An exception from this queue call is logged and the library items are still added
            // below.
            mMediaController.removeQueueItem(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        List<MediaBrowserCompat.MediaItem> mediaItems = AudioLibrary.getInstance().getMediaItems();
        for (MediaBrowserCompat.MediaItem item : mediaItems) {
            mMediaController.addQueueItem(item.getDescription());
        }
    }

    /**
     * Shows the header when content moves up by more than 10 pixels and hides it past 10 pixels
     * the other way. Example: oldScrollY 100 and scrollY 85 give a delta of 15, so the header
     * appears. A change of 10 pixels or less does nothing.
     */
    @Override
    public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        int delta = oldScrollY - scrollY;
        if (delta > 10) {
            // Scrolling up
            showHeader();
        } else if (delta < -10) {
            // Scrolling down
            hideHeader();
        }
    }

    /**
     * Fragments call this once their content is shown; audio auto-start is tried only if the mini
     * player has not been inflated yet.
     */
    @Override
    public void onSectionContentDisplayed(boolean isContentEmpty) {
        if (findViewById(R.id.miniAudioPlayer) == null) {
            autoStartLiveRadioPlayer();
        }
    }

    /**
     * Returns whether fine location is already granted; if not, it prompts. Request code 112 is
     * used only when background location should follow, so the result handler chains the
     * background check. Otherwise code 0 sends the result to the BARON SDK.
     */
    public boolean checkFineLocationPermissions(boolean requestBgLocation) {
        boolean hasPermission = true;
        if (ActivityCompat.checkSelfPermission(MFApp.getContext(),
                ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            hasPermission = false;
            int permSearchReqCode = 0;
            if (requestBgLocation) {
                permSearchReqCode = 112;
            }
            showLocationPermissionDialog(new String[]{ACCESS_FINE_LOCATION},
                    permSearchReqCode, true);
        }
        return hasPermission;
    }

    /**
     * Returns whether background location is granted and, if not, prompts under request code 112.
     * Passing false requests the permission without the explanation dialog.
     */
    public boolean checkBGLocationPermissionsV29(boolean showLocationPermissionInfoDialog) {
        boolean hasPermission = true;
        if (ActivityCompat.checkSelfPermission(MFApp.getContext(),
                ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            hasPermission = false;
            showLocationPermissionDialog(new String[]{ACCESS_BACKGROUND_LOCATION},
                    112, showLocationPermissionInfoDialog);
        }
        return hasPermission;
    }

    /**
     * Either requests permissions directly or first shows the explanation dialog. With showDialog
     * false, the system request goes out directly on every Android version.
     */
    private void showLocationPermissionDialog(@NonNull String[] permissions, int requestCode, boolean showDialog) {
        boolean canRequestPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!showDialog) {
                ActivityCompat.requestPermissions(this, permissions,
                        requestCode);

                return;
            }

            // After the explanation dialog has been shown once, the system request is only made
            // while the platform still allows a rationale. Otherwise the positive button opens
            // this app's system settings page.
            if (UserPrefs.isLocationPermissionDialogShown()) {
                canRequestPermission = shouldShowRequestPermissionRationale(permissions[0]);
            }
        } else if (!showDialog) {
            ActivityCompat.requestPermissions(this, permissions,
                    requestCode);

            return;
        }

        boolean finalCanRequestPermission = canRequestPermission;
        LocationPermissionDialogFragment loginDialogFragment = new LocationPermissionDialogFragment();
        loginDialogFragment.setLocationPermissionDialogEventListener(new LocationPermissionDialogFragment.LocationPermissionEventListener() {
            @Override
            public void onPositiveButtonClicked() {
                UserPrefs.setLocationPermissionDialogShown();
                if (finalCanRequestPermission) {
                    ActivityCompat.requestPermissions(SectionFrontActivity.this, permissions, requestCode);
                } else {
                    // The permission can no longer be requested, open the app settings instead
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            }

            @Override
            public void onNegativeButtonClicked() {
                UserPrefs.setLocationPermissionDialogShown();
                // Declining location goes on to the app update check.
                mAppUpdater.checkForUpdate(SectionFrontActivity.this);
            }
        });
        loginDialogFragment.setCancelable(false);
        loginDialogFragment.show(getSupportFragmentManager(), loginDialogFragment.getClass().getName());
    }

    /**
     * Adds a floating button that opens the type 5 section, in the app colour with black or white
     * text for contrast. Nothing is added unless remote config enables it and such a section
     * exists.
     */
    private void createFloatingSubmitButton() {
        if (!RemoteConfig.useCustomISay())
            return;

        SectionHandler.NewsSection isaySection = SectionHandler.findSectionByType(5);
        if (isaySection == null)
            return;

        int appColorScheme = AppConfig.getAppColorScheme();
        boolean isAppColorDark = UIUtils.isColorDark(appColorScheme);

        RelativeLayout section_front_container = (RelativeLayout) findViewById(R.id.section_front_container);
        // Inflated with attachToRoot false so the RelativeLayout supplies the layout params, then
        // added to the container explicitly below.
        ExtendedFloatingActionButton fab = (ExtendedFloatingActionButton) LayoutInflater.from(this).
                inflate(R.layout.floating_submit_button, section_front_container, false);

        fab.setBackgroundTintList(ColorStateList.valueOf(appColorScheme));

        // Ripple color: app color with its lightness shifted
        float[] colorHSV = new float[3];
        // colorToHSL fills colorHSV with hue, saturation and lightness. Lightness below 0.5 gains
        // 0.3, above 0.5 loses 0.3, and exactly 0.5 gains 0.3. Example: 0.2 becomes 0.5 and 0.8
        // becomes 0.5, so the ripple stands out from the button.
        ColorUtils.colorToHSL(appColorScheme, colorHSV);

        if (colorHSV[2] < 0.5) {
            colorHSV[2] += 0.3;
        } else if (colorHSV[2] > 0.5) {
            colorHSV[2] -= 0.3;
        } else {
            colorHSV[2] += 0.3;
        }

        fab.setRippleColor(ColorStateList.valueOf(ColorUtils.HSLToColor(colorHSV)));
        fab.setText(isaySection.mLabel);
        fab.setTextColor(isAppColorDark ? Color.WHITE : Color.BLACK);
        fab.setIconTint(ColorStateList.valueOf(isAppColorDark ? Color.WHITE : Color.BLACK));

        fab.setOnClickListener(v -> SectionSelectorFragment.loadSection(isaySection, this));
        section_front_container.addView(fab);
    }

    /**
     * Finds the button by R.id.btnSubmit; when createFloatingSubmitButton added no button, this
     * and the show and expand helpers do nothing.
     */
    private void hideFloatingSubmitButton() {
        RelativeLayout section_front_container = (RelativeLayout) findViewById(R.id.section_front_container);
        ExtendedFloatingActionButton fab = (ExtendedFloatingActionButton) section_front_container.findViewById(R.id.btnSubmit);

        if (fab != null) {
            fab.hide();
        }
    }

    private void showFloatingSubmitButton() {
        RelativeLayout section_front_container = (RelativeLayout) findViewById(R.id.section_front_container);
        ExtendedFloatingActionButton fab = (ExtendedFloatingActionButton) section_front_container.findViewById(R.id.btnSubmit);

        if (fab != null) {
            fab.show();
        }
    }

    /**
     * Extends or shrinks the button only when its state differs, so repeated scroll events do not
     * restart the animation.
     */
    private void expandFloatingSubmitButton(boolean expand) {
        RelativeLayout section_front_container = (RelativeLayout) findViewById(R.id.section_front_container);
        ExtendedFloatingActionButton fab = (ExtendedFloatingActionButton) section_front_container.findViewById(R.id.btnSubmit);

        if (fab != null) {
            if (expand) {
                if (!fab.isExtended())
                    fab.extend();
            } else {
                if (fab.isExtended())
                    fab.shrink();
            }
        }
    }

    /**
     * Skipped when offline. Only an Auth0 user is checked, and a failed check clears every stored
     * Auth0 field, the expiry date and product code, and all stored products, so the app behaves
     * as logged out.
     */
    private void validateAuth0User() {
        if (!NetworkHelper.isNetworkConnected(this, true)) {
            return;
        }

        if (UserPrefs.isAuth0LoggedIn()) {
            ((MFApp) getApplicationContext()).validateAuth0Credentials(SectionFrontActivity.this, new Auth0LoginListener() {
                @Override
                public void onLoginFailure() {
                    UserPrefs.setAuth0LoggedInStatus(false);
                    UserPrefs.setAuth0AccessToken("");
                    UserPrefs.setAuth0UserEmailID("");
                    UserPrefs.setAuth0UserName("");
                    UserPrefs.setAuth0UserID("");
                    UserPrefs.setExpiryDate("");
                    UserPrefs.setProductCode("");

                    ProductsTable mProductsTable = new ProductsTable();
                    mProductsTable.deleteAll();
                }
            }, false);
        }
    }

}

/*
 * Decides where the app goes at launch and shows a splash screen while it works that out. onCreate
 * starts a DoWork task with the launching intent. Its background step reads push, deep-link and
 * audio-notification extras into the activity's fields, and its main-thread step logs launch
 * analytics and picks a route: a single story, an audio notification, a network fetch through
 * downloadAppConfig, cached data, or a retry prompt. downloadAppConfig either opens a publication
 * picker, whose result returns to onActivityResult as request 104, or loads sections and calls
 * finishSplash. finishSplash and launchStoryViewForPush then run on plain threads: they wait 500
 * ms, may start the billing check, launch the target screen and finish this activity, reading the
 * fields that DoWork filled in.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.database.ContentTable.ContentItem;
import com.calvabex.database.SectionTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.iap.IABConfig;
import com.calvabex.iap.IabHelper;
import com.calvabex.iap.IabResult;
import com.calvabex.iap.Inventory;
import com.calvabex.iap.Purchase;
import com.calvabex.mflib_common.R;
import com.calvabex.model.Paper;
import com.calvabex.network.NetworkHelper;
import com.calvabex.network.PubListDownloader;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.PlayServices;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.ArrayList;

public class SplashScreenActivity	extends MFFragmentActivity
{
    /**
     * Billing helper created by initIAB and set back to null once the inventory listener finishes
     * or fails, so any callback that finds it null stops.
     */
    private IabHelper mHelper;
    /**
     * Set by DoWork from the "AudioPlayer" extra; when true, finishSplash opens the section front
     * in audio-player mode and skips push URL parsing.
     */
    private boolean isFromAudioPlayerNotification = false;
    /**
     * Target story URL, written by DoWork and getStoryUrlFromIntent and read later by
     * finishSplash, checkForDeepLinking, launchStoryViewForPush and the launch analytics.
     */
    private String mStoryUrlFromPush = null;
    private String pushStoryTitle = null;
    /**
     * Section id from the launching intent; 0 means no section was given, and only values above 0
     * count as a deep-link target.
     */
    private int mSectionIdFromPush = 0;
    /**
     * Selects the branch in checkForDeepLinking: 4 opens a section, 7 plays a video and 2 looks up
     * an article; any other value opens nothing there.
     */
    private int pushType;
    /**
     * Computed only when in-app purchase is enabled; onResume reads it to show the error toast and
     * close.
     */
    private boolean playServicesMissing = false;
    /**
     * Shared by both animation helpers, so only the first of them whose layout listener fires ever
     * starts an animation.
     */
    private boolean isAnimationStarted = false;

    /**
     * Resolves the story URL and push title from the intent. A non-null whizStoryUrl is the
     * deep-link URI passed in by DoWork and forces pushType 2; otherwise the "WhizStoryUrl" extra
     * is used and then "StoryURL". For example, an intent with only StoryURL set and SectionId 0
     * reaches the else branch, and the URL is expanded through Utils.getExpandedBitlyURL.
     */
    private void getStoryUrlFromIntent(Intent intent, String whizStoryUrl)
    {
        // Cleared first so a value left by an earlier DoWork run, such as one started from the
        // retry button, cannot carry over.
        mStoryUrlFromPush = null;
        pushType = intent.getIntExtra("PushType", 0);
        mSectionIdFromPush = intent.getIntExtra("SectionId", 0);

        // For audio-notification launches neither the extra lookup nor the pushType override
        // happens.
        if(isFromAudioPlayerNotification == false) {
            if (whizStoryUrl == null)
                whizStoryUrl = intent.getStringExtra("WhizStoryUrl");
            else
                pushType = 2;   // DeepLink
        }

        // A positive section id alone is enough to take this branch, in which case the stored URL
        // may be null or empty.
        if (TextUtils.isEmpty(whizStoryUrl) == false || mSectionIdFromPush > 0) {
            mStoryUrlFromPush = whizStoryUrl;

            pushStoryTitle = intent.getStringExtra("PushTitle");

        } else {
            // Runs on DoWork's worker thread, because getStoryUrlFromIntent is only called from
            // doInBackground.
            String storyUrl = intent.getStringExtra("StoryURL");

            if (TextUtils.isEmpty(storyUrl) == false) {
                String bitlyArticleUrl = Utils.getExpandedBitlyURL(this, storyUrl);
                mStoryUrlFromPush = bitlyArticleUrl;

                // If expansion yields nothing, the raw StoryURL value is kept, so a non-empty
                // StoryURL always gives a non-empty target.
                if (TextUtils.isEmpty(mStoryUrlFromPush))
                    mStoryUrlFromPush = storyUrl;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("SplashScreenActivity", "onCreate");
        super.onCreate(savedInstanceState);

        // The layout is set before the animation and paper-name helpers run, because both look up
        // views from it.
        setPortraitOnlyOnPhone();
        setContentView(R.layout.splash);
        startSplashImageAnimation();
        UIUtils.setAppColor((ProgressBar)findViewById(android.R.id.progress));

        setPaperName();
        RemoteConfig.init();
        // The Play Services check runs only for apps that use in-app purchase; the toast itself is
        // shown from onResume.
        if (IABConfig.useIAP(this)) {
            playServicesMissing = !PlayServices.available(this);
            Log.e("SplashScreenActivity", "Play Services Missing");
        }

        UserPrefs.setLastOpenSectionId(0);

        Intent intent = getIntent();
        // Routing goes on asynchronously: DoWork parses the intent off the main thread, then
        // onPostExecute chooses the next screen.
        new DoWork().execute(intent);

        saveFCMPushToken();
        AnalyticsManager.initAnalytics(this);
        // Reports 1 when any of the three login or authorisation flags is set, and 0 otherwise.
        AnalyticsManager.setUserSubscriberStatus(UserPrefs.isLoggedIn() || UserPrefs.getAuthorisation() || UserPrefs.isAuth0LoggedIn() ? 1 : 0);

        // The launch counter goes up on every onCreate, but the day timestamp is written only
        // while it is still 0, so it keeps the first launch time.
        UserPrefs.setAppStartCount(UserPrefs.getAppStartCount() + 1);
        if (UserPrefs.getDaysTimeStamp() == 0) {
            UserPrefs.setDaysTimeStamp(System.currentTimeMillis());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Attaches a layout listener to the root content view and, on the first layout pass, starts
     * the splash image animation. It lasts 2000 ms, repeats without end and plays back and forth.
     * The listener stays attached and fires on every later layout, which is why the
     * isAnimationStarted guard is needed.
     */
    private void startSplashImageAnimation() {

        if (RemoteConfig.showAnimatedSplash()) {
            ImageView oView = findViewById(R.id.pub_image);
            findViewById(android.R.id.content).addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                if (isAnimationStarted == false) {
                    Log.d("SplashScreenActivity", left + ", " + top + ", , " + right + ", " + bottom);
                    Animation myAnim = AnimationUtils.loadAnimation(this, R.anim.splash_animation);
                    myAnim.setDuration(2000);
                    myAnim.setRepeatCount(Animation.INFINITE);
                    myAnim.setRepeatMode(Animation.REVERSE);
                    myAnim.setFillEnabled(false);
                    myAnim.setInterpolator(new LinearInterpolator());
                    oView.startAnimation(myAnim);
                    isAnimationStarted = true;
                }
            });
        }
    }

    /**
     * Shows the app icon and slides it horizontally back and forth every 600 ms once layout
     * happens. Because it shares isAnimationStarted with the splash image animation, it does
     * nothing if that animation has already started.
     */
    private void startAppIconAnimation() {

        if (RemoteConfig.showAnimatedSplash()) {
            ImageView oView = findViewById(R.id.appIcon);
            oView.setVisibility(View.VISIBLE);

            findViewById(android.R.id.content).addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                if (isAnimationStarted == false) {
                    Log.d("SplashScreenActivity", left + ", " + top + ", , " + right + ", " + bottom);
                    // The slide distance is the content view's right edge, so a right value of
                    // 1080 moves the icon 1080 px and back.
                    Animation translateAnimation = new TranslateAnimation(0, right, 0, 0);
                    translateAnimation.setDuration(600);
                    translateAnimation.setRepeatCount(Animation.INFINITE);
                    translateAnimation.setRepeatMode(Animation.REVERSE);
                    translateAnimation.setFillEnabled(false);
                    translateAnimation.setInterpolator(new LinearInterpolator());
                    oView.startAnimation(translateAnimation);
                    isAnimationStarted = true;
                }
            });
        }
    }

    /**
     * Shows the paper name only for configurations whose remote "GroupId" is above 0. The view is
     * null-checked because the layout may not contain it. It is called again after a publication
     * is picked so the new name appears.
     */
    private void setPaperName() {
        if (RemoteConfig.getLong("GroupId") > 0) {
            TextView oTvPaperName = findViewById(R.id.tvPaperName);
            if (oTvPaperName != null) {
                String sPaperName = AppConfig.getPaperName();
                if (TextUtils.isEmpty(sPaperName) == false) {
                    oTvPaperName.setVisibility(View.VISIBLE);
                    oTvPaperName.setText(sPaperName);
                }
            }
        }
    }

    /**
     * Both requests are asynchronous and nothing waits for them. The FCM token is saved in
     * UserPrefs and reused as the Crashlytics user id, while the installation id is only logged.
     */
    private void saveFCMPushToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> {
                    Log.d("MF", "FirebaseMessaging.getInstance().getToken() - " + token);
                    UserPrefs.setPushToken(token);
                    FirebaseCrashlytics.getInstance().setUserId(token);
                });

        FirebaseInstallations.getInstance().getId()
                        .addOnSuccessListener(s -> Log.d("MF", "FirebaseInstallations.getInstance().getId() - " + s)
        );
    }

    @Override
    protected void onResume()  {
        Log.i("SplashScreenActivity", "onResume");
        super.onResume();

        try {
            // When Play Services are missing, the toast helper also schedules finish(), so the
            // splash closes by itself.
            if(playServicesMissing)
                displayPlayServicesToast();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException();
        }
    }

    /**
     * Shows the error centred on screen, then a background thread waits 3.5 s and finishes the
     * activity; the finally block makes it finish even if the sleep is interrupted.
     */
    private void displayPlayServicesToast() {
        Toast toast = Toast.makeText(getApplicationContext(), "Google Play Services Error: " + PlayServices.errorString(this), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        new Thread() {
            public void run() {
                try {
                    sleep(3500);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    finish();
                }
            }
        }.start();
    }

    /**
     * Routes to the next screen on a background thread after a 500 ms pause. Nothing is launched
     * unless isCachedAvailable is true, but finish() is still called in every case, including
     * after an exception, so a launch without data simply closes the splash.
     */
    private void finishSplash(final boolean isCachedAvailable) {
        new Thread() {
            public void run() {
                try {
                    sleep(500);

                    if(isCachedAvailable) {
                        // Billing setup is started before navigation; its callbacks run
                        // asynchronously and update subscription preferences later.
                        if(IABConfig.useIAP(SplashScreenActivity.this)) {
                            initIAB();
                        }

                        if(isFromAudioPlayerNotification) {
                            Intent intent = new Intent(SplashScreenActivity.this, SectionFrontActivity.class);
                            intent.putExtra("SectionId", mSectionIdFromPush);
                            intent.putExtra("AudioPlayer", true);
                            // NEW_TASK and CLEAR_TOP are set on each launched screen because this
                            // activity finishes right after starting it.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                        else if (TextUtils.isEmpty(mStoryUrlFromPush) == false || mSectionIdFromPush > 0) {
                            // checkForDeepLinking runs on this background thread, so its database
                            // and network lookups happen off the main thread.
                            checkForDeepLinking(mStoryUrlFromPush, mSectionIdFromPush);
                        }
                        else {
                            UIUtils.launchSectionFront(SplashScreenActivity.this);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                finish();
            }
        }.start();
    }

    /**
     * Opens the screen the push or deep link points at, chosen by pushType. For type 2 it tries
     * three sources in order: the local content table, then freshly downloaded section contents,
     * and finally the in-app web view.
     */
    private void checkForDeepLinking(String storyUrl, int sectionId) {
        if(pushType == 4) {
            Intent intent = new Intent(this, SectionFrontActivity.class);
            intent.putExtra("SectionId", sectionId);
            intent.putExtra("PushNotification", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        else if(pushType == 7) {
            VideoPlayerActivity.startActivity(this, 3, pushStoryTitle, storyUrl, null);
        }
        else if(pushType == 2) {
            // A deep link with no section falls back to the first list section; if there is none,
            // sectionId stays 0.
            if(sectionId == 0) {
                SectionHandler.NewsSection sectionItem = SectionHandler.getFirstListSection();
                if (sectionItem != null)
                    sectionId = sectionItem.mSectionId;
            }

            SectionHandler.NewsSection section = SectionHandler.getSection(sectionId);
            boolean isOpened = false;

            ContentTable cTable = new ContentTable();
            // A story found in the local table overrides the section with the one the stored item
            // belongs to.
            ContentItem item = cTable.findStoryContentByUrl(storyUrl);
            if(item != null) {
                sectionId = (int)item.getSectionID();
                section = SectionHandler.getSection(sectionId);

                ArrayList<ContentItem> contentList = new ContentTable().getAllContentList(sectionId, false);
                // Finds the story's position in its section list so the story view can page
                // through the neighbours. For example, a match at position 3 in a 10-item list
                // opens index 3; with no match, a one-item list holding just the found story is
                // used.
                int index = -1;
                for(int i = 0 ; i < contentList.size() ; i++) {
                    ContentItem contentItem = contentList.get(i);
                    if(storyUrl.equals(contentItem.getUri())) {
                        index = i;
                        break;
                    }
                }

                if(index >= 0)
                    StoryViewActivity.launchActivityForPushNotification(this, section, contentList, index);
                else {
                    ArrayList<ContentItem> list = new ArrayList<>(1);
                    list.add(item);
                    StoryViewActivity.launchActivityForPushNotification(this, section, list, 0);
                }

                isOpened = true;
            }

            if(isOpened == false) {
                // Not found locally, so the section's contents are fetched; a matching item of
                // type 5 goes to the video player instead of the story view.
                ArrayList<ContentItem> arrList = NetworkHelper.getSectionContents(this, section, false);

                if(arrList != null) {
                    for (int i=0; i < arrList.size(); i++) {
                        ContentItem contentItem = arrList.get(i);
                        if(contentItem.getUri().equals(storyUrl)) {
                            if(contentItem.getType() == 5) {
                                VideoPlayerActivity.startActivity(this, 3, pushStoryTitle, storyUrl, null);
                            } else {
                                StoryViewActivity.launchActivityForPushNotification(this, section, arrList, i);
                            }

                            isOpened = true;
                            break;
                        }
                    }
                }
            }

            // Reached when neither source matched, so the URL is logged as a page view and opened
            // in the in-app web view with "Push Notification" as the source.
            if(isOpened == false) {
                Log.d("", "checkForDeepLinking() - Article not found. Opening in webkit");
                AnalyticsManager.logPageView(this, pushStoryTitle, storyUrl, "Push Notification", "");
                Utils.launchUrlInWebkit(this, storyUrl, pushStoryTitle, "Push Notification", true);
            }
        }
    }

    /**
     * Loads configuration on a named background thread. With no current publication (id 0), it
     * needs a network connection: it downloads the publication list and opens the picker, and if
     * offline it returns, leaving the splash as it is. Otherwise it loads sections, settles the
     * CCPA location flag and hands the cache state to finishSplash.
     */
    private void downloadAppConfig() {
        new Thread("downloadAppConfig") {
            public void run() {
                try {
                    ArrayList<SectionTable.Section> arrSections = null;
                    int pubId = Utils.getCurrentPubId();
                    if(pubId == 0) {
                        if(NetworkHelper.isNetworkConnected(SplashScreenActivity.this, true) == false) {
                            return;
                        }

                        ArrayList<Paper> arrPubs = PubListDownloader.downloadPubList(SplashScreenActivity.this);
                        Intent intent = new Intent(SplashScreenActivity.this, PaperSelectorActivity.class);
                        intent.putParcelableArrayListExtra("publications", arrPubs);
                        // Request code 104 is the one onActivityResult waits for to resume loading
                        // after the user picks a publication.
                        startActivityForResult(intent, 104);
                    } else {
                        boolean cacheAvailable = false;
                        arrSections = NetworkHelper.getSections(SplashScreenActivity.this, true);

                        // Device location detection runs only when CCPA is enabled, not yet
                        // accepted and a detector URL is configured; in every other case the
                        // device is marked as not in California.
                        if (AppConfig.isCCPAEnabled() && !UserPrefs.isCCPAAccpeted() && !TextUtils.isEmpty(AppConfig.getCcpaDetectorUrl())) {
                            NetworkHelper.detectCcpaDeviceLocation(SplashScreenActivity.this);
                        } else {
                            UserPrefs.setIsCCPADeviceInCA(false);
                        }

                        // A non-empty section list initialises the section handler, the first
                        // section's content and the home page sections; an empty or null list
                        // falls back to the stored cache flag.
                        if (arrSections != null && arrSections.size() > 0) {
                            cacheAvailable = true;
                            SectionHandler.initSections(SplashScreenActivity.this, arrSections);
                            SectionHandler.downloadFirstSectionContentIfNotTimeline(SplashScreenActivity.this);
                            SectionHandler.initHomePageSections(SplashScreenActivity.this, arrSections);
                        }
                        else
                            cacheAvailable = UserPrefs.isCacheAvilable();

                        finishSplash(cacheAvailable);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode == 104) {
            if (resultCode == Activity.RESULT_OK) {
                int pubId = UserPrefs.getCurrentPubId();

                if(pubId != -1) {
                    setPaperName();
                    UserPrefs.setCurrentPubId(pubId);
                    downloadAppConfig();
                }
                else
                    finish();
            }
            else
                finish();
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Receives the purchase inventory and updates the stored subscription state. An active monthly
     * or annual purchase keeps the linked Google account only when it matches the device's primary
     * account, and sets restore-subscription unless free content is already subscribed. No active
     * purchase clears the linked account, the free-content flag and the restore flag. The helper
     * is disposed at the end of every path that gets past the null check.
     */
    private final IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Utils.log("Query inventory finished.");

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                showToast("Failed to query inventory: " + result);
                mHelper.dispose();
                mHelper = null;
                return;
            }

            Utils.log("Query inventory was successful.");

            IABConfig iabConfig = new IABConfig(SplashScreenActivity.this);
            String purchase1M = iabConfig.getProductId1M();
            String purchase1Y = iabConfig.getProductId1Y();

            boolean isMonthlyOrAnnualSubscription = false;
            Purchase monthlySubscriptionPurchase = inventory.getPurchase(purchase1M);
            Purchase annualSubscriptionPurchase = inventory.getPurchase(purchase1Y);

            // The monthly product is checked first and the annual one only if the monthly one does
            // not qualify; a purchase qualifies only with purchase state 0, and either one sets
            // the same flag.
            if (monthlySubscriptionPurchase != null && monthlySubscriptionPurchase.getPurchaseState() == 0 &&
                    verifyDeveloperPayload(monthlySubscriptionPurchase)) {
                isMonthlyOrAnnualSubscription = true;
            } else if (annualSubscriptionPurchase != null && annualSubscriptionPurchase.getPurchaseState() == 0 &&
                    verifyDeveloperPayload(annualSubscriptionPurchase)) {
                isMonthlyOrAnnualSubscription = true;
            }

            Utils.log("User " + (isMonthlyOrAnnualSubscription ? "HAS" : "DOES NOT HAVE") + " monthly/annual subscription.");

            if(isMonthlyOrAnnualSubscription) {     // 1Month/1Year subscription active
                String sLinkedGoogleAccount = UserPrefs.getLinkedGoogleAccount();
                if (TextUtils.isEmpty(sLinkedGoogleAccount)) {      // Not linked yet
                    UserPrefs.setLinkedGoogleAccount(null);
                } else {
                    String sGoogleAccount = Utils.getPrimaryGoogleAccount(SplashScreenActivity.this);
                    if (TextUtils.isEmpty(sGoogleAccount) == false && sGoogleAccount.equals(sLinkedGoogleAccount)) {
                        //  Already linked!
                    } else {
                        UserPrefs.setLinkedGoogleAccount(null);
                    }
                }

                if(UserPrefs.isSubscribedToFreeContent()) {     // Free content subscribed
                    UserPrefs.setRestoreSubscription(false);
                } else {
                    UserPrefs.setRestoreSubscription(true);
                }
            }
            else {
                UserPrefs.setLinkedGoogleAccount(null);
                UserPrefs.setSubscribedToFreeContent(false);
                UserPrefs.setRestoreSubscription(false);
            }

            Utils.log("Initial inventory query finished; enabling main UI.");
            mHelper.dispose();
            mHelper = null;
        }
    };

    boolean verifyDeveloperPayload(Purchase purchase) {
        return true;
    }

    /**
     * Parses the launch intent on a worker thread, then routes on the main thread. storyItem and
     * isSingleStoryPush carry the single-story result from doInBackground to onPostExecute.
     */
    public class DoWork extends AsyncTask<Intent,Void,Boolean> {
        ContentItem storyItem = null;
        boolean isSingleStoryPush = false;
        @Override
        protected Boolean doInBackground(Intent... params) {
            boolean isPushNotification = false;
            Intent intent = params[0];
            String action;
            String whizStoryXmlUrl = null;
            String whizWPDeeplink = null;
            int notificationId = -1;
            String notificationTag = "";

            if(intent != null)
            {
                // A "whizStoryXmlUrl" extra marks a single-story push; the story comes from the
                // serialized extra, or is fetched through a temporary push section when that extra
                // is absent.
                whizStoryXmlUrl = intent.getStringExtra("whizStoryXmlUrl");
                if(TextUtils.isEmpty(whizStoryXmlUrl) == false) {
                    mStoryUrlFromPush = whizStoryXmlUrl;
                    storyItem = (ContentItem) intent.getSerializableExtra("StoryFromPush");
                    if (storyItem == null) {
                        SectionHandler.NewsSection section = StoryViewActivity.createSingleStoryPushSection(SplashScreenActivity.this, whizStoryXmlUrl);
                        storyItem = NetworkHelper.getSingleStoryPushContent(SplashScreenActivity.this, section);
                    }
                    isSingleStoryPush = true;
                    isPushNotification = true;
                }
                else {
                    // Every other launch reads the audio flag and section id; only non-audio
                    // launches check the push flag and the view action.
                    isFromAudioPlayerNotification = intent.getBooleanExtra("AudioPlayer", false);
                    mSectionIdFromPush = intent.getIntExtra("SectionId", 0);

                    if(isFromAudioPlayerNotification == false) {
                        isPushNotification = intent.getBooleanExtra("PushNotification", false);
                        action = intent.getAction();

                        // An ACTION_VIEW intent with data is an external deep link: its URI string
                        // is later passed to getStoryUrlFromIntent as the story URL, with pushType
                        // 2.
                        if (action != null && action.equals(Intent.ACTION_VIEW)) {
                            Uri uri = intent.getData();
                            if (uri != null) {
                                whizWPDeeplink = uri.toString();
                                pushType = 2;   // DeepLink

                                // The action, data and NEW_TASK flag are cleared and the intent
                                // stored back, so a later retry, which runs DoWork again with
                                // getIntent(), no longer sees it as a view intent.
                                intent.setAction(null);
                                intent.setData(null);
                                intent.setFlags(intent.getFlags() & (~Intent.FLAG_ACTIVITY_NEW_TASK));
                                setIntent(intent);

                                isPushNotification = true;
                            }
                        }
                    }
                }

                // Audio notifications carry the id and tag of the notification to remove; the
                // default of -1 leaves every notification in place.
                if(isFromAudioPlayerNotification) {
                    notificationId = intent.getIntExtra("NotificationId", -1);
                    notificationTag = intent.getStringExtra("NotificationTag");
                }
            }

            if (notificationId >= 0) {
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                        .cancel(notificationTag, notificationId);
            }

            // Single-story pushes already set mStoryUrlFromPush, so URL resolution runs only for
            // other pushes and deep links.
            if (isPushNotification) {
                if(whizStoryXmlUrl == null) {
                    getStoryUrlFromIntent(intent, whizWPDeeplink);
                }
            }

            return Boolean.valueOf(isPushNotification);
        }

        @Override
        protected void onPostExecute(Boolean isPushNotification) {
            // A push without a URL logs AppLaunchPush, and one with a URL logs AppLaunchDeepLink
            // with that URL. Audio-notification launches log no launch event.
            if(isPushNotification) {
                if (TextUtils.isEmpty(mStoryUrlFromPush)) {
                    FBAnalytics.logEvent("AppLaunchPush");
                } else {
                    FBAnalytics.logEvent(new FBAnalytics.EventBuilder("AppLaunchDeepLink")
                            .add(FBAnalytics.Param.CONTENT_URL, mStoryUrlFromPush)
                            .build());
                }

                Analytics.logEvent("Application Launch", "Deep Link", mStoryUrlFromPush);
                WhizGoogleAnalytics.logEvent("Application Launch", "Deep Link", mStoryUrlFromPush);
            } else {
                if(isFromAudioPlayerNotification == false) {
                    FBAnalytics.logEvent("AppLaunchUser");
                    Analytics.logEvent("Application Launch", "Home Screen", null);
                    WhizGoogleAnalytics.logEvent("Application Launch", "Home Screen", null);
                }
            }

            // Routes in priority order: single story, audio notification, online configuration
            // load, cached data, then the retry prompt.
            if(isSingleStoryPush) {
                launchStoryViewForPush(storyItem);
            }
            else if(isFromAudioPlayerNotification) {
                // Audio launches skip the network and build sections from cached data, passing
                // null instead of a fresh list.
                SectionHandler.initSections(SplashScreenActivity.this, null);
                finishSplash(true);
            }
            else if(NetworkHelper.isNetworkConnected(SplashScreenActivity.this, false)) {
                downloadAppConfig();
            } else {
                // Offline with a cache, the app loads from cached data after a toast; offline
                // without one, the user is offered retry or cancel.
                boolean cacheAvailable = UserPrefs.isCacheAvilable();
                if(cacheAvailable) {
                    showToast("Error fetching data from server. Loading app with cached data...");
                    SectionHandler.initSections(SplashScreenActivity.this, null);
                    finishSplash(true);
                } else {
                    showRetryOption();
                }
            }

            super.onPostExecute(isPushNotification);
        }
    }

    /**
     * After the same 500 ms pause and billing start as finishSplash, opens the pushed story in
     * StoryViewActivity, or the section front when no story item could be obtained, then finishes
     * in every case.
     */
    private void launchStoryViewForPush(final ContentItem storyItem) {
        new Thread() {
            public void run() {
                try {
                    sleep(500);

                    if(IABConfig.useIAP(SplashScreenActivity.this)) {
                        initIAB();
                    }

                    if(storyItem == null) {
                        UIUtils.launchSectionFront(SplashScreenActivity.this);
                    }
                    else {
                        Intent intent = new Intent(SplashScreenActivity.this, StoryViewActivity.class);
                        intent.putExtra("whizStoryXmlUrl", mStoryUrlFromPush);
                        intent.putExtra("StoryFromPush", storyItem);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("PushNotification", true);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                finish();
            }
        }.start();
    }

    /**
     * Swaps the progress bar for the error layout. Retry restores the progress bar and runs DoWork
     * again with the current intent, and cancel closes the splash.
     */
    private void showRetryOption() {
        findViewById(android.R.id.progress).setVisibility(View.GONE);
        findViewById(R.id.errMsgLayout).setVisibility(View.VISIBLE);
        Button retry = (Button) findViewById(R.id.retry);
        Button cancel = (Button) findViewById(R.id.cancel);

        retry.setOnClickListener(view -> {
            findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
            findViewById(R.id.errMsgLayout).setVisibility(View.GONE);
            new DoWork().execute(getIntent());
        });

        cancel.setOnClickListener(view -> finish());
    }

    /**
     * Builds the billing helper, returning early if Utils supplies none, and starts asynchronous
     * setup. Only a successful setup, with the helper still present, goes on to query inventory
     * through mGotInventoryListener.
     */
    private void initIAB() {
        // Create the helper, passing it our context
        Utils.log("Creating IAB helper.");
        mHelper = Utils.getIabHelper(getApplicationContext());
        if (mHelper == null) return;

        // Debug logging stays off
        mHelper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Utils.log("Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Utils.log("Setup finished.");

                if (!result.isSuccess()) {
                    // There was a problem setting up billing.
                    showToast("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of purchases
                Utils.log("Setup successful. Querying inventory.");
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }
}

/*
 * The launch methods keep the story list in sContentList and put the section and start index in
 * the intent. onCreate chooses its list from a push story, that hand-over or the database before
 * calling super.onCreate. The pager adapter picks a fragment type for each item, and public
 * getters expose the list, the current story and each story's section. onPageSelected keeps the
 * save button, header and analytics in step with the page shown. For stories outside the reader's
 * subscription it asks SubscriptionManager, and it rebuilds every page through reloadStories when
 * that check reports false.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.database.ContentTable;
import com.calvabex.fragments.FontSettingsFragment;
import com.calvabex.fragments.LoginDialogFragment;
import com.calvabex.iap.IABConfig;
import com.calvabex.loginmanager.Subscription;
import com.calvabex.loginmanager.SubscriptionManager;
import com.calvabex.mflib_common.R;
import com.calvabex.model.SectionContentModel;
import com.calvabex.network.NetworkHelper;
import com.calvabex.pager.GalleryDetailFragment;
import com.calvabex.pager.StoryDetailFragment;
import com.calvabex.pager.VideoDetailFragment;
import com.calvabex.presenter.DefaultAuth0LoginListener;
import com.calvabex.presenter.DefaultBrowserLoginListener;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SharingHelper;
import com.calvabex.utils.UserPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the stories of a section: a StoryDetailFragment for a story, a
 * GalleryDetailFragment for a gallery and a VideoDetailFragment for a video. The header shares,
 * saves or unsaves the current story and sets the font size. Result code 2 tells the caller that
 * the saved stories changed.
 */
public class StoryViewActivity extends MFFragmentActivity implements ViewPager.OnPageChangeListener,
        FontSettingsFragment.OnFontSizeChangedListener {

    /**
     * This value differs from Activity.RESULT_OK (-1) and RESULT_CANCELED (0), so a caller can
     * tell it apart from both.
     */
    public static final int RESULT_SAVED_STORIES_CHANGED = 2;

    /**
     * These are the keys of the extras that createIntent writes and onCreate reads.
     */
    private static final String EXTRA_SECTION = "SECTION";
    private static final String EXTRA_STORY_INDEX = "StoryIndex";

    /**
     * The stories handed over by the launch methods. A section's list with its full texts can be
     * too large for an intent, so it is passed here, as the photo viewers pass theirs.
     */
    private static ArrayList<ContentTable.ContentItem> sContentList = null;

    // Read by StoryHtmlBuilder for every story page.
    public String loginUrl;
    public String loginHtml;
    public String subscribeHtml;
    public String bannerAdScript;
    public String htmlCopyrightText;
    public String timeZone;

    /**
     * mSection is read from the intent once, in onCreate; for timeline stories, getSection may
     * answer with another section.
     */
    private SectionHandler.NewsSection mSection;
    /**
     * This stays null until loadPushStory finishes when a push arrived without its story. Until
     * then, the adapter's getCount reports zero.
     */
    private ArrayList<ContentTable.ContentItem> mContentList;
    private ViewPager mPager;
    private View mHeaderLayout;
    private ViewGroup mFullScreenLayout;
    private ImageView mSaveButton;
    /**
     * This is non-null only between enterFullScreen and exitFullScreen; during that time,
     * onBackPressed lets this page handle back first.
     */
    private StoryDetailFragment mFullScreenFragment;

    /**
     * The section of a story opened from a single-story push: it holds only that story, read from
     * storyUrl.
     */
    public static SectionHandler.NewsSection createSingleStoryPushSection(Context context, String storyUrl) {
        SectionHandler.NewsSection section = new SectionHandler.NewsSection();
        // The section uses the push section id, and its URL is the story's own, which
        // loadPushStory passes to NetworkHelper.
        section.mSectionId = SectionHandler.NewsSection.PUSH_STORY_SECTION_ID;
        section.mLabel = context.getString(R.string.push_story_section);
        section.mUrl = storyUrl;
        section.mSectionType = 2;
        section.mProductCode = "";
        return section;
    }

    public static void launchActivity(Context context, SectionHandler.NewsSection section,
                                      ArrayList<ContentTable.ContentItem> contentList, int storyIndex) {
        context.startActivity(createIntent(context, section, contentList, storyIndex));
    }

    public static void launchActivityForPushNotification(Context context, SectionHandler.NewsSection section,
                                                         ArrayList<ContentTable.ContentItem> contentList, int storyIndex) {
        Intent intent = createIntent(context, section, contentList, storyIndex);
        // onCreate copies this extra into VideoDetailFragment.isPush. CLEAR_TOP closes any
        // activities that sit above an existing StoryViewActivity in the task.
        intent.putExtra("PushNotification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Pages through the section's content as the section front shows it, or as cached when the
     * section front shows another section.
     */
    public static void launchActivityForResult(Activity activity, SectionHandler.NewsSection section,
                                               int storyIndex, int requestCode) {
        SectionContentModel model = SectionContentModel.getInstance();
        ArrayList<ContentTable.ContentItem> contentList;
        // The section front's live list is reused only when its model holds this very section and
        // has loaded content; otherwise the section's cached rows are read from ContentTable.
        if (model.getSection() != null && model.getSection().mSectionId == section.mSectionId && model.getContentList() != null) {
            contentList = model.getContentList();
        } else {
            contentList = new ContentTable().getAllContentList(section.mSectionId, false);
        }
        activity.startActivityForResult(createIntent(activity, section, contentList, storyIndex), requestCode);
    }

    public static void launchActivityForResult(Fragment fragment, SectionHandler.NewsSection section,
                                               ArrayList<ContentTable.ContentItem> contentList, int storyIndex, int requestCode) {
        // requireContext throws if the fragment is not attached to a context.
        fragment.startActivityForResult(createIntent(fragment.requireContext(), section, contentList, storyIndex), requestCode);
    }

    private static Intent createIntent(Context context, SectionHandler.NewsSection section,
                                       ArrayList<ContentTable.ContentItem> contentList, int storyIndex) {
        // The list is stored before the intent is returned, and the started instance's onCreate
        // takes the reference from here.
        sContentList = contentList;

        Intent intent = new Intent(context, StoryViewActivity.class);
        intent.putExtra(EXTRA_SECTION, section);
        intent.putExtra(EXTRA_STORY_INDEX, storyIndex);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages read the section and the list as soon as they are created, which happens
        // inside super.onCreate when they are restored, so both are set first.
        Intent intent = getIntent();
        // When this push extra is present, the hand-over list in sContentList is ignored.
        String pushStoryUrl = intent.getStringExtra("whizStoryXmlUrl");
        mSection = (SectionHandler.NewsSection) intent.getSerializableExtra(EXTRA_SECTION);
        if (!TextUtils.isEmpty(pushStoryUrl)) {
            // A push intent may carry its own section; the single-story section is made only when
            // it does not.
            if (mSection == null) {
                mSection = createSingleStoryPushSection(this, pushStoryUrl);
            }
            ContentTable.ContentItem story = (ContentTable.ContentItem) intent.getSerializableExtra("StoryFromPush");
            // Without the StoryFromPush extra, mContentList stays null, and the story is
            // downloaded after the UI is set up.
            if (story != null) {
                mContentList = new ArrayList<>(1);
                mContentList.add(story);
            }
        } else {
            mContentList = sContentList;
            if (mContentList == null) {
                // the hand-over is lost when the process was restarted
                mContentList = mSection.mSectionType == 4 ? new ContentTable().getSavedContentList()
                        : new ContentTable().getAllContentList(mSection.mSectionId, false);
            }
        }

        super.onCreate(savedInstanceState);
        setPortraitOnlyOnPhone();
        setContentView(R.layout.activity_story_view);

        // These strings are filled before setupUI and showStories, so the pages built after them
        // find them set.
        loginUrl = AppConfig.getLoginUrl();
        timeZone = AppConfig.getTimeZone();
        loginHtml = getString(R.string.story_login_html);
        subscribeHtml = getString(R.string.story_subscribe_html);
        bannerAdScript = getString(R.string.story_banner_ad_script);
        htmlCopyrightText = getString(R.string.story_copyright_html);

        // This is a static flag on the fragment class, overwritten by every start of this
        // activity.
        VideoDetailFragment.isPush = intent.getBooleanExtra("PushNotification", false);

        setupUI();

        // The pager is set up directly whenever a list exists, even an empty one read from the
        // database. Only a push without its story goes to the network.
        if (mContentList != null) {
            showStories(intent.getIntExtra(EXTRA_STORY_INDEX, 0));
        } else {
            loadPushStory();
        }
    }

    private void setupUI() {
        mHeaderLayout = findViewById(R.id.headerLayout);
        mFullScreenLayout = findViewById(R.id.fullScreenLayout);
        mPager = findViewById(R.id.storyPager);
        // The listener is registered before showStories sets the adapter, so a page change from
        // setCurrentItem reaches onPageSelected.
        mPager.addOnPageChangeListener(this);

        ImageView back = findViewById(R.id.back);
        UIUtils.setAppColor(back);
        back.setOnClickListener(v -> finish());

        ImageView share = findViewById(R.id.share);
        UIUtils.setAppColor(share);
        share.setOnClickListener(v -> shareStory());

        // left in its own colours, which tell saved from not saved
        mSaveButton = findViewById(R.id.save);
        mSaveButton.setOnClickListener(v -> toggleSavedStory());

        ImageView fontSize = findViewById(R.id.fontSize);
        UIUtils.setAppColor(fontSize);
        fontSize.setOnClickListener(v -> new FontSettingsFragment().show(getSupportFragmentManager(), FontSettingsFragment.TAG));
    }

    /**
     * A single-story push without its story: the story is downloaded from the push section's URL.
     */
    private void loadPushStory() {
        findViewById(R.id.busyIcon).setVisibility(View.VISIBLE);
        // The network read runs on a plain thread, and its result is applied on the UI thread.
        new Thread(() -> {
            ContentTable.ContentItem story = NetworkHelper.getSingleStoryPushContent(StoryViewActivity.this, mSection);
            runOnUiThread(() -> {
                // An instance destroyed by a configuration change leaves the story to its successor.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                findViewById(R.id.busyIcon).setVisibility(View.GONE);
                // A null result means no story came back, so a toast is shown and the activity
                // closes.
                if (story == null) {
                    showToast(getString(R.string.story_not_available));
                    finish();
                    return;
                }
                mContentList = new ArrayList<>(1);
                mContentList.add(story);
                // showStories(0) sets the adapter and runs onPageSelected for the single page.
                showStories(0);
            });
        }).start();
    }

    private void showStories(int storyIndex) {
        mPager.setAdapter(new StoryPagerAdapter(getSupportFragmentManager()));
        // Index 0 and out-of-range indexes start on the first page and call onPageSelected
        // directly. A valid nonzero index is reached with setCurrentItem, whose page change runs
        // it through the listener. For example, index 7 with 5 stories opens story 0.
        if (storyIndex > 0 && storyIndex < mContentList.size()) {
            mPager.setCurrentItem(storyIndex, false);
        } else {
            onPageSelected(0);
        }
    }

    /**
     * As an inner class, the adapter reads the activity's mContentList directly. Pages are created
     * from a position, plus the item's section id for galleries, not from the item itself.
     */
    private class StoryPagerAdapter extends FragmentStatePagerAdapter {
        // With this behaviour the story pages hear setUserVisibleHint and pause their media.
        StoryPagerAdapter(FragmentManager fm) {
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_SET_USER_VISIBLE_HINT);
        }

        @Override
        public int getCount() {
            // It reports zero pages while no list is loaded.
            return mContentList == null ? 0 : mContentList.size();
        }

        @Override
        public Fragment getItem(int position) {
            ContentTable.ContentItem item = mContentList.get(position);
            // Any type other than 2 and 5 falls through to a StoryDetailFragment.
            if (item.getType() == 2) {
                return GalleryDetailFragment.newInstance(position, item.getSectionID());
            } else if (item.getType() == 5) {
                return VideoDetailFragment.newInstance(position);
            }
            return StoryDetailFragment.newInstance(position);
        }

        // Every page is rebuilt on reloadStories, e.g. after the subscription changed.
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    public List<ContentTable.ContentItem> getContentList() {
        return mContentList;
    }

    public int getCurrentStoryIndex() {
        return mPager.getCurrentItem();
    }

    public ContentTable.ContentItem getStory() {
        if (mContentList == null || mContentList.isEmpty()) {
            return null;
        }
        // The pager's current item is the index; the empty check above covers a list of zero
        // stories.
        return mContentList.get(mPager.getCurrentItem());
    }

    public String getStoryUrl() {
        ContentTable.ContentItem story = getStory();
        return story == null ? null : story.getUri();
    }

    /**
     * The section the story at storyIndex is read from. A timeline mixes sections, so there each
     * story belongs to its own section.
     */
    public SectionHandler.NewsSection getSection(int storyIndex) {
        // If SectionHandler has no section for the story's id, or the index is past the list, the
        // code falls back to mSection.
        if (mSection != null && mSection.mSectionType == 11 && mContentList != null && storyIndex < mContentList.size()) {
            SectionHandler.NewsSection section = SectionHandler.getSection(mContentList.get(storyIndex).getSectionID());
            if (section != null) {
                return section;
            }
        }
        return mSection;
    }

    public String getFirebaseInstanceId() {
        return UserPrefs.getPushToken();
    }

    public void reloadStories() {
        if (mPager.getAdapter() != null) {
            // Because getItemPosition returns POSITION_NONE, this drops and recreates every page.
            mPager.getAdapter().notifyDataSetChanged();
        }
    }

    public void showHeader(int visibility) {
        // Nothing happens when the header is already in the wanted state, so repeated calls on
        // page changes do not replay the animation.
        if (mHeaderLayout.getVisibility() == visibility) {
            return;
        }
        mHeaderLayout.startAnimation(AnimationUtils.loadAnimation(this,
                visibility == View.VISIBLE ? R.anim.slide_down_show : R.anim.slide_up_hide));
        mHeaderLayout.setVisibility(visibility);
    }

    /**
     * Shows a story's video full screen; back leaves it through the story page.
     */
    public void enterFullScreen(View customView, StoryDetailFragment fragment) {
        mFullScreenFragment = fragment;
        // The custom view fills the overlay while the pager and header are hidden. exitFullScreen
        // must be given the same view to remove it.
        mFullScreenLayout.addView(customView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mFullScreenLayout.setVisibility(View.VISIBLE);
        mPager.setVisibility(View.GONE);
        mHeaderLayout.setVisibility(View.GONE);
        // With immersive sticky, the system bars stay hidden and reappear only briefly when the
        // reader swipes from an edge.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public void exitFullScreen(View customView) {
        mFullScreenFragment = null;
        mFullScreenLayout.removeView(customView);
        mFullScreenLayout.setVisibility(View.GONE);
        mPager.setVisibility(View.VISIBLE);
        mHeaderLayout.setVisibility(View.VISIBLE);
        // This resets every system UI flag, not only those set in enterFullScreen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // The full-screen page is asked first; if it handles back, the activity stays open.
        if (mFullScreenFragment != null && mFullScreenFragment.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * Same routing as the section front: the subscription page when in-app purchase is used
     * (unless ignoreIAP), else the login of the configured login type. Always returns true.
     */
    public boolean showLoginPage(boolean ignoreIAP) {
        // The in-app purchase check comes first unless the caller skips it. The login-type checks
        // below ignore case.
        if (!ignoreIAP && IABConfig.useIAP(this)) {
            Intent intent = new Intent(this, SubscriptionActivity.class);
            intent.putExtra("CallerActivity", StoryViewActivity.class);
            startActivity(intent);
        } else if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("piano")) {
            leaveCalled = true;
            ((MFApp) getApplication()).doBrowserLogin(this, new DefaultBrowserLoginListener());
        } else if (!TextUtils.isEmpty(AppConfig.getLoginType()) && AppConfig.getLoginType().equalsIgnoreCase("auth0")) {
            if (!NetworkHelper.isNetworkConnected(this, true)) {
                // With no network, the auth0 login is not started, and true is still returned.
                return true;
            }
            leaveCalled = true;
            ((MFApp) getApplication()).doAuth0Login(this, new DefaultAuth0LoginListener(), UserPrefs.isAuth0LoggedIn());
        } else {
            // Any other login type, or an empty one, falls back to the in-app login dialog.
            new LoginDialogFragment().show(getSupportFragmentManager(), "LOGIN_DIALOG_FRAGMENT");
        }
        return true;
    }

    private void shareStory() {
        ContentTable.ContentItem story = getStory();
        if (story == null) {
            return;
        }
        new SharingHelper(this)
                .setTitle(story.getTitle())
                .setContentUrl(TextUtils.isEmpty(story.getShareUrl()) ? story.getUri() : story.getShareUrl())
                .setImageUrl(story.getIconPath())
                .setSectionName(mSection.mLabel)
                .setSearchTerm(mSection.mSearchTerm)
                .setContentType("Article")
                .share();
    }

    private void toggleSavedStory() {
        ContentTable.ContentItem story = getStory();
        if (story == null) {
            return;
        }
        ContentTable table = new ContentTable();
        // Saved state is keyed by asset id, so the check and both writes use that same key.
        if (table.isStorySaved(story.getAssetId())) {
            table.deleteSavedStory(story.getAssetId());
            showToast(getString(R.string.story_removed_from_saved));
        } else {
            table.saveStory(story);
            showToast(getString(R.string.story_saved));
        }
        updateSaveButton();
        // This is set on every toggle, so saving a story and then unsaving it still reports a
        // change to the caller.
        setResult(RESULT_SAVED_STORIES_CHANGED);
    }

    private void updateSaveButton() {
        ContentTable.ContentItem story = getStory();
        boolean isSaved = story != null && new ContentTable().isStorySaved(story.getAssetId());
        // The platform's star images show filled for a saved story and empty otherwise, including
        // when there is no story.
        mSaveButton.setImageResource(isSaved ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
    }

    @Override
    public void onFontSizeChanged(int fontSize) {
        // Every live story page in the fragment manager gets the new size, not only the page
        // shown; gallery and video pages are left alone.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof StoryDetailFragment) {
                ((StoryDetailFragment) f).UpdateFontSize(fontSize);
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Starts the media of the story now shown and stops that of the others.
     */
    @Override
    public void onPageSelected(int position) {
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            // Only resumed story pages that have built their HTML take part. Each gets the newly
            // selected position and its own media index, raised to 0 when negative.
            if (f instanceof StoryDetailFragment && f.isResumed() && ((StoryDetailFragment) f).htmlBuilder != null) {
                StoryDetailFragment storyFragment = (StoryDetailFragment) f;
                storyFragment.reloadMediaFragments(position, Math.max(storyFragment.getCurrentMediaIndex(), 0));
            }
        }

        // This runs on every page change, including the direct calls from showStories and
        // loadPushStory.
        updateSaveButton();
        showHeader(View.VISIBLE);

        ContentTable.ContentItem story = getStory();
        if (story != null) {
            // Every page view is logged with this activity's section label, even when getSection
            // would answer with another section.
            AnalyticsManager.logPageView(this, story.getTitle(), story.getUri(), mSection.mLabel, story.getAuthor());
            // A story the reader may not read as a subscriber takes a free view of the paymeter
            // (galleries and videos take theirs when opened); once none is left, the pages are
            // rebuilt and show the subscriber stub.
            if (story.getType() != 2 && story.getType() != 5 && Subscription.getStatus(this, story) != 2) {
                // The observer receives a Boolean: false rebuilds the pages on the UI thread, and
                // true leaves them as they are.
                SubscriptionManager.getInstance().validateSubscription(this, story).addObserver((o, arg) -> {
                    if (!(boolean) arg) {
                        runOnUiThread(this::reloadStories);
                    }
                });
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}

/*
 * Shows one story as a page in the story pager, hosted by a StoryViewActivity that supplies the
 * content list, section and current story index. onCreate reads the story index, and
 * onActivityCreated starts a thread that builds the story HTML and posts back to the UI thread.
 * That posted step picks a layout: built HTML in a scroll view with a media pager, or the story
 * URI loaded straight into a second web view when the HTML is empty. It then configures and loads
 * the web view, whose client sends login, mail, subscription, embedded-video and other links to
 * native screens. Child media fragments are told to play or stop so that only the selected item of
 * the activity's current story is visible.
 */
package com.calvabex.pager;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.activity.MediaViewerActivity;
import com.calvabex.activity.StoryHtmlBuilder;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.activity.YouTubePlayerActivity;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.WhizGoogleAnalytics;
import com.calvabex.database.ContentTable;
import com.calvabex.iap.IABConfig;
import com.calvabex.mflib_common.R;
import com.calvabex.presenter.BrowserLoginListener;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.CCPAHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.util.List;

public class StoryDetailFragment extends Fragment implements ViewPager.OnPageChangeListener {
    /**
     * Returns the host activity; callers cast it to StoryViewActivity, so they throw
     * ClassCastException under any other host.
     */
    private androidx.fragment.app.FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

////////////////////////////////////////////////////////////////////////////////////////////////////

    private static final String STORY_DATA_EXTRA = "resId";

    /**
     * Built on the builder thread and rebuilt in reload; holds the HTML, media list and count,
     * title and subscription flag that the adapter, loaders and media callbacks read, so those
     * need it to be non-null.
     */
    public StoryHtmlBuilder htmlBuilder;

    /**
     * Either the content layout's web view or the no-HTML one, as chosen in setupUI; null until
     * the builder thread posts back.
     */
    private WebView mWebView;
    /**
     * Looked up in the activity, not this fragment's layout, so every story page shares it;
     * setupWebView shows it and the chrome client hides it at 100 percent progress.
     */
    private ProgressBar mProgressBar;

    private GestureDetector mGestureDetector;

    /**
     * Position of this story in the activity's content list; 0 when no arguments were set.
     */
    private int mStoryNum;
    private SectionHandler.NewsSection mSection;

    /**
     * Set only for the content layout; its null-ness decides elsewhere whether the page loads the
     * story URI or the built HTML, and which view keeps the scroll position.
     */
    private ScrollView scrollView;
    private FrameLayout rootView;
    /**
     * Kept so onBackPressed can check for and close a full-screen custom view.
     */
    private FullScreenWebChromeClient webChromeClient;
    /**
     * Moved between the scroll content and rootView by the sticky-player methods; stays null in
     * the no-HTML layout, which also skips the media pager.
     */
    private View featureImageLayout = null;
    /**
     * Assigned only when the story has more than one media item, so onPageSelected checks it for
     * null.
     */
    private TextView photoCount = null;
    private ViewPager mediaPager = null;
    /**
     * Child fragment manager, assigned in onActivityCreated; reloadMediaFragments and
     * onPageSelected iterate it, so they need that step to have run.
     */
    private FragmentManager fragmentManager = null;

////////////////////////////////////////////////////////////////////////////////////////////////////

    public static StoryDetailFragment newInstance(int resId) {
        // Stores the index in the arguments bundle, which onCreate reads back.
        StoryDetailFragment f = new StoryDetailFragment();

        // 1. Set arguments
        Bundle args = new Bundle();
        args.putInt(STORY_DATA_EXTRA, resId);
        f.setArguments(args);

        // 2. Return instance
        return f;
    }

    /**
     * Rebuilds the story on the calling thread and loads it again; the size check requires size >
     * mStoryNum, so with 3 items index 2 reloads and index 3 does nothing.
     */
    public void reload() {
        List<ContentTable.ContentItem> contentList = ((StoryViewActivity) getLifecycleActivity()).getContentList();
        if (contentList != null && contentList.size() >= mStoryNum + 1) {
            final ContentTable.ContentItem item = contentList.get(mStoryNum);
            htmlBuilder = new StoryHtmlBuilder(getLifecycleActivity(), mSection, item.getAssetId());
            // The layout chosen at first build decides the source here: no scroll view means the
            // URI is loaded as a URL, otherwise the new HTML.
            if (scrollView == null)
                loadWebView(mWebView, item.getUri(), true);
            else
                loadWebView(mWebView, htmlBuilder.storyHtml, false);

            // Stop and restart first/current media fragment (if any)
            reloadMediaFragments(mStoryNum, 0); // Restart first media fragment (if it's currently visible)
        }
    }

    /**
     * Gives every child StoryMediaFragment exactly one call: visible when currentStoryIndex is
     * this story and its media index equals currentMediaIndex, hidden otherwise. For example,
     * calling with another story's index hides all of them, and reload passes its own index and 0
     * to restart the first item.
     */
    public void reloadMediaFragments(int currentStoryIndex, int currentMediaIndex) {
        for (Fragment f : fragmentManager.getFragments()) {
            if (f instanceof StoryMediaFragment) {
                if (currentStoryIndex == mStoryNum && ((StoryMediaFragment) f).getMediaIndex() == currentMediaIndex)
                    ((StoryMediaFragment) f).onFragmentVisible(htmlBuilder.isSubscribed);
                else
                    ((StoryMediaFragment) f).onFragmentHidden(htmlBuilder.isSubscribed);
            }
        }
    }

    /**
     * The html argument is a URL when isUrl is true and markup otherwise. HTML is loaded against
     * the publisher website, or the fallback address when that setting is empty. Any exception is
     * printed and the view is left as it was.
     */
    private void loadWebView(WebView webView, String html, boolean isUrl) {
        try {
            String url = AppConfig.getPublisherWebsite();
            if (TextUtils.isEmpty(url))
                url = "https://www.publisher.example";
            // For this login type the token cookie goes on the page URL for URL loads, or on the
            // base URL for HTML loads, e.g. token t and authorised gives "whizUserAccessToken=t;
            // whizUserAuthorized=1".
            if (AppConfig.getLoginType().equals("piano")) {
                String cookie = "whizUserAccessToken=" + UserPrefs.getAccessToken()
                        + "; whizUserAuthorized=" + ((UserPrefs.getAuthorisation()) ? 1 : 0);
                CookieManager.getInstance().setAcceptCookie(true);
                CookieManager.getInstance().setCookie(isUrl ? html : url, cookie);
            }

            if (isUrl) {
                // Privacy cookies are set only for URL loads, before loadUrl so the first request
                // can carry them.
                setPrivacyCookies(html);
                webView.loadUrl(html);
            } else {
                // The base URL lets relative links and cookies resolve against the publisher site;
                // a null MIME type makes WebView treat the data as text/html.
                webView.loadDataWithBaseURL(url, html, null, "UTF-8", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPrivacyCookies(String url) {
        // Does nothing when no privacy settings exist. An rdpValue of 0 writes "false" and any
        // other value writes "true", and the IAB value is written as it is.
        CCPAHelper.Settings settings = CCPAHelper.getSettings();
        if (null != settings) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setCookie(url, "whizRdp=" + ((settings.rdpValue == 0) ? "false" : "true"));
            cookieManager.setCookie(url, "whizIab=" + settings.iabValue);
            // The user name comes from the first matching login state in this order, and the user
            // cookie is skipped when none applies or the name is empty.
            String user = null;
            if (UserPrefs.isLoggedIn())
                user = UserPrefs.getLoginName();
            else if(UserPrefs.getAuthorisation())
                user = UserPrefs.getUser();
            else if(UserPrefs.isAuth0LoggedIn())
                user = UserPrefs.getAuth0UserName();

            if(!TextUtils.isEmpty(user))
                cookieManager.setCookie(url, "whizUser=" + user);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The section is looked up before any view exists; the detector made here is used by the
        // touch listener installed in setupWebView.
        super.onCreate(savedInstanceState);

        // 1. Get story id
        mStoryNum = (getArguments() != null) ? getArguments().getInt(STORY_DATA_EXTRA) : 0;
        mSection = ((StoryViewActivity) getLifecycleActivity()).getSection(mStoryNum);

        // 2. Setup gesture detector
        mGestureDetector = new GestureDetector(getLifecycleActivity(), new GestureListener());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout holds both web views; which one is used is decided later in setupUI.
        rootView = (FrameLayout) inflater.inflate(R.layout.story_detail_fragment, container, false);
        mProgressBar = getLifecycleActivity().findViewById(R.id.busyIcon);
        return rootView;
    }

    private void setupUI(boolean hasContent) {
        // Header reacts only to moves of more than 10 px per event: old 500 and new 480 shows it,
        // 480 to 500 hides it, and a 5 px move leaves it unchanged. Every scroll event also runs
        // the pixel script when the tracker URL resource is non-empty.
        View.OnScrollChangeListener scrollListener = (View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) -> {
            if (oldScrollY - scrollY > 10)
                ((StoryViewActivity) getLifecycleActivity()).showHeader(View.VISIBLE);
            else if (scrollY - oldScrollY > 10)
                ((StoryViewActivity) getLifecycleActivity()).showHeader(View.GONE);
            if (!TextUtils.isEmpty(getString(R.string.pixel_tracker_cookies_js_url)))
                mWebView.loadUrl("javascript:initPixel(refLink);");
        };

        if (hasContent) {
            mWebView = rootView.findViewById(R.id.webView);
            scrollView = rootView.findViewById(R.id.scrollLayout);
            // Only the content layout gets the scroll listener, so the no-HTML layout never
            // toggles the header.
            scrollView.setOnScrollChangeListener(scrollListener);

            featureImageLayout = rootView.findViewById(R.id.featureImageLayout);

            // Make visible
            scrollView.post(() -> { scrollView.setVisibility(View.VISIBLE); });
        } else {
            // scrollView stays null here, which later makes the loader fetch the story URI
            // directly.
            mWebView = rootView.findViewById(R.id.webView2);
            mWebView.post(() -> { mWebView.setVisibility(View.VISIBLE); });
        }
    }

    /**
     * onDoubleTap consumes the tap, and onDoubleTapEvent finishes the activity on events within
     * the double tap, so a double tap on the web view closes the story screen.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
////////////////////////////////////////////////////////////////////////////////////////////////////

        // event when double tap occurs
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            getLifecycleActivity().finish();
            return true;
        }
    }

    /**
     * Pages come from htmlBuilder's media list; only the selected page is resumed, the others stay
     * started.
     */
    private class MediaPagerAdapter extends FragmentStatePagerAdapter {
        public MediaPagerAdapter(FragmentManager fm) {
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override public int getCount() {
            return htmlBuilder.mediaCount;
        }

        @Override public Fragment getItem(int position) {
            final MediaViewerActivity.Media m = htmlBuilder.mediaList.get(position);
            // Photos show their full URL; other types show the thumbnail as their image.
            String url = ((m.type.equalsIgnoreCase("photo"))? htmlBuilder.mediaList.get(position).url : htmlBuilder.mediaList.get(position).thumbnail);
            String media_url = null;
            boolean is_playable = false;
            // Only video and audio get a playable URL; every other type passes null and false.
            if (m.type.equalsIgnoreCase("video") || m.type.equalsIgnoreCase("audio")) {
                is_playable = true;
                media_url = m.url;
            }

            return StoryMediaFragment.newInstance(mStoryNum, htmlBuilder.storyTitle, m.caption, position, url, is_playable, media_url,
                                                    mSection.mLabel, ((StoryViewActivity) getLifecycleActivity()).getStoryUrl(), htmlBuilder.isSubscribed);
        }

        @Override public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager recreate every page whenever the adapter's data set
            // changes.
            return POSITION_NONE;
        }
    }

    private void setupMediaPager() {
        try {
            // The listener is registered before the adapter, so page selections during setup also
            // reach onPageSelected.
            mediaPager.addOnPageChangeListener(this);
            MediaPagerAdapter pagerAdapter = new MediaPagerAdapter(fragmentManager);
            mediaPager.setAdapter(pagerAdapter);

            mediaPager.setCurrentItem(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Callback method when page is scrolled.
    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    // Callback method when page is selected.
    @Override
    public void onPageSelected(int position) {
        try {
            // A negative position means the pager's current item, or 0 without a pager, so callers
            // can pass -1 to resynchronise.
            if(position < 0)
                position = ((null != mediaPager)? mediaPager.getCurrentItem() : 0);

            // 1. Update the photo counter.
            if (photoCount != null)
                photoCount.setText((position + 1) + " of " + htmlBuilder.mediaCount);

            int currentStoryIndex = ((StoryViewActivity) getLifecycleActivity()).getCurrentStoryIndex();
            // All non-matching items are stopped in a first pass before the match starts, so two
            // items never play at once. Any media fragment on a story other than the activity's
            // current one is stopped.
            for (Fragment f : fragmentManager.getFragments()) {
                if (f instanceof StoryMediaFragment) {
                    if (currentStoryIndex != mStoryNum || ((StoryMediaFragment) f).getMediaIndex() != position) {
                        Log.w("AutoPlay", "StoryDetailFragment.onPageSelected STOP (" + position + ")");
                        ((StoryMediaFragment) f).onFragmentHidden(htmlBuilder.isSubscribed);
                    }
                }
            }
            for (Fragment f : fragmentManager.getFragments()) {
                if (f instanceof StoryMediaFragment) {
                    if (currentStoryIndex == mStoryNum && ((StoryMediaFragment) f).getMediaIndex() == position) {
                        ((StoryMediaFragment) f).onFragmentVisible(htmlBuilder.isSubscribed);
                        Log.w("AutoPlay", "StoryDetailFragment.onPageSelected PLAY (" + position + ")");
                        // The break starts only the first match, so at most one item is playing.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    // Callback method when page scroll state is changed.
    @Override
    public void onPageScrollStateChanged(int i) {
    }

    /**
     * When page content asks for full screen, saves the scroll offset and callback and hands the
     * view to the activity; on hide it removes the view, clears both fields and restores the
     * offset.
     */
    public class FullScreenWebChromeClient extends WebChromeClient {
////////////////////////////////////////////////////////////////////////////////////////////////////

        WebChromeClient.CustomViewCallback customViewCallback;
        int currentScrollPosition;

        View customView = null;

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // The offset comes from the scroll view when present, otherwise from the web view
            // itself.
            currentScrollPosition = (scrollView == null) ? mWebView.getScrollY() : scrollView.getScrollY();
            customView = view;
            customViewCallback = callback;
            ((StoryViewActivity) getLifecycleActivity()).enterFullScreen(customView, StoryDetailFragment.this);
        }

        @Override
        public void onHideCustomView() {
            try {
                ((StoryViewActivity) getLifecycleActivity()).exitFullScreen(customView);
            } catch (Exception e) {
                e.printStackTrace();
            }

            customView = null;
            customViewCallback = null;

            try {
                final View viewToScroll =  (scrollView == null) ? mWebView : scrollView;
                // Posted so the scroll is applied once the normal layout is back.
                viewToScroll.post(() -> viewToScroll.scrollTo(0, currentScrollPosition));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            String message = "Webview:onConsoleMessage() >> " + consoleMessage.message();
            Log.i("TEST", message);
            return super.onConsoleMessage(consoleMessage);
        }

        @Override
        public void onProgressChanged(WebView view, int progress) {
            // Hides the shared progress bar only when loading reaches 100.
            if (progress == 100) {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    public void showStickyVideoPlayer() {
        // Floats the feature area over the content, just below the header and as tall as the
        // feature image. The old parent gets top padding of that same height and bottom padding of
        // the footer height, so the text starts below it. The parent check makes repeated calls do
        // nothing.
        if (featureImageLayout != null && featureImageLayout.getParent() != rootView) {
            final int topLayoutHeight1 = getResources().getDimensionPixelSize(R.dimen.featureImgHeight);
            final int topLayoutHeightMain = getResources().getDimensionPixelSize(R.dimen.headerHeight);
            final int bottomNavigationHeight1 = getResources().getDimensionPixelSize(R.dimen.footerHeight);

            LinearLayout oldLayout = (LinearLayout) featureImageLayout.getParent();
            oldLayout.removeView(featureImageLayout);
            oldLayout.setPadding(0, topLayoutHeight1, 0, bottomNavigationHeight1);

            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topLayoutHeight1);
            p.setMargins(0, topLayoutHeightMain, 0, 0);
            featureImageLayout.setLayoutParams(p);

            rootView.addView(featureImageLayout);
        }
    }

    public void removeStickyVideoPlayer() {
        // Puts the feature area back as the first child of the scroll content, clears the top
        // padding, keeps the footer padding and scrolls to the top; does nothing unless it is
        // currently in rootView.
        if (featureImageLayout != null && featureImageLayout.getParent() == rootView) {
            rootView.removeView(featureImageLayout);
            final int bottomNavigationHeight = getResources().getDimensionPixelSize(R.dimen.footerHeight);


            LinearLayout scrollLayout = (LinearLayout) scrollView.getChildAt(0);
            scrollLayout.setPadding(0, 0, 0, bottomNavigationHeight);

            final int topLayoutHeight2 = getResources().getDimensionPixelSize(R.dimen.featureImgHeight);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topLayoutHeight2);
            p.setMargins(0, 0, 0, 0);
            featureImageLayout.setLayoutParams(p);

            scrollLayout.addView(featureImageLayout, 0);

            scrollView.scrollTo(0, 0);
        }
    }

    /**
     * Does nothing until setupUI has chosen a web view; otherwise applies the size through the
     * shared helper.
     */
    public void UpdateFontSize(int size) {
////////////////////////////////////////////////////////////////////////////////////////////////////

        // 1. Bail if web view not initialized yet
        if (mWebView == null) return;

        // 2. Apply new text size
        UIUtils.setWebViewTextSize(mWebView.getSettings(), size);
    }

    /**
     * Needs mWebView from setupUI. It shows the progress bar, configures scripting, layout and
     * cache, and installs the chrome client, the touch listener and the link-routing client.
     */
    public void setupWebView() {
        try {
            mProgressBar.setVisibility(View.VISIBLE);

            // 1.Setup Settings
            WebSettings webSettings = mWebView.getSettings();
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            // Appends a marker to the default user agent, which the loaded pages receive.
            webSettings.setUserAgentString(webSettings.getUserAgentString() + " Whiz-App");
            webSettings.setLoadsImagesAutomatically(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setAppCacheEnabled(false);
            webSettings.setDatabaseEnabled(false);
            webSettings.setDomStorageEnabled(true);
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

            // 2.Setup Text Size
            int size = UserPrefs.getFontSize();
            // A stored size of zero or less counts as unset and falls back to the default font
            // resource.
            if (size <= 0) size = getLifecycleActivity().getResources().getInteger(R.integer.defaultFont);
            UIUtils.setWebViewTextSize(webSettings, size);

            webChromeClient = new FullScreenWebChromeClient();
            mWebView.setWebChromeClient(webChromeClient);

            // 3. Setup Gesture Detector
            mWebView.setOnTouchListener((v, event) -> mGestureDetector.onTouchEvent(event));

            // 4. Setup Web View Client
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // On every page start for this login type, defines the token and authorisation
                    // flag as page variables; a missing token becomes '' and an unauthorised user
                    // gives '0'.
                    if (AppConfig.getLoginType().equals("piano")) {
                        String accessToken = (!TextUtils.isEmpty(UserPrefs.getAccessToken())) ? UserPrefs.getAccessToken() : "";
                        String java_script = String.format("javascript: var whizUserAccessToken = '%s'; var whizUserAuthorized = '%s'",
                                accessToken, Integer.valueOf((UserPrefs.getAuthorisation()) ? 1 : 0));
                        mWebView.loadUrl(java_script);
                    }
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Checks run in this order: login link, mail, restore, subscribe, embedded
                    // video, then any other link. Returning true keeps the web view from loading
                    // the URL. A branch that does not apply or throws falls through to the
                    // default, and the web view then loads the link itself.
                    final String url = request.getUrl().toString();
                    // For this login type, an unauthorised user's login link starts the browser
                    // login, reloads the story on the UI thread after success, and blanks the page
                    // meanwhile.
                    if (AppConfig.getLoginType().equals("piano") && !UserPrefs.getAuthorisation() && url.contains("_login_activity_")) {
                        MFFragmentActivity.leaveCalled = true;
                        ((MFApp) getLifecycleActivity().getApplication()).doBrowserLogin(getLifecycleActivity(), new BrowserLoginListener() {
                            @Override
                            public void onLoginSuccess() {
                                getLifecycleActivity().runOnUiThread(() -> { reload(); });
                            }
                        });
                        mWebView.loadUrl("about:blank");
                        return true;
                    } else if (url.contains("_login_activity_")) {
                        ((StoryViewActivity) getLifecycleActivity()).getStory();
                        FBAnalytics.logEvent("ArticleLoginButtonClicked");
                        WhizGoogleAnalytics.logEvent("Article Interaction", "Login Button", ((StoryViewActivity) getLifecycleActivity()).getStoryUrl());
                        ((StoryViewActivity) getLifecycleActivity()).showLoginPage(true);
                        return true;
                    } else if (url.startsWith("mailto:")) {
                        try {
                            // Mail links open an email intent; if starting it throws, the link
                            // falls through to the default handling.
                            startActivity(Utils.createEmailIntent(url));
                            return true;
                        } catch (Exception e) {
                            // Ignore
                        }
                    } else if (url.startsWith("whiz:restore")) {
                        // Restore and subscribe links are handled only when in-app purchase is
                        // enabled; otherwise they fall through to the default handling.
                        if (IABConfig.useIAP(getLifecycleActivity())) {
                            try {
                                restoreSubscription(view);
                                return true;
                            } catch (Exception e) {
                                // Ignore
                            }
                        }
                    } else if (url.startsWith("whiz:subscribe")) {
                        if (IABConfig.useIAP(getLifecycleActivity())) {
                            FBAnalytics.logEvent("IAP_Subscribe");
                            Analytics.logEvent("Subscription Interaction", "Subscribe", "");
                            WhizGoogleAnalytics.logEvent("Subscription Interaction", "Subscribe", "");
                            try {
                                // Returns whatever showLoginPage reports, so a false result lets
                                // the web view load the link.
                                return ((StoryViewActivity) getLifecycleActivity()).showLoginPage(false);
                            } catch (Exception e) {
                                // Ignore
                            }
                        }
                    } else if (url.startsWith("whiz://iframe-")) {
                        try {
                            Intent intent = new Intent(getLifecycleActivity(), YouTubePlayerActivity.class);
                            // The stream URL is whatever follows the iframe prefix; this link is
                            // always consumed, even when launching the player fails.
                            String streamUrl = url.substring("whiz://iframe-".length());
                            intent.putExtra("youTubeUrl", streamUrl);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    } else {
                        try {
                            // Any other link is logged to the analytics services with story,
                            // section and search details before it opens outside the web view.
                            ContentTable.ContentItem item = ((StoryViewActivity) getLifecycleActivity()).getStory();
                            FBAnalytics.logEvent(new FBAnalytics.EventBuilder("ArticleLinkTapped")
                                    .add(FBAnalytics.Param.CONTENT_URL, item.getUri())
                                    .add(FBAnalytics.Param.ARTICLE_TITLE, item.getTitle())
                                    .add(FBAnalytics.Param.SECTION_NAME, mSection.mLabel)
                                    .add(FBAnalytics.Param.ARTICLE_NAV_URL, url)
                                    .add("search_term", mSection.mSearchTerm)
                                    .build());
                            Analytics.logEvent("Article Link Tapped", "Selection", url);
                            String storyUrl = ((StoryViewActivity) getLifecycleActivity()).getStoryUrl();
                            WhizGoogleAnalytics.logEvent("Article Interaction", "Article Link Tapped", url, mSection.mLabel, storyUrl, mSection.mSearchTerm);
                            // YouTube-scheme links open through a view intent, and 5 seconds later
                            // a toast tells the user that back returns to the app.
                            if(url.startsWith("vnd.youtube:")) {
                                Intent youtubeIntent = new Intent();
                                youtubeIntent.setAction(Intent.ACTION_VIEW);
                                youtubeIntent.setData(Uri.parse(url));
                                startActivity(youtubeIntent);
                                view.postDelayed(() -> {
                                    Toast toast = Toast.makeText(view.getContext(), "Press back button to go back to " + getString(R.string.appName), Toast.LENGTH_LONG);
                                    toast.show();
                                }, 5000);
                            } else {
                                Utils.launchUrl(getLifecycleActivity(), url, "", mSection.mLabel);
                            }
                            return true;
                        } catch (Exception e) {
                            // Ignore
                        }
                    }

                    return super.shouldOverrideUrlLoading(view, request);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        // Media is paused before the fragment pauses and resumed only after it resumes.
        Utils.pauseWebviewMediaPlayback(mWebView);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.resumeWebviewMediaPlayback(mWebView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Blanking the page on destroy stops whatever content it was still running.
        if (mWebView != null)
            mWebView.loadUrl("about:blank");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // As pages scroll in and out of view, the hidden ones have their web media paused and the
        // visible one resumed.
        if (!isVisibleToUser)
            Utils.pauseWebviewMediaPlayback(mWebView);
        else
            Utils.resumeWebviewMediaPlayback(mWebView);
    }

    private void restoreSubscription(View v) {
        // Shows a progress dialog, then after 2 seconds a success dialog. Its action marks the
        // user subscribed, clears the restore flag, logs the event, dismisses the progress dialog
        // and reloads every story.
        final ProgressDialog progressDialog = new ProgressDialog(getLifecycleActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
        progressDialog.setMessage("Restoring your subscriptions on this device...");
        progressDialog.setTitle("Restore");
        progressDialog.show();

        v.postDelayed(() -> {
            Runnable submitAction = () -> {

                UserPrefs.setSubscribedToFreeContent(true);
                UserPrefs.setRestoreSubscription(false);
                FBAnalytics.logEvent("IAP_Restore");
                Analytics.logEvent("Subscription Interaction", "Restore", "");
                WhizGoogleAnalytics.logEvent("Subscription Interaction", "Restore", "");
                getLifecycleActivity().runOnUiThread(() -> {
                    progressDialog.dismiss();
                    ((StoryViewActivity) getLifecycleActivity()).reloadStories();
                });
            };
            Utils.showDialog(getLifecycleActivity(), Utils.getAppName(getLifecycleActivity()), "Subscription Restored Successfully", null, "Ok", null, submitAction);
        }, 2000);
    }

    public int getCurrentMediaIndex() {
        // Returns -1 when there is no media pager, as with no media, the no-HTML layout or a story
        // not yet built.
        return (mediaPager == null ) ? -1 : mediaPager.getCurrentItem();
    }

    public boolean onBackPressed() {
        // Leave full screen video first, if one is showing
        if (webChromeClient != null && webChromeClient.customView != null) {
            // Calling the callback makes the web view end full screen through onHideCustomView;
            // returning true tells the activity the back press was used.
            webChromeClient.customViewCallback.onCustomViewHidden();
            return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The child manager is assigned before the thread starts, because the posted setup and
        // media callbacks iterate it.
        fragmentManager = getChildFragmentManager();

        new Thread(storyBuilderRunnable).start();
    }

    private Runnable storyBuilderRunnable = new Runnable() {
        // Runs off the UI thread and returns without building when the activity is gone or the
        // index is past the list's end, leaving the page empty. Every view change is posted to
        // rootView.
        @Override public void run() {
            StoryViewActivity activity = (StoryViewActivity) getLifecycleActivity();
            if (activity == null)
                return;
            List<ContentTable.ContentItem> contentList = activity.getContentList();
            if (contentList == null || contentList.size() < (mStoryNum + 1))
                return;

            final ContentTable.ContentItem item = contentList.get(mStoryNum);
            htmlBuilder = new StoryHtmlBuilder(activity, mSection, item.getAssetId());

            rootView.post(() -> {
                // Order matters: setupUI picks the views, the media pager needs
                // featureImageLayout, setupWebView needs mWebView, and loading comes last.
                setupUI((!TextUtils.isEmpty(htmlBuilder.storyHtml)));

                if (featureImageLayout != null && htmlBuilder.mediaCount > 0) {
                    // The counter and photo badge appear only for more than one item, e.g. 3 items
                    // starts at "1 of 3".
                    if (htmlBuilder.mediaCount > 1) {
                        photoCount = rootView.findViewById(R.id.photoCount);
                        photoCount.setVisibility(View.VISIBLE);
                        photoCount.setText("1 of " + htmlBuilder.mediaCount);
                        rootView.findViewById(R.id.photos).setVisibility(View.VISIBLE);
                    }

                    if (htmlBuilder.hasVideo)
                        rootView.findViewById(R.id.video).setVisibility(View.VISIBLE);

                    mediaPager = rootView.findViewById(R.id.mediaPager);
                    setupMediaPager();
                }

                try {
                    setupWebView();

                    if (scrollView == null) {
                        loadWebView(mWebView, item.getUri(), true);
                    } else {
                        // The feature area shows only when the story has a video or an image URL.
                        if (featureImageLayout != null)
                            featureImageLayout.setVisibility((htmlBuilder.hasVideo || !TextUtils.isEmpty(htmlBuilder.imgUrl)) ? View.VISIBLE : View.GONE);

                        loadWebView(mWebView, htmlBuilder.storyHtml, false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    };
}

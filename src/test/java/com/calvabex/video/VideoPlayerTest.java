/*
 * Drives the video player from several entry points: a video item tapped in a section list, the
 * startActivity overloads taking an item and section or a title and link, a push link, and a
 * YouTube link tapped in a story's web view. Most tests take the Intent the app started from
 * AppSupport.nextStarted and build VideoPlayerActivity from it with Robolectric. They then poll
 * the ExoPlayer behind the PlayerView through AppRun.waitFor. Every controller built by a test is
 * kept in opened, and tearDown closes them all before AppRun.reset. The preroll tag is checked on
 * the started intent: the link's own vast parameter, then the section's code, then the app's code,
 * with an rdp value appended.
 */
package com.calvabex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.activity.YouTubePlayerActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.host.AppSupport;
import com.calvabex.host.ContentServerProcess;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * J18: a video item of a section list opens the full-screen player on the item's media.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    /**
     * The clip every test plays; both the intent extras and the player's current media URI are
     * compared with it.
     */
    private static final String CLIP = AppRun.BASE + "media/clip1.mp4";

    /** Taps the served video item of the Videos section; returns the player's intent. */
    private static Intent tapVideoItem(SectionFrontActivity activity) throws Exception {
        // Opens section 7 and clicks the row tagged 0; the click starts the player, and
        // nextStarted returns that intent.
        ListView list = AppRun.openSection(activity, 7);
        list.findViewWithTag(0).performClick();
        return AppSupport.nextStarted();
    }

    /**
     * Returns null while the activity has not yet built a player, as in the stitched-stream test
     * before IMA answers.
     */
    private static Player player(VideoPlayerActivity activity) {
        return ((PlayerView) activity.findViewById(R.id.videoPlayerView)).getPlayer();
    }

    /**
     * JUnit makes a new instance for each test, so this list holds only the controllers of the
     * running test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    private VideoPlayerActivity open(Intent intent) {
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    @After
    public void tearDown() {
        // Controllers are closed before the reset, so no player outlives the test whose state is
        // being cleared.
        AppRun.close(opened);
        AppRun.reset();
    }

    @Test
    public void videoItemPlaysTheServedMedia() throws Exception {
        SectionFrontActivity front = AppRun.start();
        Intent intent = tapVideoItem(front);

        // The tap must start VideoPlayerActivity with the clip as VideoUrl before the activity is
        // built from that same intent.
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(CLIP, intent.getStringExtra("VideoUrl"));

        VideoPlayerActivity activity = open(intent);
        Player player = player(activity);
        AppRun.waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
        // Once READY, the player must be on the clip itself, with no ads configuration, playing,
        // and under the served title.
        assertEquals(CLIP, player.getCurrentMediaItem().localConfiguration.uri.toString());
        // The served config names no preroll: nothing is asked of an ad server.
        assertNull(player.getCurrentMediaItem().localConfiguration.adsConfiguration);
        assertTrue(player.isPlaying());
        assertEquals("Flood barrier test on video",
                ((TextView) activity.findViewById(R.id.videoTitle)).getText().toString());
        // No Cast device framework here: the cast button stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.media_route_button).getVisibility());
    }

    @Test
    public void prerollThatFailsToLoadLetsTheVideoPlayToItsEnd() throws Exception {
        SectionFrontActivity front = AppRun.start();
        // The tag already has a query part, so rdp=0 is joined on with "&"; the player gets
        // exactly that string as its ad tag URI.
        String adTag = AppRun.BASE + "vast/preroll?sz=640x480";
        AppRun.config("video_ad_url", new JSONObject().put("google_code", adTag));
        Intent intent = tapVideoItem(front);
        assertEquals(adTag + "&rdp=0", intent.getStringExtra("AdTagUrl"));

        VideoPlayerActivity activity = open(intent);
        Player player = player(activity);
        assertEquals(adTag + "&rdp=0", player.getCurrentMediaItem().localConfiguration.adsConfiguration.adTagUri.toString());
        boolean[] adPlayed = new boolean[1];
        // isPlayingAd is OR-ed in on every poll until STATE_ENDED, so any moment of ad play would
        // be caught.
        AppRun.waitFor(() -> {
            adPlayed[0] |= player.isPlayingAd();
            return player.getPlaybackState() == Player.STATE_ENDED;
        });
        assertFalse(adPlayed[0]);
        // Reaching at least 2900 ms at the end shows the clip itself played through after the ad
        // failed.
        assertTrue(player.getCurrentPosition() >= 2900);
        // Played out: the player closes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedAdStitchedStreamFallsBackToTheItemsMedia() throws Exception {
        ContentServerProcess.ensureStarted();
        // An item carrying an asset key and an API key takes the stream-request path, started with
        // flag 0 and no section.
        ContentTable.ContentItem item = new ContentTable.ContentItem();
        item.setUrl(CLIP);
        item.setTitle("Live");
        item.setDaiAssetKey("asset-110");
        item.setDaiApiKey("key");
        VideoPlayerActivity.startActivity(AppRun.app(), 0, item, null);
        VideoPlayerActivity activity = open(AppSupport.nextStarted());
        // The stream is asked of IMA first; nothing plays meanwhile.
        assertNull(player(activity));

        // IMA answers the stream request with an error, as it does for an unknown asset.
        Field field = VideoPlayerActivity.class.getDeclaredField("mAdsWrapper");
        field.setAccessible(true);
        ((AdErrorEvent.AdErrorListener) field.get(activity)).onAdError(new AdErrorEvent() {
            public AdError getError() {
                return new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.VAST_LOAD_TIMEOUT, "stream request failed");
            }
            public Object getUserRequestContext() {
                return null;
            }
        });
        // The player is fetched only after the error, because only then does the activity build
        // one on the item's URL.
        Player player = player(activity);
        AppRun.waitFor(() -> player.getPlaybackState() == Player.STATE_READY);
        assertEquals(CLIP, player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(player.isPlaying());
    }

    @Test
    public void youTubeLinkInAStoryOpensTheYouTubePlayer() throws Exception {
        SectionFrontActivity front = AppRun.start();
        // The list and its row tagged 0 load asynchronously, so the test waits for both before
        // clicking.
        AppRun.waitFor(() -> front.findViewById(R.id.sfListView) != null
                && front.findViewById(R.id.sfListView).findViewWithTag(0) != null);
        front.findViewById(R.id.sfListView).findViewWithTag(0).performClick();
        StoryViewActivity story = Robolectric.buildActivity(StoryViewActivity.class, AppSupport.nextStarted()).setup().get();
        // The story's WebView shows and gets its client asynchronously; the test waits for both
        // before feeding a URL.
        AppRun.waitFor(() -> findWebView(story.getWindow().getDecorView()) != null
                && shadowOf(findWebView(story.getWindow().getDecorView())).getWebViewClient() != null);
        WebView webView = findWebView(story.getWindow().getDecorView());

        String embed = "https://www.youtube.com/embed/abc123";
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, tap("whiz://iframe-" + embed)));
        Intent intent = AppSupport.nextStarted();
        assertEquals(YouTubePlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(embed, intent.getStringExtra("youTubeUrl"));
    }

    @Test
    public void videoLinkParametersChooseThePreroll() throws Exception {
        String appAd = AppRun.BASE + "vast/app?sz=1";
        AppRun.config("ccpa_enabled", true);
        AppRun.config("video_ad_url", new JSONObject().put("google_code", appAd));
        Context app = AppRun.app();

        // A push link: played without preroll, started as a new task from the receiver.
        VideoPlayerActivity.startActivity(app, VideoPlayerActivity.FROM_PUSH, "T", CLIP + "?nopreroll=1", "");
        Intent intent = AppSupport.nextStarted();
        assertEquals(CLIP, intent.getStringExtra("VideoUrl"));
        assertNull(intent.getStringExtra("AdTagUrl"));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // The link's own ad tag, URL-encoded, wins over the app's.
        String linkAd = AppRun.BASE + "vast/link?a=1&b=2";
        // The videoVastUrl parameter is decoded and used as given, with no rdp added, and it is
        // also removed from VideoUrl.
        VideoPlayerActivity.startActivity(app, 1, "T", CLIP + "?videoVastUrl=" + URLEncoder.encode(linkAd, "UTF-8"), null);
        intent = AppSupport.nextStarted();
        assertEquals(CLIP, intent.getStringExtra("VideoUrl"));
        assertEquals(linkAd, intent.getStringExtra("AdTagUrl"));

        // Otherwise the app's preroll, with the CCPA choice.
        VideoPlayerActivity.startActivity(app, 1, "T", CLIP, null);
        // With no link parameters, the app tag gets "&rdp=0" because ccpa_enabled is on and no
        // choice is stored yet.
        assertEquals(appAd + "&rdp=0", AppSupport.nextStarted().getStringExtra("AdTagUrl"));
    }

    @Test
    public void sectionPrerollOverridesTheAppPrerollKeyByKey() throws Exception {
        String appAd = AppRun.BASE + "vast/app?sz=1";
        String sectionAd = AppRun.BASE + "vast/section?sz=1";
        AppRun.config("ccpa_enabled", true);
        AppRun.config("video_ad_url", new JSONObject().put("google_code", appAd));

        // The section code replaces the app's: sectionAd plus "&rdp=0".
        assertEquals(sectionAd + "&rdp=0", adTagFor("{\"google_code\":\"" + sectionAd + "\"}"));
        // An empty or missing section code keeps the app's.
        assertEquals(appAd + "&rdp=0", adTagFor("{\"google_code\":\"\"}"));
        assertEquals(appAd + "&rdp=0", adTagFor("{\"google_audio_code\":\"x\"}"));
        assertEquals(appAd + "&rdp=0", adTagFor(null));
        // The user's Do-Not-Sell choice goes into the tag once, as given.
        PreferenceManager.getDefaultSharedPreferences(AppRun.app()).edit().putInt("gad_rdp", 1).commit();
        assertEquals(sectionAd + "&rdp=1", adTagFor("{\"google_code\":\"" + sectionAd + "\"}"));
        assertEquals(sectionAd + "&rdp=0", adTagFor("{\"google_code\":\"" + sectionAd + "&rdp=0\"}"));
        // No preroll anywhere: no ad tag, also with an empty app code.
        AppRun.config("video_ad_url", new JSONObject().put("google_code", ""));
        assertTrue(TextUtils.isEmpty(adTagFor("{\"google_code\":\"\"}")));
    }

    /**
     * Starts the player for a plain clip item in a "Videos" section whose preroll JSON is
     * sectionPreroll, and returns the AdTagUrl of the intent that was started.
     */
    private static String adTagFor(String sectionPreroll) throws Exception {
        SectionHandler.NewsSection section = new SectionHandler.NewsSection();
        section.mLabel = "Videos";
        section.mPrerollAdUrl = sectionPreroll;
        ContentTable.ContentItem item = new ContentTable.ContentItem();
        item.setUrl(CLIP);
        item.setTitle("T");
        VideoPlayerActivity.startActivity(AppRun.app(), 0, item, section);
        return AppSupport.nextStarted().getStringExtra("AdTagUrl");
    }

    @Test
    public void closingAPlayerOpenedFromAPushShowsTheApp() throws Exception {
        ContentServerProcess.ensureStarted();
        // A push start whose last argument is empty; the close button finishes the player and
        // starts the section front.
        VideoPlayerActivity.startActivity(AppRun.app(), VideoPlayerActivity.FROM_PUSH, "T", CLIP, "");
        VideoPlayerActivity activity = open(AppSupport.nextStarted());
        activity.findViewById(R.id.videoClose).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(SectionFrontActivity.class.getName(), AppSupport.nextStarted().getComponent().getClassName());
    }

    @Test
    public void hiddenPlayerComesBackAtTheSamePosition() throws Exception {
        ContentServerProcess.ensureStarted();
        // nopreroll=1 keeps ads out, so positions measure the clip alone.
        VideoPlayerActivity.startActivity(AppRun.app(), 0, "T", CLIP + "?nopreroll=1", null);
        ActivityController<VideoPlayerActivity> controller =
                Robolectric.buildActivity(VideoPlayerActivity.class, AppSupport.nextStarted()).setup();
        opened.add(controller);
        Player first = player(controller.get());
        AppRun.waitFor(() -> first.getCurrentPosition() >= 1000);
        // Stopping releases playback to IDLE; the position is read after that stop and kept.
        controller.pause().stop();
        long position = first.getCurrentPosition();
        assertEquals(Player.STATE_IDLE, first.getPlaybackState());

        // Restarting builds a new Player that must resume at the saved position, within 1000 ms
        // after it.
        controller.start().resume();
        Player second = player(controller.get());
        AppRun.waitFor(() -> second.getPlaybackState() == Player.STATE_READY);
        assertTrue(second != first);
        assertTrue(second.getCurrentPosition() >= position);
        assertTrue(second.getCurrentPosition() < position + 1000);
    }

    /**
     * Depth-first search for the first WebView with isShown true, so a hidden one is passed over.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView && view.isShown()) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Mimics a user's tap on a link: a main-frame GET with a gesture, not a redirect, and with no
     * headers.
     */
    private static WebResourceRequest tap(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}

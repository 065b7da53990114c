/*
 * Tests story reading from the section front: opening a tapped item in StoryViewActivity, paging,
 * font size and sharing, a photo in the media viewer, a search result and the saved stories list.
 * setUp starts the app and builds a section front before each test. Intents started by the front
 * or by a story are caught through Robolectric shadows and passed to open(), which checks their
 * target and builds the activity. page() then waits until a story page's WebView has been given
 * HTML containing an expected sentence, which tells the tests that the right story is on screen.
 */
package com.calvabex.content;

import static com.calvabex.content.ContentApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.calvabex.activity.MediaViewerActivity;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.StoryViewActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.fragments.FontSettingsFragment;
import com.calvabex.fragments.SavedStoryFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.pager.StoryDetailFragment;
import com.calvabex.pager.StoryMediaFragment;
import com.calvabex.utils.UserPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** J6 and J7: a story opened from the section front, its photos, saving it and the saved list. */
@RunWith(RobolectricTestRunner.class)
public class StoryTest {
    /**
     * The section front built in setUp, from which each test taps or navigates.
     */
    private SectionFrontActivity front;

    @Before
    public void setUp() throws Exception {
        start();
        front = sectionFront();
    }

    private static StoryViewActivity open(Intent intent) {
        // Fails at once if the intent would start some other screen.
        assertEquals(StoryViewActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(StoryViewActivity.class, intent).setup().get();
    }

    /** The story page showing text, once its HTML is loaded into the page's WebView. */
    private static StoryDetailFragment page(StoryViewActivity activity, String text) throws InterruptedException {
        // A one-slot array holds the match because the lambda cannot assign a local variable.
        StoryDetailFragment[] found = new StoryDetailFragment[1];
        waitFor(() -> {
            // Every StoryDetailFragment that has a view is checked, since the pager may keep more
            // than one page alive.
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof StoryDetailFragment && f.getView() != null) {
                    WebView web = f.getView().findViewById(R.id.webView);
                    // Only the data of the last loadDataWithBaseURL call is looked at, and a page
                    // that has not loaded anything yet is skipped.
                    if (shadowOf(web).getLastLoadDataWithBaseURL() != null
                            && shadowOf(web).getLastLoadDataWithBaseURL().data.contains(text)) {
                        found[0] = (StoryDetailFragment) f;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    @Test
    public void storyTappedOnSectionFrontShowsItsTextAndPagesToTheNext() throws Exception {
        // Item 0 of Top News is the river park story.
        StoryViewActivity story = open(tapItem(front, 0));
        page(story, "Work starts in the spring.");
        assertEquals("Council approves new river park", story.getStory().getTitle());

        ((ViewPager) story.findViewById(R.id.storyPager)).setCurrentItem(1);
        // Paging to index 1 loads the next story in the section's order, the library story.
        page(story, "Sunday hours are unchanged.");
        assertEquals("Library extends weekend hours", story.getStory().getTitle());
    }

    @Test
    public void headerSetsFontSizeOfPageAndSharesStoryLink() throws Exception {
        StoryViewActivity story = open(tapItem(front, 0));
        WebView web = page(story, "Work starts in the spring.").getView().findViewById(R.id.webView);

        // The font button opens the font settings dialog, which is found by its tag once the
        // looper has run.
        story.findViewById(R.id.fontSize).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fonts = (DialogFragment) story.getSupportFragmentManager().findFragmentByTag(FontSettingsFragment.TAG);
        SeekBar seekBar = fonts.getDialog().findViewById(R.id.seekBar);
        seekBar.setProgress(3);
        // The listener is called directly with fromUser set to true, as a user's drag would report
        // it. Step 3 gives a text zoom of 140, applied to the open page and saved in UserPrefs.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3, true);
        assertEquals(140, web.getSettings().getTextZoom());
        assertEquals(140, UserPrefs.getFontSize());

        story.findViewById(R.id.share).performClick();
        // Share starts a chooser that wraps the send intent, whose text carries the title, a blank
        // line, "Link:" and the story's link.
        Intent chooser = shadowOf(story).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Council approves new river park\n\nLink:\nhttp://127.0.0.1:8765/article/101"));
    }

    @Test
    public void photoOfStoryOpensMediaViewer() throws Exception {
        StoryViewActivity story = open(tapItem(front, 0));
        StoryDetailFragment storyPage = page(story, "Work starts in the spring.");
        // The media fragment is a child of the story page and may arrive after the page loads, so
        // the test waits for it.
        waitFor(() -> !storyPage.getChildFragmentManager().getFragments().isEmpty());
        StoryMediaFragment media = (StoryMediaFragment) storyPage.getChildFragmentManager().getFragments().get(0);
        // Tapping the image starts the media viewer, and its intent is built into a real activity.
        media.getView().findViewById(R.id.image).performClick();

        Intent intent = shadowOf(story).getNextStartedActivity();
        assertEquals(MediaViewerActivity.class.getName(), intent.getComponent().getClassName());
        MediaViewerActivity viewer = Robolectric.buildActivity(MediaViewerActivity.class, intent).setup().get();
        assertEquals("Council approves new river park", ((TextView) viewer.findViewById(R.id.title)).getText().toString());
        assertEquals("The river bank at dawn", ((TextView) viewer.findViewById(R.id.caption)).getText().toString());
        assertEquals("1 of 1", ((TextView) viewer.findViewById(R.id.photoCount)).getText().toString());

        // a tap on the photo shows it alone
        viewer.findViewById(R.id.imageView).performClick();
        assertEquals(View.GONE, viewer.findViewById(R.id.headerLayout).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.caption).getVisibility());
    }

    @Test
    public void searchResultOpensInTheStoryViewAsItsSectionSellsIt() throws Exception {
        // The menu button opens the settings page, and its search entry opens the search fragment;
        // each step idles the looper so the fragment transaction has completed.
        front.findViewById(R.id.sectionSelector_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        front.getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT").getView().findViewById(R.id.search).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View search = front.getSupportFragmentManager().findFragmentByTag("SEARCH_FRAGMENT").getView();
        EditText term = search.findViewById(R.id.searchText);
        // Setting the text and firing the IME search action runs the search, and the wait ends
        // once the results list shows its one row.
        term.setText("taxes");
        term.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView results = search.findViewById(R.id.listView);
        waitFor(() -> results.getAdapter() != null && results.getChildCount() == 1);

        // The result's intent is taken from the front and opened the same way as a tapped story.
        results.performItemClick(results.getChildAt(0), 0, 0);
        StoryViewActivity story = open(shadowOf(front).getNextStartedActivity());
        String html = shadowOf((WebView) page(story, "The city budget grows by four percent").getView()
                .findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        // The page's HTML holds the headline and the byline as well as the body text.
        assertTrue(html.contains("Inside the budget: where your taxes go") && html.contains("Morgan Chen"));
        // paid in the Premium section: the reader's view is one of the paymeter's free views
        waitFor(() -> UserPrefs.getFreeStoryViewedCount() == 1);
    }

    @Test
    public void savedStoryIsListedOpenedAndRemoved() throws Exception {
        StoryViewActivity story = open(tapItem(front, 0));
        page(story, "Work starts in the spring.");
        // Saving sets the result code that tells the front the saved list has changed.
        story.findViewById(R.id.save).performClick();
        assertEquals(StoryViewActivity.RESULT_SAVED_STORIES_CHANGED, shadowOf(story).getResultCode());
        assertEquals(Arrays.asList("Council approves new river park"), titles(new ContentTable().getSavedContentList()));

        // menu, saved tab
        front.findViewById(R.id.sectionSelector_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The saved entry on the menu opens SavedStoryFragment.
        front.getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT").getView().findViewById(R.id.saved).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SavedStoryFragment saved = (SavedStoryFragment) front.getSupportFragmentManager().findFragmentByTag(SavedStoryFragment.TAG);
        ListView list = saved.getView().findViewById(R.id.listView);
        // The adapter holds one row, and the first shown text is that story's title.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(Arrays.asList("Council approves new river park"), shownTexts(list).subList(0, 1));

        // opened from the list it reads the saved copy; unsaving it empties the list
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Opened from the saved list, the story is started for a result, so the front can refresh
        // the list when it returns.
        ShadowActivity.IntentForResult started = shadowOf(front).getNextStartedActivityForResult();
        StoryViewActivity savedStory = open(started.intent);
        page(savedStory, "Work starts in the spring.");
        // On a saved story the same button unsaves it, which empties the saved table.
        savedStory.findViewById(R.id.save).performClick();
        assertTrue(new ContentTable().getSavedContentList().isEmpty());

        // Feeding the viewer's result back to the front makes the saved list reload. With nothing
        // saved, the list is hidden and the fragment's text view shows instead.
        shadowOf(front).receiveResult(started.intent, shadowOf(savedStory).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, saved.getView().findViewById(R.id.textView).getVisibility());
    }
}

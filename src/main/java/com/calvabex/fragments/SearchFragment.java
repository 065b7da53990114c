/*
 * Runs a search on a background thread. The term from the keyboard's search action is appended to
 * the configured search URL, and the response is parsed as section content. The results are stored
 * in the content table under SEARCH_SECTION_ID, logged to analytics and shown as a list of titles.
 * showResults builds a NewsSection describing the search and keeps the result list. Both are
 * handed to StoryViewActivity with the tapped position, and each new search replaces the stored
 * rows of the previous one.
 */
package com.calvabex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.calvabex.activity.StoryViewActivity;
import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.database.ContentTable;
import com.calvabex.database.Database;
import com.calvabex.mflib_common.R;
import com.calvabex.network.JsonParser;
import com.calvabex.network.NetworkHelper;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.Utils;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The search tab of the menu. The search URL of the app config, followed by the URL-encoded term,
 * answers in the section content format; a tapped result opens in the story view, paging through
 * the results.
 */
public class SearchFragment extends Fragment {
    /**
     * The results are not a section of the app; the story view leaves out section look-ups for it.
     */
    public static final int SEARCH_SECTION_ID = -99;

    private EditText mSearchText;
    private ListView mListView;
    private TextView mEmptyMsg;
    private View mProgress;
    private SectionHandler.NewsSection mSearchSection;
    private ArrayList<ContentTable.ContentItem> mResults;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_search, container, false);

        mSearchText = rootView.findViewById(R.id.searchText);
        mListView = rootView.findViewById(R.id.listView);
        mEmptyMsg = rootView.findViewById(R.id.emptyMsg);
        mProgress = rootView.findViewById(R.id.progress);

        // Only the IME search action runs a search and is consumed; other actions fall through to
        // the default handling.
        mSearchText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(v.getText().toString().trim());
                return true;
            }
            return false;
        });
        // The whole result list goes with the position, so the story view can page through all
        // results from the tapped one.
        mListView.setOnItemClickListener((parent, view, position, id) ->
                StoryViewActivity.launchActivity(requireContext(), mSearchSection, mResults, position));

        return rootView;
    }

    private void search(final String term) {
        // Returns with nothing changed on screen, so an earlier result list stays, when the term
        // is empty, no search URL is configured or there is no network.
        if (TextUtils.isEmpty(term) || TextUtils.isEmpty(AppConfig.getSearchUrl())
                || !NetworkHelper.isNetworkConnected(requireActivity(), true)) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
        mEmptyMsg.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);

        new Thread("SearchFragment") {
            @Override
            public void run() {
                ArrayList<ContentTable.ContentItem> results = null;
                String url = null;
                try {
                    // URLEncoder turns "red car" into "red+car", which is appended directly, so
                    // the configured URL must end where the term belongs.
                    url = AppConfig.getSearchUrl() + URLEncoder.encode(term, "UTF-8");
                    String response = NetworkHelper.getDataAsString(url);
                    // A null response leaves results null; showResults then shows the empty
                    // message.
                    if (response != null) {
                        results = new JsonParser().parseContent(new ByteArrayInputStream(response.getBytes(StandardCharsets.UTF_8)), false, false);
                    }
                    if (results != null) {
                        // stored under the search id, as a section stores its content, for the
                        // story view to read; each keeps the section it is sold under as its sub-section
                        for (ContentTable.ContentItem item : results) {
                            // The section id is copied to the sub-section before it is overwritten
                            // with SEARCH_SECTION_ID.
                            item.setSubSectionId(item.getSectionID());
                            item.setSectionId(SEARCH_SECTION_ID);
                        }
                        // The previous search's rows are deleted first, so only the current
                        // results sit under the search id. This runs only when parsing produced a
                        // list, so a failed search keeps the old rows.
                        Database.getDB().delete("content", "category_id=?", new String[]{String.valueOf(SEARCH_SECTION_ID)});
                        Database.saveContent(results);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Logged for every attempt, failed ones included; url stays null if encoding
                // failed.
                AnalyticsManager.onSearchEvent("Search", url, term);

                final ArrayList<ContentTable.ContentItem> finalResults = results;
                final String searchUrl = url;
                // The fragment may have been detached while the request ran; then nothing is
                // posted.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> showResults(term, searchUrl, finalResults));
                }
            }
        }.start();
    }

    private void showResults(String term, String url, ArrayList<ContentTable.ContentItem> results) {
        if (!isAdded()) {
            return;
        }
        mProgress.setVisibility(View.GONE);

        mSearchSection = new SectionHandler.NewsSection();
        mSearchSection.mSectionId = SEARCH_SECTION_ID;
        mSearchSection.mLabel = getString(R.string.search_results);
        mSearchSection.mSearchTerm = term;
        mSearchSection.mUrl = url;
        mSearchSection.mSectionType = 2;
        mSearchSection.mProductCode = "";
        // Null results become an empty list, so the adapter and the item click never see null.
        mResults = results != null ? results : new ArrayList<>();

        ArrayList<String> titles = new ArrayList<>(mResults.size());
        for (ContentTable.ContentItem item : mResults) {
            titles.add(Utils.stripHTMLTags(item.getTitle()));
        }
        mListView.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, titles));
        // The empty message shows alike for no results, a null response or a failed parse.
        mEmptyMsg.setVisibility(mResults.isEmpty() ? View.VISIBLE : View.GONE);
    }
}

/*
 * The list is drawn by one path, showPapers, whether the papers came from the intent extra or from
 * PubListDownloader, whose callbacks this activity implements. onDownloadComplete posts to the UI
 * thread with runOnUiThread, so it may be called from any thread. The progress view stays visible
 * until showPapers hides it. A failure to start the download, or a reported error, ends the
 * activity with the cancelled result set at the start of onCreate.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.mflib_common.R;
import com.calvabex.model.Paper;
import com.calvabex.network.PubListDownloader;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the publications of the group (request code 104). The list comes in the "publications"
 * extra, or is downloaded when the extra is missing. Picking one stores its id (PUBLICATION_ID)
 * and name and returns RESULT_OK; going back returns RESULT_CANCELED.
 */
public class PaperSelectorActivity extends MFFragmentActivity implements PubListDownloader.DownloadListener {

    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPortraitOnlyOnPhone();
        setContentView(R.layout.activity_paper_selector);
        // This is set before anything can fail, so every exit other than a tap on a row reports
        // RESULT_CANCELED, including the catch below and download errors.
        setResult(Activity.RESULT_CANCELED);

        mListView = findViewById(android.R.id.list);
        UIUtils.setAppColor(findViewById(android.R.id.progress));

        ArrayList<Paper> papers = getIntent().getParcelableArrayListExtra("publications");
        // An empty list in the extra is treated like a missing one and leads to a download.
        if (papers != null && papers.size() > 0) {
            showPapers(papers);
        } else {
            try {
                new PubListDownloader(this).download(this);
            } catch (Exception e) {
                e.printStackTrace();
                // If the download cannot even be started, there is nothing to pick, so the
                // activity closes.
                finish();
            }
        }
    }

    @Override
    public void onDownloadComplete(final List<Paper> publist) {
        runOnUiThread(() -> showPapers(publist));
    }

    @Override
    public void onDownloadError(String errMsg) {
        // showToast posts the message to the UI thread; the activity then closes with the
        // cancelled result.
        showToast(errMsg);
        finish();
    }

    private void showPapers(final List<Paper> papers) {
        // This hides the spinner that onCreate tinted with the app colour; it stays up for the
        // whole download.
        findViewById(android.R.id.progress).setVisibility(View.GONE);

        mListView.setAdapter(new ArrayAdapter<Paper>(this, android.R.layout.simple_list_item_2, android.R.id.text1, papers) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates or reuses the two-line row and writes the Paper's
                // toString into text1; both texts are overwritten below.
                View view = super.getView(position, convertView, parent);
                Paper paper = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(paper.getName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(paper.getPubCity() + ", " + paper.getPubState());
                return view;
            }
        });

        mListView.setOnItemClickListener((parent, view, position, id) -> {
            // The position is looked up in the same list that was given to the adapter, so it maps
            // straight to the tapped Paper.
            Paper paper = papers.get(position);
            UserPrefs.setCurrentPubId(paper.getId());
            AppConfig.setPaperName(paper.getName());
            setResult(Activity.RESULT_OK);
            finish();
        });
    }
}

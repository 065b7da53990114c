/*
 * The launch method keeps the media list in a static field and starts the activity with the start
 * position and title as extras. onCreate builds a pager from a PhotosWorker over
 * MediaPhotos.imageWorkerUrlsAdapter, moves to the position without animation, and calls
 * onPageSelected itself so the first page gets its caption and counter. Each later page change
 * reads its caption from the same static list, strips HTML from it and sets the "n of count"
 * label. toggleFullScreen and onPageSelected share mIsFullScreen, so while the header is hidden,
 * captions stay hidden on every page the reader swipes to.
 */
package com.calvabex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.calvabex.imagepager.MediaPhotos;
import com.calvabex.imagepager.PhotosWorker;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Full-screen pager over a story's media (photos, and the thumbnails of its videos and audio),
 * opened from the story's media strip. A tap on a photo hides or shows the header and caption.
 */
public class MediaViewerActivity extends MFFragmentActivity implements ViewPager.OnPageChangeListener {

    /**
     * One entry of a story's media list. type is "photo", "video" or "audio" as the feed names it.
     */
    public static class Media implements Serializable {
        private static final long serialVersionUID = 1L;

        public String type;
        public String url;
        public String thumbnail;
        public String caption;
    }

    /**
     * The list is handed over through this static field, not the intent. Each launchActivity call
     * replaces it for every viewer, and onPageSelected reads captions from it by index.
     */
    private static ArrayList<Media> mMediaList = null;

    private PhotosWorker mImageWorker;
    private View mHeaderLayout;
    private TextView mCaption;
    private TextView mPhotoCount;
    private boolean mIsFullScreen = false;

    public static ArrayList<Media> getMediaList() {
        return mMediaList;
    }

    /**
     * Shows the media list from the entry at position.
     */
    public static void launchActivity(Context context, ArrayList<Media> mediaList, int position, String title) {
        // This is set before startActivity, so the list is in place when the new instance's
        // onCreate asks for pages.
        mMediaList = mediaList;

        Intent intent = new Intent(context, MediaViewerActivity.class);
        intent.putExtra("Position", position);
        intent.putExtra("Title", title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_viewer);

        // The pager's adapter comes from this worker, and onPageSelected takes the page count from
        // the worker's adapter rather than from mMediaList.
        mImageWorker = new PhotosWorker(MediaPhotos.imageWorkerUrlsAdapter);
        mHeaderLayout = findViewById(R.id.headerLayout);
        mCaption = findViewById(R.id.caption);
        mPhotoCount = findViewById(R.id.photoCount);
        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("Title"));
        findViewById(R.id.closeButton).setOnClickListener(v -> finish());

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(mImageWorker.newPagerAdapter(getSupportFragmentManager()));
        pager.addOnPageChangeListener(this);

        int position = getIntent().getIntExtra("Position", 0);
        // The direct call that follows fills the caption and counter even when the pager reports
        // no page change, as for position 0. A second run for the same page only sets the same
        // texts again.
        pager.setCurrentItem(position, false);
        onPageSelected(position);
    }

    public PhotosWorker getImageWorker() {
        return mImageWorker;
    }

    public void toggleFullScreen() {
        // Entering full screen hides both the header and the caption. On leaving, the caption
        // comes back only if it holds text, so an empty caption stays hidden.
        mIsFullScreen = !mIsFullScreen;
        mHeaderLayout.setVisibility(mIsFullScreen ? View.GONE : View.VISIBLE);
        mCaption.setVisibility(mIsFullScreen || TextUtils.isEmpty(mCaption.getText()) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        int count = mImageWorker.getAdapter().getSize();
        // Any position past the adapter's size is ignored. For example, a Position extra of 5 with
        // 3 entries leaves the caption and counter as the layout has them.
        if (position >= count) {
            return;
        }
        // The caption is stripped of HTML tags before display, and an empty result keeps the
        // caption view gone.
        String caption = Utils.stripHTMLTags(mMediaList.get(position).caption);
        mCaption.setText(caption);
        mCaption.setVisibility(mIsFullScreen || TextUtils.isEmpty(caption) ? View.GONE : View.VISIBLE);
        // The counter is one-based: position 0 of 4 entries passes 1 and 4 to the format string.
        mPhotoCount.setText(getString(R.string.photo_count, position + 1, count));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}

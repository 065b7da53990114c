/*
 * openPhotoGallery turns a gallery item's JSON media list into ContentItems, one per photo, and
 * stores them in the static mPhotoList. It then starts the activity with the section id, title and
 * URL as extras. onCreate builds the pager from a PhotosWorker over Photos.imageWorkerUrlsAdapter,
 * fills the first page's caption and counter by calling onPageSelected(0), and logs a single page
 * view for the gallery. Each later page change reads its caption and the total count from
 * mPhotoList.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.database.ContentTable;
import com.calvabex.imagepager.PhotoDetailFragment;
import com.calvabex.imagepager.Photos;
import com.calvabex.imagepager.PhotosWorker;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Full-screen pager over the photos of a gallery item, one PhotoDetailFragment a photo, with the
 * photo's caption and its position below.
 */
public class PhotoViewerActivity extends MFFragmentActivity implements ViewPager.OnPageChangeListener {

    /**
     * The photos of the gallery being shown, one item a photo (its URL, caption and the gallery's
     * title). Filled by openPhotoGallery before the activity starts.
     */
    public static ArrayList<ContentTable.ContentItem> mPhotoList = new ArrayList<>();

    private PhotosWorker mImageWorker;
    private TextView mCaption;
    private TextView mPhotoCount;

    /**
     * Opens the gallery's photos, taken from its media list. Videos and audio show their thumbnail;
     * a gallery without media shows its icon.
     */
    public static void openPhotoGallery(Context context, int sectionId, ContentTable.ContentItem gallery) {
        // The list is built before the intent, so it is in place when the pager asks for photos.
        mPhotoList = getPhotos(gallery, sectionId);

        Intent intent = new Intent(context, PhotoViewerActivity.class);
        intent.putExtra("SectionId", sectionId);
        intent.putExtra("Title", gallery.getTitle());
        intent.putExtra("Url", gallery.getUri());
        // startActivity from a context that is not an activity needs FLAG_ACTIVITY_NEW_TASK. When
        // started from an activity, the viewer joins that activity's task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static ArrayList<ContentTable.ContentItem> getPhotos(ContentTable.ContentItem gallery, int sectionId) {
        ArrayList<ContentTable.ContentItem> photos = new ArrayList<>();
        try {
            // The media list is parsed only when the gallery has one. Because the catch sits
            // outside the loop, a JSON error drops the remaining entries but keeps those already
            // added.
            if (!TextUtils.isEmpty(gallery.getMediaList())) {
                JSONArray array = new JSONArray(gallery.getMediaList());
                for (int i = 0; i < array.length(); i++) {
                    JSONObject media = array.optJSONObject(i);
                    // Entries that are not JSON objects are skipped.
                    if (media == null) {
                        continue;
                    }
                    String type = media.optString("type");
                    // The type match ignores case. Any other type, or a missing one, is read as a
                    // photo whose URL is under the media key.
                    boolean isPlayable = type.equalsIgnoreCase("video") || type.equalsIgnoreCase("audio");
                    // For example, an entry with type "Video" and thumbnail a.jpg adds a photo
                    // whose URL is a.jpg, along with the entry's caption.
                    photos.add(newPhoto(gallery, sectionId, media.optString(isPlayable ? "thumbnail" : "media"), media.optString("caption")));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The icon is used only when no entry was added, as with an empty or broken media list.
        // Without an icon too, the list stays empty and onPageSelected returns at once.
        if (photos.isEmpty() && !TextUtils.isEmpty(gallery.getIconPath())) {
            photos.add(newPhoto(gallery, sectionId, gallery.getIconPath(), gallery.getCaption()));
        }
        return photos;
    }

    private static ContentTable.ContentItem newPhoto(ContentTable.ContentItem gallery, int sectionId, String url, String caption) {
        ContentTable.ContentItem photo = new ContentTable.ContentItem();
        // Every entry is typed as a photo and carries the gallery's title, whatever the media's
        // own type was.
        photo.setType("photo");
        photo.setSectionId(sectionId);
        photo.setTitle(gallery.getTitle());
        photo.setUrl(url);
        photo.setCaption(caption);
        return photo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_viewer);

        mImageWorker = new PhotosWorker(Photos.imageWorkerUrlsAdapter);
        mCaption = findViewById(R.id.caption);
        mPhotoCount = findViewById(R.id.photoCount);
        findViewById(R.id.closeButton).setOnClickListener(v -> finish());

        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(mImageWorker.newPagerAdapter(getSupportFragmentManager()));
        pager.addOnPageChangeListener(this);
        // The viewer always starts on the first photo; no position extra is read.
        onPageSelected(0);

        // One page view is logged for the whole gallery, using the extras set in openPhotoGallery;
        // page changes log nothing.
        AnalyticsManager.logPageView(this, getIntent().getStringExtra("Title"), getIntent().getStringExtra("Url"));
    }

    public PhotosWorker getImageWorker() {
        return mImageWorker;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        int count = mPhotoList.size();
        // This guards the direct call from onCreate on an empty list: with count 0, position 0
        // returns, and the caption and counter keep their layout text.
        if (position >= count) {
            return;
        }
        String caption = Utils.stripHTMLTags(mPhotoList.get(position).getCaption());
        mCaption.setText(caption);
        mCaption.setVisibility(TextUtils.isEmpty(caption) ? View.GONE : View.VISIBLE);
        // The counter is one-based: the second of five photos passes 2 and 5 to the format string.
        mPhotoCount.setText(getString(R.string.photo_count, position + 1, count));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}

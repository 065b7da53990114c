package com.calvabex.imagepager;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;

/**
 * Loads the photos of a photo pager into their views. The adapter tells how many photos there are
 * and which URL each one has.
 */
public class PhotosWorker {

    /**
     * The photo source of a pager: Photos for a gallery, MediaPhotos for a story's media.
     */
    public static abstract class ImageWorkerAdapter {
        public abstract Object getItem(int num);

        public abstract int getSize();
    }

    private final ImageWorkerAdapter mAdapter;

    public PhotosWorker(ImageWorkerAdapter adapter) {
        mAdapter = adapter;
    }

    public ImageWorkerAdapter getAdapter() {
        return mAdapter;
    }

    /** The pages of a photo viewer: a PhotoDetailFragment for each photo of the adapter. */
    public PagerAdapter newPagerAdapter(FragmentManager fragmentManager) {
        return new FragmentStatePagerAdapter(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                return mAdapter.getSize();
            }

            @Override
            public Fragment getItem(int position) {
                return PhotoDetailFragment.newInstance(position);
            }
        };
    }

    /**
     * The view's tag, when set, is its progress view: it is hidden once the photo has loaded or
     * failed.
     */
    public void loadImage(String url, PhotoView imageView) {
        final Object tag = imageView.getTag();
        Glide.with(imageView).load(url).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                hideProgress(tag);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                hideProgress(tag);
                return false;
            }
        }).into(imageView);
    }

    private void hideProgress(Object tag) {
        if (tag instanceof View) {
            ((View) tag).setVisibility(View.GONE);
        }
    }
}

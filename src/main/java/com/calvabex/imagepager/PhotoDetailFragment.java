/*
 * Shows one pager page: a zoomable image chosen by an index passed in the fragment arguments.
 * newInstance stores the index, onCreate reads it back, onCreateView inflates the layout and tags
 * the image view with its progress bar, and onActivityCreated picks the image address from the
 * static list of whichever host activity applies, then hands it to that host's image worker. The
 * view must exist before onActivityCreated runs, and cancelWork releases the drawable and the view
 * reference.
 */
package com.calvabex.imagepager;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.github.chrisbanes.photoview.PhotoView;
import com.calvabex.activity.MediaViewerActivity;
import com.calvabex.activity.PhotoViewerActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.ui.UIUtils;

public class PhotoDetailFragment extends Fragment {
    private androidx.fragment.app.FragmentActivity getLifecycleActivity() {
        return getActivity();
    }

  /**
   * Bundle key for the image index; newInstance writes and onCreate reads the value under this
   * same key.
   */
  private static final String IMAGE_DATA_EXTRA = "resId";
  private int mImageNum;
  private PhotoView mImageView;
  private PhotosWorker mImageWorker;
  /**
   * Factory method to generate a new instance of the fragment given an image number.
   *
   * @param imageNum The image number to load
   * @return A new instance of PhotoDetailFragment with imageNum extras
   */
  public static PhotoDetailFragment newInstance(int imageNum) {
    final PhotoDetailFragment f = new PhotoDetailFragment();

    final Bundle args = new Bundle();
    args.putInt(IMAGE_DATA_EXTRA, imageNum);
    f.setArguments(args);
    return f;
  }

  /**
   * Empty constructor, required as per Fragment docs
   */
  public PhotoDetailFragment() {}

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // When no arguments were set, the index falls back to -1.
    mImageNum = getArguments() != null ? getArguments().getInt(IMAGE_DATA_EXTRA) : -1;

  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
          final Bundle savedInstanceState) {
    // Inflate and locate the main ImageView
    final View v = inflater.inflate(R.layout.photo_detail_fragment, container, false);
    mImageView = v.findViewById(R.id.imageView);
    final View progressBar = v.findViewById(android.R.id.progress);
	  UIUtils.setAppColor((ProgressBar)progressBar);
    // The progress bar is stored as the image view's tag, so code given only the image view can
    // reach its progress bar.
    mImageView.setTag(progressBar);
    return v;

  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    try {
      mImageView.setBackgroundColor(Color.BLACK);

	    // The host decides the source list: the photo viewer's list gives a URI directly, while
	    // the media viewer's list needs the type check below.
	    if (getLifecycleActivity() instanceof PhotoViewerActivity) {
            mImageWorker = ((PhotoViewerActivity) getLifecycleActivity()).getImageWorker();

            String url = PhotoViewerActivity.mPhotoList.get(mImageNum).getUri();

            mImageWorker.loadImage(url, mImageView);
        }
        else if (getLifecycleActivity() instanceof MediaViewerActivity) {
		    mImageWorker = ((MediaViewerActivity) getLifecycleActivity()).getImageWorker();
		    String mediaType = MediaViewerActivity.getMediaList().get(mImageNum).type;
            // Same case-insensitive rule as MediaPhotos, so a page and the pager adapter pick the
            // same address for a given entry.
            boolean isVideo = mediaType.equalsIgnoreCase("video") || mediaType.equalsIgnoreCase("audio");
		    String url = isVideo ? MediaViewerActivity.getMediaList().get(mImageNum).thumbnail :
			    MediaViewerActivity.getMediaList().get(mImageNum).url;

		    mImageWorker.loadImage(url, mImageView);

		    // Only media-viewer pages toggle full screen on tap; photo-viewer pages get no click
		    // listener.
		    mImageView.setOnClickListener(v -> ((MediaViewerActivity)getLifecycleActivity()).toggleFullScreen());

	    }


    } catch (Exception e) {
	    // Failures here, such as an index outside the list, are printed rather than rethrown, so
	    // the fragment keeps running.
	    e.printStackTrace();
    }
  }


  /**
   * Clears the shown drawable and drops the view reference; a second call finds the view null, and
   * the resulting exception is caught and printed.
   */
  public void cancelWork() {
    try {
        mImageView.setImageDrawable(null);
	    mImageView = null;
    } catch (Exception e) {
        e.printStackTrace();
    }
  }

}

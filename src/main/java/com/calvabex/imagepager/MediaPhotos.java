/*
 * Supplies the image pager with one image address per entry of the media viewer's shared static
 * media list, through an adapter that answers by index and reports the list's size, or zero when
 * there is no list.
 */
package com.calvabex.imagepager;

import com.calvabex.activity.MediaViewerActivity;

public class MediaPhotos {
  public static final PhotosWorker.ImageWorkerAdapter imageWorkerUrlsAdapter =
		  new PhotosWorker.ImageWorkerAdapter() {
          @Override
          public Object getItem(int num) {
			  if (MediaViewerActivity.getMediaList() == null) {
				  return null;
			  }
			  String mediaType = MediaViewerActivity.getMediaList().get(num).type;
			  // Matching ignores case, so an entry typed "Audio" or "VIDEO" yields its thumbnail,
			  // and any other type yields its url.
			  if (mediaType.equalsIgnoreCase("video") || mediaType.equalsIgnoreCase("audio")) {
				  return MediaViewerActivity.getMediaList().get(num).thumbnail;
			  }
            return MediaViewerActivity.getMediaList().get(num).url;
          }

          @Override
          public int getSize() {
					if (MediaViewerActivity.getMediaList() == null) return 0;
					return MediaViewerActivity.getMediaList().size();
          }
        };
}

/*
 * Adapter that gives the image pager each photo's URI by index from the photo viewer's static
 * list, along with that list's size.
 */
package com.calvabex.imagepager;

import com.calvabex.activity.PhotoViewerActivity;

public class Photos {
  public static final PhotosWorker.ImageWorkerAdapter imageWorkerUrlsAdapter =
		  new PhotosWorker.ImageWorkerAdapter() {
          @Override
          public Object getItem(int num) {
              return PhotoViewerActivity.mPhotoList.get(num).getUri();
          }

          @Override
          public int getSize() {
              return PhotoViewerActivity.mPhotoList.size();
          }
        };
}

package com.calvabex.presenter;

import android.view.View;

/**
 * Told when an ad view has been filled and can be placed in the list.
 */
public interface onAdContainerReadyListener {
    void onAdContainerReady(View adContainer);
}

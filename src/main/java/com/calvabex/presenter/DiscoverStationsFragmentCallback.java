package com.calvabex.presenter;

import androidx.fragment.app.Fragment;

/**
 * Host of the my-stations and more-stations pages; a page passes itself to ask for the other one.
 */
public interface DiscoverStationsFragmentCallback {
    void switchView(Fragment fragment);
}

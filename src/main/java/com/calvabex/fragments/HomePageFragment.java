/*
 * Sets up a grid with two columns on phones and three otherwise, filled by HomePageAdapter. If the
 * hosting activity implements the matching listener interfaces, it receives the grid's scroll
 * changes and learns whether the grid came up empty. scrollToTop lets the host bring the grid back
 * to its first item.
 */
package com.calvabex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.adapter.HomePageAdapter;
import com.calvabex.mflib_common.R;
import com.calvabex.presenter.OnContentDisplayedListener;
import com.calvabex.utils.MFApp;

/**
 * The home page (section type 18): a grid of the app's sections, each opening its section.
 */
public class HomePageFragment extends Fragment {
    /**
     * Kept so scrollToTop can reach the list; it stays null until onCreateView runs.
     */
    private RecyclerView mRecyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_home_page, container, false);

        mRecyclerView = rootView.findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), MFApp.isPhone() ? 2 : 3));
        HomePageAdapter adapter = new HomePageAdapter(getContext());
        mRecyclerView.setAdapter(adapter);

        // The section front hides its header while the grid scrolls down.
        if (getActivity() instanceof View.OnScrollChangeListener) {
            mRecyclerView.setOnScrollChangeListener((View.OnScrollChangeListener) getActivity());
        }
        // The flag is true when the adapter has no items at creation time, so the host can react
        // to an empty home page.
        if (getActivity() instanceof OnContentDisplayedListener) {
            ((OnContentDisplayedListener) getActivity()).onSectionContentDisplayed(adapter.getItemCount() == 0);
        }

        return rootView;
    }

    public void scrollToTop() {
        // scrollToTop may be called before the view exists, and then does nothing.
        if (mRecyclerView != null) {
            mRecyclerView.smoothScrollToPosition(0);
        }
    }
}

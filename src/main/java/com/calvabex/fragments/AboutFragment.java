package com.calvabex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.calvabex.mflib_common.R;

/**
 * The about page on phones: AppConfig.getAboutText(), the app version and the credits.
 */
public class AboutFragment extends Fragment {

    public AboutFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.about_fragment, container, false);
        // Taps must not reach the screen underneath.
        rootView.setOnClickListener(null);
        rootView.findViewById(R.id.aboutClose).setOnClickListener(v -> getParentFragmentManager().popBackStack());
        AboutDialogFragment.showAbout(rootView);
        return rootView;
    }
}

/*
 * Builds the about dialog by inflating its own layout, wiring its close button to dismiss, and
 * passing the root view to showAbout. AboutFragment calls the same showAbout with its phone
 * layout, so both pages share the title, version and credits toggle.
 */
package com.calvabex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;

/**
 * The about page as a dialog (tablets): AppConfig.getAboutText(), the app version and the
 * credits (res raw/credits.html).
 */
public class AboutDialogFragment extends DialogFragment {

    /**
     * The framework recreates a fragment through a public no-argument constructor, so this must
     * stay.
     */
    public AboutDialogFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.about_dialog_fragment, container, false);
        rootView.findViewById(R.id.aboutClose).setOnClickListener(v -> dismiss());
        showAbout(rootView);
        return rootView;
    }

    /**
     * Fills an about layout; its credits button switches the page between the about text and the
     * credits.
     */
    static void showAbout(View rootView) {
        ((TextView) rootView.findViewById(R.id.aboutTitle)).setText("About " + AppConfig.getPaperName());
        ((TextView) rootView.findViewById(R.id.aboutVersion)).setText(
                "Version " + rootView.getResources().getString(R.string.appVersionString));

        final WebView webView = rootView.findViewById(R.id.aboutWebView);
        final TextView creditsButton = rootView.findViewById(R.id.aboutCredits);
        showAboutText(webView);
        creditsButton.setOnClickListener(v -> {
            // The toggle state lives in the button's tag: a null tag counts as false. The first
            // tap sets it true and loads the credits; the second sets it false and reloads the
            // about text.
            boolean showCredits = !Boolean.TRUE.equals(v.getTag());
            v.setTag(showCredits);
            if (showCredits) {
                webView.loadUrl("file:///android_res/raw/credits.html");
            } else {
                showAboutText(webView);
            }
            // The label names the page the next tap will show, not the page on screen.
            creditsButton.setText(showCredits ? R.string.about_about : R.string.about_credits);
        });
    }

    private static void showAboutText(WebView webView) {
        webView.loadDataWithBaseURL(null, AppConfig.getAboutText(), "text/html", "utf-8", null);
    }
}

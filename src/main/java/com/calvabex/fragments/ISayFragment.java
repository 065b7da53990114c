/*
 * Shows the iSay dialog as either a native form or a web page, chosen in onCreateView from Remote
 * Config. The section comes from the label argument, or from the type-5 lookup when no section has
 * that label. submit checks the message, stores the sender's details, disables the button and
 * POSTs on a background thread. onSubmitted then moves back to the UI thread to restore the form
 * and close the dialog on success. rootView is shared by all these steps.
 */
package com.calvabex.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The iSay section (type 5): readers send a message to the newsroom. With Remote Config
 * UseCustomISay the app's own form is shown and POSTed to the section's url; otherwise the
 * section's web form is shown.
 */
public class ISayFragment extends DialogFragment {

    private static final String ARG_LABEL = "label";

    /**
     * Null when both lookups fail; the web page then stays blank and submit returns before
     * sending.
     */
    private SectionHandler.NewsSection section;
    private View rootView;

    public static ISayFragment newInstance(String sectionLabel) {
        Bundle args = new Bundle();
        args.putString(ARG_LABEL, sectionLabel);
        ISayFragment fragment = new ISayFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar and a light theme without an action bar.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.isay_fragment, container, false);
        // The label is used as the dialog title even when the section came from the type fallback.
        String label = requireArguments().getString(ARG_LABEL);
        section = SectionHandler.getSection(label);
        if (section == null)
            section = SectionHandler.findSectionByType(5);

        ((TextView) rootView.findViewById(R.id.isayTitle)).setText(label);
        rootView.findViewById(R.id.isayClose).setOnClickListener(v -> dismiss());

        if (RemoteConfig.useCustomISay()) {
            rootView.findViewById(R.id.isayWebView).setVisibility(View.GONE);
            ((EditText) rootView.findViewById(R.id.isayName)).setText(UserPrefs.getUserName());
            ((EditText) rootView.findViewById(R.id.isayEmail)).setText(UserPrefs.getUserEmail());
            ((EditText) rootView.findViewById(R.id.isayPhone)).setText(UserPrefs.getUserPhone());
            rootView.findViewById(R.id.isaySubmit).setOnClickListener(v -> submit());
        } else {
            rootView.findViewById(R.id.isayForm).setVisibility(View.GONE);
            WebView webView = rootView.findViewById(R.id.isayWebView);
            webView.getSettings().setJavaScriptEnabled(true);
            // A plain WebViewClient keeps link taps inside this WebView instead of handing them to
            // a browser.
            webView.setWebViewClient(new WebViewClient());
            if (section != null)
                webView.loadUrl(section.mUrl);
        }
        return rootView;
    }

    private String fieldText(int editTextId) {
        // Trimmed, so a message of only spaces counts as empty in submit.
        return ((EditText) rootView.findViewById(editTextId)).getText().toString().trim();
    }

    /**
     * Sends name, email, phone and message as a form POST to the section's url. The sender's
     * details are kept for the next message.
     */
    private void submit() {
        final String name = fieldText(R.id.isayName);
        final String email = fieldText(R.id.isayEmail);
        final String phone = fieldText(R.id.isayPhone);
        final String message = fieldText(R.id.isayMessage);
        // Only the message is required; name, email and phone may be sent as empty strings.
        if (TextUtils.isEmpty(message)) {
            ((EditText) rootView.findViewById(R.id.isayMessage)).setError(getString(R.string.isay_message_required));
            return;
        }
        if (section == null)
            return;

        // The details are saved before the request, so they prefill the form next time even if the
        // POST fails.
        UserPrefs.setUserName(name);
        UserPrefs.setUserEmail(email);
        UserPrefs.setUserPhone(phone);

        // Disabling the button blocks a second submit while the request is in flight; onSubmitted
        // re-enables it.
        rootView.findViewById(R.id.isaySubmit).setEnabled(false);
        rootView.findViewById(R.id.isayProgress).setVisibility(View.VISIBLE);
        // Copied into finals so the worker thread does not read the section field.
        final String url = section.mUrl;
        final String sectionLabel = section.mLabel;
        new Thread("ISaySubmit") {
            @Override
            public void run() {
                boolean sent = false;
                FormBody body = new FormBody.Builder()
                        .add("section", sectionLabel)
                        .add("name", name)
                        .add("email", email)
                        .add("phone", phone)
                        .add("message", message)
                        .build();
                // try-with-resources closes the response, and any non-2xx status counts as not
                // sent. A malformed url, such as an empty one, makes Request.Builder.url throw
                // IllegalArgumentException, which is caught here. A new OkHttpClient is built for
                // each submission.
                try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).post(body).build()).execute()) {
                    sent = response.isSuccessful();
                } catch (IOException | IllegalArgumentException e) {
                    e.printStackTrace();
                }
                Utils.log("ISayFragment", "submit " + url + " sent=" + sent);
                // Runs on the worker thread; onSubmitted does the hop to the UI thread.
                onSubmitted(sent);
            }
        }.start();
    }

    private void onSubmitted(final boolean sent) {
        // The fragment may have been detached while the request ran, and then there is nothing to
        // update.
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(() -> {
            // Checked again on the UI thread, because the fragment can be removed between posting
            // and running.
            if (!isAdded())
                return;
            rootView.findViewById(R.id.isayProgress).setVisibility(View.GONE);
            rootView.findViewById(R.id.isaySubmit).setEnabled(true);
            Toast.makeText(requireContext(), sent ? R.string.isay_sent : R.string.isay_not_sent, Toast.LENGTH_LONG).show();
            // On failure the dialog stays open with the typed text kept, so the user can try
            // again.
            if (sent)
                dismiss();
        });
    }
}

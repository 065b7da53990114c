/*
 * Shows consent text taken from the app config as HTML with tappable links. onAnswer reports the
 * user's choice, telling the listener and then closing the sheet. Only accepting writes to
 * UserPrefs; declining stores nothing.
 */
package com.calvabex.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;

import org.json.JSONObject;

/**
 * Privacy consent sheet shown at first start with the "user_consent_html" of
 * AppConfig.getUserConsentScreen(). Accepting is stored in UserPrefs; both answers go to the
 * listener.
 */
public class UserConsentBottomSheetDialogFragment extends BottomSheetDialogFragment {

    public interface UserConsentDialogEventListener {
        void onUserConsentDialogEvent(boolean accepted);
    }

    /**
     * Null until set; an answer then only closes the sheet.
     */
    private UserConsentDialogEventListener userConsentDialogEventListener = null;

    public void setUserConsentDialogEventListener(UserConsentDialogEventListener listener) {
        userConsentDialogEventListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.user_consent_bottom_sheet_dialog_fragment, container, false);
        TextView tvConsent = v.findViewById(R.id.userConsentText);
        try {
            // A missing key gives no text; a config that is not valid JSON throws, and the text
            // view keeps its inflated content.
            String html = new JSONObject(AppConfig.getUserConsentScreen()).optString("user_consent_html");
            tvConsent.setText(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT));
            // Without LinkMovementMethod, links in the HTML would show but not respond to taps.
            tvConsent.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }

        v.findViewById(R.id.userConsentAccept).setOnClickListener(btnView -> {
            // Stored before the listener runs, so a listener that reads UserPrefs already sees the
            // acceptance.
            UserPrefs.setIsUserConsentAccepted(true);
            onAnswer(true);
        });
        v.findViewById(R.id.userConsentDecline).setOnClickListener(btnView -> onAnswer(false));
        return v;
    }

    private void onAnswer(boolean accepted) {
        if (userConsentDialogEventListener != null) {
            userConsentDialogEventListener.onUserConsentDialogEvent(accepted);
        }
        // dismissAllowingStateLoss closes the sheet even when the tap comes after the host saved
        // its state, where dismiss() would throw.
        dismissAllowingStateLoss();
    }

    /**
     * The sheet opens fully expanded and cannot be dragged away; only the buttons close it.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The sheet's container exists only once the dialog is shown, so expansion is set from the
        // show listener.
        dialog.setOnShowListener(dialogInterface -> {
            // Looked up by the Material library's container id; if it is not found, the sheet
            // keeps its default behavior.
            FrameLayout bottomSheet = ((BottomSheetDialog) dialogInterface).findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior.setDraggable(false);
            }
        });
        return dialog;
    }
}

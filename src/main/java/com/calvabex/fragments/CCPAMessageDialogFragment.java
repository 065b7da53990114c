/*
 * Shows a message containing a clickable phrase and an accept button, and forwards each tap to a
 * listener set by the host. The clickable range is found by searching the full message for the
 * clickable-text string, and that range is drawn in the app color. Setup errors are caught and
 * printed, and the inflated view is still returned.
 */
package com.calvabex.fragments;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;

/**
 * A simple {@link Fragment} subclass.
 */
public class CCPAMessageDialogFragment extends Fragment {

    public CCPAMessageDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Both callbacks are invoked without a null check, so the host must set a listener before the
     * user can tap.
     */
    public interface OnClickListener {
        void onCCPAActionAccepted();
        void onCCPAClickHereClicked();
    }

    private OnClickListener onClickListener = null;
    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        ConstraintLayout rootView = (ConstraintLayout) inflater.inflate(R.layout.ccpa_dialog_fragment,
                container,
                false);

        try {
            // Passing null still marks the root as clickable, so taps on the background are
            // consumed here instead of reaching views behind it.
            rootView.setOnClickListener(null);
            View button = rootView.findViewById(R.id.btnAccept);
            button.setOnClickListener(v -> onClickListener.onCCPAActionAccepted());

            TextView messageView  = rootView.findViewById(R.id.ccpaMessage);
            String fulMessage = getResources().getString(R.string.ccpa_dialog_message);
            SpannableString spannableString = new SpannableString(fulMessage);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    onClickListener.onCCPAClickHereClicked();
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(AppConfig.getAppColorScheme());
                }
            };
            String clickableText = getResources().getString(R.string.ccpa_dialog_message_clickable_text);
            // If the clickable text is not found in the message, indexOf returns -1 and setSpan
            // throws. The catch below then leaves the message text unset, while the accept button,
            // already wired, still works.
            int spanStartIndex = fulMessage.indexOf(clickableText);
            spannableString.setSpan(clickableSpan, spanStartIndex, spanStartIndex+clickableText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            messageView.setText(spannableString);
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView;
    }
}

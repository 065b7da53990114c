/*
 * First step of a rating flow: asks whether the user loves the app and sends the answer on to the
 * next dialog. "No" opens RateFeedbackDialogFragment to collect feedback; "Yes" opens
 * RateStoreDialogFragment to ask for a store rating. In both cases the next dialog is shown on the
 * same fragment manager before this one dismisses itself.
 */
package com.calvabex.fragments;

import android.app.FragmentManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.MFApp;

public class RateLikeDialogFragment extends MFDialogFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.rate_like, container);
        // The transparent window background lets the rate_like layout draw its own shape, matching
        // the other rating dialogs.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView tv = (TextView) rootView.findViewById(R.id.ratingThankYou);
        // The question is built from the appName string resource through the application context.
        tv.setText("Do you love " + MFApp.getContext().getResources().getString(R.string.appName) + "?");
        Button no_button = (Button) rootView.findViewById(R.id.rateNo);
        no_button.setOnClickListener(
                (View v) -> {
                    // The manager is read before dismiss() runs, while this fragment is still
                    // attached. getFragmentManager returns null once it is detached.
                    FragmentManager fm = getFragmentManager();
                    MFDialogFragment rate_like_dialog_fragment = new RateFeedbackDialogFragment();
                    rate_like_dialog_fragment.show(fm, "RateFeedbackDialogFragment");
                    dismiss();
                }
        );
        Button yes_button = (Button) rootView.findViewById(R.id.rateYes);
        yes_button.setOnClickListener(
                (View v) -> {
                    FragmentManager fm = getFragmentManager();
                    MFDialogFragment rate_like_dialog_fragment = new RateStoreDialogFragment();
                    rate_like_dialog_fragment.show(fm, "RateStoreDialogFragment");
                    dismiss();
                }
        );
        return rootView;
    }
}
